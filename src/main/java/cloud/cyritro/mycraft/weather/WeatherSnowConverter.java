/*
 * Every 10 seconds of accumulated update time, turns grass into snow near the player while the
 * weather string contains snow. It turns snow back into grass when the string has neither snow nor
 * overcast. Each batch scans loaded chunks for columns within 48 blocks of the player on x and z
 * and stops after 20 matches. Each change is applied locally first and then sent to the server. A
 * successful reply clears the local mutation record; after three failed attempts the old block is
 * put back.
 */
package cloud.cyritro.mycraft.weather;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Timer;

/**
 * Converts nearby grass blocks to snow while it snows and back to grass when
 * the sky is clear, in small batches that are also sent to the server.
 */
public final class WeatherSnowConverter {
    private static final long INTERVAL_MS = 10_000L;     // 10 seconds between batches
    private static final int MAX_PER_TICK = 20;
    private static final int SEARCH_RADIUS = 48;          // ~3 chunks around the player
    private static final long RETRY_DELAY_MS = 300L;

    private final World world;
    private final ApiClient api;

    private float snowConversionTimerSec;
    private String lastWeather;

    public WeatherSnowConverter(World world, ApiClient api) {
        this.world = world;
        this.api = api;
    }

    public void update(float deltaSec, String weather, Vector3 playerPos) {
        // A new weather string restarts the interval; a null weather keeps the previous string and
        // its timer.
        if (weather != null && !weather.equals(lastWeather)) {
            lastWeather = weather;
            snowConversionTimerSec = 0f;
        }
        snowConversionTimerSec += deltaSec;
        if (snowConversionTimerSec < INTERVAL_MS / 1000f) return;

        boolean accumulating = WeatherSystem.hasSnow(weather);
        boolean melting = !accumulating && !WeatherSystem.hasOvercast(weather);
        // Overcast without snow neither adds nor melts snow. The timer is not reset here, so the
        // check repeats on every later call until the weather changes.
        if (!accumulating && !melting) return;
        snowConversionTimerSec = 0f;

        int px = (int) Math.floor(playerPos.x);
        int pz = (int) Math.floor(playerPos.z);
        int converted = 0;
        for (var chunk : world.chunks.values()) {
            if (converted >= MAX_PER_TICK) break;
            int baseWx = chunk.cx * Block.CHUNK_SIZE;
            int baseWz = chunk.cz * Block.CHUNK_SIZE;
            for (int lx = 0; lx < Block.CHUNK_SIZE && converted < MAX_PER_TICK; lx++) {
                for (int lz = 0; lz < Block.CHUNK_SIZE && converted < MAX_PER_TICK; lz++) {
                    int wx = baseWx + lx;
                    int wz = baseWz + lz;
                    // The search area is a square, not a circle: a block 48 away on both x and z
                    // still counts.
                    if (Math.abs(wx - px) > SEARCH_RADIUS || Math.abs(wz - pz) > SEARCH_RADIUS) continue;
                    // Walk the whole column from the bottom and convert every matching block.
                    for (int wy = 0; wy < Block.WORLD_HEIGHT && converted < MAX_PER_TICK; wy++) {
                        BlockType surface = chunk.getType(lx, wy, lz);
                        if (accumulating) {
                            if (surface == BlockType.GRASS) {
                                tryConvert(wx, wy, wz, BlockType.SNOW);
                                // The count rises for every matching block, even one that
                                // tryConvert skips because it already holds the target type.
                                converted++;
                            }
                        } else {
                            if (surface == BlockType.SNOW) {
                                tryConvert(wx, wy, wz, BlockType.GRASS);
                                converted++;
                            }
                        }
                    }
                }
            }
        }
    }

    private void tryConvert(int wx, int wy, int wz, BlockType target) {
        BlockType prev = world.getBlockWorld(wx, wy, wz);
        if (prev == target) return;
        world.setBlockWorld(wx, wy, wz, target);
        placeWithRetry(wx, wy, wz, target, prev, 0);
    }

    private void placeWithRetry(int wx, int wy, int wz, BlockType target,
                                 BlockType prev, int attempt) {
        // The reply is handled through postRunnable, so the world updates inside it run on the
        // application's render thread.
        api.placeBlock(wx, wy, wz, target.id, null).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            boolean ok = t == null && o != null && o.has("success") && o.get("success").getAsBoolean();
            if (ok) {
                world.mutationCache.clearMutation(wx, wy, wz);
                world.invalidateChunkCache(wx, wy, wz);
                return;
            }
            // attempt starts at 0, so there are up to three requests in all; each retry is
            // scheduled 0.3 seconds after a failure.
            if (attempt < 2) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        placeWithRetry(wx, wy, wz, target, prev, attempt + 1);
                    }
                }, RETRY_DELAY_MS / 1000f);
                return;
            }
            // After the last failure the local change is reverted to the previous type.
            world.setBlockWorld(wx, wy, wz, prev);
            world.mutationCache.clearMutation(wx, wy, wz);
        }));
    }
}
