/*
 * Mirrors other players from server snapshots as 3D figures. Pool.update(JsonArray, int) reads a
 * snapshot's players array and creates a RemotePlayer for each unseen id. For each entry it writes
 * the target, online flag and yaw, queues new ids in needSkin, raises join and chat events, and
 * drops ids missing from the snapshot. Each frame Pool.update(float) rebuilds every figure's
 * transform, and render and renderNametags draw the figures and names within a horizontal distance
 * of the camera. applySkin swaps a figure between the blue ghost and a textured humanoid cut from
 * a skin sheet, disposing the model it replaces.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.WebCoords;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Another logged-in player, rendered as a translucent ghost figure (head, body, arms, legs). */
public final class RemotePlayer {
    public final int id;
    public final String username;
    /**
     * setTarget and update both copy target into position, so the figure jumps to each reported
     * location without interpolation.
     */
    public final Vector3 position = new Vector3();
    public final Vector3 target = new Vector3();
    public boolean online;
    /** Facing direction from the server's `yaw`, in degrees. */
    public float yawDeg;

    /**
     * Owned by this player: applySkin replaces it and disposes the previous model, and dispose
     * frees the current one.
     */
    private Model model;
    private ModelInstance instance;
    /** Item id of the skin currently applied to this figure (0 = default ghost). */
    public int skinItem;

    public RemotePlayer(int id, String username) {
        this.id = id;
        this.username = username;

        // Six untextured boxes, each centred on its node translation. The head spans y 0.5 to 0.9
        // and the body -0.1 to 0.5. The arms sit 0.3 either side of centre, and the legs span -0.8
        // to -0.2. applySkin rebuilds the same geometry when reverting to the ghost.
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        // Diffuse alpha 0.7 together with source-alpha blending at opacity 0.7 makes the figure
        // see-through.
        Material ghost = new Material(
                ColorAttribute.createDiffuse(0.529f, 0.808f, 0.922f, 0.7f),
                new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.7f));
        long attrs = Usage.Position | Usage.Normal;
        addBox(mb, ghost, attrs, 0f, 0.7f, 0f, 0.4f, 0.4f, 0.4f); // head
        addBox(mb, ghost, attrs, 0f, 0.2f, 0f, 0.4f, 0.6f, 0.2f); // body
        addBox(mb, ghost, attrs, -0.3f, 0.2f, 0f, 0.2f, 0.6f, 0.2f); // left arm
        addBox(mb, ghost, attrs, 0.3f, 0.2f, 0f, 0.2f, 0.6f, 0.2f); // right arm
        addBox(mb, ghost, attrs, -0.1f, -0.5f, 0f, 0.2f, 0.6f, 0.2f); // left leg
        addBox(mb, ghost, attrs, 0.1f, -0.5f, 0f, 0.2f, 0.6f, 0.2f); // right leg
        model = mb.end();
        instance = new ModelInstance(model);
    }

    /**
     * Apply a player-skin texture as a textured humanoid figure. Legacy 64x32 skins have no separate
     * regions for the -X arm and leg, so those reuse the other limbs' regions. Passing {@code null}
     * reverts to the ghost.
     */
    public void applySkin(Texture skin, int itemId) {
        if (skin == null) {
            // Already a ghost: return without rebuilding, so repeated null calls allocate nothing.
            if (skinItem == 0) return;
            // Revert to the plain blue ghost figure.
            skinItem = 0;
            Model old = model;
            ModelBuilder mb = new ModelBuilder();
            mb.begin();
            Material ghost = new Material(
                    ColorAttribute.createDiffuse(0.529f, 0.808f, 0.922f, 0.7f),
                    new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 0.7f));
            long attrs = Usage.Position | Usage.Normal;
            addBox(mb, ghost, attrs, 0f, 0.7f, 0f, 0.4f, 0.4f, 0.4f); // head
            addBox(mb, ghost, attrs, 0f, 0.2f, 0f, 0.4f, 0.6f, 0.2f); // body
            addBox(mb, ghost, attrs, -0.3f, 0.2f, 0f, 0.2f, 0.6f, 0.2f); // left arm
            addBox(mb, ghost, attrs, 0.3f, 0.2f, 0f, 0.2f, 0.6f, 0.2f); // right arm
            addBox(mb, ghost, attrs, -0.1f, -0.5f, 0f, 0.2f, 0.6f, 0.2f); // left leg
            addBox(mb, ghost, attrs, 0.1f, -0.5f, 0f, 0.2f, 0.6f, 0.2f); // right leg
            model = mb.end();
            instance = new ModelInstance(model);
            // The old model is disposed only after instance points at the new one.
            old.dispose();
            return;
        }
        // Sheets exactly 32 pixels tall use the legacy layout; any other height is read with the
        // layout that has separate -X limb regions at row 48.
        final boolean legacy = skin.getHeight() == 32;
        final float tw = skin.getWidth();
        final float th = skin.getHeight();
        // An alpha test at 0.1 drops near-transparent skin pixels, so empty areas of the sheet are
        // not drawn.
        Material mat = new Material(TextureAttribute.createDiffuse(skin),
                new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f),
                FloatAttribute.createAlphaTest(0.1f));
        long attrs = Usage.Position | Usage.Normal | Usage.TextureCoordinates;
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        // Head.
        skinBox(mb, mat, attrs, 0f, 0.7f, 0.4f, 0.4f, 0.4f, 0, 0, 8, 8, 8, tw, th);
        // Body.
        skinBox(mb, mat, attrs, 0f, 0.2f, 0.4f, 0.6f, 0.2f, 16, 16, 8, 12, 4, tw, th);
        // Arms.
        skinBox(mb, mat, attrs, -0.3f, 0.2f, 0.2f, 0.6f, 0.2f, legacy ? 40 : 32, legacy ? 16 : 48, 4, 12, 4, tw, th);
        // The +X arm always reads (40, 16); the -X arm above reads the same region on legacy
        // sheets and (32, 48) otherwise.
        skinBox(mb, mat, attrs, 0.3f, 0.2f, 0.2f, 0.6f, 0.2f, 40, 16, 4, 12, 4, tw, th);
        // Legs.
        skinBox(mb, mat, attrs, -0.1f, -0.5f, 0.2f, 0.6f, 0.2f, legacy ? 0 : 16, legacy ? 16 : 48, 4, 12, 4, tw, th);
        // The +X leg always reads (0, 16); the -X leg above reads the same region on legacy sheets
        // and (16, 48) otherwise.
        skinBox(mb, mat, attrs, 0.1f, -0.5f, 0.2f, 0.6f, 0.2f, 0, 16, 4, 12, 4, tw, th);
        // The new model is finished before the swap and the old one is disposed last, so instance
        // never references a freed model.
        Model old = model;
        model = mb.end();
        instance = new ModelInstance(model);
        // Skins compares against this value to skip reapplying an unchanged skin.
        skinItem = itemId;
        old.dispose();
    }

    /**
     * One textured box of size (bw, bh, bd): six faces, each mapped to its region of the skin sheet
     * laid out from (u, v) with a pixel size of w x h x d.
     */
    private static void skinBox(ModelBuilder mb, Material mat, long attrs, float originX, float originY,
                                float bw, float bh, float bd, int u, int v, int w, int h, int d,
                                float tw, float th) {
        // Each box gets its own node, offset in x and y only; z stays 0.
        Node node = mb.node();
        node.translation.set(originX, originY, 0f);
        // Primitive type 4 is the GL_TRIANGLES value, the same one addBox passes by name.
        MeshPartBuilder part = mb.part("s", 4, attrs, mat);

        float hw = bw / 2f;
        float hh = bh / 2f;
        float hd = bd / 2f;
        // Faces follow a box unwrap: top at (u+d, v), bottom at (u+d+w, v), and a row at v+d
        // holding +X, -Z, -X and +Z side by side. For the head (u=v=0, w=h=d=8) that puts +X at
        // (0, 8), -Z at (8, 8), -X at (16, 8) and +Z at (24, 8), each 8x8. Each call passes four
        // corners and the outward normal.
        face(part, u, v + d, d, h, tw, th, hw, -hh, hd, hw, -hh, -hd, hw, hh, -hd, hw, hh, hd, 1f, 0f, 0f);
        face(part, u + d + w, v + d, d, h, tw, th, -hw, -hh, -hd, -hw, -hh, hd, -hw, hh, hd, -hw, hh, -hd, -1f, 0f, 0f);
        face(part, u + d, v, w, d, tw, th, hw, hh, -hd, -hw, hh, -hd, -hw, hh, hd, hw, hh, hd, 0f, 1f, 0f);
        face(part, u + d + w, v, w, d, tw, th, hw, -hh, hd, -hw, -hh, hd, -hw, -hh, -hd, hw, -hh, -hd, 0f, -1f, 0f);
        face(part, u + 2 * d + w, v + d, w, h, tw, th, -hw, -hh, hd, hw, -hh, hd, hw, hh, hd, -hw, hh, hd, 0f, 0f, 1f);
        // -Z takes the front region at (u+d, v+d), so the figure's textured front faces -Z in
        // model space.
        face(part, u + d, v + d, w, h, tw, th, hw, -hh, -hd, -hw, -hh, -hd, -hw, hh, -hd, hw, hh, -hd, 0f, 0f, -1f);
    }

    /** One quad textured with the skin pixel rectangle (px, py, pw, ph), converted to UVs. */
    private static void face(MeshPartBuilder part, int px, int py, int pw, int ph, float tw, float th,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz) {
        // Pixel edges divided by sheet size give UVs: on a 64x64 sheet the rectangle (8, 8, 8, 8)
        // maps to u and v from 0.125 to 0.25. The range applies to the rect call that follows.
        part.setUVRange(px / tw, py / th, (px + pw) / tw, (py + ph) / th);
        part.rect(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx, ny, nz);
    }

    /**
     * Adds a box of size w x h x d centred on its own node at (x, y, z).
     */
    private static void addBox(ModelBuilder mb, Material mat, long attrs,
                               float x, float y, float z, float w, float h, float d) {
        Node n = mb.node();
        n.translation.set(x, y, z);
        mb.part("p", GL20.GL_TRIANGLES, attrs, mat).box(w, h, d);
    }

    /**
     * Snaps position as well as target, so a new player first appears at its reported spot rather
     * than at the origin.
     */
    public void setTarget(float x, float y, float z, boolean online, float yawDeg) {
        target.set(x, y, z);
        position.set(target);
        this.online = online;
        this.yawDeg = yawDeg;
    }

    /**
     * Rebuilds the transform from scratch each frame: reset, move to position, then turn yawDeg
     * degrees about Y. Because the rotation is applied after the translation, the figure turns in
     * place rather than around the world origin.
     */
    public void update(float dt) {
        position.set(target);
        instance.transform.idt();
        instance.transform.setTranslation(position);
        // Face the server-reported yaw.
        instance.transform.rotate(Vector3.Y, yawDeg);
    }

    /**
     * @param maxDistBlocks  caps how far, horizontally, remote players are drawn.
     */
    public void render(ModelBatch batch, Environment env, PerspectiveCamera cam, float maxDistBlocks) {
        // Figures beyond maxDistBlocks horizontally are skipped before any draw call.
        if (!PlayerVisibility.withinHorizontalDistance(cam, position, maxDistBlocks)) {
            return;
        }
        batch.render(instance, env);
    }

    public void dispose() {
        model.dispose();
    }

    /**
     * Owns the set of remote players and their per-tick view logic, along with join/leave/chat/speech
     * detection and the last-seen-chat map.
     */
    public static final class Pool implements Disposable {
        /**
         * Keyed by server player id; update never inserts the local player's id.
         */
        public final Map<Integer, RemotePlayer> players = new HashMap<>();

        /**
         * Routes chat / join / leave / speech side-effects back to the caller. May be null; methods
         * guard with null checks.
         */
        public Events events;

        /** Per-player last-seen chat message; only fire {@link Events#onChat} / {@link Events#onSpeech} on change. */
        private final Map<Integer, String> lastMessages = new HashMap<>();

        /** Ids needing a skin lookup (set by update, consumed by Skins). */
        public final Set<Integer> needSkin = new HashSet<>();

        public interface Events {
            void onChat(String username, String message);
            void onSpeech(int playerId, String message);
            void onJoin(String username);
            void onLeave(String username);
        }

        /** Apply a `players` array from a state snapshot, skipping the local player by id. */
        public void update(JsonArray arr, int selfId) {
            // Ids present in this snapshot; any mapped id not collected here is treated as having
            // left.
            Set<Integer> seen = new HashSet<>();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                JsonObject p = el.getAsJsonObject();
                int id = p.get("id").getAsInt();
                // The local player is skipped before being marked seen, so it is neither created
                // nor removed.
                if (id == selfId) continue;
                seen.add(id);
                // A missing or null username falls back to Player. The name is stored only when
                // the figure is first created, so a later rename does not reach an existing
                // figure's username field.
                String username = (p.has("username") && !p.get("username").isJsonNull())
                        ? p.get("username").getAsString() : "Player";
                boolean isNew = !players.containsKey(id);
                RemotePlayer rp = players.computeIfAbsent(id, k -> new RemotePlayer(k, username));
                float x = WebCoords.in(p.get("x").getAsFloat());
                float y = WebCoords.in(p.get("y").getAsFloat());
                float z = WebCoords.in(p.get("z").getAsFloat());
                // An absent or null is_online counts as online. Otherwise only the strings 1 or
                // true (any case) mean online, so 0, false or yes give offline.
                boolean online = true;
                if (p.has("is_online") && !p.get("is_online").isJsonNull()) {
                    String io = p.get("is_online").getAsString();
                    online = "1".equals(io) || "true".equalsIgnoreCase(io);
                }
                // A missing yaw leaves the figure at 0 degrees; a server value of π/2 becomes 90.
                float yawDeg = 0f;
                if (p.has("yaw") && !p.get("yaw").isJsonNull()) {
                    // Server yaw is radians; convert to degrees.
                    yawDeg = p.get("yaw").getAsFloat() * MathUtils.radDeg;
                }
                rp.setTarget(x, y, z, online, yawDeg);
                // New ids are queued for Skins, which takes and clears the whole set on its next
                // lookup.
                if (isNew) needSkin.add(id);
                if (isNew && events != null) events.onJoin(username);
                if (p.has("last_message") && !p.get("last_message").isJsonNull()) {
                    String lm = p.get("last_message").getAsString();
                    // Events fire only when the text differs from the last one stored for this id,
                    // so a message repeated across snapshots is reported once. Empty strings are
                    // ignored and leave the stored text unchanged.
                    if (lm != null && !lm.isEmpty() && !lm.equals(lastMessages.get(id))) {
                        lastMessages.put(id, lm);
                        if (events != null) {
                            events.onChat(username, lm);
                            events.onSpeech(id, lm);
                        }
                    }
                }
            }
            // Removing through the iterator lets players leave during the traversal. Each leaving
            // player gets onLeave, loses its stored message and has its model disposed, so a
            // returning player's message is reported again. An empty array removes everyone.
            Iterator<Map.Entry<Integer, RemotePlayer>> it = players.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, RemotePlayer> e = it.next();
                if (!seen.contains(e.getKey())) {
                    if (events != null) events.onLeave(e.getValue().username);
                    lastMessages.remove(e.getKey());
                    e.getValue().dispose();
                    it.remove();
                }
            }
        }

        public void update(float dt) {
            for (RemotePlayer rp : players.values()) rp.update(dt);
        }

        public void render(ModelBatch batch, Environment env, PerspectiveCamera cam, float maxDistBlocks) {
            for (RemotePlayer rp : players.values()) rp.render(batch, env, cam, maxDistBlocks);
        }

        public void renderNametags(SpriteBatch sb, BitmapFont font, PerspectiveCamera cam, float maxDistBlocks) {
            for (RemotePlayer rp : players.values()) {
                if (!PlayerVisibility.withinHorizontalDistance(cam, rp.position, maxDistBlocks)) {
                    continue;
                }
                // Names are anchored 1.6 above the figure's position.
                Vector3 worldPos = new Vector3(rp.position.x, rp.position.y + 1.6f, rp.position.z);
                // Points outside the view frustum are skipped.
                if (!cam.frustum.pointInFrustum(worldPos)) continue;
                Vector3 sp = cam.project(worldPos.cpy());
                // project returns window coordinates with depth in z; points whose depth falls
                // outside 0 to 1 are not drawn.
                if (!(sp.z >= 0 && sp.z <= 1)) continue;
                font.setColor(Color.WHITE);
                // The text starts 30 pixels left of the projected point.
                font.draw(sb, rp.username, sp.x - 30, sp.y);
            }
        }

        @Override
        public void dispose() {
            // Frees every figure's model, then clears players and the stored messages.
            for (RemotePlayer rp : players.values()) rp.dispose();
            players.clear();
            lastMessages.clear();
        }
    }
}
