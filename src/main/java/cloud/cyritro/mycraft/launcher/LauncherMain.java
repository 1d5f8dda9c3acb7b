package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.net.LinkedSignIn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Entry point: single instance, sign-in, then dashboard. */
public final class LauncherMain {
    public static final String VERSION = "2.14.0";
    private static final int INSTANCE_PORT = 47391;

    /**
     * The native exe path from the cloudlife.exe system property when it names
     * an existing file, else null.
     */
    public static String exe() {
        String e = System.getProperty("cloudlife.exe");
        // Unset, empty, or naming something that is not a regular file, such as a directory, all
        // give null.
        return e != null && !e.isEmpty() && new java.io.File(e).isFile() ? e : null;
    }

    /**
     * The CloudLife.exe in the same directory as exe(), or exe() itself when
     * there is none. Null when exe() is null.
     */
    public static String launcherExe() {
        String e = exe();
        if (e == null) return null;
        java.io.File sib = new java.io.File(new java.io.File(e).getParentFile(), "CloudLife.exe");
        return sib.isFile() ? sib.getAbsolutePath() : e;
    }
    private static Cloud cloud;
    private static LauncherFrame frame;
    private static ServerSocket instanceLock;
    private static String[] startArgs = new String[0];
    /** Action waiting for the launcher frame to be built by open(). */
    private static Runnable afterOpen;
    /** True once a visible window (sign-in dialog or dashboard) is up — ends the startup keep-alive. */
    static volatile boolean windowShown = false;

    private LauncherMain() {}

    public static void main(String[] args) {
        startArgs = args;
        boolean autostart = has(args, "--autostart");
        // cloudos: URL taken straight off the args; --app=<slug> opens a system app
        // in its own window.
        String appId = value(args, "--app=");
        String url = null;
        // The last cloudos: argument wins; the prefix is matched case-insensitively.
        for (String a : args) if (a.toLowerCase().startsWith("cloudos:")) url = a;

        // Single instance runs FIRST, before any window exists: a second launch
        // just forwards the request (show / open app / handle URL) and exits.
        String command = url != null ? "url " + url
                : (appId != null ? "app " + appId : "show");
        if (!claimSingleInstance(command)) {
            System.err.println("[launcher] another CloudLife app is running - handed it: " + command);
            return;
        }
        // Startup keep-alive: a non-daemon thread that holds the JVM up until a
        // window is shown, for at most two minutes.
        Thread keepAlive = new Thread(() -> {
            long until = System.currentTimeMillis() + 120_000;
            while (!windowShown && System.currentTimeMillis() < until) {
                try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            }
        }, "startup-keepalive");
        keepAlive.setDaemon(false);
        keepAlive.start();
        Config cfg = Config.load();
        // Apply the saved UI scale (clamped to 80-200%) BEFORE Ui.install().
        Ui.uiScalePercent = Math.max(80, Math.min(200, cfg.uiScale));
        Ui.install();
        cloud = new Cloud(cfg);
        // Chromium link and F11 handoffs, and the cloudos: deep-link router.
        CefWeb.linkHandler = LauncherMain::openLink;
        CefWeb.f11 = LauncherMain::toggleFullscreenOfFocused;
        CefWeb.onScheme(LauncherMain::handleUrl);

        String startUrl = url;
        NativeApp app = NativeApp.byId(appId);

        SwingUtilities.invokeLater(() -> {
            if (startUrl != null) {
                // The resume result is not awaited; the link is handled at once.
                if (cloud.hasSavedSession()) Ui.async(cloud.resume(), ok -> {}, e -> {});
                handleUrl(startUrl);       // cold start straight from a link
            } else if (app != null) {
                // System app on its own window, passed via --app.
                if (cloud.hasSavedSession()) Ui.async(cloud.resume(), ok -> {
                        if (ok) Notifier.start(cloud);
                    }, e -> {});
                AppWindow w = AppWindow.show(app, cloud, null);
                // --fullscreen is honoured only on the --app path; open() uses the saved
                // startFullscreen setting instead.
                if (has(startArgs, "--fullscreen")) w.setFullscreen(true);
            } else if (cloud.hasSavedSession()) {
                Ui.async(cloud.resume(), ok -> {
                    if (ok) {
                        open(autostart);
                    } else login(null);
                }, e -> login("Couldn't reach " + cfg.base() + " - " + e));
            } else login(null);
        });
    }

    /** Runs r now when the launcher frame exists, else once open() has built it. */
    private static void whenOpen(Runnable r) {
        if (frame != null) r.run(); else afterOpen = r;
    }

    private static String value(String[] a, String prefix) {
        // The first argument with the prefix wins; a bare "--app=" yields an empty string.
        for (String s : a) if (s.startsWith(prefix)) return s.substring(prefix.length());
        return null;
    }

    /** Brings the launcher to the front if it is open; otherwise resumes the
     *  saved session to open it, or asks to sign in. */
    public static void showLauncher() {
        if (frame != null) { frame.toFrontNow(); return; }
        if (cloud.hasSavedSession()) Ui.async(cloud.resume(), ok -> {
            if (ok) open(false); else login(null);
        }, e -> login(null));
        else login(null);
    }

    /** Open a page by slug without a deep path. */
    public static void openPage(String slug) { openPage(slug, null); }

    /** Open a page by slug, carrying the deep path into the destination: a
     *  system app opens its own window, launcher pages open in the launcher,
     *  anything else in the launcher or a web window. */
    public static void openPage(String slug, String deepPath) {
        // Leading slashes are dropped: "//realms?tab=2" becomes "realms?tab=2".
        String s = slug == null ? "" : slug.replaceAll("^/+", "");
        // A system link opens (or focus-jumps to) that system's own window.
        NativeApp na = NativeApp.forSlug(s);
        // Route into the launcher only while it is the active window.
        if (na != null && na != NativeApp.DESKTOP && frame != null && frame.isVisible() && frame.isActive()) {
            // Keep the logical slug, carrying the deep path.
            frame.openPage(s.split("[?&#]", -1)[0],
                    deepPath != null ? deepPath : (s.contains("?") ? s.substring(s.indexOf('?')) : null));
            return;
        }
        // Otherwise the system app gets its own window (the desktop only when
        // the launcher isn't showing).
        if (na != null && (na != NativeApp.DESKTOP || frame == null || !frame.isVisible())) {
            AppWindow.show(na, cloud, deepPath);
            return;
        }
        String base = s.split("[?&#]", -1)[0].toLowerCase();
        switch (base) {
            case "cloudlife": case "cloudlife3": case "mycraft": case "cl3": case "launcher":
            // Pages that live inside the launcher open there.
            case "skin-studio": case "block-studio": case "cloud-market":
            case "realm-manager": case "realms":
                if (frame == null) {
                    // Launcher not built yet: build it, then route.
                    showLauncher();
                    // showLauncher() may return before any frame exists, while a saved session
                    // resumes asynchronously; the page then opens once the frame is built.
                    whenOpen(() -> frame.openPage(base, deepPath));
                } else frame.openPage(base, deepPath);
                return;
            default:
                // Launcher showing: it handles the page; otherwise the desktop
                // for an empty slug, or a standalone web window.
                if (frame != null && frame.isVisible()) frame.openPage(s, null);
                else if (s.isEmpty()) AppWindow.show(NativeApp.DESKTOP, cloud, null);
                else WebWindow.open(cloud, s.startsWith("?") || s.startsWith("/") ? s : "/" + s);
                return;
        }
    }

    /** Open a raw server web path: in the launcher when it is showing,
     *  otherwise a system app window, a launcher page, or a web window,
     *  chosen by the path's leading slug (or its ?page= value). */
    public static void openWebPath(String path) {
        if (frame != null && frame.isVisible()) {
            frame.openWeb(path);
            return;
        }
        String p = path == null ? "" : path;
        // For example, "/?page=realms&x=1" and "/realms/x" both yield the slug "realms".
        String slug = p.replaceAll("^/+", "").replaceFirst("^\\?page=", "")
                .split("[?&#/]", -1)[0].toLowerCase();
        NativeApp na = NativeApp.forSlug(slug);
        // An empty slug never opens a system app window.
        if (na != null && !slug.isEmpty()) {
            // The full path is passed as the deep path only when it carries a query.
            AppWindow.show(na, cloud, p.contains("?") ? p : null);
            return;
        }
        switch (slug) {
            case "cloudlife": case "skin-studio": case "block-studio": case "cloud-market":
            case "realm-manager": case "realms":
                openPage(slug, p);
                return;
            default:
                WebWindow.open(cloud, p);
                return;
        }
    }

    /** Execute a cloudos:// deep link. */
    public static void handleUrl(String u) {
        if (u == null) return;
        String what = u.replaceFirst("(?i)^cloudos:/*", "");
        if (what.startsWith("play")) {
            showLauncher();
            // Play runs now when a frame exists, else once the frame is built.
            whenOpen(() -> {
                frame.show("cloudlife");
                ((Pages.CloudLife) frame.page("cloudlife")).play(0);
            });
        } else if (what.startsWith("launcher") || what.isEmpty()) {
            showLauncher();
        } else if (what.startsWith("open/")) {
            // cloudos://open/<page>?path=/... — the page slug plus an optional,
            // sanitized deep path.
            String rest = what.substring("open/".length());
            String slug = rest;
            String deep = null;
            int q = rest.indexOf('?');
            // Without a '?' there is no deep path; with one, only the "path" parameter is used,
            // and only if safePath accepts it.
            if (q >= 0) { slug = rest.substring(0, q); deep = safePath(param(rest.substring(q + 1), "path")); }
            openPage(slug, deep);
        } else if (what.startsWith("app/")) {
            // For example, "app/notes/x?y" looks up the id "notes".
            NativeApp a = NativeApp.byId(what.substring("app/".length()).split("[/?#]", -1)[0]);
            if (a != null) AppWindow.show(a, cloud, null);
        }
    }

    /** One query param from a URL query string (no '?'). */
    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            // i > 0 skips parameters with an empty name; the first match wins, a decode failure
            // returns null, and URLDecoder turns '+' into a space.
            if (i > 0 && kv.substring(0, i).equals(name)) {
                try { return java.net.URLDecoder.decode(kv.substring(i + 1), "UTF-8"); }
                catch (Exception e) { return null; }
            }
        }
        return null;
    }

    /** Deep paths come from links and are not trusted: allow only paths
     *  starting with "/" or "?", and nothing that carries an authority
     *  (//host), backslashes or line breaks. */
    static String safePath(String p) {
        if (p == null || p.isEmpty()) return null;
        if (p.startsWith("//") || p.contains("\\") || p.contains("\n") || p.contains("\r")) return null;
        return (p.startsWith("/") || p.startsWith("?")) ? p : null;
    }

    /** A link clicked inside a launcher page (CefWeb.linkHandler). */
    static void openLink(String url) {
        if (url == null) return;
        // The launcher handles it while showing; links to our own server open
        // as pages; anything else goes to the default browser.
        if (frame != null && frame.isVisible()) {
            frame.openLink(url);
            return;
        }
        String base = cloud.base();
        // A plain string-prefix test against the server base; the rest of the URL becomes the page
        // slug.
        if (url.startsWith(base)) {
            openPage(url.substring(base.length()));
            return;
        }
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception e) { Ui.toast("Open " + url + " in your browser"); }
    }

    /** F11 toggle for the window that has the focus (app windows and the
     *  launcher; other windows stay untouched). */
    static void toggleFullscreenOfFocused() {
        java.awt.Window w = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (w instanceof AppWindow) ((AppWindow) w).setFullscreen(!((AppWindow) w).isFullscreen());
        else if (w instanceof LauncherFrame) ((LauncherFrame) w).setFullscreen(!((LauncherFrame) w).isFullscreen());
    }

    /** Called by surfaces that close: quits once no window or dialog remains. */
    static void exitIfIdle() {
        // A non-null frame counts as open even while hidden, so the app never quits from here once
        // the launcher exists.
        if (AppWindow.anyOpen() || WebWindow.anyOpen() || frame != null) return;
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w.isShowing() && (w instanceof javax.swing.JDialog)) return; // dialog-only boot
        quit();
    }

    private static boolean has(String[] a, String f) {
        for (String s : a) if (s.equals(f)) return true; return false;
    }

    private static void open(boolean autostart) {
        Config cfg = cloud.config();
        frame = new LauncherFrame(cloud);
        Notifier.start(cloud);

        // Set before the visibility choice, so the keep-alive ends even when the frame starts
        // hidden.
        windowShown = true;
        // Only an autostart with start-minimized (and a system tray) stays hidden.
        boolean hidden = autostart && cfg.startMinimizedOnBoot
                && java.awt.SystemTray.isSupported();
        if (!hidden) {
            frame.setVisible(true);
            if (cfg.startFullscreen) frame.setFullscreen(true);
        }
        frame.alarms.start();
        if (has(startArgs, "--updated"))
            Ui.toast("CloudLife Launcher updated to " + VERSION, true);
        // Check for updates a few seconds after we're up, and every 6h after.
        Timer t = new Timer(8000, e -> checkUpdates(frame, false));
        t.setRepeats(false);
        t.start();
        // Repeats every 6 × 60 × 60 × 1000 = 21 600 000 ms.
        new Timer(6 * 60 * 60 * 1000, e -> checkUpdates(frame, false)).start();
        if (afterOpen != null) { Runnable r = afterOpen; afterOpen = null; r.run(); }
    }

    private static void login(String message) {
        Config cfg = cloud.config();
        // The dialog is modal, so setVisible(true) at the end blocks until it closes; a caller
        // such as showLauncher() returns only after sign-in ended, with frame set on success.
        JDialog d = new JDialog((java.awt.Frame) null, "Sign in to CloudLife", true);
        d.setIconImage(LauncherFrame.icon(64));

        JPanel p = new Ui.Card(Ui.PANEL);
        p.setLayout(new javax.swing.BoxLayout(p, javax.swing.BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(26, 30, 26, 30));

        JLabel logo = new JLabel(new ImageIcon(LauncherFrame.icon(56)));
        JLabel t = Ui.title("CloudLife³");
        JLabel sub = Ui.dim("Sign in with your skyhub.example account");
        JTextField user = new JTextField(cfg.username, 22);
        JPasswordField pass = new JPasswordField(22);
        JTextField server = new JTextField(cfg.server, 22);
        // A single space keeps the error line's height reserved while it is empty.
        JLabel err = new JLabel(message == null ? " " : "<html>" + Ui.esc(message) + "</html>");
        err.setForeground(new Color(0xFCA5A5));
        JCheckBox showServer = new JCheckBox("Use a different server");
        showServer.setOpaque(false);
        server.setVisible(false);
        showServer.addActionListener(e -> { server.setVisible(showServer.isSelected()); d.pack(); });
        JButton go = Ui.primary("Sign in", null);
        // Account creation opens the website's register page.
        JButton reg = Ui.button("Create an account", () -> {
            try { Desktop.getDesktop().browse(new URI(cfg.base() + "?page=register")); }
            catch (Exception ignored) {}
        });

        Runnable submit = () -> {
            if (!go.isEnabled()) return;   // a sign-in is already in progress
            // The username is trimmed, the password is used as typed.
            if (user.getText().trim().isEmpty() || pass.getPassword().length == 0) {
                err.setText("Enter your username and password"); return;
            }
            go.setEnabled(false); go.setText("Signing in...");
            // A changed server is saved and bound before signing in.
            if (server.isVisible() && !server.getText().trim().isEmpty()
                    && !server.getText().trim().equals(cfg.server)) {
                // Cookies belong to the old server, so they are cleared before the new server is
                // saved; the dialog's later calls read the static cloud field and so use the
                // rebound instance.
                cfg.server = server.getText().trim(); cfg.cookies.clear(); cfg.save();
                cloud = new Cloud(cfg);                       // rebind to the new server
            }
            Ui.async(cloud.login(user.getText().trim(), new String(pass.getPassword())),
                    o -> { d.dispose(); open(false); },
                    e -> { err.setForeground(new Color(0xFCA5A5)); err.setText("<html>" + Ui.esc(e) + "</html>");
                           go.setEnabled(true); go.setText("Sign in"); });
        };
        // Linked-account sign-in buttons, shown once the server reports
        // configured providers; sign-in finishes in the browser.
        JPanel linked = new JPanel(new GridLayout(0, 1, 0, Ui.px(6)));
        linked.setOpaque(false);
        linked.setVisible(false);
        // One polling slot for the current browser sign-in, so a second click
        // replaces the first instead of racing two claim loops.
        final javax.swing.Timer[] poll = {null};
        Consumer<String> browserSignIn = provider -> {
            if (poll[0] != null) poll[0].stop();
            String token = LinkedSignIn.newToken();
            String url = LinkedSignIn.startUrl(
                    cloud.base(), provider, token, "CloudLife Launcher");
            boolean opened;
            try { Desktop.getDesktop().browse(new URI(url)); opened = true; }
            catch (Exception ex) {
                opened = false;
                // No usable browser: put the link on the clipboard instead.
                try {
                    java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new java.awt.datatransfer.StringSelection(url), null);
                } catch (Exception ignored) {}
            }
            err.setForeground(new Color(0xC4B5FD));
            err.setText("<html><center>"
                    + (opened ? "Finish signing in with " + LinkedSignIn.label(provider)
                              + " in your browser."
                              : "Couldn't open a browser - the sign-in link is copied.<br>"
                              + "Paste it into any browser on this network.")
                    + "<br>Allow it when the browser shows <b>"
                    + LinkedSignIn.prettyCode(token) + "</b></center></html>");
            d.pack();
            // Browser sign-in is polled every 2 s for up to 9 minutes; busy skips ticks while a
            // claim is still in flight.
            long until = System.currentTimeMillis() + LinkedSignIn.TIMEOUT_MS;
            final boolean[] busy = {false};
            javax.swing.Timer tm = new javax.swing.Timer(2000, null);
            poll[0] = tm;
            tm.addActionListener(ev -> {
                if (busy[0]) return;   // never stack a claim behind a slow response
                if (System.currentTimeMillis() > until) {
                    tm.stop();
                    err.setForeground(new Color(0xFCA5A5));
                    err.setText("Browser sign-in timed out - try again");
                    return;
                }
                busy[0] = true;
                Ui.async(cloud.claimHandoff(token),
                    o -> { busy[0] = false; if (o == null) return;
                           tm.stop(); d.dispose(); open(false); },
                    e -> { busy[0] = false; tm.stop();
                           err.setForeground(new Color(0xFCA5A5));
                           err.setText("<html>" + Ui.esc(e) + "</html>"); });
            });
            tm.start();
        };
        Ui.async(cloud.linkedProviders(), prov -> {
            for (String pv : LinkedSignIn.PROVIDERS) {
                // A provider is offered only when the server lists it with configured set to true;
                // a missing entry or a false value skips it, and buttons follow the order of
                // LinkedSignIn.PROVIDERS.
                if (!prov.has(pv) || !prov.getAsJsonObject(pv).has("configured")
                        || !prov.getAsJsonObject(pv).get("configured").getAsBoolean()) continue;
                JButton b = Ui.button("Continue with " + LinkedSignIn.label(pv),
                    () -> browserSignIn.accept(pv));
                linked.add(b);
            }
            if (linked.getComponentCount() > 0) {
                linked.setVisible(true);
                d.pack();
                d.setLocationRelativeTo(null);
            }
        }, e -> {});
        d.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent we) {
                if (poll[0] != null) poll[0].stop();   // never leave a pinging timer behind
            }
        });
        go.addActionListener(e -> submit.run());
        pass.addActionListener(e -> submit.run());
        user.addActionListener(e -> pass.requestFocusInWindow());

        for (java.awt.Component c : new java.awt.Component[]{logo, t, sub})
            ((JComponent) c).setAlignmentX(0.5f);
        p.add(logo); p.add(t); p.add(sub); p.add(Ui.gap(18));
        p.add(field("Username or e-mail", user));
        p.add(field("Password", pass));
        showServer.setAlignmentX(0.5f); p.add(showServer);
        server.setAlignmentX(0.5f); p.add(server); err.setAlignmentX(0.5f); p.add(err);
        p.add(Ui.gap(8)); go.setAlignmentX(0.5f);
        go.setMaximumSize(new Dimension(Ui.px(320), Ui.px(44))); p.add(go);
        p.add(Ui.gap(6)); linked.setAlignmentX(0.5f);
        linked.setMaximumSize(new Dimension(Ui.px(320), Ui.px(100))); p.add(linked);
        p.add(Ui.gap(6)); reg.setAlignmentX(0.5f); p.add(reg);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(Ui.BG);
        wrap.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        wrap.add(p);
        d.setContentPane(wrap);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent e) {
                // Closing the dialog without signing in quits the app.
                if (frame == null) quit();          // closed before signing in
            }
        });
        d.pack();
        // At least 420 px (scaled) wide.
        d.setMinimumSize(new Dimension(Ui.px(420), d.getHeight()));
        d.setLocationRelativeTo(null);
        // Set before setVisible(true), which blocks on this modal dialog.
        windowShown = true;
        // Deferred until the dialog is shown; a prefilled username puts the focus on the password.
        SwingUtilities.invokeLater(() -> (user.getText().isEmpty() ? user : pass).requestFocusInWindow());
        d.setVisible(true);
    }

    private static JPanel field(String label, JComponent f) {
        JPanel p = new JPanel(new BorderLayout(0, 4));
        p.setOpaque(false);
        JLabel l = Ui.dim(label);
        p.add(l, BorderLayout.NORTH);
        p.add(f);
        p.setMaximumSize(new Dimension(Ui.px(320), Ui.px(64)));
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        p.setAlignmentX(0.5f);
        return p;
    }

    // ---- update orchestration --------------------------------------------------

    private static volatile boolean checking = false;

    /**
     * Check for a launcher update; manual checks always surface an answer,
     * automatic checks stay silent unless an update is actually available.
     * With autoUpdate on, an available update installs immediately on an
     * automatic check — unless the game is running.
     */
    public static void checkUpdates(LauncherFrame f, boolean manual) {
        // A call made while a check is running returns at once; the flag is cleared once
        // Updater.check returns, before the result is shown.
        if (checking) return;
        checking = true;
        new Thread(() -> {
            // One-element holder filled by Updater.check with the manifest to install.
            Updater.Manifest[] m = new Updater.Manifest[1];
            String what = Updater.check(cloud, m);
            checking = false;
            SwingUtilities.invokeLater(() -> {
                // A null result means nothing to install; only a manual check reports that, with a
                // different message when no self jar is found.
                if (what == null) {
                    if (manual)
                        Ui.toast(Updater.selfJar() == null
                                ? "Updates apply to the installed cl3.jar"
                                : "CloudLife Launcher is up to date (" + VERSION + ")", true);
                    return;
                }
                // "repair" = this copy differs from the server's.
                String label = "repair".equals(what)
                        ? "Repair available - this copy differs from the server"
                        : "Update to " + what + " available";
                Runnable install = () -> install(f, m[0]);
                f.setUpdateStatus(label, install);
                // Auto-install happens only on automatic checks, with autoUpdate on and no game
                // running; a manual check asks first.
                if (cloud.config().autoUpdate && !GameProcess.isRunning() && !manual) {
                    install.run();
                } else if (manual && Ui.confirm("CloudLife Launcher update",
                        label + ". Install now? The launcher will restart.")) {
                    install.run();
                }
            });
        }, "updater").start();
    }

    /** Manual repair: installs from the server's current manifest. */
    public static void repair(LauncherFrame f) {
        new Thread(() -> {
            try {
                Updater.Manifest m = Updater.manifest(cloud);
                SwingUtilities.invokeLater(() -> install(f, m));
            } catch (Exception e) {
                Ui.toast("Repair failed: " + e.getMessage());
            }
        }, "repair").start();
    }

    private static void install(LauncherFrame f, Updater.Manifest m) {
        f.setUpdateStatus("Updating...", null);
        new Thread(() -> {
            // A null result is success; only an error string is handled here, and a retry reuses
            // the same manifest.
            String err = Updater.apply(cloud, m, s -> SwingUtilities.invokeLater(() -> f.setUpdateStatus(s, null)));
            if (err != null) SwingUtilities.invokeLater(() -> {
                f.setUpdateStatus("Update failed - retry", () -> install(f, m));
                Ui.toast(err);
            });
        }, "update").start();
    }

    /** Relaunch the launcher: the native exe when there is one, java with the
     *  running jar (or class path) otherwise. */
    public static void restart() {
        try {
            File jar = Updater.selfJar();
            java.util.List<String> cmd = new java.util.ArrayList<>();
            // The native exe takes precedence over relaunching java.
            if (launcherExe() != null) {
                cmd.add(launcherExe());
            } else {
                cmd.add(GameProcess.javaExe());
                if (jar != null) { cmd.add("-jar"); cmd.add(jar.getAbsolutePath()); }
                else {                                    // running from classes — start the Boot entry
                    cmd.add("-cp"); cmd.add(System.getProperty("java.class.path"));
                    cmd.add("cloud.cyritro.mycraft.desktop.Boot");
                }
            }
            // Freed before starting the new process so it can bind the port at once.
            releaseInstance();   // free the port so the new instance binds immediately
            new ProcessBuilder(cmd).inheritIO().start();
        } catch (Exception e) { Ui.toast("Restart failed: " + e.getMessage()); return; }
        // Reached only after the new process has started.
        quit();
    }

    // ---- single instance -------------------------------------------------------

    /**
     * Claim the loopback instance port for the app's lifetime and serve the
     * requests sent to it. If another instance holds the port, forward the
     * command to it and return false.
     */
    private static boolean claimSingleInstance(String command) {
        try {
            instanceLock = new ServerSocket(INSTANCE_PORT, 16, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                // The loop ends when releaseInstance() closes the socket: accept() throws and
                // isClosed() is then true.
                while (!instanceLock.isClosed()) {
                    try {
                        Socket client = instanceLock.accept();
                        // Each request gets its own daemon thread, so one slow client cannot block
                        // accept().
                        Thread h = new Thread(() -> serve(client), "instance-request");
                        h.setDaemon(true);
                        h.start();
                    } catch (Exception ignored) {}
                }
            }, "single-instance");
            // Daemon, so the listener never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Exception busy) {
            // The port is taken: hand the command to whoever holds it, one line ending in a
            // newline, and let this process exit.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), INSTANCE_PORT);
                 PrintWriter w = new PrintWriter(s.getOutputStream(), true)) {
                w.println(command);
                return false;
            } catch (Exception notUs) {
                // Something holds the port but refuses connections; this instance runs without the
                // lock and instanceLock stays null.
                return true;   // nobody answered on the port: proceed
            }
        }
    }

    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(5000);
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            // A client that closed without sending a line is ignored; unknown commands are ignored
            // as well.
            if (line == null) return;
            // The first line decides the protocol: an HTTP request line goes to Presence, anything
            // else is one of the plain commands "show", "app <id>" or "url <link>".
            if (Presence.isHttp(line)) {
                Presence.handle(s, line, r, cloud == null ? null : cloud.config());
                return;   // closed by try-with-resources — one-shot response
            }
            if (line.equals("show")) SwingUtilities.invokeLater(LauncherMain::showLauncher);
            else if (line.startsWith("app ")) {
                // An unknown app id falls back to showing the launcher.
                NativeApp a = NativeApp.byId(line.substring(4).trim());
                SwingUtilities.invokeLater(() -> {
                    if (a != null) AppWindow.show(a, cloud, null);
                    else showLauncher();
                });
            } else if (line.startsWith("url ")) {
                String u = line.substring(4).trim();
                SwingUtilities.invokeLater(() -> handleUrl(u));
            }
        } catch (Exception ignored) {}
    }

    public static void quit() {
        // The system property cloudos.debugQuit prints a stack trace showing who asked to quit.
        if (Boolean.getBoolean("cloudos.debugQuit"))
            new Throwable("[launcher] quit").printStackTrace();
        if (frame != null) {
            // Config is saved only when the launcher frame was built.
            frame.cloud.config().save();
            frame.removeTray();
        }
        // Shut the embedded browser (CEF) down before exiting.
        try { CefWeb.shutdown(); } catch (Throwable ignored) {}
        releaseInstance();
        System.exit(0);
    }

    private static void releaseInstance() {
        try { if (instanceLock != null) instanceLock.close(); } catch (Exception ignored) {}
    }

    static Font mono() { return new Font(Font.MONOSPACED, Font.PLAIN, 12); }
}
