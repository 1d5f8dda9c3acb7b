/*
 * A mutable world block holding a type plus per-block properties such as door state, rotation,
 * facing and text, and reducing its orientation to quarter turns.
 */
package cloud.cyritro.mycraft.world;

public final class Block {
    public static final int CHUNK_SIZE = 16;
    public static final int WORLD_HEIGHT = 256;

    public BlockType type;
    public boolean doorOpen;
    public boolean tardisExit;
    public int rotationY;
    public int placedBy;
    public String mount;
    public String wallFace;
    /**
     * -1 means no facing is set, so quarterTurns falls back to rotationY.
     */
    public int facing = -1;
    public boolean powered;
    /** Free text attached to the block. */
    public String text;

    /**
     * Copies every property except type.
     */
    public void copyFrom(Block src) {
        placedBy = src.placedBy;
        rotationY = src.rotationY;
        doorOpen = src.doorOpen;
        tardisExit = src.tardisExit;
        mount = src.mount;
        wallFace = src.wallFace;
        facing = src.facing;
        powered = src.powered;
        text = src.text;
    }
    /** Orientation as 0–3 quarter turns. */
    public int quarterTurns() {
        if (facing >= 0) return facing & 3;
        // rotationY in degrees is rounded to quarter turns and wrapped into 0..3; for example -90
        // rounds to -1 and wraps to 3.
        return Math.floorMod(Math.round(rotationY / 90f), 4);
    }
    public Block(BlockType type) {
        this.type = type;
    }

    public boolean isOpenDoor() {
        return type.isDoor() && doorOpen;
    }
}
