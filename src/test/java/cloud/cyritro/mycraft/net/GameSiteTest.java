/*
 * Runs the game's ApiClient, World, ChunkSync and RealmNpcs against a fresh site in each test.
 * player creates an account, logs in and then calls authExisting to get a game token. renderThread
 * installs a proxy Gdx.app whose postRunnable only queues the task, and runGlUntil drains that
 * queue on the test thread until a condition holds or 10 s pass. Web-page actions go through post
 * as a browser form would send them, and stop clears Gdx.app so no later test sees the proxy.
 */
package cloud.cyritro.mycraft.net;

import cloud.cyritro.mycraft.entity.RealmNpcs;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.stubs.StandInSite;
import cloud.cyritro.mycraft.ui.NoGl;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game's own net and world classes against the stand-in site. */
class GameSiteTest {
    private StandInSite site;
    /** What the game posts to its render thread; the test thread runs it, as the render loop would. */
    private final LinkedBlockingQueue<Runnable> gl = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception {
        site = StandInSite.start(0);
    }

    @AfterEach
    void stop() {
        Gdx.app = null;
        site.stop();
    }

    private ApiClient client() {
        // The loaded session is pointed at this test's site before the client is built.
        Session s = Session.load();
        s.baseUrl = site.base();
        return new ApiClient(s);
    }

    /** A client signed in as a new account and holding a game token. */
    private ApiClient player(String name) {
        site.createAccount(name, name + "@example.test", "password1");
        ApiClient api = client();
        assertTrue(api.login(name, "password1").join().get("success").getAsBoolean());
        // authExisting must follow a successful login; the game token and player id come from this
        // second step.
        assertTrue(api.authExisting().join().get("success").getAsBoolean());
        return api;
    }

    /** Installs a Gdx.app whose postRunnable queues for {@link #runGlUntil}. */
    private void renderThread() {
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(),
                new Class<?>[]{Application.class}, (p, m, a) -> {
                    // Every other Application method does nothing and returns null; only
                    // postRunnable has an effect.
                    if (m.getName().equals("postRunnable")) gl.add((Runnable) a[0]);
                    return null;
                });
    }

    private void runGlUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 50 ms, so the condition is checked again even when nothing is queued.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Runnable r = gl.poll(50, TimeUnit.MILLISECONDS);
            if (r != null) r.run();
        }
    }

    @Test
    void signInGivesTheGameToken() {
        ApiClient api = client();
        StandInSite.Account a = site.createAccount("alice", "alice@example.test", "password1");
        assertFalse(api.login("alice", "wrong-pass").join().get("success").getAsBoolean());
        assertTrue(api.login("alice", "password1").join().get("success").getAsBoolean());
        api.authExisting().join();
        assertNotNull(api.session().gameToken);
        // The session's player id is the id the site gave the account.
        assertEquals(a.id, api.session().playerId);
        assertTrue(api.session().connected);
    }

    @Test
    void registerThenSignIn() {
        ApiClient api = client();
        JsonObject mismatch = api.register("bob", "bob@example.test", "password1", "password2").join();
        assertFalse(mismatch.get("success").getAsBoolean());
        assertEquals("Passwords do not match", mismatch.get("message").getAsString());
        assertTrue(api.register("bob", "bob@example.test", "password1", "password1").join().get("success").getAsBoolean());
        assertTrue(api.login("bob", "password1").join().get("success").getAsBoolean());
    }

    @Test
    void chunkArrivesAndAPlacedBlockComesBack() throws Exception {
        ApiClient api = player("carol");
        renderThread();
        World world = new World(api, null, null);
        // The chunk holds the column x -5, z 40 that is checked below.
        world.requestChunk(-1, 2, false);
        runGlUntil(() -> world.getChunk(-1, 2) != null && world.getChunk(-1, 2).checksum != null);
        String first = world.getChunk(-1, 2).checksum;

        // The column's surface: grass on dirt on stone, as the site's terrain rule lays it.
        int top = 255;
        while (top > 0 && world.getBlockWorld(-5, top, 40) == BlockType.AIR) top--;
        assertEquals(BlockType.GRASS, world.getBlockWorld(-5, top, 40));
        assertEquals(BlockType.DIRT, world.getBlockWorld(-5, top - 1, 40));
        assertEquals(BlockType.STONE, world.getBlockWorld(-5, top - 2, 40));

        assertTrue(api.placeBlock(-5, top + 1, 40, "bricks", null).join().get("success").getAsBoolean());
        assertTrue(api.breakBlock(-5, top, 40).join().get("success").getAsBoolean());
        // y 256 is one above the highest y the scan starts from, and the site refuses it.
        assertFalse(api.placeBlock(-5, 256, 40, "bricks", null).join().get("success").getAsBoolean());
        // The stale checksum recorded before the edits makes the site report this one chunk as
        // updated.
        JsonObject updates = api.checkChunkUpdates("[{\"x\":-1,\"z\":2}]", "{\"-1,2\":\"" + first + "\"}").join();
        assertEquals(1, updates.getAsJsonArray("updated_chunks").size());

        // true fetches the chunk again although the world already holds it.
        world.requestChunk(-1, 2, true);
        // A final copy of top for the lambda, since top changed in the loop.
        int t = top;
        runGlUntil(() -> !first.equals(world.getChunk(-1, 2).checksum));
        assertEquals(BlockType.BRICKS, world.getBlockWorld(-5, t + 1, 40));
        assertEquals(BlockType.AIR, world.getBlockWorld(-5, t, 40));
        assertNotEquals(first, world.getChunk(-1, 2).checksum);
    }

    @Test
    void sayReachesAPlayerInAnotherWorld() throws Exception {
        ApiClient alice = player("alice");
        ApiClient bob = player("bob");
        // bob is moved to world 2, so the /say message reaches him only through the global chat.
        site.account("bob").worldId = 2;
        GameSettings settings = GameSettings.load();
        renderThread();
        ChunkSync sync = new ChunkSync(bob, settings, new World(bob, settings, null));
        List<String> lines = new CopyOnWriteArrayList<>();
        sync.globalChatCb = (user, text) -> lines.add(user + ": " + text);

        assertTrue(alice.textCommand("/say hello bob").join().get("success").getAsBoolean());
        JsonObject unknown = alice.textCommand("/dance").join();
        assertEquals("Unknown command: /dance", unknown.get("message").getAsString());
        // A single update fetches the chat; the callback runs on tasks posted to the queue, which
        // runGlUntil then drains.
        sync.update(0, 80, 0, null);
        runGlUntil(() -> !lines.isEmpty());
        assertEquals(List.of("alice: hello bob"), lines);
    }

    @Test
    void commandsAnswerWhatTheGameApplies() {
        ApiClient api = player("frank");
        JsonObject p = api.textCommand("/tp 10 70 -4").join().getAsJsonObject("position");
        // The game puts its eye 1.65 above the feet, at the centre of block (10, 70, -4).
        assertEquals(10.5f, WebCoords.in(p.get("x").getAsFloat()));
        // 70 + 1.65 = 71.65; the float arithmetic needs a small tolerance here, unlike the
        // half-block values of x and z.
        assertEquals(71.65f, WebCoords.in(p.get("y").getAsFloat()), 1e-4);
        assertEquals(-3.5f, WebCoords.in(p.get("z").getAsFloat()));
        assertEquals("snow", api.textCommand("/weather snow").join().get("weather").getAsString());
        assertEquals("clearweather", api.textCommand("/weather clear").join().get("action").getAsString());
        assertFalse(api.textCommand("/fly off").join().get("fly_enabled").getAsBoolean());
        assertEquals("gamemode", api.textCommand("/gamemode creative").join().get("action").getAsString());
        assertEquals("Usage: /tp x y z [world], in numbers", api.textCommand("/tp 10 up").join().get("message").getAsString());
        // A fourth argument names a world; world 7 does not exist.
        assertEquals("There is no world 7", api.textCommand("/tp 0 70 0 7").join().get("message").getAsString());
    }

    /** Posts a web page's form as a browser does. */
    private void post(String form) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(site.base() + "index.php"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void anNpcAddedOnTheRealmManagerPageStandsInItsRealmAndTalks() throws Exception {
        ApiClient api = player("gina");
        String me = "username=gina&password=password1";
        post("action=realm_create&" + me + "&name=Glade&tier=starter&ownership=rental&days=7");
        // The form-encoded dialog "Hello%0D%0AFine+day" is two lines, "Hello" and "Fine day".
        post("action=realm_npc_add&" + me + "&world_id=101&name=Mira&x=5&y=70&z=5&behavior=look&dialog=Hello%0D%0AFine+day");
        JsonArray npcs = api.cb("world_config", Map.of("world_id", "101")).join().getAsJsonObject("config").getAsJsonArray("npcs");
        NoGl.install();
        RealmNpcs realmNpcs = new RealmNpcs();
        try {
            realmNpcs.load(npcs);
            // Standing two blocks south of it, on the same floor.
            realmNpcs.update(0, new Vector3(5.5f, 71.65f, 7.5f));
            assertEquals("Mira", realmNpcs.nearName());
            // It stands on the floor of block y 70: the figure's legs end 0.8 under its origin.
            assertEquals(70.9f, realmNpcs.pool.players.get(-1000).position.y, 1e-4);
            // talk answers the NPC's id at index 0 and its line at index 1; the first line is
            // "Hello".
            Object[] said = realmNpcs.talk();
            assertEquals("Hello", said[1]);
            JsonObject talk = new JsonObject();
            talk.addProperty("npc_id", (Integer) said[0]);
            assertTrue(api.cbPost("npc_talk", talk).join().get("success").getAsBoolean());
        } finally {
            realmNpcs.dispose();
            NoGl.uninstall();
        }
    }

    @Test
    void buildChargesTheBalanceAndRefusesWhenShort() {
        ApiClient api = player("dave");
        JsonObject plan = new JsonObject();
        plan.addProperty("world_id", 1);
        plan.addProperty("prefab", "lamp_post");
        plan.addProperty("x", 40);
        plan.addProperty("y", 70);
        plan.addProperty("z", 40);
        plan.addProperty("rot", 0);
        JsonObject quote = api.cbPost("build_quote", plan).join();
        long total = quote.get("total").getAsLong();
        // 4 CloudBits for the blocks plus 250 for the chunk, the part that the next build no
        // longer pays.
        assertEquals(4 + 250, total);

        // build_apply is given the quoted total back as expect_total.
        plan.addProperty("expect_total", total);
        JsonObject built = api.cbPost("build_apply", plan).join();
        assertEquals(StandInSite.START_BALANCE - total, built.get("balance").getAsLong());
        assertEquals(StandInSite.START_BALANCE - total, api.cb("balance").join().get("balance").getAsLong());

        // The chunk is now the builder's own, so the next build costs its blocks alone.
        site.account("dave").balance = 3;
        // A balance of 3 is one short of the 4 CloudBits for the blocks.
        plan.addProperty("expect_total", 4);
        CompletionException e = assertThrows(CompletionException.class, () -> api.cbPost("build_apply", plan).join());
        assertEquals("Not enough CloudBits", ApiClient.errorText(e));
    }

    @Test
    void buyingABlockLowersTheBalance() {
        ApiClient api = player("erin");
        JsonObject item = null;
        // Keeps the last item with a positive price; free items would leave the balance unchanged.
        for (JsonElement e : api.cb("market_browse", Map.of("kind", "block", "sort", "popular", "page", "0")).join().getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("price").getAsLong() > 0) item = e.getAsJsonObject();
        }
        assertNotNull(item);
        JsonObject buy = new JsonObject();
        buy.addProperty("id", item.get("id").getAsInt());
        api.cbPost("market_buy", buy).join();
        long left = StandInSite.START_BALANCE - item.get("price").getAsLong();
        assertEquals(left, api.cb("balance").join().get("balance").getAsLong());
    }
}
