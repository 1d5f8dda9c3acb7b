package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.entity.PlayerVisibility;
import cloud.cyritro.mycraft.entity.RemotePlayer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a map {@code playerId -> (text, timeLeft)}; each bubble lives for
 * 5 seconds and fades out during its last second. Rendered as 2D billboards
 * in screen space using {@link PerspectiveCamera#project(Vector3)}.
 */
public final class SpeechBubble {

    /**
     * Alpha is min(1, timeLeft), so a bubble is fully opaque for the first 4 seconds and fades
     * over the last one.
     */
    private static final float TTL = 5.0f;

    private static final class Bubble {
        String text;
        float timeLeft;
    }

    private final Map<Integer, Bubble> bubbles = new HashMap<>();
    private final GlyphLayout layout = new GlyphLayout();

    public void show(int playerId, String text) {
        // There is only one bubble per player. A new message replaces the text and restarts the
        // full TTL.
        Bubble b = bubbles.computeIfAbsent(playerId, k -> new Bubble());
        b.text = text;
        b.timeLeft = TTL;
    }

    public void update(float dt) {
        Iterator<Map.Entry<Integer, Bubble>> it = bubbles.entrySet().iterator();
        while (it.hasNext()) {
            Bubble b = it.next().getValue();
            b.timeLeft -= dt;
            // The entry is removed through the iterator so the map can shrink during iteration.
            if (b.timeLeft <= 0) it.remove();
        }
    }

    /**
     * Render bubbles above each peer's head. {@code maxDistBlocks} limits
     * peers by their horizontal distance from the camera. If
     * {@code peers == null}, do nothing.
     */
    public void render(SpriteBatch sb, BitmapFont font, PerspectiveCamera cam,
                       RemotePlayer.Pool peers, float maxDistBlocks) {
        if (peers == null) return;
        for (Map.Entry<Integer, Bubble> e : bubbles.entrySet()) {
            RemotePlayer rp = peers.players.get(e.getKey());
            // Bubbles for players not in the pool are kept, not drawn, and still expire on
            // schedule.
            if (rp == null) continue;
            if (!PlayerVisibility.withinHorizontalDistance(cam, rp.position, maxDistBlocks)) {
                continue;
            }
            Bubble b = e.getValue();
            // The anchor sits 2.1 units above the player's position.
            Vector3 worldPos = new Vector3(rp.position.x, rp.position.y + 2.1f, rp.position.z);
            // Points outside the frustum, including those behind the camera, are skipped before
            // projecting.
            if (!cam.frustum.pointInFrustum(worldPos)) continue;
            // project() writes its result into the vector it is given, so a copy is passed.
            Vector3 sp = cam.project(worldPos.cpy());
            // Projected depths outside 0..1 are also dropped.
            if (sp.z < 0 || sp.z > 1) continue;
            // The measured width is used to center the text horizontally on the anchor.
            layout.setText(font, b.text);
            float alpha = Math.min(1.0f, b.timeLeft);
            font.setColor(0.53f, 0.81f, 0.92f, alpha);
            font.draw(sb, b.text, sp.x - layout.width / 2f, sp.y);
        }
        // The font is shared with other drawing, so its colour is reset after the per-bubble tint
        // and alpha.
        font.setColor(Color.WHITE);
    }

    public void clear() { bubbles.clear(); }
}
