/*
 * Shows a store panel that lists market items or the player's own items as a scrollable grid of
 * cards, and lets the player buy, wear or hotbar them. open() and the tab, search and sort
 * controls call load(), whose asynchronous replies are posted back to the render thread and
 * dropped once a newer request has raised gen. Each frame render() lays out the header and
 * controls, then records the grid rectangle. drawCards() clips and scrolls by that rectangle, and
 * touchDragged() uses it too. Input handlers consume events only while visible, and a tap fires
 * only when press and release land on the same hit.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.render.ItemThumbs;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.CustomBlocks;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The Store: a market of player-made skins and blocks plus the player's locker.
 * Items are bought with CloudBits; skins can be worn and blocks put in the hotbar.
 */
public final class StoreOverlay extends OverlayKit {
    /**
     * Each row pairs the kind value stored in tab and sent to the server with its button label;
     * the "locker" key makes load() use a different action.
     */
    private static final String[][] TABS = { { "skin", "Skins" }, { "block", "Blocks" }, { "locker", "My items" } };
    /**
     * The order here is the cycle the sort button steps through, wrapping from the last entry back
     * to the first; column 0 is sent as the sort parameter.
     */
    private static final String[][] SORTS = {
            { "popular", "Popular" }, { "new", "Newest" },
            { "price_asc", "Price: low" }, { "price_desc", "Price: high" } };

    private final ApiClient api;
    private final Hotbar hotbar;
    private final ItemThumbs thumbs = new ItemThumbs();

    /**
     * -1 means not yet known, and render() then shows a placeholder. Here only the balance request
     * that follows a purchase updates it.
     */
    public long balance = -1;
    /**
     * Null means the default look. It is set from the locker reply, from any load reply carrying
     * equipped_skin, and by equip().
     */
    public Integer equippedSkin;
    /**
     * Hooks start as no-ops, so they can be run without null checks.
     */
    public Runnable onClose = () -> {};
    public Runnable onBalanceChanged = () -> {};
    public Runnable onSkinChanged = () -> {};
    public Consumer<String> notify = m -> {};

    private String tab = "skin";
    private String query = "";
    private String sort = "popular";
    private boolean searchFocused;
    private boolean loading;
    private boolean more;
    private int page;
    /**
     * Request generation: each load() increments it, and a reply is applied only if gen still
     * equals the value captured when it started.
     */
    private int gen;
    /**
     * Message from the last failed load, cleared when a new load starts; drawCards() shows it only
     * while the grid is empty.
     */
    private String error;

    private final List<JsonObject> items = new ArrayList<>();
    /**
     * maxScroll is recomputed by drawCards() every frame. scroll is an upward content offset in UI
     * units, kept within 0..maxScroll.
     */
    private float scroll, maxScroll;
    /**
     * Written by render() just before drawCards(), and read by touchDragged() to test whether a
     * drag began inside the grid.
     */
    private float gridX, gridY, gridW, gridH;

    /**
     * On Android the search field opens a text prompt through ask() instead of taking keyboard
     * focus.
     */
    private final boolean touch = Gdx.app.getType() == Application.ApplicationType.Android;

    public StoreOverlay(ApiClient api, Hotbar hotbar, GameSettings settings) {
        super(settings);
        this.api = api;
        this.hotbar = hotbar;
    }

    /** Opens the Store. */
    public void open() {
        visible = true;
        load(true);
        // Fetch the locker to learn which skin is equipped.
        Map<String, String> q = new HashMap<>();
        q.put("kind", "skin");
        // The reply is handled on the render thread. A failed request leaves equippedSkin
        // unchanged, and a JSON null resets it to the default look.
        api.cb("locker", q).whenComplete((locker, t) -> Gdx.app.postRunnable(() -> {
            if (locker != null && locker.has("equipped_skin"))
                equippedSkin = locker.get("equipped_skin").isJsonNull()
                        ? null : locker.get("equipped_skin").getAsInt();
        }));
    }

    /** Open on one tab: "skin", "block", or "locker". */
    public void open(String kind) {
        // tab is set before open() so that its reset load queries the chosen tab.
        tab = kind;
        open();
    }

    public void close() {
        // Makes repeated calls harmless: onClose runs once per opening.
        if (!visible) return;
        visible = false;
        searchFocused = false;
        onClose.run();
    }

    public void toggle() {
        if (visible) close();
        else open();
    }

    // ----- data loading -----

    private void load(boolean reset) {
        // A next-page call made while a request is pending is dropped. This keeps two replies from
        // appending pages to items out of order. A reset starts a new request, and replies to older
        // requests are ignored.
        if (loading && !reset) return;
        // Captured for the reply to compare against gen later.
        final int my = ++gen;
        // A reset returns to page 0 with an empty list at the top, as after a tab, search or sort
        // change.
        if (reset) {
            page = 0;
            items.clear();
            scroll = 0;
        }
        loading = true;
        error = null;
        Map<String, String> q = new HashMap<>();
        String action;
        // The locker request carries no kind, query, sort or page, so it is never paged here and
        // its filtering happens on the client below.
        if ("locker".equals(tab)) {
            action = "locker";
        } else {
            action = "market_browse";
            q.put("kind", tab);
            q.put("q", query);
            q.put("sort", sort);
            q.put("page", Integer.toString(page));
        }
        api.cb(action, q).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (my != gen) return;
            loading = false;
            // A null reply is treated as failure. page-- undoes the Load more increment so the
            // next press asks for the same page again. For example, if page 2 fails, page goes
            // back to 1 and the next press requests 2.
            if (r == null) {
                error = ApiClient.errorText(t);
                if (!reset) page--;
                return;
            }
            if (r.has("items")) {
                for (JsonElement e : r.getAsJsonArray("items")) {
                    // Non-object entries are skipped rather than failing the whole reply.
                    if (!e.isJsonObject()) continue;
                    JsonObject it = e.getAsJsonObject();
                    // The locker tab keeps only skins and blocks, and the
                    // search is applied locally as a name match.
                    String kind = str(it, "kind", "");
                    if ("locker".equals(tab) && !"skin".equals(kind) && !"block".equals(kind)) continue;
                    // Case-insensitive match: query "Cat" keeps an item named "black cat".
                    if ("locker".equals(tab) && !query.isEmpty()
                            && !str(it, "name", "").toLowerCase().contains(query.toLowerCase())) continue;
                    items.add(it);
                }
            }
            if (r.has("equipped_skin"))
                equippedSkin = r.get("equipped_skin").isJsonNull()
                        ? null : r.get("equipped_skin").getAsInt();
            // Decides whether drawCards() adds a trailing Load more card.
            more = bool(r, "more");
        }));
    }

    private void buy(JsonObject it) {
        JsonObject b = new JsonObject();
        // Every item is expected to carry a numeric id.
        b.addProperty("id", it.get("id").getAsInt());
        toast("Buying " + str(it, "name", "item") + "...");
        api.cbPost("market_buy", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (t != null) {
                toast(ApiClient.errorText(t));
                return;
            }
            // Mark the local copy owned so the card updates at once;
            // the balance follows in the background.
            it.addProperty("owned", true);
            // The balance request runs only after the purchase succeeds, and the balance changes
            // only if the reply contains one.
            api.cb("balance").whenComplete((br, be) -> Gdx.app.postRunnable(() -> {
                if (br != null && br.has("balance")) {
                    balance = num(br, "balance");
                    onBalanceChanged.run();
                }
            }));
            toast("Bought! "
                    + ("skin".equals(str(it, "kind", "")) ? "Tap Wear to put it on."
                            : "It is in your block menu (Purchased)."));
        }));
    }

    private void equip(int id) {
        JsonObject b = new JsonObject();
        b.addProperty("item_id", id);
        api.cbPost("equip_skin", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (t != null) {
                toast(ApiClient.errorText(t));
                return;
            }
            // Id 0 means the default look, stored as null so no card shows Wearing.
            equippedSkin = id == 0 ? null : id;
            toast(id == 0 ? "Back to the default look" : "Skin equipped. Other players see it right away.");
            onSkinChanged.run();
        }));
    }

    // ----- drawing -----

    public void render() {
        if (!visible) return;
        beginFrame();
        // Panel size is capped and centered. With s = 1, w = 1280 and h = 800: pw = min(1244,
        // 1040) = 1040, ph = 720, px = 120, py = 40.
        float margin = 18 * s;
        float pw = Math.min(w - margin * 2, 1040f * s);
        float ph = Math.min(h - margin * 2, 720f * s);
        float px = (w - pw) / 2, py = (h - ph) / 2;
        panel(px, py, pw, ph);

        float pad = 16 * s;
        // top is a cursor that moves down as each row is placed; y grows upward.
        float x = px + pad, top = py + ph - pad;
        float inner = pw - pad * 2;

        text(big, "CloudLife Store", x, top - 4 * s, Color.WHITE);
        float bh = 34 * s;
        float cw = buttonWidth("Close");
        button(x + inner - cw, top - bh, cw, bh, "Close", null, this::close);
        String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
        float bw = buttonWidth(bal);
        // The balance is drawn as a button with no action, placed 8*s to the left of Close.
        button(x + inner - cw - bw - 8 * s, top - bh, bw, bh, bal,
                new Color(0.25f, 0.20f, 0.05f, 0.9f), null);
        top -= bh + 6 * s;
        text(small, "Skins and blocks made by players. Buy with CloudBits; design your own in the Skin and Block Studios.", x, top, DIM);
        top -= 22 * s;

        // Tabs.
        float tx = x, th = 32 * s;
        for (String[] t : TABS) {
            float tw = buttonWidth(t[1]) + 10 * s;
            String key = t[0];
            // Pressing the current tab also reloads it from page 0.
            button(tx, top - th, tw, th, t[1], tab.equals(key) ? ACCENT : null, () -> {
                tab = key;
                load(true);
            });
            tx += tw + 6 * s;
        }
        if ("locker".equals(tab)) {
            float dw = buttonWidth("Default look");
            // Shown only on the locker tab; equip(0) returns to the default look.
            button(x + inner - dw, top - th, dw, th, "Default look", null, () -> equip(0));
        }
        top -= th + 10 * s;

        // Search + sort.
        float fh = 36 * s;
        String sortL = "";
        // Stays "" if sort matches no entry.
        for (String[] so : SORTS) if (so[0].equals(sort)) sortL = so[1];
        // A fixed width, at least that of the widest label, keeps the button from resizing as
        // labels cycle.
        float sw = Math.max(buttonWidth("Price: high"), 110 * s);
        boolean locker = "locker".equals(tab);
        // On the locker tab the field takes the full width, because no sort button is drawn there.
        field(x, top - fh, inner - (locker ? 0 : sw + 8 * s), fh, query,
                "Search the market...", searchFocused, () -> {
                    if (touch) ask("Search", query, v -> {
                        query = v;
                        load(true);
                    });
                    else searchFocused = true;
                });
        if (!locker) {
            button(x + inner - sw, top - fh, sw, fh, sortL, null, () -> {
                for (int i = 0; i < SORTS.length; i++)
                    if (SORTS[i][0].equals(sort)) {
                        // Example: "price_desc" is at index 3, and (3 + 1) % 4 = 0 selects
                        // "popular".
                        sort = SORTS[(i + 1) % SORTS.length][0];
                        break;
                    }
                load(true);
            });
        }
        top -= fh + 12 * s;

        gridX = x;
        gridW = inner;
        // The grid takes all the space between the controls and the bottom padding.
        gridY = py + pad;
        gridH = top - gridY;
        drawCards();
        // Drawn after the cards so the toast stays on top.
        drawToast();
    }

    private void drawCards() {
        float cardW = 176 * s, cardH = 214 * s, gap = 10 * s;
        // Fits as many nominal cards as possible, then widens them to fill the row. With gridW =
        // 1008 and s = 1: 1018 / 186 gives 5 columns, and cw = (1008 - 40) / 5 = 193.6.
        int cols = Math.max(1, (int) ((gridW + gap) / (cardW + gap)));
        float cw = (gridW - gap * (cols - 1)) / cols;

        // One extra slot is reserved for the Load more card.
        int n = items.size() + (more ? 1 : 0);
        int rows = (n + cols - 1) / cols;
        // Example: 11 slots in 5 columns make 3 rows, and 3 * 224 - 500 = 172 units of scroll for
        // a 500-tall grid.
        maxScroll = Math.max(0, rows * (cardH + gap) - gridH);
        // Re-clamped each frame because the item count or the window can shrink the range.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        if (items.isEmpty()) {
            // Empty-grid message precedence: loading first, then the error, then the tab-specific
            // text.
            String msg = loading ? "Loading..." : error != null ? error
                    : "locker".equals(tab) ? "You don't own any skins or blocks yet." : "Nothing here yet.";
            wrapped(font, msg, gridX, gridY + gridH - 10 * s, gridW, DIM);
            return;
        }

        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // Clips card drawing to the grid rectangle. The empty case returns above, before this is
        // enabled.
        Gdx.gl.glScissor((int) gridX, (int) gridY, (int) Math.ceil(gridW), (int) Math.ceil(gridH));
        for (int i = 0; i < n; i++) {
            int col = i % cols, row = i / cols;
            float cx = gridX + col * (cw + gap);
            // Row 0 sits at the top, and scroll shifts every row upward. With gridY = 40, gridH =
            // 500 and s = 1, row 0 gives cy = 326, so the card's top edge is at 540, the grid top.
            float cy = gridY + gridH - (row + 1) * (cardH + gap) + gap + scroll;
            // Cards wholly outside the grid are skipped.
            if (cy + cardH < gridY || cy > gridY + gridH) continue;

            // This index exists only when more is true: it is the Load more slot.
            if (i == items.size()) {
                button(cx, cy + cardH / 2 - 20 * s, cw, 40 * s,
                        loading ? "Loading..." : "Load more", null, () -> {
                            // The page is bumped only when no request is pending, which matches
                            // the guard in load().
                            if (loading) return;
                            page++;
                            load(false);
                        });
                continue;
            }

            JsonObject it = items.get(i);
            String kind = str(it, "kind", "");
            int id = it.get("id").getAsInt();
            // Unboxes equippedSkin to compare it as an int with the card id.
            boolean worn = "skin".equals(kind) && equippedSkin != null && equippedSkin == id;
            fill();
            if (worn) round(cx - 2 * s, cy - 2 * s, cw + 4 * s, cardH + 4 * s, 13 * s, GOOD);
            round(cx, cy, cw, cardH, 12 * s, new Color(0.09f, 0.09f, 0.22f, 1f));
            // Ends shape drawing before the thumbnail and text are drawn.
            shapes.end();

            // Preview: half width for a skin, full square for a block.
            float ts = Math.min(cw - 20 * s, 100 * s);
            float tw = "skin".equals(kind) ? ts / 2 : ts;
            drawTexture(thumbs.get(it), cx + (cw - tw) / 2, cy + cardH - ts - 10 * s, tw, ts);

            text(font, ellipsize(font, str(it, "name", "Item"), cw - 16 * s),
                    cx + 8 * s, cy + 86 * s, Color.WHITE);
            String meta = ("skin".equals(kind) ? "Skin" : "Block") + "  -  "
                    + (bool(it, "official") ? "CloudLife" : str(it, "creator", "creator"))
                    + "  -  " + fmt(num(it, "sales")) + " sold";
            text(small, ellipsize(small, meta, cw - 16 * s), cx + 8 * s, cy + 62 * s, DIM);

            float by = cy + 10 * s, bh = 34 * s, bw = cw - 16 * s;
            // Owned items and every locker card get Wear or Use; anything else gets a Buy button.
            if (bool(it, "owned") || "locker".equals(tab)) {
                if ("skin".equals(kind)) {
                    button(cx + 8 * s, by, bw, bh, worn ? "Wearing" : "Wear",
                            worn ? GOOD : PRIMARY, worn ? null : () -> equip(id));
                } else {
                    button(cx + 8 * s, by, bw, bh, "Use in hotbar", GOOD, () -> {
                        // Bought blocks are custom blocks: learn the definition
                        // and put it in the hotbar.
                        CustomBlocks.learn(it);
                        // Custom blocks are keyed "cb_" plus the item id. slot is zero-based, so
                        // it is shown plus one.
                        int slot = hotbar.add("cb_" + id);
                        notify.accept("Added " + str(it, "name", "block") + " to hotbar slot " + (slot + 1));
                        toast("In hotbar slot " + (slot + 1));
                    });
                }
            } else {
                long price = num(it, "price");
                button(cx + 8 * s, by, bw, bh,
                        price > 0 ? "Buy  " + fmt(price) + " CB" : "Get free",
                        PRIMARY, () -> buy(it));
            }
        }
        // Turns clipping off so later drawing is not cut to the grid.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    // ----- input -----

    @Override
    public boolean keyDown(int keycode) {
        if (!visible) return false;
        if (searchFocused) {
            // Escape or Enter end editing and reload with the current query.
            if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
                searchFocused = false;
                load(true);
            } else if (keycode == Input.Keys.BACKSPACE && !query.isEmpty())
                query = query.substring(0, query.length() - 1);
            // While editing, every key is consumed so that typing B does not close the store.
            return true;
        }
        // B closes the store just like Escape and Back.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK || keycode == Input.Keys.B)
            close();
        return true;
    }

    @Override
    public boolean keyTyped(char c) {
        if (!visible) return false;
        // Accepts only printable characters (code 32 and up, excluding 127 DEL), up to 40
        // characters.
        if (searchFocused && c >= 32 && c != 127 && query.length() < 40) query += c;
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        return visible;
    }

    @Override
    public boolean mouseMoved(int sx, int sy) {
        if (!visible) return false;
        mouseX = sx;
        // Stores the pointer in UI coordinates for hover and hit tests.
        mouseY = uiY(sy);
        return true;
    }

    @Override
    public boolean scrolled(float ax, float ay) {
        if (!visible) return false;
        // Each wheel step moves 60*s units, clamped to the scroll range.
        scroll = Math.max(0, Math.min(maxScroll, scroll + ay * 60 * s));
        return true;
    }

    // Single-pointer drag-scroll + tap.
    private int downPointer = -1;
    private float downX, downY, lastY;
    private boolean moved;
    private OverlayKit.Hit downHit;

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        // Later fingers are ignored while one pointer is down.
        if (downPointer != -1) return true;
        downPointer = pointer;
        mouseX = sx;
        mouseY = uiY(sy);
        downX = mouseX;
        downY = lastY = mouseY;
        moved = false;
        // The hit under the press is kept and compared with the hit at release.
        downHit = hitAt(mouseX, mouseY);
        // Pressing empty space or an inert element drops search focus; pressing the search field
        // itself keeps it.
        if (searchFocused && (downHit == null || downHit.action == null))
            searchFocused = false;
        return true;
    }

    @Override
    public boolean touchDragged(int sx, int sy, int pointer) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        mouseX = sx;
        mouseY = uiY(sy);
        // A move of more than 8*s in combined x and y turns the gesture into a drag, so no tap
        // fires at release.
        if (Math.abs(mouseY - downY) + Math.abs(mouseX - downX) > 8 * s)
            moved = true;
        if (moved && downX >= gridX && downX <= gridX + gridW && downY >= gridY && downY <= gridY + gridH)
            scroll = Math.max(0, Math.min(maxScroll, scroll + (mouseY - lastY)));
        lastY = mouseY;
        return true;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        if (!visible) return false;
        if (pointer != downPointer) return true;
        downPointer = -1;
        mouseX = sx;
        mouseY = uiY(sy);
        // A drag never counts as a tap.
        if (moved) return true;
        OverlayKit.Hit hit = hitAt(mouseX, mouseY);
        // Runs the action only if release lands on an element at the same position as the pressed
        // one. Sliding from one button to another therefore does nothing.
        if (hit != null && downHit != null && hit.action != null
                && Math.abs(hit.x - downHit.x) < 1 && Math.abs(hit.y - downHit.y) < 1)
            hit.action.run();
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the thumbnails kept for item cards.
        thumbs.dispose();
    }
}
