package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Desktop notifications for the launcher: system tray + click-to-open.
 *
 * Polls msg_get_conversations (unread counts) and group_list (group unread
 * counts). Every new unread shows a tray notification; clicking it opens the
 * 1-to-1 chat or the group. Notifications are suppressed while any launcher
 * window is focused.
 */
public final class Notifier {

    private static Notifier instance;

    private final Cloud cloud;
    private final javax.swing.Timer poll;
    private final Map<String, Long> unread = new HashMap<>();
    private boolean primed;
    private TrayIcon own;
    private Runnable onClick;

    private Notifier(Cloud cloud) {
        this.cloud = cloud;
        poll = new javax.swing.Timer(8000, e -> check());
        poll.setInitialDelay(3000);
    }

    public static synchronized void start(Cloud cloud) {
        if (instance != null) return;
        instance = new Notifier(cloud);
        instance.poll.start();
        CallService.get(cloud).attach();
    }

    private static boolean focused() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.isFocused()) return true;
        return false;
    }

    private void check() {
        Ui.async(cloud.siteRaw("msg_get_conversations", null), d -> {
            if (!Ui.b(d, "success")) return;
            for (var e : Ui.a(d, "conversations")) {
                JsonObject c = Ui.o(e);
                String key = "u" + Ui.s(c, "user_id");
                long n = Ui.n(c, "unread_count");
                Long before = unread.put(key, n);
                if (primed && n > (before == null ? 0 : before) && !focused()) {
                    long uid = Ui.n(c, "user_id");
                    String who = Ui.s(c, "username", "Someone");
                    show("💬 " + who,
                            preview(Ui.s(c, "last_message")),
                            () -> LauncherMain.openPage("im", "?user=" + uid
                                    + "&name=" + java.net.URLEncoder.encode(who,
                                    java.nio.charset.StandardCharsets.UTF_8)));
                }
            }
            Ui.async(cloud.siteRaw("group_list", null), g -> {
                for (var e : Ui.a(g, "groups")) {
                    JsonObject x = Ui.o(e);
                    String key = "g" + Ui.s(x, "id");
                    long n = Ui.n(x, "unread_count");
                    Long before = unread.put(key, n);
                    if (primed && n > (before == null ? 0 : before) && !focused()) {
                        show("👥 " + Ui.s(x, "name", "Group"),
                                Ui.s(x, "last_sender") + ": "
                                        + preview(Ui.s(x, "last_message")),
                                () -> LauncherMain.openPage("im", "?group=" + Ui.s(x, "id")));
                    }
                }
                primed = true;
            }, err -> primed = true);
        }, err -> { });
    }

    /** A message as the tray shows it: a card's preview, or the text itself (as ChatApp's list does). */
    private static String preview(String text) {
        String card = ChatCards.preview(text, false);
        return card != null ? card : text;
    }

    /** Show a tray notification; clicking it runs {@code click} on the EDT. */
    public static void show(String title, String text, Runnable click) {
        if (instance == null) return;
        instance.onClick = click;
        TrayIcon t = instance.tray();
        if (t != null) t.displayMessage(title, text == null ? "" : text,
                TrayIcon.MessageType.INFO);
        else Toolkit.getDefaultToolkit().beep(); // no tray available
    }

    private TrayIcon tray() {
        if (!SystemTray.isSupported()) return null;
        try {
            for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons()) {
                if (own != null && t == own) continue;
                if (t.getActionListeners().length > 0 && !t.equals(own)) {
                    // A tray icon with listeners already exists: reuse it rather than add another.
                    hook(t);
                    return t;
                }
            }
            if (own == null) {
                own = new TrayIcon(LauncherFrame.icon(32), "CloudOS");
                own.setImageAutoSize(true);
                SystemTray.getSystemTray().add(own);
                hook(own);
            }
            return own;
        } catch (Exception e) {
            return null;
        }
    }

    private final Set<TrayIcon> hooked = new HashSet<>();

    private void hook(TrayIcon t) {
        if (!hooked.add(t)) return;
        t.addActionListener(e -> {
            Runnable r = onClick;
            onClick = null;
            if (r != null) SwingUtilities.invokeLater(r);
        });
    }
}
