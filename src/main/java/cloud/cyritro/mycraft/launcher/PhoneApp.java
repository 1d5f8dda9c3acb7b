/*
 * Drives a phone-style panel over a remote service: the constructor builds a fixed header and tab
 * bar, and each tab rebuilds the shared content panel from a fresh server request. `boot` loads
 * the `phone_home` summary into `home`, and most tabs read rates and owned numbers from it, so
 * nothing beyond the tab highlight is drawn until it arrives. `dialed` holds up to seven digits
 * and is shared by the round keys, the backspace button, the physical keyboard listener and
 * `?dial=` deep links. Call actions post `phone_dial` and then hand the reply to `CallService`,
 * which is attached on first show and detached on dispose.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Cloud Phone: a dialler with a physical-phone keypad, recents, contacts, numbers and
 * the market all in one place, plus live calls through {@link CallService}. The keypad is both
 * a panel of round buttons and live input (digits/keypad/letters, backspace, enter to call).
 */
public final class PhoneApp implements CloudApp {

    /** The classic phone keypad: digit, then its letters. */
    private static final String[][] KEYS = {
        {"1", ""}, {"2", "ABC"}, {"3", "DEF"},
        {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
        {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"},
        {"*", ""}, {"0", "+"}, {"#", ""},
    };

    /**
     * Maps a tier name from the server to a two-element array: a badge colour at index 0 and a
     * label at index 1. `numCard` and `buyCustom` cast the entries back and fall back to the
     * "standard" entry for unknown or missing tiers.
     */
    private static final Map<String, Object[]> TIER = new LinkedHashMap<>();
    static {
        TIER.put("legendary", new Object[]{new Color(0xF59E0B), "\uD83D\uDC51 Legendary"});
        TIER.put("epic", new Object[]{new Color(0xA855F7), "\uD83D\uDC8E Epic"});
        TIER.put("rare", new Object[]{new Color(0x3B82F6), "\u2728 Rare"});
        TIER.put("uncommon", new Object[]{new Color(0x22C55E), "\u2B50 Uncommon"});
        TIER.put("standard", new Object[]{new Color(0x64748B), "Standard"});
    }

    private final Cloud cloud;
    private final Consumer<String> openWeb;
    /**
     * Outer component returned by `view()`; it also receives keyboard focus for the keypad
     * listener and serves as the parent for modals and prompts.
     */
    private final JPanel root = new JPanel(new BorderLayout());
    /**
     * Content area below the tab bar; `set` and the error path of `boot` swap its children when a
     * tab renders.
     */
    private final JPanel panel = Kit.col();
    private final Kit.Text myNum = Kit.text("", 0, 13f, new Color(0xA5B4FC));
    private final Kit.Text balance = Kit.text("\u2026", 1, 13f, Color.WHITE);
    /**
     * Tab buttons keyed by tab id in insertion order; `go` walks it to highlight exactly the
     * button whose key matches, and `open` checks membership before honouring `?tab=`.
     */
    private final Map<String, Kit.Box> tabs = new LinkedHashMap<>();
    /**
     * Last `phone_home` reply; null until the first successful `boot`, and while null `go` and the
     * keyboard listener do nothing beyond recording the tab.
     */
    private JsonObject home;
    private String dialed = ""; // digits typed so far
    /**
     * Id of the tab the user is on; asynchronous callbacks compare against it so a late reply does
     * not overwrite a tab the user has already left.
     */
    private String tab = "keypad";
    /**
     * Tracks whether this app currently holds a `CallService` attachment, so repeated `shown()`
     * calls attach only once and `dispose()` detaches only if attached.
     */
    private boolean attached;

    /**
     * Builds the static chrome once: title and own-number line on the left, a clickable balance
     * chip on the right that opens the web page for the balance, then the tab bar and the content
     * panel, all inside a scroll pane.
     */
    public PhoneApp(Cloud cloud, Consumer<String> openWeb) {
        this.cloud = cloud;
        this.openWeb = openWeb;
        root.setOpaque(true);
        root.setBackground(Kit.APP_BG);

        JPanel page = Kit.col();
        page.setBorder(new EmptyBorder(Kit.px(22), Kit.px(22), Kit.px(22), Kit.px(22)));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        JPanel t = Kit.col();
        t.add(Kit.full(Kit.text("\uD83D\uDCDE Cloud Phone", 1, 26f, Color.WHITE)));
        t.add(Kit.full(myNum));
        head.add(t, BorderLayout.CENTER);
        Kit.Box chip = new Kit.Box(null, 999).border(new Color(160, 140, 255, 128));
        chip.paint = new GradientPaint(0, 0, new Color(102, 126, 234, 72), 120, 30, new Color(168, 85, 247, 72));
        chip.pad(6, 12, 6, 12);
        chip.add(Kit.row(6, Kit.text("\uD83D\uDCA0", 0, 13f, Color.WHITE), balance, Kit.text("CB", 0, 11f, Kit.DIM)));
        chip.onClick(() -> openWeb.accept("?page=cloudbits"));
        JPanel cw = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        cw.setOpaque(false);
        cw.add(chip);
        head.add(cw, BorderLayout.EAST);
        page.add(Kit.full(head));
        page.add(Kit.vgap(12));

        // Each row is {tab id, label}; the id is what `go` switches on and what `?tab=` deep links
        // must match.
        JPanel bar = Kit.flow(6);
        String[][] T = {{"keypad", "\u2328\uFE0F Keypad"}, {"recents", "\uD83D\uDD58 Recents"},
            {"contacts", "\uD83D\uDC65 Contacts"}, {"mine", "\uD83D\uDCC7 My numbers"},
            {"get", "\u2728 Get a number"}, {"market", "\uD83C\uDFEC Number market"}};
        // `x` is captured per iteration, so each button's click calls `go` with its own id.
        for (String[] x : T) {
            Kit.Box b = tabButton(x[1]);
            b.onClick(() -> go(x[0]));
            tabs.put(x[0], b);
            bar.add(b);
        }
        // A one-pixel bottom rule under the tab bar plus bottom padding, combined into one
        // compound border.
        bar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.CB_LINE),
            new EmptyBorder(0, 0, Kit.px(10), 0)));
        page.add(Kit.full(bar));
        page.add(Kit.vgap(16));
        page.add(panel);

        root.add(Kit.scroll(page, null), BorderLayout.CENTER);

        // physical keyboard while the keypad shows
        root.setFocusable(true);
        root.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // Keys are ignored unless the keypad tab is active and `home` has loaded, because
                // `keypad()` reads rates from `home`.
                if (!"keypad".equals(tab) || home == null) {
                    return;
                }
                // Backspace drops the last digit and redraws; on an empty number it does nothing.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    if (!dialed.isEmpty()) {
                        dialed = dialed.substring(0, dialed.length() - 1);
                        keypad();
                    }
                    return;
                }
                // Enter places a voice call only with a full seven-digit number; shorter input is
                // ignored.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (dialed.length() == 7) {
                        call(dialed, false);
                    }
                    return;
                }
                // The typed character goes through `toDigits`, so a letter such as 'c' adds the
                // digit of its key, while punctuation yields an empty string and is skipped; input
                // stops growing at seven digits.
                String d = toDigits(String.valueOf(e.getKeyChar())); // letters map too
                if (!d.isEmpty() && dialed.length() < 7) {
                    dialed += d;
                    keypad();
                }
            }
        });
    }

    /**
     * Builds a tab button as an outer box wrapping a padded inner box that holds the label. The
     * outer box is what callers see, but both selection styling and clicks are forwarded to the
     * inner one.
     */
    static Kit.Box tabButton(String label) {
        Kit.Box b = new Kit.Box(null, 9).hover(new Color(255, 255, 255, 13)).selected(null, Kit.CB_LINE2);
        b.pad(8, 14, 8, 14);
        Kit.Text t = Kit.text(label, 1, 13f, new Color(238, 240, 255, 158));
        b.add(t);
        // `setSelected` is overridden to apply the gradient fill and white label when selected,
        // and clear the fill and dim the label otherwise; `onClick` registers on the inner box and
        // returns the outer one for chaining.
        return new Kit.Box(null, 9) {
            { setLayout(new BorderLayout()); add(b); }
            @Override public void setSelected(boolean s) {
                super.setSelected(s);
                b.setSelected(s);
                b.gradient = false;
                b.paint = s ? new GradientPaint(0, 0, new Color(102, 126, 234, 89), 120, 30, new Color(118, 75, 162, 89)) : null;
                t.setColor(s ? Color.WHITE : new Color(238, 240, 255, 158));
                b.repaint();
            }
            @Override public Kit.Box onClick(Runnable r) { b.onClick(r); return this; }
        };
    }

    @Override
    public JComponent view() {
        return root;
    }

    @Override
    public void shown() {
        // The first show loads everything; later shows only refresh the balance, keeping the
        // current tab and data.
        if (home == null) {
            boot(null);
        } else {
            balance();
        }
        // Attaches to `CallService` once; the flag keeps repeated shows from attaching again until
        // `dispose` clears it.
        if (!attached) {
            CallService.get(cloud).attach();
            attached = true;
        }
        // Focus is requested later on the event queue so the root can take keystrokes once it is
        // laid out and visible.
        SwingUtilities.invokeLater(root::requestFocusInWindow);
    }

    @Override
    public void dispose() {
        // Undoes the attachment from `shown()` only if one is held, so a dispose without a prior
        // show, or a second dispose, makes no call.
        if (attached) {
            CallService.get(cloud).detach();
            attached = false;
        }
    }

    @Override
    public void reload() {
        // Reloads from the server but passes the current tab, so the user stays where they were
        // instead of falling back to the default tab.
        boot(tab);
    }

    /** Deep links: ?dial=NUMBER switches to the keypad with the number queued. */
    @Override
    public void open(String path) {
        if (path == null) {
            return;
        }
        // Takes the value after `dial=` up to the next '&', URL-decodes it and converts it with
        // `toDigits`. For example `?dial=CLOUD99` becomes `2568399` and opens the keypad with it
        // queued.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]dial=([^&]+)").matcher(path);
        if (m.find()) {
            dialed = toDigits(java.net.URLDecoder.decode(m.group(1), java.nio.charset.StandardCharsets.UTF_8));
            go("keypad");
        }
        // A `tab=` parameter of lowercase letters is applied only if it names a known tab; it runs
        // after the dial handling, so `?dial=...&tab=recents` ends on recents while keeping the
        // digits.
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("[?&]tab=([a-z]+)").matcher(path);
        if (t.find() && tabs.containsKey(t.group(1))) {
            go(t.group(1));
        }
    }

    private void balance() {
        // Fetches the balance and formats it into the header chip; failures are swallowed, leaving
        // the previous text (initially an ellipsis).
        Ui.async(cloud.cb("balance"), o -> balance.setText(Ui.fmt(Ui.n(o, "balance"))), e -> {});
    }

    /**
     * Refreshes the balance and `home`, updates the own-number line and opens `want`; a null
     * `want` picks keypad if the user owns any number, otherwise the get-a-number tab. On failure
     * the content panel shows the error instead.
     */
    private void boot(String want) {
        balance();
        Ui.async(cloud.cb("phone_home"), d -> {
            home = d;
            JsonObject prim = null;
            // Scans every owned number and keeps the last one flagged primary; if none is flagged,
            // the header says the user has no number yet, even when the list is not empty.
            for (JsonElement e : Ui.a(d, "numbers")) {
                if (Ui.b(Ui.o(e), "primary")) {
                    prim = Ui.o(e);
                }
            }
            myNum.setText(prim != null ? "My number: " + Ui.s(prim, "display") : "You have no number yet");
            go(want != null ? want : (Ui.a(d, "numbers").size() > 0 ? "keypad" : "get"));
        }, err -> {
            panel.removeAll();
            panel.add(Kit.empty("\uD83D\uDCDE", err));
            panel.revalidate();
        });
    }

    /**
     * Records the tab and highlights its button before anything else, so the selection shows even
     * while `home` is still loading; any unknown id falls through to the keypad.
     */
    private void go(String t) {
        tab = t;
        tabs.forEach((k, b) -> b.setSelected(k.equals(t)));
        if (home == null) {
            return;
        }
        switch (t) {
            case "recents": recents(); break;
            case "contacts": contacts(); break;
            case "mine": mine(); break;
            case "get": getNumber(); break;
            case "market": market(); break;
            default: keypad(); break;
        }
        SwingUtilities.invokeLater(root::requestFocusInWindow);
    }

    /**
     * Replaces the content panel's children with the given components, left-aligned for the
     * vertical layout; revalidate and repaint are needed because Swing does not re-layout after
     * `removeAll`/`add` on its own.
     */
    private void set(JComponent... cs) {
        panel.removeAll();
        for (JComponent c : cs) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(c);
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Strips every non-digit, keeps at most seven, and inserts a hyphen after the third digit when
     * more than three remain: "555 0123x" gives "555-0123", "5550" gives "555-0" and "55" stays
     * "55"; null gives "".
     */
    static String pretty(String d) {
        d = d == null ? "" : d.replaceAll("\\D", "");
        if (d.length() > 7) {
            d = d.substring(0, 7);
        }
        return d.length() > 3 ? d.substring(0, 3) + "-" + d.substring(3) : d;
    }

    /** Word-to-digit mapping: letters dial what their keys say. */
    static String toDigits(String s) {
        StringBuilder b = new StringBuilder();
        // Input is lowercased, so upper and lower case map alike. Digits pass through, letters a–z
        // index a 26-character digit string by their offset from 'a', and anything else is
        // dropped; the groups agree with the letters on `KEYS`. "CLOUD99" traces to c→2, l→5, o→6,
        // u→8, d→3, then 9, 9, giving "2568399".
        for (char c : (s == null ? "" : s).toLowerCase().toCharArray()) {
            if (Character.isDigit(c)) {
                b.append(c);
            } else if (c >= 'a' && c <= 'z') {
                b.append("22233344455566677778889999".charAt(c - 'a'));
            }
            // Stops after seven digits, matching the dial length used everywhere else in this
            // class.
            if (b.length() >= 7) {
                break;
            }
        }
        return b.toString();
    }

    /**
     * Asks the server to place the call, then toasts who is being called and the per-minute rate
     * when it is above zero, and starts the live call through `CallService` using the returned
     * user id.
     */
    private void call(String number, boolean video) {
        JsonObject o = new JsonObject();
        o.addProperty("number", number);
        o.addProperty("type", video ? "video" : "audio");
        Ui.async(cloud.cbPost("phone_dial", o), d -> {
            Ui.toast((video ? "\uD83C\uDFA5 Video calling " : "\uD83D\uDCDE Calling ")
                + Ui.s(d, "username", Ui.s(d, "display")) + " (" + Ui.s(d, "display") + ")"
                + (Ui.n(d, "rate") > 0 ? " \u00b7 " + Ui.n(d, "rate") + " CB/min" : ""), true);
            // The call label joins the username and displayed number; `video` picks the video or
            // audio call type both in the request and here.
            CallService.get(cloud).call(Ui.n(d, "user_id"),
                Ui.s(d, "username") + " \u00b7 " + Ui.s(d, "display"), video);
        }, err -> {
            Ui.toast(err);
            // When the error text says the user needs a number first, the user is moved to the
            // get-a-number tab after the toast.
            if (err.contains("Get a Cloud Number") || err.contains("Cloud Number first")) {
                go("get");
            }
        });
    }

    // ---- the keypad

    private static final class Key extends JComponent {
        /**
         * One round keypad key: `n` is the digit drawn large, `l` the letters drawn small beneath
         * it; `hover` and `down` only affect painting.
         */
        final String n, l;
        boolean hover, down;
        Key(String n, String l, Runnable r) {
            this.n = n;
            this.l = l;
            setPreferredSize(new Dimension(Kit.px(78), Kit.px(78)));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; down = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) { down = true; repaint(); }
                // The action fires only if the mouse is released inside the key, so pressing and
                // dragging off cancels it; leaving the key also clears `down`.
                @Override public void mouseReleased(MouseEvent e) {
                    down = false;
                    repaint();
                    if (contains(e.getPoint())) {
                        r.run();
                    }
                }
            });
        }
        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Kit.aa(g);
            // The circle's diameter is the smaller side minus two pixels, centred in the component
            // so the one-pixel outline is not clipped.
            int s = Math.min(getWidth(), getHeight()) - 2;
            int x = (getWidth() - s) / 2, y = (getHeight() - s) / 2;
            // While pressed, the circle shrinks by four pixels and shifts two right and down, so
            // it stays centred and looks pushed in.
            if (down) { s -= 4; x += 2; y += 2; }
            Ellipse2D c = new Ellipse2D.Float(x, y, s, s);
            g.setColor(hover ? new Color(124, 131, 255, 51) : new Color(255, 255, 255, 15));
            g.fill(c);
            g.setColor(Kit.CB_LINE2);
            g.setStroke(new BasicStroke(1f));
            g.draw(c);
            g.setColor(Color.WHITE);
            g.setFont(Kit.font(1, 28f));
            FontMetrics fm = g.getFontMetrics();
            // Keys with a letter line (and "0") draw the digit 6 px higher than plain keys,
            // leaving room for the letters one line height below.
            int ty = y + s / 2 + (l.isEmpty() && !"0".equals(n) ? fm.getAscent() / 2 - 2 : fm.getAscent() / 2 - 8);
            g.drawString(n, x + (s - fm.stringWidth(n)) / 2, ty);
            if (!l.isEmpty()) {
                g.setFont(Kit.font(0, 10f));
                g.setColor(new Color(255, 255, 255, 166));
                FontMetrics f2 = g.getFontMetrics();
                // Splitting into single characters and joining with spaces spreads the letters, so
                // "ABC" is drawn as "A B C".
                String sp = String.join(" ", l.split(""));
                g.drawString(sp, x + (s - f2.stringWidth(sp)) / 2, ty + f2.getHeight() + 1);
            }
            g.dispose();
        }
    }

    /**
     * Paints a gradient circle with an emoji centred at 42% of the diameter; e.g. a 70 px button
     * gets a 29 px emoji.
     */
    private static JComponent callButton(String emoji, Color a, Color b, boolean enabled, Runnable r) {
        JComponent c = new JComponent() {
            @Override
            protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                int s = Math.min(getWidth(), getHeight());
                // Disabled buttons paint at 40% opacity and never get a mouse listener or hand
                // cursor, so clicking them does nothing.
                if (!enabled) {
                    g.setComposite(AlphaComposite.SrcOver.derive(0.4f));
                }
                g.setPaint(new GradientPaint(0, 0, a, s, s, b));
                g.fill(new Ellipse2D.Float(0, 0, s, s));
                // `Rich.emoji` receives `repaint` as a callback; when it returns null only the
                // circle is painted.
                BufferedImage e = Rich.emoji(emoji, this::repaint);
                int es = (int) (s * 0.42);
                if (e != null) {
                    g.drawImage(e, (s - es) / 2, (s - es) / 2, es, es, null);
                }
                g.dispose();
            }
        };
        c.setPreferredSize(new Dimension(Kit.px(70), Kit.px(70)));
        c.setMaximumSize(c.getPreferredSize());
        if (enabled) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            c.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { r.run(); }
            });
        }
        return c;
    }

    /**
     * Rebuilds the whole keypad card from `dialed` on every change: display, lookup line, keys,
     * call buttons and the rate note. Each key press, backspace or typed key calls it again, so no
     * widget state outlives one redraw.
     */
    private void keypad() {
        Kit.Box card = new Kit.Box(Kit.CB_PANEL, 14).border(Kit.CB_LINE);
        card.setLayout(new BorderLayout());
        JPanel col = Kit.col();
        col.setBorder(new EmptyBorder(Kit.px(16), Kit.px(16), Kit.px(16), Kit.px(16)));

        // An empty number shows a single space so the display line keeps its height.
        Kit.Text disp = new Kit.Text(pretty(dialed).isEmpty() ? " " : pretty(dialed),
            new Font("Monospaced", Font.BOLD, Kit.px(34)), Color.WHITE).center();
        disp.setAlignmentX(Component.CENTER_ALIGNMENT);
        col.add(disp);

        JPanel line = new JPanel();
        line.setBackground(Kit.CB_LINE);
        line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        line.setPreferredSize(new Dimension(10, 1));
        col.add(line);
        col.add(Kit.vgap(6));
        Kit.Text who = Kit.text(" ", 0, 13f, Kit.DIM).center();
        who.setAlignmentX(Component.CENTER_ALIGNMENT);
        col.add(who);
        col.add(Kit.vgap(10));

        // Four rows of three in `KEYS` order; the fixed grid is wrapped in a centring flow panel
        // so it keeps its preferred size.
        JPanel keys = new JPanel(new GridLayout(4, 3, Kit.px(12), Kit.px(12)));
        keys.setOpaque(false);
        for (String[] k : KEYS) {
            keys.add(new Key(k[0], k[1], () -> {
                // Only single digits are appended, so '*' and '#' draw as keys but add nothing;
                // input stops at seven digits.
                if (k[0].matches("\\d") && dialed.length() < 7) {
                    dialed += k[0];
                    keypad();
                }
            }));
        }
        JPanel kw = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        kw.setOpaque(false);
        kw.add(keys);
        col.add(kw);
        col.add(Kit.vgap(16));

        // Both call buttons are enabled only for exactly seven digits, the same rule the Enter key
        // uses.
        boolean ok = dialed.length() == 7;
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(18), 0));
        acts.setOpaque(false);
        // The empty spacer is as wide as the backspace button, so the two call buttons stay
        // centred between them.
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setPreferredSize(new Dimension(Kit.px(50), 10));
        acts.add(spacer);
        acts.add(callButton("\uD83D\uDCDE", new Color(0x22C55E), new Color(0x16A34A), ok, () -> call(dialed, false)));
        acts.add(callButton("\uD83C\uDFA5", new Color(0x3B82F6), new Color(0x6366F1), ok, () -> call(dialed, true)));
        JButton del = Kit.button("\u232B", Kit.Style.PLAIN, () -> {
            if (!dialed.isEmpty()) {
                dialed = dialed.substring(0, dialed.length() - 1);
                keypad();
            }
        });
        del.setFont(Kit.font(0, 24f));
        del.setForeground(Kit.DIM);
        del.setPreferredSize(new Dimension(Kit.px(50), Kit.px(50)));
        acts.add(del);
        col.add(acts);
        col.add(Kit.vgap(10));
        // Reads `exempt` and the `rates` object from `home`; this is why the keypad is drawn only
        // once `home` has loaded.
        String rate = Ui.b(home, "exempt") ? "Calls are free for staff."
            : "Calls cost " + Ui.n(Ui.o(home.get("rates")), "per_minute") + " CB per minute, charged "
            + Ui.n(Ui.o(home.get("rates")), "block") + " minutes at a time. Unused minutes come back when you hang up.";
        Kit.Text r = Kit.wrap(rate + "\nType letters on your keyboard to dial words (CLOUD99).", 0, 12f, Kit.DIM, 4).center();
        r.setAlignmentX(Component.CENTER_ALIGNMENT);
        col.add(r);

        card.add(col);
        // Fixes the card width at a scaled 340 px while keeping the height the layout asks for.
        card.setPreferredSize(new Dimension(Kit.px(340), card.getPreferredSize().height));
        JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        center.setOpaque(false);
        center.add(card);
        set(center);

        // A complete number triggers a lookup that fills the line under the display: invalid, your
        // own number, in service with the contact name or username, or not in service. Lookup
        // errors are ignored and leave it blank.
        if (ok) {
            Ui.async(cloud.cb("phone_lookup", java.util.Map.of("number", dialed)), l ->
                who.setText(!Ui.b(l, "valid") ? "\u26A0\uFE0F Not a valid Cloud Number"
                    : Ui.b(l, "mine") ? "That is your number"
                    : Ui.b(l, "in_service")
                    ? "\u2705 " + (Ui.s(l, "contact").isEmpty() ? Ui.s(l, "username") : Ui.s(l, "contact") + " (" + Ui.s(l, "username") + ")")
                    : "\u274C Not in service"), e -> {});
        }
        SwingUtilities.invokeLater(root::requestFocusInWindow);
    }

    // ---- lists

    private static Kit.Box rowCard() {
        // Shared frame for one list row: avatar on the west, text in the centre, action buttons on
        // the east, with a 10 px horizontal gap.
        Kit.Box b = new Kit.Box(Kit.CB_PANEL, 12).border(Kit.CB_LINE);
        b.pad(10, 12, 10, 12);
        b.setLayout(new BorderLayout(Kit.px(10), 0));
        return b;
    }

    private JComponent loading() {
        return Kit.empty("\u23F3", "Loading\u2026");
    }

    /**
     * Shows a loading placeholder, then lists the call history newest-as-returned, with a
     * call-back button pair per row.
     */
    private void recents() {
        set(loading());
        Ui.async(cloud.cb("phone_history"), d -> {
            // The reply is dropped if the user has left the recents tab while it was loading.
            if (!"recents".equals(tab)) {
                return;
            }
            JPanel col = Kit.col();
            JsonArray calls = Ui.a(d, "calls");
            if (calls.size() == 0) {
                col.add(Kit.empty("\uD83D\uDD58", "No calls yet."));
            }
            for (JsonElement e : calls) {
                JsonObject c = Ui.o(e);
                String st = Ui.s(c, "status"), dir = Ui.s(c, "direction");
                // Missed or declined calls get one icon pair and other statuses another, each
                // split by incoming versus outgoing; a missed incoming call also gets a reddish
                // name.
                String icon = ("missed".equals(st) || "declined".equals(st))
                    ? ("in".equals(dir) ? "\u2199\uFE0F" : "\u2197\uFE0F") : ("in".equals(dir) ? "\uD83D\uDCF2" : "\uD83D\uDCE4");
                Kit.Box r = rowCard();
                r.add(new Kit.Avatar(40, Ui.s(c, "who", "?")), BorderLayout.WEST);
                JPanel info = Kit.col();
                info.add(Kit.full(Kit.row(8,
                    Kit.text(Ui.s(c, "who", "Unknown"), 1, 14f, "missed".equals(st) && "in".equals(dir) ? new Color(0xFCA5A5) : Color.WHITE),
                    Kit.text(Ui.s(c, "number"), 0, 13f, new Color(0xA5B4FC)))));
                info.add(Kit.full(Kit.text(icon + " " + ("video".equals(Ui.s(c, "type")) ? "Video" : "Voice") + " \u00b7 " + st
                    + (Ui.n(c, "minutes") > 0 ? " \u00b7 " + Ui.n(c, "minutes") + " min" : "")
                    + (Ui.n(c, "cost") > 0 ? " \u00b7 " + Ui.n(c, "cost") + " CB" : "") + " \u00b7 " + Kit.ago(Ui.s(c, "at")),
                    0, 12f, Kit.DIM)));
                r.add(info, BorderLayout.CENTER);
                String n = Ui.s(c, "number");
                // History numbers are stripped to digits before dialling, so a formatted number
                // such as "555-0123" is sent as "5550123".
                r.add(Kit.row(6,
                    Kit.small("\uD83D\uDCDE", Kit.Style.CB, () -> call(n.replaceAll("\\D", ""), false)),
                    Kit.small("\uD83C\uDFA5", Kit.Style.CB, () -> call(n.replaceAll("\\D", ""), true))), BorderLayout.EAST);
                col.add(Kit.full(r));
                col.add(Kit.vgap(8));
            }
            set(col);
        }, err -> {
            if ("recents".equals(tab)) {
                set(Kit.empty("\u26A0\uFE0F", err));
            }
        });
    }

    /**
     * Last contact list from the server, kept so search can redraw locally without another
     * request; save and delete replace it with the server's reply.
     */
    private JsonObject contactsData;

    /**
     * Loads contacts once per tab visit and draws them unfiltered; later searches filter
     * `contactsData` without calling the server.
     */
    private void contacts() {
        set(loading());
        Ui.async(cloud.cb("phone_contacts"), d -> {
            contactsData = d;
            if ("contacts".equals(tab)) {
                drawContacts("");
            }
        }, err -> {
            if ("contacts".equals(tab)) {
                set(Kit.empty("\u26A0\uFE0F", err));
            }
        });
    }

    /**
     * Redraws the contact tab for filter `q`, including a new search field, because the whole
     * panel is rebuilt on each search.
     */
    private void drawContacts(String q) {
        JPanel col = Kit.col();
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        Kit.Field f = Kit.field("Search contacts");
        f.setText(q);
        f.setPreferredSize(new Dimension(Kit.px(260), Kit.px(38)));
        // Each edit schedules a redraw 200 ms later through the debounce, so bursts of typing
        // rebuild the list once rather than per key.
        Runnable re = Kit.debounce(200, () -> drawContacts(f.getText()));
        f.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent ev) { re.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent ev) { re.run(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent ev) {}
        });
        JPanel fl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fl.setOpaque(false);
        fl.add(f);
        top.add(fl, BorderLayout.WEST);
        top.add(Kit.small("\uFF0B Add contact", Kit.Style.PRIMARY, () -> editContact("", "")), BorderLayout.EAST);
        col.add(Kit.full(top));
        col.add(Kit.vgap(10));

        String ql = q.toLowerCase();
        int shown = 0;
        for (JsonElement e : Ui.a(contactsData, "contacts")) {
            JsonObject c = Ui.o(e);
            // Filters case-insensitively on a substring of name, display number and username
            // joined by spaces; an empty query shows every contact.
            if (!ql.isEmpty() && !(Ui.s(c, "name") + " " + Ui.s(c, "display") + " " + Ui.s(c, "username")).toLowerCase().contains(ql)) {
                continue;
            }
            shown++;
            Kit.Box r = rowCard();
            r.add(new Kit.Avatar(40, Ui.s(c, "name")), BorderLayout.WEST);
            JPanel info = Kit.col();
            JPanel nm = Kit.row(6, Kit.text(Ui.s(c, "name"), 1, 14f, Color.WHITE));
            if (Ui.b(c, "friend")) {
                nm.add(MarketApp.badge("FRIEND", new Color(255, 255, 255, 26), Color.WHITE));
            }
            info.add(Kit.full(nm));
            boolean live = Ui.b(c, "in_service");
            info.add(Kit.full(Kit.text(Ui.s(c, "display") + (live ? "" : " \u00b7 not in service"), 0, 13f, new Color(0xA5B4FC))));
            r.add(info, BorderLayout.CENTER);
            String n = Ui.s(c, "number");
            JButton a = Kit.small("\uD83D\uDCDE", Kit.Style.CB, () -> call(n, false));
            JButton v = Kit.small("\uD83C\uDFA5", Kit.Style.CB, () -> call(n, true));
            a.setEnabled(live);
            v.setEnabled(live);
            // Saved contacts get a delete button that redraws from the server's reply with the
            // same filter; other rows (such as friends not yet saved) get a save button that opens
            // the editor prefilled.
            JButton x = Ui.b(c, "saved")
                ? Kit.small("\uD83D\uDDD1", Kit.Style.DANGER, () -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("number", n);
                    Ui.async(cloud.cbPost("phone_contact_delete", o), d -> {
                        contactsData = d;
                        drawContacts(q);
                    });
                })
                : Kit.small("\uD83D\uDCBE", Kit.Style.CB, () -> editContact(n, Ui.s(c, "name")));
            r.add(Kit.row(6, a, v, x), BorderLayout.EAST);
            col.add(Kit.full(r));
            col.add(Kit.vgap(8));
        }
        if (shown == 0) {
            col.add(Kit.empty("\uD83D\uDC65", "No contacts yet. Friends with a Cloud Number show up here automatically."));
        }
        set(col);
        // Because the field was just replaced, focus and the caret are restored to the end of the
        // new field after layout so typing can continue; with an empty query, focus is left alone.
        if (!q.isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                f.requestFocusInWindow();
                f.setCaretPosition(f.getText().length());
            });
        }
    }

    /**
     * Shows a modal form for name and number; the number field shows an existing number formatted
     * with `pretty`.
     */
    private void editContact(String number, String name) {
        JPanel p = Kit.col();
        Kit.Field nm = Kit.field(""), num = Kit.field("555-0123 or CLOUD99");
        nm.setText(name);
        num.setText(number.isEmpty() ? "" : pretty(number));
        p.add(Kit.labelled("Name", nm));
        p.add(Kit.labelled("Cloud Number", num));
        // The save action waits on the request with `get()` and returns true once `contactsData`
        // holds the reply, or false after a toast with the error.
        Kit.modal(root, "Contact", p, "Save", false, () -> {
            JsonObject o = new JsonObject();
            o.addProperty("name", nm.getText());
            // The number goes through `toDigits`, so entries such as "555-0123" or "CLOUD99" are
            // sent as seven or fewer digits.
            o.addProperty("number", toDigits(num.getText()));
            try {
                contactsData = cloud.cbPost("phone_contact_save", o).get();
                return true;
            } catch (Exception e) {
                Ui.toast(Cloud.error(e));
                return false;
            }
        });
        // Redraws unfiltered from `contactsData` once `Kit.modal` returns, which holds the saved
        // list if the save succeeded.
        drawContacts("");
    }

    // ---- my numbers

    private JComponent numCard(JsonObject n, JComponent actions) {
        // Unknown tiers use the standard badge; the display text falls back to the formatted raw
        // number.
        Object[] t = TIER.getOrDefault(Ui.s(n, "tier"), TIER.get("standard"));
        Kit.Box card = new Kit.Box(Kit.CB_PANEL, 14).border(Kit.CB_LINE);
        card.pad(16, 16, 16, 16);
        JPanel col = Kit.col();
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(new Kit.Text(Ui.s(n, "display", pretty(Ui.s(n, "number"))), new Font("Monospaced", Font.BOLD, Kit.px(20)), Color.WHITE), BorderLayout.WEST);
        top.add(MarketApp.badge((String) t[1], (Color) t[0], Color.WHITE), BorderLayout.EAST);
        col.add(Kit.full(top));
        // The meta line starts with the pattern and appends label, primary flag, listing price and
        // owner only when present, joined by middle dots.
        StringBuilder meta = new StringBuilder(Ui.s(n, "pattern"));
        if (!Ui.s(n, "label").isEmpty()) {
            meta.append(" \u00b7 ").append(Ui.s(n, "label"));
        }
        if (Ui.b(n, "primary")) {
            meta.append(" \u00b7 primary (caller ID)");
        }
        if (Ui.n(n, "listed_price") > 0) {
            meta.append(" \u00b7 for sale at ").append(Ui.fmt(Ui.n(n, "listed_price"))).append(" CB");
        }
        if (!Ui.s(n, "owner").isEmpty()) {
            meta.append(" \u00b7 ").append(Ui.s(n, "owner"));
        }
        col.add(Kit.vgap(4));
        col.add(Kit.full(Kit.wrap(meta.toString(), 0, 12f, Kit.DIM, 2)));
        col.add(Kit.vgap(10));
        col.add(Kit.full(actions));
        card.add(col);
        return card;
    }

    private static JPanel grid(int minW) {
        return Kit.grid(minW, 14);
    }

    /**
     * Re-fetches `phone_home` rather than reusing `home`, so actions that call `mine()` show
     * current data; `home` is updated even if the user has since switched tabs.
     */
    private void mine() {
        set(loading());
        Ui.async(cloud.cb("phone_home"), d -> {
            home = d;
            if (!"mine".equals(tab)) {
                return;
            }
            JsonObject r = Ui.o(d.get("rates"));
            boolean exempt = Ui.b(d, "exempt");
            JPanel col = Kit.col();
            JsonArray ns = Ui.a(d, "numbers");
            if (ns.size() == 0) {
                col.add(Kit.empty("\uD83D\uDCC7", "You have no Cloud Number yet. Get one free in \u2728 Get a number."));
            } else {
                JPanel g = grid(260);
                for (JsonElement e : ns) {
                    JsonObject n = Ui.o(e);
                    String num = Ui.s(n, "number"), shown = pretty(num);
                    JPanel a = Kit.flow(6);
                    // Only non-primary numbers get the make-primary action; success reloads
                    // through `boot`, which also refreshes the own-number header.
                    if (!Ui.b(n, "primary")) {
                        a.add(Kit.small("\u2B50 Make primary", Kit.Style.CB, () ->
                            post("phone_primary", java.util.Map.of("number", num), x -> {
                                Ui.toast(shown + " is now your caller ID", true);
                                boot("mine");
                            })));
                    }
                    // Replacing opens the random picker with this number to swap; the label shows
                    // "free" for exempt users and otherwise the replace rate.
                    a.add(Kit.small("\uD83D\uDD04 Replace (" + (exempt ? "free" : Ui.n(r, "replace") + " CB") + ")", Kit.Style.CB, () -> pickRandom(num)));
                    a.add(Kit.small("\uD83C\uDFF7\uFE0F Label", Kit.Style.CB, () -> {
                        String v = Kit.prompt(root, "Label for " + shown,
                            "Label (e.g. Work, Shop)", Ui.s(n, "label"), "Save");
                        if (v != null) {
                            post("phone_label", java.util.Map.of("number", num, "label", v), x -> mine());
                        }
                    }));
                    a.add(Kit.small(Ui.n(n, "listed_price") > 0 ? "\uD83C\uDFEC Change listing" : "\uD83C\uDFEC Sell", Kit.Style.CB, () -> {
                        // The payout share is (1 − market_fee) × 100, rounded: a fee of 0.1 shows
                        // 90%.
                        String v = Kit.prompt(root, "Sell " + shown + " on the number market",
                            "Price in CloudBits (leave empty to stop selling). Buyers pay this; you get " + Math.round((1 - Ui.d(r, "market_fee")) * 100) + "%.",
                            "", "Save");
                        if (v == null) {
                            return;
                        }
                        JsonObject o = new JsonObject();
                        o.addProperty("number", num);
                        // An empty price is sent as an empty string to stop selling; anything else
                        // must parse as a whole number, or the action stops with a toast and
                        // nothing is sent.
                        if (v.trim().isEmpty()) {
                            o.addProperty("price", "");
                        } else {
                            try {
                                o.addProperty("price", Integer.parseInt(v.trim()));
                            } catch (Exception ex) {
                                Ui.toast("Enter a whole number");
                                return;
                            }
                        }
                        Ui.async(cloud.cbPost("phone_list", o), x -> {
                            Ui.toast(v.trim().isEmpty() ? "Listing removed" : "Listed " + shown, true);
                            mine();
                        }, Ui::toast);
                    }));
                    a.add(Kit.small("\uD83C\uDF81 Transfer", Kit.Style.CB, () -> {
                        String to = Kit.prompt(root, "Give " + shown + " to\u2026", "Username", "", "Transfer");
                        // A cancelled or blank username stops before the confirm dialog; the
                        // username is trimmed before sending.
                        if (to == null || to.isBlank()) {
                            return;
                        }
                        if (!Kit.confirm(root, "Give " + shown + " to " + to + "?", "This cannot be undone.", "Transfer", true)) {
                            return;
                        }
                        post("phone_transfer", java.util.Map.of("number", num, "to", to.trim()), x -> {
                            Ui.toast(shown + " now belongs to " + to, true);
                            boot("mine");
                        });
                    }));
                    a.add(Kit.small("Release", Kit.Style.DANGER, () -> {
                        if (!Kit.confirm(root, "Release " + shown + "?", "Anyone can take it after you let it go. You do not get CloudBits back.", "Release", true)) {
                            return;
                        }
                        post("phone_release", java.util.Map.of("number", num), x -> boot("mine"));
                    }));
                    g.add(numCard(n, a));
                }
                col.add(Kit.full(g));
            }
            col.add(Kit.vgap(12));
            col.add(Kit.full(Kit.wrap("You can own up to " + Ui.n(r, "max") + " numbers. Your primary number is the caller ID people see.",
                0, 12f, Kit.DIM, 2)));
            set(col);
        }, err -> {
            if ("mine".equals(tab)) {
                set(Kit.empty("\u26A0\uFE0F", err));
            }
        });
    }

    /**
     * Copies each string entry of `m` into a JSON body, posts it to `action`, and calls `ok` with
     * the reply; failures become toasts.
     */
    private void post(String action, java.util.Map<String, String> m, java.util.function.Consumer<JsonObject> ok) {
        JsonObject o = new JsonObject();
        m.forEach(o::addProperty);
        Ui.async(cloud.cbPost(action, o), ok, Ui::toast);
    }

    // ---- get a number

    private void pickRandom(String replacing) {
        // `replacing` null means a new number ("replace" 0); otherwise the suggestions are for
        // swapping out that number.
        Ui.async(cloud.cb("phone_suggest", java.util.Map.of("replace", replacing != null ? "1" : "0")), d -> {
            long cost = Ui.n(d, "cost");
            JPanel p = Kit.col();
            p.add(Kit.full(Kit.wrap((cost > 0 ? "A random number costs " + Ui.fmt(cost) + " CB." : "Your first number is free.")
                + " Want something special? Use Search & custom.", 0, 12.5f, Kit.DIM, 3)));
            p.add(Kit.vgap(10));
            JPanel g = new JPanel(new GridLayout(0, 2, Kit.px(10), Kit.px(10)));
            g.setOpaque(false);
            // One-element arrays act as mutable holders the button lambdas can write: the chosen
            // number, and the dialog window to close once a choice is made.
            String[] picked = {null};
            Window[] win = {null};
            for (JsonElement e : Ui.a(d, "numbers")) {
                JsonObject n = Ui.o(e);
                JButton b = Kit.button(Ui.s(n, "display"), Kit.Style.CB, () -> {
                    picked[0] = Ui.s(n, "number");
                    if (win[0] != null) {
                        win[0].dispose();
                    }
                });
                b.setFont(new Font("Monospaced", Font.BOLD, Kit.px(18)));
                g.add(b);
            }
            g.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(g);
            p.add(Kit.vgap(10));
            JButton more = Kit.small("\uD83C\uDFB2 Show me others", Kit.Style.CB, () -> {
                picked[0] = "*more";
                if (win[0] != null) {
                    win[0].dispose();
                }
            });
            p.add(more);
            // The window is captured when the panel is added to the dialog, since it does not
            // exist before `Kit.modal` shows it.
            p.addAncestorListener(new javax.swing.event.AncestorListener() {
                @Override public void ancestorAdded(javax.swing.event.AncestorEvent ev) { win[0] = SwingUtilities.getWindowAncestor(p); }
                @Override public void ancestorRemoved(javax.swing.event.AncestorEvent ev) {}
                @Override public void ancestorMoved(javax.swing.event.AncestorEvent ev) {}
            });
            Kit.modal(root, replacing != null ? "Replace " + pretty(replacing) : "Pick your number", p, null, false, null);
            // The result is read right after `Kit.modal` returns; closing without a choice leaves
            // `picked[0]` null and nothing happens.
            if (picked[0] == null) {
                return;
            }
            // The "*more" marker asks for another batch by calling this method again with the same
            // `replacing`.
            if ("*more".equals(picked[0])) {
                pickRandom(replacing);
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("number", picked[0]);
            o.addProperty("kind", "random");
            // The replaced number is sent as an empty string when this is not a replacement.
            o.addProperty("replace", replacing == null ? "" : replacing);
            Ui.async(cloud.cbPost("phone_claim", o), c -> {
                Ui.toast("\uD83C\uDF89 Your Cloud Number is " + Ui.s(c, "number") + (Ui.n(c, "spent") > 0 ? " (" + Ui.n(c, "spent") + " CB)" : ""), true);
                boot("mine");
            }, Ui::toast);
        }, Ui::toast);
    }

    private void buyCustom(JsonObject n) {
        Object[] t = TIER.getOrDefault(Ui.s(n, "tier"), TIER.get("standard"));
        // Confirms with the tier label, pattern and price; users who own no number yet also get a
        // tip that a first random number is free.
        if (!Kit.confirm(root, "Get " + Ui.s(n, "display") + "?",
            t[1] + " " + Ui.s(n, "pattern") + "\nPrice: " + Ui.fmt(Ui.n(n, "price")) + " CB"
                + (Ui.a(home, "numbers").size() > 0 ? "" : "\nTip: your first random number is free."), "Buy", false)) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("number", Ui.s(n, "number"));
        o.addProperty("kind", "custom");
        Ui.async(cloud.cbPost("phone_claim", o), c -> {
            Ui.toast("\uD83C\uDF89 " + Ui.s(c, "number") + " is yours!", true);
            boot("mine");
        }, Ui::toast);
    }

    /**
     * Asks for confirmation, buys the listed number at the shown price, and reloads so it appears
     * under my numbers.
     */
    private void buyListed(String number, long price) {
        if (!Kit.confirm(root, "Buy " + pretty(number) + "?", "Price: " + Ui.fmt(price) + " CB. It becomes yours right away.", "Buy", false)) {
            return;
        }
        post("phone_buy", java.util.Map.of("number", number), x -> {
            Ui.toast("\uD83C\uDF89 " + pretty(number) + " is yours!", true);
            boot("mine");
        });
    }

    /**
     * Chooses the button by state: available numbers can be claimed at their price, numbers listed
     * for sale can be bought from the owner, and anything else gets a disabled "Taken" button.
     */
    private JComponent buyButton(JsonObject n) {
        if (Ui.b(n, "available")) {
            return Kit.small("Get it \u00b7 " + Ui.fmt(Ui.n(n, "price")) + " CB", Kit.Style.PRIMARY, () -> buyCustom(n));
        }
        if (Ui.n(n, "listed_price") > 0) {
            return Kit.small("Buy from " + Ui.s(n, "owner", "owner") + " \u00b7 " + Ui.fmt(Ui.n(n, "listed_price")) + " CB", Kit.Style.GOLD,
                () -> buyListed(Ui.s(n, "number"), Ui.n(n, "listed_price")));
        }
        JButton b = Kit.small("Taken" + (Ui.s(n, "owner").isEmpty() ? "" : " by " + Ui.s(n, "owner")), Kit.Style.CB, null);
        b.setEnabled(false);
        return b;
    }

    /**
     * Draws the random-number and search cards from `home` rates, then loads premium numbers into
     * their own grid once the panel is already shown.
     */
    private void getNumber() {
        JsonObject r = Ui.o(home.get("rates"));
        boolean exempt = Ui.b(home, "exempt");
        JPanel col = Kit.col();
        JPanel g = grid(280);

        Kit.Box a = new Kit.Box(Kit.CB_PANEL, 14).border(Kit.CB_LINE);
        a.pad(16, 16, 16, 16);
        JPanel ac = Kit.col();
        ac.add(Kit.full(Kit.text("\uD83C\uDFB2 Random number", 1, 16f, Color.WHITE)));
        ac.add(Kit.vgap(6));
        // Owners of at least one number see extra and replacement prices, shown as 0 when exempt;
        // others are told their first number is free.
        ac.add(Kit.full(Kit.wrap(Ui.a(home, "numbers").size() > 0
            ? "Another random number costs " + (exempt ? 0 : Ui.n(r, "extra")) + " CB. Replacing one you have costs "
                + (exempt ? 0 : Ui.n(r, "replace")) + " CB (cheaper than any custom number)."
            : "Your first number is free. Pick one you like.", 0, 12.5f, Kit.DIM, 4)));
        ac.add(Kit.vgap(10));
        ac.add(Kit.button("Pick a number", Kit.Style.PRIMARY, () -> pickRandom(null)));
        a.add(ac);
        g.add(a);

        Kit.Box b = new Kit.Box(Kit.CB_PANEL, 14).border(Kit.CB_LINE);
        b.pad(16, 16, 16, 16);
        JPanel bc = Kit.col();
        bc.add(Kit.full(Kit.text("\uD83D\uDD0E Search & custom", 1, 16f, Color.WHITE)));
        bc.add(Kit.vgap(6));
        bc.add(Kit.full(Kit.wrap("Type digits, use ? as a wildcard (55?-12??), or spell a word (CLOUD, HELLO). Custom numbers start at "
            + Ui.n(r, "custom_from") + " CB; memorable ones cost more.", 0, 12.5f, Kit.DIM, 4)));
        bc.add(Kit.vgap(10));
        Kit.Field q = Kit.field("e.g. 777, CLOUD, 555-??00");
        JPanel results = Kit.col();
        // Runs on Enter or the button; a blank query is ignored, otherwise only the results panel
        // is replaced with a placeholder, then the results or error.
        Runnable doSearch = () -> {
            String v = q.getText().trim();
            if (v.isEmpty()) {
                return;
            }
            results.removeAll();
            results.add(Kit.empty("\uD83D\uDD0E", "Searching\u2026"));
            results.revalidate();
            Ui.async(cloud.cb("phone_search", java.util.Map.of("q", v)), d -> {
                results.removeAll();
                results.add(Kit.full(Kit.text("Results", 1, 19f, Color.WHITE)));
                results.add(Kit.vgap(10));
                JsonArray rs = Ui.a(d, "results");
                if (rs.size() == 0) {
                    results.add(Kit.empty("\uD83D\uDD0E", "Nothing matched. Try fewer digits."));
                }
                JPanel rg = grid(200);
                for (JsonElement e : rs) {
                    rg.add(numCard(Ui.o(e), buyButton(Ui.o(e))));
                }
                results.add(Kit.full(rg));
                results.revalidate();
                results.repaint();
            }, err -> {
                results.removeAll();
                results.add(Kit.empty("\u26A0\uFE0F", err));
                results.revalidate();
            });
        };
        q.addActionListener(e -> doSearch.run());
        JPanel qr = new JPanel(new BorderLayout(Kit.px(8), 0));
        qr.setOpaque(false);
        qr.add(q, BorderLayout.CENTER);
        qr.add(Kit.button("Search", Kit.Style.CB, doSearch), BorderLayout.EAST);
        bc.add(Kit.full(qr));
        b.add(bc);
        g.add(b);

        col.add(Kit.full(g));
        col.add(Kit.vgap(16));
        col.add(results);

        col.add(Kit.vgap(18));
        col.add(Kit.full(Kit.text("\uD83D\uDC51 Premium numbers", 1, 19f, Color.WHITE)));
        col.add(Kit.vgap(10));
        JPanel prem = grid(200);
        col.add(Kit.full(prem));
        set(col);
        // Premium numbers arrive after `set`, so the grid and the content panel are revalidated
        // for the new cards; errors are ignored and the section stays empty.
        Ui.async(cloud.cb("phone_premium"), p -> {
            JsonArray ns = Ui.a(p, "numbers");
            if (ns.size() == 0) {
                prem.add(Kit.empty("\uD83D\uDC51", "All premium numbers are taken. Check the number market."));
            }
            for (JsonElement e : ns) {
                prem.add(numCard(Ui.o(e), Kit.small("Get it \u00b7 " + Ui.fmt(Ui.n(Ui.o(e), "price")) + " CB",
                    Kit.Style.PRIMARY, () -> buyCustom(Ui.o(e)))));
            }
            prem.revalidate();
            panel.revalidate();
        }, e -> {});
    }

    // ---- market

    private void market() {
        // Builds the market view with a search field, a sort choice and a results grid, then loads
        // once immediately.
        JPanel col = Kit.col();
        Kit.Field q = Kit.field("Search digits or a word");
        q.setPreferredSize(new Dimension(Kit.px(240), Kit.px(38)));
        JComboBox<String> sort = new JComboBox<>(new String[]{"Cheapest first", "Most expensive", "Newest"});
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(10), 0));
        top.setOpaque(false);
        top.add(q);
        top.add(sort);
        col.add(Kit.full(top));
        col.add(Kit.vgap(12));
        JPanel list = grid(220);
        col.add(Kit.full(list));

        // Sort index maps to a server value: 0 (cheapest) sends "", 1 sends "price_desc", 2 sends
        // "new". Each load clears and refills the grid.
        Runnable load = () -> Ui.async(cloud.cb("phone_market", java.util.Map.of(
            "q", q.getText(), "sort", new String[]{"", "price_desc", "new"}[sort.getSelectedIndex()])), d -> {
            list.removeAll();
            JsonArray ns = Ui.a(d, "numbers");
            if (ns.size() == 0) {
                list.add(Kit.empty("\uD83C\uDFEC", "No numbers for sale right now. List one from My numbers."));
            }
            for (JsonElement e : ns) {
                JsonObject n = Ui.o(e);
                JComponent btn;
                // The user's own listings get a disabled button, compared by owner name against
                // `cloud.username()`.
                if (Ui.s(n, "owner").equals(cloud.username())) {
                    JButton mb = Kit.small("Your listing", Kit.Style.CB, null);
                    mb.setEnabled(false);
                    btn = mb;
                } else {
                    btn = Kit.small("Buy \u00b7 " + Ui.fmt(Ui.n(n, "price")) + " CB", Kit.Style.GOLD,
                        () -> buyListed(Ui.s(n, "number"), Ui.n(n, "price")));
                }
                list.add(numCard(n, btn));
            }
            list.revalidate();
            list.repaint();
            panel.revalidate();
        }, err -> {
            list.removeAll();
            list.add(Kit.empty("\u26A0\uFE0F", err));
            list.revalidate();
        });
        // Typing reloads through a 300 ms debounce, while a sort change reloads at once.
        Runnable deb = Kit.debounce(300, load);
        q.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
        sort.addActionListener(e -> load.run());
        set(col);
        load.run();
    }
}
