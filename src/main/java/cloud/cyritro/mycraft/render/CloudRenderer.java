/*
 * Draws a layer of drifting clouds made of flattened spheres that seem to go on forever around the
 * camera. The constructor uses SkyRandom to make 15 groups of blobs, and every blob shares one
 * sphere model and one material. update moves each group along with server time and shifts it by
 * whole 600-block tiles so that it lands near the camera. render sets the opacity from the sun
 * level and draws every blob, so update should run before render each frame.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiled cloud layer made of sphere blobs. Tiles the cloud cells so they
 * wrap around the player in an infinite field.
 */
public final class CloudRenderer implements com.badlogic.gdx.utils.Disposable {
    private static final class Blob {
        ModelInstance instance;
        /**
         * Offsets span ±10 horizontally and ±1.5 vertically, taken from the spread factors used in
         * the constructor.
         */
        float ox, oy, oz; // offset from the group centre (in blocks)
        float scale;
    }

    private static final class Group {
        float baseX, baseY, baseZ;
        /**
         * Drift rates; update multiplies them by 60 per second, so a vx of 0.2 moves the group 12
         * blocks per second.
         */
        float vx, vz;
        final java.util.List<Blob> blobs = new ArrayList<>();
    }

    /**
     * The repeat distance of the cloud field; each group is placed within half of this of the
     * camera.
     */
    private static final float TILE = 600f;
    public static final int CLOUD_GROUPS = 15;

    private final Model sphereModel;
    private final Material material;
    private final java.util.List<Group> groups = new ArrayList<>();
    private boolean visible = true;

    public CloudRenderer(SkyRandom rng) {
        ModelBuilder b = new ModelBuilder();
        material = new Material();
        // Bright white, semi-transparent.
        material.set(ColorAttribute.createDiffuse(1f, 1f, 1f, 1f));
        material.set(new BlendingAttribute(
                GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.80f));
        // A sphere of diameter 2, so its radius is 1 and a blob's scale becomes its radius in
        // blocks; 6 by 4 divisions keep the mesh coarse.
        sphereModel = b.createSphere(2, 2, 2, 6, 4, material,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
        for (int i = 0; i < CLOUD_GROUPS; i++) {
            Group g = new Group();
            // If rng.next() returns values in [0,1), each group gets between 5 and 12 blobs.
            int count = 5 + (int) Math.floor(rng.next() * 8);
            for (int j = 0; j < count; j++) {
                Blob bl = new Blob();
                bl.scale = (float) (8 + rng.next() * 12);  // metres radius
                // Spread blobs around the group centre
                bl.ox = (float) ((rng.next() - 0.5f) * 20f);
                bl.oy = (float) ((rng.next() - 0.5f) * 3f);
                bl.oz = (float) ((rng.next() - 0.5f) * 20f);
                bl.instance = new ModelInstance(sphereModel);
                g.blobs.add(bl);
            }
            g.baseX = (float) ((rng.next() - 0.5f) * 400f);
            g.baseY = (float) (120 + rng.next() * 60);  // 120-180m
            g.baseZ = (float) ((rng.next() - 0.5f) * 400f);
            g.vx = (float) (0.1 + rng.next() * 0.2);
            g.vz = (float) (0.05 + rng.next() * 0.1);
            groups.add(g);
        }
    }

    public void setVisible(boolean v) { this.visible = v; }

    public void update(long serverTimeMs, Vector3 camera) {
        if (!visible) return;
        // Elapsed time restarts from zero every 100,000 seconds, which keeps the drift offsets at
        // a bounded size.
        double t = (serverTimeMs / 1000.0) % 100_000.0;
        // Positions are compared in a frame shifted back by half a block, and the placement below
        // adds the half block again.
        float camX = camera.x - 0.5f;
        float camZ = camera.z - 0.5f;
        for (Group g : groups) {
            double wx = g.baseX + g.vx * 60 * t;
            double wz = g.baseZ + g.vz * 60 * t;
            // Wrap the cell so it always appears near the camera — an infinite
            // cloud layer that you can never walk to the edge of.
            wx += TILE * Math.round((camX - wx) / TILE);
            // Rounding moves the group to within ±300 blocks of the camera: with the camera at 700
            // and the group at 100, (700-100)/600 rounds to 1 and the group moves to 700.
            wz += TILE * Math.round((camZ - wz) / TILE);
            for (Blob bl : g.blobs) {
                // The y scale of 0.4 flattens each sphere, so a blob of scale 10 is 20 blocks
                // across and 8 tall.
                bl.instance.transform.setToTranslation(
                        (float) wx + bl.ox + 0.5f, g.baseY + bl.oy + 0.5f, (float) wz + bl.oz + 0.5f)
                        .scale(bl.scale, bl.scale * 0.4f, bl.scale);
            }
        }
    }

    public void render(ModelBatch batch, Environment env, float sun) {
        if (!visible) return;
        BlendingAttribute b = (BlendingAttribute) material.get(BlendingAttribute.Type);
        if (b != null) {
            // More opaque while the sun is up.
            b.opacity = Math.max(0f, Math.min(1f, 0.6f + sun * 0.3f));
        }
        for (Group g : groups) {
            for (Blob bl : g.blobs) {
                BlendingAttribute ib = (BlendingAttribute) bl.instance.materials.get(0).get(BlendingAttribute.Type);
                // The opacity computed on the shared material is copied onto the blending
                // attribute that each instance reads when it is drawn.
                if (b != null && ib != null) ib.opacity = b.opacity;
                batch.render(bl.instance, env);
            }
        }
    }

    /**
     * Disposing the model frees the sphere mesh that every blob instance uses.
     */
    @Override public void dispose() { sphereModel.dispose(); groups.clear(); }
}
