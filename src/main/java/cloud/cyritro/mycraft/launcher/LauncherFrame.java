package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/** The launcher's dashboard: a sidebar of pages, one content area, a status line, the
 *  tray icon and the pop-out windows torn off its tabs. */
public class LauncherFrame extends JFrame {

    /** One page of the dashboard. */
    public interface Page {
        JComponent view();

        /** The page became visible. */
        default void shown() {}

        /** The page left the screen. */
        default void hidden() {}

        /** Warm up ahead of the first visit. */
        default void preload() {}

        /** A page popped out into a copy is released for good. */
        default void disposePage() {}

        default boolean poppable() { return true; }

        /** A fresh instance for a pop-out; null pops this very page. */
        default Page popCopy() { return null; }
    }

    /** Sidebar pages: id, emoji, title. */
    private static final String[][] PAGES = {
            {"cloudlife", "🎮", "CloudLife³"}, {"realms", "🏰", "Realm Manager"},
            {"cloud-market", "🛒", "Cloud Market"}, {"skin-studio", "🎨", "Skin Studio"},
            {"block-studio", "🧱", "Block Studio"}, {"desktop", "🖥️", "Cloud Desktop"},
            {"mail", "✉️", "Cloud Mail"}, {"chat", "💬", "Cloud Chat"}, {"phone", "📞", "Cloud Phone"},
            {"drive", "📁", "Cloud Drive"}, {"market", "🏪", "Marketplace"}, {"cloudos", "🌐", "CloudOS"}};

    final Cloud cloud;
    final AlarmService alarms;
    private final Config cfg;
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, PopOut> pops = new HashMap<>();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    private final JPanel side = Ui.column();
    private final JPanel sideBox = new JPanel(new BorderLayout());
    private final JPanel status = new JPanel(new BorderLayout());
    private final JLabel update = Ui.dim(" ");
    final JLabel balance = Ui.dim(" ");
    private final JButton popBtn = Ui.button("Pop out", () -> popOut(this.current));
    private Runnable updateAction;
    private String current;
    private TrayIcon tray;
    private boolean fullscreen;
    private Rectangle windowedBounds;
    private int windowedState;

    public LauncherFrame(Cloud cloud) {
        super("CloudLife Launcher");
        this.cloud = cloud;
        this.cfg = cloud.config();
        alarms = new AlarmService(cloud, new AlarmService.Host() {
            @Override public void openPage(String page, String query) { toFrontNow(); LauncherFrame.this.openPage(page, query); }

            @Override public void notifyTray(String title, String body) {
                if (tray != null) tray.displayMessage(title, body, TrayIcon.MessageType.INFO);
            }
        });
        setIconImages(List.of(icon(16), icon(32), icon(64), icon(128)));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getContentPane().setBackground(Ui.BG);
        setLayout(new BorderLayout());

        sideBox.setBackground(Ui.PANEL);
        sideBox.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Ui.LINE));
        side.setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));
        sideBox.add(side, BorderLayout.NORTH);
        add(sideBox, BorderLayout.WEST);
        cards.setBackground(Ui.BG);
        add(cards, BorderLayout.CENTER);
        status.setBackground(Ui.PANEL);
        status.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Ui.LINE),
                BorderFactory.createEmptyBorder(3, 10, 3, 6)));
        update.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { if (updateAction != null) updateAction.run(); }
        });
        status.add(update, BorderLayout.WEST);
        status.add(Ui.row(balance, popBtn), BorderLayout.EAST);
        add(status, BorderLayout.SOUTH);
        setJMenuBar(menu());

        setSize(Math.max(Ui.px(720), cfg.width), Math.max(Ui.px(520), cfg.height));
        setMinimumSize(new Dimension(Ui.px(720), Ui.px(520)));
        setLocationRelativeTo(null);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Fullscreen and maximised sizes are never saved.
                if (!fullscreen && getExtendedState() == Frame.NORMAL) { cfg.width = getWidth(); cfg.height = getHeight(); }
            }
        });
        addWindowFocusListener(new WindowAdapter() {
            @Override public void windowGainedFocus(WindowEvent e) { Ui.setOwner(LauncherFrame.this); }
        });
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // ✕ hides to the tray when asked to and a tray exists; otherwise it quits.
                if (cfg.closeToTray && tray != null) { setVisible(false); cfg.save(); }
                else LauncherMain.quit();
            }
        });
        getRootPane().registerKeyboardAction(e -> setFullscreen(!fullscreen),
                KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getRootPane().registerKeyboardAction(e -> { if (fullscreen) setFullscreen(false); },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        if (SystemTray.isSupported()) {
            try {
                tray = new TrayIcon(icon(32), "CloudLife Launcher");
                tray.setImageAutoSize(true);
                tray.addActionListener(e -> toFrontNow());
                PopupMenu m = new PopupMenu();
                MenuItem open = new MenuItem("Open CloudLife Launcher");
                open.addActionListener(e -> toFrontNow());
                MenuItem quit = new MenuItem("Quit");
                quit.addActionListener(e -> LauncherMain.quit());
                m.add(open);
                m.add(quit);
                tray.setPopupMenu(m);
                SystemTray.getSystemTray().add(tray);
            } catch (Exception e) { tray = null; }
        }
        Ui.setOwner(this);
        show(title(cfg.lastPage) != null ? cfg.lastPage : "cloudos");
        refreshBalance();
        // The other pages warm up a little later, so their first visit is instant.
        Timer warm = new Timer(4000, e -> { for (String[] p : PAGES) if (!pages.containsKey(p[0])) page(p[0]).preload(); });
        warm.setRepeats(false);
        warm.start();
    }

    // ---- icon

    private static final Map<Integer, Image> ICONS = new ConcurrentHashMap<>();

    /** The CloudLife³ icon: a white block on a rounded green-to-indigo tile, drawn like NativeApp's icons. */
    public static Image icon(int size) {
        return ICONS.computeIfAbsent(size, s -> {
            BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(0x22C55E), s, s, new Color(0x6366F1)));
            g.fill(new RoundRectangle2D.Float(0, 0, s, s, s * 0.42f, s * 0.42f));
            g.scale(s / 64f, s / 64f);
            g.setColor(Color.WHITE);
            g.fill(new Polygon(new int[]{32, 52, 32, 12}, new int[]{10, 21, 32, 21}, 4));
            g.setColor(new Color(255, 255, 255, 205));
            g.fill(new Polygon(new int[]{12, 32, 32, 12}, new int[]{21, 32, 54, 43}, 4));
            g.setColor(new Color(255, 255, 255, 150));
            g.fill(new Polygon(new int[]{52, 32, 32, 52}, new int[]{21, 32, 54, 43}, 4));
            g.dispose();
            return img;
        });
    }

    // ---- pages and routing

    private static String title(String id) {
        for (String[] p : PAGES) if (p[0].equals(id)) return p[2];
        return null;
    }

    /** The page id serving a slug (aliases included, a leading "/" or "?page=" ignored): "web" for
     *  slugs with no page of their own, null for the launcher itself. */
    static String pageId(String slug) {
        String s = slug.toLowerCase(Locale.ROOT).replaceAll("^/+", "").replaceFirst("^\\?page=", "")
                .split("[?&#/]", -1)[0];
        NativeApp na = NativeApp.forSlug(s);
        if (na != null) return na.id;
        return switch (s) {
            case "cloudlife", "cloudlife3", "mycraft", "cl3" -> "cloudlife";
            case "realms", "realm-manager" -> "realms";
            case "cloud-market", "cloudlife-store" -> "cloud-market";
            case "skin-studio", "block-studio", "market", "cloudos" -> s;
            case "launcher" -> null;
            default -> "web";
        };
    }

    /** The page for an id, created (and added to the content area) on first use. */
    public Page page(String id) {
        Page p = pages.get(id);
        if (p != null) return p;
        p = switch (id) {
            case "cloudlife" -> new Pages.CloudLife(this);
            case "skin-studio", "block-studio" -> new StudioPage(this, id);
            case "realms" -> new RealmsPage(this);
            case "cloud-market" -> new MarketPage(this);
            case "cloudos" -> new WebPage(this);
            default -> new CloudApp.Tab(id, cloud, this::openWeb);
        };
        pages.put(id, p);
        cards.add(p.view(), id);
        return p;
    }

    /** Switch the content area to a page; a page popped out as itself is raised instead. */
    public void show(String id) {
        Page p = page(id);
        if (p.view().getParent() != cards) { pops.get(id).toFront(); return; }
        Page before = current == null ? null : pages.get(current);
        if (before != null && before != p && before.view().getParent() == cards) before.hidden();
        current = id;
        cfg.lastPage = id;
        cardLayout.show(cards, id);
        popBtn.setEnabled(p.poppable());
        drawSidebar();
        p.shown();
        // Spends made inside a page (market, chat, phone) show in the status line at the next switch.
        refreshBalance();
    }

    /** Route a slug to its page and hand it the deep path (or the slug's own query). */
    public void openPage(String slug, String deepPath) {
        String s = slug == null ? "" : slug.replaceAll("^/+", "");
        String deep = deepPath != null ? deepPath : s.contains("?") ? s.substring(s.indexOf('?')) : null;
        String id = pageId(s);
        if (id == null) { toFrontNow(); return; }
        if (id.equals("web")) {
            String base = s.split("[?&#]", -1)[0];
            openWeb(deep != null && deep.startsWith("/") ? deep
                    : "/" + base + (deep == null ? "" : deep.startsWith("?") ? deep : "?" + deep));
            return;
        }
        show(id);
        if (deep == null || deep.isEmpty()) return;
        Page p = page(id);
        if (p instanceof CloudApp.Tab t) t.open(deep);
        else if (p instanceof WebPage w) w.open(deep);
        else if (p instanceof StudioPage st) st.open(deep);
    }

    /** Open a server web path in the launcher's web page. */
    public void openWeb(String path) {
        ((WebPage) page("cloudos")).open(path);
        show("cloudos");
    }

    /** Links to our own server open as pages; anything else goes to the default browser. */
    public void openLink(String url) {
        if (url == null) return;
        if (url.startsWith(cloud.base())) openPage(url.substring(cloud.base().length()), null);
        else browse(url);
    }

    /** Open a server path (or an absolute URL) in the system browser. */
    public void browse(String path) {
        String url = cloud.url(path == null ? "" : path);
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception e) { Ui.toast("Open " + url + " in your browser"); }
    }

    private void drawSidebar() {
        side.removeAll();
        for (String[] p : PAGES) {
            JButton b = Kit.button(cfg.sidebarCollapsed ? p[1] : p[1] + "  " + p[2],
                    p[0].equals(current) ? Kit.Style.PRIMARY : Kit.Style.GHOST, () -> show(p[0]));
            b.setToolTipText(p[2]);
            b.setAlignmentX(Component.LEFT_ALIGNMENT);
            b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
            side.add(b);
            side.add(Ui.gap(2));
        }
        side.revalidate();
        side.repaint();
    }

    // ---- pop-out

    /** Tear a page off into its own small window: a copy where the page offers one, else the page itself. */
    void popOut(String id) {
        Page p = page(id);
        if (!p.poppable() || pops.containsKey(id)) return;
        Page copy = p.popCopy();
        PopOut po = new PopOut(this, id, title(id), copy != null ? copy : p, copy != null, pops.size());
        pops.put(id, po);
        // Leaving the card layout hid the page's view.
        if (copy == null) p.view().setVisible(true);
        po.showNow();
        if (copy == null) show("desktop");
    }

    /** Dock a pop-out back into its tab, selecting the tab when asked. */
    void unpop(String id, boolean showTab) {
        PopOut po = pops.remove(id);
        if (po == null) return;
        Component c = po.release();
        if (!po.copy) cards.add(c, id);
        if (showTab) show(id);
        else if (!po.copy) po.page.hidden();
    }

    // ---- status line

    /** Update status; an action makes it clickable. */
    public void setUpdateStatus(String label, Runnable action) {
        updateAction = action;
        update.setText(label);
        update.setForeground(action != null ? Ui.ACCENT : Ui.DIM);
        update.setCursor(Cursor.getPredefinedCursor(action != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    /** Re-read the CloudBits balance. */
    public void refreshBalance() {
        Ui.async(cloud.cb("balance"), o -> balance.setText(Ui.fmt(Ui.n(o, "balance")) + " CB"), e -> {});
    }

    // ---- menu and settings

    private JCheckBoxMenuItem option(String label, boolean on, Consumer<Boolean> set) {
        JCheckBoxMenuItem it = new JCheckBoxMenuItem(label, on);
        it.addActionListener(e -> { set.accept(it.isSelected()); cfg.save(); });
        return it;
    }

    private JMenuBar menu() {
        JMenuBar bar = new JMenuBar();
        JMenu m = new JMenu("CloudLife");
        JMenuItem fs = new JMenuItem("Fullscreen");
        fs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
        fs.addActionListener(e -> setFullscreen(!fullscreen));
        JMenuItem check = new JMenuItem("Check for updates");
        check.addActionListener(e -> LauncherMain.checkUpdates(this, true));
        JMenuItem repair = new JMenuItem("Repair");
        repair.addActionListener(e -> LauncherMain.repair(this));
        JMenuItem out = new JMenuItem("Sign out");
        // Signing out ends the session; the restarted launcher finds none and asks to sign in.
        out.addActionListener(e -> Ui.async(cloud.logout(), x -> LauncherMain.restart()));
        JMenuItem quit = new JMenuItem("Quit");
        quit.addActionListener(e -> LauncherMain.quit());
        m.add(fs);
        m.addSeparator();
        m.add(check);
        m.add(repair);
        m.addSeparator();
        m.add(out);
        m.add(quit);
        bar.add(m);

        JMenu s = new JMenu("Settings");
        JCheckBoxMenuItem startup = new JCheckBoxMenuItem("Start when I sign in to this computer", cfg.runOnStartup);
        // If Autostart fails, the checkbox flips back and the setting is left unsaved.
        startup.addActionListener(e -> {
            String err = Autostart.set(startup.isSelected());
            if (err != null) { Ui.toast(err); startup.setSelected(!startup.isSelected()); return; }
            cfg.runOnStartup = startup.isSelected();
            cfg.save();
        });
        s.add(startup);
        s.add(option("Start minimized in the tray when started on boot", cfg.startMinimizedOnBoot, on -> cfg.startMinimizedOnBoot = on));
        s.add(option("Start fullscreen", cfg.startFullscreen, on -> cfg.startFullscreen = on));
        s.add(option("Keep running in the tray when closed", cfg.closeToTray, on -> cfg.closeToTray = on));
        s.add(option("Install updates automatically", cfg.autoUpdate, on -> cfg.autoUpdate = on));
        s.add(option("Alarms and reminders", cfg.alarms, on -> cfg.alarms = on));
        s.add(option("Compact sidebar", cfg.sidebarCollapsed, on -> { cfg.sidebarCollapsed = on; drawSidebar(); }));
        JMenu size = new JMenu("Interface size");
        ButtonGroup sizes = new ButtonGroup();
        for (int pct : new int[]{80, 90, 100, 110, 125, 150, 175, 200}) {
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(pct + "%", cfg.uiScale == pct);
            it.addActionListener(e -> {
                cfg.uiScale = pct;
                cfg.save();
                if (Ui.confirm("Interface size", "The new size applies after a restart. Restart now?")) LauncherMain.restart();
            });
            sizes.add(it);
            size.add(it);
        }
        s.add(size);
        bar.add(s);
        return bar;
    }

    // ---- window state

    public boolean isFullscreen() { return fullscreen; }

    /** Fill the screen with the page alone; leaving restores the window as it was, maximised or not. */
    public void setFullscreen(boolean on) {
        if (on == fullscreen) return;
        fullscreen = on;
        if (on) {
            windowedState = getExtendedState();
            if (windowedState != Frame.NORMAL) setExtendedState(Frame.NORMAL);
            windowedBounds = getBounds();
            GraphicsConfiguration gc = getGraphicsConfiguration();
            Rectangle screen = gc != null ? gc.getBounds() : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
            chrome(false);
            if (isUndecorated()) getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            setBounds(screen);
            setAlwaysOnTop(cfg.alwaysOnTopFullscreen);
        } else {
            setAlwaysOnTop(false);
            chrome(true);
            if (isUndecorated()) getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
            if (windowedBounds != null) setBounds(windowedBounds);
            if (windowedState == Frame.MAXIMIZED_BOTH) setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        getRootPane().revalidate();
        repaint();
        toFront();
    }

    private void chrome(boolean on) {
        getJMenuBar().setVisible(on);
        sideBox.setVisible(on);
        status.setVisible(on);
    }

    /** Raise the frame, also from the tray or the taskbar. */
    public void toFrontNow() {
        setVisible(true);
        if ((getExtendedState() & Frame.ICONIFIED) != 0) setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        // A brief always-on-top flip makes window managers raise it.
        boolean top = isAlwaysOnTop();
        setAlwaysOnTop(true);
        setAlwaysOnTop(top);
        toFront();
        requestFocus();
    }

    public void removeTray() {
        if (tray != null) SystemTray.getSystemTray().remove(tray);
        tray = null;
    }
}
