/*
 * Runs the in-world session: show() builds the camera, world, renderer, player physics, HUD,
 * overlays and layered input, then asks the server for saved position, player state, prefs and
 * balance, applying each reply on the render thread through postRunnable. Each render() frame
 * applies settings, turns look and held input into player movement, streams chunks, syncs remote
 * players, draws the 3D scene (optionally into a scaled framebuffer) and then the 2D overlays.
 * Player actions arrive as GameInput.Listener callbacks and key handlers. Breaking, placing and
 * door toggles change the local world first and roll back if the server rejects them. Shared
 * fields such as currentWorldId, worldIsTardisInterior, allowFly and the land cache tie world
 * changes, land rules and flight rules together.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.audio.SfxSynth;
import cloud.cyritro.mycraft.entity.AmbientCreatures;
import cloud.cyritro.mycraft.entity.RealmNpcs;
import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.entity.Skins;
import cloud.cyritro.mycraft.input.CompositeInput;
import cloud.cyritro.mycraft.input.ControllerInput;
import cloud.cyritro.mycraft.input.DesktopInput;
import cloud.cyritro.mycraft.input.GameInput;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.input.TouchInput;
import cloud.cyritro.mycraft.net.ChunkSync;
import cloud.cyritro.mycraft.net.MarketTextures;
import cloud.cyritro.mycraft.net.WebCoords;
import cloud.cyritro.mycraft.net.WorldClock;
import cloud.cyritro.mycraft.physics.Collider;
import cloud.cyritro.mycraft.physics.PlayerController;
import cloud.cyritro.mycraft.render.BlockMaterials;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.render.LitShaderProvider;
import cloud.cyritro.mycraft.render.PlayerTrailRenderer;
import cloud.cyritro.mycraft.render.ScaledFramebuffer;
import cloud.cyritro.mycraft.render.SkyEnvironment;
import cloud.cyritro.mycraft.render.WorldRenderer;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.weather.WeatherSnowConverter;
import cloud.cyritro.mycraft.world.Block;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Chunk;
import cloud.cyritro.mycraft.world.ChunkMesher;
import cloud.cyritro.mycraft.world.CustomBlocks;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.math.Vector3;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The in-world game screen: 3D world render + first-person controller + HUD.
 *
 * Modules used: World, WorldRenderer, PlayerController, GameInput, Hotbar,
 * Hud, Collider.
 */
public final class GameScreen extends InputAdapter implements Screen, GameInput.Listener {

    /**
     * raycastBlocks samples from distance 0 up to but not including REACH in 0.05 steps, so about
     * 120 samples reaching just under 6 blocks from the eye.
     */
    public static final float REACH = 6f;

    /**
     * Source of api, settings, session, sfx, music and aiOptimizer, all reached through this
     * reference and not copied into fields.
     */
    private final Mycraft app;

    /**
     * Created and synced in show(). Its serverTimeMs feeds mobs, music, NPCs and weather,
     * gameHour48 drives the HUD clock, and loadWorldName sets realm time on it.
     */
    private WorldClock clock;

    private PerspectiveCamera camera;
    private ModelBatch batch;
    private BlockTextures textures;
    private BlockMaterials materials;
    private ChunkMesher mesher;
    private World world;
    private WorldRenderer renderer;
    private Collider collider;
    private PlayerController player;
    private GameInput input;
    private Hotbar hotbar;
    private Hud hud;
    private ChunkSync chunkSync;
    private AmbientCreatures mobs;
    private RemotePlayer.Pool remotePlayers;
    private SpriteBatch overlayBatch;
    private SpeechBubble speechBubbles;
    private WeatherSnowConverter snowConverter;
    private TardisConsole tardisConsole;
    private InventoryOverlay inventory;
    private StoreOverlay store;
    private CloudBitsBar cbBar;
    /**
     * Built inside setupCloudBits, which show() calls before the InputMultiplexer is created, so
     * the multiplexer gets a non-null build mode.
     */
    private BuildMode buildMode;
    /**
     * Extra quarter turns from the R key, kept in 0..3 by keyDown. prefabOrigin adds it to the
     * rotation taken from the camera direction.
     */
    private int heldPrefabRot;
    private Skins skins;
    /** Client-side user preferences blob - persists the hotbar. */
    private JsonObject prefs = new JsonObject();
    /** Debounced save of the prefs blob (hotbar layout). -1 = nothing dirty. */
    private float prefsSaveIn = -1f;
    /** Custom blocks downloaded off the GL thread, awaiting a material rebuild. */
    private final ConcurrentLinkedQueue<BlockType> customLoaded =
            new ConcurrentLinkedQueue<>();
    /**
     * Stays -1 until applyWorldChange runs. Lambdas that need an id use currentWorldId > 0 ?
     * currentWorldId : 1, so they report world 1 until a real id arrives.
     */
    private int currentWorldId = -1;
    /**
     * Set from the id (>= 1000) by applyWorldChange and overridden by applyWorldFlags. keyDown
     * checks it before T opens the console.
     */
    private boolean worldIsTardisInterior;
    /** 1 Hz cadence for sending the AI-optimizer a rolling-average FPS sample. */
    private float fpsAccumDt;
    /**
     * Frames counted since the last sample. For example, 72 frames over an accumulated 1.2 s gives
     * 60 fps.
     */
    private int fpsAccumFrames;
    /** Last FPS cap / fullscreen state we applied (avoid re-calling LWJGL each frame). */
    private int appliedFpsLimit = -1;
    /**
     * null means nothing has been applied yet. On the hook path the first call only records the
     * current setting and does not call the hook.
     */
    private Boolean appliedFullscreen;
    private ScaledFramebuffer scaledFramebuffer;
    private PlayerTrailRenderer playerTrails;
    /**
     * Native viewport size, saved each frame before the camera is shrunk to the scaled render size
     * and restored after scaledFramebuffer.end.
     */
    private float fullViewportW, fullViewportH;
    /** Last lighting-effects mode applied (only rebuild chunk meshes on change). */
    private String appliedLightingEffects = "";

    /**
     * Reused each frame to hand streamAround a copy of the camera direction without allocating a
     * new vector.
     */
    private final Vector3 tmpDir = new Vector3();
    /** Last time jump was pressed (for double-tap fly-mode toggle). */
    private long lastJumpPress;

    /**
     * Stores only the app. Every GL resource and subsystem is created later in show().
     */
    public GameScreen(Mycraft app) {
        this.app = app;
    }

    @Override public void show() {
        // 75 degree field of view. The start pose at height 80 looking along +x holds until the
        // saved position arrives asynchronously.
        camera = new PerspectiveCamera(75f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = 0.1f;
        // Shorter far plane on mobile, 256 instead of 600 units.
        camera.far = MobilePerformanceProfile.isMobile() ? 256f : 600f;
        camera.position.set(0, 80, 0);
        camera.lookAt(1, 80, 0);
        camera.update();

        clock = new WorldClock(app.api);
        // Synced before any subsystem that reads server time is built.
        clock.sync();

        batch = new ModelBatch(new LitShaderProvider(app.settings));
        textures = new BlockTextures();
        materials = new BlockMaterials(textures);

        mesher = new ChunkMesher(materials, app.settings);

        // Dependency order matters: the world needs the mesher, and the renderer needs the world
        // and the clock.
        world = new World(app.api, app.settings, mesher);
        renderer = new WorldRenderer(app.session, app.settings, world, clock);
        scaledFramebuffer = new ScaledFramebuffer();
        snowConverter = new WeatherSnowConverter(world, app.api);

        collider = new Collider(world);
        player = new PlayerController(world, collider, app.sfx);
        player.setAutoJumpEnabled(app.settings.autoJump);
        playerTrails = new PlayerTrailRenderer();
        hotbar = new Hotbar();
        hud = new Hud(textures, hotbar, app.settings);
        chunkSync = new ChunkSync(app.api, app.settings, world);
        // Two-way link: ChunkSync is built with the world, then the world is handed the ChunkSync.
        world.attachChunkSync(chunkSync);
        mobs = new AmbientCreatures(app.sfx, app.settings);
        // The suppliers read currentWorldId and the clock lazily, so later world changes are seen
        // without re-attaching.
        mobs.attach(world, () -> currentWorldId > 0 ? currentWorldId : 1, () -> clock.serverTimeMs());
        remotePlayers = new RemotePlayer.Pool();
        // realmNpcs and settingsMenu are declared further down the class but must exist before the
        // input multiplexer and keyDown use them.
        realmNpcs = new RealmNpcs();
        settingsMenu = new SettingsMenu(app.settings);
        tardisConsole = new TardisConsole();
        // Both calls must follow hud, hotbar, textures, world and remotePlayers. setupCloudBits
        // passes them into overlays, Skins and BuildMode.
        wireTardisConsole();
        setupCloudBits();
        overlayBatch = new SpriteBatch();
        speechBubbles = new SpeechBubble();

        // Joins / leaves / chat get announced in the HUD; remote speech gets a bubble.
        remotePlayers.events = new RemotePlayer.Pool.Events() {
            @Override public void onChat(String username, String message) {
                hud.addPlayerChat(username, message);
            }
            @Override public void onSpeech(int playerId, String message) {
                speechBubbles.show(playerId, message);
            }
            @Override public void onJoin(String username) {
                hud.notify(username + " joined the game");
            }
            @Override public void onLeave(String username) {
                hud.notify(username + " left the game");
            }
        };
        // Global chat panel feed.
        chunkSync.globalChatCb = (sender, text) -> hud.addPlayerChat(sender, text);
        // Poll controllers so an already-plugged-in pad is picked up too.
        Controllers.getControllers();

        // Let the AI performance optimizer show its status toasts in the HUD.
        app.aiOptimizer.setNotifier(hud::notify);

        // Android gets touch controls and every other platform gets desktop mouse and keyboard.
        // Both report back to this listener.
        GameInput base = (Gdx.app.getType() == Application.ApplicationType.Android)
                ? new TouchInput(this, app.settings)
                : new DesktopInput(this);
        // Always compose a ControllerInput so a pad works alongside the base input.
        input = new CompositeInput(base,
                new ControllerInput(this));
        // Seed look tuning from settings.
        input.mouseSensitivity = app.settings.mouseSensitivity;
        input.invertY = app.settings.invertY;
        input.controllerSensitivity = app.settings.controllerSensitivity;

        // Settings overlay needs a clean way to release input - wire it now.
        settingsMenu.onClose = () -> {
            // Unblocks game input and re-engages look. The TARDIS console reuses this same
            // runnable for its Close button.
            input.setInputBlocked(false);
            input.engage(true);
        };
        // The TARDIS console's Close button leaves the console the way Esc does.
        tardisConsole.onClose = settingsMenu.onClose;
        // Overlays claim their regions first, then controls.
        InputMultiplexer mux = new InputMultiplexer(
                buildMode, inventory, store, cbBar, this, tardisConsole, settingsMenu, input);
        // InputMultiplexer passes each event down this list until a processor returns true. Build
        // mode, inventory, store and the bar see events first, this screen's keyDown comes before
        // the console and settings, and raw game input comes last.
        Gdx.input.setInputProcessor(mux);

        // Records the current mode so the applyRuntimeSettings call just below does not see a
        // change and discard freshly built meshes.
        appliedLightingEffects = app.settings.lightingEffects; // captured world mesher baseline
        applyRuntimeSettings();       // apply FPS cap / fullscreen / lighting now
        hud.connectionStatus = "Connected";

        chunkSync.primeServerTime();

        // Restore the player's last saved position.
        app.api.getPosition().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // The reply is handled on the render thread. It needs success plus a position object,
            // and anything else, including a failed request, falls through to the new-player
            // notice.
            if (o != null && o.has("success") && o.get("success").getAsBoolean()
                    && o.has("position") && o.get("position").isJsonObject()) {
                JsonObject p = o.get("position").getAsJsonObject();
                // Web coordinates are converted with WebCoords.in. Only y is clamped, to at least
                // 2 after conversion, so a bad saved height does not put the player below that.
                player.position.set(
                        WebCoords.in(p.get("x").getAsFloat()),
                        Math.max(2f, WebCoords.in(p.get("y").getAsFloat())),
                        WebCoords.in(p.get("z").getAsFloat()));
                player.beginTeleportSettle();
                // A world id in the position reply switches worlds. The player-state request below
                // can do the same, and since applyWorldChange ignores an unchanged id, whichever
                // reply arrives second costs nothing extra.
                if (o.has("world_id") && !o.get("world_id").isJsonNull()) {
                    applyWorldChange(o.get("world_id").getAsInt());
                }
                applyWorldFlags(o);
            } else {
                hud.notify("Joined as new player at spawn", Hud.NotifType.INFO);
            }
        }));
        // Move to the world recorded in the player's state.
        app.api.getPlayerState().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                if (o.has("state") && o.get("state").isJsonObject()) {
                    JsonObject st = o.get("state").getAsJsonObject();
                    if (st.has("current_world_id") && !st.get("current_world_id").isJsonNull()) {
                        applyWorldChange(st.get("current_world_id").getAsInt());
                    }
                }
            }
        }));
        // Music timing follows server time, and ChunkSync forwards music info to the music player.
        app.music.setClock(() -> clock.serverTimeMs());
        chunkSync.onMusic = app.music::onInfo;
        app.music.start();
        // If the mobile profile was just applied or a lighting remesh is pending, every chunk mesh
        // is thrown away once and both flags are cleared, so the first render frame does not
        // discard them again.
        MobilePerformanceProfile.applyIfNeeded(app.settings);
        // The flag is read into a local before consumeStatusAnnouncement is called.
        boolean announceMobileProfile = app.settings.mobileProfileJustApplied;
        String mobileAnnouncement = MobilePerformanceProfile.consumeStatusAnnouncement(app.settings);
        if (announceMobileProfile || app.settings.mobileLightingRemeshPending) {
            world.discardAllChunkMeshes();
            app.settings.mobileProfileJustApplied = false;
            app.settings.mobileLightingRemeshPending = false;
        }
        if (mobileAnnouncement != null) {
            hud.notify(mobileAnnouncement, Hud.NotifType.GOOD);
            Gdx.app.log("MobileProfile", mobileAnnouncement);
        }

        hud.notify("Welcome to Cloudlife!", Hud.NotifType.GOOD);
        // The chat hint appears only when the platform installed openChatHook, the same hook that
        // the C key runs.
        if (Mycraft.openChatHook != null) {
            hud.notify("Press C to open Cloud Chat", Hud.NotifType.INFO);
        }
    }

    /**
     * Frame order matters: settings, FPS sampling, look, land, movement, network and streaming,
     * then the 3D pass, 2D overlays, deferred work and finally the HUD and overlays on top.
     */
    @Override public void render(float delta) {
        // Called on every frame, not just the first.
        Mycraft.signalReady(); // first frame on screen
        applyRuntimeSettings();

        // Rolling-average FPS, fed to the AI optimizer at 1 Hz.
        fpsAccumDt += delta;
        fpsAccumFrames++;
        // Once at least one second has piled up, the average is the frame count divided by the
        // elapsed time. For example, 61 frames in 1.02 s gives about 59.8. The value goes to the
        // HUD and the optimizer, and both counters restart.
        if (fpsAccumDt >= 1f) {
            float fps = fpsAccumFrames / fpsAccumDt;
            hud.fps = fps;
            app.aiOptimizer.addSample(fps);
            fpsAccumDt = 0f;
            fpsAccumFrames = 0;
        }
        app.aiOptimizer.update();

        // Apply mouse / right-stick look FIRST so the held-input sample below follows
        // the camera in the same frame.
        input.applyMouseLook(camera, delta);
        input.sampleHeld(camera);

        // --- Land ownership around the player ---
        landTick(delta);

        // Hand the latched hold state to the player (held-jump ascend/auto-jump, held-Ctrl descend).
        player.setMoveInputs(input.wantJumpOrUp, input.wantDown);
        // Pushed every frame so a changed auto-jump setting applies at once.
        player.setAutoJumpEnabled(app.settings.autoJump);
        // A fresh copy of wishMove is passed, so player.update cannot change the input's own
        // vector.
        player.update(delta, new Vector3(input.wishMove), camera);
        if (buildMode.active) buildMode.update(delta, camera);
        if (app.settings.particles) {
            // Foot height is the eye position minus EYE_HEIGHT, lifted 0.05 so trail samples sit
            // just above the ground.
            float footY = player.position.y - Collider.EYE_HEIGHT + 0.05f;
            // len2 above 0.0001 means move input longer than 0.01. Trails are sampled only while
            // moving or flying.
            boolean localMoving = input.wishMove.len2() > 0.0001f;
            if (localMoving || player.flyMode) {
                playerTrails.addSample(app.session.playerId, player.position.x, footY, player.position.z,
                        app.settings.trailEffect, delta);
            }
            // Every remote player is sampled each frame with the fixed aura_purple_blue effect,
            // whether or not it is moving.
            for (RemotePlayer rp : remotePlayers.players.values()) {
                float rFoot = rp.position.y - Collider.EYE_HEIGHT + 0.05f;
                playerTrails.addSample(rp.id, rp.position.x, rFoot, rp.position.z,
                        "aura_purple_blue", delta);
            }
            playerTrails.update();
        }
        // Poll the server and feed remote players.
        chunkSync.update(player.position.x, player.position.y, player.position.z,
                arr -> {
                    // Runs when ChunkSync delivers a player array. The local id is passed so the
                    // pool can tell its own entry apart, and the HUD count is the pool size.
                    remotePlayers.update(arr, app.session.playerId);
                    hud.playerCount = remotePlayers.players.size();
                });
        // Separate per-frame pass that advances remote players between server updates.
        remotePlayers.update(delta);
        app.music.update(delta);
        realmNpcs.update(clock.serverTimeMs(), player.position);
        // A null NPC name clears the hint. Otherwise the prompt names the mobile Talk control or
        // the Y key.
        String npcNear = realmNpcs.nearName();
        hud.hint = npcNear == null ? null
                : "Press " + (MobileUi.active() ? "Talk"
                : "Y") + " to talk to " + npcNear;

        // Stream the world around the player, biased toward the view direction.
        world.streamAround(player.position.x, player.position.y, player.position.z,
                tmpDir.set(camera.direction));
        mobs.update(delta, camera.position);

        hud.update(delta);
        hud.flyMode = player.flyMode;
        // Expose raw position and a 12h clock string to the HUD.
        hud.playerX = player.position.x;
        hud.playerY = player.position.y;
        hud.playerZ = player.position.z;
        // gameHour48 from the clock is formatted as a 12-hour string for the HUD.
        hud.timeStr = SkyEnvironment.formatTime12h(clock.gameHour48());

        // Snow accumulation follows the current weather.
        String weather = renderer.weather.currentWeather(clock.serverTimeMs());
        // Snow accumulation is driven by the weather string for the current server time and the
        // player position.
        snowConverter.update(delta, weather, player.position);
        // 3D world render at the scaled resolution; the HUD stays at native size.
        int screenW = Gdx.graphics.getWidth(), screenH = Gdx.graphics.getHeight();
        // begin returns false when no scaled pass is in use. In that case the world draws at
        // native size and the camera keeps its viewport.
        float pixelRatio = MobilePerformanceProfile.effectivePixelRatio(app.settings);
        fullViewportW = camera.viewportWidth;
        fullViewportH = camera.viewportHeight;
        boolean scaled3d = scaledFramebuffer != null && scaledFramebuffer.begin(screenW, screenH, pixelRatio);
        if (scaled3d) {
            // The camera viewport is set to the reduced render size so projection matches the
            // smaller framebuffer. It is restored after end.
            camera.viewportWidth = scaledFramebuffer.renderWidth(screenW, pixelRatio);
            camera.viewportHeight = scaledFramebuffer.renderHeight(screenH, pixelRatio);
            camera.update();
        }
        renderer.render(camera, batch);
        if (app.settings.particles && playerTrails != null) playerTrails.render(camera);

        // Build mode draws its own 3D guides. Otherwise a held prefab shows a ghost at the aimed
        // spot, but only while no inventory, store or settings overlay is open.
        if (buildMode.active || buildMode.confirmOnly) {
            buildMode.render3d(camera);
        } else if (heldPrefab() != null && !inventory.visible && !store.visible && !settingsMenu.visible) {
            // Floating structure preview where you're aiming.
            Hit ph = raycastBlocks(true);
            // o holds origin x, y, z and the rotation in o[3]. A miss gives no preview.
            int[] o = (ph == null) ? null : prefabOrigin(heldPrefab(), ph);
            if (o != null) buildMode.renderHeld(camera, heldPrefab(), o[0], o[1], o[2], o[3]);
        }
        // Render distance is in chunks of 16 blocks, so 8 chunks gives 128 blocks as the cut-off
        // for drawing players and NPCs.
        float playerRenderDist = app.settings.renderDistance * 16;
        // Mobs, remote players and NPC models share one ModelBatch pass using the renderer's
        // environment lighting.
        batch.begin(camera);
        mobs.render(batch, renderer.env);
        remotePlayers.render(batch, renderer.env, camera, playerRenderDist);
        realmNpcs.pool.render(batch, renderer.env, camera, playerRenderDist);
        batch.end();

        if (scaled3d) {
            // Copies the scaled image to the screen, then restores the native viewport so the 2D
            // passes and picking use full-size projection.
            scaledFramebuffer.end(screenW, screenH);
            camera.viewportWidth = fullViewportW;
            camera.viewportHeight = fullViewportH;
            camera.update();
        }

        speechBubbles.update(delta);
        // Reset each frame to screen pixels so resizes are tracked.
        overlayBatch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        overlayBatch.begin();
        // Name tags and speech bubbles for remote players and realm NPCs.
        float nametagDist = app.settings.effectiveNametagRangeChunks() * 16;
        // For each pool, name tags are drawn before bubbles so bubbles sit on top.
        remotePlayers.renderNametags(overlayBatch, hud.getFont(), camera, nametagDist);
        speechBubbles.render(overlayBatch, hud.getFont(), camera, remotePlayers, nametagDist);
        realmNpcs.pool.renderNametags(overlayBatch, hud.getFont(), camera, nametagDist);
        speechBubbles.render(overlayBatch, hud.getFont(), camera, realmNpcs.pool, nametagDist);
        overlayBatch.end();

        // A custom block's texture finished downloading - rebuild its material
        // and remesh loaded chunks so the pixels (and any emissive glow) show.
        if (!customLoaded.isEmpty()) {
            // Drains everything queued by the download thread, rebuilds those materials,
            // recomputes emissive light in all loaded chunks and discards every mesh so they
            // rebuild with the new textures.
            BlockType t;
            while ((t = customLoaded.poll()) != null) materials.refresh(t);
            for (Chunk c : world.chunks.values()) c.recomputeEmissives();
            world.discardAllChunkMeshes();
            if (world.emissivesChangedHook != null) world.emissivesChangedHook.run();
        }
        skins.update(delta); // late-loading player skins -> live material swap

        // Countdown for the debounced save. At -1 the first test fails and nothing is subtracted.
        // A hotbar change sets 0.6, and the save fires on the first frame that takes it to zero or
        // below.
        if (prefsSaveIn > 0f && (prefsSaveIn -= delta) <= 0f) savePrefs();

        // The bar takes clicks only on mobile UI or while the pointer is not locked.
        cbBar.interactive = MobileUi.active() || !PointerLock.locked();
        cbBar.balance = inventory.balance;
        // The HUD and build mode are pushed down by the bar's height so nothing draws under it.
        hud.topInset = cbBar.height;
        hud.hideCrosshair = buildMode.active;
        hud.render(world, remotePlayers, app.session.playerId, player.position.x, player.position.y, player.position.z,
                input.getYaw());
        if (settingsMenu != null) settingsMenu.render();
        if (tardisConsole != null) tardisConsole.render();
        // On-screen controls are hidden while inventory, store or the build panel is visible.
        if (input != null && !inventory.visible && !store.visible && !buildMode.visible) input.renderControls();
        // Draw order sets stacking: HUD, settings, console, controls, bar, build panel, inventory,
        // then store on top.
        cbBar.render();
        buildMode.topInset = cbBar.height;
        buildMode.render();
        inventory.render();
        store.render();
    }

    /** Wire the HUD Cloud Bits bar, block inventory, store and hotbar sync. */
    private void setupCloudBits() {
        // Also wires the callbacks that link the overlays, build mode and hotbar persistence.
        MarketTextures.init(app.api);
        // CustomBlocks reports finished downloads into a concurrent queue that render() drains on
        // the GL thread.
        CustomBlocks.onLoaded = customLoaded::add;
        inventory = new InventoryOverlay(app.api, hotbar, textures, app.settings);
        store = new StoreOverlay(app.api, hotbar, app.settings);
        cbBar = new CloudBitsBar(app.settings);
        skins = new Skins(app.api, remotePlayers);
        inventory.notify = m -> hud.notify(m, Hud.NotifType.GOOD);
        store.notify = inventory.notify;
        inventory.onClose = this::overlayClosed;
        store.onClose = this::overlayClosed;
        // Each overlay copies its balance into the other, so a purchase in one shows in both.
        inventory.onBalanceChanged = () -> store.balance = inventory.balance;
        store.onBalanceChanged = () -> inventory.balance = store.balance;
        cbBar.onBlocks = this::toggleInventory;
        cbBar.onStore = this::openStore;
        cbBar.onWorlds = () -> app.showStart(); // back to world browser
        cbBar.onBuild = this::toggleBuildMode;
        // Built after inventory, store and the bar, and needs the world created earlier in show().
        buildMode = new BuildMode(app.api, world, textures, hotbar, app.settings);
        buildMode.worldId = () -> currentWorldId > 0 ? currentWorldId : 1;
        buildMode.notify = m -> hud.notify(m, Hud.NotifType.GOOD);
        buildMode.onBalance = b -> { inventory.balance = b; store.balance = b; };
        // The key argument is ignored. Every build-mode sound plays PLACE.
        buildMode.playSfx = k -> app.sfx.play(SfxSynth.Sfx.PLACE);
        // Invalidates the cache at the chunk's centre column, for example cx=2, cz=-1 gives (40,
        // 64, -8), and force-requests the chunk. Zeroing landAt makes the 30-second age test in
        // landTick pass.
        buildMode.refreshChunk = (cx, cz) -> {
            world.invalidateChunkCache(cx * 16 + 8, 64, cz * 16 + 8);
            world.requestChunk(cx, cz, true);
            landAt = 0; // re-check land ownership on the next tick
        };
        buildMode.onExit = () -> {
            input.setInputBlocked(false);
            // Mobile UI leaves look disengaged. Touch re-engages on the next tap.
            if (!MobileUi.active()) input.engage(true);
        };
        // Load the custom structure catalog once for the prefab brush.
        app.api.cb("build_prefabs").whenComplete((o, t) -> {
            // Only a non-null reply is loaded. Errors leave the catalog as it was.
            if (o != null) Prefabs.load(o);
        });
        // Hotbar changes persist server-side (debounced).
        hotbar.onChanged = () -> prefsSaveIn = 0.6f;
        // The reply runs on the render thread. The whole server prefs object replaces the local
        // one, so savePrefs later writes back its other keys along with the hotbar.
        app.api.cb("prefs").whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("prefs") && o.get("prefs").isJsonObject()) {
                prefs = o.getAsJsonObject("prefs");
            }
            // The start screen's "Show the CloudBits bar in-game" option (prefs.start.hud).
            JsonObject st = prefs.has("start") && prefs.get("start").isJsonObject()
                    ? prefs.getAsJsonObject("start") : null;
            // The bar is visible unless prefs.start.hud is present and false. A missing start
            // object or hud key means visible.
            cbBar.visible = st == null || !st.has("hud") || st.get("hud").getAsBoolean();
            hotbar.loadWeb(prefs);
            // When nothing is loaded, the notice names the Blocks button on mobile and the E key
            // elsewhere.
            if (hotbar.isEmpty()) hud.notify(
                    "Your hotbar is empty. Press " + (MobileUi.active()
                    ? "Blocks" : "E") + " to choose blocks.", Hud.NotifType.INFO);
        }));
        // Both start asynchronously. Until the balance reply lands, the overlays keep whatever
        // balance they started with.
        refreshBalance();
        inventory.refreshOwned();
    }

    private void refreshBalance() {
        app.api.cb("balance").whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // A reply without a balance, or a failed request, leaves both overlays unchanged.
            if (o != null && o.has("balance")) {
                inventory.balance = o.get("balance").getAsLong();
                store.balance = inventory.balance;
            }
        }));
    }

    /** Write the prefs blob (including our hotbar) to the server. */
    private void savePrefs() {
        // Reset first so the render countdown stops even if the post fails.
        prefsSaveIn = -1f;
        // The current hotbar replaces the hotbar key in the shared prefs object, which is sent
        // wrapped as {"prefs": ...}. The reply is not awaited.
        prefs.add("hotbar", hotbar.toWeb());
        JsonObject b = new JsonObject();
        b.add("prefs", prefs);
        app.api.cbPost("prefs_save", b);
    }

    private RealmNpcs realmNpcs;
    private SettingsMenu settingsMenu;

    /** Talk to the nearby realm NPC: show its line, then report the talk to the server. */
    private void talkToNpc() {
        // [0] = npc id, [1] = spoken line, [2] = speech bubble id
        Object[] t = realmNpcs.talk();
        // A null from talk() ends here with nothing shown or sent.
        if (t == null) return;
        if (t[1] != null) {
            // Casts depend on the array layout noted above. The line goes both into a bubble over
            // the NPC and into chat under the NPC's name.
            speechBubbles.show((Integer) t[2], (String) t[1]);
            hud.addChat(realmNpcs.nearName() + ": " + t[1], Hud.ChatType.SYSTEM);
        }
        // Only positive NPC ids are reported. A server reply message is added to chat.
        if ((Integer) t[0] > 0) {
            JsonObject b = new JsonObject();
            b.addProperty("npc_id", (Integer) t[0]);
            app.api.cbPost("npc_talk", b).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o != null && o.has("message") && !o.get("message").isJsonNull()) {
                    hud.addChat(o.get("message").getAsString(), Hud.ChatType.SYSTEM);
                }
            }));
        }
    }

    /** Enter or leave build mode, closing any other overlay first. */
    private void toggleBuildMode() {
        // A second toggle exits. Entering closes inventory, store and settings, drops pointer
        // lock, then blocks game input so build mode owns the controls.
        if (buildMode.active) { buildMode.exit(camera); return; }
        if (inventory.visible) inventory.close();
        if (store.visible) store.visible = false;
        if (settingsMenu.visible) settingsMenu.close();
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
        buildMode.enter(camera, player.position);
    }

    /** Held structure prefab, or null if the active slot isn't one. */
    private String heldPrefab() {
        String id = hotbar.slotId(hotbar.activeSlot());
        // Non-null only when the slot id is a prefab id and the catalog has it.
        return Prefabs.isPrefab(id) && Prefabs.get(id) != null ? id : null;
    }

    /** Origin + rotation for stamping a prefab against a placement hit. */
    private int[] prefabOrigin(String id, Hit hit) {
        Prefabs.Prefab p = Prefabs.get(id);
        if (p == null) return null;
        // The target is the cell next to the hit face. On a top-face hit, ty is the hit block's
        // own y, not the cell above.
        int tx = hit.x + hit.nx, ty = (hit.ny == 1) ? hit.y : hit.y + hit.ny, tz = hit.z + hit.nz;
        Vector3 d = camera.direction;
        // The dominant horizontal axis of the view picks the base turn: +x gives 3, -x 1, +z 0, -z
        // 2. floorMod keeps base plus the R offset in 0..3.
        int base = Math.abs(d.x) > Math.abs(d.z) ? (d.x > 0 ? 3 : 1) : (d.z > 0 ? 0 : 2);
        int rot = Math.floorMod(base + heldPrefabRot, 4);
        int pw = p.width(rot), pd = p.depth(rot);
        int ox, oz;
        // Along the view axis the footprint stretches away from the player, and across it the
        // footprint is centred. Looking +x at target (10, 64, 5) with width 5 and depth 3 gives
        // ox=10 and oz=4. Looking -x gives ox=6, covering 6 to 10.
        if (Math.abs(d.x) > Math.abs(d.z)) { ox = d.x > 0 ? tx : tx - pw + 1; oz = tz - pd / 2; }
        else { oz = d.z > 0 ? tz : tz - pd + 1; ox = tx - pw / 2; }
        return new int[] { ox, ty, oz, rot };
    }

    private void toggleInventory() {
        // A second press closes. Opening hides the store directly, drops pointer lock and blocks
        // game input before showing the inventory.
        if (inventory.visible) { inventory.close(); return; }
        if (store.visible) store.visible = false;
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
        inventory.open();
    }

    private void openStore() {
        // Hides the inventory by flag instead of close(), then takes over input the same way
        // toggleInventory does.
        if (inventory.visible) inventory.visible = false;
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
        store.open();
    }

    private void overlayClosed() {
        // Shared close callback. Input stays blocked while either overlay is still visible.
        if (inventory.visible || store.visible) return; // other still open
        input.setInputBlocked(false);
        // Touch re-engages on the next tap, not instantly.
        if (!MobileUi.active()) input.engage(true);
    }

    /** Fetch the current world's config: display name, weather, time, NPCs and flight rule. */
    private void loadWorldName(int wid) {
        // Queries world_config for this id. The reply is applied on the render thread, and a
        // failed or shapeless reply gives c == null and all defaults.
        Map<String, String> q = new HashMap<>();
        q.put("world_id", Integer.toString(wid));
        app.api.cb("world_config", q).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            JsonObject c = (o != null && o.has("config") && o.get("config").isJsonObject())
                    ? o.getAsJsonObject("config") : null;
            // Realm only when realm is a JSON primitive that reads true. Name, weather, time mode
            // and the flight rule are read only for realms.
            boolean realm = c != null && c.has("realm") && !c.get("realm").isJsonNull()
                    && c.get("realm").isJsonPrimitive() && c.get("realm").getAsBoolean();
            // Non-realm titles come from the id: 1000 or more shows TARDIS, anything else Official
            // world.
            cbBar.worldName = realm && c.has("name") ? c.get("name").getAsString()
                    : (wid >= 1000 ? "TARDIS" : "Official world");
            // Realm weather override ("dynamic"/empty -> auto weather) and
            // realm time (cycle / fixed hour).
            String rw = realm && c.has("weather") && !c.get("weather").isJsonNull()
                    ? c.get("weather").getAsString() : null;
            // null means automatic weather. That covers a missing value, empty string or dynamic.
            renderer.weather.realmWeather = (rw == null || rw.isEmpty() || "dynamic".equals(rw)) ? null : rw;
            String tm = realm && c.has("time_mode") && !c.get("time_mode").isJsonNull()
                    ? c.get("time_mode").getAsString() : "cycle";
            // time_hour is read from any config, not just realms, and defaults to 12. The mode
            // stays cycle outside realms.
            int th = c != null && c.has("time_hour") && !c.get("time_hour").isJsonNull()
                    ? c.get("time_hour").getAsInt() : 12;
            clock.setRealmTime(tm, th);
            realmNpcs.load(c != null && c.has("npcs") && c.get("npcs").isJsonArray()
                    ? c.getAsJsonArray("npcs") : null);
            // Realm flight rule - outside realms flight stays allowed; in realms the
            // config decides (allow_fly). Mid-air when it switches off: drop.
            allowFly = !realm || !c.has("allow_fly") || !c.get("allow_fly").isJsonPrimitive()
                    || c.get("allow_fly").getAsBoolean();
            // allowFly is true outside realms. In a realm it is false only when allow_fly is a
            // primitive false. Turning it off while flying drops the player out of flight.
            if (!allowFly && player.flyMode) {
                player.toggleFly();
                hud.notify("Flying is turned off in this realm");
            }
        }));
    }

    @Override public void resize(int w, int h) {
        // render() reads this native size each frame before any scaled pass.
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        camera.update();
    }
    @Override public void pause() {}
    @Override public void resume() {}
    @Override public void hide() {}

    @Override public void dispose() {
        // Music shutdown errors are swallowed so the rest still runs. Each resource is
        // null-checked because show() may not have finished.
        try { app.music.stop(); } catch (Exception ignored) {}
        if (batch != null) batch.dispose();
        if (overlayBatch != null) overlayBatch.dispose();
        if (mobs != null) mobs.dispose();
        if (remotePlayers != null) remotePlayers.dispose();
        if (realmNpcs != null) realmNpcs.dispose();
        if (playerTrails != null) playerTrails.dispose();
        if (renderer != null) renderer.dispose();
        if (scaledFramebuffer != null) scaledFramebuffer.dispose();
        if (mesher != null) mesher.dispose();
        if (materials != null) materials.dispose();
        if (textures != null) textures.dispose();
        if (world != null) world.dispose();
        if (hud != null) hud.dispose();
        if (settingsMenu != null) settingsMenu.dispose();
        if (tardisConsole != null) tardisConsole.dispose();
        if (inventory != null) inventory.dispose();
        if (store != null) store.dispose();
        if (cbBar != null) cbBar.dispose();
        if (buildMode != null) buildMode.dispose();
        if (skins != null) skins.dispose();
        // A pending debounced hotbar save is flushed before input is released.
        if (prefsSaveIn > 0f) savePrefs();
        if (input != null) input.dispose();
        // Pointer lock is released on desktop so the cursor comes back.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) PointerLock.set(false);
    }

    // ============================================================
    // GameInput.Listener impls
    // ============================================================

    @Override public void onSelectSlot(int slot) { hotbar.selectSlot(slot); }

    // ---- Land ownership: who owns the chunk you stand on decides whether you
    // may break/place there server-side; we just mirror that affordance. ----
    private final Map<Long, JsonObject> land = new HashMap<>();
    /**
     * The very first landTick still fetches because landAt starts at 0, which makes the 30-second
     * age test pass.
     */
    private int landCx = Integer.MIN_VALUE, landCz = Integer.MIN_VALUE, landWorld = -1;
    /**
     * Wall time in ms of the last land_near reply. Setting it to 0 forces a refetch on the next
     * half-second tick.
     */
    private long landAt;
    /**
     * Allows only one land_near request in flight.
     */
    private boolean landLoading;
    /**
     * Empty when standing on unclaimed land. A change in this key triggers the entering and
     * leaving notices.
     */
    private String landHereKey = "";
    private JsonObject landHere;
    private float landTimer;

    /**
     * cx goes in the high 32 bits and cz in the low 32 bits, masked so a negative cz does not
     * sign-extend into cx. cx=1, cz=-1 gives 0x00000001FFFFFFFF.
     */
    private static long landKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    private boolean canFlyHere() {
        // Unclaimed land, or land without a can object, allows flight. A can object without a fly
        // key allows it too.
        if (landHere == null || !landHere.has("can")) return true;
        JsonObject can = landHere.getAsJsonObject("can");
        return !can.has("fly") || can.get("fly").getAsBoolean();
    }

    private String landOwner() {
        // Falls back to someone when there is no claim or owner.
        return landHere != null && landHere.has("owner") ? landHere.get("owner").getAsString() : "someone";
    }

    /** Show a server denial reason on a rejected place/break/door mutation. */
    private boolean landDenied(JsonObject o) {
        // Needs both land_denied and error. Callers show their generic message only when this
        // returns false.
        if (o != null && o.has("land_denied") && o.has("error")) {
            hud.notify(o.get("error").getAsString(), Hud.NotifType.ERROR);
            return true;
        }
        return false;
    }

    /**
     * Runs every half second. It refetches land within radius 3 of the player's chunk when the
     * world changed, the player moved more than one chunk from the last query centre on either
     * axis, or 30 s have passed. From centre (4,4), chunk (6,4) refetches but (5,5) does not.
     */
    private void landTick(float delta) {
        landTimer += delta;
        if (landTimer < 0.5f) return;
        landTimer = 0f;
        int cx = Math.floorDiv((int) Math.floor(player.position.x), 16);
        int cz = Math.floorDiv((int) Math.floor(player.position.z), 16);
        int wid = currentWorldId;
        if (!landLoading && (landWorld != wid || Math.abs(cx - landCx) > 1 || Math.abs(cz - landCz) > 1
                || System.currentTimeMillis() - landAt > 30000)) {
            landLoading = true;
            final int fcx = cx, fcz = cz;
            Map<String, String> q = new HashMap<>();
            // world_id is sent only for a positive id.
            if (wid > 0) q.put("world_id", Integer.toString(wid));
            q.put("chunk_x", Integer.toString(cx));
            q.put("chunk_z", Integer.toString(cz));
            q.put("r", "3");
            app.api.cb("land_near", q).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                landLoading = false;
                // Set before the null check, so a failed request also restarts the 30-second age
                // window.
                landAt = System.currentTimeMillis();
                if (o == null) return;
                // A reply replaces the whole cache instead of merging into it.
                land.clear();
                if (o.has("land") && o.get("land").isJsonArray()) {
                    for (JsonElement e : o.getAsJsonArray("land")) {
                        JsonObject l = e.getAsJsonObject();
                        land.put(landKey(l.get("chunk_x").getAsInt(), l.get("chunk_z").getAsInt()), l);
                    }
                }
                // The centre is the chunk captured when the request was sent, not where the player
                // is now.
                landCx = fcx; landCz = fcz; landWorld = wid;
            }));
        }
        JsonObject here = land.get(landKey(cx, cz));
        // The key includes the chunk coordinates, so stepping into a neighbouring chunk of the
        // same owner still gives a new key and a fresh Entering notice.
        String key = here == null ? "" : cx + "," + cz + "|" + here.get("owner").getAsString()
                + "|" + (here.has("name") && !here.get("name").isJsonNull() ? here.get("name").getAsString() : "");
        if (!key.equals(landHereKey)) {
            if (here != null) {
                String name = here.has("name") && !here.get("name").isJsonNull()
                        ? "\"" + here.get("name").getAsString() + "\" - " : "";
                // The notice adds no flying or protected when can.fly or can.build is false.
                JsonObject can = here.getAsJsonObject("can");
                hud.notify("Entering " + name + here.get("owner").getAsString() + "'s land"
                        + (can.get("fly").getAsBoolean() ? "" : " - no flying")
                        + (can.get("build").getAsBoolean() ? "" : " - protected"), Hud.NotifType.INFO);
            } else if (landHere != null) {
                // landHere still holds the chunk being left, because it is replaced only after
                // this notice.
                hud.notify("Leaving " + landOwner() + "'s land", Hud.NotifType.INFO);
            }
            landHereKey = key;
            landHere = here;
        }
        // Drop out of flight on land where flying isn't allowed.
        if (player.flyMode && !canFlyHere()) {
            // Runs every tick after the cache check, so flight ends as soon as the player is on
            // no-fly land.
            player.toggleFly();
            hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
        }
    }

    /** True when this world permits flight at all. */
    private boolean allowFly = true;

    /** Double-tapping jump toggles fly mode. */
    @Override public void onJumpPressed() {
        // Two presses within 320 ms toggle flight, for example at 1000 ms and 1250 ms. Resetting
        // to 0 makes a third press start a new pair. Realm and land rules are checked only when
        // turning flight on.
        long now = System.currentTimeMillis();
        if (now - lastJumpPress < 320) {
            lastJumpPress = 0;
            if (!player.flyMode && !allowFly) {
                hud.notify("Flying is turned off in this realm");
            } else if (!player.flyMode && !canFlyHere()) {
                hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
            } else {
                player.toggleFly();
                hud.notify(player.flyMode ? "Fly mode ON (double-jump to land)" : "Fly mode OFF");
            }
        } else {
            lastJumpPress = now;
        }
    }

    @Override public void onUnstuck() {
        // The command-line text /unstuck ends up here too.
        player.unstuck();
        hud.notify("Unstuck!");
    }

    @Override public void onToggleFly() {
        // Only switching on is checked against realm and land rules. Switching off always works.
        if (!player.flyMode && !allowFly) {
            hud.notify("Flying is turned off in this realm");
            return;
        }
        if (!player.flyMode && !canFlyHere()) {
            hud.notify("Flying is turned off on " + landOwner() + "'s land", Hud.NotifType.ERROR);
            return;
        }
        player.toggleFly();
        hud.notify("Fly mode " + (player.flyMode ? "ON" : "OFF"));
    }

    @Override public void onWheel(int delta) { hotbar.cycle(delta); }

    @Override public void onAttack() {
        Hit hit = raycastBlocks(false);
        // An empty reach or an air cell does nothing. prev keeps the block type for rollback.
        if (hit == null) return;
        BlockType t = world.getBlockWorld(hit.x, hit.y, hit.z);
        if (t == BlockType.AIR) return;
        BlockType prev = t;
        // Optimistic local break + rollback on rejection.
        world.setBlockWorld(hit.x, hit.y, hit.z, BlockType.AIR);
        // On success the local mutation is cleared and the chunk cache invalidated, so the block
        // comes from server data. On failure the old type is put back and its mutation cleared.
        app.api.breakBlock(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                world.mutationCache.clearMutation(hit.x, hit.y, hit.z);
                world.invalidateChunkCache(hit.x, hit.y, hit.z);
                app.sfx.play(SfxSynth.Sfx.BREAK);
            } else {
                world.setBlockWorld(hit.x, hit.y, hit.z, prev);
                world.mutationCache.clearMutation(hit.x, hit.y, hit.z);
                if (!landDenied(o)) hud.addChat("Server rejected break", Hud.ChatType.ERROR);
            }
        }));
    }

    @Override public void onUse() {
        // Checked in this order: held prefab, portal, TARDIS block, door, then normal placement.
        // Each of the first four returns before placement.
        Hit hit = raycastBlocks(true);
        if (hit == null) return;
        String prefab = heldPrefab();
        if (prefab != null) {
            // A prefab is not placed at once. Input is taken over and build mode asks for
            // confirmation with the computed origin and rotation.
            int[] o = prefabOrigin(prefab, hit);
            if (o == null) return;
            if (input.engaged) input.engage(false);
            input.setInputBlocked(true);
            buildMode.confirmPrefab(prefab, o[0], o[1], o[2], o[3]);
            return;
        }
        BlockType existing = world.getBlockWorld(hit.x, hit.y, hit.z);
        if (existing == BlockType.PORTAL) {
            // Server validates the portal and reports back; apply its response.
            app.api.usePortal(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                // A null reply is ignored. The server message shows as good or error, and only
                // success applies the teleport or other actions.
                if (o == null) return;
                boolean ok = o.has("success") && o.get("success").getAsBoolean();
                if (o.has("message") && !o.get("message").isJsonNull())
                    hud.notify(o.get("message").getAsString(), ok ? Hud.NotifType.GOOD : Hud.NotifType.ERROR);
                if (ok) applyActionResponse(o);
            }));
            return;
        }
        if (existing == BlockType.TARDIS) {
            // First try entering from the exterior. If no TARDIS record exists yet at
            // this location, create one.
            app.api.enterTardis(hit.x, hit.y, hit.z).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                // On success the action is applied first, then its message goes to chat.
                if (o == null) return;
                boolean ok = o.has("success") && o.get("success").getAsBoolean();
                if (ok) {
                    applyActionResponse(o);
                    if (o.has("message") && !o.get("message").isJsonNull())
                        hud.addChat(o.get("message").getAsString(), Hud.ChatType.SYSTEM);
                    return;
                }
                if (o.has("message") && !o.get("message").isJsonNull()) {
                    String msg = o.get("message").getAsString();
                    // A failed entry whose message contains no tardis found, in any letter case,
                    // triggers creation at the same block. A created exterior only invalidates the
                    // chunk, and a failed creation shows nothing.
                    if (msg.toLowerCase().contains("no tardis found")) {
                        app.api.createTardis(hit.x, hit.y, hit.z).whenComplete((created, th2) -> Gdx.app.postRunnable(() -> {
                            if (created != null && created.has("success") && created.get("success").getAsBoolean()) {
                                hud.notify("TARDIS created — interact again to enter", Hud.NotifType.GOOD);
                                // Exterior changed - rebuild the chunk.
                                world.invalidateChunkCache(hit.x, hit.y, hit.z);
                            }
                        }));
                    } else {
                        hud.notify(msg, Hud.NotifType.ERROR);
                    }
                }
            }));
            return;
        }
        if (existing.isDoor()) {
            int doorX = hit.x;
            // Doors are handled from their bottom cell, so clicking the top half uses y - 1.
            int doorY = (existing == BlockType.DOOR_TOP) ? hit.y - 1 : hit.y;
            int doorZ = hit.z;
            // Exit doors are not toggled locally. The server reply decides, and it may carry a
            // teleport.
            if (isTardisExitDoor(doorX, doorY, doorZ)) {
                app.api.toggleDoor(doorX, doorY, doorZ).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                    if (o == null) return;
                    boolean ok = o.has("success") && o.get("success").getAsBoolean();
                    if (o.has("message") && !o.get("message").isJsonNull()) {
                        hud.notify(o.get("message").getAsString(), ok ? Hud.NotifType.GOOD : Hud.NotifType.ERROR);
                    }
                    if (ok) applyActionResponse(o);
                }));
                return;
            }
            // Toggle locally now, then server-confirm. If server rejects, roll back.
            boolean nextOpen = !isDoorOpen(doorX, doorY, doorZ);
            // Kept for rollback. The local world shows the new state before the server answers.
            boolean wasOpen = !nextOpen;
            setDoorState(doorX, doorY, doorZ, nextOpen);
            app.api.toggleDoor(doorX, doorY, doorZ).whenComplete((o, th) -> Gdx.app.postRunnable(() -> {
                if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                    // A successful toggle that carries a teleport applies it and skips the door
                    // sound and cache refresh.
                    if (o.has("action") && "teleport".equals(o.get("action").getAsString())) {
                        // If a door route returns a teleport response, apply it.
                        applyActionResponse(o);
                        return;
                    }
                    world.invalidateChunkCache(doorX, doorY, doorZ);
                    app.sfx.play(SfxSynth.Sfx.DOOR);
                } else {
                    // Even a rejected toggle may carry a teleport, which is applied after the
                    // local door is restored.
                    setDoorState(doorX, doorY, doorZ, wasOpen);
                    if (o != null && o.has("action") && "teleport".equals(o.get("action").getAsString())) {
                        applyActionResponse(o);
                        return;
                    }
                    if (!landDenied(o)) hud.addChat("Server rejected door toggle", Hud.ChatType.ERROR);
                }
            }));
            return;
        }
        // The placement cell is the hit block moved one step along the face normal. Cells at y 0
        // or below are refused.
        int px = hit.x + hit.nx, py = hit.y + hit.ny, pz = hit.z + hit.nz;
        if (py <= 0) return;
        BlockType type = hotbar.currentType();
        if (type == BlockType.AIR) {
            // Air from the hotbar places nothing. The notice appears only when the active slot is
            // empty.
            if (hotbar.slotId(hotbar.activeSlot()) == null)
                hud.notify("This hotbar slot is empty - press "
                        + (MobileUi.active() ? "Blocks" : "E")
                        + " to choose blocks", Hud.NotifType.INFO);
            return;
        }
        BlockType prev = world.getBlockWorld(px, py, pz);
        // prev and prevMeta are restored if the player would collide or the server rejects.
        Block prevMeta = world.getMetaWorld(px, py, pz); // restore on failure / rollback
        Block placeMeta = new Block(type);
        // Validation errors stop placement before the world is touched.
        String why = resolvePlacementMeta(type, hit, input.getYaw(), placeMeta);
        if (why != null) { hud.notify(why, Hud.NotifType.ERROR); return; }
        String metadataJson = placementJson(type, hit, placeMeta);
        boolean door = type.isDoor();
        String wireType = type.id;
        // Doors go out as door_bottom with a second door_top block above. The upper cell must not
        // be solid for collision.
        if (door) {
            type = BlockType.DOOR_BOTTOM;
            wireType = "door_bottom";
            if (world.getBlockWorld(px, py + 1, pz).isSolidForCollision()) {
                hud.notify("A door needs two blocks of space", Hud.NotifType.ERROR);
                return;
            }
            // Door metadata carries only the facing from the player's yaw.
            JsonObject dm = new JsonObject();
            // Door metadata is replaced by a facing-only object, which is also sent for the top
            // half.
            dm.addProperty("facing", placeMeta.facing);
            metadataJson = dm.toString();
        } else if (type.id.startsWith("wool_")) {
            // Other types keep their own id as wire type.
            wireType = "wool"; // all wool colors go out under the wire type "wool"
        }
        // Optimistic local place + roll back if the server rejects.
        world.setBlockWorld(px, py, pz, type, placeMeta);
        // The top half copies the bottom's facing, so both halves face the same way.
        if (door) {
            Block topMeta = new Block(BlockType.DOOR_TOP);
            topMeta.facing = placeMeta.facing;
            world.setBlockWorld(px, py + 1, pz, BlockType.DOOR_TOP, topMeta);
        }
        // Refuse to place a block the player would end up inside.
        Vector3 candidate = new Vector3(player.position);
        // The test runs at the current player position with the new block already in the world. A
        // collision restores both cells and clears their mutations.
        if (collider.collides(candidate)) {
            world.setBlockWorld(px, py, pz, prev, prevMeta);
            world.mutationCache.clearMutation(px, py, pz);
            if (door) {
                world.setBlockWorld(px, py + 1, pz, BlockType.AIR);
                world.mutationCache.clearMutation(px, py + 1, pz);
            }
            hud.notify("Cannot place there", Hud.NotifType.ERROR);
            return;
        }
        // Final copies for the async lambdas.
        final int fpx = px, fpy = py, fpz = pz;
        final String fMeta = metadataJson;
        app.api.placeBlock(px, py, pz, wireType, metadataJson).whenComplete((o, th) ->
                Gdx.app.postRunnable(() -> {
                    if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                        // The top half is sent only after the bottom succeeds. Whatever the reply,
                        // it only clears the top's local mutation and invalidates its chunk.
                        if (door) app.api.placeBlock(fpx, fpy + 1, fpz, "door_top", fMeta)
                                .whenComplete((o2, t2) -> Gdx.app.postRunnable(() -> {
                            world.mutationCache.clearMutation(fpx, fpy + 1, fpz);
                            world.invalidateChunkCache(fpx, fpy + 1, fpz);
                        }));
                        // Clear the temporary placement mutation so chunk/door rebuilds
                        // derive from server truth on subsequent passes.
                        world.mutationCache.clearMutation(fpx, fpy, fpz);
                        world.invalidateChunkCache(fpx, fpy, fpz);
                        app.sfx.play(SfxSynth.Sfx.PLACE);
                    } else {
                        // Rejection restores the saved type and metadata, removes the door top if
                        // one was placed, and shows the land reason or a generic error.
                        world.setBlockWorld(fpx, fpy, fpz, prev, prevMeta); // roll back
                        world.mutationCache.clearMutation(fpx, fpy, fpz);
                        if (door) {
                            world.setBlockWorld(fpx, fpy + 1, fpz, BlockType.AIR); // roll back door top
                            world.mutationCache.clearMutation(fpx, fpy + 1, fpz);
                        }
                        if (!landDenied(o)) hud.addChat("Server rejected placement", Hud.ChatType.ERROR);
                    }
                }));
    }

    /** Fills placement metadata from yaw and hit face; returns an error message or null. */
    private static String resolvePlacementMeta(BlockType type, Hit hit, float yawDeg, Block meta) {
        // Wraps yaw into -180..180 using atan2 of sine and cosine, so 450 becomes 90 and -270
        // becomes 90.
        yawDeg = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(yawDeg)), Math.cos(Math.toRadians(yawDeg))));
        // Rounds to the nearest multiple of 90: yaw 100 gives 90. Math.round rounds halves up, so
        // -135 gives -1 and then -90.
        meta.rotationY = Math.round(yawDeg / 90f) * 90;
        if (type.isDoor()) meta.facing = Math.floorMod(Math.round(yawDeg / 90f), 4);
        // floorMod turns the quarter-turn count into 0..3: -90 gives 3 and 180 gives 2.
        int facing = Math.floorMod(Math.round(yawDeg / 90f), 4);
        String wall = wallFaceFromNormal(hit.nx, hit.ny, hit.nz);
        // Stairs only take facing. Dust and repeaters need a top face, stone buttons a side face,
        // and torches and signs anything but a ceiling. Levers accept floor, ceiling or wall.
        // Other types keep just the rotation.
        switch (type) {
            case STAIRS_STONE:
            case STAIRS_BRICK:
            case STAIRS_WOOD:
                meta.facing = facing;
                return null;
            case REDSTONE_DUST:
            case REPEATER:
                if (hit.ny != 1) return "Must place on top face";
                if (type == BlockType.REPEATER) meta.facing = facing;
                meta.mount = "floor";
                return null;
            case BUTTON_STONE:
                if (hit.ny != 0) return "Stone button must be on wall";
                meta.mount = "wall";
                meta.wallFace = wall;
                return null;
            case LEVER:
                if (hit.ny == 1) meta.mount = "floor";
                else if (hit.ny == -1) meta.mount = "ceiling";
                else { meta.mount = "wall"; meta.wallFace = wall; }
                return null;
            case TORCH:
            case REDSTONE_TORCH:
                if (hit.ny == -1) return "Torch cannot hang from ceiling";
                meta.mount = hit.ny == 1 ? "floor" : "wall";
                if ("wall".equals(meta.mount)) meta.wallFace = wall;
                return null;
            case SIGN:
                if (hit.ny == -1) return "Sign cannot hang from ceiling";
                meta.facing = facing;
                meta.mount = hit.ny == 1 ? "floor" : "wall";
                if ("wall".equals(meta.mount)) meta.wallFace = wall;
                return null;
            default: return null;
        }
    }

    private static String wallFaceFromNormal(int nx, int ny, int nz) {
        // The normal points from the hit block toward the player's cell, so +x gives west and -x
        // east. When |nx| equals |nz|, z decides, and a purely vertical normal falls back to
        // north.
        if (Math.abs(nx) > Math.abs(nz)) return nx > 0 ? "west" : "east";
        if (nz != 0) return nz > 0 ? "north" : "south";
        return "north";
    }

    private static String placementJson(BlockType type, Hit hit, Block meta) {
        // rotation is always written. Facing is written only when non-negative. A mount adds
        // mountedOn, the hit block's coordinates.
        JsonObject root = new JsonObject();
        root.addProperty("rotation", meta.rotationY);
        if (meta.facing >= 0) root.addProperty("facing", meta.facing);
        if (meta.mount != null) {
            root.addProperty("mount", meta.mount);
            JsonObject mountedOn = new JsonObject();
            mountedOn.addProperty("x", hit.x);
            mountedOn.addProperty("y", hit.y);
            mountedOn.addProperty("z", hit.z);
            root.add("mountedOn", mountedOn);
        }
        if (meta.wallFace != null) root.addProperty("wallFace", meta.wallFace);
        if (type == BlockType.TORCH || type == BlockType.REDSTONE_TORCH) {
            if ("wall".equals(meta.mount)) {
                JsonObject attachFace = new JsonObject();
                // Wall torches also get attachFace, the reversed hit normal pointing from the
                // torch into its support. Normal x=1 gives attachFace x=-1.
                attachFace.addProperty("x", -hit.nx);
                attachFace.addProperty("y", -hit.ny);
                attachFace.addProperty("z", -hit.nz);
                root.add("attachFace", attachFace);
            }
        }
        // The wool color travels in the metadata, not in the wire type.
        if (type.id.startsWith("wool_")) root.addProperty("color", type.id);
        return root.toString();
    }

    @Override public void onOpenCommandLine() {
        // Android uses the system text dialog, with command mode adding a leading slash. Elsewhere
        // the HUD command line opens and game input is blocked until Enter or Escape.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            openAndroidTextInput("Command", "/", true);
            return;
        }
        hud.openCommand();
        input.setInputBlocked(true);
    }

    @Override public void onOpenChat() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            openAndroidTextInput("Chat", "Message...", false);
            return;
        }
        hud.openChat();
        input.setInputBlocked(true);
    }

    private void openAndroidTextInput(String title, String hint, boolean commandMode) {
        // Both dialog callbacks unblock input. Blank text sends nothing, and command text without
        // a slash gets one, so tp 0 64 0 becomes /tp 0 64 0.
        input.setInputBlocked(true);
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                input.setInputBlocked(false);
                if (text == null || text.trim().isEmpty()) return;
                String trimmed = text.trim();
                if (commandMode && !trimmed.startsWith("/")) {
                    trimmed = "/" + trimmed;
                }
                sendCommand(trimmed);
            }

            @Override public void canceled() {
                input.setInputBlocked(false);
            }
        }, title, "", hint);
    }

    @Override public void onEscape() {
        // Checked in this order: close the console, cancel the command line, close settings. Only
        // a bare Escape opens settings.
        if (tardisConsole.visible) {
            tardisConsole.close();
            input.setInputBlocked(false);
            input.engage(true);
            return;
        }
        // Escape unwinds things in priority order: command line, then settings.
        if (hud.commandActive) {
            hud.takeCommand();
            input.setInputBlocked(false);
            return;
        }
        if (settingsMenu.visible) {
            settingsMenu.close();
            return;
        }
        // Bare ESC opens the settings overlay. Disengage pointer-lock (or touch look) so
        // the player isn't fighting the game while it's open.
        settingsMenu.visible = true;
        if (input.engaged) input.engage(false);
        input.setInputBlocked(true);
    }
    @Override public void onEngagementChanged(boolean engaged) {}

    // ---- InputAdapter overrides -----------
    @Override public boolean keyTyped(char character) {
        // Only consumed while the command line is active. Otherwise it returns false so later
        // processors receive the key.
        if (!hud.commandActive) return false;
        return hud.handleCommandKey(character, -1);
    }

    @Override public boolean keyDown(int keycode) {
        // While the console is open it gets every key. Escape or T closes it and returns to play.
        if (tardisConsole.visible) {
            if (keycode == Input.Keys.ESCAPE
                    || keycode == Input.Keys.T) {
                tardisConsole.close();
                input.setInputBlocked(false);
                input.engage(true);
                return true;
            }
            return tardisConsole.keyDown(keycode);
        }
        // Game shortcuts are ignored while typing a command. E, B and M work with settings open,
        // and E and B close settings first.
        if (!hud.commandActive && !settingsMenu.visible
                && keycode == Input.Keys.C
                && Mycraft.openChatHook != null) {
            if (input.engaged) input.engage(false);
            Mycraft.openChatHook.run();
            return true;
        }
        if (!hud.commandActive && keycode == Input.Keys.E) {
            // Cloud Bits block inventory.
            if (settingsMenu.visible) settingsMenu.close();
            toggleInventory();
            return true;
        }
        if (!hud.commandActive && keycode == Input.Keys.B) {
            if (settingsMenu.visible) settingsMenu.close();
            openStore();
            return true;
        }
        if (!hud.commandActive && !settingsMenu.visible
                && keycode == Input.Keys.Y && realmNpcs.nearName() != null) {
            talkToNpc();
            return true;
        }
        if (!hud.commandActive && !settingsMenu.visible
                && keycode == Input.Keys.G) {
            toggleBuildMode();
            return true;
        }
        if (!hud.commandActive && !settingsMenu.visible
                && keycode == Input.Keys.R && heldPrefab() != null) {
            // R cycles the prefab turn through 0..3 and only while a prefab is held.
            heldPrefabRot = (heldPrefabRot + 1) % 4;
            return true;
        }
        if (!hud.commandActive && keycode == Input.Keys.M) {
            // M - back to the world-list start menu.
            app.showStart();
            return true;
        }
        if (!hud.commandActive && !settingsMenu.visible
                && keycode == Input.Keys.T
                && worldIsTardisInterior) {
            openTardisConsole();
            return true;
        }
        // Every key below this point goes to the command line. Enter sends non-empty text, Escape
        // discards it, and other keys are passed with a null character.
        if (!hud.commandActive) return false;
        if (keycode == Input.Keys.ENTER) {
            String cmd = hud.takeCommand();
            input.setInputBlocked(false);
            if (!cmd.isEmpty()) sendCommand(cmd);
            return true;
        }
        if (keycode == Input.Keys.ESCAPE) {
            hud.takeCommand();
            input.setInputBlocked(false);
            return true;
        }
        return hud.handleCommandKey('\0', keycode);
    }

    /** POST the typed line to the server: show the command, speak chat, or take an action. */
    private void sendCommand(String text) {
        String command; final boolean isSay;
        // /unstuck is handled locally, ignoring case and surrounding spaces, and is not sent.
        if ("/unstuck".equalsIgnoreCase(text.trim())) {
            onUnstuck();
            return;
        }
        // Slash text is sent as typed and echoed. Plain text is wrapped as /say and shown at once
        // as the player's own chat, under lastUsername or You.
        if (text.startsWith("/")) {
            command = text;
            isSay = text.startsWith("/say ");
            hud.addChat("> " + text, Hud.ChatType.SYSTEM);
        } else {
            command = "/say " + text;
            isSay = true;
            String me = app.session.lastUsername != null && !app.session.lastUsername.isEmpty()
                    ? app.session.lastUsername : "You";
            hud.addPlayerChat(me, text);
        }
        app.api.textCommand(command).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            // The server message shows for non-say commands and for failed says. Successful says
            // were already shown locally.
            if (o.has("message") && !o.get("message").isJsonNull()
                    && (!isSay || !ok)) {
                hud.addChat(o.get("message").getAsString(), ok ? Hud.ChatType.SYSTEM : Hud.ChatType.ERROR);
            }
            if (!ok) return;
            // Only successful replies get their side effects applied.
            applyActionResponse(o);
        }));
    }

    /** Apply server-authoritative side effects carried by a /command response. */
    private void applyActionResponse(JsonObject o) {
        // Any land_changed key forces a land refetch on the next tick.
        if (o != null && o.has("land_changed")) landAt = 0; // refresh ownership next tick
        String action = o.has("action") && !o.get("action").isJsonNull() ? o.get("action").getAsString() : null;
        // Teleport action may include a destination position.
        if ("teleport".equals(action) && o.has("position") && o.get("position").isJsonObject()) {
            JsonObject p = o.get("position").getAsJsonObject();
            // Teleport coordinates use the same web conversion as the saved position, but y is not
            // clamped.
            player.position.set(
                    WebCoords.in(p.get("x").getAsFloat()),
                    WebCoords.in(p.get("y").getAsFloat()),
                    WebCoords.in(p.get("z").getAsFloat()));
            player.beginTeleportSettle();
            hud.notify("Teleported", Hud.NotifType.GOOD);
        }
        // The world switch comes after the position is set. applyWorldFlags then runs for every
        // reply.
        if ("teleport".equals(action) && o.has("world_id") && !o.get("world_id").isJsonNull()) {
            applyWorldChange(o.get("world_id").getAsInt());
        }
        applyWorldFlags(o);
        // Other side effects carried in the response.
        if (o.has("fly_enabled") && !o.get("fly_enabled").isJsonNull()) {
            boolean fe = o.get("fly_enabled").getAsBoolean();
            // The server's fly value is applied directly through setFly.
            player.setFly(fe);
            hud.notify("Fly mode " + (fe ? "ON" : "OFF"));
        }
        if ("gamemode".equals(action)) {
            hud.notify("Creative-only mode enforced");
        }
        if (o.has("weather") && !o.get("weather").isJsonNull()) {
            renderer.weather.setOverride(o.get("weather").getAsString());
            hud.notify("Weather set to " + o.get("weather").getAsString());
        }
        if ("clearweather".equals(action)) {
            renderer.weather.clearOverride();
            hud.notify("Weather override cleared");
        }
    }

    private void applyRuntimeSettings() {
        // Runs at the end of show() and at the start of every frame. The applied* fields keep
        // platform calls to actual changes.
        int prevRenderDistance = app.settings.renderDistance;
        MobilePerformanceProfile.enforceCaps(app.settings);
        // If enforceCaps changed the render distance, the world resets its distance enforcement.
        if (world != null && prevRenderDistance != app.settings.renderDistance) {
            world.resetRenderDistanceEnforcement();
        }
        // Lighting-effects switch changed -> throw the chunk meshes away for a lazy re-bake.
        if (world != null && !appliedLightingEffects.equals(app.settings.lightingEffects)) {
            appliedLightingEffects = app.settings.lightingEffects;
            world.discardAllChunkMeshes();
        }
        if (world != null && app.settings.mobileLightingRemeshPending) {
            world.discardAllChunkMeshes();
            app.settings.mobileLightingRemeshPending = false;
        }
        // Live-tune look settings from the current settings values.
        if (input != null) {
            input.mouseSensitivity = app.settings.mouseSensitivity;
            input.invertY = app.settings.invertY;
            input.controllerSensitivity = app.settings.controllerSensitivity;
        }
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // Desktop applies the FPS cap only when it changes.
            if (appliedFpsLimit != app.settings.maxFPS) {
                Gdx.graphics.setForegroundFPS(app.settings.maxFPS);
                appliedFpsLimit = app.settings.maxFPS;
            }
            if (Mycraft.fullscreenHook != null) {
                // With a fullscreen hook, only a change after the first recorded state calls the
                // hook.
                if (appliedFullscreen != null && appliedFullscreen != app.settings.fullscreen) {
                    Mycraft.fullscreenHook.accept(app.settings.fullscreen);
                }
                appliedFullscreen = app.settings.fullscreen;
            } else if (appliedFullscreen == null || appliedFullscreen != app.settings.fullscreen) {
                // Without a hook, the current display mode is used for fullscreen, and leaving
                // fullscreen goes back to a 1280 x 720 window.
                if (app.settings.fullscreen && !Gdx.graphics.isFullscreen()) {
                    Graphics.DisplayMode mode = Gdx.graphics.getDisplayMode();
                    if (mode != null) Gdx.graphics.setFullscreenMode(mode);
                } else if (!app.settings.fullscreen && Gdx.graphics.isFullscreen()) {
                    Gdx.graphics.setWindowedMode(1280, 720);
                }
                appliedFullscreen = app.settings.fullscreen;
            }
        } else if (MobilePerformanceProfile.isMobile()
                && appliedFpsLimit != app.settings.maxFPS) {
            // Mobile profiles also get the FPS cap.
            Gdx.graphics.setForegroundFPS(app.settings.maxFPS);
            appliedFpsLimit = app.settings.maxFPS;
        }
    }

    private void applyWorldChange(int wid) {
        // Non-positive ids map to world 1. Only a real change resets the world, clears sync and
        // bubbles, settles the player and loads the world config.
        if (wid <= 0) wid = 1;
        if (wid != currentWorldId) {
            currentWorldId = wid;
            world.worldId = wid;
            world.resetForWorldChange();
            chunkSync.clear();
            speechBubbles.clear();
            player.beginTeleportSettle();
            // Load the world's name and settings for the Cloud Bits bar.
            loadWorldName(wid);
        }
        // TARDIS interiors live at world_id >= 1000.
        worldIsTardisInterior = currentWorldId >= 1000;
    }

    /**
     * An explicit tardis_interior flag wins either way. Without world_flags, an id of 1000 or more
     * sets the flag to true but never to false.
     */
    private void applyWorldFlags(JsonObject o) {
        if (o.has("world_flags") && o.get("world_flags").isJsonObject()) {
            JsonObject flags = o.get("world_flags").getAsJsonObject();
            if (flags.has("tardis_interior") && !flags.get("tardis_interior").isJsonNull()) {
                worldIsTardisInterior = flags.get("tardis_interior").getAsBoolean();
            }
        } else if (currentWorldId >= 1000) {
            worldIsTardisInterior = true;
        }
    }

    private boolean isTardisExitDoor(int x, int y, int z) {
        // A door counts as an exit if either its bottom or top metadata has tardisExit set.
        Block bottom = world.getMetaWorld(x, y, z);
        if (bottom != null && bottom.tardisExit) return true;
        Block top = world.getMetaWorld(x, y + 1, z);
        return top != null && top.tardisExit;
    }

    private void wireTardisConsole() {
        // Console buttons map to refresh, save and travel. Travel sends its one-based list index
        // to the server as a string.
        tardisConsole.actions = new TardisConsole.Actions() {
            @Override public void onRefreshWaypoints() {
                refreshTardisWaypoints();
            }
            @Override public void onSaveWaypoint(String name) {
                promptTardisWaypointSave(name);
            }
            @Override public void onTravel(int oneBasedIndex) {
                travelTardis(String.valueOf(oneBasedIndex));
            }
        };
    }

    private void openTardisConsole() {
        // Refuses outside an interior. Otherwise it shows the console, takes over input and loads
        // the waypoint list.
        if (!worldIsTardisInterior) {
            hud.notify("TARDIS console can be used inside your TARDIS", Hud.NotifType.INFO);
            return;
        }
        tardisConsole.visible = true;
        input.setInputBlocked(true);
        if (input.engaged) input.engage(false);
        refreshTardisWaypoints();
    }

    /**
     * The name argument is ignored. The name comes from a platform text dialog, trimmed, and blank
     * input is dropped.
     */
    private void promptTardisWaypointSave(String ignored) {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            Gdx.input.getTextInput(new Input.TextInputListener() {
                @Override public void input(String text) {
                    if (text != null && !text.trim().isEmpty()) saveTardisWaypoint(text.trim());
                }
                @Override public void canceled() {}
            }, "Waypoint name", "", "Destination name");
            return;
        }
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                if (text != null && !text.trim().isEmpty()) saveTardisWaypoint(text.trim());
            }
            @Override public void canceled() {}
        }, "Waypoint name", "", "Destination name");
    }

    private void refreshTardisWaypoints() {
        app.api.tardisWaypointsList().whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            // On failure only the server message, if there is one, goes to the console status.
            if (o == null || !o.has("success") || !o.get("success").getAsBoolean()) {
                if (o != null && o.has("message") && !o.get("message").isJsonNull()) {
                    tardisConsole.status = o.get("message").getAsString();
                }
                return;
            }
            ArrayList<String> lines = new ArrayList<>();
            if (o.has("waypoints") && o.get("waypoints").isJsonArray()) {
                int i = 0;
                // Numbering advances only for object entries. Coordinates are rounded, so x 10.6
                // shows as 11, and a line reads like 1. Home [W1] (11, 64, -3).
                for (JsonElement el : o.get("waypoints").getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    JsonObject wp = el.getAsJsonObject();
                    i++;
                    String name = wp.has("name") ? wp.get("name").getAsString() : ("Waypoint " + i);
                    int wid = wp.has("world_id") ? wp.get("world_id").getAsInt() : 1;
                    int wx = wp.has("x") ? (int) Math.round(wp.get("x").getAsDouble()) : 0;
                    int wy = wp.has("y") ? (int) Math.round(wp.get("y").getAsDouble()) : 0;
                    int wz = wp.has("z") ? (int) Math.round(wp.get("z").getAsDouble()) : 0;
                    lines.add(i + ". " + name + " [W" + wid + "] (" + wx + ", " + wy + ", " + wz + ")");
                }
            }
            tardisConsole.setWaypoints(lines);
            tardisConsole.status = lines.isEmpty() ? "No waypoints saved yet" : "";
        }));
    }

    private void saveTardisWaypoint(String name) {
        app.api.tardisWaypointSave(name).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            // A server message is preferred over the local fallback text. A successful save
            // reloads the list.
            tardisConsole.status = o.has("message") && !o.get("message").isJsonNull()
                    ? o.get("message").getAsString()
                    : (ok ? "Waypoint saved" : "Save failed");
            if (ok) refreshTardisWaypoints();
        }));
    }

    private void travelTardis(String selector) {
        app.api.tardisTravel(selector).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            if (o == null) return;
            boolean ok = o.has("success") && o.get("success").getAsBoolean();
            tardisConsole.status = o.has("message") && !o.get("message").isJsonNull()
                    ? o.get("message").getAsString()
                    : (ok ? "Traveled" : "Travel failed");
            // A successful trip announces the status and discards every chunk mesh so the new
            // location rebuilds.
            if (ok) {
                hud.notify(tardisConsole.status, Hud.NotifType.GOOD);
                world.discardAllChunkMeshes();
            }
        }));
    }

    // --- Doors: two-block state lives on the door metadata (bottom + top). ---
    private boolean isDoorOpen(int x, int y, int z) {
        // The bottom metadata decides when present. Otherwise the top's doorOpen is used.
        Block bottom = world.getMetaWorld(x, y, z);
        if (bottom != null) return bottom.doorOpen;
        Block top = world.getMetaWorld(x, y + 1, z);
        return top != null && top.doorOpen;
    }

    /**
     * Each half that is a door gets metadata created if needed, its type and open flag set, and
     * its chunk marked dirty. The chunk comes from floorDiv, so x=-1 is chunk -1.
     */
    private void setDoorState(int x, int y, int z, boolean open) {
        BlockType bottomType = world.getBlockWorld(x, y, z);
        BlockType topType = world.getBlockWorld(x, y + 1, z);
        if (bottomType.isDoor()) {
            Block bottom = world.getOrCreateMetaWorld(x, y, z);
            if (bottom != null) {
                bottom.type = bottomType;
                bottom.doorOpen = open;
            }
            world.markDirty(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
        if (topType.isDoor()) {
            Block top = world.getOrCreateMetaWorld(x, y + 1, z);
            if (top != null) {
                top.type = topType;
                top.doorOpen = open;
            }
            world.markDirty(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }
    }

    // --- Raycast ---

    private static final class Hit { int x, y, z, nx, ny, nz; }

    /**
     * Marches along the view ray in 0.05 steps and returns the first non-air cell. Its normal is
     * the previous cell minus the hit cell, so previous (3,65,7) and hit (3,64,7) give ny=1. A
     * step that crosses two boundaries can give more than one non-zero axis.
     */
    private Hit raycastBlocks(boolean wantHit) {
        Vector3 origin = camera.position;
        // cpy keeps camera.direction from being normalised in place.
        Vector3 dir = camera.direction.cpy().nor();
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;
        for (float dist = 0; dist < REACH; dist += 0.05f) {
            float wx = origin.x + dir.x * dist;
            float wy = origin.y + dir.y * dist;
            float wz = origin.z + dir.z * dist;
            int bx = (int) Math.floor(wx), by = (int) Math.floor(wy), bz = (int) Math.floor(wz);
            BlockType t = world.getBlockWorld(bx, by, bz);
            if (t != BlockType.AIR) {
                Hit h = new Hit();
                h.x = bx; h.y = by; h.z = bz;
                if (lastX != Integer.MIN_VALUE) {
                    h.nx = lastX - bx;
                    h.ny = lastY - by;
                    h.nz = lastZ - bz;
                } else {
                    // When the first sample is already solid, the normal defaults to straight up.
                    h.nx = 0; h.ny = 1; h.nz = 0;
                }
                return h;
            }
            lastX = bx; lastY = by; lastZ = bz;
        }
        return null;
    }
}
