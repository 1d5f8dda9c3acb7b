/*
 * Describes block types for display. Static initialisers fill the category, order, text, name and
 * behaviour tables, and info() merges these into one Info record for each type string. info()
 * checks three sources in order: prefab types get text built from the prefab's size and prices,
 * types starting with cb_ get custom-block text, and every other type is read from the text and
 * profile tables. Prefix fallbacks cover flower_, glass_ and wool_ types, and a generic entry
 * covers anything else. name(), interactText() and collisionText() turn a type or an Info field
 * into short player-facing strings. Nothing is cached, so each info() call builds a new Info.
 */
package cloud.cyritro.mycraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Block descriptions - what a block is, how to use it, its shape, interaction and light.
 *  Blocks without an entry fall back to defaults, so an entry is never blank. */
public final class BlockCatalog {
    /**
     * The class exposes only static tables and methods, so it is never instantiated.
     */
    private BlockCatalog() {}

    /**
     * Immutable description of one block type, built in the shown code only by info(). cat is a
     * key of CATEGORIES, interact is a key read by interactText() or null, collision is a key read
     * by collisionText(), and a lightDistance of 0 means the block gives no light.
     */
    public static final class Info {
        public final String type, cat, name, desc, how, interact, collision;
        public final float lightDistance, lightIntensity;
        public final boolean flicker, poweredLight, redstone;

        Info(String type, String cat, String name, String desc, String how, String interact,
             String collision, float lightDistance, float lightIntensity, boolean flicker,
             boolean poweredLight, boolean redstone) {
            this.type = type;
            this.cat = cat;
            this.name = name;
            this.desc = desc;
            this.how = how;
            this.interact = interact;
            this.collision = collision;
            this.lightDistance = lightDistance;
            this.lightIntensity = lightIntensity;
            this.flicker = flicker;
            this.poweredLight = poweredLight;
            this.redstone = redstone;
        }

        /** Brightness comparator (distance x intensity). */
        public float lightScore() {
            // Examples from PROFILE: lamp gives 15 x 0.45 = 6.75, redstone_lamp 48 x 0.15 = 7.2
            // and bright_light 20 x 0.5 = 10. A redstone lamp therefore ranks above a lamp despite
            // its lower intensity, and any block with zero distance scores 0.
            return lightDistance * lightIntensity;
        }
    }

    /** Category key -> display name, insertion-ordered. */
    public static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    static {
        // Every category that info() can return (the INFO entries, the flower/glass/wool/generic
        // fallbacks, prefab and custom) is a key here, so a lookup of Info.cat in this map finds a
        // display name.
        CATEGORIES.put("building", "Building");
        CATEGORIES.put("nature", "Nature");
        CATEGORIES.put("glass", "Glass & Water");
        CATEGORIES.put("wool", "Wool");
        CATEGORIES.put("light", "Lights");
        CATEGORIES.put("redstone", "Redstone & Mechanisms");
        CATEGORIES.put("decor", "Decor & Special");
        CATEGORIES.put("prefab", "Prefab buildings");
        CATEGORIES.put("custom", "Custom (Marketplace)");
    }

    /** Built-in block types, in catalogue order. */
    public static final List<String> BUILT_IN = new ArrayList<>();
    static {
        // The order of this array is the catalogue order. Types left out of it, such as door_top
        // or cb_ and prefab types, can still be described by info(), and flower, glass and wool
        // colours here that lack their own INFO entry are covered by the prefix fallbacks.
        String[] seq = {
            "dirt", "wood", "grass", "leaves", "snow", "flower_red", "flower_yellow", "flower_blue", "hedge",
            "flower_pink", "flower_white", "flower_orange", "flower_purple", "flower_tulip", "flower_daisy",
            "flower_sunflower",
            "stone", "stone_bricks", "stone_slab", "stone_half_slab", "stairs_stone", "stairs_brick",
            "sand", "sand_bricks", "stairs_wood", "bricks", "brick_slab", "brick_half_slab", "water",
            "glass_clear", "glass_white", "glass_light_gray", "glass_gray", "glass_black",
            "glass_red", "glass_orange", "glass_yellow", "glass_lime",
            "glass_green", "glass_cyan", "glass_blue", "glass_light_blue",
            "glass_purple", "glass_magenta", "glass_pink", "glass_brown",
            "wool_white", "wool_red", "wool_orange", "wool_yellow", "wool_green", "wool_blue",
            "wool_purple", "wool_pink", "wool_black",
            "glowrock", "lamp", "bright_light", "torch", "torch_block",
            "door_bottom", "portal_frame", "portal", "sign", "note_block", "bookcase",
            "redstone_dust", "redstone_torch", "redstone_lamp", "lever", "button_stone", "repeater",
            "tardis",
        };
        // Copies the array into the list one element at a time, keeping its order.
        for (String s : seq) BUILT_IN.add(s);
    }

    /**
     * Each value is {category key, name, description, how-to-place}. info() reads these by index 0
     * to 3, so every entry must keep four strings in that order.
     */
    private static final Map<String, String[]> INFO = new HashMap<>();
    /**
     * Display names that override the name in INFO. The last step of info() prefers this map, so
     * grass is shown as "Grass" rather than "Grass block".
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Each value is {collision, interaction, light distance, light intensity, flicker, powered
     * light}. info() casts the numbers to Float and the flags to Boolean, so numbers must be
     * written as float literals such as 0f. An int literal would box to Integer and make the cast
     * throw ClassCastException.
     */
    private static final Map<String, Object[]> PROFILE = new HashMap<>();
    /**
     * Membership here only sets Info.redstone. The category of these types comes separately from
     * their INFO entries.
     */
    private static final Set<String> REDSTONE = new HashSet<>(Arrays.asList(
            "redstone_dust", "redstone_torch", "redstone_lamp", "lever", "button_stone", "repeater"));

    static {
        INFO.put("grass", new String[]{"nature", "Grass block", "A block of dirt topped with grass. The classic ground block.", "Place on any surface."});
        INFO.put("dirt", new String[]{"nature", "Dirt", "Plain earth. Good for terraforming and filling holes.", "Place on any surface."});
        INFO.put("leaves", new String[]{"nature", "Leaves", "Leafy block used for tree canopies and hedges.", "Place anywhere. Solid, you can stand on it."});
        INFO.put("snow", new String[]{"nature", "Snow", "Packed snow. Placing grass on snow (or snow on grass) swaps them.", "Place on any surface."});
        INFO.put("hedge", new String[]{"nature", "Hedge", "Trimmed hedge block for gardens and mazes.", "Place on any surface."});
        INFO.put("sand", new String[]{"nature", "Sand", "Desert sand. Great for beaches and dunes.", "Place on any surface."});
        INFO.put("wood", new String[]{"building", "Wood planks", "Warm wooden planks for houses, floors and furniture.", "Place on any surface. Rotates to face you."});
        INFO.put("stone", new String[]{"building", "Stone", "Solid natural stone.", "Place on any surface."});
        INFO.put("stone_bricks", new String[]{"building", "Stone bricks", "Cut stone bricks for castles and walls.", "Place on any surface."});
        INFO.put("sand_bricks", new String[]{"building", "Sandstone bricks", "Smooth sandstone bricks for desert builds and temples.", "Place on any surface."});
        INFO.put("bricks", new String[]{"building", "Bricks", "Classic red clay bricks.", "Place on any surface."});
        INFO.put("stone_slab", new String[]{"building", "Stone slab", "Half-height stone block. Two slabs make a full block.", "Place on the floor. Collides as a half block."});
        INFO.put("stone_half_slab", new String[]{"building", "Stone quarter slab", "Thin stone layer for trim and steps. Stack two to merge.", "Place on the floor."});
        INFO.put("brick_slab", new String[]{"building", "Brick slab", "Half-height brick block.", "Place on the floor."});
        INFO.put("brick_half_slab", new String[]{"building", "Brick quarter slab", "Thin brick layer for detail.", "Place on the floor."});
        INFO.put("stairs_wood", new String[]{"building", "Wood stairs", "Walkable wooden stairs.", "Faces the direction you are looking when placed."});
        INFO.put("stairs_stone", new String[]{"building", "Stone stairs", "Walkable stone stairs.", "Faces the direction you are looking when placed."});
        INFO.put("stairs_brick", new String[]{"building", "Brick stairs", "Walkable brick stairs.", "Faces the direction you are looking when placed."});
        INFO.put("bookcase", new String[]{"decor", "Bookcase", "Shelves of books for libraries and studies.", "Place on any surface."});
        INFO.put("water", new String[]{"glass", "Water", "A block of water.", "Place anywhere. You can swim through it."});
        INFO.put("glowrock", new String[]{"light", "Glow rock", "A crystal that glows soft blue.", "Place anywhere. Lights the area around it."});
        INFO.put("lamp", new String[]{"light", "Lamp", "A warm lamp block.", "Place anywhere. Lights the area around it."});
        INFO.put("bright_light", new String[]{"light", "Bright light", "The strongest light block, pure white.", "Place on ceilings and in big rooms."});
        INFO.put("torch", new String[]{"light", "Torch", "A flickering torch.", "Place on the floor or on the side of a block (it mounts to walls)."});
        INFO.put("torch_block", new String[]{"light", "Torch block", "A full block that glows like a torch.", "Place anywhere."});
        // The door entry tells players that one placement fills two blocks. door_top has its own
        // entry below so the upper half still gets a description when it is looked up.
        INFO.put("door_bottom", new String[]{"decor", "Door", "A two-block-tall door. Places both halves.", "Place on the floor with two blocks of space. Right-click (or tap) to open and close."});
        INFO.put("door_top", new String[]{"decor", "Door (top half)", "The upper half of a door. Normally placed automatically.", "Use the Door block instead."});
        INFO.put("portal_frame", new String[]{"decor", "Portal frame", "Frame block for building portals.", "Build a frame, then place Portal blocks inside."});
        INFO.put("portal", new String[]{"decor", "Portal", "Walk into it to travel to a linked portal or world.", "Link portals with /portal commands. No collision."});
        INFO.put("sign", new String[]{"decor", "Sign", "A sign you can write on.", "Place on the floor or a wall, then type your text. Right-click to edit."});
        INFO.put("note_block", new String[]{"redstone", "Note block", "Plays a musical note.", "Right-click to play. Each click raises the pitch."});
        INFO.put("redstone_dust", new String[]{"redstone", "Redstone dust", "Carries redstone power between components.", "Place on top of blocks. Connects to neighbours."});
        INFO.put("redstone_torch", new String[]{"redstone", "Redstone torch", "Always-on power source that also glows red.", "Place on the floor or a wall."});
        INFO.put("redstone_lamp", new String[]{"redstone", "Redstone lamp", "Lights up when it receives redstone power.", "Power it with a lever, button or redstone torch."});
        INFO.put("lever", new String[]{"redstone", "Lever", "A switch that stays on or off.", "Place on a floor or wall. Right-click to toggle power."});
        INFO.put("button_stone", new String[]{"redstone", "Stone button", "Sends a short pulse of power when pressed.", "Place on a wall. Right-click to press."});
        INFO.put("repeater", new String[]{"redstone", "Repeater", "Delays and boosts a redstone signal.", "Place on the floor facing the signal direction. Right-click to change the delay."});
        INFO.put("tardis", new String[]{"decor", "TARDIS", "Your personal time machine. Bigger on the inside.", "Use /tardis create, then right-click it to enter."});

        NAMES.put("grass", "Grass"); NAMES.put("leaves", "Leaves"); NAMES.put("snow", "Snow");
        NAMES.put("flower_red", "Red Flower"); NAMES.put("flower_yellow", "Yellow Flower"); NAMES.put("flower_blue", "Blue Flower");
        NAMES.put("hedge", "Hedge"); NAMES.put("dirt", "Dirt"); NAMES.put("stone", "Stone");
        NAMES.put("stone_bricks", "Stone Bricks"); NAMES.put("stone_slab", "Stone Slab");
        NAMES.put("stone_half_slab", "Stone Half-Slab"); NAMES.put("wood", "Wood");
        NAMES.put("sand", "Sand"); NAMES.put("sand_bricks", "Sand Bricks"); NAMES.put("water", "Water");
        NAMES.put("bricks", "Bricks"); NAMES.put("brick_slab", "Brick Slab"); NAMES.put("brick_half_slab", "Brick Half-Slab");
        NAMES.put("wool", "Wool"); NAMES.put("glowrock", "Glow Rock"); NAMES.put("lamp", "Lamp");
        NAMES.put("bright_light", "Bright Light"); NAMES.put("torch", "Torch");
        NAMES.put("door_bottom", "Door (Bottom)"); NAMES.put("door_top", "Door (Top)");
        NAMES.put("portal_frame", "Portal Frame"); NAMES.put("portal", "Portal");
        NAMES.put("glass_clear", "Clear Glass"); NAMES.put("glass_white", "White Glass");
        NAMES.put("glass_light_gray", "Light Gray Glass"); NAMES.put("glass_gray", "Gray Glass");
        NAMES.put("glass_black", "Black Glass"); NAMES.put("glass_red", "Red Glass");
        NAMES.put("glass_orange", "Orange Glass"); NAMES.put("glass_yellow", "Yellow Glass");
        NAMES.put("glass_lime", "Lime Glass"); NAMES.put("glass_green", "Green Glass");
        NAMES.put("glass_cyan", "Cyan Glass"); NAMES.put("glass_blue", "Blue Glass");
        NAMES.put("glass_light_blue", "Light Blue Glass"); NAMES.put("glass_purple", "Purple Glass");
        NAMES.put("glass_magenta", "Magenta Glass"); NAMES.put("glass_pink", "Pink Glass");
        NAMES.put("glass_brown", "Brown Glass");
        NAMES.put("sign", "Sign"); NAMES.put("stairs_wood", "Wood Stairs"); NAMES.put("stairs_stone", "Stone Stairs");
        NAMES.put("stairs_brick", "Brick Stairs");
        NAMES.put("redstone_dust", "Redstone Dust"); NAMES.put("redstone_torch", "Redstone Torch");
        NAMES.put("redstone_lamp", "Redstone Lamp"); NAMES.put("lever", "Lever");
        NAMES.put("button_stone", "Stone Button"); NAMES.put("repeater", "Repeater");
        NAMES.put("note_block", "Note Block"); NAMES.put("flower_pink", "Pink Flower");
        NAMES.put("flower_white", "White Flower"); NAMES.put("flower_orange", "Orange Flower");
        NAMES.put("flower_purple", "Purple Flower"); NAMES.put("flower_tulip", "Tulip");
        NAMES.put("flower_daisy", "Daisy"); NAMES.put("flower_sunflower", "Sunflower");
        NAMES.put("tardis", "TARDIS"); NAMES.put("bookcase", "Bookcase"); NAMES.put("torch_block", "Torch Block");

        // type -> [collision, interaction, light_distance, light_intensity, flicker, powered_light]
        PROFILE.put("_default", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("grass", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("dirt", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("stone", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("stone_bricks", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("wood", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("sand", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("sand_bricks", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("water", new Object[]{"none", null, 0f, 0f, false, false});
        PROFILE.put("bricks", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("wool", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("snow", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("leaves", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("hedge", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("bookcase", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("portal_frame", new Object[]{"full", null, 0f, 0f, false, false});
        PROFILE.put("stone_slab", new Object[]{"slab", null, 0f, 0f, false, false});
        PROFILE.put("stone_half_slab", new Object[]{"half_slab", null, 0f, 0f, false, false});
        PROFILE.put("brick_slab", new Object[]{"slab", null, 0f, 0f, false, false});
        PROFILE.put("brick_half_slab", new Object[]{"half_slab", null, 0f, 0f, false, false});
        PROFILE.put("stairs_wood", new Object[]{"stairs", null, 0f, 0f, false, false});
        PROFILE.put("stairs_stone", new Object[]{"stairs", null, 0f, 0f, false, false});
        PROFILE.put("stairs_brick", new Object[]{"stairs", null, 0f, 0f, false, false});
        PROFILE.put("door_bottom", new Object[]{"door", "door_toggle", 0f, 0f, false, false});
        PROFILE.put("door_top", new Object[]{"door", "door_toggle", 0f, 0f, false, false});
        PROFILE.put("sign", new Object[]{"none", "sign_edit", 0f, 0f, false, false});
        PROFILE.put("portal", new Object[]{"none", "use_portal", 0f, 0f, false, false});
        // The light blocks are the only PROFILE entries with a non-zero distance and intensity.
        // lightScore() multiplies the two to rank them.
        PROFILE.put("glowrock", new Object[]{"full", null, 12f, 0.4f, false, false});
        PROFILE.put("lamp", new Object[]{"full", null, 15f, 0.45f, false, false});
        PROFILE.put("bright_light", new Object[]{"full", null, 20f, 0.5f, false, false});
        // The torch is the only entry with flicker set, and it has no collision, so players walk
        // through it.
        PROFILE.put("torch", new Object[]{"none", null, 8f, 0.35f, true, false});
        PROFILE.put("torch_block", new Object[]{"full", null, 8f, 0.25f, false, false});
        PROFILE.put("redstone_dust", new Object[]{"none", null, 0f, 0f, false, false});
        PROFILE.put("redstone_torch", new Object[]{"none", null, 24f, 0.25f, false, false});
        // The redstone lamp is the only entry with powered light set. It also has the longest
        // light distance but the lowest intensity.
        PROFILE.put("redstone_lamp", new Object[]{"full", null, 48f, 0.15f, false, true});
        PROFILE.put("lever", new Object[]{"none", "lever_toggle", 0f, 0f, false, false});
        PROFILE.put("button_stone", new Object[]{"none", "button_press", 0f, 0f, false, false});
        PROFILE.put("repeater", new Object[]{"none", "repeater_cycle", 0f, 0f, false, false});
        PROFILE.put("note_block", new Object[]{"full", "note_play", 0f, 0f, false, false});
        PROFILE.put("tardis", new Object[]{"full", "enter_tardis", 0f, 0f, false, false});
    }

    /**
     * Uppercases only the first character and leaves the rest as it is, so "light_blue" becomes
     * "Light_blue". An empty string is returned unchanged instead of failing on charAt(0).
     */
    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * info() returns null only when the type is null, so name(null) returns null and every other
     * type gets Info.name.
     */
    public static String name(String type) {
        Info i = info(type);
        return i == null ? type : i.name;
    }

    /** Catalogue entry for a block or prefab; null only for a null type. */
    public static Info info(String type) {
        // Returning null here is the only path that yields no Info. Every later branch builds one.
        if (type == null) return null;

        // Prefabs are checked before the cb_ prefix and the tables, so a type that is a prefab
        // never reaches the block lookups. A prefab type that get() cannot resolve still gets a
        // generic prefab entry instead of null.
        if (Prefabs.isPrefab(type)) {
            Prefabs.Prefab p = Prefabs.get(type);
            if (p == null) {
                return new Info(type, "prefab", "Prefab", "A prefab building.",
                        "Place it like a block - you'll see the price first.", null, "none", 0f, 0f, false, false, false);
            }
            // The description appends the prefab's width x height x depth, its price and the
            // shared land price per unclaimed chunk to the prefab's own description. For example,
            // a 5 x 4 x 6 prefab priced 120 reads "... 5 x 4 x 6 blocks - 120 CB ...". The
            // collision is "none" and there is no light.
            return new Info(type, "prefab", p.name,
                    p.description + " " + p.w + " x " + p.h + " x " + p.d + " blocks - "
                    + p.price + " CB (1 CB per block of space), plus " + Prefabs.landPrice
                    + " CB for each unclaimed chunk it covers.",
                    "Place it like a block: a preview shows where it goes (R turns it) and the price before anything is built.",
                    null, "none", 0f, 0f, false, false, false);
        }

        // Custom blocks are resolved through BlockType and CustomBlocks. If no custom info comes
        // back, the block is named "Custom block" with no glow and no see-through text. The name
        // is used only once the info is marked loaded.
        if (type.startsWith("cb_")) {
            BlockType t = BlockType.byId(type);
            CustomBlocks.Info ci = CustomBlocks.info(t);
            boolean glow = ci != null && ci.glow;
            boolean clear = ci != null && ci.transparent;
            String n = ci != null && ci.loaded ? ci.name : "Custom block";
            // A glowing custom block gets light distance 10 and intensity 0.35, so lightScore() is
            // 3.5. Otherwise both are 0. Collision is always full, whatever the transparency.
            return new Info(type, "custom", n,
                    "A player-made block from the Cloud Market." + (glow ? " Glows softly." : "")
                            + (clear ? " See-through." : ""),
                    "Place on any surface. Solid.", null, "full",
                    glow ? 10f : 0f, glow ? 0.35f : 0f, false, false, false);
        }

        // Types without an INFO entry get text from their prefix. The flower and wool names
        // capitalise the colour, and glass names replace underscores with spaces, but NAMES is
        // consulted again at the end and wins.
        String[] i = INFO.get(type);
        if (i == null) {
            if (type.startsWith("flower_")) {
                // replace() removes every occurrence of "flower_", not only the prefix. An
                // unlisted flower_rose becomes "Rose flower".
                String pretty = cap(type.replace("flower_", ""));
                i = new String[]{"nature", pretty + " flower", "A decorative flower.", "Place on top of grass or dirt. You can walk through it."};
            } else if (type.startsWith("glass_")) {
                // An unlisted glass_dark_red would be named "dark red glass", lower case, because
                // cap() is not applied here.
                i = new String[]{"glass", NAMES.getOrDefault(type, type.replace("glass_", "").replace('_', ' ') + " glass"),
                        "See-through stained glass.", "Place anywhere. Light passes through."};
            } else if (type.startsWith("wool_")) {
                i = new String[]{"wool", NAMES.getOrDefault(type, cap(type.replace("wool_", "")) + " wool"),
                        "Soft coloured wool.", "Place on any surface."};
            } else {
                // Any type matching no prefix falls into the decor category, named by NAMES or by
                // the raw type string itself.
                i = new String[]{"decor", NAMES.getOrDefault(type, type), "A CloudLife block.", "Place on any surface."};
            }
        }

        Object[] p = PROFILE.get(type);
        // A flower without a profile gets no collision, which matches its "walk through it"
        // placement text.
        if (p == null && type.startsWith("flower_")) p = new Object[]{"none", null, 0f, 0f, false, false};
        // Glass types share glass_clear's profile. If that lookup also finds nothing, p stays null
        // and the defaults below apply.
        if (p == null && type.startsWith("glass_")) p = PROFILE.get("glass_clear");
        // Every wool colour shares the single "wool" profile, which is full collision with no
        // light.
        if (p == null && type.startsWith("wool_")) p = PROFILE.get("wool");

        // When p is null, each field falls back to full collision, no interaction, no light, no
        // flicker and no powered light, the same values as the _default row.
        String collision = p != null ? (String) p[0] : "full";
        String interact = p != null ? (String) p[1] : null;
        float ld = p != null ? (Float) p[2] : 0f;
        float li = p != null ? (Float) p[3] : 0f;
        boolean fl = p != null && (Boolean) p[4];
        boolean pw = p != null && (Boolean) p[5];

        // NAMES overrides the table name, so flower_pink shows "Pink Flower" instead of the
        // fallback "Pink flower". The redstone flag comes only from the REDSTONE set.
        return new Info(type, i[0], NAMES.getOrDefault(type, i[1]), i[2], i[3], interact,
                collision, ld, li, fl, pw, REDSTONE.contains(type));
    }

    /**
     * Maps the interaction keys used in PROFILE to hint text. A null or unrecognised key returns
     * null, so callers can skip the hint.
     */
    public static String interactText(String interact) {
        if (interact == null) return null;
        switch (interact) {
            case "door_toggle": return "Right-click to open / close";
            case "sign_edit": return "Right-click to edit the text";
            case "use_portal": return "Walk into it to travel";
            case "lever_toggle": return "Right-click to switch power on/off";
            case "button_press": return "Right-click for a short power pulse";
            case "repeater_cycle": return "Right-click to change its delay";
            case "note_play": return "Right-click to play a note";
            case "enter_tardis": return "Right-click to step inside";
            default: return null;
        }
    }

    /**
     * A null collision is treated as "full". An unrecognised key is returned as it is instead of
     * null, so the caller always gets some text back for a non-null key.
     */
    public static String collisionText(String c) {
        switch (c == null ? "full" : c) {
            case "full": return "Solid - you can stand on it";
            case "none": return "No collision - walk through it";
            case "slab": return "Half-height";
            case "half_slab": return "Quarter-height";
            case "stairs": return "Stairs - walk up them";
            case "door": return "Door collision";
            default: return c;
        }
    }
}
