package cloud.cyritro.mycraft.world;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * CPU flood-fill voxel light.
 *
 * Stores two byte arrays per chunk:
 *  - {@code skyLight}   — initialised via column scan (starts at the skylight cap, attenuates through
 *                         non-cube / non-opaque blocks; cheap proxy for "above me is open sky").
 *  - {@code blockLight} — BFS flood from emissive blocks, 1 per step.
 *
 * Per-vertex brightness is
 *
 *     brightness = 0.55 + 0.45 * (combined / 15)   // never fully black
 *     combined    = min(15, skyLight + blockLight)
 *
 * where {@code 0.55} is {@link #BRIGHTNESS_FLOOR}.
 */
public final class LightEngine {

    /**
     * The six face neighbours. Their order does not change the BFS result.
     */
    private static final int[][] NEIGH = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
    private static final float BRIGHTNESS_FLOOR = 0.55f;
    /**
     * FLOOR + RANGE = 1.0, so level 0 maps to 0.55 and level 15 maps to 1.0.
     */
    private static final float BRIGHTNESS_RANGE = 0.45f;

    private LightEngine() {}

    /**
     * Recompute sky+block light for {@code chunk} in place. Reads block types one step into
     * {@code neighbours} at the chunk borders.
     *
     * @param neighbours = { -X chunk, +X chunk, -Z chunk, +Z chunk } (any may be null)
     * @param maxSkylight skylight level at the top of each column, clamped to 0..15.
     */
    public static void recompute(Chunk chunk, Chunk[] neighbours, int maxSkylight) {
        byte[] sky = chunk.ensureSkyLight();
        byte[] block = chunk.ensureBlockLight();
        // The arrays are reused across recomputes and must start from zero.
        Arrays.fill(sky, (byte) 0);
        Arrays.fill(block, (byte) 0);

        int cap = Math.max(0, Math.min(15, maxSkylight));
        // Sky pass: per column, top to bottom, level stays at `cap` until something opaque blocks it.
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int light = cap;
                for (int y = 256 - 1; y >= 0; y--) {
                    int i = Chunk.idx(lx, y, lz);
                    // Coordinates here are always inside the chunk, so neighbours are never read
                    // in the sky pass.
                    BlockType t = typeAt(chunk, neighbours, lx, y, lz);
                    // A voxel stores the light arriving from above before its own block is
                    // applied. Example: cap 15 and a non-cube at y=100 store 15 at y=100 and 14 at
                    // y=99.
                    sky[i] = (byte) light;
                    if (blocksSkylight(t)) {
                        // Sky light has no sideways spread, so every voxel under a cube keeps sky
                        // 0.
                        light = 0; // entire column under a cube goes dark
                    } else if (attenuatesSkylight(t)) {
                        light = Math.max(0, light - 1);
                    }
                }
            }
        }

        // Block-light pass: seed every emissive block, BFS outward at −1 per step.
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        BlockType[] all = BlockType.VALUES;
        // Seeds come from scanning blocks, not chunk.emissives. Only types with a non-zero
        // emissionLevel emit; the emissive flag is not read.
        for (int y = 0; y < 256; y++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int v = chunk.blocks[Chunk.idx(lx, y, lz)] & 0xFF;
                    if (v == 0 || v >= all.length) continue;
                    BlockType t = all[v];
                    int emit = emissionLevel(t);
                    if (emit <= 0) continue;
                    int i = Chunk.idx(lx, y, lz);
                    block[i] = (byte) emit;
                    queue.add(new int[] { lx, y, lz, emit });
                }
            }
        }

        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            int lx = cur[0], y = cur[1], lz = cur[2];
            int level = cur[3];
            // Level 1 would give neighbours 0, which changes nothing.
            if (level <= 1) continue; // can't propagate further usefully
            for (int[] d : NEIGH) {
                int nx = lx + d[0], ny = y + d[1], nz = lz + d[2];
                if (ny < 0 || ny >= 256) continue;
                BlockType nb = typeAt(chunk, neighbours, nx, ny, nz);
                // Opaque cubes never receive spread light. An emitter that is itself an opaque
                // cube is still seeded.
                if (blocksBlockLight(nb)) continue;
                int ni = chunkIdx(chunk, nx, ny, nz);
                if (ni < 0) continue; // block light does not spread into neighbouring chunks
                int next = level - 1;
                // A voxel is updated and re-queued only when its level rises, which bounds the
                // work. Example: a TORCH (10) reaches 1 nine steps away.
                if ((block[ni] & 0xFF) >= next) continue;
                block[ni] = (byte) next;
                queue.add(new int[] { nx, ny, nz, next });
            }
        }
        // Cleared only after both passes have finished.
        chunk.lightDirty = false;
    }

    /** Combined light for one voxel inside chunk-local coords. */
    public static int combined(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        // Out-of-chunk reads: clamp to dark.
        int i = chunkIdx(chunk, lx, y, lz);
        // Neighbour chunks' light is never read, so smooth samples at chunk borders count as 0.
        if (i < 0) return 0;
        byte[] sky = chunk.skyLight, bl = chunk.blockLight;
        if (sky == null || bl == null) return 0;
        return Math.min(15, (sky[i] & 0xFF) + (bl[i] & 0xFF));
    }

    /** Brightness in [FLOOR..1] for the supplied combined-light value. */
    public static float levelToBrightness(int combinedLevel) {
        // Out-of-range input is clamped. Example: 9 gives 0.55 + 0.45 * 0.6 = 0.82.
        float n = Math.min(15, Math.max(0, combinedLevel)) / 15f;
        return BRIGHTNESS_FLOOR + n * BRIGHTNESS_RANGE;
    }

    /** Smooth brightness scalar for a face-centre read at (lx,y,lz). */
    public static float brightness(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        return brightness(chunk, neighbours, lx, y, lz, true);
    }

    /**
     * Brightness for a face-centre read at (lx,y,lz).
     * <p>
     * {@code smooth=true} — average over the voxel and its six face neighbours
     * (7 samples including self) for smoother gradients.
     * <p>
     * {@code smooth=false} — single face-centre voxel only, for blocky per-face lighting.
     */
    public static float brightness(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz, boolean smooth) {
        if (!smooth) return levelToBrightness(combined(chunk, neighbours, lx, y, lz));
        int sum = 0, count = 0;
        for (int[] d : NEIGH) {
            sum += combined(chunk, neighbours, lx + d[0], y + d[1], lz + d[2]);
            count++;
        }
        sum += combined(chunk, neighbours, lx, y, lz);
        count++;
        // Example: self 15 with six dark neighbours gives (15/7)/15 ≈ 0.143, so brightness ≈
        // 0.614.
        float level = (sum / (float) count) / 15f;
        return BRIGHTNESS_FLOOR + level * BRIGHTNESS_RANGE;
    }

    /** Brightness sampled directly from the world at an arbitrary global voxel; 1 when out of range or unloaded. */
    public static float sampleWorld(World world, int wx, int wy, int wz) {
        // Out-of-range heights and unloaded chunks give full brightness (1), not the floor.
        if (wy < 0 || wy >= 256) return 1f;
        int cx = Math.floorDiv(wx, 16), cz = Math.floorDiv(wz, 16);
        Chunk c = world.getChunk(cx, cz);
        if (c == null) return 1f;
        int lx = Math.floorMod(wx, 16), lz = Math.floorMod(wz, 16);
        Chunk[] ns = world.neighboursOf(cx, cz);
        return brightness(c, ns, lx, wy, lz);
    }

    // ------------------------------------------------------------------

    private static int chunkIdx(Chunk chunk, int lx, int y, int lz) {
        if (y < 0 || y >= 256) return -1;
        if (lx < 0 || lx >= 16 || lz < 0 || lz >= 16) return -1;
        return Chunk.idx(lx, y, lz);
    }

    private static BlockType typeAt(Chunk chunk, Chunk[] neighbours, int lx, int y, int lz) {
        if (y < 0 || y >= 256) return BlockType.AIR;
        if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16) return chunk.getType(lx, y, lz);
        // Outside chunk: borrow from neighbour if available, else AIR.
        if (lx < 0 && neighbours[0] != null) return neighbours[0].getType(lx + 16, y, lz);
        if (lx >= 16 && neighbours[1] != null) return neighbours[1].getType(lx - 16, y, lz);
        if (lz < 0 && neighbours[2] != null) return neighbours[2].getType(lx, y, lz + 16);
        if (lz >= 16 && neighbours[3] != null) return neighbours[3].getType(lx, y, lz - 16);
        return BlockType.AIR;
    }

    /** Solid full-cube blocks fully stop skylight (column shadow). */
    private static boolean blocksSkylight(BlockType t) {
        return t.shape == BlockType.Shape.CUBE && t.visual == BlockType.Visual.OPAQUE;
    }

    /** Partial occluders attenuate skylight by 1 step. */
    private static boolean attenuatesSkylight(BlockType t) {
        if (t == BlockType.AIR) return false;
        // Opaque cubes are excluded because they zero the column instead of attenuating it.
        if (blocksSkylight(t)) return false; // handled above
        // Anything that isn't air attenuates a bit when sampled from above.
        return true;
    }

    /** For block-light propagation only opaque full cubes block; everything else lets light through. */
    private static boolean blocksBlockLight(BlockType t) {
        return blocksSkylight(t);
    }

    private static int emissionLevel(BlockType t) {
        return switch (t) {
            // Levels are capped at 15. BRIGHT_LIGHT reaches level 1 fourteen steps away.
            case TORCH -> 10;
            case GLOWROCK -> 11;
            case LAMP -> 13;
            case BRIGHT_LIGHT -> 15;
            default -> 0;
        };
    }
}
