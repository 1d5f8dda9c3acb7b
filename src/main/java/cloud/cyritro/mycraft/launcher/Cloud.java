package cloud.cyritro.mycraft.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Talks to the site's endpoints as if it were the website's own JavaScript: `?cb_action=` GET/POST
 * with `X-Requested-With: XMLHttpRequest`, and the login POST to index.php. One cookie jar carries
 * the session, exactly like a browser.
 */
public final class Cloud {

    /** A failed request. `loginRequired()` is the site's own "your session ended" signal. */
    public static final class CloudException extends RuntimeException {
        public final JsonObject response;

        CloudException(String m, JsonObject r) {
            super(m);
            response = r;
        }

        /**
         * login_required must be a JSON boolean when present; otherwise getAsBoolean throws.
         */
        public boolean loginRequired() {
            return response != null && response.has("login_required") && response.get("login_required").getAsBoolean();
        }
    }

    private final Config config;
    /**
     * A null store means the default in-memory store, and ACCEPT_ALL keeps every cookie the server
     * sets.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final HttpClient http;
    /**
     * Four daemon threads serve all async sends, so pending requests never keep the JVM alive.
     */
    private final ExecutorService pool =
            Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "cloudos-net");
                t.setDaemon(true);
                return t;
            });
    private volatile String username = "";
    private volatile int userId;
    /** Whether the admin_realms probe succeeded for this session. */
    private volatile boolean staff;

    public Cloud(Config config) {
        this.config = config;
        // One jar, also installed as the default CookieHandler, so other HTTP code in the
        // process reads and writes the same site cookies.
        CookieHandler.setDefault(cookies);
        http = HttpClient.newBuilder()
                .proxy(ProxySelector.getDefault())
                .cookieHandler(cookies)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .executor(pool)
                .build();
        // This runs after the client exists and uses the same jar, so the first request already
        // carries the saved session.
        restoreCookies();
    }

    public Config config() {
        return config;
    }

    public String base() {
        return config.base();
    }

    public String url(String path) {
        // A leading "http" also matches https, so absolute URLs pass through unchanged. A leading
        // slash is dropped, so "/index.php" and "index.php" give the same URL.
        if (path.startsWith("http")) return path;
        return base() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String username() {
        return username;
    }

    public int userId() {
        return userId;
    }

    /** True when the admin_realms probe succeeded for this session. */
    public boolean isStaff() {
        return staff;
    }

    // --------------------------------------------------------- session persistence

    private void restoreCookies() {
        URI u = URI.create(base());
        for (var e : config.cookies.entrySet()) {
            HttpCookie c = new HttpCookie(e.getKey(), e.getValue());
            c.setPath("/");
            c.setVersion(0); // Netscape-style cookie - no RFC 6265 quoting on resend
            // One year is 31,536,000 seconds, so restored cookies outlive the process.
            c.setMaxAge(60L * 60 * 24 * 365);
            cookies.getCookieStore().add(u, c);
        }
    }

    public void persistCookies() {
        Map<String, String> m = new LinkedHashMap<>();
        for (var c : cookies.getCookieStore().get(URI.create(base()))) {
            // Expired cookies are dropped, and config.cookies is replaced wholesale by this map.
            if (c.hasExpired()) continue;
            m.put(c.getName(), c.getValue());
        }
        config.cookies = m;
        config.save();
    }

    /** The jar's unexpired cookies for the site, rendered as a single Cookie header value. */
    public String cookieSpec() {
        StringBuilder b = new StringBuilder();
        for (var c : cookies.getCookieStore().get(URI.create(base()))) {
            if (c.hasExpired()) continue;
            if (b.length() > 0) b.append("; ");
            b.append(c.getName()).append('=').append(c.getValue());
        }
        return b.toString();
    }

    /** The jar's raw cookies for the site origin. */
    public List<HttpCookie> cookieList() {
        return cookies.getCookieStore().get(URI.create(base()));
    }

    /**
     * Adopts a session cookie (PHPSESSID or cyritro_session) into the jar and persists it.
     * Other names and empty values are ignored; an unchanged value is a no-op.
     */
    public void adoptCookie(String name, String value) {
        // Only these two session cookie names are accepted. Anything else is ignored.
        if (!"PHPSESSID".equals(name) && !"cyritro_session".equals(name)) return;
        if (value == null || value.isEmpty()) return;
        URI u = URI.create(base());
        for (var c : cookies.getCookieStore().get(u)) {
            if (c.getName().equals(name)) {
                // An identical value returns before persistCookies, so the config is not
                // rewritten.
                if (c.getValue().equals(value)) return;
                // The old same-named cookie is removed so the jar holds one value per session
                // name.
                cookies.getCookieStore().remove(u, c);
            }
        }
        HttpCookie c = new HttpCookie(name, value);
        c.setPath("/");
        c.setVersion(0);
        c.setMaxAge(60L * 60 * 24 * 365);
        cookies.getCookieStore().add(u, c);
        persistCookies();
    }

    /** The shared jar-less probe client - built lazily on first session/token check. */
    private volatile HttpClient bare;

    /** Whether the given cookies form a live session, asked outside the jar; any failure reads as false. */
    public CompletableFuture<Boolean> validSession(Map<String, String> cookieValues) {
        // Built on first use and shared with tokenValid.
        if (bare == null) {
            bare = HttpClient.newBuilder()
                    .proxy(ProxySelector.getDefault())
                    .connectTimeout(Duration.ofSeconds(10))
                    .executor(pool)
                    .build();
        }
        StringBuilder ck = new StringBuilder();
        cookieValues.forEach((k, v) -> {
            if (ck.length() > 0) ck.append("; ");
            ck.append(k).append('=').append(v);
        });
        HttpRequest r = HttpRequest.newBuilder(
                        URI.create(url("?cb_action=balance&_=" + System.currentTimeMillis())))
                .timeout(Duration.ofSeconds(15))
                .header("Cookie", ck.toString())
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Accept", "application/json")
                .header("User-Agent", "CloudLife-Launcher/2.14.0")
                .GET().build();
        // The bare client has no cookie handler: cookies go only in the explicit header, and
        // nothing the server sets reaches the jar.
        return bare.sendAsync(r, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(x -> {
                    JsonObject o = parse(x.body());
                    return o.has("success") && o.get("success").getAsBoolean();
                }).exceptionally(t -> false);
    }

    /** Token verdicts: {1 valid / 0 invalid, time checked in millis}. */
    private final Map<String, long[]> tokenChecks = new ConcurrentHashMap<>();

    /** How long a prefetched response may still serve a request. */
    private static final long PREFETCH_TTL_MS = 90_000;

    /**
     * Whether the token is still a live session: sends it as the cyritro_session cookie and
     * reads the Set-Cookie answer. Verdicts are cached for ten minutes; any failure reads as invalid.
     */
    public CompletableFuture<Boolean> tokenValid(String token) {
        // "deleted" is rejected without a request, as are null and empty tokens.
        if (token == null || token.isEmpty() || "deleted".equals(token)) {
            return CompletableFuture.completedFuture(false);
        }
        long[] seen = tokenChecks.get(token);
        // 600_000 ms is ten minutes, measured from when the cached verdict was stored.
        if (seen != null && System.currentTimeMillis() - seen[1] < 600_000) {
            return CompletableFuture.completedFuture(seen[0] == 1);
        }
        if (bare == null) {
            bare = HttpClient.newBuilder()
                    .proxy(ProxySelector.getDefault())
                    .connectTimeout(Duration.ofSeconds(10))
                    .executor(pool)
                    .build();
        }
        HttpRequest r = HttpRequest.newBuilder(URI.create(base()))
                .timeout(Duration.ofSeconds(15))
                .header("Cookie", "cyritro_session=" + token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Accept", "application/json")
                .header("User-Agent", "CloudLife-Launcher/2.14.0")
                .POST(HttpRequest.BodyPublishers.ofString("action=forum_get_categories"))
                .build();
        // The body is discarded because the verdict comes only from the Set-Cookie headers.
        return bare.sendAsync(r, HttpResponse.BodyHandlers.discarding())
                .thenApply(x -> {
                    // Read every cyritro_session cookie in the Set-Cookie headers; the last one decides.
                    Boolean ok = null;
                    for (String sc : x.headers().allValues("set-cookie")) {
                        try {
                            // HttpCookie.parse throws on a malformed header. That header is
                            // skipped, and the others are still read.
                            for (HttpCookie hc : HttpCookie.parse(sc)) {
                                if (!"cyritro_session".equals(hc.getName())) continue;
                                // A cookie with max-age 0 is the server deleting it, so the token
                                // counts as live only when the server echoes the same value
                                // without expiring it. If several cyritro_session cookies are
                                // set, the last one parsed decides.
                                ok = token.equals(hc.getValue()) && hc.getMaxAge() != 0;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // No cyritro_session in the response counts as invalid.
                    boolean v = ok != null && ok;
                    // Both valid and invalid verdicts are cached for the ten minutes. Network
                    // failures fall through to exceptionally() and are never cached, so the next
                    // call asks again.
                    tokenChecks.put(token, new long[]{v ? 1 : 0, System.currentTimeMillis()});
                    return v;
                }).exceptionally(t -> false);
    }

    /** The unexpired cyritro_session cookie value, or null. */
    public String token() {
        for (HttpCookie c : cookieList()) {
            if ("cyritro_session".equals(c.getName()) && !c.hasExpired()) return c.getValue();
        }
        return null;
    }

    /** Replaces the jar's session cookies with the given cyritro_session token. */
    public void adoptToken(String token) {
        // A null token, or one equal to the jar's current token, changes nothing and saves
        // nothing.
        if (token == null || token.equals(token())) return;
        // A changed token: drop the old session cookies first.
        URI u = URI.create(base());
        // This iterates over a copy because cookies are removed from the store inside the loop.
        for (HttpCookie c : new ArrayList<>(cookies.getCookieStore().get(u))) {
            if ("PHPSESSID".equals(c.getName()) || "cyritro_session".equals(c.getName())) {
                cookies.getCookieStore().remove(u, c);
            }
        }
        adoptCookie("cyritro_session", token);
    }

    public boolean hasSavedSession() {
        // This reads the saved config, not the live jar.
        return !config.cookies.isEmpty();
    }

    /** Check the saved cookies are still alive and load the account's name and id. */
    public CompletableFuture<Boolean> resume() {
        // The auth_get_methods result is discarded. Since getRaw does not apply check(), only a
        // transport failure there stops the chain.
        return getRaw("?action=auth_get_methods")
                .thenCompose(x -> cb("wallet", Map.of("limit", "1")))
                .handle((o, t) -> {
                    // Any failure counts as an ended session. This includes transport errors and a
                    // wallet answer without success, such as a login_required response.
                    if (t != null) return false;
                    if (o.has("username") && !o.get("username").isJsonNull()) username = o.get("username").getAsString();
                    if (o.has("wallet") && o.getAsJsonObject("wallet").has("user_id"))
                        userId = o.getAsJsonObject("wallet").get("user_id").getAsInt();
                    // Cookies are persisted only after the session is confirmed, so refreshed
                    // session cookies survive a restart. This save also writes config.username set
                    // by login or claimHandoff.
                    persistCookies();
                    // Not awaited: resume completes before the staff probe does, so isStaff() can
                    // read false for a while after a successful resume.
                    checkStaff();
                    return true;
                });
    }

    /** Probe admin_realms, fire and forget; any failure means not staff. */
    private void checkStaff() {
        // staff becomes true only when the probe returns a success envelope. Any failure sets it
        // to false.
        cb("admin_realms").whenComplete((o, t) -> staff = (t == null));
    }

    /** Classic form POST to index.php. */
    public CompletableFuture<JsonObject> login(String user, String pass) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("login_submit", "1");
        f.put("username", user);
        f.put("password", pass);
        return postForm("index.php", f).thenCompose(o -> {
            if (o.has("success") && o.get("success").getAsBoolean()) {
                config.username = user;
                // resume()'s result is ignored, so login completes with the login response even if
                // loading the account failed.
                return resume().thenApply(ok -> o);
            }
            // Here message is preferred over error, the reverse of check().
            String m = o.has("message") ? o.get("message").getAsString()
                    : o.has("error") ? o.get("error").getAsString() : "Sign-in failed";
            throw new CloudException(m, o);
        });
    }

    /** The server's provider list, or an empty object when it has none. */
    public CompletableFuture<JsonObject> linkedProviders() {
        return getRaw("?action=linked_providers&_=" + System.currentTimeMillis())
                .thenApply(o -> o.has("providers") && o.get("providers").isJsonObject()
                        ? o.getAsJsonObject("providers") : new JsonObject());
    }

    /**
     * Redeems an OAuth handoff token. Completes with {@code null} while the handoff is still
     * pending or when the request itself fails; a refusal by the server fails with CloudException.
     */
    public CompletableFuture<JsonObject> claimHandoff(String token) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("action", "oauth_handoff_claim");
        f.put("handoff", token);
        return postForm("index.php", f).<JsonObject>thenCompose(o -> {
            if (o.has("success") && o.get("success").getAsBoolean()) {
                if (o.has("username") && !o.get("username").isJsonNull()) {
                    config.username = o.get("username").getAsString();
                }
                return resume().thenApply(ok -> o);
            }
            if (o.has("pending") && o.get("pending").getAsBoolean()) {
                // null signals "still pending", which lets the caller poll again with the same
                // token.
                return CompletableFuture.completedFuture(null);
            }
            throw new CloudException(o.has("error") ? o.get("error").getAsString() : "Sign-in failed", o);
        }).exceptionally(t -> {
            // Unwrap so a CloudException reaches the caller as-is; other failures become null.
            Throwable c = t instanceof CompletionException && t.getCause() != null
                    ? t.getCause() : t;
            // A CloudException from the server's refusal is re-thrown so the returned future fails
            // with it. Transport and other failures complete with null.
            if (c instanceof CloudException) throw (CloudException) c;
            return null;
        });
    }

    public CompletableFuture<Void> logout() {
        // handle() runs on success or failure, so local state is cleared even when the server
        // can't be reached.
        return getRaw("?action=logout").handle((o, t) -> {
            // removeAll empties the whole jar, not just this site's cookies.
            cookies.getCookieStore().removeAll();
            config.cookies.clear();
            config.save();
            username = "";
            userId = 0;
            staff = false;
            invalidate();
            return null;
        });
    }

    // --------------------------------------------------------- prefetch

    /** A pending or resolved request, with the time it was started. */
    private static final class Pre {
        final CompletableFuture<JsonObject> f;
        final long at;

        Pre(CompletableFuture<JsonObject> f) {
            this.f = f;
            at = System.currentTimeMillis();
        }
    }

    private final Map<String, Pre> prefetched = new ConcurrentHashMap<>();
    private final AtomicInteger inflight = new AtomicInteger();
    private volatile Consumer<Boolean> activity = b -> {};

    /** Fires with true when the first request of a burst leaves and false when the last one completes. */
    public void onActivity(Consumer<Boolean> l) {
        activity = l;
    }

    /** Cache key: kind, action and the full param set, sorted. */
    private static String key(String kind, String action, Map<String, String> params) {
        StringBuilder k = new StringBuilder(kind).append(':').append(action);
        if (params != null) {
            // Sorting makes the key independent of the map's iteration order. A null map and an
            // empty one give the same key, e.g. "cb:wallet"; {limit:1} gives "cb:wallet&limit=1".
            // The `_` cache-buster is added later, in cbNet, so a prefetch and a later click
            // produce the same key.
            new TreeMap<>(params).forEach((a, b) -> k.append('&').append(a).append('=').append(b));
        }
        return k.toString();
    }

    private CompletableFuture<JsonObject> takePrefetched(String key) {
        Pre p = prefetched.remove(key);
        // The entry is removed even when it is used, so a prefetch serves at most one request. An
        // entry older than PREFETCH_TTL_MS (90 s) is dropped and the caller goes to the network.
        if (p != null && System.currentTimeMillis() - p.at <= PREFETCH_TTL_MS) {
            // A failed prefetch must not poison the real click - reissue instead.
            if (p.f.isCompletedExceptionally()) return null;
            return p.f;
        }
        return null;
    }

    /** Warm a cb_action GET before the click that will send the same request. */
    public void prefetchCb(String action, Map<String, String> params) {
        String k = key("cb", action, params);
        // An existing entry, pending or resolved, is kept and its start time is not refreshed, so
        // repeated warm-ups send one request.
        if (!prefetched.containsKey(k)) {
            prefetched.put(k, new Pre(cbNet(action, params)));
        }
    }

    /** Warm an index.php ?action=...&key=val GET. */
    public void prefetchSite(String action, Map<String, String> params) {
        String k = key("site", action, params);
        if (!prefetched.containsKey(k)) {
            prefetched.put(k, new Pre(siteNet(action, params)));
        }
    }

    /** Any write clears the whole prefetch cache, so no stale read is served after it. */
    private void invalidate() {
        prefetched.clear();
    }

    // --------------------------------------------------------- cb_action API

    public CompletableFuture<JsonObject> cb(String action) {
        return cb(action, null);
    }

    public CompletableFuture<JsonObject> cb(String action, Map<String, String> params) {
        CompletableFuture<JsonObject> pre = takePrefetched(key("cb", action, params));
        return pre != null ? pre : cbNet(action, params);
    }

    private CompletableFuture<JsonObject> cbNet(String action, Map<String, String> params) {
        StringBuilder q = new StringBuilder("?cb_action=").append(enc(action));
        if (params != null) {
            params.forEach((k, v) -> {
                // Parameters with a null value are left out of the query entirely.
                if (v != null) q.append('&').append(enc(k)).append('=').append(enc(v));
            });
        }
        // The millisecond timestamp makes each GET URL unique, so no cache answers it.
        q.append("&_=").append(System.currentTimeMillis());
        return send(HttpRequest.newBuilder(URI.create(url(q.toString()))).timeout(Duration.ofSeconds(30)).GET())
                .thenApply(Cloud::check);
    }

    /** POST a cb_action with a JSON body. */
    public CompletableFuture<JsonObject> cbPost(String action, JsonObject body) {
        // The cache is cleared before sending, so it is emptied even if the write then fails.
        invalidate();
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url("?cb_action=" + enc(action))))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString()));
        return send(b).thenApply(Cloud::check);
    }

    // --------------------------------------------------------- index.php actions

    public CompletableFuture<JsonObject> site(String action, Map<String, String> params) {
        CompletableFuture<JsonObject> pre = takePrefetched(key("site", action, params));
        return pre != null ? pre : siteNet(action, params);
    }

    private CompletableFuture<JsonObject> siteNet(String action, Map<String, String> params) {
        StringBuilder q = new StringBuilder("?action=").append(enc(action));
        if (params != null)
            params.forEach((k, v) -> q.append('&').append(enc(k)).append('=').append(enc(v)));
        return getRaw(q.toString()).thenApply(Cloud::check);
    }

    public CompletableFuture<JsonObject> sitePost(String action, Map<String, String> form) {
        invalidate();
        // The caller's map is copied rather than modified. action appears in both the query and
        // the form body.
        Map<String, String> f = new LinkedHashMap<>(form);
        f.put("action", action);
        return postForm("index.php?action=" + enc(action), f).thenApply(Cloud::check);
    }

    /**
     * Multipart POST to index.php with an `action` field plus files, each sent under `fileField`.
     * The content type of each file is probed, falling back to application/octet-stream.
     */
    public CompletableFuture<JsonObject> siteUpload(String action, Map<String, String> fields,
                                                    String fileField, List<File> files) {
        invalidate();
        // The boundary comes from nanoTime in hex, so it differs from one upload to the next.
        String boundary = "----CloudOS" + Long.toHexString(System.nanoTime());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Map<String, String> f = new LinkedHashMap<>(fields);
            f.put("action", action);
            for (var e : f.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + e.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Null field values are sent as empty parts.
                out.write((e.getValue() == null ? "" : e.getValue()).getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            if (files != null) {
                for (File file : files) {
                    String mime = Files.probeContentType(file.toPath());
                    if (mime == null) mime = "application/octet-stream";
                    // Quotes are stripped so the name cannot end the quoted filename value early.
                    String name = file.getName().replace("\"", "");
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + fileField + "\"; filename=\"" + name + "\"\r\nContent-Type: "
                            + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // Each file is read fully into memory, so the whole body is buffered before
                    // sending.
                    out.write(Files.readAllBytes(file.toPath()));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create(url("index.php?action=" + enc(action))))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .timeout(Duration.ofMinutes(5))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())))
                    .thenApply(Cloud::check);
        } catch (IOException e) {
            // I/O errors from probing or reading a file come back as a failed future rather than
            // being thrown.
            CompletableFuture<JsonObject> f = new CompletableFuture<>();
            f.completeExceptionally(e);
            return f;
        }
    }

    /**
     * GET an index.php action without demanding a success envelope - for actions that answer
     * with a bare JSON array; `parse()` wraps such an array as `{success:true, data:[...]}`.
     */
    public CompletableFuture<JsonObject> siteRaw(String action, Map<String, String> params) {
        StringBuilder q = new StringBuilder("?action=").append(enc(action));
        if (params != null)
            params.forEach((k, v) -> q.append('&').append(enc(k)).append('=').append(enc(v)));
        q.append("&_=").append(System.currentTimeMillis()); // defeat caches for freshly-published data
        return getRaw(q.toString());
    }

    // --------------------------------------------------------- transport

    private CompletableFuture<JsonObject> getRaw(String path) {
        return send(HttpRequest.newBuilder(URI.create(url(path))).timeout(Duration.ofSeconds(30)).GET());
    }

    private CompletableFuture<JsonObject> postForm(String path, Map<String, String> f) {
        StringBuilder body = new StringBuilder();
        f.forEach((k, v) -> {
            if (body.length() > 0) body.append('&');
            // Null values are sent as empty fields, unlike cbNet, which omits them.
            body.append(enc(k)).append('=').append(enc(v == null ? "" : v));
        });
        return send(HttpRequest.newBuilder(URI.create(url(path)))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private CompletableFuture<JsonObject> send(HttpRequest.Builder b) {
        b.header("X-Requested-With", "XMLHttpRequest").header("Accept", "application/json")
                .header("User-Agent", "CloudLife-Launcher/2.14.0");
        // Only the 0 to 1 transition fires true, on the calling thread. The matching false fires
        // on a pool thread.
        if (inflight.getAndIncrement() == 0) activity.accept(true);
        return http.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((r, t) -> {
                    // whenComplete runs on failure too, so the counter always returns to zero
                    // after a burst of requests.
                    if (inflight.decrementAndGet() == 0) activity.accept(false);
                })
                .thenApply(r -> parse(r.body()));
    }

    /** Blocking download. */
    public byte[] download(String absUrl) throws Exception {
        HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(absUrl))
                .timeout(Duration.ofMinutes(10)).header("User-Agent", "CloudLife-Launcher/2.14.0").GET()
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        // Redirects are followed first, so only the final status must be exactly 200.
        if (r.statusCode() != 200) throw new Exception("HTTP " + r.statusCode() + " for " + absUrl);
        return r.body();
    }

    /**
     * Stream a download to a sibling .part file, reporting progress, then move it over the
     * target, so a half-downloaded file never takes the target's name. Blocking.
     */
    public void downloadTo(String absUrl, File target, BiConsumer<Long, Long> progress)
            throws Exception {
        HttpResponse<InputStream> r = http.send(HttpRequest.newBuilder(URI.create(absUrl))
                        .timeout(Duration.ofMinutes(30))
                        .header("User-Agent", "CloudLife-Launcher/2.14.0")
                        .GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() != 200) {
            // The unread body is closed so the connection is released before the error is thrown.
            try { r.body().close(); } catch (Exception ignored) {}
            throw new Exception("HTTP " + r.statusCode());
        }
        // -1 when the header is missing, which is passed straight to progress.
        long total = r.headers().firstValueAsLong("Content-Length").orElse(-1);
        File part = new File(target.getParentFile(), target.getName() + ".part");
        long done = 0, last = 0;
        try (InputStream in = r.body();
             OutputStream out = new BufferedOutputStream(
                     new FileOutputStream(part), 65536)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                // 256 << 10 is 262,144 bytes. The callback fires after a read once more than that
                // has accrued since the last report. total is -1 when there is no Content-Length.
                if (progress != null && done - last > (256 << 10)) { // every ~256KB
                    last = done;
                    progress.accept(done, total);
                }
            }
        }
        // If reading or writing throws, this move never runs and the target keeps its previous
        // contents.
        Files.move(part.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The final report passes done as the total, so a listener reaches 100% even when the size
        // was unknown.
        if (progress != null) progress.accept(done, done);
    }

    public String fetchText(String absUrl) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(absUrl)).timeout(Duration.ofSeconds(20))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new Exception("HTTP " + r.statusCode());
        return r.body();
    }

    // --------------------------------------------------------- helpers

    private static JsonObject parse(String body) {
        try {
            // Skip anything printed before the first '{' or '['; a bare array is wrapped as data.
            // Anything unparsable lands on the error envelope below.
            int i = 0;
            // Output printed before the JSON, such as a PHP notice, is skipped. For example,
            // "Notice: x{\"success\":true}" parses as the object.
            while (i < body.length()
                    && body.charAt(i) != '{' && body.charAt(i) != '[') i++;
            // With no '{' or '[' anywhere, el is null and the error envelope below is returned. A
            // parse exception lands there as well.
            JsonElement el = i < body.length() ? JsonParser.parseString(body.substring(i)) : null;
            if (el != null && el.isJsonObject()) return el.getAsJsonObject();
            if (el != null) {
                JsonObject o = new JsonObject();
                o.add("data", el);
                o.addProperty("success", true);
                return o;
            }
        } catch (Exception ignored) {
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        // An empty body and a non-JSON body get different messages. Both are shaped like a server
        // failure, so check() turns them into a CloudException.
        o.addProperty("error", body.isEmpty()
                ? "Empty response from the server" : "Unexpected response from the server");
        return o;
    }

    private static JsonObject check(JsonObject o) {
        // success must be a JSON boolean; otherwise getAsBoolean throws instead of producing a
        // CloudException.
        if (o.has("success") && o.get("success").getAsBoolean()) return o;
        // error is preferred over message, and JSON nulls count as absent. login() uses the
        // opposite order.
        String e = o.has("error") && !o.get("error").isJsonNull() ? o.get("error").getAsString()
                : o.has("message") && !o.get("message").isJsonNull() ? o.get("message").getAsString()
                : "Request failed";
        throw new CloudException(e, o);
    }

    /** A readable message from an async failure. */
    public static String error(Throwable t) {
        while (t != null && t.getCause() != null && !(t instanceof CloudException)) t = t.getCause();
        if (t == null) return "Unknown error";
        if (t instanceof ConnectException || t instanceof HttpConnectTimeoutException)
            return "Can't reach the server - check your connection";
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
