package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

import java.util.Collection;

/**
 * Top-down minimap rendered into a small CPU-side {@link Pixmap} + {@link Texture}.
 * <ul>
 *   <li>Cells: one pixel per block, surface color = top non-air block at or below player y + a
 *       small offset, shaded brighter at higher altitude.</li>
 *   <li>Update cadence: at most once per {@link #SAMPLE_INTERVAL_MS} OR when the player crosses
 *       a block boundary on either axis. Each repaint scans {@code (2R+1)^2} cells.</li>
 *   <li>Display: drawn inside a circle with the facing direction up and the camera's right to
 *       the right. Cardinal labels (N/S/E/W) are placed the same way every frame; other players
 *       render as small dots, or as rim arrows when out of range.</li>
 *   <li>Texture: linear filter; the local-player arrow is drawn manually so it stays crisp.</li>
 * </ul>
 */
public final class Minimap implements Disposable {
    /**
     * Rate limit for repaints while the player stands inside one block; crossing a block boundary
     * repaints at once regardless.
     */
    private static final long SAMPLE_INTERVAL_MS = 250;
    private static final int MAX_SAMPLE_Y_OFFSET = 16;  // blocks above player y where sampling starts
    private static final int SAMPLE_Y_CEILING = 200;    // highest y the top-down scan may start at

    private final GameSettings settings;
    private final BitmapFont font = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    private Pixmap pixmap;
    private Texture texture;
    private TextureRegion region;
    /**
     * -1 lies outside the clamped 16..128 range, so the first update always allocates.
     */
    private int currentRange = -1;

    private long lastSampleMs;
    /**
     * Sentinel that no real block coordinate is expected to hit, so the first update counts as
     * moved.
     */
    private int lastPlayerBlockX = Integer.MIN_VALUE;
    private int lastPlayerBlockZ = Integer.MIN_VALUE;
    private boolean textureDirty;

    public Minimap(GameSettings settings) {
        this.settings = settings;
    }

    /**
     * Update internal pixmap if the player has moved or the sample interval has elapsed.
     * Must be called from the GL thread (Pixmap mutation + Texture upload).
     */
    public void update(World world, float playerX, float playerY, float playerZ) {
        // Bounds the pixmap to 33..257 pixels per side and each repaint to at most 257^2 cells.
        int range = clamp(settings.minimapRangeBlocks, 16, 128);
        if (range != currentRange) allocateForRange(range);

        // floor, not a cast: x = -0.5 must map to block -1, while (int) would give 0 and merge two
        // columns.
        int playerBx = (int) Math.floor(playerX);
        int playerBz = (int) Math.floor(playerZ);
        long now = System.currentTimeMillis();
        boolean moved = playerBx != lastPlayerBlockX || playerBz != lastPlayerBlockZ;
        boolean dueByTime = now - lastSampleMs >= SAMPLE_INTERVAL_MS;
        // A zero lastSampleMs means never sampled or just reallocated, which always forces a
        // repaint.
        if (!moved && !dueByTime && !textureDirty && lastSampleMs != 0) return;

        sample(world, playerBx, playerBz, playerY, range);
        lastSampleMs = now;
        lastPlayerBlockX = playerBx;
        lastPlayerBlockZ = playerBz;
        // Uploads the CPU pixmap into the GL texture, which is why update must run on the GL
        // thread.
        if (texture != null) texture.draw(pixmap, 0, 0);
        textureDirty = false;
    }

    /**
     * Draws the minimap. The ShapeRenderer must not be active (this method begins/ends its own
     * shape passes); an active SpriteBatch is ended and begun again afterwards.
     *
     * @param cx center X in screen pixels
     * @param cy center Y in screen pixels
     * @param diameterPx total diameter of the minimap
     * @param playerYawDeg camera yaw — used to rotate the map, peer markers and cardinal labels
     * @param peers remote players to render as dots or rim arrows
     */
    public void draw(SpriteBatch batch, ShapeRenderer shapes, float cx, float cy, float diameterPx,
                     float playerYawDeg, Collection<RemotePlayer> peers, int selfId,
                     float playerX, float playerZ) {
        if (texture == null) return;
        int range = currentRange;
        float radius = diameterPx / 2f;
        // Maps world blocks to screen pixels so that range blocks equal the radius; diameter 200
        // with range 50 gives 2 px per block.
        float pixelsPerBlock = diameterPx / (2f * range);

        // 1. End sprite batch if active so we can use ShapeRenderer freely; we'll begin it again
        //    at the end of the function.
        boolean wasBatching = batch.isDrawing();
        // SpriteBatch and ShapeRenderer cannot both be inside begin/end at once.
        if (wasBatching) batch.end();

        // Background disc (semi-transparent black) so the texture's transparent corners read as a disc.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0f, 0f, 0f, 0.55f);
        shapes.circle(cx, cy, radius);
        shapes.end();

        // Minimap texture, drawn as a TextureRegion rotated about the disc center. Unturned, the
        // image has world +x to the right and +z down; 180 - yaw turns the facing direction up
        // (facing +z, the camera's right is -x).
        batch.begin();
        // Origin (radius, radius) makes the rotation pivot the disc center, not the corner.
        batch.draw(region, cx - radius, cy - radius, radius, radius, diameterPx, diameterPx,
            1f, 1f, 180f - playerYawDeg);
        batch.end();

        // 2. Player marker (white up-arrow) drawn manually with ShapeRenderer for crispness.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // remote player markers
        if (peers != null) {
            for (RemotePlayer rp : peers) {
                if (rp == null) continue;
                // selfId -1 means no local id is known, so no peer is skipped as self.
                if (selfId != -1 && rp.id == selfId) continue;
                // World offset from the player, turned into screen space like the map.
                float dx = rp.position.x - playerX;
                float dz = rp.position.z - playerZ;
                float distBlocks = (float) Math.sqrt(dx * dx + dz * dz);
                float cosY = (float) Math.cos(Math.toRadians(playerYawDeg));
                float sinY = (float) Math.sin(Math.toRadians(playerYawDeg));
                // Same rotation as drawCardinal, so peers stay aligned with the map and the
                // labels.
                float rx = dz * sinY - dx * cosY;
                float ry = dx * sinY + dz * cosY;
                // Inside the disc: dot at the projected position.
                float px = cx + rx * pixelsPerBlock;
                float py = cy + ry * pixelsPerBlock;
                // Never below 3 px; diameter 200 gives 3.6 px.
                float dotSize = Math.max(3f, diameterPx * 0.018f);
                // Because range blocks equal the radius in pixels, this keeps inside dots within
                // the disc.
                if (distBlocks <= range) {
                    shapes.setColor(0.95f, 0.85f, 0.25f, 1f);
                    shapes.circle(px, py, dotSize);
                } else {
                    // Off-radius: clamp to rim with outward arrow.
                    float len = (float) Math.sqrt(rx * rx + ry * ry);
                    // Guards the division below.
                    if (len < 0.0001f) continue;
                    float nx = rx / len;
                    float ny = ry / len;
                    // Arrow center sits dotSize inside the rim, so the tip lands exactly on the
                    // rim.
                    float ex = cx + nx * (radius - dotSize);
                    float ey = cy + ny * (radius - dotSize);
                    // Triangle pointing outward.
                    float tipX = ex + nx * dotSize;
                    float tipY = ey + ny * dotSize;
                    float tx = -ny, ty = nx; // perpendicular
                    float baseAX = ex - nx * dotSize + tx * dotSize;
                    float baseAY = ey - ny * dotSize + ty * dotSize;
                    float baseBX = ex - nx * dotSize - tx * dotSize;
                    float baseBY = ey - ny * dotSize - ty * dotSize;
                    shapes.setColor(0.95f, 0.85f, 0.25f, 1f);
                    shapes.triangle(tipX, tipY, baseAX, baseAY, baseBX, baseBY);
                }
            }
        }
        // Local player triangle pinned at center, always pointing up.
        float pSize = Math.max(4f, diameterPx * 0.04f);
        shapes.setColor(1f, 1f, 1f, 1f);
        // Up arrow in screen space: tip is +y.
        shapes.triangle(cx, cy + pSize, cx - pSize * 0.7f, cy - pSize * 0.5f, cx + pSize * 0.7f, cy - pSize * 0.5f);
        shapes.end();

        // Outline circle so the disc reads cleanly on bright terrain.
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(0.9f, 0.9f, 0.9f, 0.85f);
        shapes.circle(cx, cy, radius);
        shapes.end();

        // 3. Cardinal labels: drawn in screen space, placed about the disc center like the map.
        batch.begin();
        // Diameter 360 gives scale 1.0; smaller maps bottom out at 0.7.
        font.getData().setScale(Math.max(0.7f, diameterPx / 360f));
        font.setColor(Color.WHITE);
        drawCardinal(batch, "N", cx, cy, radius, 0f, 1f, playerYawDeg);
        drawCardinal(batch, "S", cx, cy, radius, 0f, -1f, playerYawDeg);
        drawCardinal(batch, "E", cx, cy, radius, 1f, 0f, playerYawDeg);
        drawCardinal(batch, "W", cx, cy, radius, -1f, 0f, playerYawDeg);
        batch.end();

        // Restores the caller's batch state.
        if (wasBatching) batch.begin();
    }

    private void drawCardinal(SpriteBatch batch, String letter, float cx, float cy, float radius,
                              float dx, float dz, float yawDeg) {
        // Turn the label direction into screen space, then place it on the disc's rim minus an inset.
        float cosY = (float) Math.cos(Math.toRadians(yawDeg));
        float sinY = (float) Math.sin(Math.toRadians(yawDeg));
        float rx = dz * sinY - dx * cosY;
        float ry = dx * sinY + dz * cosY;
        // Radius 100 places labels 10 px inside the rim; radius 200 places them 20 px inside.
        float inset = radius - Math.max(10f, radius * 0.10f);
        float px = cx + rx * inset;
        float py = cy + ry * inset;
        layout.setText(font, letter);
        // Offsets by half the layout size so the glyph is centered on the rim point.
        font.draw(batch, letter, px - layout.width / 2f, py + layout.height / 2f);
    }

    private void allocateForRange(int range) {
        // Native memory is released before the replacements are created.
        if (pixmap != null) pixmap.dispose();
        if (texture != null) texture.dispose();
        int size = 2 * range + 1;
        pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        // Without blending, drawPixel writes transparent pixels as-is instead of leaving the old
        // colour underneath.
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.setColor(0f, 0f, 0f, 0f);
        pixmap.fill();
        // Created empty; its content arrives via texture.draw in update.
        texture = new Texture(size, size, Pixmap.Format.RGBA8888);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        region = new TextureRegion(texture);
        currentRange = range;
        // Forces the next update to repaint and upload into the new texture.
        textureDirty = true;
        lastSampleMs = 0;
        lastPlayerBlockX = Integer.MIN_VALUE;
        lastPlayerBlockZ = Integer.MIN_VALUE;
    }

    private void sample(World world, int playerBx, int playerBz, float playerY, int range) {
        int rangeSq = range * range;
        // Playing at y 70.9 starts the scan at 86; above 184 the start is capped at 200.
        int topY = Math.min((int) playerY + MAX_SAMPLE_Y_OFFSET, SAMPLE_Y_CEILING);

        // Clear pixmap to transparent so unsampled corners stay transparent.
        pixmap.setColor(0f, 0f, 0f, 0f);
        pixmap.fill();

        for (int dz = -range; dz <= range; dz++) {
            for (int dx = -range; dx <= range; dx++) {
                // Cells outside the circle stay transparent from the fill above.
                if (dx * dx + dz * dz > rangeSq) continue;
                int wx = playerBx + dx;
                int wz = playerBz + dz;
                // Find first non-AIR block from `topY` downward.
                BlockType topType = BlockType.AIR;
                int topBlockY = 0;
                // Worst case is topY + 1 block lookups per cell, when a column is all air.
                for (int wy = topY; wy >= 0; wy--) {
                    BlockType t = world.getBlockWorld(wx, wy, wz);
                    if (t != BlockType.AIR) {
                        topType = t;
                        topBlockY = wy;
                        break;
                    }
                }
                int rgba;
                if (topType == BlockType.AIR) {
                    rgba = 0; // transparent
                } else {
                    Color base = BlockTextures.tint(topType);
                    // Brighten based on altitude so high ledges look brighter.
                    float shade = 0.6f + 0.4f * clampF(topBlockY / 64f, 0f, 1f);
                    float r = clampF(base.r * shade, 0f, 1f);
                    float g = clampF(base.g * shade, 0f, 1f);
                    float b = clampF(base.b * shade, 0f, 1f);
                    // Packed as 0xRRGGBBAA to match RGBA8888; alpha is always opaque.
                    rgba = ((int) (r * 255f) << 24) | ((int) (g * 255f) << 16)
                        | ((int) (b * 255f) << 8) | 0xFF;
                }
                // Pixel coords: column follows world X, row follows world Z, centered on the player.
                int col = range + dx;
                int row = range + dz;
                pixmap.drawPixel(col, row, rgba);
            }
        }
        // update clears this only after uploading to the texture.
        textureDirty = true;
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    @Override
    public void dispose() {
        if (pixmap != null) { pixmap.dispose(); pixmap = null; }
        if (texture != null) { texture.dispose(); texture = null; }
        // The font is created per instance in the field initializer, so it is released here.
        font.dispose();
    }
}
