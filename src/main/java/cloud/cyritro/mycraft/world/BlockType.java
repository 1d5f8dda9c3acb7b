/*
 * Defines every block kind of the world as an enum constant, each carrying a string id, a fixed
 * shape, a render bucket and an emissive flag, plus derived answers such as collision,
 * leaf-likeness and light range and intensity. A static initializer builds a concurrent id-to-type
 * map from the built-in constants, while the trailing custom slots stay out of it until register
 * rekeys them with a runtime id. byId resolves ids through that map, then through CustomBlocks for
 * "cb_" ids, then through wool and glass prefix fallbacks, ending at AIR; byOrdinal resolves
 * ordinals through the cached values array.
 */
package cloud.cyritro.mycraft.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Block vocabulary: each type has a string id, a shape, a visual bucket and
 * whether it emits light. Types can also be looked up by ordinal.
 */
public enum BlockType {
    /**
     * Ordinals follow declaration order and are what byOrdinal and FIRST_CUSTOM work from, so
     * inserting or reordering constants shifts every later ordinal; AIR sits at ordinal 0 and is
     * also the result of every failed lookup.
     */
    AIR("air", Shape.NONE, Visual.AIR, false),
    GRASS("grass", Shape.CUBE, Visual.OPAQUE, false),
    DIRT("dirt", Shape.CUBE, Visual.OPAQUE, false),
    STONE("stone", Shape.CUBE, Visual.OPAQUE, false),
    STONE_BRICKS("stone_bricks", Shape.CUBE, Visual.OPAQUE, false),
    STONE_SLAB("stone_slab", Shape.SLAB, Visual.OPAQUE, false),
    STONE_HALF_SLAB("stone_half_slab", Shape.HALF_SLAB, Visual.OPAQUE, false),
    WOOD("wood", Shape.CUBE, Visual.OPAQUE, false),
    SAND("sand", Shape.CUBE, Visual.OPAQUE, false),
    SAND_BRICKS("sand_bricks", Shape.CUBE, Visual.OPAQUE, false),
    BRICKS("bricks", Shape.CUBE, Visual.OPAQUE, false),
    BRICK_SLAB("brick_slab", Shape.SLAB, Visual.OPAQUE, false),
    BRICK_HALF_SLAB("brick_half_slab", Shape.HALF_SLAB, Visual.OPAQUE, false),
    SNOW("snow", Shape.CUBE, Visual.OPAQUE, false),
    HEDGE("hedge", Shape.CUBE, Visual.CUTOUT, false),
    LEAVES("leaves", Shape.CUBE, Visual.OPAQUE, false),
    FLOWER_RED("flower_red", Shape.FLOWER, Visual.CUTOUT, false), // non-solid
    FLOWER_YELLOW("flower_yellow", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_BLUE("flower_blue", Shape.FLOWER, Visual.CUTOUT, false),
    WATER("water", Shape.CUBE, Visual.TRANSPARENT, false),
    /**
     * Reached by byId for any unknown id starting with "glass_", e.g. "glass_teal" misses the map
     * and lands here.
     */
    GLASS("glass", Shape.CUBE, Visual.TRANSPARENT, false), // fallback for unknown glass_ ids
    GLASS_CLEAR("glass_clear", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_RED("glass_red", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BLUE("glass_blue", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_GREEN("glass_green", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_YELLOW("glass_yellow", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_PURPLE("glass_purple", Shape.CUBE, Visual.TRANSPARENT, false),
    /**
     * Reached by byId for any unknown id starting with "wool_", e.g. "wool_teal" misses the map
     * and lands here.
     */
    WOOL("wool", Shape.CUBE, Visual.OPAQUE, false), // fallback for unknown wool_ ids
    WOOL_RED("wool_red", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_ORANGE("wool_orange", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_YELLOW("wool_yellow", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIME("wool_lime", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_GREEN("wool_green", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_CYAN("wool_cyan", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIGHTBLUE("wool_lightblue", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BLUE("wool_blue", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_PURPLE("wool_purple", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_MAGENTA("wool_magenta", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_PINK("wool_pink", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BROWN("wool_brown", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_GRAY("wool_gray", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_LIGHTGRAY("wool_lightgray", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_BLACK("wool_black", Shape.CUBE, Visual.OPAQUE, false),
    WOOL_WHITE("wool_white", Shape.CUBE, Visual.OPAQUE, false),
    DOOR_TOP("door_top", Shape.CUBE, Visual.CUTOUT, false),
    DOOR_BOTTOM("door_bottom", Shape.CUBE, Visual.CUTOUT, false),
    /**
     * Its shape is CUBE, so isSolidForCollision needs an explicit check by identity to make it
     * walk-through.
     */
    PORTAL("portal", Shape.CUBE, Visual.ADDITIVE, false), // non-solid
    PORTAL_FRAME("portal_frame", Shape.CUBE, Visual.OPAQUE, false),
    GLOWROCK("glowrock", Shape.CUBE, Visual.OPAQUE, true), // emissive
    LAMP("lamp", Shape.CUBE, Visual.OPAQUE, true),        // emissive
    BRIGHT_LIGHT("bright_light", Shape.CUBE, Visual.OPAQUE, true), // emissive, longest light range
    TORCH("torch", Shape.TORCH, Visual.CUTOUT, true),     // free-standing torch, emissive
    TARDIS("tardis", Shape.TARDIS, Visual.OPAQUE, false),
    FLOWER_PINK("flower_pink", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_WHITE("flower_white", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_ORANGE("flower_orange", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_PURPLE("flower_purple", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_TULIP("flower_tulip", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_DAISY("flower_daisy", Shape.FLOWER, Visual.CUTOUT, false),
    FLOWER_SUNFLOWER("flower_sunflower", Shape.FLOWER, Visual.CUTOUT, false),
    STAIRS_STONE("stairs_stone", Shape.STAIRS, Visual.OPAQUE, false),
    STAIRS_BRICK("stairs_brick", Shape.STAIRS, Visual.OPAQUE, false),
    STAIRS_WOOD("stairs_wood", Shape.STAIRS, Visual.OPAQUE, false),
    GLASS_WHITE("glass_white", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIGHT_GRAY("glass_light_gray", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_GRAY("glass_gray", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BLACK("glass_black", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_ORANGE("glass_orange", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIME("glass_lime", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_CYAN("glass_cyan", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_LIGHT_BLUE("glass_light_blue", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_MAGENTA("glass_magenta", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_PINK("glass_pink", Shape.CUBE, Visual.TRANSPARENT, false),
    GLASS_BROWN("glass_brown", Shape.CUBE, Visual.TRANSPARENT, false),
    // Cube-shaped emissive torch, separate from the free-standing TORCH.
    TORCH_BLOCK("torch_block", Shape.CUBE, Visual.OPAQUE, true),
    /**
     * SIGN, NOTE_BLOCK and BOOKCASE are ordinals 75 to 77, and the group after them runs from 78
     * to 83, so CUSTOM_0 lands at ordinal 84.
     */
    SIGN("sign", Shape.SIGN, Visual.OPAQUE, false),
    NOTE_BLOCK("note_block", Shape.CUBE, Visual.OPAQUE, false),
    BOOKCASE("bookcase", Shape.CUBE, Visual.OPAQUE, false),
    // --- Redstone components ---
    REDSTONE_DUST("redstone_dust", Shape.DUST, Visual.CUTOUT, false),
    REDSTONE_TORCH("redstone_torch", Shape.TORCH, Visual.CUTOUT, true), // emissive
    REDSTONE_LAMP("redstone_lamp", Shape.CUBE, Visual.OPAQUE, false),
    LEVER("lever", Shape.LEVER, Visual.OPAQUE, false),
    BUTTON_STONE("button_stone", Shape.BUTTON, Visual.OPAQUE, false),
    REPEATER("repeater", Shape.REPEATER, Visual.OPAQUE, false),

    // --- Custom block slots; their real ids are assigned at runtime via register ---
    CUSTOM_0("custom_0", Shape.CUBE, Visual.OPAQUE, false),
    /**
     * The 96 slots CUSTOM_0 to CUSTOM_95 take ordinals 84 to 179, so VALUES holds 180 entries; all
     * are CUBE-shaped because shape is final, while visual, emissive and id can be changed later.
     */
    CUSTOM_1("custom_1", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_2("custom_2", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_3("custom_3", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_4("custom_4", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_5("custom_5", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_6("custom_6", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_7("custom_7", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_8("custom_8", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_9("custom_9", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_10("custom_10", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_11("custom_11", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_12("custom_12", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_13("custom_13", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_14("custom_14", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_15("custom_15", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_16("custom_16", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_17("custom_17", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_18("custom_18", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_19("custom_19", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_20("custom_20", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_21("custom_21", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_22("custom_22", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_23("custom_23", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_24("custom_24", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_25("custom_25", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_26("custom_26", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_27("custom_27", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_28("custom_28", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_29("custom_29", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_30("custom_30", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_31("custom_31", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_32("custom_32", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_33("custom_33", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_34("custom_34", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_35("custom_35", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_36("custom_36", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_37("custom_37", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_38("custom_38", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_39("custom_39", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_40("custom_40", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_41("custom_41", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_42("custom_42", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_43("custom_43", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_44("custom_44", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_45("custom_45", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_46("custom_46", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_47("custom_47", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_48("custom_48", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_49("custom_49", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_50("custom_50", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_51("custom_51", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_52("custom_52", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_53("custom_53", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_54("custom_54", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_55("custom_55", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_56("custom_56", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_57("custom_57", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_58("custom_58", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_59("custom_59", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_60("custom_60", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_61("custom_61", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_62("custom_62", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_63("custom_63", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_64("custom_64", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_65("custom_65", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_66("custom_66", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_67("custom_67", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_68("custom_68", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_69("custom_69", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_70("custom_70", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_71("custom_71", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_72("custom_72", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_73("custom_73", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_74("custom_74", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_75("custom_75", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_76("custom_76", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_77("custom_77", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_78("custom_78", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_79("custom_79", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_80("custom_80", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_81("custom_81", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_82("custom_82", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_83("custom_83", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_84("custom_84", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_85("custom_85", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_86("custom_86", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_87("custom_87", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_88("custom_88", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_89("custom_89", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_90("custom_90", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_91("custom_91", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_92("custom_92", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_93("custom_93", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_94("custom_94", Shape.CUBE, Visual.OPAQUE, false),
    CUSTOM_95("custom_95", Shape.CUBE, Visual.OPAQUE, false),
    ;

    /**
     * Shape decides collision in isSolidForCollision and feeds isFlower and isLeafLike; SLAB,
     * HALF_SLAB, STAIRS and CUBE all count as solid there.
     */
    public enum Shape {
        NONE, CUBE, SLAB, HALF_SLAB, TORCH, TARDIS, FLOWER, STAIRS,
        SIGN, DUST, LEVER, BUTTON, REPEATER
    }
    /**
     * Render bucket only; nothing in this enum reads it, so it does not affect collision or
     * lighting.
     */
    public enum Visual { AIR, OPAQUE, CUTOUT, TRANSPARENT, ADDITIVE }

    /**
     * Content id, the key of the id lookup. Non-final so that
     * {@link #register} can rekey a type at runtime.
     */
    public String id;
    /**
     * Final, unlike the other three fields, so a custom slot keeps CUBE whatever it is registered
     * as.
     */
    public final Shape shape;
    /** Visual bucket (render category). Mutable. */
    public Visual visual;
    /**
     * Mutable flag; lightRange and lightIntensity consult it only for custom slots, since the
     * built-in light sources are matched by identity.
     */
    public boolean emissive;

    /** Cached values() array. */
    public static final BlockType[] VALUES = values();
    /** Ordinal of the first custom block slot. */
    public static final int FIRST_CUSTOM = CUSTOM_0.ordinal();

    // Lookup of types by id.
    private static final Map<String, BlockType> BY_ID =
            new ConcurrentHashMap<>();
    static {
        // Runs after all constants and the fields above exist, since static initializers run in
        // text order; moving this block above BY_ID or VALUES would hit a null reference.
        for (BlockType t : VALUES) {
            // Placeholder ids like "custom_7" are never mapped, so byId("custom_7") falls through
            // to AIR until register gives the slot a real id.
            if (t.isCustom()) continue; // custom slots are not registered under their placeholder id
            BY_ID.put(t.id, t);
        }
    }

    /** Custom block slot (ordinal at or after CUSTOM_0). */
    public boolean isCustom() { return ordinal() >= CUSTOM_0.ordinal(); }
    /** Custom item number taken from a "cb_<n>" id, 0 if not a custom slot with such an id. */
    public int customItemId() {
        // Only a custom slot whose id was rekeyed to "cb_<n>" gives a number, e.g. id "cb_12"
        // yields 12; built-in types and slots still holding "custom_N" give 0.
        return (isCustom() && id.startsWith("cb_")) ? Integer.parseInt(id.substring(3)) : 0;
    }
    /** True for flower-shaped blocks. */
    public boolean isFlower() { return shape == Shape.FLOWER; }

    /**
     * Rekeys a type under a new id in the id lookup, dropping its old id.
     */
    static void register(BlockType t, String newId) {
        // The two-argument remove drops the old key only while it still maps to t, so a key that
        // some other type has since taken over stays in place.
        if (t.id != null) BY_ID.remove(t.id, t);
        t.id = newId;
        // put replaces any earlier holder of newId, so that type drops out of lookup even though
        // its own id field still holds the same string.
        BY_ID.put(newId, t);
    }

    /**
     * Runs once per constant while the enum initializes, before the static block fills BY_ID.
     */
    BlockType(String id, Shape shape, Visual visual, boolean emissive) {
        this.id = id;
        this.shape = shape;
        this.visual = visual;
        this.emissive = emissive;
    }

    /** Whether the block stops movement. */
    public boolean isSolidForCollision() {
        // Chooses by shape first, so any type with a walk-through shape is non-solid no matter its
        // visual bucket; WATER is CUBE and therefore counts as solid here.
        switch (shape) {
            case NONE: case TORCH: case FLOWER: case SIGN:
            case DUST: case LEVER: case BUTTON: case REPEATER:
                return false; // walk-through shapes
            // Covers CUBE, SLAB, HALF_SLAB, STAIRS and TARDIS shapes; AIR already returns false
            // above through its NONE shape, and PORTAL is the one CUBE type excluded by identity.
            default: return this != AIR && this != PORTAL; // portal is non-solid
        }
    }

    /**
     * LEAVES and HEDGE match by identity, flowers and torches by shape, so REDSTONE_TORCH counts
     * here through its TORCH shape, while custom slots never match because they are CUBE.
     */
    public boolean isLeafLike() { return this == LEAVES || this == HEDGE || shape == Shape.FLOWER || shape == Shape.TORCH; }
    /**
     * Both halves of a door count, so callers need not tell top from bottom to detect a door.
     */
    public boolean isDoor()     { return this == DOOR_TOP || this == DOOR_BOTTOM; }

    /**
     * Light reach of a light-emitting block; 0 = not a light source.
     */
    public float lightRange() {
        // Built-in light sources are matched by identity; any other built-in type returns 0 even
        // if its emissive flag is later set.
        switch (this) {
            case GLOWROCK:     return 64f;
            case LAMP:         return 96f;
            case BRIGHT_LIGHT: return 128f;
            case TORCH:        return 48f;
            case TORCH_BLOCK:  return 48f;  // same reach as the free-standing torch
            case REDSTONE_TORCH: return 64f;
            // Custom slots get one shared reach of 56 only while emissive is true, e.g. a custom
            // slot marked emissive gives 56 and an unmarked one gives 0.
            default:           return isCustom() && emissive ? 56f : 0f;
        }
    }

    /**
     * Light intensity of a light-emitting block; 0 = not a light source.
     */
    public float lightIntensity() {
        // Intensities pair with lightRange case by case, e.g. BRIGHT_LIGHT gives reach 128 with
        // intensity 4.5, and TORCH_BLOCK keeps TORCH's reach of 48 at a lower intensity of 1.5.
        switch (this) {
            case GLOWROCK:     return 2.1f;
            case LAMP:         return 3.0f;
            case BRIGHT_LIGHT: return 4.5f;
            case TORCH:        return 2.0f;
            case TORCH_BLOCK:  return 1.5f;
            case REDSTONE_TORCH: return 1.5f;
            // The same custom-slot rule as lightRange: emissive custom slots give 2.0, all other
            // unlisted types give 0.
            default:           return isCustom() && emissive ? 2.0f : 0f;
        }
    }

    /**
     * Resolution order is null check, map hit, "cb_" number, wool prefix, glass prefix, then AIR,
     * so a registered id always wins over the prefix fallbacks.
     */
    public static BlockType byId(String id) {
        // A null id gives AIR instead of reaching the map, which would reject a null key.
        if (id == null) return AIR;
        BlockType t = BY_ID.get(id);
        if (t != null) return t;
        // Unregistered "cb_<n>" ids resolve through CustomBlocks.
        if (id.startsWith("cb_")) {
            // Reached only when the "cb_" id is not in the map; the parsed number goes to
            // CustomBlocks.typeFor and its answer is returned as is, e.g. "cb_5" unregistered asks
            // typeFor(5).
            try { return CustomBlocks.typeFor(Integer.parseInt(id.substring(3))); }
            catch (NumberFormatException ignored) { return AIR; }
        }
        // Checked after the map, so known tones like "wool_red" never reach this line.
        if (id.startsWith("wool_")) return WOOL; // unknown wool tone → plain wool
        if (id.startsWith("glass_")) return GLASS; // unknown glass tone → plain glass
        // Any other unknown id, including "custom_N" placeholders, resolves to AIR.
        return AIR;
    }

    /** Bounds-checked ordinal lookup; out-of-range values give AIR. */
    public static BlockType byOrdinal(int v) {
        // Valid range is 0 to VALUES.length - 1, which is 0 to 179 here; e.g. -1 or 180 both give
        // AIR instead of throwing.
        return (v < 0 || v >= VALUES.length) ? AIR : VALUES[v];
    }
}
