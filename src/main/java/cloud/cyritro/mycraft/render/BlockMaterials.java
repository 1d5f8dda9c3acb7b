/*
 * Builds one libGDX material for every block type except AIR and files each under the opaque or
 * transparent render pass according to its visual kind. Renderers use this to get a block's
 * material and to learn which pass draws it. build sets the diffuse texture, picks the blending
 * mode from the visual kind, adds an emissive colour for glowing blocks and culls back faces.
 * refresh reloads a custom texture and rebuilds only that one entry.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.world.BlockType;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;

/**
 * Reusable materials for block rendering. Picks transparent blending for
 * glass/foliage-like blocks, and emissive materials for lights.
 */
public final class BlockMaterials implements com.badlogic.gdx.utils.Disposable {
    private final BlockTextures textures;
    private final EnumMap<BlockType, Material> opaque = new EnumMap<>(BlockType.class);
    private final EnumMap<BlockType, Material> transparent = new EnumMap<>(BlockType.class);

    public BlockMaterials(BlockTextures textures) {
        this.textures = textures;
        for (BlockType t : BlockType.VALUES) {
            if (t == BlockType.AIR) continue;
            put(t);
        }
    }

    /** Build the block's material and file it under the matching render pass. */
    private void put(BlockType t) {
        Material m = build(t);
        // Both maps are cleared first so a type is never filed under both passes after a rebuild;
        // material() would otherwise always return the opaque copy.
        opaque.remove(t);
        transparent.remove(t);
        switch (t.visual) {
            // Cutout and additive blocks are also drawn in the transparent pass, not only truly
            // translucent ones.
            case TRANSPARENT, CUTOUT, ADDITIVE -> transparent.put(t, m);
            default -> opaque.put(t, m);
        }
    }

    /** Rebuild the material after a block's texture change (custom upload). */
    public void refresh(BlockType t) {
        textures.refreshCustom(t);
        put(t);
    }

    private Material build(BlockType t) {
        Material m = new Material("mat-" + t.id);
        m.set(TextureAttribute.createDiffuse(textures.get(t)));
        if (t.visual == BlockType.Visual.TRANSPARENT) {
            BlendingAttribute b = new BlendingAttribute(
                    GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                    t == BlockType.WATER ? 0.7f : t.isCustom() ? 0.65f : 0.85f);
            m.set(b);
        } else if (t.visual == BlockType.Visual.CUTOUT) {
            BlendingAttribute b = new BlendingAttribute(
                    GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, 1f);
            m.set(b);
            // Pixels with alpha below 0.4 are discarded, giving hard-edged holes while the rest of
            // the block stays fully opaque.
            m.set(FloatAttribute.createAlphaTest(0.4f));
        } else if (t.visual == BlockType.Visual.ADDITIVE) {
            BlendingAttribute b = new BlendingAttribute(
                    GL20.GL_SRC_ALPHA, GL20.GL_ONE, 0.9f);
            m.set(b);
        }
        // Custom emissive blocks get a flat gray glow; built-in lights glow in their tint.
        if (t.emissive && t.isCustom()) {
            m.set(ColorAttribute.createEmissive(0.45f, 0.45f, 0.45f, 1f));
        } else if (t.emissive) {
            Color tint = BlockTextures.tint(t);
            // The intensity scales the tint and can push a channel above 1; a tint red of 0.9 on a
            // torch gives an emissive red of 1.8.
            float intensity = switch (t) {
                case BRIGHT_LIGHT -> 2.0f;
                case TORCH -> 2.0f;
                case LAMP -> 1.8f;
                case GLOWROCK -> 1.5f;
                case TORCH_BLOCK -> 0.55f;
                case REDSTONE_TORCH -> 1.4f;
                default -> 1.65f;
            };
            m.set(ColorAttribute.createEmissive(
                    tint.r * intensity, tint.g * intensity, tint.b * intensity, 1f));
        }
        m.set(IntAttribute.createCullFace(GL20.GL_BACK));
        return m;
    }

    /**
     * Returns null for AIR and for any type that has no built entry.
     */
    public Material material(BlockType t) {
        Material m = opaque.get(t);
        if (m != null) return m;
        return transparent.get(t);
    }

    public boolean isTransparentPass(BlockType t) {
        return transparent.containsKey(t);
    }

    /**
     * Only empties the maps; the textures come from BlockTextures and are left for it to free.
     */
    @Override public void dispose() { opaque.clear(); transparent.clear(); }
}
