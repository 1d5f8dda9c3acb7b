/*
 * Checks that turning music off and back on lets the same server track play again. A cached file
 * for the track exists under a temp home, ServerMusic gets the track info, the music setting is
 * toggled across two updates, and the info arrives once more. Any call on the audio device counts
 * as an opened track, so two calls mean it was opened before and after the toggle.
 */
package cloud.cyritro.mycraft.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.ui.NoGl;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;

class ServerMusicToggleTest {

    @TempDir File home;

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void musicOffThenOnPlaysTheServerTrackAgain() {
        NoGl.install();
        // Files under a temp home, and an audio device that counts the tracks it opens.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (p, m, a) -> new FileHandle(new File(home, (String) a[0])));
        // Answers null to every call, so playing, pausing or disposing the track has no effect.
        Music track = (Music) Proxy.newProxyInstance(Music.class.getClassLoader(), new Class<?>[] {Music.class},
                (p, m, a) -> null);
        int[] opened = {0};
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class},
                (p, m, a) -> { opened[0]++; return track; });
        // Puts a 2048-byte file at the cache path named after the track key "song".
        Gdx.files.external(".cloudos/music-cache/song.mp3").writeBytes(new byte[2048], false);
        JsonObject info = new JsonObject();
        info.addProperty("key", "song");
        info.addProperty("url", "music/song.mp3");
        info.addProperty("duration_ms", 60000);

        GameSettings settings = GameSettings.load();
        ServerMusic music = new ServerMusic(settings, null);
        music.start();
        music.onInfo(info);
        settings.musicEnabled = false;   // Settings -> Audio -> Music off ...
        music.update(0.1f);
        settings.musicEnabled = true;    // ... and on again
        music.update(0.1f);
        music.onInfo(info);              // the next heartbeat's music packet
        // One open for the first info and one more after music comes back on.
        assertEquals(2, opened[0]);
    }
}
