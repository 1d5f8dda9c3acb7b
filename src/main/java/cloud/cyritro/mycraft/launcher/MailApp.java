/*
 * Builds a mail client panel that lists folder contents fetched from the server, shows one message
 * in a reading pane, and composes new mail in an overlay that floats above everything else. Folder
 * loads, searches and the unread badge each send an asynchronous site request through the Cloud
 * object and rebuild Swing components in the callback. The `folder`, `selectedIds` and `current`
 * fields carry the shared view state between those steps. Sending resolves the recipient first: a
 * suggestion click or an internal reply sets a numeric user id, address-shaped input goes out as
 * external email, and any other text is looked up as a username before sending again.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/** CloudMail: folders, full reader, rich compose with recipient autocomplete, search, actions. */
public final class MailApp implements CloudApp {
    private final Cloud cloud;
    private final Consumer<String> openWeb;
    /**
     * Holds `root` on the default layer and the compose overlay on a higher layer. Because it
     * positions children by explicit bounds, `layout()` must be rerun on every resize.
     */
    private final JLayeredPane layers = new JLayeredPane();
    private final JPanel root = new JPanel(new BorderLayout());

    private final JPanel sidebar = new JPanel(new BorderLayout());
    /**
     * Keyed by folder id in insertion order, so the sidebar order matches the `nav` table and
     * `loadFolder` can mark exactly one entry as selected.
     */
    private final Map<String, Kit.Box> navItems = new LinkedHashMap<>();
    private final Kit.Text badge = Kit.text("", Font.BOLD, 11, Color.WHITE);
    /**
     * Pill that holds the unread count. It is attached only to the inbox entry and stays hidden
     * while the count is zero.
     */
    private final Kit.Box badgeBox = new Kit.Box(Kit.G1, 999);

    private final CardLayout cards = new CardLayout();
    /**
     * Switches between the message list (card "list") and the reading pane (card "view").
     * `closeView` and `doSearch` return to the list, and `showView` switches to the pane.
     */
    private final JPanel center = new JPanel(cards);
    private final JPanel list = Kit.col();
    private final JPanel viewPanel = new JPanel(new BorderLayout());
    private final Kit.Field search = Kit.field("Search mail...");
    /**
     * Ids of the rows whose checkboxes are ticked, kept in tick order. The set is cleared on every
     * folder load or search because the rows it refers to are rebuilt.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    /**
     * Name of the folder shown last. Async callbacks compare against it to drop responses that
     * belong to a folder the user has already left.
     */
    private String folder = "inbox";
    /**
     * Message open in the reading pane, or null when the list is showing. The Reply, Forward, Star
     * and Delete buttons read it when clicked.
     */
    private JsonObject current;
    /**
     * Time of the last successful folder load in milliseconds. It starts at 0, so the first
     * `shown()` call always loads.
     */
    private long loadedAt;
    private Timer unreadTimer;

    // Compose overlay
    private final JPanel compose;
    private JButton menuBtn;
    private final Kit.Field toF = new Kit.Field("Recipient username or email address", 0);
    private final Kit.Field subjF = new Kit.Field("Subject", 0);
    private final Kit.Area bodyF = new Kit.Area("Write your message...", 10);
    private final JPanel suggestions = Kit.flow(6);
    private final Kit.Text externalHint = Kit.wrap(
            "External email — sent through Nimbus Hosting (rate-limited to 1 every 15 min, costs 1 CB).",
            Font.PLAIN, 11, new Color(0xA3E8A3), 2);
    private final JPanel attachRow = Kit.flow(6);
    private final List<File> attachments = new ArrayList<>();
    /**
     * Id of the chosen internal recipient. 0 means none is chosen yet, and any edit to the To
     * field resets it to 0.
     */
    private long toId;
    /**
     * Set only when replying to an internal message; `send` forwards them as parent_id and
     * thread_id.
     */
    private String replyToId, threadId;
    /**
     * One-shot timer, created lazily, that clears the suggestion chips five seconds after the last
     * recipient lookup.
     */
    private Timer suggestGone;

    public MailApp(Cloud cloud, Consumer<String> openWeb) {
        this.cloud = cloud;
        this.openWeb = openWeb;
        root.setBackground(Kit.APP_BG);
        root.setOpaque(true);

        // Sidebar
        sidebar.setBackground(Kit.SIDEBAR);
        sidebar.setOpaque(true);
        sidebar.setPreferredSize(new Dimension(Kit.px(220), 10));
        sidebar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 0, 1, Kit.LINE), new EmptyBorder(Kit.px(15), Kit.px(15), Kit.px(15), Kit.px(15))));
        JPanel side = Kit.col();
        JButton composeBtn = Kit.button("✏️  Compose", Kit.Style.PRIMARY, () -> openCompose(null, null));
        composeBtn.setFont(Kit.font(Font.BOLD, 15));
        side.add(full(composeBtn, 48));
        side.add(Kit.vgap(20));
        String[][] nav = {{"inbox", "📥", "Inbox"}, {"starred", "⭐", "Starred"}, {"sent", "📤", "Sent"},
                {"drafts", "📝", "Drafts"}, {"trash", "🗑️", "Trash"}};
        for (String[] n : nav) {
            // Each entry gets a transparent background and an outline, plus hover and selected
            // tints; `loadFolder` drives the selected state.
            Kit.Box it = new Kit.Box(new Color(0, 0, 0, 64), 10).border(Kit.LINE)
                    .hover(new Color(100, 100, 255, 41)).selected(null, new Color(140, 140, 255, 140));
            it.paint = null;
            it.pad(12, 15, 12, 15);
            it.setLayout(new BorderLayout(Kit.px(12), 0));
            JPanel l = Kit.row(12, Kit.text(n[1], Font.PLAIN, 15, Color.WHITE), Kit.text(n[2], Font.PLAIN, 14.5f, Kit.TEXT2));
            it.add(l, BorderLayout.WEST);
            if (n[0].equals("inbox")) {
                badgeBox.pad(2, 8, 2, 8);
                badgeBox.add(badge);
                badgeBox.setVisible(false);
                it.add(badgeBox, BorderLayout.EAST);
            }
            // The lambda captures this entry's folder id, so each click reloads that folder and
            // clears the selection and any open message.
            it.onClick(() -> loadFolder(n[0]));
            navItems.put(n[0], it);
            side.add(full(it, 46));
            side.add(Kit.vgap(4));
        }
        sidebar.add(side, BorderLayout.NORTH);
        root.add(sidebar, BorderLayout.WEST);

        // Main view
        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        JPanel bar = new JPanel(new BorderLayout(Kit.px(15), 0));
        bar.setBackground(new Color(0x101019));
        bar.setOpaque(true);
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.LINE), new EmptyBorder(Kit.px(15), Kit.px(20), Kit.px(15), Kit.px(20))));
        menuBtn = Kit.button("☰", Kit.Style.GHOST, () -> { sidebar.setVisible(!sidebar.isVisible()); root.revalidate(); });
        menuBtn.setVisible(false);
        search.setPreferredSize(new Dimension(Kit.px(320), Kit.px(38)));
        search.addActionListener(e -> doSearch());
        JPanel searchWrap = new JPanel(new BorderLayout(Kit.px(8), 0));
        searchWrap.setOpaque(false);
        searchWrap.add(menuBtn, BorderLayout.WEST);
        searchWrap.add(search, BorderLayout.CENTER);
        searchWrap.setMaximumSize(new Dimension(Kit.px(500), Kit.px(40)));
        bar.add(searchWrap, BorderLayout.CENTER);
        bar.add(Kit.row(8, Kit.button("🔄 Refresh", Kit.Style.GHOST, this::refresh),
                Kit.button("✓ Mark Read", Kit.Style.GHOST, () -> markSelected(true)),
                Kit.button("🗑️ Delete", Kit.Style.GHOST, this::deleteSelected)), BorderLayout.EAST);
        main.add(bar, BorderLayout.NORTH);

        center.setOpaque(false);
        Kit.Box listBox = new Kit.Box(new Color(0x15151F), 12).border(Kit.LINE);
        listBox.setLayout(new BorderLayout());
        listBox.setBorder(new EmptyBorder(Kit.px(5), Kit.px(5), Kit.px(5), Kit.px(5)));
        listBox.add(Kit.scroll(list, null), BorderLayout.CENTER);
        JPanel listWrap = new JPanel(new BorderLayout());
        listWrap.setOpaque(false);
        listWrap.setBorder(new EmptyBorder(Kit.px(10), Kit.px(10), Kit.px(10), Kit.px(10)));
        listWrap.add(listBox);
        center.add(listWrap, "list");
        viewPanel.setOpaque(false);
        center.add(viewPanel, "view");
        main.add(center, BorderLayout.CENTER);
        root.add(main, BorderLayout.CENTER);

        // Compose overlay (painted above everything)
        compose = buildCompose();
        compose.setVisible(false);
        // The root fills the pane and the compose box is stacked above it, so the overlay covers
        // the list without changing its layout.
        layers.add(root, JLayeredPane.DEFAULT_LAYER);
        layers.add(compose, JLayeredPane.PALETTE_LAYER);
        // The layered pane sizes nothing by itself. Each resize must recompute the bounds of the
        // root and the overlay, or both keep their old size.
        layers.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { layout(); }
        });

        list.add(Kit.empty("📭", "Loading messages..."));
        navItems.get("inbox").setSelected(true);
    }

    /**
     * Stretches a component to the full width of a column while fixing its height. The preferred
     * width gives the column something to lay out before it is stretched.
     */
    private static <C extends JComponent> C full(C c, int h) {
        c.setAlignmentX(0);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Kit.px(h)));
        c.setPreferredSize(new Dimension(Kit.px(190), Kit.px(h)));
        return c;
    }

    /**
     * Recomputes child bounds and the responsive layout. Below 720 scaled pixels the menu button
     * appears and the sidebar can be toggled; at full width the sidebar is forced visible again.
     * The compose box is anchored 20 pixels from the bottom-right corner. With `Kit.px` returning
     * its argument unchanged, a 1000x700 pane gives a width of min(550, 960) = 550 and a height of
     * min(470, 660) = 470, so the box sits at x = 430, y = 210.
     */
    private void layout() {
        int w = layers.getWidth(), h = layers.getHeight();
        root.setBounds(0, 0, w, h);
        boolean narrow = w < Kit.px(720);
        menuBtn.setVisible(narrow);
        if (!narrow) sidebar.setVisible(true);
        int cw = Math.min(Kit.px(550), w - Kit.px(40));
        int ch = Math.min(compose.getPreferredSize().height, h - Kit.px(40));
        compose.setBounds(w - cw - Kit.px(20), h - ch - Kit.px(20), cw, ch);
        root.revalidate();
    }

    @Override
    public JComponent view() { return layers; }

    @Override
    public void shown() {
        // Reloads only if the last load is more than 30 seconds old, so switching back and forth
        // quickly keeps the current list and scroll position.
        if (System.currentTimeMillis() - loadedAt > 30000) loadFolder(folder);
        updateUnread();
        // The null check keeps repeated `shown` calls from starting a second polling timer;
        // `hidden` nulls the field so the next show creates a fresh one.
        if (unreadTimer == null) {
            unreadTimer = new Timer(30000, e -> updateUnread());
            unreadTimer.start();
        }
    }

    @Override
    public void hidden() {
        if (unreadTimer != null) { unreadTimer.stop(); unreadTimer = null; }
    }

    @Override
    public void reload() {
        loadFolder(folder);
        updateUnread();
    }

    @Override
    public void open(String path) {
        if (path == null) return;
        // Accepts either a compose_to or a to query parameter, anchored on ? or & so that longer
        // parameter names ending in "to" do not match. For example, "?compose_to=bob" opens
        // compose addressed to "bob", and a percent-encoded value is decoded as UTF-8 first.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&](?:compose_to|to)=([^&]+)").matcher(path);
        if (m.find()) openCompose(null, null, java.net.URLDecoder.decode(m.group(1), java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Clears the selection and the reading pane, marks the nav entry, shows a loading placeholder,
     * then fills the list when the response arrives. Both callbacks check that `f` is still the
     * current folder, so a slow response for a folder the user has left cannot overwrite the newer
     * list.
     */
    private void loadFolder(String f) {
        folder = f;
        selectedIds.clear();
        closeView();
        navItems.forEach((k, b) -> b.setSelected(k.equals(f)));
        list.removeAll();
        list.add(Kit.empty("⏳", "Loading..."));
        list.revalidate();
        list.repaint();
        Ui.async(cloud.siteRaw("mail_inbox", Map.of("folder", f)),
                d -> { if (!f.equals(folder)) return; loadedAt = System.currentTimeMillis(); fill(d, Map.of("inbox", "No messages", "sent", "No sent messages",
                        "drafts", "No drafts", "starred", "No starred messages", "trash", "Trash is empty").getOrDefault(f, "No messages"), "📭"); },
                err -> { if (f.equals(folder)) showError(err); });
    }

    /**
     * The error placeholder appears only when the response is unsuccessful and carries no
     * messages. A response that reports failure but still has messages is listed normally, and an
     * empty successful one shows the folder-specific empty text.
     */
    private void fill(JsonObject d, String emptyText, String emptyEmoji) {
        list.removeAll();
        JsonArray msgs = Ui.a(d, "messages");
        if (!Ui.b(d, "success") && msgs.size() == 0)
            list.add(Kit.empty("❌", Ui.s(d, "error", "Error loading messages")));
        else if (msgs.size() == 0) list.add(Kit.empty(emptyEmoji, emptyText));
        else for (JsonElement e : msgs) { list.add(item(Ui.o(e))); list.add(Kit.vgap(4)); }
        list.revalidate();
        list.repaint();
    }

    private void showError(String err) {
        list.removeAll();
        // Falls back to a generic message when the error text is null or empty.
        list.add(Kit.empty("❌", err == null || err.isEmpty() ? "Error loading messages" : err));
        list.revalidate();
        list.repaint();
    }

    /**
     * Builds one list row. The checkbox feeds `selectedIds`, the star toggles starring, and a
     * click anywhere else on the row opens the message in the reading pane.
     */
    private JComponent item(JsonObject m) {
        String id = Ui.s(m, "id");
        boolean external = Ui.b(m, "external");
        // The server may send the read and starred flags either as booleans or as the string "1",
        // so both forms are tested. The unread highlight is applied only in the inbox.
        boolean unread = !Ui.b(m, "is_read") && !"1".equals(Ui.s(m, "is_read")) && "inbox".equals(folder);
        boolean starred = Ui.b(m, "is_starred") || "1".equals(Ui.s(m, "is_starred"));
        // For sent mail and outgoing external mail the other party is the recipient, so the row
        // shows the recipient name instead of the sender.
        String name = "sent".equals(folder) || "out".equals(Ui.s(m, "ext_kind")) ? Ui.s(m, "recipient_name") : Ui.s(m, "sender_name");
        Kit.Box row = new Kit.Box(unread ? new Color(0x20203E) : new Color(0x1B1B26), 12)
                .hover(new Color(0x2A2A38)).selected(new Color(0x282852), null);
        row.pad(12, 15, 12, 15);
        row.setLayout(new BorderLayout(Kit.px(15), 0));

        JCheckBox cb = new JCheckBox();
        cb.setOpaque(false);
        cb.addActionListener(e -> { if (cb.isSelected()) selectedIds.add(id); else selectedIds.remove(id); row.setSelected(cb.isSelected()); });
        // A one-element array gives the mouse listener a mutable holder for the current star
        // colour, because a lambda or inner class can only capture effectively final locals.
        Color[] starColor = {starred ? Kit.STAR : null};
        Kit.Text star = Kit.text("★", Font.PLAIN, 18, starred ? Kit.STAR : new Color(255, 255, 255, 102));
        star.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        star.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                post("mail_star", Map.of("message_id", id), x -> {});
                // The star flips locally as soon as the request is posted, based on the colour
                // held, and does not wait for the server's answer.
                boolean now = !Kit.STAR.equals(starColor[0]);
                starColor[0] = now ? Kit.STAR : new Color(255, 255, 255, 102);
                star.setColor(starColor[0]);
                e.consume();
            }
        });
        JPanel left = Kit.row(15, cb, star, new Kit.Avatar(40, name));
        row.add(left, BorderLayout.WEST);

        JPanel mid = Kit.col();
        JPanel head = new JPanel(new BorderLayout(Kit.px(8), 0));
        head.setOpaque(false);
        JPanel who = Kit.row(6, Kit.text(name.isEmpty() ? "(unknown)" : name, Font.BOLD, 14.5f, Color.WHITE));
        if (external) who.add(pillTag("email"));
        head.add(who, BorderLayout.WEST);
        head.add(Kit.text(Kit.shortDate(Ui.s(m, "created_at")), Font.PLAIN, 12, new Color(255, 255, 255, 115)), BorderLayout.EAST);
        mid.add(Kit.full(head));
        mid.add(Kit.vgap(4));
        mid.add(Kit.full(Kit.text(Ui.s(m, "subject", "(No subject)").isEmpty() ? "(No subject)" : Ui.s(m, "subject"),
                unread ? Font.BOLD : Font.PLAIN, 14.5f, Color.WHITE)));
        mid.add(Kit.vgap(4));
        mid.add(Kit.full(Kit.text(Ui.s(m, "preview"), Font.PLAIN, 13, new Color(255, 255, 255, 153))));
        row.add(mid, BorderLayout.CENTER);

        if (Ui.n(m, "attachment_count") > 0) row.add(Kit.text("📎", Font.PLAIN, 14, Color.WHITE), BorderLayout.EAST);
        row.onClick(() -> viewMessage(id));
        row.setAlignmentX(0);
        // Caps the row height at its preferred height plus a small margin, so the surrounding
        // column cannot stretch rows vertically when there are only a few messages.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + Kit.px(4)));
        return row;
    }

    private static JComponent pillTag(String t) {
        Kit.Box b = new Kit.Box(null, 999).border(new Color(255, 255, 255, 64));
        b.pad(1, 6, 1, 6);
        b.add(Kit.text(t, Font.PLAIN, 10, new Color(255, 255, 255, 190)));
        return b;
    }

    // ---------------- Reading pane ----------------

    private void viewMessage(String id) {
        // Loads the full message, and on success stores it in `current` and rebuilds the pane. The
        // unread count is refreshed afterwards because opening a message can change it.
        Ui.async(cloud.siteRaw("mail_read", Map.of("message_id", id)), d -> {
            if (!Ui.b(d, "success")) { Ui.toast(Ui.s(d, "error", "Couldn't open that message")); return; }
            current = Ui.o(d.get("message"));
            showView();
            updateUnread();
        }, Ui::toast);
    }

    /**
     * Rebuilds the whole reading pane from `current`: a header with subject and sender, a
     * scrollable body whose links go through `openLink`, and an optional attachment strip. The
     * action bar is always present.
     */
    private void showView() {
        JsonObject m = current;
        viewPanel.removeAll();

        JPanel head = Kit.col();
        head.setOpaque(true);
        head.setBackground(new Color(0x101019));
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.LINE), new EmptyBorder(Kit.px(20), Kit.px(20), Kit.px(20), Kit.px(20))));
        JPanel top = new JPanel(new BorderLayout(Kit.px(10), 0));
        top.setOpaque(false);
        top.add(Kit.wrap(Ui.s(m, "subject").isEmpty() ? "(No subject)" : Ui.s(m, "subject"),
                Font.BOLD, 22, Color.WHITE, 3), BorderLayout.CENTER);
        top.add(Kit.button("✕ Close", Kit.Style.GHOST, this::closeView), BorderLayout.EAST);
        head.add(Kit.full(top));
        head.add(Kit.vgap(15));
        JPanel meta = new JPanel(new BorderLayout(Kit.px(15), 0));
        meta.setOpaque(false);
        meta.add(new Kit.Avatar(48, Ui.s(m, "sender_name")), BorderLayout.WEST);
        JPanel info = Kit.col();
        info.add(Kit.full(Kit.text(Ui.s(m, "sender_name"), Font.BOLD, 14.5f, Color.WHITE)));
        info.add(Kit.full(Kit.text("To: " + Ui.s(m, "recipient_name"), Font.PLAIN, 13, new Color(255, 255, 255, 115))));
        meta.add(info, BorderLayout.CENTER);
        meta.add(Kit.text(Kit.shortDate(Ui.s(m, "created_at")), Font.PLAIN, 13, new Color(255, 255, 255, 115)), BorderLayout.EAST);
        head.add(Kit.full(meta));
        viewPanel.add(head, BorderLayout.NORTH);

        Kit.Box bodyBox = new Kit.Box(new Color(0x15151F), 12).border(Kit.LINE);
        bodyBox.setLayout(new BorderLayout());
        JPanel bodyCol = Kit.col();
        bodyCol.setBorder(new EmptyBorder(Kit.px(20), Kit.px(20), Kit.px(20), Kit.px(20)));
        String body = Ui.s(m, "body");
        if (body.isEmpty()) // fall back to HTML body rendered to text
            body = Ui.s(m, "body_html").replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n\n")
                    .replaceAll("(?s)<[^>]+>", "").replace("&nbsp;", " ").replace("&amp;", "&")
                    .replace("&lt;", "<").replace("&gt;", ">");
        Rich.Text bodyText = new Rich.Text(body, Kit.font(Font.PLAIN, 15), new Color(255, 255, 255, 242));
        bodyText.onLink(this::openLink);
        bodyText.setAlignmentX(0);
        bodyCol.add(bodyText);
        JScrollPane sp = Kit.scroll(bodyCol, null);
        bodyBox.add(sp);
        JPanel bodyWrap = new JPanel(new BorderLayout());
        bodyWrap.setOpaque(false);
        bodyWrap.setBorder(new EmptyBorder(Kit.px(10), Kit.px(10), Kit.px(10), Kit.px(10)));
        bodyWrap.add(bodyBox);
        viewPanel.add(bodyWrap, BorderLayout.CENTER);

        JPanel south = Kit.col();
        JsonArray att = Ui.a(m, "attachments");
        if (att.size() > 0) {
            JPanel a = Kit.col();
            a.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, Kit.LINE), new EmptyBorder(Kit.px(15), Kit.px(20), Kit.px(10), Kit.px(20))));
            a.add(Kit.full(Kit.text("Attachments:", Font.BOLD, 13.5f, new Color(255, 255, 255, 204))));
            a.add(Kit.vgap(10));
            JPanel chips = Kit.flow(10);
            for (JsonElement e : att) {
                JsonObject at = Ui.o(e);
                boolean ext = Ui.b(at, "external");
                // The download path is relative and picks a different server action for external
                // attachments than for internal ones.
                String url = "?action=" + (ext ? "mail_external_attachment" : "mail_attachment") + "&attachment_id=" + Ui.s(at, "id");
                Kit.Box chip = new Kit.Box(new Color(0, 0, 0, 77), 10).border(Kit.LINE).hover(new Color(100, 100, 255, 41));
                chip.pad(8, 15, 8, 15);
                chip.add(Kit.text("📎 " + Ui.s(at, "file_name") + " (" + Kit.size(Ui.n(at, "file_size")) + ")", Font.PLAIN, 13.5f, new Color(255, 255, 255, 230)));
                chip.onClick(() -> download(url, Ui.s(at, "file_name")));
                chips.add(chip);
            }
            a.add(Kit.full(chips));
            south.add(Kit.full(a));
        }
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(10), 0));
        acts.setOpaque(false);
        acts.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Kit.LINE), new EmptyBorder(Kit.px(15), Kit.px(10), Kit.px(15), Kit.px(10))));
        acts.add(Kit.button("↩️ Reply", Kit.Style.GHOST, () -> openCompose(current, null)));
        acts.add(Kit.button("↪️ Forward", Kit.Style.GHOST, () -> openCompose(null, current)));
        acts.add(Kit.button("⭐ Star", Kit.Style.GHOST, () -> post("mail_star", Map.of("message_id", Ui.s(current, "id")),
                x -> Ui.toast("Star changed", true))));
        acts.add(Kit.button("🗑️ Delete", Kit.Style.GHOST, () -> {
            if (!Kit.confirm(root, "Delete", "Delete this message?", "Delete", true)) return;
            Map<String, String> f = new LinkedHashMap<>();
            f.put("message_id", Ui.s(current, "id"));
            // In the trash folder the permanent flag is added, so deleting there removes the
            // message instead of moving it again.
            if ("trash".equals(folder)) f.put("permanent", "1");
            post("mail_delete", f, x -> { closeView(); loadFolder(folder); });
        }));
        south.add(Kit.full(acts));
        viewPanel.add(south, BorderLayout.SOUTH);

        cards.show(center, "view");
        viewPanel.revalidate();
        viewPanel.repaint();
        // Deferred so the scroll reset runs after the new content has been laid out; resetting
        // immediately would be overridden by the pending layout.
        SwingUtilities.invokeLater(() -> sp.getVerticalScrollBar().setValue(0));
    }

    private void closeView() {
        current = null;
        cards.show(center, "list");
    }

    /**
     * Absolute links that point elsewhere than the cloud base open in the system browser, and any
     * failure to do so is ignored. Base-prefixed, root-relative and query-only links go to the
     * embedded web view instead. A base-prefixed link is trimmed to start at the base's last
     * character, so a base ending in a slash keeps that slash.
     */
    private void openLink(String u) {
        String base = cloud.base();
        if (!u.startsWith(base) && !u.startsWith("/") && !u.startsWith("?")) {
            try { Desktop.getDesktop().browse(new java.net.URI(u)); } catch (Exception ignored) {}
            return;
        }
        openWeb.accept(u.startsWith(base) ? u.substring(base.length() - 1) : u);
    }

    private void download(String url, String name) {
        // Substitutes "attachment" as the suggested file name when the message gives none.
        Transfers.saveAs(root, cloud, url, name == null || name.isEmpty() ? "attachment" : name);
    }

    // ---------------- Folder + actions ----------------

    private void refresh() { loadFolder(folder); updateUnread(); }

    private void doSearch() {
        String q = search.getText().trim();
        // Queries shorter than two characters, including an empty box, act as a reset that reloads
        // the current folder instead of searching.
        if (q.length() < 2) { loadFolder(folder); return; }
        selectedIds.clear();
        list.removeAll();
        list.add(Kit.empty("🔍", "Searching..."));
        list.revalidate();
        list.repaint();
        cards.show(center, "list");
        Ui.async(cloud.siteRaw("mail_search", Map.of("query", q)),
                d -> fill(d, "No results found", "🔍"), this::showError);
    }

    /**
     * Serialises the selection as a JSON array, keeping tick order. For example, a selection of
     * "12" then "abc" becomes [12,"abc"].
     */
    private String idsJson() {
        JsonArray a = new JsonArray();
        for (String s : selectedIds)    // numeric IDs go out as numbers, everything else as strings
            if (s.matches("\\d+")) a.add(Long.parseLong(s));
            else a.add(s);
        return a.toString();
    }

    /**
     * Does nothing when no rows are ticked. On success it reloads the folder, which also clears
     * the selection.
     */
    private void markSelected(boolean read) {
        if (selectedIds.isEmpty()) return;
        post("mail_mark_read", Map.of("message_ids", idsJson(), "is_read", read ? "1" : "0"), x -> loadFolder(folder));
    }

    private void deleteSelected() {
        if (selectedIds.isEmpty()) return;
        // The confirmation shows how many ids are selected, and cancelling sends nothing.
        if (!Kit.confirm(root, "Delete", "Delete " + selectedIds.size() + " message(s)?", "Delete", true)) return;
        Map<String, String> f = new LinkedHashMap<>();
        f.put("message_ids", idsJson());
        if ("trash".equals(folder)) f.put("permanent", "1");
        post("mail_delete", f, x -> loadFolder(folder));
    }

    private void updateUnread() {
        // Failures are ignored, so the badge keeps its last value until a later poll succeeds.
        Ui.async(cloud.siteRaw("mail_unread_count", null), d -> {
            long c = Ui.n(d, "count");
            badge.setText(Long.toString(c));
            badgeBox.setVisible(c > 0);
            badgeBox.revalidate();
        }, e -> {});
    }

    /**
     * Shared helper for actions whose errors should appear as a toast; `ok` receives the parsed
     * response.
     */
    private void post(String action, Map<String, String> f, Consumer<JsonObject> ok) {
        Ui.async(cloud.sitePost(action, f), ok, Ui::toast);
    }

    // ---------------- Compose ----------------

    private JPanel buildCompose() {
        Kit.Box c = new Kit.Box(new Color(0x15151F), 14).border(new Color(255, 255, 255, 26));
        c.setLayout(new BorderLayout());

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(true);
        head.setBackground(new Color(0x101019));
        head.setBorder(new EmptyBorder(Kit.px(12), Kit.px(20), Kit.px(12), Kit.px(14)));
        head.add(Kit.text("New Message", Font.BOLD, 14.5f, Color.WHITE), BorderLayout.WEST);
        head.add(Kit.button("×", Kit.Style.PLAIN, this::closeCompose), BorderLayout.EAST);
        c.add(head, BorderLayout.NORTH);

        JPanel body = Kit.col();
        body.setBorder(new EmptyBorder(Kit.px(15), Kit.px(15), Kit.px(10), Kit.px(15)));
        toF.bg = new Color(0, 0, 0, 0);
        subjF.bg = new Color(0, 0, 0, 0);
        body.add(Kit.full(fieldRow("To", toF)));
        body.add(Kit.full(suggestions));
        externalHint.setVisible(false);
        body.add(Kit.full(externalHint));
        body.add(Kit.vgap(8));
        body.add(Kit.full(fieldRow("Subject", subjF)));
        body.add(Kit.vgap(10));
        JScrollPane bs = new JScrollPane(bodyF);
        bs.setBorder(null);
        bs.setOpaque(false);
        bs.getViewport().setOpaque(false);
        bs.setPreferredSize(new Dimension(Kit.px(500), Kit.px(200)));
        bs.setAlignmentX(0);
        body.add(bs);
        body.add(Kit.vgap(8));
        body.add(Kit.full(attachRow));
        c.add(body, BorderLayout.CENTER);

        JPanel foot = new JPanel(new BorderLayout());
        foot.setOpaque(false);
        foot.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Kit.LINE), new EmptyBorder(Kit.px(12), Kit.px(20), Kit.px(14), Kit.px(20))));
        foot.add(Kit.button("📎 Attach", Kit.Style.GHOST, () -> {
            for (File f : Kit.pickFiles(root, true)) {
                // The limit is 25 × 1024 × 1024 = 26,214,400 bytes. A larger file is skipped with
                // a toast while the rest of the picked files are still added.
                if (f.length() > 25 * 1024 * 1024) Ui.toast("File " + f.getName() + " is too large (max 25MB)");
                else attachments.add(f);
            }
            drawAttachments();
        }), BorderLayout.WEST);
        foot.add(Kit.button("Send ✉️", Kit.Style.PRIMARY, this::send), BorderLayout.EAST);
        c.add(foot, BorderLayout.SOUTH);

        // Debounced by 250 ms, so a burst of keystrokes in the To field causes one lookup instead
        // of one per key.
        Runnable lookup = Kit.debounce(250, this::searchRecipients);
        toF.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            // Any edit to the To field forgets the chosen recipient id, so a name the user changes
            // by hand is resolved again at send time.
            public void insertUpdate(javax.swing.event.DocumentEvent e) { toId = 0; lookup.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { toId = 0; lookup.run(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
        c.setPreferredSize(new Dimension(Kit.px(550), Kit.px(470)));
        return c;
    }

    private JComponent fieldRow(String label, JComponent f) {
        JPanel p = new JPanel(new BorderLayout(Kit.px(4), 0));
        p.setOpaque(false);
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.LINE), new EmptyBorder(0, 0, Kit.px(6), 0)));
        Kit.Text l = Kit.text(label, Font.PLAIN, 14, new Color(255, 255, 255, 178));
        l.setPreferredSize(new Dimension(Kit.px(60), l.getPreferredSize().height));
        p.add(l, BorderLayout.WEST);
        p.add(f, BorderLayout.CENTER);
        return p;
    }

    /**
     * Requires exactly one @ with no whitespace, and at least one dot after it.
     */
    private static boolean looksLikeEmail(String s) { return s.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"); }

    /** Searches usernames when no @ is typed, and flags external delivery when an email address is typed. */
    private void searchRecipients() {
        String q = toF.getText().trim();
        // The timer is created on first use and restarted on every lookup, so suggestions
        // disappear five seconds after the user stops typing.
        if (suggestGone == null) {
            suggestGone = new Timer(5000, e -> { suggestions.removeAll(); suggestions.revalidate(); suggestions.repaint(); compose.revalidate(); });
            suggestGone.setRepeats(false);
        }
        suggestGone.restart();
        suggestions.removeAll();
        boolean email = looksLikeEmail(q);
        // The paid external-delivery hint appears only for address-shaped input outside the
        // internal mail domain.
        externalHint.setVisible(email && !q.toLowerCase().endsWith("@nimbus.example"));
        // There is no user search for address input, text containing any @, fewer than two
        // characters, or a recipient already chosen. Once `selectRecipient` or a reply has set
        // `toId`, the debounced lookup that follows the text change stops here.
        if (email || q.contains("@") || q.length() < 2 || toId != 0) {
            suggestions.revalidate();
            compose.revalidate();
            return;
        }
        Ui.async(cloud.siteRaw("msg_search_users", Map.of("query", q)), d -> {
            // Clears again inside the callback because chips from an earlier response may have
            // arrived since the clear before the request.
            suggestions.removeAll();
            for (JsonElement e : Ui.a(d, "users")) {
                JsonObject u = Ui.o(e);
                Kit.Box s = new Kit.Box(new Color(100, 100, 255, 30), 10).hover(new Color(100, 100, 255, 60));
                s.pad(5, 8, 5, 10);
                s.add(Kit.row(8, new Kit.Avatar(24, Ui.s(u, "username"))
                                .load(cloud, "https://cdn.nimbus.example/?action=get_profile_picture&user_id=" + Ui.s(u, "id")),
                        Kit.text(Ui.s(u, "username"), Font.PLAIN, 13, Color.WHITE)));
                s.onClick(() -> selectRecipient(Ui.n(u, "id"), Ui.s(u, "username")));
                suggestions.add(s);
            }
            suggestions.revalidate();
            suggestions.repaint();
            compose.revalidate();
        }, e -> {});
    }

    /**
     * Sets the text before the id on purpose. `setText` fires the document listener, which zeroes
     * `toId`, so assigning the id first would erase it at once.
     */
    private void selectRecipient(long id, String name) {
        toF.setText(name);
        toId = id;
        suggestions.removeAll();
        suggestions.revalidate();
        compose.revalidate();
    }

    private void drawAttachments() {
        attachRow.removeAll();
        // Iterates over a copy so that removing an entry from the live list while the chips are
        // built cannot disturb the loop.
        for (File f : new ArrayList<>(attachments)) {
            Kit.Box chip = new Kit.Box(new Color(0, 0, 0, 77), 10).border(Kit.LINE);
            chip.pad(4, 10, 4, 6);
            // Each chip's × removes its own file and redraws the whole strip.
            JButton x = Kit.small("×", Kit.Style.PLAIN, () -> { attachments.remove(f); drawAttachments(); });
            chip.add(Kit.row(4, Kit.text("📎 " + f.getName(), Font.PLAIN, 12, new Color(255, 255, 255, 230)), x));
            attachRow.add(chip);
        }
        attachRow.revalidate();
        attachRow.repaint();
        compose.revalidate();
    }

    private void openCompose(JsonObject replyTo, JsonObject forward) {
        openCompose(replyTo, forward, null);
    }

    /**
     * Resets every compose field and the reply state, then prefills from at most one source. An
     * external reply addresses the stored reply email and leaves `toId` at 0, so `send` takes the
     * external path. An internal reply records the parent and thread ids and sets the sender's id
     * after the text, as in `selectRecipient`. A forward replaces the subject and body that a
     * reply would have set.
     */
    private void openCompose(JsonObject replyTo, JsonObject forward, String to) {
        attachments.clear();
        drawAttachments();
        replyToId = null;
        threadId = null;
        toId = 0;
        toF.setText(to == null ? "" : to);
        subjF.setText("");
        bodyF.setText("");
        externalHint.setVisible(false);
        if (replyTo != null && Ui.b(replyTo, "external")) {   // external email → rate-limited external reply
            toF.setText(Ui.s(replyTo, "reply_email"));
            externalHint.setVisible(!Ui.s(replyTo, "reply_email").isEmpty());
            String s = Ui.s(replyTo, "subject");
            // An existing "re:" prefix in any letter case is kept, so replying again does not
            // stack prefixes.
            subjF.setText(s.toLowerCase().startsWith("re:") ? s : "Re: " + s);
            bodyF.setText("\n\n--- Original message ---\n" + Ui.s(replyTo, "body"));
        } else if (replyTo != null) {
            replyToId = Ui.s(replyTo, "id");
            threadId = Ui.s(replyTo, "thread_id");
            toF.setText(Ui.s(replyTo, "sender_name"));
            toId = Ui.n(replyTo, "sender_id");
            String s = Ui.s(replyTo, "subject");
            subjF.setText(s.startsWith("Re:") ? s : "Re: " + s);
            bodyF.setText("\n\n--- Original message ---\n" + Ui.s(replyTo, "body"));
        }
        if (forward != null) {
            subjF.setText("Fwd: " + Ui.s(forward, "subject"));
            bodyF.setText("\n\n--- Forwarded message ---\nFrom: " + Ui.s(forward, "sender_name") + "\n" + Ui.s(forward, "body"));
        }
        // Puts the caret before the quoted text, leaving the blank lines above it for the new
        // message.
        bodyF.setCaretPosition(0);
        suggestions.removeAll();
        compose.setVisible(true);
        layout();
        // Deferred until the overlay is visible and laid out. Focus goes to the To field when it
        // is empty, and to the body otherwise.
        SwingUtilities.invokeLater(() -> (toF.getText().isEmpty() ? toF : bodyF).requestFocusInWindow());
    }

    private void closeCompose() {
        compose.setVisible(false);
        attachments.clear();
    }

    private void send() {
        String to = toF.getText().trim();
        String subject = subjF.getText().trim(), body = bodyF.getText().trim();
        boolean external = toId == 0 && looksLikeEmail(to) && !to.toLowerCase().endsWith("@nimbus.example");
        if (toId == 0 && !external) {
            // resolve a typed username to a user id, then send again
            String uname = to.replaceFirst("^@", "").replaceFirst("(?i)@nimbus\\.example$", "");
            if (uname.isEmpty()) { Ui.toast("Please select an internal recipient or enter a valid email address"); return; }
            Ui.async(cloud.cb("lookup_user", Map.of("username", uname)), u -> {
                JsonObject user = u.has("user") && u.get("user").isJsonObject() ? u.getAsJsonObject("user") : null;
                if (user == null) { Ui.toast("No CloudOS user named " + uname); return; }
                toId = Ui.n(user, "id");
                send();
            }, Ui::toast);
            return;
        }
        // Checked only after a recipient is known, so an unknown name is reported before missing
        // fields are.
        if (subject.isEmpty() || body.isEmpty()) { Ui.toast("Subject and message body are required"); return; }
        if (external) {
            // Attachments are not sent externally. When any are attached, the user must agree to
            // drop them or the send is cancelled.
            if (!attachments.isEmpty() && !Kit.confirm(root, "Send", "External emails do not support attachments yet. Send without attachments?", "Send", false))
                return;
            Map<String, String> f = new LinkedHashMap<>();
            f.put("to_email", to);
            f.put("to_name", to);
            f.put("subject", subject);
            f.put("body", body);
            Ui.async(cloud.sitePost("cloudmail_send_external", f), x -> { closeCompose(); Ui.toast("External email queued", true); loadFolder(folder); }, Ui::toast);
            return;
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("recipient_id", Long.toString(toId));
        f.put("subject", subject);
        f.put("body", body);
        if (replyToId != null && !replyToId.isEmpty()) f.put("parent_id", replyToId);
        if (threadId != null && !threadId.isEmpty()) f.put("thread_id", threadId);
        // Uploads a snapshot of the attachment list, so later changes to `attachments` cannot
        // alter the request in flight. The parent and thread ids are added only for internal
        // replies.
        Ui.async(cloud.siteUpload("mail_send", f, "attachments[]", new ArrayList<>(attachments)),
                x -> { closeCompose(); Ui.toast("Message sent!", true); loadFolder(folder); }, Ui::toast);
    }
}
