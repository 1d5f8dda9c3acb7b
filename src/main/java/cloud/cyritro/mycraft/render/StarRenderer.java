/*
 * Builds a fixed field of 1000 point stars once, at construction, and draws them around the camera
 * with a shared opacity. The constructor draws each star's direction and brightness from the given
 * SkyRandom in a fixed order, so the same generator state always gives the same sky. render adds
 * the camera position to every star in the vertex shader, so the dome travels with the viewer, and
 * applies the opacity through the fragment alpha.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

public final class StarRenderer implements Disposable {
    private static final int STAR_COUNT = 1000;

    private final Mesh mesh;
    private final ShaderProgram shader;

    public StarRenderer(SkyRandom rng) {
        mesh = new Mesh(true, STAR_COUNT, 0,
                new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 3, "a_color"));

        float[] verts = new float[STAR_COUNT * 6];
        for (int i = 0; i < STAR_COUNT; i++) {
            // Limiting theta to π/2 from vertical keeps every star on the upper hemisphere of a
            // 480-unit sphere, lifted 100 units.
            double theta = rng.next() * Math.PI * 0.5;
            double phi = rng.next() * Math.PI * 2;
            double radius = 480;
            verts[i * 6] = (float) (radius * Math.sin(theta) * Math.cos(phi));
            verts[i * 6 + 1] = (float) (radius * Math.cos(theta) + 100);
            verts[i * 6 + 2] = (float) (radius * Math.sin(theta) * Math.sin(phi));
            // Brightness falls in 0.5 to 1, and blue gets 10% more, capped at 1, for a slight cool
            // tint.
            float b = (float) (0.5 + rng.next() * 0.5);
            verts[i * 6 + 3] = b;
            verts[i * 6 + 4] = b;
            verts[i * 6 + 5] = Math.min(1f, b * 1.1f);
        }
        mesh.setVertices(verts);

        shader = new ShaderProgram(
                "attribute vec3 a_position;\n"
                        + "attribute vec3 a_color;\n"
                        + "varying vec3 v_color;\n"
                        + "uniform mat4 u_proj;\n"
                        + "uniform vec3 u_camPos;\n"
                        + "void main() {\n"
                        + "  vec3 p = a_position + u_camPos;\n"
                        + "  gl_Position = u_proj * vec4(p, 1.0);\n"
                        + "  v_color = a_color;\n"
                        + "  gl_PointSize = 2.0;\n"
                        + "}",
                "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                        + "uniform vec4 u_color;\n"
                        + "varying vec3 v_color;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = vec4(v_color * u_color.rgb, u_color.a);\n"
                        + "}");
        // A compile failure is only logged; construction still completes.
        if (!shader.isCompiled()) {
            Gdx.app.error("StarRenderer", shader.getLog());
        }
    }

    public void render(Camera camera, float opacity) {
        // Near-zero opacity skips the draw entirely.
        if (opacity <= 0.01f) return;

        // Depth writes are off so the stars leave the depth buffer unchanged; they are turned back
        // on after the draw.
        Gdx.gl.glDepthMask(false);
        shader.bind();
        shader.setUniformMatrix("u_proj", camera.combined);
        shader.setUniformf("u_camPos", camera.position);
        // The RGB multiplier is 1, so opacity acts only through alpha, which needs blending that
        // this method does not enable.
        shader.setUniformf("u_color", 1f, 1f, 1f, opacity);
        mesh.render(shader, GL20.GL_POINTS);
        Gdx.gl.glDepthMask(true);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        shader.dispose();
    }
}
