/*
 * Shared Swing toolkit for the launcher's dark card look: palette constants, fonts and
 * design-pixel scaling delegated to Ui, and custom-painted components (rounded Box panels, the
 * wrapping emoji-aware Text label, styled buttons, rounded text inputs, avatars and pictures). All
 * painters draw on a copied Graphics2D set up by aa(), and size values are design pixels passed
 * through px() at construction or paint time. GridFill is a layout manager for equal-width card
 * grids, and Images is a shared background loader whose cache feeds Avatar.load. modal and its
 * wrappers build blocking dialogs whose result is read after setVisible returns. Date, byte-size,
 * file-picker, debounce and screen-bounds helpers round out the class.
 */
package cloud.cyritro.mycraft.launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Backend-free UI toolbox: the palette, fonts, and factories for the little
 * dark-card components, and small helpers.
 */
public final class Kit {
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Kit() {}

    // ---- palette --------------------------------------------------------

    public static final Color APP_BG = new Color(0x13131F);
    public static final Color SIDEBAR = new Color(0x0D0D17);
    public static final Color PANEL = new Color(0x1A1A28);
    public static final Color ITEM = new Color(0x1E1E2C);
    public static final Color ITEM_HOVER = new Color(0x2A2A3A);
    public static final Color UNREAD = new Color(0x24244A);
    public static final Color SELECTED = new Color(0x2B2B5A);
    /**
     * The translucent whites (LINE, LINE2, TEXT2, DIM, FAINT) carry only alpha, so they lighten
     * whatever is painted beneath them rather than setting a fixed shade.
     */
    public static final Color LINE = new Color(255, 255, 255, 20);
    public static final Color LINE2 = new Color(255, 255, 255, 46);
    public static final Color TEXT = new Color(0xFFFFFF);
    public static final Color TEXT2 = new Color(255, 255, 255, 216);
    public static final Color DIM = new Color(255, 255, 255, 153);
    public static final Color FAINT = new Color(255, 255, 255, 102);
    /**
     * G1 and G2 are the two stops of the shared diagonal gradient used by gradient(), gradient Box
     * cards, PRIMARY and PILL buttons and avatars without an image.
     */
    public static final Color G1 = new Color(0x667EEA);
    public static final Color G2 = new Color(0x764BA2);
    public static final Color BLUE = new Color(0x0078D7);
    public static final Color STAR = new Color(0xFFC107);
    public static final Color FIELD = new Color(0x0C0C16);
    public static final Color CB_PANEL = new Color(0x15152E);
    public static final Color CB_LINE = new Color(120, 120, 255, 56);
    public static final Color CB_LINE2 = new Color(120, 120, 255, 102);
    public static final Color GOOD = new Color(0x34D399);
    public static final Color BAD = new Color(0xF87171);
    public static final Color GOLD = new Color(0xFACC15);

    /**
     * Thin delegate so callers only need Kit; the style is a java.awt.Font style constant such as
     * Font.BOLD.
     */
    public static Font font(int style, float size) { return Ui.font(style, size); }

    /** Scales a design pixel via {@link Ui#px}. */
    public static int px(int v) { return Ui.px(v); }

    /** Diagonal gradient from {@link #G1} to {@link #G2}, sized to the given
     *  box at paint time. */
    public static Paint gradient(int w, int h) {
        // The gradient runs from the top-left corner to (w, h), so passing the component's current
        // size makes G1 sit at the top-left and G2 at the bottom-right of that box.
        return new GradientPaint(0, 0, G1, w, h, G2);
    }

    /**
     * Every custom painter in this class calls this on its own copied Graphics2D before drawing,
     * so the hints never leak into the caller's Graphics.
     */
    static void aa(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    // ---- Box : rounded card with optional border/gradient/hover ----

    /** A rounded rectangle: fill, optional border, optional hover, optional
     *  click. The building block for cards, bubbles, pills and list items. */
    public static class Box extends JPanel {
        /**
         * These style fields are public and read on every paint; assigning one directly takes
         * effect on the next repaint, while the border and gradient setters repaint at once.
         */
        public Color fill;
        public Color border;
        public Color hover;       // fill when hovered
        public Color selectedFill;
        public Color selectedBorder;
        public Paint paint;       // overrides fill
        public int radius;        // design px
        public boolean selected, hovering, gradient;
        /**
         * click is the handler run on left clicks; mouse records that the shared listener is
         * installed, so hover and onClick together still add only one listener.
         */
        private Runnable click;
        private boolean mouse;

        /**
         * radiusDp stays in design pixels and is scaled by px() at paint time; the BorderLayout
         * lets a single child fill the card.
         */
        public Box(Color fill, int radiusDp) {
            this.fill = fill;
            this.radius = radiusDp;
            setOpaque(false);
            setLayout(new BorderLayout());
        }

        public Box border(Color c) { border = c; repaint(); return this; }
        /**
         * Hover colour needs enter and exit events, so the mouse listener is installed lazily here
         * rather than in the constructor.
         */
        public Box hover(Color c) { hover = c; ensureMouse(); return this; }
        public Box selected(Color fillC, Color borderC) {
            selectedFill = fillC; selectedBorder = borderC; return this;
        }
        public Box gradient(boolean g) { gradient = g; repaint(); return this; }
        /**
         * Padding is an EmptyBorder scaled through px(); because the panel is non-opaque the
         * border only insets children and never hides the rounded fill.
         */
        public Box pad(int t, int l, int b, int r) {
            setBorder(new EmptyBorder(px(t), px(l), px(b), px(r))); return this;
        }
        /**
         * Setting a click handler also switches to the hand cursor; calling onClick again replaces
         * the previous handler instead of adding another.
         */
        public Box onClick(Runnable r) {
            click = r;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            ensureMouse();
            return this;
        }
        /**
         * Repaints only on an actual change, so callers can set the state on every refresh without
         * causing extra paints.
         */
        public void setSelected(boolean s) {
            if (s != selected) { selected = s; repaint(); }
        }

        private void ensureMouse() {
            if (mouse) return;
            mouse = true;
            MouseAdapter m = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovering = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) {
                    // Only clear when really gone (child components steal events).
                    Point p = e.getPoint();
                    if (!contains(p.x, p.y)) { hovering = false; repaint(); }
                }
                @Override public void mouseClicked(MouseEvent e) {
                    // Only left clicks run the handler; right and middle clicks fall through with
                    // no effect.
                    if (click != null && SwingUtilities.isLeftMouseButton(e)) click.run();
                }
            };
            addMouseListener(m);
        }

        @Override protected void paintComponent(Graphics g0) {
            // Painting works on a copy so rendering hints, paint and stroke changes are discarded
            // by dispose() and never reach the Graphics passed to children.
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            int w = getWidth(), h = getHeight();
            int r = px(radius);
            // The shape is one pixel smaller than the component so the 1px border stroke stays
            // inside the bounds; the arc is a diameter, hence radius times two.
            Shape s = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, r * 2, r * 2);
            // Fill priority: selected fill when selected and set, else hover colour while
            // hovering, else the base fill; for example a hovered but unselected card with a hover
            // colour uses that colour.
            Color f = selected && selectedFill != null ? selectedFill
                    : hovering && hover != null ? hover : fill;
            // The gradient flag wins over an explicit paint and over the selected or hover fill,
            // so a gradient card never shows those states in its fill.
            if (gradient) { g.setPaint(Kit.gradient(w, h)); g.fill(s); }
            else if (paint != null) { g.setPaint(paint); g.fill(s); }
            else if (f != null) { g.setColor(f); g.fill(s); }
            // The selected border replaces the normal border only while selected; with neither set
            // no outline is drawn.
            Color b = selected && selectedBorder != null ? selectedBorder : border;
            if (b != null) { g.setColor(b); g.setStroke(new BasicStroke(1f)); g.draw(s); }
            g.dispose();
            // Called after the custom fill; since the panel is non-opaque the superclass paints no
            // background over it.
            super.paintComponent(g0);
        }
    }

    // ---- Text : wrapping / clipping / inline-emoji label -----------

    /**
     * AA text with: explicit word-wrap within the component's width, optional
     * line clamp ({@code maxLines}) with {@code …} ellipsis, horizontal
     * centering, and emoji rendered inline as images. Preferred size grows to
     * the wrapped height, wrapping at {@link #wrapAt} when set (chat bubbles).
     */
    public static class Text extends JComponent {
        /**
         * Text is never null: both the constructor and setText turn null into an empty string, so
         * layout can read it directly.
         */
        private String text;
        private int maxLines;      // 0 = unlimited
        private boolean center;
        private Color color;
        /** Wrap target width in px when this text sits in a width-bounded
         *  parent (chat bubble). 0 = use the parent width. */
        public int wrapAt;

        /**
         * The three-argument form clamps to one line, which turns off wrapping and ellipsizes an
         * overflowing line.
         */
        public Text(String text, Font f, Color c) {
            this(text, f, c, 1);
        }
        public Text(String text, Font f, Color c, int maxLines) {
            this.text = text == null ? "" : text;
            this.maxLines = maxLines;
            this.color = c;
            setFont(f);
            setForeground(c);
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
        }
        public Text center() { center = true; return this; }
        /**
         * Unchanged text returns early; otherwise revalidate is needed because wrapped height and
         * preferred size depend on the text.
         */
        public void setText(String t) {
            t = t == null ? "" : t;
            if (t.equals(text)) return;
            text = t; revalidate(); repaint();
        }
        public String getText() { return text; }
        public void setColor(Color c) { color = c; repaint(); }

        /** A laid-out segment: literal text or an emoji image. */
        private static final class Tok {
            String s;            // text, or the emoji string for an image tok
            BufferedImage img;   // non-null for emoji
            Tok(String s, BufferedImage i) { this.s = s; this.img = i; }
        }

        /**
         * Splits the text into runs of plain text and emoji tokens; again is handed to Rich.emoji,
         * and layout passes one that revalidates and repaints this label.
         */
        private List<Tok> tokens(Runnable again) {
            List<Tok> out = new ArrayList<>();
            // Carriage returns become spaces, so CRLF text still breaks only on the newline.
            String s = text.replace('\r', ' ');
            StringBuilder run = new StringBuilder();
            for (int i = 0; i < s.length(); ) {
                // A non-null result is used as an emoji match: element 0 holds the emoji string
                // and element 1 the index just after it.
                Object[] e = Rich.emojiAt(s, i);
                if (e != null) {
                    // When no image is returned the emoji string is appended to the current text
                    // run and drawn as ordinary characters.
                    BufferedImage img = Rich.emoji((String) e[0], again);
                    if (img != null) {
                        if (run.length() > 0) { out.add(new Tok(run.toString(), null)); run.setLength(0); }
                        out.add(new Tok((String) e[0], img));
                    } else run.append((String) e[0]);
                    // Advancing by the match's end index skips the whole emoji sequence, which may
                    // span several code points.
                    i = (int) e[1];
                } else {
                    int cp = s.codePointAt(i);
                    run.appendCodePoint(cp);
                    i += Character.charCount(cp);
                }
            }
            // Flushes the trailing text run; empty text therefore yields no tokens.
            if (run.length() > 0) out.add(new Tok(run.toString(), null));
            return out;
        }

        /** Wrap the tokens to {@code width}; returns lines of [tok, x] pairs. */
        private List<List<Object[]>> layout(int width, FontMetrics fm) {
            // The emoji box is 1.12 times the ascent and each emoji advances em + 2, matching
            // width(Tok) so measuring and painting agree.
            int em = Math.round(fm.getAscent() * 1.12f); // emoji box, slightly oversized
            List<List<Object[]>> lines = new ArrayList<>();
            List<Object[]> line = new ArrayList<>();
            int x = 0;
            // In single-line mode nothing wraps: tokens simply keep extending x, and paint clips
            // the overflow with an ellipsis.
            boolean single = maxLines == 1;
            // Layout reruns tokens() on every measure and paint, so the token list always reflects
            // the current text and emoji images.
            for (Tok t : tokens(() -> { revalidate(); repaint(); })) {
                if (t.img != null) {
                    // An emoji wraps to a new line only if it overflows and the line already holds
                    // something, so a line never starts empty because of a wrap.
                    if (!single && x + em > width && x > 0) { lines.add(line); line = new ArrayList<>(); x = 0; }
                    line.add(new Object[]{t, x});
                    x += em + 2;
                } else {
                    // word-ish tokens: split keeping spaces
                    String[] parts = t.s.split("(?<=\\s)|(?=\\n)");
                    // The split cuts after every whitespace character and before each newline, so
                    // "hi there\nyo" gives "hi ", "there", "\n", "yo", keeping spaces attached to
                    // the word before them.
                    for (String p : parts) {
                        if (p.equals("\n")) {
                            // A newline starts a new line when wrapping; in single-line mode it
                            // becomes a space-width gap instead.
                            if (!single) { lines.add(line); line = new ArrayList<>(); x = 0; }
                            else { line.add(new Object[]{new Tok(" ", null), x}); x += fm.charWidth(' '); }
                            continue;
                        }
                        int pw = fm.stringWidth(p);
                        // A part that would overflow moves to a fresh line; a blank part that
                        // triggered the wrap is dropped so wrapped lines never begin with a space.
                        if (!single && x + pw > width && x > 0) {
                            lines.add(line); line = new ArrayList<>(); x = 0;
                            if (p.isBlank()) continue;
                        }
                        if (!single && pw > width) {
                            // a single token wider than the line (e.g. a URL):
                            // hard-break it by characters so nothing overflows
                            // the card
                            StringBuilder b = new StringBuilder();
                            for (int k = 0; k < p.length(); k++) {
                                char ch = p.charAt(k);
                                // Characters are added to the chunk until the next one would
                                // overflow; a chunk always keeps at least one character, so a
                                // glyph wider than the line still makes progress.
                                if (x + fm.stringWidth(b.toString() + ch) > width && b.length() > 0) {
                                    line.add(new Object[]{new Tok(b.toString(), null), x});
                                    lines.add(line); line = new ArrayList<>(); x = 0;
                                    b.setLength(0);
                                }
                                b.append(ch);
                            }
                            if (b.length() > 0) {
                                line.add(new Object[]{new Tok(b.toString(), null), x});
                                x += fm.stringWidth(b.toString());
                            }
                            continue;
                        }
                        line.add(new Object[]{new Tok(p, null), x});
                        x += pw;
                    }
                }
            }
            if (!line.isEmpty() || lines.isEmpty()) lines.add(line);
            return lines;
        }

        private int lineHeight(FontMetrics fm) {
            // Lines are 1.18 times the font's height, giving the extra leading that paint centres
            // the baseline within.
            return Math.round(fm.getHeight() * 1.18f);
        }

        @Override public Dimension getPreferredSize() {
            // An explicit preferred size wins over the measured one.
            if (isPreferredSizeSet()) return super.getPreferredSize();
            FontMetrics fm = getFontMetrics(getFont());
            Insets in = getInsets();
            // wrapAt, when positive, replaces the live width, which lets a bubble report its
            // wrapped height before it has been laid out.
            int avail = (wrapAt > 0 ? wrapAt : availableWidth()) - in.left - in.right;
            // Single-line labels are measured with an effectively unbounded width, so the
            // preferred width is the full unclipped text plus one pixel.
            if (maxLines == 1) {
                int w = 0;
                for (List<Object[]> l : layout(Integer.MAX_VALUE / 4, fm))
                    for (Object[] o : l)
                        w = Math.max(w, (int) o[1] + width((Tok) o[0], fm));
                return new Dimension(w + in.left + in.right + 1, lineHeight(fm) + in.top + in.bottom);
            }
            // Wrapping width is at least 40 px, so a zero-width or unsized parent still yields a
            // finite number of lines.
            List<List<Object[]>> lines = layout(Math.max(avail, 40), fm);
            // The height counts at most maxLines lines; with maxLines 0 every wrapped line counts,
            // with maxLines 2 and five wrapped lines only two.
            int n = maxLines > 0 ? Math.min(maxLines, lines.size()) : lines.size();
            int w = 0;
            for (List<Object[]> l : lines)
                for (Object[] o : l) w = Math.max(w, (int) o[1] + width((Tok) o[0], fm));
            // Width is the widest laid-out line plus one, but never more than the wrapping width.
            return new Dimension(Math.min(w + 1, Math.max(avail, 40)) + in.left + in.right,
                    n * lineHeight(fm) + in.top + in.bottom);
        }
        @Override public Dimension getMinimumSize() {
            Dimension d = getPreferredSize();
            // Minimum width of 10 lets layouts shrink the label freely while keeping its full
            // wrapped height.
            return new Dimension(10, d.height);
        }
        @Override public Dimension getMaximumSize() {
            Dimension d = getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, d.height);
        }

        private int availableWidth() {
            // Width source order: wrapAt, then this component's own width, then the nearest
            // ancestor with a width, then 600 px when nothing on the way up has been sized.
            if (wrapAt > 0) return wrapAt;
            if (getWidth() > 0) return getWidth();
            Container p = getParent();
            while (p != null && p.getWidth() == 0) p = p.getParent();
            return p == null ? 600 : p.getWidth();
        }

        private static int width(Tok t, FontMetrics fm) {
            // Must stay in step with the em box and em + 2 advance used in layout, or the measured
            // widths would drift from the painted ones.
            return t.img != null
                    ? Math.round(fm.getAscent() * 1.12f) + 2
                    : fm.stringWidth(t.s);
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            g.setFont(getFont());
            g.setColor(color);
            FontMetrics fm = g.getFontMetrics();
            Insets in = getInsets();
            int w = getWidth() - in.left - in.right;
            int lh = lineHeight(fm);
            int em = Math.round(fm.getAscent() * 1.12f);
            // Paint rebuilds the layout at the current width, so wrapping follows live resizes
            // without a separate cache.
            List<List<Object[]>> lines = layout(maxLines == 1 ? Integer.MAX_VALUE / 4 : Math.max(w, 40), fm);
            int n = maxLines > 0 ? Math.min(maxLines, lines.size()) : lines.size();
            int dots = fm.stringWidth("…");
            for (int li = 0; li < n; li++) {
                List<Object[]> line = lines.get(li);
                // Only the final visible line may get an ellipsis, and only when lines were
                // dropped by the clamp or the label is single-line.
                boolean last = li == n - 1 && (lines.size() > n || maxLines == 1);
                int lineW = 0;
                for (Object[] o : line) lineW = Math.max(lineW, (int) o[1] + width((Tok) o[0], fm));
                // For centred text the offset is half the unused width, clamped to zero; a 100 px
                // line in a 160 px box starts 30 px in.
                int ox = in.left + (center ? Math.max(0, (w - Math.min(lineW, w)) / 2) : 0);
                // The baseline is placed so the font's own height sits centred inside the taller
                // line height.
                int y = in.top + li * lh + (lh - fm.getHeight()) / 2 + fm.getAscent();
                boolean cut = false;
                for (Object[] o : line) {
                    Tok t = (Tok) o[0];
                    int x = ox + (int) o[1];
                    int tw = width(t, fm);
                    // A token is clipped when it crosses the right edge less room for the
                    // ellipsis; the room is reserved only when text was dropped or the line
                    // overflows, and a line that fits with nothing dropped is never clipped.
                    if (last && x + tw > in.left + w - (lines.size() > n || lineW > w ? dots : 0)
                            && !(lineW <= w && lines.size() <= n)) {
                        // clip this token with an ellipsis
                        if (t.img == null) {
                            // Characters are trimmed from the end until the rest plus the ellipsis
                            // fits; an emoji token is replaced by the ellipsis alone.
                            String s = t.s;
                            while (s.length() > 0 && x + fm.stringWidth(s) + dots > in.left + w)
                                s = s.substring(0, s.length() - 1);
                            g.drawString(s + "…", x, y);
                        } else g.drawString("…", x, y);
                        cut = true;
                        break;
                    }
                    if (t.img != null) {
                        g.drawImage(t.img, x, y - fm.getAscent() + (fm.getAscent() - em) / 2 + 1, em, em, null);
                    } else {
                        g.drawString(t.s, x, y);
                    }
                }
                // When lines were dropped but the last visible line fit whole, the ellipsis is
                // drawn just after its end.
                if (!cut && last && lines.size() > n) g.drawString("…", ox + lineW, y);
            }
            g.dispose();
        }
    }

    /** Convenience: a body label. */
    public static Text text(String s, int style, float size, Color c) {
        // A single-line label; use wrap for multi-line text.
        return new Text(s, font(style, size), c);
    }
    public static Text wrap(String s, int style, float size, Color c, int maxLines) {
        // maxLines 0 wraps without limit; any positive value clamps with an ellipsis.
        return new Text(s, font(style, size), c, maxLines);
    }

    // ---- Button : variants -----------------------------------------

    public enum Style {GHOST, PRIMARY, CB, DANGER, GOOD, GOLD, PLAIN, PILL}

    /**
     * Every style paints its own rounded background; the LAF's fill, border and focus ring are
     * turned off below, and r, when given, is run from the action listener.
     */
    public static JButton button(String text, Style st, Runnable r) {
        JButton b = new JButton(text) {
            /** When the label is an emoji {@link Text} child, size the
             *  button from that child's preferred width. */
            @Override public java.awt.Dimension getPreferredSize() {
                // The client property is set by emojiLabel; plain-text buttons skip this and use
                // the normal LAF sizing.
                Object l = getClientProperty("kit.label");
                if (l instanceof Text t && !isPreferredSizeSet()) {
                    Insets m = getMargin();
                    FontMetrics fm = getFontMetrics(getFont());
                    return new java.awt.Dimension(
                            t.getPreferredSize().width + m.left + m.right + 4,
                            Math.max(fm.getHeight() + m.top + m.bottom,
                                    getClientProperty("kit.small") != null
                                            ? px(28) : px(32)));
                }
                return super.getPreferredSize();
            }
            @Override protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                aa(g);
                int w = getWidth(), h = getHeight();
                // pills get a fully-round arc
                int rad = st == Style.PILL ? h : px(st == Style.CB ? 10 : 10) * 2;
                Shape s = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, rad, rad);
                boolean hov = getModel().isRollover(), down = getModel().isPressed();
                // A disabled button is painted at half alpha; the composite applies only to the
                // background shapes because the label is painted through g0.
                float a = isEnabled() ? 1f : 0.5f;
                g.setComposite(AlphaComposite.SrcOver.derive(a));
                switch (st) {
                    case PRIMARY, PILL -> {
                        g.setPaint(Kit.gradient(w, h));
                        g.fill(s);
                        if (hov) {
                            // keep the gradient, lighten it on hover
                            g.setColor(new Color(255, 255, 255, down ? 10 : 22));
                            g.fill(s);
                        }
                    }
                    case GOLD -> {
                        g.setPaint(new GradientPaint(0, 0, new Color(0xF59E0B), w, h, new Color(0xEAB308)));
                        g.fill(s);
                    }
                    case DANGER -> {
                        g.setColor(new Color(248, 113, 113, hov ? 60 : 40));
                        g.fill(s);
                        g.setColor(new Color(248, 113, 113, 115));
                        g.draw(s);
                    }
                    case GOOD -> {
                        g.setColor(new Color(52, 211, 153, hov ? 64 : 46));
                        g.fill(s);
                        g.setColor(new Color(52, 211, 153, 115));
                        g.draw(s);
                    }
                    case CB -> {
                        g.setColor(new Color(255, 255, 255, hov ? 36 : 20));
                        g.fill(s);
                        g.setColor(new Color(255, 255, 255, 41));
                        g.draw(s);
                    }
                    case PLAIN -> {
                        if (hov) {
                            g.setColor(new Color(255, 255, 255, 18));
                            g.fill(s);
                        }
                    }
                    default -> { // GHOST
                        g.setColor(hov ? new Color(100, 100, 255, 41) : new Color(0, 0, 0, 77));
                        g.fill(s);
                        g.setColor(LINE);
                        g.draw(s);
                    }
                }
                g.dispose();
                // The label is painted by the superclass after the custom background so it sits on
                // top.
                super.paintComponent(g0);
            }
        };
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        // Foreground picks a tint matching each coloured style; GOLD gets a near-black label for
        // contrast on its yellow fill.
        b.setForeground(st == Style.DANGER ? new Color(0xFECACA)
                : st == Style.GOOD ? new Color(0xA7F3D0)
                : st == Style.GOLD ? new Color(0x1A1300)
                : Color.WHITE);
        // PRIMARY, PILL, CB and GOLD use bold labels, the rest plain, all at 13 pt.
        b.setFont(font((st == Style.PRIMARY || st == Style.PILL || st == Style.CB || st == Style.GOLD)
                ? Font.BOLD : Font.PLAIN, 13f));
        b.setMargin(new Insets(px(8), px(12), px(8), px(12)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (r != null) {
            b.addActionListener(e -> r.run());
        }
        // Empty text is replaced by a space before the emoji check; otherwise the label moves to
        // an emoji Text child when it starts with an emoji match or contains any emoji-start code
        // point.
        if (Rich.emojiAt(text.isEmpty() ? " " : text, 0) != null
                || text.codePoints().anyMatch(Rich::isEmojiStart)) {
            emojiLabel(b, text);
        }
        return b;
    }

    /** Put the label on an emoji {@link Text} child instead of the button's
     *  own text, so emoji render as images. */
    private static void emojiLabel(JButton b, String text) {
        // The Text child is built from the button's current font and foreground, so those must be
        // set before emojiLabel runs, as button does.
        Text t = new Text(text, b.getFont(), b.getForeground());
        b.setText("");
        b.setLayout(new BorderLayout());
        JPanel c = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        c.setOpaque(false);
        c.add(t);
        b.add(c, BorderLayout.CENTER);
        // The label no longer lives on the button, so keep the button's
        // accessible name.
        b.getAccessibleContext().setAccessibleName(text);
        // Lets the button's getPreferredSize measure the label child.
        b.putClientProperty("kit.label", t);
        // The label sits on top of the button and takes its mouse events,
        // so forward clicks and rollover.
        t.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // doClick(0) fires the button's action listeners immediately, so clicks on the
                // label behave like clicks on the button.
                if (b.isEnabled()) b.doClick(0);
            }
            @Override public void mouseEntered(MouseEvent e) { b.getModel().setRollover(true); }
            @Override public void mouseExited(MouseEvent e) { b.getModel().setRollover(false); }
        });
    }

    /**
     * Reuses button, then overrides font and margins; the kit.small flag lowers the emoji-button
     * height floor to 28 px.
     */
    public static JButton small(String text, Style st, Runnable r) {
        JButton b = button(text, st, r);
        b.setFont(font(Font.BOLD, 12f));
        b.setMargin(new Insets(px(5), px(10), px(5), px(10)));
        b.putClientProperty("kit.small", Boolean.TRUE);
        return b;
    }

    // ---- fields ----------------------------------------------------------

    /** Rounded single-line input with placeholder. */
    public static class Field extends JTextField {
        /**
         * placeholder is drawn only while the text is empty; bg is public so callers can recolour
         * the fill.
         */
        private String placeholder;
        private final int radius;
        public Color bg = new Color(0, 0, 0, 71);

        public void setPlaceholder(String p) { placeholder = p; repaint(); }

        public Field(String placeholder, int radius) {
            this.placeholder = placeholder;
            this.radius = radius;
            setOpaque(false);
            setForeground(Color.WHITE);
            setCaretColor(Color.WHITE);
            setFont(font(Font.PLAIN, 14f));
            setBorder(new EmptyBorder(px(9), px(12), px(9), px(12)));
            // Clears any look-and-feel placeholder client property so only the placeholder painted
            // here appears.
            putClientProperty("JTextField.placeholderText", null);
            addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent e) { repaint(); }
                @Override public void focusLost(FocusEvent e) { repaint(); }
            });
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            // The arc is capped at the component height, so a pill field of radius 20 that is 38
            // px tall gets an arc of 38 and fully round ends.
            int r = Math.min(getHeight(), px(radius) * 2); // pill = fully round
            Shape s = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, r, r);
            g.setColor(bg);
            g.fill(s);
            g.setColor(isFocusOwner() ? new Color(100, 100, 255, 110) : new Color(255, 255, 255, 46));
            g.draw(s);
            g.dispose();
            super.paintComponent(g0);
            // The placeholder is drawn after the superclass paint so it appears over the empty
            // text area, vertically centred like a single line.
            if (getText().isEmpty() && placeholder != null) {
                Graphics2D g2 = (Graphics2D) g0.create();
                aa(g2);
                g2.setColor(new Color(255, 255, 255, 140));
                g2.setFont(getFont());
                Insets in = getInsets();
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(placeholder, in.left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                g2.dispose();
            }
        }
    }

    public static Field field(String placeholder) { return new Field(placeholder, 10); }
    public static Field pill(String placeholder) { return new Field(placeholder, 20); }

    /** Multiline input: a rounded AA box around a wrapping JTextArea. */
    public static class Area extends JTextArea {
        private final String placeholder;
        public Area(String placeholder, int rows) {
            // 20 columns gives JTextArea a starting preferred width; rows sets its starting
            // height.
            super(rows, 20);
            this.placeholder = placeholder;
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(false);
            setForeground(Color.WHITE);
            setCaretColor(Color.WHITE);
            setFont(font(Font.PLAIN, 14f));
            setBorder(new EmptyBorder(px(12), px(14), px(12), px(14)));
        }
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            Shape s = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, px(20), px(20));
            g.setColor(new Color(0, 0, 0, 90));
            g.fill(s);
            g.setColor(isFocusOwner() ? new Color(100, 100, 255, 110) : new Color(255, 255, 255, 26));
            g.draw(s);
            g.dispose();
            super.paintComponent(g0);
            if (getText().isEmpty() && placeholder != null) {
                Graphics2D g2 = (Graphics2D) g0.create();
                aa(g2);
                g2.setColor(new Color(255, 255, 255, 120));
                g2.setFont(getFont());
                Insets in = getInsets();
                // Here the placeholder sits on the first text line at the top inset instead of
                // being vertically centred.
                g2.drawString(placeholder, in.left, in.top + g2.getFontMetrics().getAscent());
                g2.dispose();
            }
        }
    }

    // ---- layout helpers ---------------------------------------------------

    public static JPanel col() {
        // A transparent vertical BoxLayout panel; children stack top to bottom.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        return p;
    }

    public static JPanel row(int gap, Component... cs) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setOpaque(false);
        boolean first = true;
        for (Component c : cs) {
            // Struts go between components only, never before the first, and a gap of zero adds
            // none.
            if (!first && gap > 0) {
                p.add(javax.swing.Box.createHorizontalStrut(px(gap)));
            }
            first = false;
            // Centring every JComponent on the Y axis keeps mixed-height children aligned in the
            // row.
            if (c instanceof JComponent jc) jc.setAlignmentY(Component.CENTER_ALIGNMENT);
            p.add(c);
        }
        return p;
    }

    /** Wrapping row (chips/pills). */
    public static JPanel flow(int gap, Component... cs) {
        // The gap is used both between items and between wrapped rows.
        JPanel p = new JPanel(new Rich.WrapLayout(FlowLayout.LEFT, px(gap), px(gap)));
        p.setOpaque(false);
        for (Component c : cs) p.add(c);
        return p;
    }

    /**
     * Equal-column grid that fills the host's width: as many columns of at
     * least {@code minW} (scaled px) as fit, each cell stretching to the
     * column width so every item in a row lines up. Use for card galleries.
     */
    public static JPanel grid(int minW, int gap) {
        // minW and gap are design px; GridFill scales them itself.
        JPanel g = new JPanel(new GridFill(minW, gap));
        g.setOpaque(false);
        return g;
    }

    /**
     * Equal-width column grid placing children in reading order. The width
     * resolves by walking up until it's known, falling back to a 3-column
     * shape when nothing has been sized yet.
     *
     * A child marked {@code grid.full} (client property) spans every column as
     * its own full-width band.
     */
    public static final class GridFill implements java.awt.LayoutManager {
        /**
         * Both values are kept unscaled and passed through px() at each use.
         */
        private final int minW, gap;

        GridFill(int minW, int gap) {
            this.minW = minW;
            this.gap = gap;
        }

        @Override
        public void addLayoutComponent(String n, Component c) {
        }

        @Override
        public void removeLayoutComponent(Component c) {
        }

        /** The usable width, walking up until something is sized. */
        private int width(Container p) {
            // Walks up the parent chain until some ancestor reports a positive width.
            int w = p.getWidth();
            for (Container q = p; w <= 0 && q.getParent() != null; ) {
                q = q.getParent();
                w = q.getWidth();
            }
            // With minW 200 at scale 1, an unsized grid is measured as 600 px wide so it lays out
            // three columns.
            if (w <= 0) w = px(minW) * 3; // never-sized: a 3-up shape, not one column
            return w;
        }

        private int[] cols(Container p, int w) {
            java.awt.Insets in = p.getInsets();
            int avail = w - in.left - in.right;
            // Column count fits n cells plus n-1 gaps; with 700 px available, minW 200 and gap 16
            // it gives (716)/(216) = 3 columns of (700-32)/3 = 222 px.
            int n = Math.max(1, (avail + px(gap)) / (px(minW) + px(gap)));
            int cw = Math.max(1, (avail - px(gap) * (n - 1)) / n);
            return new int[]{n, cw};
        }

        /** Height a component takes at width {@code cw}, after laying out
         *  its subtree at that width. */
        private static int hAt(Component c, int cw) {
            // The first pass uses a placeholder height so wrapping children can measure at width
            // cw; the second pass uses the measured height so nested layouts settle at their final
            // size.
            c.setSize(cw, c.getHeight() > 0 ? c.getHeight() : 10);
            deepLayout(c);
            int h = c.getPreferredSize().height;
            c.setSize(cw, h);
            deepLayout(c);
            return c.getPreferredSize().height;
        }

        private static void deepLayout(Component c) {
            if (!(c instanceof Container k)) {
                return;
            }
            // doLayout on each container in the subtree makes preferred sizes of wrapped text
            // reflect the new width before the height is read.
            k.doLayout();
            for (Component x : k.getComponents()) deepLayout(x);
        }

        @Override
        public java.awt.Dimension preferredLayoutSize(Container p) {
            // Holds the tree lock because measuring resizes and lays out child components.
            synchronized (p.getTreeLock()) {
                int w = width(p);
                int[] c = cols(p, w);
                java.awt.Insets in = p.getInsets();
                int h = 0, row = 0, i = 0;
                for (Component k : p.getComponents()) {
                    if (!k.isVisible()) continue;
                    if (k instanceof JComponent jc
                            && jc.getClientProperty("grid.full") != null) {
                        // A full-width child first closes any partly filled row, adding that row's
                        // height and a gap.
                        if (i % c[0] != 0) {
                            h += row + px(gap);
                            row = 0;
                            i = 0;
                        }
                        h += hAt(k, w - in.left - in.right) + px(gap);
                    } else {
                        // Each row is as tall as its tallest cell; a gap is added once the row
                        // holds n cells.
                        row = Math.max(row, hAt(k, c[1]));
                        i++;
                        if (i % c[0] == 0) {
                            h += row + px(gap);
                            row = 0;
                        }
                    }
                }
                // A partly filled row adds its height; otherwise the trailing gap after the last
                // row is removed.
                if (i % c[0] != 0) h += row;
                else if (h > 0) h -= px(gap);
                return new java.awt.Dimension(w, h + in.top + in.bottom);
            }
        }

        @Override
        public java.awt.Dimension minimumLayoutSize(Container p) {
            // Minimum width is one column; the height is the preferred height at the current
            // width.
            return new java.awt.Dimension(px(minW), preferredLayoutSize(p).height);
        }

        @Override
        public void layoutContainer(Container p) {
            synchronized (p.getTreeLock()) {
                java.awt.Insets in = p.getInsets();
                // Placement uses the container's own width directly, unlike measuring, which walks
                // up for one.
                int w = p.getWidth();
                int[] c = cols(p, w);
                int x = in.left, y = in.top, row = 0, i = 0;
                List<Component> line = new ArrayList<>();
                Component[] ks = p.getComponents();
                // The loop runs one step past the last child with a null sentinel, so the final
                // row gets flushed through the same path as the others.
                for (int idx = 0; idx <= ks.length; idx++) {
                    Component k = idx < ks.length ? ks[idx] : null;
                    if (k != null && !k.isVisible()) continue;
                    boolean full = k instanceof JComponent jc
                            && jc.getClientProperty("grid.full") != null;
                    // A row is closed at the end, before a full-width child, or once it holds the
                    // column count.
                    if (k == null || full || line.size() == c[0]) {
                        // Closing a row stretches every cell in it to the row height so cards in
                        // one row line up at the bottom.
                        for (Component l : line)
                            l.setSize(l.getWidth(), row);
                        if (!line.isEmpty()) {
                            y += row + px(gap);
                            row = 0;
                            line.clear();
                        }
                        x = in.left;
                        if (k == null) break;
                        // A full-width child gets the whole inner width on its own band, followed
                        // by a gap.
                        if (full) {
                            int h = hAt(k, w - in.left - in.right);
                            k.setBounds(in.left, y, w - in.left - in.right, h);
                            y += h + px(gap);
                            continue;
                        }
                    }
                    // Normal cells take the column width and their own measured height, and x
                    // advances by one column plus gap.
                    int h = hAt(k, c[1]);
                    k.setBounds(x, y, c[1], h);
                    row = Math.max(row, h);
                    line.add(k);
                    x += c[1] + px(gap);
                }
            }
        }

    }

    public static Component glue() { return javax.swing.Box.createHorizontalGlue(); }
    public static Component vgap(int h) { return javax.swing.Box.createVerticalStrut(px(h)); }
    public static Component hgap(int w) { return javax.swing.Box.createHorizontalStrut(px(w)); }

    /** Stretch a child to the parent's width (BoxLayout alignment). */
    public static <C extends JComponent> C full(C c) {
        // Left alignment plus an unbounded maximum size makes vertical BoxLayout stretch the child
        // to the container width.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Text already reports an unbounded maximum width with its
        // preferred height.
        if (!(c instanceof Text)) {
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
        return c;
    }

    public static JScrollPane scroll(JComponent inner, Color bg) {
        // Horizontal scrolling is turned off, so the content must fit the viewport width; the
        // inner component is wrapped in Rich.Track first.
        JScrollPane sp = new JScrollPane(new Rich.Track(inner));
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setOpaque(false);
        sp.getViewport().setOpaque(bg != null);
        if (bg != null) sp.getViewport().setBackground(bg);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // One wheel notch or arrow press scrolls 24 design px.
        sp.getVerticalScrollBar().setUnitIncrement(px(24));
        return sp;
    }

    /** Centered glyph + wrapped message for empty areas. */
    public static JComponent empty(String emoji, String text) {
        // Used as a placeholder for areas with nothing to show; the grid.full property below lets
        // it fill a whole GridFill row.
        JPanel p = col();
        // Spans the whole row when placed in a grid.
        p.putClientProperty("grid.full", Boolean.TRUE);
        p.setBorder(new EmptyBorder(px(50), px(10), px(50), px(10)));
        // The glyph is a single-line Text, so an emoji renders as an image when one is available;
        // the message wraps to at most three centred lines.
        Text e = new Text(emoji, font(Font.PLAIN, 48f), Color.WHITE).center();
        Text t = new Text(text, font(Font.PLAIN, 14f), new Color(255, 255, 255, 128), 3).center();
        e.setAlignmentX(Component.CENTER_ALIGNMENT);
        t.setAlignmentX(Component.CENTER_ALIGNMENT);
        p.add(e);
        p.add(vgap(14));
        p.add(t);
        return p;
    }

    // ---- circular avatar with initial / image fallback -------------------

    public static class Avatar extends JComponent {
        private final int size;
        private String initial;
        private Image img;        // drawn clipped to the circle
        private Paint bg;
        private Color ring;

        public Avatar(int size, String name) {
            this.size = size;
            // The initial keeps the whole first code point, so a leading emoji or surrogate pair
            // is not split; a name "xy" gives "X", and null or empty gives "?".
            this.initial = name == null || name.isEmpty()
                    ? "?"
                    : name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase();
            // Preferred, minimum and maximum are all fixed to the scaled size, so layouts never
            // stretch or shrink the avatar.
            setPreferredSize(new Dimension(px(size), px(size)));
            setMinimumSize(getPreferredSize());
            setMaximumSize(getPreferredSize());
            setOpaque(false);
        }

        public Avatar flat(Color c) { bg = c; return this; }
        public Avatar ring(Color c) { ring = c; return this; }
        public Avatar image(Image i) { img = i; repaint(); return this; }

        /** Load an avatar image asynchronously. */
        public Avatar load(Cloud cloud, String url) {
            if (url != null && !url.isEmpty()) {
                // Requests the image at twice the on-screen size, and image() repaints once the
                // cached or downloaded image arrives.
                Images.get(cloud, url, px(size) * 2, this::image);
            }
            return this;
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            // The circle uses the smaller side, so in a non-square space it is anchored at the
            // top-left.
            int s = Math.min(getWidth(), getHeight());
            Shape circle = new Ellipse2D.Float(0, 0, s, s);
            if (img != null) {
                g.setClip(circle);
                g.drawImage(img, 0, 0, s, s, null);
                g.setClip(null);
            } else {
                // Without an image the circle is filled with the flat colour if set, otherwise the
                // shared gradient, and the initial is drawn on top.
                g.setPaint(bg != null ? bg : Kit.gradient(s, s));
                g.fill(circle);
                g.setColor(Color.WHITE);
                g.setFont(font(Font.BOLD, size * 0.4f));
                FontMetrics fm = g.getFontMetrics();
                // An emoji initial is drawn as an image at 55% of the diameter; if none is
                // available yet nothing is drawn, and the repaint callback is passed for when it
                // is.
                if (Rich.emojiAt(initial, 0) != null) {
                    BufferedImage e = Rich.emoji(initial, this::repaint);
                    if (e != null) {
                        int es = (int) (s * 0.55);
                        g.drawImage(e, (s - es) / 2, (s - es) / 2, es, es, null);
                    }
                } else {
                    g.drawString(initial, (s - fm.stringWidth(initial)) / 2,
                            (s - fm.getHeight()) / 2 + fm.getAscent());
                }
            }
            if (ring != null) {
                g.setColor(ring);
                // The ring is a 3 px stroke inset by about one pixel so it stays inside the
                // circle.
                g.setStroke(new BasicStroke(px(3)));
                g.draw(new Ellipse2D.Float(px(1), px(1), s - px(3), s - px(3)));
            }
            g.dispose();
        }
    }

    /** Asynchronous image loading with an in-memory cache. */
    public static final class Images {
        /**
         * CACHE is keyed by absolute URL plus "#" plus the requested size, so one URL at two sizes
         * is fetched and kept twice.
         */
        private static final Map<String, BufferedImage> CACHE = new ConcurrentHashMap<>();
        /**
         * WAIT holds the callbacks for downloads in flight; its key set also marks which downloads
         * are already running.
         */
        private static final Map<String, List<Consumer<BufferedImage>>> WAIT = new ConcurrentHashMap<>();
        /**
         * FAILED is keyed by absolute URL alone, so a failure at one size also blocks later
         * requests for any size.
         */
        private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
        /**
         * Four daemon threads do the downloads, so pending loads never keep the JVM alive.
         */
        private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "cloudos-images");
            t.setDaemon(true);
            return t;
        });

        /** Fetch (download, thumbnail-decode if possible, cache); {@code done}
         *  runs on the EDT once loaded, or at once on a cache hit. Failures
         *  are remembered and never retried. */
        public static void get(Cloud cloud, String url, int maxSide, Consumer<BufferedImage> done) {
            // The URL is resolved through cloud.url before any lookup, so relative and absolute
            // forms of one resource share a cache entry when they resolve alike.
            String abs = cloud.url(url);
            // A cache hit calls done right away on the calling thread, not through invokeLater.
            String key = abs + "#" + maxSide;
            BufferedImage hit = CACHE.get(key);
            if (hit != null) {
                done.accept(hit);
                return;
            }
            // A known failure returns without calling done, so the caller keeps whatever it showed
            // before.
            if (FAILED.contains(abs)) return;
            boolean[] first = {false};
            // compute runs atomically per key, so exactly one caller sees no list and becomes
            // first; later callers for the same key only append their callback.
            WAIT.compute(key, (k, v) -> {
                if (v == null) { first[0] = true; v = new CopyOnWriteArrayList<>(); }
                v.add(done);
                return v;
            });
            // Only the first requester submits the download; the others wait for its result.
            if (!first[0]) return;
            POOL.submit(() -> {
                BufferedImage img = null;
                try {
                    byte[] b = cloud.download(abs);
                    BufferedImage raw = decode(b, maxSide);
                    if (raw != null) img = scale(raw, maxSide);
                } catch (Exception ignored) {
                }
                // Exceptions and undecodable data both leave img null, which records the URL in
                // FAILED.
                if (img == null) FAILED.add(abs);
                else CACHE.put(key, img);
                // The waiter list is removed whether or not the load worked; on failure the queued
                // callbacks are discarded without being called.
                List<Consumer<BufferedImage>> ws = WAIT.remove(key);
                BufferedImage fin = img;
                // Callbacks run on the event dispatch thread, so they may touch Swing components
                // directly.
                if (fin != null && ws != null)
                    SwingUtilities.invokeLater(() -> ws.forEach(c -> c.accept(fin)));
            });
        }

        /** Decodes with source subsampling so a large image is read at
         *  roughly twice {@code maxSide}; falls back to a plain ImageIO read. */
        static BufferedImage decode(byte[] b, int maxSide) {
            try (javax.imageio.stream.ImageInputStream in =
                    ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(b))) {
                java.util.Iterator<javax.imageio.ImageReader> it = ImageIO.getImageReaders(in);
                if (!it.hasNext()) return null;
                javax.imageio.ImageReader r = it.next();
                try {
                    r.setInput(in, true, true);
                    int w = r.getWidth(0), h = r.getHeight(0);
                    javax.imageio.ImageReadParam p = r.getDefaultReadParam();
                    // The subsampling step is the longer side divided by twice maxSide, at least
                    // 1; a 4000x3000 image with maxSide 200 uses step 10 and is read at 400x300.
                    int step = maxSide > 0
                            ? Math.max(1, Math.min(w, h) == 0 ? 1 : Math.max(w, h) / (maxSide * 2))
                            : 1;
                    // Subsampling keeps every step-th pixel in each direction, cutting decode
                    // memory for large sources.
                    if (step > 1) p.setSourceSubsampling(step, step, 0, 0);
                    return r.read(0, p);
                } finally {
                    r.dispose();
                }
            } catch (Exception e) {
                // The subsampled read failed: try a plain read instead.
                try {
                    // The plain read decodes at full resolution; any error there returns null.
                    return ImageIO.read(new java.io.ByteArrayInputStream(b));
                } catch (Exception e2) {
                    return null;
                }
            }
        }

        /** Downscale to fit a square of {@code maxSide} (smooth). */
        public static BufferedImage scale(BufferedImage raw, int maxSide) {
            // Images already within maxSide, or any call with maxSide zero or below, are returned
            // unchanged.
            if (maxSide <= 0 || (raw.getWidth() <= maxSide && raw.getHeight() <= maxSide)) return raw;
            // One factor keeps the aspect ratio; a 400x300 image with maxSide 200 uses 0.5 and
            // becomes 200x150.
            double k = Math.min(maxSide / (double) raw.getWidth(), maxSide / (double) raw.getHeight());
            int w = Math.max(1, (int) (raw.getWidth() * k));
            int h = Math.max(1, (int) (raw.getHeight() * k));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            aa(g);
            g.drawImage(raw, 0, 0, w, h, null);
            g.dispose();
            return out;
        }

        /** Decode a {@code data:image/…;base64,…} URL (message images). */
        public static BufferedImage dataUrl(String d) {
            // Everything after the first comma is base64-decoded, whatever media type precedes it;
            // a missing comma or bad data returns null.
            if (d == null || !d.startsWith("data:")) return null;
            int c = d.indexOf(',');
            if (c < 0) return null;
            try {
                return ImageIO.read(new java.io.ByteArrayInputStream(
                        Base64.getDecoder().decode(d.substring(c + 1))));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** Image shown at natural size, capped, with rounded corners. */
    public static class Picture extends JComponent {
        private Image img;
        private final int maxW, maxH, radius;

        public Picture(int maxW, int maxH, int radius) {
            this.maxW = maxW;
            this.maxH = maxH;
            this.radius = radius;
            setOpaque(false);
            // Before an image is set the preferred size is the full max width and at most 160 px
            // tall, holding space for the placeholder fill.
            setPreferredSize(new Dimension(px(maxW), px(Math.min(maxH, 160))));
        }

        public Picture set(Image i) {
            img = i;
            if (i != null) {
                int w = i.getWidth(null), h = i.getHeight(null);
                // The factor never exceeds 1, so images are only shrunk; an 800x600 image with max
                // 300x200 uses 1/3 and prefers 266x200.
                double k = Math.min(1.0, Math.min(px(maxW) / (double) w, px(maxH) / (double) h));
                setPreferredSize(new Dimension(Math.max(1, (int) (w * k)), Math.max(1, (int) (h * k))));
            }
            revalidate();
            repaint();
            return this;
        }

        /**
         * Capping maximum at preferred stops BoxLayout from stretching the picture beyond its
         * fitted size.
         */
        @Override public Dimension getMaximumSize() { return getPreferredSize(); }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            aa(g);
            // The image is drawn stretched to the component bounds inside the rounded clip;
            // without an image a faint rounded fill marks the slot.
            Shape s = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), px(radius) * 2, px(radius) * 2);
            if (img == null) {
                g.setColor(new Color(255, 255, 255, 14));
                g.fill(s);
            } else {
                g.setClip(s);
                g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            }
            g.dispose();
        }
    }

    // ---- modal dialogs -----------------------------------------------------

    /** Modal dialog framing {@code body}: rounded surface, title bar with a
     *  close ×, optional OK/Cancel row. Returns true when OK was pressed
     *  (and {@code onOk} allowed it). */
    public static boolean modal(Component parent, String title, JComponent body,
                                String okText, boolean danger, java.util.function.BooleanSupplier onOk) {
        // Owner is Ui.owner() without a parent, the parent itself when it is a Window, otherwise
        // the window containing the parent.
        Window w = parent == null ? Ui.owner() : parent instanceof Window pw
                ? pw : SwingUtilities.getWindowAncestor(parent);
        // APPLICATION_MODAL makes setVisible block until the dialog is disposed, which is what
        // lets this method return the OK state.
        JDialog d = new JDialog(w, title, Dialog.ModalityType.APPLICATION_MODAL);
        d.setUndecorated(true);
        d.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // An undecorated dialog with a fully transparent background lets the rounded card's
        // corners show through.
        d.setBackground(new Color(0, 0, 0, 0));

        Box card = new Box(new Color(0x141433), 16).border(CB_LINE2);
        card.setLayout(new BorderLayout());

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, CB_LINE),
                new EmptyBorder(px(14), px(18), px(12), px(12))));
        head.add(text(title, Font.BOLD, 16f, Color.WHITE), BorderLayout.CENTER);
        // A one-element array lets the OK lambda record the result, since lambdas cannot assign to
        // a local variable.
        boolean[] ok = {false};
        // The × and Cancel buttons and Escape all just dispose, leaving ok false.
        head.add(button("×", Style.PLAIN, d::dispose), BorderLayout.EAST);
        card.add(head, BorderLayout.NORTH);

        JPanel mid = new JPanel(new BorderLayout());
        mid.setOpaque(false);
        mid.setBorder(new EmptyBorder(px(16), px(18), px(16), px(18)));
        mid.add(body);
        card.add(mid, BorderLayout.CENTER);

        if (okText != null) {
            JPanel foot = new JPanel(new FlowLayout(FlowLayout.RIGHT, px(8), 0));
            foot.setOpaque(false);
            foot.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, CB_LINE),
                    new EmptyBorder(px(12), px(12), px(12), px(12))));
            foot.add(button("Cancel", Style.PLAIN, d::dispose));
            JButton okb = button(okText, danger ? Style.DANGER : Style.PRIMARY, () -> {
                // When onOk returns false the dialog stays open, so it can check input and keep
                // the user on the form.
                if (onOk == null || onOk.getAsBoolean()) {
                    ok[0] = true;
                    d.dispose();
                }
            });
            foot.add(okb);
            // The OK button becomes the default button, so Enter in a field triggers it.
            d.getRootPane().setDefaultButton(okb);
            card.add(foot, BorderLayout.SOUTH);
        }
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has focus.
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        d.setContentPane(card);
        d.pack();
        Dimension s = d.getSize();
        // After pack the width is raised to at least 420 design px; the packed height is kept.
        d.setSize(Math.max(s.width, px(420)), s.height);
        d.setLocationRelativeTo(w);
        // Deferred because setVisible blocks; the queued focus request runs while the modal dialog
        // is open and focuses its first editable text field.
        SwingUtilities.invokeLater(() -> {
            JTextField f = firstField(body);
            if (f != null) f.requestFocusInWindow();
        });
        d.setVisible(true);
        // Read only after the dialog closes, so it reflects how the dialog was dismissed.
        return ok[0];
    }

    /**
     * Depth-first search in component order; a JTextField that is not editable is skipped but its
     * children are still searched.
     */
    private static JTextField firstField(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField tf && tf.isEditable()) return tf;
            if (k instanceof Container cc) {
                JTextField f = firstField(cc);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** "Are you sure?" style confirmation. */
    public static boolean confirm(Component parent, String title, String text,
                                  String okText, boolean danger) {
        // No OK check is passed, so pressing OK always closes the dialog and returns true.
        return modal(parent, title, wrap(text, Font.PLAIN, 14f, TEXT2, 0), okText, danger, null);
    }

    /** Single-line input prompt; null = cancelled. */
    public static String prompt(Component parent, String title, String label,
                                String value, String okText) {
        JPanel p = col();
        Text l = wrap(label, Font.PLAIN, 12.5f, DIM, 0);
        p.add(full(l));
        p.add(vgap(6));
        Field f = field("");
        f.setText(value == null ? "" : value);
        p.add(full(f));
        // Returns the field text as typed, possibly empty, when OK is pressed, and null on any
        // other close.
        return modal(parent, title, p, okText, false, null) ? f.getText() : null;
    }

    /** A small caption above a field. */
    public static JPanel labelled(String label, JComponent field) {
        // Stacks caption, field and a trailing 10 px gap, so labelled fields can be added one
        // after another in a column.
        JPanel p = col();
        Text l = text(label, Font.PLAIN, 12f, DIM);
        p.add(full(l));
        p.add(vgap(5));
        p.add(full(field));
        p.add(vgap(10));
        return p;
    }

    // ---- date / format helpers ---------------------------------------------

    /** Short contextual stamp: time today, weekday this week, else month and day. */
    public static String shortDate(String s) {
        // Unparseable input is returned unchanged and null becomes an empty string, so the caller
        // always gets something to show.
        LocalDateTime t = parse(s);
        if (t == null) return s == null ? "" : s;
        LocalDateTime now = LocalDateTime.now();
        if (t.toLocalDate().equals(now.toLocalDate()))
            return t.format(DateTimeFormatter.ofPattern("h:mm a"));
        // The week check counts whole 24-hour periods back from now; older timestamps fall through
        // to month and day.
        if (Duration.between(t, now).toDays() < 7)
            return t.format(DateTimeFormatter.ofPattern("EEE"));
        return t.format(DateTimeFormatter.ofPattern("MMM d"));
    }

    /** Just the clock part ("3:05 PM"). */
    public static String time(String s) {
        LocalDateTime t = parse(s);
        return t == null ? "" : t.format(DateTimeFormatter.ofPattern("h:mm a"));
    }

    /** Coarse human "time ago". */
    public static String ago(String s) {
        LocalDateTime t = parse(s);
        if (t == null) return "";
        // Negative ages are clamped to zero and show as "just now"; 7200 seconds becomes "2h ago".
        long sec = Math.max(0, Duration.between(t, LocalDateTime.now()).getSeconds());
        if (sec < 60) return "just now";
        if (sec < 3600) return sec / 60 + "m ago";
        if (sec < 86400) return sec / 3600 + "h ago";
        return sec / 86400 + "d ago";
    }

    /** Parse a SQL timestamp ("yyyy-MM-dd HH:mm:ss[.f]") or a date. */
    public static LocalDateTime parse(String s) {
        // Strings shorter than ten characters cannot hold a full date and return null at once.
        if (s == null || s.length() < 10) return null;
        try {
            // The space becomes T and a trailing fraction of seconds and a trailing Z are removed,
            // so a space-separated timestamp with a fraction parses as a local date-time.
            return LocalDateTime.parse(s.replace(' ', 'T').replaceAll("\\.\\d+$", "")
                    .replaceAll("Z$", ""));
        } catch (Exception e) {
            try {
                // If the full parse fails, the first ten characters are tried as a plain date at
                // midnight; if that also fails the result is null.
                return java.time.LocalDate.parse(s.substring(0, 10)).atStartOfDay();
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /** Binary byte count, coarse ("87.1 MB"). */
    public static String size(long b) {
        // Powers of 1024 with one decimal: 1536 gives "1.5 KB", and everything from 1 MiB up is
        // shown in MB.
        return b < 1024 ? b + " B"
                : b < 1048576 ? String.format("%.1f KB", b / 1024.0)
                : String.format("%.1f MB", b / 1048576.0);
    }

    /** Native file picker. */
    public static File[] pickFiles(Component parent, boolean multiple) {
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(multiple);
        // A cancelled or closed chooser returns an empty array rather than null.
        if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return new File[0];
        return multiple ? fc.getSelectedFiles() : new File[]{fc.getSelectedFile()};
    }

    // ---- input: debounce ---------------------------------------------------

    /** Coalesces rapid triggers into one run after {@code ms} quiet. */
    public static Runnable debounce(int ms, Runnable r) {
        // The Swing timer runs r once on the event dispatch thread after ms without another
        // trigger.
        javax.swing.Timer t = new javax.swing.Timer(ms, e -> r.run());
        t.setRepeats(false);
        // Each call to the returned Runnable restarts the countdown, so a burst of calls yields a
        // single run ms after the last one.
        return t::restart;
    }

    // ---- multi-monitor -----------------------------------------------------

    /** The bounds of the monitor a component is currently on. */
    static Rectangle screenOf(Component c) {
        java.awt.GraphicsConfiguration gc = c.getGraphicsConfiguration();
        // Without a graphics configuration, for example before the component is on screen, the
        // default toolkit's screen size at origin 0,0 is returned.
        return gc != null ? gc.getBounds()
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }
}
