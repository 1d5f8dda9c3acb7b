/*
 * Stand-in for the CloudLife web site, NOT part of the product: chat, groups and mail.
 */
package cloud.cyritro.mycraft.stubs;

import static cloud.cyritro.mycraft.stubs.StandInSite.ok;
import static cloud.cyritro.mycraft.stubs.StandInSite.ts;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Handler;
import cloud.cyritro.mycraft.stubs.StandInSite.Raw;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import cloud.cyritro.mycraft.stubs.StandInSite.Req;
import cloud.cyritro.mycraft.stubs.StandInSite.Upload;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Direct messages, groups, CloudBits sent and asked for in a chat, and mail. Each site gets its own
 * state; every handler runs under that state's lock.
 */
final class ChatMailArea implements Area {
    @Override
    public void register(StandInSite site) {
        new Chat(site).register();
        new Mail(site).register();
    }

    /** An account by username, or by the chat's "User N" fallback name. */
    static Account named(StandInSite site, String name) {
        if (name != null && name.trim().matches("User \\d+")) return site.accountsById.get(Integer.parseInt(name.trim().substring(5)));
        return site.account(name);
    }

    /** An uploaded file's type, guessed from its name when the client sent none. */
    static String type(Upload f) {
        String t = f.type() == null || f.type().equals("application/octet-stream") ? URLConnection.guessContentTypeFromName(f.name()) : f.type();
        return t == null ? "application/octet-stream" : t;
    }

    // ================================================================ chat

    /** One chat message: direct (to set) or in a group (group set). */
    private static final class Msg {
        final long id;
        final Account from, to;
        final Group group;
        final String text, type, fileName, fileType;
        final byte[] data;
        final long at = System.currentTimeMillis();
        boolean read, deleted;

        Msg(long id, Account from, Account to, Group group, String text, String type, Upload file) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.group = group;
            this.text = text;
            this.type = type;
            this.fileName = file == null ? "" : file.name();
            this.fileType = file == null ? "" : type(file);
            this.data = file == null ? null : file.data();
        }
    }

    private static final class Group {
        final int id;
        String name, emoji;
        /** Member account id → owner | admin | member, in joining order. */
        final Map<Integer, String> roles = new LinkedHashMap<>();
        /** Member account id → highest message id that member has fetched. */
        final Map<Integer, Long> readUpTo = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();

        Group(int id, String name, String emoji) {
            this.id = id;
            this.name = name;
            this.emoji = emoji;
        }
    }

    /** A CloudBits request posted in a chat as cb:req:&lt;id&gt;. */
    private static final class Request {
        final long id, amount;
        final Account requester, payer;
        final String memo;
        String status = "pending";

        Request(long id, Account requester, Account payer, long amount, String memo) {
            this.id = id;
            this.requester = requester;
            this.payer = payer;
            this.amount = amount;
            this.memo = memo;
        }
    }

    private static final class Chat {
        final StandInSite site;
        final List<Msg> dms = new ArrayList<>();
        final Map<Long, Msg> byId = new HashMap<>();
        final Map<Integer, Group> groups = new LinkedHashMap<>();
        final Map<Long, Request> requests = new HashMap<>();
        /** "blocker:blocked" account id pairs. */
        final Set<String> blocks = new HashSet<>();
        long nextMsg, nextRequest;
        int nextGroup;

        Chat(StandInSite site) {
            this.site = site;
        }

        void on(String action, Handler h) {
            site.site(action, r -> { synchronized (this) { return h.handle(r); } });
        }

        void onCb(String action, Handler h) {
            site.cb(action, r -> { synchronized (this) { return h.handle(r); } });
        }

        void register() {
            on("msg_get_conversations", this::conversations);
            on("msg_get_message_ids", this::messageIds);
            on("msg_get_message", this::message);
            on("msg_get_messages", this::messages);
            on("msg_send_message", this::send);
            on("msg_upload_file", this::upload);
            on("msg_delete_message", this::delete);
            on("msg_block_user", this::block);
            on("msg_get_file", this::download);
            on("msg_search_users", this::searchUsers);
            on("get_user_info", this::userInfo);
            onCb("book_search", this::bookSearch);
            on("group_list", this::groupList);
            on("group_messages", this::groupMessages);
            on("group_send", this::groupSend);
            on("group_upload", this::groupUpload);
            on("group_delete_message", this::groupDelete);
            on("group_create", this::groupCreate);
            on("group_get", this::groupGet);
            on("group_rename", this::groupRename);
            on("group_role", this::groupRole);
            on("group_remove", this::groupRemove);
            on("group_add", this::groupAdd);
            on("group_leave", this::groupLeave);
            on("group_file", this::groupFile);
            onCb("transfer", this::transfer);
            onCb("request_create", this::requestCreate);
            onCb("request_get", this::requestGet);
            onCb("request_resolve", this::requestResolve);
        }

        // ---- direct messages ----

        boolean blocked(Account a, Account b) {
            return blocks.contains(a.id + ":" + b.id) || blocks.contains(b.id + ":" + a.id);
        }

        Msg dm(Account from, Account to, String text, String type, Upload file) {
            if (blocked(from, to)) throw new Refusal("You can't message this user");
            Msg m = new Msg(++nextMsg, from, to, null, text, type, file);
            dms.add(m);
            byId.put(m.id, m);
            return m;
        }

        List<Msg> thread(Account me, Account peer) {
            List<Msg> out = new ArrayList<>();
            for (Msg m : dms) {
                if (!m.deleted && (m.from == me && m.to == peer || m.from == peer && m.to == me)) out.add(m);
            }
            return out;
        }

        Account user(Req r, String field) {
            Account a = site.accountsById.get((int) r.n(field));
            if (a == null) throw new Refusal("User not found");
            return a;
        }

        static JsonObject json(Msg m) {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("sender_id", m.from.id);
            o.addProperty("username", m.from.username);
            if (m.to != null) o.addProperty("receiver_id", m.to.id);
            if (m.group != null) o.addProperty("group_id", m.group.id);
            o.addProperty("message", m.text);
            o.addProperty("message_type", m.type);
            o.addProperty("file_name", m.fileName);
            o.addProperty("file_type", m.fileType);
            o.addProperty("created_at", ts(m.at));
            return o;
        }

        Object conversations(Req r) {
            Account me = r.user();
            Map<Integer, Msg> last = new LinkedHashMap<>();
            for (Msg m : dms) {
                if (m.deleted || m.from != me && m.to != me) continue;
                Account peer = m.from == me ? m.to : m.from;
                if (blocks.contains(me.id + ":" + peer.id)) continue;
                last.remove(peer.id);
                last.put(peer.id, m);
            }
            List<Msg> newestFirst = new ArrayList<>(last.values());
            java.util.Collections.reverse(newestFirst);
            JsonArray cs = new JsonArray();
            for (Msg l : newestFirst) {
                Account peer = l.from == me ? l.to : l.from;
                long unread = 0;
                String lastText = "";
                for (Msg m : thread(me, peer)) {
                    if (m.to == me && !m.read) unread++;
                    if (m.type.equals("text")) lastText = m.text;
                }
                JsonObject c = new JsonObject();
                c.addProperty("user_id", peer.id);
                c.addProperty("username", peer.username);
                c.addProperty("unread_count", unread);
                c.addProperty("last_text_message", lastText);
                c.addProperty("last_message", l.text);
                c.addProperty("last_sender_id", l.from.id);
                cs.add(c);
            }
            JsonObject o = ok();
            o.add("conversations", cs);
            return o;
        }

        Object messageIds(Req r) {
            Account me = r.user();
            List<Msg> t = thread(me, user(r, "user_id"));
            JsonArray ids = new JsonArray();
            long limit = r.n("limit") > 0 ? r.n("limit") : 200;
            for (Msg m : t) if (m.id > r.n("last_id")) ids.add(m.id);
            while (ids.size() > limit) ids.remove(0);
            JsonObject o = ok();
            o.add("ids", ids);
            return o;
        }

        Object message(Req r) {
            Account me = r.user();
            Msg m = byId.get(r.n("message_id"));
            if (m == null || m.deleted || m.group != null || m.from != me && m.to != me) throw new Refusal("Message not found");
            if (m.to == me) m.read = true;
            JsonObject o = ok();
            o.add("message", json(m));
            return o;
        }

        Object messages(Req r) {
            Account me = r.user();
            JsonArray ms = new JsonArray();
            for (Msg m : thread(me, user(r, "user_id"))) {
                if (m.id <= r.n("last_id")) continue;
                if (m.to == me) m.read = true;
                JsonObject j = json(m);
                if (m.type.equals("image")) j.addProperty("file_data", Base64.getEncoder().encodeToString(m.data));
                ms.add(j);
            }
            JsonObject o = ok();
            o.add("messages", ms);
            return o;
        }

        Object send(Req r) {
            Account me = r.user();
            Account to = user(r, "receiver_id");
            String text = r.p("message", "").trim();
            if (text.isEmpty()) throw new Refusal("Message is empty");
            Msg m = dm(me, to, text, "gif".equals(r.p("message_type")) ? "gif" : "text", null);
            JsonObject o = ok();
            o.addProperty("message_id", m.id);
            return o;
        }

        static Upload file(Req r) {
            if (r.files.isEmpty()) throw new Refusal("No file uploaded");
            return r.files.get(0);
        }

        /** The message type an uploaded file's content type calls for. */
        static String kind(Upload f) {
            String t = type(f);
            return t.startsWith("image/") ? "image" : t.startsWith("video/") ? "video" : "file";
        }

        Object upload(Req r) {
            Account me = r.user();
            Account to = user(r, "receiver_id");
            Upload f = file(r);
            Msg m = dm(me, to, r.p("caption", "").trim(), kind(f), f);
            JsonObject o = ok();
            o.addProperty("message_id", m.id);
            return o;
        }

        Object delete(Req r) {
            Account me = r.user();
            Msg m = byId.get(r.n("message_id"));
            if (m == null || m.group != null || m.from != me) throw new Refusal("You can only delete your own messages");
            m.deleted = true;
            return ok();
        }

        Object block(Req r) {
            Account me = r.user();
            blocks.add(me.id + ":" + user(r, "blocked_user_id").id);
            return ok();
        }

        static Raw raw(Msg m) {
            return new Raw(200, m.fileType.isEmpty() ? "application/octet-stream" : m.fileType, m.data);
        }

        static Raw notFound() {
            return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }

        Object download(Req r) {
            Account me = r.user();
            Msg m = byId.get(r.n("message_id"));
            if (m == null || m.deleted || m.data == null || m.group != null || m.from != me && m.to != me) return notFound();
            return raw(m);
        }

        /** Other accounts whose name contains the query: exact match first, then by name. */
        List<Account> find(Account me, String q) {
            List<Account> out = new ArrayList<>();
            String l = q.trim().toLowerCase();
            if (l.length() < 2) return out;
            for (Account a : site.accountsById.values()) if (a != me && a.username.toLowerCase().contains(l)) out.add(a);
            out.sort((a, b) -> a.username.equalsIgnoreCase(l) ? -1 : b.username.equalsIgnoreCase(l) ? 1
                    : a.username.compareToIgnoreCase(b.username));
            return out.size() > 20 ? out.subList(0, 20) : out;
        }

        Object searchUsers(Req r) {
            Account me = r.user();
            JsonArray us = new JsonArray();
            for (Account a : find(me, r.p("query", ""))) {
                JsonObject u = new JsonObject();
                u.addProperty("id", a.id);
                u.addProperty("username", a.username);
                u.addProperty("biography", "");
                us.add(u);
            }
            JsonObject o = ok();
            o.add("users", us);
            return o;
        }

        Object userInfo(Req r) {
            r.user();
            JsonObject o = ok();
            o.addProperty("username", user(r, "user_id").username);
            return o;
        }

        Object bookSearch(Req r) {
            Account me = r.user();
            JsonArray rs = new JsonArray();
            for (Account a : find(me, r.p("q", ""))) {
                JsonObject u = new JsonObject();
                u.addProperty("id", a.id);
                u.addProperty("username", a.username);
                u.addProperty("can_message", !blocked(me, a));
                rs.add(u);
            }
            JsonObject o = ok();
            o.add("results", rs);
            return o;
        }

        // ---- groups ----

        Group group(Req r, Account me) {
            Group g = groups.get((int) r.n("group_id"));
            if (g == null || !g.roles.containsKey(me.id)) throw new Refusal("You are not in this group");
            return g;
        }

        static boolean admin(Group g, Account me) {
            String role = g.roles.get(me.id);
            return "owner".equals(role) || "admin".equals(role);
        }

        Msg post(Group g, Account from, String text, String type, Upload file) {
            Msg m = new Msg(++nextMsg, from, null, g, text, type, file);
            g.msgs.add(m);
            byId.put(m.id, m);
            if (from != null) g.readUpTo.put(from.id, m.id);
            return m;
        }

        JsonArray members(Group g) {
            JsonArray ms = new JsonArray();
            g.roles.forEach((id, role) -> {
                JsonObject m = new JsonObject();
                m.addProperty("user_id", id);
                m.addProperty("username", site.accountsById.get(id).username);
                m.addProperty("role", role);
                ms.add(m);
            });
            return ms;
        }

        JsonObject membersReply(Group g) {
            JsonObject o = ok();
            o.add("members", members(g));
            return o;
        }

        Object groupList(Req r) {
            Account me = r.user();
            List<Group> mine = new ArrayList<>();
            for (Group g : groups.values()) if (g.roles.containsKey(me.id)) mine.add(g);
            mine.sort((a, b) -> Long.compare(lastId(b), lastId(a)));
            JsonArray gs = new JsonArray();
            for (Group g : mine) {
                long seen = g.readUpTo.getOrDefault(me.id, 0L), unread = 0;
                Msg last = null;
                for (Msg m : g.msgs) {
                    if (m.deleted) continue;
                    if (m.id > seen && m.from != me) unread++;
                    last = m;
                }
                JsonObject x = new JsonObject();
                x.addProperty("id", g.id);
                x.addProperty("name", g.name);
                x.addProperty("emoji", g.emoji);
                x.addProperty("unread_count", unread);
                x.addProperty("member_count", g.roles.size());
                x.addProperty("role", g.roles.get(me.id));
                if (last != null) {
                    x.addProperty("last_type", last.type);
                    x.addProperty("last_sender", last.from.username);
                    x.addProperty("last_message", last.text);
                }
                gs.add(x);
            }
            JsonObject o = ok();
            o.add("groups", gs);
            return o;
        }

        static long lastId(Group g) {
            return g.msgs.isEmpty() ? 0 : g.msgs.get(g.msgs.size() - 1).id;
        }

        Object groupMessages(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            JsonArray ms = new JsonArray();
            Set<Long> live = new HashSet<>();
            for (Msg m : g.msgs) {
                if (m.deleted) continue;
                live.add(m.id);
                if (m.id > r.n("after_id")) ms.add(json(m));
            }
            JsonArray deleted = new JsonArray();
            for (String k : r.p("known", "").split(",")) {
                if (k.matches("\\d+") && !live.contains(Long.parseLong(k))) deleted.add(Long.parseLong(k));
            }
            g.readUpTo.put(me.id, lastId(g));
            JsonObject o = ok();
            o.add("messages", ms);
            o.add("deleted", deleted);
            return o;
        }

        Object groupSend(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            String text = r.p("message", "").trim();
            if (text.isEmpty()) throw new Refusal("Message is empty");
            JsonObject o = ok();
            o.addProperty("message_id", post(g, me, text, "gif".equals(r.p("message_type")) ? "gif" : "text", null).id);
            return o;
        }

        Object groupUpload(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            Upload f = file(r);
            JsonObject o = ok();
            o.addProperty("message_id", post(g, me, r.p("caption", "").trim(), kind(f), f).id);
            return o;
        }

        Object groupDelete(Req r) {
            Account me = r.user();
            Msg m = byId.get(r.n("message_id"));
            if (m == null || m.group == null || !m.group.roles.containsKey(me.id)) throw new Refusal("Message not found");
            if (m.from != me && !admin(m.group, me)) throw new Refusal("You can only delete your own messages");
            m.deleted = true;
            return ok();
        }

        Object groupCreate(Req r) {
            Account me = r.user();
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw new Refusal("Give the group a name");
            Group g = new Group(++nextGroup, name, r.p("emoji", "👥").trim());
            g.roles.put(me.id, "owner");
            JsonArray skipped = new JsonArray();
            for (String u : r.p("members", "").split("[,;]")) {
                if (u.isBlank()) continue;
                Account a = site.account(u);
                if (a == null || a == me) skipped.add(u.trim());
                else g.roles.putIfAbsent(a.id, "member");
            }
            groups.put(g.id, g);
            post(g, me, "created the group", "system", null);
            JsonObject o = ok();
            o.addProperty("group_id", g.id);
            o.add("skipped", skipped);
            return o;
        }

        Object groupGet(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            JsonObject o = ok();
            o.addProperty("my_role", g.roles.get(me.id));
            JsonObject gj = new JsonObject();
            gj.addProperty("id", g.id);
            gj.addProperty("name", g.name);
            gj.addProperty("emoji", g.emoji);
            o.add("group", gj);
            o.add("members", members(g));
            return o;
        }

        Object groupRename(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            if (!admin(g, me)) throw new Refusal("Only admins can rename the group");
            String name = r.p("name", "").trim();
            if (name.isEmpty()) throw new Refusal("Give the group a name");
            g.name = name;
            g.emoji = r.p("emoji", g.emoji).trim();
            post(g, me, "renamed the group to " + name, "system", null);
            return ok();
        }

        /** A member of the group other than the owner, named by user_id. */
        Account target(Req r, Group g) {
            Account a = site.accountsById.get((int) r.n("user_id"));
            if (a == null || !g.roles.containsKey(a.id)) throw new Refusal("Not a member of this group");
            if ("owner".equals(g.roles.get(a.id))) throw new Refusal("The owner can't be changed");
            return a;
        }

        Object groupRole(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            if (!"owner".equals(g.roles.get(me.id))) throw new Refusal("Only the owner can change roles");
            Account a = target(r, g);
            g.roles.put(a.id, "admin".equals(r.p("role")) ? "admin" : "member");
            return membersReply(g);
        }

        Object groupRemove(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            Account a = target(r, g);
            boolean owner = "owner".equals(g.roles.get(me.id));
            if (a == me || !(owner || admin(g, me) && "member".equals(g.roles.get(a.id)))) throw new Refusal("You can't remove this member");
            g.roles.remove(a.id);
            post(g, me, "removed " + a.username, "system", null);
            return membersReply(g);
        }

        Object groupAdd(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            if (!admin(g, me)) throw new Refusal("Only admins can add people");
            Account a = site.account(r.p("username"));
            if (a == null) throw new Refusal("No user named " + r.p("username", ""));
            if (g.roles.containsKey(a.id)) throw new Refusal(a.username + " is already in the group");
            g.roles.put(a.id, "member");
            post(g, me, "added " + a.username, "system", null);
            return membersReply(g);
        }

        Object groupLeave(Req r) {
            Account me = r.user();
            Group g = group(r, me);
            boolean wasOwner = "owner".equals(g.roles.remove(me.id));
            if (g.roles.isEmpty()) {
                groups.remove(g.id);
                return ok();
            }
            // An owner who leaves hands the group to the first admin, else to the longest member.
            if (wasOwner) {
                int next = g.roles.entrySet().stream().filter(e -> e.getValue().equals("admin")).map(Map.Entry::getKey)
                        .findFirst().orElse(g.roles.keySet().iterator().next());
                g.roles.put(next, "owner");
            }
            post(g, me, "left the group", "system", null);
            return ok();
        }

        Object groupFile(Req r) {
            Account me = r.user();
            Msg m = byId.get(r.n("message_id"));
            if (m == null || m.deleted || m.data == null || m.group == null || !m.group.roles.containsKey(me.id)) return notFound();
            return raw(m);
        }

        // ---- CloudBits in chat ----

        Account other(Req r, Account me, String field) {
            Account a = named(site, r.p(field));
            if (a == null) throw new Refusal("No user named " + r.p(field, ""));
            if (a == me) throw new Refusal("That's you");
            if (blocked(me, a)) throw new Refusal("You can't message this user");
            return a;
        }

        long amount(Req r) {
            long a = r.n("amount");
            if (a < 1) throw new Refusal("Enter an amount");
            return a;
        }

        Object transfer(Req r) {
            Account me = r.user();
            Account to = other(r, me, "to");
            long amount = amount(r);
            String memo = r.p("memo", "");
            site.pay(me, to, amount);
            dm(me, to, "cb:pay:" + amount + ":" + URLEncoder.encode(memo, StandardCharsets.UTF_8), "text", null);
            JsonObject o = ok();
            o.addProperty("balance", me.balance);
            return o;
        }

        Object requestCreate(Req r) {
            Account me = r.user();
            Account payer = other(r, me, "from");
            Request q = new Request(++nextRequest, me, payer, amount(r), r.p("memo", ""));
            dm(me, payer, "cb:req:" + q.id, "text", null);
            requests.put(q.id, q);
            JsonObject o = ok();
            o.addProperty("id", q.id);
            return o;
        }

        Request request(Req r, Account me) {
            Request q = requests.get(r.n("id"));
            if (q == null || q.requester != me && q.payer != me) throw new Refusal("Request not found");
            return q;
        }

        Object requestGet(Req r) {
            Account me = r.user();
            Request q = request(r, me);
            JsonObject j = new JsonObject();
            j.addProperty("id", q.id);
            j.addProperty("amount", q.amount);
            j.addProperty("to_me", q.payer == me);
            j.addProperty("requester", q.requester.username);
            j.addProperty("payer", q.payer.username);
            j.addProperty("memo", q.memo);
            j.addProperty("status", q.status);
            JsonObject o = ok();
            o.add("request", j);
            return o;
        }

        Object requestResolve(Req r) {
            Account me = r.user();
            Request q = request(r, me);
            if (!q.status.equals("pending")) throw new Refusal("This request is already " + q.status);
            String act = r.p("act", "");
            if (act.equals("cancel") && q.requester == me) q.status = "cancelled";
            else if (act.equals("decline") && q.payer == me) q.status = "declined";
            else if (act.equals("pay") && q.payer == me) {
                site.pay(me, q.requester, q.amount);
                q.status = "paid";
            } else throw new Refusal("You can't " + act + " this request");
            return ok();
        }
    }

    // ================================================================ mail

    private record Attachment(long id, String name, String type, byte[] data) {
    }

    /** One sent mail; to is null for mail to an outside address. */
    private static final class Letter {
        final Account from, to;
        final String toEmail, subject, body;
        final long at = System.currentTimeMillis();
        long threadId, parentId;
        final List<Attachment> attachments = new ArrayList<>();

        Letter(Account from, Account to, String toEmail, String subject, String body) {
            this.from = from;
            this.to = to;
            this.toEmail = toEmail;
            this.subject = subject;
            this.body = body;
        }
    }

    /** A letter as one mailbox holds it: the sender's and the recipient's copies star, read and delete apart. */
    private static final class Copy {
        final String id;
        final Letter letter;
        final Account owner;
        String folder;
        boolean read, starred;

        Copy(String id, Letter letter, Account owner, String folder, boolean read) {
            this.id = id;
            this.letter = letter;
            this.owner = owner;
            this.folder = folder;
            this.read = read;
        }

        boolean external() {
            return letter.to == null;
        }
    }

    private static final class Mail {
        final StandInSite site;
        final Map<String, Copy> copies = new LinkedHashMap<>();
        long nextId, nextAttachment;

        Mail(StandInSite site) {
            this.site = site;
        }

        void on(String action, Handler h) {
            site.site(action, r -> { synchronized (this) { return h.handle(r); } });
        }

        void register() {
            on("mail_inbox", this::inbox);
            on("mail_read", this::read);
            on("mail_search", this::search);
            on("mail_unread_count", this::unreadCount);
            on("mail_send", this::send);
            on("cloudmail_send_external", this::sendExternal);
            on("mail_delete", this::delete);
            on("mail_star", this::star);
            on("mail_mark_read", this::markRead);
            on("mail_attachment", this::attachment);
            // Mail from outside never arrives at the stand-in, so no outside attachment exists.
            on("mail_external_attachment", r -> Chat.notFound());
            site.cb("lookup_user", this::lookupUser);
        }

        List<Copy> mine(Account me) {
            List<Copy> out = new ArrayList<>();
            for (Copy c : copies.values()) if (c.owner == me) out.add(c);
            java.util.Collections.reverse(out);
            return out;
        }

        Copy copy(Account me, String id) {
            Copy c = id == null ? null : copies.get(id.trim());
            if (c == null || c.owner != me) throw new Refusal("Message not found");
            return c;
        }

        /** The copies named by message_id or by the JSON array message_ids. */
        List<Copy> chosen(Req r, Account me) {
            List<Copy> out = new ArrayList<>();
            if (r.p("message_ids") != null) {
                for (JsonElement e : JsonParser.parseString(r.p("message_ids")).getAsJsonArray()) out.add(copy(me, e.getAsString()));
            } else out.add(copy(me, r.p("message_id")));
            return out;
        }

        long unread(Account me) {
            long n = 0;
            for (Copy c : mine(me)) if (c.folder.equals("inbox") && !c.read) n++;
            return n;
        }

        static JsonObject row(Copy c) {
            Letter l = c.letter;
            JsonObject o = new JsonObject();
            if (c.external()) o.addProperty("id", c.id);
            else o.addProperty("id", Long.parseLong(c.id));
            o.addProperty("external", c.external());
            if (c.external()) o.addProperty("ext_kind", "out");
            o.addProperty("is_read", c.read);
            o.addProperty("is_starred", c.starred);
            o.addProperty("sender_name", l.from.username);
            o.addProperty("from_name", l.from.username);
            o.addProperty("recipient_name", l.to != null ? l.to.username : l.toEmail);
            if (c.external()) o.addProperty("to_email", l.toEmail);
            o.addProperty("subject", l.subject);
            String p = l.body.replaceAll("\\s+", " ").trim();
            o.addProperty("preview", p.length() > 120 ? p.substring(0, 120) + "…" : p);
            o.addProperty("created_at", ts(l.at));
            o.addProperty("attachment_count", l.attachments.size());
            return o;
        }

        static JsonObject list(List<Copy> cs) {
            JsonArray ms = new JsonArray();
            for (Copy c : cs) ms.add(row(c));
            JsonObject o = ok();
            o.add("messages", ms);
            return o;
        }

        Object inbox(Req r) {
            Account me = r.user();
            String folder = r.p("folder", "inbox");
            List<Copy> cs = new ArrayList<>();
            for (Copy c : mine(me)) {
                if (folder.equals("starred") ? c.starred && !c.folder.equals("trash") : c.folder.equals(folder)) cs.add(c);
            }
            if (r.n("limit") > 0 && cs.size() > r.n("limit")) cs = cs.subList(0, (int) r.n("limit"));
            JsonObject o = list(cs);
            o.addProperty("unread_count", unread(me));
            return o;
        }

        Object read(Req r) {
            Account me = r.user();
            Copy c = copy(me, r.p("message_id"));
            c.read = true;
            Letter l = c.letter;
            JsonObject m = row(c);
            m.addProperty("body", l.body);
            m.addProperty("body_text", l.body);
            m.addProperty("sender_id", l.from.id);
            if (l.to != null) m.addProperty("recipient_id", l.to.id);
            m.addProperty("thread_id", l.threadId);
            if (l.parentId != 0) m.addProperty("parent_id", l.parentId);
            if (c.external()) m.addProperty("reply_email", l.toEmail);
            JsonArray as = new JsonArray();
            for (Attachment a : l.attachments) {
                JsonObject j = new JsonObject();
                j.addProperty("id", a.id());
                j.addProperty("file_name", a.name());
                j.addProperty("file_size", a.data().length);
                j.addProperty("external", false);
                as.add(j);
            }
            m.add("attachments", as);
            JsonObject o = ok();
            o.add("message", m);
            return o;
        }

        Object search(Req r) {
            Account me = r.user();
            String q = r.p("query", "").trim().toLowerCase();
            if (q.length() < 2) throw new Refusal("Type at least 2 characters");
            List<Copy> cs = new ArrayList<>();
            for (Copy c : mine(me)) {
                Letter l = c.letter;
                String hay = (l.subject + "\n" + l.body + "\n" + l.from.username + "\n" + (l.to != null ? l.to.username : l.toEmail)).toLowerCase();
                if (hay.contains(q)) cs.add(c);
            }
            return list(cs);
        }

        Object unreadCount(Req r) {
            JsonObject o = ok();
            o.addProperty("count", unread(r.user()));
            return o;
        }

        Object send(Req r) {
            Account me = r.user();
            Account to = site.accountsById.get((int) r.n("recipient_id"));
            if (to == null) throw new Refusal("Recipient not found");
            Letter l = new Letter(me, to, null, r.p("subject", "").trim(), r.p("body", ""));
            for (Upload f : r.files) l.attachments.add(new Attachment(++nextAttachment, f.name(), type(f), f.data()));
            String sent = Long.toString(++nextId);
            l.threadId = r.n("thread_id") > 0 ? r.n("thread_id") : nextId;
            l.parentId = r.n("parent_id");
            copies.put(sent, new Copy(sent, l, me, "sent", true));
            String got = Long.toString(++nextId);
            copies.put(got, new Copy(got, l, to, "inbox", false));
            JsonObject o = ok();
            o.addProperty("message_id", Long.parseLong(sent));
            return o;
        }

        /** Nothing leaves this machine: the mail is only kept in the sender's Sent folder, and charged. */
        Object sendExternal(Req r) {
            Account me = r.user();
            String email = r.p("to_email", "").trim();
            if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Refusal("Enter a valid e-mail address");
            site.pay(me, null, 1);
            Letter l = new Letter(me, null, email, r.p("subject", "").trim(), r.p("body", ""));
            String id = "out-" + ++nextId;
            l.threadId = nextId;
            copies.put(id, new Copy(id, l, me, "sent", true));
            JsonObject o = ok();
            o.addProperty("balance", me.balance);
            return o;
        }

        Object delete(Req r) {
            Account me = r.user();
            for (Copy c : chosen(r, me)) {
                if (r.b("permanent") || c.folder.equals("trash")) copies.remove(c.id);
                else c.folder = "trash";
            }
            return ok();
        }

        Object star(Req r) {
            Copy c = copy(r.user(), r.p("message_id"));
            c.starred = !c.starred;
            JsonObject o = ok();
            o.addProperty("is_starred", c.starred);
            return o;
        }

        Object markRead(Req r) {
            Account me = r.user();
            for (Copy c : chosen(r, me)) c.read = r.b("is_read");
            return ok();
        }

        Object attachment(Req r) {
            Account me = r.user();
            for (Copy c : mine(me)) {
                for (Attachment a : c.letter.attachments) if (a.id() == r.n("attachment_id")) return new Raw(200, a.type(), a.data());
            }
            return Chat.notFound();
        }

        Object lookupUser(Req r) {
            r.user();
            Account a = site.account(r.p("username"));
            JsonObject o = ok();
            if (a != null) {
                JsonObject u = new JsonObject();
                u.addProperty("id", a.id);
                u.addProperty("username", a.username);
                o.add("user", u);
            }
            return o;
        }
    }
}
