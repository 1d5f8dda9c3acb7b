package cloud.cyritro.mycraft.entity;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.MarketTextures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote-player skins: fetch the equipped skin item of new remote players (and of all of them once a
 * minute) via {@code skins_for_players}, load its market texture (cached by item id), then apply it
 * as a textured humanoid body to the {@link RemotePlayer} matching the given player id. Rate-limited
 * so joins resolve quickly but batched.
 */
public final class Skins implements Disposable {
    private final ApiClient api;
    private final RemotePlayer.Pool pool;

    private final Map<Integer, Texture> textures = new HashMap<>(); // item id -> loaded skin texture
    private float sinceNew;
    private float sinceAll;
    private boolean busy;
    /** The local player's equipped skin item id (0 = none). */
    public int mine;

    public Skins(ApiClient api, RemotePlayer.Pool pool) {
        this.api = api;
        this.pool = pool;
    }

    /** Drive new-player + periodic re-check resolution. Call once per frame. */
    public void update(float dt) {
        sinceNew += dt;
        sinceAll += dt;
        // At most one request is in flight at a time; the timers keep running meanwhile.
        if (busy) return;
        // Once a minute every tracked player is re-queued, which picks up skin changes and retries
        // earlier failures.
        if (sinceAll > 60f) { sinceAll = 0; pool.needSkin.addAll(pool.players.keySet()); }
        // Requests are at least 0.15 s apart, so joins close together go out in one batch.
        if (pool.needSkin.isEmpty() || sinceNew < 0.15f) return;
        sinceNew = 0;
        // Ids are copied and cleared before sending, so ids queued during the request wait for the
        // next round.
        final List<Integer> ids = new ArrayList<>(pool.needSkin);
        pool.needSkin.clear();
        StringBuilder sb = new StringBuilder();
        for (int i : ids) { if (sb.length() > 0) sb.append(','); sb.append(i); }
        Map<String, String> q = new HashMap<>();
        q.put("player_ids", sb.toString());
        busy = true;
        // The result is handled on the render thread because it touches the pool and builds
        // models.
        api.cb("skins_for_players", q).whenComplete((r, e) -> Gdx.app.postRunnable(() -> {
            busy = false;
            // A failed request drops these ids until the next minute sweep.
            if (r == null) return;
            if (r.has("mine")) mine = r.get("mine").isJsonNull() ? 0 : r.get("mine").getAsInt();
            JsonObject skins = (r.has("skins") && r.get("skins").isJsonObject())
                    ? r.getAsJsonObject("skins") : new JsonObject();
            for (int id : ids) {
                JsonElement e2 = skins.get(Integer.toString(id));
                // A missing or non-primitive entry counts as 0 and reverts the player to the
                // ghost.
                int item = (e2 != null && e2.isJsonPrimitive()) ? e2.getAsInt() : 0;
                RemotePlayer rp = pool.players.get(id);
                // Either the player left meanwhile or it already wears this item.
                if (rp == null || rp.skinItem == item) continue;
                if (item == 0) rp.applySkin(null, 0);
                else apply(id, item);
            }
        }));
    }

    /** Load (or reuse) the skin for {@code item} and apply it to player {@code id}. */
    private void apply(int id, int item) {
        // Textures are cached per item id until dispose and shared by every player wearing that
        // item.
        Texture have = textures.get(item);
        if (have != null) {
            RemotePlayer rp = pool.players.get(id);
            if (rp != null) rp.applySkin(have, item);
            return;
        }
        // The fetch and decode happen off the render thread. The Texture is created in
        // postRunnable because it needs the GL context.
        MarketTextures.get(item).thenAccept(tex -> {
            JsonObject data = (tex != null && tex.has("data") && tex.get("data").isJsonObject())
                    ? tex.getAsJsonObject("data") : null;
            byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
            // With no decodable skin, the player keeps the current figure.
            if (png == null) return;
            Gdx.app.postRunnable(() -> {
                try {
                    // Check the cache again, because two players with the same item can both miss
                    // it before either load finishes.
                    Texture t = textures.get(item);
                    if (t == null) {
                        Pixmap pm = new Pixmap(png, 0, png.length);
                        t = new Texture(pm);
                        // Nearest filtering keeps skin pixels sharp when magnified.
                        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        pm.dispose();
                        textures.put(item, t);
                    }
                    RemotePlayer rp = pool.players.get(id);
                    if (rp != null) rp.applySkin(t, item);
                } catch (Exception e) {
                    // Bad PNG — leave the current figure.
                }
            });
        });
    }

    @Override
    public void dispose() {
        for (Texture t : textures.values()) t.dispose();
        textures.clear();
    }
}
