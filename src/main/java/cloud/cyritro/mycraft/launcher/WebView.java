/*
 * Embeds a browser engine in a Swing panel, showing a setup card until the engine is ready and a
 * fallback card if it fails. The constructor stores the first address in pending, and start()
 * brings the engine up on a background thread, then runs sign-in and attach() on the event thread.
 * attach() creates the engine view from pending, wires its location, title and loading events to
 * the listeners and the load bar, and swaps it into body. Until attach() succeeds, open() only
 * replaces pending, and the navigation methods do nothing.
 */
package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.net.URI;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Embedded browser panel on CEF. First use sets up the engine (progress shown inline);
 *  open() navigates the same instance once it is running, and if the engine can't start
 *  the page can be opened in the user's normal browser instead. */
public final class WebView extends JPanel {
    private final Cloud cloud;
    private final boolean appMode;
    private final String what;
    private CefWeb web;
    private String pending;     // url to open once the engine is up
    private boolean starting;
    private boolean disposed;   // set by dispose(); a late attach then does nothing
    private JLabel progress;
    // Indeterminate (sliding) bar shown while a page loads; hidden at rest.
    private final JProgressBar loadBar = new JProgressBar();
    private final JPanel body = new JPanel(new BorderLayout());
    private volatile String current = "";
    /**
     * Both default to no-ops so attach() can forward engine events without null checks; each
     * setter replaces the previous listener rather than adding one.
     */
    private Consumer<String> onLocation = u -> {}, onTitle = t -> {};
    /**
     * Stays null unless browseOutside() is called, in which case outside() falls back to the
     * system desktop browser.
     */
    private java.util.function.Consumer<String> browseOutside;   // overridable "open this externally"

    public WebView(Cloud cloud, String path, boolean appMode, String what) {
        super(new BorderLayout());
        this.cloud = cloud; this.appMode = appMode; this.what = what;
        // A null path is treated as empty, so cloud.url() gets "" and the view starts at the site
        // root.
        pending = cloud.url(path == null ? "" : path);
        setBackground(Ui.BG); body.setBackground(Ui.BG);
        loadBar.setIndeterminate(true); loadBar.setPreferredSize(new Dimension(10, 3));
        loadBar.setBorderPainted(false); loadBar.setForeground(Ui.ACCENT); loadBar.setBackground(Ui.BG);
        loadBar.setVisible(false);
        add(loadBar, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        card(Ui.loading("Opening " + what + "..."));
    }

    public WebView onLocation(Consumer<String> listener) {
        this.onLocation = listener;
        return this;
    }

    public WebView onTitle(Consumer<String> listener) {
        this.onTitle = listener;
        return this;
    }

    public WebView browseOutside(java.util.function.Consumer<String> listener) {
        this.browseOutside = listener;
        return this;
    }

    public String current() {
        return current;
    }

    public boolean started() {
        return web != null;
    }

    /** Bring the engine up on the page set at construction / the last open(). Idempotent:
     *  a no-op when already running or underway. */
    public void start() {
        // Clearing the flag lets a view that was disposed be started again; without it attach()
        // would bail out.
        disposed = false;
        if (web != null || starting) return;
        starting = true;
        JPanel card = new Ui.Card(); card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        JPanel head = Ui.row(new Ui.Spinner(26), Ui.h2(
                CefWeb.installed() ? "Starting " + what + "..." : "Setting up " + what));
        head.setAlignmentX(LEFT_ALIGNMENT); card.add(head);
        card.add(Ui.gap(6));
        if (!CefWeb.installed()) {
            JLabel text = Ui.dim("<html>" + Ui.esc(what) + " runs on the same engine as Chrome, so everything works exactly like the website.<br>"
                    + "This one-time download is about 120 MB; after that it opens instantly.</html>");
            text.setAlignmentX(LEFT_ALIGNMENT); card.add(text);
        }
        card.add(Ui.gap(10));
        progress = Ui.dim(" "); progress.setAlignmentX(LEFT_ALIGNMENT); card.add(progress);
        card.add(Ui.gap(10));
        JPanel buttonRow = Ui.row(Ui.button("Use my browser instead", () -> outside(pending))); buttonRow.setAlignmentX(LEFT_ALIGNMENT);
        card.add(buttonRow);
        card(card);
        new Thread(() -> {
            try {
                // The engine start runs off the event thread, so each progress line is posted back
                // with invokeLater before it touches the label.
                CefWeb.start(line -> SwingUtilities.invokeLater(() -> { if (progress != null) progress.setText(line); }));
                // Sign in before the first load is issued, then attach the browser.
                SwingUtilities.invokeLater(() ->
                        CefWeb.ensureSignedIn(cloud, this::attach));
            } catch (Throwable e) { starting = false; SwingUtilities.invokeLater(() -> failed(e)); }
        }, "cef-start").start();
    }

    private void attach() {
        // A dispose() that lands while the engine is starting wins: the engine view is never
        // created, and starting is cleared so a later start() can try again.
        if (disposed) { starting = false; return; }
        try {
            web = CefWeb.open(pending, appMode)
                    .onLocation(u -> { current = u == null ? "" : u; onLocation.accept(current); })
                    .onTitle(title -> onTitle.accept(title))
                    .onLoading(busy -> { loadBar.setVisible(busy); revalidate(); });
            // Seeds current so current() answers before the engine reports its first location.
            current = pending;
            loadBar.setVisible(true);   // covers the first navigation
            body.removeAll(); body.add(web.component(), BorderLayout.CENTER);
            body.revalidate(); body.repaint();
        } catch (Throwable error) { web = null; failed(error); }
        // Cleared on both success and failure; after a failure web is null again, so a later
        // start() retries from scratch.
        starting = false;
    }

    private void failed(Throwable e) {
        JPanel card = new Ui.Card(); card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        JLabel text = Ui.text("<html>The built-in browser couldn't start (" + Ui.esc(e.getClass().getSimpleName() + ": " + e.getMessage()) + ").<br>"
                + Ui.esc(what) + " can open in your normal browser instead.</html>");
        text.setAlignmentX(LEFT_ALIGNMENT); card.add(text);
        card.add(Ui.gap(10));
        JPanel buttonRow = Ui.row(Ui.primary("Open in my browser", () -> outside(pending))); buttonRow.setAlignmentX(LEFT_ALIGNMENT);
        card.add(buttonRow);
        card(card);
    }

    private void outside(String url) {
        // A registered handler takes precedence, so the owner decides how outside addresses are
        // opened, for example by rewriting them.
        if (this.browseOutside != null) { this.browseOutside.accept(url); return; }
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception ex) { Ui.toast("Open " + url + " in your browser"); }
    }

    private void card(JPanel content) {
        // GridBagLayout with a single child centres the card at its preferred size instead of
        // stretching it over the body.
        JPanel center = new JPanel(new GridBagLayout()); center.setBackground(Ui.BG);
        center.add(content);
        body.removeAll(); body.add(center, BorderLayout.CENTER);
        body.revalidate(); body.repaint();
    }

    /** Navigate. A root-relative path goes through cloud.url(); an http URL is loaded
     *  verbatim. Starts the engine if needed. */
    public void open(String pathOrUrl) {
        String url = (pathOrUrl != null && pathOrUrl.startsWith("http")) ? pathOrUrl : cloud.url(pathOrUrl == null ? "" : pathOrUrl);
        // Before the engine is up, the newest address replaces pending; if a start is already
        // underway, start() returns at once and attach() later opens this address.
        if (web == null) { pending = url; start(); return; }
        web.load(url);
    }

    public void reload() {
        // Like the other navigation calls, this is silently ignored until attach() has created the
        // engine view.
        if (web != null) web.reload();
    }

    public void js(String code) {
        if (web != null) web.js(code);
    }

    public void back() {
        if (web != null) web.back();
    }

    public void forward() {
        if (web != null) web.forward();
    }

    public void devTools() {
        if (web != null) web.devTools();
    }

    public void dispose() {
        // The flag outlives the engine view, so an attach() already queued on the event thread
        // sees it and creates nothing.
        disposed = true;
        if (web != null) web.dispose();
        web = null;
    }

    static Color bg() {
        return Ui.BG;
    }
}
