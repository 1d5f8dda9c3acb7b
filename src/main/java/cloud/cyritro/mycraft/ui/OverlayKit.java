/*
 * Provides overlay screens with a shared immediate-mode drawing and click toolkit. Each frame,
 * beginFrame reads the screen size and computes the UI scale s. It also rescales the three fonts,
 * resets the y-up pixel projection and empties the hit list. Drawing helpers then paint shapes
 * through the ShapeRenderer and text through the SpriteBatch, and button and field record their
 * rectangles and actions in hits as they draw. Because of this, hitAt only matches controls from
 * the latest frame. A short toast counts down with frame time, and small Gson helpers read
 * optional JSON values with fallbacks.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared overlay primitives: panels, buttons, fields, text, images and click hit-testing.
 * Coordinates are y-up (libGDX native, after projection).
 */
abstract class OverlayKit extends InputAdapter implements Disposable {

    /**
     * Colors are named by role. Those with alpha below 1 only look translucent because fill
     * enables alpha blending before shapes are drawn.
     */
    protected static final Color PANEL       = new Color(0.05490196f, 0.05490196f, 0.14901961f, 0.95f);
    protected static final Color EDGE        = new Color(0.627451f, 0.5882353f, 1.0f, 0.35f);
    protected static final Color BTN         = new Color(1f, 1f, 1f, 0.08f);
    protected static final Color BTN_HOVER   = new Color(1f, 1f, 1f, 0.16f);
    protected static final Color PRIMARY     = new Color(0.3882353f, 0.4f, 0.94509804f, 1f);
    protected static final Color GOOD        = new Color(0.13333334f, 0.627451f, 0.36862746f, 1f);
    protected static final Color ACCENT      = new Color(0.4862745f, 0.5137255f, 1.0f, 0.45f);
    protected static final Color DIM         = new Color(0.72f, 0.74f, 0.90f, 1f);
    protected static final Color FIELD       = new Color(0.03f, 0.03f, 0.10f, 1f);
    protected static final Color GOLD        = new Color(0.98f, 0.80f, 0.08f, 1f);

    /**
     * Only guiScalePercent is read here, once per frame in beginFrame.
     */
    protected final GameSettings settings;
    protected final SpriteBatch batch = new SpriteBatch();
    protected final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * Three separate fonts let each keep its own scale; beginFrame sets them to 1.05, 0.85 and 1.5
     * times s.
     */
    protected final BitmapFont font = Fonts.create();
    protected final BitmapFont small = Fonts.create();
    protected final BitmapFont big = Fonts.create();
    /**
     * Shared scratch layout that most measuring helpers overwrite, so its width and height are
     * valid only right after the setText that filled them.
     */
    protected final GlyphLayout gl = new GlyphLayout();

    /** Whether the overlay is currently shown (hidden by default). */
    public boolean visible;

    /**
     * UI scale factor, recomputed every frame and never below 0.7.
     */
    protected float s = 1f;
    protected int w, h;

    /**
     * Pointer position in y-up UI pixels, used by hover. Starting at -1 puts it left of and below
     * every on-screen rectangle, so nothing shows hover until it is updated.
     */
    protected float mouseX = -1f, mouseY = -1f;

    /** Transient notice shown briefly near the bottom. */
    protected String toast = "";
    /**
     * Seconds left to show the toast: toast sets it to 3 and beginFrame subtracts the frame delta.
     */
    protected float toastTime;

    /**
     * One clickable rectangle recorded while drawing; button and field always pass a null tag.
     */
    protected static final class Hit {
        final float x, y, w, h;
        final Runnable action;
        final Object tag;
        Hit(float x, float y, float w, float h, Runnable action, Object tag) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.action = action; this.tag = tag;
        }
        /**
         * All four edges are inclusive, so a point on a border shared by two hits matches both,
         * and hitAt then prefers the one added later.
         */
        boolean contains(float px, float py) { return px >= x && px <= x + w && py >= y && py <= y + h; }
    }

    protected final List<Hit> hits = new ArrayList<>();

    OverlayKit(GameSettings settings) {
        this.settings = settings;
        Texture.TextureFilter lin = Texture.TextureFilter.Linear;
        // Linear filtering and non-integer positions keep glyphs smooth when s is fractional,
        // instead of snapping text to whole pixels.
        for (BitmapFont f : new BitmapFont[]{font, small, big}) {
            f.getRegion().getTexture().setFilter(lin, lin);
            f.setUseIntegerPositions(false);
        }
    }

    /** Called at the top of each render frame. */
    protected void beginFrame() {
        w = Gdx.graphics.getWidth();
        h = Gdx.graphics.getHeight();
        // Scale with the GUI scale setting and screen size or density, clamped to fit the screen.
        float sc;
        // Mobile follows screen density; desktop follows the short side over 820. For example, on
        // a 1920x1080 desktop at 100%, sc = max(1, 1080/820) = 1.317.
        if (MobileUi.active()) {
            sc = Math.max(1f, Gdx.graphics.getDensity()) * 0.95f * (settings.guiScalePercent / 100f);
        } else {
            sc = Math.max(1f, Math.min(w, h) / 820f) * (settings.guiScalePercent / 100f);
        }
        // The cap keeps a 520x420 design area on screen, while the 0.7 floor wins on tiny screens.
        // For 1920x1080 the cap is min(3.69, 2.571), so s stays 1.317. For 400x300 the cap is
        // 0.714, so s = 0.714.
        s = Math.max(0.7f, Math.min(sc, Math.min(w / 520f, h / 420f)));
        font.getData().setScale(1.05f * s);
        small.getData().setScale(0.85f * s);
        big.getData().setScale(1.5f * s);
        // Origin is at the bottom-left in pixels; shapes shares the same matrix so shapes and text
        // line up.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        shapes.setProjectionMatrix(batch.getProjectionMatrix());
        // Clearing here means only controls drawn after beginFrame in this frame can be clicked.
        hits.clear();
        if (toastTime > 0f) toastTime -= Gdx.graphics.getDeltaTime();
    }

    protected void toast(String t) { toast = t; toastTime = 3f; }

    /**
     * Draws a centered pill 40*s tall, sitting 40*s above the bottom edge, with 18*s padding on
     * each side of the text. The shape pass is ended before text, which opens its own batch pass.
     */
    protected void drawToast() {
        if (toastTime <= 0f || toast.isEmpty()) return;
        gl.setText(font, toast);
        float tw = gl.width + 36f * s, th = 40f * s;
        float x = (w - tw) / 2f, y = 40f * s;
        fill();
        round(x, y, tw, th, 12f * s, new Color(0.08f, 0.08f, 0.20f, 0.96f));
        shapes.end();
        text(font, toast, x + 18f * s, y + th / 2f + gl.height / 2f, Color.WHITE);
    }

    /* ---------------- low-level drawing ---------------- */

    /** Begin a translucent filled shape pass. */
    protected void fill() {
        // Every shape-drawing helper starts with this call and must close the pass with
        // shapes.end() before any batch drawing.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
    }

    /** Filled rounded rectangle (y-up coords). */
    protected void round(float x, float y, float rw, float rh, float r, Color c) {
        // Limits the radius to half the shorter side and to zero or more, so corner arcs never
        // overlap. For example, a 100x20 box asked for r=16 gets r=10.
        r = Math.max(0f, Math.min(r, Math.min(rw, rh) / 2f));
        shapes.setColor(c);
        // Builds the shape from a full-height middle strip and two side strips, with a quarter arc
        // of 8 segments filling each corner.
        shapes.rect(x + r, y, rw - 2 * r, rh);
        shapes.rect(x, y + r, r, rh - 2 * r);
        shapes.rect(x + rw - r, y + r, r, rh - 2 * r);
        if (r > 0) {
            shapes.arc(x + r, y + r, r, 180f, 90f, 8);
            shapes.arc(x + rw - r, y + r, r, 270f, 90f, 8);
            shapes.arc(x + rw - r, y + rh - r, r, 0f, 90f, 8);
            shapes.arc(x + r, y + rh - r, r, 90f, 90f, 8);
        }
    }

    /** Dim the whole screen, then draw a rounded panel. */
    protected void panel(float x, float y, float pw, float ph) {
        // Darkens the entire screen to 45% black first. The EDGE shape, 1.5*s larger on every
        // side, is drawn under the panel so only a thin rim shows.
        fill();
        shapes.setColor(0f, 0f, 0f, 0.45f);
        shapes.rect(0, 0, w, h);
        round(x - 1.5f * s, y - 1.5f * s, pw + 3f * s, ph + 3f * s, 16f * s, EDGE);
        round(x, y, pw, ph, 16f * s, PANEL);
        shapes.end();
    }

    /**
     * Opens and closes its own batch pass, so it must not be called while shapes or batch is
     * active.
     */
    protected void text(BitmapFont f, String t, float x, float y, Color c) {
        batch.begin();
        f.setColor(c);
        f.draw(batch, t, x, y);
        batch.end();
    }

    /** Wrapped text block; returns the block's pixel height. */
    protected float wrapped(BitmapFont f, String t, float x, float y, float tw, Color c) {
        batch.begin();
        f.setColor(c);
        gl.setText(f, t, c, tw, com.badlogic.gdx.utils.Align.left, true);
        f.draw(batch, gl, x, y);
        batch.end();
        return gl.height;
    }

    protected float textWidth(BitmapFont f, String t) { gl.setText(f, t); return gl.width; }

    /**
     * Removes one character at a time and re-measures with "..." appended until it fits; null
     * gives "". If even one character plus "..." is too wide, the lone first character is returned
     * without dots.
     */
    protected String ellipsize(BitmapFont f, String t, float maxW) {
        if (t == null) return "";
        gl.setText(f, t);
        if (gl.width <= maxW) return t;
        String r = t;
        while (r.length() > 1) {
            r = r.substring(0, r.length() - 1);
            gl.setText(f, r + "...");
            if (gl.width <= maxW) return r + "...";
        }
        return r;
    }

    protected boolean hover(float x, float y, float bw, float bh) {
        return mouseX >= x && mouseX <= x + bw && mouseY >= y && mouseY <= y + bh;
    }

    /** A filled, hoverable, clickable button. */
    protected void button(float x, float y, float bw, float bh, String label, Color bg, Runnable action) {
        fill();
        Color c = bg != null ? bg : (hover(x, y, bw, bh) ? BTN_HOVER : BTN);
        if (bg == null) round(x - 1f, y - 1f, bw + 2f, bh + 2f, 10f * s, EDGE);
        round(x, y, bw, bh, 10f * s, c);
        shapes.end();
        String l = ellipsize(small, label, bw - 12f * s);
        gl.setText(small, l);
        text(small, l, x + (bw - gl.width) / 2f, y + (bh + gl.height) / 2f, Color.WHITE);
        if (action != null) hits.add(new Hit(x, y, bw, bh, action, null));
    }

    /** Width needed for a button label. */
    protected float buttonWidth(String label) {
        // Adds 13*s per side, which is more than the 12*s margin button removes, so the label fits
        // without shortening.
        return textWidth(small, label) + 26f * s;
    }

    /** A text-input field with a blinking cursor when focused; clicking it runs the action. */
    protected void field(float x, float y, float fw, float fh, String value, String placeholder,
                         boolean focused, Runnable action) {
        fill();
        // The outline turns PRIMARY while focused.
        round(x - 1f, y - 1f, fw + 2f, fh + 2f, 10f * s, focused ? PRIMARY : EDGE);
        round(x, y, fw, fh, 10f * s, FIELD);
        shapes.end();
        boolean empty = value == null || value.isEmpty();
        // An empty value shows the placeholder in DIM with no cursor. Otherwise, while focused,
        // "|" is appended during even half-second intervals of the wall clock, so it blinks every
        // 500 ms.
        String shown = empty ? placeholder : (value + (focused && (System.currentTimeMillis() / 500) % 2 == 0 ? "|" : ""));
        // Measuring a fixed sample instead of the value keeps the text's vertical position the
        // same whatever is typed.
        gl.setText(font, "Ag");
        text(font, ellipsize(font, shown, fw - 20f * s), x + 10f * s, y + (fh + gl.height) / 2f,
                empty ? DIM : Color.WHITE);
        if (action != null) hits.add(new Hit(x, y, fw, fh, action, null));
    }

    protected void drawTexture(Texture t, float x, float y, float tw, float th) {
        if (t == null) return;
        batch.begin();
        // Resets the tint so an earlier batch color does not recolor the texture.
        batch.setColor(Color.WHITE);
        batch.draw(t, x, y, tw, th);
        batch.end();
    }

    /* ---------------- input ---------------- */

    /** libGDX screen/touch y is top-down; our drawing uses bottom-up. */
    protected float uiY(int screenY) { return h - screenY; }

    protected Hit hitAt(float x, float y) {
        // Scans from the newest hit backwards, so where hits overlap the one drawn last (on top)
        // wins; null when nothing matches.
        for (int i = hits.size() - 1; i >= 0; i--) if (hits.get(i).contains(x, y)) return hits.get(i);
        return null;
    }

    protected interface Text { void set(String s); }

    /** Open the platform text-input box for editing a field, then hand the result back on the GL thread. */
    protected void ask(String title, String current, Text out) {
        Gdx.input.getTextInput(new Input.TextInputListener() {
            // Trims the entered text and turns null into "", while cancel leaves the field
            // unchanged.
            @Override public void input(String text) { Gdx.app.postRunnable(() -> out.set(text == null ? "" : text.trim())); }
            @Override public void canceled() { }
        }, title, current == null ? "" : current, "");
    }

    /* ---------------- json helpers ---------------- */

    protected static String str(JsonObject o, String k, String d) {
        // Falls back to d when the key is absent, null, or an object or array; numbers and
        // booleans come back as their string form.
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
                ? o.get(k).getAsString() : d;
    }

    protected static long num(JsonObject o, String k) {
        // An absent or null key, or any value that getAsLong rejects, gives 0, so 0 cannot be told
        // apart from a missing value.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
        catch (Exception e) { return 0L; }
    }

    protected static boolean bool(JsonObject o, String k) {
        // An absent or null key, or any value that throws in getAsBoolean, gives false.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
        catch (Exception e) { return false; }
    }

    /**
     * Always groups with commas regardless of device locale, e.g. 1234567 becomes "1,234,567".
     */
    protected static String fmt(long n) { return String.format(Locale.US, "%,d", n); }

    @Override public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
        big.dispose();
    }
}
