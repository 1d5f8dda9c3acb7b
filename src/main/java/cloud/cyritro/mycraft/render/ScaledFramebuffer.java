/*
 * Renders the scene into a smaller off-screen buffer and stretches it back over the screen. begin
 * and end must be called as a pair: begin recreates the framebuffer only when the computed size or
 * the ratio changes, binds it and sets a matching viewport, while end unbinds it, restores the
 * full viewport and draws its color texture across the screen with a lazily created SpriteBatch. A
 * ratio at or below 1.01 tears everything down and tells the caller to draw directly.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/** Renders the scene into an off-screen FBO at a fraction of screen resolution, then upscales. */
public final class ScaledFramebuffer implements Disposable {
    private FrameBuffer fbo;
    private SpriteBatch blitBatch;
    private int lastW = -1;
    private int lastH = -1;
    private float lastRatio = -1f;

    public int renderWidth(int screenW, float pixelRatio) {
        // Ratios below 1 are clamped to 1, so this never renders above screen size; example: width
        // 1920 at ratio 1.5 gives 1280, and the result is at least 1.
        return Math.max(1, Math.round(screenW / Math.max(1f, pixelRatio)));
    }

    public int renderHeight(int screenH, float pixelRatio) {
        return Math.max(1, Math.round(screenH / Math.max(1f, pixelRatio)));
    }

    /** Begin FBO capture. Returns false when ratio <= 1.01 (caller should render directly to screen). */
    public boolean begin(int screenW, int screenH, float pixelRatio) {
        if (pixelRatio <= 1.01f) {
            // Frees the buffer and batch so direct rendering holds no off-screen memory.
            dispose();
            return false;
        }
        int w = renderWidth(screenW, pixelRatio);
        int h = renderHeight(screenH, pixelRatio);
        if (fbo == null || w != lastW || h != lastH || pixelRatio != lastRatio) {
            dispose();
            // Created with a depth attachment so the scene can depth-test while drawing into it.
            fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
            lastW = w;
            lastH = h;
            lastRatio = pixelRatio;
        }
        fbo.begin();
        Gdx.gl.glViewport(0, 0, w, h);
        return true;
    }

    /** End FBO capture and blit to the full-size back buffer. */
    public void end(int screenW, int screenH) {
        if (fbo == null) return;
        fbo.end();
        Gdx.gl.glViewport(0, 0, screenW, screenH);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Texture color = fbo.getColorBufferTexture();
        // Linear filtering blends neighbouring texels when upscaling instead of showing blocky
        // pixels.
        color.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        if (blitBatch == null) {
            blitBatch = new SpriteBatch();
        }
        blitBatch.begin();
        // The negative height flips the image vertically, because framebuffer textures come out
        // upside down relative to how SpriteBatch draws them.
        blitBatch.draw(color, 0, screenH, screenW, -screenH);
        blitBatch.end();
    }

    @Override
    public void dispose() {
        if (blitBatch != null) {
            blitBatch.dispose();
            blitBatch = null;
        }
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
        // Resetting the cached size forces the next begin to create a fresh buffer.
        lastW = -1;
        lastH = -1;
        lastRatio = -1f;
    }
}
