package cloud.cyritro.mycraft.world;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One 16×256×16 column. Stored as a flat byte[] of BlockType ordinals.
 */
public final class Chunk implements Disposable {

    public final int cx, cz;
    /**
     * Flat y-major layout holding 16*256*16 = 65536 cells. Each byte is a BlockType ordinal read
     * as unsigned (& 0xFF), so at most 256 types can be stored.
     */
    public final byte[] blocks = new byte[16 * 256 * 16];
    /** Per-block metadata, keyed by {@link #packLocal}. Entries are created on demand. */
    public final Map<Integer, Block> meta = new ConcurrentHashMap<>();
    public String checksum;
    public boolean dirty = true;

    /** Render instances (at most two: opaque + transparent). */
    public ModelInstance opaqueInstance;
    public ModelInstance transparentInstance;

    /**
     * Local positions of emissive blocks in this chunk.
     * Each entry is an int[] { lx, y, lz }.
     */
    public final List<int[]> emissives = new ArrayList<>();

    /** Last-rebuilt light arrays (lazy-allocated). null until first compute. */
    public byte[] skyLight;
    public byte[] blockLight;

    /** Set true when blocks change inside this chunk. Cleared once we've recomputed. */
    public boolean lightDirty = true;

    /** Mesh build state; {@link #meshBuildId} identifies the build in flight. */
    public enum MeshState { IDLE, BUILDING, DIRTY_DURING_BUILD }
    public MeshState meshState = MeshState.IDLE;
    public int meshBuildId = 0;

    /** Allocates the light array on first use. */
    public byte[] ensureSkyLight()   { if (skyLight   == null) skyLight   = new byte[blocks.length]; return skyLight; }
    public byte[] ensureBlockLight() { if (blockLight == null) blockLight = new byte[blocks.length]; return blockLight; }

    public Chunk(int cx, int cz) { this.cx = cx; this.cz = cz; }

    /**
     * No bounds check, so callers must pass lx, lz in 0..15 and y in 0..255. Example: (lx=3, y=2,
     * lz=1) gives 2*256 + 1*16 + 3 = 531.
     */
    public static int idx(int lx, int y, int lz) { return y * 16 * 16 + lz * 16 + lx; }
    public static int packLocal(int lx, int y, int lz) {
        // Puts lx in bits 0-7, lz in bits 8-15 and y in bits 16-24. Example: (3, 2, 1) gives
        // (2<<16) | (1<<8) | 3 = 131331. In-range coordinates never collide.
        return ((y & 0x1FF) << 16) | ((lz & 0xFF) << 8) | (lx & 0xFF);
    }

    public BlockType getType(int lx, int y, int lz) {
        if (lx < 0 || lx >= 16 || lz < 0 || lz >= 16 || y < 0 || y >= 256) return BlockType.AIR;
        int v = blocks[idx(lx, y, lz)] & 0xFF;
        BlockType[] all = BlockType.VALUES;
        // An ordinal at or beyond VALUES.length reads as AIR rather than throwing.
        return v < all.length ? all[v] : BlockType.AIR;
    }

    /** Caller is responsible for triggering neighbour-edge remesh on chunk-boundary changes. */
    public void setType(int lx, int y, int lz, BlockType type) {
        if (lx < 0 || lx >= 16 || lz < 0 || lz >= 16 || y < 0 || y >= 256) return;
        int i = idx(lx, y, lz);
        byte prev = blocks[i];
        byte next = (byte) type.ordinal();
        // An unchanged type leaves dirty, lightDirty, meta and emissives untouched.
        if (prev == next) return;
        blocks[i] = next;
        dirty = true;
        lightDirty = true;
        // Metadata is dropped only when the block becomes AIR. Any other type change keeps the
        // existing Block entry.
        if (type == BlockType.AIR) meta.remove(packLocal(lx, y, lz));
        BlockType[] all = BlockType.VALUES;
        BlockType prevType = (prev & 0xFF) < all.length ? all[prev & 0xFF] : BlockType.AIR;
        // Keep emissives list in sync.
        if (prevType.emissive && !type.emissive) {
            for (int k = 0; k < emissives.size(); k++) {
                int[] e = emissives.get(k);
                // setType adds at most one entry per position, so removing the first match is
                // enough.
                if (e[0] == lx && e[1] == y && e[2] == lz) { emissives.remove(k); break; }
            }
        } else if (!prevType.emissive && type.emissive) {
            emissives.add(new int[] { lx, y, lz });
        }
    }

    /** Re-scan emissives from scratch. */
    public void recomputeEmissives() {
        emissives.clear();
        BlockType[] all = BlockType.VALUES;
        for (int y = 0; y < 256; y++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int v = blocks[idx(lx, y, lz)] & 0xFF;
                    // Ordinal 0, the value clearAll fills with, is skipped without a lookup.
                    if (v == 0 || v >= all.length) continue;
                    if (all[v].emissive) emissives.add(new int[] { lx, y, lz });
                }
            }
        }
    }

    public Block getOrCreateMeta(int lx, int y, int lz) {
        int key = packLocal(lx, y, lz);
        Block b = meta.get(key);
        if (b == null) {
            // The new Block takes the type currently stored. Out-of-range coordinates still create
            // an entry, with type AIR and a masked key.
            b = new Block(getType(lx, y, lz));
            meta.put(key, b);
        }
        return b;
    }

    public Block getMeta(int lx, int y, int lz) {
        return meta.get(packLocal(lx, y, lz));
    }

    public void clearAll() {
        Arrays.fill(blocks, (byte) 0);
        meta.clear();
        emissives.clear();
        // Nulling the arrays makes ensureSkyLight/ensureBlockLight reallocate them. Until then
        // LightEngine.combined reads this chunk as 0.
        skyLight = null;
        blockLight = null;
        lightDirty = true;
        dirty = true;
    }

    @Override
    public void dispose() {
        // ModelInstance keeps a reference to its Model; dispose the model so its buffers are freed.
        if (opaqueInstance != null && opaqueInstance.model != null) opaqueInstance.model.dispose();
        if (transparentInstance != null && transparentInstance.model != null) transparentInstance.model.dispose();
        opaqueInstance = null;
        transparentInstance = null;
    }
}
