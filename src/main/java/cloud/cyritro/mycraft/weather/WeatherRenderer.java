/*
 * Simulates up to 800 weather particles around the camera and draws them as colored points. update
 * moves each particle down and sideways, and respawns any that sink too far below the camera or
 * leave the shell. render copies the shared position arrays into an interleaved vertex buffer with
 * mode-dependent color and alpha, then draws it with the inline shader. Before the first update
 * all positions are zero.
 */
package cloud.cyritro.mycraft.weather;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Disposable;

/**
 * Rain / snow particles kept in a shell around the camera.
 * Rebuilds a fixed-size interleaved float buffer each frame and draws it as
 * points with a small shader.
 */
public final class WeatherRenderer implements Disposable {
    private static final int ABSOLUTE_MAX = 800;
    private static final float SHELL_RADIUS = 28f;
    /**
     * Floats per vertex: 3 for position plus 4 for unpacked RGBA color, matching the mesh
     * attributes.
     */
    private static final int FLOATS = 7;

    private final int particleCount;
    private final float pointSize;
    private final float[] px;
    private final float[] py;
    private final float[] pz;
    private final float[] vy;
    private final float[] verts;

    private final Mesh mesh;
    private final ShaderProgram shader;
    private boolean snow;
    private boolean initialized;

    public WeatherRenderer() {
        this(ABSOLUTE_MAX);
    }

    public WeatherRenderer(int particleCount) {
        // Counts outside 0..800 are clamped; a count of 0 makes update and render return
        // immediately.
        this.particleCount = MathUtils.clamp(particleCount, 0, ABSOLUTE_MAX);
        this.pointSize = this.particleCount <= 150 ? 3f : 4f;
        // Arrays and mesh are sized to the absolute maximum rather than the clamped count; only
        // the first particleCount entries are used.
        px = new float[ABSOLUTE_MAX];
        py = new float[ABSOLUTE_MAX];
        pz = new float[ABSOLUTE_MAX];
        vy = new float[ABSOLUTE_MAX];
        verts = new float[ABSOLUTE_MAX * FLOATS];
        mesh = new Mesh(true, ABSOLUTE_MAX, 0,
                VertexAttribute.Position(), VertexAttribute.ColorUnpacked());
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

    /** Switch between rain (default) and snow appearance. */
    public void setMode(boolean snow) {
        this.snow = snow;
    }

    public void update(float dt, Camera cam) {
        if (particleCount <= 0) return;
        // The first fill waits for update because the camera position is only known here; initial
        // heights spread from 8 below to 18 above the camera so the shell starts full.
        if (!initialized) {
            for (int i = 0; i < particleCount; i++) respawn(i, cam, true);
            initialized = true;
        }

        float fall = snow ? 6f : 18f;
        float wind = snow ? 1.5f : 4.0f;

        for (int i = 0; i < particleCount; i++) {
            py[i] -= vy[i] * dt;
            // Sideways drift varies per particle with i % 7, from 0.5 to 0.92 of the wind speed;
            // for example i = 10 gives 0.5 + 3 * 0.07 = 0.71.
            px[i] += wind * dt * (0.5f + (i % 7) * 0.07f);
            pz[i] += wind * 0.35f * dt;

            if (py[i] < cam.position.y - 12f) {
                respawn(i, cam, false);
            }
            float dx = px[i] - cam.position.x;
            float dy = py[i] - cam.position.y;
            float dz = pz[i] - cam.position.z;
            // Squared distance is compared with 28² * 1.4 = 1097.6, a distance of about 33.1 units
            // from the camera.
            if (dx * dx + dy * dy + dz * dz > SHELL_RADIUS * SHELL_RADIUS * 1.4f) {
                respawn(i, cam, false);
            }

            // Fall speed with a little per-frame jitter.
            vy[i] = fall + MathUtils.random(-1f, 1f);
        }
    }

    private void respawn(int i, Camera cam, boolean randomY) {
        float ang = MathUtils.random(0f, MathUtils.PI2);
        // Respawned particles land on a horizontal ring 9.8 to 28 units from the camera at a
        // random angle; during play they start 10 to 22 units above it.
        float rad = MathUtils.random(SHELL_RADIUS * 0.35f, SHELL_RADIUS);
        px[i] = cam.position.x + MathUtils.cos(ang) * rad;
        pz[i] = cam.position.z + MathUtils.sin(ang) * rad;
        py[i] = cam.position.y + (randomY ? MathUtils.random(-8f, 18f) : MathUtils.random(10f, 22f));
        vy[i] = snow ? MathUtils.random(4f, 8f) : MathUtils.random(14f, 22f);
    }

    public void render(Camera cam, float alpha) {
        // Drawing is skipped when the particles are nearly faded out or the shader failed to
        // compile.
        if (particleCount <= 0 || alpha <= 0.01f || !shader.isCompiled()) return;
        for (int i = 0; i < particleCount; i++) {
            int o = i * FLOATS;
            verts[o] = px[i];
            verts[o + 1] = py[i];
            verts[o + 2] = pz[i];
            // Alpha cycles with i % 5 between 0.35 and 0.75 of the given alpha; for alpha 0.8 and
            // i = 7 this gives 0.8 * 0.55 = 0.44.
            float a = alpha * (0.35f + (i % 5) * 0.1f);
            if (snow) {
                verts[o + 3] = 0.95f;
                verts[o + 4] = 0.97f;
                verts[o + 5] = 1.00f;
            } else {
                verts[o + 3] = 0.65f;
                verts[o + 4] = 0.72f;
                verts[o + 5] = 0.85f;
            }
            verts[o + 6] = a;
        }
        mesh.setVertices(verts, 0, particleCount * FLOATS);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth writes stay off while the points draw, so translucent points do not hide each
        // other or later geometry; they are restored afterwards.
        Gdx.gl.glDepthMask(false);
        shader.bind();
        shader.setUniformMatrix("u_projViewTrans", cam.combined);
        shader.setUniformf("u_pointSize", pointSize);
        mesh.render(shader, GL20.GL_POINTS, 0, particleCount);
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
    }
}
