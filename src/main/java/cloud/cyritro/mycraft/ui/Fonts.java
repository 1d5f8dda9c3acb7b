/*
 * Creates BitmapFonts from a classpath BMFont, scaled so its cap height matches libGDX's built-in
 * font at scale 1. A single mipmapped page texture is shared by every font and reloaded when
 * Gdx.app is a different instance. The calibration factor is measured once and kept in a static
 * field. A missing font file or any Throwable yields the default BitmapFont.
 */
package cloud.cyritro.mycraft.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

/** Loads the Cloud bitmap font, or falls back to LibGDX {@link BitmapFont} defaults. */
public final class Fonts {
    private static final String FNT = "fonts/cloud-ui.fnt";
    private static final String PNG = "fonts/cloud-ui.png";

    /**
     * Application the shared texture was created under.
     */
    private static Application owner;
    private static Texture texture;
    private Fonts() {}

    /** Ratio from BMFont cap height to LibGDX scale-1 cap height. */
    private static float factor = -1f;

    public static BitmapFont create() {
        try {
            FileHandle fh = Gdx.files.classpath(FNT);
            if (!fh.exists()) return new BitmapFont();
            // A different Gdx.app instance triggers a fresh texture instead of reusing the old
            // one.
            if (owner != Gdx.app || texture == null) {
                owner = Gdx.app;
                texture = new Texture(Gdx.files.classpath(PNG), true);
                texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            }
            if (factor < 0) {
                BitmapFont ref = new BitmapFont();
                BitmapFont.BitmapFontData probe = new BitmapFont.BitmapFontData(fh, false);
                // Example: a reference cap height of 10 against a BMFont cap height of 25 gives
                // 0.4; a non-positive cap height falls back to 0.42.
                factor = probe.capHeight > 0 ? ref.getCapHeight() / probe.capHeight : 0.42f;
                ref.dispose();
            }
            Scaled data = new Scaled(fh, factor);
            Array<TextureRegion> pages = new Array<>();
            pages.add(new TextureRegion(texture));
            BitmapFont f = new BitmapFont(data, pages, false);
            // setScale(1f) passes through Scaled.setScale, so nominal scale 1 already carries the
            // factor.
            data.setScale(1f);
            return f;
        } catch (Throwable t) {
            return new BitmapFont();
        }
    }

    /** BMFont data that applies the font-size calibration factor on every internal rescale. */
    private static final class Scaled extends BitmapFont.BitmapFontData {
        private final float k;

        Scaled(FileHandle fh, float k) {
            super(fh, false);
            this.k = k;
        }

        @Override
        public void setScale(float scaleX, float scaleY) {
            // A factor of zero or less means no calibration.
            float m = k > 0 ? k : 1f;
            super.setScale(scaleX * m, scaleY * m);
        }
    }
}
