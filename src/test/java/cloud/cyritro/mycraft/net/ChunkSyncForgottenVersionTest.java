/*
 * Signs in alice and bob through SiteGame and attaches a ChunkSync to alice's World, which loads
 * chunk (0, 0) until it has a checksum. The world's cache for block (3, 90, 3) is then
 * invalidated, as alice's own placement would do, and bob places bricks at (5, 100, 5) through the
 * API. The test calls sync.update until alice's world shows the bricks.
 */
package cloud.cyritro.mycraft.net;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.ui.SiteGame;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import org.junit.jupiter.api.Test;

/** Another account's edit reaches a chunk whose version the client dropped after its own edit there. */
class ChunkSyncForgottenVersionTest extends SiteGame {
    @Test
    void aChunkWithoutAVersionIsFetchedAgain() throws Exception {
        Mycraft alice = signIn(new Mycraft(), site, "alice");
        Mycraft bob = signIn(new Mycraft(), site, "bob");
        World world = new World(alice.api, alice.settings, null);
        ChunkSync sync = new ChunkSync(alice.api, alice.settings, world);
        world.attachChunkSync(sync);
        world.requestChunk(0, 0, false);
        NoGl.runUntil(() -> world.getChunk(0, 0) != null && world.getChunk(0, 0).checksum != null);
        world.invalidateChunkCache(3, 90, 3);   // what a block alice places there does
        assertTrue(bob.api.placeBlock(5, 100, 5, "bricks", null).join().get("success").getAsBoolean());
        NoGl.runUntil(() -> {
            // Called on every poll with a position inside chunk (0, 0), so each update checks that
            // chunk.
            sync.update(5, 80, 5, null);
            return world.getBlockWorld(5, 100, 5) == BlockType.BRICKS;
        });
    }
}
