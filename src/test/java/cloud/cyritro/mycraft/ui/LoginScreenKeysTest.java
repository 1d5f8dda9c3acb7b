/*
 * Checks that typing r into the focused password field only edits the text. The R key-down must
 * not toggle Remember password, so sign-in still stores the remembered pa plus r.
 */
package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.Session;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Input;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoginScreenKeysTest {

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void typingAnRInTheFocusedFieldLeavesRememberPasswordAlone() {
        NoGl.install();
        Mycraft app = new Mycraft();
        app.settings = GameSettings.load();
        app.session = Session.load();
        // No site is started here; the stored password is read right after Enter, without waiting
        // for any answer.
        app.session.baseUrl = "http://127.0.0.1:9/";
        app.session.lastUsername = "ann";
        app.session.rememberPassword = true;
        app.session.lastPassword = "pa";
        app.api = new ApiClient(app.session);
        LoginScreen login = new LoginScreen(app);
        login.render(0f);
        // Focus the password field (server URL, username, password), type "r", sign in.
        login.keyDown(Input.Keys.TAB);
        login.keyDown(Input.Keys.TAB);
        // Both the key-down and its typed character arrive, as the desktop backend delivers them.
        login.keyDown(Input.Keys.R);
        login.keyTyped('r');
        login.keyDown(Input.Keys.ENTER);
        // Sign-in stores the password only while "Remember password" is ticked.
        assertEquals("par", app.session.lastPassword);
        app.api.close();
        login.dispose();
    }
}
