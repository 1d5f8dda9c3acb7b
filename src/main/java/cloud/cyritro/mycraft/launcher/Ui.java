package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The launcher pages' toolkit: theme and scale, the palette, async calls with
 * feedback on the Swing thread, JSON accessors and component factories. The
 * widgets reuse {@link Kit}'s; Kit gets its fonts and scale from here.
 */
public final class Ui {
    private Ui() {}

    // ---- theme and scale -------------------------------------------------

    /** UI scale in percent; LauncherMain sets it from the config before {@link #install()}. */
    public static int uiScalePercent = 100;

    public static final Color BG = new Color(0x0B0B1E);
    public static final Color PANEL = new Color(0x15152E);
    /** Selected or unread rows. */
    public static final Color PANEL2 = new Color(0x24244A);
    public static final Color TEXT = new Color(0xEEF0FF);
    /** Opaque, so it also holds in {@code <html>} labels. */
    public static final Color DIM = new Color(0x9AA0D0);
    public static final Color LINE = new Color(0x2D2D66);
    public static final Color ACCENT = new Color(0x6366F1);
    public static final Color GOOD = Kit.GOOD;
    public static final Color WARN = new Color(0xFBBF24);
    public static final Color BAD = Kit.BAD;

    /** Segoe UI where installed (as in HtmlView's CSS), else the logical sans-serif. */
    private static final Font BASE = new Font(Arrays.asList(GraphicsEnvironment
            .getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains("Segoe UI")
            ? "Segoe UI" : Font.SANS_SERIF, Font.PLAIN, 12);

    private static volatile Window owner;

    public static float scale() { return uiScalePercent / 100f; }

    /** Scales a design pixel. */
    public static int px(int v) { return Math.round(v * scale()); }

    /** The app font at a design size, scaled. */
    public static Font font(int style, float size) { return BASE.deriveFont(style, size * scale()); }

    /** The window dialogs and toasts belong to; null when it is not showing. */
    public static Window owner() {
        Window w = owner;
        return w != null && w.isShowing() ? w : null;
    }

    public static void setOwner(Window w) { owner = w; }

    /** Dark Metal theme, so the plain Swing widgets the pages use match the palette. */
    public static void install() {
        FontUIResource plain = new FontUIResource(font(Font.PLAIN, 13f));
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme() {
            @Override public String getName() { return "CloudOS"; }
            @Override protected ColorUIResource getPrimary1() { return new ColorUIResource(0x4F46E5); }
            @Override protected ColorUIResource getPrimary2() { return new ColorUIResource(ACCENT); }
            // Text selection and tooltips.
            @Override protected ColorUIResource getPrimary3() { return new ColorUIResource(0x3730A3); }
            // Borders, disabled text, and the control fill of buttons, combos and panels.
            @Override protected ColorUIResource getSecondary1() { return new ColorUIResource(0x3A3A6E); }
            @Override protected ColorUIResource getSecondary2() { return new ColorUIResource(0x5A5A86); }
            @Override protected ColorUIResource getSecondary3() { return new ColorUIResource(0x1C1C3A); }
            // Metal draws text in "black" on "white" fields: swapped for the dark look.
            @Override protected ColorUIResource getBlack() { return new ColorUIResource(TEXT); }
            @Override protected ColorUIResource getWhite() { return new ColorUIResource(0x10102A); }
            @Override public FontUIResource getControlTextFont() { return plain; }
            @Override public FontUIResource getSystemTextFont() { return plain; }
            @Override public FontUIResource getUserTextFont() { return plain; }
            @Override public FontUIResource getMenuTextFont() { return plain; }
            @Override public FontUIResource getWindowTitleFont() { return new FontUIResource(font(Font.BOLD, 13f)); }
            @Override public FontUIResource getSubTextFont() { return new FontUIResource(font(Font.PLAIN, 11f)); }
        });
        try {
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        } catch (Exception e) {
            System.err.println("[ui] theme: " + e);
        }
        Color bg = new ColorUIResource(BG), select = new ColorUIResource(0x3730A3);
        Object[] defaults = {
            "Panel.background", bg, "OptionPane.background", bg, "Viewport.background", bg,
            "ScrollPane.background", bg, "SplitPane.background", bg,
            "Button.select", select, "ToggleButton.select", select,
        };
        for (int i = 0; i < defaults.length; i += 2) UIManager.put(defaults[i], defaults[i + 1]);
    }

    // ---- async and feedback ----------------------------------------------

    /** Runs {@code ok} with the result (null included) or {@code err} with a readable
     *  message ({@link Cloud#error}), on the Swing thread. */
    public static <T> void async(CompletableFuture<T> f, Consumer<? super T> ok, Consumer<String> err) {
        f.whenComplete((v, e) -> SwingUtilities.invokeLater(() -> {
            if (e != null) err.accept(Cloud.error(e));
            else ok.accept(v);
        }));
    }

    /** As above; a failure becomes a toast. */
    public static <T> void async(CompletableFuture<T> f, Consumer<? super T> ok) {
        async(f, ok, Ui::toast);
    }

    private static JWindow toast;
    private static Timer toastTimer;

    public static void toast(String msg) { toast(msg, false); }

    /**
     * A transient message near the bottom of the owner window, or at the bottom
     * right of the screen without one; a new toast replaces the one showing.
     * Callable from any thread.
     */
    public static void toast(String msg, boolean good) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("[toast] " + msg);
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> toast(msg, good));
            return;
        }
        if (toast != null) toast.dispose();
        if (toastTimer != null) toastTimer.stop();
        Window o = owner();
        JWindow w = new JWindow(o);
        w.setFocusableWindowState(false);
        w.setAlwaysOnTop(true);
        Kit.Box box = new Kit.Box(PANEL2, 12).border(good ? GOOD : LINE).pad(10, 14, 10, 14);
        Kit.Text t = Kit.wrap(msg, Font.PLAIN, 13f, TEXT, 4);
        t.wrapAt = px(380);
        box.add(t);
        // Rounded corners need a translucent window; without one the corners take the card's fill.
        boolean clear = w.getGraphicsConfiguration().getDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        w.setBackground(clear ? new Color(0, 0, 0, 0) : PANEL2);
        w.setContentPane(box);
        w.pack();
        Rectangle r = o != null ? o.getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int x = o != null ? r.x + (r.width - w.getWidth()) / 2 : r.x + r.width - w.getWidth() - px(24);
        w.setLocation(x, r.y + r.height - w.getHeight() - px(o != null ? 48 : 24));
        w.setVisible(true);
        toast = w;
        toastTimer = new Timer(4000, e -> w.dispose());
        toastTimer.setRepeats(false);
        toastTimer.start();
    }

    public static boolean confirm(String title, String message) {
        return Kit.confirm(null, title, message, "OK", false);
    }

    /** Null when cancelled. */
    public static String prompt(String title, String label, String initial) {
        return Kit.prompt(null, title, label, initial, "OK");
    }

    /** Focuses {@code c} once its window has come up and taken focus (after a
     *  JOptionPane has focused its own button). */
    public static void focusOnShow(JComponent c) {
        c.addHierarchyListener(new HierarchyListener() {
            @Override public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !c.isShowing()) return;
                c.removeHierarchyListener(this);
                Window w = SwingUtilities.getWindowAncestor(c);
                w.addWindowFocusListener(new WindowAdapter() {
                    @Override public void windowGainedFocus(WindowEvent we) {
                        w.removeWindowFocusListener(this);
                        SwingUtilities.invokeLater(c::requestFocusInWindow);
                    }
                });
            }
        });
    }

    // ---- JSON -------------------------------------------------------------

    /** String value, numbers as text; "" when missing or null. */
    public static String s(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /** {@code def} when the value is missing or empty. */
    public static String s(JsonObject o, String k, String def) {
        String v = s(o, k);
        return v.isEmpty() ? def : v;
    }

    public static long n(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
        catch (Exception e) { return 0L; }
    }

    public static double d(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0.0; }
        catch (Exception e) { return 0.0; }
    }

    public static boolean b(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
        catch (Exception e) { return false; }
    }

    /** The array, or an empty one. */
    public static JsonArray a(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    /** The object, or an empty one. */
    public static JsonObject o(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public static String fmt(long v) { return String.format(Locale.US, "%,d", v); }

    /** HTML escape for {@code <html>} labels and HtmlView. */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- components -------------------------------------------------------

    private static JLabel label(String s, int style, float size, Color c) {
        JLabel l = new JLabel(s);
        l.setFont(font(style, size));
        l.setForeground(c);
        return l;
    }

    public static JLabel title(String s) { return label(s, Font.BOLD, 22f, TEXT); }
    public static JLabel h2(String s) { return label(s, Font.BOLD, 16f, TEXT); }
    public static JLabel dim(String s) { return label(s, Font.PLAIN, 12.5f, DIM); }
    public static JLabel text(String s) { return label(s, Font.PLAIN, 13.5f, TEXT); }

    /** Small pill in a status colour. */
    public static JLabel badge(String s, Color c) {
        JLabel l = new JLabel(s) {
            @Override protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                // The pill keeps its own height when a BorderLayout side makes the label taller.
                int h = getPreferredSize().height;
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 48));
                g.fillRoundRect(0, (getHeight() - h) / 2, getWidth(), h, h, h);
                g.dispose();
                super.paintComponent(g0);
            }
        };
        l.setFont(font(Font.BOLD, 11.5f));
        l.setForeground(c);
        l.setBorder(new EmptyBorder(px(3), px(9), px(3), px(9)));
        return l;
    }

    /** Centred dim message for an empty list or pane. */
    public static JLabel empty(String s) {
        JLabel l = label(s, Font.PLAIN, 14f, DIM);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        l.setBorder(new EmptyBorder(px(40), px(10), px(40), px(10)));
        l.setMaximumSize(new Dimension(Integer.MAX_VALUE, l.getPreferredSize().height));
        return l;
    }

    private static final String LOADING = "ui.loading";

    /** Spinner and text; {@link #clearLoading} finds it by its marker. */
    public static JPanel loading(String s) {
        JPanel p = Kit.row(8, new Spinner(18), dim(s));
        p.setBorder(new EmptyBorder(px(12), px(12), px(12), px(12)));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.putClientProperty(LOADING, Boolean.TRUE);
        return p;
    }

    public static void loadingInto(JPanel p, String s) {
        p.removeAll();
        p.add(loading(s));
        p.revalidate();
        p.repaint();
    }

    /** Removes the loading indicator only; other content stays. */
    public static void clearLoading(JPanel p) {
        boolean gone = false;
        for (Component c : p.getComponents()) {
            if (c instanceof JComponent j && j.getClientProperty(LOADING) != null) {
                p.remove(c);
                gone = true;
            }
        }
        if (gone) {
            p.revalidate();
            p.repaint();
        }
    }

    public static JButton button(String s, Runnable r) { return Kit.button(s, Kit.Style.GHOST, r); }

    /** Accent button; {@code r} may be null when the caller adds its own listener. */
    public static JButton primary(String s, Runnable r) { return Kit.button(s, Kit.Style.PRIMARY, r); }

    public static JPanel row(Component... cs) {
        JPanel p = Kit.row(8, cs);
        // Kit.row spaces the components given here; ones added later get the same gap.
        p.addContainerListener(new ContainerAdapter() {
            @Override public void componentAdded(ContainerEvent e) {
                int i = p.getComponentCount() - 1;
                if (i > 0 && !(e.getChild() instanceof Box.Filler)) p.add(Box.createHorizontalStrut(px(8)), i);
            }
        });
        return p;
    }

    /** Wrapping row. */
    public static JPanel flow(Component... cs) { return Kit.flow(8, cs); }

    /** Transparent vertical box. */
    public static JPanel column() { return Kit.col(); }

    /** Vertical spacer. */
    public static Component gap(int h) { return Kit.vgap(h); }

    /** Transparent vertical scroller whose content follows the viewport width. */
    public static JScrollPane scroll(JComponent c) { return Kit.scroll(c, null); }

    public static JScrollPane vscroll(JComponent c) { return scroll(c); }

    /** Hand cursor; a left click runs {@code r}. */
    public static void clickable(JComponent c, Runnable r) {
        c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        c.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) r.run();
            }
        });
    }

    /** Rounded, padded card ({@link Kit.Box}); callers set the layout. */
    public static class Card extends Kit.Box {
        public Card() { this(PANEL); }

        public Card(Color fill) {
            super(fill, 12);
            border(LINE);
            pad(14, 16, 14, 16);
        }
    }

    /** Page header: the title WEST, the actions EAST. */
    public static class HeaderLayout extends BorderLayout {
    }

    /** Animated busy ring; its timer runs only while the ring is displayable. */
    public static class Spinner extends JComponent {
        private int angle;
        private final Timer tick = new Timer(30, e -> {
            angle = (angle + 12) % 360;
            repaint();
        });

        public Spinner(int size) {
            Dimension d = new Dimension(px(size), px(size));
            setPreferredSize(d);
            setMinimumSize(d);
            setMaximumSize(d);
            setOpaque(false);
        }

        @Override public void addNotify() {
            super.addNotify();
            tick.start();
        }

        @Override public void removeNotify() {
            tick.stop();
            super.removeNotify();
        }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Kit.aa(g);
            float s = Math.min(getWidth(), getHeight()), w = Math.max(2f, s / 9f);
            g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(LINE);
            g.draw(new Ellipse2D.Float(w / 2, w / 2, s - w, s - w));
            g.setColor(ACCENT);
            g.draw(new Arc2D.Float(w / 2, w / 2, s - w, s - w, -angle, 100, Arc2D.OPEN));
            g.dispose();
        }
    }
}
