package cloud.cyritro.mycraft.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.backends.lwjgl.LwjglPreferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A windowless libGDX runtime for tests: a desktop Gdx.app, real files, an idle Gdx.input, a
 * 1280x800 Gdx.graphics and a GL that accepts every call (shaders compile, nothing is drawn), so
 * overlays and screens can be built and driven without a display. What the game posts to its
 * render thread waits for {@link #runUntil}; preferences keep nothing unless {@link #prefsDir} is set.
 */
public final class NoGl {
    private NoGl() {}

    /** Where Gdx.app keeps preferences files, as the desktop backend does under the home; null keeps nothing. */
    public static File prefsDir;
    private static final LinkedBlockingQueue<Runnable> posted = new LinkedBlockingQueue<>();

    /**
     * Runs what was posted to the render thread, as the render loop would, until {@code done} holds;
     * what was posted before the call runs first.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (Runnable r; (r = posted.poll()) != null; ) r.run();
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Runnable r = posted.poll(50, TimeUnit.MILLISECONDS);
            if (r != null) r.run();
        }
    }

    public static void install() {
        GdxNativesLoader.load();
        Gdx.files = new LwjglFiles();
        Gdx.gl = Gdx.gl20 = stub(GL20.class);
        Gdx.gl30 = null;
        Gdx.graphics = stub(Graphics.class);
        Gdx.app = stub(Application.class);
        Gdx.input = stub(Input.class);
    }

    /** Leaves Gdx as it was before any application ran, for the tests that follow. */
    public static void uninstall() {
        Gdx.app = null;
        Gdx.files = null;
        Gdx.gl = Gdx.gl20 = null;
        Gdx.graphics = null;
        Gdx.input = null;
        Gdx.audio = null;
        prefsDir = null;
        posted.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            String n = m.getName();
            Class<?> r = m.getReturnType();
            // Queries that fill a buffer answer 16 (compiled, linked, 16 texture units).
            if (a != null) for (Object o : a) if (o instanceof IntBuffer && ((IntBuffer) o).hasRemaining()) {
                ((IntBuffer) o).put(((IntBuffer) o).position(), 16);
            }
            switch (n) {
                case "getType": return Application.ApplicationType.Desktop;
                case "getPreferences":
                    return prefsDir == null ? stub(Preferences.class)
                            : new LwjglPreferences(new FileHandle(new File(prefsDir, (String) a[0])));
                case "postRunnable": posted.add((Runnable) a[0]); return null;
                case "getWidth": case "getBackBufferWidth": return 1280;
                case "getHeight": case "getBackBufferHeight": return 800;
                case "glGetError": return 0;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: break;
            }
            // Preferences getters hand back their default; putters chain.
            if (r == Preferences.class) return p;
            if (m.getDeclaringClass() == Preferences.class && n.startsWith("get") && a != null && a.length == 2) {
                return a[1];
            }
            if (r == int.class) return 1;
            if (r == float.class) return 1f;
            if (r == long.class) return 0L;
            if (r == boolean.class) return false;
            if (r == String.class) return "";
            return null;
        });
    }
}
