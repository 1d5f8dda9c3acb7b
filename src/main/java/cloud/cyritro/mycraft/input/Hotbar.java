package cloud.cyritro.mycraft.input;

import cloud.cyritro.mycraft.ui.MobileUi;
import cloud.cyritro.mycraft.world.BlockType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** Nine-slot hotbar state (slots = block ids or null). */
public final class Hotbar {
    public static final int SLOTS = 9;

    /** Block ids the hotbar starts with. */
    private static final String[] DEFAULT = {
        "grass", "dirt", "stone", "wood", "sand", "bricks", "glass_clear", "wool_red", "lamp"
    };

    /**
     * Cloned so edits to this bar never write through to the shared DEFAULT array or to other
     * instances.
     */
    private final String[] slots = DEFAULT.clone();
    private int activeSlot = 0;
    /**
     * Element 0 of the web array, kept unparsed and echoed back by toWeb; JsonNull until loadWeb
     * sees a non-empty array.
     */
    private JsonElement webSlot0 = JsonNull.INSTANCE;

    /** Bumped on every mutation so the HUD can tell when the bar changed. */
    public int revision;

    /** Called whenever slot ids change. */
    public Runnable onChanged = () -> {};

    /**
     * Out-of-range slots are ignored. Only the active index moves, so onChanged is not fired;
     * revision still bumps.
     */
    public void selectSlot(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        activeSlot = slot;
        revision++;
    }

    public int activeSlot() {
        return activeSlot;
    }

    /** Block id in {@code slot}, or {@code null} when empty or out of range. */
    public String slotId(int i) {
        return i < 0 || i >= SLOTS ? null : slots[i];
    }

    public BlockType typeAt(int i) {
        String id = slotId(i);
        return id == null ? BlockType.AIR : BlockType.byId(id);
    }

    public BlockType currentType() {
        return typeAt(activeSlot);
    }

    /** Scroll-wheel semantics: {@code delta > 0} moves right, wrapping around. */
    public void cycle(int delta) {
        // floorMod keeps the result in 0..8 for negative sums: active 0 with delta -1 gives 8, and
        // active 8 with delta 2 gives 1.
        activeSlot = Math.floorMod(activeSlot + delta, SLOTS);
        revision++;
    }

    /** Place {@code id} (nullable → empty) into {@code slot}; fires {@link #onChanged}. */
    public void set(int slot, String id) {
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        // An empty string is stored as null, so isEmpty and targetSlot count it as empty.
        slots[slot] = (id == null || id.isEmpty()) ? null : id;
        revision++;
        onChanged.run();
    }

    /** Swap two slots. */
    public void swap(int a, int b) {
        if (a < 0 || b < 0 || a >= SLOTS || b >= SLOTS || a == b) {
            return;
        }
        String t = slots[a];
        slots[a] = slots[b];
        slots[b] = t;
        revision++;
        onChanged.run();
    }

    /** Empty every slot. */
    public void clearAll() {
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = null;
        }
        revision++;
        onChanged.run();
    }

    /**
     * The slot a newly picked item should land in: the first empty slot, falling back to the
     * active slot when the bar is full.
     */
    public int targetSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        // A full bar overwrites the active slot.
        return activeSlot;
    }

    /** Put {@code id} in {@link #targetSlot()} and make it active; returns the slot used. */
    public int add(String id) {
        // set fires onChanged before the slot is selected, so listeners still see the old active
        // slot.
        int i = targetSlot();
        set(i, id);
        selectSlot(i);
        return i;
    }

    /** Load hotbar presets {@code {"hotbar":[slot0, id|null × 9]}}. */
    public void loadWeb(JsonObject prefs) {
        if (prefs == null || !prefs.has("hotbar") || !prefs.get("hotbar").isJsonArray()) {
            return;
        }
        JsonArray a = prefs.getAsJsonArray("hotbar");
        // Slot i comes from array element i + 1. A short array leaves the remaining slots empty,
        // and extra elements are ignored.
        webSlot0 = a.size() > 0 ? a.get(0) : JsonNull.INSTANCE;
        for (int i = 0; i < SLOTS; i++) {
            JsonElement e = i + 1 < a.size() ? a.get(i + 1) : JsonNull.INSTANCE;
            // Non-primitive elements become empty slots, and a number primitive is kept as its
            // string form. No onChanged is fired here.
            slots[i] = (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty())
                    ? e.getAsString() : null;
        }
        revision++;
    }

    /** Round-trip the slot presets back to the shape {@code loadWeb} accepts. */
    public JsonArray toWeb() {
        JsonArray a = new JsonArray();
        // Always writes 10 elements, so loadWeb(toWeb()) restores the same slots.
        a.add(webSlot0 == null ? JsonNull.INSTANCE : webSlot0);
        for (String s : slots) {
            if (s == null) {
                a.add(JsonNull.INSTANCE);
            } else {
                a.add(s);
            }
        }
        return a;
    }

    public boolean isEmpty() {
        for (String s : slots) {
            if (s != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Geometry of the 9-slot HUD row in Y-up screen pixels, writing
     * {@code [leftX, bottomY, slotSize]} into {@code out}.
     */
    public static void hudBounds(int screenW, int screenH, int guiScalePercent, int[] out) {
        MobileUi.hotbarBounds(screenW, screenH, guiScalePercent, out);
    }
}
