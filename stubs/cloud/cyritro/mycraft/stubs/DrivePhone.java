/*
 * Stand-in for the CloudLife web site, NOT part of the product: phone (Cloud Numbers), contacts, recents and calls
 * (registered by DriveArea).
 */
package cloud.cyritro.mycraft.stubs;

import cloud.cyritro.mycraft.stubs.StandInSite.Account;
import cloud.cyritro.mycraft.stubs.StandInSite.Refusal;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static cloud.cyritro.mycraft.stubs.DriveArea.esc;
import static cloud.cyritro.mycraft.stubs.DriveArea.with;
import static cloud.cyritro.mycraft.stubs.StandInSite.htmlPage;
import static cloud.cyritro.mycraft.stubs.StandInSite.ok;
import static cloud.cyritro.mycraft.stubs.StandInSite.ts;

/** Cloud Numbers (get, premium, market, release), contacts, recents, dial, the ringing calls CallService polls and its call page. */
final class DrivePhone {
    static final long PER_MINUTE = 1, BLOCK = 5, REPLACE = 25, EXTRA = 100, CUSTOM_FROM = 50, MAX = 5;
    static final double FEE = 0.1;
    /** An unanswered call rings this long, then it is missed. */
    static final long RING_MS = 45_000;

    /** An owned Cloud Number. */
    static final class Num {
        final String number;
        int owner;
        boolean primary;
        String label = "";
        long listedPrice, listedAt;

        Num(String number, int owner) {
            this.number = number;
            this.owner = owner;
        }
    }

    /** A call placed with phone_dial or the call page: it rings the callee until answered, declined or RING_MS passes. */
    static final class Call {
        String session, from, to, type, status = "ringing";
        int caller, callee;
        long at, cost;
    }

    final Map<String, Num> numbers = new ConcurrentHashMap<>();
    /** Account id → saved contacts, number → name. */
    final Map<Integer, Map<String, String>> contacts = new ConcurrentHashMap<>();
    final List<Call> calls = new CopyOnWriteArrayList<>();
    final StandInSite site;
    final Random random = new Random();

    private DrivePhone(StandInSite site) {
        this.site = site;
    }

    static void register(StandInSite site) {
        DrivePhone p = new DrivePhone(site);
        site.state.put("drive-phone", p);
        p.numbers(site);
        p.calls(site);
    }

    private void numbers(StandInSite site) {
        site.cb("phone_home", r -> {
            JsonArray ns = new JsonArray();
            for (Num n : mine(r.user())) ns.add(json(n.number));
            JsonObject rates = with(new JsonObject(), "per_minute", PER_MINUTE, "block", BLOCK, "replace", REPLACE,
                    "extra", EXTRA, "custom_from", CUSTOM_FROM, "max", MAX, "market_fee", FEE);
            return with(ok(), "numbers", ns, "rates", rates, "exempt", false);
        });
        site.cb("phone_lookup", r -> {
            Account me = r.user();
            String d = digits(r.p("number"));
            Account owner = owner(d);
            return with(ok(), "valid", d.length() == 7, "mine", owner == me, "in_service", owner != null,
                    "contact", contacts.getOrDefault(me.id, Map.of()).getOrDefault(d, ""),
                    "username", owner == null ? "" : owner.username);
        });
        site.cb("phone_suggest", r -> {
            JsonArray ns = new JsonArray();
            for (int i = 0; i < 6; i++) {
                String n;
                do n = (2 + random.nextInt(8)) + String.format("%06d", random.nextInt(1_000_000));
                while (numbers.containsKey(n) || !tier(n)[0].equals("standard"));
                ns.add(with(new JsonObject(), "number", n, "display", display(n)));
            }
            long cost = r.b("replace") ? REPLACE : mine(r.user()).isEmpty() ? 0 : EXTRA;
            return with(ok(), "cost", cost, "numbers", ns);
        });
        site.cb("phone_claim", r -> {
            Account me = r.user();
            String n = digits(r.p("number")), old = digits(r.p("replace"));
            if (n.length() != 7) throw new Refusal("Not a valid Cloud Number");
            if (numbers.containsKey(n)) throw new Refusal("That number is taken");
            List<Num> have = mine(me);
            Num replaced = old.isEmpty() ? null : mine(me, old);
            if (replaced == null && have.size() >= MAX) throw new Refusal("You already own " + MAX + " numbers");
            long cost = "custom".equals(r.p("kind")) || !tier(n)[0].equals("standard") ? price(n)
                    : replaced != null ? REPLACE : have.isEmpty() ? 0 : EXTRA;
            site.pay(me, null, cost);
            Num got = new Num(n, me.id);
            got.primary = have.isEmpty() || replaced != null && replaced.primary;
            if (replaced != null) numbers.remove(old);
            numbers.put(n, got);
            return with(ok(), "number", display(n), "spent", cost);
        });
        site.cb("phone_search", r -> {
            String pat = pattern(r.p("q"));
            List<String> found = new ArrayList<>();
            if (!pat.isEmpty()) {
                for (String n : numbers.keySet()) if (found.size() < 6 && matches(n, pat)) found.add(n);
                for (int i = 0; i < 300 && found.size() < 12; i++) {
                    int at = random.nextInt(8 - pat.length());
                    StringBuilder n = new StringBuilder();
                    for (int k = 0; k < 7; k++) {
                        char c = k >= at && k < at + pat.length() ? pat.charAt(k - at) : '?';
                        n.append(c == '?' ? (char) ('0' + random.nextInt(10)) : c);
                    }
                    if (!found.contains(n.toString()) && !numbers.containsKey(n.toString())) found.add(n.toString());
                }
            }
            JsonArray rs = new JsonArray();
            for (String n : found) rs.add(json(n));
            return with(ok(), "results", rs);
        });
        site.cb("phone_premium", r -> {
            List<String> c = new ArrayList<>(List.of("1234567", "2345678", "3456789", "9876543", "7654321"));
            for (int d = 1; d <= 9; d++) {
                c.add(String.valueOf(d).repeat(7));
                c.add(d + "000000");
                c.add((d + "0").repeat(3) + d);
            }
            JsonArray ns = new JsonArray();
            for (String n : c) if (!numbers.containsKey(n)) ns.add(json(n));
            return with(ok(), "numbers", ns);
        });
        site.cb("phone_market", r -> {
            String q = pattern(r.p("q")), sort = r.p("sort", "");
            JsonArray ns = new JsonArray();
            numbers.values().stream().filter(n -> n.listedPrice > 0 && matches(n.number, q))
                    .sorted("new".equals(sort) ? Comparator.comparingLong((Num n) -> -n.listedAt)
                            : "price_desc".equals(sort) ? Comparator.comparingLong((Num n) -> -n.listedPrice)
                            : Comparator.comparingLong((Num n) -> n.listedPrice))
                    .forEach(n -> ns.add(with(json(n.number), "price", n.listedPrice)));
            return with(ok(), "numbers", ns);
        });
        site.cb("phone_buy", r -> {
            Account me = r.user();
            Num n = numbers.get(digits(r.p("number")));
            if (n == null || n.listedPrice <= 0) throw new Refusal("That number is not for sale");
            if (n.owner == me.id) throw new Refusal("That is already your number");
            if (mine(me).size() >= MAX) throw new Refusal("You already own " + MAX + " numbers");
            site.pay(me, null, n.listedPrice);
            site.pay(null, site.accountsById.get(n.owner), n.listedPrice - Math.round(n.listedPrice * FEE));
            give(n, me);
            return ok();
        });
        site.cb("phone_list", r -> {
            Num n = mine(r.user(), digits(r.p("number")));
            long price = r.n("price");
            if (price < 0) throw new Refusal("Enter a price");
            n.listedPrice = price;
            n.listedAt = System.currentTimeMillis();
            return ok();
        });
        site.cb("phone_primary", r -> {
            Account me = r.user();
            Num n = mine(me, digits(r.p("number")));
            for (Num o : mine(me)) o.primary = o == n;
            return ok();
        });
        site.cb("phone_label", r -> {
            mine(r.user(), digits(r.p("number"))).label = r.p("label", "").trim();
            return ok();
        });
        site.cb("phone_transfer", r -> {
            Account me = r.user();
            Num n = mine(me, digits(r.p("number")));
            Account to = site.account(r.p("to"));
            if (to == null) throw new Refusal("No user called " + r.p("to", ""));
            if (to == me) throw new Refusal("That's you");
            if (mine(to).size() >= MAX) throw new Refusal(to.username + " already owns " + MAX + " numbers");
            give(n, to);
            return ok();
        });
        site.cb("phone_release", r -> {
            Account me = r.user();
            numbers.remove(mine(me, digits(r.p("number"))).number);
            fixPrimary(me.id);
            return ok();
        });
        site.cb("phone_contacts", r -> contacts(r.user()));
        site.cb("phone_contact_save", r -> {
            Account me = r.user();
            String n = digits(r.p("number"));
            if (n.length() != 7) throw new Refusal("Enter a 7-digit Cloud Number");
            Account owner = owner(n);
            String name = r.p("name", "").trim();
            contacts.computeIfAbsent(me.id, k -> new ConcurrentHashMap<>())
                    .put(n, !name.isEmpty() ? name : owner != null ? owner.username : display(n));
            return contacts(me);
        });
        site.cb("phone_contact_delete", r -> {
            Account me = r.user();
            contacts.getOrDefault(me.id, new TreeMap<>()).remove(digits(r.p("number")));
            return contacts(me);
        });
    }

    private void calls(StandInSite site) {
        site.cb("phone_dial", r -> {
            Account me = r.user();
            String from = primary(me);
            if (from.isEmpty()) throw new Refusal("Get a Cloud Number first");
            String d = digits(r.p("number"));
            Account to = owner(d);
            if (to == null) throw new Refusal("That number is not in service");
            if (to == me) throw new Refusal("That is your own number");
            site.pay(me, null, PER_MINUTE * BLOCK);
            Call c = place(me, to, from, d, r.p("type"));
            c.cost = PER_MINUTE * BLOCK;
            return with(ok(), "username", to.username, "display", display(d), "rate", PER_MINUTE, "user_id", to.id,
                    "session_id", c.session);
        });
        site.cb("phone_history", r -> {
            Account me = r.user();
            JsonArray out = new JsonArray();
            for (int i = calls.size() - 1; i >= 0; i--) {
                Call c = calls.get(i);
                if (c.caller != me.id && c.callee != me.id) continue;
                boolean in = c.callee == me.id;
                String other = in ? c.from : c.to;
                Account who = site.accountsById.get(in ? c.caller : c.callee);
                String name = contacts.getOrDefault(me.id, Map.of()).getOrDefault(other, who == null ? "" : who.username);
                out.add(with(new JsonObject(), "status", status(c), "direction", in ? "in" : "out", "who", name,
                        "number", display(other), "type", c.type, "minutes", 0, "cost", in ? 0 : c.cost, "at", ts(c.at)));
            }
            return with(ok(), "calls", out);
        });
        site.site("video_check_incoming", r -> {
            Account me = r.user();
            Call c = calls.stream().filter(x -> x.callee == me.id && status(x).equals("ringing")).findFirst().orElse(null);
            if (c == null) return with(ok(), "has_call", false);
            Account caller = site.accountsById.get(c.caller);
            return with(ok(), "has_call", true, "call", with(new JsonObject(), "session_id", c.session,
                    "caller_name", caller.username, "call_type", c.type));
        });
        site.site("video_respond_call", r -> {
            Account me = r.user();
            Call c = calls.stream().filter(x -> x.session.equals(r.p("session_id")) && x.callee == me.id).findFirst()
                    .orElseThrow(() -> new Refusal("Call not found"));
            if (!status(c).equals("ringing")) throw new Refusal("That call is over");
            if ("decline".equals(r.p("response"))) {
                c.status = "declined";
                // An unanswered call costs the caller nothing.
                site.pay(null, site.accountsById.get(c.caller), c.cost);
                c.cost = 0;
            } else {
                c.status = "answered";
            }
            return ok();
        });
        // The call page CallService opens. "start": the caller places a call, unless one to that user is still ringing
        // (phone_dial places it just before). "answer": the callee accepts it. The call itself is not rebuilt: the page
        // names the other side and the call's status, its title as CallService reads it.
        site.path("/im", r -> {
            String what = r.query.get("cloudos_call");
            if (what == null) return htmlPage(r.path.substring(1), "");
            Account me = r.account();
            if (me == null) return htmlPage("Cloud Call", "<p>Please sign in.</p>");
            Call c;
            if ("start".equals(what)) {
                Account to = site.accountsById.get((int) r.n("user"));
                if (to == null) return htmlPage("Cloud Call", "<p>No such user.</p>");
                c = calls.stream().filter(x -> x.caller == me.id && x.callee == to.id && status(x).equals("ringing"))
                        .findFirst().orElseGet(() -> place(me, to, primary(me), primary(to), r.p("type")));
            } else {
                c = calls.stream().filter(x -> x.session.equals(r.p("session")) && x.callee == me.id).findFirst().orElse(null);
                if (c == null) return htmlPage("Cloud Call", "<p>Call not found.</p>");
                if (status(c).equals("ringing")) c.status = "answered";
            }
            String other = site.accountsById.get(c.caller == me.id ? c.callee : c.caller).username, st = status(c);
            return htmlPage("CloudOS call: " + (st.equals("ringing") ? "ringing" : st.equals("answered") ? "active" : "ended")
                    + " \u00b7 " + other, "<p>" + (c.caller == me.id ? "Calling " : "Call from ") + esc(other) + " ("
                    + c.type + "): " + st + "</p>");
        });
    }

    // ---- helpers ----

    /** Adds a ringing call from {@code me} to {@code to}. */
    private Call place(Account me, Account to, String from, String number, String type) {
        Call c = new Call();
        c.session = site.newId();
        c.caller = me.id;
        c.callee = to.id;
        c.from = from;
        c.to = number;
        c.type = "video".equals(type) ? "video" : "audio";
        c.at = System.currentTimeMillis();
        calls.add(c);
        return c;
    }

    /** The account's primary Cloud Number, or "" when it has none. */
    private String primary(Account a) {
        return mine(a).stream().filter(n -> n.primary).map(n -> n.number).findFirst().orElse("");
    }

    private String status(Call c) {
        return c.status.equals("ringing") && System.currentTimeMillis() - c.at > RING_MS ? "missed" : c.status;
    }

    private JsonObject contacts(Account me) {
        Map<String, String> saved = contacts.getOrDefault(me.id, Map.of());
        Map<String, JsonObject> all = new TreeMap<>();
        saved.forEach((n, name) -> all.put(name.toLowerCase() + n, contact(me, n, name, true)));
        // Friends with a number show up on their own; the stand-in keeps no friend lists, so every account counts.
        for (Num n : numbers.values()) {
            Account o = site.accountsById.get(n.owner);
            if (n.primary && o != me && !saved.containsKey(n.number)) all.put(o.username.toLowerCase() + n.number, contact(me, n.number, o.username, false));
        }
        JsonArray arr = new JsonArray();
        all.values().forEach(arr::add);
        return with(ok(), "contacts", arr);
    }

    private JsonObject contact(Account me, String n, String name, boolean saved) {
        Account o = owner(n);
        return with(new JsonObject(), "name", name, "display", display(n), "username", o == null ? "" : o.username,
                "number", n, "friend", o != null && o != me, "in_service", o != null, "saved", saved);
    }

    /** The Number fields for {@code n}, owned or not. */
    private JsonObject json(String n) {
        Num num = numbers.get(n);
        Account o = num == null ? null : site.accountsById.get(num.owner);
        String[] t = tier(n);
        return with(new JsonObject(), "number", n, "display", display(n), "primary", num != null && num.primary,
                "label", num == null ? "" : num.label, "tier", t[0], "pattern", t[1],
                "listed_price", num == null ? 0 : num.listedPrice, "owner", o == null ? "" : o.username,
                "price", price(n), "available", num == null);
    }

    private List<Num> mine(Account a) {
        List<Num> l = new ArrayList<>();
        for (Num n : numbers.values()) if (n.owner == a.id) l.add(n);
        l.sort(Comparator.comparing(n -> n.number));
        return l;
    }

    private Num mine(Account a, String number) {
        Num n = numbers.get(number);
        if (n == null || n.owner != a.id) throw new Refusal("That is not your number");
        return n;
    }

    private Account owner(String number) {
        Num n = numbers.get(number);
        return n == null ? null : site.accountsById.get(n.owner);
    }

    /** Hands a number to another account: unlisted, unlabelled, primary if it is their first. */
    private void give(Num n, Account to) {
        int from = n.owner;
        n.primary = mine(to).isEmpty();
        n.owner = to.id;
        n.label = "";
        n.listedPrice = 0;
        fixPrimary(from);
    }

    /** Makes the first number of an account primary when none is. */
    private void fixPrimary(int owner) {
        List<Num> l = new ArrayList<>();
        for (Num n : numbers.values()) if (n.owner == owner) l.add(n);
        if (!l.isEmpty() && l.stream().noneMatch(n -> n.primary)) l.stream().min(Comparator.comparing(n -> n.number)).get().primary = true;
    }

    /** A search as digits and ? wildcards: letters dial what their keys say, the rest is dropped; at most 7. */
    static String pattern(String q) {
        StringBuilder b = new StringBuilder();
        for (char c : (q == null ? "" : q).toLowerCase().toCharArray()) {
            if (Character.isDigit(c) || c == '?') b.append(c);
            else if (c >= 'a' && c <= 'z') b.append("22233344455566677778889999".charAt(c - 'a'));
        }
        return b.length() > 7 ? b.substring(0, 7) : b.toString();
    }

    private static boolean matches(String n, String pat) {
        outer:
        for (int at = 0; at + pat.length() <= n.length(); at++) {
            for (int k = 0; k < pat.length(); k++) if (pat.charAt(k) != '?' && pat.charAt(k) != n.charAt(at + k)) continue outer;
            return true;
        }
        return false;
    }

    /** {tier, pattern} of a 7-digit number: longest run of one digit, straights, few distinct digits. */
    static String[] tier(String n) {
        int run = 1, best = 1;
        for (int i = 1; i < n.length(); i++) {
            run = n.charAt(i) == n.charAt(i - 1) ? run + 1 : 1;
            best = Math.max(best, run);
        }
        long distinct = n.chars().distinct().count();
        if (best == 7) return new String[] {"legendary", "Seven of a kind"};
        if ("0123456789".contains(n) || "9876543210".contains(n)) return new String[] {"epic", "Straight"};
        if (best == 6) return new String[] {"epic", "Six in a row"};
        if (best == 5) return new String[] {"rare", "Five in a row"};
        if (distinct == 2) return new String[] {"rare", "Two digits"};
        if (best == 4) return new String[] {"uncommon", "Four in a row"};
        if (distinct == 3) return new String[] {"uncommon", "Three digits"};
        return new String[] {"standard", "Standard"};
    }

    static long price(String n) {
        return switch (tier(n)[0]) {
            case "legendary" -> 25_000;
            case "epic" -> 5_000;
            case "rare" -> 1_000;
            case "uncommon" -> 250;
            default -> CUSTOM_FROM;
        };
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static String display(String n) {
        return n.length() == 7 ? n.substring(0, 3) + "-" + n.substring(3) : n;
    }
}
