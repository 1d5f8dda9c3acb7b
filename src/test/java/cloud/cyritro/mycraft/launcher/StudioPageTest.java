/*
 * Opens a LauncherFrame for an account signed in on a fresh site in each test, and drives the skin
 * and block studios on the event thread with synthetic mouse events and button clicks. browse then
 * polls market_browse for "Blue brow" until the published item shows up, and picture decodes a
 * texture from the item's data URL. inDashboard owns the site and the frame for each test. find is
 * the depth-first component search that RunningLauncherTest uses as well.
 */
package cloud.cyritro.mycraft.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cloud.cyritro.mycraft.stubs.StandInSite;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publishing from the Skin Studio against the stand-in site, as the dashboard joins the studio. */
class StudioPageTest {

    @TempDir
    Path home;

    /** The body of a test that works in the dashboard of an account signed in on a fresh site. */
    private interface InDashboard {
        void run(Cloud cloud, LauncherFrame frame) throws Exception;
    }

    private void inDashboard(String user, InDashboard body) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the studio lives in the dashboard window");
        // Each test points user.home at its own temp directory before the site and the sign-in are
        // created.
        System.setProperty("user.home", home.toString());
        StandInSite site = StandInSite.start(0);
        try {
            Cloud cloud = SiteAccounts.signIn(site, user);
            LauncherFrame[] f = {null};
            SwingUtilities.invokeAndWait(() -> f[0] = new LauncherFrame(cloud));
            body.run(cloud, f[0]);
            // Removes the frame's tray icon and disposes it on the event thread; the site is
            // stopped in the finally block whether or not the body fails.
            SwingUtilities.invokeAndWait(() -> { f[0].removeTray(); f[0].dispose(); });
        } finally {
            site.stop();
        }
    }

    @Test
    void paintedSkinIsPublishedAndEditedInPlaceWithItsPixels() throws Exception {
        inDashboard("studio_user", (cloud, frame) -> {
            SwingUtilities.invokeAndWait(() -> {
                frame.show("skin-studio");
                Container root = (Container) frame.page("skin-studio").view();
                // Paint the face's top-left pixel (8,8) with the studio's colour.
                Component grid = find(root, c -> c.getClass().getSimpleName().equals("Grid")).get(0);
                // With cell set to 10, the press point (82, 82) lies 2 px inside the cell of pixel
                // (8, 8).
                grid.setSize(640, 640);
                int cell = 10;
                grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                        8 * cell + 2, 8 * cell + 2, 1, false, MouseEvent.BUTTON1));
                ((JTextField) find(root, c -> c instanceof JTextField).get(0)).setText("Blue brow");
                JButton publish = (JButton) find(root, c -> c instanceof JButton b && "Publish".equals(b.getText())).get(0);
                publish.doClick();
            });
            JsonArray items = browse(cloud, "skin", 1);
            BufferedImage skin = picture(items.get(0).getAsJsonObject(), "skin");
            assertEquals(0xFF3B82F6, skin.getRGB(8, 8));
            // Pixel (9, 9) keeps the starting skin's colour, which shows that the stroke painted
            // only the pressed pixel.
            assertEquals(0xFFE0AC69, skin.getRGB(9, 9));

            // Edit (MarketPage hands the studio the full item) re-opens its pixels and publishes over it.
            JsonObject mine = items.get(0).getAsJsonObject();
            SwingUtilities.invokeAndWait(() -> {
                StudioPage st = (StudioPage) frame.page("skin-studio");
                // Loads the full market item, as an edit from MarketPage would, then publishes it
                // again.
                st.load(mine);
                find((Container) st.view(), c -> c instanceof JButton b && "Publish".equals(b.getText()))
                        .forEach(b -> ((JButton) b).doClick());
            });
            // browse stops at the first non-empty result, and the old item already satisfies that.
            // The pause gives the re-publish time to land before browse reads.
            Thread.sleep(500);
            items = browse(cloud, "skin", 1);
            // A single item means the edit replaced the old one instead of adding another.
            assertEquals(1, items.size());
            assertEquals(0xFF3B82F6, picture(items.get(0).getAsJsonObject(), "skin").getRGB(8, 8));
        });
    }

    @Test
    void strokeOnTheBlockTopPaintsTheTop() throws Exception {
        inDashboard("block_user", (cloud, frame) -> {
            SwingUtilities.invokeAndWait(() -> {
                frame.show("block-studio");
                Container root = (Container) frame.page("block-studio").view();
                ((JToggleButton) find(root, c -> c instanceof JToggleButton b && "Top".equals(b.getText())).get(0)).doClick();
                // A stroke over the top's first two pixels: a press, then a drag to the next cell.
                Component grid = find(root, c -> c.getClass().getSimpleName().equals("Grid")).get(0);
                // Press at (5, 5) and drag to (15, 5): with 10 px cells these land in cells (0, 0)
                // and (1, 0), the two pixels asserted below.
                grid.setSize(160, 160);
                grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                        5, 5, 1, false, MouseEvent.BUTTON1));
                grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
                        15, 5, 1, false, MouseEvent.BUTTON1));
                ((JTextField) find(root, c -> c instanceof JTextField).get(0)).setText("Blue brow");
                ((JButton) find(root, c -> c instanceof JButton b && "Publish".equals(b.getText())).get(0)).doClick();
            });
            BufferedImage top = picture(browse(cloud, "block", 1).get(0).getAsJsonObject(), "top");
            assertEquals(0xFF3B82F6, top.getRGB(0, 0));
            assertEquals(0xFF3B82F6, top.getRGB(1, 0));
        });
    }

    private static JsonArray browse(Cloud cloud, String kind, int atLeast) throws Exception {
        JsonArray items = new JsonArray();
        // Up to 50 polls, each after a 100 ms sleep, about 5 s in all. It returns whatever it saw
        // last, possibly empty, and then the caller's get(0) fails.
        for (int i = 0; i < 50 && items.size() < atLeast; i++) {
            Thread.sleep(100);
            JsonObject d = cloud.cb("market_browse", Map.of("kind", kind, "q", "Blue brow", "sort", "new", "page", "0"))
                    .get(10, TimeUnit.SECONDS);
            items = Ui.a(d, "items");
        }
        return items;
    }

    private static BufferedImage picture(JsonObject item, String texture) throws Exception {
        String url = Ui.s(Ui.o(item.get("data")), texture);
        // The texture is a data URL; everything after its first comma is base64 PNG bytes.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
    }

    static List<Component> find(Container root, java.util.function.Predicate<Component> p) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (p.test(c)) out.add(c);
            // Recurses into every container, matched or not, so a parent is listed before its
            // children.
            if (c instanceof Container k) out.addAll(find(k, p));
        }
        return out;
    }
}
