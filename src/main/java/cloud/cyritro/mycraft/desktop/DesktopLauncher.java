package cloud.cyritro.mycraft.desktop;

import cloud.cyritro.mycraft.Mycraft;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JOptionPane;

/** Desktop launcher that configures and opens the LWJGL window. */
public final class DesktopLauncher {

    private DesktopLauncher() {}

    /** JVM entry point — reports uncaught failures in a dialog; exits on a startup failure. */
    public static void main(String[] args) {
        // Failures on any other thread get a dialog but do not end the process. Only a failure
        // during startup below exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> showFatalError(e));
        try {
            // Must run before launch so anything reading user.dir afterwards sees the jar folder.
            useJarDirectoryAsWorkingDir();
            launch(args);
        } catch (Throwable t) {
            showFatalError(t);
            System.exit(1);
        }
    }

    private static void launch(String[] args) {
        boolean fullscreen = false;
        // Optional session binding: session id, server URL and world id
        // handed over on the command line.
        for (String a : args) {
            if (a.startsWith("--session=")) {
                Mycraft.launchSessionId = a.substring("--session=".length());
            } else if (a.startsWith("--server=")) {
                Mycraft.launchServerUrl = a.substring("--server=".length());
            } else if (a.startsWith("--world=")) {
                try {
                    Mycraft.launchWorldId = Integer.parseInt(a.substring("--world=".length()));
                } catch (NumberFormatException ignored) {}
            } else if (a.equals("--fullscreen")) {
                fullscreen = true;
            }
        }
        // Env-var fallback for the session id.
        String envSession = System.getenv("CLOUDOS_SESSION");
        // The environment variable applies only when no --session argument was given, and an empty
        // value is ignored.
        if (Mycraft.launchSessionId == null && envSession != null && !envSession.isEmpty()) {
            Mycraft.launchSessionId = envSession;
        }
        LwjglApplicationConfiguration cfg = config(fullscreen);
        // The game itself runs with forced exit when the application closes.
        cfg.forceExit = true;
        new LwjglApplication(new Mycraft(), cfg);
    }

    public static LwjglApplicationConfiguration config(boolean fullscreen) {
        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        cfg.title = "CloudLife³ - www.game-site.example";
        cfg.width = 1280;
        cfg.height = 800;
        cfg.resizable = true;
        cfg.vSyncEnabled = true;
        cfg.foregroundFPS = 60;
        cfg.backgroundFPS = 15;
        // Either 0 (no MSAA) or 4 samples.
        cfg.samples = readAntialiasSamplesFromPrefs(); // MSAA from GameSettings (JSON in .prefs XML)
        cfg.depth = 16;
        cfg.stencil = 0;
        // Forced exit is off by default; callers turn it on as needed.
        cfg.forceExit = false;

        if (fullscreen) {
            // Uses the primary screen's current mode. Without a display this throws, and the error
            // propagates up to main.
            DisplayMode dm = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDisplayMode();
            cfg.width = dm.getWidth();
            cfg.height = dm.getHeight();
            cfg.fullscreen = true;
        }
        return cfg;
    }

    /**
     * Pack MSAA into the window surface only when user settings enable it.
     * Default off to avoid anti-aliasing globally.
     */
    private static int readAntialiasSamplesFromPrefs() {
        try {
            // Settings are an XML properties file whose "json" key holds a JSON object. A missing
            // file, key or flag means 0.
            File f = new File(System.getProperty("user.home"), ".prefs/mycraft_settings");
            if (!f.exists()) {
                return 0;
            }
            Properties props = new Properties();
            try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                props.loadFromXML(in);
            }
            String json = props.getProperty("json");
            if (json == null || json.isEmpty()) {
                return 0;
            }
            JsonObject o = new Gson().fromJson(json, JsonObject.class);
            if (o == null || !o.has("antialiasing") || !o.get("antialiasing").getAsBoolean()) {
                return 0;
            }
            return 4;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * When launched from a jar, use the jar's folder as {@code user.dir}.
     */
    private static void useJarDirectoryAsWorkingDir() {
        try {
            URI codeLocation = DesktopLauncher.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI();
            File location = new File(codeLocation);
            // Only a packaged .jar changes user.dir. A classes directory keeps the default.
            if (!location.isFile() || !location.getName().endsWith(".jar")) {
                return;
            }
            File dir = location.getParentFile();
            if (dir == null || !Files.isDirectory(dir.toPath())) {
                return;
            }
            System.setProperty("user.dir", dir.getAbsolutePath());
        } catch (Exception ignored) {
            // Running from classes/ or unpackaged IDE layout — keep default cwd
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Prints the failure and shows it in a native dialog so it is visible
     * without a console.
     */
    private static void showFatalError(Throwable t) {
        t.printStackTrace();
        String message = t.getMessage();
        if (message == null || message.isEmpty()) {
            message = t.getClass().getSimpleName();
        }
        String body = "Cloudlife failed to start.\n\n" + message + "\n\n"
                + "Install JDK 17+ if Java is missing (https://adoptium.net/).";
        try {
            JOptionPane.showMessageDialog(null, body, "Cloudlife", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // Headless or Swing unavailable
        }
        // stderr already got the stack trace above. The body is printed there as well only on
        // headless Windows.
        if (isWindows() && GraphicsEnvironment.isHeadless()) {
            System.err.println(body);
        }
    }
}
