package cloud.cyritro.mycraft.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Launcher configuration, persisted as JSON in ~/.cloudos/launcher.json.
 * server + cookies are the account session; the rest are launcher preferences.
 */
public final class Config
{
    /** Server base URL. */
    public String server = "https://home-server.example/";
    public String username = "";

    /** Session cookies, name -> value. */
    public Map<String, String> cookies = new LinkedHashMap<>();

    public boolean runOnStartup = false;
    public boolean startFullscreen = false;
    public boolean alwaysOnTopFullscreen = true;
    /** Minimize-to-tray instead of quitting when the X is pressed. */
    public boolean closeToTray = true;
    /** Launch hidden in the tray when started on boot. */
    public boolean startMinimizedOnBoot = true;

    /** Alarm and reminder notifications. */
    public boolean alarms = true;

    /** Check for launcher updates automatically. */
    public boolean autoUpdate = true;
    /** Start the game itself fullscreen. */
    public boolean gameFullscreen = false;

    /** Which page opens after a restart. */
    public String lastPage = "cloudos";
    /** Collapsed sidebar. */
    public boolean sidebarCollapsed = true;

    /** Overall interface size, percent. 100 = baseline. */
    public int uiScale = 100;

    public int width = 1280;
    public int height = 820;

    /** Per-app behavior, keyed by app id. */
    public Map<String, AppPrefs> apps = new LinkedHashMap<>();

    /** Per-app launcher behavior. */
    public static final class AppPrefs
    {
        /** Launch this app automatically when the launcher starts. */
        public boolean startOnLogin = false;
        /** Open this app fullscreen. */
        public boolean startFullscreen = false;
        /** Open maximized. */
        public boolean maximized = false;
        /** Saved window x/y: MIN_VALUE = no saved position. */
        public int x = Integer.MIN_VALUE;
        public int y = Integer.MIN_VALUE;
        /** Saved size: 0 = default. */
        public int w = 0;
        public int h = 0;
        /** Open in a web window instead of the native launcher page. */
        public boolean web = false;
        /** Saved window opacity, percent. */
        public int opacity = 100;
        /** Keep the window above all others. */
        public boolean onTop = true;
        /** Pop this app out into its own window. */
        public boolean popped = false;
    }

    /** The {@link AppPrefs} for an app id, created on first use. */
    public synchronized AppPrefs app(String id)
    {
        // Gson sets apps to null when the file stores "apps": null, so it is rebuilt here.
        if (apps == null) apps = new LinkedHashMap<>();
        return apps.computeIfAbsent(id, k -> new AppPrefs());
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Data dir: ~/.cloudos, created if missing. */
    public static File dir()
    {
        File d = new File(System.getProperty("user.home"), ".cloudos");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Static, so Gson never writes it; load() sets it and every later save() reuses it.
     */
    private static transient File file;

    public static Config load()
    {
        file = new File(dir(), "launcher.json");
        try
        {
            if (file.isFile())
            {
                // Keys missing from the file keep the field defaults, because Gson builds the
                // object through the no-arg constructor; only explicit nulls need the fixes below.
                Config c = GSON.fromJson(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Config.class);
                // An empty file or a literal null parses to null and falls through to a fresh
                // Config.
                if (c != null)
                {
                    if (c.cookies == null) c.cookies = new LinkedHashMap<>();
                    // Fall back to the default server when none is stored.
                    if (c.server == null || c.server.isEmpty()) c.server = "https://home-server.example/";
                    return c;
                }
            }
        }
        catch (Exception e)
        {
            // Any read or parse error gives defaults instead of stopping the launcher; the next
            // save() overwrites the unreadable file.
            System.err.println("[launcher] config unreadable, starting fresh: " + e);
        }
        return new Config();
    }

    public synchronized void save()
    {
        try
        {
            if (file == null) file = new File(dir(), "launcher.json");
            // Write to a temporary file, then rename it over the real one, so an interrupted save
            // leaves the previous launcher.json intact.
            File tmp = new File(file.getParentFile(), "launcher.json.tmp");
            Files.write(tmp.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            System.err.println("[launcher] could not save config: " + e);
        }
    }

    /** Normalized base URL ending in single slash, with scheme. */
    public String base()
    {
        String s = server.trim();
        if (!s.startsWith("http")) s = "https://" + s;
        return s.endsWith("/") ? s : s + "/";
    }
}
