/*
 * Turns a marketplace item's JSON into a thumbnail texture and caches it by item id. Block items
 * decode their side and top images from data URLs and draw them as a 64-pixel isometric block.
 * Skin items are cut down to a front view of the character. Unknown kinds and failures are cached
 * as null, so they are not retried, and every cached texture is freed in dispose.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.net.MarketTextures;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders marketplace item previews: block textures become isometric blocks,
 * skins become the front view of the player skin.
 */
public final class ItemThumbs implements Disposable {
    private final Map<Integer, Texture> cache = new HashMap<>();

    public Texture get(JsonObject item) {
        if (item == null || !item.has("id")) return null;
        int id = item.get("id").getAsInt();
        // containsKey is used instead of a null check on get so that cached null results also
        // return at once.
        if (cache.containsKey(id)) return cache.get(id);
        Texture t = null;
        try {
            JsonObject data = item.has("data") && item.get("data").isJsonObject()
                    ? item.getAsJsonObject("data") : null;
            String kind = MarketTextures.str(item, "kind");
            if (data != null && "block".equals(kind)) {
                Pixmap side = BlockTextures.decode(MarketTextures.decodeDataUrl(MarketTextures.str(data, "side")));
                Pixmap top = BlockTextures.decode(MarketTextures.decodeDataUrl(MarketTextures.str(data, "top")));
                if (side != null) {
                    // A missing top image falls back to the side image, so the block looks the
                    // same on every face.
                    Pixmap out = BlockTextures.iso(side, top != null ? top : side, 64);
                    t = tex(out);
                    side.dispose();
                    if (top != null) top.dispose();
                }
            } else if (data != null && "skin".equals(kind)) {
                byte[] png = MarketTextures.decodeDataUrl(MarketTextures.str(data, "skin"));
                if (png != null) {
                    // This Pixmap constructor decodes the encoded image bytes, such as a PNG, into
                    // pixels.
                    Pixmap skin = new Pixmap(png, 0, png.length);
                    t = tex(skinFront(skin));
                    skin.dispose();
                }
            }
        } catch (Exception ignored) { }
        cache.put(id, t);
        return t;
    }

    /** Compose the front view: head, body, arms, legs from Steve/Alex skin UVs. */
    public static Pixmap skinFront(Pixmap skin) {
        // A skin only 32 pixels high has no separate left limbs, so the right arm and leg regions
        // are drawn again on the left side.
        boolean legacy = skin.getHeight() == 32;
        // Output layout: an 8x8 head at x 4-11, 4-pixel arms at x 0 and 12, a body from row 8 and
        // legs at x 4 and 8 from row 20.
        Pixmap out = new Pixmap(16, 32, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.SourceOver);
        // The arguments are source x, y, width and height, followed by destination x, y, width and
        // height.
        out.drawPixmap(skin, 8, 8, 8, 8, 4, 0, 8, 8);      // head front
        out.drawPixmap(skin, 20, 20, 8, 12, 4, 8, 8, 12);   // body
        out.drawPixmap(skin, 44, 20, 4, 12, 0, 8, 4, 12);   // right arm front
        if (legacy) out.drawPixmap(skin, 44, 20, 4, 12, 12, 8, 4, 12);
        else out.drawPixmap(skin, 36, 52, 4, 12, 12, 8, 4, 12); // left arm
        out.drawPixmap(skin, 4, 20, 4, 12, 4, 20, 4, 12);   // right leg
        if (legacy) out.drawPixmap(skin, 4, 20, 4, 12, 8, 20, 4, 12);
        else out.drawPixmap(skin, 20, 52, 4, 12, 8, 20, 4, 12); // left leg
        // The hat overlay is drawn last so that SourceOver blending lays its opaque pixels over
        // the face.
        if (!legacy) out.drawPixmap(skin, 40, 8, 8, 8, 4, 0, 8, 8); // hat layer
        return out;
    }

    private static Texture tex(Pixmap p) {
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Disposes the pixmap it is given, so callers must not use that pixmap afterwards.
        p.dispose();
        return t;
    }

    @Override public void dispose() {
        for (Texture t : cache.values()) if (t != null) t.dispose();
        cache.clear();
    }
}
