/*
 * Tests whether a player's body, given its eye position, overlaps any colliding block, and offers
 * a one-block upward retry. The body is an axis-aligned box 0.7 wide and 1.8 tall, with the feet
 * 1.6 below the eye. collides scans the cells around the body and shrinks or grows each block's
 * box to fit its shape, returning on the first overlap. One scratch array is shared by every call
 * to hold door bounds.
 */
package cloud.cyritro.mycraft.physics;

import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.math.Vector3;

public final class Collider {
    public static final float PLAYER_HEIGHT = 1.8f;
    public static final float EYE_HEIGHT = 1.6f;
    public static final float PLAYER_RADIUS = 0.35f;

    private final World world;
    /**
     * Receives the door bounds: indices 0 and 1 are the minimum x and z offsets inside the cell,
     * and 2 and 3 are the maximum offsets.
     */
    private final float[] door = new float[4];

    public Collider(World world) {
        this.world = world;
    }

    public boolean collides(Vector3 p) {
        float pminX   = p.x - PLAYER_RADIUS;
        float pmaxX   = p.x + PLAYER_RADIUS;
        // With the eye at y=65.6, the feet are at 64.0 and the head top is at 65.8.
        float pminY   = p.y - EYE_HEIGHT;
        float pmaxY   = p.y - EYE_HEIGHT + PLAYER_HEIGHT;
        float pminZ   = p.z - PLAYER_RADIUS;
        float pmaxZ   = p.z + PLAYER_RADIUS;

        // Feet below zero always count as a hit, so the bottom of the world acts as solid even
        // where no block is stored.
        if (pminY < 0) return true;

        int bx = (int) Math.floor(p.x);
        int by = (int) Math.floor(pminY);
        int bz = (int) Math.floor(p.z);
        int byTop = (int) Math.floor(pmaxY);

        // Scans from one cell below the feet to one cell above the head, over a 5x5 column around
        // the eye's cell; a radius of 0.35 never spans more than the middle 3x3.
        for (int yy = by - 1; yy <= byTop + 1; yy++)
            for (int xx = bx - 2; xx <= bx + 2; xx++)
                for (int zz = bz - 2; zz <= bz + 2; zz++) {
                    BlockType t = world.getBlockWorld(xx, yy, zz);
                    // Water is skipped even when it reports itself solid, so the player can move
                    // through it.
                    if (!t.isSolidForCollision() || t == BlockType.WATER) continue;
                    if (t.shape == BlockType.Shape.NONE) continue;
                    float bMinX = xx,     bMaxX = xx + 1;
                    float bMinZ = zz,     bMaxZ = zz + 1;
                    float bMinY = yy,     bMaxY = yy + 1;
                    if (t.isDoor()) {
                        Block meta = world.getMetaWorld(xx, yy, zz);
                        // An upper door half with no metadata of its own borrows the metadata of
                        // the lower half below it.
                        if (t == BlockType.DOOR_TOP && meta == null)
                            meta = world.getMetaWorld(xx, yy - 1, zz);
                        ChunkMesher.doorBox(meta, door);
                        bMinX = xx + door[0]; bMaxX = xx + door[2];
                        bMinZ = zz + door[1]; bMaxZ = zz + door[3];
                    } else if (t.shape == BlockType.Shape.SLAB
                            || t.shape == BlockType.Shape.STAIRS) {
                        // Slabs and stairs both collide as the lower half of the cell only.
                        bMaxY = yy + 0.5f;
                    } else if (t.shape == BlockType.Shape.HALF_SLAB) {
                        bMaxY = yy + 0.25f;
                    } else if (t == BlockType.TARDIS) {
                        // This box reaches 0.9 into the cell above, so it can block a player
                        // standing on top of that cell.
                        bMaxY = yy + 1.9f;
                    }
                    // The strict comparisons let faces touch without counting as a hit: feet at
                    // exactly 64.0 on a block in cell 63, whose top is 64, do not collide.
                    if (pmaxX > bMinX && pminX < bMaxX
                            && pmaxY > bMinY && pminY < bMaxY
                            && pmaxZ > bMinZ && pminZ < bMaxZ) {
                        return true;
                    }
                }
        return false;
    }

    /**
     * Returns the eye height one block up if that spot is free, and NaN otherwise, so callers must
     * test the result with Float.isNaN.
     */
    public float trySnapUp(Vector3 candidate) {
        for (int step = 1; step <= 1; step++) {
            Vector3 c = new Vector3(candidate.x, candidate.y + step, candidate.z);
            if (!collides(c)) return c.y;
        }
        return Float.NaN;
    }
}
