package cloud.cyritro.mycraft.net;

import cloud.cyritro.mycraft.render.SkyEnvironment;

import com.badlogic.gdx.graphics.Color;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server-synchronized world clock + sky colour. Resyncs periodically against the server time;
 * without an API client it tracks local wall time. Drives the day/night sky.
 */
public final class WorldClock {

    private final ApiClient api; // null = local-only (no sync, tracks wall time)
    public static final long RESYNC_INTERVAL_MS = 60_000L; // re-fetch the server clock this often
    private final AtomicLong lastSyncWallMs = new AtomicLong(0L);
    private final AtomicBoolean syncInFlight = new AtomicBoolean(false);
    private float accumSec = 0f;
    /** Realm time override: when set, sky/sun/moon/ambient render at this 48-unit game hour.
     *  The shared game clock (serverTimeMs) is untouched; null = follow the real clock. */
    public volatile Float realmHour48 = null;

    public WorldClock(ApiClient api) { this.api = api; }

    /** Local-only clock: never calls the network, tracks wall time. */
    public static WorldClock localOnly() { return new WorldClock(null); }

    /** (Re)fetch the server clock. Safe to call from any thread. */
    public void sync() {
        if (api == null) return; // local-only clock: nothing to sync
        // Keeps at most one request outstanding. The flag is cleared in the callback on success or
        // failure.
        if (!syncInFlight.compareAndSet(false, true)) return; // already a request outstanding
        long sentAt = System.currentTimeMillis();
        ApiClient.onGl(api.getServerTime(sentAt), (result, err) -> {
            syncInFlight.set(false);
            if (err == null && result != null && result.has("success")
                    && result.get("success").getAsBoolean()) {
                // Only success moves the stamp, so after a failure update() retries on the next
                // frame.
                lastSyncWallMs.set(System.currentTimeMillis());
            }
        });
    }

    /** Call once per frame. */
    public void update(float deltaSeconds) {
        accumSec += deltaSeconds;
        long nowMs = System.currentTimeMillis();
        // Periodically refresh against the server clock (no-op when local-only).
        long sinceSync = nowMs - lastSyncWallMs.get();
        // A stamp of 0 means never synced. Until the first success, sync() is attempted every
        // frame, but only one request at a time.
        if (lastSyncWallMs.get() == 0 || sinceSync >= RESYNC_INTERVAL_MS) {
            sync();
        }
    }

    /** Synced server time (ms): local wall time plus the session's server offset, or plain
     *  local wall time for a local-only clock. */
    public long serverTimeMs() {
        if (api == null) return System.currentTimeMillis();
        return System.currentTimeMillis() + api.session().serverTimeOffset;
    }

    /**
     * Current game hour (0..48): the realm override if set, otherwise derived from the server
     * time. All sky, sun, moon and ambient values render from this hour.
     */
    public float gameHour48() {
        Float fixed = realmHour48;
        // The volatile is read once, so a concurrent clear cannot null it between the check and
        // the use.
        return (fixed != null) ? fixed : SkyEnvironment.gameHour48(serverTimeMs());
    }

    /** Apply a realm time override. Named modes map to fixed points on the cycle; "fixed" maps
     *  the given hour; any other mode follows the real clock again. */
    public void setRealmTime(String mode, int hour) {
        Double frac = null;
        if ("day".equals(mode)) frac = 0.25;
        else if ("night".equals(mode)) frac = 0.75;
        else if ("sunrise".equals(mode)) frac = 0.02;
        else if ("sunset".equals(mode)) frac = 0.48;
        else if ("fixed".equals(mode)) frac = (((hour - 6) / 24.0) % 1.0 + 1.0) % 1.0;
        if (frac == null) { realmHour48 = null; return; } // unknown → real clock
        // frac is the fraction of the 48-unit game day (0 sunrise, 0.25 noon, 0.75 midnight).
        // Computed once here. gameHour48 then returns it without consulting the clock until it is
        // cleared.
        realmHour48 = (float) (frac * 48.0);
    }

    /** Sky clear color for the current world hour. */
    public Color skyColor() {
        return SkyEnvironment.skyColor(gameHour48());
    }

    /** Directional sun intensity for the current world hour. */
    public float sunIntensity() {
        return SkyEnvironment.sunIntensity(gameHour48());
    }

    /** Directional moon intensity for the current world hour. */
    public float moonIntensity() {
        return SkyEnvironment.moonIntensity(gameHour48());
    }

    /** Ambient light intensity for the current world hour. */
    public float ambientIntensity() {
        return SkyEnvironment.ambientIntensity(gameHour48());
    }
}
