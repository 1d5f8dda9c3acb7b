package cloud.cyritro.mycraft.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.GameScreen;
import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.ui.SiteGame;

import org.junit.jupiter.api.Test;

/** The hotbar goes to the site with prefs_save and comes back with prefs when the game starts again. */
class HotbarPrefsTest extends SiteGame {
    @Test
    void slotsSetInGameAreThereOnTheNextStart() throws Exception {
        Mycraft app = SiteGame.signIn(new Mycraft(), site, "hana");
        GameScreen first = new GameScreen(app);
        first.show();
        Hotbar bar = (Hotbar) SiteGame.field(first, "hotbar");
        bar.set(0, "bricks");   // as the inventory does when a block is dropped on a slot
        bar.set(8, null);
        first.dispose();        // leaving the game sends the pending change
        NoGl.runUntil(() -> site.account("hana").prefs.has("hotbar"));

        GameScreen next = new GameScreen(app);
        next.show();
        Hotbar restored = (Hotbar) SiteGame.field(next, "hotbar");
        NoGl.runUntil(() -> "bricks".equals(restored.slotId(0)));
        assertEquals("dirt", restored.slotId(1));
        assertNull(restored.slotId(8));
        next.dispose();
    }
}
