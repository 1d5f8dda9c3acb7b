package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.stubs.StandInSite;

import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's sign-in path against the stand-in site: Cloud.login (with its resume), then the dashboard. */
class LauncherSignInTest {

    @TempDir
    Path home;

    @Test
    void registerPageMakesAnAccountThatSignsIn() throws Exception {
        System.setProperty("user.home", home.toString());
        StandInSite site = StandInSite.start(0);
        try {
            // "Create an account" opens this page in a browser; the browser posts the form's fields in order.
            Config cfg = new Config();
            cfg.server = site.base();
            HttpClient browser = HttpClient.newHttpClient();
            String page = browser.send(HttpRequest.newBuilder(URI.create(cfg.base() + "?page=register")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // Captures each input's name attribute in the order the inputs appear, so the form is
            // rebuilt under the page's own field names.
            List<String> fields = Pattern.compile("<input[^>]* name=\"(\\w+)\"").matcher(page).results().map(m -> m.group(1)).toList();
            BiFunction<String, String, String> post = (pass, confirm) -> {
                // Values are paired with the inputs by position: username, email, password, then
                // confirmation.
                String[] values = {"web_user", "web@example.test", pass, confirm};
                StringBuilder form = new StringBuilder();
                // Joins the name=value pairs with "&" and applies no URL encoding to them.
                for (int i = 0; i < fields.size(); i++) form.append(i == 0 ? "" : "&").append(fields.get(i)).append('=').append(values[i]);
                return browser.sendAsync(HttpRequest.newBuilder(URI.create(cfg.base() + "?page=register"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString()).join().body();
            };
            // The same form is posted twice: the mismatched pair has to be rejected before the
            // matching pair creates the account.
            assertTrue(post.apply("password123", "password124").contains("Passwords do not match"));
            assertTrue(post.apply("password123", "password123").contains("Account created"));

            // The new account signs in to the launcher and to the game.
            new Cloud(cfg).login("web_user", "password123").get(10, TimeUnit.SECONDS);
            Session s = Session.load();
            s.baseUrl = site.base();
            assertTrue(new ApiClient(s).login("web_user", "password123").join().get("success").getAsBoolean());
        } finally {
            site.stop();
        }
    }

    @Test
    void signInReachesTheDashboard() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dashboard is a window");
        System.setProperty("user.home", home.toString());
        StandInSite site = StandInSite.start(0);
        try {
            StandInSite.Account a = site.createAccount("frame_user", "frame@example.test", "password123");
            Config cfg = new Config();
            cfg.server = site.base();
            cfg.lastPage = "realms";
            Cloud cloud = new Cloud(cfg);
            cloud.login("frame_user", "password123").get(10, TimeUnit.SECONDS);
            // The id Cloud reports after login has to be the one the site gave the account when it
            // was created.
            assertEquals(a.id, cloud.userId());

            LauncherFrame[] f = {null};
            SwingUtilities.invokeAndWait(() -> f[0] = new LauncherFrame(cloud));
            // The status line shows the balance the site keeps for the signed-in account.
            String[] shown = {""};
            // Polls up to 100 times, 100 ms apart, until the label ends in "CB", because the
            // balance arrives after the frame has been built.
            for (int i = 0; i < 100 && !shown[0].endsWith("CB"); i++) {
                Thread.sleep(100);
                // The label is read on the Swing thread, and the value is passed out through the
                // one-element array.
                SwingUtilities.invokeAndWait(() -> shown[0] = f[0].balance.getText());
            }
            // The expected text is START_BALANCE passed through Ui.fmt, followed by " CB".
            assertEquals(Ui.fmt(StandInSite.START_BALANCE) + " CB", shown[0]);
            // LauncherMain and RealmsPage cast this page to start the game.
            SwingUtilities.invokeAndWait(() -> assertInstanceOf(Pages.CloudLife.class, f[0].page("cloudlife")));
            // removeTray runs before dispose, both inside one Swing-thread task.
            SwingUtilities.invokeAndWait(() -> { f[0].removeTray(); f[0].dispose(); });
        } finally {
            site.stop();
        }
    }
}
