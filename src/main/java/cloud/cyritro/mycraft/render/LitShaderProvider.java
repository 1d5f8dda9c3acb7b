/*
 * Supplies libGDX default shaders that cull back faces and take their light counts from the mobile
 * performance profile, which can turn off dynamic lighting entirely.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;

/**
 * Default shader with back-face culling and light counts taken from the
 * performance settings.
 */
public final class LitShaderProvider extends DefaultShaderProvider {
    private final GameSettings settings;
    public LitShaderProvider(GameSettings settings) {
        this.settings = settings;
    }

    @Override
    protected DefaultShader createShader(Renderable renderable) {
        DefaultShader.Config config = new DefaultShader.Config();
        // The default cull face is back faces, matching the cull attribute set on block materials.
        config.defaultCullFace = GL20.GL_BACK;
        if (MobilePerformanceProfile.useUnlitTerrain(settings)) {
            // Unlit terrain: no dynamic lights.
            config.numDirectionalLights = 0;
            config.numPointLights = 0;
            config.numSpotLights = 0;
        } else {
            config.numDirectionalLights = 2;
            // Spot lights are left at the Config default in this branch; the point light count
            // comes from the performance settings.
            config.numPointLights = MobilePerformanceProfile.maxPointLights(settings);
        }
        return new DefaultShader(renderable, config);
    }
}
