package cloud.cyritro.mycraft.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The native CloudLife apps (mail, chat, phone, drive, desktop), each with its
 * own title, path, executable name and a generated icon drawn on a colored tile.
 */
public enum NativeApp {
    MAIL("mail", "Cloud Mail", "/mail", true, "CloudMail.exe", 0x2563EB, 0x7C3AED),
    CHAT("chat", "Cloud Chat", "/im", true, "CloudChat.exe", 0x0EA5E9, 0x6366F1),
    PHONE("phone", "Cloud Phone", "/cloud-phone", true, "CloudPhone.exe", 0x10B981, 0x0EA5E9),
    DRIVE("drive", "Cloud Drive", "/files", true, "CloudDrive.exe", 0xF59E0B, 0xEF4444),
    DESKTOP("desktop", "Cloud Desktop", "", false, "CloudDesktop.exe", 0x6366F1, 0xA855F7);

    public final String id;
    public final String title;
    public final String path;
    public final boolean appMode;
    public final String exe;
    /**
     * Gradient start and end colours in 0xRRGGBB, reused as accent colours inside the glyphs.
     */
    final int c1, c2;

    NativeApp(String id, String title, String path, boolean appMode, String exe, int c1, int c2) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.appMode = appMode;
        this.exe = exe;
        this.c1 = c1;
        this.c2 = c2;
    }

    /**
     * Only the argument is lower-cased, so matching relies on the ids being lower case already.
     */
    public static NativeApp byId(String id) {
        if (id == null) return null;
        for (NativeApp a : values()) if (a.id.equals(id.toLowerCase(Locale.ROOT))) return a;
        return null;
    }

    /**
     * The native app for a URL slug, ignoring leading slashes and anything after
     * '?', '&amp;' or '#'; null if the slug belongs to none of them.
     */
    public static NativeApp forSlug(String slug) {
        if (slug == null) return null;
        // Lower-cases, keeps only what comes before the first '?', '&' or '#', then strips leading
        // slashes. "/Mail?x=1" becomes "mail", and an empty result (e.g. "?x") maps to DESKTOP.
        String s = slug.toLowerCase(Locale.ROOT).split("[?&#]", -1)[0].replaceAll("^/+", "");
        return switch (s) {
            case "mail", "webmail", "cloud-mail", "cloudmail" -> MAIL;
            case "im", "messages", "chat", "cloud-chat", "cloudchat" -> CHAT;
            case "cloud-phone", "phone", "cloudphone" -> PHONE;
            case "files", "drive", "cloud-drive", "clouddrive" -> DRIVE;
            case "desktop", "cloud-desktop", "" -> DESKTOP;
            default -> null;
        };
    }

    /** App ids and titles, including the CloudLife entries. */
    public static Map<String, String> available() {
        // Insertion order: the apps in declaration order, then the two extra entries.
        Map<String, String> m = new LinkedHashMap<>();
        for (NativeApp a : values()) m.put(a.id, a.title);
        m.put("cloudlife", "CloudLife\u00b3");
        m.put("launcher", "CloudLife Launcher");
        return m;
    }

    // Icons are built once per app and size and then shared.
    private static final Map<String, Image> ICONS = new ConcurrentHashMap<>();

    /** The icon at an exact size. */
    public Image icon(int size) {
        // The key joins id and size, e.g. "mail16". Each image is drawn once and handed to every
        // caller, so callers must not draw on it.
        return ICONS.computeIfAbsent(id + size, k -> draw(this, size));
    }

    /** A set of common sizes, e.g. for setIconImages. */
    public List<Image> icons() {
        List<Image> l = new ArrayList<>();
        for (int s : new int[]{16, 24, 32, 48, 64, 128, 256}) l.add(icon(s));
        return l;
    }

    /** Draws the app's white glyph on a rounded gradient tile at the given size. */
    public static BufferedImage draw(NativeApp a, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // The gradient runs corner to corner in pixel space, set before the scale below is
        // applied.
        g.setPaint(new GradientPaint(0, 0, new Color(a.c1), size, size, new Color(a.c2)));
        // Corner radius is 42% of the tile size, so the shape looks the same at every size.
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.42f, size * 0.42f));

        // Everything below is drawn on a 64x64 canvas and scaled to the requested size.
        float s = size / 64f;
        g.scale(s, s);
        g.setColor(Color.WHITE);
        // Each glyph is filled in white first, then its details are painted over it in a tile
        // colour.
        switch (a) {
            case MAIL -> {
                g.fill(new RoundRectangle2D.Float(12, 18, 40, 28, 7, 7));
                g.setColor(new Color(a.c1));
                g.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D p = new Path2D.Float();
                p.moveTo(15, 22);
                p.lineTo(32, 34);
                p.lineTo(49, 22);
                g.draw(p);
            }
            case CHAT -> {
                g.fill(new RoundRectangle2D.Float(11, 14, 42, 29, 14, 14));
                Path2D t = new Path2D.Float();
                t.moveTo(19, 40);
                t.lineTo(16, 52);
                t.lineTo(29, 42);
                t.closePath();
                g.fill(t);
                g.setColor(new Color(a.c1));
                for (int i = 0; i < 3; i++) g.fillOval(21 + i * 9, 26, 5, 5);
            }
            case PHONE -> {
                // a handset
                Path2D p = new Path2D.Float();
                p.moveTo(22, 13);
                p.curveTo(25, 13, 27, 20, 28, 24);
                p.curveTo(29, 27, 25, 28, 24, 31);
                p.curveTo(26, 37, 29, 40, 34, 42);
                p.curveTo(37, 40, 38, 36, 41, 37);
                p.curveTo(45, 38, 51, 40, 51, 43);
                p.curveTo(51, 47, 47, 52, 42, 52);
                p.curveTo(26, 51, 13, 38, 12, 22);
                p.curveTo(12, 17, 18, 13, 22, 13);
                p.closePath();
                g.fill(p);
            }
            case DRIVE -> {
                Path2D f = new Path2D.Float();
                f.moveTo(10, 20);
                f.quadTo(10, 15, 15, 15);
                f.lineTo(26, 15);
                f.lineTo(31, 20);
                f.lineTo(49, 20);
                f.quadTo(54, 20, 54, 25);
                f.lineTo(54, 45);
                f.quadTo(54, 50, 49, 50);
                f.lineTo(15, 50);
                f.quadTo(10, 50, 10, 45);
                f.closePath();
                g.fill(f);
                g.setColor(new Color(a.c2));
                g.fillOval(22, 32, 10, 10); // a cloud on the folder
                g.fillOval(27, 27, 13, 13);
                g.fillOval(35, 32, 10, 10);
                g.fillRect(27, 37, 14, 5);
            }
            // Also catches any constant without its own case, so every app gets a glyph.
            default -> {
                // a monitor on a stand with a cloud on its screen
                g.fill(new RoundRectangle2D.Float(10, 14, 44, 30, 6, 6));
                g.fillRect(29, 44, 6, 6);
                g.fill(new RoundRectangle2D.Float(21, 49, 22, 4, 3, 3));
                g.setColor(new Color(a.c1));
                g.fillOval(20, 27, 10, 10);
                g.fillOval(26, 22, 13, 13);
                g.fillOval(34, 27, 10, 10);
                g.fillRect(25, 32, 14, 5);
            }
        }
        g.dispose();
        return img;
    }

    /** Writes &lt;id&gt;-&lt;size&gt;.png for every app and size into args[0], or "icons" by default. */
    public static void main(String[] args) throws Exception {
        // Writes a wider size set than icons(), for use outside the running launcher.
        File out = new File(args.length > 0 ? args[0] : "icons");
        out.mkdirs();
        for (NativeApp a : values())
            for (int s : new int[]{16, 24, 32, 48, 64, 72, 96, 128, 144, 192, 256, 512})
                ImageIO.write(draw(a, s), "png", new File(out, a.id + "-" + s + ".png"));
    }
}
