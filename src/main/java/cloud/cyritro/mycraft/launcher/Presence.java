/*
 * Serves a small HTTP control API for web pages: the caller hands over a socket whose request line
 * it has already read, `handle` reads the headers and checks the Origin header against
 * `allowedOrigin`, then answers CORS preflights, lists the native apps or schedules a launcher or
 * page open on the Swing thread. Every answer goes out through `respond`, which writes one
 * complete HTTP/1.1 response and marks the connection to be closed.
 */
package cloud.cyritro.mycraft.launcher;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/** Browser-facing control API (/cloudos/*): lets an allowed website list the
 *  available native apps and ask CloudLife to show the launcher or open a page. */
final class Presence {
    private Presence() {}

    /**
     * Accepts only https origins whose host is the pattern's domain or any subdomain of it, with
     * no port and no path, case-insensitively.
     */
    private static final java.util.regex.Pattern SITE =
            java.util.regex.Pattern.compile("^https://([a-z0-9-]+\\.)*cloudhost\\.example$", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** True when the first line of a connection is an HTTP request. */
    static boolean isHttp(String line) {
        // Each prefix includes its trailing space, so only the exact method names GET, OPTIONS,
        // HEAD and POST count as HTTP.
        return line.startsWith("GET ") || line.startsWith("OPTIONS ")
                || line.startsWith("HEAD ") || line.startsWith("POST ");
    }

    /** Allow the site family (any subdomain) and the configured cloud's own origin. */
    static boolean allowedOrigin(String origin, Config cfg) {
        // A missing or empty origin is refused, and so is the literal string "null" that browsers
        // send for opaque origins.
        if (origin == null || origin.isEmpty() || "null".equals(origin)) {
            return false;
        }
        if (SITE.matcher(origin).matches()) {
            return true;
        }
        if (cfg == null) {
            return false;
        }
        try {
            java.net.URI u = java.net.URI.create(cfg.base());
            String o = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
            return o.equalsIgnoreCase(origin);
        } catch (Exception e) {
            return false;
        }
    }

    static void handle(Socket socket, String requestLine, java.io.BufferedReader r, Config cfg) throws Exception {
        Map<String, String> headers = new HashMap<>();
        String line; int n = 0;
        // Reads header lines up to the blank line that ends them, storing at most 100. Names are
        // lowercased so the "origin" lookup matches any casing, and a repeated header keeps its
        // last value.
        while ((line = r.readLine()) != null && !line.isEmpty() && n++ < 100) {
            int i = line.indexOf(':');
            if (i > 0) {
                headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        String origin = headers.get("origin");
        boolean ok = allowedOrigin(origin, cfg);
        StringBuilder headerBuf = new StringBuilder();
        // CORS headers are sent only to allowed origins, so the browser hides the response from
        // any other page. Cache-Control is added either way.
        if (ok) {
            headerBuf.append("Access-Control-Allow-Origin: ").append(origin).append("\r\n");
            headerBuf.append("Vary: Origin\r\n");
            headerBuf.append("Access-Control-Allow-Methods: GET, OPTIONS\r\n");
            headerBuf.append("Access-Control-Allow-Headers: Content-Type\r\n");
            headerBuf.append("Access-Control-Allow-Private-Network: true\r\n");
            headerBuf.append("Access-Control-Max-Age: 600\r\n");
        }
        headerBuf.append("Cache-Control: no-store\r\n");
        // A preflight gets an empty 204 when the origin is allowed and 403 when it is not. Any
        // other method from a refused origin gets a 403 with a JSON body.
        if ("OPTIONS".equals(method)) {
            respond(socket, ok ? 204 : 403, headerBuf, null);
            return;
        }
        if (!ok) {
            respond(socket, 403, headerBuf, "{\"ok\":false}");
            return;
        }
        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // Pairs with no '=' or an empty key are dropped. Only values are URL-decoded, so '+' turns
        // into a space there.
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                params.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        switch (path) {
            /* GET /cloudos/apps - which native apps are available */
            case "/cloudos/apps" -> {
                StringBuilder j = new StringBuilder("{\"ok\":true,\"product\":\"CloudLife\",\"version\":\"")
                        .append(LauncherMain.VERSION).append("\",\"apps\":{");
                boolean first = true;
                for (Map.Entry<String, String> e : NativeApp.available().entrySet()) {
                    if (!first) {
                        j.append(',');
                    }
                    first = false;
                    // Double quotes are removed from each app value so that it cannot end the JSON
                    // string early.
                    j.append('"').append(e.getKey()).append("\":\"")
                            .append(e.getValue().replace("\"", "")).append('"');
                }
                j.append("}}");
                respond(socket, 200, headerBuf, j.toString());
            }

            /* GET /cloudos/open?slug=...&path=... - show the launcher or open
               a page (at the given path) */
            case "/cloudos/open" -> {
                String app = params.getOrDefault("app", "");
                // `slug` falls back to `app`, so both "?slug=x" and "?app=x" work. It must be 1 to
                // 40 lowercase letters, digits or hyphens, or the request gets a 400.
                String slug = params.getOrDefault("slug", app);
                String deep = LauncherMain.safePath(params.get("path"));
                if (!slug.matches("[a-z0-9-]{1,40}")) {
                    respond(socket, 400, headerBuf, "{\"ok\":false}");
                    return;
                }
                // The open runs later on the event dispatch thread, so the 200 is written before
                // the launcher or page actually appears.
                SwingUtilities.invokeLater(() -> {
                    if ("launcher".equals(slug)) {
                        LauncherMain.showLauncher();
                    } else {
                        LauncherMain.openPage(slug, deep);
                    }
                });
                respond(socket, 200, headerBuf, "{\"ok\":true}");
            }

            default ->
                respond(socket, 404, headerBuf, "{\"ok\":false}");
        }
    }

    private static void respond(Socket socket, int code, StringBuilder headers, String json) throws Exception {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // Any code not listed here gets the reason "Not Found".
        String status = code == 200 ? "OK" : code == 204 ? "No Content"
                : code == 403 ? "Forbidden" : code == 400 ? "Bad Request" : "Not Found";
        StringBuilder response = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        response.append(headers);
        if (json != null) {
            response.append("Content-Type: application/json\r\n");
        }
        // Content-Length counts the UTF-8 body bytes and is 0 when there is no body. The header
        // block is ASCII.
        response.append("Content-Length: ").append(body.length).append("\r\n");
        response.append("Connection: close\r\n\r\n");
        java.io.OutputStream out = socket.getOutputStream();
        out.write(response.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
