/*
 * Builds a Swing market screen with six tabs. The constructor draws only the fixed header: a
 * CloudBits balance chip, action buttons and the tab bar, all around one shared `panel`. `go`
 * records the tab, resets `page`, highlights that tab's button and calls one builder. Each builder
 * calls `set` to replace the panel's content, then fills its grids from `cloud.cb` reads. Writes
 * go through `post`, and their success handlers usually refresh the balance and call `go(tab)`.
 * Replies that may arrive late are dropped: `shops`, `myShop`, `land` and `locker` check `tab`,
 * and `loadGrid` checks `gridSeq`.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The native Market app, with tabs inside:
 * Master Shop (featured items, Realm tiers, CloudBits packages),
 * Global Marketplace (player listings, Cloud Numbers and land),
 * Player Shops (directory), My Shop (creations, earnings, shop profile),
 * Land (claim, manage and sell chunks), and My Items (download / wear).
 */
public final class MarketApp implements CloudApp {

    /**
     * Every server call goes through this client: `cb` for reads and `cbPost` for writes, plus
     * `username`, `url` and `download`.
     */
    private final Cloud cloud;
    /**
     * Takes a query string such as "?page=cloudbits". The balance chip and the CloudBits package
     * buttons use it instead of a native screen.
     */
    private final java.util.function.Consumer<String> openWeb;
    /**
     * Returned by `view()`. It is also the parent for every confirm, prompt, modal and file
     * chooser this app opens.
     */
    private final JPanel root = new JPanel(new BorderLayout());
    /**
     * The swap area below the tab bar. `set` replaces its children. Async handlers that fill grids
     * nested inside it call `panel.revalidate()` so the outer column resizes.
     */
    private final JPanel panel = Kit.col();
    /**
     * Keys are kept in the insertion order of the constructor's T array. `open` uses the keys to
     * accept only known tab hints, and `go` walks the entries to set each button's selected state.
     */
    private final Map<String, Kit.Box> tabs = new java.util.LinkedHashMap<>();
    /**
     * Shows "…" until the first `balance()` reply. A failed read leaves the last shown value in
     * place.
     */
    private final Kit.Text balance = Kit.text("…", Font.BOLD, 13, Color.WHITE);
    /**
     * The current tab key. "market" has no case of its own in `go`'s switch and reaches
     * `marketplace()` through the default branch.
     */
    private String tab = "market";
    /**
     * Marketplace filters. `kind` "" means all kinds, `sort` is one of the four sort keys, `q` is
     * the search text, and `category` is a file-category key that is sent only while `kind` is
     * "file". `go` never resets these, so returning to the marketplace keeps the same filters.
     */
    private String kind = "", sort = "popular", q = "", category = "";
    /**
     * Zero-based result page. `go` and every filter change set it back to 0.
     */
    private int page = 0;
    /** Bumped by every grid load; a reply whose number is no longer current is dropped. */
    private int gridSeq;
    /**
     * The "Free only" checkbox state. While it is true, `loadGrid` sends free=1 and fetches no
     * numbers or land.
     */
    private boolean free = false;
    /**
     * Pairs of category key and emoji. The order fixes the file-type combo box order, where entry
     * i sits at combo index i+1 because index 0 is "All file types". Unknown keys fall back to the
     * package emoji in `fileIcon`.
     */
    private static final String[][] FILE_ICONS = {
        {"model", "🧊"}, {"ebook", "📚"}, {"document", "📄"}, {"cloudpaper", "📝"},
        {"image", "🖼️"}, {"audio", "🎵"}, {"video", "🎬"}, {"code", "💻"},
        {"template", "🧩"}, {"archive", "🗜️"}, {"other", "📦"} };

    /**
     * Makes no server calls. Content loads on the first `shown()` or on `reload()`.
     */
    public MarketApp(Cloud cloud, java.util.function.Consumer<String> openWeb) {
        this.cloud = cloud; this.openWeb = openWeb;
        root.setOpaque(true); root.setBackground(Kit.APP_BG);
        // This local `page` hides the field of the same name. It is the padded column that holds
        // the header, the tab bar and `panel`, and it scrolls as one unit.
        JPanel page = Kit.col(); page.setBorder(new EmptyBorder(Kit.px(22), Kit.px(22), Kit.px(22), Kit.px(22)));

        // Hero
        JPanel head = new JPanel(new BorderLayout(Kit.px(10), Kit.px(8))); head.setOpaque(false);
        JPanel t = Kit.col();
        t.add(Kit.full(Kit.text("🏬 Cloud Market", Font.BOLD, 26, Color.WHITE)));
        t.add(Kit.full(Kit.wrap("The global marketplace for skins, blocks, files, Cloud Numbers and land - from players and CloudLife.", Label.LEFT, 14f, new Color(238, 240, 255, 158), 2)));
        head.add(t, BorderLayout.NORTH);
        Kit.Box chip = new Kit.Box(null, 999).border(new Color(160, 140, 255, 128));
        // A translucent diagonal gradient painted behind the balance chip, from (0,0) to (120,30).
        chip.paint = new GradientPaint(0, 0, new Color(102, 126, 234, 72), 120, 30, new Color(168, 85, 247, 72));
        chip.pad(6, 12, 6, 12);
        chip.add(Kit.row(6, Kit.text("💠", Label.LEFT, 13, java.awt.Color.WHITE), balance, Kit.text("CB", Label.LEFT, 11, Kit.DIM)));
        // Clicking anywhere on the chip opens the web CloudBits page through `openWeb`.
        chip.onClick(() -> openWeb.accept("?page=cloudbits"));
        // The studio and Cloud Phone buttons open other launcher pages. "Sell a file" opens the
        // Drive picker dialog, and "Sell land" only switches to this app's Land tab.
        JPanel acts = Kit.flow(8, chip,
            Kit.button("🎨 Make a skin", Kit.Style.CB, () -> LauncherMain.openPage("skin-studio")),
            Kit.button("🧱 Make a block", Kit.Style.CB, () -> LauncherMain.openPage("block-studio")),
            Kit.button("📤 Sell a file", Kit.Style.CB, this::sellFile),
            Kit.button("📞 Sell a number", Kit.Style.CB, () -> LauncherMain.openPage("cloud-phone", "?tab=mine")),
            Kit.button("🏡 Sell land", Kit.Style.CB, () -> go("land")));
        head.add(acts, BorderLayout.CENTER);
        page.add(Kit.full(head));
        page.add(Kit.vgap(12));
        JPanel bar = Kit.flow(6);
        // Each key must match a case in `go`'s switch, except "market", which reaches the default
        // branch.
        String[][] T = {{"master", "⭐ Master Shop"}, {"market", "🏬 Global Marketplace"},
            {"shops", "🏪 Player Shops"}, {"myshop", "🧑‍🎨 My Shop"}, {"land", "🏡 Land"}, {"locker", "🎒 My Items"}};
        // Each lambda captures its own `x`, so every button opens its own key. The button is also
        // stored in `tabs` so `go` can highlight it.
        for (String[] x : T) { Kit.Box b = PhoneApp.tabButton(x[1]); b.onClick(() -> go(x[0])); tabs.put(x[0], b); bar.add(b); }
        // A one-pixel bottom rule in the panel line colour, with 10 scaled pixels of space between
        // the buttons and the rule.
        bar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Kit.CB_LINE), new EmptyBorder(0, 0, Kit.px(10), 0)));
        page.add(Kit.full(bar));
        page.add(Kit.vgap(16));
        page.add(panel);
        // The whole page is wrapped in one scroll view, so the header scrolls away together with
        // long content.
        root.add(Kit.scroll(page, null), BorderLayout.CENTER);
    }

    @Override public JComponent view() { return root; }
    /**
     * The balance is refreshed on every show, but the tab loads only the first time. Switching
     * back to the app keeps its content and filters. `reload` also sets `started`, so a later
     * first show does not load twice.
     */
    @Override public void shown() { balance(); if (!started) { started = true; go(tab); } }
    /**
     * Always refreshes the balance and rebuilds the current tab from scratch. Because `go` resets
     * `page`, a reload returns the marketplace to page 0.
     */
    @Override public void reload() { balance(); go(tab); started = true; }

    /** Switches to the tab named by a ?tab=… hint. */
    @Override public void open(String args) {
        // A null hint is ignored, and the current tab stays.
        if (args == null) return;
        // Finds the first "tab=" that follows a ? or &, with lowercase letters only. For
        // "?x=1&tab=land" the group is "land". Called before the first show, `go` stores the tab
        // in `tab`, so `shown()` then reloads that tab instead of the marketplace.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&]tab=([a-z]+)").matcher(args);
        // Hints that are not tab keys, such as "tab=foo", change nothing.
        if (m.find() && tabs.containsKey(m.group(1))) go(m.group(1));
    }
    /**
     * Whether a tab has been loaded at least once, through `shown` or `reload`.
     */
    private boolean started;

    /**
     * Reads the "balance" action and shows the number formatted by `Ui.fmt`. Errors are swallowed,
     * so the chip keeps its last text.
     */
    private void balance() {
        Ui.async(cloud.cb("balance"),
            o -> balance.setText(Ui.fmt(Ui.n(o, "balance"))), e -> {});
    }

    /**
     * Resets `page` before calling the builder, so every tab switch starts at the first page.
     * `tab` is set first because the builders' async handlers compare against it.
     */
    private void go(String t) {
        tab = t; page = 0;
        // Selects only the button whose key equals `t`. A key not in `tabs` leaves every button
        // unselected, while the default branch still shows the marketplace.
        tabs.forEach((k, b) -> b.setSelected(k.equals(t)));
        switch (t) {
            case "master" -> master();
            case "shops" -> shops(0);
            case "myshop" -> myShop();
            case "land" -> land();
            case "locker" -> locker();
            default -> marketplace();
        }
    }

    /** Replace the panel content with the given components stacked. */
    private void set(JComponent... cs) {
        // Clears everything, including any "Loading…" placeholder, before adding the new
        // components in argument order.
        panel.removeAll();
        // Each child is given left alignment so the stacked components line up on the left edge of
        // the column.
        for (JComponent c : cs) { c.setAlignmentX(Component.LEFT_ALIGNMENT); panel.add(c); }
        // Both revalidate and repaint are needed after changing children of a visible panel, or
        // the old layout and pixels stay on screen.
        panel.revalidate(); panel.repaint();
    }

    /**
     * A section heading in bold 19-point white, with 4 scaled pixels above and 10 below.
     */
    private static Kit.Text h2(String s) {
        Kit.Text t = Kit.text(s, Font.BOLD, 19, Color.WHITE);
        t.setBorder(new EmptyBorder(Kit.px(4), 0, Kit.px(10), 0));
        return t;
    }

    /** Small text badge (e.g. "Official", "Listed"). */
    static JComponent badge(String text, Color bg, Color fg) {
        // The text is uppercased, so "Listed" shows as LISTED.
        Kit.Box b = new Kit.Box(bg, 999); b.pad(2, 8, 2, 8);
        b.add(Kit.text(text.toUpperCase(), Font.BOLD, 10.5f, fg));
        // A left `FlowLayout` with no gaps keeps the badge at its preferred size instead of
        // letting the parent column stretch it.
        JPanel w = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); w.setOpaque(false); w.add(b);
        return w;
    }

    /** A card surface used across the screen. */
    private static Kit.Box card() {
        // The shared card look: panel colour, radius 14, line-coloured border and 16 units of
        // padding on every side.
        Kit.Box c = new Kit.Box(Kit.CB_PANEL, 14).border(Kit.CB_LINE);
        c.pad(16, 16, 16, 16);
        // `BorderLayout` makes the single column added by callers fill the whole card.
        c.setLayout(new BorderLayout());
        return c;
    }

    /**
     * Every write in this class except `sellFile`'s listing goes through here. Failures are passed
     * to `Ui::toast`, and `ok` runs only on success.
     */
    private void post(String action, JsonObject o, java.util.function.Consumer<JsonObject> ok) {
        Ui.async(cloud.cbPost(action, o), ok, Ui::toast);
    }

    /**
     * Builds a JSON object from alternating keys and values. Keys must be Strings, or the cast
     * throws. A trailing key without a value is skipped by the i + 1 < length test. Numbers and
     * Booleans keep their JSON type, null becomes JSON null, and anything else is stored as its
     * `toString()`. For example, obj("id", 7L, "act", "add") gives {"id":7,"act":"add"}.
     */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return o;
    }

    // ---------- Item thumbnails (skin front / block cube / file icon) ----------

    /** A market thumbnail: a block cube, a skin's front view, or a file icon. */
    static final class Thumb extends JComponent {
        /**
         * The builders in this class set these fields directly. Painting layers them as
         * background, land grid, number tile, and then either `img` or the file icon.
         */
        private java.awt.image.BufferedImage img;
        private String emoji, ext, excerpt;
        private Color[] bg;
        /**
         * True means nearest-neighbour scaling that fits the whole image inside the tile. False
         * means default interpolation with a scale that covers the tile and lets the rounded clip
         * crop the overflow.
         */
        private boolean pixel = true;
        /**
         * Draws the 4x4 chunk map used by the land cards.
         */
        private boolean landGrid;
        /**
         * A phone-number string drawn as a tile. When it is set, the builders also set `bg`.
         */
        private String number;

        Thumb() { setOpaque(false); }
        @Override public Dimension getPreferredSize() {
            // A size set by the caller wins. Otherwise the thumbnail is square, and before layout
            // gives it a width, it asks for 180 scaled pixels.
            if (isPreferredSizeSet()) return super.getPreferredSize();
            int w = getWidth() > 0 ? getWidth() : Kit.px(180);
            return new Dimension(w, w);
        }

        @Override protected void paintComponent(Graphics g0) {
            // Paints on a copy of the graphics, so the clip and rendering hints set here do not
            // leak to later painting. The copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            Kit.aa(g);
            int w = getWidth(), h = getHeight();
            // Rounded corners with a 20-pixel arc. Everything painted afterwards, including
            // oversized cover images, is cut to this shape.
            g.setClip(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, Kit.px(20), Kit.px(20)));
            if (bg != null) {
                g.setPaint(new GradientPaint(0, 0, bg[0], w, h, bg[1]));
                g.fillRect(0, 0, w, h);
            } else { // chequerboard
                // With no gradient set, the tile gets 6-pixel checker cells. The cell at column 1,
                // row 0 has odd parity (1 + 0), so it gets the second, darker colour.
                int s = Kit.px(6);
                for (int y = 0; y < h; y += s)
                    for (int x = 0; x < w; x += s) {
                        g.setColor(((x / s + y / s) & 1) == 0 ? new Color(0x232347) : new Color(0x1a1a38));
                        g.fillRect(x, y, s, s);
                    }
            }
            if (landGrid) { // a 4x4 chunk map with the middle cells highlighted
                // Four cells and three gaps fill the width inside the padding. With pad 14, gap 3
                // and width 180 in the same units, cell = (180 - 28 - 9) / 4 = 35 after integer
                // division.
                int pad = Kit.px(14), gap = Kit.px(3), cell = (w - pad * 2 - gap * 3) / 4;
                for (int i = 0; i < 16; i++) {
                    // Indices run row by row: column is i % 4 and row is i / 4. So 5, 6, 9 and 10
                    // are the inner 2x2 cells; 5 is column 1, row 1.
                    boolean mid = i == 5 || i == 6 || i == 9 || i == 10;
                    g.setColor(mid ? new Color(0x4ade80) : new Color(74, 222, 128, 64));
                    g.fill(new java.awt.geom.RoundRectangle2D.Float(
                        pad + (i % 4) * (cell + gap), pad + (i / 4) * (cell + gap), cell, cell, Kit.px(6), Kit.px(6)));
                }
            }
            if (number != null) { // a phone number tile
                g.setFont(Kit.font(Font.PLAIN, 30));
                // `Rich.emoji` can return null. The phone image is then skipped while the number
                // text is still drawn. The tile's `repaint` is passed in as the callback.
                BufferedImage e = Rich.emoji("📞", this::repaint);
                int es = Kit.px(34);
                if (e != null) g.drawImage(e, (w - es) / 2, h / 2 - es - Kit.px(4), es, es, null);
                g.setColor(Color.WHITE);
                g.setFont(new java.awt.Font("Monospaced", java.awt.Font.BOLD, Kit.px(22)));
                // The number is centred horizontally under the phone image, using the width
                // measured in the bold monospaced font.
                int tw = g.getFontMetrics().stringWidth(number);
                g.drawString(number, (w - tw) / 2, h / 2 + Kit.px(24));
            }
            if (img != null) {
                if (pixel) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                // The fit mode decides the scale k. A 16x32 skin in a 180x180 tile with `pixel`
                // true gets k = min(11.25, 5.625) = 5.625, so 90x180 centred at x = 45. An 800x400
                // cover with `pixel` false gets k = max(0.225, 0.45) = 0.45, so 360x180 drawn at x
                // = -90 and clipped.
                double k = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
                if (!pixel) k = Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
                int iw = (int) (img.getWidth() * k), ih = (int) (img.getHeight() * k);
                g.drawImage(img, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
            } else if (emoji != null) { // file
                BufferedImage e = Rich.emoji(emoji, this::repaint);
                int es = Kit.px(46);
                if (e != null) g.drawImage(e, (w - es) / 2, h / 2 - es + Kit.px(4), es, es, null);
                g.setColor(new Color(255, 255, 255, 204));
                g.setFont(Kit.font(Font.BOLD, 12));
                // A missing extension shows ".FILE". An extension of "pdf" shows ".PDF".
                String x = "." + (ext == null ? "file" : ext).toUpperCase();
                g.drawString(x, (w - g.getFontMetrics().stringWidth(x)) / 2, h / 2 + Kit.px(22));
                if (excerpt != null && !excerpt.isEmpty()) {
                    g.setColor(new Color(255, 255, 255, 140));
                    g.setFont(Kit.font(Font.PLAIN, 10.5f));
                    // Excerpts over 60 characters are cut to 60 with an ellipsis. The start x is
                    // at least 8 scaled pixels, so a line wider than the tile starts at the left
                    // padding rather than off the tile.
                    String s2 = excerpt.length() > 60 ? excerpt.substring(0, 60) + "…" : excerpt;
                    g.drawString(s2, Math.max(Kit.px(8), (w - g.getFontMetrics().stringWidth(s2)) / 2), h / 2 + Kit.px(40));
                }
            }
            g.dispose();
        }
    }

    /** Front view of a 64x64 or 64x32 legacy skin on a 16x32 canvas. */
    static java.awt.image.BufferedImage skinFront(java.awt.image.BufferedImage s) {
        // Returns a 16x32 image at one pixel per skin texel. Null input, or a width under 64,
        // gives null, and `itemThumb` then leaves the tile with only its background.
        if (s == null) return null;
        // The scale factor for high-resolution skins: a 128-pixel-wide skin gives sc = 2, and
        // every source rectangle below is doubled.
        int sc = s.getWidth() / 64;
        if (sc < 1) return null;
        // A height of exactly half the width marks the 64x32 layout, for example 128x64 with sc =
        // 2. That layout has no separate left arm or left leg area.
        boolean legacy = s.getHeight() == 32 * sc; // 64x32 -> mirror limbs
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(16, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Draws one region. Source coordinates are multiplied by `sc`, while destination
        // coordinates stay at texel size. For the right arm with sc = 2, source (88,40) of size
        // 8x24 lands in the destination rectangle from (0,8) to (4,20).
        java.util.function.BiConsumer<int[], Boolean> d = (r, flip) -> {
            // r = {sx, sy, sw, sh, dx, dy}
            int sx = r[0] * sc, sy = r[1] * sc, sw = r[2] * sc, sh = r[3] * sc, dx = r[4], dy = r[5];
            // Passing the destination x edges in reverse order (dx + width, then dx) makes
            // `drawImage` mirror the region horizontally.
            if (flip) g.drawImage(s, dx + r[2], dy, dx, dy + r[3], sx, sy, sx + sw, sy + sh, null);
            else g.drawImage(s, dx, dy, dx + r[2], dy + r[3], sx, sy, sx + sw, sy + sh, null);
        };
        d.accept(new int[]{8, 8, 8, 8, 4, 0}, false);          // head
        // The hat layer is drawn after the head at the same spot, so its transparent pixels let
        // the face show through.
        d.accept(new int[]{40, 8, 8, 8, 4, 0}, false);          // hat overlay
        d.accept(new int[]{20, 20, 8, 12, 4, 8}, false);        // body
        d.accept(new int[]{44, 20, 4, 12, 0, 8}, false);        // right arm (viewer's left)
        // In the 64x32 layout the right arm region is reused, mirrored, for the left arm. Newer
        // layouts have their own left arm at (36,52).
        if (legacy) d.accept(new int[]{44, 20, 4, 12, 12, 8}, true);  // mirrored
        else d.accept(new int[]{36, 52, 4, 12, 12, 8}, false);        // left arm
        d.accept(new int[]{4, 20, 4, 12, 4, 20}, false);        // right leg (viewer's left)
        // The legs follow the same rule: the right leg mirrored for 64x32 skins, or the separate
        // left leg at (20,52).
        if (legacy) d.accept(new int[]{4, 20, 4, 12, 8, 20}, true);
        else d.accept(new int[]{20, 52, 4, 12, 8, 20}, false);
        g.dispose();
        return out;
    }

    /** A 2.5D isometric cube of a block from its top/side PNGs. Null if no side. */
    static java.awt.image.BufferedImage blockCube(java.awt.image.BufferedImage top, java.awt.image.BufferedImage side, int size) {
        // Without a side texture there is no cube, and the caller gets null. A missing top reuses
        // the side texture.
        if (side == null) return null;
        if (top == null) top = side;
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The cube edge is s = size / 2.1, and (ux, uy) is that edge at 30 degrees (cos 30 ≈
        // 0.866, sin 30 = 0.5). For size 160: s ≈ 76.2, centre x 80, cy ≈ 43.2, ux ≈ 66.0, uy ≈
        // 38.1. The cube then spans x ≈ 14…146 and y ≈ 5.1…157.5, inside the image.
        double s = size / 2.1, cx = size / 2.0, cy = size * 0.27;
        double ux = s * 0.866, uy = s * 0.5;
        // The top face is a diamond. It starts at the top corner (80, ≈5.1), with u running
        // down-right and v down-left. It is not shaded.
        quad(g, top, cx, cy - uy, ux, uy, -ux, uy, 0f);                 // top face
        // The left face hangs from the left corner, with u along the lower-left top edge and v
        // straight down by s. It is darkened by 18%.
        quad(g, side, cx - ux, cy, ux, uy, 0, s, 0.18f);                // left face
        // The right face starts at the front-bottom corner of the top diamond, with u going
        // up-right and v down. Its 36% shade is darker than the left face's 18%.
        quad(g, side, cx, cy + uy, ux, -uy, 0, s, 0.36f);               // right face
        g.dispose();
        return out;
    }
    /** Paints img mapped onto the parallelogram (ox,oy)+u(ux,uy)+v(vx,vy), with optional shade. */
    private static void quad(Graphics2D g, java.awt.image.BufferedImage img,
            double ox, double oy, double ux, double uy, double vx, double vy, float shade) {
        // The matrix maps image pixel (px, py) to origin + (px / W) * u + (py / H) * v. The
        // image's corners therefore land exactly on the parallelogram's corners, whatever the
        // texture's size.
        java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform(
            ux / img.getWidth(), uy / img.getWidth(), vx / img.getHeight(), vy / img.getHeight(), ox, oy);
        Graphics2D q = (Graphics2D) g.create();
        q.transform(t);
        q.drawImage(img, 0, 0, null);
        // The shade rectangle is drawn in image space under the same transform, so it covers
        // exactly the face. A shade of 0.18 gives black at alpha round(45.9) = 46.
        if (shade > 0) { q.setColor(new Color(0, 0, 0, Math.round(shade * 255))); q.fillRect(0, 0, img.getWidth(), img.getHeight()); }
        q.dispose();
    }

    private static String fileIcon(String cat) {
        // A linear scan of the 11 known categories. An unknown or empty category returns the
        // package emoji.
        for (String[] f : FILE_ICONS) if (f[0].equals(cat)) return f[1];
        return "📦";
    }

    /** Build a Thumb for any market item (skin / block / file) from its JSON. */
    static Thumb itemThumb(JsonObject it) {
        Thumb t = new Thumb();
        // Everything drawn comes from the item's "data" object. A kind other than file, skin or
        // block yields a bare tile with the checkerboard background.
        JsonObject d = Ui.o(it.get("data"));
        String k = Ui.s(it, "kind");
        if ("file".equals(k)) {
            java.awt.image.BufferedImage cover = Kit.Images.dataUrl(Ui.s(d, "cover"));
            // A cover image uses fill-and-crop scaling. Without one, the tile falls back to the
            // category emoji, the extension, an excerpt and a dark gradient.
            if (cover != null) { t.img = cover; t.pixel = false; }
            else {
                t.emoji = fileIcon(Ui.s(d, "category"));
                t.ext = Ui.s(d, "ext", "file");
                t.excerpt = Ui.s(d, "excerpt");
                t.bg = new Color[] { new Color(0x23235a), new Color(0x15152f) };
            }
        } else if ("skin".equals(k)) {
            // Skins keep `pixel` true, so the small front view is scaled up with hard edges and
            // fitted inside the tile.
            t.img = skinFront(Kit.Images.dataUrl(Ui.s(d, "skin")));
        } else if ("block".equals(k)) {
            java.awt.image.BufferedImage side = Kit.Images.dataUrl(Ui.s(d, "side"));
            java.awt.image.BufferedImage top = Kit.Images.dataUrl(Ui.s(d, "top"));
            // A block with no side image gets a null `img`, and the tile stays empty apart from
            // its checkerboard.
            t.img = blockCube(top, side, 160);   // isometric 2.5D cube
            t.pixel = false;
        }
        return t;
    }

    // ---------- Item card (shared by marketplace / shops / creations / locker) ----------

    private JComponent itemCard(JsonObject it, boolean manage, boolean inLocker, String equipped) {
        // `manage` adds the edit and delete controls for the user's own items. `equipped` is the
        // id of the equipped skin as a string, compared against this item's id.
        Kit.Box c = card();
        JPanel col = Kit.col();
        Thumb th = itemThumb(it);
        th.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(th);
        col.add(Kit.vgap(10));
        JPanel nm = new JPanel(new BorderLayout(Kit.px(6), 0)); nm.setOpaque(false);
        nm.add(Kit.text(Ui.s(it, "name"), Font.BOLD, 14, Color.WHITE), BorderLayout.CENTER);
        if (Ui.b(it, "official"))
            nm.add(badge("Official", new Color(250, 204, 21, 51), new Color(0xFDE047)), BorderLayout.EAST);
        col.add(Kit.full(nm));
        String k = Ui.s(it, "kind");
        JsonObject d = Ui.o(it.get("data"));
        // The file label combines category emoji, uppercased extension and size. A document with
        // extension "pdf" reads as "📄 PDF · " followed by the `Kit.size` text.
        String kindLabel = "skin".equals(k) ? "🧍 Skin" : ("block".equals(k) ? "🧱 Block"
            : fileIcon(Ui.s(d, "category")) + " " + Ui.s(d, "ext", "file").toUpperCase() + " · " + Kit.size(Ui.n(d, "size")));
        // Official items name CloudLife as the seller. Others show the creator, or the word
        // "creator" when that field is empty.
        col.add(Kit.full(Kit.wrap(kindLabel + " · " + (Ui.b(it, "official") ? "CloudLife" : Ui.s(it, "creator", "creator"))
            + " · " + Ui.fmt(Ui.n(it, "sales")) + " sold", Label.LEFT, 12f, Kit.DIM, 2)));
        col.add(Kit.vgap(8));
        // actions
        JPanel acts = Kit.flow(4);
        long id = Ui.n(it, "id");
        // Owned items get use actions instead of a price. `locker` forces "owned" to true before
        // calling.
        if (Ui.b(it, "owned")) {
            if ("file".equals(k)) {
                // The suggested file name is the item name plus its extension, with "bin" when the
                // item has none.
                acts.add(Kit.small("⬇ Download", Kit.Style.GOOD, () -> downloadFile(id, Ui.s(it, "name") + "." + Ui.s(d, "ext", "bin"))));
                // Asks the server to copy the purchase into Cloud Drive, then confirms with a
                // toast.
                acts.add(Kit.small("☁️", Kit.Style.CB, () -> post("file_to_drive", obj("id", id),
                    x -> Ui.toast("Saved to Cloud Drive › Marketplace Purchases", true))));
            } else if ("skin".equals(k)) {
                // Compares string forms: an equipped value of "42" matches id 42. Only the label
                // changes; the button still posts equip_skin.
                boolean wearing = equipped != null && equipped.equals(Long.toString(id));
                acts.add(Kit.small(wearing ? "✔ Wearing" : "Wear", Kit.Style.GOOD,
                    () -> post("equip_skin", obj("item_id", id), x -> { Ui.toast("Skin equipped. Other players see it right away.", true); if ("locker".equals(tab)) locker(); })));
            } else acts.add(badge("Owned", new Color(52, 211, 153, 51), new Color(0x6EE7B7)));
        } else {
            long price = Ui.n(it, "price");
            // A price of 0 or less is labelled "Get free". It still goes through the same
            // confirmation and market_buy.
            String label = price > 0 ? Ui.fmt(price) + " CB" : "Get free";
            acts.add(Kit.small(label, Kit.Style.PRIMARY, () -> {
                if (!Kit.confirm(root, "Buy " + Ui.s(it, "name") + "?",
                    "Price: " + label + ". It goes into My Items right away.", "Buy", false)) return;
                post("market_buy", obj("id", id), br -> {
                    // The message is picked in order. A non-empty drive_file_id means it was saved
                    // to Drive. An explicit delivered=false means Drive was full. Anything else,
                    // including a reply without "delivered", gives the plain added message.
                    Ui.toast(!Ui.s(br, "drive_file_id").isEmpty()
                        ? "Bought! Saved to Cloud Drive › Marketplace Purchases."
                        : (br.has("delivered") && !Ui.b(br, "delivered"))
                            ? "Bought! Your Drive is full, so download it from My Items."
                            : "Added to your items: " + Ui.s(it, "name"), true);
                    // Refreshes the balance and rebuilds the current tab, so the bought card shows
                    // its owned actions.
                    balance(); go(tab);
                });
            }));
        }
        // Edit and delete need both `manage` (only My Shop passes true) and the server's "mine"
        // flag.
        if (manage && Ui.b(it, "mine")) {
            acts.add(Kit.small("Edit", Kit.Style.CB, () -> editItem(id)));
            acts.add(Kit.small("🗑", Kit.Style.DANGER, () -> deleteListing(id)));
            String st = Ui.s(it, "status");
            // Badge colours by status: "listed" green, "removed" red, any other non-empty status
            // translucent white.
            if (!st.isEmpty()) acts.add(badge(st, "listed".equals(st) ? new Color(52, 211, 153, 51)
                : "removed".equals(st) ? new Color(248, 113, 113, 51) : new Color(255, 255, 255, 26), Color.WHITE));
        }
        col.add(Kit.full(acts));
        c.add(col);
        return c;
    }

    /**
     * Each row holds a tier key, an accent colour and a label. Row 4, "standard", is the fallback
     * for unknown tiers.
     */
    private static final Object[][] TIERS = {
        {"legendary", new Color(0xF59E0B), "👑 Legendary"}, {"epic", new Color(0xA855F7), "💎 Epic"},
        {"rare", new Color(0x3B82F6), "✨ Rare"}, {"uncommon", new Color(0x22C55E), "⭐ Uncommon"},
        {"standard", new Color(0x64748b), "Standard"} };

    /** A Cloud Number card in the marketplace grid. */
    private JComponent numberCard(JsonObject n) {
        // Starts at the fallback row, then takes the row whose key matches the number's "tier".
        Object[] t = TIERS[4];
        for (Object[] x : TIERS) if (x[0].equals(Ui.s(n, "tier"))) t = x;
        Kit.Box c = card();
        JPanel col = Kit.col();
        Thumb th = new Thumb();
        Color tc = (Color) t[1];
        // The tile gradient starts with the tier colour at alpha 51 and fades into the dark panel
        // colour.
        th.bg = new Color[] { new Color(tc.getRed(), tc.getGreen(), tc.getBlue(), 51), new Color(0x121233) };
        th.number = Ui.s(n, "display");
        th.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(th);
        col.add(Kit.vgap(10));
        col.add(Kit.full(Kit.text("Cloud Number " + Ui.s(n, "display"), Font.BOLD, 14, Color.WHITE)));
        JPanel meta = Kit.flow(4, badge((String) t[2], tc, Color.WHITE),
            Kit.text(Ui.s(n, "pattern") + (Ui.s(n, "owner").isEmpty() ? "" : " · by " + Ui.s(n, "owner")),
                Label.LEFT, 12f, Kit.DIM));
        col.add(Kit.full(meta));
        col.add(Kit.vgap(8));
        String num = Ui.s(n, "number");
        long price = Ui.n(n, "price");
        // The user's own listing links to Cloud Phone's "mine" tab instead of offering a buy
        // button.
        if (Ui.s(n, "owner").equals(cloud.username())) {
            col.add(Kit.full(Kit.flow(4, Kit.small("Your listing", Kit.Style.CB, () -> LauncherMain.openPage("cloud-phone", "?tab=mine")))));
        } else {
            col.add(Kit.full(Kit.flow(4, Kit.small(Ui.fmt(price) + " CB", Kit.Style.PRIMARY, () -> {
                // `PhoneApp.pretty` formats the number for the dialog and toasts. The raw "number"
                // is what is posted to phone_buy.
                String shown = PhoneApp.pretty(num);
                if (!Kit.confirm(root, "Buy Cloud Number " + shown + "?", "Price: " + Ui.fmt(price) + " CB. It becomes yours right away; manage it in Cloud Phone.", "Buy", false)) return;
                post("phone_buy", obj("number", num), x -> { Ui.toast("🎉 " + shown + " is yours! Open Cloud Phone to use it.", true); balance(); go(tab); });
            }))));
        }
        c.add(col);
        return c;
    }

    // ---------- CloudLife land offers + player listings ----------

    private static String landWhere(JsonObject l) {
        // Block bounds are appended only when both the "x" and "z" arrays hold two entries. The
        // world suffix is left out for world 0 or 1. Chunk 3,-2 with x [48,63] and z [-32,-17] in
        // world 1 reads "Chunk 3, -2 · blocks 48…63 × -32…-17".
        JsonObject br = Ui.o(l.get("block_range"));
        JsonArray x = Ui.a(br, "x"), z = Ui.a(br, "z");
        String r = (x.size() == 2 && z.size() == 2)
            ? " · blocks " + x.get(0).getAsInt() + "…" + x.get(1).getAsInt() + " × " + z.get(0).getAsInt() + "…" + z.get(1).getAsInt() : "";
        return "Chunk " + Ui.n(l, "chunk_x") + ", " + Ui.n(l, "chunk_z") + r
            + (Ui.n(l, "world_id") == 1 || Ui.n(l, "world_id") == 0 ? "" : " · world " + Ui.n(l, "world_id"));
    }

    /**
     * A player land listing, drawn as a green chunk-grid tile, a name, a location line, an
     * optional note and rule badges.
     */
    private JComponent landCard(JsonObject l) {
        Kit.Box c = card();
        JPanel col = Kit.col();
        Thumb th = new Thumb();
        th.bg = new Color[] { new Color(0x14532d), new Color(0x0f172a) };
        th.landGrid = true;
        th.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(th);
        col.add(Kit.vgap(10));
        // Unnamed land is titled with its chunk coordinates, for example "Land 3, -2".
        col.add(Kit.full(Kit.text("🏡 " + (Ui.s(l, "name").isEmpty() ? "Land " + Ui.n(l, "chunk_x") + ", " + Ui.n(l, "chunk_z") : Ui.s(l, "name")),
            Font.BOLD, 14, Color.WHITE)));
        col.add(Kit.full(Kit.wrap(landWhere(l) + " · by " + Ui.s(l, "owner"), Label.LEFT, 12f, Kit.DIM, 3)));
        if (!Ui.s(l, "note").isEmpty()) col.add(Kit.full(Kit.wrap(Ui.s(l, "note"), Label.LEFT, 12f, Kit.DIM, 2)));
        // rule badges: who may build, break and fly on this land
        JsonObject r = Ui.o(l.get("rules"));
        // Only these four rule values are shortened; "everyone" is shown as "all". Any other value
        // is shown as it comes. The "interact" rule gets no badge on these cards.
        java.util.Map<String, String> lab = java.util.Map.of("owner", "owner", "members", "members", "everyone", "all", "nobody", "none");
        col.add(Kit.vgap(6));
        col.add(Kit.full(Kit.flow(4,
            badge("🧱 " + lab.getOrDefault(Ui.s(r, "build"), Ui.s(r, "build")), new Color(255, 255, 255, 26), Color.WHITE),
            badge("⛏️ " + lab.getOrDefault(Ui.s(r, "break"), Ui.s(r, "break")), new Color(255, 255, 255, 26), Color.WHITE),
            badge("🕊️ " + lab.getOrDefault(Ui.s(r, "fly"), Ui.s(r, "fly")), new Color(255, 255, 255, 26), Color.WHITE))));
        col.add(Kit.vgap(8));
        // "for_sale" carries the asking price in CB.
        long price = Ui.n(l, "for_sale");
        // When the server marks the viewer's standing as "owner", the buy button is replaced by a
        // link to the Land tab.
        if ("owner".equals(Ui.s(l, "standing"))) {
            col.add(Kit.full(Kit.flow(4, Kit.small("Your listing", Kit.Style.CB, () -> go("land")))));
        } else {
            col.add(Kit.full(Kit.flow(4, Kit.small(Ui.fmt(price) + " CB", Kit.Style.PRIMARY, () -> buyLand(l, price)))));
        }
        c.add(col);
        return c;
    }

    /**
     * Used for player listings and for unclaimed chunks found by the Land lookup, whose
     * `land_info` reply carries chunk_x and chunk_z at the top level.
     */
    private void buyLand(JsonObject l, long price) {
        if (!Kit.confirm(root, "Buy this land?",
            "Chunk " + Ui.n(l, "chunk_x") + ", " + Ui.n(l, "chunk_z") + " for " + Ui.fmt(price) + " CB. It becomes yours right away - set who may build, break and fly there in 🏡 Land.", "Buy", false)) return;
        // A world_id of 0 is sent as world 1. The same mapping is used in `mineCard`.
        post("land_buy", obj("world_id", Ui.n(l, "world_id") == 0 ? 1 : Ui.n(l, "world_id"),
            "chunk_x", Ui.n(l, "chunk_x"), "chunk_z", Ui.n(l, "chunk_z")),
            x -> { Ui.toast("🏡 The land is yours!", true); balance(); go(tab); });
    }

    // ---------- Master Shop ----------

    private void master() {
        // All three sections are laid out before any data arrives. Three independent reads then
        // fill them, and they may finish in any order.
        JPanel col = Kit.col();
        col.add(Kit.full(h2("⭐ Official & featured")));
        // Starts with a "Loading…" placeholder that only the featured reply replaces. On error the
        // placeholder stays, because failures are ignored.
        JPanel grid = Kit.grid(180, 14);
        grid.add(Kit.empty("⏳", "Loading…"));
        col.add(Kit.full(grid));
        col.add(Kit.vgap(20));
        col.add(Kit.full(h2("🌍 Realms")));
        JPanel realms = Kit.grid(220, 14);
        col.add(Kit.full(realms));
        col.add(Kit.vgap(20));
        col.add(Kit.full(h2("💠 CloudBits")));
        JPanel pk = Kit.grid(220, 14);
        col.add(Kit.full(pk));
        set(col);

        // Only featured items, sorted by popularity. Buying one from here calls `go(tab)`, which
        // rebuilds this whole screen.
        Ui.async(cloud.cb("market_browse", java.util.Map.of("featured", "1", "sort", "popular")), d -> {
            grid.removeAll();
            // `removeAll` drops the placeholder before the cards are added.
            for (JsonElement e : Ui.a(d, "items")) grid.add(itemCard(Ui.o(e), false, false, null));
            if (Ui.a(d, "items").size() == 0) grid.add(Kit.empty("⭐", "Nothing featured right now."));
            // The outer panel is revalidated too, so the taller grid is not cut off.
            grid.revalidate(); panel.revalidate();
        }, e -> {});

        Ui.async(cloud.cb("catalog"), d -> {
            for (JsonElement e : Ui.a(d, "tiers")) {
                JsonObject t = Ui.o(e);
                // Parses the tier's "#rrggbb" colour. A missing value uses the default, and a
                // value that `Color.decode` rejects falls back to the same colour.
                Color tc; try { tc = Color.decode(Ui.s(t, "color", "#7c83ff")); }
                catch (Exception ex) { tc = new Color(0x7c83ff); }
                // The card's border takes the tier colour, replacing the line colour set by
                // `card()`.
                Kit.Box c = card(); c.border(tc);
                JPanel cc = Kit.col();
                cc.add(Kit.full(Kit.text(Ui.s(t, "name") + " Realm", Font.BOLD, 16, tc)));
                cc.add(Kit.full(Kit.text(Ui.n(t, "players") + " players · " + Ui.n(t, "plugins")
                    + " plugins · " + Ui.n(t, "npcs") + " NPCs", Label.LEFT, 12f, Kit.DIM)));
                cc.add(Kit.vgap(10));
                cc.add(Kit.full(Kit.text(Ui.fmt(Ui.n(t, "lifetime")) + " CB lifetime", Font.BOLD, 14, Color.WHITE)));
                cc.add(Kit.full(Kit.text(Ui.fmt(Ui.n(t, "daily")) + " CB per day", Font.BOLD, 14, Color.WHITE)));
                cc.add(Kit.vgap(10));
                // Both buttons only open the Realms page; nothing is bought here.
                cc.add(Kit.full(Kit.flow(6, Kit.small("Own", Kit.Style.PRIMARY, () -> LauncherMain.openPage("realms")),
                    Kit.small("Rent", Kit.Style.CB, () -> LauncherMain.openPage("realms")))));
                c.add(cc);
                realms.add(c);
            }
            realms.revalidate(); panel.revalidate();
        }, e -> {});

        Ui.async(cloud.cb("packages"), d -> {
            for (JsonElement e : Ui.a(d, "packages")) {
                JsonObject p = Ui.o(e);
                Kit.Box c = card();
                JPanel cc = Kit.col();
                // A package without a name is titled with its bit count, for example "1,000 CB" if
                // `Ui.fmt` groups digits.
                cc.add(Kit.full(Kit.text(Ui.s(p, "name", Ui.fmt(Ui.n(p, "bits")) + " CB"), Font.BOLD, 16, Color.WHITE)));
                cc.add(Kit.full(Kit.text(Ui.fmt(Ui.n(p, "bits")) + " CloudBits"
                    + (Ui.n(p, "bonus") > 0 ? " + " + Ui.fmt(Ui.n(p, "bonus")) + " bonus" : ""),
                    Label.LEFT, 12.5f, Kit.DIM)));
                cc.add(Kit.vgap(10));
                // Cents are shown as dollars with two decimals: 499 becomes "Buy · $4.99". Zero or
                // missing cents give a plain "Buy".
                long cents = Ui.n(p, "price_cents");
                cc.add(Kit.full(Kit.flow(6, Kit.small(cents > 0
                    ? "Buy · $" + String.format("%.2f", cents / 100.0) : "Buy", Kit.Style.PRIMARY,
                    () -> openWeb.accept("?page=cloudbits")))));
                c.add(cc); pk.add(c);
            }
            // With no packages from the server, a hint card points to the wallet instead.
            if (Ui.a(d, "packages").size() == 0) pk.add(Kit.empty("💠", "Buy CloudBits from your wallet."));
            pk.revalidate(); panel.revalidate();
        }, e -> {});
    }

    // ---------- Global Marketplace ----------

    private void marketplace() {
        // Rebuilds the toolbar and grid on each filter change, so every control is drawn from the
        // current field values. Search typing reloads only the grid.
        JPanel col = Kit.col();
        // toolbar: search, type segment, sort, file category, free only
        JPanel filters = Kit.flow(10);
        Kit.Field qf = Kit.field("Search…");
        // Restores the last search text when the tab is rebuilt.
        qf.setText(q);
        qf.setPreferredSize(new Dimension(Kit.px(260), Kit.px(38)));
        filters.add(qf);
        Kit.Box seg = new Kit.Box(new Color(0, 0, 0, 89), 10).border(Kit.CB_LINE);
        seg.pad(3, 3, 3, 3);
        JPanel segRow = Kit.row(0);
        String[][] kinds = {{"", "All"}, {"skin", "Skins"}, {"block", "Blocks"},
            {"file", "Files"}, {"number", "📞 Numbers"}, {"land", "🏡 Land"}};
        for (String[] k : kinds) {
            // The active kind is drawn with the primary style. The others get the plain style and
            // a dimmed foreground.
            boolean on = k[0].equals(kind);
            JButton b = Kit.small(k[1], on ? Kit.Style.PRIMARY : Kit.Style.PLAIN,
                () -> { kind = k[0]; page = 0; marketplace(); });
            if (!on) b.setForeground(new Color(238, 240, 255, 158));
            segRow.add(b);
        }
        seg.add(segRow);
        filters.add(seg);
        JComboBox<String> sortBox = new JComboBox<>(new String[]{"Best selling", "Newest", "Price ↑", "Price ↓"});
        String[] sorts = {"popular", "new", "price_asc", "price_desc"};
        // The box is set to the stored sort before the listener is attached. Setting it therefore
        // starts no extra reload.
        sortBox.setSelectedIndex(java.util.Arrays.asList(sorts).indexOf(sort));
        sortBox.addActionListener(e -> { sort = sorts[sortBox.getSelectedIndex()]; page = 0; marketplace(); });
        filters.add(sortBox);
        // The category box exists only for files. Other kinds keep `category` in memory, but
        // `loadGrid` sends an empty category for them.
        if ("file".equals(kind)) {
            JComboBox<String> cat = new JComboBox<>();
            cat.addItem("All file types");
            for (String[] f : FILE_ICONS) cat.addItem(f[1] + " " + f[0]);
            // Combo index is array index plus one: "audio" is entry 5, so combo index 6.
            for (int i = 0; i < FILE_ICONS.length; i++) if (FILE_ICONS[i][0].equals(category)) cat.setSelectedIndex(i + 1);
            // Index 0 clears the category; any other index selects FILE_ICONS[index - 1]. The
            // listener is again added after the initial selection.
            cat.addActionListener(e -> { category = cat.getSelectedIndex() == 0 ? "" : FILE_ICONS[cat.getSelectedIndex() - 1][0]; page = 0; marketplace(); });
            filters.add(cat);
        }
        JCheckBox fr = new JCheckBox("Free only", free);
        fr.setOpaque(false); fr.setForeground(Color.WHITE);
        // Toggling free resets the page and rebuilds, because free mode also hides numbers and
        // land.
        fr.addActionListener(e -> { free = fr.isSelected(); page = 0; marketplace(); });
        filters.add(fr);
        col.add(Kit.full(filters));
        col.add(Kit.vgap(12));
        JPanel grid = Kit.grid(180, 14);
        grid.add(Kit.empty("⏳", "Loading…"));
        col.add(Kit.full(grid));
        JPanel pages = new JPanel(new FlowLayout(FlowLayout.CENTER, Kit.px(8), Kit.px(12)));
        pages.setOpaque(false);
        col.add(Kit.full(pages));
        set(col);

        // Typing waits 300 ms after the last keystroke, then saves the text, resets the page and
        // reloads only the grid. The search field is not rebuilt and keeps its focus.
        Runnable deb = Kit.debounce(300, () -> { q = qf.getText(); page = 0; loadGrid(grid, pages); });
        qf.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            // Attribute changes carry no text edits, so they trigger no search.
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
        // The first load runs right away, without the debounce delay.
        loadGrid(grid, pages);
    }

    /**
     * Runs up to three reads in parallel: market items, Cloud Numbers and land. Their cards are
     * merged into one grid, and the Prev/Next buttons are rebuilt. Reads that are not wanted
     * become already-completed empty objects, so the joining below treats all three the same.
     */
    private void loadGrid(JPanel grid, JPanel pages) {
        // Takes a new sequence number. A reply is drawn only if no newer load has started since,
        // so a slow old search cannot overwrite a newer one.
        final int my = ++gridSeq;
        boolean wantItems = !"number".equals(kind) && !"land".equals(kind);
        // Numbers come only on page 0 of "All" or "Numbers", never in free mode, because
        // `phone_market` gets no page parameter. With kind "" on page 1, only items are fetched.
        boolean wantNumbers = !free && ("number".equals(kind) || kind.isEmpty()) && page == 0;
        // Land joins "All" only on page 0, but under the "land" kind it follows the current page.
        // With kind "land" on page 2, land_browse gets page "2".
        boolean wantLand = !free && ("land".equals(kind) || kind.isEmpty()) && ("land".equals(kind) || page == 0);
        java.util.Map<String, String> p = new java.util.LinkedHashMap<>();
        p.put("kind", kind); p.put("sort", sort); p.put("q", q); p.put("page", Integer.toString(page));
        // The category is sent as "" for every kind except "file".
        p.put("category", "file".equals(kind) ? category : "");
        if (free) p.put("free", "1");
        var items = wantItems ? cloud.cb("market_browse", p) : CompletableFuture.completedFuture(new JsonObject());
        // map the unified sort vocabulary onto phone_market's own (new | price_desc)
        String numSort = "new".equals(sort) ? "new" : "price_desc".equals(sort) ? "price_desc" : "";
        // A failed numbers read becomes an empty object, so it cannot make `allOf` fail.
        var nums = wantNumbers ? cloud.cb("phone_market", java.util.Map.of("q", q, "sort", numSort))
            // a failure here just leaves the numbers out
            .exceptionally(t -> new JsonObject()) : CompletableFuture.completedFuture(new JsonObject());
        // same vocabulary: land_browse takes new | price_asc | price_desc
        String landSort = "price_asc".equals(sort) || "price_desc".equals(sort) || "new".equals(sort) ? sort : "new";
        var land = wantLand ? cloud.cb("land_browse", java.util.Map.of("q", q, "sort", landSort,
            "page", "land".equals(kind) ? Integer.toString(page) : "0"))
            .exceptionally(t -> new JsonObject()) : CompletableFuture.completedFuture(new JsonObject());
        // `allOf` can only fail through `items`, since the other two swallow errors. The UI work
        // is moved to the Swing event thread with `invokeLater`, because `whenComplete` can run on
        // whichever thread finished the last read.
        CompletableFuture.allOf(items, nums, land).whenComplete((x, err) -> SwingUtilities.invokeLater(() -> {
            if (my != gridSeq) return;
            grid.removeAll();
            // The item read failed: its error message replaces the grid, and the paging buttons
            // are left as they were.
            if (err != null && items.isCompletedExceptionally()) {
                grid.add(Kit.empty("⚠️", Cloud.error(err)));
                grid.revalidate(); return;
            }
            // All three futures are done and only `items` could have failed, so these joins return
            // without waiting or throwing.
            JsonObject d = items.join(), n = nums.join(), l = land.join();
            int count = 0;
            for (JsonElement e : Ui.a(d, "items")) { grid.add(itemCard(Ui.o(e), false, false, null)); count++; }
            for (JsonElement e : Ui.a(n, "numbers")) { grid.add(numberCard(Ui.o(e))); count++; }
            for (JsonElement e : Ui.a(l, "land")) { grid.add(landCard(Ui.o(e))); count++; }
            // The empty message depends on the kind. The land hint quotes the server's base_price,
            // or 250 when that is missing or zero.
            if (count == 0) grid.add(Kit.empty("🏬", "number".equals(kind)
                ? "No Cloud Numbers for sale right now. List one from Cloud Phone › My numbers."
                : "land".equals(kind) ? ("No land for sale right now. Own a chunk? List it from the 🏡 Land tab - or claim unclaimed land there for "
                    + Ui.fmt(Ui.n(l, "base_price") > 0 ? Ui.n(l, "base_price") : 250) + " CB.") : "Nothing here yet."));
            // Paging follows the land reply under the "land" kind and the item reply otherwise.
            // The numbers and land mixed into "All" never add pages.
            boolean more = "land".equals(kind) ? Ui.b(l, "more") : Ui.b(d, "more");
            pages.removeAll();
            // Prev and Next change the page and reload only the grid; the toolbar stays.
            if (page > 0) pages.add(Kit.small("← Prev", Kit.Style.CB, () -> { page--; loadGrid(grid, pages); }));
            if (more) pages.add(Kit.small("Next →", Kit.Style.CB, () -> { page++; loadGrid(grid, pages); }));
            grid.revalidate(); grid.repaint(); pages.revalidate(); panel.revalidate();
        }));
    }

    // ---------- Player shops ----------

    private void shops(int shopId) {
        // A positive id shows that user's shop page, and 0 shows the searchable directory.
        if (shopId > 0) {
            set(Kit.empty("⏳", "Loading shop…"));
            Ui.async(cloud.cb("market_shop", java.util.Map.of("user_id", Integer.toString(shopId))), d -> {
                // The reply is dropped if the user has already left the Player Shops tab.
                if (!"shops".equals(tab)) return;
                JsonObject s = Ui.o(d.get("shop"));
                JPanel col = Kit.col();
                col.add(Kit.small("← All shops", Kit.Style.CB, () -> shops(0)));
                col.add(Kit.vgap(12));
                Kit.Box hero = new Kit.Box(null, 20).border(Kit.CB_LINE2);
                // The shop colour tints the hero gradient. A missing or malformed colour falls
                // back to the default.
                Color sc; try { sc = Color.decode(Ui.s(s, "color", "#7c83ff")); }
                catch (Exception e) { sc = new Color(0x7c83ff); }
                hero.paint = new GradientPaint(0, 0, new Color(sc.getRed(), sc.getGreen(), sc.getBlue(), 85), 600, 200, new Color(0x121233));
                hero.pad(24, 24, 24, 24);
                JPanel hc = Kit.col();
                hc.add(Kit.full(Kit.text(Ui.s(s, "name"), Font.BOLD, 30, Color.WHITE)));
                hc.add(Kit.full(Kit.wrap(Ui.s(s, "tagline").isEmpty() ? "Designs by " + Ui.s(s, "owner") : Ui.s(s, "tagline"),
                    Label.LEFT, 16f, new Color(0xd6d8ff), 3)));
                hc.add(Kit.full(Kit.text(Ui.n(s, "items") + " items · " + Ui.fmt(Ui.n(s, "sales")) + " sold · by " + Ui.s(s, "owner"),
                    Label.LEFT, 12f, Kit.DIM)));
                hero.add(hc);
                col.add(Kit.full(hero));
                col.add(Kit.vgap(16));
                JPanel g = Kit.grid(180, 14);
                // Cards here never show management controls, even when the viewer owns the shop.
                for (JsonElement e : Ui.a(d, "items")) g.add(itemCard(Ui.o(e), false, false, null));
                if (Ui.a(d, "items").size() == 0) g.add(Kit.empty("🏪", "This shop is empty."));
                col.add(Kit.full(g));
                set(col);
            }, e -> { if ("shops".equals(tab)) set(Kit.empty("⚠️", e)); });
            return;
        }
        JPanel col = Kit.col();
        Kit.Field sq = Kit.field("Search shops…");
        sq.setPreferredSize(new Dimension(Kit.px(360), Kit.px(38)));
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); top.setOpaque(false);
        top.add(sq);
        col.add(Kit.full(top));
        col.add(Kit.vgap(12));
        JPanel g = Kit.grid(260, 14);
        col.add(Kit.full(g));
        set(col);

        // Reads the search field each time it runs, then replaces the directory grid with one card
        // per shop.
        Runnable draw = () -> Ui.async(cloud.cb("market_shops", java.util.Map.of("q", sq.getText())), d -> {
            g.removeAll();
            for (JsonElement e : Ui.a(d, "shops")) {
                JsonObject s = Ui.o(e);
                Kit.Box c = card();
                Color sc; try { sc = Color.decode(Ui.s(s, "color", "#7c83ff")); }
                catch (Exception ex) { sc = new Color(0x7c83ff); }
                // Each shop card gets a 4-pixel top stripe in the shop colour plus inner padding,
                // through a compound border.
                c.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(Kit.px(4), 0, 0, 0, sc), new EmptyBorder(Kit.px(14), Kit.px(16), Kit.px(16), Kit.px(16))));
                JPanel cc = Kit.col();
                cc.add(Kit.full(Kit.text(Ui.s(s, "name"), Font.BOLD, 16, Color.WHITE)));
                cc.add(Kit.full(Kit.text(Ui.s(s, "tagline").isEmpty() ? "by " + Ui.s(s, "owner") : Ui.s(s, "tagline"), Label.LEFT, 12f, Kit.DIM)));
                cc.add(Kit.vgap(10));
                JPanel pv = Kit.row(6);
                // Preview items get small thumbnails. Setting the preferred size makes
                // `Thumb.getPreferredSize` return it, and pinning the minimum and maximum keeps
                // them at 52 square inside the row.
                for (JsonElement pe : Ui.a(s, "preview")) {
                    Thumb t = itemThumb(Ui.o(pe));
                    t.setPreferredSize(new Dimension(Kit.px(52), Kit.px(52)));
                    t.setMinimumSize(t.getPreferredSize());
                    t.setMaximumSize(t.getPreferredSize());
                    pv.add(t);
                    pv.add(Kit.hgap(6));
                }
                cc.add(Kit.full(pv));
                cc.add(Kit.vgap(10));
                cc.add(Kit.full(Kit.text(Ui.n(s, "items") + " items · " + Ui.fmt(Ui.n(s, "sales")) + " sold", Label.LEFT, 12f, Kit.DIM)));
                c.add(cc);
                // A shop is identified by its owner's user_id. Clicking the card opens
                // `shops(sid)`.
                int sid = (int) Ui.n(s, "user_id");
                c.onClick(() -> shops(sid));
                g.add(c);
            }
            // The empty message also appears when a search finds nothing.
            if (Ui.a(d, "shops").size() == 0) g.add(Kit.empty("🏪", "No player shops yet. Design a skin or block and list it to open yours!"));
            g.revalidate(); g.repaint(); panel.revalidate();
        }, e -> { g.removeAll(); g.add(Kit.empty("⚠️", e)); g.revalidate(); });
        // Typing refreshes the directory 300 ms after the last keystroke. The first call below
        // runs at once.
        Runnable deb = Kit.debounce(300, draw);
        sq.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { deb.run(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) {}
        });
        draw.run();
    }

    // ---------- My Shop ----------

    private void myShop() {
        set(Kit.empty("⏳", "Loading your shop…"));
        // One "creations" read supplies the shop profile, the earnings total and the user's own
        // items.
        Ui.async(cloud.cb("creations"), d -> {
            // The reply is dropped if the user has left My Shop while it loaded.
            if (!"myshop".equals(tab)) return;
            JsonObject s = Ui.o(d.get("shop"));
            JPanel col = Kit.col();
            JPanel g = Kit.grid(280, 14);
            // Shop profile
            Kit.Box prof = card();
            JPanel pc = Kit.col();
            pc.add(Kit.full(Kit.text("Shop profile", Font.BOLD, 16, Color.WHITE)));
            pc.add(Kit.vgap(8));
            // The colour field shows "#7c83ff" as its placeholder and is then filled with the
            // saved colour, or that same default.
            Kit.Field sn = Kit.field(""), st = Kit.field(""), sc = Kit.field("#7c83ff");
            sn.setText(Ui.s(s, "name")); st.setText(Ui.s(s, "tagline")); sc.setText(Ui.s(s, "color", "#7c83ff"));
            pc.add(Kit.labelled("Shop name", sn));
            pc.add(Kit.labelled("Tagline", st));
            pc.add(Kit.labelled("Colour (#rrggbb)", sc));
            // Posts the three fields as typed; nothing is checked on this side.
            pc.add(Kit.button("Save shop", Kit.Style.PRIMARY, () -> post("shop_save",
                obj("name", sn.getText(), "tagline", st.getText(), "color", sc.getText()),
                x -> Ui.toast("Shop saved", true))));
            prof.add(pc);
            g.add(prof);
            // Earnings
            Kit.Box earn = card();
            JPanel ec = Kit.col();
            ec.add(Kit.full(Kit.text("Earnings", Font.BOLD, 16, Color.WHITE)));
            ec.add(Kit.vgap(6));
            ec.add(Kit.full(Kit.text(Ui.fmt(Ui.n(d, "earned")) + " CB", Font.BOLD, 30, Color.WHITE)));
            ec.add(Kit.full(Kit.wrap(Ui.n(s, "items") + " listed · " + Ui.fmt(Ui.n(s, "sales")) + " sales. You keep 90% of every sale.",
                Label.LEFT, 12f, Kit.DIM, 2)));
            ec.add(Kit.vgap(12));
            ec.add(Kit.full(Kit.flow(6,
                Kit.small("🎨 New skin", Kit.Style.CB, () -> LauncherMain.openPage("skin-studio")),
                Kit.small("🧱 New block", Kit.Style.CB, () -> LauncherMain.openPage("block-studio")),
                Kit.small("📤 Sell a file", Kit.Style.CB, this::sellFile))));
            earn.add(ec);
            g.add(earn);
            col.add(Kit.full(g));
            col.add(Kit.vgap(16));
            col.add(Kit.full(h2("Your designs")));
            JPanel items = Kit.grid(180, 14);
            // `manage` is true here, so each of the user's designs gets Edit, delete and a status
            // badge.
            for (JsonElement e : Ui.a(d, "items")) items.add(itemCard(Ui.o(e), true, false, null));
            if (Ui.a(d, "items").size() == 0)
                items.add(Kit.empty("🎨", "Nothing yet. Open a studio to design your first skin or block."));
            col.add(Kit.full(items));
            set(col);
        }, e -> { if ("myshop".equals(tab)) set(Kit.empty("🏪", e.toLowerCase().contains("sign in") ? "Sign in to open your shop." : e)); });
    }

    /**
     * Loads the item fresh before opening the editor, so the form shows current values rather than
     * the card's copy.
     */
    private void editItem(long id) {
        Ui.async(cloud.cb("market_item", java.util.Map.of("id", Long.toString(id))), d -> {
            JsonObject it = Ui.o(d.get("item"));
            JPanel p = Kit.col();
            Kit.Field name = Kit.field(""), price = Kit.field("0");
            name.setText(Ui.s(it, "name")); price.setText(Long.toString(Ui.n(it, "price")));
            Kit.Area desc = new Kit.Area("", 4); desc.setText(Ui.s(it, "description"));
            JComboBox<String> status = new JComboBox<>(new String[]{"Listed for sale", "Unlisted (owners keep it)", "Draft"});
            String[] sv = {"listed", "unlisted", "draft"};
            // An unknown status gives index -1, which is raised to 0, "Listed for sale".
            status.setSelectedIndex(Math.max(0, java.util.Arrays.asList(sv).indexOf(Ui.s(it, "status"))));
            p.add(Kit.labelled("Name", name));
            p.add(Kit.labelled("Description", desc));
            p.add(Kit.labelled("Price (CB, 0 = free)", price));
            p.add(Kit.labelled("Status", status));
            // Files have no studio. Skins open the skin studio and blocks the block studio, with
            // the item id as "?id=…".
            if (!"file".equals(Ui.s(it, "kind"))) p.add(Kit.small("Open in studio", Kit.Style.CB,
                () -> LauncherMain.openPage("skin".equals(Ui.s(it, "kind")) ? "skin-studio" : "block-studio",
                        "?id=" + Ui.n(it, "id"))));
            // Saves only when the modal returns true.
            if (Kit.modal(root, "Edit " + Ui.s(it, "name"), p, "Save", false, null)) {
                // A price that does not parse as a whole number becomes 0, which the form labels
                // as free.
                long pr; try { pr = Long.parseLong(price.getText().trim()); } catch (Exception e) { pr = 0; }
                post("market_update", obj("id", id, "name", name.getText(), "description", desc.getText(),
                    "price", pr, "status", sv[status.getSelectedIndex()]),
                    x -> { Ui.toast("Saved", true); go(tab); });
            }
        }, Ui::toast);
    }

    /**
     * Take a listing off the market. Unsold: hard-removed with its stored
     * copy. Sold: unlisted, and every buyer keeps their own copy.
     * For files that never touches the owner's original in Cloud Drive.
     */
    private void deleteListing(long id) {
        // Reads the item's sales count first, because the confirmation text depends on it. The
        // server's reply then picks the final toast.
        Ui.async(cloud.cb("market_item", java.util.Map.of("id", Long.toString(id))), d -> {
            JsonObject it = Ui.o(d.get("item"));
            long sales = Ui.n(it, "sales");
            // The wording changes with the count: one sale reads "The 1 buyer", three read "The 3
            // buyers".
            String note = sales > 0
                ? "It comes off the marketplace and your shop for good. The " + sales
                    + " buyer" + (sales == 1 ? "" : "s")
                    + " who paid for it keep their copy. Your original in Cloud Drive is not touched."
                : "Nobody has bought it, so the listing and its stored copy are erased. Your original in Cloud Drive is not touched.";
            if (!Kit.confirm(root, "Delete this listing: " + Ui.s(it, "name") + "?", note, "Delete", true)) return;
            post("market_delete", obj("id", id), r -> {
                // "kept_for_buyers" picks the toast: unlisted but kept for buyers, or fully
                // deleted.
                Ui.toast(Ui.b(r, "kept_for_buyers") ? "Removed from sale. Buyers keep their copies." : "Listing deleted", true);
                go(tab);
            });
        }, Ui::toast);
    }

    /** Save a file you bought to disk (straight, no Drive round-trip). */
    private void downloadFile(long id, String name) {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        // Suggests the user's Downloads folder and the item's file name.
        fc.setSelectedFile(new java.io.File(new java.io.File(System.getProperty("user.home"), "Downloads"), name));
        if (fc.showSaveDialog(root) != javax.swing.JFileChooser.APPROVE_OPTION) return;
        java.io.File f = fc.getSelectedFile();
        // The download and disk write run on their own thread, so the user interface does not wait
        // for the network.
        new Thread(() -> {
            try {
                java.nio.file.Files.write(f.toPath(),
                    cloud.download(cloud.url("?cb_action=file_download&id=" + id)));
                Ui.toast("Saved " + f.getName(), true);
            } catch (Exception e) {
                Ui.toast("Download failed: " + e.getMessage());
            }
        }, "market-download").start();
    }

    private void sellFile() {
        // Lists the Drive files along with a map from category key to display name.
        Ui.async(cloud.cb("drive_files"), d -> {
            JsonArray files = Ui.a(d, "files");
            // With no files the dialog is not opened at all.
            if (files.size() == 0) { Ui.toast("Your Cloud Drive is empty. Upload or create something first."); return; }
            JsonObject cats = Ui.o(d.get("categories"));
            JPanel p = Kit.col();
            DefaultListModel<String> model = new DefaultListModel<>();
            // `rows` is filled in the same order as the list model, so a selected list index is
            // also the index of that file's JSON.
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : files) {
                JsonObject f = Ui.o(e);
                rows.add(f);
                // Files that cannot be sold stay in the list, labelled with the reason. The OK
                // check rejects them later.
                model.addElement(fileIcon(Ui.s(f, "category")) + " " + Ui.s(f, "name") + "  ("
                    + Kit.size(Ui.n(f, "file_size")) + ")"
                    + (Ui.b(f, "blocked") ? " - programs can't be sold" : Ui.b(f, "too_big") ? " - over 25 MB" : ""));
            }
            JList<String> list = new JList<>(model);
            list.setVisibleRowCount(8);
            JScrollPane ls = new JScrollPane(list);
            ls.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(Kit.full(Kit.text("Pick a file from your Drive", Label.LEFT, 12f, Kit.DIM)));
            p.add(Kit.vgap(5));
            p.add(ls);
            p.add(Kit.vgap(10));
            // New listings start at a price of 25 CB.
            Kit.Field title = Kit.field(""), price = Kit.field("25");
            price.setText("25");
            Kit.Area desc = new Kit.Area("What is it? What do buyers get? Format, version, how to use it…", 4);
            JComboBox<String> cat = new JComboBox<>();
            // Category keys are kept in the order of the server's map, so combo index i is the
            // display name of `catKeys[i]`.
            List<String> catKeys = new ArrayList<>(cats.keySet());
            for (String k : catKeys) cat.addItem(Ui.s(cats, k));
            JComboBox<String> status = new JComboBox<>(new String[]{"List in the marketplace and my shop", "Unlisted", "Draft"});
            JCheckBox rights = new JCheckBox("I made this file, or I have the right to sell it.");
            rights.setOpaque(false); rights.setForeground(Color.WHITE);
            // Optional cover image - otherwise the file card shows a type icon.
            final String[] cover = {null};
            JButton coverBtn = Kit.small("Choose a cover image (optional)", Kit.Style.CB, null);
            coverBtn.addActionListener(e -> {
                java.io.File[] fs = Kit.pickFiles(root, false);
                if (fs.length == 0) return;
                try {
                    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(fs[0]);
                    if (img == null) { Ui.toast("That isn't an image"); return; }
                    // The image is scaled with `Kit.Images.scale` at 800, then drawn over black
                    // into an RGB image. JPEG has no alpha channel, so transparent areas turn
                    // black.
                    img = Kit.Images.scale(img, 800);
                    java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(
                        img.getWidth(), img.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = rgb.createGraphics();
                    g.setColor(Color.BLACK); g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
                    g.drawImage(img, 0, 0, null); g.dispose();
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(rgb, "jpg", bo);
                    // Stored as a JPEG data URL. `itemThumb` reads the same "cover" field back
                    // with `Kit.Images.dataUrl`.
                    cover[0] = "data:image/jpeg;base64,"
                        + java.util.Base64.getEncoder().encodeToString(bo.toByteArray());
                    Ui.toast("Cover: " + fs[0].getName(), true);
                } catch (Exception ex) { Ui.toast("Couldn't read that image"); }
            });
            list.addListSelectionListener(e -> {
                int i = list.getSelectedIndex();
                if (i < 0) return;
                JsonObject f = rows.get(i);
                // The title is filled only while empty, with the name minus its last extension:
                // "report.final.pdf" gives "report.final".
                if (title.getText().isEmpty()) title.setText(Ui.s(f, "name").replaceAll("\\.[^.]+$", ""));
                // Selects the file's own category in the Type box when that key is among the
                // server's categories.
                int ci = catKeys.indexOf(Ui.s(f, "category"));
                if (ci >= 0) cat.setSelectedIndex(ci);
            });
            p.add(Kit.labelled("Title", title));
            p.add(Kit.labelled("Description", desc));
            p.add(Kit.labelled("Price (CB, 0 = free)", price));
            p.add(Kit.labelled("Type", cat));
            p.add(coverBtn);
            p.add(Kit.vgap(10));
            p.add(Kit.labelled("Visibility", status));
            p.add(rights);
            p.add(Kit.full(Kit.wrap("Buyers get the version you list now; later edits in your Drive don't change it. "
                + "Max 25 MB. Programs and installers can't be sold. You keep 90% of each sale.",
                Label.LEFT, 12f, Kit.DIM, 4)));
            // The validator returns false to keep the dialog open after a warning, and true to
            // close it after a successful listing.
            Kit.modal(root, "📤 Sell a file from Cloud Drive", p, "List it", false, () -> {
                int i = list.getSelectedIndex();
                if (i < 0) { Ui.toast("Pick a file from your Drive"); return false; }
                JsonObject f = rows.get(i);
                // Files flagged as blocked or too big are rejected here, even though the list lets
                // the user select them.
                if (Ui.b(f, "blocked") || Ui.b(f, "too_big")) {
                    Ui.toast(Ui.b(f, "blocked") ? "Programs and installers cannot be sold" : "That file is over 25 MB");
                    return false;
                }
                // A price that does not parse becomes 0, so the listing is free.
                long pr; try { pr = Long.parseLong(price.getText().trim()); } catch (Exception e) { pr = 0; }
                // `file_id` ties the listing to the Drive file. "rights" is sent as a JSON boolean
                // from the checkbox.
                JsonObject o = obj("kind", "file", "file_id", Ui.n(f, "id"), "name", title.getText(),
                    "description", desc.getText(), "price", pr,
                    "category", catKeys.isEmpty() ? "other" : catKeys.get(Math.max(0, cat.getSelectedIndex())),
                    "status", new String[]{"listed", "unlisted", "draft"}[status.getSelectedIndex()],
                    "rights", rights.isSelected());
                if (cover[0] != null) o.addProperty("cover", cover[0]);
                try {
                    // Waits for the server inside the validator, so a failure shows a toast and
                    // leaves the filled-in dialog open.
                    JsonObject r = cloud.cbPost("market_create", o).get();
                    JsonObject item = Ui.o(r.get("item"));
                    Ui.toast(("listed".equals(Ui.s(item, "status")) ? "Listed: " : "Saved: ") + Ui.s(item, "name"), true);
                    go(tab);
                    return true;
                } catch (Exception e) { Ui.toast(Cloud.error(e)); return false; }
            });
        }, Ui::toast);
    }

    // ---------- CloudLife Land ----------

    private void land() {
        // sale listings always show; my land is best-effort for guests
        set(Kit.empty("⏳", "Loading land…"));
        // Loads the sale listings first, then the user's own land. If the land_mine read fails,
        // the screen is still drawn with `mine` null. If the sale listings fail, it shows the
        // error instead.
        Ui.async(cloud.cb("land_browse", java.util.Map.of("sort", "new")), sale ->
            Ui.async(cloud.cb("land_mine"),
                mine -> { if ("land".equals(tab)) drawLand(sale, mine); },
                e -> { if ("land".equals(tab)) drawLand(sale, null); }),
            e -> { if ("land".equals(tab)) set(Kit.empty("⚠️", e)); });
    }

    /**
     * Rule values with their labels. Build, break and interact share `RULE_BUILD`; fly has its own
     * list, which adds "nobody".
     */
    private static final String[][] RULE_BUILD = {{"owner", "Only me"}, {"members", "Members"}, {"everyone", "Everyone"}};
    private static final String[][] RULE_FLY = {{"everyone", "Everyone"}, {"members", "Members"}, {"owner", "Only me"}, {"nobody", "Nobody"}};

    /**
     * Lays out the hero text, the coordinate lookup, the user's own land (or a sign-in note when
     * `mine` is null) and the land for sale.
     */
    private void drawLand(JsonObject sale, JsonObject mine) {
        JPanel col = Kit.col();
        // Hero
        Kit.Box hero = new Kit.Box(null, 20).border(Kit.CB_LINE2);
        hero.paint = new GradientPaint(0, 0, new Color(20, 83, 45, 136), 700, 200, new Color(0x121233));
        hero.pad(22, 22, 22, 22);
        JPanel hc = Kit.col();
        hc.add(Kit.full(Kit.text("🏡 Own a piece of CloudLife", Font.BOLD, 26, Color.WHITE)));
        hc.add(Kit.vgap(6));
        // The unclaimed-chunk price comes from the sale reply's base_price.
        hc.add(Kit.full(Kit.wrap("The world is made of 16×16 chunks. Buy one and decide who may build, break, "
            + "use doors and levers, and fly there. Unclaimed chunks cost " + Ui.fmt(Ui.n(sale, "base_price"))
            + " CB from CloudOS; listings also appear in the 🏬 Global Marketplace. The area around spawn stays "
            + "public. Land works in the official world - realms set their own rules.",
            Label.LEFT, 15f, new Color(0xd6d8ff), 6)));
        hc.add(Kit.vgap(8));
        hc.add(Kit.full(Kit.wrap("In the game: stand in a chunk and type /land to see it, /land buy to own it, "
            + "/land fly nobody, /land add <player>…", Label.LEFT, 12f, Kit.DIM, 3)));
        hero.add(hc);
        col.add(Kit.full(hero));
        col.add(Kit.vgap(14));

        // Claim by coordinates
        Kit.Box claim = card();
        JPanel cc = Kit.col();
        cc.add(Kit.full(Kit.text("Claim land by location", Font.BOLD, 16, Color.WHITE)));
        cc.add(Kit.vgap(8));
        Kit.Field bx = Kit.field("Block X"), bz = Kit.field("Block Z");
        bx.setPreferredSize(new Dimension(Kit.px(120), Kit.px(38)));
        bz.setPreferredSize(new Dimension(Kit.px(120), Kit.px(38)));
        JPanel res = Kit.flow(6);
        // Looks up the chunk holding the typed block position, always in world 1.
        JPanel cr = Kit.flow(8, bx, bz, Kit.button("Look up", Kit.Style.CB, () -> {
            int x, z;
            // Both coordinates must be whole numbers. Otherwise the result row shows a hint and no
            // request is sent.
            try { x = Integer.parseInt(bx.getText().trim()); z = Integer.parseInt(bz.getText().trim()); }
            catch (Exception e) { res.removeAll(); res.add(Kit.text("Enter the block coordinates from the game.", Label.LEFT, 12f, Kit.DIM)); res.revalidate(); return; }
            Ui.async(cloud.cb("land_info", java.util.Map.of("world_id", "1", "x", Integer.toString(x), "z", Integer.toString(z))), d -> {
                res.removeAll();
                // Three outcomes: claimed (owner shown, plus a buy button when the chunk is
                // listed); not claimable (the server's reason or a default text); or free (a claim
                // button at the reply's price).
                if (Ui.b(d, "claimed")) {
                    JsonObject l = Ui.o(d.get("land"));
                    res.add(Kit.text("Chunk " + Ui.n(l, "chunk_x") + ", " + Ui.n(l, "chunk_z") + " belongs to " + Ui.s(l, "owner"), Label.LEFT, 13f, Color.WHITE));
                    if (Ui.n(l, "for_sale") > 0) res.add(Kit.small(Ui.fmt(Ui.n(l, "for_sale")) + " CB", Kit.Style.PRIMARY,
                        () -> buyLand(l, Ui.n(l, "for_sale"))));
                } else if (!Ui.b(d, "claimable")) {
                    res.add(Kit.text(Ui.s(d, "reason", "This land can't be claimed."), Label.LEFT, 13f, Kit.DIM));
                } else {
                    res.add(Kit.text("Chunk " + Ui.n(d, "chunk_x") + ", " + Ui.n(d, "chunk_z") + " is free", Label.LEFT, 13f, Color.WHITE));
                    // The `land_info` reply itself is passed to `buyLand`, which takes chunk_x and
                    // chunk_z from it.
                    res.add(Kit.small("Claim for " + Ui.fmt(Ui.n(d, "price")) + " CB", Kit.Style.PRIMARY,
                        () -> buyLand(d, Ui.n(d, "price"))));
                }
                res.revalidate(); res.repaint();
            }, Ui::toast);
        }));
        cc.add(Kit.full(cr));
        cc.add(Kit.full(res));
        claim.add(cc);
        col.add(Kit.full(claim));
        col.add(Kit.vgap(16));

        // My land
        if (mine == null) {
            // `mine` is null when the land_mine read failed, which the note treats as not signed
            // in.
            col.add(Kit.empty("🏡", "Sign in to buy and manage land."));
        } else {
            JsonArray ml = Ui.a(mine, "land");
            // The heading shows a count only when at least one chunk is owned, for example "🗺️
            // Your land (2)".
            col.add(Kit.full(h2("🗺️ Your land" + (ml.size() > 0 ? " (" + ml.size() + ")" : ""))));
            if (ml.size() == 0) col.add(Kit.empty("🗺️", "You don't own land yet - claim a chunk above or in the game with /land buy."));
            else {
                JPanel g = Kit.grid(280, 14);
                for (JsonElement e : ml) g.add(mineCard(Ui.o(e)));
                col.add(Kit.full(g));
            }
        }
        col.add(Kit.vgap(20));
        col.add(Kit.full(h2("🏷️ Land for sale")));
        JPanel sg = Kit.grid(200, 14);
        for (JsonElement e : Ui.a(sale, "land")) sg.add(landCard(Ui.o(e)));
        if (Ui.a(sale, "land").size() == 0) sg.add(Kit.empty("🏷️", "No land listed by players right now."));
        col.add(Kit.full(sg));
        set(col);
    }

    /** Manage one owned chunk: name, rules, members, sell, release. */
    private JComponent mineCard(JsonObject l) {
        // Every control on this card posts changes at once for the chunk given by `w`, `cx` and
        // `cz`, instead of waiting for a shared save button.
        Kit.Box c = card();
        JPanel col = Kit.col();
        Thumb th = new Thumb();
        th.bg = new Color[] { new Color(0x14532d), new Color(0x0f172a) };
        th.landGrid = true;
        th.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(th);
        col.add(Kit.vgap(10));

        // World 0 is treated as world 1, as in `buyLand`. The three values are captured by every
        // action below.
        long w = Ui.n(l, "world_id") == 0 ? 1 : Ui.n(l, "world_id"), cx = Ui.n(l, "chunk_x"), cz = Ui.n(l, "chunk_z");
        Kit.Field name = Kit.field("Name this land");
        name.setText(Ui.s(l, "name"));
        name.setFont(Kit.font(Font.BOLD, 14));
        // Enter saves the name and confirms with a toast.
        name.addActionListener(e -> post("land_rules", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "name", name.getText()), x -> Ui.toast("Named", true)));
        name.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) {
                // On focus loss the name is saved, without a toast, only when it differs from the
                // name the card was built with.
                if (!name.getText().equals(Ui.s(l, "name")))
                    post("land_rules", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "name", name.getText()), x -> {});
            }
        });
        col.add(Kit.full(name));
        col.add(Kit.vgap(4));
        col.add(Kit.full(Kit.wrap(landWhere(l), Label.LEFT, 12f, Kit.DIM, 2)));
        col.add(Kit.vgap(8));

        // Permission rules per action
        JsonObject rules = Ui.o(l.get("rules"));
        String[][] keys = {{"build", "🧱 Build"}, {"break", "⛏️ Break"}, {"interact", "🚪 Doors & levers"}, {"fly", "🕊️ Fly"}};
        for (String[] k : keys) {
            String[][] opts = "fly".equals(k[0]) ? RULE_FLY : RULE_BUILD;
            JComboBox<String> sel = new JComboBox<>();
            int idx = 0;
            // Preselects the option matching the current rule. An unknown or missing rule keeps
            // index 0: "Only me" for build, break and interact, "Everyone" for fly.
            for (int i = 0; i < opts.length; i++) { sel.addItem(opts[i][1]); if (opts[i][0].equals(Ui.s(rules, k[0]))) idx = i; }
            // The selection is set before the listener is attached, so building the card posts
            // nothing.
            sel.setSelectedIndex(idx);
            sel.addActionListener(e -> {
                JsonObject r = new JsonObject();
                // Only the changed key is sent. The rules object goes as a JSON string, for
                // example "{\"fly\":\"nobody\"}", because `obj` stores non-number values through
                // `toString()`.
                r.addProperty(k[0], opts[sel.getSelectedIndex()][0]);
                post("land_rules", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "rules", r.toString()),
                    x -> Ui.toast("Saved", true));
            });
            col.add(Kit.labelled(k[1], sel));
        }

        // Members
        JPanel mem = Kit.flow(4, Kit.text("Members:", Label.LEFT, 12f, Kit.DIM));
        JsonArray ms = Ui.a(l, "members");
        if (ms.size() == 0) mem.add(Kit.text("none", Label.LEFT, 12f, Kit.DIM));
        for (JsonElement e : ms) {
            // Each member is a plain username string. Clicking it removes that member and rebuilds
            // the Land tab.
            String m = e.getAsString();
            mem.add(Kit.small(m + " ✕", Kit.Style.CB, () -> post("land_member",
                obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "username", m, "act", "remove"), x -> land())));
        }
        col.add(Kit.full(mem));
        Kit.Field add = Kit.field("Add a member (username)");
        JPanel ar = new JPanel(new BorderLayout(Kit.px(6), 0)); ar.setOpaque(false);
        ar.add(add, BorderLayout.CENTER);
        ar.add(Kit.small("Add", Kit.Style.CB, () -> {
            String u = add.getText().trim();
            // The name is trimmed and blank input is ignored. On success the Land tab is rebuilt
            // with the new member.
            if (!u.isEmpty()) post("land_member", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "username", u, "act", "add"), x -> { Ui.toast("Added " + u, true); land(); });
        }), BorderLayout.EAST);
        col.add(Kit.vgap(6));
        col.add(Kit.full(ar));

        col.add(Kit.vgap(10));
        // Sell / release
        JPanel bottom = new JPanel(new BorderLayout()); bottom.setOpaque(false);
        long fs = Ui.n(l, "for_sale");
        // A listed chunk shows its price and a "Stop selling" button, which lists it again at
        // price 0.
        if (fs > 0) {
            bottom.add(Kit.flow(6, badge("For sale · " + Ui.fmt(fs) + " CB", new Color(250, 204, 21, 51), new Color(0xFDE047)),
                Kit.small("Stop selling", Kit.Style.CB, () -> post("land_list", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "price", 0), x -> land()))), BorderLayout.WEST);
        } else {
            bottom.add(Kit.small("💰 Sell…", Kit.Style.CB, () -> {
                // A null answer means the prompt was cancelled, and nothing is sent.
                String v = Kit.prompt(root, "Sell this land", "Price in CloudBits (you keep 90%)", "1000", "List it");
                if (v == null) return;
                // Everything except digits, points and minus signs is stripped: "1,500 CB" → 1500.
                // Input that is empty, a fraction, or too long for a long, cancels quietly.
                long price; try { price = Long.parseLong(v.replaceAll("[^0-9.-]", "")); } catch (Exception e) { return; }
                // Prices below 1, such as "0" or "-5", cancel without a message.
                if (price < 1) return;
                post("land_list", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "price", price),
                    x -> { Ui.toast("Listed on the Cloud Market", true); land(); });
            }), BorderLayout.WEST);
        }
        bottom.add(Kit.small("🗑", Kit.Style.DANGER, () -> {
            if (!Kit.confirm(root, "Give up this land?", "It becomes unclaimed and anyone can buy it. You don't get CloudBits back.", "Give it up", true)) return;
            // The release carries a fixed "confirm" value of "release" alongside the chunk, and
            // the Land tab is rebuilt afterwards.
            post("land_release", obj("world_id", w, "chunk_x", cx, "chunk_z", cz, "confirm", "release"), x -> land());
        }), BorderLayout.EAST);
        col.add(Kit.full(bottom));
        c.add(col);
        return c;
    }

    // ---------- My Items ----------

    private void locker() {
        set(Kit.empty("⏳", "Loading…"));
        // One "locker" read holds every owned item. It is split into skin, block and file sections
        // by "kind".
        Ui.async(cloud.cb("locker"), d -> {
            // The reply is dropped if the user has left My Items while it loaded.
            if (!"locker".equals(tab)) return;
            String eq = Ui.s(d, "equipped_skin");
            JPanel col = Kit.col();
            String[][] kinds = {{"skin", "🧍 Skins", "No skins yet."}, {"block", "🧱 Blocks", "No blocks yet."},
                {"file", "📁 Files", "No files yet."}};
            for (String[] k : kinds) {
                JPanel head = new JPanel(new BorderLayout()); head.setOpaque(false);
                head.add(h2(k[1]), BorderLayout.WEST);
                // "Use default look" appears only when a skin is equipped, meaning equipped_skin
                // is neither empty nor "0". It posts item_id 0.
                if ("skin".equals(k[0]) && !eq.isEmpty() && !"0".equals(eq))
                    head.add(Kit.small("Use default look", Kit.Style.CB,
                        () -> post("equip_skin", obj("item_id", 0), x -> { Ui.toast("Back to the default look", true); locker(); })), BorderLayout.EAST);
                col.add(Kit.full(head));
                if ("block".equals(k[0])) col.add(Kit.full(Kit.wrap("Open CloudLife and use the in-game store to put blocks in your hotbar.", Label.LEFT, 12f, Kit.DIM, 2)));
                if ("file".equals(k[0])) col.add(Kit.full(Kit.wrap("Purchases are copied to the \"Marketplace Purchases\" folder in your Cloud Drive when there is room. You can always download them here.", Label.LEFT, 12f, Kit.DIM, 3)));
                col.add(Kit.vgap(8));
                JPanel g = Kit.grid(170, 14);
                int n = 0;
                for (JsonElement e : Ui.a(d, "items")) {
                    JsonObject it = Ui.o(e);
                    // Each section keeps only its own kind, so items of any other kind never show
                    // here.
                    if (!k[0].equals(Ui.s(it, "kind"))) continue;
                    // Setting "owned" on the reply object makes `itemCard` show Download, Wear or
                    // Owned instead of a buy button.
                    it.addProperty("owned", true);
                    g.add(itemCard(it, false, true, eq));
                    n++;
                }
                // Each empty section gets its own icon and message from `kinds`.
                if (n == 0) g.add(Kit.empty("skin".equals(k[0]) ? "🧍" : ("block".equals(k[0]) ? "🧱" : "📁"), k[2]));
                col.add(Kit.full(g));
                col.add(Kit.vgap(20));
            }
            col.add(Kit.full(h2("📞 Cloud Numbers")));
            col.add(Kit.full(Kit.wrap("Call, sell or transfer them in Cloud Phone.", Label.LEFT, 12f, Kit.DIM, 2)));
            col.add(Kit.vgap(8));
            JPanel ng = Kit.grid(170, 14);
            col.add(Kit.full(ng));
            set(col);
            // Cloud Numbers load after the page is shown. A failed read leaves the section empty
            // without a message.
            Ui.async(cloud.cb("phone_home"), ph -> {
                for (JsonElement e : Ui.a(ph, "numbers")) {
                    JsonObject n = Ui.o(e);
                    Kit.Box c = card();
                    JPanel cc = Kit.col();
                    Thumb th = new Thumb();
                    th.bg = new Color[] { new Color(100, 116, 139, 51), new Color(0x121233) };
                    th.number = Ui.s(n, "display");
                    th.setAlignmentX(Component.LEFT_ALIGNMENT);
                    cc.add(th);
                    cc.add(Kit.vgap(10));
                    cc.add(Kit.full(Kit.text("Cloud Number " + Ui.s(n, "display"), Font.BOLD, 14, Color.WHITE)));
                    cc.add(Kit.vgap(8));
                    // The button text combines a primary marker with either the listed price or
                    // "Manage". Every variant opens Cloud Phone's "mine" tab.
                    cc.add(Kit.full(Kit.flow(4, Kit.small((Ui.b(n, "primary") ? "⭐ Primary · " : "")
                        + (Ui.n(n, "listed_price") > 0 ? "For sale · " + Ui.fmt(Ui.n(n, "listed_price")) + " CB" : "Manage"),
                        Kit.Style.CB, () -> LauncherMain.openPage("cloud-phone", "?tab=mine")))));
                    c.add(cc); ng.add(c);
                }
                if (Ui.a(ph, "numbers").size() == 0) ng.add(Kit.empty("📞", "No numbers yet. Get one free in Cloud Phone."));
                ng.revalidate(); panel.revalidate();
            }, e2 -> {});
        }, e -> { if ("locker".equals(tab)) set(Kit.empty("🎒", e.toLowerCase().contains("sign in") ? "Sign in to see your items." : e)); });
    }
}
