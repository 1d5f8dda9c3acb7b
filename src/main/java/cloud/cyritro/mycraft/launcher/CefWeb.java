package cloud.cyritro.mycraft.launcher;

import java.awt.Component;
import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefCookie;
import org.cef.network.CefCookieManager;
import org.cef.network.CefRequest;

public final class CefWeb {
    /**
     * Engine and client shared by every instance; both are set only by start(), and app is cleared
     * again by shutdown().
     */
    private static CefApp app;
    private static CefClient client;
    private static Consumer<String> schemeListener = u -> {};
    private CefBrowser browser;
    /**
     * Maps browsers made by open() to their wrapper so the shared handlers can reach that
     * wrapper's listeners; browsers from content() are kept in the content set instead.
     */
    private static final Map<CefBrowser, CefWeb> views = new ConcurrentHashMap<>();
    /**
     * Volatile because the handlers read these on engine threads while setters run elsewhere; each
     * handler captures the current value before queueing it on the Swing thread.
     */
    private volatile Consumer<String> onLocation = s -> {};
    private volatile Consumer<String> onTitle = s -> {};
    private volatile Consumer<Boolean> onLoading = b -> {};
    /**
     * When true, the load handlers inject APP_MODE_JS into the main frame at load start and load
     * end.
     */
    private volatile boolean appMode;

    private CefWeb() {}

    public static File dir() {
        return new File(Config.dir(), "jcef");
    }

    public static boolean installed() {
        // The engine counts as installed once the lock file exists in the install directory.
        return new File(dir(), "install.lock").isFile();
    }

    /**
     * Synchronized and idempotent: a second call returns at once while app is set, so the engine
     * and client are built only once.
     */
    public static synchronized void start(Consumer<String> progress) throws Exception {
        if (app != null) {
            return;
        }
        CefAppBuilder b = new CefAppBuilder();
        b.setInstallDir(dir());
        // Maps installer states to status text; for example, DOWNLOADING at 42.6 becomes
        // "Downloading the browser engine 43%...", and a negative percentage leaves the number
        // out.
        b.setProgressHandler((state, pct) -> {
            String what;
            switch (state) {
                case LOCATING:
                    what = "Finding the browser engine...";
                    break;
                case DOWNLOADING:
                    what = "Downloading the browser engine"
                            + (pct >= 0 ? " " + Math.round(pct) + "%" : "") + "...";
                    break;
                case EXTRACTING:
                    what = "Unpacking the browser engine...";
                    break;
                case INSTALL:
                    what = "Installing...";
                    break;
                case INITIALIZING:
                    what = "Starting CloudOS...";
                    break;
                default:
                    what = "Ready";
                    break;
            }
            progress.accept(what);
        });
        b.getCefSettings().windowless_rendering_enabled = false;
        // The profile directory keeps cache and cookies on disk, and persist_session_cookies keeps
        // session cookies across restarts, so a sign-in survives relaunch.
        b.getCefSettings().cache_path = new File(dir(), "profile").getAbsolutePath();
        b.getCefSettings().persist_session_cookies = true;
        // Arguments are alpha, red, green and blue, giving the same dark colour as the #0b0b1e
        // background in APP_MODE_CSS, so windows do not flash white before paint.
        b.getCefSettings().background_color = b.getCefSettings().new ColorType(255, 11, 11, 30);
        b.getCefSettings().user_agent = userAgent();
        b.getCefSettings().log_severity = CefSettings.LogSeverity.LOGSEVERITY_ERROR;
        b.addJcefArgs(
                "--use-fake-ui-for-media-stream",
                "--autoplay-policy=no-user-gesture-required",
                "--enable-gpu-rasterization"
        );
        // Extra Chromium switches can be passed via -Dcloudos.cefArgs, separated by whitespace.
        String extra = System.getProperty("cloudos.cefArgs", "").trim();
        if (!extra.isEmpty()) {
            // Splitting on runs of whitespace means several spaces between switches add no empty
            // arguments.
            b.addJcefArgs(extra.split("\\s+"));
        }
        b.setAppHandler(new MavenCefAppHandlerAdapter() {

        });
        app = b.build();
        client = app.createClient();
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public void onAddressChange(CefBrowser br, CefFrame frame, String url) {
                CefWeb w = views.get(br);
                // Only main-frame address changes are reported, so iframe navigations do not
                // change the shown location.
                if (w != null && (frame == null || frame.isMain())) {
                    Consumer<String> l = w.onLocation;
                    SwingUtilities.invokeLater(() -> l.accept(url));
                }
            }

            @Override
            public void onTitleChange(CefBrowser br, String title) {
                CefWeb w = views.get(br);
                if (w != null) {
                    Consumer<String> l = w.onTitle;
                    SwingUtilities.invokeLater(() -> l.accept(title));
                }
            }
        });
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            /** Loads any HTML queued for a content browser once the browser exists. */
            @Override
            public void onAfterCreated(CefBrowser br) {
                // The pending HTML is read before the browser is marked created, and is loaded as
                // a data URL because the browser started on about:blank.
                String doc = pending.get(br);
                created.add(br);
                if (doc != null) {
                    br.loadURL(dataUrl(doc));
                }
            }

            /** Popups never open new windows: scheme links go to the listener, others load in place. */
            @Override
            public boolean onBeforePopup(CefBrowser br, CefFrame frame, String url, String target) {
                if (url != null && url.startsWith("cloudos://")) {
                    schemeListener.accept(url);
                    // Returning true cancels the popup in every branch, so no extra window is ever
                    // opened.
                    return true;
                }
                // In content browsers the popup URL goes to the link handler instead of replacing
                // the local HTML.
                if (content.contains(br)) {
                    if (url != null) {
                        contentLink(url);
                    }
                    return true;
                }
                if (url != null && !url.isEmpty()) {
                    br.loadURL(url);
                }
                return true;
            }
        });
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onBeforeBrowse(CefBrowser br, CefFrame frame, CefRequest request,
                                          boolean userGesture, boolean isRedirect) {
                // Returning true cancels the navigation and false lets it go ahead.
                String u = request.getURL();
                if (u != null && u.startsWith("cloudos://")) {
                    schemeListener.accept(u);
                    return true;
                }
                // Main-frame navigations away from a content browser are handed to the link handler.
                if (content.contains(br) && u != null && !u.startsWith("data:")
                        && !u.startsWith("about:")
                        && (frame == null || frame.isMain())) {
                    contentLink(u);
                    return true;
                }
                return false;
            }
        });
        client.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
            @Override
            public boolean onKeyEvent(CefBrowser br, CefKeyEvent e) {
                // F11 (virtual key 0x7A) runs the f11 action on key down.
                if (e.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                        && e.windows_key_code == 0x7A) {
                    Runnable r = f11;
                    if (r != null) {
                        SwingUtilities.invokeLater(r);
                    }
                    // Returning true consumes F11 even when no action is set, so the page never
                    // receives it.
                    return true;
                }
                return false;
            }
        });
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadingStateChange(CefBrowser br, boolean isLoading, boolean canGoBack, boolean canGoForward) {
                CefWeb w = views.get(br);
                if (w != null) {
                    Consumer<Boolean> l = w.onLoading;
                    SwingUtilities.invokeLater(() -> l.accept(isLoading));
                }
            }

            @Override
            public void onLoadStart(CefBrowser br, CefFrame frame, CefRequest.TransitionType t) {
                CefWeb w = views.get(br);
                if (w != null && w.appMode && frame != null && frame.isMain()) {
                    // Injected at load start so app-mode styles apply early; the script reuses one
                    // style element by id, so running it again at load end adds no duplicate.
                    frame.executeJavaScript(APP_MODE_JS, frame.getURL(), 0);
                }
            }

            @Override
            public void onLoadEnd(CefBrowser br, CefFrame frame, int httpStatusCode) {
                if (content.contains(br)) {
                    // Chromium zoom levels are powers of 1.2, so level = log(scale)/log(1.2); a
                    // scale of 1.44 gives level 2. Content browsers return here, so they never
                    // inject scripts or sync cookies.
                    if (Ui.scale() != 1f) {
                        try {
                            br.setZoomLevel(Math.log(Ui.scale()) / Math.log(1.2));
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                }
                CefWeb w = views.get(br);
                if (w != null && w.appMode && frame != null && frame.isMain()) {
                    frame.executeJavaScript(APP_MODE_JS, frame.getURL(), 0);
                }
                // After each main-frame load of a non-content browser, the cookie check runs so a
                // sign-in made on the page can reach the launcher.
                if (frame != null && frame.isMain()) {
                    syncAfterLoad(br);
                }
            }
        });
        /** Downloads go to ~/Downloads (or the home directory) with a save dialog. */
        client.addDownloadHandler(new org.cef.handler.CefDownloadHandlerAdapter() {
            @Override
            public boolean onBeforeDownload(CefBrowser br, org.cef.callback.CefDownloadItem item,
                                            String suggestedName,
                                            org.cef.callback.CefBeforeDownloadCallback cb) {
                // Falls back to the home directory when there is no Downloads folder, and passes
                // true to Continue so a save dialog is shown.
                File dl = new File(System.getProperty("user.home"), "Downloads");
                if (!dl.isDirectory()) {
                    dl = new File(System.getProperty("user.home"));
                }
                cb.Continue(new File(dl, suggestedName).getAbsolutePath(), true);
                return true;
            }
        });
        // Completed only after every handler is registered, so code waiting on ready can create
        // browsers at once.
        ready.complete(null);
    }

    private static String userAgent() {
        // Builds a Chrome-style agent for the host OS with the launcher name appended: names
        // containing "win" map to Windows, "mac" to macOS, and anything else to Linux.
        String os = System.getProperty("os.name", "").toLowerCase();
        String plat = os.contains("win") ? "Windows NT 10.0; Win64; x64"
                : os.contains("mac") ? "Macintosh; Intel Mac OS X 10_15_7" : "X11; Linux x86_64";
        return "Mozilla/5.0 (" + plat + ") AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Chrome/135.0.0.0 Safari/537.36 CloudOS-Launcher/2.14.0";
    }

    /** Styles that hide the site's own chrome so a page fills the window in app mode. */
    static final String APP_MODE_CSS =
            "#persistentTaskbar,#cloudos-loading-screen,#cloudseo-nav,.main-content>.content-container>.loading{display:none!important}"
                    + "html,body{overflow:hidden!important;background:#0b0b1e}"
                    + ".main-content{padding:0!important;margin:0!important;height:100vh!important;min-height:100vh!important;display:block!important}"
                    + "#content-container,.content-container{width:100vw!important;max-width:100vw!important;"
                    + "height:100vh!important;max-height:100vh!important;min-height:100vh!important;margin:0!important;"
                    + "border-radius:0!important;border:0!important;box-shadow:none!important;padding:0!important}"
                    + "#content.content-scroll,#content{height:100vh!important;max-height:100vh!important;"
                    + "overflow:auto!important;padding:0!important}";
    /** Injects APP_MODE_CSS into a single reused style element and marks the page as running in the launcher. */
    static final String APP_MODE_JS =
            "(function(){try{document.documentElement.classList.add('cloudos-native-app');"
                    + "var s=document.getElementById('cl-native-app-mode');"
                    + "if(!s){s=document.createElement('style');s.id='cl-native-app-mode';"
                    + "(document.head||document.documentElement).appendChild(s);}"
                    + "s.textContent=" + jsString(APP_MODE_CSS) + ";"
                    + "window.CloudOSNative=window.CloudOSNative||{launcher:true};"
                    + "}catch(e){}})();";
    /**
     * Set by ensureSignedIn and read by syncAfterLoad; it stays null, and page-load syncing stays
     * off, until a Cloud has been passed in.
     */
    private static volatile Cloud lastCloud;
    /**
     * Action for F11, run on the Swing thread by the keyboard handler; null means F11 does
     * nothing.
     */
    static volatile Runnable f11;

    private static String jsString(String v) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; for example, it's becomes 'it\'s'.
        return "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Cookie names read from the browser as session cookies; writeToken deletes both before
     * writing its own.
     */
    private static final String[] AUTH = {"PHPSESSID", "cyritro_session"};

    /** Cookie domain for the site's hosts; empty for localhost, IP addresses and unknown hosts. */
    static String cookieDomain(String base) {
        String host = URI.create(base).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase();
        if (host.equals("localhost") || host.matches("[0-9.]+") || host.contains(":")) {
            return "";
        }
        if (host.equals("cloudos.example") || host.endsWith(".cloudos.example")) {
            return ".cloudos.example";
        }
        return "";
    }

    private static void readAuth(String base, Consumer<Map<String, String>> out) {
        // Collects the AUTH cookies visible to base and delivers the map exactly once; the
        // compareAndSet calls let either the last visit or the timer win, but not both.
        Map<String, String> seen = new ConcurrentHashMap<>();
        AtomicBoolean done = new AtomicBoolean();
        CefCookieManager.getGlobalManager().visitUrlCookies(base, true, (cookie, count, total, delete) -> {
            for (String n : AUTH) {
                if (n.equals(cookie.name)) {
                    seen.put(cookie.name, cookie.value);
                }
            }
            // count is zero-based, so count == total - 1 marks the last cookie; the visitor is
            // never called when there are no cookies, and then only the timer delivers the map,
            // empty.
            if (count == total - 1 && done.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> out.accept(seen));
            }
            return true;
        });
        // Fallback if the visitor does not report back within 500 ms.
        Timer t = new Timer(500, e -> {
            // A Swing Timer fires on the Swing thread, so both delivery paths hand the map to out
            // on that thread.
            if (done.compareAndSet(false, true)) {
                out.accept(seen);
            }
        });
        t.setRepeats(false);
        t.start();
    }

    private static Map<String, String> launcherAuth(Cloud c) {
        Map<String, String> m = new HashMap<>();
        for (HttpCookie hc : c.cookieList()) {
            for (String n : AUTH) {
                if (n.equals(hc.getName()) && !hc.hasExpired()) {
                    m.put(n, hc.getValue());
                }
            }
        }
        return m;
    }

    /**
     * Brings Chromium's session cookie in line with the launcher's: a valid browser session is
     * adopted if the launcher's is invalid, otherwise the launcher's valid token is written into
     * Chromium, and if neither works the browser's cookie is cleared. Runs {@code then} afterwards.
     */
    public static void ensureSignedIn(Cloud c, Runnable then) {
        lastCloud = c;
        // Without a running engine there is no cookie store to align, so the continuation runs at
        // once.
        if (app == null) {
            if (then != null) {
                then.run();
            }
            return;
        }
        String base = c.base();
        readAuth(base, chromium -> {
            String theirs = chromium.get("cyritro_session");
            String mine = c.token();
            // Matching tokens need no network check; in every other case each token is validated
            // before any cookie is changed.
            if (theirs != null && theirs.equals(mine)) {
                then.run();
                return;
            }
            Ui.async(c.tokenValid(theirs), theirsOk -> {
                if (theirsOk) {
                    log("Chromium already signed in");
                    // Even when the browser's session is valid, the launcher keeps its own token
                    // if that token also validates.
                    Ui.async(c.tokenValid(mine), mineOk -> {
                        if (!mineOk) {
                            c.adoptToken(theirs);
                        }
                        then.run();
                    }, e -> then.run());
                    return;
                }
                Ui.async(c.tokenValid(mine), mineOk -> {
                    if (mineOk) {
                        log("signing Chromium in with the launcher's session");
                        writeToken(c, mine, then);
                    } else {
                        log("no working session to share - the site will ask you to sign in");
                        clearAuth(c, then);
                    }
                }, e -> then.run());
            }, e -> then.run());
        });
    }

    private static void log(String m) {
        System.err.println("[cef] " + m);
    }

    private static void writeToken(Cloud c, String token, Runnable then) {
        try {
            String base = c.base();
            URI u = URI.create(base);
            String domain = cookieDomain(base);
            CefCookieManager cm = CefCookieManager.getGlobalManager();
            Date now = new Date();
            // One year in milliseconds, 31,536,000,000; the L suffix keeps the product in long
            // arithmetic.
            Date year = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            for (String n : AUTH) {
                // Old session cookies are removed first so only the new token remains for base.
                cm.deleteCookies(base, n);
            }
            // The cookie is marked secure only when the base URL uses https, is HTTP-only, and
            // expires in one year.
            boolean set = cm.setCookie(base, new CefCookie("cyritro_session", token, domain,
                    "/", "https".equals(u.getScheme()), true, now, now, true, year));
            if (!set) {
                log("Chromium refused the sign-in cookie");
            }
            // If the flush cannot be queued, its callback never fires, so continue directly.
            boolean queued = cm.flushStore(() -> {
                if (then != null) {
                    SwingUtilities.invokeLater(then);
                }
            });
            if (!queued && then != null) {
                SwingUtilities.invokeLater(then);
            }
        } catch (Exception e) {
            log("cookie share failed: " + e);
            if (then != null) {
                SwingUtilities.invokeLater(then);
            }
        }
    }

    private static void clearAuth(Cloud c, Runnable then) {
        try {
            CefCookieManager cm = CefCookieManager.getGlobalManager();
            // Only cyritro_session is deleted here; writeToken also deletes PHPSESSID.
            cm.deleteCookies(c.base(), "cyritro_session");
            boolean queued = cm.flushStore(() -> {
                if (then != null) {
                    SwingUtilities.invokeLater(then);
                }
            });
            if (!queued && then != null) {
                SwingUtilities.invokeLater(then);
            }
        } catch (Exception e) {
            if (then != null) {
                SwingUtilities.invokeLater(then);
            }
        }
    }

    /** After a page load, adopts a new valid browser session if the launcher's token is no longer valid. */
    private static void syncAfterLoad(CefBrowser br) {
        Cloud c = lastCloud;
        if (c == null) {
            return;
        }
        readAuth(c.base(), chromium -> {
            String theirs = chromium.get("cyritro_session");
            String mine = c.token();
            // Only a browser token that differs from the launcher's is checked; the launcher
            // adopts it only when that token validates and its own does not, and errors are
            // ignored.
            if (theirs != null && !theirs.equals(mine)) {
                Ui.async(c.tokenValid(theirs), ok -> {
                    if (!ok) {
                        return;
                    }
                    Ui.async(c.tokenValid(mine), mineOk -> {
                        if (!mineOk) {
                            log("taking the session you signed in with");
                            c.adoptToken(theirs);
                        }
                    }, e -> {});
                }, e -> {});
                return;
            }
        });
    }
    /**
     * Completes when start() has finished registering handlers.
     */
    public static final CompletableFuture<Void> ready = new CompletableFuture<>();

    public static boolean running() {
        return app != null;
    }

    /** Browsers that show local HTML content; their navigations go to the link handler. */
    private static final java.util.Set<CefBrowser> content = ConcurrentHashMap.newKeySet();
    /** Handles links clicked in content browsers; by default opens them in the system browser. */
    static volatile Consumer<String> linkHandler = u -> {
        // Failures to open the system browser are ignored, so a bad URL leaves the click with no
        // effect.
        try {
            java.awt.Desktop.getDesktop().browse(URI.create(u));
        } catch (Exception ignored) {
        }
    };

    private static void contentLink(String u) {
        Consumer<String> h = linkHandler;
        // The handler is captured before queueing, so a replacement set later does not receive
        // this link.
        SwingUtilities.invokeLater(() -> h.accept(u));
    }

    public static CefWeb content(String html) {
        CefWeb w = new CefWeb();
        // The browser starts on about:blank and is put in pending; onAfterCreated loads the HTML
        // once the native browser exists.
        w.browser = client.createBrowser("about:blank", false, false);
        content.add(w.browser);
        pending.put(w.browser, html);
        return w;
    }

    /** HTML waiting to be shown, and the browsers that are already created and can load it. */
    private static final Map<CefBrowser, String> pending = new ConcurrentHashMap<>();
    /**
     * Browsers whose onAfterCreated has run; html() loads at once only for these and otherwise
     * leaves the HTML for onAfterCreated.
     */
    private static final java.util.Set<CefBrowser> created = ConcurrentHashMap.newKeySet();

    public void html(String html) {
        // The HTML is always stored, so a browser that is not yet created still shows the latest
        // content once it exists.
        pending.put(browser, html);
        if (created.contains((browser))) {
            browser.loadURL(dataUrl(html));
        }
    }

    public void close() {
        // Removes the browser from the content-browser bookkeeping before closing; errors from the
        // native close are ignored.
        content.remove(browser);
        pending.remove(browser);
        created.remove(browser);
        try {
            browser.close(true);
        } catch (Throwable ignored) {
        }
    }

    static String dataUrl(String html) {
        // Base64 of the UTF-8 bytes keeps any characters intact in the URL; for example, "<p>"
        // encodes as PHA+.
        return "data:text/html;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }

    public static CefWeb open(String url) {
        return open(url, false);
    }

    public static CefWeb open(String url, boolean appMode) {
        CefWeb w = new CefWeb();
        // appMode is set before the browser is created, so the load handlers can read it for the
        // first page.
        w.appMode = appMode;
        w.browser = client.createBrowser(url, false, false);
        views.put(w.browser, w);
        return w;
    }

    public CefWeb onLocation(Consumer<String> l) {
        onLocation = l;
        return this;
    }

    public CefWeb onTitle(Consumer<String> l) {
        onTitle = l;
        return this;
    }

    public CefWeb onLoading(Consumer<Boolean> l) {
        onLoading = l;
        return this;
    }

    /**
     * Returns an empty string when the browser cannot report its URL.
     */
    public String url() {
        try {
            return browser.getURL();
        } catch (Throwable t) {
            return "";
        }
    }

    public void dispose() {
        // Unregisters the view so the shared handlers stop calling its listeners, then closes the
        // browser.
        views.remove(browser);
        close();
    }

    public Component component() {
        return browser.getUIComponent();
    }

    public void load(String url) {
        browser.loadURL(url);
    }

    public void reload() {
        browser.reload();
    }

    public void js(String code) {
        try {
            // The current URL is passed as the script URL for error reporting; failures are
            // ignored.
            browser.executeJavaScript(code, browser.getURL(), 0);
        } catch (Throwable ignored) {
        }
    }

    public void back() {
        if (browser.canGoBack()) {
            browser.goBack();
        }
    }

    public void forward() {
        if (browser.canGoForward()) {
            browser.goForward();
        }
    }

    public void devTools() {
        browser.openDevTools();
    }

    /** Sets the listener for cloudos:// links; it is called on the Swing thread. */
    public static void onScheme(Consumer<String> l) {
        // Wraps the listener so every caller, including those on engine threads, delivers on the
        // Swing thread.
        schemeListener = u -> SwingUtilities.invokeLater(() -> l.accept(u));
    }

    public static void shutdown() {
        try {
            if (app != null) {
                app.dispose();
            }
        } catch (Throwable ignored) {
        }
        // app is cleared even when dispose throws, so running() reports false and a later start()
        // does not return early.
        app = null;
    }
}
