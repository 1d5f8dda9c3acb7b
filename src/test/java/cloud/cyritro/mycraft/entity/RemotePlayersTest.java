/*
 * A game screen signed in as alice is rendered until bob, signed in to the same test site with a
 * reported position, appears in its remote-player pool. Then bob's account moves to another world
 * id, and rendering repeats until the pool is empty. Each change must leave a matching toast in
 * the HUD, read by reflection.
 */
package cloud.cyritro.mycraft.entity;

import static cloud.cyritro.mycraft.ui.SiteGame.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.GameScreen;
import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.ui.SiteGame;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Other players from get_players join and leave the game screen's pool, each with a notice. */
class RemotePlayersTest extends SiteGame {
    @Test
    void aPlayerNearbyJoinsThenLeavesForAnotherWorld() throws Exception {
        Mycraft alice = SiteGame.signIn(new Mycraft(), site, "alice");
        Mycraft bob = SiteGame.signIn(new Mycraft(), site, "bob");
        // join() waits for the update to finish, so the site has bob's position before alice's
        // screen starts polling.
        bob.api.updatePosition(10, 70, 10).join();
        GameScreen screen = new GameScreen(alice);
        screen.show();
        RemotePlayer.Pool pool = (RemotePlayer.Pool) field(screen, "remotePlayers");
        // Each round renders a zero-length frame and checks the pool again until bob is in it.
        NoGl.runUntil(() -> { screen.render(0f); return !pool.players.isEmpty(); });
        assertEquals(Set.of(bob.session.playerId), pool.players.keySet());
        assertTrue(notices(screen).contains("bob joined the game"));

        site.account("bob").worldId = 2;   // bob travels on
        NoGl.runUntil(() -> { screen.render(0f); return pool.players.isEmpty(); });
        assertTrue(notices(screen).contains("bob left the game"));
        screen.dispose();
    }

    /** The texts of the HUD's toasts. */
    private static List<String> notices(GameScreen screen) {
        List<String> out = new ArrayList<>();
        // Reads the HUD's private toasts list and each toast's text field by name, so renaming
        // either breaks this helper.
        for (Object t : (List<?>) field(field(screen, "hud"), "toasts")) out.add((String) field(t, "text"));
        return out;
    }
}
