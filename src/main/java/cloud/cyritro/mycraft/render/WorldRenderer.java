/*
 * Produces each frame of the world. render advances the clock, derives the sky colour from the
 * hour, the weather and the camera's altitude, and computes sun, moon and ambient intensities. It
 * then either flattens lighting to full ambient when terrain is unlit, or sets the directional
 * lights, the fog and the point lights for the nearest emissive blocks. Drawing happens in
 * separate batch passes: stars and the sun or moon, then opaque and transparent chunk meshes
 * culled by horizontal distance and the view frustum, then clouds, then weather particles. One
 * Environment and its light objects are created once and changed in place every frame, and the
 * World's emissive hook forces the point lights to be rebuilt.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.weather.WeatherRenderer;
import cloud.cyritro.mycraft.weather.WeatherSystem;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/** Orchestrates the sky, day/night lighting, clouds and weather rendering each frame. */
public final class WorldRenderer implements Disposable {
    /**
     * Number of point lights created and added to the environment; updatePointLights fills at most
     * this many, nearest first.
     */
    public static final int MAX_POINT_LIGHTS = 2;

    /**
     * Emissive blocks farther than this 3D distance from the camera never become point lights.
     */
    private static final float MAX_LIGHT_DIST = 128f;
    /**
     * Lower bound for ambient light, so nights and high altitudes never go fully black.
     */
    private static final float AMBIENT_FLOOR = 0.12f;
    private static final float SUN_DIR_SCALE = 0.35f;
    private static final float MOON_DIR_SCALE = 0.65f;
    private static final float POINT_LIGHT_SCALE = 0.15f;

    private final WorldClock clock;
    private final Session session;
    private final GameSettings settings;
    private final World world;
    public final SkyRenderer sky = new SkyRenderer();
    public final SunMoonRenderer sunMoon = new SunMoonRenderer();
    private final SkyRandom skyRandom = new SkyRandom();
    public final StarRenderer stars = new StarRenderer(skyRandom);
    public final CloudRenderer clouds = new CloudRenderer(skyRandom);
    public final WeatherSystem weather = new WeatherSystem();
    public final WeatherRenderer weatherFx;
    public final Environment env = new Environment();

    private final DirectionalLight sunLight = new DirectionalLight();
    private final DirectionalLight moonLight = new DirectionalLight();
    private final List<PointLight> pointLights = new ArrayList<>();
    /**
     * Each entry is {x, y, z, squaredDistance, blockId}, refilled on every point-light rebuild.
     */
    private final List<float[]> lightScratch = new ArrayList<>();
    private long lastLightUpdateNs = 0;
    /**
     * NaN makes the first updatePointLights call count as moved, so it always rebuilds.
     */
    private float lastLightCamX = Float.NaN;
    private float lastLightCamZ = Float.NaN;

    private final BoundingBox tmpBB = new BoundingBox();
    private final Vector3 tmpMin = new Vector3();
    private final Vector3 tmpMax = new Vector3();
    private final Vector3 tmpLightDir = new Vector3();

    /** Set when the world's emissive blocks change; point lights are rebuilt on the next update. */
    public boolean emissivesDirty = true;

    /**
     * Lets the unlit branch zero the point lights only once after a switch, rather than every
     * frame.
     */
    private boolean pointLightsAttached = true;

    public WorldRenderer(Session session, GameSettings settings, World world, WorldClock clock) {
        this.session = session;
        this.settings = settings;
        this.world = world;
        this.clock = clock;
        this.weatherFx = new WeatherRenderer(MobilePerformanceProfile.weatherParticleCount());
        // Desktop GL ignores gl_PointSize (weather, trail, stars) unless GL_VERTEX_PROGRAM_POINT_SIZE
        // is on; OpenGL ES always honours it.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) Gdx.gl.glEnable(0x8642);
        env.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.08f, 0.08f, 0.08f, 1f));
        env.add(sunLight);
        env.add(moonLight);
        for (int i = 0; i < MAX_POINT_LIGHTS; i++) {
            PointLight pl = new PointLight();
            // Zero colour, position and intensity keep the light dark until the first rebuild.
            pl.set(0, 0, 0, 0, 0, 0, 0);
            pointLights.add(pl);
            env.add(pl);
        }
        world.emissivesChangedHook = () -> emissivesDirty = true;
    }

    /** Clears the screen and draws sky, world geometry, clouds and weather. */
    public void render(PerspectiveCamera camera, ModelBatch batch) {
        clock.update(Gdx.graphics.getDeltaTime());
        float hour = clock.gameHour48();
        long serverTime = clock.serverTimeMs();
        String wx = weather.currentWeather(serverTime);
        float weatherAlpha = weather.getTransitionProgress(serverTime);

        Color skyColor = SkyEnvironment.skyColor(hour);
        applyWeatherSkyTint(skyColor, wx, weatherAlpha);
        // 0 at y ≤ 200 and 1 at y ≥ 300; at y=250 the factor is 0.5, so the sky moves halfway
        // toward dark blue.
        float altitudeFactor = MathUtils.clamp((camera.position.y - 200f) / 100f, 0f, 1f);
        skyColor.lerp(new Color(0.04f, 0.04f, 0.16f, 1f), altitudeFactor);

        // Sunlight loses up to half its strength with altitude, and ambient loses up to 30% below.
        float sun = SkyEnvironment.sunIntensity(hour) * (1f - altitudeFactor * 0.5f);
        float moon = SkyEnvironment.moonIntensity(hour);
        float ambient = Math.max(
            AMBIENT_FLOOR,
            SkyEnvironment.ambientIntensity(hour) * (1f - altitudeFactor * 0.3f)
        );
        boolean unlitTerrain = MobilePerformanceProfile.useUnlitTerrain(settings);

        // The sun scales by 15 and the moon by 36, and the larger value becomes the world's
        // skylight cap; for example, a sun of 0.4 gives round(6.0)=6.
        int sunSky = Math.round(sun * 15f);
        int moonSky = Math.round(moon * 36f);
        if (!unlitTerrain) {
            world.setMaxSkylightLevel(Math.max(sunSky, moonSky));
        }

        Gdx.gl.glClearColor(skyColor.r, skyColor.g, skyColor.b, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        sky.render(skyColor);

        if (unlitTerrain) {
            // Full white ambient with black directional lights and no fog shows terrain colours
            // unshaded. The direction left in tmpLightDir does not matter because both colours are
            // zero.
            env.set(new ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f));
            sunLight.set(0, 0, 0, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            moonLight.set(0, 0, 0, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            env.remove(ColorAttribute.Fog);
            if (pointLightsAttached) {
                for (PointLight pl : pointLights) {
                    pl.set(0, 0, 0, 0, 0, 0, 0);
                }
                pointLightsAttached = false;
            }
        } else {
            env.set(new ColorAttribute(ColorAttribute.AmbientLight, ambient, ambient, ambient, 1f));
            SkyEnvironment.lightDirection(hour, tmpLightDir);
            // Only one directional light carries colour at a time; the other is set black but
            // still takes the current direction.
            if (SkyEnvironment.isSunPhase(hour)) {
                sunLight.set(1f, 0.97f, 0.86f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
                sunLight.color.mul(sun * SUN_DIR_SCALE);
                moonLight.set(0, 0, 0, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            } else {
                moonLight.set(0.5f, 0.55f, 0.7f, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
                moonLight.color.mul(moon * MOON_DIR_SCALE);
                sunLight.set(0, 0, 0, tmpLightDir.x, tmpLightDir.y, tmpLightDir.z);
            }

            if (settings.distanceFog) {
                applyDistanceFog(skyColor);
            } else {
                clearFog();
            }

            pointLightsAttached = true;
            updatePointLights(camera.position);
        }

        // nightFade is 0 once sun ≥ 0.667; at sun 0.4 it is 0.4. High altitude also brings stars
        // in, through the max.
        float nightFade = Math.max(0f, 1f - sun * 1.5f);
        float starOpacity = Math.max(nightFade, altitudeFactor);

        batch.begin(camera);
        // Stars below 2% opacity are skipped. The sun or moon is queued in the same pass, before
        // any terrain.
        if (starOpacity > 0.02f) stars.render(camera, starOpacity);
        sunMoon.render(batch, env, camera.position, hour);
        batch.end();

        // Chunks are 16 blocks wide; with renderDistance 8, reach = 8*16+16 = 144, so chunk
        // centres beyond 144 blocks horizontally are skipped.
        final int CS = 16;
        float halfCs = CS / 2f;
        float pad = 16f;
        float reach = (settings.renderDistance * CS) + pad;
        float maxDistSq = reach * reach;

        batch.begin(camera);
        // A first loop queues every opaque mesh before a second loop queues the transparent ones.
        for (Chunk c : world.chunks.values()) {
            if (c.opaqueInstance == null) continue;
            float cx = c.cx * CS + halfCs;
            float cz = c.cz * CS + halfCs;
            float dx = cx - camera.position.x, dz = cz - camera.position.z;
            if (dx * dx + dz * dz > maxDistSq) continue;
            // The culling box spans the chunk's full 16x16 column from height 0 to 256.
            tmpBB.set(tmpMin.set(c.cx * CS, 0, c.cz * CS),
                      tmpMax.set(c.cx * CS + CS, 256f, c.cz * CS + CS));
            if (!camera.frustum.boundsInFrustum(tmpBB)) continue;
            batch.render(c.opaqueInstance, env);
        }
        for (Chunk c : world.chunks.values()) {
            if (c.transparentInstance == null) continue;
            float cx = c.cx * CS + halfCs;
            float cz = c.cz * CS + halfCs;
            float dx = cx - camera.position.x, dz = cz - camera.position.z;
            if (dx * dx + dz * dz > maxDistSq) continue;
            tmpBB.set(tmpMin.set(c.cx * CS, 0, c.cz * CS),
                      tmpMax.set(c.cx * CS + CS, 256f, c.cz * CS + CS));
            if (!camera.frustum.boundsInFrustum(tmpBB)) continue;
            batch.render(c.transparentInstance, env);
        }
        batch.end();

        // Clouds update from server time and the camera, then draw in their own batch pass; they
        // take the sun intensity.
        if (settings.clouds) {
            clouds.update(clock.serverTimeMs(), camera.position);
            batch.begin(camera);
            clouds.render(batch, env, sun);
            batch.end();
        }

        // Weather effects need the particles setting plus rain or snow; snow mode is chosen
        // whenever snow is present.
        if (settings.particles && (WeatherSystem.hasRain(wx) || WeatherSystem.hasSnow(wx))) {
            weatherFx.setMode(WeatherSystem.hasSnow(wx));
            weatherFx.update(Gdx.graphics.getDeltaTime(), camera);
            weatherFx.render(camera, weatherAlpha);
        }
    }

    private void applyDistanceFog(Color skyColor) {
        // Fog uses the sky colour, so distant terrain fades into the clear colour.
        env.set(ColorAttribute.createFog(skyColor.r, skyColor.g, skyColor.b, 1f));
    }

    private void clearFog() {
        env.remove(ColorAttribute.Fog);
    }

    private static void applyWeatherSkyTint(Color sky, String wx, float alpha) {
        // Both tints can apply in sequence; with alpha 1, rain moves the sky 55% toward grey, then
        // snow or overcast a further 45%.
        if (WeatherSystem.hasRain(wx)) {
            sky.lerp(new Color(0.45f, 0.48f, 0.52f, 1f), 0.55f * alpha);
        }
        if (WeatherSystem.hasSnow(wx) || WeatherSystem.hasOvercast(wx)) {
            sky.lerp(new Color(0.62f, 0.65f, 0.70f, 1f), 0.45f * alpha);
        }
    }

    /**
     * Picks the nearest emissive blocks and feeds them to the point lights; throttled unless
     * the camera moved or the emissives changed.
     */
    private void updatePointLights(Vector3 cameraPos) {
        long now = System.nanoTime();
        boolean moved = Float.isNaN(lastLightCamX)
            || Math.abs(cameraPos.x - lastLightCamX) > 1f
            || Math.abs(cameraPos.z - lastLightCamZ) > 1f;
        // A rebuild happens only if the camera moved more than one block on x or z, the emissives
        // changed, or 250 ms have passed.
        if (!moved && !emissivesDirty && now - lastLightUpdateNs < 250_000_000L) return;

        lastLightUpdateNs = now;
        lastLightCamX = cameraPos.x;
        lastLightCamZ = cameraPos.z;
        emissivesDirty = false;
        lightScratch.clear();

        BlockType[] allTypes = BlockType.VALUES;
        final int CS = 16;
        // Chunks whose centres lie beyond 144 blocks horizontally are skipped before any per-block
        // checks.
        float maxR = 144f;
        float maxRSq = maxR * maxR;
        float maxDSq = MAX_LIGHT_DIST * MAX_LIGHT_DIST;
        for (Chunk c : world.chunks.values()) {
            if (c.emissives.isEmpty()) continue;
            float ccx = c.cx * CS + CS / 2f, ccz = c.cz * CS + CS / 2f;
            float ddx = ccx - cameraPos.x, ddz = ccz - cameraPos.z;
            if (ddx * ddx + ddz * ddz > maxRSq) continue;
            int n = c.emissives.size();
            for (int i = 0; i < n; i++) {
                int[] e;
                // n is read once, so if the list shrinks during the loop, the out-of-range read
                // ends this chunk's scan instead of throwing.
                try { e = c.emissives.get(i); } catch (IndexOutOfBoundsException ignored) { break; }
                if (e == null) continue;
                float wx = c.cx * CS + e[0] + 0.5f;
                float wy = e[1] + 0.5f;
                float wz = c.cz * CS + e[2] + 0.5f;
                float dx = wx - cameraPos.x, dy = wy - cameraPos.y, dz = wz - cameraPos.z;
                float d2 = dx * dx + dy * dy + dz * dz;
                if (d2 > maxDSq) continue;
                // Re-reads the block at the entry's local coordinates and drops entries that are
                // now air, out of range or non-emissive.
                int v = c.blocks[Chunk.idx(e[0], e[1], e[2])] & 0xFF;
                if (v == 0 || v >= allTypes.length || !allTypes[v].emissive) continue;
                lightScratch.add(new float[]{wx, wy, wz, d2, v});
            }
        }
        // Ascending squared distance, so the nearest emissive blocks take the limited point
        // lights.
        lightScratch.sort((a, b) -> Float.compare(a[3], b[3]));

        for (int i = 0; i < pointLights.size(); i++) {
            PointLight pl = pointLights.get(i);
            if (i < lightScratch.size()) {
                float[] e = lightScratch.get(i);
                BlockType t = allTypes[(int) e[4]];
                Color tint = BlockTextures.tint(t);
                float intensity = t.lightIntensity() * POINT_LIGHT_SCALE;
                // Colour is the block tint times lightIntensity*0.15; the range is 35% of
                // lightRange. Lights with no emissive block left are zeroed in the else branch.
                pl.set(tint.r * intensity, tint.g * intensity, tint.b * intensity, e[0], e[1], e[2], t.lightRange() * 0.35f);
            } else {
                pl.set(0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    @Override public void dispose() {
        sky.dispose(); sunMoon.dispose(); stars.dispose();
        clouds.dispose(); weatherFx.dispose();
    }
}
