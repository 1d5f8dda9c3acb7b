/*
 * Keeps a process-wide map from effect id to an immutable pair of RGB colours plus a point size,
 * seeded with the default id in a static initializer. register replaces any spec already stored
 * under the same id. get returns the default spec for ids it does not know, and all exposes a
 * read-only view. The backing map is a plain HashMap with no synchronization.
 */
package cloud.cyritro.mycraft.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of named trail effect specs; unknown ids fall back to the default.
 */
public final class TrailEffectRegistry {
    public static final String DEFAULT = "aura_purple_blue";

    public static final class Spec {
        public final float r1, g1, b1, r2, g2, b2, pointSize;
        public Spec(float r1, float g1, float b1, float r2, float g2, float b2, float pointSize) {
            this.r1 = r1; this.g1 = g1; this.b1 = b1;
            this.r2 = r2; this.g2 = g2; this.b2 = b2;
            this.pointSize = pointSize;
        }
    }

    private static final Map<String, Spec> REGISTRY = new HashMap<>();

    static {
        // Registering DEFAULT here gives get's fallback an entry. Because register only adds or
        // replaces entries, get never returns null.
        register("aura_purple_blue", 0.60f, 0.40f, 1.00f, 0.40f, 0.60f, 1.00f, 5f);
    }

    private TrailEffectRegistry() {}

    public static void register(String id, float r1, float g1, float b1, float r2, float g2, float b2, float pointSize) {
        REGISTRY.put(id, new Spec(r1, g1, b1, r2, g2, b2, pointSize));
    }

    public static Spec get(String id) {
        Spec s = REGISTRY.get(id);
        return s != null ? s : REGISTRY.get(DEFAULT);
    }

    public static Map<String, Spec> all() {
        // This is a view, not a snapshot, so it reflects any later register calls.
        return Collections.unmodifiableMap(REGISTRY);
    }
}
