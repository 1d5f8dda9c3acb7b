/*
 * Turns a JSON list of NPC definitions into RemotePlayer actors held in a dedicated pool, moving
 * and turning them each frame from server time and the player's position. load rebuilds everything
 * only when the list's text changes. update recomputes every target and records the closest NPC
 * within 4.5 blocks, which nearName and talk then act on. Skins are fetched asynchronously, turned
 * into textures on the render thread, and cached by item id until dispose.
 */
package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.MarketTextures;
import cloud.cyritro.mycraft.net.WebCoords;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RealmNpcs implements Disposable {
    public final RemotePlayer.Pool pool = new RemotePlayer.Pool();
    private static final class Npc {
        JsonObject data; RemotePlayer rp; float homeX, homeZ, y; int line;
    }
    private final List<Npc> npcs = new ArrayList<>();
    private final Map<Integer, Texture> skins = new HashMap<>();
    /**
     * A null list maps to the empty signature, so loading null while nothing is loaded returns at
     * once.
     */
    private String signature = "";
    private Npc near;

    public void load(JsonArray list) {
        String sig = list == null ? "" : list.toString();
        if (sig.equals(signature)) return;
        signature = sig; clear();
        if (list == null) return;
        int i = 0;
        for (JsonElement e : list) {
            if (!e.isJsonObject()) continue;
            JsonObject n = e.getAsJsonObject();
            Npc r = new Npc(); r.data = n;
            String name = n.has("name") && !n.get("name").isJsonNull() ? n.get("name").getAsString() : "NPC";
            // Actor ids count down from -1000 by position among the object entries.
            r.rp = new RemotePlayer(-1000 - i, "[NPC] " + name);
            // Coordinates go through WebCoords.in; the 0.9 offset is added to y before conversion.
            r.homeX = WebCoords.in(num(n,"x")); r.homeZ = WebCoords.in(num(n,"z")); r.y = WebCoords.in(num(n,"y") + 0.9f);
            r.rp.setTarget(r.homeX, r.y, r.homeZ, true, (float)Math.toDegrees(num(n,"yaw")));
            pool.players.put(r.rp.id, r.rp);
            int skin = n.has("skin_item_id") && !n.get("skin_item_id").isJsonNull() ? n.get("skin_item_id").getAsInt() : 0;
            if (skin > 0) loadSkin(r.rp, skin);
            npcs.add(r); i++;
        }
    }
    /**
     * Missing, null or unreadable fields all read as 0.
     */
    private static float num(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : 0; }catch(Exception e){return 0;} }
    private void loadSkin(RemotePlayer rp, int item) {
        Texture have = skins.get(item); if (have != null) { rp.applySkin(have, item); return; }
        // The fetch completes outside the frame loop, so texture creation is posted to the render
        // thread with postRunnable.
        MarketTextures.get(item).thenAccept(tex -> {
            JsonObject data = tex != null && tex.has("data") && tex.get("data").isJsonObject() ? tex.getAsJsonObject("data") : null;
            byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
            if (png == null) return;
            Gdx.app.postRunnable(() -> {
                try {
                    // The cache is checked again because two fetches for the same item can both
                    // reach this point.
                    Texture t = skins.get(item);
                    if (t == null) { Pixmap pm = new Pixmap(png, 0, png.length); t = new Texture(pm); t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest); pm.dispose(); skins.put(item, t); }
                    // The skin applies only if the actor is still pooled, i.e. a later load or
                    // clear has not replaced it.
                    if (pool.players.containsValue(rp)) rp.applySkin(t, item);
                } catch (Exception ignored) {}
            });
        });
    }

    public void update(long serverTimeMs, Vector3 player) {
        // nearD starts at 4.5, so only NPCs within 4.5 blocks in 3D can become near.
        double t = serverTimeMs / 1000.0; near = null; double nearD = 4.5;
        for (int i = 0; i < npcs.size(); i++) {
            Npc r = npcs.get(i);
            String b = r.data.has("behavior") && !r.data.get("behavior").isJsonNull() ? r.data.get("behavior").getAsString() : "idle";
            // Behaviours other than wander keep the previous target and yaw.
            float x = r.rp.target.x, z = r.rp.target.z, yaw = r.rp.yawDeg;
            if ("wander".equals(b)) {
                // Wander traces a closed curve within 3 blocks of home, with phases offset by list
                // index so NPCs do not move in step.
                x = r.homeX + (float)(Math.sin(t * 0.21 + i * 1.7) * 3.0);
                z = r.homeZ + (float)(Math.cos(t * 0.17 + i * 2.3) * 3.0);
                // The arguments are the negated velocity of the curve above, matching the
                // atan2(-dx, -dz) convention below, so the NPC faces its direction of travel.
                yaw = (float)Math.toDegrees(Math.atan2(-Math.cos(t * 0.21 + i * 1.7) * 0.63, Math.sin(t * 0.17 + i * 2.3) * 0.51));
            }
            double dx = player.x - x, dz = player.z - z, dy = player.y - r.y - 0.7;
            double dd = Math.sqrt(dx*dx + dz*dz + dy*dy);
            // look, guard and merchant NPCs always face the player; idle ones face the player only
            // within 8 blocks.
            if ("look".equals(b) || "guard".equals(b) || "merchant".equals(b) || ("idle".equals(b) && dd < 8))
                yaw = (float)Math.toDegrees(Math.atan2(-dx, -dz));
            if (dd < nearD) { near = r; nearD = dd; }
            r.rp.setTarget(x, r.y, z, true, yaw);
        }
        pool.update(0f);
    }
    public String nearName() { return near == null ? null : (near.data.has("name") && !near.data.get("name").isJsonNull() ? near.data.get("name").getAsString() : "NPC"); }
    public Object[] talk() {
        if (near == null) return null;
        JsonArray lines = near.data.has("dialog") && near.data.get("dialog").isJsonArray() ? near.data.getAsJsonArray("dialog") : new JsonArray();
        // Dialog cycles by a per-NPC counter, e.g. with 3 lines the 4th talk returns the first
        // again. An empty dialog returns a null line without advancing.
        String line = lines.size() > 0 ? lines.get(near.line++ % lines.size()).getAsString() : null;
        int id = near.data.has("id") && !near.data.get("id").isJsonNull() ? near.data.get("id").getAsInt() : 0;
        return new Object[]{id, line, near.rp.id};
    }
    /**
     * Actors are disposed, but skins stay cached for the next load.
     */
    public void clear() { for (Npc n : npcs) n.rp.dispose(); npcs.clear(); pool.players.clear(); near = null; }
    @Override public void dispose() { clear(); for (Texture t : skins.values()) t.dispose(); skins.clear(); }
}
