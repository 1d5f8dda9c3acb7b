/*
 * Shows a mail client page: a toolbar of folder toggles, a scrolling message list, and a reader
 * pane, all backed by site JSON actions. Picking a folder or pressing Refresh calls load, which
 * fills the list with one clickable card per message. Clicking a card calls read, which fills the
 * reader and then reloads the list. The reader's Reply and Forward buttons, and the Compose
 * button, open a modal dialog whose input is sent either as an external e-mail or, after a
 * username lookup, as an internal message. The current folder and the last opened message are
 * state shared by the row, reader and compose paths.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/** Cloud Mail client against the site JSON API: inbox/sent/starred/trash,
 *  message reader with body + attachments, star/delete/send. Recipients
 *  outside the platform are sent through a separate external-send action. */
public final class MailPage implements LauncherFrame.Page {

    private final LauncherFrame frame;
    private final JPanel root = Pages.page();
    private final JPanel list = Ui.column();
    private final JPanel reader = new JPanel(new BorderLayout(0, 10));
    private final JLabel heading = Ui.title("Cloud Mail");
    private final JLabel unread = Ui.dim(" ");
    /**
     * Folder name sent to mail_inbox; the toggle listeners set it before calling load, and row,
     * read and the delete button also branch on it ("sent" and "trash").
     */
    private String folder = "inbox";
    /**
     * Message from the latest mail_read reply; Reply, Forward, bodyText and replyTo read this
     * field at the moment they run.
     */
    private JsonObject open;
    private final HtmlView bodyView = new HtmlView();
    /**
     * Time in milliseconds of the last list load that succeeded; it stays 0 until then, so the
     * first shown call always loads.
     */
    private long loadedAt;
    /**
     * Counter bumped by every load; each request captures its own value so only the newest
     * response may change the list.
     */
    private int loadSeq;

    public MailPage(LauncherFrame frame) {
        this.frame = frame;
        // Toolbar
        JPanel top = new JPanel(new Ui.HeaderLayout());
        top.setOpaque(false);
        top.add(Ui.row(heading, unread), BorderLayout.WEST);
        JToggleButton in = new JToggleButton("Inbox", true);
        JToggleButton sent = new JToggleButton("Sent");
        JToggleButton star = new JToggleButton("Starred");
        JToggleButton trash = new JToggleButton("Trash");
        ButtonGroup g = new ButtonGroup();
        // Each pair binds a toggle to the folder key it selects; the ButtonGroup keeps one toggle
        // selected, with Inbox selected at start to match the folder field's initial value.
        for (Object[] o : new Object[][] {{in, "inbox"}, {sent, "sent"}, {star, "starred"}, {trash, "trash"}}) {
            JToggleButton b = (JToggleButton) o[0];
            g.add(b);
            // The pair o is captured by the listener, so each button sets its own folder before
            // reloading.
            b.addActionListener(e -> { folder = (String) o[1]; load(); });
        }
        top.add(Ui.row(in, sent, star, trash, Ui.button("Refresh", this::load),
                Ui.primary("Compose", () -> compose(null, "", "", ""))), BorderLayout.EAST);
        top.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        root.add(top, BorderLayout.NORTH);
        // Split: message list | reader
        reader.setOpaque(false);
        reader.add(Ui.empty("Pick a message to read it."));
        // The left side scrolls the message list; the right side holds a placeholder until a
        // message is opened.
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, Ui.vscroll(list), reader);
        sp.setDividerLocation(Ui.px(380));
        sp.setBorder(null);
        root.add(sp, BorderLayout.CENTER);
    }

    @Override public JComponent view() { return root; }

    @Override public void shown() {
        // Reloads only if more than 30 seconds (30_000 ms) have passed since the last successful
        // load; a failed load leaves loadedAt unchanged, so the next show tries again.
        if (System.currentTimeMillis() - loadedAt > 30_000) load();
    }

    @Override public void preload() { load(); }

    /**
     * Requests up to 50 messages of the current folder and rebuilds the list from the reply,
     * showing a placeholder for an empty folder or the error text on failure.
     */
    private void load() {
        Map<String, String> q = new LinkedHashMap<String, String>();
        q.put("folder", folder);
        q.put("limit", "50");
        Ui.loadingInto(list, "Loading " + folder + "...");
        final int seq = ++loadSeq;
        Ui.async(frame.cloud.site("mail_inbox", q), d -> {
            // A response whose captured seq is no longer current is dropped; for example,
            // switching from Inbox to Sent gives seq 1 and 2, and if the inbox reply arrives last,
            // 1 != 2, so it cannot overwrite the Sent list.
            if (seq != loadSeq) return;
            loadedAt = System.currentTimeMillis();
            list.removeAll();
            long u = Ui.n(d, "unread_count");
            // A single space rather than an empty string keeps the label's height when nothing is
            // unread.
            unread.setText(u > 0 ? u + " unread" : " ");
            JsonArray m = Ui.a(d, "messages");
            if (m.size() == 0) list.add(Ui.empty("Nothing in " + folder + "."));
            for (JsonElement e : m) list.add(row(Ui.o(e)));
            list.revalidate();
            list.repaint();
        }, err -> {
            if (seq != loadSeq) return;
            list.removeAll();
            list.add(Ui.empty(err));
            list.revalidate();
        });
    }

    private JComponent row(final JsonObject m) {
        // A message counts as read when is_read is true or the string "1", and every row in the
        // sent folder counts as read. Unread rows get the PANEL2 background and bold text.
        boolean read = Ui.b(m, "is_read") || "1".equals(Ui.s(m, "is_read")) || "sent".equals(folder);
        boolean starred = Ui.b(m, "is_starred") || "1".equals(Ui.s(m, "is_starred"));
        // In the sent folder the row names the recipient prefixed with "To "; elsewhere it names
        // the sender, trying sender_name, then from_name, then from_email.
        String who = "sent".equals(folder)
                ? "To " + Ui.s(m, "recipient_name", Ui.s(m, "to_email"))
                : Ui.s(m, "sender_name", Ui.s(m, "from_name", Ui.s(m, "from_email")));
        JPanel r = new Ui.Card(read ? Ui.PANEL : Ui.PANEL2);
        r.setLayout(new BorderLayout(8, 2));
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        JPanel lines = Ui.column();
        Rich.Text whoT = new Rich.Text(who + (starred ? " ⭐" : ""), Ui.font(read ? Font.PLAIN : Font.BOLD, 13.5f), Ui.TEXT).max(60);
        Rich.Text subjT = new Rich.Text(Ui.s(m, "subject", "(no subject)"), Ui.font(read ? Font.PLAIN : Font.BOLD, 14f), Ui.TEXT).max(70);
        Rich.Text prevT = Rich.dim(Ui.s(m, "preview")).max(90);
        for (Rich.Text t : new Rich.Text[] {whoT, subjT, prevT}) {
            t.passive(); t.setAlignmentX(Component.LEFT_ALIGNMENT); lines.add(t);
        }
        r.add(lines, BorderLayout.CENTER);
        // The timestamp has its T replaced by a space. If the result is longer than 16 characters,
        // characters 5 to 15 are kept, so "YYYY-MM-DDTHH:MM:SS" shows as "MM-DD HH:MM". Shorter
        // values are shown exactly as received, T included.
        r.add(Ui.dim(Ui.s(m, "created_at").replace('T', ' ').length() > 16
                ? Ui.s(m, "created_at").replace('T', ' ').substring(5, 16) : Ui.s(m, "created_at")), BorderLayout.EAST);
        // Clicking anywhere on the card opens that message in the reader by its id.
        Ui.clickable(r, () -> read(Ui.s(m, "id")));
        r.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        wrap.add(r);
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32767));
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        return wrap;
    }

    private static String trim(String s, int n) {
        s = s.replaceAll("\\s+", " ");
        return s.length() > n ? s.substring(0, n) + "..." : s;
    }

    /**
     * Shows a loading state and fetches the message with mail_read. It then rebuilds the reader as
     * a header, an action row, the body and an optional attachment bar, and finally reloads the
     * list.
     */
    private void read(final String id) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        q.put("message_id", id);
        reader.removeAll();
        reader.add(Ui.loading("Opening message..."), BorderLayout.NORTH);
        reader.revalidate();
        reader.repaint();
        Ui.async(frame.cloud.site("mail_read", q), d -> {
            // Stored in the field so the action buttons and bodyText can use it after this
            // callback ends.
            open = Ui.o(d.get("message"));
            reader.removeAll();
            JPanel head = Ui.column();
            Rich.Text subj = new Rich.Text(Ui.s(open, "subject", "(no subject)"), Ui.font(Font.BOLD, 18f), Ui.TEXT);
            subj.setAlignmentX(Component.LEFT_ALIGNMENT);
            head.add(subj);
            String from = Ui.s(open, "sender_name", Ui.s(open, "from_name", Ui.s(open, "from_email")));
            String to = Ui.s(open, "recipient_name", Ui.s(open, "to_email"));
            Rich.Text meta = Rich.dim("From " + from
                    + (to.isEmpty() ? "" : "  to " + to)
                    + "   " + Ui.s(open, "created_at"));
            meta.setAlignmentX(Component.LEFT_ALIGNMENT);
            head.add(meta);
            head.add(Ui.gap(8));
            // Ids starting with "in-" or "out-" mark external messages. These get no Star or
            // Delete buttons, and their attachments go through the external attachment action.
            boolean external = id.startsWith("in-") || id.startsWith("out-");
            // Reply strips one leading "Re:" in any letter case before adding its own, so "RE: Hi"
            // becomes "Re: Hi" rather than "Re: RE: Hi". Both Reply and Forward quote the body
            // under a line naming the sender. Forward passes no original message, so it continues
            // no thread.
            JPanel acts = Ui.row(
                    Ui.primary("Reply", () -> compose(open, replyTo(), "Re: " + Ui.s(open, "subject")
                            .replaceFirst("^(?i)re:\\s*", ""), "\n\n--- " + from + " wrote ---\n" + bodyText())),
                    Ui.button("Forward", () -> compose(null, "", "Fwd: " + Ui.s(open, "subject"),
                            "\n\n--- Forwarded message from " + from + " ---\n" + bodyText())));
            if (!external) {
                acts.add(Ui.button("Star", () -> post("mail_star", id, "Starred")));
                // In the trash folder the button deletes permanently by adding permanent=1;
                // elsewhere it sends the plain delete. On success the reader returns to its
                // placeholder and the list reloads.
                acts.add(Ui.button("trash".equals(folder) ? "Delete forever" : "Delete", () -> {
                    Map<String, String> fm = new LinkedHashMap<String, String>();
                    fm.put("message_id", id);
                    if ("trash".equals(folder)) fm.put("permanent", "1");
                    Ui.async(frame.cloud.sitePost("mail_delete", fm), x -> {
                        Ui.toast("Deleted", true);
                        reader.removeAll();
                        reader.add(Ui.empty("Pick a message to read it."));
                        reader.revalidate();
                        reader.repaint();
                        load();
                    });
                }));
            }
            acts.setAlignmentX(Component.LEFT_ALIGNMENT);
            head.add(acts);
            reader.add(head, BorderLayout.NORTH);
            // Body: HTML when present, otherwise plain text.
            String html = Ui.s(open, "body_html");
            if (!html.isEmpty()) bodyView.setHtml(html, frame.cloud.base());
            else bodyView.setText(bodyText(), frame.cloud.base());
            JPanel panel = new Ui.Card(Ui.PANEL);
            panel.setLayout(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            panel.add(bodyView, BorderLayout.CENTER);
            reader.add(panel, BorderLayout.CENTER);
            JsonArray att = Ui.a(open, "attachments");
            if (att.size() > 0) {
                JPanel a = Ui.row(Ui.dim("Attachments:"));
                for (JsonElement e : att) {
                    JsonObject at = Ui.o(e);
                    // Both kinds of link use the attachment's id; only the action differs,
                    // depending on whether the message is external. The query string is handed to
                    // frame.browse unchanged.
                    String url = external
                            ? "?action=mail_external_attachment&attachment_id=" + Ui.s(at, "id")
                            : "?action=mail_attachment&attachment_id=" + Ui.s(at, "id");
                    a.add(Ui.button(Ui.s(at, "file_name", Ui.s(at, "filename")), () -> frame.browse(url)));
                }
                reader.add(a, BorderLayout.SOUTH);
            }
            reader.revalidate();
            reader.repaint();
            load(); // read-state changed
        });
    }

    /** Plain-text body for quoting; falls back to tag-stripped body_html. */
    private String bodyText() {
        String t = Ui.s(open, "body", Ui.s(open, "body_text"));
        // Tags become spaces and runs of spaces or tabs collapse to one, while newlines are kept
        // so line breaks survive in the quote.
        if (t.isEmpty()) t = Ui.s(open, "body_html").replaceAll("(?s)<[^>]+>", " ").replaceAll("[ \\t]+", " ");
        return t;
    }

    /** Who to reply to: rows with only an e-mail reply to that address, own
     *  sent items reply to the recipient, everything else to the sender. */
    private String replyTo() {
        String fromEmail = Ui.s(open, "from_email");
        if (!fromEmail.isEmpty() && Ui.s(open, "sender_name").isEmpty()) return fromEmail;
        long me = frame.cloud.userId();
        // Own messages are recognised by comparing sender_id with frame.cloud.userId().
        if (Ui.n(open, "sender_id") == me) return Ui.s(open, "recipient_name");
        return Ui.s(open, "sender_name", fromEmail);
    }

    /**
     * Posts a single message_id to the given action, then shows the done text and reloads the
     * list; the Star button uses it.
     */
    private void post(String action, String id, final String done) {
        Map<String, String> fm = new LinkedHashMap<String, String>();
        fm.put("message_id", id);
        Ui.async(frame.cloud.sitePost(action, fm), x -> { Ui.toast(done, true); load(); });
    }

    /**
     * Opens a modal dialog prefilled with the given values and sends on OK. Any validation or send
     * failure reopens the dialog with what the user typed, so the input is kept. replyOf is
     * non-null only for replies and supplies the thread to continue.
     */
    private void compose(JsonObject replyOf, String to, String subject, String body) {
        JTextField toF = new JTextField(to, 30);
        JTextField subjF = new JTextField(subject, 30);
        JTextArea bodyF = new JTextArea(body, 14, 50);
        bodyF.setLineWrap(true);
        bodyF.setWrapStyleWord(true);
        bodyF.setCaretPosition(0);
        // Focus goes to the To field when it is empty, as for a new message or a forward, and to
        // the body for a reply.
        Ui.focusOnShow(to.isEmpty() ? toF : bodyF);
        JPanel p = Ui.column();
        for (JComponent c : new JComponent[] {Ui.dim("To (CloudOS username, or any e-mail address - outside e-mail costs 1 CB)"),
                toF, Ui.dim("Subject"), subjF, Ui.dim("Message"), new JScrollPane(bodyF)}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(c);
            p.add(Ui.gap(4));
        }
        int r = JOptionPane.showConfirmDialog(frame, p,
                replyOf != null ? "Reply" : "New message", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;
        String t = toF.getText().trim(), s = subjF.getText().trim(), b = bodyF.getText().trim();
        // Fields are trimmed first, so whitespace-only input counts as empty. The dialog reopens
        // recursively until the input is complete or the user cancels.
        if (t.isEmpty() || s.isEmpty() || b.isEmpty()) {
            Ui.toast("To, subject and message are all required");
            compose(replyOf, t, s, b);
            return;
        }
        // E-mail-looking recipients outside the platform domain use the external send action.
        boolean email = t.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
        // An address counts as e-mail when it has one @ with no whitespace and a dot after it. Any
        // such address outside the platform's own domain goes to the external send action, which
        // the field label says costs 1 CB, so the balance is refreshed on success. Messages sent
        // this way carry no thread ids.
        if (email && !t.toLowerCase().endsWith("@mailhost.example")) {
            Map<String, String> fm = new LinkedHashMap<String, String>();
            fm.put("to_email", t);
            fm.put("to_name", t);
            fm.put("subject", s);
            fm.put("body", b);
            Ui.async(frame.cloud.sitePost("cloudmail_send_external", fm), x -> {
                Ui.toast("Sent to " + t, true);
                frame.refreshBalance();
                load();
            }, err -> {
                Ui.toast(err);
                compose(replyOf, t, s, b);
            });
            return;
        }
        // Resolve username or e-mail local part to a user id first.
        String username = email ? t.substring(0, t.indexOf('@')) : t.replaceFirst("^@", "");
        Ui.async(frame.cloud.cb("lookup_user", Map.of("username", username)), u -> {
            // A reply without a user object is treated as an unknown user, and the dialog reopens.
            JsonObject user = u.has("user") && u.get("user").isJsonObject() ? u.getAsJsonObject("user") : null;
            if (user == null) {
                Ui.toast("No CloudOS user named " + username);
                compose(replyOf, t, s, b);
                return;
            }
            Map<String, String> fm = new LinkedHashMap<String, String>();
            fm.put("recipient_id", Long.toString(Ui.n(user, "id")));
            fm.put("subject", s);
            fm.put("body", b);
            // Thread and parent ids are sent only when replying to a message with a non-empty
            // thread_id. In that case parent_id is the id of the message being replied to.
            if (replyOf != null && !Ui.s(replyOf, "thread_id").isEmpty()) {
                fm.put("thread_id", Ui.s(replyOf, "thread_id"));
                fm.put("parent_id", Ui.s(replyOf, "id"));
            }
            Ui.async(frame.cloud.sitePost("mail_send", fm), x -> {
                Ui.toast("Sent to " + Ui.s(user, "username"), true);
                load();
            }, err -> {
                Ui.toast(err);
                compose(replyOf, t, s, b);
            });
        });
    }
}
