package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.RemotePlayer;
import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.render.BlockTextures;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;
import cloud.cyritro.mycraft.world.BlockCatalog;
import cloud.cyritro.mycraft.world.BlockType;
import cloud.cyritro.mycraft.world.Prefabs;
import cloud.cyritro.mycraft.world.World;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The in-world HUD: crosshair, hotbar, info text, toasts, the chat panel with its input line, and
 * the minimap. Drawn by GameScreen after the 3D pass, under every other overlay; it takes no
 * input itself, GameScreen hands it the keys while the chat or command line is open.
 */
public final class Hud extends OverlayKit {

    public enum NotifType { INFO, GOOD, ERROR }
    public enum ChatType { SYSTEM, ERROR }

    /** Toasts stay 4 s and fade over the last half second; at most 5 are kept. */
    private static final float TOAST_TIME = 4f;
    private static final int MAX_TOASTS = 5;
    /** Chat lines stay 10 s, then fade over 2 s (all are shown while the line is open). */
    private static final float CHAT_TIME = 10f;
    private static final float CHAT_FADE = 2f;
    private static final Color ERROR_BG = new Color(0.70f, 0.16f, 0.18f, 0.92f);
    private static final Color SYSTEM_TEXT = new Color(1f, 0.93f, 0.55f, 1f);
    private static final Color ERROR_TEXT = new Color(1f, 0.45f, 0.45f, 1f);

    public String connectionStatus;
    public float fps;
    public int playerCount;
    /** Shown above the hotbar; null hides it. */
    public String hint;
    public boolean flyMode;
    public float playerX, playerY, playerZ;
    public String timeStr;
    /** Height of the CloudBits bar; the HUD starts below it. */
    public float topInset;
    public boolean hideCrosshair;
    /** True while the chat or command line is open. */
    public boolean commandActive;

    private final BlockTextures textures;
    private final Hotbar hotbar;
    private final Minimap minimap;
    /** Handed out by getFont() for nametags and speech bubbles; kept at scale 1. */
    private final BitmapFont tagFont = Fonts.create();
    private final int[] bar = new int[3];

    private static final class Toast {
        final String text;
        final NotifType type;
        float age;
        Toast(String text, NotifType type) { this.text = text; this.type = type; }
    }

    private static final class Line {
        final String text;
        final Color color;
        float age;
        Line(String text, Color color) { this.text = text; this.color = color; }
    }

    private final List<Toast> toasts = new ArrayList<>();
    private final List<Line> chat = new ArrayList<>();
    private final StringBuilder input = new StringBuilder();
    /**
     * Set when the line opens: the key that opened it (T or /) also arrives as a typed character
     * right after, which is dropped. Any other key event, or the next frame, clears it.
     */
    private boolean swallowOpener;
    private int seenRevision;
    /** Seconds left to show the selected item's name above the hotbar after the bar changed. */
    private float slotNameTime;

    public Hud(BlockTextures textures, Hotbar hotbar, GameSettings settings) {
        super(settings);
        this.textures = textures;
        this.hotbar = hotbar;
        this.minimap = new Minimap(settings);
        seenRevision = hotbar.revision;
    }

    // ------------------------------------------------------------------ messages

    public void notify(String msg) {
        notify(msg, NotifType.INFO);
    }

    public void notify(String msg, NotifType type) {
        toasts.add(new Toast(msg, type));
        if (toasts.size() > MAX_TOASTS) toasts.remove(0);
    }

    public void addChat(String line, ChatType type) {
        addLine(new Line(line, type == ChatType.ERROR ? ERROR_TEXT : SYSTEM_TEXT));
    }

    public void addPlayerChat(String username, String message) {
        addLine(new Line(username + ": " + message, Color.WHITE));
    }

    private void addLine(Line l) {
        chat.add(l);
        if (chat.size() > MobileUi.CHAT_VISIBLE_LINES) chat.remove(0);
    }

    /** Advances the toast, chat and hotbar-label timers. */
    public void update(float delta) {
        swallowOpener = false;
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            t.age += delta;
            if (t.age >= TOAST_TIME) toasts.remove(i);
        }
        for (Line l : chat) l.age += delta;
        if (slotNameTime > 0f) slotNameTime -= delta;
    }

    public BitmapFont getFont() {
        return tagFont;
    }

    // ------------------------------------------------------------------ chat / command line

    public void openChat() {
        open("");
    }

    public void openCommand() {
        open("/");
    }

    private void open(String start) {
        commandActive = true;
        input.setLength(0);
        input.append(start);
        swallowOpener = true;
    }

    /** Returns the typed text (never null) and closes the line. */
    public String takeCommand() {
        String s = input.toString();
        input.setLength(0);
        commandActive = false;
        swallowOpener = false;
        return s;
    }

    /**
     * Typed characters arrive as {@code (c, -1)}, other keys as {@code ('\0', keycode)}. Printable
     * characters are typed; Backspace deletes on the key path only (it also arrives typed as '\b').
     */
    public boolean handleCommandKey(char c, int keycode) {
        if (!commandActive) return false;
        if (keycode == -1) {
            if (swallowOpener) {
                swallowOpener = false;
                return true;
            }
            if (c >= 32 && c != 127) input.append(c);
            return true;
        }
        swallowOpener = false;
        if (keycode == Input.Keys.BACKSPACE) {
            if (input.length() > 0) input.deleteCharAt(input.length() - 1);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ drawing

    public void render(World world, RemotePlayer.Pool peers, int selfId,
                       float px, float py, float pz, float yawDeg) {
        beginFrame();
        float top = h - topInset;

        if (!hideCrosshair) {
            float len = 9f * s, th = Math.max(2f, 2f * s);
            fill();
            shapes.setColor(1f, 1f, 1f, 0.85f);
            shapes.rect(w / 2f - len, h / 2f - th / 2f, len * 2f, th);
            shapes.rect(w / 2f - th / 2f, h / 2f - len, th, len * 2f);
            shapes.end();
        }

        drawHotbar();
        drawInfo(top);
        drawToasts(top);
        drawChat();

        if (settings.showMinimap) {
            float d = settings.minimapSizePx;
            minimap.update(world, px, py, pz);
            batch.setColor(Color.WHITE);
            minimap.draw(batch, shapes, w - 12f * s - d / 2f, top - 12f * s - d / 2f, d, yawDeg,
                    peers.players.values(), selfId, px, pz);
        }
    }

    private void drawHotbar() {
        Hotbar.hudBounds(w, h, settings.guiScalePercent, bar);
        int x0 = bar[0], y0 = bar[1], size = bar[2];
        float in = Math.max(1f, size * 0.05f);
        fill();
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = x0 + i * size;
            round(sx + in, y0 + in, size - 2 * in, size - 2 * in, 6f * s,
                    i == hotbar.activeSlot() ? Color.WHITE : EDGE);
            round(sx + in + 2f, y0 + in + 2f, size - 2 * in - 4f, size - 2 * in - 4f, 5f * s,
                    new Color(0.06f, 0.06f, 0.16f, 0.85f));
        }
        shapes.end();
        for (int i = 0; i < Hotbar.SLOTS; i++) {
            float sx = x0 + i * size;
            String id = hotbar.slotId(i);
            if (id != null) {
                float ip = size * 0.18f;
                drawTexture(icon(id), sx + ip, y0 + ip, size - 2 * ip, size - 2 * ip);
            }
            text(small, Integer.toString(i + 1), sx + in + 4f * s, y0 + size - in - 3f * s, DIM);
        }

        // After any change to the bar, the selected item's name shows above it for two seconds.
        if (hotbar.revision != seenRevision) {
            seenRevision = hotbar.revision;
            slotNameTime = 2f;
        }
        float above = y0 + size + 8f * s;
        String id = hotbar.slotId(hotbar.activeSlot());
        if (slotNameTime > 0f && id != null) {
            String name = BlockCatalog.name(id);
            gl.setText(font, name);
            text(font, name, (w - gl.width) / 2f, above + gl.height,
                    new Color(1f, 1f, 1f, Math.min(1f, slotNameTime * 2f)));
        }
        if (hint != null) {
            gl.setText(small, hint);
            float hw = gl.width + 24f * s, hh = 26f * s;
            float hx = (w - hw) / 2f, hy = above + 24f * s;
            fill();
            round(hx, hy, hw, hh, 10f * s, new Color(0f, 0f, 0f, 0.5f));
            shapes.end();
            text(small, hint, hx + 12f * s, hy + (hh + gl.height) / 2f, GOLD);
        }
    }

    private Texture icon(String id) {
        return textures.icon(Prefabs.isPrefab(id) ? Prefabs.iconType(id) : BlockType.byId(id));
    }

    private void drawInfo(float top) {
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.US, "FPS %.0f", fps) + MobilePerformanceProfile.perfMonitorSuffix(settings));
        lines.add(String.format(Locale.US, "XYZ %.1f / %.1f / %.1f", playerX, playerY, playerZ));
        if (timeStr != null) lines.add(timeStr);
        lines.add("Players: " + playerCount);
        if (flyMode) lines.add("Fly mode");
        if (connectionStatus != null) lines.add(connectionStatus);
        float lh = small.getLineHeight();
        float pw = 0f;
        for (String l : lines) pw = Math.max(pw, textWidth(small, l));
        float x = 12f * s, pad = 8f * s;
        float ph = lines.size() * lh + 2 * pad;
        float y = top - 12f * s - ph;
        fill();
        round(x, y, pw + 2 * pad, ph, 10f * s, new Color(0f, 0f, 0f, 0.35f));
        shapes.end();
        batch.begin();
        small.setColor(Color.WHITE);
        float ty = top - 12f * s - pad;
        for (String l : lines) {
            small.draw(batch, l, x + pad, ty - (lh - small.getCapHeight()) / 2f);
            ty -= lh;
        }
        batch.end();
    }

    private void drawToasts(float top) {
        float th = 30f * s;
        float y = top - 12f * s;
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            float a = Math.min(1f, (TOAST_TIME - t.age) * 2f);
            Color bg = t.type == NotifType.GOOD ? GOOD : t.type == NotifType.ERROR ? ERROR_BG : PANEL;
            String msg = ellipsize(font, t.text, w * 0.6f);
            gl.setText(font, msg);
            float tw = gl.width + 32f * s;
            float x = (w - tw) / 2f;
            y -= th;
            fill();
            if (t.type == NotifType.INFO) round(x - 1f, y - 1f, tw + 2f, th + 2f, 10f * s, withAlpha(EDGE, a));
            round(x, y, tw, th, 10f * s, withAlpha(bg, a));
            shapes.end();
            text(font, msg, x + 16f * s, y + (th + gl.height) / 2f, new Color(1f, 1f, 1f, a));
            y -= 6f * s;
        }
    }

    private void drawChat() {
        float x = 12f * s;
        float cw = Math.min(w - 24f * s, 520f * s);
        float lh = small.getLineHeight();
        // Above the hotbar, its item-name row and the hint.
        float fh = 30f * s;
        float fy = bar[1] + bar[2] + 64f * s;
        float y = fy + (commandActive ? fh + 6f * s : 0f);
        // Older lines fade first, so the visible ones are the newest, at the bottom; the panel
        // behind them fades with the newest.
        float shown = 0f;
        int visible = 0;
        for (Line l : chat) if (lineAlpha(l) > 0f) { visible++; shown = lineAlpha(l); }
        if (shown > 0f || commandActive) {
            fill();
            if (commandActive) {
                round(x - 1f, fy - 1f, cw + 2f, fh + 2f, 8f * s, PRIMARY);
                round(x, fy, cw, fh, 8f * s, FIELD);
            }
            if (shown > 0f) round(x, y, cw, visible * lh + 8f * s, 8f * s, new Color(0f, 0f, 0f, 0.4f * shown));
            shapes.end();
        }
        if (commandActive) {
            // The tail of a long line stays visible.
            String tail = input.toString();
            while (tail.length() > 0 && textWidth(font, tail + "|") > cw - 20f * s) tail = tail.substring(1);
            if (input.length() == 0) {
                text(font, "Say something...", x + 10f * s, fy + (fh + font.getCapHeight()) / 2f, DIM);
            } else {
                text(font, tail + ((System.currentTimeMillis() / 500) % 2 == 0 ? "|" : ""),
                        x + 10f * s, fy + (fh + font.getCapHeight()) / 2f, Color.WHITE);
            }
        }
        if (chat.isEmpty()) return;
        batch.begin();
        float ty = y + 4f * s + chat.size() * lh;
        for (Line l : chat) {
            float a = lineAlpha(l);
            if (a > 0f) {
                small.setColor(l.color.r, l.color.g, l.color.b, a);
                small.draw(batch, ellipsize(small, l.text, cw - 12f * s), x + 6f * s,
                        ty - (lh - small.getCapHeight()) / 2f);
            }
            ty -= lh;
        }
        batch.end();
    }

    private float lineAlpha(Line l) {
        return commandActive ? 1f : Math.max(0f, Math.min(1f, (CHAT_TIME + CHAT_FADE - l.age) / CHAT_FADE));
    }

    private static Color withAlpha(Color c, float a) {
        return new Color(c.r, c.g, c.b, c.a * a);
    }

    @Override
    public void dispose() {
        super.dispose();
        tagFont.dispose();
        minimap.dispose();
    }
}
