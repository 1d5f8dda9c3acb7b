package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.desktop.DesktopLauncher;

import com.badlogic.gdx.backends.lwjgl.LwjglAWTCanvas;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** Launcher pages: the embedded CloudLife³ game and Cloud Chat messages. */
final class Pages {
    private Pages() {
    }

    static JPanel page() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Ui.BG);
        p.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
        return p;
    }

    /** Pin a header widget to the left edge of a BoxLayout page column. */
    static javax.swing.JComponent left(javax.swing.JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    static Map<String, String> q(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---------------- CloudLife³ (the real game, embedded) ----------------

    /**
     * The Mycraft engine running as a LwjglAWTCanvas inside the launcher page.
     * The engine starts lazily the first time the page is shown.
     */
    static final class CloudLife implements LauncherFrame.Page {
        private final LauncherFrame f;
        private final JPanel root = new JPanel(new BorderLayout());
        private LwjglAWTCanvas canvas;
        private Mycraft game;
        private int pendingWorld;
        private boolean ready; // canvas revealed once the engine signals it is ready
        private JPanel loading;

        CloudLife(LauncherFrame f) {
            this.f = f;
            root.setBackground(Color.BLACK);
            JLabel l = Ui.dim("Starting CloudLife³...");
            l.setHorizontalAlignment(SwingConstants.CENTER);
            root.add(l);
        }

        @Override
        public javax.swing.JComponent view() {
            return root;
        }

        @Override
        public boolean poppable() {
            // The engine owns the GL context, so this page can't be popped out.
            return false;
        }

        @Override
        public void shown() {
            if (canvas == null) start();
            else setRunning(true);
            // Give the embedded canvas focus so it receives input.
            javax.swing.SwingUtilities.invokeLater(() -> {
                if (canvas == null) return;
                canvas.getCanvas().requestFocusInWindow();
            });
        }

        @Override
        public void hidden() {
            // Pause the render loop but keep the GL context for instant return.
            setRunning(false);
        }

        private void start() {
            try {
                // Hand the session cookie, server, pending world and the launcher's chat and
                // fullscreen to the engine.
                Mycraft.launchSessionId = f.cloud.cookieSpec();
                Mycraft.launchServerUrl = f.cloud.base();
                Mycraft.launchWorldId = pendingWorld;
                Mycraft.openChatHook = () -> javax.swing.SwingUtilities.invokeLater(() -> f.show("chat"));
                Mycraft.fullscreenHook = on -> javax.swing.SwingUtilities.invokeLater(() -> f.setFullscreen(on));
                pendingWorld = 0;
                // A loading card covers the canvas until the engine signals it is
                // ready (readyHook); the canvas is added now so it can initialize.
                game = new Mycraft();
                JPanel card = new Ui.Card();
                card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
                JPanel head = Ui.row(new Ui.Spinner(28), Ui.h2("Starting CloudLife³"));
                head.setAlignmentX(Component.LEFT_ALIGNMENT);
                card.add(head);
                card.add(Ui.gap(6));
                card.add(Ui.dim("Loading the world engine and your start screen..."));
                JPanel holder = new JPanel(new GridBagLayout());
                holder.setBackground(Ui.BG);
                holder.add(card);
                Mycraft.readyHook = () -> javax.swing.SwingUtilities.invokeLater(this::reveal);
                canvas = new LwjglAWTCanvas(game, DesktopLauncher.config(false));
                Canvas c = canvas.getCanvas();
                c.setFocusable(true);
                c.addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override
                    public void mousePressed(java.awt.event.MouseEvent e) {
                        c.requestFocusInWindow();
                    }
                });
                AwtPointerLock.install(c);
                loading = holder;
                root.removeAll();
                root.setLayout(new java.awt.LayoutManager() {
                    @Override public void addLayoutComponent(String n, Component cmp) {}
                    @Override public void removeLayoutComponent(Component cmp) {}
                    @Override public java.awt.Dimension preferredLayoutSize(Container p) { return new java.awt.Dimension(10, 10); }
                    @Override public java.awt.Dimension minimumLayoutSize(Container p) { return new java.awt.Dimension(1, 1); }
                    @Override public void layoutContainer(Container p) {
                        if (ready) {
                            c.setBounds(0, 0, p.getWidth(), p.getHeight());
                        } else {
                            c.setBounds(0, 0, 1, 1);
                            holder.setBounds(0, 0, p.getWidth(), p.getHeight());
                        }
                    }
                });
                root.add(c);
                root.add(holder);
                root.revalidate();
                root.repaint();
                // Safety net: reveal anyway if the engine never signals.
                javax.swing.Timer giveUp = new javax.swing.Timer(20000, e -> reveal());
                giveUp.setRepeats(false);
                giveUp.start();
            } catch (Throwable t) {
                t.printStackTrace();
                root.removeAll();
                JPanel card = new Ui.Card();
                card.setLayout(new BorderLayout(0, 10));
                card.add(Ui.text("<html><b>CloudLife³ couldn't start inside the launcher.</b><br>"
                        + Ui.esc(String.valueOf(t.getMessage())) + "</html>"), BorderLayout.CENTER);
                card.add(Ui.row(Ui.primary("Open in its own window", this::separateWindow),
                        Ui.button("Play in browser", () -> f.browse("?page=cloudlife"))), BorderLayout.SOUTH);
                JPanel holder = new JPanel(new GridBagLayout());
                holder.setBackground(Ui.BG);
                holder.add(card);
                root.add(holder);
                root.revalidate();
            }
        }

        private void reveal() {
            if (ready || canvas == null) return;
            ready = true;
            if (loading != null) root.remove(loading);
            loading = null;
            root.revalidate();
            root.repaint();
            canvas.getCanvas().requestFocusInWindow();
        }

        private void setRunning(boolean on) {
            if (canvas == null) return;
            try {
                canvas.getGraphics().setContinuousRendering(on);
                canvas.getGraphics().requestRendering();
            } catch (Throwable ignored) {
            }
        }

        /** Show this page, then travel straight into the given world. */
        void play(int world) {
            if (canvas == null) {
                pendingWorld = world;
                f.show("cloudlife");
                return;
            }
            f.show("cloudlife");
            if (world > 0 && game != null) game.requestTravel(world);
        }

        private void separateWindow() {
            try {
                GameProcess.launch(f.cloud, 0, null);
            } catch (Exception e) {
                Ui.toast("Couldn't start CloudLife: " + e.getMessage());
            }
        }

        void stop() {
            if (canvas != null) {
                try {
                    canvas.stop();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // ---------------- Messages ----------------

    /**
     * Chat bubble capped at 66% of the scroller's width (at least 160): the text
     * wraps to that width and its preferred height grows.
     */
    static final class Bubble extends JPanel {
        private final Rich.Text text;
        private final JScrollPane scroller;

        Bubble(Rich.Text text, JScrollPane scroller) {
            super(new BorderLayout());
            setOpaque(false);
            this.text = text;
            this.scroller = scroller;
            add(text);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        @Override
        public java.awt.Dimension getPreferredSize() {
            int max = Math.max(160, (int) (scroller.getViewport().getWidth() * 0.66));
            text.setSize(new java.awt.Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
            java.awt.Dimension nat = text.getUI().getPreferredSize(text);
            if (nat.width <= max) return nat;
            text.setSize(new java.awt.Dimension(max, Short.MAX_VALUE));
            java.awt.Dimension d = text.getUI().getPreferredSize(text);
            return new java.awt.Dimension(max, d.height);
        }

        @Override
        public java.awt.Dimension getMaximumSize() {
            return getPreferredSize(); // don't stretch wider than the bubble wants
        }
    }

    /**
     * Cloud Chat: conversations on the left, thread on the right, refreshed by a
     * 5-second poll of msg_get_messages with last_id.
     */
    static final class Messages implements LauncherFrame.Page {
        private final LauncherFrame f;
        private final JPanel root = page();
        private final JPanel list = Ui.column();
        private final JPanel thread = Ui.column();
        private final JScrollPane threadScroll;
        private final JLabel withLabel = Ui.h2("Messages");
        private final JTextField compose = new JTextField();
        private long withId; // user id of the open chat
        private String withName = "";
        private long lastId;
        private final javax.swing.Timer poll;
        private long loadedAt;

        Messages(LauncherFrame f) {
            this.f = f;
            JPanel leftP = new JPanel(new BorderLayout(0, 8));
            leftP.setOpaque(false);
            leftP.add(Ui.row(Ui.h2("Cloud Chat"), Ui.button("New chat", this::newChat)), BorderLayout.NORTH);
            leftP.add(Ui.scroll(list), BorderLayout.CENTER);

            JPanel rightP = new JPanel(new BorderLayout(0, 8));
            rightP.setOpaque(false);
            rightP.add(withLabel, BorderLayout.NORTH);
            threadScroll = Ui.scroll(thread);
            rightP.add(threadScroll, BorderLayout.CENTER);
            JPanel send = new JPanel(new BorderLayout(8, 0));
            send.setOpaque(false);
            send.add(compose, BorderLayout.CENTER);
            send.add(Ui.primary("Send", this::send), BorderLayout.EAST);
            compose.addActionListener(e -> send());
            rightP.add(send, BorderLayout.SOUTH);

            JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftP, rightP);
            sp.setDividerLocation(Ui.px(280));
            sp.setBorder(null);
            sp.setOpaque(false);
            root.add(sp);

            poll = new javax.swing.Timer(5000, e -> {
                if (withId > 0) fetch(false);
            });
        }

        @Override
        public javax.swing.JComponent view() {
            return root;
        }

        @Override
        public void shown() {
            if (System.currentTimeMillis() - loadedAt > 20_000) loadList();
            else if (withId > 0) fetch(false);
            poll.start();
        }

        @Override
        public void preload() {
            loadList();
        }

        @Override
        public void hidden() {
            poll.stop();
        }

        void open(long id, String name) {
            withId = id;
            withName = name;
            lastId = 0;
            thread.removeAll();
            withLabel.setText(name);
            Ui.loadingInto(thread, "Loading messages...");
            fetch(true);
        }

        private void loadList() {
            Ui.loadingInto(list, "Loading conversations...");
            Ui.async(f.cloud.site("msg_get_conversations", null), d -> {
                loadedAt = System.currentTimeMillis();
                list.removeAll();
                JsonArray c = Ui.a(d, "conversations");
                if (c.size() == 0) {
                    list.add(Ui.empty("No conversations yet."));
                } else {
                    if (withId == 0) {
                        JsonObject first = Ui.o(c.get(0));
                        open(Ui.n(first, "user_id"), Ui.s(first, "username"));
                    }
                    for (var e : c) {
                        JsonObject o = Ui.o(e);
                        long id = Ui.n(o, "user_id");
                        long unread = Ui.n(o, "unread_count");
                        String last = Ui.s(o, "last_text_message", Ui.s(o, "last_message"));
                        JPanel row = new Ui.Card(id == withId ? Ui.PANEL2 : Ui.PANEL);
                        row.setLayout(new BorderLayout());
                        // Cards fill the column's width.
                        row.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Short.MAX_VALUE));
                        JPanel lines = Ui.column();
                        Rich.Text nameT = Rich.bold(Ui.s(o, "username")).max(40).passive();
                        Rich.Text lastT = Rich.dim(last).max(48).passive();
                        nameT.setAlignmentX(Component.LEFT_ALIGNMENT);
                        lastT.setAlignmentX(Component.LEFT_ALIGNMENT);
                        lines.add(nameT);
                        lines.add(lastT);
                        row.add(lines, BorderLayout.CENTER);
                        if (unread > 0) row.add(Ui.badge(Long.toString(unread), Ui.ACCENT), BorderLayout.EAST);
                        Ui.clickable(row, () -> {
                            open(id, Ui.s(o, "username"));
                            loadList(); // re-draw with the new active row + cleared unread
                        });
                        list.add(row);
                        list.add(Ui.gap(4));
                    }
                }
                list.revalidate();
                list.repaint();
            }, e -> {
                list.removeAll();
                list.add(Ui.empty(e));
                list.revalidate();
            });
        }

        private void fetch(boolean scroll) {
            long id = withId;
            Ui.async(f.cloud.site("msg_get_messages",
                    q("user_id", Long.toString(id), "last_id", Long.toString(lastId))), d -> {
                if (id != withId) return; // user switched conversations mid-flight
                Ui.clearLoading(thread); // first reply swaps "Loading..." for content
                JsonArray m = Ui.a(d, "messages");
                for (var e : m) {
                    JsonObject o = Ui.o(e);
                    long mid = Ui.n(o, "id");
                    if (mid <= lastId) continue;
                    lastId = mid;
                    boolean mine = Ui.n(o, "sender_id") != id; // 1-1 thread: not from them = mine
                    String text = Ui.s(o, "message");
                    if (text.isEmpty()) text = Ui.s(o, "file_name").isEmpty()
                            ? "[" + Ui.s(o, "message_type", "message") + "]" : "[file] " + Ui.s(o, "file_name");
                    if (text.startsWith("cb:phone:")) text = "Shared Cloud Number " + text.substring(9);
                    // Own messages align right, theirs left.
                    JPanel line = new JPanel(new FlowLayout(mine ? FlowLayout.RIGHT : FlowLayout.LEFT, 0, 2));
                    line.setOpaque(false);
                    JPanel bubble = new Ui.Card(mine ? new Color(0x3730A3) : Ui.PANEL2);
                    bubble.setLayout(new BorderLayout());
                    bubble.setBorder(BorderFactory.createEmptyBorder(7, 12, 7, 12));
                    JPanel inner = Ui.column();
                    // Images: file_data holds base64 bytes — decode, downscale, show
                    // inline above the caption.
                    String fileData = Ui.s(o, "file_data");
                    if ("image".equals(Ui.s(o, "message_type")) && !fileData.isEmpty()) {
                        try {
                            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(
                                    new java.io.ByteArrayInputStream(
                                            java.util.Base64.getDecoder().decode(fileData)));
                            if (img != null) {
                                int w = Math.min(280, img.getWidth());
                                int h = img.getHeight() * w / Math.max(1, img.getWidth());
                                JLabel pic = new JLabel(new javax.swing.ImageIcon(
                                        img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH)));
                                pic.setAlignmentX(Component.LEFT_ALIGNMENT);
                                inner.add(pic);
                                if (text.startsWith("[")) text = ""; // "[image]" label → photo only
                            }
                        } catch (Exception ignore) {
                            // undecodable image → falls back to the bracketed type label
                        }
                    }
                    if (!text.isEmpty()) {
                        Rich.Text body = Rich.text(text).onLink(f::openLink);
                        body.setAlignmentX(Component.LEFT_ALIGNMENT);
                        // Bubble reports the width-capped preferred size.
                        inner.add(new Bubble(body, threadScroll));
                    }
                    Rich.Text when = new Rich.Text(Ui.s(o, "created_at"),
                            Ui.font(Font.PLAIN, 10.5f), Ui.DIM);
                    when.setAlignmentX(Component.LEFT_ALIGNMENT);
                    inner.add(when);
                    bubble.add(inner);
                    line.add(bubble);
                    line.setAlignmentX(Component.LEFT_ALIGNMENT);
                    line.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, Short.MAX_VALUE));
                    thread.add(line);
                }
                if (m.size() > 0 || scroll) {
                    thread.revalidate();
                    thread.repaint();
                    javax.swing.SwingUtilities.invokeLater(() -> threadScroll.getVerticalScrollBar()
                            .setValue(threadScroll.getVerticalScrollBar().getMaximum()));
                }
                if (m.size() == 0 && thread.getComponentCount() == 0) {
                    thread.add(Ui.empty("Say hi to " + withName));
                    thread.revalidate();
                }
            }, e -> Ui.toast(e));
        }

        private void send() {
            String t = compose.getText().trim();
            if (t.isEmpty() || withId == 0) return;
            compose.setText("");
            if (thread.getComponentCount() == 1 && thread.getComponent(0) instanceof JLabel)
                thread.removeAll();
            Ui.async(f.cloud.sitePost("msg_send_message",
                    q("receiver_id", Long.toString(withId), "message", t)), o -> fetch(true),
                    err -> {
                        Ui.toast(err);
                        compose.setText(t);
                    });
        }

        private void newChat() {
            String who = Ui.prompt("New chat", "Username", "");
            if (who == null || who.trim().isEmpty()) return;
            Ui.async(f.cloud.cb("book_search", q("q", who.trim())), d -> {
                JsonArray r = Ui.a(d, "results");
                if (r.size() == 0) {
                    Ui.toast("Nobody found for " + who);
                    return;
                }
                JsonObject p = Ui.o(r.get(0));
                if (!Ui.b(p, "can_message")) {
                    Ui.toast(Ui.s(p, "username") + " isn't accepting messages from you");
                    return;
                }
                open(Ui.n(p, "id"), Ui.s(p, "username"));
            });
        }
    }
}
