package cloud.cyritro.mycraft.world;

import cloud.cyritro.mycraft.net.MarketTextures;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * User-contributed marketplace textures registered as custom cube block types.
 * Each item id gets its own {@link BlockType} slot from {@link BlockType#FIRST_CUSTOM} on.
 */
public final class CustomBlocks {
    /** Metadata for a registered custom block; filled in once its texture and props load. */
    public static final class Info {
        public final int itemId;
        public volatile String name = "Custom block";
        public volatile boolean glow, transparent, loaded;
        public volatile byte[] side, top, bottom;
        Info(int itemId) { this.itemId = itemId; }
    }

    private static final Map<Integer, BlockType> byItem = new ConcurrentHashMap<>();
    private static final Map<BlockType, Info> infos = new ConcurrentHashMap<>();
    /**
     * Read and advanced only inside the synchronized block.
     */
    private static int next = BlockType.FIRST_CUSTOM;

    /** Called once a custom block's textures and flags are ready. */
    public static volatile Consumer<BlockType> onLoaded = t -> {};

    private CustomBlocks() {}

    /**
     * Ensure {@code itemId} has a reserved {@link BlockType} slot; textures load async.
     * Returns AIR for non-positive ids or when no slots are left.
     */
    public static BlockType typeFor(int itemId) {
        if (itemId <= 0) return BlockType.AIR;
        // The lock-free fast path covers known items. The check is repeated under the lock so two
        // threads cannot claim two slots for one item.
        BlockType t = byItem.get(itemId);
        if (t != null) return t;
        synchronized (CustomBlocks.class) {
            t = byItem.get(itemId);
            if (t != null) return t;
            // With all slots used, nothing is registered and AIR is returned. A later call tries
            // again.
            if (next >= BlockType.VALUES.length) return BlockType.AIR;
            t = BlockType.VALUES[next++];
            // Registration, Info and the byItem mapping are all in place before the fetch starts,
            // so apply always finds the Info.
            BlockType.register(t, "cb_" + itemId);
            Info info = new Info(itemId);
            infos.put(t, info);
            byItem.put(itemId, t);
        }
        final BlockType slot = t;
        // Only the call that claimed the slot starts a fetch. apply may run on whichever thread
        // completes the future.
        MarketTextures.get(itemId).thenAccept(tex -> apply(slot, tex));
        return t;
    }

    public static Info info(BlockType t) {
        return t == null ? null : infos.get(t);
    }

    public static String name(BlockType t) {
        Info i = infos.get(t);
        // Unlike info(), a null t here is not guarded.
        return i == null ? t.id : i.name;
    }

    /** Registers the item's texture data and returns its slot (or AIR). */
    public static BlockType learn(JsonObject item) {
        if (item == null || !item.has("id")) return BlockType.AIR;
        // Texture data is stored before typeFor starts the fetch for this id.
        MarketTextures.put(item);
        return typeFor(item.get("id").getAsInt());
    }

    private static void apply(BlockType t, JsonObject tex) {
        Info i = infos.get(t);
        // A null texture leaves the Info with loaded false, and onLoaded is not called.
        if (i == null || tex == null) return;
        String n = MarketTextures.str(tex, "name");
        if (n != null && !n.isEmpty()) i.name = n;
        JsonObject props = tex.has("props") && tex.get("props").isJsonObject()
            ? tex.getAsJsonObject("props") : null;
        i.glow = MarketTextures.flag(props, "glow");
        i.transparent = MarketTextures.flag(props, "transparent");
        JsonObject data = tex.has("data") && tex.get("data").isJsonObject()
            ? tex.getAsJsonObject("data") : null;
        i.side = MarketTextures.decodeDataUrl(MarketTextures.str(data, "side"));
        byte[] top = MarketTextures.decodeDataUrl(MarketTextures.str(data, "top"));
        byte[] bottom = MarketTextures.decodeDataUrl(MarketTextures.str(data, "bottom"));
        // A missing top or bottom image falls back to the side image.
        i.top = top != null ? top : i.side;
        i.bottom = bottom != null ? bottom : i.side;
        // Shared BlockType flags are written before loaded and onLoaded, so listeners see the
        // final values.
        t.visual = i.transparent ? BlockType.Visual.TRANSPARENT : BlockType.Visual.OPAQUE;
        t.emissive = i.glow;
        i.loaded = true;
        onLoaded.accept(t);
    }
}
