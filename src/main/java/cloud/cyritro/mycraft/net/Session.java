package cloud.cyritro.mycraft.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Holds mutable client connection state and the game session (gameToken, playerId).
 * Persists baseUrl + the username/password the player logged in with.
 */
public final class Session {

    /**
     * Renaming this preferences file loses every saved value.
     */
    private static final String PREF_NAME = "cloudlife_session";
    public static final String DEFAULT_BASE_URL = "https://mycraft.example/";

    public String baseUrl;
    /** Username the player last logged in with. */
    public String lastUsername;
    /** Password last logged in with (empty when "remember" is unchecked). */
    public String lastPassword;
    /** Whether the player asked us to remember the password. Defaults to false. */
    public boolean rememberPassword;

    // Server-issued game session. Volatile: may be written and read on different threads.
    public volatile String gameToken;
    /**
     * Filled by the server session, not by load(). It stays 0 until something sets it.
     */
    public volatile int playerId;
    public volatile String signature;
    public volatile boolean connected;
    /** offset (ms) added to local time to approx server time. */
    public volatile long serverTimeOffset;

    private Session() {}

    /** Load persisted prefs; defaults when no application is running. */
    public static Session load() {
        Session s = new Session();
        // Without a running application, defaults are used and rememberPassword stays false.
        Preferences p = (Gdx.app != null) ? Gdx.app.getPreferences(PREF_NAME) : null;
        if (p != null) {
            s.baseUrl = p.getString("baseUrl", DEFAULT_BASE_URL);
            s.lastUsername = p.getString("lastUsername", "");
            s.rememberPassword = p.getBoolean("rememberPassword", false);
            // A stored password is only read back when the remember flag is set.
            s.lastPassword = s.rememberPassword ? p.getString("lastPassword", "") : "";
        } else {
            s.baseUrl = DEFAULT_BASE_URL;
            s.lastUsername = "";
            s.lastPassword = "";
        }
        return s;
    }

    /** Persist baseUrl and login prefs; store the password, or clear it. */
    public void save() {
        // Without a running application nothing is persisted.
        if (Gdx.app == null) return;
        Preferences p = Gdx.app.getPreferences(PREF_NAME);
        p.putString("baseUrl", baseUrl != null ? baseUrl : DEFAULT_BASE_URL);
        p.putString("lastUsername", lastUsername != null ? lastUsername : "");
        p.putBoolean("rememberPassword", rememberPassword);
        // Only persist password when the player opted in; otherwise clear any stored value.
        p.putString("lastPassword", (rememberPassword && lastPassword != null) ? lastPassword : "");
        // Puts are written out only on flush.
        p.flush();
    }

    public long getServerTime() {
        // The offset may be negative when the local clock runs ahead of the server.
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /** Resolve a (possibly relative) path against baseUrl. */
    public String resolveUrl(String path) {
        String base = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        // Only one leading slash is removed from path. Base "h/x" with path "/a" gives "h/x/a".
        if (!base.endsWith("/")) base += "/";
        if (path == null || path.isEmpty()) return base;
        if (path.startsWith("/")) path = path.substring(1);
        return base + path;
    }
}
