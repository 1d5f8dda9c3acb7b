/*
 * Rebuilds a chunk's block grid from a server chunk payload. It wipes the chunk, then writes
 * terrain columns, tree trunks and leaves, pillars, wells, and finally single blocks with their
 * metadata, so a later layer overwrites an earlier one at a shared cell. Every write goes through
 * skipServer, which asks a VoxelMutationCache whether the cell holds a local edit.
 * mergePreservedBlocks then copies those cells' blocks and metadata back from the previous chunk
 * copy, and the chunk is flagged for remesh and relight. The shorter overload passes no cache and
 * a zero start time, which turns off both the gate and the merge.
 */
package cloud.cyritro.mycraft.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Renderer side: apply RECV_TERRAIN JSON to a Chunk so the client draws what
 * the server generated. No procedural fallback — if the server sent nothing
 * for a block, the block is absent.
 *
 * Input arrays are the "terrain"/"trees"/"blocks"/"pillars"/"wells" arrays
 * from the server's chunk response:
 *  - terrain: [{x,z,height?,surface?,sub?}]
 *  - trees:   [{x,z,y?,height?}]
 *  - blocks:  [{x,y,z,block_type,placed_by?,metadata?}]
 *  - pillars: [{x,z,y?,height?,shaft?,cap?}]
 *  - wells:   [{x,z,y?,rim?,post?,roof?,cap?}]
 */
public final class TerrainGen {
    /**
     * Only static methods are used, so no instances are created.
     */
    private TerrainGen() {}

    public static void applyServer(Chunk chunk,
                                   JsonArray terrain,
                                   JsonArray trees,
                                   JsonArray blocks) {
        applyServer(chunk, terrain, trees, null, null, blocks, null, 0L, null);
    }

    public static void applyServer(Chunk chunk,
                                   JsonArray terrain,
                                   JsonArray trees,
                                   JsonArray pillars,
                                   JsonArray wells,
                                   JsonArray blocks,
                                   VoxelMutationCache mutations,
                                   long requestStartedAt,
                                   Chunk existing) {
        // Wiping first means any cell the payload does not mention ends up empty, unless the merge
        // at the end restores it.
        chunk.clearAll();

        // World coordinates of the chunk's local 0,0 column. Leaf and well offsets that spill past
        // the chunk edge are turned back into world coordinates from these for mutation lookups.
        int baseWx = chunk.cx * 16;
        int baseWz = chunk.cz * 16;

        // Terrain columns: surface block, sub block below it, one stone below that
        if (terrain != null) {
            for (JsonElement el : terrain) {
                if (!el.isJsonObject()) continue;
                JsonObject t = el.getAsJsonObject();
                int wx = t.get("x").getAsInt();
                int wz = t.get("z").getAsInt();
                // Defaults are height 64, a grass surface and dirt below it.
                int h  = t.has("height") ? t.get("height").getAsInt() : 64;
                BlockType surfaceType = t.has("surface")
                    ? byIdOr(t.get("surface").getAsString(), BlockType.GRASS)
                    : BlockType.GRASS;
                BlockType subType = t.has("sub")
                    ? byIdOr(t.get("sub").getAsString(), BlockType.DIRT)
                    : BlockType.DIRT;
                // floorMod keeps negative world coordinates in 0–15, so wx = -1 gives lx = 15
                // rather than -1. The column is placed by local position alone, without checking
                // that wx falls inside this chunk.
                int lx = Math.floorMod(wx, 16);
                int lz = Math.floorMod(wz, 16);
                // A long loop variable keeps h - 2 from wrapping for extreme heights, and each y
                // is range-checked before the int cast. With h = 64 this writes stone at 62, the
                // sub block at 63 and the surface at 64.
                for (long yy = (long) h - 2; yy <= h; yy++) {
                    if (!inHeight(yy)) continue;
                    int y = (int) yy;
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    BlockType type = y == h ? surfaceType : (y == h - 1 ? subType : BlockType.STONE);
                    chunk.setType(lx, y, lz, type);
                }
            }
        }

        // Trees: wood trunk + leaf canopy above it (leaves outside this chunk are skipped)
        if (trees != null) {
            for (JsonElement el : trees) {
                if (!el.isJsonObject()) continue;
                JsonObject t = el.getAsJsonObject();
                int wx = t.get("x").getAsInt();
                int wy = t.has("y") ? t.get("y").getAsInt() : 65;
                int wz = t.get("z").getAsInt();
                int h  = t.has("height") ? t.get("height").getAsInt() : 5;
                int lx = Math.floorMod(wx, 16);
                int lz = Math.floorMod(wz, 16);
                // The trunk fills wy to wy + h - 1, clamped to 0–255, and the long sum avoids int
                // overflow. The defaults wy 65 and height 5 give wood at 65–69.
                long trunkTop = Math.min((long) wy + h, 256L);
                for (int y = Math.max(wy, 0); y < trunkTop; y++) {
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    chunk.setType(lx, y, lz, BlockType.WOOD);
                }
                long leafY = (long) wy + h;
                // The first eight offsets form the ring of eight neighbours at leafY, the cell
                // just above the trunk. Indices 8–10 place the center and its west and east
                // neighbours one layer higher. With wy 65 and h 5, the ring sits at 70 and three
                // leaves sit at 71.
                int[][] leafOffsets = { {-1,0},{1,0},{0,-1},{0,1},{-1,-1},{-1,1},{1,-1},{1,1},{0,0},{-1,0},{1,0} };
                for (int i = 0; i < leafOffsets.length; i++) {
                    int dx = leafOffsets[i][0];
                    int dz = leafOffsets[i][1];
                    int lx2 = lx + dx, lz2 = lz + dz;
                    long lyl = i < 8 ? leafY : leafY + 1;
                    if (!inHeight(lyl)) continue;
                    int ly = (int) lyl;
                    // These world coordinates can lie in a neighbouring chunk, because the offset
                    // may leave the 0–15 range.
                    int wxx = baseWx + lx2, wzz = baseWz + lz2;
                    if (skipServer(mutations, requestStartedAt, wxx, ly, wzz)) continue;
                    // Leaves falling outside this chunk's footprint are dropped.
                    if (lx2 < 0 || lx2 >= 16 || lz2 < 0 || lz2 >= 16) continue;
                    chunk.setType(lx2, ly, lz2, BlockType.LEAVES);
                }
            }
        }

        // Pillars: shaft of the given height, cap block on top
        if (pillars != null) {
            for (JsonElement el : pillars) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                int wx = p.get("x").getAsInt();
                int wy = p.has("y") ? p.get("y").getAsInt() : 65;
                int wz = p.get("z").getAsInt();
                int shaftH = p.has("height") ? p.get("height").getAsInt() : 4;
                // Missing or unknown ids give a stone shaft and a glowrock cap.
                BlockType shaftType = byIdOr(p.has("shaft") ? p.get("shaft").getAsString() : "stone", BlockType.STONE);
                BlockType capType   = byIdOr(p.has("cap")   ? p.get("cap").getAsString()   : "glowrock", BlockType.GLOWROCK);
                int lx = Math.floorMod(wx, 16);
                int lz = Math.floorMod(wz, 16);
                // With the defaults wy 65 and height 4, the shaft covers 65–68 and the cap goes at
                // 69.
                long shaftTop = Math.min((long) wy + shaftH, 256L);
                for (int y = Math.max(wy, 0); y < shaftTop; y++) {
                    if (skipServer(mutations, requestStartedAt, wx, y, wz)) continue;
                    chunk.setType(lx, y, lz, shaftType);
                }
                long capY = (long) wy + shaftH;
                // The cap is range-checked on its own, since it can lie above 255 even when part
                // of the shaft fits.
                if (inHeight(capY) && !skipServer(mutations, requestStartedAt, wx, (int) capY, wz)) {
                    chunk.setType(lx, (int) capY, lz, capType);
                }
            }
        }

        // Wells: a 3x3 rim ring, four 2-high posts at the corners, and a 3x3
        // roof ring with the cap block in its center.
        if (wells != null) {
            for (JsonElement el : wells) {
                if (!el.isJsonObject()) continue;
                JsonObject w = el.getAsJsonObject();
                int wx = w.get("x").getAsInt();
                // The well fills wy + 1 to wy + 4 and leaves wy itself untouched, so the default
                // base 64 puts the rim at 65.
                int wy = w.has("y") ? w.get("y").getAsInt() : 64;
                int wz = w.get("z").getAsInt();
                BlockType rimType  = byIdOr(w.has("rim")  ? w.get("rim").getAsString()  : "stone", BlockType.STONE);
                BlockType postType = byIdOr(w.has("post") ? w.get("post").getAsString() : "wood",  BlockType.WOOD);
                BlockType roofType = byIdOr(w.has("roof") ? w.get("roof").getAsString() : "wood",  BlockType.WOOD);
                BlockType capType  = byIdOr(w.has("cap")  ? w.get("cap").getAsString()  : "glowrock", BlockType.GLOWROCK);
                int lx = Math.floorMod(wx, 16);
                int lz = Math.floorMod(wz, 16);
                // rim ring at wy+1 (center left open)
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        // setWellBlock clips each cell to this chunk and to the height range, so a
                        // well near an edge is cut off.
                        setWellBlock(chunk, mutations, requestStartedAt, baseWx, baseWz, lx + dx, wy + 1, lz + dz, rimType);
                    }
                }
                // corner posts, two high
                int[][] corners = { {-1,-1}, {1,-1}, {-1,1}, {1,1} };
                for (int[] c : corners) {
                    setWellBlock(chunk, mutations, requestStartedAt, baseWx, baseWz, lx + c[0], wy + 2, lz + c[1], postType);
                    setWellBlock(chunk, mutations, requestStartedAt, baseWx, baseWz, lx + c[0], wy + 3, lz + c[1], postType);
                }
                // roof: ring around the center, cap in the center
                int roofY = wy + 4;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        setWellBlock(chunk, mutations, requestStartedAt, baseWx, baseWz, lx + dx, roofY, lz + dz, roofType);
                    }
                }
                // The cap fills the center left open by the roof ring.
                setWellBlock(chunk, mutations, requestStartedAt, baseWx, baseWz, lx, roofY, lz, capType);
            }
        }

        // Player-placed + special blocks
        if (blocks != null) {
            for (JsonElement el : blocks) {
                if (!el.isJsonObject()) continue;
                JsonObject b = el.getAsJsonObject();
                int wx = b.get("x").getAsInt();
                int wy = b.get("y").getAsInt();
                int wz = b.get("z").getAsInt();
                // Blocks outside 0–255 are dropped before any write.
                if (!inHeight(wy)) continue;
                if (skipServer(mutations, requestStartedAt, wx, wy, wz)) continue;
                String typeId = b.get("block_type").getAsString();
                // resolveType can replace a generic wool id with a color variant taken from the
                // metadata.
                BlockType type = resolveType(typeId, b);
                int lx = Math.floorMod(wx, 16);
                int lz = Math.floorMod(wz, 16);
                chunk.setType(lx, wy, lz, type);
                // Stateful blocks (and anything json carries metadata for)
                // get their renderer-facing meta map entry rebuilt.
                if (type.isDoor() || type == BlockType.PORTAL
                        || type == BlockType.WOOL
                        || type == BlockType.TORCH
                        || type == BlockType.TARDIS
                        || (b.has("metadata") && !b.get("metadata").isJsonNull())) {
                    // A meta entry is built for stateful types or for any non-null metadata. If
                    // the metadata is not an object, the entry gets only its type and placedBy.
                    Block m = chunk.getOrCreateMeta(lx, wy, lz);
                    m.type = type;
                    if (b.has("placed_by") && !b.get("placed_by").isJsonNull())
                        m.placedBy = b.get("placed_by").getAsInt();
                    if (b.has("metadata") && b.get("metadata").isJsonObject()) {
                        JsonObject md = b.get("metadata").getAsJsonObject();
                        // The rotation is read as a float and rounded. Any error while reading it
                        // leaves rotationY as it was, and facing and powered work the same way.
                        try { if (md.has("rotation") && md.get("rotation").isJsonPrimitive())
                            m.rotationY = Math.round(md.get("rotation").getAsFloat()); } catch (Exception ignore) {}
                        if (md.has("open"))      m.doorOpen = md.get("open").getAsBoolean();
                        if (md.has("tardis_exit")) m.tardisExit = md.get("tardis_exit").getAsBoolean();
                        if (md.has("mount"))     m.mount = md.get("mount").getAsString();
                        if (md.has("wallFace"))  m.wallFace = md.get("wallFace").getAsString();
                        try { if (md.has("facing") && md.get("facing").isJsonPrimitive()) m.facing = md.get("facing").getAsInt(); } catch (Exception ignore) {}
                        try { if (md.has("powered")) m.powered = md.get("powered").getAsBoolean(); } catch (Exception ignore) {}
                        if (md.has("text") && md.get("text").isJsonPrimitive()) m.text = md.get("text").getAsString();
                    }
                }
            }
        }

        // This runs after all server layers so that preserved cells replace whatever the payload
        // wrote there.
        mergePreservedBlocks(chunk, mutations, requestStartedAt, existing);

        chunk.dirty = true;
        chunk.lightDirty = true;
        // This comes after the merge so that restored emissive blocks are counted.
        chunk.recomputeEmissives();
    }

    private static void setWellBlock(Chunk chunk, VoxelMutationCache mutations, long requestStartedAt,
                                     int baseWx, int baseWz, int lx, int y, int lz, BlockType type) {
        // Cells outside this chunk's 16x16 footprint or the height range are rejected before the
        // world coordinates are built.
        if (lx < 0 || lx >= 16 || lz < 0 || lz >= 16 || !inHeight(y)) return;
        int wx = baseWx + lx, wz = baseWz + lz;
        if (skipServer(mutations, requestStartedAt, wx, y, wz)) return;
        chunk.setType(lx, y, lz, type);
    }

    /**
     * Valid heights are 0–255. The method takes a long so callers can check sums before casting to
     * int.
     */
    private static boolean inHeight(long y) {
        return y >= 0 && y < 256;
    }

    /** Server wire ids mostly equal the client enum; unknown ids fall back
     *  rather than punching a hole in a structure. */
    private static BlockType byIdOr(String id, BlockType fallback) {
        // Any id that byId resolves to AIR, including an unknown one, becomes the fallback, so
        // these structures never get air holes.
        BlockType t = BlockType.byId(id);
        return t == BlockType.AIR ? fallback : t;
    }

    /** True when a locally-mutated cell must NOT be overwritten by a server response. */
    private static boolean skipServer(VoxelMutationCache mutations, long requestStartedAt, int wx, int wy, int wz) {
        // A start time of zero or less turns the gate off. With the shown cache, any recorded edit
        // preserves the cell whatever the start time.
        return mutations != null && requestStartedAt > 0 && mutations.shouldPreserveFromServer(wx, wy, wz, requestStartedAt);
    }

    private static void mergePreservedBlocks(Chunk chunk, VoxelMutationCache mutations,
                                             long requestStartedAt, Chunk existing) {
        // Without a cache, a positive start time and a previous chunk, there is nothing to restore
        // from.
        if (mutations == null || requestStartedAt <= 0 || existing == null) return;
        int baseWx = chunk.cx * 16;
        int baseWz = chunk.cz * 16;
        BlockType[] all = BlockType.VALUES;
        // This scans all 256 × 16 × 16 = 65,536 cells, doing one cache lookup for each.
        for (int y = 0; y < 256; y++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int wx = baseWx + lx;
                    int wz = baseWz + lz;
                    if (!mutations.shouldPreserveFromServer(wx, y, wz, requestStartedAt)) continue;
                    int i = Chunk.idx(lx, y, lz);
                    chunk.blocks[i] = existing.blocks[i];
                    int key = Chunk.packLocal(lx, y, lz);
                    if (existing.meta.containsKey(key)) {
                        Block src = existing.meta.get(key);
                        // The copy takes its type from the previous grid value, masked with 0xFF
                        // to an index of 0–255 into VALUES, and copyFrom then overlays the source
                        // fields. The two chunks end up holding separate Block objects.
                        Block copy = new Block(all[existing.blocks[i] & 0xFF]);
                        copy.copyFrom(src);
                        chunk.meta.put(key, copy);
                    } else {
                        // Without this, metadata the payload wrote for a preserved cell would stay
                        // next to the restored block.
                        chunk.meta.remove(key);
                    }
                }
            }
        }
    }

    private static BlockType resolveType(String id, JsonObject blockJson) {
        // For example, id "wool" with color "Wool_Light-Blue" is lowercased and stripped to
        // "light-blue", then cleaned to "lightblue" and looked up as "wool_lightblue".
        if (id != null && id.startsWith("wool")
                && blockJson.has("metadata") && blockJson.get("metadata").isJsonObject()) {
            JsonObject md = blockJson.get("metadata").getAsJsonObject();
            if (md.has("color")) {
                String col = md.get("color").getAsString().toLowerCase();
                if (col.startsWith("wool_")) col = col.substring(5);
                // A color of "wool" or "wool_wool" means the plain block.
                if ("wool".equals(col)) return BlockType.WOOL;
                col = col.replaceAll("[^a-z0-9]", "");
                BlockType t = BlockType.byId("wool_" + col);
                if (t != BlockType.AIR) return t;
            }
        }
        // This fallback is also used when the color variant is unknown, so the id is resolved as
        // sent.
        return BlockType.byId(id);
    }
}
