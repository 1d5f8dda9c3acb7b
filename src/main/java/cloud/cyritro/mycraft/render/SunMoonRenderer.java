/*
 * Draws one sky body per frame. The constructor bakes two radial-gradient disc textures and builds
 * a single square quad model that backs both a sun instance and a moon instance, each with its own
 * diffuse texture. render asks SkyEnvironment for the body's position, picks the sun or the moon
 * by phase, moves the quad there and turns it toward the camera before queuing it on the caller's
 * batch. That batch must already be between begin and end. dispose releases both textures and the
 * shared model.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

/** Renders the sun or moon as a billboarded textured quad in the sky. */
public final class SunMoonRenderer implements Disposable {
    private static final float DISC_SIZE = 60f;
    private final Texture sunTex, moonTex;
    private final Model billModel;
    private final ModelInstance sun, moon;

    public SunMoonRenderer() {
        sunTex = makeDisc(0xFFF5B0FF, 0xFFD64AFF);
        moonTex = makeDisc(0xEEF1FAFF, 0xB9C2DCFF);

        ModelBuilder b = new ModelBuilder();
        Material mat = new Material();
        // Alpha blending lets the transparent corners and the fading rim of the disc show the sky
        // drawn behind it.
        mat.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f));
        // Culling is off, so the quad stays visible whichever of its faces points at the camera.
        mat.set(IntAttribute.createCullFace(GL20.GL_NONE));
        float s = DISC_SIZE / 2f;
        // The corners run counter-clockwise around the origin in the XY plane with a +Z normal,
        // giving a DISC_SIZE-wide square centred on the instance's translation.
        billModel = b.createRect(
            -s, -s, 0, s, -s, 0, s, s, 0, -s, s, 0, 0, 0, 1,
            mat, Usage.Position | Usage.Normal | Usage.TextureCoordinates);
        sun = new ModelInstance(billModel);
        sun.materials.first().set(TextureAttribute.createDiffuse(sunTex));
        moon = new ModelInstance(billModel);
        moon.materials.first().set(TextureAttribute.createDiffuse(moonTex));
    }

    private static Texture makeDisc(int innerRgba, int outerRgba) {
        int s = 128;
        Pixmap pm = new Pixmap(s, s, Pixmap.Format.RGBA8888);
        // With blending off, drawPixel stores the computed alpha exactly instead of compositing it
        // over the cleared pixel.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(0);
        pm.fill();
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                float dx = x - s / 2f, dy = y - s / 2f;
                // d is the distance from the centre scaled so that the inscribed circle's edge is
                // 1; for example, pixel (96, 64) gives dx=32, dy=0 and d=0.5.
                float d = (float) Math.sqrt(dx * dx + dy * dy) / (s / 2f);
                if (d > 1f) continue;
                // simple radial gradient between inner and outer colors
                int rgba = lerpRgba(innerRgba, outerRgba, d);
                // Alpha falls linearly from the centre outward; d=0.5 gives (int)(0.5*255)=127,
                // and pixels near the rim approach 0.
                int alpha = (int) ((1f - d) * 255);
                // This overwrites the opaque low byte that lerpRgba returns with the fading alpha;
                // d in [0,1] keeps the alpha within 0..255.
                rgba = (rgba & ~0xFF) | Math.min(255, alpha & 0xFF);
                pm.drawPixel(x, y, rgba);
            }
        }
        Texture t = new Texture(pm, false);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pm.dispose();
        return t;
    }

    private static int lerpRgba(int a, int b, float t) {
        // Channels are unpacked as RGBA8888 with red in the top byte; the alpha bytes of both
        // inputs are ignored.
        int ar = (a >>> 24) & 0xFF, ag = (a >>> 16) & 0xFF, ab = (a >>> 8) & 0xFF;
        int br = (b >>> 24) & 0xFF, bg = (b >>> 16) & 0xFF, bb = (b >>> 8) & 0xFF;
        // The casts truncate toward zero, so a channel never overshoots the range between the two
        // inputs.
        int r = (int) (ar + (br - ar) * t);
        int g = (int) (ag + (bg - ag) * t);
        int bl = (int) (ab + (bb - ab) * t);
        return (r << 24) | (g << 16) | (bl << 8) | 0xFF;
    }

    /**
     * A reused scratch vector, so render allocates nothing per frame.
     */
    private final Vector3 bodyPos = new Vector3();

    public void render(ModelBatch batch, Environment env, Vector3 cameraPos, float gameHour48) {
        SkyEnvironment.bodyPosition(gameHour48, cameraPos, bodyPos);
        ModelInstance body = SkyEnvironment.isSunPhase(gameHour48) ? sun : moon;
        body.transform.setToTranslation(bodyPos);
        // face towards camera (billboard y-axis)
        body.transform.rotateTowardTarget(cameraPos, Vector3.Y);
        batch.render(body, env);
    }

    @Override public void dispose() {
        sunTex.dispose(); moonTex.dispose(); billModel.dispose();
    }
}
