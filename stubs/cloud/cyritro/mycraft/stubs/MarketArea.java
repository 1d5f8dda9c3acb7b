/*
 * Stand-in for the CloudLife web site, NOT part of the product: wallet and CloudBits, market, store, skins, textures
 * and the desktop (land: MarketAreaLand, realms and the start menu: MarketAreaRealms).
 */
package cloud.cyritro.mycraft.stubs;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static cloud.cyritro.mycraft.stubs.StandInSite.ok;

final class MarketArea implements Area {
    static final int PAGE = 24;

    /** The market of one site: items by id (official catalogue, studio designs, listed files). */
    static final class Market {
        final Map<Long, JsonObject> items = new ConcurrentHashMap<>();
        final AtomicLong ids = new AtomicLong();
    }

    /** The stored item (null when there is none); {@code data.file_id} names the Drive file of a file item. */
    static JsonObject item(StandInSite site, long id) {
        return market(site).items.get(id);
    }

    /** True when the account bought the item or made it. */
    static boolean owns(StandInSite site, Account a, long id) {
        JsonObject it = item(site, id);
        return a != null && it != null && (owned(a).contains(id) || it.get("creator_id").getAsInt() == a.id);
    }

    static Market market(StandInSite site) {
        return (Market) site.state.get("market");
    }

    @SuppressWarnings("unchecked")
    static Set<Long> owned(Account a) {
        return (Set<Long>) a.data.computeIfAbsent("market.owned", k -> ConcurrentHashMap.newKeySet());
    }

    static long equipped(Account a) {
        return (Long) a.data.getOrDefault("market.skin", 0L);
    }

    static JsonElement equippedJson(Account a) {
        long e = a == null ? 0 : equipped(a);
        return e == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(e);
    }

    @Override
    public void register(StandInSite site) {
        Market m = new Market();
        site.state.put("market", m);
        catalogue(m);

        site.cb("wallet", r -> {
            Account a = r.user();
            JsonObject w = new JsonObject();
            w.addProperty("user_id", a.id);
            w.addProperty("balance", a.balance);
            JsonObject o = ok();
            o.addProperty("username", a.username);
            o.add("wallet", w);
            return o;
        });
        site.cb("packages", r -> {
            JsonArray ps = new JsonArray();
            long[][] rows = {{500, 0, 499}, {1200, 100, 999}, {2600, 400, 1999}, {6000, 1500, 4499}};
            for (long[] p : rows) {
                JsonObject o = new JsonObject();
                o.addProperty("name", String.format("%,d CB", p[0]));
                o.addProperty("bits", p[0]);
                o.addProperty("bonus", p[1]);
                o.addProperty("price_cents", p[2]);
                ps.add(o);
            }
            JsonObject o = ok();
            o.add("packages", ps);
            return o;
        });
        site.site("desktop_get_all", r -> {
            r.user();
            String[][] pages = {{"cloudlife", "CloudLife³"}, {"cloud-market", "Cloud Market"}, {"realms", "CloudLife Realms"},
                {"realm-browser", "Realm Browser"}, {"skin-studio", "Skin Studio"}, {"block-studio", "Block Studio"},
                {"cloudbits", "CloudBits Wallet"}, {"im", "Cloud Chat"}, {"mail", "Cloud Mail"}, {"files", "Cloud Drive"},
                {"cloud-phone", "Cloud Phone"}};
            JsonArray ps = new JsonArray();
            for (String[] p : pages) {
                JsonObject o = new JsonObject();
                o.addProperty("page_slug", p[0]);
                o.addProperty("title", p[1]);
                o.addProperty("desktop_group", "user");
                o.addProperty("enabled", true);
                ps.add(o);
            }
            JsonObject o = ok();
            o.add("pages", ps);
            o.add("shortcuts", new JsonArray());
            return o;
        });

        site.cb("market_browse", r -> {
            Account a = r.account();
            String kind = r.p("kind", ""), q = r.p("q", "").toLowerCase(), cat = r.p("category", "");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject it : m.items.values()) {
                if (!"listed".equals(s(it, "status"))) continue;
                if (!kind.isEmpty() && !kind.equals(s(it, "kind"))) continue;
                if (!q.isEmpty() && !s(it, "name").toLowerCase().contains(q) && !s(it, "creator").toLowerCase().contains(q)) continue;
                if (!cat.isEmpty() && !cat.equals(s(it.getAsJsonObject("data"), "category"))) continue;
                if (r.b("free") && it.get("price").getAsLong() > 0) continue;
                if (r.b("featured") && !it.get("official").getAsBoolean()) continue;
                l.add(it);
            }
            l.sort(switch (r.p("sort", "popular")) {
                case "new" -> Comparator.comparingLong((JsonObject it) -> -it.get("id").getAsLong());
                case "price_asc" -> Comparator.comparingLong((JsonObject it) -> it.get("price").getAsLong());
                case "price_desc" -> Comparator.comparingLong((JsonObject it) -> -it.get("price").getAsLong());
                default -> Comparator.comparingLong((JsonObject it) -> -it.get("sales").getAsLong());
            });
            int from = (int) Math.min(l.size(), r.n("page") * PAGE);
            JsonObject o = ok();
            o.add("items", views(site, l.subList(from, Math.min(l.size(), from + PAGE)), a));
            o.addProperty("more", from + PAGE < l.size());
            o.add("equipped_skin", equippedJson(a));
            return o;
        });
        site.cb("market_item", r -> {
            JsonObject o = ok();
            o.add("item", view(site, find(m, r.n("id")), r.account()));
            return o;
        });
        site.cb("market_buy", r -> {
            Account a = r.user();
            JsonObject it = find(m, r.n("id"));
            long id = it.get("id").getAsLong(), price = it.get("price").getAsLong();
            synchronized (site) {
                if (owns(site, a, id)) throw new Refusal("You already own this");
                if (!"listed".equals(s(it, "status"))) throw new Refusal("This item is not for sale");
                Account seller = site.accountsById.get(it.get("creator_id").getAsInt());
                site.pay(a, seller, price);
                if (seller != null) {
                    long fee = price - price * 9 / 10; // the seller keeps 90%
                    site.pay(seller, null, fee);
                    earned(seller).addAndGet(price - fee);
                }
                owned(a).add(id);
                it.addProperty("sales", it.get("sales").getAsLong() + 1);
            }
            JsonObject o = ok();
            o.addProperty("balance", a.balance);
            o.add("item", view(site, it, a));
            DriveArea.DriveFile f = "file".equals(s(it, "kind")) ? DriveArea.file(site, it.getAsJsonObject("data").get("file_id").getAsLong()) : null;
            if (f != null) o.addProperty("drive_file_id", Long.toString(DriveArea.purchaseCopy(site, a, f).id()));
            return o;
        });
        site.cb("equip_skin", r -> {
            Account a = r.user();
            long id = r.n("item_id");
            if (id == 0) a.data.remove("market.skin");
            else {
                JsonObject it = find(m, id);
                if (!"skin".equals(s(it, "kind"))) throw new Refusal("That item is not a skin");
                if (!owns(site, a, id)) throw new Refusal("Buy this skin first");
                a.data.put("market.skin", id);
            }
            return ok();
        });
        site.cb("locker", r -> {
            Account a = r.user();
            String kind = r.p("kind", "");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject it : m.items.values()) {
                if (owns(site, a, it.get("id").getAsLong()) && (kind.isEmpty() || kind.equals(s(it, "kind")))) l.add(it);
            }
            l.sort(Comparator.comparingLong(it -> it.get("id").getAsLong()));
            JsonObject o = ok();
            o.add("items", views(site, l, a));
            o.add("equipped_skin", equippedJson(a));
            return o;
        });
        site.cb("creations", r -> {
            Account a = r.user();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject it : m.items.values()) if (it.get("creator_id").getAsInt() == a.id) l.add(it);
            l.sort(Comparator.comparingLong(it -> -it.get("id").getAsLong()));
            JsonObject o = ok();
            o.add("shop", shop(site, a));
            o.addProperty("earned", earned(a).get());
            o.add("items", views(site, l, a));
            return o;
        });
        site.cb("market_shops", r -> {
            Account viewer = r.account();
            String q = r.p("q", "").toLowerCase();
            JsonArray shops = new JsonArray();
            for (Account a : site.accountsById.values()) {
                List<JsonObject> l = listed(m, a);
                JsonObject s = shop(site, a);
                if (l.isEmpty() || !(s(s, "name") + " " + s(s, "tagline") + " " + a.username).toLowerCase().contains(q)) continue;
                s.addProperty("user_id", a.id);
                s.add("preview", views(site, l.subList(0, Math.min(4, l.size())), viewer));
                shops.add(s);
            }
            JsonObject o = ok();
            o.add("shops", shops);
            return o;
        });
        site.cb("market_shop", r -> {
            Account a = site.accountsById.get((int) r.n("user_id"));
            if (a == null) throw new Refusal("No such shop");
            JsonObject o = ok();
            o.add("shop", shop(site, a));
            o.add("items", views(site, listed(m, a), r.account()));
            return o;
        });
        site.cb("shop_save", r -> {
            Account a = r.user();
            String color = r.p("color", "#7c83ff");
            if (!color.matches("#[0-9a-fA-F]{6}")) throw new Refusal("Colour must look like #rrggbb");
            JsonObject s = new JsonObject();
            s.addProperty("name", r.p("name", a.username + "'s shop"));
            s.addProperty("tagline", r.p("tagline", ""));
            s.addProperty("color", color);
            a.data.put("market.shop", s);
            return ok();
        });
        site.cb("market_update", r -> {
            Account a = r.user();
            JsonObject it = mine(m, a, r.n("id"));
            if (r.n("price") < 0) throw new Refusal("The price can't be negative");
            String status = r.p("status", s(it, "status"));
            if (!List.of("listed", "unlisted", "draft").contains(status)) throw new Refusal("Unknown status: " + status);
            synchronized (site) {
                it.addProperty("name", r.p("name", s(it, "name")));
                if (r.p("description") != null) it.addProperty("description", r.p("description"));
                if (r.p("price") != null) it.addProperty("price", r.n("price"));
                it.addProperty("status", status);
                if (r.json.has("data") && !"file".equals(s(it, "kind"))) it.add("data", studioData(r.json.get("data"), s(it, "kind")));
            }
            return ok();
        });
        site.cb("market_delete", r -> {
            Account a = r.user();
            JsonObject it = mine(m, a, r.n("id"));
            boolean kept = it.get("sales").getAsLong() > 0;
            if (kept) it.addProperty("status", "removed");
            else m.items.remove(it.get("id").getAsLong());
            JsonObject o = ok();
            o.addProperty("kept_for_buyers", kept);
            return o;
        });
        site.cb("market_create", r -> {
            Account a = r.user();
            String kind = r.p("kind", "");
            String status = r.p("status", "listed");
            if (!List.of("listed", "unlisted", "draft").contains(status)) throw new Refusal("Unknown status: " + status);
            if (r.n("price") < 0) throw new Refusal("The price can't be negative");
            JsonObject data;
            String name = r.p("name", "");
            if ("file".equals(kind)) {
                DriveArea.DriveFile f = DriveArea.file(site, r.n("file_id"));
                if (f == null || f.ownerId() != a.id) throw new Refusal("Pick a file from your Cloud Drive");
                if (!r.b("rights")) throw new Refusal("Please confirm that you may sell this file");
                data = fileData(f, r.p("category"), r.p("cover"));
                if (name.isEmpty()) name = f.name();
            } else if ("skin".equals(kind) || "block".equals(kind)) {
                data = studioData(r.json.get("data"), kind);
            } else throw new Refusal("Unknown item kind: " + kind);
            if (name.isBlank()) throw new Refusal("Give it a name");
            JsonObject it = add(m, name, kind, a, r.n("price"), data);
            it.addProperty("status", status);
            it.addProperty("description", r.p("description", ""));
            if (r.json.has("props") && r.json.get("props").isJsonObject()) it.add("props", r.json.getAsJsonObject("props"));
            JsonObject o = ok();
            o.add("item", view(site, it, a));
            return o;
        });
        site.cb("textures", r -> {
            JsonObject tex = new JsonObject();
            for (String id : r.p("ids", "").split(",")) {
                JsonObject it = id.isBlank() ? null : m.items.get(Long.parseLong(id.trim()));
                if (it == null) continue;
                JsonObject t = new JsonObject();
                for (String k : new String[]{"id", "name", "kind", "props", "data"}) t.add(k, it.get(k));
                tex.add(id.trim(), t);
            }
            JsonObject o = ok();
            o.add("textures", tex);
            return o;
        });
        site.cb("skins_for_players", r -> {
            JsonObject skins = new JsonObject();
            for (String id : r.p("player_ids", "").split(",")) {
                Account p = id.isBlank() ? null : site.accountsById.get(Integer.parseInt(id.trim()));
                if (p != null && equipped(p) != 0) skins.addProperty(id.trim(), equipped(p));
            }
            JsonObject o = ok();
            o.add("mine", equippedJson(r.account()));
            o.add("skins", skins);
            return o;
        });

        MarketAreaLand.register(site);
        MarketAreaRealms.register(site);
    }

    // ---- the official catalogue ----

    private static void catalogue(Market m) {
        Color skin = new Color(0xe0ac7e), dark = new Color(0x3b2a20);
        skin(m, "Explorer", 0, MarketAreaArt.skin(dark, skin, new Color(0x2563eb), new Color(0x334155), new Color(0x1f2937)));
        skin(m, "Crimson Knight", 150, MarketAreaArt.skin(new Color(0x9ca3af), skin, new Color(0xb91c1c), new Color(0x6b7280), new Color(0x374151)));
        skin(m, "Forest Ranger", 120, MarketAreaArt.skin(new Color(0xa16207), skin, new Color(0x15803d), new Color(0x3f6212), new Color(0x422006)));
        skin(m, "Star Pilot", 250, MarketAreaArt.skin(Color.WHITE, new Color(0x8d5524), new Color(0xf8fafc), new Color(0x6d28d9), new Color(0x111827)));
        block(m, "Cloud Stone", 0, new Color(0x9ca3af), new Color(0xb8bec8), false, 255, false);
        block(m, "Amethyst Bricks", 40, new Color(0x8b5cf6), new Color(0xa78bfa), true, 255, false);
        block(m, "Glow Crystal", 75, new Color(0x22d3ee), new Color(0x67e8f9), false, 255, true);
        block(m, "Frosted Glass", 60, new Color(0xbfdbfe), new Color(0xdbeafe), false, 120, false);
    }

    private static void skin(Market m, String name, long price, String png) {
        JsonObject d = new JsonObject();
        d.addProperty("skin", png);
        add(m, name, "skin", null, price, d).addProperty("description", "An official CloudLife skin.");
    }

    private static void block(Market m, String name, long price, Color side, Color top, boolean bricks, int alpha, boolean glow) {
        JsonObject d = new JsonObject();
        d.addProperty("side", MarketAreaArt.face(side, name.hashCode(), bricks, alpha));
        d.addProperty("top", MarketAreaArt.face(top, name.hashCode() + 1, bricks, alpha));
        JsonObject it = add(m, name, "block", null, price, d);
        it.addProperty("description", "An official CloudLife block.");
        it.getAsJsonObject("props").addProperty("glow", glow);
        it.getAsJsonObject("props").addProperty("transparent", alpha < 255);
    }

    /** Stores a new listed item; a null creator makes it an official one. */
    private static JsonObject add(Market m, String name, String kind, Account creator, long price, JsonObject data) {
        JsonObject it = new JsonObject();
        long id = m.ids.incrementAndGet();
        it.addProperty("id", id);
        it.addProperty("name", name);
        it.addProperty("kind", kind);
        it.addProperty("official", creator == null);
        it.addProperty("creator", creator == null ? "CloudLife" : creator.username);
        it.addProperty("creator_id", creator == null ? 0 : creator.id);
        it.addProperty("sales", 0);
        it.addProperty("price", price);
        it.addProperty("status", "listed");
        it.addProperty("description", "");
        it.add("data", data);
        JsonObject props = new JsonObject();
        props.addProperty("glow", false);
        props.addProperty("transparent", false);
        it.add("props", props);
        m.items.put(id, it);
        return it;
    }

    // ---- helpers ----

    /** The studio's picture: {skin} for a skin, {top, side, bottom} for a block (an object or its JSON text). */
    private static JsonObject studioData(JsonElement e, String kind) {
        JsonObject d = e != null && e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()).getAsJsonObject()
                : e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        String need = "skin".equals(kind) ? "skin" : "side";
        if (!s(d, need).startsWith("data:image/png;base64,")) throw new Refusal("The design has no " + need + " picture");
        return d;
    }

    private static JsonObject fileData(DriveArea.DriveFile f, String category, String cover) {
        String name = f.name();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (List.of("exe", "msi", "bat", "cmd", "com", "scr", "sh", "jar", "apk", "dmg", "app").contains(ext))
            throw new Refusal("Programs and installers can't be sold");
        if (f.bytes().length > 25L * 1024 * 1024) throw new Refusal("That file is over 25 MB");
        JsonObject d = new JsonObject();
        d.addProperty("file_id", f.id());
        d.addProperty("category", category == null || category.isEmpty() ? "other" : category);
        d.addProperty("ext", ext);
        d.addProperty("size", f.bytes().length);
        String text = List.of("txt", "md").contains(ext) ? new String(f.bytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim() : "";
        d.addProperty("excerpt", text.length() > 80 ? text.substring(0, 80) : text);
        d.addProperty("file_name", name);
        d.addProperty("name", name);
        if (cover != null && cover.startsWith("data:image/")) d.addProperty("cover", cover);
        return d;
    }

    private static JsonObject find(Market m, long id) {
        JsonObject it = m.items.get(id);
        if (it == null) throw new Refusal("No such item");
        return it;
    }

    private static JsonObject mine(Market m, Account a, long id) {
        JsonObject it = find(m, id);
        if (it.get("creator_id").getAsInt() != a.id) throw new Refusal("That isn't your listing");
        return it;
    }

    private static List<JsonObject> listed(Market m, Account a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject it : m.items.values()) {
            if (it.get("creator_id").getAsInt() == a.id && "listed".equals(s(it, "status"))) l.add(it);
        }
        l.sort(Comparator.comparingLong(it -> -it.get("id").getAsLong()));
        return l;
    }

    /** The item as the viewer sees it: with owned and mine, without the creator's account id. */
    static JsonObject view(StandInSite site, JsonObject it, Account viewer) {
        JsonObject v = it.deepCopy();
        v.remove("creator_id");
        v.addProperty("owned", owns(site, viewer, it.get("id").getAsLong()));
        v.addProperty("mine", viewer != null && it.get("creator_id").getAsInt() == viewer.id);
        return v;
    }

    private static JsonArray views(StandInSite site, List<JsonObject> l, Account viewer) {
        JsonArray a = new JsonArray();
        for (JsonObject it : l) a.add(view(site, it, viewer));
        return a;
    }

    private static JsonObject shop(StandInSite site, Account a) {
        JsonObject saved = (JsonObject) a.data.get("market.shop");
        JsonObject s = saved == null ? new JsonObject() : saved.deepCopy();
        if (saved == null) {
            s.addProperty("name", a.username + "'s shop");
            s.addProperty("tagline", "");
            s.addProperty("color", "#7c83ff");
        }
        List<JsonObject> l = listed(market(site), a);
        long sales = 0;
        for (JsonObject it : market(site).items.values()) if (it.get("creator_id").getAsInt() == a.id) sales += it.get("sales").getAsLong();
        s.addProperty("owner", a.username);
        s.addProperty("items", l.size());
        s.addProperty("sales", sales);
        return s;
    }

    private static AtomicLong earned(Account a) {
        return (AtomicLong) a.data.computeIfAbsent("market.earned", k -> new AtomicLong());
    }

    static String s(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
}
