/*
 * Places a stone block and a remote player around a viewer facing yaw 30, then updates the
 * minimap. It draws the map through a batch and a shape renderer that only record the image's
 * rotation and the last off-centre dot. It checks that the dot sits right of centre and that the
 * stone pixel, turned by that rotation, points straight up.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.List;

/** The minimap shows what lies ahead above its arrow and what lies to the right on its right. */
class MinimapOrientationTest {
    private float rotation;
    private final float[] dot = new float[2];

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void aheadIsUpAndRightIsRight() throws Exception {
        NoGl.install();
        GameSettings settings = GameSettings.load();
        settings.minimapRangeBlocks = 16;
        Minimap map = new Minimap(settings);
        World world = new World(null, null, null);
        // Facing yaw 30 from (0.5, 70, 0.5): a pillar 8 blocks ahead, a player 6 blocks to the right.
        float yaw = 30f, sin = (float) Math.sin(Math.toRadians(yaw)), cos = (float) Math.cos(Math.toRadians(yaw));
        Chunk chunk = new Chunk(0, 0);
        // Block (4, 69, 7) has its centre at (4.5, 7.5), an offset of (4, 7) from the viewer,
        // about 8 × (sin 30°, cos 30°) = (4, 6.93).
        chunk.setType(4, 69, 7, BlockType.STONE);
        world.chunks.put(World.key(0, 0), chunk);
        RemotePlayer peer = new RemotePlayer(2, "peer");
        // The right-hand offset is 6 × (−cos 30°, sin 30°) = (−5.20, 3).
        peer.position.set(0.5f - 6 * cos, 70f, 0.5f + 6 * sin);
        map.update(world, 0.5f, 70f, 0.5f);

        SpriteBatch batch = new SpriteBatch() {
            @Override
            public void draw(TextureRegion r, float x, float y, float ox, float oy, float w, float h,
                             float sx, float sy, float rot) {
                rotation = rot;
            }
        };
        ShapeRenderer shapes = new ShapeRenderer() {
            @Override
            public void circle(float x, float y, float radius) {
                // The circle at the draw centre is skipped, so dot keeps only another marker.
                if (x != 100f || y != 100f) { dot[0] = x; dot[1] = y; }
            }
        };
        // Diameter 64 around (100, 100) with range 16: 2 px per block.
        map.draw(batch, shapes, 100f, 100f, 64f, yaw, List.of(peer), 1, 0.5f, 0.5f);
        // 6 blocks to the right at 2 px per block puts the dot at 100 + 12 = 112, level with the
        // centre.
        assertEquals(112f, dot[0], 0.5f);
        assertEquals(100f, dot[1], 0.5f);

        // The pillar's pixel, as the batch turns the image (row 0 on top) about its center.
        Field f = Minimap.class.getDeclaredField("pixmap");
        f.setAccessible(true);
        Pixmap pixmap = (Pixmap) f.get(map);
        float ix = 0, iy = 0;
        for (int row = 0; row < pixmap.getHeight(); row++) {
            for (int col = 0; col < pixmap.getWidth(); col++) {
                // The last pixel with a nonzero low byte wins; col − 16 and 16 − row make it
                // relative to (16, 16) with y up.
                if ((pixmap.getPixel(col, row) & 0xFF) != 0) { ix = col - 16; iy = 16 - row; }
            }
        }
        double t = Math.toRadians(rotation);
        // Rotating (ix, iy) by the batch's angle must give (0, 8): nothing across, 8 up.
        assertEquals(0f, ix * Math.cos(t) - iy * Math.sin(t), 0.5);
        assertEquals(8f, ix * Math.sin(t) + iy * Math.cos(t), 0.5);
        map.dispose();
    }
}
