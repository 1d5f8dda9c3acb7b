package cloud.cyritro.mycraft.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/** One torn-off tab: a small pinnable, fade-able mini-window showing one of
 *  the cloud's own pages (the picture-in-picture idea, but for CloudLife). */
final class PopOut extends JDialog {
    // Settings we cycle through by clicking the fade button.
    private static final int[] OPACITY = {100, 85, 70, 55, 40};

    final String id;
    final LauncherFrame.Page page;   // the hosted page (same one the tab showed)
    final boolean copy;             // it's an independent instance - we dispose it
    private final LauncherFrame frame;
    private final Config.AppPrefs prefs;
    private final JButton pin = small("", null);        // click = toggle always-on-top
    private final JButton fade = small("", null);       // click = dial the transparency
    /**
     * Set by release() so that events fired during teardown do not overwrite the saved bounds.
     */
    private boolean closing;

    PopOut(LauncherFrame frame, String id, String title, LauncherFrame.Page page,
           boolean copy, int cascade) {
        super(frame, title, false);
        this.frame = frame;
        this.id = id;
        this.page = page;
        this.copy = copy;
        // Prefs are keyed per id, so each torn-off page restores its own spot, size, pin and fade.
        this.prefs = frame.cloud.config().app("pop:" + id);

        // Undecorated, so the bar built below is the only title bar and the drag handle.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // Closing goes through the windowClosing listener below, which hands the page back via
        // frame.unpop, instead of letting the dialog hide itself.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setAutoRequestFocus(true);
        setFocusableWindowState(true);
        // Tool-style floating window.
        setType(Window.Type.UTILITY);
        List<Image> icons = frame.getIconImages();
        if (icons != null) {
            setIconImages(icons);
        }

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Ui.BG);
        root.setBorder(BorderFactory.createLineBorder(new Color(0x4F46E5), 1));

        // Title bar = drag handle + controls.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(new Color(0x14143A));
        bar.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 4));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setForeground(Ui.TEXT);
        titleLabel.setFont(Ui.font(Font.BOLD, 12.5f));
        bar.add(titleLabel, BorderLayout.WEST);
        pin.addActionListener(e -> setPinned(!prefs.onTop));
        fade.addActionListener(e -> {
            // The saved level is looked up in OPACITY and the next entry is used: 70 gives 55, and
            // 40 wraps to 100. A saved value not in the list, such as 30 or 25, leaves i at 5, so
            // (5 + 1) % 5 = 1 gives 85.
            int i = 0;   // cycle to the next level down, wrapping around
            while (i < OPACITY.length && OPACITY[i] != prefs.opacity) {
                i++;
            }
            setFade(OPACITY[(i + 1) % OPACITY.length]);
        });
        JButton back = small("↩ Tab", () -> frame.unpop(id, true));
        back.setToolTipText("Put it back in its tab");
        JButton close = small("✕", () -> frame.unpop(id, false));
        close.setToolTipText("Close (it goes back to its tab)");
        bar.add(Ui.row(pin, fade, back, close), BorderLayout.EAST);

        // Drag by the bar; remember where it was let go.
        MouseAdapter drag = new MouseAdapter() {
            // The press point inside the window. Subtracting it from the screen
            // position makes that point follow the cursor.
            Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), PopOut.this);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) {
                    return;
                }
                Point p = e.getLocationOnScreen();
                setLocation(p.x - start.x, p.y - start.y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only the final position is saved, not every drag step. Plain moves have no
                // listener, so this is where a new location gets stored.
                remember();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    frame.unpop(id, true);   // double-click the bar puts it home
                }
            }
        };
        bar.addMouseListener(drag);
        bar.addMouseMotionListener(drag);
        titleLabel.addMouseListener(drag);
        titleLabel.addMouseMotionListener(drag);
        root.add(bar, BorderLayout.NORTH);

        // The same component the tab showed. release() takes it back out before dispose so it can
        // be docked again.
        root.add(page.view(), BorderLayout.CENTER);
        root.add(grip(), BorderLayout.SOUTH);
        setContentPane(root);

        // Where / how big it was - or tucked in the bottom-right corner as a
        // sensible first pop, so several PIPs fan out instead of stacking.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Sizes of 200 x 160 or less count as never saved. For example, a 1920 x 1040 work area
        // gives w = min(460, 640) = 460 and h = min(640, 693) = 640.
        int w = prefs.w > 200 ? prefs.w : Math.min(460, screen.width / 3);
        int h = prefs.h > 160 ? prefs.h : Math.min(640, screen.height * 2 / 3);
        // Integer.MIN_VALUE marks an unsaved position. Unsaved windows sit 24 px from the corner,
        // and each cascade step moves them 36 px up and left: on a 1920-wide area, x = 1436 - 36 *
        // cascade.
        int x = prefs.x != Integer.MIN_VALUE ? prefs.x : (screen.x + screen.width - w - 24 - cascade * 36);
        int y = prefs.y != Integer.MIN_VALUE ? prefs.y : (screen.y + screen.height - h - 24 - cascade * 36);
        Rectangle bounds = new Rectangle(x, y, w, h);
        if (!screen.intersects(bounds)) {   // saved off-screen (monitor gone) - re-home it
            // Re-homing ignores cascade, so several rescued windows land on the same spot.
            bounds.setLocation(screen.x + screen.width - w - 24, screen.y + screen.height - h - 24);
        }
        setBounds(bounds);
        // Matches the 240 / 160 floors the resize grips clamp to.
        setMinimumSize(new Dimension(240, 160));

        // Both setters also save the config. They run before the window is shown, so remember()
        // stays inert and the bounds are not rewritten here.
        setPinned(prefs.onTop);
        setFade(prefs.opacity);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                frame.unpop(id, false);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                remember();
            }
        });
    }

    /**
     * Not focusable, so clicking a bar button does not pull keyboard focus out of the hosted page.
     */
    private static JButton small(String text, Runnable r) {
        JButton b = Ui.button(text, r);
        b.setFont(Ui.font(Font.PLAIN, 12f));
        b.setMargin(new Insets(1, 7, 1, 7));
        b.setFocusable(false);
        return b;
    }

    /** Bottom resize strip: the corner resizes both ways, the rest of the strip
     *  resizes the height only. */
    private JComponent grip() {
        JPanel g = new JPanel(new BorderLayout());
        g.setBackground(new Color(0x14143A));
        g.setPreferredSize(new Dimension(10, 8));
        // Bottom-right corner = free 2-direction resize.
        JLabel corner = new JLabel("◢");
        corner.setForeground(Ui.DIM);
        corner.setFont(Ui.font(Font.PLAIN, 10f));
        corner.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        g.add(corner, BorderLayout.EAST);

        MouseAdapter rs = new MouseAdapter() {
            // Screen point and window size captured at press. Each drag step is measured from them
            // rather than from the last step, so the size does not drift.
            Point start;
            Dimension size;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen();
                size = getSize();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) {
                    return;
                }
                Point p = e.getLocationOnScreen();
                setSize(Math.max(240, size.width + (p.x - start.x)),
                        Math.max(160, size.height + (p.y - start.y)));
                // Re-lays out the content right away so the page tracks the new size while
                // dragging.
                validate();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                remember();
            }
        };
        corner.addMouseListener(rs);
        corner.addMouseMotionListener(rs);

        // The rest of the bottom strip drags up/down only.
        g.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        MouseAdapter rsV = new MouseAdapter() {
            // A separate adapter for the strip: it changes the height only, with the same 160
            // floor.
            Point start;
            Dimension size;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen();
                size = getSize();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null) {
                    return;
                }
                // Height only - keep the current width.
                setSize(size.width, Math.max(160, size.height + (e.getLocationOnScreen().y - start.y)));
                validate();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                remember();
            }
        };
        g.addMouseListener(rsV);
        g.addMouseMotionListener(rsV);
        return g;
    }

    void setPinned(boolean on) {
        prefs.onTop = on;
        setAlwaysOnTop(on);
        pin.setText(on ? "📌" : "📍");
        pin.setToolTipText(on ? "Stays on top of everything (click to let other windows cover it)"
                : "Click to keep it on top");
        // Every toggle is written to disk immediately.
        frame.cloud.config().save();
    }

    /** Dial the whole window's transparency (25-100). Uses real window
     *  translucency where the desktop supports it. */
    void setFade(int pct) {
        // The clamp is 25-100, wider than the 40-100 range the fade button cycles through, so a
        // hand-set 25 or 30 is kept.
        prefs.opacity = Math.max(25, Math.min(100, pct));
        // setOpacity can throw when the window or platform cannot be made translucent. Any failure
        // leaves the window opaque and only the label changes.
        try {
            if (getGraphicsConfiguration().getDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
                setOpacity(prefs.opacity / 100f);
            }
        } catch (Throwable ignored) {
            // unsupported platform - the title-bar label still shows the wish
        }
        fade.setText(prefs.opacity + "%");
        fade.setToolTipText("See-through: click to change");
        frame.cloud.config().save();
    }

    private void remember() {
        // Skipped while tearing down or before the window is on screen, so resize events during
        // construction or disposal never replace saved bounds.
        if (closing || !isShowing()) {
            return;
        }
        Rectangle bounds = getBounds();
        prefs.x = bounds.x;
        prefs.y = bounds.y;
        prefs.w = bounds.width;
        prefs.h = bounds.height;
        frame.cloud.config().save();
    }

    /** Tear the page out of this window so the frame can dock it back as a tab. */
    Component release() {
        // The order matters. Bounds are saved while still showing, and closing is set before
        // hide/dispose fire their events.
        remember();
        closing = true;
        Component content = page.view();
        // Detached before dispose so the component outlives this window and can be re-added to its
        // tab.
        getContentPane().remove(content);
        setVisible(false);
        if (copy) {
            page.disposePage();   // a fresh instance was made for us - let it die
        }
        dispose();
        return content;
    }

    void showNow() {
        setVisible(true);
        // Deferred so the page is told it is shown, and raised, only after the window has actually
        // been realized.
        SwingUtilities.invokeLater(() -> {
            page.shown();
            toFront();
        });
    }
}
