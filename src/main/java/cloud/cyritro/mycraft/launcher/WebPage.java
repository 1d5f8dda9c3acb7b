package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The web shell on CEF. Instantiation is near-free (a panel); the engine start
 *  happens when the page is shown. Outside app mode a navigation bar with back,
 *  forward, reload, desktop and the current address sits on top. */
public final class WebPage implements LauncherFrame.Page {
    private final LauncherFrame launcher;
    private final JPanel root = new JPanel(new BorderLayout());
    private final JLabel address = Ui.dim("");
    private final WebView view;
    private final boolean appMode;
    private final String path;
    private final String name;

    public WebPage(LauncherFrame launcher) { this(launcher, "", false, "CloudOS"); }

    public WebPage(LauncherFrame launcher, String path, boolean appMode, String name) {
        this.launcher = launcher;
        this.appMode = appMode;
        this.path = path;      // for popCopy(): spawn an identical web page
        this.name = name;
        root.setBackground(Ui.BG);
        view = new WebView(launcher.cloud, path, appMode, name).browseOutside(u -> launcher.browse(u.replace(launcher.cloud.base(), "")));
        if (!appMode) {
            JPanel bar = new JPanel(new BorderLayout());
            bar.setBackground(new Color(0x0E0E26));
            bar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Ui.LINE), BorderFactory.createEmptyBorder(6, 10, 6, 10)));
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0)); left.setOpaque(false);
            left.add(Ui.button("<", view::back));
            left.add(Ui.button(">", view::forward));
            left.add(Ui.button("Reload", view::reload));
            left.add(Ui.button("Desktop", () -> open("")));
            left.add(address);
            bar.add(left, BorderLayout.WEST);
            bar.add(Ui.row(Ui.button("Open in my browser", () -> launcher.browse(current())))
                    , BorderLayout.EAST);
            root.add(bar, BorderLayout.NORTH);
            view.onLocation(u -> address.setText(u == null ? "" : u.replace(launcher.cloud.base(), "/")));
        }
        root.add(view, BorderLayout.CENTER);
    }

    /** Pop-out: a new page with the same path and mode, opened at the page this one
     *  is currently showing when that is a root-relative path. */
    @Override public LauncherFrame.Page popCopy() {
        WebPage copy = new WebPage(launcher, path, appMode, name);
        // Nothing loaded yet: let the copy do its own first load.
        if (view.started() && view.current() != null && !view.current().isEmpty()) {
            String cur = current();
            if (!cur.isEmpty() && !cur.startsWith("http"))
                // Navigate after the constructor has finished, on the event thread.
                SwingUtilities.invokeLater(() -> copy.open(cur));
        }
        return copy;
    }

    /** Tab closed for good: tear the engine client down. */
    @Override public void disposePage() {
        view.dispose();
    }

    /** Root-relative path this page is showing, for "open in my browser". */
    private String current() {
        return view.current().replace(launcher.cloud.base(), "");
    }

    @Override public JComponent view() { return root; }

    /** Shown: bring the engine up if it wasn't already (no-op once running). */
    @Override public void shown() {
        view.start();
    }

    /** Bring the engine up ahead of time, but only when it is already installed, so this
     *  never triggers the one-time download. */
    @Override public void preload() {
        if (CefWeb.installed()) view.start();
    }

    public void open(String path) {
        view.open(path);
    }

    public void prewarm() {
        if (CefWeb.installed()) view.start();
    }

    public void reload() {
        view.reload();
    }
}
