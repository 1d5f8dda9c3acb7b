/*
 * Spawns and animates decorative creatures around the camera, deriving each one only from world
 * id, 24-block cell and 30-second time slot, so the same inputs always yield the same plans. Each
 * update scans the 5x5 cells around the camera over the current and two previous slots. Every plan
 * whose age lies within its life becomes a Live entry with cached box meshes, is placed by path
 * and is animated by pose. Entries not reached in a frame are dropped, and render draws whatever
 * remains. update does nothing useful until attach supplies a world, and dispose frees the shared
 * box models.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.graphics.Color;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/** Ambient creatures: a pure function of (worldId, chunk, time-slot) so every client renders the
 *  same deterministic set, with no sync channel. Fairies, spiders, birds, bees, butterflies,
 *  and a rare passing dragon. Local-only, read-only. */
public final class AmbientCreatures implements Disposable {
    /**
     * Side of a spawn cell in blocks; a plan's base point always lies inside its cell, e.g. cell
     * cx=2 spans x 48..71.
     */
    public static final int CELL = 24;
    /**
     * Each plan is born inside its slot. Looking back two slots covers every life: the longest is
     * 55 s, while anything born in slot-3 is already at least 60 s old.
     */
    public static final long SLOT_MS = 30_000;
    /**
     * Horizontal radius checked only when a creature is first materialised; once live it keeps
     * moving even if it leaves this range.
     */
    private static final float VIEW = 48f;

    enum Kind { FAIRY, SPIDER, BIRD, BEE, BUTTERFLY, DRAGON }
    /** A plan holds only plain values so it is reproducible on every client. */
    static final class Plan { String id; Kind kind; int bx, bz; long born; double life, dir, h, p1, p2, p3, color, keep; }

    /**
     * Runtime state for one shown creature: ground height fixed at creation, last XZ for heading,
     * yaw in degrees, a sound countdown in seconds, and parts in build order, which pose indexes
     * (0 body, 1 and 2 wings or halo, 3 dragon head).
     */
    private static final class Live {
        Plan plan; int ground; double lastX, lastZ; float yaw, chirp;
        final List<ModelInstance> parts = new ArrayList<>();
    }

    private final SfxSynth sfx;
    private final GameSettings settings;
    /**
     * World id 1 is used until attach supplies another.
     */
    private IntSupplier worldId = () -> 1;
    private LongSupplier serverTime = System::currentTimeMillis;
    private World world;
    /**
     * Keyed by plan id, so a creature keeps its meshes and heading across frames.
     */
    private final Map<String, Live> live = new HashMap<>();
    /**
     * Box models shared by all creature instances, keyed by shape name; only dispose frees them.
     */
    private final Map<String, Model> models = new HashMap<>();
    private long animClock;

    public AmbientCreatures(SfxSynth sfx, GameSettings settings) { this.sfx = sfx; this.settings = settings; }

    public void attach(World world, IntSupplier worldId, LongSupplier serverTimeMs) {
        this.world = world; this.worldId = worldId; this.serverTime = serverTimeMs;
    }

    // ---- pure: deterministic per-(world,chunk,slot) creature plans ----
    private static final class Rng {
        int s;
        Rng(int seed) { this.s = seed; }
        /**
         * Each call advances the state and returns a value in [0,1). plans draws values in a fixed
         * order, so reordering or adding calls changes every creature on every client.
         */
        double next() {
            s += 0x6d2b79f5; int t = (s ^ (s >>> 15)) * (1 | s);
            t = t + (t ^ (t >>> 7)) * (61 | t) ^ t;
            // Masking to 32 unsigned bits before dividing by 2^32 keeps the result non-negative.
            return (((t ^ (t >>> 14)) & 0xffffffffL)) / 4294967296.0;
        }
    }

    /**
     * The first roll gives no plan below 0.45, one plan below 0.85 and two otherwise. Kind
     * thresholds then give roughly 2% dragon, 16% butterfly, 22% fairy and 20% each for spider,
     * bird and bee.
     */
    static List<Plan> plans(int wid, int cx, int cz, long slot) {
        // Integer products wrap on overflow, and the slot is truncated to int before mixing.
        int seed = ((wid * -1640531535) ^ (cx * -2048144777) ^ (cz * -1028477379) ^ ((int) slot * 668265263));
        Rng r = new Rng(seed);
        double roll = r.next();
        int n = roll < 0.45 ? 0 : roll < 0.85 ? 1 : 2;
        List<Plan> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Plan p = new Plan();
            double tr = r.next();
            p.kind = tr < 0.02 ? Kind.DRAGON : tr < 0.18 ? Kind.BUTTERFLY
                    : tr < 0.40 ? Kind.FAIRY : tr < 0.60 ? Kind.SPIDER : tr < 0.80 ? Kind.BIRD : Kind.BEE;
            // floor keeps negative cells right, e.g. cx=-1 gives bx in -24..-1.
            p.bx = cx * CELL + (int) Math.floor(r.next() * CELL);
            p.bz = cz * CELL + (int) Math.floor(r.next() * CELL);
            // Birth time falls anywhere within the slot's 30 s window, in server milliseconds.
            p.born = slot * SLOT_MS + (long) Math.floor(r.next() * SLOT_MS);
            // Life in seconds: dragon 40..55, bird 18..33, others 12..27.
            p.life = (p.kind == Kind.DRAGON ? 40 : p.kind == Kind.BIRD ? 18 : 12) + r.next() * 15;
            p.dir = r.next() * Math.PI * 2; p.h = r.next();
            p.p1 = r.next() * 6.2831853; p.p2 = r.next() * 6.2831853; p.p3 = r.next() * 6.2831853;
            // color picks the butterfly palette entry; keep drives both the sparse filter and the
            // first sound delay.
            p.color = r.next(); p.keep = r.next();
            // Unique per world, cell, slot and index, and used as the live map key.
            p.id = wid + ":" + cx + ":" + cz + ":" + slot + ":" + i;
            out.add(p);
        }
        return out;
    }

    /** pure: f(plan, ageSec, ground) -> {x,y,z}; y NAN means "anchored to ground". */
    static double[] path(Plan p, double a, int ground) {
        // dx and dz form the unit heading used by the creatures that travel.
        double top = ground + 0.5, dx = Math.cos(p.dir), dz = Math.sin(p.dir);
        switch (p.kind) {
            case FAIRY:
                return new double[]{p.bx + Math.sin(a * 0.7 + p.p1) * 3, top + 1.5 + p.h * 1.5 + Math.sin(a * 1.3 + p.p2) * 0.6, p.bz + Math.cos(a * 0.9 + p.p3) * 3};
            case BEE:
                return new double[]{p.bx + Math.sin(a * 2.1 + p.p1) * 1.5, top + 1.0 + p.h * 0.8 + Math.sin(a * 3.7 + p.p2) * 0.3, p.bz + Math.cos(a * 1.7 + p.p3) * 1.5};
            case BUTTERFLY:
                return new double[]{p.bx + dx * a * 0.9 + Math.sin(a * 1.9 + p.p1) * 0.8, top + 1.2 + p.h + Math.sin(a * 3.1 + p.p2) * 0.5, p.bz + dz * a * 0.9 + Math.cos(a * 1.3 + p.p3) * 0.8};
            case BIRD:
                // Birds fly straight at 5 blocks/s and pass the base point at mid-life; with life
                // 20 a bird starts 50 blocks back.
                return new double[]{p.bx + dx * (a - p.life / 2) * 5, top + 9 + p.h * 6 + Math.sin(a * 0.8 + p.p1) * 0.6, p.bz + dz * (a - p.life / 2) * 5};
            case SPIDER: {
                double w = Math.sin(a * 0.5 + p.p1) * 1.5;
                // Spiders crawl along the heading with a sideways wobble of up to 1.5 blocks; NaN
                // height tells update to follow the terrain.
                return new double[]{p.bx + dx * a * 0.6 - dz * w, Double.NaN, p.bz + dz * a * 0.6 + dx * w};
            }
            case DRAGON:
                // Dragons circle the base point at radius 22, one lap per 2π/0.25 ≈ 25 s.
                return new double[]{p.bx + Math.cos(a * 0.25 + p.p1) * 22, top + 35 + p.h * 15 + Math.sin(a * 0.5 + p.p2) * 3, p.bz + Math.sin(a * 0.25 + p.p1) * 22};
            default:
                return new double[]{p.bx, top + 1, p.bz};
        }
    }

    /**
     * Scans down from 40 above nearY (capped at 250) to 60 below (floored at 0) and returns the
     * first block that is not air, water or a flower. Returns null when there is no world or no
     * such block.
     */
    private Integer groundTop(int x, int z, double nearY) {
        if (world == null) return null;
        int ny = (int) Math.round(nearY);
        for (int y = Math.min(250, ny + 40); y >= Math.max(0, ny - 60); y--) {
            BlockType t = world.getBlockWorld(x, y, z);
            if (t != BlockType.AIR && t != BlockType.WATER && !t.isFlower()) return y;
        }
        return null;
    }

    // ---- frame ----
    public void update(float dt, Vector3 cameraPos) {
        // Dropping every live creature is harmless, because plans are pure and rebuild the same
        // set when particles come back on.
        if (!settings.particles || world == null) { clear(); return; }
        animClock += (long) (dt * 1000);
        boolean complex = "complex".equals(settings.npcComplexity);
        long now = serverTime.getAsLong();
        int wid = Math.max(1, worldId.getAsInt());
        // The 0.5 shift puts the camera in the same block-corner frame as the plans; pose adds the
        // 0.5 back.
        double camX = cameraPos.x - 0.5, camY = cameraPos.y - 0.5, camZ = cameraPos.z - 0.5;
        int pcx = (int) Math.floor(camX / CELL), pcz = (int) Math.floor(camZ / CELL);
        // floorDiv and floor keep negative times and coordinates in the correct slot and cell.
        long slot = Math.floorDiv(now, SLOT_MS);
        Set<String> seen = new HashSet<>();
        for (int cx = pcx - 2; cx <= pcx + 2; cx++)
            for (int cz = pcz - 2; cz <= pcz + 2; cz++)
                for (long s = slot - 2; s <= slot; s++)
                    for (Plan p : plans(wid, cx, cz, s)) {
                        // Age comes from server time, so clients agree on where each creature is.
                        double a = (now - p.born) / 1000.0;
                        if (a < 0 || a > p.life) continue;
                        // The sparse mode keeps only plans with keep < 0.5, about half of them.
                        if (!complex && p.keep >= 0.5) continue; // non-complex = sparse
                        Live l = live.get(p.id);
                        if (l == null) {
                            // Ground is sampled once at the base point near camera height and
                            // stored, so later path calls stay stable.
                            Integer g = groundTop(p.bx, p.bz, camY);
                            if (g == null) continue; // no loaded ground yet, retry next frame
                            double[] pos = path(p, a, g);
                            if (Math.hypot(pos[0] - camX, pos[2] - camZ) > VIEW) continue; // dormant: no meshes
                            l = new Live(); l.plan = p; l.ground = g; l.lastX = pos[0]; l.lastZ = pos[2];
                            // The first sound waits 3..10 s, staggered by keep.
                            l.chirp = 3f + (float) (p.keep * 7);
                            build(l);
                            live.put(p.id, l);
                        }
                        // Marks the entry as still active so the pruning loop below keeps it.
                        seen.add(p.id);
                        double[] pos = path(p, a, l.ground);
                        if (Double.isNaN(pos[1])) {
                            // Spiders re-sample the ground at each rounded position, searching
                            // around the stored ground level, and fall back to it when nothing is
                            // found.
                            Integer gy = groundTop((int) Math.round(pos[0]), (int) Math.round(pos[2]), l.ground + 0.5);
                            pos[1] = (gy == null ? l.ground : gy) + 0.55; // spiders follow the ground
                        }
                        double vx = pos[0] - l.lastX, vz = pos[2] - l.lastZ;
                        // Heading changes only after a move of more than 0.001 blocks, so a still
                        // creature keeps its last yaw.
                        if (vx * vx + vz * vz > 1e-6) l.yaw = (float) Math.toDegrees(Math.atan2(vz, vx));
                        l.lastX = pos[0]; l.lastZ = pos[2];
                        pose(l, (float) pos[0] + 0.5f, (float) pos[1] + 0.5f, (float) pos[2] + 0.5f, (float) a);
                        // The countdown resets to 6 s for birds or 3 s for bees even when the
                        // sound is skipped, so one plays only when the creature is within 20
                        // blocks.
                        if (complex && sfx != null && (p.kind == Kind.BIRD || p.kind == Kind.BEE) && (l.chirp -= dt) <= 0) {
                            l.chirp = p.kind == Kind.BIRD ? 6f : 3f;
                            if (Math.hypot(pos[0] - camX, pos[2] - camZ) < 20)
                                sfx.play(p.kind == Kind.BIRD ? SfxSynth.Sfx.BIRD : SfxSynth.Sfx.BUZZ);
                        }
                    }
        // Removes creatures that expired, went sparse or lost their cell this frame.
        for (Iterator<Map.Entry<String, Live>> it = live.entrySet().iterator(); it.hasNext(); )
            if (!seen.contains(it.next().getKey())) it.remove();
    }

    // ---- simple model library (cached boxes) ----
    private Model box(String key, float w, float h, float d, int rgb, float alpha) {
        // The first call for a key fixes size, color and alpha; later calls with the same key
        // reuse that model, so each distinct shape needs its own key.
        return models.computeIfAbsent(key, k -> {
            // Unpacks 0xRRGGBB, e.g. 0xFF69B4 gives r 1.0, g 105/255, b 180/255.
            Material m = new Material(ColorAttribute.createDiffuse(new Color(((rgb >> 16) & 0xff) / 255f,
                    ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f, 1)));
            // Only translucent boxes get alpha blending.
            if (alpha < 1f) m.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, alpha));
            return new ModelBuilder().createBox(w, h, d, m, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
        });
    }

    private static final int[] BUTTERFLY_COLORS = {0xFF69B4, 0xFFD700, 0xFF8C00, 0x87CEEB, 0xADFF2F};

    /**
     * Part order is a contract with pose: body first, then the two wings or the fairy halo, then
     * the dragon head.
     */
    private void build(Live l) {
        switch (l.plan.kind) {
            case FAIRY:
                l.parts.add(new ModelInstance(box("fairy", .3f, .3f, .3f, 0xFF69B4, 1f)));
                l.parts.add(new ModelInstance(box("fairyglow", .6f, .6f, .6f, 0xFF69B4, 0.3f)));
                break;
            case BEE:
                l.parts.add(new ModelInstance(box("bee", .2f, .2f, .2f, 0xFFD700, 1f)));
                l.parts.add(new ModelInstance(box("beewing", .1f, .02f, .15f, 0xFFFFFF, 0.6f)));
                l.parts.add(new ModelInstance(box("beewing", .1f, .02f, .15f, 0xFFFFFF, 0.6f)));
                break;
            case BUTTERFLY: {
                // color is in [0,1), so the index is 0..4; e.g. 0.5*5 = 2.5 gives index 2.
                int c = BUTTERFLY_COLORS[(int) Math.floor(l.plan.color * BUTTERFLY_COLORS.length)];
                // The color goes into the key so each palette entry gets its own cached model.
                l.parts.add(new ModelInstance(box("bfly" + c, .15f, .04f, .08f, c, 1f)));
                l.parts.add(new ModelInstance(box("bflyw" + c, .15f, .02f, .2f, c, 0.7f)));
                l.parts.add(new ModelInstance(box("bflyw" + c, .15f, .02f, .2f, c, 0.7f)));
                break;
            }
            case BIRD:
                l.parts.add(new ModelInstance(box("bird", .4f, .2f, .3f, 0x8B4513, 1f)));
                l.parts.add(new ModelInstance(box("birdwing", .2f, .05f, .4f, 0x8B4513, 1f)));
                l.parts.add(new ModelInstance(box("birdwing", .2f, .05f, .4f, 0x8B4513, 1f)));
                break;
            case SPIDER:
                l.parts.add(new ModelInstance(box("spider", .22f, .1f, .22f, 0x333333, 1f)));
                break;
            case DRAGON:
                l.parts.add(new ModelInstance(box("dragon", 3f, .8f, 1.5f, 0x2F4F2F, 1f)));
                l.parts.add(new ModelInstance(box("dragonwing", 1.5f, .05f, 3f, 0x3A5F3A, 0.8f)));
                l.parts.add(new ModelInstance(box("dragonwing", 1.5f, .05f, 3f, 0x3A5F3A, 0.8f)));
                l.parts.add(new ModelInstance(box("dragonhead", .8f, .6f, .6f, 0x2F4F2F, 1f)));
                break;
            default:
                break;
        }
    }

    /** cheap procedural animation: rotate/translate the part transforms each frame */
    private void pose(Live l, float x, float y, float z, float age) {
        // Fairies and spiders keep zero rate and amplitude, so they never flap.
        float flap = 0, flapRate = 0, flapAmp = 0, wingY = 0, wingOff = 0;
        switch (l.plan.kind) {
            case BEE: flapRate = 60; flapAmp = 40; wingOff = .12f; wingY = .08f; break;
            case BUTTERFLY: flapRate = 12; flapAmp = 55; wingOff = .12f; break;
            case BIRD: flapRate = 10; flapAmp = 30; wingOff = .3f; break;
            case DRAGON: flapRate = 2.5f; flapAmp = 25; wingOff = 1.5f; wingY = .3f; break;
            default: break;
        }
        // Flap angle in degrees, e.g. a bee swings ±40° at 60 rad/s.
        flap = (float) Math.sin(age * flapRate) * flapAmp;
        for (int i = 0; i < l.parts.size(); i++) {
            ModelInstance m = l.parts.get(i);
            // Yaw is atan2(vz, vx) from +X toward +Z, and a positive libGDX Y rotation turns +X
            // toward -Z, so the negation aligns local +X with the heading.
            m.transform.setToTranslation(x, y, z).rotate(0, 1, 0, -l.yaw);
            if (l.plan.kind == Kind.FAIRY && i == 1) continue; // glow halo
            // Wings sit on either side along local Z and flap in opposite directions about local
            // X.
            if (i == 1 || i == 2) {
                boolean left = i == 1;
                m.transform.translate(0, wingY, left ? -wingOff : wingOff)
                        .rotate(1, 0, 0, left ? -flap : flap);
            } else if (i == 3 && l.plan.kind == Kind.DRAGON) {
                // Puts the head 1.8 blocks forward along the heading.
                m.transform.translate(1.8f, .3f, 0); // dragon head ahead
            }
        }
    }

    public void render(ModelBatch batch, Environment env) {
        for (Live l : live.values())
            for (ModelInstance m : l.parts) batch.render(m, env);
    }

    /**
     * Keeps the model cache, so re-enabling reuses the existing meshes.
     */
    private void clear() { live.clear(); }

    /**
     * Live entries hold only instances of cached models, so disposing the cache releases all mesh
     * memory.
     */
    @Override public void dispose() {
        live.clear();
        for (Model m : models.values()) m.dispose();
        models.clear();
    }
}
