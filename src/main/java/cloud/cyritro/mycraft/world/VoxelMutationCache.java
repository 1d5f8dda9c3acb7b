package cloud.cyritro.mycraft.world;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks voxel cells the player has dug or placed. Server chunk payloads must
 * not be replayed over those cells.
 */
public final class VoxelMutationCache {
    /** recentlyCleared entries expire after this long. */
    public static final long RECENTLY_CLEARED_TTL_MS = 3000;

    // key → epoch-ms timestamp of the most recent mutation to that cell.
    private final Map<String, Long> mutations = new ConcurrentHashMap<>();
    // Cells cleared recently → epoch-ms timestamp of the clear.
    private final Map<String, Long> recentlyCleared = new ConcurrentHashMap<>();

    /**
     * The key is "wx,wy,wz". hasMutationsInChunk parses the first and last fields back out, so the
     * format must stay in step.
     */
    public static String key(int wx, int wy, int wz) {
        return wx + "," + wy + "," + wz;
    }

    /** Call after the local player digs or places — key the cell `wx,wy,wz`. */
    public void markMutated(int wx, int wy, int wz) {
        // Wall-clock epoch ms. An entry stays until clearMutation or clear, because nothing
        // expires it.
        mutations.put(key(wx, wy, wz), System.currentTimeMillis());
    }

    /** Call on dig — same as markMutated, and also records the cell as recently cleared. */
    public void markCleared(int wx, int wy, int wz) {
        markMutated(wx, wy, wz);
        recentlyCleared.put(key(wx, wy, wz), System.currentTimeMillis());
    }

    public boolean isRecentlyCleared(int wx, int wy, int wz) {
        // Purging drops every expired entry, not just this cell's.
        purgeRecentlyCleared();
        Long ts = recentlyCleared.get(key(wx, wy, wz));
        if (ts == null) return false;
        // Strictly older than 3000 ms counts as expired, so exactly 3000 ms is still recent.
        if (System.currentTimeMillis() - ts > RECENTLY_CLEARED_TTL_MS) {
            recentlyCleared.remove(key(wx, wy, wz));
            return false;
        }
        return true;
    }

    /**
     * Returns true when this cell has a local edit, so the server response is
     * not taken for it.
     */
    public boolean shouldPreserveFromServer(int wx, int wy, int wz, long requestStartedAt) {
        String k = key(wx, wy, wz);
        Long ts = mutations.get(k);
        if (ts == null) return false;
        // Any recorded edit wins, regardless of when the request was started.
        return true;
    }

    /**
     * True if any locally-mutated cell lies in the x,z footprint of the given
     * chunk (the y coordinate is irrelevant).
     */
    public boolean hasMutationsInChunk(int cx, int cz) {
        // For cx=-1 this gives x from -16 to -1. The test is inclusive on both ends.
        int minX = cx * 16;
        int maxX = minX + 16 - 1;
        int minZ = cz * 16;
        int maxZ = minZ + 16 - 1;
        // A linear scan over every recorded mutation, stopping at the first match.
        for (String k : mutations.keySet()) {
            int c1 = k.indexOf(',');
            int c2 = k.indexOf(',', c1 + 1);
            if (c1 >= 0 && c2 >= 0) {
                try {
                    int wx = Integer.parseInt(k.substring(0, c1));
                    int wz = Integer.parseInt(k.substring(c2 + 1));
                    if (wx < minX || wx > maxX || wz < minZ || wz > maxZ) continue;
                    return true;
                } catch (NumberFormatException e) {}
            }
        }
        return false;
    }

    public void clearMutation(int wx, int wy, int wz) {
        // Removes the cell from both maps, so a later server response is accepted for it again.
        mutations.remove(key(wx, wy, wz));
        recentlyCleared.remove(key(wx, wy, wz));
    }

    public void purgeRecentlyCleared() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = recentlyCleared.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue() > RECENTLY_CLEARED_TTL_MS) it.remove();
        }
    }

    public void clear() {
        mutations.clear();
        recentlyCleared.clear();
    }
}
