/*
 * Caches chunk JSON payloads with their checksums in a concurrent map keyed by "cx,cz" strings,
 * each stamped with the time it was stored. Reads through get, and through has and getChecksum
 * which call it, drop an entry once it is older than the TTL. evictStale sweeps expired entries in
 * bulk and, when the cache is still over its size cap, drops the oldest batch. invalidateAdjacent
 * forgets the chunk holding a changed block and any neighbour sharing the edge it sits on.
 */
package cloud.cyritro.mycraft.world;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TTL cache for chunk data payloads, keyed by "{cx},{cz}".
 */
public final class ChunkDataCache {

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final long CHUNK_CACHE_TTL = 5 * 60 * 1000L;
    public static final int CHUNK_CACHE_MAX = 100;
    public static final int CHUNK_CACHE_TRIM = 20;

    public static final class Entry {
        public final JsonObject data;
        public final String checksum;
        public final long timestamp;

        Entry(JsonObject data, String checksum, long timestamp) {
            this.data = data;
            this.checksum = checksum;
            this.timestamp = timestamp;
        }
    }

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    public static String key(int cx, int cz) {
        return cx + "," + cz;
    }

    public void put(int cx, int cz, JsonObject data, String checksum) {
        cache.put(key(cx, cz), new Entry(data, checksum, System.currentTimeMillis()));
    }

    public Entry get(int cx, int cz) {
        String k = key(cx, cz);
        Entry e = cache.get(k);
        if (e == null) {
            return null;
        }
        // The test is strictly greater, so an entry exactly TTL ms old still counts as fresh; an
        // expired entry is removed here as a side effect of reading.
        if (System.currentTimeMillis() - e.timestamp > CHUNK_CACHE_TTL) {
            cache.remove(k);
            return null;
        }
        return e;
    }

    public boolean has(int cx, int cz) {
        return get(cx, cz) != null;
    }

    public String getChecksum(int cx, int cz) {
        Entry e = get(cx, cz);
        return e != null ? e.checksum : null;
    }

    /**
     * Checks the raw map without the TTL test, so an expired entry that has not yet been evicted
     * still reports true.
     */
    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    public void forget(int cx, int cz) {
        cache.remove(key(cx, cz));
    }

    public void evictStale(long now) {
        cache.entrySet().removeIf(e -> now - e.getValue().timestamp > CHUNK_CACHE_TTL);
        // Only one batch of at most CHUNK_CACHE_TRIM is removed per call: with 130 live entries,
        // the 20 oldest go and 110 remain.
        if (cache.size() > CHUNK_CACHE_MAX) {
            List<Map.Entry<String, Entry>> entries = new ArrayList<>(cache.entrySet());
            entries.sort((a, b) -> Long.compare(a.getValue().timestamp, b.getValue().timestamp));
            int trim = Math.min(CHUNK_CACHE_TRIM, entries.size());
            for (int i = 0; i < trim; i++) {
                cache.remove(entries.get(i).getKey());
            }
        }
    }

    /** Invalidate chunk + edge neighbours when a block at world (wx,wy,wz) changes. */
    public void invalidateAdjacent(int wx, int wy, int wz) {
        int cs = 16;
        // floorDiv and floorMod handle negative coordinates: wx = -1 gives cx = -1 and lx = 15, so
        // the +X neighbour at cx 0 is also forgotten.
        int cx = Math.floorDiv(wx, cs);
        int cz = Math.floorDiv(wz, cs);
        forget(cx, cz);
        int lx = Math.floorMod(wx, cs);
        int lz = Math.floorMod(wz, cs);
        if (lx == 0) {
            forget(cx - 1, cz);
        }
        if (lx == cs - 1) {
            forget(cx + 1, cz);
        }
        if (lz == 0) {
            forget(cx, cz - 1);
        }
        if (lz == cs - 1) {
            forget(cx, cz + 1);
        }
    }

    public int size() {
        return cache.size();
    }

    public void clear() {
        cache.clear();
    }
}
