/*
 * Recognises special chat bodies and turns them into Swing cards or one-line chat-list previews.
 * Both preview and render trim the text and try the same checks in the same order: a payment, a
 * payment request, a phone number, then a site link, which link maps to a six-slot string array.
 * The first match wins, and anything else gives null. Cards take their gradient and border from
 * colors, get content from body and buttons, and are wrapped by limit to a clamped width. Button
 * clicks go through an Actions host, and request cards fetch and resolve their state through the
 * Cloud object.
 */
package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Turns special Cloud Messages bodies into rich cards in the launcher. Recognised bodies:
 *   <ul>
 *     <li>wallet card — cb:pay:&lt;amt&gt;:&lt;note&gt; / cb:req:&lt;id&gt; / cb:phone:&lt;num&gt;
 *     <li>link card   — site deep links (CloudFlix cinema, Cloud Stream,
 *                       Cloud Radio, the game, realms, the Cloud Market)
 *   </ul>
 * Anything else gets no card.
 */
public final class ChatCards {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private ChatCards() {}

    // ── parsing ───────────────────────────────────────────────────────────────
    private static final Pattern PAY   = Pattern.compile("^cb:pay:(\\d+):?(.*)$", Pattern.DOTALL);
    /**
     * The id must be digits only. It stays a string until resolve parses it.
     */
    private static final Pattern REQ   = Pattern.compile("^cb:req:(\\d+)$");
    /**
     * Accepts 3 to 24 digits, spaces, parentheses or hyphens, with an optional leading plus.
     * Bodies outside this get no card, though preview still labels any body with the cb:phone:
     * prefix.
     */
    private static final Pattern PHONE = Pattern.compile("^cb:phone:(\\+?[\\d\\s()-]{3,24})$");
    private static final Pattern CLOUD_URL = Pattern.compile(
        "^(?:https?://(?:www\\.|cdn\\.)?sitehub\\.example)?(/[^\\s]*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Percent escapes are decoded as UTF-8 after plus signs become spaces. A malformed escape such
     * as "%zz" throws, and the input is then returned unchanged.
     */
    private static String dec(String s) {
        try { return URLDecoder.decode(s.replace("+", " "), StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }
    /**
     * Groups thousands US-style, so 1234567 becomes "1,234,567".
     */
    private static String fmt(long n) { return String.format(Locale.US, "%,d", n); }
    /**
     * BigInteger lets any run of matched digits be grouped, even past the range of long.
     */
    private static String fmt(String digits) { return String.format(Locale.US, "%,d", new BigInteger(digits)); }

    /**
     * Splits on "&" and decodes each key and value, keeping first-insertion order, with later
     * duplicates overwriting earlier values. For "a=1&b&=x" it yields a=1 and b="", and drops "=x"
     * because its key is empty. A null query gives an empty map.
     */
    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            else if (!kv.isEmpty()) m.put(dec(kv), "");
        }
        return m;
    }

    /** Map a site path+query to a card: {class, kicker, title, sub, button, preview} or null. */
    private static String[] link(String text) {
        // The pattern is anchored, so the whole trimmed text must be the link; any surrounding
        // words mean no card.
        Matcher m = CLOUD_URL.matcher(text.trim());
        if (!m.find()) return null;
        URI u;
        // Re-rooting the path on the site host lets URI split the path from the raw query. A path
        // URI rejects yields no card.
        try { u = new URI("https://sitehub.example" + m.group(1)); } catch (Exception e) { return null; }
        // Only the path is lowercased; query keys are still matched case-sensitively.
        String p = u.getPath() == null ? "" : u.getPath().toLowerCase();
        Map<String, String> q = query(u.getRawQuery());
        // Rules are checked top to bottom and the first match wins. A bare key counts as present,
        // because query stores "" for it, so "/cloudflix?cinema" qualifies.
        if (p.startsWith("/cloudflix") && q.get("cinema") != null)
            return new String[]{"cin", "🎬 Cinema invite", "Watch together",
                "Join the cinema on CloudFlix", "Join", "🎬 Cinema invite"};
        if (p.startsWith("/cloud-stream") && (q.get("v") != null || q.get("stream") != null))
            return new String[]{"live", "📡 Live stream", "Live on Cloud Stream", "Tap to watch", "Watch", "📡 Live stream"};
        if (p.startsWith("/cloud-radio"))
            return new String[]{"radio", "📻 Cloud Radio", "Listen together",
                q.get("join") != null ? "Join the station" : "Open Cloud Radio", "Listen", "📻 Cloud Radio invite"};
        // The \b stops longer names from matching: "/mycraft" and "/mycraft/play" match,
        // "/mycraftx" does not.
        if (p.matches("^/(cloudlife|cl3|mycraft)\\b.*"))
            return new String[]{"game", "🎮 CloudLife³",
                (q.get("world") != null || q.get("realm") != null) ? "Join me in CloudLife" : "Play CloudLife³",
                "Build with friends", "Play", "🎮 CloudLife invite"};
        if (p.matches("^/(realm-browser|realms|realm-manager)\\b.*"))
            return new String[]{"game", "🏰 Realm", "A CloudLife³ realm",
                q.get("realm") != null ? "Realm #" + q.get("realm") : "Browse realms", "Open", "🏰 Realm link"};
        if (p.matches("^/cloud-market\\b.*"))
            return new String[]{"", "🛒 Cloud Market", q.get("item") != null ? "A market item" : "Cloud Market",
                "Skins, blocks, files and land", "Open", "🛒 Cloud Market link"};
        return null;
    }

    /** One-line chat-list preview for special bodies, or null when the body isn't one. */
    public static String preview(String text, boolean own) {
        String t = text == null ? "" : text.trim();
        Matcher m = PAY.matcher(t);
        // Example: "cb:pay:1500:Lunch" with own false becomes "💠 Sent you 1,500 CB · Lunch".
        if (m.find()) return "💠 " + (own ? "You sent " : "Sent you ") + fmt(m.group(1)) + " CB"
            + (m.group(2).isEmpty() ? "" : " · " + dec(m.group(2)));
        if (REQ.matcher(t).find()) return "💠 Payment request";
        // This checks only the prefix, while render also requires PHONE to match.
        if (t.startsWith("cb:phone:")) return "📞 Shared a Cloud Number";
        String[] l = link(t);
        // Slot 5 of the link array holds the preview text.
        return l == null ? null : l[5];
    }

    // ── rendering ─────────────────────────────────────────────────────────────
    /** Colours per class: {gradient tint, border}. */
    private static Color[] colors(String cls) {
        // Each pair is a translucent tint and a border colour. Any other class, including the ""
        // used by phone and market cards, gets the default pair.
        switch (cls) {
            case "pay":   return new Color[]{new Color(16, 185, 129, 97), new Color(110, 231, 183, 102)};
            case "req":   return new Color[]{new Color(245, 158, 11, 89), new Color(252, 211, 77, 102)};
            case "cin":   return new Color[]{new Color(225, 29, 72, 89), new Color(253, 164, 175, 102)};
            case "live":  return new Color[]{new Color(239, 68, 68, 97), new Color(252, 165, 165, 102)};
            case "radio": return new Color[]{new Color(14, 165, 233, 89), new Color(125, 211, 252, 102)};
            case "game":  return new Color[]{new Color(34, 197, 94, 89), new Color(134, 239, 172, 102)};
            default:      return new Color[]{new Color(99, 102, 241, 89), new Color(165, 180, 252, 89)};
        }
    }

    /** Host for the card buttons: opens a site path on the web, or an app by slug. */
    public interface Actions {
        void openWeb(String path);
        void openApp(String slug, String path);
    }

    /**
     * The field named cls holds the tint colour, not the class name.
     */
    static final class Card extends Kit.Box {
        private final Color cls;
        Card(String cls) {
            super(null, 14);
            Color[] c = colors(cls);
            this.paint = null;
            border(c[1]);
            this.cls = c[0];
            setLayout(new BorderLayout());
            pad(12, 14, 12, 14);
        }
        @Override protected void paintComponent(Graphics graphics) {
            // diagonal gradient from the tint over the ink colour to ink #11112c
            Graphics2D g2 = (Graphics2D) graphics.create();
            Kit.aa(g2);
            // The gradient is rebuilt on every paint from the current width and height, before the
            // superclass paint call, so it spans corner to corner after a resize.
            this.paint = new GradientPaint(0, 0, blend(cls), getWidth(), getHeight(), new Color(17, 17, 44));
            g2.dispose();
            super.paintComponent(graphics);
        }
        /**
         * Alpha-over per channel: tint·a + ink·(1−a), with ink (17,17,44). For the pay tint
         * (16,185,129,97), a≈0.380, giving about (17,81,76).
         */
        private static Color blend(Color c) { // tint composited over the ink gradient end
            float a = c.getAlpha() / 255f;
            return new Color(Math.round(c.getRed()   * a + 17f * (1 - a)),
                             Math.round(c.getGreen() * a + 17f * (1 - a)),
                             Math.round(c.getBlue()  * a + 44f * (1 - a)));
        }
    }

    /**
     * Stacks the upper-cased kicker, the title (monospaced when mono is set, as for phone numbers)
     * and an optional sub line. A null or empty sub adds neither the gap nor the text.
     */
    private static JComponent body(String kicker, String title, String sub, boolean mono) {
        JPanel col = Kit.col();
        col.add(Kit.full(Kit.text(kicker.toUpperCase(), Font.BOLD, 11, new Color(238, 240, 255, 204))));
        col.add(Kit.vgap(2));
        Kit.Text t = new Kit.Text(title, mono ? new Font("Monospaced", Font.BOLD, Kit.px(20)) : Kit.font(Font.BOLD, 20f),
            Color.WHITE, 2);
        col.add(Kit.full(t));
        if (sub != null && !sub.isEmpty()) {
            col.add(Kit.vgap(3));
            col.add(Kit.full(Kit.wrap(sub, Font.PLAIN, 13, new Color(238, 240, 255, 217), 4)));
        }
        return col;
    }

    /**
     * Puts the given buttons in one row, with a top margin of 6 scaled px.
     */
    private static JComponent buttons(JComponent... bs) {
        JPanel p = Kit.flow(8);
        p.setBorder(new EmptyBorder(Kit.px(6), 0, 0, 0));
        for (JComponent b : bs) p.add(b);
        return p;
    }

    /** Build the card for a special body, or null when it isn't one (sender = own). */
    public static JComponent render(String text, boolean own, Cloud cloud, Actions act) {
        // Checks run in the same order as preview, so the two agree on which bodies are special.
        String t = text == null ? "" : text.trim();
        Matcher m = PAY.matcher(t);
        if (m.find()) {
            Card c = new Card("pay");
            String note = dec(m.group(2));
            JPanel col = Kit.col();
            // Only received amounts get a leading "+". The note is quoted only when it is
            // non-empty after decoding.
            col.add(Kit.full(body("💠 CloudBits " + (own ? "sent" : "received"),
                (own ? "" : "+") + fmt(m.group(1)) + " CB",
                note.isEmpty() ? null : "“" + note + "”", false)));
            col.add(Kit.full(buttons(Kit.small(own ? "View wallet" : "Open wallet", Kit.Style.CB,
                () -> act.openWeb("?page=cloudbits")))));
            c.add(col);
            return limit(c);
        }
        m = REQ.matcher(t);
        if (m.find()) {
            final Card c = new Card("req");
            final String id = m.group(1);
            JPanel col = Kit.col();
            // "…" is a placeholder until the request loads. amt, memo and actRow are final so the
            // callback can fill them in place.
            final Kit.Text amt = new Kit.Text("…", Kit.font(Font.BOLD, 20f), Color.WHITE);
            final Kit.Text memo = Kit.wrap("", Font.PLAIN, 13, new Color(238, 240, 255, 217), 3);
            final JPanel actRow = Kit.flow(8);
            col.add(Kit.full(Kit.text("💠 PAYMENT REQUEST", Font.BOLD, 11, new Color(238, 240, 255, 204))));
            col.add(Kit.vgap(2));
            col.add(Kit.full(amt));
            col.add(Kit.full(memo));
            col.add(Kit.full(actRow));
            c.add(col);
            // A one-slot array lets the lambda refer to itself, so every resolve reruns the same
            // load and refreshes this card.
            final Runnable[] load = new Runnable[1];
            load[0] = () -> Ui.async(cloud.cb("request_get", Map.of("id", id)), d -> {
                JsonObject q = Ui.o(d.get("request"));
                long a = Ui.n(q, "amount");
                amt.setText(fmt(a) + " CB");
                boolean toMe = Ui.b(q, "to_me");
                // to_me sets both the wording and the buttons: the payer can pay or decline, while
                // the requester can only cancel.
                memo.setText((toMe ? Ui.s(q, "requester") + " asked you" : "You asked " + Ui.s(q, "payer"))
                    + (Ui.s(q, "memo").isEmpty() ? "" : " · “" + Ui.s(q, "memo") + "”"));
                // The row is cleared first so a reload does not stack a second set of buttons.
                actRow.removeAll();
                String st = Ui.s(q, "status");
                if ("pending".equals(st)) {
                    if (toMe) {
                        actRow.add(Kit.small("Pay " + fmt(a) + " CB", Kit.Style.PRIMARY, () -> {
                            // Paying asks for confirmation first; decline and cancel act at once.
                            if (Kit.confirm(c, "Pay " + fmt(a) + " CB?",
                                "Pay " + Ui.s(q, "requester") + " " + fmt(a) + " CloudBits"
                                    + (Ui.s(q, "memo").isEmpty() ? "" : " for \"" + Ui.s(q, "memo") + "\"") + "?", "Pay", false))
                                resolve(cloud, id, "pay", load[0]);
                        }));
                        actRow.add(Kit.small("Decline", Kit.Style.CB, () -> resolve(cloud, id, "decline", load[0])));
                    } else
                        actRow.add(Kit.small("Cancel request", Kit.Style.CB, () -> resolve(cloud, id, "cancel", load[0])));
                } else {
                    // Known final states get fixed labels, and any other status string is shown as
                    // it is in the pill.
                    String label = "paid".equals(st) ? "✔ Paid"
                        : "declined".equals(st) ? "Declined" : "cancelled".equals(st) ? "Cancelled" : st;
                    Kit.Box pill = new Kit.Box(new Color(255, 255, 255, 36), 999);
                    pill.pad(3, 9, 3, 9);
                    pill.add(Kit.text(label, Font.BOLD, 12, Color.WHITE));
                    actRow.add(pill);
                }
                actRow.revalidate();
                c.revalidate();
                c.repaint();
            }, e -> { amt.setText("Request"); memo.setText("Open your wallet to see it."); });
            // The first fetch starts while the card is still being built.
            load[0].run();
            return limit(c);
        }
        m = PHONE.matcher(t);
        if (m.find()) {
            String n = m.group(1).trim();
            Card c = new Card("");
            JPanel col = Kit.col();
            col.add(Kit.full(body("📞 Cloud Number", n, own ? "You shared your number"
                : "Shared their Cloud Number with you", true)));
            col.add(Kit.full(buttons(
                Kit.small("Call", Kit.Style.PRIMARY, () -> act.openApp("cloud-phone", "?dial=" + n.replaceAll("\\D", ""))),
                Kit.small("Copy", Kit.Style.CB, () -> {
                    // Copies the number as displayed, formatting included.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(n), null);
                    Ui.toast("Copied " + n, true);
                }))));
            c.add(col);
            return limit(c);
        }
        String[] l = link(t);
        if (l != null) {
            // Matched again only to recover the path in its original case, since link lowercased
            // its copy. find cannot fail here because link just matched the same trimmed text.
            Matcher um = CLOUD_URL.matcher(t);
            um.find();
            String path = um.group(1);
            Card c = new Card(l[0]);
            JPanel col = Kit.col();
            col.add(Kit.full(body(l[1], l[2], l[3], false)));
            col.add(Kit.full(buttons(Kit.small(l[4], Kit.Style.PRIMARY, () -> {
                // The slug is everything before "?" or "#" once leading slashes are stripped. So
                // only "/cloudlife", "/cl3" or "/mycraft", optionally with a query, open the app,
                // while "/mycraft/play" opens on the web.
                String slug = path.replaceAll("^/+", "").split("[?#]", -1)[0];
                if (slug.matches("(?i)cloudlife|cl3|mycraft")) act.openApp("cloudlife", path);
                else act.openWeb(path);
            }))));
            c.add(col);
            return limit(c);
        }
        return null;
    }

    /**
     * Sends id and act, with the id as a number. On success it shows a toast matching act and
     * calls reload so the card shows the new status. Failures are passed to Ui::toast.
     */
    private static void resolve(Cloud cloud, String id, String act, Runnable reload) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(id));
        o.addProperty("act", act);
        Ui.async(cloud.cbPost("request_resolve", o), r -> {
            Ui.toast("pay".equals(act) ? "Paid" : "decline".equals(act) ? "Declined" : "Cancelled", true);
            reload.run();
        }, Ui::toast);
    }

    /** Card width sized to its content, clamped to 220–340 scaled px. */
    private static JComponent limit(Card c) {
        // Clearing any fixed size makes getPreferredSize report the layout's natural size.
        c.setPreferredSize(null);
        Dimension d = c.getPreferredSize();
        // If px returns its argument unchanged, a natural width of 180 becomes 220, 400 becomes
        // 340, and 300 stays 300.
        int w = Math.max(Kit.px(220), Math.min(Kit.px(340), d.width));
        // The width is fixed when the card is built, but the height follows the card's current
        // preferred height, so text added later by the request load can grow it. Returning the
        // preferred size as the maximum keeps box layouts from stretching it.
        JPanel wrap = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                Dimension p = c.getPreferredSize();
                return new Dimension(w, p.height);
            }
            @Override public Dimension getMaximumSize() { return getPreferredSize(); }
        };
        wrap.setOpaque(false);
        wrap.add(c);
        return wrap;
    }

    /** Convenience Actions impl: "open in launcher" for apps, rest of the site webward. */
    public static Actions actions(Consumer<String> openWeb) {
        return new Actions() {
            @Override public void openWeb(String path) { openWeb.accept(path); }
            @Override public void openApp(String slug, String path) {
                // "cloudlife" always opens the launcher page and ignores the path. Other slugs
                // open a launcher page when NativeApp knows them; otherwise they go to the web,
                // using "/slug" when the path is null.
                if ("cloudlife".equals(slug))
                    LauncherMain.openPage("cloudlife");
                else if (NativeApp.forSlug(slug) != null)
                    LauncherMain.openPage(slug, path);
                else
                    openWeb.accept(path != null ? path : "/" + slug);
            }
        };
    }
}
