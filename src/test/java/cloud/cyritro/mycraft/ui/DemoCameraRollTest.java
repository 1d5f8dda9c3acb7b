/*
 * Renders the login screen and the start-screen background for 100 frames of 0.5 seconds each. It
 * then reads each one's private camera by reflection and checks that it has not rolled.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

/** The demo scene behind the login and start screens must not roll as the camera orbits. */
class DemoCameraRollTest {
    private Mycraft app;

    @BeforeEach
    void setUp() {
        NoGl.install();
        app = new Mycraft();
        app.settings = GameSettings.load();
        app.session = Session.load();
        // No site is started for this address, so the screens run with nothing to answer them.
        app.session.baseUrl = "http://127.0.0.1:9/";
        app.api = new ApiClient(app.session);
    }

    @AfterEach
    void tearDown() {
        app.api.close();
        NoGl.uninstall();
    }

    @Test
    void loginScreenBackground() throws Exception {
        LoginScreen login = new LoginScreen(app);
        login.show();
        for (int i = 0; i < 100; i++) login.render(0.5f);
        assertLevel(camera(login, "demoCamera"));
        login.dispose();
    }

    @Test
    void startScreenBackground() throws Exception {
        DemoBackground demo = new DemoBackground(app);
        for (int i = 0; i < 100; i++) demo.render(0.5f);
        assertLevel(camera(demo, "camera"));
        demo.dispose();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there,
     * not inherited.
     */
    private static PerspectiveCamera camera(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (PerspectiveCamera) f.get(owner);
    }

    /** No roll: the camera's right vector stays horizontal. */
    private static void assertLevel(PerspectiveCamera cam) {
        // direction × up is the camera's right vector, and cpy leaves the camera's own direction
        // unchanged. Facing (0,0,-1) with up (0,1,0) gives (1,0,0), whose y is 0.
        assertEquals(0f, cam.direction.cpy().crs(cam.up).nor().y, 1e-3f);
    }
}
