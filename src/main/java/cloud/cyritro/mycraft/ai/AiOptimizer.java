/*
 * Tunes graphics settings from measured frame rates. addSample keeps a rolling window of FPS
 * values and, once enough are held and no cooldown is pending, calls optimize. optimize changes
 * one setting per call: down a fixed ladder when the average is below the floor or recent frames
 * are falling, or, off the mobile profile, up a reverse ladder when the average exceeds 70. update
 * must be called regularly, since it is the only place the cooldown counts down. Settings in force
 * at each decision are stored with a score, and the best one may be re-applied later.
 */
package cloud.cyritro.mycraft.ai;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * AI-assisted automatic settings optimization.
 * Lowers quality one step at a time when FPS is low or falling, raises it when
 * there is headroom, and remembers scored configs to re-apply the best one.
 */
public final class AiOptimizer {
    /**
     * Receives a one-line message for each setting change; with no notifier set, messages are
     * dropped.
     */
    public interface Notifier {
        void notify(String message);
    }

    /**
     * The window holds the newest 60 samples, decisions wait until 30 are held, and after an
     * adjustment 120 update calls must pass before the next one.
     */
    public static final int MAX_SAMPLES = 60;
    public static final int MIN_SAMPLES = 30;
    public static final int COOLDOWN_FRAMES = 120;
    public static final int MAX_HISTORY = 20;
    public static final float TARGET_FPS = 55f;
    public static final float MIN_FPS = 45f;

    private final GameSettings settings;
    private Notifier notifier;
    private final Deque<Float> samples = new ArrayDeque<>();
    private final List<HistoryEntry> history = new ArrayList<>();
    /**
     * Set to COOLDOWN_FRAMES after an adjustment and decremented only by update(), so without
     * update() calls no second adjustment happens.
     */
    private int adjustmentCooldown;
    /**
     * When false, no history is recorded and learned configs are never applied; the step ladders
     * still run.
     */
    public boolean learningEnabled = true;

    private static final class HistoryEntry {
        final float score;
        final float fps;
        final JsonObject config;

        HistoryEntry(float score, float fps, JsonObject config) {
            this.score = score;
            this.fps = fps;
            this.config = config;
        }
    }

    public AiOptimizer(GameSettings settings) {
        this.settings = settings;
    }

    public void setNotifier(Notifier n) { this.notifier = n; }

    private void notify(String msg) {
        if (notifier != null) notifier.notify(msg);
    }

    /** The mobile profile uses a lower FPS floor (24) than desktop (45). */
    public static float minFpsTarget(GameSettings settings) {
        // A null settings object also gets the desktop floor of 45.
        return settings != null && settings.mobileProfileActive ? 24f : MIN_FPS;
    }

    public void addSample(float fps) {
        // Samples are ignored while the feature is off, so the window does not fill in the
        // background.
        if (settings == null || !settings.aiOptimization) return;
        samples.addLast(fps);
        while (samples.size() > MAX_SAMPLES) samples.removeFirst();

        // While the cooldown is zero, optimize runs on every sample even if it changes nothing,
        // because the cooldown is set only when one of its ladders is entered.
        if (samples.size() >= MIN_SAMPLES && adjustmentCooldown <= 0) {
            optimize();
        }
    }

    public void update() {
        if (adjustmentCooldown > 0) adjustmentCooldown--;
    }

    private float average() {
        if (samples.isEmpty()) return 0f;
        float s = 0;
        for (float v : samples) s += v;
        return s / samples.size();
    }

    private float scoreCurrent() {
        if (samples.isEmpty()) return 0f;
        float avg = average();
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (float v : samples) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        // Stability is one minus the FPS range relative to the average, clamped at zero;
        // Math.max(1, avg) avoids dividing by zero. For samples averaging 50 with min 40 and max
        // 60, stability is 1 - 20/50 = 0.6, fpsScore is 50/55 ≈ 0.91, and the score is 0.91 × 0.7
        // + 0.6 × 0.3 ≈ 0.82.
        float stability = Math.max(0, 1f - (max - min) / Math.max(1, avg));
        float fpsScore = Math.min(avg / TARGET_FPS, 2f);
        return fpsScore * 0.7f + stability * 0.3f;
    }

    private JsonObject snapshotConfig() {
        return settings.snapshot();
    }

    private void optimize() {
        float avg = average();

        boolean trendingDown = false;
        if (samples.size() >= 10) {
            float last10 = 0; int i = 0;
            // Adds only the newest 10 samples, those whose index is at least size - 10. With 60
            // samples averaging 50, a last-10 mean of 44 is below 50 - 5, so the trend counts as
            // falling even though 50 is above the floor.
            for (float v : samples) { if (i++ >= samples.size() - 10) last10 += v; }
            last10 /= 10f;
            trendingDown = last10 < avg - 5f;
        }

        // The snapshot is taken before any setting changes below, so it pairs the configuration in
        // force with the score of the current window. Only the newest MAX_HISTORY entries are
        // kept.
        if (learningEnabled && (avg < minFpsTarget(settings) || trendingDown
                || (avg > 70 && !settings.mobileProfileActive))) {
            HistoryEntry he = new HistoryEntry(scoreCurrent(), avg, snapshotConfig());
            history.add(he);
            if (history.size() > MAX_HISTORY) history.remove(0);
        }

        // Low or falling FPS: step quality down one setting at a time.
        if (avg < minFpsTarget(settings) || trendingDown) {
            // Each call takes only the first step whose condition holds, in this order. Once every
            // step is exhausted nothing changes, but the cooldown is still set.
            if (settings.syncDistance > 1) {
                settings.syncDistance--;
                notify("AI: Reduced sync distance to " + settings.syncDistance);
            } else if (settings.antialiasing) {
                settings.antialiasing = false;
                notify("AI: Disabled antialiasing");
            } else if (settings.pixelRatio > (settings.mobileProfileActive ? 1.05f : 0.75f)) {
                float floor = settings.mobileProfileActive ? 1.0f : 0.75f;
                settings.pixelRatio = Math.max(floor, settings.pixelRatio - 0.25f);
                notify(String.format("AI: Reduced pixel ratio to %.2f", settings.pixelRatio));
            } else if (settings.particles) {
                settings.particles = false;
                notify("AI: Disabled particles");
            } else if (!"off".equals(settings.shadowQuality)) {
                settings.shadowQuality = "off";
                notify("AI: Disabled shadows");
            } else if ("complex".equals(settings.npcComplexity)) {
                settings.npcComplexity = "simple";
                notify("AI: Simplified NPC animations");
            } else if ("smooth".equals(settings.lightingEffects)) {
                settings.lightingEffects = "basic";
                notify("AI: Reduced lighting to basic");
            } else if ("basic".equals(settings.lightingEffects)) {
                // Turning block light off also needs a remesh.
                settings.lightingEffects = "off";
                settings.mobileLightingRemeshPending = true;
                notify("AI: Disabled block-light meshing");
            } else if (settings.reflections) {
                settings.reflections = false;
                notify("AI: Disabled reflections");
            } else if (settings.clouds) {
                settings.clouds = false;
                notify("AI: Disabled clouds");
            } else if (settings.renderDistance > 1) {
                settings.renderDistance--;
                notify("AI: Reduced render distance to " + settings.renderDistance);
            }
            adjustmentCooldown = COOLDOWN_FRAMES;
        } else if (avg > 70 && !settings.mobileProfileActive) {
            JsonObject best = findBestConfig();
            // When a learned config exists, it replaces the settings on about 30% of these calls.
            // Otherwise the first unmet step below is taken, starting with render distance, which
            // climbs one step per cooldown until 128 before any later step runs.
            if (best != null && learningEnabled && Math.random() < 0.3) {
                settings.applySnapshot(best);
                notify("AI: Applied learned optimal config");
            } else if (settings.renderDistance < 128) {
                settings.renderDistance++;
                notify("AI: Increased render distance to " + settings.renderDistance);
            } else if (settings.syncDistance < 4 && settings.syncDistance < settings.renderDistance) {
                settings.syncDistance++;
                notify("AI: Increased sync distance to " + settings.syncDistance);
            } else if (!settings.clouds) {
                settings.clouds = true;
                notify("AI: Enabled clouds");
            } else if (!settings.reflections) {
                settings.reflections = true;
                notify("AI: Enabled reflections");
            } else if ("basic".equals(settings.lightingEffects) && !settings.mobileProfileActive) {
                settings.lightingEffects = "smooth";
                notify("AI: Upgraded to smooth lighting");
            } else if ("simple".equals(settings.npcComplexity)) {
                settings.npcComplexity = "complex";
                notify("AI: Enabled complex NPC animations");
            } else if (!settings.particles) {
                settings.particles = true;
                notify("AI: Enabled particles");
            } else if ("off".equals(settings.shadowQuality)) {
                settings.shadowQuality = "low";
                notify("AI: Enabled low shadows");
            } else if (settings.pixelRatio < 1.5f) {
                settings.pixelRatio = Math.min(1.5f, settings.pixelRatio + 0.25f);
                notify(String.format("AI: Increased pixel ratio to %.2f", settings.pixelRatio));
            } else if (!settings.antialiasing) {
                settings.antialiasing = true;
                notify("AI: Enabled antialiasing");
            }
            adjustmentCooldown = COOLDOWN_FRAMES;
        }
    }

    private JsonObject findBestConfig() {
        if (history.isEmpty()) return null;
        HistoryEntry best = history.get(0);
        // The strict comparison keeps the earliest entry among equal scores.
        for (HistoryEntry h : history) if (h.score > best.score) best = h;
        return best.config;
    }
}
