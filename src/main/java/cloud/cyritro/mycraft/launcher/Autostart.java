package cloud.cyritro.mycraft.launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Start-on-login for the launcher: a hidden .vbs in the Startup folder on Windows, a
 * LaunchAgent on macOS, and an XDG autostart .desktop on Linux.
 */
public final class Autostart {
    private Autostart() {}

    private static final String NAME = "CloudLife Launcher";

    /**
     * The empty default matches neither "win" nor "mac", so a missing property falls through to
     * the Linux branch.
     */
    private static String os() { return System.getProperty("os.name", "").toLowerCase(); }

    private static String command() { return command(null); }

    /**
     * The launcher command. {@code app} adds {@code --app=<id>}, so one login opens a
     * single app; an app's own exe next to the installed launcher is preferred.
     * Null when neither an installed launcher nor the jar is found.
     */
    private static String command(NativeApp app) {
        String extra = app == null ? " --autostart" : " --app=" + app.id + " --autostart";
        String exe = LauncherMain.launcherExe();
        if (exe != null) {
            if (app != null) {
                java.io.File own = new java.io.File(new java.io.File(exe).getParentFile(), app.exe);
                // An app's own exe gets no --app flag, only --autostart.
                if (own.isFile()) return "\"" + own.getAbsolutePath() + "\" --autostart";
            }
            // Paths are quoted so spaces survive in the command line.
            return "\"" + exe + "\"" + extra;
        }
        // Otherwise run the jar with java.
        File jar = Updater.selfJar();
        if (jar == null) return null;
        return "\"" + GameProcess.javaExe() + "\" -jar \"" + jar.getAbsolutePath() + "\"" + extra;
    }

    /** Enable or disable login start. Returns an error message, or null on success. */
    public static String set(boolean on) { return set(null, on); }

    /**
     * Enable or disable login start for {@code app}, so each login opens only that
     * app. {@code null} sets the launcher's own entry.
     */
    public static String set(NativeApp app, boolean on) {
        String name = app == null ? NAME : app.title;
        String key = app == null ? "cloudlife" : "cloudlife." + app.id;
        try {
            String cmd = command(app);
            // Only enabling needs a command; disabling removes the entry even when none is found.
            if (on && cmd == null) return "Start-up launch needs the installed cl3.jar";
            if (os().contains("win")) {
                String appData = System.getenv("APPDATA");
                // Falls back to the usual Roaming folder under user.home when APPDATA is unset.
                File f = new File(appData == null ? System.getProperty("user.home") + "\\AppData\\Roaming" : appData,
                        "Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + name + ".vbs");
                // delete()'s result is ignored; a missing file already means disabled.
                if (!on) { f.delete(); return null; }
                f.getParentFile().mkdirs();
                // A .vbs runs the command with its window hidden.
                String vbs = "CreateObject(\"WScript.Shell\").Run \""
                        + cmd.replace("\"", "\"\"") + "\", 0, False\r\n";
                Files.write(f.toPath(), vbs.getBytes(StandardCharsets.UTF_8));
                return null;
            }
            if (os().contains("mac")) {
                File f = new File(System.getProperty("user.home"),
                        "Library/LaunchAgents/example.cloudlife." + key + ".plist");
                if (!on) { f.delete(); return null; }
                f.getParentFile().mkdirs();
                // The macOS entry always runs the jar with java, never the launcher exe from
                // command().
                File jar = Updater.selfJar();
                if (jar == null) return "Start-up launch needs the installed cl3.jar";
                String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                        + "<plist version=\"1.0\"><dict><key>Label</key><string>example.cloudlife." + key + "</string>"
                        + "<key>ProgramArguments</key><array><string>" + GameProcess.javaExe() + "</string>"
                        + "<string>-jar</string><string>" + jar.getAbsolutePath() + "</string>"
                        + (app == null ? "" : "<string>--app=" + app.id + "</string>")
                        + "<string>--autostart</string></array>"
                        + "<key>RunAtLoad</key><true/></dict></plist>\n";
                Files.write(f.toPath(), plist.getBytes(StandardCharsets.UTF_8));
                return null;
            }
            // Linux: XDG autostart
            File f = new File(System.getProperty("user.home"),
                    ".config/autostart/" + (app == null ? "cloudlife-launcher" : "cloudlife-" + app.id) + ".desktop");
            if (!on) { f.delete(); return null; }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), ("[Desktop Entry]\nType=Application\nName=" + name
                    + "\nExec=" + cmd + "\nX-GNOME-Autostart-enabled=true\n")
                    .getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Exception e) { return e.getMessage(); }
    }
}
