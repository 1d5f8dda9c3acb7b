/*
 * Computes screen-space rectangles for the sign-in and registration card and draws its pieces with
 * a ShapeRenderer. Each layout builder first measures the card at the base scale. authUiScale may
 * then shrink that scale on short or very tall mobile screens, and the metrics are rebuilt at the
 * final scale. placeForm then stacks the header, fields, optional checkbox, buttons, linked
 * buttons and footer from the card top downward in y-up coordinates. When the card is taller than
 * the safe viewport, the caller's scroll offset, clamped to maxScroll, raises the card, and
 * enableViewportScissor clips drawing to that band until disableScissor is called.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/** Shared layout and drawing helpers for login/register screens. */
public final class AuthUi {
    /**
     * Rectangle whose x,y is the bottom-left corner in y-up screen units; fields are public and
     * mutable.
     */
    public static final class Rect {
        public float x, y, w, h;

        public Rect(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        /**
         * Edges are inclusive, so Rect(10, 20, 100, 40) contains the corner point (110, 60).
         */
        public boolean contains(float px, float py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }
    }

    /**
     * One layout pass for one screen size and scroll offset. Array fields start empty rather than
     * null; checkbox and serverLink stay null when the form has none (register has no checkbox, a
     * login with the server field shown has no serverLink).
     */
    public static final class AuthFormLayout {
        public float cardX, cardY, cardW, cardH;
        public float uiScale;
        public boolean mobile;
        public boolean scrollable;
        /**
         * Zero whenever scrollable is false; otherwise how far the card can be raised before its
         * bottom meets viewportBottom.
         */
        public float maxScroll;
        public float viewportTop;
        public float viewportBottom;
        public float viewportH;
        /**
         * Indexed in step with fieldLabels.
         */
        public Rect[] fields = new Rect[0];
        public String[] fieldLabels = new String[0];
        public Rect primaryButton;
        public Rect secondaryButton;
        public Rect checkbox;
        public Rect serverLink;
        public Rect[] linkedButtons = new Rect[0];
        public String title;
        public String primaryLabel;
        public String secondaryLabel;
    }

    private AuthUi() {}

    /**
     * Base scale before auth-specific shrinking; authUiScale may reduce it further.
     */
    public static float uiScale(Mycraft app, int w, int h) {
        return MobileUi.uiScale(w, h, app.settings);
    }

    /**
     * Fraction of the usable viewport height the card may take before the scale is reduced.
     */
    private static final float MAX_VIEWPORT_FILL = 0.88f;
    /**
     * Height-to-width ratio above which portrait screens get an extra shrink.
     */
    private static final float TALL_ASPECT_THRESHOLD = 2.0f;

    /**
     * Shrinks auth UI so the card and all fields stay visible on short or extreme-aspect screens.
     * Uses the natural card height at {@code baseScale};
     * scales down proportionally so the card fits in ~{@value #MAX_VIEWPORT_FILL} of the usable viewport.
     */
    public static float authUiScale(Mycraft app, int w, int h, float naturalCardH, float baseScale) {
        float scale = baseScale;
        // Off mobile the base scale is returned untouched.
        if (!MobileUi.active()) return scale;
        float density = Gdx.graphics.getDensity();
        float safeTop = ScreenInsets.safeTop(density);
        float safeBottom = ScreenInsets.safeBottom(density);
        // The margin uses the incoming scale, before any shrinking below.
        float margin = 12f * scale;
        float availableH = h - safeTop - safeBottom - margin * 2f;
        float maxFormH = availableH * MAX_VIEWPORT_FILL;
        // Example: availableH 800 gives maxFormH 704; a natural card of 880 multiplies scale by
        // 0.8. The positive check keeps a zero height from dividing.
        if (naturalCardH > maxFormH && naturalCardH > 0f) {
            scale *= maxFormH / naturalCardH;
        }
        // Math.max(1, w) keeps a zero width from dividing.
        float aspect = h / (float) Math.max(1, w);
        if (aspect > TALL_ASPECT_THRESHOLD) {
            // Example: aspect 2.5 gives 1.85/2.5 + 0.12 = 0.86. Up to about 2.10 the formula
            // exceeds 1, so min caps it and nothing changes.
            scale *= Math.min(1f, 1.85f / aspect + 0.12f);
        }
        // Floors the result at 0.55 even when fitting wants less; a card still too tall then
        // becomes scrollable in placeForm.
        return Math.max(0.55f, scale);
    }

    /**
     * Heights of each vertical band of the card, already multiplied by a scale, so they must be
     * rebuilt whenever the scale changes.
     */
    private static final class AuthMetrics {
        float pad;
        float fieldH;
        float fieldGap;
        float labelH;
        float headerH;
        float checkboxH;
        float btnH;
        float secondaryH;
        float footerH;
        float linkedH;
        int linkedCount;
        int fieldCount;
    }

    /**
     * Same as the six-argument form with no linked buttons.
     */
    public static AuthFormLayout loginLayout(Mycraft app, int w, int h, boolean showServerField, float scrollOffset) {
        return loginLayout(app, w, h, showServerField, scrollOffset, 0);
    }

    public static AuthFormLayout loginLayout(Mycraft app, int w, int h, boolean showServerField, float scrollOffset, int linkedCount) {
        AuthFormLayout l = new AuthFormLayout();
        l.mobile = MobileUi.active();
        float baseScale = uiScale(app, w, h);
        int fieldCount = showServerField ? 3 : 2;
        String[] labels = showServerField
                ? new String[]{"Server URL", "Username", "Password"}
                : new String[]{"Username", "Password"};
        // First pass at base scale exists only to measure the natural height. Without the server
        // field a 34-unit footer reserves room for the server link.
        AuthMetrics m = baseMetrics(l.mobile, baseScale, fieldCount, showServerField ? 0f : 34f * baseScale, true);
        // Linked buttons are counted before measuring so they add to the height that drives
        // shrinking.
        withLinked(m, linkedCount);
        float naturalCardH = cardHeight(m);
        l.uiScale = authUiScale(app, w, h, naturalCardH, baseScale);
        // Rebuilt at the final scale; footerH is passed already scaled, so it must be recomputed
        // from l.uiScale too.
        m = baseMetrics(l.mobile, l.uiScale, fieldCount, showServerField ? 0f : 34f * l.uiScale, true);
        withLinked(m, linkedCount);
        l.title = "CloudLife";
        l.primaryLabel = "Sign In";
        l.secondaryLabel = "Create Account";
        l.fieldLabels = labels;
        // Sized here; placeForm fills every slot.
        l.fields = new Rect[fieldCount];
        placeForm(l, w, h, m, scrollOffset);
        return l;
    }

    public static AuthFormLayout registerLayout(Mycraft app, int w, int h, float scrollOffset) {
        AuthFormLayout l = new AuthFormLayout();
        l.mobile = MobileUi.active();
        float baseScale = uiScale(app, w, h);
        // Four fields, no footer, no checkbox and no linked row.
        AuthMetrics m = baseMetrics(l.mobile, baseScale, 4, 0f, false);
        float naturalCardH = cardHeight(m);
        l.uiScale = authUiScale(app, w, h, naturalCardH, baseScale);
        m = baseMetrics(l.mobile, l.uiScale, 4, 0f, false);
        l.title = "Create Cloud OS Account";
        l.primaryLabel = "Register";
        l.secondaryLabel = "Back to Sign In";
        l.fieldLabels = new String[]{"Username", "Email", "Password", "Confirm Password"};
        l.fields = new Rect[4];
        placeForm(l, w, h, m, scrollOffset);
        return l;
    }

    /**
     * Negative counts clamp to zero. The row gap is 10 times secondaryH/40, which equals the scale
     * on desktop where secondaryH is 40 times the scale.
     */
    private static void withLinked(AuthMetrics m, int count) {
        m.linkedCount = Math.max(0, count);
        m.linkedH = m.linkedCount > 0 ? m.secondaryH + 10f * (m.secondaryH / 40f) : 0f;
    }

    /**
     * Mobile gets taller fields and buttons and wider field gaps than desktop.
     */
    private static AuthMetrics baseMetrics(boolean mobile, float scale, int fieldCount, float footerH, boolean hasCheckbox) {
        AuthMetrics m = new AuthMetrics();
        m.fieldCount = fieldCount;
        m.pad = 24f * scale;
        m.fieldH = (mobile ? 50f : 44f) * scale;
        m.fieldGap = (mobile ? 12f : 10f) * scale;
        m.labelH = 16f * scale;
        m.headerH = 52f * scale;
        m.checkboxH = hasCheckbox ? 36f * scale : 0f;
        m.btnH = (mobile ? 50f : 48f) * scale;
        m.secondaryH = (mobile ? 42f : 40f) * scale;
        m.footerH = footerH;
        return m;
    }

    /**
     * Example at desktop scale 1, two fields, checkbox and 34 footer: 52 + 2×70 + 36 + 48 + 40 + 0
     * + 34 + 48 + 8 = 406.
     */
    private static float cardHeight(AuthMetrics m) {
        float fieldsBlock = m.fieldCount * (m.labelH + m.fieldH + m.fieldGap);
        return m.headerH + fieldsBlock + m.checkboxH + m.btnH + m.secondaryH + m.linkedH + m.footerH + m.pad * 2f + 8f;
    }

    private static void placeForm(AuthFormLayout l, int w, int h, AuthMetrics m, float scrollOffset) {
        float density = Gdx.graphics.getDensity();
        float safeTop = ScreenInsets.safeTop(density);
        float safeBottom = ScreenInsets.safeBottom(density);
        float margin = 12f * l.uiScale;
        l.viewportBottom = safeBottom + margin;
        l.viewportTop = h - safeTop - margin;
        // Kept at least 1 so the scroll math stays meaningful on tiny windows.
        l.viewportH = Math.max(1f, l.viewportTop - l.viewportBottom);
        // Width is capped at 620 or 680 scaled units, or the screen width minus 24 units per side
        // and the horizontal insets, whichever is smaller.
        l.cardW = Math.min(l.mobile ? 680f * l.uiScale : 620f * l.uiScale, w - 48f * l.uiScale - ScreenInsets.left() - ScreenInsets.right());
        l.cardH = cardHeight(m);
        l.cardX = (w - l.cardW) / 2f;
        l.scrollable = l.cardH > l.viewportH;
        l.maxScroll = l.scrollable ? l.cardH - l.viewportH : 0f;
        // Scroll is clamped into 0..maxScroll and ignored when the card fits.
        float clampedScroll = l.scrollable ? Math.max(0f, Math.min(l.maxScroll, scrollOffset)) : 0f;
        if (l.scrollable) {
            // At scroll 0 the card top meets viewportTop. At maxScroll cardY equals viewportTop −
            // viewportH, which is viewportBottom, so the card bottom is in view.
            l.cardY = l.viewportTop - l.cardH + clampedScroll;
        } else {
            // A card that fits is centred vertically within the safe viewport.
            l.cardY = l.viewportBottom + (l.viewportH - l.cardH) / 2f;
        }
        // Cursor starts below the top padding and header and moves down; each rect is placed at
        // the cursor minus its height.
        float y = l.cardY + l.cardH - m.pad - m.headerH;
        for (int i = 0; i < m.fieldCount; i++) {
            // Label band sits above its field and gets no rectangle.
            y -= m.labelH;
            l.fields[i] = new Rect(l.cardX + m.pad, y - m.fieldH, l.cardW - m.pad * 2f, m.fieldH);
            y -= m.fieldH + m.fieldGap;
        }
        if (m.checkboxH > 0f) {
            // Checkbox rect is lifted 6 scaled units inside its band.
            l.checkbox = new Rect(l.cardX + m.pad, y - m.checkboxH + 6f * l.uiScale, l.cardW - m.pad * 2f, m.checkboxH);
            y -= m.checkboxH;
        }
        l.primaryButton = new Rect(l.cardX + m.pad, y - m.btnH, l.cardW - m.pad * 2f, m.btnH);
        // 8-unit gap between primary and secondary buttons.
        y -= m.btnH + 8f * l.uiScale;
        l.secondaryButton = new Rect(l.cardX + m.pad, y - m.secondaryH, l.cardW - m.pad * 2f, m.secondaryH);
        if (m.linkedCount > 0) {
            // Linked row starts a secondary-button height plus 10 units below the secondary
            // button.
            y -= m.secondaryH + 10f * l.uiScale;
            float gap = 8f * l.uiScale;
            // Example: cardW 620, pad 24, three buttons, gap 8 gives (620 − 48 − 16) / 3 ≈ 185.3
            // each.
            float bw = (l.cardW - m.pad * 2f - gap * (m.linkedCount - 1)) / m.linkedCount;
            l.linkedButtons = new Rect[m.linkedCount];
            for (int i = 0; i < m.linkedCount; i++) {
                l.linkedButtons[i] = new Rect(l.cardX + m.pad + i * (bw + gap), y - m.secondaryH, bw, m.secondaryH);
            }
        }
        if (m.footerH > 0f) {
            // Pinned to the card bottom rather than the cursor, inside the footer band.
            l.serverLink = new Rect(l.cardX + m.pad, l.cardY + 8f * l.uiScale, l.cardW - m.pad * 2f, 24f * l.uiScale);
        }
    }

    /**
     * Scissor in GL window pixels: full width, viewport band vertically, rounded to ints.
     */
    public static void enableViewportScissor(int w, AuthFormLayout l) {
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(0, Math.round(l.viewportBottom), w, Math.round(l.viewportH));
    }

    public static void disableScissor() {
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    public static void drawCard(ShapeRenderer shapes, AuthFormLayout l) {
        shapes.setColor(0f, 0f, 0f, 0.72f);
        shapes.rect(l.cardX, l.cardY, l.cardW, l.cardH);
    }

    /**
     * Active fields differ only in a brighter red channel.
     */
    public static void drawField(ShapeRenderer shapes, Rect r, boolean active) {
        shapes.setColor(active ? 0.20f : 0.12f, 0.20f, 0.26f, 1f);
        shapes.rect(r.x, r.y, r.w, r.h);
    }

    public static void drawButton(ShapeRenderer shapes, Rect r, boolean primary) {
        if (primary) shapes.setColor(0f, 0.55f, 0.85f, 1f);
        else shapes.setColor(0.14f, 0.16f, 0.22f, 1f);
        shapes.rect(r.x, r.y, r.w, r.h);
    }

    public static void drawCheckbox(ShapeRenderer shapes, float x, float y, float size, boolean checked) {
        shapes.setColor(0.12f, 0.14f, 0.20f, 1f);
        shapes.rect(x, y, size, size);
        if (checked) {
            shapes.setColor(0f, 0.72f, 0.45f, 1f);
            // Example: size 20 gives inset 4.4 and an inner square of 11.2.
            float inset = size * 0.22f;
            shapes.rect(x + inset, y + inset, size - inset * 2f, size - inset * 2f);
        }
    }

    /**
     * The shared GlyphLayout is overwritten to measure the text, then drawing starts half its
     * width left of cx.
     */
    public static void drawCentered(BitmapFont font, SpriteBatch batch, GlyphLayout layout, String text, float cx, float y, Color color) {
        font.setColor(color);
        layout.setText(font, text);
        font.draw(batch, text, cx - layout.width / 2f, y);
    }

    /**
     * One asterisk per character; an empty value gives an empty string.
     */
    public static String maskPassword(CharSequence value) {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < value.length(); i++) masked.append('*');
        return masked.toString();
    }
}
