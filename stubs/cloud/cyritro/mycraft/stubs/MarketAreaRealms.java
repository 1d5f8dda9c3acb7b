/*
 * Stand-in for the CloudLife web site, NOT part of the product: realms (players' own worlds, rented by the day or
 * owned for life), the realms web page that creates them, the realm-manager page that adds their NPCs, NPC talk, the game's
 * start menu, travel and world config.
 */
package cloud.cyritro.mycraft.stubs;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static cloud.cyritro.mycraft.stubs.MarketArea.s;
import static cloud.cyritro.mycraft.stubs.StandInSite.htmlPage;
import static cloud.cyritro.mycraft.stubs.StandInSite.ok;

final class MarketAreaRealms {
    private static final long DAY = 86_400_000L;
    /** Realm packages: id, name, colour, players, plugins, extensions, npcs, CB per day, CB for life. */
    private static final Object[][] TIERS = {
        {"starter", "Starter", "#22c55e", 10, 2, 1, 2, 25, 3000},
        {"standard", "Standard", "#3b82f6", 25, 5, 3, 5, 50, 6000},
        {"premium", "Premium", "#a855f7", 50, 10, 6, 10, 100, 12000},
        {"ultimate", "Ultimate", "#f59e0b", 100, 25, 15, 25, 200, 24000}};
    private static final String[][] BIOMES = {{"plains", "Plains"}, {"forest", "Forest"}, {"desert", "Desert"},
        {"snow", "Snowy tundra"}, {"ocean", "Ocean"}, {"mountains", "Mountains"}};
    private static final String[] WEATHER = {"dynamic", "clear", "light_rain", "rain", "thunderstorm", "snow", "fog"};
    private static final List<String> BEHAVIORS = List.of("wander", "look", "guard", "merchant", "idle");

    /** One realm; its world id is 100 + its id. */
    static final class Realm {
        final long id;
        final int worldId;
        final Account owner;
        final long seed;
        String name, description = "", tier, ownership, visibility = "public", password = "";
        long expires, maxPlayers;
        final JsonObject settings = new JsonObject();
        /** Username → {username, role, created_at}; the owner is not in it. */
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        final List<JsonObject> log = new ArrayList<>();
        /** NPCs as world_config lists them: x, y, z in the site's coordinates. */
        final List<JsonObject> npcs = new ArrayList<>();

        Realm(long id, Account owner, String name, String tier) {
            this.id = id;
            this.worldId = (int) (100 + id);
            this.owner = owner;
            this.name = name;
            this.tier = tier;
            this.seed = (id * 0x9E3779B97F4A7C15L) >>> 16;
        }

        boolean active() {
            return "lifetime".equals(ownership) || expires > System.currentTimeMillis();
        }

        String role(Account a) {
            if (a == null) return "visitor";
            if (a.id == owner.id) return "owner";
            JsonObject m = members.get(a.username.toLowerCase());
            return m == null ? "visitor" : s(m, "role");
        }

        synchronized void log(String kind, String text, Account by) {
            JsonObject e = new JsonObject();
            e.addProperty("created_at", StandInSite.ts(System.currentTimeMillis()));
            e.addProperty("kind", kind);
            e.addProperty("text", text);
            e.addProperty("username", by == null ? "" : by.username);
            log.add(0, e);
        }
    }

    static final class Realms {
        final Map<Long, Realm> byId = new ConcurrentHashMap<>();
        final AtomicLong ids = new AtomicLong();
        final AtomicLong npcIds = new AtomicLong();
    }

    private MarketAreaRealms() {
    }

    static void register(StandInSite site) {
        Realms rs = new Realms();
        site.state.put("realms", rs);

        site.cb("admin_realms", r -> {
            r.user();
            throw new Refusal("Staff only");
        });
        site.cb("catalog", r -> {
            JsonArray tiers = new JsonArray();
            for (Object[] t : TIERS) tiers.add(tier(t));
            JsonObject biomes = new JsonObject();
            for (String[] b : BIOMES) biomes.addProperty(b[0], b[1]);
            JsonArray weather = new JsonArray();
            for (String w : WEATHER) weather.add(w);
            JsonObject o = ok();
            o.add("tiers", tiers);
            o.add("biomes", biomes);
            o.add("weather", weather);
            return o;
        });
        site.cb("my_realms", r -> {
            Account a = r.user();
            JsonArray out = new JsonArray();
            for (Realm x : sorted(rs)) if (!List.of("visitor", "banned").contains(x.role(a))) out.add(view(site, x, a));
            JsonObject o = ok();
            o.add("realms", out);
            return o;
        });
        site.cb("realm_add_days", r -> {
            Account a = r.user();
            Realm x = manage(rs, r, a, false);
            long days = r.n("days");
            if (days < 1 || days > 365) throw new Refusal("Choose 1 to 365 days");
            if (!"rental".equals(x.ownership)) throw new Refusal("This realm is owned for life");
            synchronized (x) {
                site.pay(a, null, days * (int) tier(x.tier)[7]);
                x.expires = Math.max(System.currentTimeMillis(), x.expires) + days * DAY;
            }
            x.log("time", "Added " + days + " days", a);
            return ok();
        });
        site.cb("realm_lifetime", r -> {
            Account a = r.user();
            Realm x = manage(rs, r, a, true);
            if (!"rental".equals(x.ownership)) throw new Refusal("This realm is owned for life already");
            Object[] t = tier(x.tier);
            long life = (int) t[8];
            long cost;
            synchronized (x) {
                long credit = Math.max(0, x.expires - System.currentTimeMillis()) / DAY * (int) t[7];
                cost = life - Math.min(credit, life / 2);
                site.pay(a, null, cost);
                x.ownership = "lifetime";
            }
            x.log("ownership", "Owned for the lifetime of the cloud", a);
            JsonObject o = ok();
            o.addProperty("cost", cost);
            return o;
        });
        site.cb("realm_upgrade", r -> {
            Account a = r.user();
            Realm x = manage(rs, r, a, true);
            Object[] from = tier(x.tier), to = tier(r.p("tier", ""));
            long cost;
            synchronized (x) {
                cost = "lifetime".equals(x.ownership) ? (int) to[8] - (int) from[8]
                        : ((int) to[7] - (int) from[7]) * (Math.max(0, x.expires - System.currentTimeMillis()) / DAY);
                cost = Math.max(0, cost);
                site.pay(a, null, cost);
                x.tier = (String) to[0];
                x.maxPlayers = Math.min(x.maxPlayers, (int) to[3]);
            }
            x.log("package", "Package changed to " + to[1], a);
            JsonObject o = ok();
            o.addProperty("cost", cost);
            return o;
        });
        site.cb("realm_settings", r -> {
            Account a = r.user();
            Realm x = manage(rs, r, a, false);
            JsonObject in = r.json.has("settings") && r.json.get("settings").isJsonObject() ? r.json.getAsJsonObject("settings") : new JsonObject();
            boolean regen = false;
            synchronized (x) {
                for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                    String k = e.getKey();
                    JsonElement v = e.getValue();
                    switch (k) {
                        case "name" -> {
                            if (v.getAsString().isBlank()) throw new Refusal("A realm needs a name");
                            x.name = v.getAsString().trim();
                        }
                        case "description" -> x.description = v.getAsString();
                        case "visibility" -> x.visibility = v.getAsString();
                        case "password" -> x.password = v.getAsString();
                        case "max_players" -> x.maxPlayers = Math.max(1, Math.min(v.getAsLong(), (int) tier(x.tier)[3]));
                        case "tags" -> {
                            JsonArray tags = new JsonArray();
                            for (String t : v.getAsString().split(",")) if (!t.isBlank()) tags.add(t.trim());
                            x.settings.add("tags", tags);
                        }
                        case "biomes" -> {
                            regen = !v.equals(x.settings.get("biomes"));
                            x.settings.add("biomes", v);
                        }
                        default -> x.settings.add(k, v);
                    }
                }
            }
            x.log("settings", "Settings saved", a);
            JsonObject o = ok();
            o.addProperty("regen_hint", regen);
            return o;
        });
        site.cb("realm_members", r -> {
            Account a = r.user();
            Realm x = realm(rs, r.n("realm_id"));
            if ("visitor".equals(x.role(a)) || "banned".equals(x.role(a))) throw new Refusal("You are not a member of this realm");
            JsonObject o = ok();
            o.add("members", members(x));
            return o;
        });
        site.cb("realm_member", r -> {
            Account a = r.user();
            Realm x = manage(rs, r, a, false);
            Account m = site.account(r.p("username"));
            String role = r.p("role", "");
            if (m == null) throw new Refusal("No player called " + r.p("username"));
            if (m.id == x.owner.id) throw new Refusal("The owner's role can't change");
            if (!List.of("member", "builder", "admin", "banned", "remove").contains(role)) throw new Refusal("Unknown role: " + role);
            synchronized (x) {
                if ("remove".equals(role)) x.members.remove(m.username.toLowerCase());
                else {
                    JsonObject e = new JsonObject();
                    e.addProperty("username", m.username);
                    e.addProperty("role", role);
                    JsonObject old = x.members.get(m.username.toLowerCase());
                    e.addProperty("created_at", old != null ? s(old, "created_at") : StandInSite.ts(System.currentTimeMillis()));
                    x.members.put(m.username.toLowerCase(), e);
                }
            }
            x.log("member", m.username + ": " + role, a);
            JsonObject o = ok();
            o.add("members", members(x));
            return o;
        });
        site.cb("realm_log", r -> {
            Account a = r.user();
            Realm x = realm(rs, r.n("realm_id"));
            if ("visitor".equals(x.role(a)) || "banned".equals(x.role(a))) throw new Refusal("You are not a member of this realm");
            JsonArray log = new JsonArray();
            synchronized (x) {
                for (JsonObject e : x.log) log.add(e);
            }
            JsonObject o = ok();
            o.add("log", log);
            return o;
        });

        site.cb("start_menu", r -> {
            Account a = r.user();
            JsonArray mine = new JsonArray(), featured = new JsonArray(), skins = new JsonArray();
            for (Realm x : sorted(rs)) {
                String role = x.role(a);
                if (!"visitor".equals(role) && !"banned".equals(role)) mine.add(row(site, x, a));
                if ("public".equals(x.visibility) && x.active()) featured.add(row(site, x, a));
            }
            for (JsonObject it : MarketArea.market(site).items.values()) {
                long id = it.get("id").getAsLong();
                if ("skin".equals(s(it, "kind")) && MarketArea.owns(site, a, id)) {
                    JsonObject sk = new JsonObject();
                    sk.addProperty("id", id);
                    sk.addProperty("name", s(it, "name"));
                    skins.add(sk);
                }
            }
            JsonObject o = ok();
            o.addProperty("username", a.username);
            o.addProperty("balance", a.balance);
            o.addProperty("official_online", online(site, 1));
            o.addProperty("current_world_id", a.worldId);
            o.add("my_realms", mine);
            o.add("featured", featured);
            o.add("skins", skins);
            o.add("equipped_skin", MarketArea.equippedJson(a));
            return o;
        });
        site.cb("browse_realms", r -> {
            Account a = r.user();
            String q = r.p("q", "").trim().toLowerCase();
            JsonArray out = new JsonArray();
            for (Realm x : sorted(rs)) {
                String text = (x.name + " " + x.owner.username + " " + s(x.settings, "motd") + " " + x.settings.get("tags")).toLowerCase();
                boolean byId = q.equals(Integer.toString(x.worldId));
                if (byId || "public".equals(x.visibility) && text.contains(q)) out.add(row(site, x, a));
            }
            JsonObject o = ok();
            o.add("realms", out);
            return o;
        });
        site.cb("join_world", r -> {
            join(site, r.user(), (int) r.n("world_id"), r.p("password"));
            return ok();
        });
        site.cb("world_config", r -> {
            JsonObject c = new JsonObject();
            Realm x = inWorld(rs, (int) r.n("world_id"));
            c.addProperty("realm", x != null);
            if (x != null) {
                c.addProperty("name", x.name);
                c.addProperty("weather", s(x.settings, "weather"));
                c.addProperty("time_mode", s(x.settings, "time_mode"));
                c.addProperty("time_hour", (int) x.settings.get("time_hour").getAsDouble());
                c.addProperty("allow_fly", x.settings.get("allow_fly").getAsBoolean());
            } else c.addProperty("time_hour", 12);
            JsonArray npcs = new JsonArray();
            if (x != null) synchronized (x) {
                for (JsonObject n : x.npcs) npcs.add(n);
            }
            c.add("npcs", npcs);
            JsonObject o = ok();
            o.add("config", c);
            return o;
        });

        // The realms web page (the launcher and the game open it in a browser): packages and a form that creates a realm.
        site.page("realms", r -> htmlPage("CloudLife Realms", realmsForm(r.account())));
        site.site("realm_create", r -> {
            Account a = r.account();
            if (a == null) {
                a = site.account(r.p("username"));
                if (a == null || !a.password.equals(r.p("password"))) return htmlPage("CloudLife Realms", "<p>Wrong username or password.</p>" + realmsForm(null));
            }
            try {
                Realm x = create(site, rs, a, r.p("name", ""), r.p("tier", ""), "lifetime".equals(r.p("ownership")), r.n("days"));
                return htmlPage("CloudLife Realms", "<p>Your realm <b>" + esc(x.name) + "</b> is ready: world #" + x.worldId
                        + ". Manage it in CloudOS › Realm Manager.</p>");
            } catch (Refusal e) {
                return htmlPage("CloudLife Realms", "<p>" + esc(e.getMessage()) + "</p>" + realmsForm(a));
            }
        });

        // The realm-manager web page (the Realm Manager's "Plugins, NPCs & ownership..."): an owner's realms, their NPCs, a form that adds one.
        site.page("realm-manager", r -> htmlPage("Realm Manager", npcForm(rs, r.account())));
        site.site("realm_npc_add", r -> {
            Account a = r.account();
            if (a == null) {
                a = site.account(r.p("username"));
                if (a == null || !a.password.equals(r.p("password"))) return htmlPage("Realm Manager", "<p>Wrong username or password.</p>" + npcForm(rs, null));
            }
            try {
                Realm x = inWorld(rs, (int) r.n("world_id"));
                if (x == null || !"owner".equals(x.role(a))) throw new Refusal("Only the realm's owner can add its NPCs");
                String name = r.p("name", "").trim(), behavior = r.p("behavior", "");
                if (name.isEmpty()) throw new Refusal("An NPC needs a name");
                if (!BEHAVIORS.contains(behavior)) throw new Refusal("Unknown behaviour: " + behavior);
                long skin = r.n("skin_item_id");
                JsonObject item = MarketArea.market(site).items.get(skin);
                if (skin != 0 && (item == null || !"skin".equals(s(item, "kind")))) throw new Refusal("There is no skin with item id " + skin);
                JsonObject n = new JsonObject();
                n.addProperty("id", rs.npcIds.incrementAndGet());
                n.addProperty("name", name);
                // The form takes the block the NPC's feet are in, as /tp does; the site's space is the block centre, its feet half a block down.
                n.addProperty("x", r.n("x"));
                n.addProperty("y", r.n("y") - 0.5);
                n.addProperty("z", r.n("z"));
                n.addProperty("yaw", 0);
                n.addProperty("behavior", behavior);
                JsonArray dialog = new JsonArray();
                for (String line : r.p("dialog", "").split("\\R")) if (!line.isBlank()) dialog.add(line.trim());
                n.add("dialog", dialog);
                n.addProperty("skin_item_id", skin == 0 ? null : skin);
                synchronized (x) {
                    if (x.npcs.size() >= (int) tier(x.tier)[6]) throw new Refusal("The " + tier(x.tier)[1] + " package holds " + tier(x.tier)[6] + " NPCs");
                    x.npcs.add(n);
                }
                x.log("npc", "NPC " + name + " added", a);
                return htmlPage("Realm Manager", "<p>" + esc(name) + " now stands in " + esc(x.name) + ".</p>" + npcForm(rs, a));
            } catch (Refusal e) {
                return htmlPage("Realm Manager", "<p>" + esc(e.getMessage()) + "</p>" + npcForm(rs, a));
            }
        });
        site.cb("npc_talk", r -> {
            r.user();
            for (Realm x : rs.byId.values()) {
                synchronized (x) {
                    for (JsonObject n : x.npcs) if (n.get("id").getAsLong() == r.n("npc_id")) return ok();
                }
            }
            throw new Refusal("There is no such NPC");
        });
    }

    static Realms realms(StandInSite site) {
        return (Realms) site.state.get("realms");
    }

    /** The realm whose world is w, or null. */
    private static Realm inWorld(Realms rs, int w) {
        for (Realm y : rs.byId.values()) if (y.worldId == w) return y;
        return null;
    }

    /** Moves the account into world w: the main world (1), or a realm it may enter. */
    static void join(StandInSite site, Account a, int w, String password) {
        if (w != 1) {
            Realm x = inWorld(realms(site), w);
            if (x == null) throw new Refusal("There is no world " + w);
            String role = x.role(a);
            if ("banned".equals(role)) throw new Refusal("You are banned from " + x.name);
            if (!x.active()) throw new Refusal(x.name + " is frozen until its owner adds days");
            if ("visitor".equals(role) && ("private".equals(x.visibility) || x.settings.get("whitelist").getAsBoolean()))
                throw new Refusal(x.name + " is for members only");
            if ("visitor".equals(role) && !x.password.isEmpty() && !x.password.equals(password))
                throw new Refusal("Wrong realm password");
            x.log("join", "Joined the realm", a);
        }
        a.worldId = w;
    }

    /** Whether world w lets players fly: everywhere but a realm whose settings turn it off. */
    static boolean allowsFlying(StandInSite site, int w) {
        Realm x = inWorld(realms(site), w);
        return x == null || x.settings.get("allow_fly").getAsBoolean();
    }

    /** Creates a realm for its owner, who pays the package: days × daily price, or the lifetime price. */
    static Realm create(StandInSite site, Realms rs, Account a, String name, String tierId, boolean lifetime, long days) {
        Object[] t = tier(tierId);
        if (name.isBlank()) throw new Refusal("A realm needs a name");
        if (!lifetime && (days < 1 || days > 365)) throw new Refusal("Choose 1 to 365 days");
        site.pay(a, null, lifetime ? (int) t[8] : days * (int) t[7]);
        Realm x = new Realm(rs.ids.incrementAndGet(), a, name.trim(), (String) t[0]);
        x.ownership = lifetime ? "lifetime" : "rental";
        x.expires = lifetime ? 0 : System.currentTimeMillis() + days * DAY;
        x.maxPlayers = (int) t[3];
        JsonObject s = x.settings;
        s.addProperty("motd", "");
        s.addProperty("welcome", "Welcome to " + x.name + "!");
        s.add("tags", new JsonArray());
        s.addProperty("whitelist", false);
        s.addProperty("build", "members");
        s.addProperty("spawn_protect", 16);
        s.addProperty("custom_blocks", true);
        JsonObject biomes = new JsonObject();
        for (String[] b : BIOMES) biomes.addProperty(b[0], !"snow".equals(b[0]) && !"desert".equals(b[0]));
        s.add("biomes", biomes);
        s.addProperty("weather", "dynamic");
        s.addProperty("time_mode", "cycle");
        s.addProperty("time_hour", 12.0);
        s.addProperty("difficulty", "normal");
        s.addProperty("default_gamemode", "creative");
        s.addProperty("pvp", false);
        s.addProperty("allow_fly", true);
        s.addProperty("creatures", true);
        x.log("created", (lifetime ? "Bought for life" : "Rented for " + days + " days") + " (" + t[1] + ")", a);
        rs.byId.put(x.id, x);
        return x;
    }

    private static String realmsForm(Account a) {
        StringBuilder b = new StringBuilder("<h2>Packages</h2><ul>");
        for (Object[] t : TIERS) {
            b.append("<li><b>").append(t[1]).append("</b>: ").append(t[3]).append(" players, ").append(t[7])
                    .append(" CB per day or ").append(t[8]).append(" CB for the lifetime of the cloud</li>");
        }
        b.append("</ul><h2>Get a realm</h2><form method=\"post\" action=\"index.php\">")
                .append("<input type=\"hidden\" name=\"action\" value=\"realm_create\">");
        if (a == null) {
            b.append("<p>Username <input name=\"username\"> Password <input type=\"password\" name=\"password\"></p>");
        } else b.append("<p>Signed in as ").append(esc(a.username)).append(" (").append(a.balance).append(" CB)</p>");
        b.append("<p>Name <input name=\"name\"></p><p>Package <select name=\"tier\">");
        for (Object[] t : TIERS) b.append("<option value=\"").append(t[0]).append("\">").append(t[1]).append("</option>");
        return b.append("</select></p><p><label><input type=\"radio\" name=\"ownership\" value=\"rental\" checked> Rent for ")
                .append("<input name=\"days\" value=\"7\" size=\"3\"> days</label> <label><input type=\"radio\" name=\"ownership\" ")
                .append("value=\"lifetime\"> Own it for life</label></p><p><button type=\"submit\">Create realm</button></p></form>")
                .toString();
    }

    /** The owner's realms with their NPCs, and the form that adds one (with sign-in fields when there is no session). */
    private static String npcForm(Realms rs, Account a) {
        StringBuilder b = new StringBuilder("<h2>NPCs</h2>"), options = new StringBuilder();
        for (Realm x : sorted(rs)) {
            if (a == null || x.owner.id != a.id) continue;
            options.append("<option value=\"").append(x.worldId).append("\">").append(esc(x.name)).append(" (world #").append(x.worldId).append(")</option>");
            b.append("<h3>").append(esc(x.name)).append("</h3><ul>");
            synchronized (x) {
                for (JsonObject n : x.npcs) {
                    b.append("<li><b>").append(esc(s(n, "name"))).append("</b> at ").append(n.get("x").getAsLong()).append(" ")
                            .append(Math.round(n.get("y").getAsDouble() + 0.5)).append(" ").append(n.get("z").getAsLong())
                            .append(", ").append(s(n, "behavior")).append("</li>");
                }
            }
            b.append("</ul>");
        }
        b.append("<h2>Add an NPC</h2><form method=\"post\" action=\"index.php\"><input type=\"hidden\" name=\"action\" value=\"realm_npc_add\">");
        if (a == null) {
            b.append("<p>Username <input name=\"username\"> Password <input type=\"password\" name=\"password\"></p><p>Realm world # <input name=\"world_id\" size=\"5\"></p>");
        } else b.append("<p>Realm <select name=\"world_id\">").append(options).append("</select></p>");
        b.append("<p>Name <input name=\"name\"></p><p>Stands at x <input name=\"x\" size=\"5\"> y <input name=\"y\" size=\"4\"> z ")
                .append("<input name=\"z\" size=\"5\"> (the block its feet are in, as /tp takes it)</p><p>Behaviour <select name=\"behavior\">");
        for (String v : BEHAVIORS) b.append("<option>").append(v).append("</option>");
        return b.append("</select></p><p>Dialog, a line each<br><textarea name=\"dialog\" rows=\"4\" cols=\"40\"></textarea></p>")
                .append("<p>Skin item id (optional) <input name=\"skin_item_id\" size=\"6\"></p><p><button type=\"submit\">Add NPC</button></p></form>")
                .toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Object[] tier(String id) {
        for (Object[] t : TIERS) if (t[0].equals(id)) return t;
        throw new Refusal("Unknown realm package: " + id);
    }

    private static JsonObject tier(Object[] t) {
        JsonObject o = new JsonObject();
        String[] keys = {"id", "name", "color", "players", "plugins", "extensions", "npcs", "daily", "lifetime"};
        for (int i = 0; i < keys.length; i++) {
            if (t[i] instanceof Integer n) o.addProperty(keys[i], n);
            else o.addProperty(keys[i], (String) t[i]);
        }
        return o;
    }

    private static List<Realm> sorted(Realms rs) {
        List<Realm> l = new ArrayList<>(rs.byId.values());
        l.sort(Comparator.comparingLong(x -> x.id));
        return l;
    }

    private static Realm realm(Realms rs, long id) {
        Realm x = rs.byId.get(id);
        if (x == null) throw new Refusal("No such realm");
        return x;
    }

    /** The realm of realm_id, if the account may manage it (owner, admin; ownerOnly: the owner). */
    private static Realm manage(Realms rs, StandInSite.Req r, Account a, boolean ownerOnly) {
        Realm x = realm(rs, r.n("realm_id"));
        String role = x.role(a);
        if (!"owner".equals(role) && (ownerOnly || !"admin".equals(role))) throw new Refusal("Only the realm's owner" + (ownerOnly ? "" : " or an admin") + " can do that");
        return x;
    }

    /** Players in a world: accounts whose current world it is. */
    private static long online(StandInSite site, int worldId) {
        return site.accountsById.values().stream().filter(a -> a.worldId == worldId).count();
    }

    private static JsonArray members(Realm x) {
        JsonArray out = new JsonArray();
        JsonObject o = new JsonObject();
        synchronized (x) {
            o.addProperty("username", x.owner.username);
            o.addProperty("role", "owner");
            o.addProperty("created_at", s(x.log.get(x.log.size() - 1), "created_at"));
            out.add(o);
            for (JsonObject m : x.members.values()) out.add(m);
        }
        return out;
    }

    /** A realm in the Realm Manager (my_realms). */
    private static JsonObject view(StandInSite site, Realm x, Account a) {
        JsonObject o = row(site, x, a);
        o.addProperty("id", x.id);
        o.addProperty("description", x.description);
        o.addProperty("ownership", x.ownership);
        o.addProperty("seconds_left", "lifetime".equals(x.ownership) ? 0 : Math.max(0, x.expires - System.currentTimeMillis()) / 1000);
        o.addProperty("tier", x.tier);
        o.add("tier_info", tier(tier(x.tier)));
        JsonObject usage = new JsonObject();
        usage.addProperty("plugin", 0);
        usage.addProperty("extension", 0);
        synchronized (x) {
            usage.addProperty("npc", x.npcs.size());
        }
        o.add("usage", usage);
        o.addProperty("visibility", x.visibility);
        o.addProperty("seed", x.seed);
        o.addProperty("seed_text", Long.toString(x.seed));
        o.add("settings", x.settings.deepCopy());
        return o;
    }

    /** A realm in the game's start screen lists (RealmRow). */
    private static JsonObject row(StandInSite site, Realm x, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("world_id", x.worldId);
        o.addProperty("name", x.name);
        o.addProperty("status", x.active() ? "active" : "frozen");
        o.addProperty("banner", (String) tier(x.tier)[2]);
        o.addProperty("owner", x.owner.username);
        JsonObject ti = new JsonObject();
        ti.addProperty("name", (String) tier(x.tier)[1]);
        o.add("tier_info", ti);
        o.addProperty("online", online(site, x.worldId));
        o.addProperty("max_players", x.maxPlayers);
        o.addProperty("has_password", !x.password.isEmpty());
        o.addProperty("role", x.role(a));
        o.addProperty("motd", s(x.settings, "motd"));
        return o;
    }
}
