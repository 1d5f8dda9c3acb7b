package cloud.cyritro.mycraft.net;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Periodic server sync driven from the game loop: heartbeat, position, player list, time-sync,
 * global chat, and the nearby chunk-update check that re-fetches chunks whose server-side
 * checksum changed. Results are marshalled onto the GL thread via postRunnable.
 */
public final class ChunkSync {

    /**
     * Receives the players array only when the response has success true and "players" is an
     * array. Failed polls call nothing.
     */
    public interface OnlinePlayersCallback {
        void update(JsonArray players); // GL thread
    }

    /** Global-chat sink: message author → text (marshalled onto the GL thread). */
    public interface GlobalChatCallback {
        void onMessage(String username, String message);
    }

    /**
     * Intervals in ms. Each task fires once at least this long has passed since its last run. The
     * last-run fields start at 0, so every task fires on the first update call.
     */
    public static final long HEARTBEAT_MS = 15000L;
    public static final long POSITION_UPDATE_MS = 1000L;
    public static final long PLAYERS_UPDATE_MS = 1000L;
    public static final long TIME_SYNC_MS = 180000L;
    public static final long CHUNK_SYNC_MS = 2000L;
    public static final long GLOBAL_CHAT_MS = 2000L;

    private final ApiClient api;
    private final GameSettings settings;
    private final World world;

    private long lastHeartbeat, lastPosition, lastPlayers, lastTimeSync, lastChunkSync, lastGlobalChat;
    /** Highest server chat id already delivered — sent so we only fetch new lines. */
    private long lastGlobalChatId = 0L;
    /** Invoked on the GL thread for each new global-chat message. */
    public GlobalChatCallback globalChatCb;
    /** Invoked on the GL thread with the heartbeat's cb.music object. */
    public Consumer<JsonObject> onMusic;

    /**
     * chunkKey → last seen content version (checksum), so we can ask the server
     * "which of these changed?" with the versions we actually have.
     */
    public final ConcurrentHashMap<String, String> chunkChecksums = new ConcurrentHashMap<>();

    /** chunkKey → wall-clock ms when its entry was stored (drives TTL eviction). */
    public final ConcurrentHashMap<String, Long> chunkSeen = new ConcurrentHashMap<>();

    /** Evict cached checksums older than this (5 min). */
    public static final long CHUNK_CACHE_TTL = 5L * 60L * 1000L;
    /** Above this many entries, evict the oldest CHUNK_CACHE_TRIM. */
    public static final int CHUNK_CACHE_MAX = 100;
    public static final int CHUNK_CACHE_TRIM = 20;

    /** After this many checksum retries, place the block anyway. */
    public static final int MAX_PLACE_RETRIES = 2;

    public ChunkSync(ApiClient api, GameSettings settings, World world) {
        this.api = api;
        this.settings = settings;
        this.world = world;
    }

    /**
     * The last-run stamp is set before the request goes out. A slow or failed request is therefore
     * not retried until its next interval.
     */
    public void update(double playerX, double playerY, double playerZ, OnlinePlayersCallback playersCb) {
        long now = System.currentTimeMillis();

        if (now - lastHeartbeat >= HEARTBEAT_MS) {
            lastHeartbeat = now;
            // Music is handed over only when "cb.music" is an object and onMusic is set. The
            // lambda reads onMusic again when it runs on the GL thread.
            api.heartbeat().whenComplete((o, t) -> {
                // Hand the heartbeat's music object to the app.
                if (t == null && o != null && o.has("cb") && o.get("cb").isJsonObject()
                        && o.getAsJsonObject("cb").has("music") && o.getAsJsonObject("cb").get("music").isJsonObject()
                        && onMusic != null) {
                    JsonObject mu = o.getAsJsonObject("cb").getAsJsonObject("music");
                    Gdx.app.postRunnable(() -> onMusic.accept(mu));
                }
                // Connection lost: re-authenticate on the GL thread.
                if (t == null && o != null && o.has("success") && !o.get("success").getAsBoolean()) {
                    api.session().connected = false;
                    Gdx.app.postRunnable(() -> api.authExisting());
                }
            });
        }
        if (now - lastPosition >= POSITION_UPDATE_MS) {
            lastPosition = now;
            api.updatePosition(playerX, playerY, playerZ);
        }
        // Without a callback the poll is skipped and lastPlayers is not advanced, so the first
        // call that passes one polls at once.
        if (now - lastPlayers >= PLAYERS_UPDATE_MS && playersCb != null) {
            lastPlayers = now;
            api.getPlayers().whenComplete((o, t) -> {
                if (t != null || o == null || !o.has("success") || !o.get("success").getAsBoolean()
                        || !o.has("players") || !o.get("players").isJsonArray()) return;
                JsonArray arr = o.get("players").getAsJsonArray();
                Gdx.app.postRunnable(() -> playersCb.update(arr));
            });
        }
        if (now - lastTimeSync >= TIME_SYNC_MS) {
            lastTimeSync = now;
            api.getServerTime(now);
        }
        if (now - lastChunkSync >= CHUNK_SYNC_MS) {
            lastChunkSync = now;
            checkNearbyChunkUpdates(playerX, playerZ);
        }
        if (globalChatCb != null && now - lastGlobalChat >= GLOBAL_CHAT_MS) {
            lastGlobalChat = now;
            pollGlobalChat();
        }
        // Eviction runs on every update call, not on an interval.
        evictStaleCache(now);
    }

    /**
     * Poll the server for global-chat messages newer than the last seen id and hand each to the
     * globalChatCb on the GL thread.
     */
    private void pollGlobalChat() {
        api.getGlobalChat(lastGlobalChatId).whenComplete((o, t) -> {
            if (t != null || o == null || !o.has("success") || !o.get("success").getAsBoolean()) return;
            if (!o.has("messages") || !o.get("messages").isJsonArray()) return;
            JsonArray msgs = o.get("messages").getAsJsonArray();
            // The cursor advances only on the GL thread. A poll sent before an earlier batch is
            // applied can return the same lines again, and the mid check drops them.
            Gdx.app.postRunnable(() -> {
                for (JsonElement el : msgs) {
                    if (!el.isJsonObject()) continue;
                    JsonObject m = el.getAsJsonObject();
                    // A missing or null id reads as 0. That is never above the cursor, which
                    // starts at 0, so such messages are skipped.
                    long mid = (m.has("id") && !m.get("id").isJsonNull()) ? m.get("id").getAsLong() : 0L;
                    if (mid <= lastGlobalChatId) continue;
                    // The cursor advances before the empty-text check, so blank messages are still
                    // consumed.
                    lastGlobalChatId = Math.max(lastGlobalChatId, mid);
                    String user = (m.has("username") && !m.get("username").isJsonNull()) ? m.get("username").getAsString() : "Player";
                    String msg = (m.has("message") && !m.get("message").isJsonNull()) ? m.get("message").getAsString() : "";
                    if (msg.isEmpty()) continue;
                    if (globalChatCb != null) globalChatCb.onMessage(user, msg);
                }
            });
        });
    }

    /** Request the server time right away and restart the time-sync interval. */
    public void primeServerTime() {
        long t = System.currentTimeMillis();
        lastTimeSync = t;
        api.getServerTime(t);
    }

    /** Post the nearby known chunks; the server returns those whose content changed since our versions. */
    private void checkNearbyChunkUpdates(double px, double pz) {
        // Floor keeps negative positions in the right chunk. For example, x = -0.5 gives chunk -1,
        // where a plain cast would give 0.
        int cx = (int) Math.floor(px / 16.0), cz = (int) Math.floor(pz / 16.0);
        // A syncDistance of 0 or less is raised to 1, so the square is at least 3x3. For sd = 2 it
        // is 5x5 = 25 chunks.
        int sd = Math.max(1, settings.syncDistance);
        Set<String> requested = new HashSet<>();
        JsonArray chunkArr = new JsonArray();
        JsonObject versions = new JsonObject();
        for (int dx = -sd; dx <= sd; dx++) {
            for (int dz = -sd; dz <= sd; dz++) {
                int x = cx + dx, z = cz + dz;
                String key = x + "," + z;
                // Only chunks the world already knows.
                if (!world.isChunkKnown(x, z)) continue;
                JsonObject one = new JsonObject();
                one.addProperty("x", x);
                one.addProperty("z", z);
                chunkArr.add(one);
                String v = chunkChecksums.get(key);
                // Chunks with no stored checksum are still listed, just without a version entry.
                if (v != null) versions.addProperty(key, v);
                requested.add(key);
            }
        }
        // No request is sent when none of the chunks in range are known.
        if (requested.isEmpty()) return;
        api.checkChunkUpdates(chunkArr.toString(), versions.toString()).whenComplete((o, t) -> {
            if (t != null || o == null || !o.has("success") || !o.get("success").getAsBoolean()) return;
            if (!o.has("updated_chunks") || !o.get("updated_chunks").isJsonArray()) return;
            JsonArray updated = o.get("updated_chunks").getAsJsonArray();
            Gdx.app.postRunnable(() -> {
                int i = 0;
                for (JsonElement el : updated) {
                    if (!el.isJsonObject()) continue;
                    JsonObject u = el.getAsJsonObject();
                    final int x1 = u.get("x").getAsInt(), z1 = u.get("z").getAsInt();
                    // Re-fetch with the server-side flush, staggered 50 ms apart.
                    int delay = (i++) * 50;
                    Timer.schedule(new Timer.Task() {
                        @Override
                        public void run() {
                            world.requestChunk(x1, z1, true);
                        }
                    }, delay / 1000f);
                }
            });
        });
    }

    /** Remember a chunk's checksum as its version. */
    public void rememberChecksum(int cx, int cz, String checksum) {
        // A null checksum leaves any existing entry and timestamp in place.
        if (checksum == null) return;
        String key = cx + "," + cz;
        chunkChecksums.put(key, checksum);
        chunkSeen.put(key, System.currentTimeMillis());
    }

    /** Forget a chunk's cached version so it re-syncs. */
    public void forgetChunk(int cx, int cz) {
        String key = cx + "," + cz;
        chunkChecksums.remove(key);
        chunkSeen.remove(key);
    }

    /** Within the soft cap, evict entries older than the TTL; above it, evict the oldest entries. */
    private void evictStaleCache(long now) {
        // The size is taken from chunkChecksums. Both maps gain and lose the same keys together,
        // so either would do.
        if (chunkChecksums.size() <= CHUNK_CACHE_MAX) {
            // Under the cap: prune entries past the TTL.
            for (Map.Entry<String, Long> e : new HashMap<>(chunkSeen).entrySet()) {
                if (now - e.getValue() > CHUNK_CACHE_TTL) {
                    chunkChecksums.remove(e.getKey());
                    chunkSeen.remove(e.getKey());
                }
            }
            return;
        }
        // Soft cap exceeded — evict the oldest entries.
        chunkSeen.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .limit(CHUNK_CACHE_TRIM)
                .forEach(e -> {
                    chunkChecksums.remove(e.getKey());
                    chunkSeen.remove(e.getKey());
                });
    }

    /** Reset all caches. */
    public void clear() {
        chunkChecksums.clear();
        chunkSeen.clear();
    }
}
