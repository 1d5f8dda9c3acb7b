/*
 * Draws one centred strip near the top of the screen with the world name, the balance and four
 * shortcut buttons, wiring button presses to the Runnable callbacks. render measures each piece,
 * lays them out left to right, and publishes the vertical space used in height so other UI can sit
 * below it. When interactive is false, buttons get no actions and the touch handlers return false.
 * Touch handlers convert screen y with uiY before asking hitAt for a hit.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.graphics.Color;

/** World name, CB balance, and quick links. */
public final class CloudBitsBar extends OverlayKit {
    public String worldName = "";
    /**
     * A negative value means the balance is not yet known and renders as "... CB".
     */
    public long balance = -1;
    public boolean interactive = true;
    /**
     * Default no-ops, so callbacks can be left unset.
     */
    public Runnable onBlocks = () -> {}, onStore = () -> {}, onWorlds = () -> {}, onBuild = () -> {};
    public float height;
    private final boolean mobile = MobileUi.active();

    public CloudBitsBar(GameSettings settings) {
        super(settings);
        visible = true;
    }

    public void render() {
        // Hidden bars report zero height so callers reserve no space.
        if (!visible) { height = 0; return; }
        beginFrame();
        float bh = 32f * s;
        float pad = 6f * s;
        float gap = 6f * s;
        // Falls back to "CloudLife" when empty or null, shortened to 200 scaled units.
        String world = ellipsize(small, worldName != null && !worldName.isEmpty() ? worldName : "CloudLife", 200f * s);
        String bal = balance >= 0 ? fmt(balance) + " CB" : "... CB";
        String blocks = mobile ? "Blocks" : "Blocks (E)";
        String store = mobile ? "Store" : "Store (B)";
        String worlds = mobile ? "Worlds" : "Worlds (M)";
        String build = mobile ? "Build" : "Build (G)";
        float ww = textWidth(small, world) + 20f * s;
        float bw = buttonWidth(bal);
        float kw = buttonWidth(blocks);
        float sw = buttonWidth(store);
        float rw = buttonWidth(worlds);
        float uw = buttonWidth(build);
        // Five gaps separate the six items, plus padding on both ends.
        float total = ww + bw + kw + uw + sw + rw + gap * 5f + pad * 2f;
        float x = (w - total) / 2f;
        // Places the strip's top edge 6 scaled units below the screen top.
        float y = h - bh - pad * 2f - 6f * s;
        fill();
        round(x, y, total, bh + pad * 2f, 12f * s, new Color(0, 0, 0, 0.45f));
        // The filled shape pass ends before text and buttons are drawn.
        shapes.end();
        float cx = x + pad, cy = y + pad;
        text(small, world, cx + 10f * s, cy + bh / 2f + 6f * s, Color.WHITE);
        cx += ww + gap;
        // The balance button opens the store as well.
        button(cx, cy, bw, bh, bal, new Color(0.3f, 0.24f, 0.05f, 0.9f), interactive ? onStore : null);
        cx += bw + gap;
        // In passive mode each button gets the BTN colour and no action.
        button(cx, cy, kw, bh, blocks, interactive ? null : BTN, interactive ? onBlocks : null);
        cx += kw + gap;
        button(cx, cy, uw, bh, build, interactive ? null : BTN, interactive ? onBuild : null);
        cx += uw + gap;
        button(cx, cy, sw, bh, store, interactive ? null : BTN, interactive ? onStore : null);
        cx += sw + gap;
        button(cx, cy, rw, bh, worlds, interactive ? null : BTN, interactive ? onWorlds : null);
        if (!interactive && !mobile) {
            String hint = "Hold Alt to click";
            float hw = textWidth(small, hint);
            text(small, hint, (w - hw) / 2f, y - 6f * s, new Color(1, 1, 1, 0.55f));
        }
        // Adds 12 scaled units of spacing, plus 16 for the hint line in passive desktop mode.
        height = bh + pad * 2f + 12f * s + (interactive || mobile ? 0 : 16f * s);
    }

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button) {
        if (!visible || !interactive) return false;
        Hit hit = hitAt(sx, uiY(sy));
        if (hit != null && hit.action != null) {
            hit.action.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean touchUp(int sx, int sy, int pointer, int button) {
        // A release over any hit area is consumed, even one without an action.
        return visible && interactive && hitAt(sx, uiY(sy)) != null;
    }

    @Override
    public boolean mouseMoved(int sx, int sy) {
        // Tracks the pointer in UI coordinates but never consumes the event.
        mouseX = sx;
        mouseY = uiY(sy);
        return false;
    }
}
