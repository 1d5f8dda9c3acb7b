/*
 * Downloads cloud files on a pool of three daemon threads, each shown as a toast card that stacks
 * in the bottom-right corner of the screen. `openCopy` and `saveAs` choose the target file and
 * call `download`, which forwards byte progress, completion and failure to its card on the Swing
 * thread. The list of live cards is shared across threads and guarded by synchronizing on it, and
 * `placeAll` lays out the cards again whenever one is added, resized or closed. `open` and
 * `reveal` run on their own threads once the file is on disk.
 */
package cloud.cyritro.mycraft.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public final class Transfers {
    private Transfers() {}

    /* ---------- public api ---------- */

    /** Stream {@code path} from the cloud into {@code target} with a progress toast.
     *  When it lands, optionally open it. */
    public static void download(Cloud cloud, String path, java.io.File target, boolean openWhenDone) {
        // The card is built before the task is queued, so the toast shows at once even when all
        // three workers are busy.
        Card card = new Card(target.getName());
        POOL.submit(() -> {
            try {
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                // A path that starts with "http" is used as a full URL; any other path is resolved
                // through `cloud.url`.
                cloud.downloadTo(path.startsWith("http") ? path : cloud.url(path), target,
                        (done, total) -> SwingUtilities.invokeLater(() -> card.progress(done, total)));
                SwingUtilities.invokeLater(() -> {
                    card.done(target);
                    if (openWhenDone) {
                        open(target);
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> card.failed(Cloud.error(e)));
            }
        });
    }

    /** Download a copy to the scratch folder and open it with whatever app owns its type. */
    public static void openCopy(Cloud cloud, String path, String name) {
        java.io.File dir = new java.io.File(System.getProperty("java.io.tmpdir"), "CloudOS");
        // Copies go into a "CloudOS" folder inside the system temp directory.
        download(cloud, path, new java.io.File(dir, safe(name)), true);
    }

    /** "Save to..." - a save dialog in the user's Downloads, then fetch. */
    public static void saveAs(java.awt.Component parent, Cloud cloud, String path, String name) {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setSelectedFile(new java.io.File(new java.io.File(System.getProperty("user.home"), "Downloads"),
                safe(name)));
        // If the dialog is cancelled, nothing is downloaded.
        if (fc.showSaveDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }
        download(cloud, path, fc.getSelectedFile(), false);
    }

    static String safe(String name) {
        String n = name == null || name.isBlank() ? "file" : name;
        // Replaces each of \ / : * ? " < > | with '_', so for example "a:b?.txt" becomes
        // "a_b_.txt". A null or blank name becomes "file".
        return n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Open with the default app, off the UI thread (Desktop.open can block). */
    static void open(java.io.File file) {
        new Thread(() -> {
            try {
                java.awt.Desktop.getDesktop().open(file);
            } catch (Exception e) {
                // Fall back to showing it in its folder; if that fails too, say where it is.
                try {
                    java.awt.Desktop.getDesktop().browseFileDirectory(file);
                } catch (Exception ignored) {
                    SwingUtilities.invokeLater(() -> Ui.toast("No app on this computer opens "
                            + file.getName() + " - it's saved in " + file.getParent()));
                }
            }
        }, "cloudos-open").start();
    }

    static void reveal(java.io.File file) {
        new Thread(() -> {
            try {
                // On Windows, Explorer is given "/select," so that it opens the folder with the
                // file selected. Other systems just open the parent folder.
                if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                    new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
                } else {
                    java.awt.Desktop.getDesktop().open(file.getParentFile());
                }
            } catch (Exception ignored) {
                // Nothing graceful to do - the file is already downloaded.
            }
        }, "cloudos-reveal").start();
    }

    /* ---------- the card ---------- */

    private static final java.util.concurrent.ExecutorService POOL =
            java.util.concurrent.Executors.newFixedThreadPool(3, r -> {
                // Daemon threads do not keep the JVM alive when the app exits. Downloads beyond
                // the three that are running wait in the pool's queue.
                Thread t = new Thread(r, "cloudos-transfer");
                t.setDaemon(true);
                return t;
            });
    /**
     * Insertion order is stacking order: the oldest live card sits lowest on the screen.
     */
    private static final java.util.List<javax.swing.JWindow> CARDS = new java.util.ArrayList<>();

    private static final class Card {
        final javax.swing.JWindow w = new javax.swing.JWindow();
        final Kit.Text title, sub;
        final javax.swing.JComponent bar;
        /**
         * A value from 0 to 1 gives the filled fraction of the bar.
         */
        double pct = -1;           // -1 = size unknown (no fill)
        final javax.swing.JPanel actions = Kit.row(6);

        Card(String name) {
            Kit.Box box = new Kit.Box(new Color(0x141433), 14).border(new Color(124, 131, 255, 110));
            box.setLayout(new java.awt.BorderLayout(0, Kit.px(6)));
            box.setBorder(new javax.swing.border.EmptyBorder(Kit.px(10), Kit.px(14), Kit.px(10), Kit.px(14)));
            title = Kit.text("⬇️ " + name, Font.BOLD, 13f, Color.WHITE);
            sub = Kit.text("Starting…", Font.PLAIN, 12f, Kit.DIM);
            bar = new javax.swing.JComponent() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    Graphics2D g = (Graphics2D) graphics.create();
                    Kit.aa(g);
                    int h = getHeight();
                    g.setColor(new Color(255, 255, 255, 26));
                    g.fillRoundRect(0, 0, getWidth(), h, h, h);
                    if (pct >= 0) {
                        g.setPaint(Kit.gradient(getWidth(), h));
                        // The fill is never narrower than the bar's height, so a small fraction
                        // still shows a round pill. For example, a width of 280 at 0.5 fills 140.
                        g.fillRoundRect(0, 0, (int) Math.max(h, getWidth() * pct), h, h, h);
                    }
                    g.dispose();
                }

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(Kit.px(280), Kit.px(6));
                }
            };
            javax.swing.JPanel col = Kit.col();
            col.add(Kit.full(title));
            col.add(Kit.vgap(4));
            col.add(Kit.full(bar));
            col.add(Kit.vgap(4));
            col.add(Kit.full(sub));
            box.add(col, java.awt.BorderLayout.CENTER);
            box.add(actions, java.awt.BorderLayout.SOUTH);
            w.setContentPane(box);
            w.setBackground(new Color(0, 0, 0, 0));
            w.setAlwaysOnTop(true);
            w.setSize(Kit.px(320), Kit.px(96));
            synchronized (CARDS) {
                CARDS.add(w);
            }
            place();
            w.setVisible(true);
        }

        void progress(long done, long total) {
            // A total of 0 or less means the size is unknown, so the bar is left empty and only
            // the bytes done are shown. The fraction is capped at 1 in case more bytes arrive than
            // announced.
            pct = total > 0 ? Math.min(1.0, (double) done / total) : -1;
            sub.setText(Kit.size(done) + (total > 0 ? " of " + Kit.size(total)
                    + " · " + Math.round(pct * 100) + "%" : ""));
            bar.repaint();
        }

        void done(java.io.File file) {
            pct = 1;
            bar.repaint();
            title.setText("✅ " + file.getName());
            sub.setText("Saved · " + Kit.size(file.length()));
            actions.add(Kit.small("Open", Kit.Style.PRIMARY, () -> {
                open(file);
                close();
            }));
            actions.add(Kit.small("Show in folder", Kit.Style.CB, () -> {
                reveal(file);
                close();
            }));
            actions.add(Kit.small("✕", Kit.Style.PLAIN, this::close));
            // The card grows taller to make room for the button row, and the stack is laid out
            // again.
            w.setSize(Kit.px(320), Kit.px(118));
            place();
            // The card closes itself after 12 seconds. If it was already closed, removing it again
            // from the list changes nothing.
            javax.swing.Timer t = new javax.swing.Timer(12000, e -> close());
            t.setRepeats(false);
            t.start();
        }

        void failed(String why) {
            // `substring(2)` drops the two-char download icon at the start of the title, and
            // `trim` drops the space after it.
            title.setText("⚠️ " + title.getText().substring(2).trim());
            sub.setText("Failed: " + why);
            actions.add(Kit.small("✕", Kit.Style.PLAIN, this::close));
            w.setSize(Kit.px(320), Kit.px(118));
            place();
        }

        void close() {
            synchronized (CARDS) {
                CARDS.remove(w);
            }
            w.dispose();
            // The remaining cards are laid out again so they close the gap left by this one.
            placeAll();
        }

        void place() {
            placeAll();
        }
    }

    /** Stack the live cards upward from the bottom-right corner of the screen. */
    private static void placeAll() {
        Rectangle s = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Starts 16 px above the bottom of the usable screen area. Each card sits its own height
        // higher, with an 8 px gap. For example, with a bottom edge at 1040 and cards 96 and 118
        // px tall, they land at y 928 and y 802.
        int y = s.y + s.height - Kit.px(16);
        synchronized (CARDS) {
            for (javax.swing.JWindow w : CARDS) {
                y -= w.getHeight();
                w.setLocation(s.x + s.width - w.getWidth() - Kit.px(16), y);
                y -= Kit.px(8);
            }
        }
    }
}
