/*
 * Paints a 64x64 texture for each non-custom block type with code, assembles a 48x16
 * side/top/bottom strip for each custom block from its decoded PNG faces, and renders 48x48 icons
 * from 16x16 tiles. The constructor paints every built-in type through build, uploads it and keeps
 * a shrunk 16x16 copy in small. Custom types are filled in lazily by refreshCustom, called from
 * get or icon. icon reads small or customFaces and caches its result in icons until refreshCustom
 * clears that entry. The textures, icons, tiles and faces all belong to this object and are freed
 * in dispose.
 */
package cloud.cyritro.mycraft.render;

import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.CustomBlocks;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;
import java.util.Random;

/**
 * Procedurally paints one 64x64 texture per built-in BlockType, builds custom block textures from
 * their PNG faces, and renders cached isometric icons from 16x16 source tiles.
 */
public final class BlockTextures implements Disposable {

    /**
     * Every painter below uses literal pixel coordinates such as 32 for the centre and 60 for the
     * far corner squares, so they match only a 64-pixel tile; changing SIZE means changing those
     * coordinates too.
     */
    public static final int SIZE = 64;

    /**
     * Holds the built-in textures made by the constructor and the custom strips added by
     * refreshCustom; every entry is owned here and freed either on replacement or in dispose.
     */
    private final EnumMap<BlockType, Texture> textures = new EnumMap<>(BlockType.class);

    public BlockTextures() {
        // small is already an empty map here although it is declared further down, because Java
        // runs all field initializers before the constructor body.
        for (BlockType t : BlockType.VALUES) {
            if (t == BlockType.AIR) continue;
            if (t.isCustom()) continue;   // custom blocks are built on demand (refreshCustom)
            Pixmap pm = build(t);
            // The 64x64 painting is reduced by nearest-neighbour sampling, so each 16x16 pixel
            // takes one pixel from its 4x4 block rather than an average.
            small.put(t, shrink(pm, 16));          // 16x16 source used for the iso icons
            Texture tex = new Texture(pm, true);   // mipmapped
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.MipMapLinearLinear);
            tex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            textures.put(t, tex);
            // The Texture keeps its own GPU copy, so the painted pixmap is no longer needed and is
            // freed here; the 16x16 copy in small stays alive for icon.
            pm.dispose();
        }
    }

    /**
     * Returns the cached texture; a custom type without one is built on first request, and any
     * other unknown type gets the stone texture.
     */
    public Texture get(BlockType type) {
        Texture t = textures.get(type);
        if (t != null) return t;
        // refreshCustom always stores a strip for the type (a placeholder if the faces cannot be
        // decoded), so this second lookup does not return null.
        if (type.isCustom()) { refreshCustom(type); return textures.get(type); }
        return textures.get(BlockType.STONE);
    }

    private static Pixmap build(BlockType type) {
        Pixmap pm = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        // With blending off, each write stores its colour and alpha exactly, so a transparent fill
        // really clears the tile and translucent glass colours are kept as is instead of being
        // mixed with what is underneath.
        pm.setBlending(Pixmap.Blending.None);
        // Each type gets its own generator seeded from its id's hash, so one type's random pattern
        // does not depend on how many types were painted before it.
        Random rng = new Random(type.id.hashCode());
        switch (type) {
            case GRASS:        paintGrass(pm, rng); break;
            case DIRT:         paintDirt(pm, rng); break;
            case STONE:        paintStone(pm); break;
            case STONE_BRICKS: paintStoneBricks(pm); break;
            case STONE_SLAB:
            case STONE_HALF_SLAB: paintStoneSlab(pm); break;
            case WOOD:         paintWood(pm, rng); break;
            case SAND:         paintSand(pm, rng); break;
            case SAND_BRICKS:  paintSandBricks(pm); break;
            case BRICKS:       paintBricks(pm); break;
            case BRICK_SLAB:
            case BRICK_HALF_SLAB: paintBrickSlab(pm); break;
            case SNOW:         paintSnow(pm, rng); break;
            case LEAVES:       paintLeaves(pm, rng); break;
            case HEDGE:        paintHedge(pm, rng); break;
            case FLOWER_RED:   paintFlowerRed(pm); break;
            case FLOWER_YELLOW:paintFlowerYellow(pm); break;
            case FLOWER_BLUE:  paintFlowerBlue(pm); break;
            case GLASS:
            case GLASS_CLEAR:  paintGlassClear(pm); break;
            case GLASS_RED:    paintColoredGlass(pm, 255, 0, 0); break;
            case GLASS_BLUE:   paintColoredGlass(pm, 0, 136, 255); break;
            case GLASS_GREEN:  paintColoredGlass(pm, 0, 255, 0); break;
            case GLASS_YELLOW: paintColoredGlass(pm, 255, 255, 0); break;
            case GLASS_PURPLE: paintColoredGlass(pm, 136, 0, 255); break;
            case WATER:        paintGlassClear(pm); break;
            case WOOL:         paintWool(pm); break;
            case WOOL_RED:       paintFlat(pm, 0xFF0000FF); break;
            case WOOL_ORANGE:   paintFlat(pm, 0xFF8800FF); break;
            case WOOL_YELLOW:    paintFlat(pm, 0xFFFF00FF); break;
            case WOOL_LIME:     paintFlat(pm, 0x88FF00FF); break;
            case WOOL_GREEN:      paintFlat(pm, 0x00FF00FF); break;
            case WOOL_CYAN:     paintFlat(pm, 0x00FFFFFF); break;
            case WOOL_LIGHTBLUE: paintFlat(pm, 0x88CCFFFF); break;
            case WOOL_BLUE:       paintFlat(pm, 0x0088FFFF); break;
            case WOOL_PURPLE:    paintFlat(pm, 0x8800FFFF); break;
            case WOOL_MAGENTA:  paintFlat(pm, 0xFF00FFFF); break;
            case WOOL_PINK:     paintFlat(pm, 0xFF88CCFF); break;
            case WOOL_BROWN:    paintFlat(pm, 0x8B4513FF); break;
            case WOOL_GRAY:       paintFlat(pm, 0x808080FF); break;
            case WOOL_LIGHTGRAY:paintFlat(pm, 0xC0C0C0FF); break;
            case WOOL_BLACK:      paintFlat(pm, 0x222222FF); break;
            case WOOL_WHITE:    paintFlat(pm, 0xFFFFFFFF); break;
            case DOOR_TOP:     paintDoorTop(pm); break;
            case DOOR_BOTTOM:  paintDoorBottom(pm); break;
            case PORTAL:       paintPortal(pm, rng); break;
            case PORTAL_FRAME: paintPortalFrame(pm, rng); break;
            case GLOWROCK:     paintFlat(pm, 0x66CCFFFF); break;
            case LAMP:         paintFlat(pm, 0xFFFFCCFF); break;
            case BRIGHT_LIGHT: paintFlat(pm, 0xFFFFFFFF); break;
            case TORCH:        paintFlat(pm, 0xFF9900FF); break;
            case TARDIS:       paintTardis(pm); break;
            case FLOWER_PINK:  paintFlower(pm, 0xFF69B4FF, 0xFFD1E8FF, 6, 8, 5, 4); break;
            case FLOWER_WHITE: paintFlower(pm, 0xF8F8F8FF, 0xF5DEB3FF, 6, 8, 5, 4); break;
            case FLOWER_ORANGE:paintFlower(pm, 0xFF8C00FF, 0xFFCC80FF, 6, 8, 5, 4); break;
            case FLOWER_PURPLE:paintFlower(pm, 0x9370DBFF, 0xD8B4FFFF, 6, 8, 5, 4); break;
            case FLOWER_TULIP: paintFlower(pm, 0xFF6347FF, 0xFFB199FF, 3, 8, 6, 4); break;
            case FLOWER_DAISY: paintFlower(pm, 0xFFFACDFF, 0xF4C542FF, 6, 8, 5, 4); break;
            case FLOWER_SUNFLOWER: paintFlower(pm, 0xFFD700FF, 0x8B5A2BFF, 10, 10, 5, 5); break;
            case STAIRS_WOOD:  paintLines(pm, 0x9B7A52FF, 0x6F5233FF, 10, 2); break;
            case STAIRS_STONE: paintLines(pm, 0x8A8A8AFF, 0x686868FF, 8, 1); break;
            case STAIRS_BRICK: paintBricks(pm); break;
            case GLASS_WHITE:     paintColoredGlass(pm, 255, 255, 255); break;
            case GLASS_LIGHT_GRAY: paintColoredGlass(pm, 192, 192, 192); break;
            case GLASS_GRAY:      paintColoredGlass(pm, 128, 128, 128); break;
            case GLASS_BLACK:     paintColoredGlass(pm, 26, 26, 26); break;
            case GLASS_ORANGE:    paintColoredGlass(pm, 255, 136, 0); break;
            case GLASS_LIME:      paintColoredGlass(pm, 136, 255, 0); break;
            case GLASS_CYAN:      paintColoredGlass(pm, 0, 255, 255); break;
            case GLASS_LIGHT_BLUE: paintColoredGlass(pm, 136, 204, 255); break;
            case GLASS_MAGENTA:   paintColoredGlass(pm, 255, 0, 255); break;
            case GLASS_PINK:      paintColoredGlass(pm, 255, 136, 204); break;
            case GLASS_BROWN:     paintColoredGlass(pm, 139, 69, 19); break;
            // Torch block: a brown background with an orange 24x48 bar and a smaller yellow bar
            // inside its upper part.
            case TORCH_BLOCK:  fill(pm, 0x8B4513FF); rect(pm, 20, 8, 24, 48, 0xFF9900FF); rect(pm, 26, 14, 12, 20, 0xFFDD55FF); break;
            case SIGN:         fill(pm, 0xDEB887FF); strokeRect(pm, 2, 2, 60, 60, 0x8B6F47FF, 2); break;
            // Horizontal plank lines every 16 pixels, then two dark bars that meet at the lower
            // left: a vertical 3x27 bar and a horizontal 24x3 bar.
            case NOTE_BLOCK:   paintLines(pm, 0x8B5A32FF, 0x6E4527FF, 16, 2); rect(pm, 17, 18, 3, 27, 0x4A2F18FF); rect(pm, 17, 43, 24, 3, 0x4A2F18FF); break;
            case BOOKCASE:     paintBookcase(pm); break;
            // Cleared to transparent, then two 6-pixel bars spanning 8 to 56 cross at the centre;
            // only the cross is opaque.
            case REDSTONE_DUST:   fill(pm, 0x00000000); rect(pm, 8, 29, 48, 6, 0xCC1111FF); rect(pm, 29, 8, 6, 48, 0xCC1111FF); break;
            case REDSTONE_TORCH:  paintFlat(pm, 0xFF3300FF); break;
            case REDSTONE_LAMP:   fill(pm, 0xCC9900FF); strokeRect(pm, 0, 0, 64, 64, 0x7A5500FF, 3); rect(pm, 16, 16, 32, 32, 0xFFCC00FF); break;
            case LEVER:           paintFlat(pm, 0x808080FF); break;
            case BUTTON_STONE:    paintFlat(pm, 0xA0A0A0FF); break;
            case REPEATER:        fill(pm, 0xB5B5B5FF); rect(pm, 6, 46, 52, 8, 0x8D8D8DFF); rect(pm, 16, 22, 6, 12, 0xCC2222FF); rect(pm, 42, 22, 6, 12, 0xCC2222FF); rect(pm, 28, 16, 8, 20, 0x555555FF); break;
            // Any type without its own case is painted flat grey.
            default:           paintFlat(pm, 0x888888FF); break;
        }
        return pm;
    }

    /**
     * Covers the whole tile; with blending off this also sets the alpha, so 0x00000000 leaves a
     * fully transparent tile.
     */
    private static void fill(Pixmap pm, int rgba) {
        pm.setColor(rgba);
        pm.fillRectangle(0, 0, SIZE, SIZE);
    }

    private static void rect(Pixmap pm, int x, int y, int w, int h, int rgba) {
        pm.setColor(rgba);
        pm.fillRectangle(x, y, w, h);
    }

    private static void paintFlat(Pixmap pm, int rgba) {
        fill(pm, rgba);
    }

    /**
     * Interpolates linearly and truncates toward zero. For example, a=0x55 (85), b=0x66 (102),
     * t=0.5 gives 85+8.5=93.5, stored as 93.
     */
    private static int lerpChannel(int a, int b, float t) {
        return (int)(a + (b - a) * t);
    }

    /**
     * Splits both colours into R, G, B and A bytes, interpolates each byte on its own and packs
     * them back in RGBA8888 order. t must stay within 0..1 so every channel stays within 0..255.
     */
    private static int lerpRgba(int a, int b, float t) {
        int ar = (a >>> 24) & 0xFF, ag = (a >>> 16) & 0xFF, ab = (a >>> 8) & 0xFF, aa = a & 0xFF;
        int br = (b >>> 24) & 0xFF, bg = (b >>> 16) & 0xFF, bb = (b >>> 8) & 0xFF, ba = b & 0xFF;
        int r = lerpChannel(ar, br, t), g = lerpChannel(ag, bg, t);
        int bl = lerpChannel(ab, bb, t), al = lerpChannel(aa, ba, t);
        return (r << 24) | (g << 16) | (bl << 8) | al;
    }

    /**
     * Fills the tile one row at a time. The row index becomes t from 0 to 1, and the upper half
     * blends top to mid while the lower half blends mid to bottom. Row 31 gives t≈0.492, which is
     * 98% of the way from top to mid. Row 32 gives t≈0.508, which is 2% of the way from mid to
     * bottom. No row is exactly mid, row 0 is exactly top and row 63 is exactly bottom.
     */
    private static void fillLinearGradientV(Pixmap pm, int top, int mid, int bottom) {
        for (int y = 0; y < SIZE; y++) {
            float t = y / (float)(SIZE - 1);
            int rgba = t <= 0.5f
                ? lerpRgba(top, mid, t * 2f)
                : lerpRgba(mid, bottom, (t - 0.5f) * 2f);
            rect(pm, 0, y, SIZE, 1, rgba);
        }
    }

    /**
     * Works like the vertical gradient with columns instead of rows, so column 0 is left, column
     * 63 is right and the middle columns are close to mid.
     */
    private static void fillLinearGradientH(Pixmap pm, int left, int mid, int right) {
        for (int x = 0; x < SIZE; x++) {
            float t = x / (float)(SIZE - 1);
            int rgba = t <= 0.5f
                ? lerpRgba(left, mid, t * 2f)
                : lerpRgba(mid, right, (t - 0.5f) * 2f);
            rect(pm, x, 0, 1, SIZE, rgba);
        }
    }

    /**
     * Pixels farther than outerR from (cx, cy) are not touched. Those within innerR get innerRgba,
     * and between the two radii the colour moves linearly with distance. With innerR 0 and outerR
     * 45, a pixel 22.5 away gets t=0.5.
     */
    private static void fillRadialGradient(Pixmap pm, int cx, int cy, int innerR, int outerR, int innerRgba, int outerRgba) {
        int outerR2 = outerR * outerR, innerR2 = innerR * innerR;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int dx = x - cx, dy = y - cy;
                int d2 = dx * dx + dy * dy;
                if (d2 > outerR2) continue;
                float t;
                if (d2 <= innerR2) t = 0f;
                else t = (float)(Math.sqrt(d2) - innerR) / (outerR - innerR);
                pm.drawPixel(x, y, lerpRgba(innerRgba, outerRgba, Math.min(1f, t)));
            }
        }
    }

    /**
     * Fills a disk, edge included, where dx²+dy² ≤ radius², and drops any pixel outside the tile,
     * so blobs placed near an edge are cut off rather than wrapping around.
     */
    private static void paintBlob(Pixmap pm, int cx, int cy, int radius, int rgba) {
        pm.setColor(rgba);
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (dx * dx + dy * dy <= radius * radius) {
                    int x = cx + dx, y = cy + dy;
                    if (x >= 0 && x < SIZE && y >= 0 && y < SIZE) pm.drawPixel(x, y);
                }
            }
        }
    }

    /**
     * Draws four bands that lie inside the given rectangle, so the outline grows inward by the
     * given thickness; the corner squares are written twice, which makes no difference while
     * blending is off.
     */
    private static void strokeRect(Pixmap pm, int x, int y, int w, int h, int rgba, int thickness) {
        rect(pm, x, y, w, thickness, rgba);
        rect(pm, x, y + h - thickness, w, thickness, rgba);
        rect(pm, x, y, thickness, h, rgba);
        rect(pm, x + w - thickness, y, thickness, h, rgba);
    }

    private static void paintGrass(Pixmap pm, Random rng) {
        fillLinearGradientV(pm, 0x55AA55FF, 0x66BB66FF, 0x55AA55FF);
        pm.setColor(0x448844FF);
        for (int i = 0; i < 8; i++) {
            // Each blade starts at y=SIZE, one row below the tile, so drawLine's bounds check
            // skips its first point and the blade begins on the bottom row, rising to row 40 at a
            // random x.
            drawLine(pm, rng.nextInt(SIZE), SIZE, rng.nextInt(SIZE), 40, 0x448844FF);
        }
    }

    /**
     * Bresenham line: err tracks the gap between the true line and the chosen pixel, and each step
     * moves in x, in y, or in both. Points outside the tile are skipped but the walk still goes
     * on, so lines that start or end off the tile are cut off cleanly.
     */
    private static void drawLine(Pixmap pm, int x0, int y0, int x1, int y1, int rgba) {
        pm.setColor(rgba);
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x0 >= 0 && x0 < SIZE && y0 >= 0 && y0 < SIZE) pm.drawPixel(x0, y0);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    private static void paintDirt(Pixmap pm, Random rng) {
        fill(pm, 0x8B4513FF);
        // nextInt(SIZE - 4) gives 0..59, so every 4x4 speck fits fully inside the tile.
        for (int i = 0; i < 30; i++) rect(pm, rng.nextInt(SIZE - 4), rng.nextInt(SIZE - 4), 4, 4, 0x654321FF);
    }

    private static void paintStone(Pixmap pm) { fill(pm, 0x888888FF); }

    private static void paintStoneBricks(Pixmap pm) {
        fill(pm, 0x7A7A7AFF);
        // Four courses of 16 pixels. Odd courses shift their vertical joints by 16, giving joints
        // at 0 and 32 on even courses and at 16 and 48 on odd ones.
        for (int y = 0; y < SIZE; y += 16) {
            rect(pm, 0, y, SIZE, 2, 0x606060FF);
            int row = y / 16;
            int offset = (row % 2 == 0) ? 0 : 16;
            for (int x = offset; x < SIZE; x += 32) rect(pm, x, y, 2, 16, 0x606060FF);
        }
    }

    private static void paintStoneSlab(Pixmap pm) {
        fill(pm, 0x999999FF);
        // One-pixel lines every 8 rows give eight bands; both slab types share this tile.
        for (int y = 0; y < SIZE; y += 8) rect(pm, 0, y, SIZE, 1, 0x777777FF);
    }

    private static void paintWood(Pixmap pm, Random rng) {
        fillLinearGradientH(pm, 0x8B6F47FF, 0xDEB887FF, 0x8B6F47FF);
        for (int y = 0; y < SIZE; y += 12) {
            // The offset is one of -2, -1, 0 or 1. On the first grain line (y=0) it can push the
            // line above the tile, where drawLine skips it.
            int wobble = (int)(rng.nextFloat() * 4) - 2;
            // Each grain line is two pixels thick: this row and the one below it.
            drawLine(pm, 0, y + wobble, SIZE - 1, y + wobble, 0x654321FF);
            drawLine(pm, 0, y + wobble + 1, SIZE - 1, y + wobble + 1, 0x654321FF);
        }
    }

    private static void paintSand(Pixmap pm, Random rng) {
        fill(pm, 0xF4A460FF);
        for (int i = 0; i < 100; i++) pm.drawPixel(rng.nextInt(SIZE), rng.nextInt(SIZE), 0xE3945AFF);
    }

    private static void paintSandBricks(Pixmap pm) {
        fill(pm, 0xE8C490FF);
        for (int y = 0; y < SIZE; y += 32) rect(pm, 0, y, SIZE, 2, 0xC8A470FF);
        // A step of 21 places vertical joints at x=0, 21, 42 and 63, and the last joint lies on
        // the right edge.
        for (int x = 0; x < SIZE; x += 21) rect(pm, x, 0, 2, SIZE, 0xC8A470FF);
    }

    private static void paintBricks(Pixmap pm) {
        fill(pm, 0xB87333FF);
        for (int y = 0; y < SIZE; y += 16) {
            rect(pm, 0, y, SIZE, 2, 0x8B5A2BFF);
            int row = y / 16;
            int offset = (row % 2 == 0) ? 0 : 16;
            for (int x = offset; x < SIZE; x += 32) rect(pm, x, y, 2, 16, 0x8B5A2BFF);
        }
    }

    private static void paintBrickSlab(Pixmap pm) {
        fill(pm, 0xC9824AFF);
        for (int y = 0; y < SIZE; y += 8) rect(pm, 0, y, SIZE, 1, 0xA66732FF);
    }

    private static void paintSnow(Pixmap pm, Random rng) {
        fill(pm, 0xFFFFFFFF);
        for (int i = 0; i < 50; i++) rect(pm, rng.nextInt(SIZE), rng.nextInt(SIZE), 2, 2, 0xF0F8FFFF);
    }

    private static void paintLeaves(Pixmap pm, Random rng) {
        // canopy green with scattered lighter/darker leaf clusters
        fill(pm, 0x3A6E3AFF);
        for (int i = 0; i < 20; i++) {
            // Twenty lighter blobs with radius 3..7 are drawn first, then fifteen darker blobs
            // with radius 2..4 go on top of them.
            paintBlob(pm, rng.nextInt(SIZE), rng.nextInt(SIZE), 3 + rng.nextInt(5), 0x4A7E4AFF);
        }
        for (int i = 0; i < 15; i++) {
            paintBlob(pm, rng.nextInt(SIZE), rng.nextInt(SIZE), 2 + rng.nextInt(3), 0x2A5E2AFF);
        }
    }

    private static void paintHedge(Pixmap pm, Random rng) {
        // dark green base with lighter mottled clusters
        fill(pm, 0x2D5016FF);
        for (int i = 0; i < 30; i++) {
            paintBlob(pm, rng.nextInt(SIZE), rng.nextInt(SIZE), 2 + rng.nextInt(4), 0x3A6020FF);
        }
    }

    private static void paintFlowerRed(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228B22FF);
        // Five petals 72° apart on a radius of 8 around (32, 32); (int) truncates the offsets
        // toward zero, so the ring is not quite symmetric.
        for (int i = 0; i < 5; i++) {
            double angle = i / 5.0 * Math.PI * 2;
            paintBlob(pm, 32 + (int)(Math.cos(angle) * 8), 32 + (int)(Math.sin(angle) * 8), 6, 0xFF0000FF);
        }
        // The centre disk is drawn last so it covers the inner ends of the petals.
        paintBlob(pm, 32, 32, 4, 0xFFFF00FF);
    }

    private static void paintFlowerYellow(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228B22FF);
        for (int i = 0; i < 6; i++) {
            double angle = i / 6.0 * Math.PI * 2;
            paintBlob(pm, 32 + (int)(Math.cos(angle) * 8), 32 + (int)(Math.sin(angle) * 8), 5, 0xFFFF00FF);
        }
        paintBlob(pm, 32, 32, 3, 0xFFA500FF);
    }

    private static void paintFlowerBlue(Pixmap pm) {
        fill(pm, 0x00000000);
        rect(pm, 28, 40, 8, 24, 0x228B22FF);
        for (int i = 0; i < 5; i++) {
            double angle = i / 5.0 * Math.PI * 2;
            paintBlob(pm, 32 + (int)(Math.cos(angle) * 7), 32 + (int)(Math.sin(angle) * 7), 6, 0x4169E1FF);
        }
        paintBlob(pm, 32, 32, 3, 0xFFFFFFFF);
    }

    private static void paintGlassClear(Pixmap pm) {
        // All three stops have alpha 0x40, so the pane stays mostly see-through while shading from
        // a pale blue at the top to a greyer blue at the bottom.
        fillLinearGradientV(pm, 0xDCF0FF40, 0xC8DCF040, 0xB4C8DC40);
        strokeRect(pm, 0, 0, SIZE, SIZE, 0xFFFFFF4D, 1);
    }

    /**
     * Builds a translucent pane from one base colour. The top is 20 lighter, the middle is the
     * base with lower alpha, and the bottom is 20 darker. A one-pixel border is 30 lighter, and
     * 4x4 corner squares are 60 lighter and half opaque. All channels are clamped to 0..255. For
     * red (255, 0, 0) the top stop is (255, 20, 20, 0x40) and the corners are (255, 60, 60, 0x80).
     */
    private static void paintColoredGlass(Pixmap pm, int r, int g, int b) {
        int top = rgba(Math.min(255, r + 20), Math.min(255, g + 20), Math.min(255, b + 20), 0x40);
        int mid = rgba(r, g, b, 0x33);
        int bot = rgba(Math.max(0, r - 20), Math.max(0, g - 20), Math.max(0, b - 20), 0x40);
        fillLinearGradientV(pm, top, mid, bot);
        strokeRect(pm, 0, 0, SIZE, SIZE, rgba(Math.min(255, r + 30), Math.min(255, g + 30), Math.min(255, b + 30), 0x59), 1);
        rect(pm, 0, 0, 4, 4, rgba(Math.min(255, r + 60), Math.min(255, g + 60), Math.min(255, b + 60), 0x80));
        rect(pm, 60, 0, 4, 4, rgba(Math.min(255, r + 60), Math.min(255, g + 60), Math.min(255, b + 60), 0x80));
        rect(pm, 0, 60, 4, 4, rgba(Math.min(255, r + 60), Math.min(255, g + 60), Math.min(255, b + 60), 0x80));
        rect(pm, 60, 60, 4, 4, rgba(Math.min(255, r + 60), Math.min(255, g + 60), Math.min(255, b + 60), 0x80));
    }

    /**
     * Packs channels in RGBA8888 order without masking, so each argument must already be within
     * 0..255 or it spills into the next channel.
     */
    private static int rgba(int r, int g, int b, int a) {
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    private static void paintWool(Pixmap pm) {
        fill(pm, 0xFFFFFFFF);
        // x and y are multiples of 4, so (x+y)%8==0 picks alternating 4x4 cells, a checkerboard of
        // white and off-white.
        for (int y = 0; y < SIZE; y += 4) for (int x = 0; x < SIZE; x += 4) {
            if ((x + y) % 8 == 0) rect(pm, x, y, 4, 4, 0xF0F0F0FF);
        }
    }

    private static void paintDoorTop(Pixmap pm) {
        fill(pm, 0x8B6F47FF);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x654321FF, 2);
        // A 4x8 gold block at (48, 28) is the only detail that separates the top half of the door
        // from the bottom half.
        rect(pm, 48, 28, 4, 8, 0xFFD700FF);
    }

    private static void paintDoorBottom(Pixmap pm) {
        fill(pm, 0x8B6F47FF);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x654321FF, 2);
    }

    private static void paintPortal(Pixmap pm, Random rng) {
        // Radial fade from a nearly opaque light blue at the centre to a half-transparent dark
        // blue at radius 45, which reaches close to the tile corners.
        fillRadialGradient(pm, 32, 32, 0, 45, 0x64C8FFE6, 0x14326480);
        for (int i = 0; i < 20; i++) {
            // Sparkle alpha falls between 0 and 127, and positions go up to 61, so every 2x2
            // sparkle fits inside the tile.
            int alpha = (int)(rng.nextFloat() * 128);
            rect(pm, rng.nextInt(SIZE - 2), rng.nextInt(SIZE - 2), 2, 2, rgba(0x96, 0xC8, 0xFF, alpha));
        }
    }

    private static void paintPortalFrame(Pixmap pm, Random rng) {
        fill(pm, 0x1A1A2EFF);
        strokeRect(pm, 4, 4, SIZE - 8, SIZE - 8, 0x16213EFF, 3);
        for (int i = 0; i < 10; i++) {
            paintBlob(pm, rng.nextInt(SIZE), rng.nextInt(SIZE), 1 + rng.nextInt(2), 0x0F3460FF);
        }
    }

    private static void paintTardis(Pixmap pm) {
        fill(pm, 0x143F9AFF);
        rect(pm, 10, 16, 16, 14, 0x0C2C70FF);
        rect(pm, 32, 16, 16, 14, 0x0C2C70FF);
        rect(pm, 10, 36, 16, 14, 0x0C2C70FF);
        rect(pm, 32, 36, 16, 14, 0x0C2C70FF);
        rect(pm, 22, 6, 20, 6, 0xE6F0FFFF);
        rect(pm, 30, 2, 4, 4, 0x9EC5FFFF);
    }

    /**
     * petals sets how many disks surround the centre, ring how far they sit from (32, 30), radius
     * their size and centerR the size of the middle disk. Offsets are rounded, so petals placed
     * opposite each other land symmetrically. A tulip uses 3 petals, a sunflower 10 larger ones on
     * a wider ring.
     */
    private static void paintFlower(Pixmap pm, int petal, int center, int petals, int ring, int radius, int centerR) {
        fill(pm, 0x00000000);
        rect(pm, 30, 38, 4, 26, 0x2E8B57FF);
        rect(pm, 24, 48, 8, 3, 0x228B22FF);
        rect(pm, 32, 44, 8, 3, 0x228B22FF);
        for (int i = 0; i < petals; i++) {
            double a = (double) i / petals * Math.PI * 2;
            paintBlob(pm, 32 + (int) Math.round(Math.cos(a) * ring), 30 + (int) Math.round(Math.sin(a) * ring), radius, petal);
        }
        paintBlob(pm, 32, 30, centerR, center);
    }

    /**
     * Lines start at y=step, so the top edge has none. For example, step 10 with thickness 2 gives
     * lines at 10, 20, 30, 40, 50 and 60.
     */
    private static void paintLines(Pixmap pm, int base, int line, int step, int thick) {
        fill(pm, base);
        for (int y = step; y < SIZE; y += step) {
            rect(pm, 0, y, SIZE, thick, line);
        }
    }

    private static void paintBookcase(Pixmap pm) {
        // wooden frame with book spines in five colours
        fill(pm, 0x8B6F47FF);
        int[] books = {0x8B0000FF, 0x00008BFF, 0x006400FF, 0x8B4513FF, 0x4B0082FF};
        // Eight books are laid out in 4 columns and 2 rows of 16x32 cells. Each book is 14x30, so
        // 2 pixels of wood show between books. Colours cycle through the five entries, so books 5
        // to 7 repeat the first three colours.
        for (int i = 0; i < 8; i++) {
            int x = (i % 4) * 16;
            int y = (i / 4) * 32;
            rect(pm, x, y, 14, 30, books[i % books.length]);
            // A 2-pixel black band across the top of each spine.
            rect(pm, x, y, 14, 2, 0x000000FF);
        }
    }

    /** 16x16 source tiles per built-in block (for the iso icons). */
    private final EnumMap<BlockType, Pixmap> small = new EnumMap<>(BlockType.class);

    /** custom block source faces {side, top, bottom} (16x16), for the iso icon. */
    private final EnumMap<BlockType, Pixmap[]> customFaces = new EnumMap<>(BlockType.class);

    /**
     * Scales the whole source into a new size×size pixmap with nearest-neighbour sampling, so it
     * can also enlarge (an 8x8 face becomes 16x16 with doubled pixels). The caller owns and must
     * dispose the result.
     */
    private static Pixmap shrink(Pixmap src, int size) {
        Pixmap out = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        out.setFilter(Pixmap.Filter.NearestNeighbour);
        out.drawPixmap(src, 0, 0, src.getWidth(), src.getHeight(), 0, 0, size, size);
        return out;
    }

    /** Decode a PNG into a 16x16 RGBA8888 Pixmap (resized if need be); null if absent/corrupt. */
    public static Pixmap decode(byte[] png) {
        // A missing face gives null, and refreshCustom treats null as a face needing the
        // placeholder colour.
        if (png == null) return null;
        try {
            Pixmap p = new Pixmap(png, 0, png.length);
            // The pixmap is copied into RGBA8888 so that later getPixel reads, such as in iso, can
            // read the channels as RRGGBBAA.
            if (p.getFormat() != Pixmap.Format.RGBA8888) {
                Pixmap c = new Pixmap(p.getWidth(), p.getHeight(), Pixmap.Format.RGBA8888);
                c.setBlending(Pixmap.Blending.None);
                c.drawPixmap(p, 0, 0);
                p.dispose(); p = c;
            }
            // Any other size is resized to 16x16, so callers can always assume a 16x16 RGBA8888
            // face.
            if (p.getWidth() != 16 || p.getHeight() != 16) {
                Pixmap s2 = shrink(p, 16);
                p.dispose(); p = s2;
            }
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /** Rebuild a custom block's texture (48x16 strip: side, top, bottom) from its faces, plus cache
     *  its source faces. If no texture has loaded yet, placeholder faces are used (refresh again later). */
    public void refreshCustom(BlockType t) {
        // Faces are decoded only once the block info reports them loaded; before that, and for
        // faces that fail to decode, a flat placeholder is used. Until then the side is a bluish
        // grey and the top and bottom a lighter shade.
        CustomBlocks.Info info = CustomBlocks.info(t);
        Pixmap[] faces = new Pixmap[3];
        if (info != null && info.loaded) {
            faces[0] = decode(info.side);   // 0 side
            faces[1] = decode(info.top);    // 1 top
            faces[2] = decode(info.bottom); // 2 bottom
        }
        for (int i = 0; i < 3; i++) {
            if (faces[i] == null) {
                faces[i] = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
                faces[i].setColor(i == 0 ? 0x8888AAFF : 0x9A9ABBFF); // tinted until the real texture loads
                faces[i].fill();
            }
        }
        Pixmap strip = new Pixmap(48, 16, Pixmap.Format.RGBA8888);
        strip.setBlending(Pixmap.Blending.None);
        // The faces are placed left to right at x=0, 16 and 32 in side, top, bottom order,
        // matching the face indices above.
        for (int i = 0; i < 3; i++) strip.drawPixmap(faces[i], i * 16, 0);
        Texture tex = new Texture(strip);
        // Nearest filtering with no mipmaps keeps the 16-pixel faces sharp; it also stops
        // neighbouring faces in the strip from bleeding into each other when sampled near their
        // borders.
        tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        strip.dispose();

        // The new texture is stored before the old one is freed, so the map never holds a freed
        // texture. A Texture returned earlier by get is freed here, so callers should call get
        // again instead of keeping the old reference.
        Texture old = textures.put(t, tex);
        if (old != null) old.dispose();
        // The faces are kept rather than disposed because icon reads them as the side and top
        // source; only the previous set is freed.
        Pixmap[] prev = customFaces.put(t, faces);
        if (prev != null) for (Pixmap p : prev) p.dispose();
        // invalidate the iso icon so it regenerates from the new textures
        Texture oldIcon = icons.remove(t);
        if (oldIcon != null) oldIcon.dispose();
    }

    /** cached icon for a block. Sprite-shaped blocks (flower, torch, dust, lever, button) draw their
     *  side tile flat; everything else is drawn as an isometric cube. */
    public Texture icon(BlockType t) {
        // Air and null have no icon; callers must handle null.
        if (t == null || t == BlockType.AIR) return null;
        Texture ic = icons.get(t);
        if (ic != null) return ic;
        Pixmap side, top;
        if (t.isCustom()) {
            // Custom faces are built on the first icon request; once they exist, later calls reuse
            // them until refreshCustom replaces them.
            if (!customFaces.containsKey(t)) refreshCustom(t);
            Pixmap[] f = customFaces.get(t);
            side = f[0]; top = f[1];
        } else {
            // A built-in block uses one tile for every face, so its icon shows the same pattern on
            // top and on both sides.
            side = top = small.get(t);
            // The full block texture returned here stays owned by textures and is not put into
            // icons, so dispose frees it once.
            if (side == null) return get(t); // no small source tile -> use the full texture
        }
        Pixmap out;
        switch (t.shape) {
            case FLOWER: case TORCH: case DUST: case LEVER: case BUTTON:
                out = new Pixmap(48, 48, Pixmap.Format.RGBA8888);
                out.setFilter(Pixmap.Filter.NearestNeighbour);
                // Flat sprites draw the 16x16 side tile scaled to 40x40 at (4, 4), leaving a
                // 4-pixel transparent margin in the 48x48 icon.
                out.drawPixmap(side, 0, 0, 16, 16, 4, 4, 40, 40);
                break;
            default:
                out = iso(side, top, 48);
                break;
        }
        ic = new Texture(out);
        ic.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        out.dispose();
        icons.put(t, ic);
        return ic;
    }

    /**
     * Cached icons keyed by type; refreshCustom removes and frees an entry so that the next icon
     * call rebuilds it.
     */
    private final EnumMap<BlockType, Texture> icons = new EnumMap<>(BlockType.class);

    /** lay a full cube's three visible faces (top, left, right) into an isometric cell. */
    public static Pixmap iso(Pixmap side, Pixmap top, int size) {
        // Cube layout: s is the edge length (size/2.1, about 22.86 for 48), and ux and uy are
        // s·cos30° and s·sin30°. Each face is a parallelogram with origin o and edges a and b; the
        // top face is drawn at full brightness, the left face at 82% and the right face at 64%.
        Pixmap out = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        float s = size / 2.1f;
        float cx = size / 2f, cy = size * 0.27f;
        float ux = s * 0.866f, uy = s * 0.5f;
        // {ox, oy, ax, ay, bx, by, shade}
        float[][] faces = {
            {cx, cy - uy, ux, uy, -ux, uy, 0.00f},   // top
            {cx - ux, cy, ux, uy, 0, s, 0.18f},      // left
            {cx, cy + uy, ux, -uy, 0, s, 0.36f},     // right
        };
        // Faces are drawn top, then left, then right, each by a full scan of the output; where
        // their edges overlap, the later face's pixel replaces the earlier one.
        for (int f = 0; f < 3; f++) {
            float ox = faces[f][0], oy = faces[f][1], ax = faces[f][2], ay = faces[f][3];
            float bx = faces[f][4], by = faces[f][5], shade = faces[f][6];
            // For every pixel centre, (dx, dy) = u·a + v·b is solved by Cramer's rule with this
            // determinant. For size 48 the top face has det≈452.4. Pixel (24, 10) then gives
            // dx=0.5 and dy≈8.97, so u≈0.405 and v≈0.380, which reads source pixel (6, 6) of a
            // 16x16 tile.
            float det = ax * by - ay * bx;
            Pixmap src = (f == 0) ? top : side;
            for (int py = 0; py < size; py++) for (int px = 0; px < size; px++) {
                float dx = px + 0.5f - ox, dy = py + 0.5f - oy;
                float u = (dx * by - dy * bx) / det;
                float v = (ax * dy - ay * dx) / det;
                // u and v in [0, 1) mean the pixel lies inside this face's parallelogram; the
                // half-open range keeps the source index below the width and height.
                if (u < 0 || u >= 1 || v < 0 || v >= 1) continue;
                int c = src.getPixel((int)(u * src.getWidth()), (int)(v * src.getHeight()));
                int a = c & 0xFF;
                // Nearly transparent source pixels (alpha below 16) are skipped, so gaps in
                // sprites and glass stay see-through.
                if (a < 16) continue;
                int r = (c >>> 24) & 0xFF, g = (c >>> 16) & 0xFF, b = (c >>> 8) & 0xFF;
                // Colour channels are multiplied by 1-shade to darken the side faces, and alpha is
                // raised to at least 150 so that very faint glass still shows up in the icon.
                float k = 1f - shade; a = Math.max(a, 150);
                out.drawPixel(px, py, ((int)(r * k) << 24) | ((int)(g * k) << 16) | ((int)(b * k) << 8) | a);
            }
        }
        return out;
    }

    /** flat tint colour for a block type. */
    public static Color tint(BlockType type) {
        // Every call returns a new Color, including the WHITE copy in the default case, so callers
        // may change the result without affecting other callers.
        switch (type) {
            case GRASS: return c(0x66BB66);
            case DIRT:  return c(0x8B4513);
            case STONE: case STONE_BRICKS: case STONE_SLAB: case STONE_HALF_SLAB: return c(0x888888);
            case WOOD:  return c(0x8B6F47);
            case SAND: case SAND_BRICKS: return c(0xF4A460);
            case BRICKS: case BRICK_SLAB: case BRICK_HALF_SLAB: return c(0xB87333);
            case SNOW:  return c(0xFFFFFF);
            case LEAVES:return c(0x3A6E3A);
            case HEDGE: return c(0x2D5016);
            // The colour is overwritten by set, so water's tint is these four values with alpha
            // 0.7 rather than the opaque colour from c.
            case WATER: return c(0x1E90FF).set(0.12f, 0.56f, 1f, 0.7f);
            case GLOWROCK: return c(0x66CCFF);
            case LAMP: return c(0xffffcc);
            case BRIGHT_LIGHT: return c(0xFFFFFF);
            case TORCH: return c(0xFF9900);
            case TORCH_BLOCK: return c(0xFF9900);
            case REDSTONE_TORCH: return c(0xFF3300);
            default:    return Color.WHITE.cpy();
        }
    }

    /**
     * Turns a 24-bit 0xRRGGBB value into an opaque Color in 0..1 floats; for example 0x66BB66
     * gives (0.4, 0.733, 0.4, 1).
     */
    private static Color c(int rgb) {
        return new Color(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
    }

    @Override
    public void dispose() {
        for (Texture t : textures.values()) t.dispose();
        textures.clear();
        for (Texture t : icons.values()) t.dispose();
        icons.clear();
        for (Pixmap p : small.values()) p.dispose();
        small.clear();
        for (Pixmap[] f : customFaces.values()) for (Pixmap p : f) p.dispose();
        customFaces.clear();
    }
}
