/*
 * Builds the shared services once in create() and then forwards every libGDX lifecycle call to a
 * single current screen. Platform code fills the static launch fields and hooks before startup.
 * create() reads the launch fields to choose between the start screen and the login screen. All
 * screen changes go through switchScreen, so only one screen is live at a time. dispose() releases
 * resources before saving settings and session.
 */
package cloud.cyritro.mycraft;

import cloud.cyritro.mycraft.ai.AiOptimizer;
import cloud.cyritro.mycraft.audio.ServerMusic;
import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.ui.GameScreen;
import cloud.cyritro.mycraft.ui.LoginScreen;
import cloud.cyritro.mycraft.ui.RegisterScreen;
import cloud.cyritro.mycraft.ui.StartScreen;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import java.util.function.Consumer;

/** Root game class — owns the HTTP client, settings and current screen. */
public class Mycraft extends ApplicationAdapter {

    public GameSettings settings;
    public Session session;
    public ApiClient api;
    public SfxSynth sfx;
    /** Server jukebox audio engine — plays as the background soundtrack. */
    public ServerMusic music;
    public AiOptimizer aiOptimizer;

    /**
     * Null until create() installs the first screen, which is why every lifecycle forwarder checks
     * it.
     */
    private Screen current;

    /** Platform hook for switching fullscreen on or off. */
    public static volatile Consumer<Boolean> fullscreenHook;
    /** Run at most once, by {@link #signalReady()}. */
    public static volatile Runnable readyHook;
    /** Platform hook for opening the chat input. */
    public static volatile Runnable openChatHook;

    /** Launch args set before create(). */
    public static volatile String launchSessionId;
    public static volatile String launchServerUrl;
    public static volatile int launchWorldId;

    public static void signalReady() {
        // Clearing the field before running it means a repeated call finds null and does nothing.
        Runnable r = readyHook;
        readyHook = null;
        if (r != null) r.run();
    }

    public void requestTravel(int worldId) {
        if (com.badlogic.gdx.Gdx.app == null) {
            // Not started yet: remember the destination for create().
            launchWorldId = worldId;
            return;
        }
        // Posting the switch runs it on the render thread in a later frame, so this can be called
        // from other threads. Unlike the launch path in create(), which passes true, this passes
        // false.
        com.badlogic.gdx.Gdx.app.postRunnable(() -> switchScreen(new StartScreen(this, worldId, false)));
    }

    @Override
    public void create() {
        // Settings load first, and the mobile profile adjusts them before the audio engines and
        // optimizer are built from them. The session loads before the ApiClient that takes it.
        settings = GameSettings.load();
        MobilePerformanceProfile.applyIfNeeded(settings);
        session = Session.load();
        api = new ApiClient(session);
        sfx = new SfxSynth(settings);
        music = new ServerMusic(settings, api);
        aiOptimizer = new AiOptimizer(settings);

        // Empty launch strings count as absent, so the stored base URL is kept.
        if (launchServerUrl != null && !launchServerUrl.isEmpty()) {
            session.baseUrl = launchServerUrl;
        }
        if (launchSessionId != null && !launchSessionId.isEmpty()) {
            // Already authenticated — adopt the session cookie and go straight
            // to the StartScreen.
            api.useSessionCookie(launchSessionId);
            switchScreen(new StartScreen(this, launchWorldId, true));
        } else {
            showLogin();
        }
    }

    public void showStart() {
        switchScreen(new StartScreen(this, 0, false));
    }

    public void showLogin() {
        switchScreen(new LoginScreen(this));
    }

    public void showRegister() {
        switchScreen(new RegisterScreen(this));
    }

    public void showGame() {
        switchScreen(new GameScreen(this));
    }

    /**
     * The old screen is disposed, not just hidden. The immediate resize gives the new screen the
     * current window size without waiting for a resize event.
     */
    private void switchScreen(Screen next) {
        if (current != null) current.dispose();
        current = next;
        current.show();
        current.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void render() {
        if (current != null) current.render(Gdx.graphics.getDeltaTime());
    }

    @Override
    public void resize(int width, int height) {
        if (current != null) current.resize(width, height);
    }

    @Override
    public void pause() {
        if (current != null) current.pause();
    }

    @Override
    public void resume() {
        if (current != null) current.resume();
    }

    @Override
    public void dispose() {
        // Settings and session are saved last, after the screen, network client and audio are
        // released, so changes made during play, including the optimizer's, are written out.
        if (current != null) current.dispose();
        if (api != null) api.close();
        if (music != null) music.dispose();
        if (sfx != null) sfx.dispose();
        if (settings != null) settings.save();
        if (session != null) session.save();
    }
}
