/*
 * Runs an overlay editor that turns drags on an orbit-camera view into a draft of block changes,
 * prices that draft through the service and applies it. Input events call strokeStart, strokeMove
 * and strokeEnd, which fill the transient live map for preview and then merge into plan, while
 * terrain strokes edit working column heights in terrain instead. rebuild folds terrain cells and
 * plan into combined, which render3d draws, body serializes and requestQuote prices after a short
 * debounce counted down in update. build posts the same body with the quoted total, writes the
 * result into the local World and trims the draft, and a sequence counter discards stale server
 * replies. A separate confirmOnly state prices and builds a single prefab placement while the
 * editor itself stays closed.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The create-and-terraform mode: shape anything out of the catalog —
 * walls, rooms, floors, demolition, terrain, paint, and the prefab buildings —
 * at any level, previewed in 3D, priced by the service (land cost and all),
 * and built for CloudBits. A drawn plan stays on screen, with undo, until it
 * is built or cleared.
 */
public final class BuildMode extends OverlayKit {
    /** What the primary drag on empty ground does. */
    enum Tool { WALL("Wall", "Draw walls: drag a line."),
        FLOOR("Floor", "Draw floors and planes in any shape, on any level."),
        ROOM("Room", "Drag a rectangle: walls, floor and (optionally) a ceiling."),
        TERRAIN("Terrain", "Raise, lower, flatten or smooth the ground."),
        PAINT("Paint", "Repaint blocks with the material."),
        DEMOLISH("Demolish", "Drag over blocks on this level to remove them."),
        PREFAB("Prefabs", "Pick a building, then click to place it.");
        /**
         * Each tool carries its button label and the help line drawSettings wraps under the title;
         * declaration order is also the keyboard order, since keys 1 to 7 index Tool.values().
         */
        final String label, help; Tool(String l, String h) { label = l; help = h; } }

    /**
     * Outline used by the Floor tool: Rectangle and Ellipse fill the dragged box through areaCols,
     * and Brush stamps a round footprint at each drag point through brushCols.
     */
    enum Shape { RECT("Rectangle"), ELLIPSE("Ellipse"), BRUSH("Brush");
        final String label; Shape(String l) { label = l; } }

    /**
     * How terrainAt moves each working column height; the ordinal doubles as the index of the
     * Action choice buttons.
     */
    enum Terra { RAISE("Raise"), LOWER("Lower"), FLATTEN("Flatten"), SMOOTH("Smooth");
        final String label; Terra(String l) { label = l; } }

    private final ApiClient api;
    private final World world;
    private final BlockTextures textures;
    private final Hotbar hotbar;

    /**
     * Read once at construction; it selects touch wording and the on-screen camera pad, and turns
     * off keyboard panning in update.
     */
    private final boolean touch = MobileUi.active();

    /**
     * Host callbacks, all no-ops until wired: worldId feeds the request body (raised to at least
     * 1), onBalance receives balances from quote and build replies, notify shows the build result,
     * refreshChunk is called for each chunk coordinate a build reply lists, and playSfx gets 1 on
     * a successful build.
     */
    public java.util.function.IntSupplier worldId = () -> 1;
    public java.util.function.LongConsumer onBalance = b -> {};
    public java.util.function.Consumer<String> notify = m -> {};
    public Runnable onExit = () -> {};
    public java.util.function.BiConsumer<Integer, Integer> refreshChunk = (cx, cz) -> {};
    public java.util.function.Consumer<Integer> playSfx = k -> {};

    /**
     * active means the full editor is open; confirmOnly can be true while active is false, and
     * most input handlers branch on the pair.
     */
    public boolean active;
    /** Prefab placement confirm from the placement ghost: priced first. */
    public boolean confirmOnly;
    /**
     * Vertical pixels reserved at the top of the screen; the tool column, settings tray and help
     * bar all start below it.
     */
    public float topInset;

    // ---------- authoring state ----------
    private Tool tool = Tool.WALL;
    private Shape shape = Shape.RECT;
    private Terra terra = Terra.RAISE;
    private String material = "stone_bricks";
    private String floorMaterial = "wood";
    private String terrainMaterial = "grass";
    /**
     * Authoring settings, each clamped by its +/- row in drawSettings: wall height 1..32,
     * thickness 1..6, floor thickness 1..4, story height 2..16.
     */
    private int wallHeight = 4, thickness = 1, floorThickness = 1, storyHeight = 5;
    private int level = 0;            // levels relative to the local ground
    /**
     * Brush size; the working radius is brush - 1, so a brush of 1 touches a single column or
     * block.
     */
    private int brush = 2;
    private int demolishHeight = 5;
    private boolean ceiling = true, erase, demolishFloor;
    /**
     * baseY is the ground top found at enter, and workY stacks levels on it in steps of
     * storyHeight. rot counts quarter turns 0..3 for prefabs.
     */
    private String prefabId; private int rot; private int baseY = 64;
    private int picking = -1;         // 0=material 1=floor material 2=terrain material
    /**
     * Vertical offset of the picker grid, grown by the mouse wheel and never below 0.
     */
    private float pickScroll;

    // Orbit camera around a focus point.
    private final Vector3 focus = new Vector3();
    /**
     * Angles in degrees and distance in blocks; update places the camera dist away from focus at
     * yaw around the vertical and pitch above the horizon. The input handlers clamp pitch to
     * 15..88 and dist to 6..120.
     */
    private float yaw = 45, pitch = 52, dist = 26;
    /**
     * Camera direction at enter, put back by exit; a zero vector means there is nothing to
     * restore.
     */
    private final Vector3 savedDir = new Vector3();

    // The plan: cell → final block ("air" = demolished), terrain columns, meta.
    private final LinkedHashMap<Long, String> plan = new LinkedHashMap<>();
    /**
     * Terrain working state by column key (y 0): index 0 is the baseline top, index 1 the target
     * top after brushing.
     */
    private final LinkedHashMap<Long, int[]> terrain = new LinkedHashMap<>(); // col → {top,new}
    /**
     * Snapshot used for drawing, pricing and building; rebuild and clearPlan replace it wholesale
     * rather than edit it.
     */
    private Map<Long, String> combined = new LinkedHashMap<>();
    /**
     * Each entry is {plan copy, terrain copy, prefabPlan}, newest first, capped at 30.
     */
    private final java.util.ArrayDeque<Object[]> undo = new java.util.ArrayDeque<>();
    private Object[] prefabPlan; // {id, x, y, z, rot}
    private com.google.gson.JsonObject quote;
    private String quoteError;
    /**
     * quoting shows the pending-price text; building blocks a second build and changes the Build
     * label.
     */
    private boolean quoting, building;
    /**
     * Bumped by each quote request, each build and clearPlan; an async reply whose captured value
     * no longer matches is dropped.
     */
    private int quoteSeq;
    /**
     * Seconds until update fires requestQuote, with -1 meaning none pending. rebuild sets 0.35 so
     * a burst of edits causes one quote.
     */
    private float quoteIn = -1;

    // drag state
    private boolean stroking;
    /**
     * Drag endpoints as {x, y, z}: the pick at stroke start and the latest pick.
     */
    private int[] strokeA, strokeB;
    private int[] hover; // {x, y, z} of what the cursor is over
    /**
     * Target height for Flatten, fixed at stroke start from the first column's working top or the
     * picked block.
     */
    private int flattenY;
    /**
     * Columns the current terrain stroke has already touched, so Raise and Lower apply once per
     * column per drag.
     */
    private final java.util.Set<Long> strokeCols = new java.util.HashSet<>();

    // ---------- 3D preview ----------
    private final LinkedHashMap<Long, String> live = new LinkedHashMap<>(); // live stroke preview
    /**
     * Bias that makes x and z non-negative before packing.
     */
    private static final long OFF = 1 << 20;

    /**
     * Packs a cell into one long: x + OFF from bit 34 up, z + OFF in a 22-bit field at bit 12, and
     * y in the low 12 bits. For (0, 64, 0) the fields hold 1048576, 1048576 and 64, and kx, kz and
     * ky unpack them back to 0, 0 and 64. y round-trips for 0..4095 and z for -1048576..3145727;
     * column maps use y 0.
     */
    static long key(int x, int y, int z) { return ((x + OFF) << 34) | ((z + OFF) << 12) | (y & 0xFFF); }
    static int kx(long k) { return (int) ((k >>> 34) - OFF); }
    static int ky(long k) { return (int) (k & 0xFFF); }
    static int kz(long k) { return (int) (((k >>> 12) & 0x3FFFFF) - OFF); }

    public BuildMode(ApiClient api, World world, BlockTextures textures, Hotbar hotbar,
                     cloud.cyritro.mycraft.settings.GameSettings settings) {
        super(settings);
        this.api = api; this.world = world; this.textures = textures; this.hotbar = hotbar;
    }

    /**
     * Opens the editor on the player: the ground top under the player (or two blocks below their
     * feet when the scan finds nothing) becomes baseY, level resets to ground, focus sits one
     * above it and yaw follows the camera's heading. Calling it while already active does nothing.
     */
    public void enter(Camera camera, Vector3 playerPos) {
        if (active) return;
        active = true; confirmOnly = false; visible = true;
        savedDir.set(camera.direction);
        int top = topAt((int) Math.floor(playerPos.x), (int) Math.floor(playerPos.z), (int) Math.floor(playerPos.y));
        baseY = top == Integer.MIN_VALUE ? (int) Math.floor(playerPos.y) - 2 : top;
        level = 0;
        focus.set(playerPos.x, baseY + 1, playerPos.z);
        // Converts the camera's horizontal heading to degrees with atan2 and adds 180 before
        // update uses it as the orbit angle.
        yaw = (float) Math.toDegrees(Math.atan2(-camera.direction.x, -camera.direction.z)) + 180;
        // Inherit the held material when it's placeable.
        BlockType held = hotbar.currentType();
        // The hotbar slot's id is copied only when placeable accepts it, so prefab items, doors
        // and the like never become the wall material.
        if (held != BlockType.AIR && placeable(hotbar.slotId(hotbar.activeSlot()))) material = hotbar.slotId(hotbar.activeSlot());
        // Preselects the first loaded prefab so the Prefabs tool has a choice; it stays null while
        // the list is empty.
        if (prefabId == null && !Prefabs.all().isEmpty()) prefabId = Prefabs.all().get(0).id;
        toast(touch ? "Build mode - drag to draw, two fingers to move the camera"
            : "Build mode - left-drag to draw, right-drag to turn, WASD to move");
    }

    /**
     * Closes either mode. From confirmOnly the pending prefab plan is thrown away; from the full
     * editor the draft stays for next time and the camera direction saved at enter is restored
     * with up reset to +Y. onExit runs in both cases.
     */
    public void exit(Camera camera) {
        if (!active && !confirmOnly) return;
        boolean wasActive = active;
        active = false; confirmOnly = false; visible = false; stroking = false;
        live.clear(); picking = -1;
        if (!wasActive) clearPlan(false); // confirmOnly just closes; the plan is discarded
        if (wasActive && camera != null && savedDir.len2() > 0) {
            camera.direction.set(savedDir); camera.up.set(0, 1, 0); camera.update();
        }
        onExit.run();
    }

    /** Open on a placement the player confirmed as a 3D ghost — price it, build it. */
    public void confirmPrefab(String id, int x, int y, int z, int r) {
        // A null lookup means the prefab list has not arrived, so nothing is opened.
        cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs.get(id);
        if (p == null) { notify.accept("Prefabs are still loading - try again in a moment"); return; }
        // Opens the confirm sheet without the editor: the plan becomes just this prefab, and a
        // quote is requested at once rather than after the debounce.
        clearPlan(false); // confirmOnly drops whatever was pending
        confirmOnly = true; visible = true;
        prefabPlan = new Object[]{p.id, x, y, z, r};
        requestQuote(0);
    }

    /** What the held-material hint allows to be built: ordinary placeable
     *  blocks plus any bits. Doors and the TARDIS take their own prices (and
     *  redstone), so plain block builds leave them out. */
    private boolean placeable(String id) {
        // Rules in order: null and prefab ids are refused and ids starting cb_ are accepted. With
        // no server list loaded, everything except ids starting door, containing redstone_dust or
        // equal to tardis passes; otherwise the id must appear in buildTypes and not start with
        // door.
        if (id == null || cloud.cyritro.mycraft.world.Prefabs.isPrefab(id)) return false;
        if (id.startsWith("cb_")) return true;
        List<String> t = cloud.cyritro.mycraft.world.Prefabs.buildTypes;
        if (t.isEmpty()) return !id.startsWith("door") && !id.contains("redstone_dust") && !id.equals("tardis");
        return t.contains(id) && !id.startsWith("door");
    }

    // ---------- terrain + picking ----------

    private int topAt(int x, int z, int nearY) {
        // Scans downward from 48 above nearY (at most 250) to 64 below it (at least 1) and returns
        // the first block that is neither air nor a flower; Integer.MIN_VALUE means the whole span
        // was empty.
        for (int y = Math.min(250, nearY + 48); y >= Math.max(1, nearY - 64); y--) {
            BlockType t = world.getBlockWorld(x, y, z);
            if (t != BlockType.AIR && !t.isFlower()) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** The floor height a draw lands on at this column: the level's height,
     *  or on the ground level the cached local ground top. */
    private final Map<Long, Integer> groundCache = new HashMap<>();

    /**
     * The flat height of the current level: with baseY 64, level 2 and storyHeight 5 it is 74.
     */
    private int workY() { return baseY + level * storyHeight; }

    /**
     * Off the ground level every column shares workY; on ground each column follows its own top,
     * cached by column key. The cache is emptied at each stroke start and whenever it passes 20000
     * entries.
     */
    private int floorY(int x, int z) {
        if (level != 0) return workY();
        long k = key(x, 0, z);
        Integer y = groundCache.get(k);
        if (y == null) {
            int t = topAt(x, z, baseY);
            y = t == Integer.MIN_VALUE ? workY() : t;
            if (groundCache.size() > 20000) groundCache.clear();
            groundCache.put(k, y);
        }
        return y;
    }

    private Ray ray(float sx, float sy, Camera camera) {
        return camera.getPickRay(sx, sy);
    }

    /**
     * The cell the cursor aims at on the working level, as {x, workY, z}:
     * the column of the ground block under the cursor on level 0, else where
     * the ray crosses the level plane.
     */
    private int[] pickPlane(float sx, float sy, Camera camera) {
        // The level-0 ground block under the cursor (to stack blocks on), else
        // the level's floating plane.
        if (level == 0) {
            // On ground the aimed block's column is used so drawing follows hills; its y is
            // replaced by workY, and floorY later substitutes the real ground top.
            int[] b = pickBlock(sx, sy, camera);
            if (b != null) return new int[]{b[0], workY(), b[2]};
        }
        Ray r = ray(sx, sy, camera);
        // Intersects the ray with the plane one above the level, the top face of the level's floor
        // cells. A near-horizontal ray, a hit behind the camera or one farther than 600 along the
        // ray gives null.
        float py = workY() + 1;
        if (Math.abs(r.direction.y) < 1e-4f) return null;
        float t = (py - r.origin.y) / r.direction.y;
        if (t < 0 || t > 600) return null;
        return new int[]{(int) Math.floor(r.origin.x + r.direction.x * t), workY(),
            (int) Math.floor(r.origin.z + r.direction.z * t)};
    }

    /** DDA the block ray for terrain/paint work on placed blocks. */
    private int[] pickBlock(float sx, float sy, Camera camera) {
        // Grid traversal: tmx, tmy and tmz hold the ray distance to the next x, y and z cell
        // boundary, and tdx, tdy and tdz the distance between boundaries, so each step enters the
        // neighbor across the nearest boundary. A zero direction component gets Float.MAX_VALUE so
        // that axis is never stepped.
        Ray r = ray(sx, sy, camera);
        Vector3 o = r.origin, d = r.direction;
        int x = (int) Math.floor(o.x), y = (int) Math.floor(o.y), z = (int) Math.floor(o.z);
        int stx = d.x > 0 ? 1 : -1, sty = d.y > 0 ? 1 : -1, stz = d.z > 0 ? 1 : -1;
        float tdx = d.x == 0 ? Float.MAX_VALUE : Math.abs(1 / d.x);
        float tdy = d.y == 0 ? Float.MAX_VALUE : Math.abs(1 / d.y);
        float tdz = d.z == 0 ? Float.MAX_VALUE : Math.abs(1 / d.z);
        float tmx = d.x == 0 ? Float.MAX_VALUE : ((stx > 0 ? x + 1 - o.x : o.x - x) * tdx);
        float tmy = d.y == 0 ? Float.MAX_VALUE : ((sty > 0 ? y + 1 - o.y : o.y - y) * tdy);
        float tmz = d.z == 0 ? Float.MAX_VALUE : ((stz > 0 ? z + 1 - o.z : o.z - z) * tdz);
        // At most 1200 cells are visited, and the walk stops once the next boundary is over 500
        // along the ray; cells outside y 0..255 are stepped through without a world lookup.
        for (int i = 0; i < 1200; i++) {
            if (y >= 0 && y < 256) {
                BlockType t = world.getBlockWorld(x, y, z);
                if (t != BlockType.AIR) return new int[]{x, y, z};
            }
            if (tmx < tmy && tmx < tmz) { x += stx; tmx += tdx; }
            else if (tmy < tmz) { y += sty; tmy += tdy; }
            else { z += stz; tmz += tdz; }
            if (Math.min(tmx, Math.min(tmy, tmz)) > 500) break;
        }
        return null;
    }

    // ---------- update (camera) ----------

    public void update(float dt, Camera camera) {
        // Per frame: keyboard panning, level easing, orbit camera placement, the debounced quote
        // and the hover pick.
        if (!active) return;
        // WASD pans the focus; Q/E turn the camera.
        if (!touch && picking < 0) {
            // Pan speed in blocks per second grows with zoom, 28.6 at dist 26 and never below 8.
            // Forward is -(sin yaw, cos yaw), the horizontal direction from camera to focus, and
            // right is its perpendicular (cos yaw, -sin yaw).
            float sp = Math.max(8, dist * 1.1f) * dt;
            float fx = (float) Math.sin(Math.toRadians(yaw)), fz = (float) Math.cos(Math.toRadians(yaw));
            float mx = 0, mz = 0;
            if (Gdx.input.isKeyPressed(Input.Keys.W) || Gdx.input.isKeyPressed(Input.Keys.UP)) { mx -= fx; mz -= fz; }
            if (Gdx.input.isKeyPressed(Input.Keys.S) || Gdx.input.isKeyPressed(Input.Keys.DOWN)) { mx += fx; mz += fz; }
            if (Gdx.input.isKeyPressed(Input.Keys.A) || Gdx.input.isKeyPressed(Input.Keys.LEFT)) { mx -= fz; mz += fx; }
            if (Gdx.input.isKeyPressed(Input.Keys.D) || Gdx.input.isKeyPressed(Input.Keys.RIGHT)) { mx += fz; mz -= fx; }
            focus.add(mx * sp, 0, mz * sp);
            if (Gdx.input.isKeyPressed(Input.Keys.Q)) yaw += 90 * dt;
            if (Gdx.input.isKeyPressed(Input.Keys.E)) yaw -= 90 * dt;
        }
        // Closes a fraction min(1, dt * 8) of the gap each frame, about 13% at 60 fps, so focus
        // glides after a level change rather than jumping.
        focus.y += ((workY() + 1) - focus.y) * Math.min(1, dt * 8); // ease between levels
        // Spherical placement around focus: with pitch 52 and dist 26 the camera sits about 20.5
        // above focus and 16 out horizontally.
        float cp = (float) Math.cos(Math.toRadians(pitch)), sp = (float) Math.sin(Math.toRadians(pitch));
        camera.position.set(
            focus.x + (float) Math.sin(Math.toRadians(yaw)) * cp * dist,
            focus.y + sp * dist,
            focus.z + (float) Math.cos(Math.toRadians(yaw)) * cp * dist);
        camera.up.set(0, 1, 0);
        camera.direction.set(focus).sub(camera.position).nor();
        camera.update();
        // Debounced quote refresh after edits.
        if (quoteIn > 0 && (quoteIn -= dt) <= 0) requestQuote(0);
        // Keep the hover cell fresh for the cursor marker. On touch the
        // last-dragged point is where a tap would land — close enough.
        lastCamera = camera;
        // lastCamera, stored just before, is the camera the input handlers pick with, since they
        // receive no camera of their own.
        hoverAt(mouseScreenX, mouseScreenY, camera);
    }

    /**
     * Last pointer position in raw screen pixels, as getPickRay takes them; -1 until the pointer
     * has moved over the 3D view, which keeps hover null.
     */
    private float mouseScreenX = -1, mouseScreenY = -1;
    private void hoverAt(float sx, float sy, Camera camera) {
        // Terrain and Paint aim at actual blocks and the other tools at the level plane, matching
        // what strokeStart will pick.
        if (sx < 0 || camera == null) { hover = null; return; }
        hover = (tool == Tool.TERRAIN || tool == Tool.PAINT)
            ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
    }

    // ---------- 3D preview ----------

    public void render3d(Camera camera) {
        // Draws in two passes: translucent filled cubes with depth testing so terrain hides them,
        // then outlines with depth testing off so markers show through. Depth writes stay off
        // throughout and are turned back on at the end, with the test re-enabled.
        if (!active && !confirmOnly) return;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false); // translucent boxes must not eat depth
        shapes3d.setProjectionMatrix(camera.combined);
        Map<Long, String> show = combined;
        List<long[]> prefabCells = null;
        if (prefabPlan != null) prefabCells = prefabCells(prefabPlan);

        // Fills: a prefab's own blocks, and the plan.
        shapes3d.begin(ShapeRenderer.ShapeType.Filled);
        // One running count bounds the fills: prefab cells and plan cells stop near 6000, and the
        // live stroke continues the same count up to 9000; cells past the limit are not drawn.
        int drawn = 0;
        if (prefabCells != null) for (long[] c : prefabCells) {
            cube(c[0], c[1], c[2], colorOf(cloud.cyritro.mycraft.world.Prefabs
                .get((String) prefabPlan[0]).blocks.get((int) c[3]).type), 0.5f);
            if (++drawn > 6000) break;
        }
        for (Map.Entry<Long, String> e : show.entrySet()) {
            if (drawn++ > 6000) break;
            long k = e.getKey();
            // Demolition entries are skipped in this pass and drawn as red cages in the line pass.
            if ("air".equals(e.getValue())) continue; // shown as ghost outlines instead
            cube(kx(k), ky(k), kz(k), colorOf(e.getValue()), 0.42f);
        }
        for (Map.Entry<Long, String> e : live.entrySet()) {
            if (drawn++ > 9000) break;
            long k = e.getKey();
            if ("air".equals(e.getValue())) continue;
            cube(kx(k), ky(k), kz(k), colorOf(e.getValue()), 0.30f);
        }
        shapes3d.end();
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST); // markers float over the ground

        shapes3d.begin(ShapeRenderer.ShapeType.Line);
        // Demolition: red cages around what's marked.
        shapes3d.setColor(1, 0.25f, 0.25f, 0.9f);
        int lines = 0;
        for (Map.Entry<Long, String> e : show.entrySet()) {
            if (!"air".equals(e.getValue())) continue;
            if (lines++ > 4000) break;
            long k = e.getKey();
            // ShapeRenderer.box extends depth toward -z from the given z, so z + 0.96 with depth
            // 0.92 spans z + 0.04 to z + 0.96, inset inside the cell.
            shapes3d.box(kx(k) + 0.04f, ky(k) + 0.04f, kz(k) + 0.96f, 0.92f, 0.92f, 0.92f);
        }
        shapes3d.setColor(1, 0.4f, 0.4f, 0.6f);
        for (Map.Entry<Long, String> e : live.entrySet()) {
            if (!"air".equals(e.getValue())) continue;
            if (lines++ > 6000) break;
            long k = e.getKey();
            shapes3d.box(kx(k) + 0.04f, ky(k) + 0.04f, kz(k) + 0.96f, 0.92f, 0.92f, 0.92f);
        }
        // The prefab's own footprint, so placement reads at a glance.
        if (prefabPlan != null) {
            cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs
                .get((String) prefabPlan[0]);
            int r = (int) prefabPlan[4];
            shapes3d.setColor(1, 1, 1, 0.9f);
            // White box over the rotated footprint: width and depth come from the prefab at this
            // rotation, and z is pushed out by the depth for the same -z box convention.
            shapes3d.box((int) prefabPlan[1], (int) prefabPlan[2], (int) prefabPlan[3] + p.depth(r),
                p.width(r), p.h, p.depth(r));
        }
        // Land being bought: amber chunk outlines at the service's build height.
        if (quote != null && quote.has("chunks_to_buy")) {
            shapes3d.setColor(0.98f, 0.8f, 0.08f, 0.95f);
            // Chunk indices from the reply are multiplied by 16 to get block corners; the outlines
            // sit just above the working level, or above baseY when only the confirm sheet is
            // open.
            float gy = (active ? workY() : baseY) + 1.02f;
            for (com.google.gson.JsonElement c : quote.getAsJsonArray("chunks_to_buy")) {
                int cx = c.getAsJsonObject().get("chunk_x").getAsInt() * 16;
                int cz = c.getAsJsonObject().get("chunk_z").getAsInt() * 16;
                shapes3d.line(cx, gy, cz, cx + 16, gy, cz);
                shapes3d.line(cx + 16, gy, cz, cx + 16, gy, cz + 16);
                shapes3d.line(cx + 16, gy, cz + 16, cx, gy, cz + 16);
                shapes3d.line(cx, gy, cz + 16, cx, gy, cz);
            }
        }
        // The level plane and the cursor marker on it.
        if (active) {
            // Without a hover pick the 25 by 25 grid centers on the focus column.
            int[] c = hover != null ? hover : new int[]{(int) focus.x, workY(), (int) focus.z};
            float gy = workY() + 1.01f;
            shapes3d.setColor(1, 1, 1, 0.12f);
            for (int i = -12; i <= 12; i++) {
                shapes3d.line(c[0] + i, gy, c[2] - 12, c[0] + i, gy, c[2] + 13);
                shapes3d.line(c[0] - 12, gy, c[2] + i, c[0] + 13, gy, c[2] + i);
            }
            if (hover != null && picking < 0 && tool != Tool.PREFAB) {
                shapes3d.setColor(0.6f, 0.65f, 1f, 1);
                // The cursor square covers the brush radius for brush tools, so brush 3 gives
                // radius 2 and a 5-wide square. For Terrain and Paint it sits on the hovered
                // block's top, otherwise on the level plane.
                int r = (tool == Tool.TERRAIN || tool == Tool.PAINT
                    || (tool == Tool.FLOOR && shape == Shape.BRUSH)) ? brush - 1 : 0;
                float y = (tool == Tool.TERRAIN || tool == Tool.PAINT) ? hover[1] + 1.02f : gy;
                shapes3d.line(hover[0] - r, y, hover[2] - r, hover[0] + r + 1, y, hover[2] - r);
                shapes3d.line(hover[0] + r + 1, y, hover[2] - r, hover[0] + r + 1, y, hover[2] + r + 1);
                shapes3d.line(hover[0] + r + 1, y, hover[2] + r + 1, hover[0] - r, y, hover[2] + r + 1);
                shapes3d.line(hover[0] - r, y, hover[2] + r + 1, hover[0] - r, y, hover[2] - r);
            }
        }
        shapes3d.end();
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    }

    /** Draw the placement ghost of a held prefab at base x/y/z with rotation r,
     *  through the same preview renderer as a plan. */
    public void renderHeld(Camera camera, String id, int x, int y, int z, int r) {
        // Reuses render3d for the held-item ghost by swapping in a one-prefab state, an empty plan
        // and no quote, then restoring every field afterwards. confirmOnly is forced true so
        // render3d's early return does not skip the draw.
        cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs.get(id);
        if (p == null) return;
        Object[] save = prefabPlan;
        prefabPlan = new Object[]{p.id, x, y, z, r};
        boolean wasConfirm = confirmOnly;
        confirmOnly = true; // lets render3d draw while build mode is closed
        Map<Long, String> c = combined;
        combined = new LinkedHashMap<>(); // the ghost shows only itself
        JsonObject q = quote; quote = null; // no land outlines over the world
        render3d(camera);
        quote = q;
        combined = c;
        confirmOnly = wasConfirm;
        prefabPlan = save;
    }

    private final Color tmpC = new Color();
    /**
     * Strips any '#facing' suffix before looking up the tint. The same tmpC instance is returned
     * each time, so a caller must use the color before the next call.
     */
    private Color colorOf(String type) {
        int hash = type.indexOf('#');
        BlockType t = BlockType.byId(hash >= 0 ? type.substring(0, hash) : type);
        tmpC.set(BlockTextures.tint(t));
        // Ids that resolve to AIR get a fixed lavender instead of the tint.
        if (t == BlockType.AIR) tmpC.set(0.7f, 0.7f, 0.9f, 1); // bits
        return tmpC;
    }

    private void cube(long x, long y, long z, Color c, float a) {
        // The box spans z + 0.02 to z + 0.98 because box draws toward -z, which leaves a 0.04 gap
        // between neighbors.
        shapes3d.setColor(c.r, c.g, c.b, a);
        // A sliver of air between cells reads as a grid.
        shapes3d.box(x + 0.02f, y + 0.02f, z + 0.98f, 0.96f, 0.96f, 0.96f);
    }

    /**
     * Lists the prefab's cells at rotation pp[4] in world coordinates as {x, y, z, i}. i is the
     * index in cells(rot), which render3d reads back from the prefab's blocks list to pick a
     * color, so both lists are expected in the same order. An unknown id yields an empty list.
     */
    private List<long[]> prefabCells(Object[] pp) {
        cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs.get((String) pp[0]);
        List<long[]> out = new ArrayList<>();
        if (p == null) return out;
        List<cloud.cyritro.mycraft.world.Prefabs.Cell> cs = p.cells((int) pp[4]);
        for (int i = 0; i < cs.size(); i++) {
            cloud.cyritro.mycraft.world.Prefabs.Cell c = cs.get(i);
            out.add(new long[]{(int) pp[1] + c.x, (int) pp[2] + c.y, (int) pp[3] + c.z, i});
        }
        return out;
    }

    // ---------- plan building ----------

    /** Stamp stair materials with a facing taken from the camera yaw, so
     *  stairs turn the way the camera looks. Other materials are unaffected. */
    private String withFacing(String type) {
        // Normalizes yaw + 180 through atan2 into -180..180, divides by 90 and wraps into 0..3.
        // Yaw 45 gives 225, then -135, then -1.5, which rounds to -1 and wraps to 3; yaw 0 gives
        // 180 and facing 2.
        if (type.startsWith("stairs_")) {
            int f = Math.floorMod(Math.round((float) Math.toDegrees(
                Math.atan2(Math.sin(Math.toRadians(yaw + 180)), Math.cos(Math.toRadians(yaw + 180))))
                / 90), 4);
            return type + "#" + f;
        }
        return type;
    }

    private void wallCells(int[] a, int[] b, Map<Long, String> out) {
        // A drag from (0, 0) to (10, 3) has 10 > 2 x 3, so it becomes a straight 11-cell run along
        // x; (0, 0) to (5, 4) is within the 2:1 ratio and becomes a 6-cell diagonal to (5, 5).
        int dx = b[0] - a[0], dz = b[2] - a[2];
        // The line locks to the stronger axis so a wall run stays a run.
        int adx = Math.abs(dx), adz = Math.abs(dz);
        if (adx > 2 * adz) dz = 0; else if (adz > 2 * adx) dx = 0; else {
            int m = Math.max(adx, adz); dx = Integer.signum(dx) * m; dz = Integer.signum(dz) * m;
        }
        int n = Math.max(Math.abs(dx), Math.abs(dz));
        int sx = Integer.signum(dx), sz = Integer.signum(dz);
        // px and pz give the direction extra thickness layers grow: runs along x thicken along z,
        // runs along z and diagonals thicken along x, and a single-cell click thickens along +x.
        int px = sz == 0 ? 0 : sx > 0 ? (sz > 0 ? 1 : -1) : (sz > 0 ? 1 : -1);
        int pz = dx == 0 ? 0 : (sx > 0 ? -1 : 1);
        if (dx == 0 && dz == 0) { px = 1; pz = 0; }
        if (dx != 0 && dz != 0) { px = (sz > 0) ? 1 : -1; pz = 0; } // diagonal wall: thicken along x
        String t = withFacing(material);
        for (int i = 0; i <= n; i++) {
            int x = a[0] + sx * i, z = a[2] + sz * i;
            for (int k = 0; k < thickness; k++) {
                int wx = x + px * k, wz = z + pz * k;
                // Each column gets its own floor height, so on ground a wall follows the slope;
                // its cells start one above the floor and rise wallHeight.
                int wy = floorY(wx, wz);
                for (int y = wy + 1; y <= wy + wallHeight; y++) out.put(key(wx, y, wz), t);
            }
        }
    }

    /**
     * Example: a 5 by 5 room with thickness 1 and height 4 yields 25 floor cells, walls on the 16
     * edge columns at 4 cells each, and 25 ceiling cells at wy + 5. A ceiling needs both spans of
     * at least 2, so a 3 by 3 room gets one and a 2 by 2 does not.
     */
    private void roomCells(int[] a, int[] b, Map<Long, String> out) {
        int x0 = Math.min(a[0], b[0]), x1 = Math.max(a[0], b[0]);
        int z0 = Math.min(a[2], b[2]), z1 = Math.max(a[2], b[2]);
        String fl = withFacing(floorMaterial), wl = withFacing(material);
        // One floor at the tallest ground under it — rooms don't step down.
        int wy = Integer.MIN_VALUE;
        // Every column is visited twice: once to find the highest floor height, then to fill
        // cells, so floorY is consulted for the whole rectangle before anything is written.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) wy = Math.max(wy, floorY(x, z));
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            out.put(key(x, wy, z), fl);
            // Substructure to every column: nothing floats above a slope.
            for (int y = floorY(x, z) + 1; y < wy; y++) out.put(key(x, y, z), fl);
            // Edge columns are those within thickness of any side; thickness 2 on a 5 by 5 leaves
            // only the center column open.
            boolean edge = x - x0 < thickness || x1 - x < thickness || z - z0 < thickness || z1 - z < thickness;
            if (edge) for (int y = wy + 1; y <= wy + wallHeight; y++) out.put(key(x, y, z), wl);
            if (ceiling && x1 - x0 >= 2 && z1 - z0 >= 2) out.put(key(x, wy + wallHeight + 1, z), fl);
        }
    }

    private void areaCols(int[] a, int[] b, boolean ellipse, java.util.function.BiConsumer<Integer, Integer> col) {
        int x0 = Math.min(a[0], b[0]), x1 = Math.max(a[0], b[0]);
        int z0 = Math.min(a[2], b[2]), z1 = Math.max(a[2], b[2]);
        // Ellipse radii add half a cell so edge cells count. For x and z 0..4 the center is 2 and
        // the radius 2.5: (0, 0) scores 0.64 + 0.64 = 1.28 and is skipped, while (0, 2) scores
        // 0.64 and stays.
        float cx = (x0 + x1) / 2f, cz = (z0 + z1) / 2f, rx = (x1 - x0) / 2f + 0.5f, rz = (z1 - z0) / 2f + 0.5f;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (ellipse) {
                float ex = (x - cx) / rx, ez = (z - cz) / rz;
                if (ex * ex + ez * ez > 1) continue;
            }
            col.accept(x, z);
        }
    }

    private void brushCols(int[] c, java.util.function.BiConsumer<Integer, Integer> col) {
        // The disc test x*x + z*z <= r*r + r rounds the circle outward: brush 2 (r 1) keeps the
        // whole 3 by 3, brush 3 (r 2) drops the four corners and keeps 21 cells, and brush 1 is
        // one column.
        int r = brush - 1;
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (x * x + z * z <= r * r + r) col.accept(c[0] + x, c[2] + z);
        }
    }

    /**
     * The top layer sits at the column's floor height itself and further layers go downward, so
     * thickness 2 at height 64 fills 64 and 63. In erase mode null marks the cell for removal from
     * plan, not for demolition.
     */
    private void floorAt(int x, int z, Map<Long, String> out) {
        int wy = floorY(x, z);
        String fl = withFacing(material);
        for (int k = 0; k < floorThickness; k++) {
            if (erase) out.put(key(x, wy - k, z), null); else out.put(key(x, wy - k, z), fl);
        }
    }

    private void demolishCells(int[] a, int[] b, Map<Long, String> out) {
        areaCols(a, b, false, (x, z) -> {
            int wy = floorY(x, z);
            // Only cells holding a world block are marked, so air adds nothing to the price; the
            // floor row is included only when demolishFloor is set.
            for (int y = demolishFloor ? wy : wy + 1; y <= wy + demolishHeight; y++) {
                if (world.getBlockWorld(x, y, z) != BlockType.AIR) out.put(key(x, y, z), "air");
            }
        });
    }

    /**
     * Paints a ball of radius brush - 1 around the hit block with the same r*r + r test as the
     * discs, skipping air and blocks with no air neighbor. Results go straight into plan.
     */
    private void paintAt(int[] c, Map<Long, String> out) {
        int r = brush - 1;
        String t = withFacing(material);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            int bx = c[0] + x, by = c[1] + y, bz = c[2] + z;
            if (x * x + y * y + z * z > r * r + r) continue;
            BlockType bt = world.getBlockWorld(bx, by, bz);
            if (bt == BlockType.AIR) continue;
            // Paint only what the eye meets: a block with an air face.
            boolean exposed = world.getBlockWorld(bx + 1, by, bz) == BlockType.AIR
                || world.getBlockWorld(bx - 1, by, bz) == BlockType.AIR
                || world.getBlockWorld(bx, by + 1, bz) == BlockType.AIR
                || world.getBlockWorld(bx, by - 1, bz) == BlockType.AIR
                || world.getBlockWorld(bx, by, bz + 1) == BlockType.AIR
                || world.getBlockWorld(bx, by, bz - 1) == BlockType.AIR;
            if (exposed) out.put(key(bx, by, bz), t);
        }
    }

    /**
     * Two phases: first every column in the brush disc gets a working entry in terrain, created
     * from the world top near the hit block and skipped if none is found, then the action moves
     * each entry's target. Targets stay within 24 of the baseline and within 1..250.
     */
    private void terrainAt(int[] c) {
        int r = brush - 1;
        // Gather affected columns and this stroke's working copies.
        Map<Long, int[]> cols = new HashMap<>(); // key → {top, new}
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (x * x + z * z > r * r + r) continue;
            int bx = c[0] + x, bz = c[2] + z;
            long k = key(bx, 0, bz);
            int[] col = terrain.get(k);
            if (col == null) {
                int top = topAt(bx, bz, c[1]);
                if (top == Integer.MIN_VALUE) continue;
                col = new int[]{top, top};
                terrain.put(k, col);
            }
            cols.put(k, col);
        }
        for (Map.Entry<Long, int[]> e : cols.entrySet()) {
            int[] col = e.getValue();
            switch (terra) {
                // Each call moves the target by one, so a stroke raises a column once per visit;
                // from a top of 64 the limit is 88.
                case RAISE: col[1] = Math.min(col[0] + 24, Math.min(250, col[1] + 1)); break;
                case LOWER: col[1] = Math.max(col[0] - 24, Math.max(1, col[1] - 1)); break;
                // Clamps flattenY into the window of 24 above and below the baseline.
                case FLATTEN: col[1] = Math.max(col[0] - 24, Math.min(col[0] + 24, flattenY)); break;
                case SMOOTH: {
                    // Average this column with its neighbors' working values.
                    long k = e.getKey();
                    int sum = 0, n = 0;
                    // Averages the 3 by 3 block of columns centered here; neighbors without
                    // working entries fall back to the world top, and columns with no top are left
                    // out. Eight neighbors at 64 and this column at 70 average 64.67, which rounds
                    // to 65.
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        int[] nb = terrain.get(key(kx(k) + dx, 0, kz(k) + dz));
                        int ny = nb != null ? nb[1] : topAt(kx(k) + dx, kz(k) + dz, col[1]);
                        if (ny != Integer.MIN_VALUE) { sum += ny; n++; }
                    }
                    if (n > 0) col[1] = Math.round(sum / (float) n);
                    break;
                }
            }
        }
    }

    /** Terrain columns → cells: the new surface block on top, dirt beneath. */
    private void terrainCells(Map<Long, String> out) {
        // A grass column raised from 64 to 66 becomes dirt at 64, dirt at 65 and the surface
        // material at 66; lowered from 64 to 62 it empties 63 and 64 and, if 62 is dirt, tops it
        // with the surface material. Columns with equal heights add nothing.
        for (Map.Entry<Long, int[]> e : terrain.entrySet()) {
            int x = kx(e.getKey()), z = kz(e.getKey());
            int from = e.getValue()[0], to = e.getValue()[1];
            if (to > from) {
                // Raised ground: an old grass top turns to dirt, dirt fills up,
                // and the surface material caps the column.
                if (world.getBlockWorld(x, from, z) == BlockType.GRASS) out.put(key(x, from, z), "dirt");
                for (int y = from + 1; y <= to; y++) out.put(key(x, y, z), y == to ? terrainMaterial : "dirt");
            } else if (to < from) {
                for (int y = to + 1; y <= from; y++) out.put(key(x, y, z), "air");
                // An exposed dirt top gets the surface material.
                if (world.getBlockWorld(x, to, z) == BlockType.DIRT) out.put(key(x, to, z), terrainMaterial);
            }
        }
    }

    /**
     * Terrain cells go in first so a plan cell at the same key wins. Any edit drops the current
     * quote and schedules a new one 0.35 s later, or cancels the schedule when there is nothing to
     * price.
     */
    private void rebuild() {
        LinkedHashMap<Long, String> c = new LinkedHashMap<>();
        terrainCells(c);
        c.putAll(plan);
        combined = c;
        quote = null; quoteError = null;
        quoteIn = combined.isEmpty() && prefabPlan == null ? -1 : 0.35f;
    }

    private void pushUndo() {
        // Terrain carries mutable arrays: copy them, or undo can't tell before
        // from after.
        LinkedHashMap<Long, int[]> t = new LinkedHashMap<>();
        // Both maps are copied so later edits don't reach the snapshot; the prefab plan array is
        // stored as is. Only the 30 newest snapshots are kept.
        for (Map.Entry<Long, int[]> e : terrain.entrySet()) t.put(e.getKey(), e.getValue().clone());
        undo.push(new Object[]{new LinkedHashMap<>(plan), t, prefabPlan});
        while (undo.size() > 30) undo.removeLast();
    }

    /**
     * Restores the newest snapshot and rebuilds, which also schedules a fresh quote.
     */
    private void undoLast() {
        if (undo.isEmpty()) { toast("Nothing to undo"); return; }
        Object[] u = undo.pop();
        plan.clear(); plan.putAll((LinkedHashMap<Long, String>) u[0]);
        terrain.clear(); terrain.putAll((LinkedHashMap<Long, int[]>) u[1]);
        prefabPlan = (Object[]) u[2];
        rebuild();
    }

    /**
     * keepUndo saves a snapshot only when there is something to lose. Incrementing quoteSeq makes
     * any reply still in flight be ignored.
     */
    private void clearPlan(boolean keepUndo) {
        if (keepUndo && (!plan.isEmpty() || !terrain.isEmpty() || prefabPlan != null)) pushUndo();
        plan.clear(); terrain.clear(); prefabPlan = null;
        combined = new LinkedHashMap<>(); quote = null; quoteError = null; quoteIn = -1; quoteSeq++;
    }

    // ---------- input (desktop + touch share the drag vocabulary) ----------

    private void strokeStart(float sx, float sy, Camera camera) {
        // The pick mirrors hoverAt, so the stroke starts where the cursor marker showed; a miss
        // starts nothing.
        int[] c = (tool == Tool.TERRAIN || tool == Tool.PAINT) ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
        if (c == null) return;
        if (tool == Tool.PREFAB) {
            cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs.get(prefabId);
            if (p == null) { toast("Pick a prefab first"); return; }
            pushUndo();
            plan.clear(); terrain.clear();
            // Centers the footprint on the clicked cell by integer halving, so width 7 puts the
            // corner at x - 3, and replaces any drawn plan; the undo pushed first can bring that
            // plan back.
            prefabPlan = new Object[]{p.id, c[0] - p.width(rot) / 2, workY(), c[2] - p.depth(rot) / 2, rot};
            rebuild();
            return;
        }
        // Every stroke is preceded by one undo snapshot, so Undo reverts a whole drag; a prefab
        // plan is dropped because body sends either a prefab or cells, never both.
        if (prefabPlan != null) { pushUndo(); prefabPlan = null; } // start fresh on a real tool
        else pushUndo();
        // The ground cache is reset so column heights reflect the world as it is now.
        stroking = true; groundCache.clear(); strokeA = c; strokeB = c; strokeCols.clear();
        if (tool == Tool.TERRAIN) {
            // Flatten targets the first column's working height if it was already edited,
            // otherwise the picked block's y.
            flattenY = terrain.containsKey(key(c[0], 0, c[2])) ? terrain.get(key(c[0], 0, c[2]))[1] : c[1];
            terrainAt(c); strokeCols.add(key(c[0], 0, c[2])); rebuild();
        } else if (tool == Tool.PAINT) { paintAt(c, plan); rebuild(); }
        else if (tool == Tool.FLOOR && shape == Shape.BRUSH) brushFloor(c);
        // Wall, Room, Demolish and shaped Floor strokes only preview until strokeEnd; Terrain,
        // Paint and brush Floor write into the draft at every point.
        strokeLive();
    }

    private void brushFloor(int[] c) {
        Map<Long, String> m = new LinkedHashMap<>();
        brushCols(c, (x, z) -> floorAt(x, z, m));
        mergeFloor(m); rebuild();
    }

    /**
     * A null value removes the key from plan; anything else overwrites it.
     */
    private void mergeFloor(Map<Long, String> m) {
        for (Map.Entry<Long, String> e : m.entrySet()) {
            if (e.getValue() == null) plan.remove(e.getKey()); else plan.put(e.getKey(), e.getValue());
        }
    }

    private void strokeMove(float sx, float sy, Camera camera) {
        if (!stroking) return;
        int[] c = (tool == Tool.TERRAIN || tool == Tool.PAINT) ? pickBlock(sx, sy, camera) : pickPlane(sx, sy, camera);
        if (c == null) return;
        strokeB = c;
        if (tool == Tool.TERRAIN) {
            long k = key(c[0], 0, c[2]);
            // Raise and Lower act only when the drag reaches a column not yet in this stroke;
            // Smooth and Flatten reapply on every move.
            if (strokeCols.add(k) || terra == Terra.SMOOTH || terra == Terra.FLATTEN) { terrainAt(c); rebuild(); }
        } else if (tool == Tool.PAINT) { paintAt(c, plan); rebuild(); }
        else if (tool == Tool.FLOOR && shape == Shape.BRUSH) brushFloor(c);
        strokeLive();
    }

    /**
     * Recomputes the preview from scratch from the two endpoints, so a drag that shrinks back
     * leaves no stale cells. Floor erase entries show as air so they render as cages.
     */
    private void strokeLive() {
        live.clear();
        if (!stroking || strokeA == null) return;
        switch (tool) {
            case WALL: wallCells(strokeA, strokeB, live); break;
            case ROOM: roomCells(strokeA, strokeB, live); break;
            case DEMOLISH: demolishCells(strokeA, strokeB, live); break;
            case FLOOR:
                if (shape != Shape.BRUSH) {
                    Map<Long, String> m = new LinkedHashMap<>();
                    areaCols(strokeA, strokeB, shape == Shape.ELLIPSE, (x, z) -> floorAt(x, z, m));
                    for (Map.Entry<Long, String> e : m.entrySet())
                        live.put(e.getKey(), e.getValue() == null ? "air" : e.getValue());
                }
                break;
            default: break;
        }
    }

    /**
     * Commits the same shape strokeLive previewed into plan. Terrain, Paint and brush Floor
     * already wrote into the draft during the drag, so they only need the rebuild.
     */
    private void strokeEnd() {
        if (!stroking) return;
        stroking = false;
        switch (tool) {
            case WALL: wallCells(strokeA, strokeB, plan); break;
            case ROOM: roomCells(strokeA, strokeB, plan); break;
            case DEMOLISH: demolishCells(strokeA, strokeB, plan); break;
            case FLOOR:
                if (shape != Shape.BRUSH) {
                    Map<Long, String> m = new LinkedHashMap<>();
                    areaCols(strokeA, strokeB, shape == Shape.ELLIPSE, (x, z) -> floorAt(x, z, m));
                    mergeFloor(m);
                }
                break;
            default: break;
        }
        live.clear();
        // The count is the whole combined plan. The stroke is merged either way.
        rebuild();
        // The toast only warns; requestQuote refuses to price more than 40000 cells.
        if (combined.size() > 40000) toast("That's a lot of blocks - 40,000 at most in one build");
    }

    // ---------- quote & build ----------

    private com.google.gson.JsonObject body() {
        com.google.gson.JsonObject b = new com.google.gson.JsonObject();
        // The world id is sent as at least 1; prefab plans send only id, corner and rotation.
        b.addProperty("world_id", Math.max(1, worldId.getAsInt()));
        if (prefabPlan != null) {
            b.addProperty("prefab", (String) prefabPlan[0]);
            b.addProperty("x", (int) prefabPlan[1]); b.addProperty("y", (int) prefabPlan[2]);
            b.addProperty("z", (int) prefabPlan[3]); b.addProperty("rot", (int) prefabPlan[4]);
            return b;
        }
        b.addProperty("tool", tool.name().toLowerCase(java.util.Locale.ROOT));
        // The palette dedupes materials in first-seen order: cells stone, glass, stone give the
        // palette [stone, glass] and indices 0, 1, 0, and each cell goes out as [x, y, z, index].
        // Demolished cells carry the palette entry air.
        Map<String, Integer> pal = new LinkedHashMap<>();
        com.google.gson.JsonArray palette = new com.google.gson.JsonArray();
        com.google.gson.JsonArray cells = new com.google.gson.JsonArray();
        for (Map.Entry<Long, String> e : combined.entrySet()) {
            String t = e.getValue();
            Integer pi = pal.get(t);
            if (pi == null) {
                pi = pal.size(); pal.put(t, pi);
                // Facing-stamped materials ship the state, so every wire — quote
                // and build — reads the same wall.
                int hash = t.indexOf('#');
                // A 'type#n' entry is sent as an object {t: type, m: {facing: n}}; plain ids go as
                // strings.
                if (hash >= 0) {
                    com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                    o.addProperty("t", t.substring(0, hash));
                    com.google.gson.JsonObject m = new com.google.gson.JsonObject();
                    m.addProperty("facing", Integer.parseInt(t.substring(hash + 1)));
                    o.add("m", m);
                    palette.add(o);
                } else palette.add(t);
            }
            long k = e.getKey();
            com.google.gson.JsonArray c = new com.google.gson.JsonArray();
            c.add(kx(k)); c.add(ky(k)); c.add(kz(k)); c.add(pi);
            cells.add(c);
        }
        b.add("palette", palette); b.add("cells", cells);
        return b;
    }

    /**
     * A draft exists when a prefab is placed or any cell is planned; this decides whether the
     * confirm sheet shows.
     */
    private boolean hasPlan() { return prefabPlan != null || !combined.isEmpty(); }

    /**
     * Sends the current body to build_quote. Only the reply matching the latest quoteSeq is
     * applied, and postRunnable moves the handling onto the render thread where the draft lives.
     * Oversized cell plans are rejected locally without a request.
     */
    private void requestQuote(int unused) {
        quoteIn = -1;
        // Clearing quote here leaves the sheet with no price to show.
        if (!hasPlan()) { quote = null; return; }
        if (prefabPlan == null && combined.size() > 40000) {
            quoteError = "Too big for one build (40,000 blocks at most) - build it in parts.";
            return;
        }
        final int seq = ++quoteSeq;
        quoting = true; quoteError = null;
        api.cbPost("build_quote", body()).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (seq != quoteSeq) return;
            quoting = false;
            if (t != null || o == null) { quote = null; quoteError = ApiClient.errorText(t); return; }
            quote = o;
            if (o.has("balance")) onBalance.accept(o.get("balance").getAsLong());
        }));
    }

    /**
     * Needs a current, affordable quote. The request repeats the quoted total as expect_total; a
     * repriced reply replaces the quote instead of building, so the player confirms the new price.
     * The draft is snapshotted before sending because edits may continue while the request is out.
     */
    private void build() {
        if (building || quote == null) return;
        if (!bool(quote, "can_afford")) {
            toast("Not enough CloudBits for this - it costs " + fmt(num(quote, "total")) + " CB");
            return;
        }
        building = true;
        com.google.gson.JsonObject b = body();
        b.addProperty("expect_total", num(quote, "total"));
        Map<Long, String> cells = new LinkedHashMap<>(combined); // snapshot for local apply
        Map<Long, Integer> builtTops = new HashMap<>();
        // Target tops of the terrain columns as sent, used to rebase them once built.
        for (Map.Entry<Long, int[]> e : terrain.entrySet()) builtTops.put(e.getKey(), e.getValue()[1]);
        Object[] pp = prefabPlan;
        final int seq = ++quoteSeq;
        api.cbPost("build_apply", b).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            building = false;
            // On failure, a fresh quote is requested.
            if (t != null || o == null) { toast(ApiClient.errorText(t)); requestQuote(0); return; }
            if (bool(o, "repriced")) {
                quote = o; toast("The price changed to " + fmt(num(o, "total")) + " CB - check it and press Build again");
                return;
            }
            if (o.has("balance")) onBalance.accept(o.get("balance").getAsLong());
            long total = num(o, "total");
            int bought = o.has("chunks_to_buy") ? o.getAsJsonArray("chunks_to_buy").size() : 0;
            String what = pp != null ? cloud.cyritro.mycraft.world.Prefabs.get((String) pp[0]).name : "Built";
            notify.accept((pp != null ? what + " built" : "Built") + " - " + fmt(total) + " CB"
                + (bought > 0 ? " (including " + bought + " chunk" + (bought > 1 ? "s" : "") + " of land, now yours)" : ""));
            playSfx.accept(1);
            // The local world is updated from the snapshot first, then the chunks the reply lists
            // are refreshed.
            applyLocally(cells, pp);
            if (o.has("chunks")) for (com.google.gson.JsonElement c : o.getAsJsonArray("chunks")) {
                com.google.gson.JsonArray a = c.getAsJsonArray();
                refreshChunk.accept(a.get(0).getAsInt(), a.get(1).getAsInt());
            }
            // An unchanged draft is cleared along with undo. Otherwise only cells still holding
            // the sent value leave plan, and each built terrain column takes its built top as the
            // new baseline, dropping out when its target equals it.
            if (combined.equals(cells) && prefabPlan == pp) {
                undo.clear(); // the build is persisted: undo is for the draft
                clearPlan(false);
            } else {
                // Edits made while the build was out stay; only the built cells leave the plan.
                for (Map.Entry<Long, String> e : cells.entrySet()) plan.remove(e.getKey(), e.getValue());
                // Built terrain columns now start from the height that was built.
                terrain.entrySet().removeIf(e -> {
                    // A column sent at 66 that the player has since raised to 67 keeps the entry
                    // {66, 67}; one still at 66 is removed.
                    Integer top = builtTops.get(e.getKey());
                    if (top == null) return false;
                    e.getValue()[0] = top;
                    return e.getValue()[1] == top;
                });
                rebuild();
            }
            // A confirm-only build closes itself after success; visible stays on only if the
            // editor is also open.
            if (confirmOnly) { confirmOnly = false; visible = active; onExit.run(); }
        }));
    }

    /** Show the build in the local world right away. */
    private void applyLocally(Map<Long, String> cells, Object[] pp) {
        // For a prefab the whole rotated bounding box is set to air before the cells are written,
        // matching a build that owns its full space.
        if (pp != null) {
            cloud.cyritro.mycraft.world.Prefabs.Prefab p = cloud.cyritro.mycraft.world.Prefabs.get((String) pp[0]);
            int r = (int) pp[4], ox = (int) pp[1], oy = (int) pp[2], oz = (int) pp[3];
            for (int x = 0; x < p.width(r); x++) for (int y = 0; y < p.h; y++) for (int z = 0; z < p.depth(r); z++) {
                set(ox + x, oy + y, oz + z, "air"); // vacate the footprint, as a clean room
            }
            for (cloud.cyritro.mycraft.world.Prefabs.Cell c : p.cells(r)) {
                set(ox + c.x, oy + c.y, oz + c.z, c.facing >= 0 ? c.type + "#" + c.facing : c.type);
            }
            return;
        }
        if (cells.size() > 20000) return; // huge spans reload from the server instead
        for (Map.Entry<Long, String> e : cells.entrySet()) {
            set(kx(e.getKey()), ky(e.getKey()), kz(e.getKey()), e.getValue());
        }
    }

    /**
     * Decodes 'type#n' into a block of that type with facing n; without '#' the facing stays at
     * the Block default.
     */
    private void set(int x, int y, int z, String t) {
        int hash = t.indexOf('#');
        BlockType bt = BlockType.byId(hash >= 0 ? t.substring(0, hash) : t);
        Block meta = new Block(bt);
        if (hash >= 0) meta.facing = Integer.parseInt(t.substring(hash + 1));
        world.setBlockWorld(x, y, z, bt, meta);
        // The built block replaces any local mutation recorded for this spot.
        world.mutationCache.clearMutation(x, y, z);
    }

    // ---------- UI (pixel units) ----------

    public void render() {
        // Draw order puts the confirm sheet over the editor panels, with the picker and the toast
        // above both; the editor panels appear only while active.
        if (!visible) return;
        beginFrame();
        if (active) {
            drawTools();
            drawSettings();
            drawHelp();
            if (touch) drawCameraPad();
        }
        drawConfirm();
        if (picking >= 0) drawPicker();
        drawToast();
    }

    private void drawTools() {
        // Buttons stack downward from the top, one per tool, on a backing panel sized to all of
        // them; desktop labels are prefixed with the digit key that selects the tool.
        float bw = 112 * s, bh = 36 * s, gap = 6 * s;
        float x = 12 * s, y = h - topInset - 16 * s - bh;
        fill();
        round(x - 6 * s, y - (Tool.values().length - 1) * (bh + gap) - 6 * s,
            bw + 12 * s, Tool.values().length * (bh + gap) + 6 * s, 12 * s, PANEL);
        shapes.end();
        int i = 1;
        for (Tool t : Tool.values()) {
            Tool tt = t;
            button(x, y, bw, bh, (!touch ? i + "  " : "") + t.label,
                tool == t ? PRIMARY : null, () -> selectTool(tt));
            y -= bh + gap; i++;
        }
        button(x, y - 6 * s, bw, bh, touch ? "Exit" : "Exit (G)", new Color(0.45f, 0.12f, 0.16f, 0.95f),
            () -> exit(lastCamera));
    }

    /**
     * Switching tool abandons any stroke in progress and its preview; the plan itself is kept.
     */
    private void selectTool(Tool t) {
        tool = t; stroking = false; live.clear();
        if (t == Tool.PREFAB && prefabId == null && !Prefabs.all().isEmpty()) prefabId = Prefabs.all().get(0).id;
    }

    // settings panel = the tray's right; cursors continue down it
    private float rowY, px0, pw0;

    /**
     * Lays out one stepper row at the rowY cursor and moves the cursor down. The value text is
     * centered in the space between the buttons, which is 64 s plus one button wide.
     */
    private void row(String label, String value, Runnable minus, Runnable plus) {
        float bh = 28 * s;
        text(small, label, px0 + 12 * s, rowY - 8 * s, DIM);
        float bx = px0 + pw0 - 12 * s - bh * 3 - 64 * s;
        button(bx, rowY - bh - 2 * s, bh, bh, "-", null, minus);
        gl.setText(font, value);
        text(font, value, bx + bh + (64 * s + bh - gl.width) / 2f, rowY - bh / 2f + gl.height / 2f - 2 * s, Color.WHITE);
        button(bx + bh + 64 * s + bh, rowY - bh - 2 * s, bh, bh, "+", null, plus);
        rowY -= bh + 10 * s;
    }

    /**
     * Splits the tray width into equal buttons with 4 s gaps; the current option gets ACCENT, and
     * a click passes the option's index.
     */
    private void choice(String label, String[] options, int current, java.util.function.IntConsumer pick) {
        float bh = 28 * s;
        text(small, label, px0 + 12 * s, rowY - 8 * s, DIM);
        rowY -= 18 * s;
        float bx = px0 + 12 * s, avail = pw0 - 24 * s;
        float bw = (avail - (options.length - 1) * 4 * s) / options.length;
        for (int i = 0; i < options.length; i++) {
            final int ii = i;
            button(bx + i * (bw + 4 * s), rowY - bh, bw, bh, options[i], i == current ? ACCENT : null,
                () -> pick.accept(ii));
        }
        rowY -= bh + 10 * s;
    }

    /**
     * Clicking the row opens the picker for slot 0, 1 or 2 and resets its scroll; the icon is
     * drawn over the button's blank lead-in.
     */
    private void materialRow(String label, String id, int slot) {
        float bh = 40 * s;
        text(small, label, px0 + 12 * s, rowY - 8 * s, DIM);
        rowY -= 16 * s;
        float bx = px0 + 12 * s, bw = pw0 - 24 * s;
        button(bx, rowY - bh, bw, bh, "      " + BlockCatalog.name(id) + "  (change)", null,
            () -> { picking = slot; pickScroll = 0; });
        drawTexture(textures.icon(BlockType.byId(id)), bx + 6 * s, rowY - bh + 5 * s, bh - 10 * s, bh - 10 * s);
        rowY -= bh + 10 * s;
    }

    /**
     * The tray is 290 s wide on the right and at most 560 s tall, leaving 120 s at the bottom. The
     * rows below the help text depend on the tool, and each +/- closure clamps its own value.
     */
    private void drawSettings() {
        pw0 = 290 * s;
        px0 = w - pw0 - 12 * s;
        float top = h - topInset - 16 * s;
        float ph = Math.min(top - 120 * s, 560 * s);
        fill();
        round(px0, top - ph, pw0, ph, 14 * s, PANEL);
        shapes.end();
        rowY = top - 14 * s;
        text(font, tool.label, px0 + 12 * s, rowY - 6 * s, Color.WHITE);
        rowY -= 34 * s;
        rowY -= wrapped(small, tool.help, px0 + 12 * s, rowY, pw0 - 24 * s, DIM) + 10 * s;
        switch (tool) {
            case WALL:
                materialRow("Material", material, 0);
                row("Height", Integer.toString(wallHeight), () -> wallHeight = Math.max(1, wallHeight - 1), () -> wallHeight = Math.min(32, wallHeight + 1));
                row("Thickness", Integer.toString(thickness), () -> thickness = Math.max(1, thickness - 1), () -> thickness = Math.min(6, thickness + 1));
                levelRows();
                break;
            case ROOM:
                materialRow("Walls", material, 0);
                materialRow("Floor and ceiling", floorMaterial, 1);
                row("Height", Integer.toString(wallHeight), () -> wallHeight = Math.max(1, wallHeight - 1), () -> wallHeight = Math.min(32, wallHeight + 1));
                row("Thickness", Integer.toString(thickness), () -> thickness = Math.max(1, thickness - 1), () -> thickness = Math.min(6, thickness + 1));
                choice("Ceiling", new String[]{"On", "Off"}, ceiling ? 0 : 1, i -> ceiling = (i == 0));
                levelRows();
                break;
            case DEMOLISH:
                row("Height", Integer.toString(demolishHeight), () -> demolishHeight = Math.max(1, demolishHeight - 1), () -> demolishHeight = Math.min(40, demolishHeight + 1));
                choice("Floor too", new String[]{"No", "Yes"}, demolishFloor ? 1 : 0, i -> demolishFloor = (i == 1));
                levelRows();
                break;
            case FLOOR:
                materialRow("Material", material, 0);
                choice("Shape", new String[]{"Rectangle", "Ellipse", "Brush"}, shape.ordinal(), i -> shape = Shape.values()[i]);
                choice("Mode", new String[]{"Add", "Erase plan"}, erase ? 1 : 0, i -> erase = (i == 1));
                row("Thickness", Integer.toString(floorThickness), () -> floorThickness = Math.max(1, floorThickness - 1), () -> floorThickness = Math.min(4, floorThickness + 1));
                if (shape == Shape.BRUSH) row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(12, brush + 1));
                levelRows();
                break;
            case TERRAIN:
                choice("Action", new String[]{"Raise", "Lower", "Flatten", "Smooth"}, terra.ordinal(), i -> terra = Terra.values()[i]);
                row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(12, brush + 1));
                materialRow("Surface", terrainMaterial, 2);
                break;
            case PAINT:
                materialRow("Material", material, 0);
                row("Brush", Integer.toString(brush), () -> brush = Math.max(1, brush - 1), () -> brush = Math.min(8, brush + 1));
                break;
            case PREFAB:
                drawPrefabList(top - ph);
                break;
        }
    }

    /**
     * Levels run from -4 to 20; level 0 is labeled Ground because it follows the terrain.
     */
    private void levelRows() {
        row("Level", level == 0 ? "Ground" : Integer.toString(level),
            () -> level = Math.max(-4, level - 1), () -> level = Math.min(20, level + 1));
        row("Story height", Integer.toString(storyHeight), () -> storyHeight = Math.max(2, storyHeight - 1), () -> storyHeight = Math.min(16, storyHeight + 1));
    }

    /**
     * Lists prefabs until the next row would cross the tray bottom; there is no scrolling, so
     * later entries do not appear. Turn cycles rot through 0..3, and the level button only goes
     * up.
     */
    private void drawPrefabList(float bottom) {
        float bh = 30 * s;
        button(px0 + 12 * s, rowY - bh, (pw0 - 28 * s) / 2f, bh, touch ? "Turn" : "Turn (R)", null,
            () -> { rot = (rot + 1) % 4; });
        button(px0 + 16 * s + (pw0 - 28 * s) / 2f, rowY - bh, (pw0 - 28 * s) / 2f, bh,
            "Level " + (level == 0 ? "G" : Integer.toString(level)) + " +", null,
            () -> level = Math.min(20, level + 1));
        rowY -= bh + 8 * s;
        List<Prefabs.Prefab> list = Prefabs.all();
        if (list.isEmpty()) { text(small, "Loading prefabs...", px0 + 12 * s, rowY - 8 * s, DIM); return; }
        float ih = 34 * s;
        for (Prefabs.Prefab p : list) {
            if (rowY - ih < bottom + 8 * s) break;
            String id = p.id;
            button(px0 + 12 * s, rowY - ih, pw0 - 24 * s, ih,
                "      " + p.name + "  -  " + fmt(p.price) + " CB", id.equals(prefabId) ? ACCENT : null,
                () -> prefabId = id);
            drawTexture(textures.icon(BlockType.byId(p.icon)), px0 + 18 * s, rowY - ih + 4 * s, ih - 8 * s, ih - 8 * s);
            rowY -= ih + 4 * s;
        }
    }

    private void drawHelp() {
        String help = touch
            ? "Drag: draw  -  two fingers: move / zoom  -  pad: turn"
            : "Left-drag: draw   Right-drag: turn   Middle-drag / WASD: move   Wheel: zoom   PgUp/PgDn: level   Ctrl+Z: undo   Enter: build";
        gl.setText(small, help);
        // Between the tool column and the settings tray, or full width when that is too narrow.
        float left = 140 * s, right = w - 290 * s - 24 * s;
        // When the gap between the tool column and the tray is under 200 s the bar uses the full
        // width, and the text is ellipsized to fit.
        if (right - left < 200 * s) { left = 12 * s; right = w - 12 * s; }
        float tw = Math.min(gl.width + 24 * s, right - left);
        float x = left + (right - left - tw) / 2f, y = h - topInset - 40 * s;
        fill();
        round(x, y, tw, 28 * s, 10 * s, new Color(0, 0, 0, 0.5f));
        shapes.end();
        String shown = ellipsize(small, help, tw - 16 * s);
        gl.setText(small, shown);
        text(small, shown, x + (tw - gl.width) / 2f, y + 14 * s + gl.height / 2f, new Color(1, 1, 1, 0.8f));
    }

    /**
     * Touch pad around a center slot: arrows pan 6 blocks, L and R turn 30 degrees, and + and -
     * zoom by 0.8 and 1.25 within 6..120.
     */
    private void drawCameraPad() {
        float b = 44 * s;
        float x = 14 * s, y = 150 * s;
        button(x + b, y + b, b, b, "^", null, () -> panBy(0, -6));
        button(x, y, b, b, "<", null, () -> panBy(-6, 0));
        button(x + 2 * b, y, b, b, ">", null, () -> panBy(6, 0));
        button(x + b, y - b, b, b, "v", null, () -> panBy(0, 6));
        button(x, y + b, b, b, "L", null, () -> yaw += 30);
        button(x + 2 * b, y + b, b, b, "R", null, () -> yaw -= 30);
        button(x, y - b, b, b, "+", null, () -> dist = Math.max(6, dist * 0.8f));
        button(x + 2 * b, y - b, b, b, "-", null, () -> dist = Math.min(120, dist * 1.25f));
    }

    /**
     * right and back are in blocks relative to the camera's yaw: back runs from focus toward the
     * camera along (sin yaw, cos yaw), and right is (cos yaw, -sin yaw). At yaw 0, back is +z and
     * right is +x.
     */
    private void panBy(float right, float back) {
        float fx = (float) Math.sin(Math.toRadians(yaw)), fz = (float) Math.cos(Math.toRadians(yaw));
        focus.add(fx * back + fz * right, 0, fz * back - fx * right);
    }

    /** The bottom sheet: the quote, and Build / Clear / Undo. */
    private void drawConfirm() {
        // Buttons are laid out right to left: Build, then Clear or Cancel, then Undo only in the
        // full editor, and the text lines get the width left over. Build has no action unless an
        // affordable quote is in hand and no build is running.
        boolean any = hasPlan();
        if (!any && !confirmOnly) return;
        float bw = Math.min(w - 24 * s, 760 * s), bh = 64 * s;
        float x = (w - bw) / 2f, y = 96 * s;
        fill();
        round(x - 1.5f * s, y - 1.5f * s, bw + 3 * s, bh + 3 * s, 14 * s, EDGE);
        round(x, y, bw, bh, 14 * s, PANEL);
        shapes.end();
        float btn = 34 * s, by = y + (bh - btn) / 2f;
        String buildL = touch ? "Build" : "Build (Enter)";
        float buildW = buttonWidth(buildL);
        float clearW = buttonWidth(confirmOnly ? "Cancel" : "Clear");
        float undoW = active ? buttonWidth("Undo") : 0;
        float bx = x + bw - 12 * s - buildW;
        boolean ok = quote != null && bool(quote, "can_afford") && !building;
        button(bx, by, buildW, btn, building ? "Building..." : buildL,
            ok ? GOOD : new Color(0.25f, 0.25f, 0.3f, 0.9f), ok ? this::build : null);
        bx -= clearW + 8 * s;
        button(bx, by, clearW, btn, confirmOnly ? "Cancel" : "Clear", null,
            () -> { if (confirmOnly) exit(lastCamera); else clearPlan(true); });
        if (active) { bx -= undoW + 8 * s; button(bx, by, undoW, btn, "Undo", null, this::undoLast); }

        float tw = bx - x - 24 * s;
        String l1, l2; Color c2 = DIM;
        // The two text lines show, in order of priority, a quote error, a pending price, or the
        // priced breakdown with land cost and, when unaffordable, the balance.
        if (quoteError != null) { l1 = "Can't build this"; l2 = quoteError; c2 = new Color(1, 0.5f, 0.5f, 1); }
        else if (quote == null) {
            l1 = prefabPlan != null
                ? cloud.cyritro.mycraft.world.Prefabs.get((String) prefabPlan[0]).name
                : combined.size() + " blocks planned";
            l2 = quoting || quoteIn > 0 ? "Working out the price..." : "";
        } else {
            long blocks = num(quote, "blocks"), land = num(quote, "land_cost"), total = num(quote, "total");
            int chunks = quote.has("chunks_to_buy") ? quote.getAsJsonArray("chunks_to_buy").size() : 0;
            l1 = str(quote, "label", "Build") + "  -  " + fmt(total) + " CB";
            l2 = fmt(blocks) + " blocks x 1 CB" + (prefabPlan != null ? " (its whole space)" : " changed")
                + (chunks > 0 ? "  +  " + chunks + " chunk" + (chunks > 1 ? "s" : "") + " of land ("
                    + fmt(land) + " CB, gold outline)" : "");
            if (!bool(quote, "can_afford")) {
                l2 += "  -  you have " + fmt(num(quote, "balance")) + " CB";
                c2 = new Color(1, 0.6f, 0.4f, 1);
            }
        }
        text(font, ellipsize(font, l1, tw), x + 14 * s, y + bh - 14 * s, Color.WHITE);
        text(small, ellipsize(small, l2, tw), x + 14 * s, y + 22 * s, c2);
    }

    // ---------- picker ----------

    /** Placeable materials from the server palette (or the built-in list when
     *  it is empty), air left out, bits held in the hotbar folded in. */
    private List<String> pickerTypes() {
        List<String> out = new ArrayList<>();
        // Source order is kept, then hotbar cb_ ids are appended after it, skipping any already
        // listed.
        List<String> src = Prefabs.buildTypes.isEmpty() ? BlockCatalog.BUILT_IN : Prefabs.buildTypes;
        for (String t : src) {
            if (!placeable(t) || "air".equals(t)) continue;
            out.add(t);
        }
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            String id = hotbar.slotId(i);
            if (id != null && id.startsWith("cb_") && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * The grid fits as many 74 s cells as the width allows and stretches them to fill: at scale 1
     * with a 760 panel, 728 of width gives 8 columns of 84. Cells pushed outside the grid by
     * pickScroll are skipped, and choosing one writes the material for the slot being picked and
     * closes the picker.
     */
    private void drawPicker() {
        float pw = Math.min(w - 40 * s, 760 * s), ph = Math.min(h - 80 * s, 520 * s);
        float x = (w - pw) / 2f, y = (h - ph) / 2f;
        panel(x, y, pw, ph);
        text(font, "Choose a material", x + 16 * s, y + ph - 16 * s, Color.WHITE);
        button(x + pw - 16 * s - buttonWidth("Close"), y + ph - 44 * s, buttonWidth("Close"), 30 * s,
            "Close", null, () -> picking = -1);
        List<String> types = pickerTypes();
        float cell = 74 * s, gap = 8 * s;
        float gx = x + 16 * s, gw = pw - 32 * s, gtop = y + ph - 56 * s, gbottom = y + 16 * s;
        int cols = Math.max(1, (int) ((gw + gap) / (cell + gap)));
        float cw = (gw - (cols - 1) * gap) / cols;
        for (int i = 0; i < types.size(); i++) {
            float cx = gx + (i % cols) * (cw + gap);
            float cy = gtop - ((i / cols) + 1) * (cell + gap) + pickScroll;
            if (cy < gbottom || cy + cell > gtop) continue;
            String id = types.get(i);
            String cur = picking == 1 ? floorMaterial : picking == 2 ? terrainMaterial : material;
            button(cx, cy, cw, cell, "", id.equals(cur) ? ACCENT : null, () -> {
                if (picking == 1) floorMaterial = id;
                else if (picking == 2) terrainMaterial = id;
                else material = id;
                picking = -1;
            });
            float is = cell * 0.5f;
            drawTexture(textures.icon(BlockType.byId(id)), cx + (cw - is) / 2f, cy + cell - is - 6 * s, is, is);
            String n = ellipsize(small, BlockCatalog.name(id), cw - 6 * s);
            gl.setText(small, n);
            text(small, n, cx + (cw - gl.width) / 2f, cy + 6 * s + gl.height, Color.WHITE);
        }
    }

    // ---------- input events ----------

    private Camera lastCamera;

    /**
     * Mouse button held for camera control, or -1 while a draw stroke owns the drag.
     */
    private int camButton = -1;
    private float lastX, lastY;
    /**
     * Active touch pointers by id with their last screen position; two or more switch the drag to
     * pinch and pan.
     */
    private final java.util.Map<Integer, float[]> pointers = new java.util.HashMap<>();
    /**
     * Finger distance at the previous pinch event; -1 until the first event after a pinch begins.
     */
    private float pinchDist = -1;

    /**
     * True over any button, or, while editing, over the left tool column and right tray strips, so
     * presses there never start a stroke.
     */
    private boolean overUi(float x, float y) {
        return hitAt(x, y) != null
            || active && (x > w - 302 * s || x < 140 * s); // tray columns
    }

    /**
     * Order: UI buttons, then the modal picker, then the confirm-only sheet, then the tray strips,
     * then pointer tracking. A second finger cancels a stroke; the right or middle button starts
     * camera control, and anything else starts drawing.
     */
    @Override public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        float ux = sx, uy = uiY(sy);
        mouseX = ux; mouseY = uy;
        Hit hit = hitAt(ux, uy);
        if (hit != null) {
            if (hit.action != null) hit.action.run();
            return true;
        }
        if (picking >= 0) return true; // modal
        // The band 90 s to 170 s covers the sheet, which is drawn at 96 s with height 64 s.
        if (!active) return confirmOnly && uy < 170 * s && uy > 90 * s;
        if (overUi(ux, uy)) return true;
        pointers.put(pointer, new float[]{sx, sy});
        if (pointers.size() >= 2) { stroking = false; live.clear(); pinchDist = -1; return true; }
        lastX = sx; lastY = sy;
        mouseScreenX = sx; mouseScreenY = sy;
        if (button == Input.Buttons.RIGHT || button == Input.Buttons.MIDDLE) {
            camButton = button; // right or middle drag moves the camera
            return true;
        }
        camButton = -1; // begin a draw stroke
        if (lastCamera != null) strokeStart(sx, sy, lastCamera);
        return true;
    }

    @Override public boolean touchDragged(int sx, int sy, int pointer) {
        if (!visible) return false;
        mouseX = sx; mouseY = uiY(sy);
        if (!active) return confirmOnly;
        if (pointers.containsKey(pointer)) pointers.put(pointer, new float[]{sx, sy});
        if (pointers.size() >= 2) {
            float[] a = null, b = null;
            for (float[] p : pointers.values()) { if (a == null) a = p; else if (b == null) b = p; }
            // Zoom follows the finger distance ratio: fingers moving from 200 to 250 apart
            // multiply dist by 0.8, zooming in. The midpoint's movement pans, scaled by dist.
            float d = (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
            float mx = (a[0] + b[0]) / 2, my = (a[1] + b[1]) / 2;
            if (pinchDist > 0) {
                dist = Math.max(6, Math.min(120, dist * pinchDist / Math.max(1, d)));
                panBy(-(mx - lastX) * dist * 0.004f, -(my - lastY) * dist * 0.004f); // pan with the midpoint
            }
            pinchDist = d; lastX = mx; lastY = my;
            return true;
        }
        float dx = sx - lastX, dy = sy - lastY;
        lastX = sx; lastY = sy;
        mouseScreenX = sx; mouseScreenY = sy;
        // Right-drag turns 0.3 degrees of yaw and 0.25 degrees of pitch per pixel, with pitch kept
        // within 15..88.
        if (camButton == Input.Buttons.RIGHT) {
            yaw -= dx * 0.30f; pitch = Math.max(15, Math.min(88, pitch + dy * 0.25f));
        } else if (camButton == Input.Buttons.MIDDLE) {
            panBy(-dx * dist * 0.003f, -dy * dist * 0.003f);
        } else if (lastCamera != null) {
            strokeMove(sx, sy, lastCamera);
        }
        return true;
    }

    /**
     * The pointer count is read before removal, so lifting the first of two fingers still counts
     * as a gesture; only a plain single-pointer release ends a stroke.
     */
    @Override public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (!active) { // the confirm sheet taps
            return confirmOnly && hitAt(sx, uiY(sy)) != null;
        }
        boolean wasGesture = pointers.size() >= 2;
        pointers.remove(pointer);
        if (pointers.size() < 2) pinchDist = -1;
        if (wasGesture) return true; // a pinch is not a draw
        if (camButton >= 0) { camButton = -1; return true; }
        strokeEnd();
        return true;
    }

    /**
     * Records the hover position so update can refresh the marker; the UI coordinates are updated
     * even when the editor is closed.
     */
    @Override public boolean mouseMoved(int sx, int sy) {
        mouseX = sx; mouseY = uiY(sy);
        if (!active) return false;
        mouseScreenX = sx; mouseScreenY = sy; // for the hover marker
        return true;
    }

    /**
     * In the picker the wheel scrolls the grid by 40 s per step; in the editor each step zooms by
     * 1.12 out or 0.89 in, within 6..120.
     */
    @Override public boolean scrolled(float amountX, float amountY) {
        if (!visible) return false;
        if (picking >= 0) { pickScroll = Math.max(0, pickScroll + amountY * 40 * s); return true; }
        if (!active) return false;
        dist = Math.max(6, Math.min(120, dist * (amountY > 0 ? 1.12f : 0.89f)));
        return true;
    }

    /**
     * In confirm-only mode every key is consumed, with Enter building and Escape closing. In the
     * editor all keys are consumed too, so the game underneath gets none.
     */
    @Override public boolean keyDown(int keycode) {
        if (confirmOnly && !active) {
            if (keycode == Input.Keys.ENTER) { build(); return true; }
            if (keycode == Input.Keys.ESCAPE) { exit(lastCamera); return true; }
            return true;
        }
        if (!active) return false;
        boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
        switch (keycode) {
            // Relies on NUM_1..NUM_7 being consecutive key codes, so each maps straight to the
            // Tool at the same position.
            case Input.Keys.NUM_1: case Input.Keys.NUM_2: case Input.Keys.NUM_3: case Input.Keys.NUM_4:
            case Input.Keys.NUM_5: case Input.Keys.NUM_6: case Input.Keys.NUM_7:
                selectTool(Tool.values()[keycode - Input.Keys.NUM_1]);
                return true;
            case Input.Keys.G: exit(lastCamera); return true;
            case Input.Keys.R:
                rot = (rot + 1) % 4;
                // Rotating an existing prefab plan edits its array in place and rebuilds to price
                // it again.
                if (prefabPlan != null) { prefabPlan[4] = rot; rebuild(); }
                return true;
            case Input.Keys.PAGE_UP: case Input.Keys.RIGHT_BRACKET: level = Math.min(20, level + 1); return true;
            case Input.Keys.PAGE_DOWN: case Input.Keys.LEFT_BRACKET: level = Math.max(-4, level - 1); return true;
            case Input.Keys.FORWARD_DEL: case Input.Keys.DEL: clearPlan(true); return true;
            case Input.Keys.Z: if (ctrl) undoLast(); return true;
            case Input.Keys.ENTER: build(); return true;
            // Escape backs out one layer at a time: picker, then stroke, then the editor.
            case Input.Keys.ESCAPE:
                if (picking >= 0) picking = -1;
                else if (stroking) { stroking = false; live.clear(); }
                else exit(lastCamera);
                return true;
        }
        return true;
    }

    /**
     * Key releases and typed characters are consumed whenever either mode is up.
     */
    @Override public boolean keyUp(int keycode) { return active || confirmOnly; }

    @Override public boolean keyTyped(char c) { return active || confirmOnly; }

    @Override public void dispose() { super.dispose(); shapes3d.dispose(); }

    /**
     * Separate renderer for world-space drawing, built with a 5000-vertex limit; dispose releases
     * it along with the inherited resources.
     */
    private final ShapeRenderer shapes3d = new ShapeRenderer(5000);
}
