package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** A dedicated native window hosting a WebView, one window per web app. Reopening an
 *  app that's already up focuses its window instead of stacking duplicates. */
public final class WebWindow extends JFrame {
    private static final java.util.Map<String, WebWindow> OPEN = new java.util.LinkedHashMap<>();
    private final String key;
    private final WebView view;

    /** Pop a path (or an http URL) into its own window, keyed by its first path segment. */
    public static WebWindow open(Cloud cloud, String path) {
        String p = path == null ? "" : path.trim();
        if (p.startsWith(cloud.base())) p = "/" + p.substring(cloud.base().length());
        String slug = p.replaceAll("^/+", "").replaceFirst("^\\?page=", "")
                .split("[?&#/]", -1)[0].toLowerCase();
        String key = slug.isEmpty() ? "__desktop" : slug;
        WebWindow window = OPEN.get(key);
        if (window != null && window.isDisplayable()) {
            if (!p.isEmpty()) window.view.open(p);
            window.setVisible(true);
            window.setState(JFrame.NORMAL);
            window.toFront();
        } else {
            window = new WebWindow(cloud, key, p, title(slug));
            OPEN.put(key, window);
            window.setVisible(true);
            LauncherMain.windowShown = true;
        }
        return window;
    }

    /** Display name for a slug. Registered desktop apps answer with their label;
     *  anything else gets the slug in proper case with dashes as spaces. */
    static String title(String slug) {
        if (slug.isEmpty()) return "CloudOS (web desktop)";
        java.util.Map<String, java.util.Map<String, Object>> cat = null;
        String fromCat = DesktopApp.label(slug);
        if (fromCat != null) return fromCat;
        return Character.toUpperCase(slug.charAt(0)) + slug.substring(1).replace('-', ' ');
    }

    private WebWindow(Cloud cloud, String key, String path, String title) {
        super(title);
        this.key = key;
        setIconImages(NativeApp.DESKTOP.icons());
        getContentPane().setBackground(new Color(0x0B0B1E));
        setLayout(new BorderLayout());
        boolean desktop = "__desktop".equals(key);
        view = new WebView(cloud, path, !desktop, title)
                .onTitle(t -> { /* keep the window's own title */ });
        add(view, BorderLayout.CENTER);
        setSize(Kit.px(desktop ? 1280 : 1100), Kit.px(desktop ? 820 : 760));
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { close(); } });
        getRootPane().registerKeyboardAction(e -> view.reload(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> close(), KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        view.start();
    }

    private void close() {
        OPEN.remove(key);
        view.dispose();
        dispose();
        // Deferred so the dispose lands first; exitIfIdle decides whether the app quits.
        javax.swing.SwingUtilities.invokeLater(LauncherMain::exitIfIdle);
    }

    /** True while any pop-out window is open. */
    public static boolean anyOpen() { return !OPEN.isEmpty(); }
}
