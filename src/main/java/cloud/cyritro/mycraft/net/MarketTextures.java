package cloud.cyritro.mycraft.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Batches marketplace texture fetches through the "textures" callback (at most 40 ids per call)
 * and caches the full payloads client-wide.
 */
public final class MarketTextures {

    /**
     * Volatile, so a client set on one thread is seen by the timer thread that runs flush.
     */
    private static volatile ApiClient api;
    private static final Map<Integer, JsonObject> cache = new ConcurrentHashMap<>();
    /**
     * A plain HashMap. Every access, together with scheduled, happens under synchronized(pending).
     */
    private static final Map<Integer, CompletableFuture<JsonObject>> pending = new HashMap<>();
    /**
     * A daemon thread, so a pending batch does not keep the JVM alive.
     */
    private static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "market-textures");
                t.setDaemon(true);
                return t;
            });
    private static boolean scheduled;

    private MarketTextures() {}

    /** Wire the API client once; until then every fetch resolves null. */
    public static void init(ApiClient client) { api = client; }

    /** The cached (full) texture payload for an id, if a fetch already returned it. */
    public static JsonObject cached(int id) { return cache.get(id); }

    /** Pre-seed the cache with an item that already carries its data object. */
    public static void put(JsonObject item) {
        if (item == null || !item.has("id") || !item.has("data")
                || !item.get("data").isJsonObject()) return;
        // Overwrites any existing entry for the id.
        cache.put(item.get("id").getAsInt(), item);
    }

    /** Resolve one texture id; the returned future completes with the payload, or null on
     *  failure. Concurrent requests for the same id share one fetch. */
    public static CompletableFuture<JsonObject> get(int id) {
        // The cache is checked before taking the lock, so a hit never waits on it.
        JsonObject hit = cache.get(id);
        if (hit != null) return CompletableFuture.completedFuture(hit);
        synchronized (pending) {
            CompletableFuture<JsonObject> f = pending.get(id);
            if (f != null) return f;
            f = new CompletableFuture<>();
            pending.put(id, f);
            if (!scheduled) {
                scheduled = true;
                // Ids requested within this 40 ms window join one batch. Later ids queue the next
                // flush.
                timer.schedule(MarketTextures::flush, 40, TimeUnit.MILLISECONDS);
            }
            return f;
        }
    }

    private static void flush() {
        Map<Integer, CompletableFuture<JsonObject>> batch;
        synchronized (pending) {
            // Snapshot and clear under the lock. Requests arriving during the network calls start
            // a new batch instead of joining this one.
            batch = new HashMap<>(pending);
            pending.clear();
            scheduled = false;
        }
        if (batch.isEmpty()) return;
        if (api == null) {
            // With no client, every waiting future gets null and nothing is cached, so later gets
            // try again.
            batch.values().forEach(f -> f.complete(null));
            return;
        }
        List<Integer> ids = new ArrayList<>(batch.keySet());
        // For example, 95 ids are sent as 40, 40 and 15, and the requests run concurrently.
        for (int i = 0; i < ids.size(); i += 40) { // at most 40 ids per request
            List<Integer> part = ids.subList(i, Math.min(ids.size(), i + 40));
            StringBuilder sb = new StringBuilder();
            for (Integer id : part) {
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            }
            String q = sb.toString();
            Map<String, String> params = new HashMap<>();
            params.put("ids", q);
            api.cb("textures", params).whenComplete((o, t) -> {
                // An error or malformed reply completes every id in the part with null. Nothing is
                // cached for those ids, so later gets refetch them.
                JsonObject map = (o != null && o.has("textures") && o.get("textures").isJsonObject())
                    ? o.getAsJsonObject("textures") : new JsonObject();
                for (Integer id : part) {
                    JsonElement e = map.get(Integer.toString(id));
                    JsonObject tex = (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
                    if (tex != null) cache.put(id, tex);
                    // Each future in the batch is completed exactly once, by the request covering
                    // its id.
                    batch.get(id).complete(tex);
                }
            });
        }
    }

    /** Decode a base64 data: URL to bytes; null on anything malformed. */
    public static byte[] decodeDataUrl(String url) {
        if (url == null) return null;
        int comma = url.indexOf(',');
        // Needs the "data:" prefix and a comma. Everything after the first comma is decoded after
        // trimming.
        if (!url.startsWith("data:") || comma < 0) return null;
        try {
            return Base64.getDecoder().decode(url.substring(comma + 1).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Field accessors for texture payloads. */
    public static String str(JsonObject o, String k) {
        return (o != null && o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsString() : null;
    }

    public static boolean flag(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) return false;
        // True for JSON true, the string "true", or any primitive whose text is "1", including the
        // number 1.
        try { return o.get(k).getAsBoolean() || "1".equals(o.get(k).getAsString()); }
        catch (Exception e) { return false; }
    }
}
