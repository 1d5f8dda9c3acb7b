package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The download manifest ({@code install/cl3.json}), fetched from the server
 * and cached for 30 minutes, turned into per-app, per-platform download items.
 */
public final class Downloads
{
    /** One artifact of one app for a single platform. */
    public static final class Item
    {
        public final String app;        // app slug: cloudlife mail chat drive phone desktop
        public final String name;       // display name
        public final String emoji;
        public final String platform;   // "windows" | "android" | "java"
        public final String label;      // "Windows installer" / "Android app (APK)" / "Mac / Linux (Java JAR)"
        public final String file;       // the artifact filename
        public final String version;
        public final String url;        // direct CDN URL
        final List<String> slugs;       // every slug that maps here

        Item(String app, String name, String emoji, List<String> slugs, String platform,
             String label, String file, String version, String url)
        {
            this.app = app; this.name = name; this.emoji = emoji; this.slugs = slugs;
            this.platform = platform; this.label = label; this.file = file; this.version = version; this.url = url;
        }

        public String platformEmoji()
        {
            return "windows".equals(platform) ? "\uD83E\uDE9F" : "android".equals(platform) ? "\uD83E\uDD16" : "\u2615";
        }

        /** "Name - Platform". */
        public String title()
        {
            return name + " - " + ("windows".equals(platform) ? "Windows" : "android".equals(platform) ? "Android" : "Java");
        }

        /** Label plus version, if known. */
        public String subtitle()
        {
            return label + (version.isEmpty() ? "" : " \u00b7 v" + version);
        }

        /** A download menu caption: "Download for Windows" etc. */
        public String menuLabel()
        {
            return "Download " + ("windows".equals(platform) ? "for Windows"
                : "android".equals(platform) ? "for Android (APK)" : "for Mac / Linux (JAR)");
        }
    }

    /** app slug -> {name, emoji, space-separated slugs}. cloudlife is read from
     *  the manifest root; the others from its "apps" object. */
    private static final String[][] APPS = {
        {"cloudlife",  "CloudLife\u00B3 Launcher", "\uD83C\uDFAE", "cloudlife cloudlife3 mycraft cl3 cloudlife-launcher launcher game"},
        {"mail",       "Cloud Mail",           "\u2709\uFE0F",   "mail webmail cloud-mail email"},
        {"chat",       "Cloud Chat",           "\uD83D\uDCAC",   "im messages cloud-chat chat chats messaging"},
        {"drive",      "Cloud Drive",          "\u2601\uFE0F",   "files drive cloud-drive storage"},
        {"phone",      "Cloud Phone",          "\uD83D\uDCDE",   "cloud-phone phone calls"},
        {"desktop",    "Cloud Desktop",        "\uD83D\uDDA5\uFE0F", "desktop cloud-desktop cloudos home"},
    };

    /**
     * Replaced as a whole and never mutated afterwards, so readers on other threads see either the
     * old or the new list.
     */
    private static volatile List<Item> items = java.util.List.of();
    private static volatile long loadedAt;

    private Downloads()
    {
    }

    /**
     * Fetch the manifest (cached 30 min) off the calling thread; on failure the
     * last good items are returned.
     */
    public static CompletableFuture<java.util.List<Item>> load(Cloud cloud)
    {
        // The cache window is 30 * 60 * 1000 = 1,800,000 ms. An empty list never counts as cached,
        // so a failed first fetch is retried on the next call.
        if (!items.isEmpty() && System.currentTimeMillis() - loadedAt < 30 * 60 * 1000L)
        {
            return CompletableFuture.completedFuture(items);
        }
        return CompletableFuture.supplyAsync(() ->
        {
            try
            {
                // The timestamp parameter makes each fetch a distinct URL, so no intermediate
                // cache answers it.
                JsonObject m = JsonParser.parseString(
                    cloud.fetchText(cloud.url("install/cl3.json?_=" + System.currentTimeMillis()))).getAsJsonObject();
                items = parse(m);
                loadedAt = System.currentTimeMillis();
            }
            catch (Exception ignored)
            {
            }
            // On any failure items and loadedAt stay as they were, so callers get the last good
            // list, or an empty one before the first success.
            return items;
        });
    }

    static java.util.List<Item> parse(JsonObject m)
    {
        List<Item> out = new ArrayList<>();
        String version = str(m, "version");
        String rel = str(m, "md5");
        // Release tag for cache busting: the first 12 characters of md5, the whole md5 if shorter,
        // or the version when md5 is empty. Example: md5 "0123456789abcdef" gives "0123456789ab".
        rel = rel.length() > 12 ? rel.substring(0, 12) : (rel.isEmpty() ? version : rel);

        JsonObject apps = m.has("apps") && m.get("apps").isJsonObject() ? m.getAsJsonObject("apps") : new JsonObject();
        for (String[] spec : APPS)
        {
            // cloudlife reads setup, apk and jar from the manifest root; other apps are skipped
            // unless "apps" holds an object for them.
            JsonObject o = "cloudlife".equals(spec[0]) ? m
                : (apps.has(spec[0]) && apps.get(spec[0]).isJsonObject() ? apps.getAsJsonObject(spec[0]) : null);
            if (o == null) continue;
            java.util.List<String> slugs = Arrays.asList(spec[3].split(" "));
            String setup = str(o, "setup"), apk = str(o, "apk"), jar = "cloudlife".equals(spec[0]) ? str(o, "jar") : "";
            String apkV = str(o, "apk_version"); String apkRel = str(o, "apk_md5");
            if (!setup.isEmpty()) out.add(new Item(spec[0], spec[1], spec[2], slugs, "windows", "Windows installer", setup, version, cdn(setup, rel)));
            // The APK carries its own version and md5, falling back to the release tag when
            // apk_md5 is empty.
            if (!apk.isEmpty()) out.add(new Item(spec[0], spec[1], spec[2], slugs, "android", "Android app (APK)", apk, apkV,
                cdn(apk, apkRel.isEmpty() ? rel : apkRel.substring(0, Math.min(12, apkRel.length())))));
            if (!jar.isEmpty()) out.add(new Item(spec[0], spec[1], spec[2], slugs, "java", "Mac / Linux (Java JAR)", jar, version, cdn(jar, rel)));
        }
        return out;
    }

    /** CDN URL of an artifact; the stored file name carries a .bin suffix. */
    private static String cdn(String file, String v)
    {
        // Example: file "Cloud Mail.exe" with tag "abc" ends in
        // "install/Cloud%20Mail.exe.bin?v=abc". Only spaces are escaped.
        return "https://cdn.home-server.example/install/" + file.replace(" ", "%20") + ".bin"
            + (v.isEmpty() ? "" : "?v=" + v);
    }

    private static String str(JsonObject o, String k)
    {
        // Missing, null or non-primitive values all read as an empty string, which callers treat
        // as absent.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
        catch (Exception e) { return ""; }
    }

    private static String here()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "windows" : "java";
    }

    /**
     * Rank is 0 for this platform, else 10, plus the position in windows/android/java. On Windows:
     * windows 0, android 11, java 12; elsewhere: java 2, windows 10, android 11. here() never
     * yields "android".
     */
    private static int order(Item it)
    {
        // this platform first, then Windows, Android, Java
        return (it.platform.equals(here()) ? 0 : 10) +
            Arrays.asList("windows", "android", "java").indexOf(it.platform);
    }

    /** Normalize a slug: strip leading slashes and a "?page=" prefix, take
     *  the first segment. */
    private static String norm(String slug)
    {
        String s = slug == null ? "" : slug.trim().toLowerCase(Locale.ROOT).replaceAll("^/+", "").replaceFirst("^\\?page=", "");
        // Example: "/mail?x=1" and "?page=mail&x" both give "mail"; null or blank input gives "".
        return s.split("[?&#/]", -1)[0];
    }

    /** Items for a slug, current platform first; empty if none. */
    public static java.util.List<Item> forSlug(String slug)
    {
        String s = norm(slug);
        java.util.List<Item> out = new ArrayList<>();
        if (s.isEmpty()) return out;
        for (Item it : items)
        {
            if (!it.slugs.contains(s) && !it.app.equals(s)) continue;
            out.add(it);
        }
        // List.sort is stable, so equal ranks keep manifest order.
        out.sort(java.util.Comparator.comparingInt(Downloads::order));
        return out;
    }

    /** Every item matching ALL query words against its name, file, slugs and
     *  platform words. Empty query = nothing. */
    public static java.util.List<Item> search(String query)
    {
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        java.util.List<Item> out = new ArrayList<>();
        // A blank query trims to "", which splits into one empty word and returns nothing.
        if (words.length == 0 || words[0].isEmpty()) return out;
        for (Item it : items)
        {
            // Words match as substrings, so "win" finds Windows items; the trailing generic words
            // make "download" alone match every item.
            String hay = String.join(" ", it.name, it.label, it.file, it.platform, it.app,
                String.join(" ", it.slugs),
                "windows".equals(it.platform) ? "exe setup installer pc windows" : "",
                "android".equals(it.platform) ? "apk android phone mobile" : "",
                "java".equals(it.platform) ? "jar java mac linux chromebook" : "",
                "download downloads install installer app apps get").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!hay.contains(w)) { all = false; break; }
            if (all) out.add(it);
        }
        out.sort(java.util.Comparator.comparingInt(Downloads::order));
        return out;
    }

    /** Open the artifact URL in the system browser; copy the link if that fails. */
    public static void download(Item it)
    {
        if (it == null) return;
        try
        {
            Desktop.getDesktop().browse(new URI(it.url));
            Ui.toast("windows".equals(it.platform)
                ? "Downloading " + it.file + " in your browser - run it to install " + it.name + "."
                : "android".equals(it.platform)
                    ? "Downloading " + it.file + " - open it on your phone to install " + it.name + "."
                    : "Downloading " + it.file + " - double-click it (Java 17+) to start " + it.name + ".");
        }
        catch (Exception e)
        {
            // Browsing can fail without a desktop browser or on a headless system; the link is
            // copied instead.
            copyLink(it);
        }
    }

    public static void copyLink(Item it)
    {
        try
        {
            // Clipboard errors are swallowed; the user then gets no toast at all.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(it.url), null);
            Ui.toast("Download link copied");
        }
        catch (Exception ignored)
        {
        }
    }

    /** Append a separated group of download entries for {@code slug} to a
     *  menu. Nothing is added when the slug has no items. */
    public static void addTo(JPopupMenu menu, String slug)
    {
        java.util.List<Item> list = forSlug(slug);
        if (list.isEmpty()) return;
        menu.addSeparator();
        for (Item it : list)
        {
            JMenuItem mi = new JMenuItem(it.menuLabel());
            mi.setToolTipText(it.file);
            mi.addActionListener(x -> download(it));
            menu.add(mi);
        }
    }
}
