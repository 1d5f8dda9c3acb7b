/*
 * Builds the market page as a Swing view that lists marketplace items in three tabs (browse,
 * locker, creations), filtered by kind, search text and sort order and fetched asynchronously
 * through frame.cloud. Every filter change calls reload, which resets paging and the card grid and
 * then calls fetch. fetch numbers each request with seq so that only the newest response reaches
 * show or fail. show turns each item into a card with a Thumb preview and buttons that lead to
 * edit, buy or equip; buy and equip reload the listing after they succeed.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * "Cloud Market": browse, buy, equip and earn. The commerce surface of CloudOS
 * inside the launcher.
 */
public final class MarketPage implements LauncherFrame.Page {
    /**
     * Used for page navigation, opening the web market, cloud calls and refreshing the balance.
     */
    private final LauncherFrame frame;
    private final JPanel root = Pages.page();
    /**
     * Cards pile up here across "Load more" pages; only reload and fail empty it.
     */
    private final JPanel grid = new JPanel(new Rich.WrapLayout(FlowLayout.LEFT, 12, 12));
    /**
     * Holds the grid plus a loading, empty or "Load more" row; fetch, show and fail rebuild it.
     */
    private final JPanel body = Ui.column();
    private final JTextField search = new JTextField(22);
    private final JComboBox<String> sort = new JComboBox<>(
            new String[]{"Popular", "Newest", "Price: low to high", "Price: high to low"});
    /**
     * Matched to the sort combo by index, so both arrays must keep the same order and length:
     * index 2, "Price: low to high", sends "price_asc".
     */
    private final String[] sortV = {"popular", "new", "price_asc", "price_desc"};
    /**
     * Shows sales earnings in the creations tab; show blanks it on the other tabs.
     */
    private final JLabel info = Ui.dim(" ");

    private String tab = "browse";   // browse | locker | creations
    /**
     * Empty means all kinds: browse sends it as is, locker leaves the parameter out, creations
     * filters locally.
     */
    private String kind = "";
    /**
     * Zero-based page of browse results; reload resets it and "Load more" increments it.
     */
    private int page;
    /**
     * Bumped by every fetch; a response whose number is no longer current is dropped.
     */
    private int seq;
    /**
     * Item id of the equipped skin, or null; set from locker responses and by equip, and compared
     * against item ids in card.
     */
    private Integer equipped;
    /**
     * Delays search reloads until typing pauses.
     */
    private final Timer debounce;

    /**
     * Lays out the header, tab toggles, kind filters, search box and sort box without fetching
     * anything; preload or shown starts the first load.
     */
    public MarketPage(LauncherFrame frame) {
        this.frame = frame;

        JPanel top = Ui.column();
        JPanel hd = new JPanel(new Ui.HeaderLayout());
        hd.setOpaque(false);
        hd.add(Ui.title("Cloud Market"), BorderLayout.WEST);
        hd.add(Ui.row(
                        Ui.button("Skin Studio", () -> frame.show("skin-studio")),
                        Ui.button("Block Studio", () -> frame.show("block-studio")),
                        Ui.button("Numbers & shops on the web", () -> frame.openWeb("?page=cloud-market"))),
                BorderLayout.EAST);
        top.add(Pages.left(hd));
        top.add(Ui.gap(10));

        // Top-level: which tab.
        JToggleButton br = new JToggleButton("Browse", true);
        JToggleButton lk = new JToggleButton("My locker");
        JToggleButton cr = new JToggleButton("My creations");
        ButtonGroup tg = new ButtonGroup();
        tg.add(br);
        tg.add(lk);
        tg.add(cr);
        br.addActionListener(e -> {
            tab = "browse";
            reload();
        });
        lk.addActionListener(e -> {
            tab = "locker";
            reload();
        });
        cr.addActionListener(e -> {
            tab = "creations";
            reload();
        });

        JToggleButton all = new JToggleButton("All", true);
        JToggleButton sk = new JToggleButton("Skins");
        JToggleButton bl = new JToggleButton("Blocks");
        JToggleButton fl = new JToggleButton("Files");
        ButtonGroup kg = new ButtonGroup();
        // Pairs each kind toggle with the kind string it selects; the lambda captures its own row,
        // so each button sets its own value.
        Object[][] ks = {{all, ""}, {sk, "skin"}, {bl, "block"}, {fl, "file"}};
        for (Object[] k : ks) {
            JToggleButton b = (JToggleButton) k[0];
            kg.add(b);
            b.addActionListener(e -> {
                kind = (String) k[1];
                reload();
            });
        }

        // Client property read by look and feels that support placeholder text.
        search.putClientProperty("JTextField.placeholderText", "Search items or creators");
        // A sort change reloads at once, unlike search, which goes through the debounce timer.
        sort.addActionListener(e -> reload());
        top.add(Pages.left(Ui.flow(br, lk, cr,
                Box.createHorizontalStrut(18),
                all, sk, bl, fl,
                Box.createHorizontalStrut(18),
                search, sort, info)));
        top.add(Ui.gap(12));
        root.add(top, BorderLayout.NORTH);

        grid.setOpaque(false);
        body.add(Pages.left(grid));
        root.add(Ui.scroll(body), BorderLayout.CENTER);

        // One-shot timer that each document change restarts, so reload runs once, 350 ms after the
        // last edit: five keystrokes 100 ms apart give a single reload about 350 ms after the
        // fifth.
        debounce = new Timer(350, e -> reload());
        debounce.setRepeats(false);
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                debounce.restart();
            }

            public void removeUpdate(DocumentEvent e) {
                debounce.restart();
            }

            public void changedUpdate(DocumentEvent e) {
                debounce.restart();
            }
        });
    }

    @Override
    public JComponent view() {
        return root;
    }

    /**
     * Time of the last successful show; it starts at 0, so the first shown reloads.
     */
    private long loadedAt;

    @Override
    public void shown() {
        // Refreshes only if more than 60 s have passed since data was last shown; fail leaves
        // loadedAt untouched, so a failed load is retried the next time the page is shown.
        if (System.currentTimeMillis() - loadedAt > 60_000) reload();
    }

    @Override
    public void preload() {
        reload();
    }

    /**
     * The grid is cleared here rather than in fetch because "Load more" calls fetch directly and
     * must append to the existing cards.
     */
    private void reload() {
        page = 0;
        grid.removeAll();
        fetch();
    }

    private void fetch() {
        // Any later fetch raises seq, so the callbacks of this request then see my != seq and do
        // nothing; a page-0 response that arrives after the user has switched tabs is dropped.
        final int my = ++seq;
        // Only a first page swaps in the loading indicator; later pages keep the current cards
        // visible while they load.
        if (page == 0) {
            body.removeAll();
            body.add(Ui.loading("Loading the market..."));
            body.revalidate();
            body.repaint();
        }
        if ("browse".equals(tab)) {
            // All four parameters are always sent, with the search text trimmed.
            Map<String, String> q = new HashMap<>();
            q.put("kind", kind);
            q.put("sort", sortV[sort.getSelectedIndex()]);
            q.put("q", search.getText().trim());
            q.put("page", Integer.toString(page));
            Ui.async(frame.cloud.cb("market_browse", q), d -> {
                if (my == seq) show(Ui.a(d, "items"), Ui.b(d, "more"));
            }, e -> {
                if (my == seq) fail(e);
            });
        } else if ("locker".equals(tab)) {
            // Sends no parameters when no kind is chosen.
            Ui.async(frame.cloud.cb("locker", kind.isEmpty() ? null : Map.of("kind", kind)),
                    d -> {
                        if (my != seq) return;
                        // An absent or JSON-null equipped_skin becomes null, meaning the default
                        // skin.
                        equipped = d.has("equipped_skin") && !d.get("equipped_skin").isJsonNull()
                                ? d.get("equipped_skin").getAsInt() : null;
                        show(Ui.a(d, "items"), false);
                    }, e -> {
                        if (my == seq) fail(e);
                    });
        } else {
            // Creations arrive unfiltered and are filtered by kind here; the earnings total goes
            // into info.
            Ui.async(frame.cloud.cb("creations"), d -> {
                if (my != seq) return;
                JsonArray mine = new JsonArray();
                for (JsonElement e : Ui.a(d, "items")) {
                    // Skips items whose kind differs, but only when a kind is selected.
                    if (!kind.isEmpty() && !kind.equals(Ui.s(Ui.o(e), "kind"))) continue;
                    mine.add(e);
                }
                info.setText("Earned " + Ui.fmt(Ui.n(d, "earned")) + " CB from sales");
                show(mine, false);
            }, e -> {
                if (my == seq) fail(e);
            });
        }
    }

    /**
     * Clears all cards and shows the error text where they were; the empty grid is added back so
     * the body keeps the same structure as in show.
     */
    private void fail(String e) {
        grid.removeAll();
        body.removeAll();
        body.add(Pages.left(grid));
        body.add(Ui.empty(e));
        body.revalidate();
    }

    /**
     * Adds items to a grid that may already hold earlier pages, then rebuilds the body around it.
     */
    private void show(JsonArray items, boolean more) {
        loadedAt = System.currentTimeMillis();
        body.removeAll();
        body.add(Pages.left(grid));
        // The creations branch of fetch has just set the earnings text, so it is kept in that tab.
        if (!"creations".equals(tab)) info.setText(" ");
        for (JsonElement e : items) grid.add(card(Ui.o(e)));
        // Counts the cards on the grid, not the new items, so the empty message appears only when
        // no page has produced a card.
        if (grid.getComponentCount() == 0) {
            body.add(Ui.empty("browse".equals(tab) ? "Nothing matches."
                    : "locker".equals(tab) ? "You haven't bought anything yet."
                    : "You haven't made anything yet. Try the studios."));
        }
        if (more) {
            // Captures the seq current when the button is made; after any newer fetch this button
            // does nothing, so a stale "Load more" cannot append to a new listing.
            final int at = seq;
            JButton m = Ui.button("Load more", () -> {
                if (at != seq) return;
                page++;
                fetch();
            });
            body.add(Ui.gap(10));
            body.add(Pages.left(Ui.row(m)));
        }
        body.revalidate();
        body.repaint();
    }

    /**
     * Builds one item card: the preview, three text lines and an action row chosen from the mine
     * and owned flags and the current tab.
     */
    private JComponent card(JsonObject it) {
        JPanel c = new Ui.Card();
        c.setLayout(new BorderLayout(0, 8));

        // Preview: skins show as a full figure, blocks as their top+side, files as a badge.
        Thumb th = new Thumb(it);
        th.setPreferredSize(new Dimension(Ui.px(150), Ui.px(130)));
        c.add(th, BorderLayout.NORTH);

        String k = Ui.s(it, "kind");
        long price = Ui.n(it, "price");
        // File items show data.category (default "file"); others show their kind, then the creator
        // (default "CloudOS"), e.g. "skin by CloudOS (official)".
        String sub = ("file".equals(k)
                ? Ui.s(Ui.o(it.get("data")), "category", "file") : k)
                + " by " + Ui.s(it, "creator", "CloudOS")
                + (Ui.b(it, "official") ? " (official)" : "");

        JPanel lines = Ui.column();
        Rich.Text nameT = Rich.bold(Ui.s(it, "name")).max(34).passive();
        Rich.Text subT = Rich.dim(sub).max(40).passive();
        Rich.Text priceT = new Rich.Text(
                (price == 0 ? "Free" : Ui.fmt(price) + " CB") + "  \u00b7  " + Ui.n(it, "sales") + " sold",
                Ui.font(Font.PLAIN, 12.5f), new Color(0xA5F3FC)).passive();
        for (Rich.Text t : new Rich.Text[]{nameT, subT, priceT}) {
            t.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            lines.add(t);
        }
        c.add(lines, BorderLayout.CENTER);

        JPanel a = Ui.row();
        long id = Ui.n(it, "id");
        // The creator's own items get a badge, their status in the creations tab and "yours"
        // elsewhere, and skins and blocks also get Edit.
        if (Ui.b(it, "mine")) {
            a.add(Ui.badge("creations".equals(tab) ? Ui.s(it, "status") : "yours", Ui.ACCENT));
            if ("skin".equals(k) || "block".equals(k))
                a.add(Ui.button("Edit", () -> edit(it)));
        }
        // Equip appears for skins that are owned, are the user's own, or are listed in the locker;
        // pressing it on the equipped skin sends 0 to go back to the default.
        if ("skin".equals(k) && (Ui.b(it, "owned") || Ui.b(it, "mine") || "locker".equals(tab))) {
            boolean on = equipped != null && equipped == id;
            a.add(Ui.button(on ? "Equipped" : "Equip", () -> equip(on ? 0 : id)));
        }
        // Buy or Get appears only for items that are neither owned nor the user's own, outside the
        // locker; an owned badge appears instead only in browse.
        if (!Ui.b(it, "owned") && !Ui.b(it, "mine") && !"locker".equals(tab)) {
            a.add(Ui.primary(price == 0 ? "Get" : "Buy", () -> buy(it)));
        } else if (!Ui.b(it, "mine") && "browse".equals(tab)) {
            a.add(Ui.badge("owned", Ui.GOOD));
        }
        // Remix for skins and blocks that aren't yours: opens them in the studio.
        if (("skin".equals(k) || "block".equals(k)) && !Ui.b(it, "mine"))
            a.add(Ui.button("Remix", () -> edit(it)));
        c.add(a, BorderLayout.SOUTH);
        // Fixed width and a minimum height keep cards aligned in the wrap layout, while letting
        // taller content grow the card.
        c.setPreferredSize(new Dimension(Ui.px(232), Math.max(Ui.px(268), c.getPreferredSize().height)));
        return c;
    }

    /**
     * Fetches the full item by id, then shows the skin studio for skins and the block studio for
     * any other kind, and passes the item to StudioPage.load.
     */
    private void edit(JsonObject it) {
        // Open the right studio with the full item fetched, so it can be edited or remixed.
        Ui.async(frame.cloud.cb("market_item", Map.of("id", Long.toString(Ui.n(it, "id")))), d -> {
            String page = "skin".equals(Ui.s(it, "kind")) ? "skin-studio" : "block-studio";
            frame.show(page);
            ((StudioPage) frame.page(page)).load(Ui.o(d.get("item")));
        });
    }

    /**
     * Asks for confirmation, posts the item id, then toasts, refreshes the balance and reloads so
     * the card shows as owned.
     */
    private void buy(JsonObject it) {
        long price = Ui.n(it, "price");
        if (!Ui.confirm("Cloud Market",
                (price == 0 ? "Get " : "Buy ") + Ui.s(it, "name")
                        + (price == 0 ? " for free?" : " for " + Ui.fmt(price) + " CB?"))) return;
        JsonObject b = new JsonObject();
        b.addProperty("id", Ui.n(it, "id"));
        Ui.async(frame.cloud.cbPost("market_buy", b), r -> {
            Ui.toast("It's yours: " + Ui.s(it, "name")
                    + ("file".equals(Ui.s(it, "kind")) ? " - find it in your locker" : ""), true);
            frame.refreshBalance();
            reload();
        });
    }

    /**
     * An id of 0 means the default skin; equipped is set before reload so the rebuilt cards mark
     * the right skin.
     */
    private void equip(long id) {
        JsonObject b = new JsonObject();
        b.addProperty("item_id", id);
        Ui.async(frame.cloud.cbPost("equip_skin", b), r -> {
            equipped = id == 0 ? null : (int) id;
            Ui.toast(id == 0 ? "Back to the default skin" : "Skin equipped - it shows next time you play", true);
            reload();
        });
    }

    // ---------- thumbnails ----------

    static BufferedImage decode(String dataUrl) {
        // Decodes what follows the first comma of a data URL; with no comma, indexOf gives -1 and
        // the whole string is decoded. Any exception, such as a null input or bad Base64, returns
        // null, and ImageIO.read also returns null for unknown formats, so Thumb falls back to
        // another preview.
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder()
                    .decode(dataUrl.substring(dataUrl.indexOf(',') + 1))));
        } catch (Exception e) {
            return null;
        }
    }

    // Kind-aware preview, drawn with Java2D (pixelated upscale): skins render as a
    // full figure, blocks as their top + side, files as a colored type badge.
    static final class Thumb extends JComponent {
        private final JsonObject it;
        /**
         * img holds the skin texture or the block side; topImg is used only for blocks.
         */
        private BufferedImage img, topImg;

        /**
         * Images are decoded once here rather than on every paint.
         */
        Thumb(JsonObject it) {
            this.it = it;
            JsonObject d = Ui.o(it.get("data"));
            String k = Ui.s(it, "kind");
            if ("skin".equals(k)) {
                img = decode(Ui.s(d, "skin"));
            } else if ("block".equals(k)) {
                img = decode(Ui.s(d, "side"));
                topImg = decode(Ui.s(d, "top"));
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy so the hints and color do not leak to the caller's Graphics; it is
            // disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            // Nearest-neighbour scaling keeps pixel textures sharp when enlarged.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x0E0E26));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            String k = Ui.s(it, "kind");
            // Draws a figure 16x32 texture pixels in size at integer scale s; at 150x130, s =
            // (130-10)/32 = 3, giving 48x96 with ox = 51 and oy = 17.
            if ("skin".equals(k) && img != null && img.getWidth() >= 64) {
                int s = Math.max(1, (getHeight() - 10) / 32);
                int ox = (getWidth() - 16 * s) / 2, oy = (getHeight() - 32 * s) / 2;
                g.drawImage(img.getSubimage(44, 20, 4, 12), ox, oy + 8 * s, 4 * s, 12 * s, null);   // right arm
                // Textures 64 pixels tall have their own left-limb regions; 64x32 textures reuse
                // the right arm, and likewise the right leg for the left leg.
                g.drawImage(img.getHeight() >= 64 ? img.getSubimage(36, 52, 4, 12) : img.getSubimage(44, 20, 4, 12), ox + 12 * s, oy + 8 * s, 4 * s, 12 * s, null); // left arm
                g.drawImage(img.getSubimage(4, 20, 4, 12), ox + 4 * s, oy + 20 * s, 4 * s, 12 * s, null);  // right leg
                g.drawImage(img.getHeight() >= 64 ? img.getSubimage(20, 52, 4, 12) : img.getSubimage(4, 20, 4, 12), ox + 8 * s, oy + 20 * s, 4 * s, 12 * s, null); // left leg
                g.drawImage(img.getSubimage(20, 20, 8, 12), ox + 4 * s, oy + 8 * s, 8 * s, 12 * s, null);  // body
                // The hat layer is drawn after the face, so it overlays it wherever the hat pixels
                // are opaque.
                g.drawImage(img.getSubimage(8, 8, 8, 8), ox + 4 * s, oy, 8 * s, 8 * s, null);        // face
                g.drawImage(img.getSubimage(40, 8, 8, 8), ox + 4 * s, oy, 8 * s, 8 * s, null);       // hat
            } else if ("block".equals(k) && img != null) {
                // At 150x130 the square side is 90, split into a 22-pixel top band (90/4) and a
                // 67-pixel side (90*3/4), placed at ox = 30 and oy = 20.
                int s = Math.min(getWidth(), getHeight()) - 40;
                int ox = (getWidth() - s) / 2, oy = (getHeight() - s) / 2;
                if (topImg != null) {
                    g.drawImage(topImg, ox, oy, s, s / 4, null);
                    g.drawImage(img, ox, oy + s / 4, s, s * 3 / 4, null);
                } else {
                    g.drawImage(img, ox, oy, s, s, null);
                }
                // Translucent white outline around the block square.
                g.setColor(new Color(255, 255, 255, 50));
                g.drawRect(ox, oy, s, s);
            } else {
                // File: a document with the type's extension on its face.
                JsonObject d = Ui.o(it.get("data"));
                // Takes the name from data.file_name, then data.name, then the item name.
                String name = Ui.s(d, "file_name", Ui.s(d, "name", Ui.s(it, "name")));
                // Uses the text after the last dot, uppercased: "report.tar.gz" gives "GZ"; a name
                // without a dot gives "FILE".
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toUpperCase() : "FILE";
                g.setColor(new Color(0x2563EB));
                int w = 56, h = 70, x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
                g.fillRoundRect(x, y, w, h, 10, 10);
                g.setColor(Color.WHITE);
                g.setFont(Ui.font(Font.BOLD, 12));
                // Measures the extension, cut to 5 characters, so it is centred on the badge.
                int tw = g.getFontMetrics().stringWidth(ext.length() > 5 ? ext.substring(0, 5) : ext);
                g.drawString(ext.length() > 5 ? ext.substring(0, 5) : ext, x + (w - tw) / 2, y + h / 2 + 5);
            }
            g.dispose();
        }
    }
}
