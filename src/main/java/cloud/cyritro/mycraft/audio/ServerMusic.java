package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.function.LongSupplier;

/**
 * Plays the server jukebox: fetches the MP3 the server serves for a
 * track, caches it, and starts it at the same clock-derived offset as every
 * other client (offset = (serverTime mod durationMs) / 1000), then loops it
 * locally. Crossfades when the active track changes.
 */
public final class ServerMusic implements Disposable {
    private static final float FADE = 2.5f;
    private static final float VOLUME = 0.55f;

    private final GameSettings settings;
    private final ApiClient api;
    /**
     * Local wall time until setClock() supplies the server clock.
     */
    private LongSupplier serverTime = System::currentTimeMillis;

    private Music cur, prev;
    private String curKey, loadingKey, wantKey;
    private long curDuration;
    private float fade = 1f;
    private boolean running;

    public ServerMusic(GameSettings settings, ApiClient api) {
        this.settings = settings;
        this.api = api;
    }

    public void setClock(LongSupplier serverTimeMs) {
        this.serverTime = serverTimeMs;
    }

    public void start() {
        running = true;
    }

    /**
     * Clearing wantKey keeps a download that finishes later from starting playback.
     */
    public void stop() {
        running = false;
        wantKey = null;
        if (cur != null) {
            try { cur.stop(); cur.dispose(); } catch (Exception ignored) {}
            cur = null;
        }
        if (prev != null) {
            try { prev.stop(); prev.dispose(); } catch (Exception ignored) {}
            prev = null;
        }
        curKey = null;
    }

    private FileHandle cacheDir() {
        FileHandle d = Gdx.app.getType() == Application.ApplicationType.Desktop
                ? Gdx.files.external(".cloudos/music-cache")
                : Gdx.files.local("music-cache");
        d.mkdirs();
        return d;
    }

    /** A "music" packet: {key, duration_ms, url}; ignored without a url and a positive duration. */
    public void onInfo(JsonObject m) {
        // wantKey is recorded before the running and music checks, so the latest wanted track is
        // known even while music is off.
        if (m == null || !m.has("key")) return;
        String key = m.get("key").getAsString();
        String url = m.has("url") && !m.get("url").isJsonNull()
                ? m.get("url").getAsString() : null;
        long dur = m.has("duration_ms") && !m.get("duration_ms").isJsonNull()
                ? m.get("duration_ms").getAsLong() : 0;
        if (url == null || dur <= 0) return;
        wantKey = key;
        if (!running || !settings.musicEnabled) return;
        // The same key already playing or downloading does not restart.
        if (key.equals(curKey) || key.equals(loadingKey)) return;

        // Each run of non-alphanumeric characters becomes one "_", for example "a/b c" gives
        // "a_b_c.mp3".
        FileHandle f = cacheDir().child(key.replaceAll("[^A-Za-z0-9]+", "_") + ".mp3");
        // A cached file of 1024 bytes or less is treated as missing and fetched again.
        if (f.exists() && f.length() > 1024) {
            play(f, key, dur);
            return;
        }
        loadingKey = key;
        // Runs on the render thread. The .part file plus a move keeps a partial download from ever
        // sitting at the cached name. Playback starts only if no newer key has been wanted since.
        api.getBytes(url).whenComplete((bytes, t) -> Gdx.app.postRunnable(() -> {
            if (key.equals(loadingKey)) loadingKey = null;
            if (bytes == null || bytes.length < 1024) return;
            try {
                FileHandle tmp = cacheDir().child(f.name() + ".part");
                tmp.writeBytes(bytes, false);
                tmp.moveTo(f);
            } catch (Exception e) {
                return;
            }
            if (key.equals(wantKey)) play(f, key, dur);
        }));
    }

    private void play(FileHandle f, String key, long durationMs) {
        if (!running || !settings.musicEnabled) return;
        Music m;
        try {
            m = Gdx.audio.newMusic(f);
        } catch (Throwable e) {
            Gdx.app.error("ServerMusic", "Can't play " + f.name() + ": " + e.getMessage());
            return;
        }
        m.setLooping(true);
        m.setVolume(0f);
        m.play();
        // Example: clock 1,000,000,123 ms with a duration of 180,000 gives a remainder of 100,123,
        // so playback starts at 100.123 s. floorMod keeps the offset non-negative. If setPosition
        // fails, the track plays from 0.
        float offset = (float) ((Math.floorMod(serverTime.getAsLong(), durationMs)) / 1000.0);
        try { m.setPosition(offset); } catch (Throwable ignored) {}
        // When a track arrives mid-crossfade, the one already fading out is dropped at once, and
        // the current track becomes the new fade-out.
        if (prev != null) {
            try { prev.stop(); prev.dispose(); } catch (Exception ignored) {}
        }
        prev = cur;
        cur = m;
        curKey = key;
        curDuration = durationMs;
        fade = 0f;
    }

    /** Call once per frame: runs the crossfade and stops playback when music is off. */
    public void update(float dt) {
        // Turning music off while tracks exist releases them through stop() but keeps running, so
        // the next music packet plays again once music is back on.
        boolean on = running && settings.musicEnabled;
        if (!on) {
            if (cur != null || prev != null) { boolean r = running; stop(); running = r; }
            if (running) curKey = null; // re-sync when switched back on
            return;
        }
        if (fade < 1f) {
            // The crossfade lasts 2.5 s; at dt = 1/60 that is 150 frames. prev is released once
            // the fade completes.
            fade = Math.min(1f, fade + dt / FADE);
            if (cur != null) cur.setVolume(VOLUME * fade);
            if (prev != null) prev.setVolume(VOLUME * (1f - fade));
            if (fade >= 1f && prev != null) {
                try { prev.stop(); prev.dispose(); } catch (Exception ignored) {}
                prev = null;
            }
        }
    }

    @Override
    public void dispose() { stop(); }
}
