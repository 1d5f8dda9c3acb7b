/*
 * Records sampled foot positions per player id, ages them out over a ten-second window, and draws
 * them as additive, fading GL points. addSample appends throttled samples to a bounded,
 * oldest-first list per player. update must run before render each frame: it prunes expired points
 * and empty trails, evicts players beyond the profile's cap, and rebuilds the shared vertex array
 * and activePointCount. render uploads only that filled prefix and issues a single point draw
 * call, and dispose releases the mesh and shader and clears the map.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Time-limited point trails behind players; {@link TrailEffectRegistry} supplies per-effect colors. */
public final class PlayerTrailRenderer implements Disposable {

    /**
     * Points older than this are dropped in update, and a point's fade falls linearly from 1 when
     * sampled to 0 at this age.
     */
    private static final long TRAIL_WINDOW_MS = 10_000L;
    /** Seconds between sampled foot positions. */
    private static final float SAMPLE_INTERVAL = 0.08f;

    private static final class TrailPoint {
        float x, y, z;
        long t;
    }

    private static final class PlayerTrail {
        String effectId = "aura_purple_blue";
        /**
         * Samples are appended at the end and the oldest is taken from index 0, so the list stays
         * oldest-first; update and the color gradient rely on that order.
         */
        final Array<TrailPoint> points = new Array<>(true, 64);
        /**
         * Accumulates dt since the last stored sample; it is reset to zero rather than
         * decremented, so leftover time is discarded.
         */
        float sampleTimer;
    }

    private final HashMap<Integer, PlayerTrail> trails = new HashMap<>();
    private final Mesh mesh;
    private final ShaderProgram shader;
    private final float[] verts;
    private final int maxPlayers;
    private final int maxPointsPerPlayer;
    /**
     * Number of vertices the last update wrote into verts; render draws only this many.
     */
    private int activePointCount;

    public PlayerTrailRenderer() {
        maxPointsPerPlayer = MobilePerformanceProfile.trailMaxPointsPerPlayer();
        maxPlayers = MobilePerformanceProfile.trailMaxPlayers();
        // The vertex budget covers every allowed player at full trail length; the max with 1 keeps
        // the mesh non-empty when either profile value is zero.
        int maxVerts = Math.max(1, maxPointsPerPlayer * maxPlayers);
        /* XYZ + RGBA */
        verts = new float[maxVerts * 7];
        // The position plus unpacked color layout matches the seven floats per vertex that update
        // writes.
        mesh = new Mesh(true, maxVerts, 0,
                VertexAttribute.Position(),
                VertexAttribute.ColorUnpacked());
        // Compile status is not checked here; render skips drawing when compilation failed.
        shader = new ShaderProgram(
                "attribute vec3 a_position;\n"
                        + "attribute vec4 a_color;\n"
                        + "uniform mat4 u_projViewTrans;\n"
                        + "uniform float u_pointSize;\n"
                        + "varying vec4 v_color;\n"
                        + "void main() {\n"
                        + "  v_color = a_color;\n"
                        + "  gl_Position = u_projViewTrans * vec4(a_position, 1.0);\n"
                        + "  gl_PointSize = u_pointSize;\n"
                        + "}\n",
                "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                        + "varying vec4 v_color;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = v_color;\n"
                        + "}\n");
    }

    /** @param effectId trail effect id for this player; null or empty keeps the last known id */
    public void addSample(int playerId, float footX, float footY, float footZ, String effectId, float dt) {
        // Non-positive ids never get a trail.
        if (playerId <= 0) return;
        // The trail is created and its effect id refreshed on every call, even when no sample is
        // stored this time.
        PlayerTrail trail = trails.computeIfAbsent(playerId, k -> new PlayerTrail());
        if (effectId != null && !effectId.isEmpty()) {
            trail.effectId = effectId;
        }
        trail.sampleTimer += dt;
        // Example: with dt of 0.016 per frame, the timer reaches 0.08 after about five or six
        // calls, so roughly one point is stored per five or six frames.
        if (trail.sampleTimer < SAMPLE_INTERVAL) return;
        trail.sampleTimer = 0f;
        // Once the list is full, the oldest point object is taken off the front and reused at the
        // end, so the length stays at maxPointsPerPlayer without new allocations.
        TrailPoint p = trail.points.size < maxPointsPerPlayer ? new TrailPoint() : trail.points.removeIndex(0);
        p.x = footX;
        p.y = footY;
        p.z = footZ;
        // Wall-clock time, compared against the same clock in update.
        p.t = System.currentTimeMillis();
        trail.points.add(p);
    }

    public void remove(int playerId) {
        trails.remove(playerId);
    }

    public void update() {
        long now = System.currentTimeMillis();
        long cutoff = now - TRAIL_WINDOW_MS;
        Iterator<Map.Entry<Integer, PlayerTrail>> it = trails.entrySet().iterator();
        while (it.hasNext()) {
            PlayerTrail trail = it.next().getValue();
            // Iterating backwards keeps removeIndex from shifting indices that have not been
            // visited yet.
            for (int i = trail.points.size - 1; i >= 0; i--) {
                if (trail.points.get(i).t < cutoff) {
                    trail.points.removeIndex(i);
                }
            }
            // A trail with no live points is dropped entirely, which also forgets its effect id.
            if (trail.points.isEmpty()) {
                it.remove();
            }
        }
        // While more trails remain than maxPlayers, the one whose oldest point is earliest is
        // removed; an empty trail, if one is met, is chosen at once.
        while (trails.size() > maxPlayers) {
            Integer oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<Integer, PlayerTrail> entry : trails.entrySet()) {
                if (entry.getValue().points.isEmpty()) {
                    oldest = entry.getKey();
                    break;
                }
                long first = entry.getValue().points.first().t;
                if (first < oldestTime) {
                    oldestTime = first;
                    oldest = entry.getKey();
                }
            }
            // Stops the loop if no candidate could be chosen.
            if (oldest == null) break;
            trails.remove(oldest);
        }

        activePointCount = 0;
        int maxVerts = verts.length / 7;
        for (PlayerTrail trail : trails.values()) {
            TrailEffectRegistry.Spec spec = TrailEffectRegistry.get(trail.effectId);
            for (int i = 0; i < trail.points.size && activePointCount < maxVerts; i++) {
                TrailPoint p = trail.points.get(i);
                // Example: a point sampled 2500 ms ago has age 0.25 and fade 0.75, so its alpha is
                // 0.75 * 0.85, about 0.64.
                float age = (now - p.t) / (float) TRAIL_WINDOW_MS;
                float fade = 1f - Math.min(1f, age);
                // Near-invisible points are not written, so activePointCount can be lower than the
                // number of stored points.
                if (fade <= 0.01f) continue;
                // The oldest point gets the spec's first color and the newest its second; a trail
                // with a single point uses frac 0.
                float frac = (float) i / Math.max(1, trail.points.size - 1);
                float r = spec.r1 + (spec.r2 - spec.r1) * frac;
                float g = spec.g1 + (spec.g2 - spec.g1) * frac;
                float b = spec.b1 + (spec.b2 - spec.b1) * frac;
                int o = activePointCount * 7;
                verts[o] = p.x;
                verts[o + 1] = p.y;
                verts[o + 2] = p.z;
                verts[o + 3] = r;
                verts[o + 4] = g;
                verts[o + 5] = b;
                verts[o + 6] = fade * 0.85f;
                activePointCount++;
            }
        }
    }

    public void render(Camera cam) {
        if (activePointCount <= 0 || !shader.isCompiled()) return;
        mesh.setVertices(verts, 0, activePointCount * 7);
        float pointSize = MobilePerformanceProfile.isMobile() ? 4f : 5f;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        // Additive blending weighted by source alpha, so overlapping points brighten and faded
        // points add less.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        // Depth writes are off during the draw so the points leave the depth buffer unchanged; the
        // next line after the draw turns them back on.
        Gdx.gl.glDepthMask(false);
        shader.bind();
        shader.setUniformMatrix("u_projViewTrans", cam.combined);
        shader.setUniformf("u_pointSize", pointSize);
        mesh.render(shader, GL20.GL_POINTS, 0, activePointCount);
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
        trails.clear();
    }
}
