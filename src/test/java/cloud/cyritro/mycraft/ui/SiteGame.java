package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ai.AiOptimizer;
import cloud.cyritro.mycraft.audio.ServerMusic;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.stubs.StandInSite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.lang.reflect.Field;

/**
 * Base of the game tests against the stand-in site: each test gets a windowless runtime and a site of its own.
 * Helpers: the game's app wired as Mycraft.create() wires it and signed in to the site; a screen's state.
 */
public abstract class SiteGame {
    protected StandInSite site;

    @BeforeEach
    void startSite() throws Exception {
        NoGl.install();
        site = StandInSite.start(0);
    }

    @AfterEach
    void stopSite() {
        NoGl.uninstall();
        site.stop();
    }

    public static <T extends Mycraft> T signIn(T app, StandInSite site, String name) {
        site.createAccount(name, name + "@example.test", "password1");
        app.settings = GameSettings.load();
        app.session = Session.load();
        app.session.baseUrl = site.base();
        app.api = new ApiClient(app.session);
        app.music = new ServerMusic(app.settings, app.api);
        app.aiOptimizer = new AiOptimizer(app.settings);
        assertTrue(app.api.login(name, "password1").join().get("success").getAsBoolean());
        assertTrue(app.api.authExisting().join().get("success").getAsBoolean());
        return app;
    }

    /** A private field of a screen: what it shows the player. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
