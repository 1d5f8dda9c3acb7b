package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Input;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HudChatLineTest {

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void openingKeyIsNotTypedAndBackspaceDeletesOneChar() {
        NoGl.install();
        Hud hud = new Hud(null, new Hotbar(), GameSettings.load());
        // What GameScreen passes on for T (which opened the line), H, I, Backspace, as LWJGL2
        // delivers them: the key, then its typed character.
        hud.openChat();
        hud.handleCommandKey('t', -1);
        hud.handleCommandKey('\0', Input.Keys.H);
        hud.handleCommandKey('h', -1);
        hud.handleCommandKey('\0', Input.Keys.I);
        hud.handleCommandKey('i', -1);
        hud.handleCommandKey('\0', Input.Keys.BACKSPACE);
        hud.handleCommandKey('\b', -1);
        assertEquals("h", hud.takeCommand());

        // "/" opens the command line with its prefix, typed once.
        hud.openCommand();
        hud.handleCommandKey('/', -1);
        assertEquals("/", hud.takeCommand());
        hud.dispose();
    }
}
