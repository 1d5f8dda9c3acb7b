/*
 * Feeds TerrainGen.applyServer one get_chunk answer for chunk (-1, 2), with one terrain column and
 * two block edits, then registers the chunk in a World's chunk map. It checks that
 * World.getBlockWorld reads each value back at its world coordinates.
 */
package cloud.cyritro.mycraft.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TerrainGenTest {

    /** A get_chunk answer for chunk (-1, 2) lands at its world positions and reads back through World. */
    @Test
    void chunkAnswerReadsBackAtWorldPositions() {
        JsonObject answer = JsonParser.parseString("{\"success\":true,\"checksum\":\"1\","
                + "\"terrain\":[{\"x\":-13,\"z\":37,\"height\":60,\"surface\":\"sand\",\"sub\":\"dirt\"}],"
                + "\"blocks\":[{\"x\":-2,\"y\":61,\"z\":45,\"block_type\":\"bricks\",\"placed_by\":1},"
                + "{\"x\":-13,\"y\":59,\"z\":37,\"block_type\":\"air\"}]}").getAsJsonObject();
        Chunk chunk = new Chunk(-1, 2);
        TerrainGen.applyServer(chunk, answer.getAsJsonArray("terrain"), new JsonArray(), answer.getAsJsonArray("blocks"));
        // The test uses only the World's chunk map and block lookup.
        World world = new World(null, null, null);
        world.chunks.put(World.key(-1, 2), chunk);

        assertEquals(BlockType.SAND, world.getBlockWorld(-13, 60, 37));
        // The air edit at y 59 replaces what the terrain column put at that height.
        assertEquals(BlockType.AIR, world.getBlockWorld(-13, 59, 37));
        assertEquals(BlockType.STONE, world.getBlockWorld(-13, 58, 37));
        assertEquals(BlockType.AIR, world.getBlockWorld(-13, 61, 37));
        assertEquals(BlockType.BRICKS, world.getBlockWorld(-2, 61, 45));
        // A neighbouring column with no edit stays air at y 61.
        assertEquals(BlockType.AIR, world.getBlockWorld(-3, 61, 45));
    }
}
