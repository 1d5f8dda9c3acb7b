/*
 * Keeps at most one window per NativeApp in a static map: the first show creates it, and later
 * calls bring the existing one forward and can open a path in it. Each window holds either an
 * in-process CloudApp panel or a WebView, never both, and open and reload go to whichever one
 * exists. Size, position, the maximized state and the start options are read from the app's
 * Config.AppPrefs and saved back there. Fullscreen records the windowed bounds and state so that
 * leaving it can restore them. close() saves the bounds, drops the window from the map, disposes
 * its content and defers LauncherMain.exitIfIdle.
 */
package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** A top-level window for one native app — no browser chrome, just a titlebar and a menu. */
public final class AppWindow extends JFrame {

    /**
     * One entry per app. show adds an entry and close removes it, so a second show for the same
     * app reuses the window. all() returns this map's live values view rather than a copy.
     */
    private static final Map<NativeApp, AppWindow> OPEN = new EnumMap<>(NativeApp.class);

    /**
     * An existing window is shown again if hidden, restored if iconified, raised and focused. Only
     * a newly created window applies the start-fullscreen preference. A null or empty path opens
     * nothing.
     */
    public static AppWindow show(NativeApp app, Cloud cloud, String path) {
        AppWindow w = OPEN.get(app);
        if (w == null) {
            w = new AppWindow(app, cloud);
            OPEN.put(app, w);
            // Set only when a new window is created, not when an existing one is brought forward.
            LauncherMain.windowShown = true;
            w.setVisible(true);
            if (w.prefs().startFullscreen) w.setFullscreen(true);
        } else {
            if (!w.isVisible()) w.setVisible(true);
            w.setState(Frame.NORMAL);
            w.toFront();
            w.requestFocus();
        }
        if (path != null && !path.isEmpty()) {
            // Same routing as open(): the native panel if there is one, otherwise the web view.
            if (w.nativeApp != null) w.nativeApp.open(path); else w.view.open(path);
        }
        return w;
    }

    public static boolean anyOpen() { return !OPEN.isEmpty(); }

    public static Collection<AppWindow> all() { return OPEN.values(); }

    public final NativeApp app;
    private final Cloud cloud;
    /** The in-process CloudOS panel (mail/chat/phone/drive) — null for web-view apps. */
    private final CloudApp nativeApp;
    /** The web view — null when a native panel is shown. */
    private final WebView view;
    private boolean fullscreen;
    /**
     * Saved on entering fullscreen and used on leaving it; still null until fullscreen is first
     * entered.
     */
    private Rectangle windowedBounds; // where to return to on un-fullscreen
    /**
     * The extended state before fullscreen, so a maximized window comes back maximized.
     */
    private int windowedState;

    private AppWindow(NativeApp app, Cloud cloud) {
        super(app.title);
        this.app = app;
        this.cloud = cloud;
        setIconImages(app.icons());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setBackground(Ui.BG);
        setLayout(new BorderLayout());

        // mail/chat/phone/drive have native panels unless the web version is
        // chosen; everything else is a web view of the page.
        String nid = app == NativeApp.MAIL ? "mail" : app == NativeApp.CHAT ? "chat"
                : app == NativeApp.PHONE ? "phone" : app == NativeApp.DRIVE ? "drive" : null;
        // A native panel is used only for the four ids above, and only while the web preference is
        // off. Paths the panel wants shown on the web are passed to LauncherMain.openWebPath.
        nativeApp = (nid != null && !prefs().web)
                ? CloudApp.create(nid, cloud, path -> LauncherMain.openWebPath(path)) : null;
        view = (nativeApp != null) ? null
                : new WebView(cloud, app.path, app.appMode, app.title)
                .onTitle(t -> setTitle(app.title)); // keep the app's own title
        add(nativeApp != null ? nativeApp.view() : view, BorderLayout.CENTER);

        addWindowFocusListener(new WindowAdapter() {
            // Each time this window gains focus it becomes Ui's owner window.
            @Override public void windowGainedFocus(WindowEvent e) { Ui.setOwner(AppWindow.this); }
        });

        setJMenuBar(menu());
        Config.AppPrefs p = prefs();
        // A saved width or height of zero or less counts as unset and falls back to the per-app
        // default, with Ui.px(720) by Ui.px(520) as the floor. For example, mail with w=0 and
        // h=900 gets max(px(720), 1100) by max(px(520), 900).
        setSize(Math.max(Ui.px(720), p.w > 0 ? p.w : defaultWidth()),
                Math.max(Ui.px(520), p.h > 0 ? p.h : defaultHeight()));
        // Integer.MIN_VALUE means no saved position. A saved position is used only if the point 40
        // right and 20 below it lies on some screen; otherwise the window is centred.
        if (p.x != Integer.MIN_VALUE && onScreen(p.x, p.y)) setLocation(p.x, p.y);
        else setLocationRelativeTo(null);
        if (p.maximized) setExtendedState(Frame.MAXIMIZED_BOTH);

        // ✕ closes this window, saving its bounds.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
        // These are bound on the root pane for the focused window, so F11, Escape and F5 still
        // work when fullscreen hides the menu bar. Escape only leaves fullscreen and never enters
        // it.
        getRootPane().registerKeyboardAction(e -> setFullscreen(!fullscreen),
                KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> { if (fullscreen) setFullscreen(false); },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> reload(),
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        if (view != null) view.start();
        // The panel's first reload and shown run later on the event queue, after the constructor
        // has finished.
        if (nativeApp != null) SwingUtilities.invokeLater(() -> { nativeApp.reload(); nativeApp.shown(); });
        Ui.setOwner(this);
    }

    private int defaultWidth() { return app == NativeApp.DESKTOP ? 1280 : app == NativeApp.PHONE ? 460 : 1100; }
    private int defaultHeight() { return app == NativeApp.DESKTOP ? 820 : app == NativeApp.PHONE ? 820 : 760; }

    /**
     * Returns true as soon as any screen device's bounds contain the offset point, and false when
     * none do.
     */
    private static boolean onScreen(int x, int y) {
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
            if (d.getDefaultConfiguration().getBounds().contains(x + 40, y + 20)) return true;
        return false;
    }

    Config.AppPrefs prefs() { return cloud.config().app(app.id); }

    private JMenuBar menu() {
        JMenuBar bar = new JMenuBar();

        JMenu m = new JMenu(app.title);
        JMenuItem reload = new JMenuItem("Reload");
        reload.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        reload.addActionListener(e -> reload());
        JMenuItem fs = new JMenuItem("Fullscreen");
        fs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
        fs.addActionListener(e -> setFullscreen(!fullscreen));
        // The checkbox starts from the saved preference. If Autostart.set returns an error, the
        // box is flipped back and the preference is left unsaved.
        JCheckBoxMenuItem startup = new JCheckBoxMenuItem("Start when I sign in to this computer", prefs().startOnLogin);
        startup.addActionListener(e -> {
            String err = Autostart.set(app, startup.isSelected());
            if (err != null) { Ui.toast(err); startup.setSelected(!startup.isSelected()); return; }
            prefs().startOnLogin = startup.isSelected();
            cloud.config().save();
        });
        JCheckBoxMenuItem startFs = new JCheckBoxMenuItem("Start fullscreen", prefs().startFullscreen);
        startFs.addActionListener(e -> {
            prefs().startFullscreen = startFs.isSelected();
            cloud.config().save();
        });
        JMenuItem browser = new JMenuItem("Open in my browser");
        browser.addActionListener(e -> {
            try {
                // Uses the web view's current address when there is one, and otherwise the app's
                // cloud URL; native-panel windows always get the cloud URL.
                Desktop.getDesktop().browse(new URI(
                        view != null && !view.current().isEmpty() ? view.current() : cloud.url(app.path)));
            } catch (Exception ex) { Ui.toast("Couldn't open your browser"); }
        });
        // Mail/chat/phone/drive have a native panel; this switches to their web
        // page by reopening the window.
        boolean hasNative = app == NativeApp.MAIL || app == NativeApp.CHAT
                || app == NativeApp.PHONE || app == NativeApp.DRIVE;
        JCheckBoxMenuItem webMode = new JCheckBoxMenuItem("Use the web version", prefs().web);
        webMode.setEnabled(hasNative);
        // The window is closed first, which removes it from OPEN, so the deferred show builds a
        // fresh window that reads the new web preference instead of raising the old one.
        webMode.addActionListener(e -> {
            prefs().web = webMode.isSelected();
            cloud.config().save();
            close();
            SwingUtilities.invokeLater(() -> AppWindow.show(app, cloud, null));
        });
        JMenuItem launcher = new JMenuItem("Open CloudLife Launcher");
        launcher.addActionListener(e -> LauncherMain.showLauncher());
        JMenuItem close = new JMenuItem("Close window");
        close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
        close.addActionListener(e -> close());
        JMenuItem quit = new JMenuItem("Quit all CloudLife apps");
        quit.addActionListener(e -> LauncherMain.quit());
        m.add(reload); m.add(fs); m.addSeparator();
        m.add(startup);
        m.add(startFs);
        m.addSeparator();
        m.add(webMode);
        m.add(browser);
        m.add(launcher);
        m.addSeparator();
        m.add(close); m.add(quit);
        bar.add(m);

        JMenu go = new JMenu("Apps");
        // Lists every other NativeApp; each item opens or raises that app's window.
        for (NativeApp other : NativeApp.values()) {
            if (other == app) continue;
            JMenuItem it = new JMenuItem(other.title, new ImageIcon(other.icon(16)));
            it.addActionListener(e -> AppWindow.show(other, cloud, null));
            go.add(it);
        }
        JMenuItem cl = new JMenuItem("CloudLife³", new ImageIcon(LauncherFrame.icon(16)));
        cl.addActionListener(e -> LauncherMain.openPage("cloudlife"));
        go.add(cl);
        bar.add(go);

        // Downloads for this app first, then all others grouped by name; rebuilt
        // each time the menu opens.
        JMenu dl = new JMenu("Download");
        // Loaded once, when the menu bar is built; menuSelected only reads from Downloads.
        Downloads.load(cloud);
        dl.addMenuListener(new MenuListener() {
            // Rebuilt on each opening. Items for this app come first, then search results grouped
            // by Item.name into submenus in first-seen order. Items already listed for this app
            // are skipped, as decided by List.contains.
            @Override public void menuSelected(MenuEvent e) {
                dl.removeAll();
                List<Downloads.Item> mine = Downloads.forSlug(app.id);
                for (Downloads.Item it : mine) {
                    JMenuItem mi = new JMenuItem(it.menuLabel());
                    mi.setToolTipText(it.file);
                    mi.addActionListener(x -> Downloads.download(it));
                    dl.add(mi);
                }
                Map<String, JMenu> others = new LinkedHashMap<>();
                for (Downloads.Item it : Downloads.search("download")) {
                    if (mine.contains(it)) continue;
                    JMenu sub = others.computeIfAbsent(it.name, JMenu::new);
                    JMenuItem mi = new JMenuItem(it.menuLabel());
                    mi.setToolTipText(it.file);
                    mi.addActionListener(x -> Downloads.download(it));
                    sub.add(mi);
                }
                // A separator goes between the two groups only when both have entries; the one
                // before the "All CloudOS apps" link is always added.
                if (!mine.isEmpty() && !others.isEmpty()) dl.addSeparator();
                others.values().forEach(dl::add);
                dl.addSeparator();
                JMenuItem page = new JMenuItem("All CloudOS apps…");
                page.addActionListener(x -> WebWindow.open(cloud, "/cloud-apps"));
                dl.add(page);
            }
            @Override public void menuDeselected(MenuEvent e) {}
            @Override public void menuCanceled(MenuEvent e) {}
        });
        bar.add(dl);
        return bar;
    }

    public void open(String path) { if (nativeApp != null) nativeApp.open(path); else view.open(path); }
    private void reload() { if (nativeApp != null) nativeApp.reload(); else view.reload(); }

    public boolean isFullscreen() { return fullscreen; }

    /**
     * Fill the window's screen and hide the menu bar. Escape, F11, or the menu brings
     * the window back the size it was — including whether it was maximized.
     */
    public void setFullscreen(boolean on) {
        // Calling with the current state does nothing, so the saved windowed bounds are not
        // overwritten by the screen-sized ones.
        if (on == fullscreen) return;
        fullscreen = on;
        if (on) {
            // The state is read before the window is set back to normal, and the bounds after, so
            // windowedBounds holds the unmaximized size.
            windowedState = getExtendedState();
            if (windowedState != Frame.NORMAL) setExtendedState(Frame.NORMAL);
            windowedBounds = getBounds();
            GraphicsConfiguration gc = getGraphicsConfiguration();
            // With no graphics configuration, the default toolkit's screen size is used, placed at
            // the origin.
            Rectangle screen = gc != null ? gc.getBounds()
                    : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            getJMenuBar().setVisible(false);
            // Drop look-and-feel decorations so the content covers the whole screen.
            if (isUndecorated()) getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            setBounds(screen);
            // Whether a fullscreen window stays on top comes from the global config, not from the
            // app's preferences.
            setAlwaysOnTop(cloud.config().alwaysOnTopFullscreen);
        } else {
            setAlwaysOnTop(false);
            getJMenuBar().setVisible(true);
            if (isUndecorated()) getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
            // The bounds are restored first and maximized after that, so the stored normal size is
            // kept underneath the maximized state.
            if (windowedBounds != null) setBounds(windowedBounds);
            if (windowedState == Frame.MAXIMIZED_BOTH) setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        getRootPane().revalidate();
        repaint();
        toFront();
    }

    private void close() {
        Config.AppPrefs p = prefs();
        // In fullscreen nothing is recorded, so the last windowed values remain. When maximized,
        // only the flag is saved and the old x, y, w and h are kept for the next normal-sized
        // opening.
        if (!fullscreen) { // never persist the screen-sized fullscreen bounds
            p.maximized = getExtendedState() == Frame.MAXIMIZED_BOTH;
            if (!p.maximized) { p.x = getX(); p.y = getY(); p.w = getWidth(); p.h = getHeight(); }
        }
        cloud.config().save();
        // Removed before dispose, so exitIfIdle and anyOpen no longer count this window.
        OPEN.remove(app);
        if (view != null) view.dispose();
        if (nativeApp != null) nativeApp.dispose();
        dispose();
        // Let the launcher exit if nothing else is open.
        SwingUtilities.invokeLater(LauncherMain::exitIfIdle);
    }
}
