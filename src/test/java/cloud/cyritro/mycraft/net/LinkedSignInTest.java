package cloud.cyritro.mycraft.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.stubs.StandInSite;
import cloud.cyritro.mycraft.ui.AuthUi;
import cloud.cyritro.mycraft.ui.LoginScreen;
import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.ui.SiteGame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** The login screen's linked sign-in: the browser gets the hand-off token, the game claims a signed-in session. */
class LinkedSignInTest extends SiteGame {
    @AfterEach
    void tearDown() {
        // The base class's teardown does not reset Gdx.net, so the proxy installed in the test is
        // cleared here.
        Gdx.net = null;
    }

    @Test
    void theClaimedHandOffSignsTheGameIn() throws Exception {
        StandInSite.Account lena = site.createAccount("lena", "lena@example.test", "password1");
        boolean[] started = {false};
        // Overriding showStart records that sign-in finished instead of switching screens.
        Mycraft app = new Mycraft() {
            @Override public void showStart() { started[0] = true; }
        };
        app.settings = GameSettings.load();
        app.session = Session.load();
        app.session.baseUrl = site.base();
        app.api = new ApiClient(app.session);
        String[] browser = {null};
        // Only openURI is recorded; every call answers true.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class}, (p, m, a) -> {
            if (m.getName().equals("openURI")) browser[0] = (String) a[0];
            return true;
        });
        LoginScreen login = new LoginScreen(app);
        login.show();
        // Runs posted work until the screen's private linked array holds one entry, so the first
        // linked button can be laid out.
        NoGl.runUntil(() -> ((String[]) SiteGame.field(login, "linked")).length == 1);
        login.render(0f);
        AuthUi.Rect button = AuthUi.loginLayout(app, 1280, 800, true, 0, 1).linkedButtons[0];
        // The layout's rects are y-up while touchDown takes y-down, so the centre is flipped
        // against the 800-pixel height: a button at y 100 with h 40 is tapped at 800 - 100 - 20 =
        // 680.
        login.touchDown((int) (button.x + button.w / 2), (int) (800 - button.y - button.h / 2), 0, 0);

        // The user signs in on the provider's page the game opened.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(browser[0]))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=lena&password=password1")).build(),
                HttpResponse.BodyHandlers.ofString());
        NoGl.runUntil(() -> { login.render(2f); return started[0]; });
        assertEquals(lena.id, app.session.playerId);
        assertTrue(app.session.connected);
        login.dispose();
        app.api.close();
    }
}
