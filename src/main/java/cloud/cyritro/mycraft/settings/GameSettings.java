/*
 * Holds the player's options as public fields and moves them to and from one JSON string kept
 * under a single libGDX Preferences key. load starts from the field initialisers and overlays each
 * key found in the stored JSON, clamping numbers to fixed ranges. It then hands the result to
 * MobilePerformanceProfile.applyIfNeeded, which on Android can replace or cap values and write
 * them back through save. save writes every non-transient field. snapshot and applySnapshot copy a
 * smaller set of options in and out of a JsonObject, using the same clamps as load. Nothing is
 * persisted until save runs.
 */
package cloud.cyritro.mycraft.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Persisted player / world options. */
public final class GameSettings {

    /** Lighting modes: off, basic, smooth. */
    public static final String LIGHTING_SMOOTH = "smooth";
    public static final String LIGHTING_BASIC = "basic";
    public static final String LIGHTING_OFF = "off";

    public static final String NPC_SIMPLE = "simple";
    public static final String NPC_COMPLEX = "complex";
  
   public static final String SHADOW_HIGH = "high";
   public static final String SHADOW_LOW = "low";
   public static final String SHADOW_OFF = "off";

    /**
     * Name of the Preferences store. MobilePerformanceProfile opens a store with the same literal
     * name, so its one-time flags sit beside the settings JSON.
     */
    public static final String PREF_NAME = "mycraft_settings";
    /**
     * The whole option set lives under this one key as a single JSON string, so save rewrites
     * every option at once.
     */
    public static final String PREF_KEY = "json";

    /** Horizontal view distance in chunks (loaded terrain radius). */
    public int renderDistance = 16;
    /** Network / broadcast sync radius in chunks. */
    public int syncDistance = 1;
    /**
     * Meant to hold one of the LIGHTING_ constants, but load and applySnapshot copy any stored
     * string without checking it. MobilePerformanceProfile compares it against LIGHTING_OFF.
     */
    public String lightingEffects = LIGHTING_SMOOTH;
    public boolean reflections = true;
    public boolean clouds = true;
    public boolean distanceFog = true;
    /** AI optimization toggle for NPCs. */
    public boolean aiOptimization = false;
    public String npcComplexity = NPC_SIMPLE;
    public boolean antialiasing = false;
    public boolean particles = true;
    public String shadowQuality = SHADOW_OFF;
    public boolean audioEnabled = true;
    /** Whether background music plays (sound effects use audioEnabled). */
    public boolean musicEnabled = true;
    /** Render pixel ratio (0.5–2.0). */
    public float pixelRatio = 2.0f;
    public int maxFPS = 60;
    /** HUD scale in percent (50–300). */
    public int guiScalePercent = 100;
    public boolean showMinimap = true;
    /** Half-width of minimap in world blocks (16–128). */
    public int minimapRangeBlocks = 64;
    /** Minimap texture / window size in pixels. */
    public int minimapSizePx = 180;
    /** Billboard name radius in chunks (0 = same as render distance). */
    public int nametagRangeChunks = 0;
    /** Mouse look sensitivity (lower = slower). */
    public float mouseSensitivity = 0.28f;
    /** Controller look speed multiplier. */
    public float controllerSensitivity = 0.65f;
    public boolean invertY = false;
    public boolean fullscreen = false;
    /** Auto-hop when walking into a one-block ledge. */
    public boolean autoJump = true;
    /** Cosmetic movement trail. */
    public String trailEffect = "aura_purple_blue";

    /** Transient — not persisted. Set when the mobile profile is applied. */
    public transient boolean mobileProfileActive;
    /** Transient — true once after mobile caps are first applied. */
    public transient boolean mobileProfileJustApplied;
    /** Transient — force one terrain remesh after mobile lighting defaults are applied. */
    public transient boolean mobileLightingRemeshPending;

    /**
     * One shared Gson instance, used for parsing in load and for serialising in save.
     */
    private static final Gson GSON = new Gson();

    /**
     * Private, so instances come only from load, which always starts from the field initialisers
     * above.
     */
    private GameSettings() {}

    public static GameSettings load() {
        GameSettings s = new GameSettings();
        try {
            // Without a running libGDX application there is no Preferences store. The plain
            // defaults are returned and the mobile profile after the try block is not applied.
            if (Gdx.app == null) return s;
            Preferences p = Gdx.app.getPreferences(PREF_NAME);
            String json = p.getString(PREF_KEY, null);
            // No stored settings yet. On Android the handheld defaults replace the field defaults
            // here. Returning at this point skips the applyIfNeeded call after the try block, so
            // on this load no caps run and no profile flags are written.
            if (json == null || json.isEmpty()) {
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    MobilePerformanceProfile.applyMinimumDefaults(s);
                    s.mobileProfileActive = true;
                }
                return s;
            }
            // Malformed text throws JsonSyntaxException here, and the catch below swallows it.
            // Every field then still holds its default, and control continues to applyIfNeeded.
            JsonObject o = GSON.fromJson(json, JsonObject.class);
            // If parsing yields no object, the defaults are returned, again skipping
            // applyIfNeeded.
            if (o == null) return s;
            // Each key is optional: a missing key keeps the field's default. Numeric values are
            // clamped, e.g. a stored renderDistance of 200 becomes 128 and 0 becomes 1.
            if (o.has("renderDistance")) s.renderDistance = clamp(o.get("renderDistance").getAsInt(), 1, 128);
            if (o.has("syncDistance")) s.syncDistance = clamp(o.get("syncDistance").getAsInt(), 1, 4);
            // String options are copied as stored, without checking them against the constants.
            if (o.has("lightingEffects")) s.lightingEffects = o.get("lightingEffects").getAsString();
            if (o.has("reflections")) s.reflections = o.get("reflections").getAsBoolean();
            if (o.has("clouds")) s.clouds = o.get("clouds").getAsBoolean();
            if (o.has("distanceFog")) s.distanceFog = o.get("distanceFog").getAsBoolean();
            if (o.has("aiOptimization")) s.aiOptimization = o.get("aiOptimization").getAsBoolean();
            if (o.has("npcComplexity")) s.npcComplexity = o.get("npcComplexity").getAsString();
            if (o.has("antialiasing")) s.antialiasing = o.get("antialiasing").getAsBoolean();
            if (o.has("particles")) s.particles = o.get("particles").getAsBoolean();
            if (o.has("shadowQuality")) s.shadowQuality = o.get("shadowQuality").getAsString();
            if (o.has("audioEnabled")) s.audioEnabled = o.get("audioEnabled").getAsBoolean();
            if (o.has("musicEnabled")) s.musicEnabled = o.get("musicEnabled").getAsBoolean();
            // Clamped to 0.5–2.0 here; on Android, enforceCaps later raises the value to at least
            // 1.5.
            if (o.has("pixelRatio")) s.pixelRatio = clampF(o.get("pixelRatio").getAsFloat(), 0.5f, 2.0f);
            if (o.has("maxFPS")) s.maxFPS = clamp(o.get("maxFPS").getAsInt(), 30, 240);
            if (o.has("guiScalePercent")) s.guiScalePercent = clamp(o.get("guiScalePercent").getAsInt(), 50, 300);
            if (o.has("showMinimap")) s.showMinimap = o.get("showMinimap").getAsBoolean();
            if (o.has("minimapRangeBlocks")) s.minimapRangeBlocks = clamp(o.get("minimapRangeBlocks").getAsInt(), 16, 128);
            if (o.has("minimapSizePx")) s.minimapSizePx = clamp(o.get("minimapSizePx").getAsInt(), 100, 320);
            // 0 is allowed and kept as the "follow render distance" value that
            // effectiveNametagRangeChunks resolves.
            if (o.has("nametagRangeChunks")) s.nametagRangeChunks = clamp(o.get("nametagRangeChunks").getAsInt(), 0, 60);
            if (o.has("mouseSensitivity")) s.mouseSensitivity = clampF(o.get("mouseSensitivity").getAsFloat(), 0.01f, 1.0f);
            if (o.has("controllerSensitivity")) s.controllerSensitivity = clampF(o.get("controllerSensitivity").getAsFloat(), 0.01f, 1.0f);
            if (o.has("invertY")) s.invertY = o.get("invertY").getAsBoolean();
            if (o.has("fullscreen")) s.fullscreen = o.get("fullscreen").getAsBoolean();
            if (o.has("autoJump")) s.autoJump = o.get("autoJump").getAsBoolean();
            if (o.has("trailEffect")) s.trailEffect = o.get("trailEffect").getAsString();
        } catch (JsonSyntaxException ignored) {
        }
        // On Android the handheld defaults are written on the first load only; later loads only
        // enforce the caps. Desktop keeps the parsed values.
        MobilePerformanceProfile.applyIfNeeded(s);
        return s;
    }

    public void save() {
        // Does nothing without a libGDX application, matching load.
        if (Gdx.app == null) return;
        // Keys must match the ones load reads. A value written under any other name would be
        // ignored on the next load, leaving that option at its default.
        JsonObject o = new JsonObject();
        o.addProperty("renderDistance", renderDistance);
        o.addProperty("syncDistance", syncDistance);
        o.addProperty("lightingEffects", lightingEffects);
        o.addProperty("reflections", reflections);
        o.addProperty("clouds", clouds);
        o.addProperty("distanceFog", distanceFog);
        o.addProperty("aiOptimization", aiOptimization);
        o.addProperty("npcComplexity", npcComplexity);
        o.addProperty("antialiasing", antialiasing);
        o.addProperty("particles", particles);
        o.addProperty("shadowQuality", shadowQuality);
        o.addProperty("audioEnabled", audioEnabled);
        o.addProperty("musicEnabled", musicEnabled);
        o.addProperty("pixelRatio", pixelRatio);
        o.addProperty("maxFPS", maxFPS);
        o.addProperty("guiScalePercent", guiScalePercent);
        o.addProperty("showMinimap", showMinimap);
        o.addProperty("minimapRangeBlocks", minimapRangeBlocks);
        o.addProperty("minimapSizePx", minimapSizePx);
        o.addProperty("nametagRangeChunks", nametagRangeChunks);
        o.addProperty("mouseSensitivity", mouseSensitivity);
        o.addProperty("controllerSensitivity", controllerSensitivity);
        o.addProperty("invertY", invertY);
        o.addProperty("fullscreen", fullscreen);
        o.addProperty("autoJump", autoJump);
        o.addProperty("trailEffect", trailEffect);
        Preferences p = Gdx.app.getPreferences(PREF_NAME);
        p.putString(PREF_KEY, GSON.toJson(o));
        // Preferences changes are only committed by flush; without it the new JSON is not
        // persisted.
        p.flush();
    }

    /**
     * Copies options into a fresh JsonObject. Unlike save, it leaves out aiOptimization,
     * audioEnabled, musicEnabled and maxFPS, so a snapshot does not carry those.
     */
    public JsonObject snapshot() {
        JsonObject o = new JsonObject();
        o.addProperty("renderDistance", renderDistance);
        o.addProperty("syncDistance", syncDistance);
        o.addProperty("lightingEffects", lightingEffects);
        o.addProperty("reflections", reflections);
        o.addProperty("clouds", clouds);
        o.addProperty("distanceFog", distanceFog);
        o.addProperty("npcComplexity", npcComplexity);
        o.addProperty("antialiasing", antialiasing);
        o.addProperty("particles", particles);
        o.addProperty("shadowQuality", shadowQuality);
        o.addProperty("pixelRatio", pixelRatio);
        o.addProperty("guiScalePercent", guiScalePercent);
        o.addProperty("showMinimap", showMinimap);
        o.addProperty("minimapRangeBlocks", minimapRangeBlocks);
        o.addProperty("minimapSizePx", minimapSizePx);
        o.addProperty("nametagRangeChunks", nametagRangeChunks);
        o.addProperty("mouseSensitivity", mouseSensitivity);
        o.addProperty("controllerSensitivity", controllerSensitivity);
        o.addProperty("invertY", invertY);
        o.addProperty("fullscreen", fullscreen);
        o.addProperty("autoJump", autoJump);
        o.addProperty("trailEffect", trailEffect);
        return o;
    }

    /**
     * Overlays only the keys present in o, clamped to the same ranges as load; absent keys keep
     * their current values. aiOptimization, audioEnabled and musicEnabled are never read. No
     * mobile caps are enforced, and nothing is saved.
     */
    public void applySnapshot(JsonObject o) {
        if (o.has("renderDistance")) renderDistance = clamp(o.get("renderDistance").getAsInt(), 1, 128);
        if (o.has("syncDistance")) syncDistance = clamp(o.get("syncDistance").getAsInt(), 1, 4);
        if (o.has("lightingEffects")) lightingEffects = o.get("lightingEffects").getAsString();
        if (o.has("reflections")) reflections = o.get("reflections").getAsBoolean();
        if (o.has("clouds")) clouds = o.get("clouds").getAsBoolean();
        if (o.has("distanceFog")) distanceFog = o.get("distanceFog").getAsBoolean();
        if (o.has("npcComplexity")) npcComplexity = o.get("npcComplexity").getAsString();
        if (o.has("antialiasing")) antialiasing = o.get("antialiasing").getAsBoolean();
        if (o.has("particles")) particles = o.get("particles").getAsBoolean();
        if (o.has("shadowQuality")) shadowQuality = o.get("shadowQuality").getAsString();
        if (o.has("pixelRatio")) pixelRatio = clampF(o.get("pixelRatio").getAsFloat(), 0.5f, 2.0f);
        if (o.has("maxFPS")) maxFPS = clamp(o.get("maxFPS").getAsInt(), 30, 240);
        if (o.has("guiScalePercent")) guiScalePercent = clamp(o.get("guiScalePercent").getAsInt(), 50, 300);
        if (o.has("showMinimap")) showMinimap = o.get("showMinimap").getAsBoolean();
        if (o.has("minimapRangeBlocks")) minimapRangeBlocks = clamp(o.get("minimapRangeBlocks").getAsInt(), 16, 128);
        if (o.has("minimapSizePx")) minimapSizePx = clamp(o.get("minimapSizePx").getAsInt(), 100, 320);
        if (o.has("nametagRangeChunks")) nametagRangeChunks = clamp(o.get("nametagRangeChunks").getAsInt(), 0, 60);
        if (o.has("mouseSensitivity")) mouseSensitivity = clampF(o.get("mouseSensitivity").getAsFloat(), 0.01f, 1.0f);
        if (o.has("controllerSensitivity")) controllerSensitivity = clampF(o.get("controllerSensitivity").getAsFloat(), 0.01f, 1.0f);
        if (o.has("invertY")) invertY = o.get("invertY").getAsBoolean();
        if (o.has("fullscreen")) fullscreen = o.get("fullscreen").getAsBoolean();
        if (o.has("autoJump")) autoJump = o.get("autoJump").getAsBoolean();
        if (o.has("trailEffect")) trailEffect = o.get("trailEffect").getAsString();
    }

    /**
     * Resolves the sentinel: 0 or less means use renderDistance. The result is clamped to 1–60.
     * For example, renderDistance 128 with nametagRangeChunks 0 gives 60, and nametagRangeChunks 5
     * gives 5.
     */
    public int effectiveNametagRangeChunks() {
        int r = nametagRangeChunks <= 0 ? renderDistance : nametagRangeChunks;
        return clamp(r, 1, 60);
    }

    /**
     * Bounds v to the inclusive range lo–hi, e.g. clamp(200, 1, 128) returns 128.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Float version of clamp. A NaN input fails both comparisons and is returned unchanged.
     */
    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
