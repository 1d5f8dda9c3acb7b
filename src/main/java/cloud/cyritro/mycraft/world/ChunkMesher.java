/*
 * Turns one chunk's block array into per-block-type vertex and index buffers, then uploads them as
 * one opaque and one transparent libGDX ModelInstance placed at the chunk's world offset.
 * computeSnapshot walks every cell and emits full cubes face by face, hiding faces against the
 * chunk and its four side neighbours. It sends doors, the TARDIS, torches and other shapes to box
 * helpers that always draw every face. All geometry goes through addVert four vertices per quad,
 * so flipV and atlasTile can patch the quad just written. rebuild runs computeSnapshot, disposes
 * the chunk's old models, then runs uploadSnapshot, which needs the GL context to create meshes.
 */
package cloud.cyritro.mycraft.world;

import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/** Builds per-block chunk geometry and uploads it as model instances. */
public final class ChunkMesher implements Disposable {

    /**
     * Every vertex is 12 floats: position 3, normal 3, uv 2 and color 4. addVert writes in this
     * order, and the offsets below depend on that stride, MeshData.FLOATS_PER_VERTEX.
     */
    private static final VertexAttributes ATTRS = new VertexAttributes(
            VertexAttribute.Position(),
            VertexAttribute.Normal(),
            VertexAttribute.TexCoords(0),
            VertexAttribute.ColorUnpacked());

    /**
     * Chooses each part's render pass and supplies its material when meshes are uploaded.
     */
    private final BlockMaterials materials;
    /**
     * Read once per snapshot to pick the lighting mode for cube faces.
     */
    private final GameSettings settings;
    /**
     * Shared by every buildInstance call; each call brackets its parts with begin and end.
     */
    private final ModelBuilder modelBuilder = new ModelBuilder();

    /**
     * Panel thickness, used for the short side of the door box computed by doorBox.
     */
    private static final float DOOR_THICK = 0.2f;

    // Short indices address at most 65536 vertices per mesh.
    private static final int MAX_MESH_VERTS = 65536;
    // Most vertices one block can emit: three boxes of 24 (repeater).
    private static final int MAX_BLOCK_VERTS = 72;

    public ChunkMesher(BlockMaterials materials, GameSettings settings) {
        this.materials = materials;
        this.settings = settings;
    }

    /**
     * The new snapshot is computed before the old models are freed, and the new instances replace
     * them. A chunk with no blocks ends up with both instances null.
     */
    public void rebuild(Chunk chunk, Chunk[] neighbours) {
        MeshData data = computeSnapshot(chunk, neighbours);
        disposeInstance(chunk.opaqueInstance);
        disposeInstance(chunk.transparentInstance);
        ModelInstance[] insts = uploadSnapshot(data);
        chunk.opaqueInstance = insts[0];
        chunk.transparentInstance = insts[1];
        chunk.dirty = false;
    }

    /**
     * neighbours is read as [-x, +x, -z, +z] by neighbour(); any entry may be null. Only CPU-side
     * arrays are built here, and nothing is uploaded.
     */
    public MeshData computeSnapshot(Chunk chunk, Chunk[] neighbours) {
        MeshData out = new MeshData(chunk.cx, chunk.cz);

        BlockType[] all = BlockType.VALUES;
        EnumMap<BlockType, FloatArray> verts = new EnumMap<>(BlockType.class);
        EnumMap<BlockType, ShortArray> indices = new EnumMap<>(BlockType.class);

        // Allocate buffers only for block types present in the chunk.
        for (int i = 0; i < chunk.blocks.length; i++) {
            // Block ids are unsigned bytes (0..255); 0 is skipped as empty, and ids beyond
            // BlockType.VALUES are ignored rather than indexed.
            int v = chunk.blocks[i] & 0xFF;
            if (v == 0 || v >= all.length) continue;
            BlockType type = all[v];
            if (!verts.containsKey(type)) {
                verts.put(type, new FloatArray(1024));
                indices.put(type, new ShortArray(1024));
            }
        }
        // An empty chunk returns a MeshData with no parts, so uploadSnapshot later yields two null
        // instances.
        if (verts.isEmpty()) return out;

        // The unlit terrain profile overrides the user setting, so every cube face then gets full
        // brightness.
        String lightingEffects = MobilePerformanceProfile.useUnlitTerrain(settings)
                ? "off"
                : settings.lightingEffects;

        // The loop runs y outermost, then z, then x, matching the order blocks are laid out for
        // Chunk.idx.
        for (int y = 0; y < 256; y++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int v = chunk.blocks[Chunk.idx(lx, y, lz)] & 0xFF;
                    if (v == 0 || v >= all.length) continue;
                    BlockType type = all[v];
                    FloatArray fa = verts.get(type);
                    ShortArray ia = indices.get(type);
                    if (fa == null) continue;
                    // A buffer is flushed as its own Part before a block could push it past 65536
                    // vertices. For example, at 65500 vertices, 65500 + 72 > 65536, so the arrays
                    // are saved and cleared first, and the block starts a new part at index 0.
                    if (fa.size / MeshData.FLOATS_PER_VERTEX + MAX_BLOCK_VERTS > MAX_MESH_VERTS) {
                        addPart(out, type, fa, ia);
                        fa.clear();
                        ia.clear();
                    }

                    float yOff = 0.0f, h = 1.0f;
                    // A slab is half a cell tall and a half slab a quarter. The box spans y0..y1
                    // from the cell floor.
                    if (type.shape == BlockType.Shape.SLAB) h = 0.5f;
                    else if (type.shape == BlockType.Shape.HALF_SLAB) h = 0.25f;

                    float x0 = lx, y0 = y + yOff, z0 = lz;
                    float x1 = lx + 1.0f, y1 = y0 + h, z1 = lz + 1.0f;

                    // Doors skip face culling and lighting. They are drawn as one full box from
                    // doorBox's footprint, shifted by the cell position.
                    if (type.isDoor()) {
                        Block dmeta = chunk.getMeta(lx, y, lz);
                        // Door tops without their own meta borrow facing/open state from the cell below.
                        if (dmeta == null && type == BlockType.DOOR_TOP) {
                            dmeta = chunk.getMeta(lx, y - 1, lz);
                        }
                        // doorBox fills d with {x0, z0, x1, z1} in block-local units.
                        float[] d = new float[4];
                        doorBox(dmeta, d);
                        emitBox(fa, ia, lx + d[0], y0, lz + d[1], lx + d[2], y1, lz + d[3]);
                        continue;
                    }
                    // The TARDIS box is taller and wider than its cell, so it is drawn whole with
                    // no culling.
                    if (type == BlockType.TARDIS) {
                        emitTardisBox(fa, ia, lx, y, lz);
                        continue;
                    }
                    if (type.shape == BlockType.Shape.TORCH) {
                        emitTorch(fa, ia, lx, y, lz, chunk.getMeta(lx, y, lz));
                        continue;
                    }
                    // Any shape other than a full cube or a slab goes to emitSpecial, including
                    // unknown shapes, which fall back to a unit box there.
                    if (type.shape != BlockType.Shape.CUBE && type.shape != BlockType.Shape.SLAB
                            && type.shape != BlockType.Shape.HALF_SLAB) {
                        emitSpecial(fa, ia, type, lx, y, lz, chunk.getMeta(lx, y, lz));
                        continue;
                    }

                    // Custom types use a texture split into three columns (side, top, bottom), so
                    // each face's u is remapped after it is emitted.
                    boolean atlas = type.isCustom();
                    // Faces are hidden only between two opaque full cubes.
                    boolean px = isFaceVisible(chunk, neighbours, lx + 1, y, lz, type);
                    boolean nx = isFaceVisible(chunk, neighbours, lx - 1, y, lz, type);
                    // A partial-height top face sits below the cell above, so it is always drawn
                    // even when that cell is solid.
                    boolean py = h < 1.0f || isFaceVisible(chunk, neighbours, lx, y + 1, lz, type);
                    boolean ny = yOff < 0.0f || isFaceVisible(chunk, neighbours, lx, y - 1, lz, type);
                    boolean pz = isFaceVisible(chunk, neighbours, lx, y, lz + 1, type);
                    boolean nz = isFaceVisible(chunk, neighbours, lx, y, lz - 1, type);

                    // Each face samples brightness in the cell it faces, not in its own cell. Side
                    // faces then flip v, and custom types remap u to the side column.
                    if (px) quad(fa, ia, lightingEffects, chunk, neighbours, lx + 1, y, lz,
                            x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);
                    if (px) { flipV(fa); if (atlas) atlasTile(fa, 0); }
                    if (nx) quad(fa, ia, lightingEffects, chunk, neighbours, lx - 1, y, lz,
                            x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
                    if (nx) { flipV(fa); if (atlas) atlasTile(fa, 0); }
                    // The top face keeps its v orientation and maps to atlas column 1. The bottom
                    // face below maps to column 2.
                    if (py) quad(fa, ia, lightingEffects, chunk, neighbours, lx, y + 1, lz,
                            x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0);
                    if (py && atlas) atlasTile(fa, 1);
                    if (ny) quad(fa, ia, lightingEffects, chunk, neighbours, lx, y - 1, lz,
                            x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0);
                    if (ny && atlas) atlasTile(fa, 2);
                    if (pz) quad(fa, ia, lightingEffects, chunk, neighbours, lx, y, lz + 1,
                            x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);
                    if (pz) { flipV(fa); if (atlas) atlasTile(fa, 0); }
                    if (nz) quad(fa, ia, lightingEffects, chunk, neighbours, lx, y, lz - 1,
                            x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
                    if (nz) { flipV(fa); if (atlas) atlasTile(fa, 0); }
                }
            }
        }

        // Flushes whatever each type's buffer holds after the last split. Types emptied by a flush
        // at the very end are skipped.
        for (BlockType type : verts.keySet()) {
            FloatArray fa = verts.get(type);
            ShortArray ia = indices.get(type);
            if (fa.size == 0) continue;
            addPart(out, type, fa, ia);
        }
        return out;
    }

    private void addPart(MeshData out, BlockType type, FloatArray fa, ShortArray ia) {
        // toArray copies the growable arrays into exact-size arrays, so the caller can clear and
        // reuse the buffers after a split.
        MeshData.Part part = new MeshData.Part(type, fa.toArray(), ia.toArray());
        if (materials.isTransparentPass(type)) out.transparentParts.add(part);
        else out.opaqueParts.add(part);
    }

    private static float vertexBrightness(String lightingEffects, Chunk chunk, Chunk[] neighbours,
                                          int lx, int y, int lz) {
        // "off" gives full brightness, and "smooth" asks LightEngine for smooth lighting. Any
        // other setting string still uses LightEngine, but with smooth set to false.
        if ("off".equals(lightingEffects)) return 1.0f;
        boolean smooth = "smooth".equals(lightingEffects);
        return LightEngine.brightness(chunk, neighbours, lx, y, lz, smooth);
    }

    // Emits a lit quad; brightness is sampled at the given cell.
    private static void quad(FloatArray fa, ShortArray ia, String lightingEffects,
                             Chunk chunk, Chunk[] neighbours, int sampleLx, int sampleLy, int sampleLz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz) {
        // One brightness is shared by all four vertices, so each face is flat-shaded. The two
        // triangles (0,1,2) and (0,2,3) use the corner order a, b, c, d, with uv (0,0), (1,0),
        // (1,1), (0,1).
        float br = vertexBrightness(lightingEffects, chunk, neighbours, sampleLx, sampleLy, sampleLz);
        int base = fa.size / MeshData.FLOATS_PER_VERTEX;
        addVert(fa, ax, ay, az, nx, ny, nz, 0, 0, br);
        addVert(fa, bx, by, bz, nx, ny, nz, 1, 0, br);
        addVert(fa, cx, cy, cz, nx, ny, nz, 1, 1, br);
        addVert(fa, dx, dy, dz, nx, ny, nz, 0, 1, br);
        // Casting to short keeps the low 16 bits. Indices above 32767 become negative as Java
        // shorts, but as unsigned 16-bit values they still address up to 65535.
        short b = (short) base;
        ia.add(b); ia.add((short) (base + 1)); ia.add((short) (base + 2));
        ia.add(b); ia.add((short) (base + 2)); ia.add((short) (base + 3));
    }

    // One vertex: stride 12 = pos(3) + normal(3) + uv(2) + color(4).
    private static void addVert(FloatArray fa, float x, float y, float z,
                                float nx, float ny, float nz, float u, float v, float brightness) {
        // Brightness fills red, green and blue, and alpha is fixed at 1. Changing this order or
        // count breaks the offsets 6 and 7 used by atlasTile and flipV.
        fa.add(x); fa.add(y); fa.add(z);
        fa.add(nx); fa.add(ny); fa.add(nz);
        fa.add(u); fa.add(v);
        fa.add(brightness); fa.add(brightness); fa.add(brightness); fa.add(1f);
    }

    /**
     * Unlit variant used by every box and plane helper: all vertices get brightness 1.
     */
    private static void quad(FloatArray fa, ShortArray ia,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz) {
        int base = fa.size / MeshData.FLOATS_PER_VERTEX;
        addVert(fa, ax, ay, az, nx, ny, nz, 0, 0, 1f);
        addVert(fa, bx, by, bz, nx, ny, nz, 1, 0, 1f);
        addVert(fa, cx, cy, cz, nx, ny, nz, 1, 1, 1f);
        addVert(fa, dx, dy, dz, nx, ny, nz, 0, 1, 1f);
        short b = (short) base;
        ia.add(b); ia.add((short) (base + 1)); ia.add((short) (base + 2));
        ia.add(b); ia.add((short) (base + 2)); ia.add((short) (base + 3));
    }

    // Remaps u of the last quad into one of three atlas columns (0=side, 1=top, 2=bottom).
    private static void atlasTile(FloatArray fa, int tile) {
        // Must be called right after the quad it patches, because it edits the last four vertices
        // in the buffer. Example: with tile 1, u = 0 becomes 1/3 and u = 1 becomes 2/3.
        int start = fa.size - 4 * MeshData.FLOATS_PER_VERTEX; // four vertices just emitted
        for (int k = 0; k < 4; k++) {
            int ui = start + k * MeshData.FLOATS_PER_VERTEX + 6;
            fa.items[ui] = (tile + fa.items[ui]) / 3f;
        }
    }

    /**
     * Inverts v on the last quad. On cube sides, the bottom-edge vertices then get v = 1 and the
     * top-edge vertices v = 0.
     */
    private static void flipV(FloatArray fa) {
        int start = fa.size - 4 * MeshData.FLOATS_PER_VERTEX;
        for (int k = 0; k < 4; k++) {
            int vi = start + k * MeshData.FLOATS_PER_VERTEX + 7;
            fa.items[vi] = 1f - fa.items[vi];
        }
    }

    // Box in local coords, rotated about the block centre by turns quarter-turns.
    private static void localBox(FloatArray fa, ShortArray ia, float bx, float by, float bz,
                                 int turns, float x0, float y0, float z0,
                                 float x1, float y1, float z1) {
        // Each quarter-turn maps (x, z) to (z, 1 - x) and swaps the bounds so min stays below max.
        // Example: one turn turns x 0..1, z 0..0.5 into x 0..0.5, z 0..1. Bounds are meant for the
        // unit cell, and turns & 3 wraps negative or large counts, so -1 acts as 3.
        float ax0 = x0, az0 = z0, ax1 = x1, az1 = z1;
        for (int t = 0; t < (turns & 3); t++) {
            float nx0 = az0, nz0 = 1f - ax1;
            float nx1 = az1, nz1 = 1f - ax0;
            ax0 = nx0; az0 = nz0; ax1 = nx1; az1 = nz1;
        }
        emitBox(fa, ia, bx + ax0, by + y0, bz + az0, bx + ax1, by + y1, bz + az1);
    }

    // Quarter-turns for the wall face an attached block hangs on.
    private static int wallTurns(String wallFace) {
        // "north", null and any unrecognised face all give zero turns, so geometry keeps its
        // unrotated z = 0 side against the wall.
        if (wallFace == null) return 0;
        switch (wallFace) {
            case "west":
                return 1;
            case "south":
                return 2;
            case "east":
                return 3;
            default:
                return 0;
        }
    }

    // Box meshing for non-cube shapes: flowers, stairs, signs, dust, levers, buttons and repeaters.
    private static void emitSpecial(FloatArray fa, ShortArray ia, BlockType type, float lx, float y, float lz, Block meta) {
        // Without meta, blocks get zero turns and a floor or free-standing mount.
        int turns = meta != null ? meta.quarterTurns() : 0;
        boolean wall = meta != null && "wall".equals(meta.mount);
        switch (type.shape) {
            // Each call emits a double-sided plane of 8 vertices, so a flower uses 16 of the
            // 72-vertex budget.
            case FLOWER: { // two crossed vertical planes
                float a = 0.15f, b = 0.85f;
                crossPlane(fa, ia, lx + a, lz + a, lx + b, lz + b, y, y + 1f);
                crossPlane(fa, ia, lx + a, lz + b, lx + b, lz + a, y, y + 1f);
                break;
            }
            case STAIRS:
                // Both boxes get one extra quarter-turn on top of the meta rotation. Before
                // rotation, the step covers the z 0..0.5 half.
                localBox(fa, ia, lx, y, lz, (turns + 1), 0, 0, 0, 1, 0.5f, 1);   // slab half
                localBox(fa, ia, lx, y, lz, (turns + 1), 0, 0.5f, 0, 1, 1, 0.5f); // step half
                break;
            case SIGN:
                // A wall sign is a thin plate near the z = 0 side, rotated onto its wall. A
                // standing sign is centred at z 0.46..0.54 and rotated by the meta turns.
                if (wall) {
                    localBox(fa, ia, lx, y, lz, wallTurns(meta.wallFace),
                            0.025f, 0.175f, 0.01f, 0.975f, 0.825f, 0.09f);
                } else {
                    localBox(fa, ia, lx, y, lz, turns,
                            0.025f, 0.175f, 0.46f, 0.975f, 0.825f, 0.54f);
                }
                break;
            case DUST:
                // Dust covers the full footprint at 0.03 tall.
                emitBox(fa, ia, lx, y, lz, lx + 1f, y + 0.03f, lz + 1f);
                break;
            case LEVER:
                if (wall) {
                    // The wall lever's plate and stick are both rotated by the wall face. The
                    // ceiling and floor variants below are never rotated.
                    int wt = wallTurns(meta.wallFace);
                    localBox(fa, ia, lx, y, lz, wt, 0.35f, 0.3f, 0.0f, 0.65f, 0.7f, 0.1f);  // plate
                    localBox(fa, ia, lx, y, lz, wt, 0.46f, 0.46f, 0.1f, 0.54f, 0.54f, 0.5f); // stick
                } else if (meta != null && "ceiling".equals(meta.mount)) {
                    localBox(fa, ia, lx, y, lz, 0, 0.3f, 0.9f, 0.35f, 0.7f, 1.0f, 0.65f); // plate top
                    localBox(fa, ia, lx, y, lz, 0, 0.46f, 0.45f, 0.46f, 0.54f, 0.9f, 0.54f);
                } else {
                    localBox(fa, ia, lx, y, lz, 0, 0.3f, 0.0f, 0.35f, 0.7f, 0.1f, 0.65f); // plate
                    localBox(fa, ia, lx, y, lz, 0, 0.46f, 0.1f, 0.46f, 0.54f, 0.55f, 0.54f);
                }
                break;
            case BUTTON:
                // A powered button is drawn 0.04 deep instead of 0.1, so it appears pressed in.
                localBox(fa, ia, lx, y, lz, wallTurns(meta != null ? meta.wallFace : null),
                        0.375f, 0.4f, 0.0f, 0.625f, 0.6f, meta != null && meta.powered ? 0.04f : 0.1f);
                break;
            case REPEATER:
                localBox(fa, ia, lx, y, lz, turns, 0.1f, 0.0f, 0.1f, 0.9f, 0.15f, 0.9f);
                localBox(fa, ia, lx, y, lz, turns, 0.25f, 0.15f, 0.3f, 0.35f, 0.4f, 0.4f);
                localBox(fa, ia, lx, y, lz, turns, 0.65f, 0.15f, 0.6f, 0.75f, 0.4f, 0.7f);
                break;
            default:
                emitBox(fa, ia, lx, y, lz, lx + 1f, y + 1f, lz + 1f);
        }
    }

    // Two faces of a vertical cross-quad between (x0,z0) and (x1,z1) from y0 to y1.
    private static void crossPlane(FloatArray fa, ShortArray ia,
                                   float x0, float z0, float x1, float z1, float y0, float y1) {
        // The normal is the horizontal direction rotated a quarter-turn and normalised. For a
        // flower's first diagonal, the direction is (0.7, 0.7), giving about (-0.707, 0.707). The
        // second quad reverses the corner order and negates the normal, so each side has its own
        // front face.
        float nx = z0 - z1, nz = x1 - x0;
        float len = (float) Math.sqrt(nx * nx + nz * nz);
        nx /= len; nz /= len;
        quad(fa, ia, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, nx, 0, nz);
        flipV(fa);
        quad(fa, ia, x1, y0, z1, x0, y0, z0, x0, y1, z0, x1, y1, z1, -nx, 0, -nz);
        flipV(fa);
    }

    // Door geometry for an open/closed state: writes {x0,z0,x1,z1} in block-local space.
    public static void doorBox(Block meta, float[] out) {
        // A non-negative meta.facing is masked to 0..3. Otherwise the meta's quarter turns are
        // used, and null meta means facing 0 and closed. Rounded cos/sin keep the rotation to
        // exact 0, 1 or -1. Example: facing 0 closed gives th = 0, pivot (0, 0.5), and a box of x
        // 0..1, z 0.4..0.6.
        int facing = meta != null && meta.facing >= 0 ? meta.facing & 3 : (meta != null ? meta.quarterTurns() : 0);
        boolean open = meta != null && meta.doorOpen;
        float ox, oz; // pivot on the block edge for this facing
        switch (facing) {
            case 1: ox = 0.5f; oz = 1f; break;
            case 2: ox = 1f; oz = 0.5f; break;
            case 3: ox = 0.5f; oz = 0f; break;
            default: ox = 0f; oz = 0.5f; break;
        }
        double th = Math.toRadians(facing * 90 + (open ? 90 : 0));
        float c = Math.round(Math.cos(th));
        float s = Math.round(Math.sin(th));
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float half = DOOR_THICK / 2f;
        // The panel's four corners are measured from the pivot: 1 unit along its length and half
        // the door thickness to either side. They are rotated, then reduced to an axis-aligned
        // box.
        float[][] corners = new float[][] {
                {0, -half}, {1, -half}, {0, half}, {1, half}
        };
        for (float[] p : corners) {
            float x = ox + p[0] * c + p[1] * s;
            float z = oz - p[0] * s + p[1] * c;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        out[0] = minX; out[1] = minZ; out[2] = maxX; out[3] = maxZ;
    }

    // Dispatch by mount style.
    private static void emitTorch(FloatArray fa, ShortArray ia,
                                  float lx, float y, float lz, Block meta) {
        // A missing meta or mount counts as a floor torch. A wall mount with no wallFace is also
        // drawn as a floor torch.
        String mount = meta != null && meta.mount != null ? meta.mount : "floor";
        if ("wall".equals(mount) && meta != null && meta.wallFace != null) {
            emitWallTorch(fa, ia, lx, y, lz, meta.wallFace);
        } else {
            emitFloorTorch(fa, ia, lx, y, lz);
        }
    }

    // Thin stick plus a slightly wider flame tip.
    private static void emitFloorTorch(FloatArray fa, ShortArray ia,
                                       float lx, float y, float lz) {
        // The stick is 0.06 wide and the flame 0.1, both centred on the cell.
        float cx = lx + 0.5f, cz = lz + 0.5f;
        float stickHalf = 0.03f, flameHalf = 0.05f;
        emitBox(fa, ia, cx - stickHalf, y + 0.15f, cz - stickHalf,
                cx + stickHalf, y + 0.675f, cz + stickHalf);
        emitBox(fa, ia, cx - flameHalf, y + 0.675f, cz - flameHalf,
                cx + flameHalf, y + 0.825f, cz + flameHalf);
    }

    // Torch shifted toward the wall; wallFace names the block side it sticks to.
    private static void emitWallTorch(FloatArray fa, ShortArray ia,
                                      float lx, float y, float lz, String wallFace) {
        float stickHalf = 0.03f, flameHalf = 0.05f;
        // A wall torch sits higher than a floor torch and 0.15 from the block side named by
        // wallFace. An unknown face falls back to the floor torch.
        float baseY = y + 0.28f, topY = y + 0.75f, flameTop = y + 0.88f;
        float cx = lx + 0.5f, cz = lz + 0.5f;
        switch (wallFace) {
            case "north": {
                float z = lz + 0.15f;
                emitBox(fa, ia, cx - stickHalf, baseY, z - stickHalf, cx + stickHalf, topY, z + stickHalf);
                emitBox(fa, ia, cx - flameHalf, topY, z - flameHalf, cx + flameHalf, flameTop, z + flameHalf);
                break;
            }
            case "south": {
                float z = lz + 0.85f;
                emitBox(fa, ia, cx - stickHalf, baseY, z - stickHalf, cx + stickHalf, topY, z + stickHalf);
                emitBox(fa, ia, cx - flameHalf, topY, z - flameHalf, cx + flameHalf, flameTop, z + flameHalf);
                break;
            }
            case "east": {
                float x = lx + 0.85f;
                emitBox(fa, ia, x - stickHalf, baseY, cz - stickHalf, x + stickHalf, topY, cz + stickHalf);
                emitBox(fa, ia, x - flameHalf, topY, cz - flameHalf, x + flameHalf, flameTop, cz + flameHalf);
                break;
            }
            case "west": {
                float x = lx + 0.15f;
                emitBox(fa, ia, x - stickHalf, baseY, cz - stickHalf, x + stickHalf, topY, cz + stickHalf);
                emitBox(fa, ia, x - flameHalf, topY, cz - flameHalf, x + flameHalf, flameTop, cz + flameHalf);
                break;
            }
            default:
                emitFloorTorch(fa, ia, lx, y, lz);
        }
    }

    // Emits a 0.2-thick box for a door panel at the given axis-aligned bounds.
    private static void emitDoorPanel(FloatArray fa, ShortArray ia,
                                      float x0, float y0, float z0, float x1, float y1, float z1,
                                      boolean open) {
        if (open) {
            emitBox(fa, ia, x0, y0, z0, x0 + DOOR_THICK, y1, z1);
        } else {
            emitBox(fa, ia, x0, y0, z0, x1, y1, z0 + DOOR_THICK);
        }
    }

    // Wide box nearly two cells tall, centred on the block.
    private static void emitTardisBox(FloatArray fa, ShortArray ia, float lx, float y, float lz) {
        // The box is 1.1 wide, so it overhangs the cell by 0.05 on each side and rises 1.9 cells.
        float cx = lx + 0.5f, cz = lz + 0.5f;
        float halfW = 0.55f;
        float y0 = y;
        float y1 = y + 1.9f;
        emitBox(fa, ia, cx - halfW, y0, cz - halfW, cx + halfW, y1, cz + halfW);
    }

    /**
     * Emits 24 vertices and 36 indices, all unlit. The corner order per face matches the cube
     * faces in computeSnapshot, so winding and uv layout agree.
     */
    private static void emitBox(FloatArray fa, ShortArray ia,
                                float x0, float y0, float z0, float x1, float y1, float z1) {
        quad(fa, ia, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);   // +x
        quad(fa, ia, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);  // -x
        quad(fa, ia, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0);   // +y
        quad(fa, ia, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1, 0, -1, 0);  // -y
        quad(fa, ia, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);   // +z
        quad(fa, ia, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);  // -z
    }

    /**
     * Returns [opaque, transparent], and either slot is null when that pass has no parts. Creating
     * meshes requires the GL context.
     */
    public ModelInstance[] uploadSnapshot(MeshData data) {
        ModelInstance opaque = buildInstance(data.opaqueParts, data.cx, data.cz);
        ModelInstance transparent = buildInstance(data.transparentParts, data.cx, data.cz);
        return new ModelInstance[] { opaque, transparent };
    }

    private ModelInstance buildInstance(List<MeshData.Part> parts, int cx, int cz) {
        // A null result lets callers treat an empty pass as having nothing to draw or dispose.
        if (parts.isEmpty()) return null;
        modelBuilder.begin();
        List<Mesh> meshes = new ArrayList<>(parts.size());
        for (MeshData.Part p : parts) {
            // Each part becomes its own mesh and model part, so each can be bound to its own
            // material.
            int vertCount = p.vertices.length / MeshData.FLOATS_PER_VERTEX;
            // Static meshes sized exactly to the part. Several parts of the same type after a
            // split share the id "c-" plus the type id.
            Mesh mesh = new Mesh(true, vertCount, p.indices.length, ATTRS);
            mesh.setVertices(p.vertices);
            mesh.setIndices(p.indices);
            meshes.add(mesh);
            Material mat = materials.material(p.type);
            modelBuilder.part("c-" + p.type.id, mesh, GL20.GL_TRIANGLES, mat);
        }
        Model m = modelBuilder.end();
        // Register the meshes so disposing the model disposes them too.
        for (Mesh mesh : meshes) m.manageDisposable(mesh);
        ModelInstance inst = new ModelInstance(m);
        // Local block coordinates become world coordinates, for example cx = -2 moves the model to
        // x = -32.
        inst.transform.setToTranslation(cx * 16, 0, cz * 16);
        return inst;
    }

    /**
     * A face is hidden only when both blocks are full cubes and both are opaque. Slabs, special
     * shapes, see-through types and missing neighbours always show the face.
     */
    private static boolean isFaceVisible(Chunk chunk, Chunk[] n, int lx, int y, int lz, BlockType selfType) {
        BlockType nb = neighbour(chunk, n, lx, y, lz);
        if (nb == BlockType.AIR) return true;           // nothing there: always draw
        if (selfType.shape != BlockType.Shape.CUBE) return true;   // non-cube shapes: draw all faces
        if (nb.shape != BlockType.Shape.CUBE) return true;
        if (selfType.visual != BlockType.Visual.OPAQUE) return true;
        if (nb.visual != BlockType.Visual.OPAQUE) return true;
        return false;
    }

    private static BlockType neighbour(Chunk chunk, Chunk[] n, int lx, int y, int lz) {
        // Cells above or below the column count as air, so the faces at y = 0 and y = 255 are
        // always drawn.
        if (y < 0 || y >= 256) return BlockType.AIR;
        if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16) {
            return chunk.getType(lx, y, lz);
        }
        // Callers move one step along one axis, so at most one of lx and lz is outside 0..15. The
        // coordinate is shifted by 16 into that neighbour's local range.
        if (lx < 0 && n[0] != null) return n[0].getType(lx + 16, y, lz);
        if (lx >= 16 && n[1] != null) return n[1].getType(lx - 16, y, lz);
        if (lz < 0 && n[2] != null) return n[2].getType(lx, y, lz + 16);
        if (lz >= 16 && n[3] != null) return n[3].getType(lx, y, lz - 16);
        return BlockType.AIR; // neighbour chunk missing: treat as air
    }

    private static void disposeInstance(ModelInstance instance) {
        // Disposing the model also frees the meshes registered with it in buildInstance.
        if (instance != null && instance.model != null) {
            instance.model.dispose();
        }
    }

    @Override
    public void dispose() {}

    /**
     * World-space box of one chunk column, 16 x 256 x 16, matching the translation in
     * buildInstance. Example: cx = 1, cz = -1 gives min (16, 0, -16) and max (32, 256, 0).
     */
    public static void chunkBounds(Chunk chunk, Vector3 min, Vector3 max) {
        min.set(chunk.cx * 16, 0, chunk.cz * 16);
        max.set(chunk.cx * 16 + 16, 256f, chunk.cz * 16 + 16);
    }

    /** Identity transform, rotated a quarter-turn about Y for open doors. */
    public static Matrix4 doorTransform(Block b) {
        // A new matrix is returned on each call. Null or closed doors get the identity, and open
        // doors a 90-degree turn about Y.
        Matrix4 t = new Matrix4();
        t.idt();
        if (b != null && b.doorOpen) t.rotate(Vector3.Y, 90f);
        return t;
    }
}
