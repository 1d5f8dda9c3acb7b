package cloud.cyritro.mycraft.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Helpers for linked sign-in: mint an unguessable handoff token, derive the 6-digit code shown
 * for it, and build the OAuth {@link #startUrl start-URL} that carries the token.
 */
public final class LinkedSignIn {

    /** Providers offered as one-click buttons, in display order. */
    public static final String[] PROVIDERS = {"google", "steam"};

    /** How long a sign-in attempt stays valid before we regenerate (9 min). */
    public static final long TIMEOUT_MS = 9L * 60 * 1000;

    /** Handoff-poll interval. */
    public static final long POLL_MS = 2000;

    /**
     * SecureRandom, so one token cannot be predicted from another.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private LinkedSignIn() {}

    /** Display label for a provider key. */
    public static String label(String provider) {
        // Any key other than "google", including null, is labelled Steam.
        return "google".equals(provider) ? "Google" : "Steam";
    }

    /** Fresh 32-byte hex token for one sign-in attempt. */
    public static String newToken() {
        // 32 bytes give a 64-character lowercase hex string.
        byte[] b = new byte[32];
        RNG.nextBytes(b);
        return hex(b);
    }

    /** The 6-digit code for this token — SHA-256, first four bytes as a big-endian number,
     *  mod 10^6. Deterministic from the token, so no extra round trip is needed. */
    public static String code(String token) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("cloudos-handoff|" + token.toLowerCase()).getBytes(StandardCharsets.UTF_8));
            // Eight hex digits hold at most 4294967295, which fits in a long.
            long v = Long.parseLong(hex(d).substring(0, 8), 16); // first 4 bytes
            // %06d keeps leading zeros, so 4821 becomes "004821".
            return String.format("%06d", v % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e); // SHA-256 is always available
        }
    }

    /** Display form of the code: "123 456". */
    public static String prettyCode(String token) {
        String c = code(token);
        // Relies on code() always returning exactly 6 characters.
        return c.substring(0, 3) + " " + c.substring(3);
    }

    /**
     * The OAuth start-URL for a provider, in app handoff mode, with the token and the
     * URL-encoded app name attached.
     */
    public static String startUrl(String base, String provider, String token, String appName) {
        // The trailing slash keeps the query attached to the base path.
        String b = base.endsWith("/") ? base : base + "/";
        String app;
        try {
            app = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            app = "CloudOS"; // UTF-8 always exists
        }
        // Only appName is URL-encoded. A newToken() value is hex and needs no encoding.
        return b + "?oauth_start=" + provider + "&mode=app&handoff=" + token + "&app=" + app;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // The & 0xF masks drop the sign extension of negative bytes, so 0xA5 becomes "a5",
            // high nibble first.
            s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString();
    }
}
