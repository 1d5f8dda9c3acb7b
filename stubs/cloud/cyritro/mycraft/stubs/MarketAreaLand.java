/*
 * Stand-in for the CloudLife web site, NOT part of the product: land (16×16 chunks of the official world that
 * players claim, name, share, sell and give up).
 */
package cloud.cyritro.mycraft.stubs;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static cloud.cyritro.mycraft.stubs.MarketArea.s;
import static cloud.cyritro.mycraft.stubs.StandInSite.ok;

final class MarketAreaLand {
    /** Price of an unclaimed chunk, paid to the site. */
    static final long BASE_PRICE = 250;

    private MarketAreaLand() {
    }

    /** Claims by {@code worldId:chunkX:chunkZ}, shared with GameArea's build mode. */
    @SuppressWarnings("unchecked")
    static Map<String, JsonObject> land(StandInSite site) {
        return (Map<String, JsonObject>) site.state.computeIfAbsent("land", k -> new ConcurrentHashMap<String, JsonObject>());
    }

    static void register(StandInSite site) {
        Map<String, JsonObject> land = land(site);

        site.cb("land_browse", r -> {
            Account a = r.account();
            String q = r.p("q", "").toLowerCase();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : land.values()) {
                if (num(x, "for_sale") > 0 && (s(x, "name") + " " + s(x, "owner")).toLowerCase().contains(q)) l.add(x);
            }
            l.sort(switch (r.p("sort", "new")) {
                case "price_asc" -> Comparator.comparingLong((JsonObject x) -> num(x, "for_sale"));
                case "price_desc" -> Comparator.comparingLong((JsonObject x) -> -num(x, "for_sale"));
                default -> Comparator.comparingLong((JsonObject x) -> -num(x, "listed_at"));
            });
            int from = (int) Math.min(l.size(), r.n("page") * MarketArea.PAGE);
            JsonArray out = new JsonArray();
            for (JsonObject x : l.subList(from, Math.min(l.size(), from + MarketArea.PAGE))) out.add(view(x, a));
            JsonObject o = ok();
            o.add("land", out);
            o.addProperty("base_price", BASE_PRICE);
            o.addProperty("more", from + MarketArea.PAGE < l.size());
            return o;
        });
        site.cb("land_mine", r -> {
            Account a = r.user();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject x : land.values()) if (num(x, "owner_id") == a.id) l.add(x);
            l.sort(Comparator.comparingLong((JsonObject x) -> num(x, "chunk_x")).thenComparingLong(x -> num(x, "chunk_z")));
            JsonArray out = new JsonArray();
            for (JsonObject x : l) out.add(view(x, a));
            JsonObject o = ok();
            o.add("land", out);
            return o;
        });
        site.cb("land_info", r -> {
            long w = r.n("world_id") == 0 ? 1 : r.n("world_id");
            int cx = Math.floorDiv((int) r.n("x"), 16), cz = Math.floorDiv((int) r.n("z"), 16);
            JsonObject x = land.get(key(w, cx, cz));
            JsonObject o = ok();
            o.addProperty("claimed", x != null);
            if (x != null) o.add("land", view(x, r.account()));
            String reason = refusal(w, cx, cz);
            o.addProperty("claimable", x == null && reason == null);
            if (reason != null) o.addProperty("reason", reason);
            o.addProperty("chunk_x", cx);
            o.addProperty("chunk_z", cz);
            o.addProperty("price", BASE_PRICE);
            return o;
        });
        site.cb("land_buy", r -> {
            Account a = r.user();
            long w = r.n("world_id") == 0 ? 1 : r.n("world_id");
            int cx = (int) r.n("chunk_x"), cz = (int) r.n("chunk_z");
            synchronized (site) {
                JsonObject x = land.get(key(w, cx, cz));
                if (x == null) {
                    String reason = refusal(w, cx, cz);
                    if (reason != null) throw new Refusal(reason);
                    site.pay(a, null, BASE_PRICE);
                } else {
                    long price = num(x, "for_sale");
                    if (num(x, "owner_id") == a.id) throw new Refusal("This land is already yours");
                    if (price <= 0) throw new Refusal("This land is not for sale");
                    Account seller = site.accountsById.get((int) num(x, "owner_id"));
                    site.pay(a, seller, price);
                    if (seller != null) site.pay(seller, null, price - price * 9 / 10); // the seller keeps 90%
                }
                land.put(key(w, cx, cz), claim(a, w, cx, cz));
            }
            JsonObject o = ok();
            o.addProperty("balance", a.balance);
            return o;
        });
        site.cb("land_rules", r -> {
            JsonObject x = own(land, r);
            if (r.p("name") != null) x.addProperty("name", r.p("name").trim());
            if (r.p("rules") != null) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(r.p("rules")).getAsJsonObject().entrySet()) {
                    String k = e.getKey(), v = e.getValue().getAsString();
                    List<String> allowed = "fly".equals(k) ? List.of("owner", "members", "everyone", "nobody")
                            : List.of("owner", "members", "everyone");
                    if (!List.of("build", "break", "interact", "fly").contains(k) || !allowed.contains(v))
                        throw new Refusal("Unknown rule: " + k + " = " + v);
                    x.getAsJsonObject("rules").addProperty(k, v);
                }
            }
            return ok();
        });
        site.cb("land_member", r -> {
            JsonObject x = own(land, r);
            Account m = site.account(r.p("username"));
            if (m == null) throw new Refusal("No player called " + r.p("username"));
            JsonArray ms = x.getAsJsonArray("members");
            ms.remove(new com.google.gson.JsonPrimitive(m.username));
            if ("add".equals(r.p("act"))) {
                if (num(x, "owner_id") == m.id) throw new Refusal("You own this land already");
                ms.add(m.username);
            }
            return ok();
        });
        site.cb("land_list", r -> {
            JsonObject x = own(land, r);
            long price = r.n("price");
            if (price < 0) throw new Refusal("The price can't be negative");
            x.addProperty("for_sale", price);
            x.addProperty("listed_at", System.currentTimeMillis());
            return ok();
        });
        site.cb("land_release", r -> {
            if (!"release".equals(r.p("confirm"))) throw new Refusal("Confirm the release");
            JsonObject x = own(land, r);
            land.remove(key(num(x, "world_id"), (int) num(x, "chunk_x"), (int) num(x, "chunk_z")));
            return ok();
        });
        site.cb("land_near", r -> {
            Account a = r.user();
            long w = r.p("world_id") == null ? a.worldId : r.n("world_id");
            int cx = (int) r.n("chunk_x"), cz = (int) r.n("chunk_z"), rad = (int) Math.min(8, r.n("r"));
            JsonArray out = new JsonArray();
            for (int dx = -rad; dx <= rad; dx++) {
                for (int dz = -rad; dz <= rad; dz++) {
                    JsonObject x = land.get(key(w, cx + dx, cz + dz));
                    if (x == null) continue;
                    JsonObject n = new JsonObject();
                    n.addProperty("chunk_x", cx + dx);
                    n.addProperty("chunk_z", cz + dz);
                    n.addProperty("owner", s(x, "owner"));
                    n.addProperty("name", s(x, "name").isEmpty() ? null : s(x, "name"));
                    JsonObject can = new JsonObject();
                    can.addProperty("fly", allows(x, "fly", a));
                    can.addProperty("build", allows(x, "build", a));
                    n.add("can", can);
                    out.add(n);
                }
            }
            JsonObject o = ok();
            o.add("land", out);
            return o;
        });
    }

    static String key(long worldId, int cx, int cz) {
        return worldId + ":" + cx + ":" + cz;
    }

    /** Why a free chunk can't be claimed, or null when it can. */
    static String refusal(long worldId, int cx, int cz) {
        if (worldId != 1) return "Land can only be claimed in the official world - realms set their own rules";
        if (Math.abs(cx) <= 1 && Math.abs(cz) <= 1) return "The area around spawn stays public";
        return null;
    }

    /** A fresh claim of a chunk for its new owner. */
    static JsonObject claim(Account a, long worldId, int cx, int cz) {
        JsonObject x = new JsonObject();
        x.addProperty("world_id", worldId);
        x.addProperty("chunk_x", cx);
        x.addProperty("chunk_z", cz);
        x.addProperty("name", "");
        x.addProperty("owner", a.username);
        x.addProperty("owner_id", a.id);
        x.addProperty("note", "");
        JsonObject rules = new JsonObject();
        rules.addProperty("build", "owner");
        rules.addProperty("break", "owner");
        rules.addProperty("interact", "members");
        rules.addProperty("fly", "everyone");
        x.add("rules", rules);
        x.addProperty("for_sale", 0);
        x.add("members", new JsonArray());
        return x;
    }

    /** The owner's claim named by world_id/chunk_x/chunk_z; refuses anyone else. */
    private static JsonObject own(Map<String, JsonObject> land, StandInSite.Req r) {
        Account a = r.user();
        JsonObject x = land.get(key(r.n("world_id") == 0 ? 1 : r.n("world_id"), (int) r.n("chunk_x"), (int) r.n("chunk_z")));
        if (x == null || num(x, "owner_id") != a.id) throw new Refusal("That land isn't yours");
        return x;
    }

    /** Whether a rule ("owner", "members", "everyone", "nobody") lets the account act on this land. */
    static boolean allows(JsonObject x, String rule, Account a) {
        JsonObject rules = x.has("rules") ? x.getAsJsonObject("rules") : new JsonObject();
        String v = s(rules, rule).isEmpty() ? ("fly".equals(rule) ? "everyone" : "owner") : s(rules, rule);
        boolean owner = a != null && num(x, "owner_id") == a.id;
        boolean member = a != null && x.has("members") && x.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(a.username));
        return switch (v) {
            case "everyone" -> true;
            case "members" -> owner || member;
            case "owner" -> owner;
            default -> false;
        };
    }

    /** A claim as the viewer sees it (LandListing): with standing and block range, without account ids. */
    private static JsonObject view(JsonObject x, Account viewer) {
        JsonObject v = x.deepCopy();
        v.remove("owner_id");
        v.remove("listed_at");
        boolean member = viewer != null && x.has("members") && x.getAsJsonArray("members").contains(new com.google.gson.JsonPrimitive(viewer.username));
        v.addProperty("standing", viewer != null && num(x, "owner_id") == viewer.id ? "owner" : member ? "member" : "visitor");
        long cx = num(x, "chunk_x"), cz = num(x, "chunk_z");
        JsonObject br = new JsonObject();
        br.add("x", JsonParser.parseString("[" + cx * 16 + "," + (cx * 16 + 15) + "]"));
        br.add("z", JsonParser.parseString("[" + cz * 16 + "," + (cz * 16 + 15) + "]"));
        v.add("block_range", br);
        return v;
    }

    static long num(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : 0;
    }
}
