/*
 * Streams terrain chunks around the player and keeps them meshed and lit. streamAround is called
 * with the player position and view direction. It unloads distant chunks, requests missing in-view
 * chunks nearest first, sends dirty chunks to the worker pool for lighting and mesh snapshots, and
 * then uploads finished meshes on the calling thread. Chunk payloads come from the server or from
 * chunkCache, or are built as empty defaults. They are decoded on workers into a ChunkApplyResult
 * and applied through Gdx.app.postRunnable, and a per-chunk epoch drops results that a newer
 * request has superseded. Block edits made through setBlockWorld are recorded in mutationCache and
 * remeshed at once, and restorePreservedBlocks reapplies them over any later server response.
 */
package cloud.cyritro.mycraft.world;

import cloud.cyritro.mycraft.net.ApiClient;
import cloud.cyritro.mycraft.net.ChunkSync;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the set of loaded chunks and handles streaming new chunks around the player,
 * asking the server for terrain data.
 */
public final class World implements Disposable {

	/**
	 * requestChunk and streamAround skip a chunk while its entry is LOADING, and LOADED is written
	 * once a current result has been applied.
	 */
	public enum RegistryState { ABSENT, LOADING, LOADED }

	/**
	 * A concurrent map, because worker threads read it through getChunk and neighboursOf while the
	 * render thread adds and removes chunks.
	 */
	public final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
	/**
	 * A plain set, changed only by requestChunk, the schedule helpers and the runnables posted
	 * through Gdx.app.postRunnable.
	 */
	public final Set<Long> pendingChunks = new HashSet<>();
	/**
	 * Keyed by the ChunkDataCache.key string, not by the packed long used for chunks.
	 */
	public final ConcurrentHashMap<String, RegistryState> chunkRegistry = new ConcurrentHashMap<>();
	public final ChunkDataCache chunkCache = new ChunkDataCache();
	public final VoxelMutationCache mutationCache = new VoxelMutationCache();
	private final Map<String, Long> chunkFetchStartedAt = new HashMap<>();
	/** Incremented per chunk when a fresh fetch/apply begins — stale workers drop their result. */
	private final ConcurrentHashMap<String, Long> chunkApplyEpoch = new ConcurrentHashMap<>();

	/** Skylight cap (0..15). */
	public volatile int maxSkylightLevel = 15;
	/**
	 * Starts at -1 so that the first setMaxSkylightLevel call with any value in 0..15 passes the
	 * equality check.
	 */
	private int appliedSkylightCap = -1;
	/**
	 * The streaming pass runs at least this often, even while the player stays inside one chunk.
	 */
	private static final long CHUNK_UPDATE_INTERVAL_MS = 500;
	private static final int MAX_LOADS_PER_UPDATE = 3;
	/**
	 * Only this many out-of-range chunks are dropped per pass, so a large jump unloads old chunks
	 * over several passes.
	 */
	private static final int MAX_UNLOADS_PER_UPDATE = 2;

	/**
	 * Does nothing in unlit mode. The level is clamped first (20 becomes 15, -3 becomes 0), and a
	 * repeat of the current cap returns before every chunk is flagged for relight.
	 */
	public void setMaxSkylightLevel(int level) {
		if (MobilePerformanceProfile.useUnlitTerrain(settings)) return;
		int capped = Math.max(0, Math.min(15, level));
		if (capped == appliedSkylightCap) return;
		appliedSkylightCap = capped;
		maxSkylightLevel = capped;
		markAllLightDirty();
	}

	/**
	 * Flags every loaded chunk for relighting and remeshing; streamAround picks them up on its
	 * next pass.
	 */
	public void markAllLightDirty() {
		for (Chunk c : chunks.values()) {
			c.lightDirty = true;
			c.dirty = true;
		}
	}

	/**
	 * A chunk that is mid-build becomes DIRTY_DURING_BUILD, so its pending upload sets dirty again
	 * and it is rebuilt. Any other chunk goes to IDLE with its models disposed.
	 */
	public void discardAllChunkMeshes() {
		for (Chunk c : chunks.values()) {
			c.lightDirty = true;
			c.dirty = true;
			if (c.meshState == Chunk.MeshState.BUILDING) {
				c.meshState = Chunk.MeshState.DIRTY_DURING_BUILD;
			} else {
				c.meshState = Chunk.MeshState.IDLE;
			}
			if (c.opaqueInstance != null) {
				if (c.opaqueInstance.model != null) c.opaqueInstance.model.dispose();
				c.opaqueInstance = null;
			}
			if (c.transparentInstance != null) {
				if (c.transparentInstance.model != null) c.transparentInstance.model.dispose();
				c.transparentInstance = null;
			}
		}
	}

	private long lastChunkUpdateTime = 0;
	/**
	 * MIN_VALUE makes the first streamAround call see a chunk change and run the streaming pass at
	 * once.
	 */
	private int lastChunkX = Integer.MIN_VALUE, lastChunkZ = Integer.MIN_VALUE;
	private final ApiClient api;
	private final GameSettings settings;
	private final ChunkMesher mesher;
	/**
	 * Optional; every use checks for null.
	 */
	private ChunkSync chunkSync;
	public volatile int worldId = 1;

	/**
	 * Daemon threads, so pending chunk or mesh work does not keep the JVM running.
	 */
	public final ExecutorService workers = Executors.newFixedThreadPool(
			MobilePerformanceProfile.workerThreadCount(),
			r -> {
				Thread t = new Thread(r, "cloudlife-world");
				t.setDaemon(true);
				return t;
			});

	/**
	 * At most four server chunk requests are in flight. Further requests are dropped rather than
	 * queued, and a later streaming pass retries them.
	 */
	private final Semaphore chunkRequestPermits = new Semaphore(4);

	/**
	 * buildId is captured when a build is dispatched. The upload is skipped if the chunk's
	 * meshBuildId has moved on since then.
	 */
	public static final class PendingMesh {
		public final Chunk chunk;
		public final MeshData data;
		public final int buildId;
		public PendingMesh(Chunk c, MeshData d, int buildId) {
			chunk = c; data = d; this.buildId = buildId;
		}
	}
	public final ConcurrentLinkedQueue<PendingMesh> meshUploads = new ConcurrentLinkedQueue<>();
	/**
	 * Counts mesh jobs that are running on workers; the job's finally block always decrements it.
	 */
	private final AtomicInteger meshBuilds = new AtomicInteger();
	private static final int MAX_INFLIGHT_MESH_BUILDS = 8;
	private static final int MAX_UPLOADS_PER_FRAME = 4;

	/** Fired when the set of emissive blocks may have changed. */
	public Runnable emissivesChangedHook;

	public World(ApiClient api, GameSettings settings, ChunkMesher mesher) {
		this.api = api;
		this.settings = settings;
		this.mesher = mesher;
	}

	public void attachChunkSync(ChunkSync sync) { this.chunkSync = sync; }

	/**
	 * cx fills the high 32 bits and cz the low 32 bits, masked so a negative cz does not
	 * sign-extend. For example, key(1, -1) is 0x00000001FFFFFFFF, which decodes back with >> 32
	 * and an int cast.
	 */
	public static long key(int cx, int cz) { return (((long) cx) << 32) | (cz & 0xffffffffL); }

	public Chunk getChunk(int cx, int cz) { return chunks.get(key(cx, cz)); }
	public boolean hasChunk(int cx, int cz) { return chunks.containsKey(key(cx, cz)); }

	// ---------- World-coordinate block access ----------

	public BlockType getBlockWorld(int wx, int wy, int wz) {
		// Heights outside 0..255 and unloaded chunks read as AIR. Floor division maps wx = -1 to
		// cx = -1, lx = 15 rather than to chunk 0.
		if (wy < 0 || wy >= 256) return BlockType.AIR;
		int cx = Math.floorDiv(wx, 16);
		int cz = Math.floorDiv(wz, 16);
		Chunk c = getChunk(cx, cz);
		if (c == null) return BlockType.AIR;
		int lx = Math.floorMod(wx, 16);
		int lz = Math.floorMod(wz, 16);
		return c.getType(lx, wy, lz);
	}

	public void setBlockWorld(int wx, int wy, int wz, BlockType type) {
		// Places a block without copying any metadata.
		setBlockWorld(wx, wy, wz, type, null);
	}

	public void setBlockWorld(int wx, int wy, int wz, BlockType type, Block metaTemplate) {
		int cx = Math.floorDiv(wx, 16);
		int cz = Math.floorDiv(wz, 16);
		// Editing an unloaded position creates an empty chunk so the edit has somewhere to live.
		Chunk c = getChunk(cx, cz);
		if (c == null) {
			c = new Chunk(cx, cz);
			chunks.put(key(cx, cz), c);
		}
		int lx = Math.floorMod(wx, 16);
		int lz = Math.floorMod(wz, 16);
		c.setType(lx, wy, lz, type);
		// Metadata is copied only onto non-air blocks. Clearing a block to AIR leaves whatever
		// meta the chunk already holds.
		if (type != BlockType.AIR && metaTemplate != null) {
			Block m = c.getOrCreateMeta(lx, wy, lz);
			m.type = type;
			m.copyFrom(metaTemplate);
		}
		// Records the edit so that restorePreservedBlocks keeps it when a slower server response
		// for this chunk lands.
		if (type == BlockType.AIR) {
			mutationCache.markCleared(wx, wy, wz);
		} else {
			mutationCache.markMutated(wx, wy, wz);
		}
		// Makes remeshChunkSync relight this chunk before rebuilding it.
		c.lightDirty = true;
		// rebuild immediately on the calling thread
		remeshChunkSync(cx, cz);

		// neighbours sharing the edited border are rebuilt synchronously too
		if (lx == 0) { markDirty(cx - 1, cz); remeshChunkSync(cx - 1, cz); }
		// An edit on a border column changes the faces of the adjacent chunk, for example lx = 15
		// in chunk 3 touches chunk 4. markDirty also sets lightDirty so that chunk is relit as
		// well.
		if (lx == 15) { markDirty(cx + 1, cz); remeshChunkSync(cx + 1, cz); }
		if (lz == 0) { markDirty(cx, cz - 1); remeshChunkSync(cx, cz - 1); }
		if (lz == 15) { markDirty(cx, cz + 1); remeshChunkSync(cx, cz + 1); }

		// Edits may add or remove light-emitting blocks.
		if (emissivesChangedHook != null) emissivesChangedHook.run();
	}

	/**
	 * Rebuilds on the calling thread. Incrementing meshBuildId makes any worker upload already in
	 * flight stale. Setting IDLE with dirty false stops streamAround from dispatching the chunk
	 * again. Unloaded chunks are ignored.
	 */
	private void remeshChunkSync(int cx, int cz) {
		Chunk c = getChunk(cx, cz);
		if (c == null) return;
		c.meshBuildId++;
		c.meshState = Chunk.MeshState.IDLE;
		c.dirty = false;
		if (c.opaqueInstance != null && c.opaqueInstance.model != null) {
			c.opaqueInstance.model.dispose();
			c.opaqueInstance = null;
		}
		if (c.transparentInstance != null && c.transparentInstance.model != null) {
			c.transparentInstance.model.dispose();
			c.transparentInstance = null;
		}
		if (!MobilePerformanceProfile.useUnlitTerrain(settings) && c.lightDirty) {
			// Locks the chunk, as the worker lighting in streamAround does, so two light
			// recomputes never run on the same chunk at once.
			synchronized (c) {
				LightEngine.recompute(c, neighboursOf(cx, cz), maxSkylightLevel);
			}
			c.lightDirty = false;
		}
		mesher.rebuild(c, neighboursOf(cx, cz));
	}

	public Block getMetaWorld(int wx, int wy, int wz) {
		int cx = Math.floorDiv(wx, 16);
		int cz = Math.floorDiv(wz, 16);
		Chunk c = getChunk(cx, cz);
		if (c == null) return null;
		int lx = Math.floorMod(wx, 16);
		int lz = Math.floorMod(wz, 16);
		return c.getMeta(lx, wy, lz);
	}

	/**
	 * Returns null for an unloaded chunk instead of creating one, unlike setBlockWorld.
	 */
	public Block getOrCreateMetaWorld(int wx, int wy, int wz) {
		int cx = Math.floorDiv(wx, 16);
		int cz = Math.floorDiv(wz, 16);
		Chunk c = getChunk(cx, cz);
		if (c == null) return null;
		int lx = Math.floorMod(wx, 16);
		int lz = Math.floorMod(wz, 16);
		return c.getOrCreateMeta(lx, wy, lz);
	}

	/**
	 * Has no effect on unloaded chunks.
	 */
	public void markDirty(int cx, int cz) {
		Chunk c = getChunk(cx, cz);
		if (c != null) { c.dirty = true; c.lightDirty = true; }
	}

	// ---------- Streaming ----------

	/**
	 * Request a chunk from the server. Keeps a fully-loaded chunk untouched unless
	 * {@code force} is true.
	 */
	public void requestChunk(int cx, int cz, boolean force) {
		long k = key(cx, cz);
		String rk = ChunkDataCache.key(cx, cz);
		// Without force, a loaded chunk is left alone. A LOADING entry blocks a second request
		// even with force.
		if (!force && chunks.containsKey(k)) return;
		if (chunkRegistry.get(rk) == RegistryState.LOADING) return;
		// Never wipe a locally-edited chunk with server data.
		if (force && chunks.containsKey(k) && mutationCache.hasMutationsInChunk(cx, cz)) {
			return;
		}
		// The start time travels with the request into TerrainGen.applyServer and
		// mutationCache.shouldPreserveFromServer.
		final long fetchStartedAt = System.currentTimeMillis();
		chunkFetchStartedAt.put(rk, fetchStartedAt);
		// Each request advances the chunk's epoch, starting at 1. If requests 1 and 2 overlap, the
		// result tagged 1 is dropped.
		final long applyEpoch = chunkApplyEpoch.compute(rk, (key, v) -> v == null ? 1L : v + 1L);

		// Offline, a non-forced request uses cached data if there is any. Otherwise an empty
		// default chunk is built only when nothing is cached or loaded, and any other case just
		// returns.
		if (api.session().gameToken == null || !api.session().connected) {
			if (!force && chunkCache.has(cx, cz)) {
				scheduleChunkApply(cx, cz, k, rk, chunkCache.get(cx, cz).data, fetchStartedAt, applyEpoch);
			} else if (!chunkCache.has(cx, cz) && !chunks.containsKey(k)) {
				scheduleDefaultChunkApply(cx, cz, k, rk, applyEpoch);
			}
			return;
		}

		// A non-forced request that hits the cache is applied without contacting the server.
		if (!force) {
			ChunkDataCache.Entry cached = chunkCache.get(cx, cz);
			if (cached != null) {
				scheduleChunkApply(cx, cz, k, rk, cached.data, fetchStartedAt, applyEpoch);
				return;
			}
		}
		// Returns before marking LOADING, so the chunk still counts as missing and a later pass
		// requests it again.
		if (!chunkRequestPermits.tryAcquire()) return;
		chunkRegistry.put(rk, RegistryState.LOADING);
		pendingChunks.add(k);
		api.getChunk(cx, cz).whenComplete((o2, t) -> {
			// The permit is released first, so every completion frees its slot, whether it
			// succeeded or failed.
			chunkRequestPermits.release();
			if (t != null || o2 == null) {
				Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
				return;
			}
			if (!o2.has("success") || !o2.get("success").getAsBoolean()) {
				Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
				return;
			}
			// A result from an older request for this chunk is neither cached nor applied.
			if (!Long.valueOf(applyEpoch).equals(chunkApplyEpoch.get(rk))) return;
			// A checksum that is absent or JSON null is stored as null.
			String checksum = o2.has("checksum") && !o2.get("checksum").isJsonNull()
					? o2.get("checksum").getAsString() : null;
			// The response is cached before it is decoded, so later non-forced requests reuse it.
			chunkCache.put(cx, cz, o2, checksum);
			// Decoding happens on a worker. Both the result and any failure are handed back
			// through Gdx.app.postRunnable.
			workers.submit(() -> {
				try {
					ChunkApplyResult result = applyChunkResponseAsync(cx, cz, o2, fetchStartedAt, applyEpoch);
					Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, fetchStartedAt));
				} catch (Throwable t2) {
					Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
				}
			});
		});
	}

	/**
	 * Marks LOADING and pending before submitting, so streaming passes skip the chunk until the
	 * worker's result is posted back.
	 */
	private void scheduleChunkApply(int cx, int cz, long k, String rk, JsonObject data, long fetchStartedAt, long applyEpoch) {
		chunkRegistry.put(rk, RegistryState.LOADING);
		pendingChunks.add(k);
		workers.submit(() -> {
			try {
				ChunkApplyResult result = applyChunkResponseAsync(cx, cz, data, fetchStartedAt, applyEpoch);
				Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, fetchStartedAt));
			} catch (Throwable t) {
				Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
			}
		});
	}

	/**
	 * Builds a cleared chunk with no checksum. The fetch time used for preservation is the moment
	 * the result is posted back.
	 */
	private void scheduleDefaultChunkApply(int cx, int cz, long k, String rk, long applyEpoch) {
		chunkRegistry.put(rk, RegistryState.LOADING);
		pendingChunks.add(k);
		workers.submit(() -> {
			try {
				ChunkApplyResult result = buildDefaultChunkResult(cx, cz, applyEpoch);
				Gdx.app.postRunnable(() -> finishChunkApply(k, rk, result, System.currentTimeMillis()));
			} catch (Throwable t) {
				Gdx.app.postRunnable(() -> abandonChunkLoad(k, rk));
			}
		});
	}

	/**
	 * Dropping the registry entry makes the chunk count as missing again, so the next streaming
	 * pass retries it.
	 */
	private void abandonChunkLoad(long k, String rk) {
		pendingChunks.remove(k);
		chunkRegistry.remove(rk);
		chunkFetchStartedAt.remove(rk);
	}

	/**
	 * A null result comes from a payload whose success flag was false and is treated as a failed
	 * load.
	 */
	private void finishChunkApply(long k, String rk, ChunkApplyResult result, long fetchStartedAt) {
		if (result == null) {
			abandonChunkLoad(k, rk);
			return;
		}
		applyChunkResponseOnGL(result, fetchStartedAt);
	}

	/**
	 * Removes the registry entry of the edited chunk and lets chunkSync forget it. A border column
	 * also forgets the neighbour, so wx = 16 (cx = 1, lx = 0) forgets chunk 0 as well.
	 */
	public void invalidateChunkCache(int wx, int wy, int wz) {
		int cs = 16;
		int cx = Math.floorDiv(wx, cs);
		int cz = Math.floorDiv(wz, cs);
		chunkCache.invalidateAdjacent(wx, wy, wz);
		chunkRegistry.remove(ChunkDataCache.key(cx, cz));
		if (chunkSync != null) {
			chunkSync.forgetChunk(cx, cz);
			int lx = Math.floorMod(wx, cs), lz = Math.floorMod(wz, cs);
			if (lx == 0) chunkSync.forgetChunk(cx - 1, cz);
			if (lx == cs - 1) chunkSync.forgetChunk(cx + 1, cz);
			if (lz == 0) chunkSync.forgetChunk(cx, cz - 1);
			if (lz == cs - 1) chunkSync.forgetChunk(cx, cz + 1);
		}
	}

	/**
	 * A chunk counts as known if it is loaded, cached, or has any registry entry.
	 */
	public boolean isChunkKnown(int cx, int cz) {
		return chunks.containsKey(key(cx, cz)) || chunkCache.has(cx, cz)
				|| chunkRegistry.containsKey(ChunkDataCache.key(cx, cz));
	}

	/**
	 * Runs on a worker. It decodes into a throwaway Chunk so that the live chunk is never written
	 * off the render thread. Meta and emissives are copied into new collections for the hand-off.
	 */
	private ChunkApplyResult applyChunkResponseAsync(int cx, int cz,
			JsonObject o, long fetchStartedAt, long applyEpoch) {
		if (o == null || !o.has("success") || !o.get("success").getAsBoolean()) return null;

		Chunk temp = new Chunk(cx, cz);
		Chunk existing = getChunk(cx, cz);

		JsonArray terrain = o.has("terrain") && o.get("terrain").isJsonArray()
				? o.get("terrain").getAsJsonArray() : null;
		JsonArray trees = o.has("trees") && o.get("trees").isJsonArray()
				? o.get("trees").getAsJsonArray() : null;
		JsonArray pillars = o.has("pillars") && o.get("pillars").isJsonArray()
				? o.get("pillars").getAsJsonArray() : null;
		JsonArray wells = o.has("wells") && o.get("wells").isJsonArray()
				? o.get("wells").getAsJsonArray() : null;
		JsonArray blocks = o.has("blocks") && o.get("blocks").isJsonArray()
				? o.get("blocks").getAsJsonArray() : null;

		TerrainGen.applyServer(temp, terrain, trees, pillars, wells, blocks,
				mutationCache, fetchStartedAt, existing);

		String checksum = null;
		if (o.has("checksum") && !o.get("checksum").isJsonNull()) {
			checksum = o.get("checksum").getAsString();
		}

		return new ChunkApplyResult(cx, cz, temp.blocks,
				new HashMap<>(temp.meta), new ArrayList<>(temp.emissives), checksum, applyEpoch);
	}

	/**
	 * Produces an empty cleared chunk with recomputed emissives. The live chunk is only touched
	 * later, in applyChunkResponseOnGL.
	 */
	private ChunkApplyResult buildDefaultChunkResult(int cx, int cz, long applyEpoch) {
		Chunk temp = new Chunk(cx, cz);
		temp.clearAll();
		temp.dirty = true;
		temp.lightDirty = true;
		temp.recomputeEmissives();
		return new ChunkApplyResult(cx, cz, temp.blocks,
				new HashMap<>(temp.meta), new ArrayList<>(temp.emissives), null, applyEpoch);
	}

	/**
	 * Runs on the render thread. The live chunk keeps its block array identity, and the new data
	 * is copied into it.
	 */
	private void applyChunkResponseOnGL(ChunkApplyResult r, long fetchStartedAt) {
		long k = key(r.cx, r.cz);
		String rk = ChunkDataCache.key(r.cx, r.cz);
		Long latestEpoch = chunkApplyEpoch.get(rk);
		// A missing epoch or a different one (resetForWorldChange advances every epoch) means this
		// result is superseded. Only the pending mark is cleared here; the registry entry is left to the
		// newer request.
		if (latestEpoch == null || latestEpoch.longValue() != r.applyEpoch) {
			// Superseded by a newer fetch/apply — drop stale result quietly.
			pendingChunks.remove(k);
			return;
		}

		// The result is current, so the chunk stops being pending and is marked LOADED.
		pendingChunks.remove(k);
		chunkRegistry.put(rk, RegistryState.LOADED);
		chunkFetchStartedAt.remove(ChunkDataCache.key(r.cx, r.cz));

		Chunk c = getChunk(r.cx, r.cz);
		if (c == null) { c = new Chunk(r.cx, r.cz); chunks.put(k, c); }

		// Snapshots the current contents before they are overwritten, so restorePreservedBlocks
		// can put locally edited voxels back.
		byte[] preservedBlocks = c.blocks.clone();
		Map<Integer, Block> preservedMeta = new HashMap<>(c.meta);

		System.arraycopy(r.blocks, 0, c.blocks, 0, r.blocks.length);
		c.meta.clear();
		c.meta.putAll(r.meta);
		c.emissives.clear();
		c.emissives.addAll(r.emissives);

		restorePreservedBlocks(c, preservedBlocks, preservedMeta, fetchStartedAt);
		// Set after the restore, so lighting covers both server and preserved blocks.
		c.lightDirty = true;
		if (r.checksum != null) {
			c.checksum = r.checksum;
			if (chunkSync != null) chunkSync.rememberChecksum(r.cx, r.cz, c.checksum);
		}
		c.dirty = true;

		// Neighbours rebuild because their border faces and light depend on this chunk.
		markDirty(r.cx - 1, r.cz);
		markDirty(r.cx + 1, r.cz);
		markDirty(r.cx, r.cz - 1);
		markDirty(r.cx, r.cz + 1);

		if (emissivesChangedHook != null) emissivesChangedHook.run();
	}

	/**
	 * Force voxels with local mutations to win over a slower/stale server chunk response.
	 */
	private void restorePreservedBlocks(Chunk chunk, byte[] preservedBlocks,
			Map<Integer, Block> preservedMeta, long fetchStartedAt) {
		// Visits all 256 * 16 * 16 = 65536 voxels. Where mutationCache says to preserve, it
		// restores the saved byte and a fresh copy of the saved meta, or drops the server's meta
		// if none was saved.
		int baseWx = chunk.cx * 16;
		int baseWz = chunk.cz * 16;
		BlockType[] all = BlockType.VALUES;
		for (int y = 0; y < 256; y++) {
			for (int lz = 0; lz < 16; lz++) {
				for (int lx = 0; lx < 16; lx++) {
					int wx = baseWx + lx;
					int wz = baseWz + lz;
					if (!mutationCache.shouldPreserveFromServer(wx, y, wz, fetchStartedAt)) continue;
					int i = Chunk.idx(lx, y, lz);
					chunk.blocks[i] = preservedBlocks[i];
					int key = Chunk.packLocal(lx, y, lz);
					if (preservedMeta.containsKey(key)) {
						Block src = preservedMeta.get(key);
						// & 0xff reads the byte as unsigned, so a stored -1 indexes
						// BlockType.VALUES[255].
						Block copy = new Block(all[preservedBlocks[i] & 0xff]);
						copy.copyFrom(src);
						chunk.meta.put(key, copy);
					} else {
						chunk.meta.remove(key);
					}
				}
			}
		}
		// Restored blocks may add or remove light sources.
		chunk.recomputeEmissives();
	}

	/**
	 * Carries decoded chunk data from a worker to the render thread, together with the epoch it
	 * was requested under.
	 */
	private static final class ChunkApplyResult {
		final int cx, cz;
		final byte[] blocks;
		final Map<Integer, Block> meta;
		final List<int[]> emissives;
		final String checksum;
		final long applyEpoch;
		ChunkApplyResult(int cx, int cz, byte[] blocks, Map<Integer, Block> meta,
				List<int[]> emissives, String checksum, long applyEpoch) {
			this.cx = cx; this.cz = cz; this.blocks = blocks;
			this.meta = meta; this.emissives = emissives; this.checksum = checksum;
			this.applyEpoch = applyEpoch;
		}
	}

	/**
	 * -1 makes the first enforceRenderDistance call sweep.
	 */
	private int lastEnforcedRenderDistance = -1;

	/** Call after changing renderDistance in settings to force unload sweep. */
	public void resetRenderDistanceEnforcement() { lastEnforcedRenderDistance = -1; }

	/** Drop any loaded chunk whose Chebyshev distance exceeds the render budget. */
	public void enforceRenderDistance(int playerCx, int playerCz, int renderDistance) {
		// Sweeps only when the distance changes from the last enforced value. Unlike
		// streamAround's capped loop, it removes every chunk beyond the limit in one call. The 3x3
		// ring around the player is always kept.
		int rd = Math.max(1, renderDistance);
		if (rd == lastEnforcedRenderDistance) return;
		lastEnforcedRenderDistance = rd;
		Iterator<Map.Entry<Long, Chunk>> it = chunks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Chunk> e = it.next();
			int ccx = (int) (e.getKey() >> 32);
			// Casting the key to int keeps its low 32 bits, which recovers a negative cz. For
			// example, 0x00000001FFFFFFFF gives -1.
			int ccz = (int) (long) e.getKey();
			int dist = Math.max(Math.abs(ccx - playerCx), Math.abs(ccz - playerCz));
			if (dist <= 1) continue;
			if (dist <= rd) continue;
			e.getValue().dispose();
			it.remove();
			chunkRegistry.remove(ChunkDataCache.key(ccx, ccz));
		}
	}

	public void streamAround(double px, double py, double pz, Vector3 forward) {
		// Floors rather than truncates, so px = -0.5 falls in chunk -1.
		int cx = (int) Math.floor(px / 16.0);
		int cz = (int) Math.floor(pz / 16.0);
		int rd = Math.max(1, settings.renderDistance);

		enforceRenderDistance(cx, cz, rd);

		long now = System.currentTimeMillis();
		boolean chunkChanged = (lastChunkX != cx || lastChunkZ != cz);
		boolean intervalElapsed = (now - lastChunkUpdateTime) >= CHUNK_UPDATE_INTERVAL_MS;
		// Loading and unloading run only on a chunk change or once the interval has elapsed. Mesh
		// dispatch and uploads below run on every call.
		if (chunkChanged || intervalElapsed) {
			lastChunkX = cx;
			lastChunkZ = cz;
			lastChunkUpdateTime = now;

			Set<Long> needed = new HashSet<>();
			// The 3x3 near ring is always considered in view
			List<int[]> missing = new ArrayList<>();
			// Scans a (2rd+1)^2 square, which is 25 chunks for rd = 2, filtered by the view cone.
			for (int dx = -rd; dx <= rd; dx++) {
				for (int dz = -rd; dz <= rd; dz++) {
					int x = cx + dx, z = cz + dz;
					if (!isChunkInView(x, z, cx, cz, forward)) continue;
					long k = key(x, z);
					needed.add(k);
					// Load if not present and not currently loading
					if (!chunks.containsKey(k) && chunkRegistry.get(ChunkDataCache.key(x, z)) != RegistryState.LOADING) {
						// The third element is the Chebyshev ring distance, used to request the
						// nearest chunks first.
						missing.add(new int[] {x, z, Math.max(Math.abs(dx), Math.abs(dz))});
					}
				}
			}
			missing.sort((a, b) -> Integer.compare(a[2], b[2]));
			int loadLimit = Math.min(MobilePerformanceProfile.maxChunkLoadsPerUpdate(), missing.size());
			for (int i = 0; i < loadLimit; i++) {
				requestChunk(missing.get(i)[0], missing.get(i)[1], false);
			}

			// Unload a few chunks outside render distance per update (keep 3x3 near ring)
			int unloaded = 0;
			Iterator<Map.Entry<Long, Chunk>> it = chunks.entrySet().iterator();
			// Breaks off after MAX_UNLOADS_PER_UPDATE removals. Chunks within rd, and the 3x3
			// ring, are never dropped here.
			while (it.hasNext() && unloaded < MAX_UNLOADS_PER_UPDATE) {
				Map.Entry<Long, Chunk> e = it.next();
				int ccx = (int) (e.getKey() >> 32);
				int ccz = (int) (long) e.getKey();
				int dist = Math.max(Math.abs(ccx - cx), Math.abs(ccz - cz));
				if (dist <= 1) continue;
				if (dist <= rd) continue;
				e.getValue().dispose();
				it.remove();
				chunkRegistry.remove(ChunkDataCache.key(ccx, ccz));
				unloaded++;
			}
			chunkCache.evictStale(now);
		}

		int dispatched = 0;
		// A chunk that becomes dirty while building is switched to DIRTY_DURING_BUILD. It is
		// skipped until its upload resets it, which then sets dirty again.
		for (Chunk c : chunks.values()) {
			if (!c.dirty) continue;
			if (c.meshState == Chunk.MeshState.BUILDING) {
				c.meshState = Chunk.MeshState.DIRTY_DURING_BUILD;
				continue;
			}
			if (c.meshState == Chunk.MeshState.DIRTY_DURING_BUILD) continue;

			if (meshBuilds.get() >= MobilePerformanceProfile.maxInflightMeshBuilds()) break;

			final Chunk target = c;
			final Chunk[] nbrs = neighboursOf(c.cx, c.cz);
			// State, dirty flag and buildId are fixed before submitting, so the next frame does
			// not dispatch the same chunk twice.
			target.meshState = Chunk.MeshState.BUILDING;
			target.dirty = false;
			final int buildId = target.meshBuildId;
			meshBuilds.incrementAndGet();
			workers.submit(() -> {
				try {
					// Compute lighting BEFORE the snapshot using the current skylight cap.
					if (!MobilePerformanceProfile.useUnlitTerrain(settings)) {
						// Uses the same chunk lock as remeshChunkSync.
						synchronized (target) {
							if (target.lightDirty) LightEngine.recompute(target, nbrs, maxSkylightLevel);
						}
					}
					MeshData md = mesher.computeSnapshot(target, nbrs);
					meshUploads.add(new PendingMesh(target, md, buildId));
				} catch (Throwable ignored) {
					// On failure no upload is queued. The chunk returns to IDLE and dirty, so a
					// later call retries it.
					target.meshState = Chunk.MeshState.IDLE;
					target.dirty = true;
				} finally {
					meshBuilds.decrementAndGet();
				}
			});
			// Caps new dispatches per call as well as the total in flight.
			if (++dispatched >= MobilePerformanceProfile.maxInflightMeshBuilds()) break;
		}

		// GL uploads on render thread
		int uploads = 0;
		PendingMesh pm;
		// Uploads run on the calling thread, capped per call. Stale entries are discarded without
		// counting toward the cap.
		while (uploads < MobilePerformanceProfile.maxMeshUploadsPerFrame()
				&& (pm = meshUploads.poll()) != null) {
			Chunk c = pm.chunk;
			if (pm.buildId != c.meshBuildId) continue; // stale — superseded by a newer build
			if (c.opaqueInstance != null && c.opaqueInstance.model != null) {
				c.opaqueInstance.model.dispose();
				c.opaqueInstance = null;
			}
			if (c.transparentInstance != null && c.transparentInstance.model != null) {
				c.transparentInstance.model.dispose();
				c.transparentInstance = null;
			}
			ModelInstance[] insts = mesher.uploadSnapshot(pm.data);
			c.opaqueInstance = insts[0];
			c.transparentInstance = insts[1];
			// Edits that arrived during the build leave the chunk dirty, so it is rebuilt on a
			// later pass.
			if (c.meshState == Chunk.MeshState.DIRTY_DURING_BUILD) c.dirty = true;
			c.meshState = Chunk.MeshState.IDLE;
			uploads++;
		}
	}

	/** Clear all cached chunks and queues after leaving a world (chunk keys are reused across worlds). */
	public void resetForWorldChange() {
		// Disposes and clears all world state. Advancing every stored epoch means any fetch or
		// decode still in flight fails its epoch check and is dropped.
		for (Chunk c : chunks.values()) c.dispose();
		chunks.clear();
		pendingChunks.clear();
		meshUploads.clear();
		if (chunkCache != null) chunkCache.clear();
		chunkRegistry.clear();
		mutationCache.clear();
		chunkFetchStartedAt.clear();
		chunkApplyEpoch.replaceAll((key, v) -> v + 1L);
	}

	/**
	 * The order is -x, +x, -z, +z, with null for any chunk that is not loaded.
	 */
	public Chunk[] neighboursOf(int cx, int cz) {
		return new Chunk[]{
			getChunk(cx - 1, cz), getChunk(cx + 1, cz),
			getChunk(cx, cz - 1), getChunk(cx, cz + 1)
		};
	}

	/**
	 * Compares the horizontal direction to the chunk with the horizontal forward vector. With
	 * forward (0, 0, 1), a chunk at dx = 2, dz = 0 gives dot 0 and is kept, while one at dx = 0,
	 * dz = -2 gives -1 and is skipped.
	 */
	private boolean isChunkInView(int x, int z, int cx, int cz, Vector3 forward) {
		if (x == cx && z == cz) return true; // always load current chunk
		int dx = x - cx;
		int dz = z - cz;
		if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) return true; // always load neighbors
		if (forward == null || forward.len2() == 0) return true; // fallback to all if no direction

		float vx = dx, vz = dz;
		float len = (float)Math.sqrt(vx*vx + vz*vz);
		if (len == 0) return true;
		vx /= len; vz /= len;

		float fwx = forward.x, fwz = forward.z;
		float fl = (float)Math.sqrt(fwx*fwx + fwz*fwz);
		// A forward vector pointing straight up or down has no horizontal part, so every chunk
		// counts as in view.
		if (fl == 0) return true;
		fwx /= fl; fwz /= fl;

		float dot = vx * fwx + vz * fwz;
		return dot > -0.2f; // keep chunks ahead and slightly behind to the sides
	}

	@Override
	public void dispose() {
		// Interrupts the workers before disposing the chunks they may still reference.
		workers.shutdownNow();
		for (Chunk c : chunks.values()) c.dispose();
		chunks.clear();
		pendingChunks.clear();
		meshUploads.clear();
	}
}
