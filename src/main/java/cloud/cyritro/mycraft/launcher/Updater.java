package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

/** Launcher self-update: compares the jar you launched from against cl3.json on the
 *  site and swaps in new launcher builds. A verified copy drives a detached
 *  boot --apply-update that waits for us to exit, replaces the jar, and starts the new
 *  build. */
public final class Updater {
    private Updater() {}

    public static final class Manifest {
        public String version = ""; public String md5 = ""; public String jar = "cl3.jar"; public long size;
    }

    /** The jar this process runs from, or null when not running from a jar. */
    public static File selfJar() {
        try {
            File f = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.isFile() && f.getName().endsWith(".jar") ? f : null;
        } catch (Exception e) { return null; }
    }

    public static String md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    public static String md5(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static Manifest manifest(Cloud cloud) throws Exception {
        JsonObject json = JsonParser.parseString(
                cloud.fetchText(cloud.url("install/cl3.json?_=" + System.currentTimeMillis())))
                .getAsJsonObject();
        Manifest manifest = new Manifest();
        manifest.version = Ui.s(json, "version"); manifest.md5 = Ui.s(json, "md5").toLowerCase();
        manifest.size = Ui.n(json, "size"); manifest.jar = Ui.s(json, "jar", "cl3.jar");
        return manifest;
    }

    /** Non-null label when the published launcher differs from this jar. Never throws. */
    public static String check(Cloud cloud, Manifest[] out) {
        try {
            File self = selfJar();
            if (self == null) return null; // not running from a jar: never self-update
            Manifest manifest = manifest(cloud);
            if (manifest.md5.isEmpty()) return null;
            out[0] = manifest;
            String mine = md5(self);
            if (mine.equalsIgnoreCase(manifest.md5)) return null;
            // The running version (2.14.0) gets the explicit repair prompt instead of a version label.
            if (manifest.version.equals(LauncherMain.VERSION)) return "repair";
            return manifest.version;
        } catch (Exception e) {
            System.err.println("[updater] check failed: " + e);
            return null;
        }
    }

    public static File userJar() {
        String localAppData = System.getenv("LOCALAPPDATA");
        File base = localAppData != null ? new File(localAppData) : new File(System.getProperty("user.home"), "AppData\\Local");
        return new File(new File(base, "CloudLife"), "cl3.jar");
    }

    private static boolean writable(File dir) {
        try {
            File probe = File.createTempFile("cl3", ".tmp", dir); probe.delete(); return true;
        } catch (Exception e) { return false; }
    }

    /** Download + verify, then hand off to boot --apply-update and exit. Returns an error
     *  string, or null once the swap is in motion. progress receives status lines. */
    public static String apply(Cloud cloud, Manifest manifest, Consumer<String> progress) {
        File self = selfJar();
        if (self == null) return "Updates only work for the installed launcher (cl3.jar).";
        try {
            progress.accept("Downloading " + (manifest.size > 0 ? (manifest.size / 1048576) + " MB" : "update") + "...");
            // Prefer the CDN copy; md5 authenticates either source and any miss falls
            // through to the origin.
            byte[] data = null;
            String host = URI.create(cloud.base()).getHost();
            if (host != null && (host.equals("launcher-site.example") || host.endsWith(".launcher-site.example"))) {
                try { data = cloud.download(
                    "https://cdn.launcher-site.example/install/" + manifest.jar + ".bin?v=" + manifest.md5); }
                catch (Exception cdnDown) { data = null; }
                if (data != null && !md5(data).equalsIgnoreCase(manifest.md5)) data = null;
            }
            if (data == null) data = cloud.download(cloud.url("install/" + manifest.jar + "?v=" + manifest.md5));
            String got = md5(data);
            if (!got.equalsIgnoreCase(manifest.md5)) return "The download was damaged (checksum mismatch). Try again.";

            File target = self;
            if (!writable(self.getParentFile())) {
                // The install dir is read-only, so fall back to the per-user copy.
                target = userJar(); target.getParentFile().mkdirs();
                if (!writable(target.getParentFile())) return "Can't write the update to " + target.getParentFile();
            }
            if (!target.equals(self)) {
                // Stage the verified jar to the writable path, then restart.
                Files.write(target.toPath(), data);
                progress.accept("Restarting...");
                LauncherMain.restart();
                return null;
            }
            File dl = new File(self.getParentFile(), self.getName().replaceAll("\\.jar$", "") + ".update.jar");
            Files.write(dl.toPath(), data);

            progress.accept("Installing...");
            // Pass the launcher EXE along when there is one, so the updater can relaunch through it.
            List<String> cmd = new ArrayList<>();
            cmd.add(GameProcess.javaExe());
            if (LauncherMain.exe() != null) cmd.add("-Dcloudlife.exe=" + LauncherMain.exe());
            cmd.add("-cp"); cmd.add(dl.getAbsolutePath());
            cmd.add("cloud.cyritro.mycraft.desktop.Boot");
            cmd.add("--apply-update"); cmd.add(self.getAbsolutePath());
            cmd.add(Long.toString(ProcessHandle.current().pid()));
            new ProcessBuilder(cmd).inheritIO().start();
            System.exit(0);
            return null;
        } catch (Exception e) {
            return "Update failed: " + e.getMessage();
        }
    }

    /** boot --apply-update <target-jar> <old-pid> — replace the jar, relaunch the app. */
    public static void applyMain(String[] args) throws Exception {
        File target = new File(args[1]);
        long pid = args.length > 2 ? Long.parseLong(args[2]) : -1;
        File me = selfJar();
        if (me == null) me = new File(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (pid > 0) ProcessHandle.of(pid).ifPresent(p -> {
            try { p.onExit().get(30, TimeUnit.SECONDS); } catch (Exception ignore) {}
        });
        Exception last = null;
        // Retry the whole swap (backup plus copy) as a unit.
        for (int attempt = 0; attempt < 40; attempt++) {
            try {
                File bak = new File(target.getParentFile(), target.getName() + ".bak");
                if (target.exists()) Files.copy(target.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.copy(me.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                last = null; break;
            } catch (Exception e) {
                last = e; Thread.sleep(500);
            }
        }
        if (last != null) JOptionPane.showMessageDialog(null,
                "CloudLife Launcher could not replace " + target + "\n" + last.getMessage(),
                "CloudLife Launcher update", JOptionPane.ERROR_MESSAGE);
        if (LauncherMain.exe() != null) {
            new ProcessBuilder(LauncherMain.exe(), "--updated").start();
        } else {
            new ProcessBuilder(GameProcess.javaExe(), "-jar", target.getAbsolutePath(), "--updated").start();
        }
        me.deleteOnExit();
        System.exit(0);
    }
}
