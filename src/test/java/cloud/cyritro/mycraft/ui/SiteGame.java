package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ai.AiOptimizer;
import cloud.cyritro.mycraft.audio.ServerMusic;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.stubs.StandInSite;

import java.lang.reflect.Field;

/** Test helpers: the game's app wired as Mycraft.create() wires it and signed in to the stand-in site; a screen's state. */
public final class SiteGame {
    private SiteGame() {}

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
