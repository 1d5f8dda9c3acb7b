/*
 * Draws a block inventory screen every frame and turns key and pointer events into tab, search,
 * sort, hotbar and marketplace actions. render() lays out the header, tabs, search row, hotbar
 * strip and body from top to bottom. It stores the grid and slot geometry and adds hit rectangles,
 * and the input handlers later test against these, so input always acts on the layout of the last
 * drawn frame. Catalog entries are filtered and sorted again each frame from built-in ids, prefab
 * ids and the owned list. Marketplace listings come from paged server calls whose replies are
 * applied on the render thread through postRunnable. A gesture starts in touchDown, is classed as
 * a scroll or a drag in touchDragged, and is resolved and reset in touchUp.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.ItemThumbs;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.CustomBlocks;
import cloud.cyritro.mycraft.world.Prefabs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** The inventory / block-catalog screen: item tabs, sorting, the marketplace, a detail pane,
 *  and the hotbar along the bottom (drag blocks onto it, reorder, clear). Built-in blocks,
 *  prefabs, bought custom blocks and marketplace listings are all hotbar-able. */
public final class InventoryOverlay extends OverlayKit {

    /**
     * Each row is {key, label}. Most keys are matched against BlockCatalog.Info.cat in items().
     * "all" and "owned" get special filtering there, and "market" switches render() to drawMarket.
     * Row order is the order the tab buttons are laid out and wrapped.
     */
    private static final String[][] TABS = {
            {"all", "All blocks"}, {"building", "Building"}, {"nature", "Nature"}, {"glass", "Glass"},
            {"wool", "Wool"}, {"light", "Lights"}, {"redstone", "Redstone"}, {"decor", "Decor"},
            {"prefab", "Prefabs"}, {"owned", "Purchased"}, {"market", "Buy blocks"}};
    /**
     * The sort button cycles through these rows in order. loadMarket reduces them to two server
     * sorts: "name" becomes "new" and every other key becomes "popular".
     */
    private static final String[][] SORTS = {
            {"category", "By category"}, {"name", "A-Z"}, {"light", "Brightest first"}};

    private final ApiClient api;
    private final Hotbar hotbar;
    private final BlockTextures textures;
    private final ItemThumbs thumbs = new ItemThumbs();
    /**
     * On touch platforms a cell tap picks the block instead of starting a drag, search opens a
     * text prompt instead of taking keyboard focus, and a long press on a slot clears it.
     */
    private final boolean touch = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;

    /** CB balance; {@code -1} until the first balance reply. */
    public long balance = -1;
    /**
     * The callbacks default to no-ops so they can be called without null checks.
     */
    public Runnable onClose = () -> {};
    public Runnable onBalanceChanged = () -> {};
    public Consumer<String> notify = m -> {};

    private String tab = "all";
    private String query = "";
    private String sort = "category";
    private String selected;            // picked block (click a hotbar slot to put it there)
    /**
     * detail follows the pointer and takes precedence over selected, both in the pane and for
     * number-key assignment. selected stays set until a slot tap uses it, the same cell is tapped
     * again, or the tab changes.
     */
    private String detail;              // hovered block shown in the pane
    /**
     * While true, keyDown and keyTyped edit query instead of running shortcuts.
     */
    private boolean searchFocused;

    // data
    private final List<JsonObject> owned = new ArrayList<>();
    /**
     * Listings from every page loaded so far, appended in order. Only a reset in loadMarket clears
     * them.
     */
    private final List<JsonObject> market = new ArrayList<>();
    private boolean marketMore;
    private boolean marketLoading;
    private int marketPage;
    /**
     * loadMarket increments this for each request. A reply is applied only if the generation it
     * captured still matches, so replies that arrive after a newer request are dropped.
     */
    private int marketGen;
    private String marketError;

    // scrolling (pixel offset).
    private float scroll, maxScroll;

    // grid geometry (for hit-testing + clipping).
    private float gridX, gridY, gridW, gridH;
    // hotbar slot geometry.
    private float slotsX, slotsY, slotSize, slotsW;

    // pointer-gesture state.
    private int downPointer = -1;
    /**
     * downX and downY hold the press point in layout coordinates. lastY holds the previous drag
     * position, so each drag event scrolls only by the distance moved since the last event.
     */
    private float downX, downY, lastY;
    private long downAt;
    private boolean moved, scrolling;
    private String dragType;            // block being dragged
    private int dragFrom = -1;          // hotbar slot being dragged (moves the item)
    /**
     * touchUp counts a release as a tap only when same() finds it lands on the target pressed
     * here.
     */
    private Hit downHit;
    /**
     * Together with lastClickType this detects a double-click on the same grid cell.
     */
    private long lastClickAt;
    private String lastClickType;

    public InventoryOverlay(ApiClient api, Hotbar hotbar, BlockTextures textures, GameSettings settings) {
        super(settings);
        this.api = api;
        this.hotbar = hotbar;
        this.textures = textures;
    }

    /**
     * Opening keeps the tab, query and sort from the last time but starts at the top without
     * search focus. The owned list is fetched again on every open, and the market is reloaded if
     * it was the last tab.
     */
    public void open() {
        visible = true;
        scroll = 0;
        searchFocused = false;
        refreshOwned();
        if ("market".equals(tab)) loadMarket(true);
    }

    /**
     * Returns early when already hidden, so onClose runs once per visible period. Any drag in
     * progress is dropped so no ghost or lifted slot carries into the next open.
     */
    public void close() {
        if (!visible) return;
        visible = false;
        searchFocused = false;
        dragType = null;
        dragFrom = -1;
        onClose.run();
    }

    public void toggle() { if (visible) close(); else open(); }

    public void refreshOwned() {
        // The reply is handled on the render thread. A failed reply, or one without "items",
        // leaves the current list as it was. Otherwise the list is replaced completely.
        api.cb("locker", map("kind", "block")).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
            if (d == null || !d.has("items")) return;
            owned.clear();
            for (JsonElement el : d.getAsJsonArray("items")) {
                if (!el.isJsonObject()) continue;
                JsonObject it = el.getAsJsonObject();
                owned.add(it);
                // Every item passes through CustomBlocks.learn before items() builds a "cb_<id>"
                // id from it.
                CustomBlocks.learn(it);   // make the bought block placeable / known
            }
        }));
    }

    /**
     * A next-page call made while a page is still loading is ignored. A reset starts a new
     * request, and replies to older requests are ignored.
     */
    private void loadMarket(boolean reset) {
        if (marketLoading && !reset) return;
        // Captures the generation this reply must still match when it arrives.
        final int my = ++marketGen;
        // A reset also sets scroll to zero so the first page is shown from the top.
        if (reset) { marketPage = 0; market.clear(); scroll = 0; }
        marketLoading = true;
        marketError = null;
        Map<String, String> q = map("kind", "block");
        q.put("q", query);
        q.put("sort", "name".equals(sort) ? "new" : "popular");
        q.put("page", Integer.toString(marketPage));
        api.cb("market_browse", q).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
            if (my != marketGen) return;
            marketLoading = false;
            // A failed next-page request moves marketPage back, undoing the step the "Load more"
            // button made, so pressing it again asks for the same page. Listings already loaded
            // stay.
            if (d == null) { marketError = ApiClient.errorText(e); if (!reset) marketPage--; return; }
            if (d.has("items")) for (JsonElement el : d.getAsJsonArray("items"))
                if (el.isJsonObject()) market.add(el.getAsJsonObject());
            // Decides whether drawMarket adds a trailing "Load more" cell.
            marketMore = bool(d, "more");
        }));
    }

    private void buy(JsonObject it) {
        JsonObject b = new JsonObject();
        // The listing must carry a numeric "id", or getAsInt throws before anything is sent.
        b.addProperty("id", it.get("id").getAsInt());
        toast("Buying " + str(it, "name", "block") + "...");
        api.cbPost("market_buy", b).whenComplete((d, e) -> Gdx.app.postRunnable(() -> {
            if (e != null) { toast(ApiClient.errorText(e)); return; }
            // Marks the listing as owned in memory, so from the next frame its card shows "Use in
            // hotbar" without reloading the market.
            it.addProperty("owned", true);
            // If the purchase reply has no balance, a separate balance call updates it later and
            // runs onBalanceChanged again at that point.
            if (d != null && d.has("balance")) balance = num(d, "balance");
            else api.cb("balance").whenComplete((d2, e2) -> Gdx.app.postRunnable(() -> {
                if (d2 != null && d2.has("balance")) { balance = num(d2, "balance"); onBalanceChanged.run(); }
            }));
            onBalanceChanged.run();
            toast("Bought! It is in your Purchased tab.");
            // Fetches the locker again so the Purchased tab includes the new block.
            refreshOwned();
        }));
    }

    private void putInHotbar(String type) {
        int slot = hotbar.add(type);
        // hotbar.add returns a zero-based index and the message counts from one, so slot 0 is
        // reported as "slot 1".
        notify.accept("Added " + BlockCatalog.name(type) + " to hotbar slot " + (slot + 1));
    }

    // ------------------------------------------------------------------ data

    private List<BlockCatalog.Info> items() {
        // The Purchased tab leaves out built-ins, and prefab ids are added only on the All and
        // Prefabs tabs. Owned custom ids are added on every tab and then filtered below.
        List<String> ids = new ArrayList<>();
        if (!"owned".equals(tab)) ids.addAll(BlockCatalog.BUILT_IN);
        if ("all".equals(tab) || "prefab".equals(tab)) ids.addAll(Prefabs.itemIds());
        for (JsonObject it : owned) ids.add("cb_" + it.get("id").getAsInt());

        List<BlockCatalog.Info> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String id : ids) {
            BlockCatalog.Info i = BlockCatalog.info(id);
            if (i == null) continue;
            // The Purchased tab keeps only entries whose category is "custom". All other tabs
            // except All keep only entries whose cat equals the tab key.
            if ("owned".equals(tab) && !"custom".equals(i.cat)) continue;
            if (!"all".equals(tab) && !"owned".equals(tab) && !tab.equals(i.cat)) continue;
            if (!q.isEmpty()) {
                // The search text joins name, type id, description and category label. It is
                // lowercased with Locale.ROOT so matching does not depend on the device language,
                // and then tested as a plain substring.
                String hay = (i.name + " " + i.type + " " + i.desc + " "
                        + BlockCatalog.CATEGORIES.getOrDefault(i.cat, "")).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            out.add(i);
        }
        // Category order follows the key order of CATEGORIES. A category not in that map gives
        // indexOf -1 and sorts ahead of all the others.
        List<String> order = new ArrayList<>(BlockCatalog.CATEGORIES.keySet());
        if ("name".equals(sort)) out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        else if ("light".equals(sort)) out.sort((a, b) -> {
            // b is compared before a, so higher light scores come first. Ties fall back to name
            // order, ignoring case.
            int c = Float.compare(b.lightScore(), a.lightScore());
            return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
        });
        else out.sort((a, b) -> {
            int c = Integer.compare(order.indexOf(a.cat), order.indexOf(b.cat));
            return c != 0 ? c : a.name.compareToIgnoreCase(b.name);
        });
        return out;
    }

    private Texture icon(String type) {
        // Prefab ids are drawn with the icon of the block type that Prefabs.iconType gives. All
        // other ids are resolved through BlockType.byId.
        return textures.icon(Prefabs.isPrefab(type) ? Prefabs.iconType(type) : BlockType.byId(type));
    }

    // ------------------------------------------------------------------ drawing

    public void render() {
        if (!visible) return;
        beginFrame();

        float m = 18 * s;
        // The panel keeps an 18-unit margin, scaled by s, and is capped at 1040 by 720 and
        // centred. For example, with w=1920, h=1080 and s=1 this gives pw=1040, ph=720, px=440 and
        // py=180.
        float pw = Math.min(w - 2 * m, 1040 * s);
        float ph = Math.min(h - 2 * m, 720 * s);
        float px = (w - pw) / 2, py = (h - ph) / 2;
        panel(px, py, pw, ph);

        float pad = 16 * s;
        // top is a cursor that moves down as each band of the layout is placed.
        float x = px + pad, top = py + ph - pad, inner = pw - 2 * pad;

        // ---- header: title, CB balance, close ----
        gl.setText(big, "Blocks");
        text(big, "Blocks", x, top - 4 * s, Color.WHITE);
        float bh = 34 * s;
        String closeL = touch ? "Close" : "Close (E)";
        float cw = buttonWidth(closeL);
        button(x + inner - cw, top - bh, cw, bh, closeL, null, this::close);
        // While balance is still -1 a placeholder is shown. The balance button has a null action,
        // so it only displays the value.
        String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
        float bw = buttonWidth(bal);
        button(x + inner - cw - bw - 8 * s, top - bh, bw, bh, bal, new Color(0.25f, 0.20f, 0.05f, 0.9f), null);
        top -= bh + 12 * s;

        // ---- tabs (wrap onto extra rows if needed) ----
        float tx = x, th = 30 * s;
        for (String[] tdef : TABS) {
            float tw = buttonWidth(tdef[1]);
            // When the next tab would pass the right edge, layout wraps to a new row 6 scaled
            // units below the previous one.
            if (tx + tw > x + inner) { tx = x; top -= th + 6 * s; }
            String key = tdef[0];
            // key is captured for each tab separately. Switching tabs clears the scroll and the
            // picked block, and entering the market always starts a fresh load.
            button(tx, top - th, tw, th, tdef[1], tab.equals(key) ? ACCENT : null, () -> {
                tab = key;
                scroll = 0;
                selected = null;
                if ("market".equals(key)) loadMarket(true);
            });
            tx += tw + 6 * s;
        }
        top -= th + 10 * s;

        // ---- search + sort ----
        float fh = 36 * s;
        String sortL = "";
        // sortL stays empty if sort matches no row in SORTS.
        for (String[] sdef : SORTS) if (sdef[0].equals(sort)) sortL = sdef[1];
        // The sort button takes the width of its widest label so it keeps the same size while
        // cycling.
        float sw = Math.max(buttonWidth("Brightest first"), 120 * s);
        field(x, top - fh, inner - sw - 8 * s, fh, query, "Search blocks...", searchFocused, () -> {
            // Catalog tabs filter live because items() runs every frame. The market reloads only
            // when the search is committed: here through the prompt answer, or with Enter or
            // Escape in keyDown.
            if (touch) ask("Search blocks", query, v -> {
                query = v;
                scroll = 0;
                if ("market".equals(tab)) loadMarket(true);
            });
            else searchFocused = true;
        });
        button(x + inner - sw, top - fh, sw, fh, sortL, null, () -> {
            // Moves to the next row and wraps from the last back to the first: category, then
            // name, then light, then category.
            for (int i = 0; i < SORTS.length; i++)
                if (SORTS[i][0].equals(sort)) { sort = SORTS[(i + 1) % SORTS.length][0]; break; }
            if ("market".equals(tab)) loadMarket(true);
        });
        top -= fh + 10 * s;

        // ---- reserve the bottom strip for the hotbar; the rest is body ----
        float hintH = 20 * s;
        // Slots are 58 scaled units wide but shrink to fit the inner width. 48*s is held back for
        // gaps, and slotsW adds the same eight 6-unit gaps that drawSlots and slotAt place between
        // slots.
        slotSize = Math.min(58 * s, (inner - 48 * s) / Hotbar.SLOTS);
        float bottom = py + pad;
        slotsW = Hotbar.SLOTS * slotSize + 8 * 6 * s;
        slotsX = x + (inner - slotsW) / 2;
        slotsY = bottom;
        // The hotbar is laid out before the body because bodyBottom is derived from its position.
        drawSlots();
        text(small, touch ? "Hotbar: tap a block, then tap a slot  -  long-press a slot to clear"
                        : "Hotbar: drag to arrange  -  right-click a slot to clear  -  double-click a block to add it",
                x, slotsY + slotSize + hintH, DIM);
        float bodyBottom = slotsY + slotSize + hintH + 12 * s;

        // ---- body: grid (wide) with detail pane on the right, detail strip under it (narrow) ----
        boolean side = inner > 640 * s;
        // The side pane appears only when inner is wider than 640 scaled units, and is at most 300
        // units or 34% of inner. With inner=1008 and s=1, detailW is 300 (34% would be 342.7) and
        // gridW is 696.
        float detailW = side ? Math.min(300 * s, inner * 0.34f) : 0;
        gridX = x;
        gridW = inner - (side ? detailW + 12 * s : 0);
        gridY = bodyBottom;
        gridH = top - bodyBottom;
        // In the narrow layout the grid moves up 86 units to leave room for the 78-unit detail
        // strip plus an 8-unit gap.
        if (!side) { gridH -= 86 * s; gridY += 86 * s; }

        if ("market".equals(tab)) drawMarket();
        else drawGrid();

        // detail pane
        String d = detail != null ? detail : selected;
        if (side) drawDetail(x + inner - detailW, bodyBottom, detailW, top - bodyBottom, d);
        else drawDetailStrip(x, bodyBottom, inner, 78 * s, d);

        // drag ghost
        if (dragType != null && moved) {
            float is = slotSize * 0.9f;
            drawTexture(icon(dragType), mouseX - is / 2, mouseY - is / 2, is, is);
        }

        drawToast();
    }

    private void drawSlots() {
        float gap = 6 * s;
        // All slot backgrounds are drawn in one shapes pass, which is ended before the second loop
        // draws icons and numbers.
        fill();
        round(slotsX - 8 * s, slotsY - 6 * s, slotsW + 16 * s, slotSize + 12 * s, 12 * s, new Color(0, 0, 0, 0.35f));
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            // The slot under the pointer is highlighted only during an active drag. Otherwise the
            // active slot gets a white border.
            boolean over = dragType != null && moved && hover(sx, slotsY, slotSize, slotSize);
            round(sx - 1.5f * s, slotsY - 1.5f * s, slotSize + 3 * s, slotSize + 3 * s, 8 * s,
                    over ? PRIMARY : (i == hotbar.activeSlot() ? Color.WHITE : EDGE));
            round(sx, slotsY, slotSize, slotSize, 8 * s, new Color(0.06f, 0.06f, 0.16f, 1));
        }
        shapes.end();
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            String id = hotbar.slotId(i);
            // During a drag, the source slot's icon is hidden so the item looks lifted out of the
            // slot.
            if (id != null && !(dragFrom == i && moved)) {
                float ip = slotSize * 0.14f;
                drawTexture(icon(id), sx + ip, slotsY + ip, slotSize - 2 * ip, slotSize - 2 * ip);
            }
            text(small, Integer.toString(i + 1), sx + 4 * s, slotsY + slotSize - 4 * s, DIM);
            // Slot hits carry an Integer tag, grid cells a String type id, and buttons have no
            // tag. The input handlers branch on this tag type.
            hits.add(new Hit(sx, slotsY, slotSize, slotSize, null, i));
        }
    }

    private void drawGrid() {
        List<BlockCatalog.Info> list = items();
        float cell = 78 * s, cellH = 92 * s, gap = 8 * s;
        // The column count is how many cell-plus-gap widths fit in gridW plus one gap, since the
        // last column has no trailing gap. Cells then stretch to fill the width. For example,
        // gridW=696 at s=1 gives 704/86, so 8 columns, each (696-56)/8 = 80 wide.
        int cols = Math.max(1, (int) ((gridW + gap) / (cell + gap)));
        float cw = (gridW - (cols - 1) * gap) / cols;
        int rows = (list.size() + cols - 1) / cols;
        maxScroll = Math.max(0, rows * (cellH + gap) - gridH);
        // Clamped every frame because filtering or a tab switch can shrink the list below the
        // current scroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        if (list.isEmpty()) {
            wrapped(font, "owned".equals(tab)
                    ? "You have no custom blocks yet. Open the \"Buy blocks\" tab, or design your own in the Block Studio."
                    : "No blocks match.", gridX, gridY + gridH - 10 * s, gridW, DIM);
            return;
        }
        clip(true);
        fill();
        for (int i = 0; i < list.size(); i++) {
            int col = i % cols, row = i / cols;
            float cx = gridX + col * (cw + gap);
            // Row 0 sits at the top of the grid. Adding scroll moves all content up, showing later
            // rows.
            float cy = gridY + gridH - (row + 1) * (cellH + gap) + gap + scroll;
            // Cells entirely outside the grid are skipped. Both passes use the same test, so each
            // visible cell gets exactly one background and one icon.
            if (cy + cellH < gridY || cy > gridY + gridH) continue;
            BlockCatalog.Info info = list.get(i);
            boolean sel = info.type.equals(selected);
            round(cx, cy, cw, cellH, 10 * s,
                    sel ? ACCENT : (hover(cx, cy, cw, cellH) && inGrid() ? BTN_HOVER : BTN));
            // The gold dot marks blocks that emit light.
            if (info.lightDistance > 0) {
                shapes.setColor(GOLD);
                shapes.circle(cx + cw - 9 * s, cy + cellH - 9 * s, 4 * s, 10);
            }
        }
        shapes.end();
        for (int i = 0; i < list.size(); i++) {
            int col = i % cols, row = i / cols;
            float cx = gridX + col * (cw + gap);
            float cy = gridY + gridH - (row + 1) * (cellH + gap) + gap + scroll;
            if (cy + cellH < gridY || cy > gridY + gridH) continue;
            BlockCatalog.Info info = list.get(i);
            float is = Math.min(cw, cellH) * 0.56f;
            drawTexture(icon(info.type), cx + (cw - is) / 2, cy + cellH - is - 8 * s, is, is);
            String n = ellipsize(small, info.name, cw - 8 * s);
            gl.setText(small, n);
            text(small, n, cx + (cw - gl.width) / 2, cy + 8 * s + gl.height, Color.WHITE);
            // hit only the visible part of the cell
            float vy = Math.max(cy, gridY), vt = Math.min(cy + cellH, gridY + gridH);
            if (vt > vy) hits.add(new Hit(cx, vy, cw, vt - vy, null, info.type));
        }
        clip(false);
        drawScrollbar();
    }

    private void drawMarket() {
        float cardW = 168 * s, cardH = 190 * s, gap = 10 * s;
        int cols = Math.max(1, (int) ((gridW + gap) / (cardW + gap)));
        float cw = (gridW - (cols - 1) * gap) / cols;
        // n counts one extra cell for "Load more" when the server reported more pages.
        int n = market.size() + (marketMore ? 1 : 0);
        int rows = (n + cols - 1) / cols;
        maxScroll = Math.max(0, rows * (cardH + gap) - gridH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        if (market.isEmpty()) {
            // With no listings, the message shows loading in progress, the last error, or an empty
            // market, in that order of priority.
            String msg = marketLoading ? "Loading marketplace..."
                    : (marketError != null ? marketError : "No blocks for sale yet. Design one in the Block Studio!");
            wrapped(font, msg, gridX, gridY + gridH - 10 * s, gridW, DIM);
            return;
        }
        clip(true);
        for (int i = 0; i < n; i++) {
            int col = i % cols, row = i / cols;
            float cx = gridX + col * (cw + gap);
            float cy = gridY + gridH - (row + 1) * (cardH + gap) + gap + scroll;
            if (cy + cardH < gridY || cy > gridY + gridH) continue;
            // The extra cell at index market.size() holds the "Load more" button instead of a
            // card.
            if (i == market.size()) {
                button(cx, cy + cardH / 2 - 20 * s, cw, 40 * s, marketLoading ? "Loading..." : "Load more", null, () -> {
                    // The page number is advanced before loadMarket(false), which moves it back if
                    // the request fails.
                    if (marketLoading) return;
                    marketPage++;
                    loadMarket(false);
                });
                continue;
            }
            JsonObject it = market.get(i);
            fill();
            round(cx, cy, cw, cardH, 12 * s, BTN);
            shapes.end();
            float ts = Math.min(cw - 20 * s, 92 * s);
            drawTexture(thumbs.get(it), cx + (cw - ts) / 2, cy + cardH - ts - 10 * s, ts, ts);
            text(font, ellipsize(font, str(it, "name", "Block"), cw - 16 * s), cx + 8 * s, cy + 80 * s, Color.WHITE);
            // The meta line shows either a fixed label for official listings or the creator,
            // followed by the sales count.
            String meta = (bool(it, "official") ? "CloudLife" : str(it, "creator", "creator"))
                    + "  -  " + fmt(num(it, "sales")) + " sold";
            text(small, ellipsize(small, meta, cw - 16 * s), cx + 8 * s, cy + 56 * s, DIM);
            float by = cy + 10 * s, bh2 = 32 * s;
            if (bool(it, "owned")) {
                // Uses the same "cb_<id>" form that items() builds for owned blocks.
                String type = "cb_" + it.get("id").getAsInt();
                button(cx + 8 * s, by, cw - 16 * s, bh2, "Use in hotbar", GOOD, () -> {
                    // Registers the listing with CustomBlocks just before adding it, whether or
                    // not refreshOwned has replied yet.
                    CustomBlocks.learn(it);
                    putInHotbar(type);
                });
            } else {
                long price = num(it, "price");
                // A price of zero or less shows "Get free" instead of a CB amount.
                button(cx + 8 * s, by, cw - 16 * s, bh2, price > 0 ? fmt(price) + " CB" : "Get free", PRIMARY,
                        () -> buy(it));
            }
        }
        clip(false);
        drawScrollbar();
    }

    private void drawScrollbar() {
        if (maxScroll <= 0) return;
        float trackH = gridH;
        // The thumb height is proportional to the visible fraction, with a minimum of 30 units.
        // For example, gridH=400 and maxScroll=600 give 400*400/1000 = 160.
        float barH = Math.max(30 * s, trackH * gridH / (gridH + maxScroll));
        // At scroll 0 the thumb sits at the top of the track, and at maxScroll at the bottom. The
        // early return on maxScroll <= 0 prevents dividing by zero here.
        float by = gridY + (trackH - barH) * (1 - scroll / maxScroll);
        fill();
        round(gridX + gridW - 4 * s, by, 4 * s, barH, 2 * s, EDGE);
        shapes.end();
    }

    private void drawDetail(float x, float y, float dw, float dh, String type) {
        fill();
        round(x, y, dw, dh, 12 * s, new Color(1, 1, 1, 0.05f));
        shapes.end();
        // cy moves down by the height each wrapped call returns, so blocks of text stack without
        // overlapping.
        float pad = 12 * s, cy = y + dh - pad;
        if (type == null) {
            wrapped(small, touch ? "Tap a block to see what it does, then tap a hotbar slot to put it there."
                            : "Hover or click a block to see what it does. Drag blocks onto the hotbar below, or click a block and then a slot.",
                    x + pad, cy, dw - 2 * pad, DIM);
            return;
        }
        BlockCatalog.Info i = BlockCatalog.info(type);
        float is = 64 * s;
        drawTexture(icon(type), x + pad, cy - is, is, is);
        float tx = x + pad + is + 10 * s, tw = dw - 2 * pad - is - 10 * s;
        float nh = wrapped(font, i.name, tx, cy - 4 * s, tw, Color.WHITE);
        String cat = BlockCatalog.CATEGORIES.getOrDefault(i.cat, i.cat);
        float cbw = Math.min(tw, buttonWidth(cat));
        // The category chip is a button with no action, used only for display.
        button(tx, cy - nh - 34 * s, cbw, 24 * s, cat, ACCENT, null);
        cy -= is + 12 * s;
        cy -= wrapped(small, i.desc, x + pad, cy, dw - 2 * pad, Color.WHITE) + 12 * s;

        String light = i.lightDistance > 0
                ? "Light radius " + Math.round(i.lightDistance) + " blocks, brightness " + Math.round(i.lightIntensity * 200) + "%"
                + (i.flicker ? ", flickers" : "") + (i.poweredLight ? ", only when powered" : "")
                : "Gives no light";
        List<String> facts = new ArrayList<>();
        facts.add(light);
        facts.add(i.how);
        String inter = BlockCatalog.interactText(i.interact);
        // The interaction line is added only when interactText returns text for this block.
        if (inter != null) facts.add(inter);
        facts.add(BlockCatalog.collisionText(i.collision));
        if (i.redstone) facts.add("Part of the redstone system");
        for (String f : facts) {
            cy -= wrapped(small, "-  " + f, x + pad, cy, dw - 2 * pad, DIM) + 8 * s;
        }
        cy -= 4 * s;
        text(small, "ID: " + type, x + pad, cy, DIM);
        cy -= 22 * s;
        button(x + pad, cy - 34 * s, Math.min(dw - 2 * pad, 170 * s), 34 * s, "Add to hotbar", PRIMARY,
                () -> putInHotbar(type));
    }

    private void drawDetailStrip(float x, float y, float dw, float dh, String type) {
        fill();
        round(x, y, dw, dh, 12 * s, new Color(1, 1, 1, 0.05f));
        shapes.end();
        float pad = 10 * s;
        if (type == null) {
            wrapped(small, "Tap a block to see what it does, then tap a hotbar slot to put it there.",
                    x + pad, y + dh - pad, dw - 2 * pad, DIM);
            return;
        }
        BlockCatalog.Info i = BlockCatalog.info(type);
        // The icon fills the strip height minus padding, so dh=78 at s=1 gives a 58-unit icon. The
        // text width leaves room for the 130-unit button.
        float is = dh - 2 * pad;
        drawTexture(icon(type), x + pad, y + pad, is, is);
        float bw = 130 * s, tx = x + pad + is + 10 * s, tw = dw - 3 * pad - is - bw - 10 * s;
        text(font, ellipsize(font, i.name, tw), tx, y + dh - pad - 2 * s, Color.WHITE);
        wrapped(small, i.desc, tx, y + dh - pad - 26 * s, tw, DIM);
        button(x + dw - pad - bw, y + (dh - 34 * s) / 2, bw, 34 * s, "Add to hotbar", PRIMARY,
                () -> putInHotbar(type));
    }

    private void clip(boolean on) {
        if (on) {
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            // The grid origin is truncated and the size rounded up, so fractional edges stay
            // inside the scissor box.
            Gdx.gl.glScissor((int) gridX, (int) gridY, (int) Math.ceil(gridW), (int) Math.ceil(gridH));
        } else {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    private boolean inGrid() {
        // Hover highlighting in the grid uses this so a partly visible cell does not light up
        // while the pointer is outside the grid.
        return mouseX >= gridX && mouseX <= gridX + gridW && mouseY >= gridY && mouseY <= gridY + gridH;
    }

    /** Slot index under (x,y) in UI pixels, or -1. */
    private int slotAt(float x, float y) {
        float gap = 6 * s;
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = slotsX + i * (slotSize + gap);
            // Each zone reaches half a gap on each side and 6 units above and below, so
            // neighbouring zones meet with no dead space and drops land more easily than on the
            // drawn squares.
            if (x >= sx - gap / 2 && x <= sx + slotSize + gap / 2
                    && y >= slotsY - 6 * s && y <= slotsY + slotSize + 6 * s) return i;
        }
        return -1;
    }

    private boolean inSlotZone(float x, float y) {
        // A wider band around the whole bar. Releasing a dragged slot item inside it but not on a
        // slot leaves the item in place, while releasing it outside clears the slot.
        return x >= slotsX - 16 * s && x <= slotsX + slotsW + 16 * s
                && y >= slotsY - 14 * s && y <= slotsY + slotSize + 14 * s;
    }

    // ------------------------------------------------------------------ input

    @Override public boolean keyDown(int keycode) {
        if (!visible) return false;
        // While searching, every key is consumed. Escape and Enter only drop focus and reload the
        // market, so Escape does not close the screen in this state.
        if (searchFocused) {
            if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
                searchFocused = false;
                if ("market".equals(tab)) loadMarket(true);
            } else if (keycode == Input.Keys.BACKSPACE && !query.isEmpty()) {
                query = query.substring(0, query.length() - 1);
                scroll = 0;
            }
            return true;
        }
        if (keycode == Input.Keys.E || keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) close();
        else if (keycode >= Input.Keys.NUM_1 && keycode <= Input.Keys.NUM_9) {
            // NUM_1 to NUM_9 map to slots 0 to 8, so NUM_3 targets slot 2. The hovered or picked
            // block is put there, and if there is none the slot is selected instead.
            int slot = keycode - Input.Keys.NUM_1;
            String t = detail != null ? detail : selected;
            if (t != null) hotbar.set(slot, t);
            else hotbar.selectSlot(slot);
        } else if (keycode == Input.Keys.SLASH || (keycode == Input.Keys.F && Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT))) {
            searchFocused = true;
        }
        // Every key is reported as handled while the screen is visible, so game controls do not
        // receive it.
        return true;
    }

    @Override public boolean keyTyped(char c) {
        if (!visible) return false;
        // Only printable characters are accepted (32 and above, excluding DEL), and the query is
        // limited to 40 characters.
        if (searchFocused && c >= 32 && c != 127 && query.length() < 40) {
            query += c;
            scroll = 0;
        }
        return true;
    }

    @Override public boolean keyUp(int keycode) { return visible; }

    @Override public boolean mouseMoved(int sx, int sy) {
        if (!visible) return false;
        mouseX = sx;
        mouseY = uiY(sy);
        Hit hit = hitAt(mouseX, mouseY);
        // Only grid cells carry String tags, so hovering a slot, a button or empty space clears
        // the detail pane back to the picked block.
        detail = hit != null && hit.tag instanceof String ? (String) hit.tag : null;
        return true;
    }

    @Override public boolean scrolled(float amountX, float amountY) {
        if (!visible) return false;
        // Each wheel step moves 60 scaled units, and a positive amountY moves content up. The
        // result is clamped to the range from 0 to maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll + amountY * 60 * s));
        return true;
    }

    @Override public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (downPointer != -1 && pointer != downPointer) return true;   // ignore other pointers while one is down
        mouseX = sx;
        mouseY = uiY(sy);
        Hit hit = hitAt(mouseX, mouseY);
        // Right-click clears a slot at once and does not start a gesture, so touchUp ignores the
        // release.
        if (button == Input.Buttons.RIGHT) {
            if (hit != null && hit.tag instanceof Integer) hotbar.set((Integer) hit.tag, null);
            return true;
        }
        downPointer = pointer;
        downX = mouseX;
        downY = lastY = mouseY;
        downAt = System.currentTimeMillis();
        moved = false;
        scrolling = false;
        downHit = hit;
        dragType = null;
        dragFrom = -1;
        // Pressing anywhere except a button drops search focus. Grid cells and slots count as
        // non-buttons because they have no action.
        if (searchFocused && (hit == null || hit.action == null)) searchFocused = false;
        // On desktop, pressing a cell arms a drag of that block. On touch, cells are only picked
        // on release.
        if (hit != null && hit.tag instanceof String && !touch) dragType = (String) hit.tag;
        if (hit != null && hit.tag instanceof Integer) {
            int i = (Integer) hit.tag;
            // Pressing a filled slot arms a move of its item on every platform.
            if (hotbar.slotId(i) != null) { dragFrom = i; dragType = hotbar.slotId(i); }
        }
        return true;
    }

    @Override public boolean touchDragged(int sx, int sy, int pointer) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        mouseX = sx;
        mouseY = uiY(sy);
        // The threshold uses the sum of horizontal and vertical movement. For example, dx=5 and
        // dy=4 at s=1 gives 9, which is over 8, so the gesture counts as moved.
        if (Math.abs(mouseX - downX) + Math.abs(mouseY - downY) > 8 * s) moved = true;
        // A grid press scrolls unless it armed a block drag on desktop. On touch, a drag from a
        // cell cancels dragType and scrolls instead.
        boolean gridDrag = (touch || dragType == null) && dragFrom < 0
                && downX >= gridX && downX <= gridX + gridW && downY >= gridY && downY <= gridY + gridH;
        if (moved && gridDrag) {
            scrolling = true;
            dragType = null;
            // Adding the y change to scroll makes the content follow the pointer, because cell
            // positions add scroll.
            scroll = Math.max(0, Math.min(maxScroll, scroll + (mouseY - lastY)));
        }
        lastY = mouseY;
        return true;
    }

    @Override public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        downPointer = -1;
        mouseX = sx;
        mouseY = uiY(sy);
        long held = System.currentTimeMillis() - downAt;
        // The finally block resets the gesture state on every return path, including the early
        // ones.
        try {
            // A gesture that scrolled is never also treated as a tap.
            if (scrolling) return true;
            // ---- drag ----
            if (moved && dragType != null) {
                int to = slotAt(mouseX, mouseY);
                if (dragFrom >= 0) {                       // moving a hotbar item
                    // Dropping onto a slot swaps the two slots. Dropping back onto the source slot
                    // swaps it with itself.
                    if (to >= 0) hotbar.swap(dragFrom, to);
                    else if (!inSlotZone(mouseX, mouseY)) hotbar.set(dragFrom, null); // drag off = clear
                } else {                                    // dropping a new block on a slot
                    // A new block released anywhere other than a slot is discarded.
                    if (to >= 0) hotbar.set(to, dragType);
                }
                return true;
            }
            // ---- tap ----
            Hit hit = hitAt(mouseX, mouseY);
            // A tap counts only when the release lands on the same target as the press, so sliding
            // off a button cancels it.
            if (hit == null || !same(hit, downHit)) return true;
            if (hit.tag instanceof Integer) {
                int i = (Integer) hit.tag;
                // On touch, holding a slot longer than 650 ms without moving clears it instead of
                // selecting it.
                if (touch && held > 650 && !moved) { hotbar.set(i, null); return true; }   // long-press clears
                if (selected != null) { hotbar.set(i, selected); selected = null; }        // place picked block
                else hotbar.selectSlot(i);
                return true;
            }
            if (hit.tag instanceof String) {
                String t = (String) hit.tag;
                long now = System.currentTimeMillis();
                // A double-click needs the same type within 350 ms. The first click has already
                // toggled selected, and the second adds the block without toggling it back.
                boolean dbl = t.equals(lastClickType) && now - lastClickAt < 350;
                lastClickAt = now;
                lastClickType = t;
                if (!touch && (dbl || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT))) {
                    putInHotbar(t);
                } else {
                    selected = t.equals(selected) ? null : t;
                }
                return true;
            }
            // Buttons run their action on release, not on press.
            if (hit.action != null) hit.action.run();
            return true;
        } finally {
            dragType = null;
            dragFrom = -1;
            moved = false;
            scrolling = false;
        }
    }

    private static boolean same(Hit a, Hit b) {
        if (a == null || b == null) return false;
        // Hits are created anew each frame, so untagged hits are matched by position and width
        // within one unit instead of by identity.
        if (a.tag == null && b.tag == null) return Math.abs(a.x - b.x) < 1 && Math.abs(a.y - b.y) < 1 && Math.abs(a.w - b.w) < 1;
        // Tagged hits match by equals: the same Integer slot index or the same type id string.
        return a.tag != null && a.tag.equals(b.tag);
    }

    private static Map<String, String> map(String k, String v) {
        // Returns a mutable HashMap so loadMarket can add more query parameters to it.
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    @Override public void dispose() {
        super.dispose();
        // Also releases the thumbnail cache used for market cards.
        thumbs.dispose();
    }
}
