/*
 * Builds a small hand-placed world in memory and circles a perspective camera around it each
 * frame. The constructor creates the camera, batch, textures, mesher, world and renderer, fills a
 * 5×5 grid of emptied chunks with grass, a brick wall and two rows of trees, then meshes every
 * chunk. Any exception during setup runs dispose and leaves ready false, so render just clears to
 * dark blue. dispose null-checks each resource and then nulls it, so it can run more than once.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.WorldRenderer;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelBatch;

/** Animated in-game world shown behind login/register. */
public final class DemoBackground {
    private final Mycraft app;
    private PerspectiveCamera camera;
    private ModelBatch batch;
    private BlockTextures textures;
    private BlockMaterials materials;
    private ChunkMesher mesher;
    private World world;
    private WorldRenderer renderer;
    private boolean ready;
    private float time;

    public DemoBackground(Mycraft app) {
        this.app = app;
        try {
            // 72-degree field of view, sized to the window at construction; resize updates it
            // later.
            camera = new PerspectiveCamera(72f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            camera.near = 0.1f;
            camera.far = 1000f;
            batch = new ModelBatch();
            textures = new BlockTextures();
            materials = new BlockMaterials(textures);
            mesher = new ChunkMesher(materials, app.settings);
            world = new World(app.api, app.settings, mesher);
            renderer = new WorldRenderer(app.session, app.settings, world, WorldClock.localOnly());
            // Chunks −2..2 on each axis, 25 in all, cleared so only the blocks placed below exist.
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    Chunk c = new Chunk(cx, cz);
                    c.clearAll();
                    world.chunks.put(World.key(cx, cz), c);
                }
            }
            // i takes −30, −18, −6, 6, 18, 30: six trees per row at z −24 and 24, with trunks
            // starting at y 65.
            for (int i = -30; i <= 30; i += 12) {
                tree(i, 65, -24);
                tree(i, 65, 24);
            }
            // A 17×17 grass square at y 64, centred on the origin.
            for (int i = -8; i <= 8; i++) {
                for (int j = -8; j <= 8; j++) {
                    world.setBlockWorld(i, 64, j, BlockType.GRASS);
                }
            }
            // Seven-wide wall along z 0: stone bricks at y 65, bricks at y 66.
            for (int i = -3; i <= 3; i++) {
                world.setBlockWorld(i, 65, 0, BlockType.STONE_BRICKS);
                world.setBlockWorld(i, 66, 0, BlockType.BRICKS);
            }
            // Meshing waits until every block is placed and passes each chunk's neighbours.
            for (Chunk c : world.chunks.values()) {
                mesher.rebuild(c, world.neighboursOf(c.cx, c.cz));
            }
            ready = true;
        } catch (Exception e) {
            dispose();
        }
    }

    /**
     * Five-block wood trunk capped by a 3×3 leaf layer at y + 5.
     */
    private void tree(int wx, int y, int wz) {
        for (int i = 0; i < 5; i++) world.setBlockWorld(wx, y + i, wz, BlockType.WOOD);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                world.setBlockWorld(wx + dx, y + 5, wz + dz, BlockType.LEAVES);
    }

    public void resize(int w, int h) {
        // The camera is null after a failed setup or dispose.
        if (camera == null) return;
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        camera.update();
    }

    public void render(float delta) {
        if (!ready) {
            Gdx.gl.glClearColor(0.05f, 0.05f, 0.12f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            return;
        }
        time += delta;
        // Orbit radius 55 at 0.12 rad/s takes about 52 seconds per lap; height bobs between 76 and
        // 84.
        float radius = 55f;
        camera.position.set(
            (float) Math.cos(time * 0.12f) * radius,
            80f + (float) Math.sin(time * 0.1f) * 4f,
            (float) Math.sin(time * 0.12f) * radius
        );
        camera.up.set(0, 1, 0);
        // Aimed at (0, 65, 0), just above the grass centre and level with the wall's base.
        camera.lookAt(0, 65, 0);
        camera.update();
        renderer.render(camera, batch);
    }

    public void dispose() {
        if (renderer != null) renderer.dispose();
        if (mesher != null) mesher.dispose();
        if (materials != null) materials.dispose();
        if (textures != null) textures.dispose();
        if (world != null) world.dispose();
        if (batch != null) batch.dispose();
        renderer = null;
        mesher = null;
        materials = null;
        textures = null;
        world = null;
        batch = null;
        camera = null;
        ready = false;
    }
}
