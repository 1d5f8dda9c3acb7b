/*
 * Sends site and game requests over HTTP on a daemon thread pool and turns every text reply into a
 * Gson JsonObject. Public methods build a field map, then postForm, postUrlEncoded, cb or cbPost
 * encode it and call doPost or doGet, whose body text always passes through parseJson. Game calls
 * first check session.gameToken and, when it is null, return an already-failed object without
 * touching the network. The Session (URLs, token, player id, clock offset) and a cookie jar
 * installed as the JVM-wide default are shared by all calls, so cookies set by any response are
 * sent on later requests. Results arrive as CompletableFutures: onGl moves their completion onto
 * the libGDX thread, and errorText and CbException turn failures into messages.
 */
package cloud.cyritro.mycraft.net;

import com.badlogic.gdx.Gdx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blocking HTTP calls on a worker pool; callbacks are delivered on the libGDX thread.
 */
public final class ApiClient {
    /**
     * Connect timeout for every request kind; the read timeout applies to doPost and doGet, while
     * getBytes sets its own longer one.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Shared with callers; authExisting and getServerTime write into it from whichever thread
     * completes the request, usually a pool thread.
     */
    private final Session session;
    /**
     * Accepts every cookie (policy set in the constructor) and is what sessionCookie and
     * useSessionCookie read and write.
     */
    private final CookieManager cookies = new CookieManager();
    /**
     * The cached pool starts a thread per request when none is idle. Daemon threads keep in-flight
     * requests from holding the JVM open at exit.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloudlife-net");
        t.setDaemon(true);
        return t;
    });

    /**
     * Setting the default handler affects every HttpURLConnection in the process, so constructing
     * a second ApiClient replaces the first one's jar.
     */
    public ApiClient(Session session) {
        this.session = session;
        cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
    }

    public Session session() {
        return session;
    }

    /**
     * shutdownNow interrupts running requests; afterwards any method that submits to the pool
     * throws RejectedExecutionException from supplyAsync on the caller's thread.
     */
    public void close() {
        pool.shutdownNow();
    }

    /**
     * Builds a multipart body; the boundary must come from the same builder so the Content-Type
     * header matches the separators in the bytes. HTTP error statuses do not throw here, because
     * their body is parsed too. Only I/O and encoding faults are wrapped in RuntimeException,
     * which supplyAsync wraps again in CompletionException.
     */
    private CompletableFuture<JsonObject> postForm(String url, Map<String, String> fields) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                MultipartBuilder mp = new MultipartBuilder();
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    mp.field(e.getKey(), e.getValue());
                }
                byte[] body = mp.buildBytes();
                String ct = "multipart/form-data; boundary=" + mp.boundary();
                return parseJson(doPost(url, ct, body));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, pool);
    }

    /** Login / register use URL-encoded form bodies. */
    private CompletableFuture<JsonObject> postUrlEncoded(String url, Map<String, String> fields) {
        // Joins pairs with '&', each key and value percent-encoded as UTF-8, and a null value is
        // sent as empty. For example, username "a b" and password "x&y" give
        // "username=a+b&password=x%26y", with pair order following the map's iteration order.
        return CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder body = new StringBuilder();
                boolean first = true;
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    if (!first) {
                        body.append('&');
                    }
                    body.append(urlEncodeUtf8(e.getKey()));
                    body.append('=');
                    body.append(urlEncodeUtf8(e.getValue() == null ? "" : e.getValue()));
                    first = false;
                }
                // The byte array, not the string length, later sets Content-Length, so multi-byte
                // characters are counted correctly.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                return parseJson(doPost(url, "application/x-www-form-urlencoded", bytes));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, pool);
    }

    /**
     * Returns the reply text for any status code, so JSON error bodies from the server still reach
     * parseJson. A missing stream yields "", which parseJson reports as "Empty response".
     */
    private String doPost(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
        // Declares the exact byte count of the body.
        conn.setRequestProperty("Content-Length", Integer.toString(body.length));
        conn.getOutputStream().write(body);
        conn.getOutputStream().flush();
        // Completes the request and blocks for the status; connect or read timeouts surface here
        // as IOException.
        int code = conn.getResponseCode();
        // Status 400 and above deliver their body only through the error stream, which may be null
        // when there is none.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        // The stream is closed before disconnect runs in finally.
        try (InputStream stream = in) {
            return readUtf8(stream);
        } finally {
            conn.disconnect();
        }
    }

    /** {@link java.net.URLEncoder#encode(String, String)} requires a charset name; use the standard UTF-8 name. */
    private static String urlEncodeUtf8(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; an unchecked error keeps callers free of a checked exception.
            throw new AssertionError("UTF-8 unsupported", e);
        }
    }

    /**
     * Collects every byte until read returns -1 before decoding, so a multi-byte character split
     * across two 4096-byte reads still decodes correctly.
     */
    private static String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Never throws: every outcome is a JsonObject, and failures carry "success": false plus an
     * "error" text for checkCb or callers to read.
     */
    private static JsonObject parseJson(String body) {
        if (body == null || body.isEmpty()) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", "Empty response");
            return o;
        }
        // Skips any text before the first '{' or '['. For example, "Notice: x\n{\"success\":true}"
        // is parsed from the brace onward.
        int start = -1;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '{' || c == '[') {
                start = i;
                break;
            }
        }
        if (start < 0) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            // At most the first 120 characters of the reply go into the message.
            o.addProperty("error", "Non-JSON response: " + body.substring(0, Math.min(120, body.length())));
            return o;
        }
        try {
            JsonElement el = JsonParser.parseString(body.substring(start));
            // A top-level array or primitive is wrapped: "[1,2]" becomes
            // {"data":[1,2],"success":true}.
            if (el.isJsonObject()) {
                return el.getAsJsonObject();
            }
            JsonObject wrap = new JsonObject();
            wrap.add("data", el);
            wrap.addProperty("success", true);
            return wrap;
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", "JSON parse error: " + e.getMessage());
            return o;
        }
    }

    private String gameUrl() {
        // Game actions go to this page; site actions use siteUrl instead.
        return session.resolveUrl("?page=cloudlife");
    }

    public CompletableFuture<JsonObject> login(String username, String password) {
        // Map.of rejects null keys and values, so a null username or password throws
        // NullPointerException on the caller's thread before any request starts. The reply is not
        // passed through checkCb, so callers must read "success" themselves.
        return postUrlEncoded(session.resolveUrl("index.php"), Map.of(
                "login_submit", "1",
                "username", username,
                "password", password));
    }

    public CompletableFuture<JsonObject> register(String username, String email, String password, String confirmPassword) {
        // Field names such as "passwordr" are sent as written.
        return postUrlEncoded(session.resolveUrl("index.php"), Map.of(
                "register_submit", "1",
                "username", username,
                "email", email,
                "passwordr", password,
                "confirm_password", confirmPassword));
    }

    /** Linked OAuth provider keys. */
    public CompletableFuture<JsonObject> linkedProviders() {
        // Sent as multipart to the site URL with no game token; only cookies from the jar go
        // along.
        return postForm(siteUrl(), Map.of("action", "linked_providers"));
    }

    /** Claims a one-time OAuth handoff token. */
    public CompletableFuture<JsonObject> claimHandoff(String token) {
        // The token is sent as the "handoff" field; a null token throws from Map.of before any
        // request.
        return postForm(siteUrl(), Map.of("action", "oauth_handoff_claim", "handoff", token));
    }

    public CompletableFuture<JsonObject> authExisting() {
        // Sends no token. On success it copies token, player_id (skipped when JSON null) and
        // signature into the session and marks it connected; on failure the session is left as it
        // was. The object is returned either way.
        return postForm(gameUrl(), Map.of("mycraft_action", "auth_existing")).thenApply(o -> {
            if (o.has("success") && o.get("success").getAsBoolean()) {
                if (o.has("token")) {
                    session.gameToken = o.get("token").getAsString();
                }
                if (o.has("player_id") && !o.get("player_id").isJsonNull()) {
                    session.playerId = o.get("player_id").getAsInt();
                }
                if (o.has("signature")) {
                    session.signature = o.get("signature").getAsString();
                }
                session.connected = true;
            }
            return o;
        });
    }

    public CompletableFuture<JsonObject> heartbeat() {
        // Same guard as the other game calls: no token means an immediately completed failure
        // object and no network use.
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        return postForm(gameUrl(), Map.of("mycraft_action", "heartbeat", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> getServerTime(long sentAtMs) {
        // Estimates the clock offset by assuming the server stamped its time halfway through the
        // round trip, treating server_time as milliseconds on the local clock's scale. For
        // example, sentAtMs 1000, a reply read at local time 1200 with server_time 5000: round
        // trip 200, adjusted 5100, offset 5100 - 1200 = 3900.
        return postForm(gameUrl(), Map.of("mycraft_action", "get_server_time")).thenApply(o -> {
            if (o.has("success") && o.get("success").getAsBoolean() && o.has("server_time")) {
                long serverNow = o.get("server_time").getAsLong();
                long roundTrip = System.currentTimeMillis() - sentAtMs;
                long adjusted = serverNow + roundTrip / 2;
                session.serverTimeOffset = adjusted - System.currentTimeMillis();
            } else {
                // Any failure, including a parse failure or a missing server_time, resets the
                // offset to zero instead of keeping an older estimate.
                session.serverTimeOffset = 0;
            }
            return o;
        });
    }

    public CompletableFuture<JsonObject> getPosition() {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // The reply is returned as parsed; the session is not updated here.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "get_position",
                "token", session.gameToken));
    }

    /** Coordinates are converted with {@link WebCoords#out(double)} before sending. */
    public CompletableFuture<JsonObject> updatePosition(double x, double y, double z) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Locale.US keeps the decimal separator a '.' whatever the default locale, with two
        // decimals, so a converted value of 3.14159 is sent as "3.14".
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "update_position",
                "token", session.gameToken,
                "x", String.format(Locale.US, "%.2f", WebCoords.out(x)),
                "y", String.format(Locale.US, "%.2f", WebCoords.out(y)),
                "z", String.format(Locale.US, "%.2f", WebCoords.out(z))));
    }

    public CompletableFuture<JsonObject> getPlayers() {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Only the token is sent; the player list comes back in the parsed reply.
        return postForm(gameUrl(), Map.of("mycraft_action", "get_players", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> getChunk(int chunkX, int chunkZ) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Chunk indexes go as decimal strings, negatives with a leading '-'.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "get_chunk",
                "token", session.gameToken,
                "chunk_x", Integer.toString(chunkX),
                "chunk_z", Integer.toString(chunkZ)));
    }

    public CompletableFuture<JsonObject> checkChunkUpdates(String chunksJson, String versionsJson) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Both JSON strings are sent unchanged as form fields; a null one throws from Map.of.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "check_chunk_updates",
                "token", session.gameToken,
                "chunks", chunksJson,
                "versions", versionsJson));
    }

    public CompletableFuture<JsonObject> placeBlock(int x, int y, int z, String blockType, String metadataJson) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // A HashMap is used because the metadata field is optional and the map is built step by
        // step.
        Map<String, String> fields = new HashMap<>();
        fields.put("mycraft_action", "place_block");
        fields.put("token", session.gameToken);
        fields.put("x", Integer.toString(x));
        fields.put("y", Integer.toString(y));
        fields.put("z", Integer.toString(z));
        fields.put("block_type", blockType);
        // Metadata is omitted entirely when null or empty, not sent as an empty field.
        if (metadataJson != null && !metadataJson.isEmpty()) {
            fields.put("metadata", metadataJson);
        }
        return postForm(gameUrl(), fields);
    }

    public CompletableFuture<JsonObject> breakBlock(int x, int y, int z) {
        // Breaking is placing "air" without metadata, so it shares placeBlock's token check and
        // endpoint.
        return placeBlock(x, y, z, "air", null);
    }

    public CompletableFuture<JsonObject> usePortal(int x, int y, int z) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Block coordinates are sent as integers, unlike updatePosition's formatted decimals.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "use_portal",
                "token", session.gameToken,
                "x", Integer.toString(x),
                "y", Integer.toString(y),
                "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> toggleDoor(int x, int y, int z) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Same field layout as usePortal; only the action name differs.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "toggle_door",
                "token", session.gameToken,
                "x", Integer.toString(x),
                "y", Integer.toString(y),
                "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> enterTardis(int x, int y, int z) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Coordinates of the block being entered are sent as decimal strings.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "enter_tardis",
                "token", session.gameToken,
                "x", Integer.toString(x),
                "y", Integer.toString(y),
                "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> createTardis(int x, int y, int z) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // The action name is "tardis_create", which differs in word order from this method's name.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "tardis_create",
                "token", session.gameToken,
                "x", Integer.toString(x),
                "y", Integer.toString(y),
                "z", Integer.toString(z)));
    }

    public CompletableFuture<JsonObject> tardisWaypointsList() {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Only the token is sent; the list is in the parsed reply.
        return postForm(gameUrl(), Map.of("mycraft_action", "tardis_waypoints_list", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> tardisWaypointSave(String name) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // The waypoint name is sent as given; null throws from Map.of.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "tardis_waypoint_save",
                "token", session.gameToken,
                "name", name));
    }

    public CompletableFuture<JsonObject> tardisTravel(String selector) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // The selector string is passed through unchanged.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "tardis_travel",
                "token", session.gameToken,
                "selector", selector));
    }

    public CompletableFuture<JsonObject> getPlayerState() {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // Returns the parsed reply without copying anything into the session.
        return postForm(gameUrl(), Map.of("mycraft_action", "get_player_state", "token", session.gameToken));
    }

    public CompletableFuture<JsonObject> textCommand(String command) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // The command text is sent verbatim as a form field.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "text_command",
                "token", session.gameToken,
                "command", command));
    }

    public CompletableFuture<JsonObject> getGlobalChat(long lastId) {
        if (session.gameToken == null) {
            return CompletableFuture.completedFuture(empty("No token"));
        }
        // lastId goes as a decimal string.
        return postForm(gameUrl(), Map.of(
                "mycraft_action", "get_global_chat",
                "token", session.gameToken,
                "last_id", Long.toString(lastId)));
    }

    private String siteUrl() {
        // Shared by site actions, cb and cbPost, all of which rely on cookies rather than the game
        // token.
        return session.resolveUrl("index.php");
    }

    public CompletableFuture<JsonObject> getImConversations() {
        // Site actions use the "action" key instead of "mycraft_action".
        return postForm(siteUrl(), Map.of("action", "msg_get_conversations"));
    }

    public CompletableFuture<JsonObject> getImMessages(int userId, long lastId) {
        return postForm(siteUrl(), Map.of(
                "action", "msg_get_messages",
                "user_id", Integer.toString(userId),
                "last_id", Long.toString(lastId)));
    }

    public CompletableFuture<JsonObject> sendImMessage(int receiverId, String message) {
        // A null message is sent as an empty string because Map.of would reject it.
        return postForm(siteUrl(), Map.of(
                "action", "msg_send_message",
                "receiver_id", Integer.toString(receiverId),
                "message", message == null ? "" : message));
    }

    public CompletableFuture<JsonObject> searchImUsers(String query) {
        // A null query is sent as empty for the same reason.
        return postForm(siteUrl(), Map.of("action", "msg_search_users", "query", query == null ? "" : query));
    }

    public CompletableFuture<JsonObject> getFriendsList() {
        return postForm(siteUrl(), Map.of("action", "get_friends_list"));
    }

    /**
     * Generic endpoint: {@code ?cb_action=ACTION&param=value}.
     */
    public CompletableFuture<JsonObject> cb(String action, Map<String, String> params) {
        // Builds a GET URL: the action and each param are percent-encoded, null values are
        // dropped, and a current-time "_" parameter makes every URL distinct so caches cannot
        // serve an older reply. For example, cb("x", {"id":"5"}) requests the site URL plus
        // "?cb_action=x&id=5&_=" and the time in milliseconds.
        return CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder url = new StringBuilder(siteUrl())
                        .append("?cb_action=").append(urlEncodeUtf8(action));
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (e.getValue() == null) {
                            continue;
                        }
                        url.append('&').append(urlEncodeUtf8(e.getKey())).append('=')
                                .append(urlEncodeUtf8(e.getValue()));
                    }
                }
                url.append("&_=").append(System.currentTimeMillis());
                // Non-success replies become CbException. Only IOException is wrapped here, so
                // CbException reaches the future directly inside a CompletionException.
                return checkCb(parseJson(doGet(url.toString())));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, pool);
    }

    public CompletableFuture<JsonObject> cb(String action) {
        // Same as the two-argument form with no extra parameters.
        return cb(action, null);
    }

    /** POST JSON body to {@code ?cb_action=ACTION}. */
    public CompletableFuture<JsonObject> cbPost(String action, JsonObject body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A null body is sent as "{}".
                byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                return checkCb(parseJson(doPost(siteUrl() + "?cb_action=" + urlEncodeUtf8(action),
                        "application/json", bytes)));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, pool);
    }

    /**
     * error is null on success; on failure result is null and error is usually a
     * CompletionException that errorText can unwrap.
     */
    @FunctionalInterface
    public interface Callback<T> {
        void done(T result, Throwable error);
    }

    /** Server JSON without {@code success:true}. */
    public static final class CbException extends RuntimeException {
        /**
         * The full server reply, kept so callers can read fields beyond the message.
         */
        public final JsonObject response;

        CbException(String msg, JsonObject response) {
            super(msg);
            this.response = response;
        }

        public boolean loginRequired() {
            // True only when the reply holds "login_required" with a true value.
            return response != null && response.has("login_required")
                    && response.get("login_required").getAsBoolean();
        }
    }

    /**
     * Accepts only an explicit "success": true. Otherwise the message is the "error" text, or
     * "Request failed" when it is absent or JSON null; for example
     * {"success":false,"error":"Denied"} throws CbException("Denied"). parseJson's own failures
     * such as "Empty response" pass through here too.
     */
    private static JsonObject checkCb(JsonObject o) {
        if (o.has("success") && o.get("success").getAsBoolean()) {
            return o;
        }
        String err = o.has("error") && !o.get("error").isJsonNull() ? o.get("error").getAsString()
                : "Request failed";
        throw new CbException(err, o);
    }

    /**
     * Unwrap {@link CompletionException} / {@link RuntimeException} causes from async HTTP failures.
     */
    public static String errorText(Throwable t) {
        // Peels CompletionException and exact RuntimeException wrappers, not subclasses, so a
        // CbException stops the loop and its server message is kept. For example,
        // CompletionException holding a RuntimeException holding IOException("HTTP 404") yields
        // "HTTP 404".
        while (t != null && t.getCause() != null
                && (t instanceof CompletionException
                || t.getClass() == RuntimeException.class)) {
            t = t.getCause();
        }
        if (t == null) {
            return "Unknown error";
        }
        // Falls back to the simple class name when the exception has no message.
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /** GET binary content; returns raw bytes. */
    public CompletableFuture<byte[]> getBytes(String pathOrUrl) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Anything starting with "http" is used as is; otherwise a leading '/' is stripped
                // and the path resolved, so "/img/a.png" resolves "img/a.png".
                String url = pathOrUrl.startsWith("http") ? pathOrUrl
                        : session.resolveUrl(pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                // Binary downloads get a longer read timeout than the JSON calls.
                conn.setReadTimeout(60_000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
                int code = conn.getResponseCode();
                // Unlike doGet and doPost, an error status fails the future instead of returning
                // the body.
                if (code >= 400) {
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Reads in 64 KiB blocks until read stops returning bytes.
                    byte[] b = new byte[65536];
                    int r;
                    while ((r = in.read(b)) > 0) {
                        out.write(b, 0, r);
                    }
                    return out.toByteArray();
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, pool);
    }

    /**
     * Same headers and error-stream handling as doPost, with no request body.
     */
    private String doGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept", "application/json, text/plain, */*");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setRequestProperty("User-Agent", "Cloudlife-Java/1.0");
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return readUtf8(stream);
        } finally {
            conn.disconnect();
        }
    }

    /** PHPSESSID value from the cookie jar for the configured base URL. */
    public String sessionCookie() {
        // Looks up cookies the jar holds for the base URI, matching the name regardless of case.
        // Returns null when none matches or when building the URI or reading the store throws.
        try {
            URI u = URI.create(session.resolveUrl(""));
            for (HttpCookie c : cookies.getCookieStore().get(u)) {
                if ("PHPSESSID".equalsIgnoreCase(c.getName())) {
                    return c.getValue();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Inject a PHPSESSID (or full Cookie header) into the jar. */
    public void useSessionCookie(String cookieSpec) {
        // A null or blank spec leaves the jar unchanged.
        if (cookieSpec == null || cookieSpec.trim().isEmpty()) {
            return;
        }
        try {
            URI u = URI.create(session.resolveUrl(""));
            // A bare value such as "abc" becomes "PHPSESSID=abc". A header such as "a=1; b=2" adds
            // two cookies. Parts without '=', with an empty name, or with a name that HttpCookie
            // rejects are skipped.
            String spec = cookieSpec.contains("=") ? cookieSpec : "PHPSESSID=" + cookieSpec;
            for (String part : spec.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    HttpCookie c;
                    try {
                        c = new HttpCookie(part.substring(0, eq).trim(),
                                part.substring(eq + 1).trim());
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // Path "/" makes the cookie apply to every path on the host, and version 0
                    // selects the plain Cookie header form. Adding a cookie with the same name,
                    // domain and path replaces the stored one.
                    c.setPath("/");
                    c.setVersion(0);
                    cookies.getCookieStore().add(u, c);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the same failure shape parseJson produces, so callers read every failure the same
     * way.
     */
    private static JsonObject empty(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    /** Deliver on the libGDX rendering thread. */
    public static <T> void onGl(CompletableFuture<T> fut, Callback<T> cb) {
        // Runs the callback once the future completes, with either its result or its error. When a
        // libGDX app exists, the call is queued onto its rendering thread. Without one, the
        // callback runs directly on the completing thread, usually a pool thread.
        fut.whenComplete((res, err) -> {
            if (Gdx.app != null) {
                Gdx.app.postRunnable(() -> cb.done(res, err));
            } else {
                cb.done(res, err);
            }
        });
    }
}
