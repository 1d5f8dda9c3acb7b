/*
 * Stand-in for the CloudLife web site (a game's server), NOT part of the product. It lets the game
 * and the launcher run and be tested on this machine: state lives in memory, answers are computed
 * from the requests, nothing is persisted. Start: StandInSite --port=8080 (binds 127.0.0.1).
 */
package cloud.cyritro.mycraft.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The stand-in site's core: HTTP, body parsing, accounts, sessions, dispatch to the area handlers. */
public final class StandInSite {

    /** One handler answers one action; it returns a JsonObject, a String (HTML page) or a {@link Raw}. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Raw bytes with a content type and status, for downloads. */
    public record Raw(int status, String type, byte[] body) {
    }

    /** An uploaded file part of a multipart body. */
    public record Upload(String name, String type, byte[] data) {
    }

    /** A signed-up user and everything the site keeps for them that more than one area reads. */
    public static final class Account {
        public final int id;
        public final String username;
        public final String email;
        public final String password;
        public volatile long balance;
        /** The world the player is in (join_world, portals, TARDIS, teleports); 1 = the main world. */
        public volatile int worldId = 1;
        /** Opaque game preferences blob (cb prefs / prefs_save). */
        public JsonObject prefs = new JsonObject();
        /** Per-area state the area classes keep for this account, keyed by their own names. */
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        Account(int id, String username, String email, String password, long balance) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
            this.balance = balance;
        }
    }

    /** Starting CloudBits of a new account. */
    public static final long START_BALANCE = 1000;

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger(0);
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Account> accountsByName = new ConcurrentHashMap<>();
    public final Map<Integer, Account> accountsById = new ConcurrentHashMap<>();
    /** Session id (PHPSESSID / cyritro_session cookie) → account. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** Game token (auth_existing) → account. */
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();

    final Map<String, Handler> cb = new ConcurrentHashMap<>();
    final Map<String, Handler> site = new ConcurrentHashMap<>();
    final Map<String, Handler> game = new ConcurrentHashMap<>();
    final Map<String, Handler> pages = new ConcurrentHashMap<>();
    final Map<String, Handler> paths = new ConcurrentHashMap<>();
    /** Shared state of the area classes (worlds, market, mail...), keyed by their own names. */
    public final Map<String, Object> state = new ConcurrentHashMap<>();

    private StandInSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-site");
            t.setDaemon(true);
            return t;
        }));
        registerCore();
        for (Area area : Area.ALL) area.register(this);
        server.start();
    }

    /** Starts a site on 127.0.0.1; port 0 picks a free one. */
    public static StandInSite start(int port) throws IOException {
        return new StandInSite(port);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (String a : args) if (a.startsWith("--port=")) port = Integer.parseInt(a.substring(7));
        StandInSite s = start(port);
        System.out.println("Stand-in CloudLife site on " + s.base());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL with a trailing slash, as the clients want it. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- registration (used by the area classes) ----

    /** {@code ?cb_action=name} (GET query parameters or POST JSON body). */
    public void cb(String action, Handler h) {
        cb.put(action, h);
    }

    /** {@code ?action=name} GET, or a POST body field {@code action=name} (urlencoded or multipart). */
    public void site(String action, Handler h) {
        site.put(action, h);
    }

    /** {@code POST ?page=cloudlife} with the multipart field {@code mycraft_action=name}. */
    public void game(String action, Handler h) {
        game.put(action, h);
    }

    /** A plain GET of {@code ?page=name} (an HTML page). */
    public void page(String name, Handler h) {
        pages.put(name, h);
    }

    /** Any path starting with {@code prefix} (e.g. "/install/"). */
    public void path(String prefix, Handler h) {
        paths.put(prefix, h);
    }

    // ---- accounts ----

    public synchronized Account createAccount(String username, String email, String password) {
        Account a = new Account(ids.incrementAndGet(), username, email, password, START_BALANCE);
        accountsByName.put(username.toLowerCase(), a);
        accountsById.put(a.id, a);
        return a;
    }

    public Account account(String username) {
        return username == null ? null : accountsByName.get(username.trim().toLowerCase());
    }

    public String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Signs the account in: a new session id, sent back as PHPSESSID and cyritro_session cookies. */
    public String signIn(Req r, Account a) {
        String sid = newId();
        sessions.put(sid, a);
        r.setCookie("PHPSESSID", sid);
        r.setCookie("cyritro_session", sid);
        return sid;
    }

    public Account tokenAccount(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ---- envelopes ----

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    public static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        o.addProperty("message", error);
        return o;
    }

    /** Thrown by handlers to answer a failure envelope. */
    public static final class Refusal extends RuntimeException {
        final boolean loginRequired;

        public Refusal(String error) {
            this(error, false);
        }

        Refusal(String error, boolean loginRequired) {
            super(error);
            this.loginRequired = loginRequired;
        }
    }

    /** Time stamps as the clients parse them. */
    public static String ts(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---- the request ----

    /** One request: query, form fields, uploaded files, JSON body, cookies, and the signed-in account. */
    public final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form = new LinkedHashMap<>();
        public final List<Upload> files = new ArrayList<>();
        public JsonObject json = new JsonObject();
        final Map<String, String> cookies = new LinkedHashMap<>();
        final List<String> setCookies = new ArrayList<>();

        Req(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            String ck = ex.getRequestHeaders().getFirst("Cookie");
            if (ck != null) {
                for (String part : ck.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && ct != null) {
                if (ct.startsWith("multipart/form-data")) {
                    parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""));
                } else if (ct.startsWith("application/json")) {
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) json = e.getAsJsonObject();
                } else {
                    form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
                }
            }
        }

        /** A parameter from the JSON body, the form or the query, in that order; null when absent. */
        public String p(String name) {
            JsonElement e = json.get(name);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (form.containsKey(name)) return form.get(name);
            return query.get(name);
        }

        public String p(String name, String def) {
            String v = p(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public long n(String name) {
            String v = p(name);
            try {
                return v == null || v.isEmpty() ? 0 : (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public double d(String name) {
            String v = p(name);
            try {
                return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public boolean b(String name) {
            String v = p(name);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on"));
        }

        /** The account of the session cookie, or null. */
        public Account account() {
            String sid = cookies.get("PHPSESSID");
            Account a = sid == null ? null : sessions.get(sid);
            if (a == null && cookies.containsKey("cyritro_session")) a = sessions.get(cookies.get("cyritro_session"));
            return a;
        }

        /** The signed-in account; refuses with login_required when there is none. */
        public Account user() {
            Account a = account();
            if (a == null) throw new Refusal("Please sign in", true);
            return a;
        }

        /** The account of the game token field; refuses when the token is unknown. */
        public Account player() {
            Account a = tokenAccount(p("token"));
            if (a == null) throw new Refusal("Invalid token");
            return a;
        }

        public void setCookie(String name, String value) {
            // Expires as well, as sites send it: with Max-Age alone Java's cookie jar takes an RFC 2965 cookie and quotes its value.
            setCookies.add(name + "=" + value + "; Path=/; Expires=" + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusYears(1)) + "; Max-Age=31536000");
        }

        public void clearCookie(String name) {
            setCookies.add(name + "=deleted; Path=/; Max-Age=0");
        }

        public String sessionId() {
            String sid = cookies.get("PHPSESSID");
            return sid != null ? sid : cookies.get("cyritro_session");
        }

        void endSession() {
            String sid = sessionId();
            if (sid != null) sessions.remove(sid);
            clearCookie("PHPSESSID");
            clearCookie("cyritro_session");
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name");
                String filename = attr(head, "filename");
                if (filename != null) {
                    String type = "application/octet-stream";
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                    }
                    files.add(new Upload(filename, type, data));
                    form.putIfAbsent("_file_field", name);
                } else if (name != null) {
                    form.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    private static String attr(String head, String key) {
        String k = "; " + key + "=\"";
        int i = head.indexOf(k);
        if (i < 0) return null;
        int e = head.indexOf('"', i + k.length());
        return head.substring(i + k.length(), e);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        m.remove("_");
        return m;
    }

    // ---- dispatch ----

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        Req r = null;
        try (InputStream in = ex.getRequestBody()) {
            r = new Req(ex, in.readAllBytes());
            out = dispatch(r);
        } catch (Refusal e) {
            JsonObject o = fail(e.getMessage());
            if (e.loginRequired) o.addProperty("login_required", true);
            out = o;
        } catch (Exception e) {
            out = fail(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (r != null) for (String c : r.setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        Raw raw;
        if (out instanceof Raw x) raw = x;
        else if (out instanceof String html) raw = new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        else raw = new Raw(200, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type());
        ex.sendResponseHeaders(raw.status(), raw.body().length == 0 ? -1 : raw.body().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.body());
        }
    }

    private Object dispatch(Req r) throws Exception {
        String path = r.path;
        if (!path.equals("/") && !path.equals("/index.php")) {
            for (Map.Entry<String, Handler> e : paths.entrySet()) {
                if (path.startsWith(e.getKey())) return e.getValue().handle(r);
            }
            // Web versions of the apps (/mail, /im, /files ...) and other pages: a plain page naming them.
            return htmlPage(path.substring(1), "");
        }
        String cbAction = r.query.get("cb_action");
        if (cbAction != null) return run(cb, cbAction, r);
        String page = r.query.get("page");
        if ("cloudlife".equals(page) && r.method.equals("POST") && r.form.containsKey("mycraft_action")) {
            return run(game, r.form.get("mycraft_action"), r);
        }
        if (r.form.containsKey("login_submit")) return login(r);
        if (r.form.containsKey("register_submit")) return register(r);
        String action = r.form.containsKey("action") ? r.form.get("action") : r.query.get("action");
        if (action == null && r.query.containsKey("oauth_start")) action = "oauth_start";
        if (action != null) return run(site, action, r);
        if (page != null && pages.containsKey(page)) return pages.get(page).handle(r);
        return htmlPage(page == null ? "CloudLife" : page, "");
    }

    private static Object run(Map<String, Handler> table, String action, Req r) throws Exception {
        Handler h = table.get(action);
        if (h == null) return fail("Unknown action: " + action);
        return h.handle(r);
    }

    /** A plain HTML page naming itself, with optional body HTML. */
    public static String htmlPage(String title, String bodyHtml) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head>"
                + "<body><h1>" + t + "</h1>" + bodyHtml + "</body></html>";
    }

    // ---- accounts and sessions ----

    private JsonObject login(Req r) {
        Account a = account(r.p("username"));
        if (a == null || !a.password.equals(r.p("password"))) return fail("Wrong username or password");
        signIn(r, a);
        JsonObject o = ok();
        o.addProperty("username", a.username);
        return o;
    }

    private JsonObject register(Req r) {
        String name = r.p("username", "").trim();
        String email = r.p("email", "").trim();
        String pass = r.p("passwordr", "");
        if (name.length() < 3) return fail("Username must be at least 3 characters");
        if (!email.contains("@")) return fail("Please enter a valid email");
        if (pass.length() < 8) return fail("Password must be at least 8 characters");
        if (!pass.equals(r.p("confirm_password"))) return fail("Passwords do not match");
        synchronized (this) {
            if (account(name) != null) return fail("That username is taken");
            createAccount(name, email, pass);
        }
        JsonObject o = ok();
        o.addProperty("message", "Account created");
        return o;
    }

    private void registerCore() {
        // The register page the launcher opens in a browser: a plain form, answered by the game's register handler.
        page("register", r -> htmlPage("Create an account", ("POST".equals(r.method)
                ? "<p><b>" + register(r).get("message").getAsString() + "</b></p>" : "")
                + "<form method=\"post\" action=\"?page=register\">"
                + "<p><label>Username <input name=\"username\"></label></p>"
                + "<p><label>E-mail <input type=\"email\" name=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"passwordr\"></label></p>"
                + "<p><label>Confirm password <input type=\"password\" name=\"confirm_password\"></label></p>"
                + "<p><button type=\"submit\">Create account</button></p></form>"));
        site("auth_get_methods", r -> {
            JsonObject o = ok();
            o.add("methods", JsonParser.parseString("[\"password\"]"));
            return o;
        });
        site("logout", r -> {
            r.endSession();
            return ok();
        });
        // Sign-in services are not rebuilt: one stand-in provider, whose page (?oauth_start=, opened in a browser with the
        // app's hand-off token) takes a site account's username and password and binds the token to that account.
        Map<String, Account> handoffs = new ConcurrentHashMap<>();
        site("linked_providers", r -> {
            JsonObject o = ok();
            o.add("providers", JsonParser.parseString("{\"google\":{\"configured\":true}}"));
            return o;
        });
        site("oauth_start", r -> {
            String token = r.p("handoff", "");
            Account a = account(r.p("username"));
            if (a != null && a.password.equals(r.p("password"))) {
                handoffs.put(token, a);
                return htmlPage("Stand-in sign-in", "<p>Signed in as " + a.username + ". You can return to the app.</p>");
            }
            byte[] d = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(("cloudos-handoff|" + token.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            String code = String.format("%06d", (java.nio.ByteBuffer.wrap(d).getInt() & 0xFFFFFFFFL) % 1_000_000);
            return htmlPage("Stand-in sign-in", (r.method.equals("POST") ? "<p>Wrong username or password.</p>" : "")
                    + "<p>Allow code <b>" + code.substring(0, 3) + " " + code.substring(3) + "</b> with your CloudLife account.</p>"
                    + "<form method=\"post\"><p>Username <input name=\"username\"> Password <input type=\"password\" "
                    + "name=\"password\"></p><p><button type=\"submit\">Allow</button></p></form>");
        });
        site("oauth_handoff_claim", r -> {
            Account a = handoffs.remove(r.p("handoff", ""));
            if (a == null) {
                JsonObject o = fail("Waiting for the browser sign-in");
                o.addProperty("pending", true);
                return o;
            }
            signIn(r, a);
            JsonObject o = ok();
            o.addProperty("username", a.username);
            return o;
        });
        // The embedded browser's session check: a live session is echoed back as its cookie.
        site("forum_get_categories", r -> {
            String sid = r.cookies.get("cyritro_session");
            if (sid != null && sessions.containsKey(sid)) r.setCookie("cyritro_session", sid);
            else r.clearCookie("cyritro_session");
            JsonObject o = ok();
            o.add("categories", new com.google.gson.JsonArray());
            return o;
        });
        game("auth_existing", r -> {
            Account a = r.account();
            if (a == null) return fail("Not signed in");
            String token = newId();
            tokens.put(token, a);
            JsonObject o = ok();
            o.addProperty("token", token);
            o.addProperty("player_id", a.id);
            o.addProperty("username", a.username);
            o.addProperty("signature", Integer.toHexString(token.hashCode()));
            return o;
        });
        game("get_server_time", r -> {
            JsonObject o = ok();
            o.addProperty("server_time", System.currentTimeMillis());
            return o;
        });
        cb("balance", r -> {
            JsonObject o = ok();
            o.addProperty("balance", r.user().balance);
            return o;
        });
    }

    /** Moves CloudBits from one account to another (null = the site); refuses when short. */
    public synchronized void pay(Account from, Account to, long amount) {
        if (amount < 0) throw new Refusal("Invalid amount");
        if (from != null && from.balance < amount) throw new Refusal("Not enough CloudBits");
        if (from != null) from.balance -= amount;
        if (to != null) to.balance += amount;
    }

    /** Reads a whole stream (for handlers that proxy files). */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
