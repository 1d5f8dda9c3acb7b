/*
 * Draws a centered panel with four buttons (Save, Travel, Refresh, Close) above a selectable list
 * of waypoint labels, and forwards button presses to an Actions callback. Labels arrive through
 * setWaypoints(). The Up and Down keys or a tap on a row move the selection. touchDown() and
 * render() each derive the same panel and button geometry from the screen size, so a change in one
 * must be copied to the other. Drawing uses bottom-up pixel coordinates, and touch y is flipped
 * before hit tests.
 */
package cloud.cyritro.mycraft.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * TARDIS Console: a minimal 2D overlay to save, list and travel to TARDIS
 * waypoints. The actual work is delegated to {@link Actions}.
 */
public final class TardisConsole extends InputAdapter implements Disposable {

    /**
     * Receives button presses; the panel does no waypoint work itself.
     */
    public interface Actions {
        /** Called with null from the Save button. */
        void onSaveWaypoint(String name);
        /** 1-based index from list order. */
        void onTravel(int oneBasedIndex);
        void onRefreshWaypoints();
    }

    /**
     * These GPU and font resources belong to this object and are released in dispose().
     */
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    public boolean visible;
    public Actions actions;
    /** Run by the Close button after hiding, so the game releases input as it does on Esc. */
    public Runnable onClose;
    /** Status line shown at the bottom of the panel. */
    public String status = "";
    /** Index into listed waypoints (0-based). */
    public int selectedIndex = 0;
    /** Waypoint labels shown in the list. */
    private final List<String> waypointLines = new ArrayList<>();

    /**
     * Copies the labels into the panel's own list, and null empties it. The selection is clamped:
     * selectedIndex 5 with 3 lines becomes 2, and an empty list gives 0.
     */
    public void setWaypoints(List<String> lines) {
        waypointLines.clear();
        if (lines != null) waypointLines.addAll(lines);
        if (selectedIndex >= waypointLines.size()) selectedIndex = Math.max(0, waypointLines.size() - 1);
    }

    public void close() {
        // Only hides the panel. onClose is run by the Close button in touchDown(), not here.
        visible = false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (!visible) return false;
        // Escape or T hides the panel and consumes the key.
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.T) {
            close();
            return true;
        }
        if (keycode == Input.Keys.UP) {
            selectedIndex = Math.max(0, selectedIndex - 1);
            return true;
        }
        if (keycode == Input.Keys.DOWN) {
            // Stops at the last row; with an empty list the selection stays at 0.
            selectedIndex = Math.min(Math.max(0, waypointLines.size() - 1), selectedIndex + 1);
            return true;
        }
        // Other keys pass through to later input processors.
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // With no Actions set, the panel takes no taps at all.
        if (!visible || actions == null) return false;
        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();
        // Example at 1280x720: panelW = 420, panelH = 320, px = 430, py = 200, the button row
        // starts at y = 468, and btnW = (420 - 32 - 24) / 4 = 91.
        int panelW = Math.min(420, sw - 40);
        int panelH = Math.min(320, sh - 80);
        int px = (sw - panelW) / 2;
        int py = (sh - panelH) / 2;
        int y = py + panelH - 52;
        int btnH = 28;
        int gap = 8;
        int btnW = (panelW - 32 - gap * 3) / 4;
        int x0 = px + 16;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            actions.onSaveWaypoint(null);
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            // Converts the 0-based selection to the 1-based index Actions expects.
            actions.onTravel(selectedIndex + 1);
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            actions.onRefreshWaypoints();
            return true;
        }
        x0 += btnW + gap;
        if (hit(screenX, screenY, x0, y, btnW, btnH)) {
            // Unlike Escape, this path also runs onClose.
            close();
            if (onClose != null) onClose.run();
            return true;
        }
        // The list area runs from 88 px below the panel top down to the panel bottom.
        int listTop = py + panelH - 88;
        int listBottom = py;
        // The layout uses bottom-up coordinates; touches come top-down.
        int gy = sh - screenY;
        if (screenX >= px + 12 && screenX <= px + panelW - 12
                && gy >= listBottom && gy <= listTop) {
            int rowH = 18;
            // Rows are 18 px tall. With listTop = 432, a touch at gy = 400 gives (432 - 400) / 18
            // = 1, the second row.
            int idx = (listTop - gy) / rowH;
            if (idx >= 0 && idx < waypointLines.size()) {
                selectedIndex = idx;
                return true;
            }
        }
        // Touches outside the buttons and rows fall through, so later processors can receive them.
        return false;
    }

    private static boolean hit(int sx, int sy, int x, int y, int w, int h) {
        // Flips the top-down touch y into the bottom-up layout space.
        int gy = Gdx.graphics.getHeight() - sy;
        return sx >= x && sx <= x + w && gy >= y && gy <= y + h;
    }

    public void render() {
        if (!visible) return;
        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();
        int panelW = Math.min(420, sw - 40);
        int panelH = Math.min(320, sh - 80);
        int px = (sw - panelW) / 2;
        int py = (sh - panelH) / 2;

        // Reset every frame, so drawing follows the current window size.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, sw, sh);
        shapes.setProjectionMatrix(batch.getProjectionMatrix());
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Translucent full-screen shade behind the panel; blending must be on for its alpha.
        shapes.setColor(0, 0, 0, 0.55f);
        shapes.rect(0, 0, sw, sh);
        shapes.setColor(0.12f, 0.12f, 0.18f, 0.95f);
        shapes.rect(px, py, panelW, panelH);
        int y = py + panelH - 52;
        int btnH = 28;
        int gap = 8;
        int btnW = (panelW - 32 - gap * 3) / 4;
        shapes.setColor(0.25f, 0.35f, 0.65f, 1f);
        // Same button formula as touchDown(), so drawn buttons line up with their hit areas.
        shapes.rect(px + 16, y, btnW, btnH);
        shapes.rect(px + 16 + btnW + gap, y, btnW, btnH);
        shapes.rect(px + 16 + (btnW + gap) * 2, y, btnW, btnH);
        shapes.rect(px + 16 + (btnW + gap) * 3, y, btnW, btnH);
        shapes.end();

        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "TARDIS Console", px + 16, py + panelH - 16);
        small.setColor(0.75f, 0.75f, 0.75f, 1f);
        small.draw(batch, "Save exterior parking spots and travel your TARDIS.", px + 16, py + panelH - 36);
        int listY = py + panelH - 88;
        for (int i = 0; i < waypointLines.size(); i++) {
            // Rows are drawn 18 px apart to match rowH in touchDown(), and the selected row is
            // tinted blue.
            if (i == selectedIndex) small.setColor(0.3f, 0.45f, 1f, 1f);
            else small.setColor(Color.WHITE);
            small.draw(batch, waypointLines.get(i), px + 20, listY - i * 18);
        }
        if (waypointLines.isEmpty()) {
            small.setColor(0.6f, 0.6f, 0.6f, 1f);
            small.draw(batch, "(no waypoints — use Save to store exterior location)", px + 20, listY);
        }
        // Each label is centered in its button by its measured width and height.
        layout.setText(small, "Save");
        small.draw(batch, "Save", px + 16 + (btnW - layout.width) / 2f,
                y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Travel");
        small.draw(batch, "Travel", px + 16 + btnW + gap + (btnW - layout.width) / 2f,
                y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Refresh");
        small.draw(batch, "Refresh", px + 16 + (btnW + gap) * 2 + (btnW - layout.width) / 2f,
                y + btnH / 2f + layout.height / 2f - 2);
        layout.setText(small, "Close");
        small.draw(batch, "Close", px + 16 + (btnW + gap) * 3 + (btnW - layout.width) / 2f,
                y + btnH / 2f + layout.height / 2f - 2);
        // The status line is drawn only when non-empty, near the panel bottom.
        if (status != null && !status.isEmpty()) {
            small.setColor(0.9f, 0.9f, 0.5f, 1f);
            small.draw(batch, status, px + 16, py + 18);
        }
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }
}
