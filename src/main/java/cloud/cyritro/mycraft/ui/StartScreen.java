/*
 * Builds the start menu shown before entering a world: it optionally signs in, loads the player's
 * preferences and the start menu in parallel, then draws one of several views onto a single
 * centred card. Each frame, render paints the background and card and dispatches to the current
 * view's draw method. Those methods register a hit rectangle for every tappable widget as they
 * draw. Touch and key handlers read the view, scroll and hit list, run the widget's action and
 * change state. Network replies are posted back to the render thread before they touch any field,
 * so the draw methods and the handlers share state on one thread.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.net.ApiClient;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CloudLife's start screen. It loads the start menu and the player's
 * preferences through the shared {@link ApiClient} and lets the player enter
 * the official world, travel to a realm, or change start options.
 *
 * <p>The card, buttons, toggles, realm rows and background are all drawn
 * with ShapeRenderer.</p>
 *
 * <p>Everything is a plain hit rectangle and drags scroll, so it works with
 * touch as well as mouse and keyboard.</p>
 */
public final class StartScreen extends InputAdapter implements Screen {
    /**
     * Owner of the API client, session, settings and screen switching; every action and network
     * call goes through it.
     */
    private final Mycraft app;
    /**
     * World to travel to as soon as loading finishes; zero or less shows the menu instead.
     */
    private final int preselectWorld; // > 0 = travel there directly
    /**
     * When true, show first confirms the stored login and falls back to the login screen before
     * anything is loaded.
     */
    private final boolean needAuth;

    /**
     * LOADING and BUSY only show the status text; MAIN, TRAVEL and OPTIONS are the interactive
     * views, and ERROR offers retry or direct entry.
     */
    private enum View { LOADING, ERROR, MAIN, TRAVEL, OPTIONS, BUSY }
    private View view = View.LOADING;
    private String status = "Loading...";
    private String error = "";
    private String toast = "";
    /**
     * Seconds left to show the toast; render counts it down by the frame delta.
     */
    private float toastTime;

    private JsonObject menu;
    private JsonObject prefs = new JsonObject();
    /**
     * Edited by the Options view and written back into prefs under "start" by saveOpts, so prefs
     * only changes when a save happens.
     */
    private JsonObject startOpts = new JsonObject(); // working copy of prefs.start
    private String travelTab = "mine"; // mine | featured | search | id
    private String searchQuery = "";
    private JsonArray searchResults;
    /**
     * Incremented by runSearch; a reply is applied only if its captured number still equals this
     * value.
     */
    private int searchSeq; // id of the newest search request
    private String joinId = "";
    private String joinPassword = "";

    /**
     * Upward pixel offset of the realm list, clamped to the range from 0 to maxScroll by every
     * writer.
     */
    private float scroll;
    /**
     * Set while drawing the realm list; outside TRAVEL it keeps the last value drawTravel
     * computed, or 0 before any list was drawn.
     */
    private float maxScroll;
    private float lastDragY;
    private boolean dragging;
    /**
     * Total vertical travel since touchDown, used by touchUp to tell a drag from a tap.
     */
    private float dragDistance;

    // Hit rectangles are rebuilt each frame in the same bottom-up pixels the
    // shapes are drawn in; touch coordinates are flipped to match.
    private static final class Hit {
        final float x, y, w, h;
        final Runnable action;
        final boolean inList; // belongs to the realm list
        /**
         * Coordinates are bottom-left pixels, the same space the shapes are drawn in.
         */
        Hit(float x, float y, float w, float h, Runnable action, boolean inList) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = action; this.inList = inList;
        }
        /**
         * Edges are inclusive, so a point on the border counts as inside.
         */
        boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }
    /**
     * Filled in draw order during render and read by touchUp, so a tap always hits the rectangles
     * of the last drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final Map<String, Float> hover = new HashMap<>();

    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * Three separate font instances, so each can keep its own scale, which render resets every
     * frame from the UI multiplier.
     */
    private final BitmapFont font = Fonts.create();
    private final BitmapFont big = Fonts.create();
    private final BitmapFont small = Fonts.create();
    /**
     * Shared measuring buffer; several helpers overwrite it, so its width is only valid right
     * after the setText that filled it.
     */
    private final GlyphLayout gl = new GlyphLayout();
    private final Matrix4 proj = new Matrix4();
    /**
     * Created in show, so render and resize check it for null until show has run.
     */
    private DemoBackground background;

    // Palette: ink background, lavender accents, primary indigo -> violet
    // for the game entry.
    private static final Color CARD = new Color(0.07058824f, 0.07058824f, 0.18039216f, 0.90f);
    private static final Color CARD_EDGE = new Color(0.627451f, 0.5882353f, 1f, 0.45f);
    private static final Color BTN = new Color(1f, 1f, 1f, 0.07f);
    private static final Color BTN_EDGE = new Color(0.4862745f, 0.5137255f, 1f, 0.35f);
    private static final Color PRIMARY = new Color(0.3882353f, 0.40f, 0.94509804f, 1f);
    private static final Color PRIMARY2 = new Color(0.65882355f, 0.33333334f, 0.96862745f, 1f);
    private static final Color DIM = new Color(0.72f, 0.74f, 0.90f, 1f);
    private static final Color LINK = new Color(0.78039217f, 0.8235294f, 0.99607843f, 1f);

    public StartScreen(Mycraft app, int preselectWorld, boolean needAuth) {
        this.app = app;
        this.preselectWorld = preselectWorld;
        this.needAuth = needAuth;
    }

    /**
     * Registers this screen as the input processor, then either confirms the existing login or
     * starts loading right away.
     */
    @Override public void show() {
        Gdx.input.setInputProcessor(this);
        // Android's back key is caught so keyDown can leave sub-views instead of the system
        // closing the app.
        Gdx.input.setCatchKey(Input.Keys.BACK, true); // keep hardware back for our views
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) PointerLock.set(false);
        background = new DemoBackground(app);
        if (needAuth) {
            status = "Signing in...";
            // The reply arrives off the render thread, so the decision is posted back; a failure,
            // a null reply, or success missing or false all lead to the login screen.
            app.api.authExisting().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                if (t != null || o == null || !o.has("success") || !o.get("success").getAsBoolean()) app.showLogin();
                else load();
            }));
        } else load();
    }

    /**
     * Requests prefs and the start menu at the same time and handles both replies in one step on
     * the render thread.
     */
    private void load() {
        view = View.LOADING;
        status = "Loading...";
        // A prefs failure becomes null, so it never stops the combined step; the screen then just
        // uses empty or default prefs.
        CompletableFuture<JsonObject> prefsF = app.api.cb("prefs").exceptionally(t -> null);
        // The menu result and its error are packed into an array instead of failing the future,
        // because thenAcceptBoth would skip its callback if either side failed.
        CompletableFuture<Object[]> menuF = app.api.cb("start_menu").handle((d, t) -> new Object[]{d, t});
        prefsF.thenAcceptBoth(menuF, (p, r) -> Gdx.app.postRunnable(() -> {
            if (p != null && p.has("prefs") && p.get("prefs").isJsonObject()) prefs = p.getAsJsonObject("prefs");
            // A missing or non-object "start" entry yields an empty object, so defaults below
            // always apply.
            JsonObject st = prefs.has("start") && prefs.get("start").isJsonObject()
                ? prefs.getAsJsonObject("start") : new JsonObject();
            startOpts = st.deepCopy();
            // Defaults are filled only in the working copy; prefs keeps the server's form until
            // saveOpts runs.
            if (!startOpts.has("spawn_mode")) startOpts.addProperty("spawn_mode", "last");
            if (!startOpts.has("show_start")) startOpts.addProperty("show_start", true);
            // Preferences are applied before the menu error is checked, so spawn mode is kept even
            // when the error view is shown.
            if (r[1] != null) { error = ApiClient.errorText((Throwable) r[1]); view = View.ERROR; return; }
            menu = (JsonObject) r[0];
            // A preselected world wins over the show_start preference; if show_start is false the
            // menu is skipped and the game opens at once.
            if (preselectWorld > 0) go(preselectWorld, null);
            else if (!bool(startOpts, "show_start", true)) app.showGame();
            else view = View.MAIN;
        }));
    }

    @Override public void render(float delta) {
        // Called every frame once loading is over, not just once.
        if (view != View.LOADING) Mycraft.signalReady();
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        if (background != null) background.render(delta);
        else { Gdx.gl.glClearColor(0.03f, 0.03f, 0.10f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); }
        // Can go slightly below zero; the toast test below only checks for a positive value.
        if (toastTime > 0) toastTime -= delta;

        // Font scales are reset each frame, so a window resize or GUI scale change takes effect on
        // the next frame.
        float s = scale(w, h);
        big.getData().setScale(2.6f * s);
        font.getData().setScale(1.15f * s);
        small.getData().setScale(0.92f * s);

        // Bottom-left origin pixel projection; touch input is flipped into
        // the same space, so hit-testing is a plain AABB.
        proj.setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(proj);
        batch.setProjectionMatrix(proj);
        // Hits from the previous frame are dropped here and rebuilt as the view draws below.
        hits.clear();

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // Dim the world behind, then two soft glows.
        fill();
        // Vertical gradient over the whole window: darker and more opaque at the bottom edge,
        // lighter at the top.
        shapes.rect(0, 0, w, h, new Color(.02f, .02f, .07f, .88f), new Color(.02f, .02f, .07f, .88f),
            new Color(.03f, .03f, .12f, .70f), new Color(.03f, .03f, .12f, .70f));
        glow(w * 0.20f, h * 0.90f, Math.max(w, h) * 0.55f, new Color(0.4862745f, 0.5137255f, 1f, 1f), 0.28f);
        glow(w * 0.90f, h * 0.10f, Math.max(w, h) * 0.45f, new Color(0.65882355f, 0.33333334f, 0.96862745f, 1f), 0.24f);
        shapes.end();

        // Card. Height fits the current view's content.
        // Kept starting BELOW the status-bar/notch inset so the title is never
        // rendered under it on edge-to-edge Android.
        float inset = ScreenInsets.top() + 12 * s;
        // Width is capped by the window minus a 12*s margin on each side; e.g. s=1 on a 1920
        // window gives min(1896, 560) = 560.
        float cardW = Math.min(w - 24 * s, 560 * s);
        boolean realms = view == View.MAIN;
        // A current world id above 1 adds 40*s of height for the resume link drawMain adds.
        boolean mainResume = realms && menu != null && num(menu, "current_world_id") > 1; // room for the resume link
        // MAIN wants 460*s (500*s with resume), TRAVEL and OPTIONS 660*s, the rest 330*s; the
        // result is then capped to the space between the insets.
        float want = realms ? (mainResume ? 500 : 460) * s
            : view == View.TRAVEL || view == View.OPTIONS ? 660 * s : 330 * s;
        float cardH = Math.min(h - inset - ScreenInsets.bottom() - 24 * s, want);
        float cx = (w - cardW) / 2f;
        // Centres the card vertically in the band between the bottom inset and the top inset.
        float cy = ScreenInsets.bottom()
            + (h - inset - ScreenInsets.bottom() - cardH) / 2f;
        float pad = 24 * s;

        fill();
        // The edge colour is a slightly larger rounded rect drawn first, so the card on top leaves
        // a 1.5*s outline.
        round(cx - 1.5f * s, cy - 1.5f * s, cardW + 3 * s, cardH + 3 * s, 22 * s, CARD_EDGE);
        round(cx, cy, cardW, cardH, 22 * s, CARD);
        shapes.end();

        float top = cy + cardH - pad;

        // Header: brand + subtitle, centered.
        batch.begin();
        gl.setText(big, "CloudLife");
        // The title is centred together with 18*s of extra room for the small "3" drawn after it.
        float lx = cx + (cardW - gl.width - 18 * s) / 2f;
        big.setColor(Color.WHITE);
        big.draw(batch, "CloudLife", lx, top);
        font.setColor(LINK);
        font.draw(batch, "3", lx + gl.width + 3 * s, top - 2 * s);
        small.setColor(DIM);
        gl.setText(small, "A world in the cloud. Yours to shape.");
        small.draw(batch, gl, cx + (cardW - gl.width) / 2f, top - gl.height - 44 * s);
        batch.end();

        // All view content starts 96*s below the card's top padding, under the title and subtitle.
        float bodyTop = top - 96 * s;
        float bodyX = cx + pad;
        float bodyW = cardW - pad * 2;
        float bodyBottom = cy + pad;
        switch (view) {
            case LOADING: case BUSY:
                centered(status, cx + cardW / 2, (bodyTop + bodyBottom) / 2, DIM);
                break;
            case ERROR: drawError(bodyX, bodyTop, bodyW, s); break;
            case MAIN: drawMain(bodyX, bodyTop, bodyW, bodyBottom, s); break;
            case TRAVEL: drawTravel(bodyX, bodyTop, bodyW, bodyBottom, s); break;
            case OPTIONS: drawOptions(bodyX, bodyTop, bodyW, bodyBottom, s); break;
        }

        // Toast pill (feedback, errors).
        if (toastTime > 0 && !toast.isEmpty()) {
            gl.setText(font, toast);
            float tw = gl.width + 32 * s, th = gl.height + 24 * s;
            float tx = (w - tw) / 2f, ty = ScreenInsets.bottom() + 20 * s;
            fill();
            round(tx, ty, tw, th, 12 * s, new Color(0.08f, 0.30f, 0.18f, 0.95f));
            shapes.end();
            batch.begin();
            font.setColor(Color.WHITE);
            font.draw(batch, toast, tx + 16 * s, ty + th - 12 * s);
            batch.end();
        }
    }

    // ---- Views ----

    private void drawError(float x, float top, float w, float s) {
        // Wraps the error message at the card width, then offers direct entry to the game or a
        // full reload.
        wrapped(error, x, top, w, new Color(1f, 0.6f, 0.6f, 1f), small);
        button(x, top - 120 * s, w, 56 * s, "Enter CloudLife", null, true, s, () -> app.showGame());
        button(x, top - 186 * s, w, 46 * s, "Try again", null, false, s, this::load);
    }

    /**
     * Greeting and balance, three large action buttons, a row of three web links, and a resume
     * link when the menu reports a current world above 1.
     */
    private void drawMain(float x, float top, float w, float bottom, float s) {
        // Greeting line with the cloudbits balance as a pill on the right.
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "Welcome, " + str(menu, "username", "player"), x, top);
        // The balance is truncated to a whole number and grouped, e.g. 12345.9 becomes "12,345
        // CB".
        String bal = fmt(num(menu, "balance")) + " CB";
        gl.setText(font, bal);
        batch.end();
        fill();
        // gl still holds the balance's width here; radius 99 is clamped by round to half the
        // height, which gives fully round ends.
        round(x + w - gl.width - 34 * s, top - gl.height - 10 * s, gl.width + 34 * s, gl.height + 18 * s, 99, new Color(0.4862745f, 0.5137255f, 1f, 0.22f));
        shapes.setColor(new Color(0.55f, 0.85f, 1f, 1f));
        float dx = x + w - gl.width - 22 * s, dy = top - gl.height / 2 - 1 * s; // tiny diamond, not a letter-c
        shapes.triangle(dx, dy + 6 * s, dx - 5 * s, dy, dx + 5 * s, dy);
        shapes.triangle(dx, dy - 6 * s, dx - 5 * s, dy, dx + 5 * s, dy);
        shapes.end();
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, bal, x + w - gl.width - 10 * s, top);
        batch.end();

        float y = top - 30 * s;
        // Row height has a floor of 58 pixels so buttons stay large enough to tap when s is small.
        float bh = Math.max(64 * s, 58f);
        int myRealms = arr(menu, "my_realms").size();
        int featured = arr(menu, "featured").size();

        y -= bh;
        button(x, y, w, bh, "Enter CloudLife",
            "Official world  -  " + (int) num(menu, "official_online") + " online", true, s, () -> go(1, null));
        y -= bh + 10 * s;
        button(x, y, w, bh, "Travel to Realm",
            myRealms + " of your realms  -  " + featured + " public", false, s, () -> { view = View.TRAVEL; scroll = 0; });
        y -= bh + 10 * s;
        button(x, y, w, bh, "Options & Settings",
            "Spawn, skin, start screen", false, s, () -> { view = View.OPTIONS; scroll = 0; });

        // Secondary row: these open the web pages.
        float third = (w - 20 * s) / 3f;
        float sh = Math.max(50 * s, 46f);
        y -= sh + 10 * s;
        button(x, y, third, sh, "Store", null, false, s, () -> openWeb("?page=cloudlife-store"));
        button(x + third + 10 * s, y, third, sh, "Wallet", null, false, s, () -> openWeb("?page=cloudbits"));
        button(x + (third + 10 * s) * 2, y, third, sh, "Get a Realm", null, false, s, () -> openWeb("?page=realms"));

        // Resume link to the world the start menu reports as the current one.
        int cur = (int) num(menu, "current_world_id");
        if (cur > 1) {
            y -= 34 * s;
            String t = "You were last in world #" + cur + ".  Resume there";
            batch.begin();
            small.setColor(LINK);
            small.draw(batch, t, x, y + 18 * s);
            // Measured after drawing so the hit rectangle covers exactly the link text's width.
            gl.setText(small, t);
            batch.end();
            hits.add(new Hit(x, y, gl.width, 24 * s, () -> go(cur, null), false));
        }
    }

    /**
     * Back button and four tabs; the "id" tab shows a join form, the other tabs show a scrollable,
     * clipped list of realm rows.
     */
    private void drawTravel(float x, float top, float w, float bottom, float s) {
        // Back + tabs.
        button(x, top - 40 * s, 100 * s, 40 * s, "<  Back", null, false, s, () -> { view = View.MAIN; scroll = 0; });
        float y = top - 52 * s - 40 * s;
        String[][] tabs = {{"mine", "My realms"}, {"featured", "Popular"}, {"search", "Search"}, {"id", "Join by ID"}};
        float tw = w / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            final String k = tabs[i][0];
            final boolean on = k.equals(travelTab);
            float bx = x + i * tw;
            fill();
            round(bx + 2 * s, y, tw - 4 * s, 38 * s, 10 * s, on ? new Color(0.4862745f, 0.5137255f, 1f, 0.45f) : BTN);
            shapes.end();
            centered(tabs[i][1], bx + tw / 2, y + 25 * s, on ? Color.WHITE : DIM, small);
            // Switching tabs resets the scroll; opening Search the first time, when no results
            // exist yet, starts a search with the current query.
            hits.add(new Hit(bx, y, tw, 38 * s, () -> {
                travelTab = k; scroll = 0;
                if ("search".equals(k) && searchResults == null) runSearch();
            }, false));
        }
        float listTop = y - 12 * s;

        if ("id".equals(travelTab)) {
            float fy = listTop - 76 * s;
            // Input is reduced to digits, so "#100 004" becomes "100004".
            field(x, fy, w, 46 * s, "World ID", joinId.isEmpty() ? "e.g. 100004" : joinId, s, () -> ask("World ID", joinId, v -> joinId = v.replaceAll("[^0-9]", "")));
            fy -= 66 * s;
            field(x, fy, w, 46 * s, "Password (if needed)", joinPassword.isEmpty() ? "" : AuthUi.maskPassword(joinPassword), s, () -> ask("Realm password", joinPassword, v -> joinPassword = v));
            fy -= 66 * s;
            // An empty or too large ID makes parseInt throw, which shows a toast instead of
            // travelling.
            button(x, fy, w, 52 * s, "Travel", null, true, s, () -> {
                try { go(Integer.parseInt(joinId), joinPassword.isEmpty() ? null : joinPassword); }
                catch (NumberFormatException e) { toast("Enter a world ID"); }
            });
            return;
        }

        JsonArray list;
        if ("mine".equals(travelTab)) list = arr(menu, "my_realms");
        else if ("featured".equals(travelTab)) list = arr(menu, "featured");
        else {
            field(x, listTop - 46 * s, w, 46 * s, null, searchQuery.isEmpty() ? "Realm name or tag..." : searchQuery,
                s, () -> ask("Search realms", searchQuery, v -> { searchQuery = v; runSearch(); }));
            listTop -= 58 * s;
            // While a search is pending searchResults is null, so an empty list is drawn and the
            // empty text reads "Searching...".
            list = searchResults != null ? searchResults : new JsonArray();
        }
        if (list.size() == 0) {
            String empty = "mine".equals(travelTab)
                ? "You don't have a realm yet. Get one from the Realms app, or pick a public realm."
                : "featured".equals(travelTab) ? "No public realms yet."
                : searchResults == null ? "Searching..." : "No matches.";
            wrapped(empty, x, listTop - 10 * s, w, DIM, small);
            return;
        }
        float rowH = 74 * s;
        float gap = 8 * s;
        float viewH = listTop - bottom;
        // Total list height minus the visible height; e.g. s=1, 10 rows of 74+8 and a 400 pixel
        // view give 820 - 400 = 420.
        maxScroll = Math.max(0, list.size() * (rowH + gap) - viewH);
        // The stored scroll is clamped again, because the list or view height may have shrunk
        // since the last frame.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        // Clip the list to the card body, otherwise scrolled rows draw over
        // the tabs above.
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // glScissor takes window pixels with a bottom-left origin, which matches the projection
        // used for drawing.
        Gdx.gl.glScissor(Math.round(x - 4), Math.round(bottom), Math.round(w + 8), Math.round(viewH));
        // Rows start at listTop and move down by row height plus gap; a positive scroll shifts
        // them all up.
        float ry = listTop - rowH + scroll;
        for (JsonElement el : list) {
            if (ry + rowH < bottom - rowH) break; // pure optimization
            // Rows whose bottom is at or above listTop + rowH are skipped; the scissor hides the
            // parts of the drawn rows outside the body.
            if (ry < listTop + rowH && el.isJsonObject()) realmRow(el.getAsJsonObject(), x, ry, w, rowH, s, bottom, listTop);
            ry -= rowH + gap;
        }
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /**
     * Draws one realm card with a colour stripe, name, info line, optional message line and a
     * Travel badge; only rows with an "active" status get a hit rectangle.
     */
    private void realmRow(JsonObject r, float x, float y, float w, float h, float s, float clipBottom, float clipTop) {
        // A missing status counts as active.
        boolean active = "active".equals(str(r, "status", "active"));
        fill();
        round(x, y, w, h, 12 * s, BTN);
        // Banner stripe in the realm's own colour.
        Color ban = parseCss(str(r, "banner", "#6366f1"));
        round(x + 10 * s, y + 10 * s, 8 * s, h - 20 * s, 4 * s, ban);
        float bw = 86 * s;
        round(x + w - bw - 10 * s, y + (h - 38 * s) / 2, bw, 38 * s, 10 * s, active ? PRIMARY : new Color(0.30f, 0.30f, 0.35f, 1f));
        shapes.end();
        String owner = str(r, "owner", "");
        // The tier name is read only when tier_info is an object; otherwise that part of the info
        // line is empty.
        String tier = r.has("tier_info") && r.get("tier_info").isJsonObject() ? str(r.getAsJsonObject("tier_info"), "name", "") : "";
        // Active realms show online/max counts; others show their raw status; password-protected
        // realms get a "locked" suffix.
        String info = owner + "  -  " + tier + "  -  "
            + (active ? (int) num(r, "online") + "/" + (int) num(r, "max_players") + " online" : str(r, "status", ""))
            + (bool(r, "has_password", false) ? "  -  locked" : "");
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, ellipsize(font, str(r, "name", "Realm"), w - bw - 60 * s), x + 28 * s, y + h - 16 * s);
        small.setColor(DIM);
        small.draw(batch, ellipsize(small, info, w - bw - 60 * s), x + 28 * s, y + h - 42 * s);
        String motd = str(r, "motd", "");
        if (!motd.isEmpty()) small.draw(batch, ellipsize(small, motd, w - bw - 60 * s), x + 28 * s, y + 18 * s);
        batch.end();
        centered("Travel", x + w - bw / 2 - 10 * s, y + h / 2 + 6 * s, Color.WHITE, small);
        if (!active) return;
        // Only the visible part of a scrolled row is tappable.
        float vy = Math.max(y, clipBottom);
        float vh = Math.min(y + h, clipTop) - vy;
        if (vh <= 0) return;
        final int wid = (int) num(r, "world_id");
        // A password is asked for only when the realm has one and the role is "visitor", which is
        // also the value used when role is missing.
        final boolean locked = bool(r, "has_password", false) && "visitor".equals(str(r, "role", "visitor"));
        hits.add(new Hit(x, vy, w, vh, () -> {
            if (locked) ask("Password required", "", pw -> go(wid, pw));
            else go(wid, null);
        }, true));
    }

    /**
     * Back saves and returns to MAIN; the spawn toggles and check rows save at once; skin chips
     * call equip; web links and help text fill the rest.
     */
    private void drawOptions(float x, float top, float w, float bottom, float s) {
        button(x, top - 40 * s, 100 * s, 40 * s, "<  Back", null, false, s, () -> {
            saveOpts();
            view = View.MAIN;
            scroll = 0;
        });
        batch.begin();
        font.setColor(Color.WHITE);
        gl.setText(font, "Options & Settings");
        font.draw(batch, gl, x + w - gl.width, top - 12 * s);
        batch.end();

        float y = top - 64 * s;
        small(x, y, "When I enter a world", DIM);
        y -= 50 * s;
        boolean last = !"spawn".equals(str(startOpts, "spawn_mode", "last"));
        float half = (w - 10 * s) / 2;
        toggle(x, y, half, 42 * s, "Where I left off", last, s, () -> { startOpts.addProperty("spawn_mode", "last"); saveOpts(); });
        toggle(x + half + 10 * s, y, half, 42 * s, "World spawn", !last, s, () -> { startOpts.addProperty("spawn_mode", "spawn"); saveOpts(); });
        y -= 54 * s;
        // check draws at y and returns the y for the next row, so the rows stack without fixed
        // offsets.
        y = check(x, y, w, "Show this start screen when CloudLife opens",
            bool(startOpts, "show_start", true), s, () -> { startOpts.addProperty("show_start", !bool(startOpts, "show_start", true)); saveOpts(); });
        y = check(x, y, w, "Show the CloudBits bar in-game",
            bool(startOpts, "hud", true), s, () -> { startOpts.addProperty("hud", !bool(startOpts, "hud", true)); saveOpts(); });

        // Skin: wrapped chips (name lengths vary), then shop links. Chips
        // that would run into the bottom of the card are left out.
        y -= 8 * s;
        small(x, y, "Skin", DIM);
        y -= 10 * s;
        JsonArray skins = arr(menu, "skins");
        // A missing or JSON null equipped_skin reads as 0, which matches the "Default" chip.
        int equipped = menu.has("equipped_skin") && !menu.get("equipped_skin").isJsonNull() ? menu.get("equipped_skin").getAsInt() : 0;
        float chipH = 40 * s;
        float cxp = x, cyp = y - chipH;
        // Build the chip list: default, then owned skins.
        List<Object[]> chips = new ArrayList<>();
        chips.add(new Object[]{0, "Default"});
        for (JsonElement e : skins)
            if (e.isJsonObject()) {
                JsonObject sk = e.getAsJsonObject();
                chips.add(new Object[]{(int) num(sk, "id"), str(sk, "name", "Skin")});
            }
        for (Object[] c : chips) {
            String label = ellipsize(small, (String) c[1], 160 * s);
            gl.setText(small, label);
            float cw = gl.width + 28 * s;
            // A chip that would pass the right edge starts a new row at the left edge.
            if (cxp + cw > x + w) { cxp = x; cyp -= chipH + 8 * s; }
            // Once a row would start within 60*s of the body bottom the loop stops, so the
            // remaining chips are not drawn and cannot be tapped.
            if (cyp < bottom + 60 * s) break;
            final int id = (Integer) c[0];
            toggle(cxp, cyp, cw, chipH, label, id == equipped, s, () -> equip(id));
            cxp += cw + 8 * s;
        }
        y = cyp - 16 * s;
        // Shop links appear only if at least 40*s of space is left above the body bottom after the
        // chips.
        if (y > bottom + 40 * s) {
            // Skin design and shopping open the web pages.
            float third = (w - 16 * s) / 2;
            button(x, y - 40 * s, third, 40 * s, "Design a skin", null, false, s, () -> openWeb("?page=skin-studio"));
            button(x + third + 16 * s, y - 40 * s, third, 40 * s, "Shop skins", null, false, s, () -> openWeb("?page=cloud-market"));
        }
        // The help text follows the active input mode and sits just above the bottom of the body.
        String help = MobileUi.active()
            ? "Touch: joystick moves, drag right side to look, Jump / Fly buttons, tap to break, place button to build."
            : "Keyboard: WASD move - Space jump - F fly - 1-9 blocks - T chat - Esc settings";
        wrapped(help, x, bottom + 34 * s, w, DIM, small);
    }

    // ---- Actions ----

    private void go(int worldId, String password) {
        // Ids of zero or less do nothing and leave the current view as it is.
        if (worldId <= 0) return;
        view = View.BUSY;
        status = "Travelling...";
        JsonObject b = new JsonObject();
        b.addProperty("world_id", worldId);
        if (password != null) b.addProperty("password", password);
        // The spawn choice from the working options is sent with every join, even if it has not
        // been saved yet.
        b.addProperty("spawn_mode", str(startOpts, "spawn_mode", "last"));
        app.api.cbPost("join_world", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (t != null) {
                toast(ApiClient.errorText(t));
                // On failure the screen returns to MAIN if the menu is loaded; otherwise it shows
                // the error view with the same text.
                view = menu != null ? View.MAIN : View.ERROR;
                if (menu == null) error = ApiClient.errorText(t);
                return;
            }
            app.showGame();
        }));
    }

    private void runSearch() {
        // Clearing the results first makes the search tab show "Searching..." until the reply
        // arrives.
        searchResults = null;
        final int seq = ++searchSeq;
        Map<String, String> q = new HashMap<>();
        q.put("q", searchQuery);
        app.api.cb("browse_realms", q).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            // Replies to an older query than the newest one are dropped.
            if (seq != searchSeq) return;
            // The results are set even on failure, to an empty array when the reply has no
            // "realms", so the tab stops showing "Searching...".
            searchResults = r != null && r.has("realms") ? r.getAsJsonArray("realms") : new JsonArray();
            if (t != null) toast(ApiClient.errorText(t));
        }));
    }

    private void saveOpts() {
        // A copy is stored, so later edits to startOpts do not change prefs until the next save.
        prefs.add("start", startOpts.deepCopy());
        JsonObject b = new JsonObject();
        b.add("prefs", prefs);
        // The whole prefs object is sent, not only the start options; the returned future is
        // ignored.
        app.api.cbPost("prefs_save", b); // optimistic; nothing to do on failure
    }

    private void equip(int id) {
        JsonObject b = new JsonObject();
        b.addProperty("item_id", id);
        app.api.cbPost("equip_skin", b).whenComplete((r, t) -> Gdx.app.postRunnable(() -> {
            if (t != null) { toast(ApiClient.errorText(t)); return; }
            // The local menu is updated only after the server accepts; id 0 is stored as JSON
            // null, which the Options view reads back as 0.
            if (id == 0) menu.add("equipped_skin", JsonNull.INSTANCE);
            else menu.addProperty("equipped_skin", id);
            toast("Skin equipped");
        }));
    }

    private void openWeb(String path) {
        // The path is resolved against the session's base address; if opening it throws, the same
        // address is shown in a toast instead.
        try { Gdx.net.openURI(app.session.resolveUrl(path)); }
        catch (Exception e) { toast("Open " + app.session.resolveUrl(path) + " in your browser"); }
    }

    // ---- Widgets (bottom-up pixel coordinates) ----

    private interface Text { void set(String value); }

    /**
     * Opens the platform text dialog; the trimmed answer, or "" for null, is posted to the render
     * thread before it is passed on, and cancel changes nothing.
     */
    private void ask(String title, String current, Text out) {
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) { Gdx.app.postRunnable(() -> out.set(text == null ? "" : text.trim())); }
            @Override public void canceled() {}
        }, title, current == null ? "" : current, "");
    }

    /**
     * Each new message replaces the current one and restarts the three second timer.
     */
    private void toast(String t) { toast = t; toastTime = 3f; }

    /**
     * Draws a filled button and registers its hit rect; primary buttons use a gradient with
     * rounded ends, and a non-null sub puts the title top-left with a second line below it.
     */
    private void button(float x, float y, float w, float h, String title, String sub, boolean primary, float s, Runnable action) {
        fill();
        if (primary) {
            // Rounded caps on both sides, indigo to violet gradient in the middle.
            float r = Math.min(14 * s, h / 2);
            round(x, y, r * 2 + 2, h, r, PRIMARY);
            round(x + w - r * 2 - 2, y, r * 2 + 2, h, r, PRIMARY2);
            // Corner colours run left to right from PRIMARY to PRIMARY2, matching the two end
            // caps.
            shapes.rect(x + r, y, w - 2 * r, h, PRIMARY, PRIMARY2, PRIMARY2, PRIMARY);
        } else {
            round(x - 1, y - 1, w + 2, h + 2, 14 * s, BTN_EDGE);
            round(x, y, w, h, 14 * s, new Color(0.10f, 0.10f, 0.25f, 1f));
        }
        shapes.end();
        batch.begin();
        if (sub == null) {
            gl.setText(font, title);
            font.setColor(Color.WHITE);
            font.draw(batch, title, x + (w - gl.width) / 2, y + (h + gl.height) / 2);
        } else {
            font.setColor(Color.WHITE);
            font.draw(batch, title, x + 20 * s, y + h - 14 * s);
            small.setColor(primary ? new Color(0.92f, 0.92f, 1f, 1f) : DIM);
            small.draw(batch, ellipsize(small, sub, w - 40 * s), x + 20 * s, y + 20 * s);
        }
        batch.end();
        hits.add(new Hit(x, y, w, h, action, false));
    }

    /**
     * Pill used for both the spawn choice and the skin chips; the on state gets an accent fill and
     * white text.
     */
    private void toggle(float x, float y, float w, float h, String label, boolean on, float s, Runnable action) {
        fill();
        round(x, y, w, h, 10 * s, on ? new Color(0.4862745f, 0.5137255f, 1f, 0.45f) : BTN);
        shapes.end();
        centered(label, x + w / 2, y + h / 2 + 6 * s, on ? Color.WHITE : DIM, small);
        hits.add(new Hit(x, y, w, h, action, false));
    }

    /**
     * Returns y minus box minus 16*s, the top of the next row.
     */
    private float check(float x, float y, float w, String label, boolean on, float s, Runnable action) {
        float box = 24 * s;
        fill();
        round(x, y - box, box, box, 6 * s, on ? PRIMARY : BTN);
        if (on) {
            shapes.setColor(Color.WHITE);
            // Two thick lines form the check mark inside the box.
            shapes.rectLine(x + 5 * s, y - box / 2, x + 10 * s, y - box + 6 * s, 3 * s);
            shapes.rectLine(x + 10 * s, y - box + 6 * s, x + box - 4 * s, y - 5 * s, 3 * s);
        }
        shapes.end();
        batch.begin();
        small.setColor(Color.WHITE);
        small.draw(batch, ellipsize(small, label, w - box - 12 * s), x + box + 12 * s, y - 6 * s);
        batch.end();
        // The hit band reaches 4*s above and below the box, which makes it easier to tap.
        hits.add(new Hit(x, y - box - 4 * s, w, box + 8 * s, action, false));
        return y - box - 16 * s;
    }

    /**
     * The label sits 20*s above the box; the value text is dimmed when it starts with "e.g." or
     * ends with "...", the way the placeholders are written.
     */
    private void field(float x, float y, float w, float h, String label, String value, float s, Runnable action) {
        if (label != null) small(x, y + h + 20 * s, label, DIM);
        fill();
        round(x - 1, y - 1, w + 2, h + 2, 10 * s, BTN_EDGE);
        round(x, y, w, h, 10 * s, new Color(0.03f, 0.03f, 0.10f, 1f));
        shapes.end();
        batch.begin();
        font.setColor(value.startsWith("e.g.") || value.endsWith("...") ? DIM : Color.WHITE);
        font.draw(batch, ellipsize(font, value, w - 24 * s), x + 12 * s, y + h / 2 + 8 * s);
        batch.end();
        hits.add(new Hit(x, y, w, h, action, false));
    }

    /**
     * Every caller has to end the ShapeRenderer before using the sprite batch.
     */
    private void fill() { Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); shapes.begin(ShapeRenderer.ShapeType.Filled); }

    private void small(float x, float y, String t, Color c) {
        batch.begin();
        small.setColor(c);
        small.draw(batch, t, x, y);
        batch.end();
    }

    /**
     * Wraps at width w with left alignment; y is the top line's baseline.
     */
    private void wrapped(String t, float x, float y, float w, Color c, BitmapFont f) {
        batch.begin();
        f.setColor(c);
        f.draw(batch, t, x, y, w, com.badlogic.gdx.utils.Align.left, true);
        batch.end();
    }

    private void centered(String t, float cx, float y, Color c) { centered(t, cx, y, c, font); }
    private void centered(String t, float cx, float y, Color c, BitmapFont f) {
        batch.begin();
        f.setColor(c);
        gl.setText(f, t);
        f.draw(batch, t, cx - gl.width / 2, y);
        batch.end();
    }

    /**
     * Drops one trailing character at a time until the text with "..." fits; if even one character
     * plus "..." is too wide, that single character is returned without dots.
     */
    private String ellipsize(BitmapFont f, String t, float maxW) {
        if (t == null) return "";
        gl.setText(f, t);
        if (gl.width <= maxW) return t;
        String s = t;
        while (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
            gl.setText(f, s + "...");
            if (gl.width <= maxW) return s + "...";
        }
        return s;
    }

    /**
     * The radius is clamped to half the shorter side; e.g. w=100, h=40, r=99 gives r=20, a full
     * pill.
     */
    private void round(float x, float y, float w, float h, float r, Color c) {
        // Three rects cover the centre and side strips, and four quarter arcs fill the corners.
        r = Math.min(r, Math.min(w, h) / 2);
        shapes.setColor(c);
        shapes.rect(x + r, y, w - 2 * r, h);
        shapes.rect(x, y + r, r, h - 2 * r);
        shapes.rect(x + w - r, y + r, r, h - 2 * r);
        shapes.arc(x + r, y + r, r, 180, 90, 10);
        shapes.arc(x + w - r, y + r, r, 270, 90, 10);
        shapes.arc(x + w - r, y + h - r, r, 0, 90, 10);
        shapes.arc(x + r, y + h - r, r, 90, 90, 10);
    }

    /**
     * Draws 28 circles from the largest to the smallest, each with the same low alpha, so the
     * overlap builds up towards the centre.
     */
    private void glow(float x, float y, float radius, Color c, float alpha) {
        int steps = 28;
        for (int i = steps; i >= 1; i--) {
            float f = i / (float) steps;
            // Per-layer alpha is alpha/28*1.6; for 0.28 that is 0.016, so the outer ring gets one
            // layer and the centre gets all 28.
            shapes.setColor(c.r, c.g, c.b, (alpha / steps) * 1.6f);
            shapes.circle(x, y, radius * f, 64);
        }
    }

    /**
     * One UI multiplier for everything on this screen. On mobile it comes
     * from MobileUi; on desktop a pixel-based minimum keeps resizes readable
     * and the manual GUI scale multiplies. Either way the cap guarantees the
     * card fits the viewport.
     */
    private float scale(int w, int h) {
        // Desktop example: 1920x1080 at 100% gives max(1, 1080/900) = 1.2; the cap min(1920/600,
        // 1080/760) is about 1.42, so 1.2 stays.
        float s = MobileUi.active()
            ? MobileUi.uiScale(w, h, app.settings)
            : Math.max(1f, Math.min(w, h) / 900f) * (app.settings.guiScalePercent / 100f);
        s = Math.min(s, Math.min(w / 600f, h / 760f));
        // The floor of 0.55 can override the viewport cap on very small windows.
        return Math.max(0.55f, s);
    }

    // ---- JSON helpers ----
    private static String str(JsonObject o, String k, String d) { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d; }
    /**
     * Any missing, null or non-numeric value reads as 0.
     */
    private static double num(JsonObject o, String k) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; } catch (Exception e) { return 0; } }
    /**
     * Missing, null or unreadable values give the default d.
     */
    private static boolean bool(JsonObject o, String k, boolean d) { try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : d; } catch (Exception e) { return d; } }
    private static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * The cast truncates toward zero before the grouped format is applied.
     */
    private static String fmt(double v) { return String.format(Locale.US, "%,d", (long) v); }
    /**
     * Uses the first '#' followed by six hex digits found anywhere in the string; shorter forms or
     * no match fall back to PRIMARY.
     */
    private static Color parseCss(String css) {
        try {
            Matcher m = Pattern.compile("#([0-9a-fA-F]{6})").matcher(css == null ? "" : css);
            if (m.find()) return Color.valueOf(m.group(1));
        } catch (Exception ignored) {}
        return PRIMARY;
    }

    // ---- Input (touch-native) ----

    @Override public boolean touchDown(int sx, int sy, int pointer, int button) {
        // Screen y runs downward, so it is flipped into the bottom-up drawing space.
        lastDragY = Gdx.graphics.getHeight() - sy; dragging = true; dragDistance = 0; return true;
    }
    @Override public boolean touchDragged(int sx, int sy, int pointer) {
        float y = Gdx.graphics.getHeight() - sy;
        dragDistance += Math.abs(y - lastDragY);
        // Dragging up raises the scroll, which moves the list rows up, and the value stays between
        // 0 and maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll + (y - lastDragY)));
        lastDragY = y;
        return true;
    }
    @Override public boolean touchUp(int sx, int sy, int pointer, int button) {
        dragging = false;
        // More than 14 pixels of total vertical travel counts as a drag, so the press does not
        // trigger a widget.
        if (dragDistance > 14) return true; // a drag, not a tap
        float x = sx, y = Gdx.graphics.getHeight() - sy;
        // Only the first match runs, and the check goes from the last drawn hit back to the first,
        // so widgets drawn on top win.
        for (int i = hits.size() - 1; i >= 0; i--) { // last drawn (topmost) first
            Hit h = hits.get(i);
            if (h.contains(x, y)) { h.action.run(); return true; }
        }
        return true;
    }
    @Override public boolean scrolled(float amountX, float amountY) {
        // Each wheel notch moves the list by 40 pixels.
        scroll = Math.max(0, Math.min(maxScroll, scroll + amountY * 40));
        return true;
    }
    @Override public boolean keyDown(int keycode) {
        // Back or Escape leaves TRAVEL or OPTIONS (OPTIONS saves first); in other views Back exits
        // the app and Escape is not handled.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (view == View.TRAVEL || view == View.OPTIONS) {
                if (view == View.OPTIONS) saveOpts();
                view = View.MAIN; scroll = 0; return true;
            }
            if (keycode == Input.Keys.BACK) { Gdx.app.exit(); return true; }
        }
        // Enter on the main view joins the official world, the same world id the first main button
        // uses.
        if ((keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) && view == View.MAIN) {
            go(1, null);
            return true;
        }
        return false;
    }

    @Override public void resize(int width, int height) { if (background != null) background.resize(width, height); }
    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void hide() {}
    @Override public void dispose() {
        // Releases the back key so later screens get the platform's usual back behaviour.
        Gdx.input.setCatchKey(Input.Keys.BACK, false);
        batch.dispose();
        shapes.dispose();
        font.dispose();
        big.dispose();
        small.dispose();
        if (background != null) background.dispose();
    }
}
