/*
 * Stand-in for the CloudLife web site, NOT part of the product: the game world (?page=cloudlife), game commands, prefs and build mode.
 */
package cloud.cyritro.mycraft.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class GameArea implements Area {
    @Override
    public void register(StandInSite site) {
        new Game(site).register();
    }

    /** Worlds from this id up are TARDIS interiors. */
    static final int TARDIS_WORLDS = 1000;
    /** A player is listed in get_players while their last game request is this recent. */
    static final long ONLINE_MS = 30_000;

    /** Height of the terrain column: a hashed height every 16 columns, blended in between. */
    static int height(int x, int z) {
        int gx = Math.floorDiv(x, 16), gz = Math.floorDiv(z, 16);
        double fx = Math.floorMod(x, 16) / 16.0, fz = Math.floorMod(z, 16) / 16.0;
        double north = corner(gx, gz) + (corner(gx + 1, gz) - corner(gx, gz)) * fx;
        double south = corner(gx, gz + 1) + (corner(gx + 1, gz + 1) - corner(gx, gz + 1)) * fx;
        return (int) Math.round(north + (south - north) * fz);
    }

    private static int corner(int gx, int gz) {
        int h = gx * 73856093 ^ gz * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return 58 + Math.floorMod(h, 12);
    }

    /** What the game keeps per account (account.data "game"). */
    static final class Player {
        /** World id → last position there, server space. */
        final Map<Integer, double[]> positions = new ConcurrentHashMap<>();
        final List<JsonObject> waypoints = new ArrayList<>();
        volatile double yaw;
        volatile long seen;
        volatile String lastMessage;
    }

    /** A TARDIS: its exterior block and the world of its interior. */
    static final class Tardis {
        final int interior;
        volatile int worldId, x, y, z;

        Tardis(int interior, int worldId, int x, int y, int z) {
            this.interior = interior;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** The handlers of one site with that site's world state. */
    private static final class Game {
        final StandInSite site;
        /** "world:cx:cz" → placed blocks of the chunk by "x,y,z"; "air" entries cut the terrain. */
        final Map<String, TreeMap<String, JsonObject>> placed = new ConcurrentHashMap<>();
        final List<JsonObject> chat = new ArrayList<>();
        final List<Tardis> tardises = new ArrayList<>();
        final JsonArray prefabs = prefabs();

        Game(StandInSite site) {
            this.site = site;
        }

        void register() {
            site.game("heartbeat", r -> {
                me(r);
                return StandInSite.ok();
            });
            site.game("get_position", this::getPosition);
            site.game("get_player_state", r -> {
                JsonObject st = new JsonObject();
                st.addProperty("current_world_id", me(r).worldId);
                JsonObject o = StandInSite.ok();
                o.add("state", st);
                return o;
            });
            site.game("update_position", this::updatePosition);
            site.game("get_players", this::getPlayers);
            site.game("get_chunk", r -> {
                int cx = (int) r.n("chunk_x"), cz = (int) r.n("chunk_z");
                return chunk(me(r).worldId, cx, cz);
            });
            site.game("check_chunk_updates", this::checkChunkUpdates);
            site.game("place_block", this::placeBlock);
            site.game("toggle_door", this::toggleDoor);
            site.game("use_portal", this::usePortal);
            site.game("enter_tardis", this::enterTardis);
            site.game("tardis_create", this::createTardis);
            site.game("tardis_waypoints_list", r -> {
                Player p = state(me(r));
                JsonObject o = StandInSite.ok();
                synchronized (p.waypoints) {
                    o.add("waypoints", list(p.waypoints));
                }
                return o;
            });
            site.game("tardis_waypoint_save", this::saveWaypoint);
            site.game("tardis_travel", this::travel);
            site.game("text_command", this::textCommand);
            site.game("get_global_chat", this::globalChat);

            site.cb("prefs", r -> {
                JsonObject o = StandInSite.ok();
                o.add("prefs", r.user().prefs);
                return o;
            });
            site.cb("prefs_save", r -> {
                StandInSite.Account a = r.user();
                if (r.json.has("prefs") && r.json.get("prefs").isJsonObject()) a.prefs = r.json.getAsJsonObject("prefs");
                return StandInSite.ok();
            });
            site.cb("build_prefabs", r -> {
                JsonObject o = StandInSite.ok();
                o.add("prefabs", prefabs);
                o.addProperty("land_price", MarketAreaLand.BASE_PRICE);
                return o;
            });
            site.cb("build_quote", r -> {
                StandInSite.Account a = r.user();
                return quote(a, plan(r), new LinkedHashMap<>());
            });
            site.cb("build_apply", this::buildApply);
        }

        // ---- players ----

        Player state(StandInSite.Account a) {
            return (Player) a.data.computeIfAbsent("game", k -> new Player());
        }

        /** The token's account, marked as seen now. */
        StandInSite.Account me(StandInSite.Req r) {
            StandInSite.Account a = r.player();
            state(a).seen = System.currentTimeMillis();
            return a;
        }

        static JsonObject pos(double x, double y, double z) {
            JsonObject p = new JsonObject();
            p.addProperty("x", x);
            p.addProperty("y", y);
            p.addProperty("z", z);
            return p;
        }

        /** Puts the player's feet on block (x, y, z) of a world and answers the client's teleport. */
        JsonObject teleport(StandInSite.Account a, int world, int x, int y, int z, String message) {
            // Server space is the block centre; the client's position is its eye, 1.65 above the feet.
            double[] p = {x, y + 1.65 - 0.5, z};
            state(a).positions.put(world, p);
            a.worldId = world;
            JsonObject o = StandInSite.ok();
            o.addProperty("message", message);
            o.addProperty("action", "teleport");
            o.add("position", pos(p[0], p[1], p[2]));
            o.addProperty("world_id", world);
            JsonObject flags = new JsonObject();
            flags.addProperty("tardis_interior", world >= TARDIS_WORLDS);
            o.add("world_flags", flags);
            return o;
        }

        JsonObject getPosition(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            double[] p = state(a).positions.get(a.worldId);
            JsonObject o = StandInSite.ok();
            if (p == null) return o; // a new player in this world starts at the spawn
            o.add("position", pos(p[0], p[1], p[2]));
            o.addProperty("world_id", a.worldId);
            JsonObject flags = new JsonObject();
            flags.addProperty("tardis_interior", a.worldId >= TARDIS_WORLDS);
            o.add("world_flags", flags);
            return o;
        }

        JsonObject updatePosition(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            Player p = state(a);
            double[] now = {r.d("x"), r.d("y"), r.d("z")};
            double[] was = p.positions.put(a.worldId, now);
            // The yaw follows the walking direction (the figure faces -Z at yaw 0).
            if (was != null && Math.hypot(now[0] - was[0], now[2] - was[2]) > 0.05) {
                p.yaw = Math.atan2(-(now[0] - was[0]), -(now[2] - was[2]));
            }
            return StandInSite.ok();
        }

        JsonObject getPlayers(StandInSite.Req r) {
            StandInSite.Account me = me(r);
            JsonArray players = new JsonArray();
            long now = System.currentTimeMillis();
            for (StandInSite.Account a : site.accountsById.values()) {
                Player p = (Player) a.data.get("game");
                if (a == me || p == null || a.worldId != me.worldId || now - p.seen > ONLINE_MS) continue;
                double[] at = p.positions.get(a.worldId);
                if (at == null) continue;
                JsonObject o = pos(at[0], at[1], at[2]);
                o.addProperty("id", a.id);
                o.addProperty("username", a.username);
                o.addProperty("is_online", true);
                o.addProperty("yaw", p.yaw);
                if (p.lastMessage != null) o.addProperty("last_message", p.lastMessage);
                players.add(o);
            }
            JsonObject o = StandInSite.ok();
            o.add("players", players);
            return o;
        }

        // ---- chunks ----

        TreeMap<String, JsonObject> blocksOf(int world, int cx, int cz) {
            return placed.computeIfAbsent(world + ":" + cx + ":" + cz, k -> new TreeMap<>());
        }

        /** True where the terrain rule puts a block (surface, sub and one stone under it). */
        static boolean terrainAt(int world, int x, int y, int z) {
            if (world >= TARDIS_WORLDS) return Math.floorDiv(x, 16) == 0 && Math.floorDiv(z, 16) == 0 && y >= 62 && y <= 64;
            int h = height(x, z);
            return y >= h - 2 && y <= h;
        }

        static JsonObject block(int x, int y, int z, String type, int placedBy, JsonObject metadata) {
            JsonObject b = new JsonObject();
            b.addProperty("x", x);
            b.addProperty("y", y);
            b.addProperty("z", z);
            b.addProperty("block_type", type);
            if (placedBy > 0) b.addProperty("placed_by", placedBy);
            if (metadata != null) b.add("metadata", metadata);
            return b;
        }

        /** The interior's exit door: a door whose bottom stands at (8, 65, 15) of chunk 0,0. */
        static boolean isExitDoor(int world, int x, int y, int z) {
            return world >= TARDIS_WORLDS && x == 8 && y == 65 && z == 15;
        }

        /** The chunk as get_chunk answers it: the terrain rule's columns, the blocks on top, their checksum. */
        JsonObject chunk(int world, int cx, int cz) {
            JsonArray terrain = new JsonArray();
            boolean interior = world >= TARDIS_WORLDS;
            if (!interior || (cx == 0 && cz == 0)) {
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        JsonObject t = new JsonObject();
                        t.addProperty("x", cx * 16 + lx);
                        t.addProperty("z", cz * 16 + lz);
                        t.addProperty("height", interior ? 64 : height(cx * 16 + lx, cz * 16 + lz));
                        t.addProperty("surface", interior ? "stone_bricks" : "grass");
                        t.addProperty("sub", interior ? "stone_bricks" : "dirt");
                        terrain.add(t);
                    }
                }
            }
            JsonArray blocks = blocks(world, cx, cz);
            JsonObject o = StandInSite.ok();
            o.addProperty("checksum", checksum(world, blocks));
            o.add("terrain", terrain);
            o.add("blocks", blocks);
            return o;
        }

        /** The blocks a chunk has on top of the terrain: an interior's exit door, then the placed ones. */
        JsonArray blocks(int world, int cx, int cz) {
            JsonArray blocks = new JsonArray();
            if (world >= TARDIS_WORLDS && cx == 0 && cz == 0) {
                JsonObject exit = new JsonObject();
                exit.addProperty("facing", 0);
                exit.addProperty("tardis_exit", true);
                blocks.add(block(8, 65, 15, "door_bottom", 0, exit));
                blocks.add(block(8, 66, 15, "door_top", 0, exit));
            }
            TreeMap<String, JsonObject> mine = blocksOf(world, cx, cz);
            synchronized (mine) {
                for (JsonObject b : mine.values()) blocks.add(b.deepCopy());
            }
            return blocks;
        }

        /** The terrain follows from the world and position alone, so the blocks make the version. */
        static String checksum(int world, JsonArray blocks) {
            return Integer.toHexString((world + ":" + blocks).hashCode());
        }

        JsonObject checkChunkUpdates(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            JsonArray chunks = JsonParser.parseString(r.p("chunks", "[]")).getAsJsonArray();
            JsonObject versions = JsonParser.parseString(r.p("versions", "{}")).getAsJsonObject();
            JsonArray updated = new JsonArray();
            for (JsonElement e : chunks) {
                int cx = e.getAsJsonObject().get("x").getAsInt(), cz = e.getAsJsonObject().get("z").getAsInt();
                JsonElement v = versions.get(cx + "," + cz);
                if (v != null && v.getAsString().equals(checksum(a.worldId, blocks(a.worldId, cx, cz)))) continue;
                JsonObject u = new JsonObject();
                u.addProperty("x", cx);
                u.addProperty("z", cz);
                updated.add(u);
            }
            JsonObject o = StandInSite.ok();
            o.add("updated_chunks", updated);
            return o;
        }

        /** Stores one block of a world; "air" removes a placed block and cuts the terrain. */
        void put(int world, int x, int y, int z, String type, int placedBy, JsonObject metadata) {
            TreeMap<String, JsonObject> blocks = blocksOf(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            String key = x + "," + y + "," + z;
            synchronized (blocks) {
                if (!type.equals("air")) blocks.put(key, block(x, y, z, type, placedBy, metadata));
                else if (terrainAt(world, x, y, z) || isExitDoor(world, x, y, z) || isExitDoor(world, x, y - 1, z)) blocks.put(key, block(x, y, z, "air", placedBy, null));
                else blocks.remove(key);
            }
        }

        JsonObject placed(int world, int x, int y, int z) {
            TreeMap<String, JsonObject> blocks = blocksOf(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            synchronized (blocks) {
                return blocks.get(x + "," + y + "," + z);
            }
        }

        static String type(JsonObject block) {
            return block == null ? "air" : block.get("block_type").getAsString();
        }

        // ---- land (claims are MarketAreaLand's) ----

        /** The owner's name when the land's rule keeps this player from doing it, else null. */
        String deniedBy(StandInSite.Account a, int world, int x, int z, String rule) {
            JsonObject l = MarketAreaLand.land(site).get(MarketAreaLand.key(world, Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            return l == null || MarketAreaLand.allows(l, rule, a) ? null : l.get("owner").getAsString();
        }

        static JsonObject landDenied(String owner) {
            JsonObject o = StandInSite.fail("This land belongs to " + owner);
            o.addProperty("land_denied", true);
            return o;
        }

        // ---- blocks, doors, portals ----

        JsonObject placeBlock(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            int x = (int) r.n("x"), y = (int) r.n("y"), z = (int) r.n("z");
            String type = r.p("block_type", "air");
            if (y < 0 || y >= 256) return StandInSite.fail("Blocks go between heights 0 and 255");
            String owner = deniedBy(a, a.worldId, x, z, type.equals("air") ? "break" : "build");
            if (owner != null) return landDenied(owner);
            String md = r.p("metadata");
            JsonObject metadata = md == null || md.isEmpty() ? null : JsonParser.parseString(md).getAsJsonObject();
            put(a.worldId, x, y, z, type, a.id, metadata);
            return StandInSite.ok();
        }

        JsonObject toggleDoor(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            int x = (int) r.n("x"), y = (int) r.n("y"), z = (int) r.n("z");
            if (isExitDoor(a.worldId, x, y, z)) {
                Tardis t = tardisInside(a);
                if (t == null) return StandInSite.fail("This TARDIS has gone");
                return teleport(a, t.worldId, t.x, t.y, t.z + 1, "You step out of the TARDIS");
            }
            JsonObject bottom = placed(a.worldId, x, y, z);
            if (!type(bottom).equals("door_bottom")) return StandInSite.fail("There is no door here");
            String owner = deniedBy(a, a.worldId, x, z, "interact");
            if (owner != null) return landDenied(owner);
            boolean open = !(bottom.has("metadata") && bottom.getAsJsonObject("metadata").has("open")
                    && bottom.getAsJsonObject("metadata").get("open").getAsBoolean());
            for (int dy = 0; dy <= 1; dy++) {
                JsonObject half = placed(a.worldId, x, y + dy, z);
                if (!type(half).startsWith("door_")) continue;
                JsonObject md = half.has("metadata") ? half.getAsJsonObject("metadata").deepCopy() : new JsonObject();
                md.addProperty("open", open);
                put(a.worldId, x, y + dy, z, type(half), half.has("placed_by") ? half.get("placed_by").getAsInt() : 0, md);
            }
            return StandInSite.ok();
        }

        /** A portal leads to the next portal placed in the same world. */
        JsonObject usePortal(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            String here = (int) r.n("x") + "," + (int) r.n("y") + "," + (int) r.n("z");
            List<JsonObject> portals = new ArrayList<>();
            for (Map.Entry<String, TreeMap<String, JsonObject>> e : placed.entrySet()) {
                if (!e.getKey().startsWith(a.worldId + ":")) continue;
                synchronized (e.getValue()) {
                    for (JsonObject b : e.getValue().values()) if (type(b).equals("portal")) portals.add(b);
                }
            }
            int i = -1;
            for (int k = 0; k < portals.size(); k++) {
                JsonObject b = portals.get(k);
                if ((b.get("x").getAsInt() + "," + b.get("y").getAsInt() + "," + b.get("z").getAsInt()).equals(here)) i = k;
            }
            if (i < 0) return StandInSite.fail("There is no portal here");
            if (portals.size() < 2) return StandInSite.fail("This portal leads nowhere yet: place a second portal in this world");
            JsonObject to = portals.get((i + 1) % portals.size());
            return teleport(a, a.worldId, to.get("x").getAsInt(), to.get("y").getAsInt() + 1, to.get("z").getAsInt(), "Whoosh!");
        }

        // ---- TARDIS ----

        Tardis tardisAt(int world, int x, int y, int z) {
            synchronized (tardises) {
                for (Tardis t : tardises) if (t.worldId == world && t.x == x && t.y == y && t.z == z) return t;
            }
            return null;
        }

        Tardis tardisInside(StandInSite.Account a) {
            synchronized (tardises) {
                for (Tardis t : tardises) if (t.interior == a.worldId) return t;
            }
            return null;
        }

        JsonObject enterTardis(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            Tardis t = tardisAt(a.worldId, (int) r.n("x"), (int) r.n("y"), (int) r.n("z"));
            if (t == null) return StandInSite.fail("No TARDIS found here");
            return teleport(a, t.interior, 8, 65, 8, "You step inside the TARDIS. Press T at the console to travel.");
        }

        JsonObject createTardis(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            int x = (int) r.n("x"), y = (int) r.n("y"), z = (int) r.n("z");
            if (!type(placed(a.worldId, x, y, z)).equals("tardis")) return StandInSite.fail("There is no TARDIS block here");
            synchronized (tardises) {
                if (tardisAt(a.worldId, x, y, z) != null) return StandInSite.fail("There is a TARDIS here already");
                tardises.add(new Tardis(TARDIS_WORLDS + tardises.size(), a.worldId, x, y, z));
            }
            return StandInSite.ok();
        }

        /** Saves where the TARDIS the player is inside stands now. */
        JsonObject saveWaypoint(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            Tardis t = tardisInside(a);
            if (t == null) return StandInSite.fail("Save waypoints from inside a TARDIS");
            JsonObject w = new JsonObject();
            w.addProperty("name", r.p("name", "Waypoint"));
            w.addProperty("world_id", t.worldId);
            w.addProperty("x", t.x);
            w.addProperty("y", t.y);
            w.addProperty("z", t.z);
            Player p = state(a);
            synchronized (p.waypoints) {
                p.waypoints.add(w);
            }
            return message("Waypoint \"" + w.get("name").getAsString() + "\" saved");
        }

        /** Moves the TARDIS the player is inside to one of their waypoints. */
        JsonObject travel(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            Tardis t = tardisInside(a);
            if (t == null) return StandInSite.fail("Travel from inside a TARDIS");
            int i = (int) r.n("selector") - 1;
            Player p = state(a);
            JsonObject w;
            synchronized (p.waypoints) {
                if (i < 0 || i >= p.waypoints.size()) return StandInSite.fail("There is no waypoint " + r.p("selector"));
                w = p.waypoints.get(i);
            }
            put(t.worldId, t.x, t.y, t.z, "air", a.id, null);
            t.worldId = w.get("world_id").getAsInt();
            t.x = w.get("x").getAsInt();
            t.y = w.get("y").getAsInt();
            t.z = w.get("z").getAsInt();
            put(t.worldId, t.x, t.y, t.z, "tardis", a.id, null);
            return message("The TARDIS lands at " + w.get("name").getAsString());
        }

        static JsonObject message(String text) {
            JsonObject o = StandInSite.ok();
            o.addProperty("message", text);
            return o;
        }

        static JsonArray list(List<JsonObject> items) {
            JsonArray arr = new JsonArray();
            for (JsonObject o : items) arr.add(o);
            return arr;
        }

        // ---- chat ----

        JsonObject textCommand(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            String command = r.p("command", "").trim();
            String[] args = command.split("\\s+");
            String name = args[0];
            if (name.equals("/tp")) return tp(a, args);
            if (name.equals("/weather")) {
                if (args.length == 2 && args[1].equals("clear")) {
                    JsonObject o = message("Weather back to normal");
                    o.addProperty("action", "clearweather");
                    return o;
                }
                // The weather strings the game draws: rain, snow and overcast skies.
                if (args.length != 2 || !List.of("rain", "snow", "overcast").contains(args[1])) return StandInSite.fail("Usage: /weather rain|snow|overcast|clear");
                JsonObject o = message("Weather: " + args[1]);
                o.addProperty("weather", args[1]);
                return o;
            }
            if (name.equals("/fly")) {
                if (args.length != 2 || !List.of("on", "off").contains(args[1])) return StandInSite.fail("Usage: /fly on|off");
                if (args[1].equals("on") && !MarketAreaRealms.allowsFlying(site, a.worldId)) return StandInSite.fail("Flying is turned off in this realm");
                JsonObject o = message("Fly mode " + args[1]);
                o.addProperty("fly_enabled", args[1].equals("on"));
                return o;
            }
            if (name.equals("/gamemode")) {
                if (args.length != 2 || !args[1].equals("creative")) return StandInSite.fail("The game is creative-only: /gamemode creative");
                JsonObject o = message("Game mode: creative");
                o.addProperty("action", "gamemode");
                return o;
            }
            if (!name.equals("/say")) return StandInSite.fail("Unknown command: " + name);
            String text = command.substring(4).trim();
            if (text.isEmpty()) return StandInSite.fail("Say what?");
            synchronized (chat) {
                JsonObject m = new JsonObject();
                m.addProperty("id", chat.size() + 1);
                m.addProperty("username", a.username);
                m.addProperty("message", text);
                m.addProperty("user_id", a.id);
                m.addProperty("world_id", a.worldId);
                chat.add(m);
            }
            state(a).lastMessage = text;
            return StandInSite.ok();
        }

        /** /tp x y z [world]: the player's feet to block (x, y, z) of this world or of a world they may join. */
        JsonObject tp(StandInSite.Account a, String[] args) {
            String usage = "Usage: /tp x y z [world], in numbers";
            if (args.length != 4 && args.length != 5) return StandInSite.fail(usage);
            int[] at = new int[4];
            try {
                for (int i = 1; i < args.length; i++) at[i - 1] = (int) Math.floor(Double.parseDouble(args[i]));
            } catch (NumberFormatException e) {
                return StandInSite.fail(usage);
            }
            if (at[1] < 0 || at[1] >= 256) return StandInSite.fail("y goes from 0 to 255");
            int world = args.length == 5 ? at[3] : a.worldId;
            if (world != a.worldId) MarketAreaRealms.join(site, a, world, null);
            return teleport(a, world, at[0], at[1], at[2], "Teleported to " + at[0] + " " + at[1] + " " + at[2]
                    + (args.length == 5 ? " in world " + world : ""));
        }

        /** Lines said after last_id, less the player's own and those of their world (get_players brings those). */
        JsonObject globalChat(StandInSite.Req r) {
            StandInSite.Account a = me(r);
            long last = r.n("last_id");
            JsonArray messages = new JsonArray();
            synchronized (chat) {
                for (JsonObject m : chat) {
                    if (m.get("id").getAsLong() <= last || m.get("user_id").getAsInt() == a.id
                            || m.get("world_id").getAsInt() == a.worldId) continue;
                    messages.add(m);
                }
            }
            JsonObject o = StandInSite.ok();
            o.add("messages", messages);
            return o;
        }

        // ---- build mode ----

        /** A small catalogue of prefabs; each costs 1 CB per block of its space. */
        static JsonArray prefabs() {
            JsonArray all = new JsonArray();
            JsonArray hut = new JsonArray();
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    hut.add(cell(x, 0, z, "stone_bricks", -1));
                    hut.add(cell(x, 3, z, "wood", -1));
                    boolean wall = x == 0 || x == 4 || z == 0 || z == 4;
                    boolean door = x == 2 && z == 0;
                    if (wall && !door) {
                        hut.add(cell(x, 1, z, "bricks", -1));
                        hut.add(cell(x, 2, z, x == 2 || z == 2 ? "glass_clear" : "bricks", -1));
                    }
                }
            }
            hut.add(cell(2, 1, 0, "door_bottom", 0));
            hut.add(cell(2, 2, 0, "door_top", 0));
            all.add(prefab("hut", "Brick hut", "Houses", "A one-room brick hut with a door and windows.", "bricks", 5, 4, 5, hut));
            JsonArray lamp = new JsonArray();
            for (int y = 0; y < 3; y++) lamp.add(cell(0, y, 0, "stone", -1));
            lamp.add(cell(0, 3, 0, "lamp", -1));
            all.add(prefab("lamp_post", "Lamp post", "Decor", "A stone post with a lamp on top.", "lamp", 1, 4, 1, lamp));
            return all;
        }

        static JsonArray cell(int x, int y, int z, String type, int facing) {
            JsonArray c = new JsonArray();
            c.add(x);
            c.add(y);
            c.add(z);
            c.add(type);
            if (facing >= 0) {
                JsonObject f = new JsonObject();
                f.addProperty("facing", facing);
                c.add(f);
            }
            return c;
        }

        static JsonObject prefab(String id, String name, String category, String description, String icon,
                                 int w, int h, int d, JsonArray blocks) {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("name", name);
            p.addProperty("category", category);
            p.addProperty("description", description);
            p.addProperty("icon", icon);
            JsonArray size = new JsonArray();
            size.add(w);
            size.add(h);
            size.add(d);
            p.add("size", size);
            p.addProperty("price", (long) w * h * d);
            p.add("blocks", blocks);
            return p;
        }

        /** A build's cells, "x,y,z" → [type, metadata or null], with its label in key "". */
        Map<String, Object[]> plan(StandInSite.Req r) {
            Map<String, Object[]> cells = new LinkedHashMap<>();
            JsonObject b = r.json;
            if (b.has("prefab")) {
                String id = b.get("prefab").getAsString().replaceFirst("^prefab_", "");
                JsonObject p = null;
                for (JsonElement e : prefabs) if (e.getAsJsonObject().get("id").getAsString().equals(id)) p = e.getAsJsonObject();
                if (p == null) throw new StandInSite.Refusal("Unknown prefab: " + id);
                int ox = (int) r.n("x"), oy = (int) r.n("y"), oz = (int) r.n("z"), rot = Math.floorMod((int) r.n("rot"), 4);
                JsonArray size = p.getAsJsonArray("size");
                int w = size.get(0).getAsInt(), h = size.get(1).getAsInt(), d = size.get(2).getAsInt();
                int rw = rot % 2 == 0 ? w : d, rd = rot % 2 == 0 ? d : w;
                // The footprint is cleared first, as the game shows it, then the prefab's cells turned by rot.
                for (int x = 0; x < rw; x++) for (int y = 0; y < h; y++) for (int z = 0; z < rd; z++) cells.put((ox + x) + "," + (oy + y) + "," + (oz + z), new Object[]{"air", null});
                for (JsonElement e : p.getAsJsonArray("blocks")) {
                    JsonArray c = e.getAsJsonArray();
                    int x = c.get(0).getAsInt(), y = c.get(1).getAsInt(), z = c.get(2).getAsInt();
                    int rx = switch (rot) { case 1 -> d - 1 - z; case 2 -> w - 1 - x; case 3 -> z; default -> x; };
                    int rz = switch (rot) { case 1 -> x; case 2 -> d - 1 - z; case 3 -> w - 1 - x; default -> z; };
                    JsonObject md = null;
                    if (c.size() > 4) {
                        md = new JsonObject();
                        md.addProperty("facing", Math.floorMod(c.get(4).getAsJsonObject().get("facing").getAsInt() + rot, 4));
                    }
                    cells.put((ox + rx) + "," + (oy + y) + "," + (oz + rz), new Object[]{c.get(3).getAsString(), md});
                }
                cells.put("", new Object[]{p.get("name").getAsString(), null});
                return cells;
            }
            JsonArray palette = b.has("palette") ? b.getAsJsonArray("palette") : new JsonArray();
            JsonArray list = b.has("cells") ? b.getAsJsonArray("cells") : new JsonArray();
            if (list.isEmpty()) throw new StandInSite.Refusal("Nothing to build");
            if (list.size() > 40000) throw new StandInSite.Refusal("Too big for one build (40,000 blocks at most)");
            for (JsonElement e : list) {
                JsonArray c = e.getAsJsonArray();
                JsonElement t = palette.get(c.get(3).getAsInt());
                Object[] v = t.isJsonObject()
                        ? new Object[]{t.getAsJsonObject().get("t").getAsString(), t.getAsJsonObject().getAsJsonObject("m")}
                        : new Object[]{t.getAsString(), null};
                cells.put(c.get(0).getAsInt() + "," + c.get(1).getAsInt() + "," + c.get(2).getAsInt(), v);
            }
            cells.put("", new Object[]{"Build", null});
            return cells;
        }

        /**
         * The price of a plan: 1 CB per block plus the land of every chunk it covers that nobody owns.
         * Fills chunks ("world:cx:cz" → [cx, cz]) with every chunk the plan touches.
         */
        JsonObject quote(StandInSite.Account a, Map<String, Object[]> cells, Map<String, int[]> chunks) {
            JsonArray toBuy = new JsonArray();
            long blocks = 0;
            for (String key : cells.keySet()) {
                if (key.isEmpty()) continue;
                String[] xyz = key.split(",");
                int x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]), z = Integer.parseInt(xyz[2]);
                if (y < 0 || y >= 256) throw new StandInSite.Refusal("A build must stay between heights 0 and 255");
                blocks++;
                int cx = Math.floorDiv(x, 16), cz = Math.floorDiv(z, 16);
                String ck = MarketAreaLand.key(a.worldId, cx, cz);
                if (chunks.put(ck, new int[]{cx, cz}) != null) continue;
                JsonObject l = MarketAreaLand.land(site).get(ck);
                if (l == null && MarketAreaLand.refusal(a.worldId, cx, cz) == null) {
                    JsonObject c = new JsonObject();
                    c.addProperty("chunk_x", cx);
                    c.addProperty("chunk_z", cz);
                    toBuy.add(c);
                } else if (l != null && l.get("owner_id").getAsInt() != a.id) {
                    throw new StandInSite.Refusal("Chunk " + cx + ", " + cz + " belongs to " + l.get("owner").getAsString());
                }
            }
            long landCost = MarketAreaLand.BASE_PRICE * toBuy.size();
            JsonObject o = StandInSite.ok();
            o.addProperty("label", (String) cells.get("")[0]);
            o.addProperty("blocks", blocks);
            o.addProperty("land_cost", landCost);
            o.addProperty("total", blocks + landCost);
            o.add("chunks_to_buy", toBuy);
            o.addProperty("can_afford", a.balance >= blocks + landCost);
            o.addProperty("balance", a.balance);
            return o;
        }

        JsonObject buildApply(StandInSite.Req r) {
            StandInSite.Account a = r.user();
            Map<String, Object[]> cells = plan(r);
            Map<String, int[]> chunks = new LinkedHashMap<>();
            JsonObject q;
            synchronized (site) {
                q = quote(a, cells, chunks);
                long total = q.get("total").getAsLong();
                if (r.n("expect_total") != total) {
                    q.addProperty("repriced", true);
                    return q;
                }
                site.pay(a, null, total);
                for (JsonElement e : q.getAsJsonArray("chunks_to_buy")) {
                    int cx = e.getAsJsonObject().get("chunk_x").getAsInt(), cz = e.getAsJsonObject().get("chunk_z").getAsInt();
                    MarketAreaLand.land(site).put(MarketAreaLand.key(a.worldId, cx, cz), MarketAreaLand.claim(a, a.worldId, cx, cz));
                }
            }
            for (Map.Entry<String, Object[]> e : cells.entrySet()) {
                if (e.getKey().isEmpty()) continue;
                String[] xyz = e.getKey().split(",");
                put(a.worldId, Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]),
                        (String) e.getValue()[0], a.id, (JsonObject) e.getValue()[1]);
            }
            JsonArray touched = new JsonArray();
            for (int[] c : chunks.values()) {
                JsonArray pair = new JsonArray();
                pair.add(c[0]);
                pair.add(c[1]);
                touched.add(pair);
            }
            q.add("chunks", touched);
            q.addProperty("balance", a.balance);
            return q;
        }
    }
}
