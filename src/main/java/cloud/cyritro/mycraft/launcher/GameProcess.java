package cloud.cyritro.mycraft.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Spawns and tracks the game JVM. The child runs the launcher's own jar
 * with the DesktopLauncher main class and gets the logged-in session
 * handed over via the environment.
 */
public final class GameProcess
{
    private static volatile Process running;

    private GameProcess()
    {
    }

    /** The java binary of the running runtime. */
    public static String javaExe()
    {
        String home = System.getProperty("java.home");
        boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
        // javaw.exe on Windows starts without a console window; the fallbacks are java.exe, then
        // "java" on the PATH.
        File exe = new File(home, "bin" + File.separator + (win ? "javaw.exe" : "java"));
        if (!exe.isFile() && win) exe = new File(home, "bin\\java.exe");
        return exe.isFile() ? exe.getAbsolutePath() : "java";
    }

    public static boolean isRunning()
    {
        return running != null && running.isAlive();
    }

    /**
     * Launch the game. onExit fires when it quits. IO is inherited from
     * the launcher.
     */
    public static void launch(Cloud cloud, int worldId, Runnable onExit) throws Exception
    {
        if (isRunning()) throw new IllegalStateException("CloudLife is already running");
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe());
        if (System.getProperty("os.name", "").toLowerCase().contains("mac"))
        {
            cmd.add("-XstartOnFirstThread"); // GLFW needs the main thread on macOS
        }
        cmd.add("-cp");
        java.io.File jar = Updater.selfJar();
        // Without a jar file, the launcher's own class path is reused.
        cmd.add(jar != null ? jar.getAbsolutePath() : System.getProperty("java.class.path"));
        cmd.add("cloud.cyritro.mycraft.desktop.DesktopLauncher");
        cmd.add("--server=" + cloud.base());
        // A worldId of 0 or below launches without picking a world.
        if (worldId > 0) cmd.add("--world=" + worldId);
        if (cloud.config().gameFullscreen) cmd.add("--fullscreen");

        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        // The session cookies travel through the environment, keeping them off the command line.
        pb.environment().put("CLOUDOS_SESSION", cloud.cookieSpec());
        // Run the game from the jar's own folder.
        if (jar != null) pb.directory(jar.getParentFile());
        running = pb.start();
        Process p = running;
        // onExit may run on a background thread, not the Swing event thread.
        p.onExit().thenRun(() ->
        {
            if (onExit != null) onExit.run();
        });
    }

    public static void stop()
    {
        if (isRunning()) running.destroy();
    }
}
