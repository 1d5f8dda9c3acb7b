package cloud.cyritro.mycraft.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prefab definitions loaded from JSON, together with the land price and the
 * slot types shown in the Build dock.
 */
public final class Prefabs {

    public static final String PREFIX = "prefab_";

    /** One prefab block: a voxel cell together with the block id and facing index. */
    public static final class Cell {
        public final int x, y, z;
        public final String type;
        /**
         * Facing is 0..3 after rotation.
         */
        public final int facing; // -1 when the cell has no facing

        Cell(int x, int y, int z, String type, int facing) {
            this.x = x; this.y = y; this.z = z; this.type = type; this.facing = facing;
        }
    }

    /** A prefab definition. */
    public static final class Prefab {
        public final String id, name, category, description, icon;
        public final int w, h, d;
        public final long price;
        public final List<Cell> blocks;

        Prefab(String id, String name, String category, String description, String icon,
                int w, int h, int d, long price, List<Cell> blocks) {
            this.id = id; this.name = name; this.category = category; this.description = description;
            this.icon = icon; this.w = w; this.h = h; this.d = d; this.price = price; this.blocks = blocks;
        }

        /** Footprint extent along X after {@code rot} quarter-turns. */
        public int width(int rot) { return (rot & 1) == 0 ? w : d; }
        /** Footprint extent along Z after {@code rot} quarter-turns. */
        public int depth(int rot) { return (rot & 1) == 0 ? d : w; }

        /**
         * Cells rotated by {@code rot} quarter-turns, with facing remapped.
         */
        public List<Cell> cells(int rot) {
            // Normalises any rot into 0..3, e.g. -1 becomes 3.
            rot = Math.floorMod(rot, 4);
            List<Cell> out = new ArrayList<>(blocks.size());
            for (Cell c : blocks) {
                int x = c.x, z = c.z, rx, rz;
                switch (rot) {
                    // Example: w=3, d=2 and cell (x=2, z=0) at rot 1 gives (rx=1, rz=2). That lies
                    // inside width(1)=2 by depth(1)=3.
                    case 1 -> { rx = d - 1 - z; rz = x; }
                    case 2 -> { rx = w - 1 - x; rz = d - 1 - z; }
                    case 3 -> { rx = z; rz = w - 1 - x; }
                    default -> { rx = x; rz = z; }
                }
                // Facing turns with the cell and is taken mod 4. A negative facing stays -1.
                out.add(new Cell(rx, c.y, rz, c.type, c.facing < 0 ? -1 : Math.floorMod(c.facing + rot, 4)));
            }
            return out;
        }
    }

    /**
     * Insertion order follows the JSON, which fixes the order of all() and itemIds(). Guarded by
     * the class lock.
     */
    private static final Map<String, Prefab> ALL = new LinkedHashMap<>();

    /** Land parcel price (default until {@link #load} sees {@code land_price}). */
    public static volatile long landPrice = 250;
    /** Slot types that belong in the Build dock (from {@link #load}). */
    public static volatile List<String> buildTypes = Collections.emptyList();
    public static volatile boolean loaded;

    private Prefabs() {}

    public static synchronized void load(JsonObject o) {
        if (o == null || !o.has("prefabs")) return;
        // Cleared only once a prefabs array is present. A malformed entry throws out of load,
        // leaving ALL partly filled and loaded unchanged.
        ALL.clear();
        for (JsonElement e : o.getAsJsonArray("prefabs")) {
            JsonObject p = e.getAsJsonObject();
            JsonArray sz = p.getAsJsonArray("size");
            List<Cell> cells = new ArrayList<>();
            for (JsonElement be : p.getAsJsonArray("blocks")) {
                JsonArray b = be.getAsJsonArray();
                int facing = -1;
                // A block row is [x, y, z, type], with an optional fifth object holding facing.
                if (b.size() > 4 && b.get(4).isJsonObject() && b.get(4).getAsJsonObject().has("facing")) {
                    facing = b.get(4).getAsJsonObject().get("facing").getAsInt();
                }
                cells.add(new Cell(b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt(),
                    b.get(3).getAsString(), facing));
            }
            String id = p.get("id").getAsString();
            ALL.put(id, new Prefab(id, p.get("name").getAsString(), p.get("category").getAsString(),
                p.get("description").getAsString(), p.get("icon").getAsString(),
                sz.get(0).getAsInt(), sz.get(1).getAsInt(), sz.get(2).getAsInt(),
                p.get("price").getAsLong(), cells));
        }
        // land_price and types keep their previous values when the key is absent.
        if (o.has("land_price")) landPrice = o.get("land_price").getAsLong();
        if (o.has("types")) {
            List<String> t = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("types")) t.add(e.getAsString());
            // The finished list is published in one volatile write, so readers never see it half
            // filled.
            buildTypes = t;
        }
        loaded = true;
    }

    public static boolean isPrefab(String itemId) {
        return itemId != null && itemId.startsWith(PREFIX);
    }

    /** Look up by id or item id (accepts raw id, with or without the {@code prefab_} prefix). */
    public static synchronized Prefab get(String idOrItem) {
        if (idOrItem == null) return null;
        // The prefix is stripped once. "prefab_prefab_x" looks up "prefab_x".
        return ALL.get(idOrItem.startsWith(PREFIX) ? idOrItem.substring(PREFIX.length()) : idOrItem);
    }

    public static synchronized List<Prefab> all() {
        return new ArrayList<>(ALL.values());
    }

    public static synchronized List<String> itemIds() {
        List<String> out = new ArrayList<>();
        for (String id : ALL.keySet()) out.add(PREFIX + id);
        return out;
    }

    /** Block shown as a prefab's icon; STONE_BRICKS when the prefab is unknown. */
    public static BlockType iconType(String itemId) {
        Prefab p = get(itemId);
        return p == null ? BlockType.STONE_BRICKS : BlockType.byId(p.icon);
    }
}
