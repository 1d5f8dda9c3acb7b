package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cloud.cyritro.mycraft.stubs.StandInSite;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A group's tray notice opens the chat app with ?group=<id>. */
class ChatAppGroupLinkTest {

    @TempDir
    Path home;

    @Test
    void groupLinkOpensThatGroup() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the chat app's drop target needs a display");
        // Pointing user.home at the per-test temporary folder keeps anything the launcher writes
        // under the home directory out of the real one.
        System.setProperty("user.home", home.toString());
        StandInSite site = StandInSite.start(0);
        try {
            site.createAccount("bob_g", "bob@example.test", "password123");
            // bob_g is created first, so the group can list him as a member when ann_g creates it.
            Cloud cloud = SiteAccounts.signIn(site, "ann_g");
            long gid = Ui.n(cloud.sitePost("group_create", Map.of("name", "Builders", "emoji", "🧱",
                    "members", "bob_g")).get(10, TimeUnit.SECONDS), "group_id");

            // A one-element array lets the lambda that runs on the Swing thread hand the app back
            // to the test thread.
            ChatApp[] app = {null};
            SwingUtilities.invokeAndWait(() -> {
                app[0] = new ChatApp(cloud, p -> {});
                app[0].open("?group=" + gid);
            });
            // The conversation header names the group, as clicking it in the group list does.
            boolean[] open = {false};
            // Polls at most 100 times with 100 ms sleeps, about ten seconds, because the
            // conversation fills in after open returns.
            for (int i = 0; i < 100 && !open[0]; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> open[0] = shows(app[0].view(), "🧱 Builders"));
            }
            assertTrue(open[0]);
            SwingUtilities.invokeAndWait(() -> app[0].dispose());
        } finally {
            site.stop();
        }
    }

    /**
     * Searches the Swing tree depth first. Only a Kit.Text whose text equals the string exactly
     * counts, so a label that holds more than "🧱 Builders" does not match.
     */
    private static boolean shows(Component c, String text) {
        if (c instanceof Kit.Text t && text.equals(t.getText())) return true;
        if (c instanceof Container k) for (Component x : k.getComponents()) if (shows(x, text)) return true;
        return false;
    }
}
