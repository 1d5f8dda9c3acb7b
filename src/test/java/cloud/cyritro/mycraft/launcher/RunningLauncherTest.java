package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cloud.cyritro.mycraft.stubs.StandInSite;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher as LauncherMain starts it from a saved session, holding the single-instance port: a second
 *  start, the local API on that port (Presence), and the dashboard's autostart setting and pop-out. */
class RunningLauncherTest {

    @TempDir
    static Path home;
    static StandInSite site;
    static LauncherFrame frame;

    @BeforeAll
    static void start() throws Exception {
        // Without a display the whole class is skipped; site then stays null, which stop checks
        // for.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the launcher is a window");
        // Set before Config.load, so the config is read from and saved to this temp home.
        System.setProperty("user.home", home.toString());
        site = StandInSite.start(0);
        Config.load();   // the signed-in session below is saved to this home's launcher.json
        Cloud signedIn = SiteAccounts.signIn(site, "instance_user");
        signedIn.config().lastPage = "realms";
        signedIn.config().save();
        LauncherMain.main(new String[0]);
        // main does not return the frame, so every open frame is scanned until a showing
        // LauncherFrame appears.
        frame = await(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof LauncherFrame l && l.isShowing()) return l;
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        if (site == null) return;
        // Runs on the event thread: the tray icon is removed and the window disposed before the
        // instance port is released.
        if (frame != null) SwingUtilities.invokeAndWait(() -> { frame.removeTray(); frame.dispose(); });
        // Frees port 47391 for whatever runs next in this JVM.
        var release = LauncherMain.class.getDeclaredMethod("releaseInstance");
        release.setAccessible(true);
        release.invoke(null);
        site.stop();
    }

    @Test
    void secondStartHandsItsLinkToTheRunningInstance() throws Exception {
        // A process of its own, as a cloudos: link or a second click starts it.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                LauncherMain.class.getName(), "cloudos://app/chat")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor returns false if the process is still running after 30 s. destroyForcibly ends
        // it either way, so a hung second start fails the test instead of staying alive.
        boolean handedOver = second.waitFor(30, TimeUnit.SECONDS);
        second.destroyForcibly();
        assertTrue(handedOver, "the second start exits once it has handed its link over");
        AppWindow chat = await(() -> AppWindow.all().stream()
                .filter(w -> w.app == NativeApp.CHAT && w.isShowing()).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(() -> chat.dispatchEvent(new WindowEvent(chat, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void localApiListsTheAppsAndOpensAPageForTheSiteOnly() throws Exception {
        String origin = site.base().replaceAll("/$", "");
        HttpResponse<String> apps = get("/cloudos/apps", origin);
        assertEquals(origin, apps.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        JsonObject listed = JsonParser.parseString(apps.body()).getAsJsonObject().getAsJsonObject("apps");
        assertEquals(NativeApp.available().keySet(), listed.keySet());
        assertEquals("Cloud Chat", listed.get("chat").getAsString());
        // Any other origin is refused with 403.
        assertEquals(403, get("/cloudos/apps", "https://elsewhere.example").statusCode());

        assertEquals(200, get("/cloudos/open?slug=cloud-market", origin).statusCode());
        // The opened page's slug becomes the config's last page; await waits until that is so.
        await(() -> "cloud-market".equals(frame.cloud.config().lastPage));
    }

    @Test
    void startupSettingWritesTheAutostartEntryAndRemovesIt() throws Exception {
        // The installed launcher the entry starts (LauncherMain.exe reads this property).
        Path exe = Files.createFile(home.resolve("CloudLife.exe"));
        // Cleared in the finally block, so later tests in this JVM don't see it.
        System.setProperty("cloudlife.exe", exe.toString());
        try {
            Path entry = home.resolve(".config/autostart/cloudlife-launcher.desktop");
            // Relies on the menu order: the second menu's first item is the startup toggle.
            JMenuItem startup = frame.getJMenuBar().getMenu(1).getItem(0);
            SwingUtilities.invokeAndWait(startup::doClick);
            // The entry is a .desktop file under the test home's .config/autostart; its Exec line
            // quotes the exe path and adds --autostart.
            assertTrue(Files.readString(entry).contains("\nExec=\"" + exe + "\" --autostart\n"));
            assertTrue(frame.cloud.config().runOnStartup);
            // A second click turns the setting off: the entry file is deleted and the flag
            // cleared.
            SwingUtilities.invokeAndWait(startup::doClick);
            assertFalse(Files.exists(entry));
            assertFalse(frame.cloud.config().runOnStartup);
        } finally {
            System.clearProperty("cloudlife.exe");
        }
    }

    @Test
    void pagePopsOutOfTheFrameAndGoesBackToItsTab() throws Exception {
        // A one-element array, so the lambda run on the event thread can hand the page's view back
        // to the test thread.
        JComponent[] realms = {null};
        SwingUtilities.invokeAndWait(() -> {
            frame.show("realms");
            realms[0] = frame.page("realms").view();
            button(frame, "Pop out").doClick();
        });
        // Waits until the page's window ancestor is a showing PopOut.
        PopOut pop = await(() -> SwingUtilities.getWindowAncestor(realms[0]) instanceof PopOut p && p.isShowing() ? p : null);
        SwingUtilities.invokeAndWait(() -> button(pop, "Put it back in its tab").doClick());
        await(() -> SwingUtilities.getWindowAncestor(realms[0]) == frame && realms[0].isShowing());
        // Once the page is back in the frame, the pop-out window has been disposed, and the last
        // page is still "realms".
        assertFalse(pop.isDisplayable());
        assertEquals("realms", frame.cloud.config().lastPage);
    }

    /** The button with this label or, for emoji labels, this tooltip. */
    private static JButton button(java.awt.Window w, String text) {
        // Takes the first match of StudioPageTest.find's depth-first search; with no match, get(0)
        // throws.
        return (JButton) StudioPageTest.find(w, c -> c instanceof JButton b
                && (text.equals(b.getText()) || text.equals(b.getToolTipText()))).get(0);
    }

    private static HttpResponse<String> get(String path, String origin) throws Exception {
        // HTTP/1.1 is forced on each call; the port is the fixed single-instance port the launcher
        // holds.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:47391" + path)).header("Origin", origin).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Polls on the event thread until the answer is neither null nor false. */
    private static <T> T await(Supplier<T> answer) throws Exception {
        Object[] v = {null};
        // Up to 150 tries with 100 ms between them, the first without a sleep, which is about 15
        // s. Both null and Boolean.FALSE count as not ready, so boolean conditions work too.
        for (int i = 0; i < 150 && (v[0] == null || Boolean.FALSE.equals(v[0])); i++) {
            if (i > 0) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> v[0] = answer.get());
        }
        // After the last try an unmet condition fails the test instead of returning null.
        assertTrue(v[0] != null && !Boolean.FALSE.equals(v[0]), "not within 15 s");
        @SuppressWarnings("unchecked") T t = (T) v[0];
        return t;
    }
}
