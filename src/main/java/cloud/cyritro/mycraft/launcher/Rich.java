package cloud.cyritro.mycraft.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Emoji and rich text: finds emoji sequences in strings, draws them as images with the fonts
 * this machine has, and provides the wrapping text component the pages use, with clickable links.
 */
final class Rich {
    private Rich() {}

    // ---- factories ------------------------------------------------------

    /** Body text. */
    static Text text(String s) { return new Text(s, Ui.font(Font.PLAIN, 13.5f), Ui.TEXT); }

    static Text bold(String s) { return new Text(s, Ui.font(Font.BOLD, 13.5f), Ui.TEXT); }

    static Text dim(String s) { return new Text(s, Ui.font(Font.PLAIN, 12.5f), Ui.DIM); }

    // ---- emoji detection --------------------------------------------------

    /**
     * BMP code points with the Unicode Emoji property, as inclusive [from, to] pairs. Digits, '#'
     * and '*' are left out: they are emoji only as keycaps, which {@link #emojiAt} matches itself.
     */
    private static final int[] BMP_EMOJI = {
        0x00A9, 0x00A9, 0x00AE, 0x00AE, 0x203C, 0x203C, 0x2049, 0x2049, 0x2122, 0x2122,
        0x2139, 0x2139, 0x2194, 0x2199, 0x21A9, 0x21AA, 0x231A, 0x231B, 0x2328, 0x2328,
        0x23CF, 0x23CF, 0x23E9, 0x23F3, 0x23F8, 0x23FA, 0x24C2, 0x24C2, 0x25AA, 0x25AB,
        0x25B6, 0x25B6, 0x25C0, 0x25C0, 0x25FB, 0x25FE, 0x2600, 0x2604, 0x260E, 0x260E,
        0x2611, 0x2611, 0x2614, 0x2615, 0x2618, 0x2618, 0x261D, 0x261D, 0x2620, 0x2620,
        0x2622, 0x2623, 0x2626, 0x2626, 0x262A, 0x262A, 0x262E, 0x262F, 0x2638, 0x263A,
        0x2640, 0x2640, 0x2642, 0x2642, 0x2648, 0x2653, 0x265F, 0x2660, 0x2663, 0x2663,
        0x2665, 0x2666, 0x2668, 0x2668, 0x267B, 0x267B, 0x267E, 0x267F, 0x2692, 0x2697,
        0x2699, 0x2699, 0x269B, 0x269C, 0x26A0, 0x26A1, 0x26A7, 0x26A7, 0x26AA, 0x26AB,
        0x26B0, 0x26B1, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26C8, 0x26C8, 0x26CE, 0x26CF,
        0x26D1, 0x26D1, 0x26D3, 0x26D4, 0x26E9, 0x26EA, 0x26F0, 0x26F5, 0x26F7, 0x26FA,
        0x26FD, 0x26FD, 0x2702, 0x2702, 0x2705, 0x2705, 0x2708, 0x270D, 0x270F, 0x270F,
        0x2712, 0x2712, 0x2714, 0x2714, 0x2716, 0x2716, 0x271D, 0x271D, 0x2721, 0x2721,
        0x2728, 0x2728, 0x2733, 0x2734, 0x2744, 0x2744, 0x2747, 0x2747, 0x274C, 0x274C,
        0x274E, 0x274E, 0x2753, 0x2755, 0x2757, 0x2757, 0x2763, 0x2764, 0x2795, 0x2797,
        0x27A1, 0x27A1, 0x27B0, 0x27B0, 0x27BF, 0x27BF, 0x2934, 0x2935, 0x2B05, 0x2B07,
        0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55, 0x3030, 0x3030, 0x303D, 0x303D,
        0x3297, 0x3297, 0x3299, 0x3299,
    };

    /**
     * The BMP emoji drawn as emoji without a following U+FE0F (Emoji_Presentation); the others
     * in {@link #BMP_EMOJI} stay text unless U+FE0F or a skin tone follows.
     */
    private static final int[] BMP_PRESENTATION = {
        0x231A, 0x231B, 0x23E9, 0x23EC, 0x23F0, 0x23F0, 0x23F3, 0x23F3, 0x25FD, 0x25FE,
        0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F, 0x2693, 0x2693, 0x26A1, 0x26A1,
        0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26CE, 0x26D4, 0x26D4,
        0x26EA, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26F5, 0x26FA, 0x26FA, 0x26FD, 0x26FD,
        0x2705, 0x2705, 0x270A, 0x270B, 0x2728, 0x2728, 0x274C, 0x274C, 0x274E, 0x274E,
        0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797, 0x27B0, 0x27B0, 0x27BF, 0x27BF,
        0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55,
    };

    private static boolean in(int[] ranges, int cp) {
        for (int k = 0; k < ranges.length; k += 2) {
            if (cp < ranges[k]) return false;
            if (cp <= ranges[k + 1]) return true;
        }
        return false;
    }

    /**
     * True for a code point that can begin an emoji sequence. The supplementary emoji blocks
     * (U+1F000 to U+1FAFF, regional indicators included) count as a whole.
     */
    static boolean isEmojiStart(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp < 0x10000 && in(BMP_EMOJI, cp));
    }

    private static boolean isRegional(int cp) { return cp >= 0x1F1E6 && cp <= 0x1F1FF; }

    private static boolean isTone(int cp) { return cp >= 0x1F3FB && cp <= 0x1F3FF; }

    /** Tag characters, as in the subdivision flags (England, Scotland, Wales). */
    private static boolean isTag(int cp) { return cp >= 0xE0020 && cp <= 0xE007F; }

    /**
     * The emoji sequence starting at {@code index}: null if there is none, else
     * {@code {String sequence, Integer endIndex}}. A sequence is a keycap (digit, '#' or '*',
     * optional U+FE0F, U+20E3), a flag (two regional indicators), or emoji joined by U+200D,
     * each with an optional variation selector, skin tone and tag run. A text-style emoji
     * (such as U+2764) counts only when U+FE0F or a skin tone follows it.
     */
    static Object[] emojiAt(String s, int index) {
        if (s == null || index < 0 || index >= s.length()) return null;
        int n = s.length();
        int cp = s.codePointAt(index);
        int j = index + Character.charCount(cp);
        if (cp < 0x80) {
            if ("0123456789#*".indexOf(cp) < 0) return null;
            if (j < n && s.charAt(j) == '\uFE0F') j++;
            return j < n && s.charAt(j) == '\u20E3' ? new Object[] {s.substring(index, j + 1), j + 1} : null;
        }
        if (isRegional(cp)) {
            if (j < n && isRegional(s.codePointAt(j))) j += 2;
            return new Object[] {s.substring(index, j), j};
        }
        if (!isEmojiStart(cp)) return null;
        // U+FE0E asks for the text form.
        if (j < n && s.charAt(j) == '\uFE0E') return null;
        boolean emoji = cp > 0xFFFF || in(BMP_PRESENTATION, cp);
        while (true) {
            if (j < n && s.charAt(j) == '\uFE0F') { emoji = true; j++; }
            if (j < n && isTone(s.codePointAt(j))) { emoji = true; j += 2; }
            while (j < n && isTag(s.codePointAt(j))) j += 2;
            if (j + 1 < n && s.charAt(j) == '\u200D' && isEmojiStart(s.codePointAt(j + 1))) {
                j += 1 + Character.charCount(s.codePointAt(j + 1));
                continue;
            }
            break;
        }
        return emoji ? new Object[] {s.substring(index, j), j} : null;
    }

    // ---- emoji images ---------------------------------------------------

    /** Images are drawn at this size and scaled down by their users. */
    private static final int SIZE = 72;
    private static final Map<String, BufferedImage> IMAGES = new ConcurrentHashMap<>();
    private static List<Font> fonts;

    /**
     * The image of an emoji sequence. It is drawn at once from the installed fonts, so it is never
     * null and {@code onReady} is never needed. Where no font has the glyph, a plain framed
     * square stands in; flags and keycaps are drawn as their letters or key in a frame.
     */
    static BufferedImage emoji(String sequence, Runnable onReady) {
        return IMAGES.computeIfAbsent(sequence, Rich::draw);
    }

    /** Emoji fonts first, in order of preference, then the logical font with its fallbacks. */
    private static synchronized List<Font> fonts() {
        if (fonts == null) {
            List<String> have = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames());
            fonts = new ArrayList<>();
            for (String f : new String[] {"Noto Color Emoji", "Apple Color Emoji", "Segoe UI Emoji",
                    "Twemoji Mozilla", "Noto Emoji", "Symbola", "Segoe UI Symbol"})
                if (have.contains(f)) fonts.add(new Font(f, Font.PLAIN, SIZE));
            fonts.add(new Font(Font.DIALOG, Font.PLAIN, SIZE));
        }
        return fonts;
    }

    private static BufferedImage draw(String seq) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Kit.aa(g);
        int cp = seq.codePointAt(0);
        String label = null;
        if (isRegional(cp)) {
            // A flag shows its two-letter region code.
            StringBuilder b = new StringBuilder();
            seq.codePoints().filter(Rich::isRegional).forEach(c -> b.append((char) ('A' + c - 0x1F1E6)));
            label = b.toString();
        } else if (cp < 0x80) {
            label = String.valueOf((char) cp); // keycap
        }
        Font font = null;
        if (label == null) {
            for (Font f : fonts()) if (f.canDisplay(cp)) { font = f; break; }
        }
        if (font == null) {
            Shape frame = new RoundRectangle2D.Float(SIZE * 0.1f, SIZE * 0.1f, SIZE * 0.8f, SIZE * 0.8f, SIZE * 0.25f, SIZE * 0.25f);
            g.setColor(new Color(255, 255, 255, 40));
            g.fill(frame);
            g.setColor(new Color(255, 255, 255, 200));
            g.setStroke(new BasicStroke(SIZE / 24f));
            g.draw(frame);
            if (label != null) {
                g.setFont(new Font(Font.DIALOG, Font.BOLD, label.length() > 1 ? SIZE * 2 / 5 : SIZE / 2));
                centre(g, g.getFont(), label, SIZE * 0.6f);
            }
        } else {
            // Emoji fonts shape whole sequences; a plain font draws the first code point only.
            String s = font.getFamily().contains("Emoji") ? seq : new String(Character.toChars(cp));
            g.setColor(Color.WHITE);
            centre(g, font, s, SIZE * 0.9f);
        }
        g.dispose();
        return img;
    }

    /** Draws {@code s} scaled so its visible bounds fit a {@code box}-sized square, centred. */
    private static void centre(Graphics2D g, Font f, String s, float box) {
        FontRenderContext frc = g.getFontRenderContext();
        GlyphVector gv = f.layoutGlyphVector(frc, s.toCharArray(), 0, s.length(), Font.LAYOUT_LEFT_TO_RIGHT);
        Rectangle2D r = gv.getVisualBounds();
        if (r.isEmpty()) return;
        float k = (float) Math.min(box / r.getWidth(), box / r.getHeight());
        Graphics2D c = (Graphics2D) g.create();
        c.translate(SIZE / 2.0, SIZE / 2.0);
        c.scale(k, k);
        c.translate(-r.getCenterX(), -r.getCenterY());
        c.drawGlyphVector(gv, 0, 0);
        c.dispose();
    }

    // ---- Text -----------------------------------------------------------

    /**
     * Wrapping, read-only text. URLs become links (clickable once {@link #onLink} is set), and
     * emoji the font cannot draw are shown as images. Its height follows its width, as with any
     * {@link JTextPane}.
     */
    static class Text extends JTextPane {
        private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+");
        private static final Color LINK_COLOR = new Color(0x93C5FD);
        /** Character attribute holding a link's URL. */
        private static final Object LINK = "rich.link";

        private final String source;
        private final Font font;
        private final Color color;
        private int max;
        private boolean passive;
        private Consumer<String> onLink;

        Text(String text, Font font, Color color) {
            this.source = text == null ? "" : text;
            this.font = font;
            this.color = color;
            // Every run takes this text's own font, fractional size included.
            setStyledDocument(new DefaultStyledDocument(new StyleContext() {
                @Override public Font getFont(AttributeSet a) { return Text.this.font; }
            }));
            setFont(font);
            setForeground(color);
            setEditable(false);
            setOpaque(false);
            setBackground(new Color(0, 0, 0, 0));
            setBorder(BorderFactory.createEmptyBorder());
            setMargin(new Insets(0, 0, 0, 0));
            // Read-only, so no caret is drawn; selection still works.
            setCaretColor(new Color(0, 0, 0, 0));
            MouseAdapter m = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    String url = onLink == null ? null : linkAt(e.getPoint());
                    if (url != null) onLink.accept(url);
                }
                @Override public void mouseMoved(MouseEvent e) {
                    setCursor(Cursor.getPredefinedCursor(onLink != null && linkAt(e.getPoint()) != null
                            ? Cursor.HAND_CURSOR : Cursor.TEXT_CURSOR));
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
            fill();
        }

        /** Caps the text at {@code n} characters, ending it with an ellipsis. */
        Text max(int n) {
            max = n;
            fill();
            return this;
        }

        /**
         * No selection and no focus. The text also stops taking the mouse, so clicks, hover and
         * the cursor belong to the card underneath.
         */
        Text passive() {
            passive = true;
            setFocusable(false);
            setHighlighter(null);
            return this;
        }

        /** Clicking a link calls {@code handler} with its URL. */
        Text onLink(Consumer<String> handler) {
            onLink = handler;
            return this;
        }

        /**
         * The basic UI truncates the text's fractional width, and at that width the last word
         * wraps (a chat bubble sized to the text then relays out without end); one more pixel
         * keeps the text on one line at its own preferred width.
         */
        @Override public void updateUI() {
            setUI(new BasicTextPaneUI() {
                @Override public Dimension getPreferredSize(JComponent c) {
                    Dimension d = super.getPreferredSize(c);
                    d.width++;
                    return d;
                }
            });
        }

        @Override public boolean contains(int x, int y) {
            return !passive && super.contains(x, y);
        }

        /** Rebuilds the document: plain runs, link runs and emoji images. */
        private void fill() {
            String s = source;
            if (max > 0 && s.codePointCount(0, s.length()) > max) s = s.substring(0, s.offsetByCodePoints(0, max)) + "…";
            StyledDocument d = getStyledDocument();
            SimpleAttributeSet plain = new SimpleAttributeSet();
            StyleConstants.setForeground(plain, color);
            try {
                d.remove(0, d.getLength());
                Matcher m = URL.matcher(s);
                int at = 0;
                while (m.find()) {
                    // Punctuation closing a sentence is not part of the link.
                    String url = m.group().replaceFirst("[.,;:!?)]+$", "");
                    add(d, s.substring(at, m.start()), plain);
                    SimpleAttributeSet link = new SimpleAttributeSet(plain);
                    StyleConstants.setForeground(link, LINK_COLOR);
                    StyleConstants.setUnderline(link, true);
                    link.addAttribute(LINK, url);
                    d.insertString(d.getLength(), url, link);
                    at = m.start() + url.length();
                }
                add(d, s.substring(at), plain);
                // The caret follows the inserts to the end; left there, a scroll pane shows the end.
                setCaretPosition(0);
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Appends {@code s}, putting each emoji the font cannot draw in as an image. */
        private void add(StyledDocument d, String s, AttributeSet plain) throws BadLocationException {
            StringBuilder run = new StringBuilder();
            for (int i = 0; i < s.length(); ) {
                Object[] e = emojiAt(s, i);
                if (e == null) {
                    int cp = s.codePointAt(i);
                    run.appendCodePoint(cp);
                    i += Character.charCount(cp);
                    continue;
                }
                String seq = (String) e[0];
                int cp = seq.codePointAt(0);
                String rest = seq.substring(Character.charCount(cp));
                if ((rest.isEmpty() || rest.equals("\uFE0F")) && font.canDisplay(cp)) {
                    run.appendCodePoint(cp); // the font has it: stays text
                } else {
                    d.insertString(d.getLength(), run.toString(), plain);
                    run.setLength(0);
                    int px = getFontMetrics(font).getAscent();
                    BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = img.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g.drawImage(emoji(seq, null), 0, 0, px, px, null);
                    g.dispose();
                    SimpleAttributeSet icon = new SimpleAttributeSet(plain);
                    StyleConstants.setIcon(icon, new ImageIcon(img, seq));
                    // The whole sequence is the icon's content, so getText() still returns it.
                    d.insertString(d.getLength(), seq, icon);
                }
                i = (int) e[1];
            }
            d.insertString(d.getLength(), run.toString(), plain);
        }

        /** The URL of the link under {@code p}, or null. */
        private String linkAt(Point p) {
            int pos = viewToModel2D(p);
            StyledDocument d = getStyledDocument();
            // The nearest position lies on either side of the character under the point.
            for (int k : new int[] {pos, pos - 1}) {
                if (k < 0 || k >= d.getLength()) continue;
                Object url = d.getCharacterElement(k).getAttributes().getAttribute(LINK);
                if (url == null) continue;
                try {
                    Rectangle2D a = modelToView2D(k), b = modelToView2D(k + 1);
                    double right = b.getY() > a.getY() ? getWidth() : b.getX();
                    if (p.y >= a.getY() && p.y < a.getMaxY() && p.x >= a.getX() && p.x <= right) return (String) url;
                } catch (BadLocationException ignore) {
                    // k is inside the document, so this does not happen
                }
            }
            return null;
        }
    }

    // ---- layouts --------------------------------------------------------

    /** FlowLayout whose preferred size counts the rows its children wrap into. */
    static class WrapLayout extends FlowLayout {
        WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        @Override public Dimension preferredLayoutSize(Container target) {
            return size(target, true);
        }

        @Override public Dimension minimumLayoutSize(Container target) {
            return size(target, false);
        }

        /** Mirrors FlowLayout.layoutContainer's row breaking at the width the target has. */
        private Dimension size(Container target, boolean preferred) {
            synchronized (target.getTreeLock()) {
                // Before the first layout the width is 0; the nearest sized ancestor stands in, and
                // with none, everything goes on one row.
                int width = target.getWidth();
                for (Container q = target; width <= 0 && q.getParent() != null; ) {
                    q = q.getParent();
                    width = q.getWidth();
                }
                Insets in = target.getInsets();
                int hgap = getHgap(), vgap = getVgap();
                int maxW = width <= 0 ? Integer.MAX_VALUE : width - in.left - in.right - hgap * 2;
                int w = 0, h = 0, x = 0, rowH = 0;
                boolean first = true;
                for (Component c : target.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    if (x > 0 && x + d.width > maxW) {
                        w = Math.max(w, x);
                        h += (first ? 0 : vgap) + rowH;
                        first = false;
                        x = 0;
                        rowH = 0;
                    }
                    x += (x > 0 ? hgap : 0) + d.width;
                    rowH = Math.max(rowH, d.height);
                }
                w = Math.max(w, x);
                h += (first ? 0 : vgap) + rowH;
                return new Dimension(w + in.left + in.right + hgap * 2, h + in.top + in.bottom + vgap * 2);
            }
        }
    }

    /** Scroll view that takes the viewport's width (so its content wraps) and its own height. */
    static class Track extends JPanel implements Scrollable {
        Track(JComponent inner) {
            super(new java.awt.BorderLayout());
            setOpaque(false);
            add(inner);
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        @Override public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return Ui.px(24);
        }

        @Override public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
        }

        @Override public boolean getScrollableTracksViewportWidth() { return true; }

        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
