/*
 * Stand-in for the CloudLife web site, NOT part of the product: drive, phone and calls, alarms, updates and downloads.
 */
package cloud.cyritro.mycraft.stubs;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Raw;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static cloud.cyritro.mycraft.stubs.StandInSite.ok;
import static cloud.cyritro.mycraft.stubs.StandInSite.ts;

/**
 * Drive (files_*, drive_*), bought market files (drive_files, file_to_drive, file_download), alarms (cal_due, cal_ack
 * and the calendar page) and the install/ manifest. Phone and calls are in {@link DrivePhone}.
 */
public final class DriveArea implements Area {
    static final String KEY = "drive";
    static final long MB = 1024 * 1024, BASE_LIMIT = 500 * MB, MAX_UPLOAD = 25 * MB;
    static final String[] VISIBILITY = {"private", "friends", "shared", "public"};

    /** A Drive file or folder; {@code shares} maps account id to "view" or "edit". */
    public record DriveFile(long id, int ownerId, Long parentId, String name, boolean folder, String mime, byte[] bytes,
                            long created, long updated, String visibility, Map<Integer, String> shares) {
        DriveFile with(Long parent, String newName, String newVisibility) {
            return new DriveFile(id, ownerId, parent, newName, folder, mime, bytes, created, System.currentTimeMillis(),
                    newVisibility, shares);
        }
    }

    /** A reminder or alarm of one account: due {@code offset} minutes before {@code at}, or when its snooze ends. */
    static final class Alarm {
        long id, at, offset, snoozeId, snoozeUntil;
        int ownerId;
        String kind, title, notes, location, sound;
        boolean done;

        long dueAt() {
            return snoozeUntil > 0 ? snoozeUntil : at - offset * 60_000;
        }
    }

    /** What this area keeps for one site. */
    static final class State {
        final AtomicLong ids = new AtomicLong();
        final Map<Long, DriveFile> files = new ConcurrentHashMap<>();
        final Map<Integer, Long> boughtMb = new ConcurrentHashMap<>();
        final Map<Long, Alarm> alarms = new ConcurrentHashMap<>();
        volatile JsonObject manifest = manifest("2.14.0", "", 0);
        final Map<String, byte[]> install = new ConcurrentHashMap<>();
    }

    static State st(StandInSite site) {
        return (State) site.state.get(KEY);
    }

    /** The Drive file with this id, or null (market listings name their file by it). */
    public static DriveFile file(StandInSite site, long id) {
        return st(site).files.get(id);
    }

    /**
     * For tests of the self-update: publishes {@code jar} as install/cl3.jar and names it in install/cl3.json with its
     * MD5, size and {@code version}. Until then the manifest's md5 is empty, which no launcher jar matches.
     */
    public static void publishLauncher(StandInSite site, String version, byte[] jar) throws Exception {
        State s = st(site);
        s.install.put("cl3.jar", jar);
        s.manifest = manifest(version, HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(jar)), jar.length);
    }

    @Override
    public void register(StandInSite site) {
        State s = new State();
        site.state.put(KEY, s);
        drive(site, s);
        marketFiles(site, s);
        alarms(site, s);
        site.path("/install/", r -> {
            String name = r.path.substring("/install/".length());
            if (name.equals("cl3.json")) return new Raw(200, "application/json", s.manifest.toString().getBytes(StandardCharsets.UTF_8));
            byte[] b = s.install.get(name);
            return b != null ? new Raw(200, "application/java-archive", b) : notFound();
        });
        DrivePhone.register(site);
    }

    // ---- drive ----

    private static void drive(StandInSite site, State s) {
        site.site("files_list", r -> {
            Account me = r.user();
            String scope = r.p("scope", "mine"), q = r.p("q", "").toLowerCase();
            long parent = r.n("parent_id");
            JsonArray items = new JsonArray();
            s.files.values().stream().filter(f -> switch (scope) {
                case "shared" -> f.ownerId() != me.id && f.shares().containsKey(me.id);
                case "friends" -> f.ownerId() != me.id && "friends".equals(f.visibility());
                case "public" -> "public".equals(f.visibility());
                default -> !q.isEmpty() ? f.ownerId() == me.id && f.name().toLowerCase().contains(q)
                        : parent > 0 ? Objects.equals(f.parentId(), parent) && canSee(s, f, me)
                        : f.ownerId() == me.id && f.parentId() == null;
            }).sorted(Comparator.comparing((DriveFile f) -> !f.folder()).thenComparing(f -> f.name().toLowerCase()))
                    .forEach(f -> items.add(json(site, s, f)));
            return with(ok(), "items", items);
        });
        site.site("files_upload", r -> {
            Account me = r.user();
            Long parent = folder(s, me, r.n("parent_id"));
            if (r.files.isEmpty()) throw new Refusal("No file was sent");
            for (StandInSite.Upload u : r.files) {
                if (u.data().length > MAX_UPLOAD) throw new Refusal(u.name() + " is over 25 MB");
                if (used(s, me) + u.data().length > limit(s, me)) throw new Refusal("Your Drive is full: buy more storage or delete something");
                String mime = u.type().equals("application/octet-stream") ? URLConnection.guessContentTypeFromName(u.name()) : u.type();
                add(s, me, parent, u.name(), false, mime == null ? "application/octet-stream" : mime, u.data());
            }
            return ok();
        });
        site.site("files_create_folder", r -> {
            Account me = r.user();
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw new Refusal("Enter a folder name");
            add(s, me, folder(s, me, r.n("parent_id")), name, true, "", new byte[0]);
            return ok();
        });
        site.site("files_rename", r -> {
            DriveFile f = mine(s, r.user(), r.n("file_id"));
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw new Refusal("Enter a name");
            s.files.put(f.id(), f.with(f.parentId(), name, f.visibility()));
            return ok();
        });
        site.site("files_move", r -> {
            Account me = r.user();
            DriveFile f = mine(s, me, r.n("item_id"));
            Long target = folder(s, me, r.n("target_parent_id"));
            for (Long t = target; t != null; t = s.files.get(t).parentId()) {
                if (t == f.id()) throw new Refusal("A folder can't go inside itself");
            }
            s.files.put(f.id(), f.with(target, f.name(), f.visibility()));
            return ok();
        });
        site.site("files_share", r -> {
            Account me = r.user();
            DriveFile f = mine(s, me, r.n("file_id"));
            // The Drive app sends the typed username in user_id.
            Account to = site.account(r.p("user_id"));
            if (to == null) throw new Refusal("No user called " + r.p("user_id", ""));
            if (to == me) throw new Refusal("That's you");
            f.shares().put(to.id, "edit".equals(r.p("permission")) ? "edit" : "view");
            if ("private".equals(f.visibility())) s.files.put(f.id(), f.with(f.parentId(), f.name(), "shared"));
            return ok();
        });
        site.site("files_update_visibility", r -> {
            DriveFile f = mine(s, r.user(), r.n("file_id"));
            String v = r.p("visibility", "");
            if (!java.util.List.of(VISIBILITY).contains(v)) throw new Refusal("Unknown visibility: " + v);
            s.files.put(f.id(), f.with(f.parentId(), f.name(), v));
            return ok();
        });
        site.site("files_delete", r -> {
            delete(s, mine(s, r.user(), r.n("file_id")).id());
            return ok();
        });
        site.site("files_download", r -> {
            DriveFile f = s.files.get(r.n("file_id"));
            if (f == null || f.folder() || !canSee(s, f, r.account())) return notFound();
            return new Raw(200, f.mime(), f.bytes());
        });
        site.cb("drive_quota", r -> {
            Account me = r.user();
            long files = s.files.values().stream().filter(f -> f.ownerId() == me.id && !f.folder()).count();
            return with(ok(), "quota", with(new JsonObject(), "used", used(s, me), "limit", limit(s, me),
                    "unlimited", false, "files", files));
        });
        site.cb("drive_buy", r -> {
            Account me = r.user();
            long mb = r.n("mb");
            if (mb < 1) throw new Refusal("Enter a number of MB");
            site.pay(me, null, mb);
            s.boughtMb.merge(me.id, mb, Long::sum);
            return ok();
        });
    }

    /** The account may see the file: its own, shared with it, for friends (the stand-in keeps no friend lists, so every
     *  account counts), public, or inside a folder it may see. */
    static boolean canSee(State s, DriveFile f, Account a) {
        if ("public".equals(f.visibility())) return true;
        if (a == null) return false;
        if (f.ownerId() == a.id || f.shares().containsKey(a.id) || "friends".equals(f.visibility())) return true;
        DriveFile up = f.parentId() == null ? null : s.files.get(f.parentId());
        return up != null && canSee(s, up, a);
    }

    private static JsonObject json(StandInSite site, State s, DriveFile f) {
        Account owner = site.accountsById.get(f.ownerId());
        DriveFile up = f.parentId() == null ? null : s.files.get(f.parentId());
        return with(new JsonObject(), "id", f.id(), "name", f.name(), "is_folder", f.folder() ? 1 : 0, "mime_type", f.mime(),
                "file_size", f.bytes().length, "created_at", ts(f.created()), "updated_at", ts(f.updated()),
                "owner_id", f.ownerId(), "owner_name", owner == null ? "" : owner.username,
                "parent_folder_name", up == null ? "" : up.name(), "visibility", f.visibility());
    }

    static DriveFile add(State s, Account owner, Long parent, String name, boolean folder, String mime, byte[] bytes) {
        long now = System.currentTimeMillis();
        DriveFile f = new DriveFile(s.ids.incrementAndGet(), owner.id, parent, name, folder, mime, bytes, now, now,
                "private", new ConcurrentHashMap<>());
        s.files.put(f.id(), f);
        return f;
    }

    /** A file or folder of the account; refuses otherwise. */
    private static DriveFile mine(State s, Account me, long id) {
        DriveFile f = s.files.get(id);
        if (f == null || f.ownerId() != me.id) throw new Refusal("File not found");
        return f;
    }

    /** The folder id to put things in: null for the top level (id 0), else one of the account's folders. */
    private static Long folder(State s, Account me, long id) {
        if (id == 0) return null;
        if (!mine(s, me, id).folder()) throw new Refusal("Folder not found");
        return id;
    }

    private static void delete(State s, long id) {
        s.files.remove(id);
        for (DriveFile c : s.files.values()) if (Objects.equals(c.parentId(), id)) delete(s, c.id());
    }

    static long used(State s, Account a) {
        return s.files.values().stream().filter(f -> f.ownerId() == a.id).mapToLong(f -> f.bytes().length).sum();
    }

    static long limit(State s, Account a) {
        return BASE_LIMIT + s.boughtMb.getOrDefault(a.id, 0L) * MB;
    }

    // ---- market files: selling from Drive, bought copies ----

    private static final String[][] CATEGORIES = {
        {"model", "3D model", "obj fbx stl gltf glb blend"}, {"ebook", "E-book", "epub mobi azw"},
        {"document", "Document", "pdf doc docx odt rtf txt md"}, {"cloudpaper", "CloudPaper", "cpaper"},
        {"image", "Image", "png jpg jpeg gif webp bmp svg"}, {"audio", "Audio", "mp3 wav ogg flac m4a"},
        {"video", "Video", "mp4 webm mov mkv avi"}, {"code", "Code", "java js ts py c cpp h cs html css json"},
        {"template", "Template", "psd ai fig sketch xd"}, {"archive", "Archive", "zip rar 7z tar gz"}, {"other", "Other", ""}};
    private static final String BLOCKED = " exe msi bat cmd com scr sh apk dmg jar ";

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static void marketFiles(StandInSite site, State s) {
        site.cb("drive_files", r -> {
            Account me = r.user();
            JsonArray files = new JsonArray();
            s.files.values().stream().filter(f -> f.ownerId() == me.id && !f.folder())
                    .sorted(Comparator.comparing(DriveFile::name)).forEach(f -> {
                        String ext = ext(f.name()), cat = "other";
                        for (String[] c : CATEGORIES) if (!ext.isEmpty() && (" " + c[2] + " ").contains(" " + ext + " ")) cat = c[0];
                        files.add(with(new JsonObject(), "id", f.id(), "name", f.name(), "category", cat,
                                "file_size", f.bytes().length, "blocked", !ext.isEmpty() && BLOCKED.contains(" " + ext + " "),
                                "too_big", f.bytes().length > MAX_UPLOAD));
                    });
            JsonObject cats = new JsonObject();
            for (String[] c : CATEGORIES) cats.addProperty(c[0], c[1]);
            return with(ok(), "files", files, "categories", cats);
        });
        site.cb("file_to_drive", r -> {
            Account me = r.user();
            DriveFile src = boughtFile(site, me, r.n("id"));
            if (used(s, me) + src.bytes().length > limit(s, me)) throw new Refusal("Your Drive is full");
            return with(ok(), "file_id", purchaseCopy(site, me, src).id());
        });
        site.cb("file_download", r -> {
            DriveFile src = boughtFile(site, r.user(), r.n("id"));
            return new Raw(200, src.mime(), src.bytes());
        });
    }

    /** The Drive file that a market item the account owns names in data.file_id. */
    private static DriveFile boughtFile(StandInSite site, Account a, long itemId) {
        if (!MarketArea.owns(site, a, itemId)) throw new Refusal("Buy it first");
        JsonObject item = MarketArea.item(site, itemId);
        JsonElement d = item == null ? null : item.get("data");
        DriveFile f = d != null && d.isJsonObject() && d.getAsJsonObject().has("file_id")
                ? file(site, d.getAsJsonObject().get("file_id").getAsLong()) : null;
        if (f == null) throw new Refusal("That file is no longer available");
        return f;
    }

    /** Copies a bought file into the buyer's "Marketplace Purchases" folder (made on first use). */
    static DriveFile purchaseCopy(StandInSite site, Account buyer, DriveFile src) {
        State s = st(site);
        DriveFile dir = s.files.values().stream().filter(f -> f.ownerId() == buyer.id && f.folder() && f.parentId() == null
                && f.name().equals("Marketplace Purchases")).findFirst()
                .orElseGet(() -> add(s, buyer, null, "Marketplace Purchases", true, "", new byte[0]));
        return add(s, buyer, dir.id(), src.name(), false, src.mime(), src.bytes());
    }

    // ---- alarms and the calendar page ----

    private static void alarms(StandInSite site, State s) {
        site.cb("cal_due", r -> {
            Account me = r.user();
            long now = System.currentTimeMillis();
            JsonArray due = new JsonArray();
            s.alarms.values().stream().filter(a -> a.ownerId == me.id && !a.done && a.dueAt() <= now)
                    .sorted(Comparator.comparingLong(a -> a.id))
                    .forEach(a -> due.add(with(new JsonObject(), "event_id", a.id, "occurrence", ts(a.at), "offset", a.offset,
                            "snooze_id", a.snoozeId, "kind", a.kind, "title", a.title, "notes", a.notes,
                            "location", a.location, "sound", a.sound, "actions", new JsonArray())));
            return with(ok(), "due", due);
        });
        site.cb("cal_ack", r -> {
            Account me = r.user();
            Alarm a = s.alarms.get(r.n("event_id"));
            if (a == null || a.ownerId != me.id) throw new Refusal("Reminder not found");
            if ("snooze".equals(r.p("what"))) {
                a.snoozeUntil = System.currentTimeMillis() + Math.max(1, r.n("minutes")) * 60_000;
                a.snoozeId = s.ids.incrementAndGet();
            } else {
                a.done = true;
            }
            return ok();
        });
        // AlarmService's "Open" reaches the frame's web page as /calendar?<date>; links name it ?page=calendar.
        site.page("calendar", r -> calendar(site, s, r));
        site.path("/calendar", r -> calendar(site, s, r));
    }

    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    /** A plain form that adds a reminder or an alarm, and the account's list. A browser without the launcher's session
     *  names the account in a username field. */
    private static String calendar(StandInSite site, State s, StandInSite.Req r) {
        Account me = r.account() != null ? r.account() : site.account(r.p("username"));
        String note = "";
        if ("POST".equals(r.method)) {
            if (me == null) note = "No such user";
            else if (r.p("title", "").isBlank()) note = "Enter a title";
            else {
                Alarm a = new Alarm();
                a.id = s.ids.incrementAndGet();
                a.ownerId = me.id;
                a.kind = "alarm".equals(r.p("kind")) ? "alarm" : "reminder";
                a.title = r.p("title").trim();
                a.notes = r.p("notes", "");
                a.location = r.p("location", "");
                a.sound = r.p("sound", "");
                a.offset = Math.max(0, r.n("offset"));
                try {
                    a.at = r.p("when", "").isEmpty() ? System.currentTimeMillis()
                            : LocalDateTime.parse(r.p("when"), LOCAL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    s.alarms.put(a.id, a);
                    note = "Added " + a.kind + " \u201c" + a.title + "\u201d for " + ts(a.at);
                } catch (Exception e) {
                    note = "Enter a date and time";
                }
            }
        }
        StringBuilder b = new StringBuilder();
        if (!note.isEmpty()) b.append("<p><b>").append(esc(note)).append("</b></p>");
        b.append("<form method=\"post\" action=\"/?page=calendar\">");
        if (r.account() == null) {
            b.append("<p><label>Username <input name=\"username\" value=\"").append(me == null ? "" : esc(me.username))
                    .append("\"></label></p>");
        }
        b.append("<p><label>Title <input name=\"title\" required></label></p>")
                .append("<p><label>Kind <select name=\"kind\"><option value=\"reminder\">Reminder</option>")
                .append("<option value=\"alarm\">Alarm</option></select></label></p>")
                .append("<p><label>When <input type=\"datetime-local\" name=\"when\" value=\"")
                .append(LocalDateTime.now().format(LOCAL)).append("\"></label></p>")
                .append("<p><label>Remind minutes before <input type=\"number\" name=\"offset\" value=\"0\" min=\"0\"></label></p>")
                .append("<p><label>Notes <input name=\"notes\"></label></p>")
                .append("<p><label>Location <input name=\"location\"></label></p>")
                .append("<p><label>Sound <select name=\"sound\"><option value=\"\">Default</option>");
        for (String snd : new String[] {"classic", "digital", "gentle", "chime", "bells", "none"}) {
            b.append("<option>").append(snd).append("</option>");
        }
        b.append("</select></label></p><p><button type=\"submit\">Add</button></p></form>");
        if (me != null) {
            b.append("<h2>").append(esc(me.username)).append("'s reminders and alarms</h2><ul>");
            s.alarms.values().stream().filter(a -> a.ownerId == me.id).sorted(Comparator.comparingLong(a -> a.at))
                    .forEach(a -> b.append("<li>").append(ts(a.at)).append(" \u00b7 ").append(a.kind).append(" \u00b7 ")
                            .append(esc(a.title)).append(a.done ? " (done)" : "").append("</li>"));
            b.append("</ul>");
        }
        return StandInSite.htmlPage("Calendar", b.toString());
    }

    // ---- helpers ----

    static JsonObject manifest(String version, String md5, long size) {
        return with(new JsonObject(), "version", version, "md5", md5, "size", size, "jar", "cl3.jar");
    }

    static Raw notFound() {
        return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Adds name/value pairs (strings, numbers, booleans, JSON) to {@code o}. */
    static JsonObject with(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }
}
