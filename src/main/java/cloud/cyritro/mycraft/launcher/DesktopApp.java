/*
 * Builds the launcher's desktop view: a painted wallpaper, a top bar with start menu, search box,
 * clock, CloudBits balance chip and avatar, and a grid of icon tiles grouped into sections. The
 * host calls shown() and hidden() to start and stop the clock timer, and shown() also refreshes
 * the balance and calls reload() when the data is stale. reload() fills the shared all list from
 * the server, or from the static APPS table if the request fails, then calls draw(), which
 * rebuilds the grid from filtered(). Every click path ends in launch(), which sends a slug or link
 * to a launcher page, a native app, the system browser or the openWeb callback.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The CloudOS desktop as a native Java app: wallpaper, top bar (start
 * menu / search / clock / CloudBits chip / user) and an icon grid of the
 * apps, shortcuts and matching downloads.
 */
public final class DesktopApp implements CloudApp {

    /** Icon for a slug: its dedicated icon, else a keyword match, else a globe. */
    static String icon(String slug, String title) {
        // The exact-slug lookup lowercases first, so a null slug throws here; title may be null.
        String[] app = APPS.get(slug.toLowerCase());
        if (app != null) return app[0];
        // Slug and title are joined, and the first keyword in array order that appears anywhere
        // wins; for example slug "team-chat" with no title becomes "team-chat " and matches
        // "chat".
        String s = (slug + " " + (title == null ? "" : title)).toLowerCase();
        String[][] kw = {{"admin", "🛡️"}, {"chat", "💬"}, {"mail", "✉️"}, {"file", "📁"}, {"game", "🎮"},
            {"music", "🎵"}, {"video", "🎬"}, {"photo", "📷"}, {"shop", "🛒"}, {"store", "🏪"},
            {"calendar", "📅"}, {"note", "📝"}, {"blog", "📝"}, {"search", "🔍"}, {"setting", "⚙️"},
            {"help", "❓"}, {"support", "🎧"}, {"security", "🔒"}, {"log", "📋"}, {"form", "⚖️"},
            {"legal", "⚖️"}, {"payment", "💳"}, {"invoice", "🧾"}, {"class", "📚"}, {"learn", "📚"},
            {"radio", "📻"}, {"stream", "📡"}, {"map", "🗺️"}, {"profile", "👤"}, {"friend", "👥"}};
        // Order matters because matching is by substring: "blog" is listed before "log", so a
        // "blog" slug gets the blog icon and not the log icon.
        for (String[] k : kw) if (s.contains(k[0])) return k[1];
        return "🌐";
    }

    /** slug -> {emoji, label} for apps with a dedicated CloudOS icon. */
    private static final Map<String, String[]> APPS = new LinkedHashMap<>();
    static {
        // Each row is slug, emoji, label; the slug becomes the map key and a repeated slug would
        // replace the earlier row.
        String[][] rows = {
            {"im", "💬", "Cloud Chat"}, {"files", "🗂️", "Cloud Drive"}, {"userprofile", "👤", "Cloud Profile"},
            {"mail", "✉️", "Cloud Mail"}, {"forum", "🗨️", "Forum"}, {"feed", "📱", "Master Feed"},
            {"cloud-radio", "📻", "Cloud Radio"}, {"cloud-stream", "📡", "Cloud Stream"},
            {"cloudflix", "🎬", "CloudFlix"}, {"itop-fm", "🛰️", "Cloud View"},
            {"friends", "👥", "Friends"}, {"payment-portal", "💳", "Payment Portal"},
            {"privox", "🖊️", "Privox"}, {"cloud-paper", "📝", "Cloud Paper"},
            {"cloudlife", "🗺️", "CloudLife³"}, {"block-studio", "🧱", "Block Studio"},
            {"cloud-market", "🏬", "Cloud Market"}, {"cloudbits", "💠", "CloudBits Wallet"},
            {"realms", "🌍", "CloudLife Realms"}, {"cloudlife-store", "🛒", "CloudLife Store"},
            {"realm-browser", "🧭", "Realm Browser"}, {"realm-manager", "🛠️", "Realm Manager"},
            {"skin-studio", "🎨", "Skin Studio"}, {"cloud-phone", "📞", "Cloud Phone"},
            {"site-builder", "🌐", "Site Builder"}, {"cloud-calendar", "📅", "Cloud Calendar"},
            {"cloud-notes", "📝", "CloudNotes"}, {"cloud-book", "📖", "Cloud Book"},
            {"web-search", "🔍", "Web Search"}, {"browser", "🌐", "Web Browser"},
            {"settings", "⚙️", "Settings"}, {"cloud-apps", "⬇️", "Get the apps"},
            {"about", "ⓘ", "About"}, {"license", "⚖️", "License"},
            {"admin-copilot", "🛡️", "Admin Co-Pilot"}, {"admin-ide", "🔬", "Admin IDE"},
            {"cloudlife-admin", "🛡️", "CloudLife Admin"}, {"database-admin", "🗄️", "DataBase Admin"},
            {"invoice-manager", "🧾", "Invoices"}, {"payments-admin", "💳", "Payment Admin"},
            {"portfolio-admin", "📁", "Portfolio Editor"}, {"securitylogs", "🔒", "Security Logs"},
            {"support-admin", "🎧", "Support Admin"}, {"user-manager", "👥", "User Manager"},
            {"site-messages", "💬", "Site Messages"}, {"webmail", "📬", "Webmail"},
            {"whiteboard", "🖊️", "Whiteboard"}, {"classroom", "📚", "Classroom"}};
        // LinkedHashMap keeps this table order, which the fallback in reload() reuses as the
        // desktop order.
        for (String[] r : rows) APPS.put(r[0], new String[] {r[1], r[2]});
    }

    /**
     * Unlike icon(), this lookup does not lowercase the slug, and it returns null for any slug not
     * in the table.
     */
    static String label(String slug) { String[] a = APPS.get(slug); return a == null ? null : a[1]; }

    private final Cloud cloud;
    private final Consumer<String> openWeb;

    private final JPanel root;
    private final JPanel icons = Kit.col();
    private final Kit.Text clock = Kit.text("", Font.BOLD, 14, Color.WHITE);
    private final Kit.Text date = Kit.text("", Font.PLAIN, 11, Kit.TEXT2);
    private final Kit.Text balance = Kit.text("…", Font.BOLD, 12.5f, Color.WHITE);
    private final Kit.Field search = Kit.pill("Search apps...");
    /**
     * Server pages give three-element rows; shortcuts add a fourth element, which tile() checks
     * for by array length.
     */
    private final java.util.List<String[]> all = new ArrayList<>();   // { slug, label, group, emojiOverride }
    private final javax.swing.Timer tick;
    /**
     * Starts at zero, so the first shown() always counts as stale and loads the desktop.
     */
    private long loadedAt;
    /**
     * Stays null until a server background decodes, and paintComponent falls back to gradients
     * while it is null.
     */
    private BufferedImage wallpaper;

    public DesktopApp(Cloud cloud, Consumer<String> openWeb) {
        this.cloud = cloud; this.openWeb = openWeb;

        root = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g2) {
                Graphics2D g = (Graphics2D) g2.create();
                Kit.aa(g);
                int w = getWidth(), h = getHeight();
                if (wallpaper != null) {
                    // cover
                    double s = Math.max(w / (double) wallpaper.getWidth(), h / (double) wallpaper.getHeight());
                    int iw = (int) (wallpaper.getWidth() * s), ih = (int) (wallpaper.getHeight() * s);
                    g.drawImage(wallpaper, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
                } else {
                    // Without a wallpaper a diagonal dark gradient is laid down first, and the two
                    // translucent radial glows below are blended over it.
                    g.setPaint(new GradientPaint(0, 0, new Color(0x0B0620), w, h, new Color(0x1A0B3A)));
                    g.fillRect(0, 0, w, h);
                    g.setPaint(new RadialGradientPaint(new Point2D.Float(w * 0.72f, h * 0.35f), Math.max(w, h) * 0.6f,
                            new float[] {0f, 1f}, new Color[] {new Color(168, 85, 247, 90), new Color(0, 0, 0, 0)}));
                    g.fillRect(0, 0, w, h);
                    g.setPaint(new RadialGradientPaint(new Point2D.Float(w * 0.2f, h * 0.8f), Math.max(w, h) * 0.5f,
                            new float[] {0f, 1f}, new Color[] {new Color(59, 130, 246, 70), new Color(0, 0, 0, 0)}));
                    g.fillRect(0, 0, w, h);
                    // a deterministic starfield
                    Random r = new Random(42);
                    for (int i = 0; i < 260; i++) {
                        // nextInt needs a positive bound, so the Math.max guards stop a zero-size
                        // panel from throwing during its first layout.
                        int x = r.nextInt(Math.max(1, w)), y = r.nextInt(Math.max(1, h));
                        int a = 60 + r.nextInt(180);
                        g.setColor(new Color(255, 255, 255, a));
                        // About one draw in ten gives a 2px star, the rest are 1px.
                        int s = r.nextInt(10) == 0 ? 2 : 1;
                        g.fillOval(x, y, s, s);
                    }
                }
                // The graphics object is a copy made with create(), so it is disposed here and the
                // caller's one is left unchanged.
                g.dispose();
            }
        };
        root.setOpaque(true);
        root.add(topBar(), BorderLayout.NORTH);

        // The icon column sits in a scroll pane whose pane and viewport are both non-opaque, so
        // the wallpaper painted by root shows through.
        icons.setBorder(new EmptyBorder(Kit.px(14), Kit.px(18), Kit.px(18), Kit.px(18)));
        JScrollPane sp = Kit.scroll(icons, null);
        sp.setOpaque(false); sp.getViewport().setOpaque(false);
        root.add(sp, BorderLayout.CENTER);

        // Ticking clock — idle until the desktop is actually on screen.
        tick = new javax.swing.Timer(1000, e -> updateClock());
        // One direct call fills the labels at once, because the timer's first tick comes a second
        // later.
        updateClock();

        // The search box filters live.
        icons.add(Kit.empty("⏳", "Loading your desktop…")); // placeholder so the area is never blank
        // Typing is debounced by 150 ms, so a burst of keystrokes rebuilds the grid once after the
        // pause.
        Runnable deb = Kit.debounce(150, this::draw);
        search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            // Plain text fields do not fire attribute-change events, so only insert and remove
            // trigger a redraw.
            public void changedUpdate(javax.swing.event.DocumentEvent e) { }
        });
        // filtered() keeps the order of all, not the grouped display order, so the entry launched
        // may not be the top-left tile when admin entries come later in the list.
        search.addActionListener(e -> { // Enter → first match
            java.util.List<String[]> f = filtered();
            if (!f.isEmpty()) launch(f.get(0)[0]);
        });
    }

    private JComponent topBar() {
        JPanel bar = new JPanel(new BorderLayout(Kit.px(12), 0)) {
            // A near-opaque dark fill with a 1px faint line along the bottom edge separates the
            // bar from the wallpaper.
            protected void paintComponent(Graphics g2) { Graphics2D g = (Graphics2D) g2.create(); g.setColor(new Color(10, 12, 18, 235)); g.fillRect(0, 0, getWidth(), getHeight()); g.setColor(new Color(255, 255, 255, 18)); g.fillRect(0, getHeight() - 1, getWidth(), 1); g.dispose(); }
        };
        bar.setOpaque(false);
        bar.setBorder(new EmptyBorder(Kit.px(6), Kit.px(14), Kit.px(6), Kit.px(14)));

        // Start menu button
        Kit.Box start = new Kit.Box(null, 10).hover(new Color(255, 255, 255, 20));
        start.pad(4, 6, 4, 6);
        // The start button draws the desktop native app's own icon at 28 scaled pixels.
        start.add(new JComponent() { { setPreferredSize(new Dimension(Kit.px(28), Kit.px(28))); } protected void paintComponent(Graphics g) { g.drawImage(NativeApp.DESKTOP.icon(Kit.px(28)), 0, 0, null); } });
        start.setToolTipText("CloudOS menu");
        start.onClick(() -> startMenu(start));

        search.setPreferredSize(new Dimension(Kit.px(260), Kit.px(34)));
        JPanel left = Kit.row(10, start, search);
        bar.add(left, BorderLayout.WEST);

        // Right: CloudBits · clock+date · user
        Kit.Box chip = new Kit.Box(null, 999).border(new Color(160, 140, 255, 128));
        chip.paint = new GradientPaint(0, 0, new Color(102, 126, 234, 72), 120, 30, new Color(168, 85, 247, 72));
        chip.pad(4, 10, 4, 10);
        chip.add(Kit.row(5, Kit.text("💠", Font.PLAIN, 12, Color.WHITE), balance, Kit.text("CB", Font.PLAIN, 10.5f, Kit.DIM)));
        // The balance chip opens the CloudBits page in the web view, not a native page.
        chip.onClick(() -> openWeb.accept("?page=cloudbits"));

        JPanel time = Kit.col();
        clock.setAlignmentX(Component.RIGHT_ALIGNMENT); date.setAlignmentX(Component.RIGHT_ALIGNMENT);
        time.add(clock); time.add(date);

        Kit.Box user = new Kit.Box(null, 999).hover(new Color(255, 255, 255, 20));
        user.pad(2, 2, 2, 2);
        Kit.Avatar av = new Kit.Avatar(30, cloud.username());
        // The avatar picture is only requested for a positive user id; otherwise the avatar keeps
        // whatever it builds from the username.
        if (cloud.userId() > 0) av.load(cloud, "https://cdn.appsite.example/?action=get_profile_picture&user_id=" + cloud.userId());
        user.add(av); user.setToolTipText(cloud.username());
        user.onClick(() -> launch("userprofile"));

        bar.add(Kit.row(14, chip, time, user), BorderLayout.EAST);
        return bar;
    }

    private void updateClock() {
        LocalDateTime n = LocalDateTime.now();
        // Two-digit 12-hour time with an AM/PM marker, so 14:05 shows as "02:05 PM"; the date line
        // is the month abbreviation and the day without zero padding.
        clock.setText(n.format(DateTimeFormatter.ofPattern("hh:mm a")));
        date.setText(n.format(DateTimeFormatter.ofPattern("MMM d")));
    }

    @Override public JComponent view() { return root; }

    @Override public void shown() {
        // Start ticking only now; stop when the user switches to another tab.
        tick.start();
        // Data older than two minutes (120000 ms) is reloaded whenever the desktop comes back on
        // screen.
        if (System.currentTimeMillis() - loadedAt > 120000) reload();
        // The balance is fetched on every show; errors are swallowed, so the chip keeps its last
        // value, or the "…" placeholder if no fetch has worked yet.
        Ui.async(cloud.cb("balance"), o -> balance.setText(Ui.fmt(Ui.n(o, "balance"))), e -> {});
    }
    @Override public void hidden() { tick.stop(); }

    @Override public void open(String path) {
        // Leading slashes and a "?page=" prefix are removed, so "/?page=forum" and "forum" both
        // launch "forum"; null or empty paths are ignored.
        if (path != null && !path.isEmpty()) launch(path.replaceAll("^/+", "").replaceFirst("^\\?page=", ""));
    }

    @Override public void reload() {
        // The timestamp is set before the request goes out, so repeated shows during a slow load
        // do not start more reloads.
        loadedAt = System.currentTimeMillis();
        // The downloads catalogue is loaded here so that draw() can search it once the user types.
        Downloads.load(cloud); // the download catalogue searched in draw()
        Ui.async(cloud.sitePost("desktop_get_all", Map.of()), data -> {
            all.clear();
            for (JsonElement e : Ui.a(data, "pages")) {
                JsonObject p = Ui.o(e);
                // Only an explicit false disables a page; a page without the field is kept.
                if (p.has("enabled") && !Ui.b(p, "enabled")) continue;
                String slug = Ui.s(p, "page_slug");
                // A missing title falls back to the slug, and a missing group to "user".
                all.add(new String[] {slug, Ui.s(p, "title", slug), Ui.s(p, "desktop_group", "user")});
            }
            for (JsonElement e : Ui.a(data, "shortcuts")) {
                JsonObject s = Ui.o(e);
                // Shortcuts store their link in the slug position, which launch() later treats as
                // either a slug or a URL.
                all.add(new String[] {Ui.s(s, "link"), Ui.s(s, "label"), "shortcut", Ui.s(s, "icon")});
            }
            String bg = Ui.s(data, "background");
            // The background arrives as base64 image bytes; decode or read errors are ignored, and
            // an unreadable format makes ImageIO return null, which brings back the gradient
            // wallpaper.
            if (!bg.isEmpty()) {
                try { wallpaper = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(bg))); } catch (Exception ignored) {}
                root.repaint();
            }
            draw();
        }, err -> {
            // fall back to the static map so the desktop is never empty
            all.clear();
            // The fallback lists every table entry whose slug does not contain "admin", all in the
            // "user" group and in table order.
            for (Map.Entry<String, String[]> e : APPS.entrySet()) if (!e.getKey().contains("admin"))
                all.add(new String[] {e.getKey(), e.getValue()[1], "user"});
            draw();
        });
    }

    private java.util.List<String[]> filtered() {
        // Matching is a case-insensitive substring on the label or the slug; an empty or blank
        // query keeps every entry.
        String q = search.getText().trim().toLowerCase();
        java.util.List<String[]> out = new ArrayList<>();
        for (String[] a : all) {
            if (q.isEmpty() || a[1].toLowerCase().contains(q) || a[0].toLowerCase().contains(q)) out.add(a);
        }
        return out;
    }

    private void draw() {
        icons.removeAll();
        java.util.List<String[]> f = filtered();
        // group order; label "" = no header
        String[][] groups = {{"admin", ""}, {"user", "Applications"}, {"shortcut", "Shortcuts"}};
        boolean any = false;
        for (String[] g : groups) {
            JPanel grid = new JPanel(new Rich.WrapLayout(FlowLayout.LEFT, Kit.px(6), Kit.px(6)));
            grid.setOpaque(false);
            int n = 0;
            for (String[] a : f) if (g[0].equals(a[2])) { grid.add(tile(a)); n++; }
            // A group with no matching tiles gets neither header nor grid.
            if (n == 0) continue;
            any = true;
            if (!g[1].isEmpty()) {
                Kit.Text lbl = Kit.text(g[1].toUpperCase(), Font.BOLD, 11, new Color(255, 255, 255, 170));
                lbl.setBorder(new EmptyBorder(Kit.px(10), Kit.px(6), Kit.px(4), 0));
                icons.add(Kit.full(lbl));
            }
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            icons.add(grid);
        }
        String q = search.getText().trim();
        // Downloads are only searched for a non-blank query, so the plain desktop never lists
        // them.
        java.util.List<Downloads.Item> dls = q.isEmpty() ? java.util.List.of() : Downloads.search(q);
        if (!dls.isEmpty()) {
            any = true;
            Kit.Text lbl = Kit.text("DOWNLOADS", Font.BOLD, 11, new Color(255, 255, 255, 170));
            lbl.setBorder(new EmptyBorder(Kit.px(10), Kit.px(6), Kit.px(4), 0));
            icons.add(Kit.full(lbl));
            JPanel grid = new JPanel(new Rich.WrapLayout(FlowLayout.LEFT, Kit.px(6), Kit.px(6)));
            grid.setOpaque(false);
            // At most eight download buttons are shown, however many match.
            for (Downloads.Item d : dls.subList(0, Math.min(8, dls.size()))) {
                JComponent b = Kit.small(d.platformEmoji() + " " + d.title(), Kit.Style.CB, () -> Downloads.download(d));
                b.setToolTipText(d.subtitle() + " - " + d.file);
                b.addMouseListener(new MouseAdapter() { public void mouseReleased(MouseEvent e) {
                    // Only a right-button release opens the context menu; the button's own action
                    // handles the normal click.
                    if (!javax.swing.SwingUtilities.isRightMouseButton(e)) return;
                    JPopupMenu m = new JPopupMenu();
                    javax.swing.JMenuItem download = new javax.swing.JMenuItem("Download " + d.file); download.addActionListener(x -> Downloads.download(d)); m.add(download);
                    javax.swing.JMenuItem copy = new javax.swing.JMenuItem("Copy download link"); copy.addActionListener(x -> Downloads.copyLink(d)); m.add(copy);
                    m.addSeparator();
                    javax.swing.JMenuItem catalog = new javax.swing.JMenuItem("All CloudOS apps"); catalog.addActionListener(x -> launch("cloud-apps")); m.add(catalog);
                    m.show(e.getComponent(), e.getX(), e.getY());
                } });
                grid.add(b);
            }
            grid.setAlignmentX(Component.LEFT_ALIGNMENT);
            icons.add(grid);
        }
        // The empty state tells apart a desktop with nothing loaded from a search with no hits.
        if (!any) icons.add(Kit.empty("🔍", search.getText().isEmpty() ? "No apps yet." : "No apps match \"" + search.getText() + "\"."));
        // Components were removed and added after layout, so revalidate is needed for the new grid
        // to lay out before it repaints.
        icons.revalidate(); icons.repaint();
    }

    /** One desktop icon: emoji/icon, label under it, hover highlight, click to open. */
    private JComponent tile(String[] a) {
        String slug = a[0], label = a[1];
        // A shortcut's own emoji icon wins; otherwise the slug's icon.
        String icon = a.length > 3 && a[3] != null && !a[3].isEmpty() && Rich.emojiAt(a[3], 0) != null
            ? a[3] : icon(slug, label);
        JPanel card = new JPanel(new BorderLayout()) {
            boolean hover;
            { addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                public void mouseClicked(MouseEvent e) {
                    // Right-click opens the context menu; any other click, including a single one,
                    // launches the slug.
                    if (javax.swing.SwingUtilities.isRightMouseButton(e)) menu(e, slug, label);
                    else if (e.getClickCount() >= 1) launch(slug);
                }
            }); }
            protected void paintComponent(Graphics g2) {
                // The card paints nothing when not hovered, leaving it fully transparent over the
                // wallpaper.
                if (!hover) return;
                Graphics2D g = (Graphics2D) g2.create(); Kit.aa(g);
                g.setColor(new Color(255, 255, 255, 30));
                g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), Kit.px(16), Kit.px(16)));
                g.dispose();
            }
        };
        card.setOpaque(false);
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        card.setPreferredSize(new Dimension(Kit.px(92), Kit.px(98)));
        card.setBorder(new EmptyBorder(Kit.px(8), Kit.px(4), Kit.px(6), Kit.px(4)));

        JComponent icon2 = new JComponent() { protected void paintComponent(Graphics g2) {
            Graphics2D g = (Graphics2D) g2.create(); Kit.aa(g);
            int s = Kit.px(44);
            // The repaint callback is handed to Rich.emoji so the tile can redraw itself later; a
            // null image leads to the text fallback below.
            BufferedImage img = Rich.emoji(icon, this::repaint);
            NativeApp nativeApp = NativeApp.forSlug(slug);
            // A native app icon takes precedence over the emoji, except for the desktop app
            // itself; without either, the icon string is drawn as centred text.
            if (nativeApp != null && nativeApp != NativeApp.DESKTOP) {
                g.drawImage(nativeApp.icon(s), (getWidth() - s) / 2, 0, s, s, null);
            } else if (img != null) g.drawImage(img, (getWidth() - s) / 2, 0, s, s, null);
            else { g.setColor(Color.WHITE); g.setFont(Kit.font(Font.PLAIN, 30)); g.drawString(icon, (getWidth() - g.getFontMetrics().stringWidth(icon)) / 2, s - 6); }
            g.dispose();
        } };
        icon2.setPreferredSize(new Dimension(Kit.px(84), Kit.px(48)));
        card.add(icon2, BorderLayout.NORTH);
        Kit.Text lbl = Kit.wrap(label, Font.BOLD, 11.5f, Color.WHITE, 2).center();
        // The label wraps at the same 84 scaled pixels as the icon area, keeping long names inside
        // the 92-wide card.
        lbl.wrapAt = Kit.px(84);
        JPanel lw = new JPanel(new BorderLayout()); lw.setOpaque(false); lw.setBorder(new EmptyBorder(Kit.px(4), 0, 0, 0)); lw.add(lbl);
        card.add(lw, BorderLayout.CENTER);
        card.setToolTipText(label);
        return card;
    }

    private void menu(MouseEvent e, String slug, String label) {
        JPopupMenu m = new JPopupMenu();
        javax.swing.JMenuItem open = new javax.swing.JMenuItem("Open " + label); open.addActionListener(x -> launch(slug)); m.add(open);
        // The three open choices differ: launch() may pick a native page, this one forces the
        // in-app web window, and the next one opens the system browser.
        javax.swing.JMenuItem web = new javax.swing.JMenuItem("Open the web version"); web.addActionListener(x -> WebWindow.open(cloud, "/" + slug)); m.add(web);
        javax.swing.JMenuItem ext = new javax.swing.JMenuItem("Open in my browser"); ext.addActionListener(x -> { try { Desktop.getDesktop().browse(new URI(cloud.url("/" + slug))); } catch (Exception ignore) {} }); m.add(ext);
        // Download entries for this slug are added to the menu by Downloads.
        Downloads.addTo(m, slug);
        m.show(e.getComponent(), e.getX(), e.getY());
    }

    /** The start menu: a grid of every non-shortcut app plus a footer (web desktop / launcher / get the apps). */
    private void startMenu(JComponent anchor) {
        JPopupMenu m = new JPopupMenu();
        JPanel body = Kit.col();
        body.setBackground(new Color(0x12122A)); body.setOpaque(true);
        body.setBorder(new EmptyBorder(Kit.px(10), Kit.px(10), Kit.px(10), Kit.px(10)));
        body.add(Kit.full(Kit.text("CloudOS", Font.BOLD, 16, Color.WHITE)));
        body.add(Kit.vgap(8));
        JPanel grid = new JPanel(new java.awt.GridLayout(0, 4, Kit.px(4), Kit.px(4)));
        grid.setOpaque(false);
        // Shortcuts are left out; every other entry in all is shown in a four-column grid,
        // including admin ones.
        for (String[] a : all) if (!"shortcut".equals(a[2])) {
            JComponent t = tile(a);
            t.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) {
                // A left click hides the popup while the tile's own listener still launches; a
                // right click keeps it open so the tile's context menu can appear.
                if (!javax.swing.SwingUtilities.isRightMouseButton(e)) m.setVisible(false);
            } });
            grid.add(t);
        }
        JScrollPane sp = Kit.scroll(grid, null);
        sp.setPreferredSize(new Dimension(Kit.px(420), Kit.px(420)));
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(sp);
        body.add(Kit.vgap(8));
        body.add(Kit.full(Kit.flow(6,
            Kit.small("🌐 Classic web desktop", Kit.Style.CB, () -> { m.setVisible(false); WebWindow.open(cloud, ""); }),
            Kit.small("🎮 CloudLife Launcher", Kit.Style.CB, () -> { m.setVisible(false); LauncherMain.showLauncher(); }),
            Kit.small("⬇️ Get the apps", Kit.Style.CB, () -> { m.setVisible(false); launch("cloud-apps"); }))));
        m.add(body);
        // The popup opens just under the start button, aligned to its left edge.
        m.show(anchor, 0, anchor.getHeight() + Kit.px(4));
    }

    /** Open something the CloudOS way: a native app page, an external link, or the web. */
    private void launch(String slugOrLink) {
        String link = slugOrLink == null ? "" : slugOrLink.trim();
        // Any http or https link whose host is not the first-party site, with or without a www or
        // cdn prefix, goes to the system browser and nothing else.
        if (link.matches("(?i)^https?://.*") && !link.matches("(?i)^https?://(www\\.|cdn\\.)?appsite\\.example.*")) {
            try { Desktop.getDesktop().browse(new URI(link)); } catch (Exception ignore) {}
            return;
        }
        // Accept an absolute first-party URL as well as a slug.
        link = link.replaceFirst("(?i)^https?://(www\\.|cdn\\.)?appsite\\.example", "")
                   .replaceAll("^/+", "");
        // The slug is the text before the first ?, &, # or /, lowercased; "forum?id=3" gives
        // "forum", and a null or empty input gives "".
        String slug = link.split("[?&#/]", -1)[0].toLowerCase();
        switch (slug) {
            case "cloudlife", "cloudlife3", "mycraft", "cl3", "skin-studio", "block-studio",
                 "realm-manager", "realms", "cloud-market", "cloudlife-store" -> {
                // These slugs belong to the game launcher; "cloudlife-store" is sent to the
                // "cloud-market" page.
                LauncherMain.openPage("cloudlife-store".equals(slug) ? "cloud-market" : slug);
                return;
            }
            default -> {
                NativeApp na = NativeApp.forSlug(slug);
                if (na != null && na != NativeApp.DESKTOP && !slug.isEmpty()) {
                    // A native app gets the full link as a path only when it carries a query, so
                    // "forum?id=3" is passed as "/forum?id=3"; otherwise the page opens with no
                    // path.
                    LauncherMain.openPage(slug, link.contains("?") ? "/" + link : null);
                } else {
                    // Everything else, including an empty slug, opens in the web view with a
                    // leading slash added back.
                    openWeb.accept("/" + link);
                }
            }
        }
    }
}
