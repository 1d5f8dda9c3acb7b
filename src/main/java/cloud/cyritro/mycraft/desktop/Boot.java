package cloud.cyritro.mycraft.desktop;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Cross-platform single-jar entry point.
 *
 * Reports a Java version older than the app's own compile target (17)
 * cleanly to the user BEFORE handing off to the real main class, so an
 * old JRE produces a clear dialog instead of a confusing "class file
 * version 61.0" stack trace.
 *
 * Depends on: nothing in this project -- only java.* (so this class can
 * be loaded safely even on a JRE too old to load anything else in this
 * project).
 */
public final class Boot {

    private static final int REQUIRED_JAVA = 17;
    private static final String GAME_MAIN = "cloud.cyritro.mycraft.desktop.DesktopLauncher";
    private static final String LAUNCHER_MAIN = "cloud.cyritro.mycraft.launcher.LauncherMain";
    private static final String UPDATER_MAIN = "cloud.cyritro.mycraft.launcher.Updater";
    /** Download page offered when the installed Java is too old. */
    private static final String DOWNLOAD_URL =
            "https://adoptium.net/temurin/releases/?version=" + REQUIRED_JAVA;

    private static final String LOG_NAME = "cloudlife-launch.log";

    private Boot() {
        // not instantiable
    }

    /**
     * Main-Class entry. On a compatible JRE this hands off reflectively to
     * the launcher, the game or the updater; on an older JRE it shows a clean
     * dialog + URL and returns instead of ever loading the libGDX game
     * classes (which include Java 17-only bytecode).
     *
     * <p>The game is compiled to Java 17 bytecode (major version 61). Older
     * JREs MUST take the dialog branch — they can throw
     * {@link UnsupportedClassVersionError} while linking the game, not only
     * a clean "not new enough" message.
     *
     * @param args pass-through command line arguments for the real launcher.
     */
    public static void main(String[] args) {
        log("Cloudlife bootstrap starting");
        log("  java.version  = " + System.getProperty("java.version"));
        log("  java.home     = " + System.getProperty("java.home"));
        log("  os.name       = " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        log("  user.dir      = " + System.getProperty("user.dir"));
        log("  jar directory = " + jarDirectory());

        int running = runtimeMajor();
        log("  detected Java major = " + running);

        // First gate: clean "not new enough" dialog before ANY game class loads.
        if (running > 0 && running < REQUIRED_JAVA) {
            reportOldJava(running);
            return;
        }

        // Dispatch target: `--game ...` runs the game; `--apply-update` runs the
        // Updater; everything else opens the launcher.
        String target = LAUNCHER_MAIN;
        String method = "main";
        String[] pass = args;
        if (args.length > 0 && "--game".equals(args[0])) {
            target = GAME_MAIN;
            // Only for --game is the first argument stripped before the rest go to the game's
            // main.
            pass = new String[args.length - 1];
            System.arraycopy(args, 1, pass, 0, pass.length);
        } else if (args.length > 0 && "--apply-update".equals(args[0])) {
            target = UPDATER_MAIN;
            // The arguments are passed unchanged, so applyMain still receives "--apply-update" as
            // args[0].
            method = "applyMain";
        } else {
            // Provisioned sessions (--session=) always go straight to the game.
            for (String a : args) {
                if (a.startsWith("--session=")) {
                    target = GAME_MAIN;
                }
            }
        }
        try {
            // Loading the target can raise UnsupportedClassVersionError directly. Classes loaded
            // later from inside main arrive wrapped by invoke, which is why both catches check for
            // it.
            Class<?> real = Class.forName(target);
            Method main = real.getMethod(method, String[].class);
            log("Handing over to " + target);
            // The call is synchronous, so anything the target's main throws lands in the catches
            // below and is reported as a startup failure.
            main.invoke(null, (Object) pass);
        } catch (UnsupportedClassVersionError e) {
            log("UnsupportedClassVersionError: " + e.getMessage());
            reportOldJava(running);
        } catch (Throwable t) {
            // This may need several unwrapping levels when reflective calls are nested.
            Throwable cause = unwrap(t);
            if (cause instanceof UnsupportedClassVersionError) {
                log("UnsupportedClassVersionError: " + cause.getMessage());
                reportOldJava(running);
            } else {
                reportFailure(cause);
            }
        }
    }

    /**
     * The running JVM's major version, e.g. 8 for a Java 8 runtime or 17 for
     * a Java 17 runtime.
     */
    private static int runtimeMajor() {
        // Prefer java.specification.version; fall back to java.version.
        int v = parseMajor(System.getProperty("java.specification.version"));
        if (v <= 0) {
            v = parseMajor(System.getProperty("java.version"));
        }
        return v;
    }

    /**
     * Extracts the major version from a JVM version string.
     *
     * <ul>
     *   <li>{@code "1.8.0_292"} &rarr; 8  (pre-9 scheme)</li>
     *   <li>{@code "8"}         &rarr; 8</li>
     *   <li>{@code "11.0.22"}   &rarr; 11 (JEP 223 scheme)</li>
     *   <li>{@code "17.0.10"}   &rarr; 17</li>
     * </ul>
     *
     * Returns 0 if the string is not recognisably a version.
     */
    private static int parseMajor(String raw) {
        if (raw == null) {
            return 0;
        }
        String s = raw.trim();
        // The pre-9 scheme puts the major version after "1.", so "1.8.0_292" becomes "8.0_292".
        if (s.startsWith("1.")) {
            s = s.substring(2);
        }
        // Only the leading digit run counts, so "17-ea" gives 17 and "abc" gives 0.
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else {
                break;
            }
        }
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reflection wraps the real failure in {@link InvocationTargetException}. */
    private static Throwable unwrap(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static void reportOldJava(int running) {
        // When the major version is unknown (0), the raw java.version string is shown instead.
        String have = running > 0
                ? ("Java " + running)
                : ("Java " + System.getProperty("java.version", "(unknown)"));
        String message =
                "Cloudlife needs Java " + REQUIRED_JAVA + " or newer.\n\n"
                        + "This computer opened it with " + have + ", which cannot run the game.\n"
                        + "Java reported itself as:\n"
                        + "    " + System.getProperty("java.version", "unknown") + "\n"
                        + "    " + System.getProperty("java.home", "unknown") + "\n\n"
                        + "Install Java " + REQUIRED_JAVA + " or newer, then open Cloudlife again.\n\n"
                        + "A log of this attempt was saved as " + LOG_NAME + ",\n"
                        + "in the same folder as the game.";
        log("Refusing to start: " + have + " is older than Java " + REQUIRED_JAVA);

        if (headless()) {
            // No desktop to draw a dialog on: print the same plain-language
            // message rather than failing silently.
            System.err.println(message);
            return;
        }

        Object[] options = {"Get Java " + REQUIRED_JAVA, "Close"};
        int choice;
        try {
            choice = JOptionPane.showOptionDialog(
                    null,
                    message,
                    "Cloudlife needs a newer Java",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
        } catch (Throwable t) {
            // Swing unavailable (rootless container, broken display) — fall
            // back to the console rather than throwing a second, worse error.
            System.err.println(message);
            return;
        }
        // Only the first button opens the download page. "Close" and closing the window both fall
        // through.
        if (choice == 0) {
            openDownloadPage();
        }
    }

    /** Unexpected failure after the JRE check: show a readable dialog and save a log. */
    private static void reportFailure(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String trace = sw.toString();
        log("Cloudlife failed to start:");
        log(trace);

        String headline = t.getMessage();
        // If there is no message, the exception class name is used so the headline is never blank.
        if (headline == null || headline.isEmpty()) {
            headline = t.getClass().getName();
        }
        if (headless()) {
            System.err.println("Cloudlife failed to start: " + headline);
            System.err.println(trace);
            return;
        }

        String summary = "Cloudlife could not start.\n\n"
                + headline + "\n\n"
                + "The full details are below and were also saved as " + LOG_NAME + ",\n"
                + "in the same folder as the game.";
        try {
            JTextArea area = new JTextArea(summary + "\n\n" + trace);
            area.setEditable(false);
            area.setCaretPosition(0);
            JScrollPane scroll = new JScrollPane(area);
            scroll.setPreferredSize(new Dimension(680, 380));
            JOptionPane.showMessageDialog(null, scroll, "Cloudlife", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            try {
                JOptionPane.showMessageDialog(null, summary, "Cloudlife", JOptionPane.ERROR_MESSAGE);
            } catch (Throwable alsoIgnored) {
                System.err.println(summary);
                System.err.println(trace);
            }
        }
    }

    private static void openDownloadPage() {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(DOWNLOAD_URL));
                return;
            }
        } catch (Throwable ignored) {
            // fall through to the Windows shell fallback
        }
        // Reached when Desktop browsing is unsupported or throws. On non-Windows systems nothing
        // more is tried.
        try {
            if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", DOWNLOAD_URL).start();
            }
        } catch (Throwable ignored) {
            // Nothing more we can do.
        }
    }

    private static boolean headless() {
        try {
            // Any error here counts as headless, so callers choose the console path instead of
            // Swing.
            return GraphicsEnvironment.isHeadless();
        } catch (Throwable t) {
            return true;
        }
    }

    /** Directory of the running jar (or classes dir). */
    private static File jarDirectory() {
        try {
            File self = new File(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // From a jar this is the jar's folder. From a classes directory it is that directory
            // itself.
            File dir = self.isFile() ? self.getParentFile() : self;
            if (dir != null && dir.isDirectory()) {
                return dir;
            }
        } catch (Throwable ignored) {
            // fall through
        }
        try {
            // Falls back to the working directory, and then to ".", so the result is never null.
            return new File(System.getProperty("user.dir", "."));
        } catch (Throwable t) {
            return new File(".");
        }
    }

    /** Append a timestamped line to the launch log. */
    private static void log(String line) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  " + line;
        PrintStream out = null;
        try {
            // The directory is resolved afresh on every call. Each line opens, appends to and
            // closes the file.
            File dir = jarDirectory();
            // When the cloudlife.exe property is set, the log goes under LOCALAPPDATA (or the home
            // folder)/CloudLife. If that folder cannot be created, the home folder itself is used.
            if (System.getProperty("cloudlife.exe") != null) {
                String la = System.getenv("LOCALAPPDATA");
                dir = new File(la != null ? la : System.getProperty("user.home"), "CloudLife");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    dir = new File(System.getProperty("user.home"));
                }
            }
            File file = new File(dir, LOG_NAME);
            // The size check happens before appending. Once the file is over 512 KiB (524288
            // bytes), the whole file is deleted and the next line starts a fresh one. If deletion
            // fails, appending continues.
            if (file.exists() && file.length() > 512 * 1024L) {
                // Keep the log small; drop the previous one rather than growing forever.
                if (!file.delete()) {
                    // can't trim — still append below
                }
            }
            out = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
            out.println(stamped);
        } catch (Throwable ignored) {
            // Logging must never itself stop the launcher.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                    // ignore
                }
            }
        }
    }
}
