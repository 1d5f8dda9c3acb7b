package cloud.cyritro.mycraft.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.ui.SettingsMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

/** What the player changes in the Settings menu is what GameSettings loads on the next start. */
class SettingsMenuReloadTest {
    @TempDir File prefs;

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void changesAreKeptAfterAReload() {
        NoGl.prefsDir = prefs;
        NoGl.install();
        SettingsMenu menu = new SettingsMenu(GameSettings.load());
        menu.visible = true;
        // On a 1280x800 screen (y down) the tabs are at y 89; row i is at y 154 + 34 i, its - at x 975, its + at x 1019.
        menu.touchDown(446, 89, 0, 0);            // World/Graphics
        menu.touchDown(1019, 154, 0, 0);          // Render distance +
        menu.touchDown(975, 154 + 3 * 34, 0, 0);  // Lighting -
        menu.touchDown(609, 89, 0, 0);            // Audio
        menu.touchDown(975, 154 + 34, 0, 0);      // Music -
        menu.dispose();

        GameSettings reloaded = GameSettings.load();
        assertEquals(17, reloaded.renderDistance);
        assertEquals(GameSettings.LIGHTING_BASIC, reloaded.lightingEffects);
        assertFalse(reloaded.musicEnabled);
    }
}
