/*
 * Decides Android-specific option values and per-platform engine budgets. GameSettings.load calls
 * applyIfNeeded at its end. The first time the PREF_APPLIED flag is missing, applyIfNeeded
 * overwrites the options with handheld defaults; enforceCaps then clamps or forces values on every
 * call. One-time flags in the same Preferences store record that the defaults, a lighting remesh
 * and the status banner have been handled. The budget methods return smaller limits when isMobile
 * is true and desktop limits otherwise, including when no libGDX application exists.
 */
package cloud.cyritro.mycraft.settings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Android performance defaults and caps.
 */
public final class MobilePerformanceProfile {

    /**
     * This key's presence marks the handheld defaults as applied. Its text is also the value
     * consumeStatusAnnouncement stores, so changing it both reapplies the defaults and shows the
     * banner again.
     */
    public static final String PREF_APPLIED = "mobile_profile_v9_applied";
    /**
     * A separate one-time flag, so a terrain remesh is requested once even where PREF_APPLIED is
     * already set.
     */
    public static final String PREF_LIGHTING_REMESH = "mobile_light_remesh_v9";
    public static final String PREF_ANNOUNCED_VERSION = "mobile_profile_announced_version";

    public static final String BUILD_TAG = "mobile-v25";

    /** Horizontal view radius bounds (chunks) on mobile. */
    public static final int MIN_RENDER_DISTANCE = 3;
    public static final int MAX_RENDER_DISTANCE = 6;
    public static final int MOBILE_WEATHER_PARTICLES = 100;
    public static final int DESKTOP_WEATHER_PARTICLES = 800;

    private MobilePerformanceProfile() {
    }

    /**
     * False when Gdx.app is null, so every isMobile check below then takes the desktop branch.
     */
    public static boolean isMobile() {
        return Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.Android;
    }

    /**
     * True only when lightingEffects is exactly LIGHTING_OFF. On Android, enforceCaps rewrites
     * that value to smooth, so after caps this is true only on desktop.
     */
    public static boolean useUnlitTerrain(GameSettings settings) {
        return GameSettings.LIGHTING_OFF.equals(settings.lightingEffects);
    }

    /** Apply the mobile profile on Android; persisted the first time it is applied. */
    public static void applyIfNeeded(GameSettings settings) {
        if (!isMobile()) {
            return;
        }
        settings.mobileProfileActive = true;
        // Opens by literal name the same store that GameSettings.save writes its JSON into.
        Preferences p = Gdx.app.getPreferences("mycraft_settings");
        boolean firstApply = !p.getBoolean(PREF_APPLIED, false);
        // On first apply the handheld defaults already sit inside the caps, so enforceCaps changes
        // nothing then unless the defaults or caps are edited apart.
        if (firstApply) {
            // Overwrites whatever load just parsed, so stored choices are replaced once by the
            // handheld defaults.
            applyMinimumDefaults(settings);
        }
        enforceCaps(settings);
        // Marks both one-shot work items for callers. It then persists the capped defaults through
        // save, so the next load reads them from JSON instead of reapplying them.
        if (firstApply) {
            settings.mobileProfileJustApplied = true;
            settings.mobileLightingRemeshPending = true;
            p.putBoolean(PREF_APPLIED, true);
            p.flush();
            settings.save();
        }
        // Runs independently of firstApply. On a first apply it only sets again a pending flag
        // that is already true.
        if (!p.getBoolean(PREF_LIGHTING_REMESH, false)) {
            settings.mobileLightingRemeshPending = true;
            p.putBoolean(PREF_LIGHTING_REMESH, true);
            p.flush();
        }
    }

    /** Handheld defaults. */
    public static void applyMinimumDefaults(GameSettings settings) {
        // Starts at the lowest render distance the caps allow, 3 chunks.
        settings.renderDistance = MIN_RENDER_DISTANCE;
        settings.syncDistance = 1;
        settings.lightingEffects = GameSettings.LIGHTING_SMOOTH;
        settings.reflections = false;
        settings.clouds = true;
        settings.distanceFog = true;
        settings.aiOptimization = true;
        settings.particles = false;
        settings.antialiasing = false;
        settings.npcComplexity = GameSettings.NPC_SIMPLE;
        settings.shadowQuality = GameSettings.SHADOW_OFF;
        settings.maxFPS = 30;
        settings.pixelRatio = 2.0f;
        // 2 chunks, inside the 1–4 range that enforceCaps keeps for this option.
        settings.nametagRangeChunks = 2;
        settings.minimapRangeBlocks = 16;
        settings.minimapSizePx = 100;
        settings.showMinimap = true;
        // enforceCaps does not touch guiScalePercent, so later user changes to it are kept.
        settings.guiScalePercent = 130;
    }

    /** Enforce mobile-safe ceilings; lighting is never left off. */
    public static void enforceCaps(GameSettings settings) {
        if (!isMobile()) {
            return;
        }
        // For example, a renderDistance of 16 becomes 6 and a renderDistance of 1 becomes 3.
        settings.renderDistance = clamp(
                settings.renderDistance, MIN_RENDER_DISTANCE, MAX_RENDER_DISTANCE);
        settings.syncDistance = clamp(settings.syncDistance, 1, 2);
        // A loaded value is already at most 2.0, so after caps it ends between 1.5 and 2.0; 0.5
        // becomes 1.5.
        settings.pixelRatio = clampF(settings.pixelRatio, 1.5f, 2.5f);
        // The 0 "follow render distance" value is replaced with a fixed 2; positive values are
        // held to 1–4.
        settings.nametagRangeChunks = settings.nametagRangeChunks <= 0
                ? 2
                : clamp(settings.nametagRangeChunks, 1, 4);
        settings.minimapRangeBlocks = clamp(settings.minimapRangeBlocks, 16, 32);
        settings.minimapSizePx = clamp(settings.minimapSizePx, 100, 160);
        settings.maxFPS = clamp(settings.maxFPS, 30, 60);
        // Only off is replaced; basic and any other string are kept.
        if (GameSettings.LIGHTING_OFF.equals(settings.lightingEffects)) {
            settings.lightingEffects = GameSettings.LIGHTING_SMOOTH;
        }
        // From here on, options are forced rather than clamped, so the user's choices for these
        // are discarded on every call.
        settings.reflections = false;
        if (!settings.clouds) {
            settings.clouds = true;
        }
        if (!settings.distanceFog) {
            settings.distanceFog = true;
        }
        settings.particles = false;
        settings.aiOptimization = true;
        settings.shadowQuality = GameSettings.SHADOW_OFF;
        settings.npcComplexity = GameSettings.NPC_SIMPLE;
    }

    /**
     * Each budget method below returns the first value on Android and the second elsewhere.
     */
    public static int weatherParticleCount() {
        return isMobile() ? MOBILE_WEATHER_PARTICLES : DESKTOP_WEATHER_PARTICLES;
    }

    public static int trailMaxPointsPerPlayer() {
        return isMobile() ? 24 : 64;
    }

    public static int trailMaxPlayers() {
        return isMobile() ? 8 : 32;
    }

    /**
     * Desktop always gets 1.0, whatever the setting. On mobile the floor of 1.0 only matters if
     * enforceCaps has not run, since the caps keep pixelRatio at 1.5 or more.
     */
    public static float effectivePixelRatio(GameSettings settings) {
        if (!isMobile()) {
            return 1.0f;
        }
        return Math.max(1.0f, settings.pixelRatio);
    }

    public static int maxInflightMeshBuilds() {
        return isMobile() ? 2 : 8;
    }

    public static int maxMeshUploadsPerFrame() {
        // Both branches return 4.
        return isMobile() ? 4 : 4;
    }

    /**
     * Returns zero lights whenever terrain is unlit, checked before the platform.
     */
    public static int maxPointLights(GameSettings settings) {
        if (useUnlitTerrain(settings)) {
            return 0;
        }
        return isMobile() ? 1 : 2;
    }

    public static int workerThreadCount() {
        // Desktop leaves one core spare with a floor of 2, e.g. 8 processors give 7 workers and 2
        // processors give 2.
        return isMobile() ? 2 : Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
    }

    public static int maxChunkLoadsPerUpdate() {
        return isMobile() ? 2 : 3;
    }

    /** One-shot status-line banner for the mobile profile. */
    public static String consumeStatusAnnouncement(GameSettings settings) {
        if (!isMobile()) {
            return null;
        }
        enforceCaps(settings);
        Preferences p = Gdx.app.getPreferences("mycraft_settings");
        String announced = p.getString(PREF_ANNOUNCED_VERSION, "");
        if (PREF_APPLIED.equals(announced)) {
            return null;
        }
        p.putString(PREF_ANNOUNCED_VERSION, PREF_APPLIED);
        p.flush();
        return "Mobile mode ON \u2014 " + BUILD_TAG + ", render " + settings.renderDistance
                + " chunks, lit+fog, " + settings.maxFPS + " FPS";
    }

    /**
     * Also enforces caps before formatting, giving e.g. "  mobile-v25 rd=3 lit 30fps". Desktop
     * gets an empty suffix.
     */
    public static String perfMonitorSuffix(GameSettings settings) {
        if (!isMobile()) {
            return "";
        }
        enforceCaps(settings);
        return String.format("  %s rd=%d lit %dfps", BUILD_TAG, settings.renderDistance, settings.maxFPS);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
