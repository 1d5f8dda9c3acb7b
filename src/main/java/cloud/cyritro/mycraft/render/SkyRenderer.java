/*
 * Fills the whole screen with a vertical gradient in 2D screen space, from the given sky color
 * along the bottom edge to a slightly darker zenith color along the top, with depth testing off
 * while it draws.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

public final class SkyRenderer implements Disposable {

    private final ShapeRenderer renderer = new ShapeRenderer();

    public void render(Color sky) {
        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        Color horizon = sky;
        // Each channel is darkened and clamped at 0; blue loses less, so the top leans slightly
        // toward blue.
        float zr = Math.max(0f, sky.r - 0.1f);
        float zg = Math.max(0f, sky.g - 0.1f);
        float zb = Math.max(0f, sky.b - 0.06f);
        Color zenith = new Color(zr, zg, zb, 1f);

        renderer.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        renderer.setProjectionMatrix(renderer.getProjectionMatrix());
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.rect(0, 0, w, h, horizon, horizon, zenith, zenith);
        renderer.end();
        // Depth testing is switched on afterwards whatever its state was before the call.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void dispose() {
        renderer.dispose();
    }
}
