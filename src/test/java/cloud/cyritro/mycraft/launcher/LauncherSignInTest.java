package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cloud.cyritro.mycraft.stubs.StandInSite;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's sign-in path against the stand-in site: Cloud.login (with its resume), then the dashboard. */
class LauncherSignInTest {

    @TempDir
    Path home;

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
            assertEquals(a.id, cloud.userId());

            LauncherFrame[] f = {null};
            SwingUtilities.invokeAndWait(() -> f[0] = new LauncherFrame(cloud));
            // The status line shows the balance the site keeps for the signed-in account.
            String[] shown = {""};
            for (int i = 0; i < 100 && !shown[0].endsWith("CB"); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> shown[0] = f[0].balance.getText());
            }
            assertEquals(Ui.fmt(StandInSite.START_BALANCE) + " CB", shown[0]);
            // LauncherMain and RealmsPage cast this page to start the game.
            SwingUtilities.invokeAndWait(() -> assertInstanceOf(Pages.CloudLife.class, f[0].page("cloudlife")));
            SwingUtilities.invokeAndWait(() -> { f[0].removeTray(); f[0].dispose(); });
        } finally {
            site.stop();
        }
    }
}
