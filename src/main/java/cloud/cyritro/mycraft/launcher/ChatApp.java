/*
 * Builds a Swing messaging screen: a sidebar lists direct conversations and groups, and a card
 * area shows either a welcome note or the open chat. Server replies arrive through Ui.async
 * callbacks and are turned into rows, bubbles and dialogs. The fields chatUser and groupId pick
 * the open chat, and the code keeps at most one of them non-zero. The fields lastId, shown and
 * rows track which messages are on screen, and token makes late replies from a previous chat get
 * dropped. While the screen is shown, two Swing timers poll: every 5 s for the sidebar and every 2
 * s for the open chat; hidden() stops both and dispose() also detaches the call service that
 * shown() attached.
 */
package cloud.cyritro.mycraft.launcher;

import static cloud.cyritro.mycraft.launcher.Kit.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/** Works in private chats and groups. Pure Swing. */
public final class ChatApp implements CloudApp {
    /**
     * Prefix for profile-picture requests; the user id is appended to it, as in PIC + 42, and the
     * result is passed to Avatar.load.
     */
    private static final String PIC = "https://cdn.mycloud.example/?action=get_profile_picture&user_id=";
    private final Cloud cloud;
    /**
     * Receives a site path that no native page handles; openLink hands such paths to it.
     */
    private final java.util.function.Consumer<String> openWeb;
    /**
     * Card actions built once from openWeb and handed to every ChatCards.render call, so links
     * inside cards follow the same routing.
     */
    private final ChatCards.Actions actions;

    /**
     * Component returned by view(): the sidebar sits on its WEST side and the card area fills
     * CENTER.
     */
    private final JPanel root = new JPanel(new BorderLayout());
    // sidebar
    private final JPanel sidebar = new JPanel(new BorderLayout());
    /**
     * Stacks groupsCol above convCol inside one scroll pane, so the group block always comes
     * before the direct conversations.
     */
    private final JPanel listCol = col();
    private final JPanel groupsCol = col();
    /**
     * Shared by the conversation list and the search results; the searching flag decides which of
     * the two may rebuild it.
     */
    private final JPanel convCol = col();
    /**
     * Each edit runs runSearch through a 300 ms debounce that is set up in the constructor.
     */
    private final Field search = pill("Search users...");

    // chat area
    private final CardLayout cards = new CardLayout();
    /**
     * Card panel with two cards, "welcome" and "chat"; openChat and openGroup switch to "chat",
     * and leaving, blocking or losing membership switches back.
     */
    private final JPanel area = new JPanel(cards);
    private final JPanel chat = new JPanel(new BorderLayout());
    /**
     * Holds one row per message, each followed by an 8 px gap; rows maps message ids to these row
     * components.
     */
    private final JPanel messages = col();
    /**
     * Set in buildChat; add() reads its vertical scroll bar to decide whether to follow new
     * messages down.
     */
    private JScrollPane messagesScroll;
    private final Field input = pill("Type a message...");
    /**
     * Header labels and the action strip; setHeader rewrites all three whenever a chat or group is
     * opened.
     */
    private final Text headName = text("", Font.BOLD, 18, Color.WHITE);
    private final Text headSub = text("", Font.PLAIN, 13, DIM);
    private final JPanel headActions = row(6);

    /**
     * listTimer refreshes the sidebar every 5 s and msgTimer polls the open chat every 2 s; both
     * fire on the event thread.
     */
    private final Timer listTimer, msgTimer;

    // state
    private boolean searching;
    /**
     * User id of the open direct chat; 0 when no direct chat is open, including while a group is
     * open.
     */
    private long chatUser;
    private String chatName = "";
    /**
     * Id of the open group; 0 means a direct chat or nothing is open. setHeader and loadMessages
     * check this first.
     */
    private int groupId;
    /**
     * Group-list entry for the open group, or null; its role decides who may delete messages and
     * its name feeds the leave prompt.
     */
    private JsonObject groupInfo;
    /**
     * Highest message id added so far; sent as after_id or last_id so a poll asks only for newer
     * messages. 0 marks a first load.
     */
    private long lastId;
    /**
     * Ids already rendered; add() skips any id in here, so overlapping polls never show a message
     * twice. Deleted ids stay in it.
     */
    private final java.util.Set<Long> shown = new java.util.HashSet<>();
    /**
     * Message id to its row component, so deletions can take the exact row out of the messages
     * panel.
     */
    private final java.util.Map<Long, JComponent> rows = new java.util.HashMap<>();
    /**
     * Bumped by resetMessages; every loadMessages call captures it and drops its reply if the
     * value changed meanwhile, so an old chat's reply never lands in a new one.
     */
    private int token;
    /**
     * Last fetched group list; drawGroups draws from it and openGroup looks up the group's name,
     * emoji and size in it.
     */
    private JsonArray groups = new JsonArray();
    /**
     * Makes sure the call service is attached once on the first shown() and detached once in
     * dispose().
     */
    private boolean attached;

    /**
     * Builds the whole component tree up front; no request is made until shown() or open() runs.
     */
    public ChatApp(Cloud cloud, java.util.function.Consumer<String> openWeb) {
        this.cloud = cloud;
        this.openWeb = openWeb;
        this.actions = ChatCards.actions(openWeb);
        root.setBackground(APP_BG);
        root.setOpaque(true);

        // ── sidebar ──
        sidebar.setOpaque(true);
        sidebar.setBackground(new Color(0x0f0f19));
        // Only the width counts here; the WEST slot of BorderLayout stretches the sidebar to the
        // full height, so the 10 is ignored.
        sidebar.setPreferredSize(new Dimension(px(320), 10));
        sidebar.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(255, 255, 255, 26)));
        JPanel sh = col();
        sh.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(255, 255, 255, 26)),
                new EmptyBorder(px(16), px(16), px(16), px(16))));
        sh.add(full(text("Messages", Font.BOLD, 20, Color.WHITE)));
        sh.add(vgap(12));
        search.setFont(font(Font.PLAIN, 15));
        sh.add(full(search));
        sidebar.add(sh, BorderLayout.NORTH);
        // Groups are added before conversations, which keeps the group block at the top of the
        // sidebar.
        listCol.add(groupsCol);
        listCol.add(convCol);
        sidebar.add(scroll(listCol, null), BorderLayout.CENTER);
        root.add(sidebar, BorderLayout.WEST);

        // A burst of keystrokes inside 300 ms ends in one search request instead of one per key.
        Runnable doSearch = debounce(300, this::runSearch);
        search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { doSearch.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { doSearch.run(); }
            // Plain-text documents fire this only for attribute changes, which do not alter the
            // query.
            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });

        // ── chat area ──
        area.setOpaque(true);
        area.setBackground(new Color(0x16161f));
        JPanel welcome = new JPanel(new BorderLayout());
        welcome.setOpaque(false);
        JPanel wc = col();
        wc.setBorder(new EmptyBorder(px(160), px(16), 0, px(16)));
        Text w1 = new Text("Welcome to Messaging", font(Font.BOLD, 24), new Color(255, 255, 255, 153), 2).center();
        Text w2 = new Text("Select a conversation to start chatting", font(Font.PLAIN, 15), new Color(255, 255, 255, 153), 3).center();
        w1.setAlignmentX(Component.CENTER_ALIGNMENT); w2.setAlignmentX(Component.CENTER_ALIGNMENT);
        wc.add(w1); wc.add(w2);
        welcome.add(wc, BorderLayout.NORTH);
        area.add(welcome, "welcome");
        // Must run before the chat card is added and before any loadMessages call, because it
        // creates messagesScroll, which add() reads.
        buildChat();
        area.add(chat, "chat");
        root.add(area, BorderLayout.CENTER);

        // responsive sidebar
        root.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Below a 700 px width the sidebar shrinks from 320 to 250 px; revalidate makes
                // the new width take effect at once.
                boolean narrow = root.getWidth() < px(700);
                sidebar.setPreferredSize(new Dimension(narrow ? px(250) : px(320), 10));
                root.revalidate();
            }
        });

        // While a search is active the conversation refresh is skipped so it does not overwrite
        // the results; loadGroups runs on every tick either way.
        listTimer = new Timer(5000, e -> { if (!searching) loadConversations(); loadGroups(); });
        // Polls whichever chat is open; loadMessages returns early when neither a user nor a group
        // is selected.
        msgTimer = new Timer(2000, e -> loadMessages());
    }

    @Override public JComponent view() { return root; }

    /**
     * Refreshes the sidebar at once instead of waiting for the first 5 s tick.
     */
    @Override public void shown() {
        loadConversations(); loadGroups();
        listTimer.start();
        // Message polling resumes only if a chat was open when the screen was hidden.
        if (chatUser != 0 || groupId != 0) msgTimer.start();
        // The attached flag keeps repeated show and hide cycles from attaching the call service
        // more than once.
        if (!attached) { CallService.get(cloud).attach(); attached = true; }
    }

    /**
     * Stops both timers; the open chat and the loaded rows are kept so shown() can resume them.
     */
    @Override public void hidden() { listTimer.stop(); msgTimer.stop(); }

    /**
     * Stops the timers first so no poll fires after the call service is detached.
     */
    @Override public void dispose() {
        hidden();
        if (attached) { CallService.get(cloud).detach(); attached = false; }
    }

    /**
     * A manual refresh of both sidebar lists; the open chat keeps to its own timer.
     */
    @Override public void reload() { loadConversations(); loadGroups(); }

    /** opens the chat named in a path like ?user=123&name=bob, or the group in ?group=7 */
    @Override public void open(String path) {
        // A null path does nothing.
        if (path == null) return;
        // Takes the first user, user_id or chat parameter; for "?chat=12&name=bob%20x" this gives
        // uid 12 and the name "bob x".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&](?:user|user_id|chat)=(\\d+)").matcher(path);
        if (m.find()) {
            long uid = Long.parseLong(m.group(1));
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("[?&](?:name|username)=([^&]+)").matcher(path);
            // Decodes %xx escapes and "+" as UTF-8; with no name parameter openChat gets "" and
            // fetches the username itself.
            openChat(uid, n.find() ? java.net.URLDecoder.decode(n.group(1), StandardCharsets.UTF_8) : "");
        }
        // ?group=<id> opens that group once the group list is fetched, as a new group is opened.
        java.util.regex.Matcher g = java.util.regex.Pattern.compile("[?&]group=(\\d+)").matcher(path);
        // The group id is read only once the fresh list arrives, so openGroup can find the group's
        // name and member count. If both a user and a group are in the path, the group opens last
        // and wins.
        if (g.find()) Ui.async(cloud.siteRaw("group_list", null), d -> {
            groups = Ui.a(d, "groups"); drawGroups(); openGroup(Integer.parseInt(g.group(1)));
        });
    }

    /**
     * Id of the signed-in user; used to mark own messages and to word previews and system lines.
     */
    private long me() { return cloud.userId(); }

    // ====================================================== conversation list

    private Box listItem(String name, long avatarUser, String emoji, String preview, long unread,
                         boolean active, Runnable click) {
        // Builds one sidebar entry. The hover and selected colours come from Box, and the active
        // entry is drawn selected.
        Box it = new Box(null, 8).hover(new Color(255, 255, 255, 20))
                .selected(new Color(0, 120, 215, 51), null);
        it.setSelected(active);
        it.pad(12, 16, 12, 16);
        it.setLayout(new BorderLayout(px(12), 0));
        // With an emoji the avatar shows that emoji; without one it falls back to the name.
        Avatar av = new Avatar(40, emoji != null ? emoji : name)
                .ring(new Color(0, 0, 0, 64));
        // Only user entries load a remote profile picture; group entries keep the emoji.
        if (emoji == null) av.flat(new Color(255, 255, 255, 26)).load(cloud, PIC + avatarUser);
        it.add(av, BorderLayout.WEST);
        JPanel info = col();
        info.add(full(text(name, Font.BOLD, 15, new Color(255, 255, 255, 242))));
        info.add(vgap(4));
        info.add(full(text(preview, Font.PLAIN, 13, new Color(255, 255, 255, 128))));
        it.add(info, BorderLayout.CENTER);
        // The badge appears only for a positive count. The GridBagLayout wrapper centres it
        // vertically in the EAST slot instead of stretching it.
        if (unread > 0) {
            Box b = new Box(new Color(0x007AFF), 10);
            b.pad(2, 8, 2, 8);
            b.add(text(Long.toString(unread), Font.BOLD, 12, Color.WHITE));
            JPanel bw = new JPanel(new GridBagLayout());
            bw.setOpaque(false);
            bw.add(b);
            it.add(bw, BorderLayout.EAST);
        }
        it.onClick(click);
        it.setAlignmentX(0);
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(new EmptyBorder(px(2), px(8), px(2), px(8)));
        wrap.add(it);
        return it;
    }

    /**
     * Pads a sidebar entry and caps its height at the entry's preferred height plus the 2 px top
     * and 2 px bottom border, so the column does not stretch it.
     */
    private static JComponent wrapItem(Box it) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(new EmptyBorder(px(2), px(8), px(2), px(8)));
        wrap.add(it);
        wrap.setAlignmentX(0);
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, it.getPreferredSize().height + px(4)));
        return wrap;
    }

    // skip a refresh if the server sent the exact same data - no tearing, no rebuild
    private String convSig = "", groupSig = "";

    /**
     * Fetches the direct conversations and rebuilds convCol, unless a search took over the column
     * or nothing changed.
     */
    private void loadConversations() {
        Ui.async(cloud.siteRaw("msg_get_conversations", null), d -> {
            // A search that started while the request was in flight wins, and this reply is
            // dropped.
            if (searching) return;
            JsonArray cs = Ui.a(d, "conversations");
            // The signature includes chatUser and groupId because the highlight and the badges
            // depend on them: the same data with a different open chat still rebuilds.
            String sig = cs.toString() + "|" + chatUser + "|" + groupId;
            // The component-count check forces a draw when the column is empty, even if the
            // signature matches.
            if (sig.equals(convSig) && convCol.getComponentCount() > 0) return;
            convSig = sig;
            convCol.removeAll();
            if (cs.size() == 0) convCol.add(full(text("No conversations yet", Font.PLAIN, 14, new Color(255, 255, 255, 128)).center()));
            for (JsonElement x : cs) {
                JsonObject c = Ui.o(x);
                // Each entry's click handler captures its own uid and name.
                long uid = Ui.n(c, "user_id");
                String name = Ui.s(c, "username");
                // The open chat shows no unread badge, and it is highlighted only when no group is
                // open.
                convCol.add(wrapItem(listItem(name, uid, null, preview(c),
                        uid == chatUser ? 0 : Ui.n(c, "unread_count"),
                        uid == chatUser && groupId == 0,
                        () -> openChat(uid, name))));
            }
            convCol.revalidate(); convCol.repaint();
        }, e -> {});
    }

    /**
     * Sidebar preview text: the text-only last message first, then the raw last message, then
     * "Attachment" when both are blank.
     */
    private String preview(JsonObject c) {
        String raw = Ui.s(c, "last_text_message").trim();
        if (raw.isEmpty()) raw = Ui.s(c, "last_message").trim();
        if (raw.isEmpty()) return "Attachment";
        // The card previewer learns whether the signed-in user sent the message; a null result
        // means the text is no card.
        String card = ChatCards.preview(raw, Ui.n(c, "last_sender_id") == me());
        // Whitespace runs collapse to one space, so "hi\n\n there" becomes "hi there".
        return card != null ? card : raw.replaceAll("\\s+", " ");
    }

    /**
     * Fetches the group list and redraws the group block only when the list or the open group
     * changed.
     */
    private void loadGroups() {
        Ui.async(cloud.siteRaw("group_list", null), d -> {
            // A failed reply empties the group block, header included, until a later poll
            // succeeds.
            if (!Ui.b(d, "success")) { groupsCol.removeAll(); groupsCol.revalidate(); return; }
            JsonArray gs = Ui.a(d, "groups");
            // groupId is part of the signature so that opening a different group moves the
            // highlight even when the list itself is unchanged.
            String sig = gs.toString() + "|" + groupId;
            if (sig.equals(groupSig) && groupsCol.getComponentCount() > 0) return;
            groupSig = sig;
            // groups is replaced only here, in open() and after creating a group, and drawGroups
            // reads it.
            groups = gs;
            drawGroups();
        }, e -> {});
    }

    /**
     * Redraws the group block from the groups field alone, without a request; openChat and
     * openGroup call it to move the highlight.
     */
    private void drawGroups() {
        groupsCol.removeAll();
        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.setBorder(new EmptyBorder(px(8), px(16), px(4), px(12)));
        head.add(text("GROUPS", Font.BOLD, 11, new Color(255, 255, 255, 128)), BorderLayout.WEST);
        head.add(small("＋ New group", Style.PILL, this::newGroup), BorderLayout.EAST);
        groupsCol.add(full(head));
        // An empty list shows a short hint under the header instead of entries.
        if (groups.size() == 0) {
            Text t = text("Chat with several people at once.", Font.PLAIN, 13, new Color(255, 255, 255, 128));
            t.setBorder(new EmptyBorder(px(2), px(16), px(8), px(16)));
            groupsCol.add(full(t));
        }
        for (JsonElement x : groups) {
            JsonObject g = Ui.o(x);
            // Group ids are used as int everywhere, matching groupId.
            int id = (int) Ui.n(g, "id");
            groupsCol.add(wrapItem(listItem(Ui.s(g, "name"), 0, Ui.s(g, "emoji", "👥"),
                    groupPreview(g),
                    id == groupId ? 0 : Ui.n(g, "unread_count"), id == groupId, () -> openGroup(id))));
        }
        // A 1 px divider; the maximum size keeps it 1 px tall inside the column, while it still
        // spans the full width.
        JPanel line = new JPanel(); line.setBackground(new Color(255, 255, 255, 20));
        line.setPreferredSize(new Dimension(10, 1));
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        line.setAlignmentX(0);
        groupsCol.add(vgap(4)); groupsCol.add(line);
        groupsCol.revalidate(); groupsCol.repaint();
    }

    /**
     * Builds a group's preview line from its last-message fields.
     */
    private String groupPreview(JsonObject g) {
        String type = Ui.s(g, "last_type");
        // An empty last_type means the group has no messages yet.
        if (type.isEmpty()) return "No messages yet";
        String who = Ui.s(g, "last_sender"), t = Ui.s(g, "last_message");
        // System lines read as a sentence with no colon, for example the sender followed by the
        // event text.
        if ("system".equals(type)) return who + " " + t;
        // Media types are replaced by a label; any other text goes through the card previewer with
        // own set to false.
        if ("image".equals(type)) t = "📷 Photo";
        else if ("video".equals(type)) t = "🎬 Video";
        else if ("file".equals(type)) t = "📎 File";
        else if ("gif".equals(type)) t = "GIF";
        else { String c = ChatCards.preview(t, false); if (c != null) t = c; }
        // The "name: " prefix appears only when a sender is known, so a photo from sam shows "sam:
        // 📷 Photo".
        return (who.isEmpty() ? "" : who + ": ") + t;
    }

    // ====================================================== search

    private void runSearch() {
        // Runs the debounced user search and fills convCol with the results instead of the
        // conversations.
        String q = search.getText().trim();
        // Fewer than 2 characters ends search mode. convSig is cleared so loadConversations
        // redraws over the results instead of skipping them on an unchanged signature.
        if (q.length() < 2) { if (searching) { searching = false; convSig = ""; loadConversations(); } return; }
        searching = true;
        Ui.async(cloud.siteRaw("msg_search_users", Map.of("query", q)), d -> {
            // A reply that arrives after search mode ended is dropped.
            if (!searching) return;
            convCol.removeAll();
            JsonArray us = Ui.a(d, "users");
            if (us.size() == 0) convCol.add(full(text("No users found", Font.PLAIN, 14, new Color(255, 255, 255, 128)).center()));
            for (JsonElement x : us) {
                JsonObject u = Ui.o(x);
                // The user id is read from id, or from user_id when id is missing or 0.
                long uid = Ui.n(u, "id") != 0 ? Ui.n(u, "id") : Ui.n(u, "user_id");
                String name = Ui.s(u, "username");
                // An empty biography shows the same placeholder as a missing one. Clicking clears
                // the field and search mode before opening the chat, so the search that the
                // clearing triggers returns at once.
                convCol.add(wrapItem(listItem(name, uid, null,
                        Ui.s(u, "biography", "Click to start chatting").isEmpty()
                                ? "Click to start chatting" : Ui.s(u, "biography", "Click to start chatting"),
                        0, false, () -> { search.setText(""); searching = false; openChat(uid, name); })));
            }
            convCol.revalidate(); convCol.repaint();
        }, e -> {});
    }

    // ====================================================== the chat

    private void buildChat() {
        // Lays out the chat card: the header on top, the scrolling message column in the middle,
        // and the input row at the bottom.
        chat.setOpaque(false);
        JPanel head = new JPanel(new BorderLayout(px(10), 0));
        head.setOpaque(true); head.setBackground(new Color(0x101018));
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(255, 255, 255, 26)),
                new EmptyBorder(px(14), px(16), px(14), px(16))));
        JPanel names = col();
        names.add(full(headName));
        names.add(full(headSub));
        head.add(names, BorderLayout.CENTER);
        head.add(headActions, BorderLayout.EAST);
        chat.add(head, BorderLayout.NORTH);

        messages.setBorder(new EmptyBorder(px(20), px(20), px(20), px(20)));
        // Kept in a field because add() needs its scroll bar to follow new messages down.
        messagesScroll = scroll(messages, null);
        chat.add(messagesScroll, BorderLayout.CENTER);

        JPanel in = new JPanel(new BorderLayout(px(8), 0));
        in.setOpaque(true); in.setBackground(new Color(0x101018));
        in.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(255, 255, 255, 26)),
                new EmptyBorder(px(16), px(16), px(16), px(16))));
        input.setFont(font(Font.PLAIN, 15));
        // Enter in the input field sends, just like the send button.
        input.addActionListener(e -> send());
        JButton media = button("✨", Style.PILL, null);
        // The media menu pops up relative to this button.
        media.addActionListener(e -> mediaMenu(media));
        media.setToolTipText("Media menu (Upload, Emojis, GIFs)");
        JButton send = button("➤", Style.PRIMARY, this::send);
        send.setToolTipText("Send message");
        send.setFont(font(Font.BOLD, 16));
        in.add(input, BorderLayout.CENTER);
        in.add(row(8, media, send), BorderLayout.EAST);
        chat.add(in, BorderLayout.SOUTH);

        // drag & drop files onto the chat
        new DropTarget(chat, new DropTargetAdapter() {
            // Each dropped file goes through upload, which applies the size limit and the
            // open-chat check. A drop that carries no file list throws, and the exception is
            // swallowed.
            @Override public void drop(DropTargetDropEvent ev) {
                try {
                    ev.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> fs = (List<File>) ev.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    for (File f : fs) upload(f);
                } catch (Exception ex) { /* ignore */ }
            }
        });
    }

    /**
     * Updates the header for the open chat. It reads groupId, so callers must set groupId before
     * calling it.
     */
    private void setHeader(String name, String sub) {
        headName.setText(name);
        headSub.setText(sub == null ? "" : sub);
        // A null or empty subtitle hides the second line instead of leaving an empty gap.
        headSub.setVisible(sub != null && !sub.isEmpty());
        headActions.removeAll();
        // Direct chats get call, money and block buttons; groups get members and leave.
        if (groupId == 0) {
            // The call lambdas read chatUser and chatName when clicked, not when the button is
            // built.
            JButton video = button("📹", Style.CB, () -> CallService.get(cloud).call(chatUser, chatName, true));
            video.setToolTipText("Video call");
            JButton audio = button("🎤", Style.CB, () -> CallService.get(cloud).call(chatUser, chatName, false));
            audio.setToolTipText("Audio call");
            JButton sendCb = button("💠 Send", Style.CB, () -> moneyDialog(true));
            sendCb.setToolTipText("Send CloudBits");
            JButton req = button("💠 Request", Style.CB, () -> moneyDialog(false));
            req.setToolTipText("Request CloudBits");
            JButton block = button("Block", Style.PLAIN, this::block);
            block.setForeground(new Color(0xff4444));
            for (JComponent c : new JComponent[]{video, audio, sendCb, req, block}) {
                headActions.add(c); headActions.add(hgap(6));
            }
        } else {
            headActions.add(button("👥 Members", Style.CB, this::membersDialog));
            headActions.add(hgap(6));
            JButton leave = button("Leave", Style.PLAIN, this::leaveGroup);
            leave.setForeground(new Color(0xfca5a5));
            headActions.add(leave);
        }
        headActions.revalidate(); headActions.repaint();
    }

    /**
     * Clears every trace of the previous chat before a new one loads.
     */
    private void resetMessages() {
        // Invalidates any loadMessages reply still in flight for the previous chat.
        token++;
        // Resetting to 0 makes the next load a first load, which keeps only the newest 60 direct
        // messages.
        lastId = 0;
        shown.clear();
        rows.clear();
        messages.removeAll();
        messages.revalidate(); messages.repaint();
    }

    /**
     * Switches to a direct chat. It sets the state first, because setHeader, loadMessages and the
     * sidebar redraws all read chatUser and groupId.
     */
    private void openChat(long uid, String name) {
        groupId = 0; groupInfo = null; chatUser = uid;
        // A missing name shows as "User 42" for uid 42 until the lookup below replaces it.
        chatName = name == null || name.isEmpty() ? "User " + uid : name;
        resetMessages();
        setHeader(chatName, null);
        input.setPlaceholder("Type a message...");
        cards.show(area, "chat");
        loadMessages();
        // restart also resets the 2 s delay, so the first poll comes a full interval after the
        // direct load above.
        msgTimer.restart();
        // Both sidebar lists are redrawn so the highlight and the badges move to the new chat.
        loadConversations(); drawGroups();
        // Deferred so the focus request runs after the card switch has been processed.
        SwingUtilities.invokeLater(input::requestFocusInWindow);
        // The username lookup runs only when no name was given; the reply is ignored if another
        // chat was opened meanwhile.
        if (name == null || name.isEmpty()) {
            Ui.async(cloud.siteRaw("get_user_info", Map.of("user_id", Long.toString(uid))), d -> {
                if (Ui.b(d, "success") && !Ui.s(d, "username").isEmpty() && uid == chatUser) {
                    chatName = Ui.s(d, "username");
                    headName.setText(chatName);
                }
            }, e -> {});
        }
    }

    /**
     * Switches to a group chat; the header comes from the cached groups list.
     */
    private void openGroup(int gid) {
        chatUser = 0; groupId = gid;
        resetMessages();
        JsonObject g = null;
        // The loop has no break, so if an id appears twice, the last entry wins.
        for (JsonElement x : groups) if (Ui.n(Ui.o(x), "id") == gid) g = Ui.o(x);
        groupInfo = g;
        // An emoji "🎮", name "Builders" and member_count 5 give the header "🎮 Builders" with the
        // subtitle "5 members". An unknown id gives "👥 Group" and no subtitle.
        setHeader((g == null ? "👥" : Ui.s(g, "emoji", "👥")) + " " + (g == null ? "Group" : Ui.s(g, "name")),
                g == null ? "" : Ui.n(g, "member_count") + " members");
        input.setPlaceholder("Message " + (g == null ? "the group" : Ui.s(g, "name")) + "...");
        cards.show(area, "chat");
        loadMessages();
        msgTimer.restart();
        loadConversations(); drawGroups();
        SwingUtilities.invokeLater(input::requestFocusInWindow);
    }

    /**
     * Fetches new messages for whichever chat is open. Groups take one request; direct chats list
     * ids first and then fetch each body.
     */
    private void loadMessages() {
        // Captured so every callback below can tell whether the chat changed since this call.
        int t = token;
        if (groupId != 0) {
            int gid = groupId;
            StringBuilder known = new StringBuilder();
            int k = 0;
            // Sends up to 201 shown ids. The check k++ > 200 breaks on the 202nd, and HashSet
            // order decides which ids go.
            for (long id : shown) { if (k++ > 200) break; if (known.length() > 0) known.append(','); known.append(id); }
            Map<String, String> q = new LinkedHashMap<>();
            q.put("group_id", Integer.toString(gid));
            q.put("after_id", Long.toString(lastId));
            q.put("known", known.toString());
            Ui.async(cloud.siteRaw("group_messages", q), d -> {
                // Drops the reply if resetMessages ran after this request was made.
                if (t != token) return;
                if (!Ui.b(d, "success")) {
                    // When the reply says the user is no longer a member, the view returns to
                    // welcome. Later ticks return early because both groupId and chatUser are 0.
                    if (Ui.s(d, "error").contains("not in this group")) {
                        groupId = 0; cards.show(area, "welcome"); loadGroups();
                    }
                    return;
                }
                List<JsonObject> ms = new ArrayList<>();
                for (JsonElement x : Ui.a(d, "messages")) ms.add(Ui.o(x));
                // add() skips ids that are already shown, so the overlap with earlier polls is
                // harmless.
                add(ms, true);
                // Ids in the deleted list lose their rows. They stay in shown, so a later poll
                // cannot bring them back.
                for (JsonElement x : Ui.a(d, "deleted")) {
                    JComponent r = rows.remove(x.getAsLong());
                    if (r != null) { messages.remove(r); messages.revalidate(); messages.repaint(); }
                }
            }, e -> {});
            return;
        }
        if (chatUser == 0) return;
        // Captured so the reply can be dropped if another direct chat opened meanwhile.
        long uid = chatUser;
        Map<String, String> q = new LinkedHashMap<>();
        q.put("user_id", Long.toString(uid));
        q.put("last_id", Long.toString(lastId));
        q.put("limit", "200");
        // Asks for the ids after lastId, at most 200 per call; the bodies are fetched separately
        // below.
        Ui.async(cloud.siteRaw("msg_get_message_ids", q), d -> {
            if (t != token || uid != chatUser) return;
            JsonArray ids = Ui.a(d, "ids");
            if (ids.size() == 0) return;
            List<Long> want = new ArrayList<>();
            // Only the ids not yet shown are fetched.
            for (JsonElement x : ids) { long id = x.getAsLong(); if (!shown.contains(id)) want.add(id); }
            // first load: show only the newest few, no need to fetch the whole history
            if (lastId == 0 && want.size() > 60) want = want.subList(want.size() - 60, want.size());
            // fetch all the new bodies in parallel instead of one round-trip each
            List<java.util.concurrent.CompletableFuture<JsonObject>> fs = new ArrayList<>();
            // One body request per id, all started at once.
            for (long id : want) fs.add(cloud.siteRaw("msg_get_message", Map.of("message_id", Long.toString(id))));
            // handle turns any failure into a normal completion, so thenRun always fires. Failed
            // futures are then skipped by the try block below.
            java.util.concurrent.CompletableFuture.allOf(fs.toArray(new java.util.concurrent.CompletableFuture[0]))
                    .handle((x, err) -> null)
                    .thenRun(() -> SwingUtilities.invokeLater(() -> {
                        // Back on the event thread; a chat switch since the call drops the whole
                        // batch.
                        if (t != token) return;
                        List<JsonObject> ms = new ArrayList<>();
                        for (java.util.concurrent.CompletableFuture<JsonObject> f : fs) {
                            try {
                                // getNow(null) does not block here because allOf has already
                                // completed; a future that failed throws and is skipped.
                                JsonObject o3 = f.getNow(null);
                                if (o3 != null && Ui.b(o3, "success")) ms.add(Ui.o(o3.get("message")));
                            } catch (Exception ignore) {}
                        }
                        // Sorted by id so the rows appear in send order, whatever order the
                        // requests finished in.
                        ms.sort((a, b) -> Long.compare(Ui.n(a, "id"), Ui.n(b, "id")));
                        add(ms, false);
                    }));
        }, e -> {});
    }

    /** add messages to the bottom, register them, and scroll down if we were already there or several arrived. */
    private void add(List<JsonObject> ms, boolean group) {
        // Appends the given messages in order, records them in shown and rows, and raises lastId.
        boolean added = false;
        JScrollPane sp = messagesScroll;
        // Measured before any row is added: being within 60 px of the bottom counts as being at
        // the bottom.
        boolean atBottom = sp.getVerticalScrollBar().getValue()
                + sp.getVerticalScrollBar().getVisibleAmount()
                >= sp.getVerticalScrollBar().getMaximum() - px(60);
        for (JsonObject m : ms) {
            long id = Ui.n(m, "id");
            // Messages with id 0 and ones already shown are skipped.
            if (id == 0 || shown.contains(id)) continue;
            shown.add(id);
            if (id > lastId) lastId = id;
            // System messages get a centred pill; all others get a bubble aligned by sender.
            JComponent row = "system".equals(Ui.s(m, "message_type")) ? systemRow(m) : bubbleRow(m, group);
            rows.put(id, row);
            messages.add(row);
            messages.add(vgap(8));
            added = true;
        }
        // Nothing is revalidated or scrolled when every message was skipped.
        if (added) {
            messages.revalidate(); messages.repaint();
            // Scrolls to the end when the user was already at the bottom or more than 3 messages
            // arrived. The doubled invokeLater pushes the scroll behind the layout work queued by
            // revalidate, so the maximum already counts the new rows.
            if (atBottom || ms.size() > 3) SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(
                    () -> sp.getVerticalScrollBar().setValue(sp.getVerticalScrollBar().getMaximum())));
        }
    }

    /**
     * A centred pill for system events; the sender shows as "You" when it is the signed-in user.
     */
    private JComponent systemRow(JsonObject m) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        p.setOpaque(false);
        Box b = new Box(new Color(255, 255, 255, 15), 999);
        b.pad(4, 12, 4, 12);
        b.add(text((Ui.n(m, "sender_id") == me() ? "You" : Ui.s(m, "username")) + " " + Ui.s(m, "message"),
                Font.PLAIN, 12, new Color(255, 255, 255, 140)));
        p.add(b);
        p.setAlignmentX(0);
        // Spans the full width but keeps the pill's own height plus 2 px, so the column does not
        // stretch it.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height + 2));
        return p;
    }

    /**
     * Group files and direct files come from different endpoints; both take the message id as read
     * from the message.
     */
    private String fileUrl(JsonObject m, boolean group) {
        return group ? "?action=group_file&message_id=" + Ui.s(m, "id")
                     : "/?action=msg_get_file&message_id=" + Ui.s(m, "id");
    }

    /**
     * Builds one message row: a bare card, or a bubble with media, a file tile or text, plus a
     * timestamp and a context menu.
     */
    private JComponent bubbleRow(JsonObject m, boolean group) {
        boolean own = Ui.n(m, "sender_id") == me();
        String type = Ui.s(m, "message_type", "text");
        String text = Ui.s(m, "message");
        // Only text messages, or messages with an empty type, are tried as cards; a null result
        // falls through to plain text.
        JComponent card = "text".equals(type) || type.isEmpty() ? ChatCards.render(text, own, cloud, actions) : null;

        JPanel content = col();
        Color fg = Color.WHITE;
        // A GIF message's text is the GIF's URL itself, while images come from the file endpoint.
        // An image counts as animated when its file_type contains "gif".
        if ("image".equals(type) || "gif".equals(type)) {
            String url = "gif".equals(type) ? text : fileUrl(m, group);
            content.add(media(url, "gif".equals(type) || Ui.s(m, "file_type").contains("gif")));
            // Images can carry a caption under them; GIFs never show one because their text is the
            // URL.
            if (!"gif".equals(type) && !text.isEmpty()) {
                content.add(vgap(8));
                content.add(full(wrap(text, Font.PLAIN, 15, fg, 0)));
            }
        } else if ("video".equals(type) || "file".equals(type)) {
            String url = fileUrl(m, group);
            // A missing file name becomes "video.mp4" for videos and "file" otherwise.
            String fname = Ui.s(m, "file_name", "video".equals(type) ? "video.mp4" : "file");
            JPanel f = new JPanel(new BorderLayout(px(12), 0));
            f.setOpaque(false);
            // Videos get a fixed icon; other files get one picked from their MIME type by icon().
            f.add(text("video".equals(type) ? "🎬" : icon(Ui.s(m, "file_type")), Font.PLAIN, 30, Color.WHITE), BorderLayout.WEST);
            JPanel fc = col();
            fc.add(full(text(fname, Font.BOLD, 14, fg)));
            fc.add(full(text("video".equals(type) ? "Click to play" : "Click to save",
                    Font.PLAIN, 12, new Color(255, 255, 255, 178))));
            f.add(fc, BorderLayout.CENTER);
            f.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // A left click plays a video through a local copy, or saves any other file through a
            // save dialog.
            f.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) { if ("video".equals(type)) play(url, fname); else save(url, fname); }
            }});
            content.add(full(f));
            if (!text.isEmpty()) {
                content.add(vgap(8));
                content.add(full(wrap(text, Font.PLAIN, 15, fg, 0)));
            }
        } else if (card == null) {
            Text t = wrap(text, Font.PLAIN, 15, fg, 0);
            java.util.regex.Matcher lm = java.util.regex.Pattern
                    .compile("https?://[^\\s<>\"']+").matcher(text);
            if (lm.find()) {
                String link = lm.group();
                t.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                t.setToolTipText(link);
                t.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isLeftMouseButton(e)) openLink(link);
                    }
                });
                content.add(full(t));
                // The link line drops the scheme, so only the host and path follow the 🔗 mark.
                Text lt = text("🔗 " + link.replaceFirst("^https?://", ""), Font.PLAIN, 12, new Color(0xBFDBFE));
                lt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                lt.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isLeftMouseButton(e)) openLink(link);
                    }
                });
                content.add(full(lt));
            } else content.add(full(t));
        }
        // The same time label is reused for cards, which move it out of content below.
        content.add(vgap(4));
        Text time = text(Kit.time(Ui.s(m, "created_at")), Font.PLAIN, 11, new Color(255, 255, 255, 178));
        content.add(full(time));

        JComponent bubble;
        // A card is shown with only its timestamp, aligned to the sender's side; content is not
        // used.
        if (card != null) {
            // cards render bare, without a bubble
            JPanel c = col();
            card.setAlignmentX(own ? Component.RIGHT_ALIGNMENT : Component.LEFT_ALIGNMENT);
            c.add(card);
            c.add(vgap(3));
            time.setAlignmentX(own ? Component.RIGHT_ALIGNMENT : Component.LEFT_ALIGNMENT);
            c.add(time);
            bubble = c;
        } else {
            // Own bubbles are blue; others are a translucent white.
            Box b = new Box(own ? BLUE : new Color(255, 255, 255, 26), 18);
            b.pad(10, 14, 10, 14);
            b.add(content);
            bubble = b;
        }
        JPanel stack = col();
        // In groups, other people's bubbles get the sender's name above them.
        if (group && !own) {
            Text who = text(Ui.s(m, "username"), Font.BOLD, 12, new Color(255, 255, 255, 204));
            who.setBorder(new EmptyBorder(0, px(4), px(3), 0));
            stack.add(who);
        }
        // Left-aligned inside the stack, while BubbleRow moves the whole stack to the matching
        // side.
        bubble.setAlignmentX(Component.LEFT_ALIGNMENT);
        stack.add(bubble);

        // BubbleRow places own messages at the right edge and others at the left.
        BubbleRow row = new BubbleRow(stack, own);
        // Popup triggers are checked on both press and release because platforms differ on which
        // of the two raises the trigger.
        MouseAdapter menu = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) show(e); }
            @Override public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) show(e); }
            private void show(MouseEvent e) {
                JPopupMenu pm = new JPopupMenu();
                // Copy is offered for any non-empty text except GIFs, whose text is a URL.
                if (!text.isEmpty() && !"gif".equals(type)) {
                    JMenuItem copy = new JMenuItem("Copy text");
                    copy.addActionListener(a -> Toolkit.getDefaultToolkit()
                            .getSystemClipboard().setContents(new StringSelection(text), null));
                    pm.add(copy);
                }
                // Save is offered for every type except text and gif, which covers images, videos
                // and files.
                if (!"text".equals(type) && !"gif".equals(type)) {
                    JMenuItem dl = new JMenuItem("Save file...");
                    dl.addActionListener(a -> save(fileUrl(m, group), Ui.s(m, "file_name", "file")));
                    pm.add(dl);
                }
                // Own messages can always be deleted; in a group, owners and admins can delete any
                // message. In direct chats groupInfo is null, so only own messages qualify.
                String role = groupInfo == null ? "" : Ui.s(groupInfo, "role");
                if (own || "owner".equals(role) || "admin".equals(role)) {
                    JMenuItem del = new JMenuItem("Delete message");
                    del.addActionListener(a -> deleteMessage(m, group));
                    pm.add(del);
                }
                // A menu with no items is not shown.
                if (pm.getComponentCount() > 0) pm.show(e.getComponent(), e.getX(), e.getY());
            }
        };
        // The listener goes on every nested component, so a right click anywhere on the row opens
        // the menu.
        addDeep(row, menu);
        return row;
    }

    /**
     * Adds the listener to c and all its descendants; only components present at call time get it.
     */
    private static void addDeep(Component c, MouseAdapter m) {
        c.addMouseListener(m);
        if (c instanceof Container) for (Component x : ((Container) c).getComponents()) addDeep(x, m);
    }

    /**
     * Maps a MIME type to an icon by substring, checked in order, so "application/pdf" gives 📕.
     * Null and unmatched types give the generic page icon.
     */
    private static String icon(String mime) {
        if (mime == null) return "📄";
        if (mime.contains("pdf")) return "📕";
        if (mime.contains("zip") || mime.contains("compressed")) return "🗜️";
        if (mime.startsWith("audio")) return "🎵";
        if (mime.contains("word") || mime.contains("document")) return "📝";
        if (mime.startsWith("text")) return "📄";
        return "📄";
    }

    /** inline image / gif, with a click for a bigger view */
    private JComponent media(String url, boolean animated) {
        // Starts as a 260 by 160 placeholder; a background thread fills in the image and resizes
        // the label.
        JLabel l = new JLabel();
        l.setOpaque(false);
        l.setPreferredSize(new Dimension(px(260), px(160)));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        new Thread(() -> {
            try {
                byte[] b = cloud.download(cloud.url(url));
                ImageIcon ic = new ImageIcon(b);
                int w = ic.getIconWidth(), h = ic.getIconHeight();
                // A non-positive width means the bytes could not be decoded, and the placeholder
                // stays as it is.
                if (w <= 0) return;
                // Fits within 300 by 300 and never enlarges: 1200 by 600 gives k = min(1, 0.25,
                // 0.5) = 0.25, so 300 by 150.
                double k = Math.min(1, Math.min((double) px(300) / w, (double) px(300) / h));
                int sw = (int) (w * k), sh = (int) (h * k);
                // Animated images use getScaledInstance, which keeps the animation; static ones
                // are decoded with ImageIO and scaled by their longer side.
                ImageIcon shownIcon = animated
                        ? new ImageIcon(ic.getImage().getScaledInstance(sw, sh, Image.SCALE_DEFAULT))
                        : new ImageIcon(Kit.Images.scale(
                        javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(b)), Math.max(sw, sh)));
                // The icon and size are set on the event thread, and the column is revalidated so
                // the row grows to the real height.
                SwingUtilities.invokeLater(() -> {
                    l.setIcon(shownIcon);
                    l.setPreferredSize(new Dimension(sw, sh));
                    l.revalidate();
                    messages.revalidate(); messages.repaint();
                });
                // The lightbox opens only after a successful load, and it is given the unscaled
                // original image.
                l.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isLeftMouseButton(e)) lightbox(ic);
                    }
                });
            } catch (Exception ignored) {}
        }, "chat-media").start();
        return l;
    }

    /**
     * Shows an image in a borderless dialog, fitted to 90% of the screen that holds the launcher
     * and never enlarged.
     */
    private void lightbox(ImageIcon ic) {
        Window w = SwingUtilities.getWindowAncestor(root);
        JDialog d = new JDialog(w);
        d.setUndecorated(true);
        Rectangle s = screenOf(root);
        int iw = ic.getIconWidth(), ih = ic.getIconHeight();
        // A 4000 by 2000 image on a 1920 by 1080 screen gives k = min(1, 0.432, 0.486) = 0.432, so
        // 1728 by 864.
        double k = Math.min(1, Math.min(s.width * 0.9 / iw, s.height * 0.9 / ih));
        JLabel l = new JLabel(new ImageIcon(ic.getImage().getScaledInstance(
                (int) (iw * k), (int) (ih * k), Image.SCALE_SMOOTH)));
        l.setOpaque(true); l.setBackground(Color.BLACK);
        // A click anywhere on the image closes the dialog, and so does Escape, registered below.
        l.addMouseListener(new MouseAdapter() { @Override public void mouseClicked(MouseEvent e) { d.dispose(); }});
        d.add(l);
        d.pack();
        d.setLocationRelativeTo(w);
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        d.setVisible(true);
    }

    /**
     * A missing name defaults to "file".
     */
    private void save(String url, String name) { Transfers.saveAs(root, cloud, url, name == null || name.isEmpty() ? "file" : name); }
    /**
     * A missing name defaults to "video.mp4".
     */
    private void play(String url, String name) { Transfers.openCopy(cloud, url, name == null || name.isEmpty() ? "video.mp4" : name); }

    /** our pages open inside the launcher, the rest in a real browser */
    private void openLink(String u) {
        // Links outside the cloud's base address, outside the site's own host and not starting
        // with "/" go to the system browser; browse failures are ignored.
        String base = cloud.base();
        if (!u.startsWith(base) && !u.startsWith("https://mycloud.example") && !u.startsWith("/")) {
            try { Desktop.getDesktop().browse(new URI(u)); } catch (Exception ignored) {}
            return;
        }
        String path = u.replaceFirst("^https?://(www\\.|cdn\\.)?mycloud\\.example", "");
        // The slug is the whole path before any ? or # with leading slashes removed, so
        // "/shop?x=1" gives "shop" and "/a/b" gives "a/b".
        String slug = path.replaceAll("^/+", "").split("[?#]", -1)[0];
        // A slug with a native page opens that page; everything else goes to openWeb with the full
        // path.
        if (NativeApp.forSlug(slug) != null && !slug.isEmpty()) {
            LauncherMain.openPage(slug, path);
            return;
        }
        openWeb.accept(path);    // no Swing page fits - one page with an address bar
    }

    // ============================================================ actions

    private void send() {
        // Blank input sends nothing. The field is cleared before the request and refilled with the
        // text if the request fails.
        String v = input.getText().trim();
        if (v.isEmpty()) return;
        input.setText("");
        // A group chat takes priority; otherwise a direct chat must be open.
        if (groupId != 0) {
            Ui.async(cloud.sitePost("group_send", Map.of("group_id", Integer.toString(groupId), "message", v)),
                    x -> loadMessages(), e -> { input.setText(v); Ui.toast(e); });
            return;
        }
        // With no chat open the method returns without sending.
        if (chatUser == 0) return;
        Ui.async(cloud.sitePost("msg_send_message", Map.of("receiver_id", Long.toString(chatUser), "message", v)),
                x -> loadMessages(), e -> { input.setText(v); Ui.toast(e); });
    }

    /**
     * Sends a GIF as its URL with message_type "gif"; bubbleRow later reads that text as the image
     * address.
     */
    private void sendGif(String url) {
        if (groupId != 0) {
            Ui.async(cloud.sitePost("group_send", Map.of("group_id", Integer.toString(groupId),
                    "message", url, "message_type", "gif")),
                    x -> loadMessages());
            return;
        }
        Ui.async(cloud.sitePost("msg_send_message", Map.of("receiver_id", Long.toString(chatUser),
                "message", url, "message_type", "gif")),
                x -> { loadMessages(); Ui.toast("GIF sent!", true); });
    }

    /**
     * Uploads one file with the current input text as its caption, to the open group or the open
     * direct chat.
     */
    private void upload(File f) {
        if (f == null) return;
        // The limit is 10 MiB, or 10485760 bytes; a file one byte larger is refused before any
        // request.
        if (f.length() > 10 * 1024 * 1024) { Ui.toast("File too large. Maximum size is 10MB"); return; }
        Map<String, String> fields = new LinkedHashMap<>();
        String caption = input.getText().trim();
        // Groups always send a caption field, even an empty one; direct chats add it only when it
        // is non-empty.
        if (groupId != 0) {
            fields.put("group_id", Integer.toString(groupId));
            fields.put("caption", caption);
            Ui.toast("Uploading " + f.getName() + "...", true);
            Ui.async(cloud.siteUpload("group_upload", fields, "file", List.of(f)), x -> {
                input.setText(""); loadMessages(); Ui.toast("File sent successfully", true);
            }, Ui::toast);
            return;
        }
        if (chatUser == 0) { Ui.toast("Please select a conversation first"); return; }
        fields.put("receiver_id", Long.toString(chatUser));
        if (!caption.isEmpty()) fields.put("caption", caption);
        Ui.toast("Uploading " + f.getName() + "...", true);
        Ui.async(cloud.siteUpload("msg_upload_file", fields, "file", List.of(f)), x -> {
            input.setText(""); loadMessages(); Ui.toast("File sent successfully", true);
        }, Ui::toast);
    }

    /**
     * Asks for confirmation, then deletes through the group or direct endpoint chosen by the group
     * flag.
     */
    private void deleteMessage(JsonObject m, boolean group) {
        if (!Kit.confirm(root, "Delete", "Are you sure you want to delete this message?", "Delete", true)) return;
        long id = Ui.n(m, "id");
        Ui.async(cloud.sitePost(group ? "group_delete_message" : "msg_delete_message", Map.of("message_id", Long.toString(id))),
                x -> {
                    // Only the row is removed; the id stays in shown so polls do not add it back.
                    JComponent r = rows.remove(id);
                    if (r != null) { messages.remove(r); messages.revalidate(); messages.repaint(); }
                    Ui.toast("Message deleted", true);
                }, Ui::toast);
    }

    /**
     * Blocks the open direct-chat partner after confirmation.
     */
    private void block() {
        if (!Kit.confirm(root, "Block", "Are you sure you want to block this user?", "Block", true)) return;
        Ui.async(cloud.sitePost("msg_block_user", Map.of("blocked_user_id", Long.toString(chatUser))), x -> {
            Ui.toast("User blocked", true);
            // On success the chat closes: polling stops, the view returns to welcome and the list
            // refreshes.
            chatUser = 0; msgTimer.stop(); cards.show(area, "welcome"); loadConversations();
        }, Ui::toast);
    }

    // ============================================================ money

    private void moneyDialog(boolean sending) {
        // Builds the send or request dialog for the open direct chat; the sending flag chooses the
        // wording and the endpoint.
        JPanel p = col();
        Field amt = field("Amount");
        Field memo = field(sending ? "Note (optional)" : "What is it for?");
        p.add(labelled("Amount (CloudBits)", amt));
        p.add(labelled(sending ? "Note" : "What is it for?", memo));
        // The recipient is named by chatName, the same username the request sends below.
        p.add(full(wrap((sending ? "Sent to " : "Asked of ") + chatName
                + " - they get a card in this chat.", Font.PLAIN, 12, DIM, 2)));
        // The callback's result decides whether the dialog closes: false keeps it open after a
        // toast.
        Kit.modal(root, sending ? "💠 Send CloudBits to " + chatName : "💠 Request CloudBits from " + chatName,
                p, sending ? "Send" : "Send request", false, () -> {
            int a;
            // Everything except digits, points and minus signs is stripped, so "1,000 CB" becomes
            // 1000. Empty input, a fraction, or a value past int range, throws and is reported as
            // "Enter an amount".
            try { a = Integer.parseInt(amt.getText().replaceAll("[^0-9.-]", "")); }
            catch (Exception e) { Ui.toast("Enter an amount"); return false; }
            // Zero and negative amounts are refused; "-5" parses and then fails here.
            if (a < 1) { Ui.toast("Enter an amount"); return false; }
            JsonObject o = new JsonObject();
            // The other party goes under "to" when sending and "from" when requesting, identified
            // by username.
            o.addProperty(sending ? "to" : "from", chatName);
            o.addProperty("amount", a);
            o.addProperty("memo", memo.getText());
            // Asks for a chat notification, which is the card the dialog text promises.
            JsonArray n = new JsonArray(); n.add("chat");
            o.add("notify", n);
            o.addProperty("source", "chat");
            // Reloading messages after success brings in the card the server posts into the chat.
            Ui.async(cloud.cbPost(sending ? "transfer" : "request_create", o), r -> {
                Ui.toast(sending ? "Sent " + a + " CB to " + chatName : "Request sent to " + chatName, true);
                loadMessages();
            }, Ui::toast);
            return true;
        });
    }

    // ==================================================== media menu (✨)

    private static final String[][] EMOJI = {
            {"😀", "😁", "😂", "🤣", "😊", "😍", "🥰", "😘", "😎", "🤩", "🥳", "😇", "🙂", "😉", "😋", "😜", "🤪", "🤗", "🤔", "😐", "🙄", "😏", "😬", "😴", "🤤", "😷", "🤒", "🤯", "😱", "😭", "😢", "😡", "🤬", "🥺", "😳", "🤭"},
            {"👍", "👎", "👏", "🙌", "🙏", "🤝", "💪", "✌️", "🤞", "👌", "🤘", "👋", "👀", "🫶", "💯", "🔥", "✨", "⭐", "🎉", "🎊", "🎁", "🎂", "🏆", "⚡"},
            {"❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "💕", "💖", "💘", "💝", "💞", "💓", "💗"},
            {"🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐸", "🐵", "🐔", "🐧", "🦄", "🍕", "🍔", "🍟", "🌮", "🍩", "🍪", "☕", "🍺", "🍷", "🥂"},
            {"🎮", "🕹️", "🧱", "⛏️", "🏡", "🌍", "🚀", "💠", "📞", "💬", "✉️", "📷", "🎬", "🎵", "📻", "💻", "📱", "⌚", "💡", "🔒", "☁️", "🌈", "☀️", "🌙"},
    };

    /**
     * Builds a fresh popup on every open, with an upload action and emoji and GIF tabs switched by
     * a CardLayout.
     */
    private void mediaMenu(JComponent anchor) {
        JPopupMenu pm = new JPopupMenu();
        pm.setBackground(new Color(0x16163a));
        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(new Color(0x16163a));
        box.setBorder(new EmptyBorder(px(8), px(8), px(8), px(8)));
        CardLayout cl = new CardLayout();
        JPanel tabsBody = new JPanel(cl);
        tabsBody.setOpaque(false);

        // emoji tab
        JPanel emo = col();
        for (String[] row : EMOJI) {
            // Zero rows and 8 columns let each group wrap into as many rows of 8 as it needs.
            JPanel g = new JPanel(new GridLayout(0, 8, px(2), px(2)));
            g.setOpaque(false);
            for (String e : row) {
                JButton b = button(e, Style.PLAIN, () -> {
                    // The emoji replaces the selection, or goes in at the caret when nothing is
                    // selected.
                    input.replaceSelection(e);
                    input.requestFocusInWindow();
                });
                b.setFont(font(Font.PLAIN, 20));
                b.setMargin(new Insets(px(2), px(2), px(2), px(2)));
                b.setPreferredSize(new Dimension(px(38), px(36)));
                g.add(b);
            }
            emo.add(g); emo.add(vgap(6));
        }
        JScrollPane es = scroll(emo, null);
        es.setPreferredSize(new Dimension(px(340), px(260)));
        tabsBody.add(es, "emoji");

        // gif tab (tenor)
        JPanel gifs = new JPanel(new BorderLayout(0, px(6)));
        gifs.setOpaque(false);
        Field gq = field("Search GIFs...");
        JPanel grid = new JPanel(new GridLayout(0, 2, px(6), px(6)));
        grid.setOpaque(false);
        JScrollPane gs = scroll(grid, null);
        gifs.add(gq, BorderLayout.NORTH);
        gifs.add(gs, BorderLayout.CENTER);
        gifs.setPreferredSize(new Dimension(px(340), px(260)));
        // Reads the query when it runs, so Enter in the search field and the tab button both use
        // the current text.
        Runnable loadGifs = () -> searchGifs(gq.getText().trim(), grid, pm);
        gq.addActionListener(e -> loadGifs.run());
        tabsBody.add(gifs, "gif");

        // Upload closes the popup first and then uploads each picked file in turn.
        JPanel tabs = row(6,
                small("📎 Upload", Style.CB, () -> {
                    pm.setVisible(false);
                    for (File f : Kit.pickFiles(root, true)) upload(f);
                }),
                small("😀 Emoji", Style.CB, () -> cl.show(tabsBody, "emoji")),
                small("GIF", Style.CB, () -> { cl.show(tabsBody, "gif");
                    // The GIF tab loads the featured list only the first time, while the grid is
                    // still empty.
                    if (grid.getComponentCount() == 0) loadGifs.run(); }));
        tabs.setBorder(new EmptyBorder(0, 0, px(8), 0));
        box.add(tabs, BorderLayout.NORTH);
        box.add(tabsBody, BorderLayout.CENTER);
        pm.add(box);
        // Opens above the button, about 320 px up, with its right side near the button's right
        // edge.
        pm.show(anchor, anchor.getWidth() - px(360), -px(320));
    }

    /**
     * Fills grid with up to 20 GIFs: featured when q is empty, search results otherwise. The
     * request and each preview run on their own threads.
     */
    private void searchGifs(String q, JPanel grid, JPopupMenu pm) {
        grid.removeAll();
        grid.add(text("Loading...", Font.PLAIN, 13, DIM));
        grid.revalidate();
        new Thread(() -> {
            try {
                String key = "YOUR_TENOR_API_KEY";
                // An empty query asks for the featured list; any other query is URL-encoded into a
                // search.
                String url = q.isEmpty()
                        ? "https://tenor.googleapis.com/v2/featured?key=" + key + "&limit=20&media_filter=gif,tinygif"
                        : "https://tenor.googleapis.com/v2/search?q=" + Cloud.enc(q) + "&key=" + key + "&limit=20&media_filter=gif,tinygif";
                JsonObject d = JsonParser.parseString(cloud.fetchText(url)).getAsJsonObject();
                List<String[]> items = new ArrayList<>();   // {previewUrl, fullUrl}
                for (JsonElement e : Ui.a(d, "results")) {
                    JsonObject mf = Ui.o(Ui.o(e).get("media_formats"));
                    String tiny = Ui.s(Ui.o(mf.get("tinygif")), "url");
                    String full = Ui.s(Ui.o(mf.get("gif")), "url");
                    // Results without a small preview are skipped; a missing full-size URL falls
                    // back to the preview URL.
                    if (!tiny.isEmpty()) items.add(new String[]{tiny, full.isEmpty() ? tiny : full});
                }
                // The grid is rebuilt on the event thread; each label gets its image later from
                // its own download thread.
                SwingUtilities.invokeLater(() -> {
                    grid.removeAll();
                    if (items.isEmpty()) grid.add(text("No GIFs found", Font.PLAIN, 13, DIM));
                    for (String[] it : items) {
                        JLabel l = new JLabel();
                        l.setPreferredSize(new Dimension(px(160), px(110)));
                        l.setHorizontalAlignment(SwingConstants.CENTER);
                        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        l.addMouseListener(new MouseAdapter() {
                            @Override public void mouseClicked(MouseEvent e) { pm.setVisible(false); sendGif(it[1]); }
                        });
                        grid.add(l);
                        // Each preview is fitted to 160 by 110, so 220 by 124 gives k = 0.727 and
                        // 160 by 90. Max(1, …) avoids dividing by zero when decoding fails.
                        new Thread(() -> {
                            try {
                                ImageIcon ic = new ImageIcon(cloud.download(it[0]));
                                double k = Math.min((double) px(160) / Math.max(1, ic.getIconWidth()),
                                        (double) px(110) / Math.max(1, ic.getIconHeight()));
                                ImageIcon sc = new ImageIcon(ic.getImage().getScaledInstance(
                                        (int) (ic.getIconWidth() * k), (int) (ic.getIconHeight() * k), Image.SCALE_DEFAULT));
                                SwingUtilities.invokeLater(() -> l.setIcon(sc));
                            } catch (Exception ignored) {}
                        }, "gif").start();
                    }
                    grid.revalidate(); grid.repaint();
                });
            } catch (Exception e) {
                // Any failure in the search request replaces the grid with an error line.
                SwingUtilities.invokeLater(() -> { grid.removeAll();
                    grid.add(text("Error loading GIFs", Font.PLAIN, 13, DIM)); grid.revalidate(); });
            }
        }, "gif-search").start();
    }

    // ============================================================ groups

    private void newGroup() {
        // Collects a name, an emoji and a comma list of usernames, creates the group, then opens
        // it.
        JPanel p = col();
        Field name = field("Weekend builders");
        Field emoji = field("👥"); emoji.setText("👥");
        Field people = field("alex, sam");
        JPanel sugg = flow(6);
        p.add(labelled("Group name", name));
        p.add(labelled("Emoji", emoji));
        p.add(labelled("People (usernames, separated by commas)", people));
        p.add(full(sugg));
        // A picked suggestion replaces the last typed part: "alex, sa" with "sam" picked gives
        // "alex, sam, ", ready for the next name.
        suggestUsers(people, sugg, u -> {
            List<String> parts = new ArrayList<>(Arrays.asList(people.getText().split("[,;]")));
            parts.removeIf(String::isBlank);
            if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            if (!parts.contains(u)) parts.add(u);
            people.setText(String.join(", ", parts.stream().map(String::trim).toList()) + ", ");
        });
        // A one-element array so the dialog callback can hand the new group id back out.
        int[] made = {0};
        Kit.modal(root, "👥 New group", p, "Create group", false, () -> {
            try {
                // Runs synchronously inside the dialog callback; a failure keeps the dialog open
                // with the error shown.
                JsonObject d = cloud.sitePost("group_create", Map.of(
                        "name", name.getText(), "emoji", emoji.getText(), "members", people.getText())).get();
                made[0] = (int) Ui.n(d, "group_id");
                JsonArray sk = Ui.a(d, "skipped");
                // Names the server could not add are listed in a toast, but the group is still
                // created.
                if (sk.size() > 0) Ui.toast("Not added: " + sk);
                return true;
            } catch (Exception e) { Ui.toast(Cloud.error(e)); return false; }
        });
        // When the callback recorded a group id, the list is fetched again so openGroup can find
        // the new entry.
        if (made[0] != 0) Ui.async(cloud.siteRaw("group_list", null), d -> {
            groups = Ui.a(d, "groups"); drawGroups(); openGroup(made[0]);
        });
    }

    /** live username suggestions under a comma-list field */
    private void suggestUsers(Field f, JPanel box, java.util.function.Consumer<String> pick) {
        // Looks up the part after the last comma or semicolon, 250 ms after typing stops.
        Runnable look = debounce(250, () -> {
            String[] parts = f.getText().split("[,;]");
            String q = parts.length == 0 ? "" : parts[parts.length - 1].trim();
            // Fewer than 2 characters clears the chips instead of searching.
            if (q.length() < 2) { box.removeAll(); box.revalidate(); box.repaint(); return; }
            Ui.async(cloud.siteRaw("msg_search_users", Map.of("query", q)), d -> {
                box.removeAll();
                int n = 0;
                for (JsonElement x : Ui.a(d, "users")) {
                    // At most 8 chips are shown.
                    if (n++ >= 8) break;
                    String u = Ui.s(Ui.o(x), "username");
                    Box chip = new Box(new Color(124, 131, 255, 51), 999).hover(new Color(124, 131, 255, 90));
                    chip.pad(3, 10, 3, 10);
                    chip.add(text(u, Font.PLAIN, 12, Color.WHITE));
                    // A picked chip clears all chips and returns focus to the field for more
                    // typing.
                    chip.onClick(() -> { pick.accept(u); box.removeAll(); box.revalidate(); box.repaint(); f.requestFocusInWindow(); });
                    box.add(chip);
                }
                box.revalidate(); box.repaint();
                Container w = SwingUtilities.getWindowAncestor(box);
                // The enclosing window is repacked so it grows or shrinks with the chips.
                if (w instanceof Window win) win.pack();
            }, e -> {});
        });
        f.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { look.run(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { look.run(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
    }

    private void membersDialog() {
        // Captured so every action in the dialog targets this group even if another chat is opened
        // meanwhile.
        int gid = groupId;
        Ui.async(cloud.siteRaw("group_get", Map.of("group_id", Integer.toString(gid))), d -> {
            if (!Ui.b(d, "success")) { Ui.toast(Ui.s(d, "error", "Couldn't load the group")); return; }
            String myRole = Ui.s(d, "my_role");
            // Owners count as admins too; owner stays a separate flag for role changes.
            boolean admin = "owner".equals(myRole) || "admin".equals(myRole);
            boolean owner = "owner".equals(myRole);
            JsonObject g = Ui.o(d.get("group"));
            JPanel p = col();
            Field name = field(""), emoji = field("");
            // Only owners and admins see the rename row; its Save also reloads the sidebar and the
            // messages.
            if (admin) {
                name.setText(Ui.s(g, "name")); emoji.setText(Ui.s(g, "emoji", "👥"));
                JPanel r = new JPanel(new BorderLayout(px(6), 0));
                r.setOpaque(false);
                emoji.setPreferredSize(new Dimension(px(70), px(38)));
                r.add(emoji, BorderLayout.WEST); r.add(name, BorderLayout.CENTER);
                r.add(button("Save", Style.CB, () -> Ui.async(cloud.sitePost("group_rename",
                        Map.of("group_id", Integer.toString(gid), "name", name.getText(), "emoji", emoji.getText())),
                        x -> { Ui.toast("Renamed", true); loadGroups(); loadMessages(); }, Ui::toast)), BorderLayout.EAST);
                p.add(labelled("Name", r));
            }
            JPanel list = col();
            // A one-element holder lets the row buttons redraw the list from the member list each
            // server reply returns.
            java.util.function.Consumer<JsonArray>[] draw = new java.util.function.Consumer[1];
            draw[0] = ms -> {
                list.removeAll();
                for (JsonElement x : ms) {
                    JsonObject m = Ui.o(x);
                    long uid = Ui.n(m, "user_id");
                    String role = Ui.s(m, "role");
                    JPanel row = new JPanel(new BorderLayout(px(8), 0));
                    row.setOpaque(false);
                    row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.LINE),
                            new EmptyBorder(px(6), 0, px(6), 0)));
                    row.add(row(8,
                            new Avatar(28, Ui.s(m, "username")).load(cloud, PIC + uid),
                            text(Ui.s(m, "username") + (uid == me() ? " (you)" : ""), Font.BOLD, 14, Color.WHITE),
                            text(role.toUpperCase(), Font.PLAIN, 10, DIM)), BorderLayout.WEST);
                    JPanel acts = row(6);
                    // Only the owner can toggle admin, and never on the owner row.
                    if (owner && !"owner".equals(role)) {
                        acts.add(small("admin".equals(role) ? "Remove admin" : "Make admin", Style.CB, () ->
                                Ui.async(cloud.sitePost("group_role", Map.of("group_id", Integer.toString(gid), "user_id", Long.toString(uid),
                                        "role", "admin".equals(role) ? "member" : "admin")),
                                        r -> draw[0].accept(Ui.a(r, "members")), Ui::toast)));
                    }
                    // Nobody removes the owner or themself; the owner removes anyone else, and an
                    // admin removes only plain members, so an admin sees no Remove on another
                    // admin.
                    if (!"owner".equals(role) && uid != me() && (owner || (admin && "member".equals(role)))) {
                        acts.add(small("Remove", Style.DANGER, () ->
                                Ui.async(cloud.sitePost("group_remove", Map.of("group_id", Integer.toString(gid), "user_id", Long.toString(uid))),
                                        r -> { draw[0].accept(Ui.a(r, "members")); loadMessages(); }, Ui::toast)));
                    }
                    row.add(acts, BorderLayout.EAST);
                    list.add(full(row));
                }
                list.revalidate(); list.repaint();
            };
            // Draws the list once from the first reply; later redraws come from role, remove and
            // add replies.
            draw[0].accept(Ui.a(d, "members"));
            p.add(full(text(Ui.a(d, "members").size() + " members", Font.PLAIN, 12, DIM)));
            p.add(vgap(6));
            JScrollPane ls = scroll(list, null);
            // 44 px per member plus 10, capped at 300: 3 members give 142 and 10 members give 300.
            ls.setPreferredSize(new Dimension(px(420), px(Math.min(300, 44 * Ui.a(d, "members").size() + 10))));
            ls.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(ls);
            if (admin) {
                p.add(vgap(10));
                Field add = field("Username");
                JPanel ar = new JPanel(new BorderLayout(px(6), 0));
                ar.setOpaque(false);
                ar.add(add, BorderLayout.CENTER);
                ar.add(button("Add", Style.PRIMARY, () -> Ui.async(cloud.sitePost("group_add",
                        Map.of("group_id", Integer.toString(gid), "username", add.getText().trim())),
                        r -> { add.setText(""); draw[0].accept(Ui.a(r, "members")); loadMessages(); loadGroups(); }, Ui::toast)), BorderLayout.EAST);
                p.add(labelled("Add someone", ar));
                JPanel sugg = flow(6);
                p.add(full(sugg));
                // Here a picked suggestion replaces the whole field, since only one username is
                // added at a time.
                suggestUsers(add, sugg, add::setText);
            }
            // Shown with no confirm button; every change is made by the buttons inside.
            Kit.modal(root, Ui.s(g, "emoji", "👥") + " " + Ui.s(g, "name"), p, null, false, null);
        }, Ui::toast);
    }

    private void leaveGroup() {
        // Falls back to "this group" when the group was not in the cached list.
        String name = groupInfo == null ? "this group" : Ui.s(groupInfo, "name");
        if (!Kit.confirm(root, "Leave", "Leave " + name + "?", "Leave", true)) return;
        // On success the chat closes, polling stops and the group list is fetched again.
        Ui.async(cloud.sitePost("group_leave", Map.of("group_id", Integer.toString(groupId))), x -> {
            groupId = 0; msgTimer.stop(); cards.show(area, "welcome"); loadGroups();
        }, Ui::toast);
    }

    /** a bubble row that hugs its content near the edge - WEST/EAST without a fixed-width wrapper */
    static final class BubbleRow extends JPanel {
        /**
         * Lays out its only child at the left edge, or at the right edge when own, with a width of
         * at most 70% of the row.
         */
        private final JComponent bubble;
        private final boolean own;

        BubbleRow(JComponent bubble, boolean own) {
            this.bubble = bubble;
            this.own = own;
            setOpaque(false);
            setLayout(new LayoutManager() {
                public void addLayoutComponent(String n, Component c) {}
                public void removeLayoutComponent(Component c) {}

                // Reports a nominal width of 10 so the parent sets the width; the height comes
                // from size() at the current width.
                public Dimension preferredLayoutSize(Container p) {
                    return new Dimension(10, size(p.getWidth()).height);
                }

                public Dimension minimumLayoutSize(Container p) {
                    return preferredLayoutSize(p);
                }

                public void layoutContainer(Container p) {
                    Dimension d = size(p.getWidth());
                    // Own bubbles are pushed right by the leftover width; others stay at x = 0.
                    bubble.setBounds(own ? p.getWidth() - d.width : 0, 0, d.width, d.height);
                }
            });
            add(bubble);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        /**
         * Width for the bubble: the given width, else the parent's width minus 40, else 500 as a
         * guess before layout.
         */
        private Dimension size(int width) {
            int avail = width > 0 ? width
                    : (getParent() != null && getParent().getWidth() > 0
                    ? getParent().getWidth() - px(40) : px(500));
            // At most 70% of the space, but never under 160 px: 800 px available gives 560 and
            // wraps text at 530.
            int max = Math.max(px(160), (int) (avail * 0.7));
            setWrap(bubble, max - px(30));   // wrap to the whole bubble width, not a child's
            // The preferred size is read after setWrap, so the height reflects the wrapped text.
            Dimension d = bubble.getPreferredSize();
            return new Dimension(Math.min(d.width, max), d.height);
        }

        /**
         * Walks the whole subtree, so text nested inside a card or bubble wraps at the same width.
         */
        private static void setWrap(Component c, int w) {
            if (c instanceof Text t) t.wrapAt = w;
            // A tall height with width w lets the rich text's preferred height follow that width.
            if (c instanceof Rich.Text rt) rt.setSize(new Dimension(w, Short.MAX_VALUE));
            if (c instanceof Container) for (Component x : ((Container) c).getComponents()) setWrap(x, w);
        }

        /**
         * Full width but only the preferred height, so the message column does not stretch the row
         * vertically.
         */
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        /**
         * Measures against the parent's inner width: the parent's left and right insets, such as
         * the message column's 20 px border, are taken off first.
         */
        @Override public Dimension getPreferredSize() {
            return new Dimension(10, size(getParent() != null
                    ? getParent().getWidth() - (getParent() instanceof JComponent jc
                    ? jc.getInsets().left + jc.getInsets().right : 0) : 0).height);
        }
    }
}
