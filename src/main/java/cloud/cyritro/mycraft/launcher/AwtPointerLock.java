package cloud.cyritro.mycraft.launcher;

import cloud.cyritro.mycraft.input.PointerLock;

import java.awt.AWTException;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * Pointer lock for an AWT canvas: hides the cursor, polls the pointer position on a
 * background thread, and warps it back to the canvas centre with a {@link Robot},
 * accumulating the movement as look deltas. Released when the window loses focus,
 * is iconified, or the canvas stops showing.
 */
final class AwtPointerLock extends PointerLock {
    /** {@code -Dcloudos.debugLock=true}: trace lock changes and deltas to stderr. */
    private static final boolean DEBUG = Boolean.getBoolean("cloudos.debugLock");

    private final Canvas canvas;
    private final Robot robot;
    private final Cursor blank;
    /**
     * Written on the caller's thread and read by the poller, hence volatile.
     */
    private volatile boolean locked;
    /**
     * Guarded by sync: the poller adds to these and drain() empties them.
     */
    private float accX, accY;
    private final Object sync = new Object();
    /** Where the pointer landed after the last warp; null forces a re-centre. */
    private volatile Point rest;
    private volatile Thread poller;
    private boolean watching; // window focus listener installed once

    private AwtPointerLock(Canvas canvas, Robot robot) {
        this.canvas = canvas;
        this.robot = robot;
        // Any delay here would stall the poller after every warp.
        robot.setAutoDelay(0); // warps must be instant
        // A blank 16×16 ARGB image is fully transparent, so this cursor is invisible.
        blank = Toolkit.getDefaultToolkit().createCustomCursor(
                new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                new Point(0, 0), "none");
    }

    /** Install as the PointerLock implementation; false if no Robot can be created. */
    static boolean install(Canvas canvas) {
        try {
            // Robot throws AWTException where pointer control is unavailable, SecurityException
            // when it is not permitted.
            PointerLock.impl = new AwtPointerLock(canvas, new Robot());
            return true;
        } catch (AWTException | SecurityException e) {
            return false;
        }
    }

    @Override protected void setLocked(boolean on) {
        if (DEBUG) System.err.println("[lock] set " + on + " was " + locked);
        // A repeated state does nothing, not even the focus hookup.
        if (on == locked) return;
        // Retried on each change until the canvas has a window; after that it is installed once.
        watchFocus();
        locked = on;
        // Clears stale movement so a new lock or unlock starts from zero.
        synchronized (sync) { accX = accY = 0; }
        SwingUtilities.invokeLater(
                () -> canvas.setCursor(on ? blank : Cursor.getDefaultCursor()));
        if (on) {
            recenter();
            // The loop exits once locked is false or a newer poller replaces it, so each lock
            // starts a new thread.
            Thread t = new Thread(this::poll, "pointer-lock");
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            poller = t;
            t.start();
        }
    }

    @Override protected boolean isLocked() { return locked; }

    /**
     * out needs at least two slots; the totals are returned and zeroed in one step.
     */
    @Override protected void drain(float[] out) {
        synchronized (sync) {
            out[0] = accX;
            out[1] = accY;
            accX = accY = 0;
        }
    }

    /** Release the lock when the canvas's window loses focus or is iconified. */
    private void watchFocus() {
        if (watching) return;
        Window w = SwingUtilities.getWindowAncestor(canvas);
        if (w == null) return;
        watching = true;
        w.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) {
                // Keep the lock only if focus moved to the canvas's own window.
                if (e.getOppositeWindow() == null
                        || SwingUtilities.getWindowAncestor(canvas) != e.getOppositeWindow())
                    release();
            }
        });
        w.addWindowListener(new WindowAdapter() {
            @Override public void windowIconified(WindowEvent e) { release(); }
        });
    }

    private void release() {
        if (DEBUG) System.err.println("[lock] release");
        // Does not stop the poller directly; pollLoop ends at its next check of locked.
        if (!locked) return;
        locked = false;
        SwingUtilities.invokeLater(() -> canvas.setCursor(Cursor.getDefaultCursor()));
    }

    /** Whether the canvas's window is the active one and the canvas is showing. */
    private boolean windowActive() {
        Window w = SwingUtilities.getWindowAncestor(canvas);
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return w != null && w == active && canvas.isShowing();
    }

    private Point center() {
        Point p = canvas.getLocationOnScreen();
        // getLocationOnScreen throws when the canvas isn't showing; recenter catches that.
        return new Point(p.x + canvas.getWidth() / 2, p.y + canvas.getHeight() / 2);
    }

    /** Warp to the canvas centre and record where the pointer landed as the new rest
     * point; on failure the rest point is cleared. */
    private void recenter() {
        try {
            Point c = center();
            robot.mouseMove(c.x, c.y);
            PointerInfo pi = MouseInfo.getPointerInfo();
            // Records where the pointer actually landed, so the next delta is measured from there.
            // Uses the target when pointer info is unavailable.
            rest = pi != null ? pi.getLocation() : c;
        } catch (Exception e) {
            // A null rest makes the poll loop retry the warp.
            rest = null;
        }
    }

    private void poll() {
        try {
            pollLoop();
        } finally {
            if (DEBUG) System.err.println("[lock] poll ended locked=" + locked);
        }
    }

    private void pollLoop() {
        // Runs until released or replaced; checks starts at 1, so the first showing-check is on pass 50.
        for (int checks = 1; locked && poller == Thread.currentThread(); checks++) {
        try {
            // Every 50th pass, release if the canvas is no longer showing.
            if (checks % 50 == 0 && !canvas.isShowing()) {
                release();
                break;
            }
            Point r = rest;
            PointerInfo pi = MouseInfo.getPointerInfo();
            // Without a rest point or pointer info, no movement is counted; it re-centres and
            // retries.
            if (r == null || pi == null) { recenter(); Thread.sleep(1); continue; }
            Point p = pi.getLocation();
            // Example: rest (500,300) and pointer (507,296) give a delta of +7,−4.
            int dx = p.x - r.x, dy = p.y - r.y;
            if (DEBUG && (dx != 0 || dy != 0))
                System.err.println(System.currentTimeMillis() % 100000 + " [lock] d " + dx + "," + dy + " rest " + r);
            if (dx != 0 || dy != 0) {
                synchronized (sync) {
                    accX += dx;
                    accY += dy;
                }
                // Warps back only after movement, so a still pointer is not moved.
                recenter();
            }
            Thread.sleep(1);
        } catch (InterruptedException e) {
            break;
        } catch (Throwable e) {
            if (DEBUG) System.err.println("[lock] " + e);
            try { Thread.sleep(10); } catch (InterruptedException ie) { break; }
            rest = null;
        }
        }
    }
}
