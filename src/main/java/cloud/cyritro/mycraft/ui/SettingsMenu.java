/*
 * Draws a full-screen settings overlay and turns clicks on it into changes to a shared
 * GameSettings object. The constructor builds one array of Row objects per tab, and each Row reads
 * and writes one settings field through small getter and setter lambdas, so the values shown are
 * always live. Both render and touchDown work out the same panel, tab, close-box and row geometry
 * from the screen size and GUI scale, so any layout change must be made in both. A plus or minus
 * click changes the field and then calls settings.save(). close() hides the overlay and runs
 * onClose, and the Escape key calls it too.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.utils.Disposable;

/**
 * Settings overlay with five tabs (Display/UI, World/Graphics, Audio,
 * Controls, Help) and a list of label / current-value pairs with plus /
 * minus buttons (only present for adjustable rows). Settings are saved on
 * every change.
 */
public final class SettingsMenu extends InputAdapter implements Disposable {

    /**
     * Every row lambda reads and writes this object's public fields directly, so an edit takes
     * effect at once for any other code holding the same instance.
     */
    private final GameSettings settings;

    /**
     * The batch and the shape renderer share one projection matrix, which render sets up each
     * frame.
     */
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * Two separate font instances, because each frame gives the title font and the row font
     * different scales.
     */
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();

    /**
     * Gates render, touchDown and keyDown, and the caller sets it to true to open the overlay.
     */
    public boolean visible;
    /**
     * Optional callback run by close(), and it may be left null.
     */
    public Runnable onClose;

    /**
     * Index into both tabs and sections, so those two arrays must keep the same length and order.
     */
    private int activeTab = 0;
    private final String[] tabs;

    /** A row in one of the tabs. Adjustable rows have plus/minus hit boxes. */
    private abstract static class Row {
        final String label;
        /**
         * False rows get no "[ - ]  [ + ]" text and are skipped during hit testing.
         */
        final boolean interactive;

        /**
         * The one-argument constructor makes an adjustable row, and only readOnly passes false.
         */
        private Row(String label) { this(label, true); }

        Row(String label, boolean interactive) {
            this.label = label;
            this.interactive = interactive;
        }

        /** Render the current value text. */
        abstract String text();

        /** Apply the "+" behavior. */
        abstract void plus();

        /** Apply the "-" behavior. */
        abstract void minus();

        // ----------------------------------------------------------- Row types

        static Row intRange(String label, int lo, int hi, int step,
                            IntGetter g, IntSetter s) {
            // Plus and minus clamp to [lo, hi]. For example, a GUI scale of 295 plus 10 gives
            // min(300, 305) = 300.
            return new Row(label) {
                String text() { return Integer.toString(g.get()); }
                void plus() { s.set(Math.min(hi, g.get() + step)); }
                void minus() { s.set(Math.max(lo, g.get() - step)); }
            };
        }

        /**
         * Any value of 0 or less shows "Auto", and minus never goes below 0. With step 4, a range
         * of 4 goes to 0 and then shows "Auto".
         */
        static Row intRangeAuto(String label, int hi, int step,
                                IntGetter g, IntSetter s) {
            return new Row(label) {
                String text() {
                    int v = g.get();
                    return v <= 0 ? "Auto" : Integer.toString(v);
                }
                void plus() { s.set(Math.min(hi, g.get() + step)); }
                void minus() { s.set(Math.max(0, g.get() - step)); }
            };
        }

        static Row intSteps(String label, int[] steps, IntGetter g, IntSetter s) {
            return new Row(label) {
                // Snaps a value that may not be in the list to its closest step, and ties go to
                // the lower index because of the strict <. For example, 40 against {16, 32, 48, …}
                // gives differences 24, 8, 8, so index 1 (32) is picked, plus sets 48 and minus
                // sets 16.
                private int indexOfNearest(int v) {
                    int best = 0;
                    int bestDiff = Math.abs(steps[0] - v);
                    for (int i = 1; i < steps.length; i++) {
                        int d = Math.abs(steps[i] - v);
                        if (d < bestDiff) { bestDiff = d; best = i; }
                    }
                    return best;
                }
                String text() { return Integer.toString(g.get()); }
                void plus() {
                    int idx = indexOfNearest(g.get());
                    // Stops at the last step instead of wrapping, and minus likewise stops at
                    // index 0.
                    s.set(steps[Math.min(steps.length - 1, idx + 1)]);
                }
                void minus() {
                    int idx = indexOfNearest(g.get());
                    s.set(steps[Math.max(0, idx - 1)]);
                }
            };
        }

        static Row floatStep(String label, float lo, float hi, float step,
                             FloatGetter g, FloatSetter s) {
            return new Row(label) {
                // Shown with two decimals. The stored float is the clamped result of repeated
                // additions, so it may not be an exact multiple of step.
                String text() { return String.format("%.2f", g.get()); }
                void plus() { s.set(Math.min(hi, g.get() + step)); }
                void minus() { s.set(Math.max(lo, g.get() - step)); }
            };
        }

        /**
         * Not a toggle: plus always sets ON and minus always sets OFF.
         */
        static Row bool(String label, BoolGetter g, BoolSetter s) {
            return new Row(label) {
                String text() { return g.get() ? "ON" : "OFF"; }
                void plus() { s.set(true); }
                void minus() { s.set(false); }
            };
        }

        /**
         * Cycles through options, wrapping in both directions. With three options, minus from
         * index 0 gives (0 - 1 + 3) % 3 = 2. A current value not in the list counts as index 0, so
         * plus from it sets options[1].
         */
        static Row string(String label, String[] options, StringGetter g, StringSetter s) {
            return new Row(label) {
                String text() { return g.get(); }
                private int indexOf(String v) {
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].equals(v)) return i;
                    }
                    return 0;
                }
                void plus() {
                    int idx = indexOf(g.get());
                    s.set(options[(idx + 1) % options.length]);
                }
                void minus() {
                    int idx = indexOf(g.get());
                    s.set(options[(idx - 1 + options.length) % options.length]);
                }
            };
        }

        /**
         * A label and value pair with no-op buttons, marked non-interactive so touchDown ignores
         * it.
         */
        static Row readOnly(String label, String value) {
            return new Row(label, false) {
                String text() { return value; }
                void plus() {}
                void minus() {}
            };
        }
    }

    // -------------------------------------------------------------- sections

    private final Row[][] sections;

    /**
     * Sections are built once. Values stay live through the lambdas, but the Help rows capture the
     * mobile or desktop choice made by MobileUi.active() at this point.
     */
    public SettingsMenu(GameSettings settings) {
        this.settings = settings;
        this.tabs = new String[]{"Display/UI", "World/Graphics", "Audio", "Controls", "Help"};
        this.sections = new Row[][] {
            displaySection(),
            worldSection(),
            audioSection(),
            controlsSection(),
            buildHelpSection()
        };
    }

    /**
     * Starts with a header row, then splits each help line at its first colon into label and
     * value. For example, "Jump: Space" becomes "Jump" and "Space". A line with no colon, or one
     * that starts with a colon, becomes a label with an empty value.
     */
    private static Row[] buildHelpSection() {
        boolean mobile = MobileUi.active();
        String[] lines = mobile ? MobileUi.MOBILE_CONTROL_HELP : MobileUi.DESKTOP_CONTROL_HELP;
        String header = mobile ? "Mobile controls" : "Keyboard & mouse";
        String subtitle = mobile ? "(on-screen buttons + touch)" : "(see Controls tab for sensitivity)";
        // One slot more than the number of lines, for the header row.
        Row[] rows = new Row[lines.length + 1];
        rows[0] = Row.readOnly(header, subtitle);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int colon = line.indexOf(':');
            if (colon > 0) {
                rows[i + 1] = Row.readOnly(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            } else {
                rows[i + 1] = Row.readOnly(line, "");
            }
        }
        return rows;
    }

    private Row[] displaySection() {
        return new Row[] {
            Row.intRange("GUI scale (%)", 50, 300, 10, () -> settings.guiScalePercent, v -> settings.guiScalePercent = v),
            Row.bool("Fullscreen", () -> settings.fullscreen, v -> settings.fullscreen = v),
            Row.intRange("Max FPS", 30, 240, 10, () -> settings.maxFPS, v -> settings.maxFPS = v),
            Row.bool("Minimap", () -> settings.showMinimap, v -> settings.showMinimap = v),
            Row.intSteps("Minimap Range", new int[] {16, 32, 48, 64, 96, 128}, () -> settings.minimapRangeBlocks, v -> settings.minimapRangeBlocks = v),
            Row.intSteps("Minimap Size", new int[] {120, 150, 180, 220, 280}, () -> settings.minimapSizePx, v -> settings.minimapSizePx = v),
            Row.intRangeAuto("Nametag range (chunks)", 60, 4, () -> settings.nametagRangeChunks, v -> settings.nametagRangeChunks = v)
        };
    }

    private Row[] worldSection() {
        return new Row[] {
            Row.intRange("Render distance", 1, 128, 1, () -> settings.renderDistance, v -> settings.renderDistance = v),
            Row.intRange("Sync distance", 1, 4, 1, () -> settings.syncDistance, v -> settings.syncDistance = v),
            Row.floatStep("Pixel ratio", 0.5f, 2.0f, 0.25f, () -> settings.pixelRatio, v -> settings.pixelRatio = v),
            Row.string("Lighting", new String[] {"off", "basic", "smooth"}, () -> settings.lightingEffects, v -> settings.lightingEffects = v),
            Row.string("Shadows", new String[] {"off", "low", "high"}, () -> settings.shadowQuality, v -> settings.shadowQuality = v),
            Row.string("NPCs", new String[] {"simple", "complex"}, () -> settings.npcComplexity, v -> settings.npcComplexity = v),
            Row.bool("Particles", () -> settings.particles, v -> settings.particles = v),
            Row.bool("Auto jump (1-block steps)", () -> settings.autoJump, v -> settings.autoJump = v),
            Row.bool("Antialiasing", () -> settings.antialiasing, v -> settings.antialiasing = v),
            Row.bool("Fog", () -> settings.distanceFog, v -> settings.distanceFog = v),
            Row.bool("Clouds", () -> settings.clouds, v -> settings.clouds = v),
            Row.bool("Reflections", () -> settings.reflections, v -> settings.reflections = v),
            Row.bool("AI optimizer", () -> settings.aiOptimization, v -> settings.aiOptimization = v),
        };
    }

    private Row[] audioSection() {
        return new Row[] {
            Row.bool("Audio", () -> settings.audioEnabled, v -> settings.audioEnabled = v),
            Row.bool("Music", () -> settings.musicEnabled, v -> settings.musicEnabled = v),
        };
    }

    private Row[] controlsSection() {
        return new Row[] {
            Row.floatStep("Mouse sensitivity", 0.01f, 1.0f, 0.01f, () -> settings.mouseSensitivity, v -> settings.mouseSensitivity = v),
            Row.floatStep("Controller sensitivity", 0.01f, 1.0f, 0.01f, () -> settings.controllerSensitivity, v -> settings.controllerSensitivity = v),
            Row.bool("Invert Y", () -> settings.invertY, v -> settings.invertY = v),
            Row.readOnly("Move forward", "W"),
            Row.readOnly("Move backward", "S"),
            Row.readOnly("Move left", "A"),
            Row.readOnly("Move right", "D"),
            Row.readOnly("Jump / Fly up", "Space"),
            Row.readOnly("Fly down", "Shift"),
            Row.readOnly("Toggle fly", "F")
        };
    }

    // ------------------------------------------------------------------ render

    public void render() {
        if (!visible) return;

        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // Stays at 1 until the shorter screen side passes 1080 pixels. For example, a 3840x2160
        // screen gives 2, and a GUI scale of 150% then makes uiScale 3.
        float dpiScale = Math.max(1f, Math.min(w, h) / 1080f);
        float uiScale = dpiScale * (settings.guiScalePercent / 100f);
        font.getData().setScale(1.1f * uiScale);
        small.getData().setScale(0.9f * uiScale);

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // setToOrtho2D changes the batch's matrix in place and returns it, so both renderers draw
        // in y-up pixel coordinates with the origin at the bottom left.
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Dims the whole game view with 70% black before the panel is drawn.
        shapes.setColor(0, 0, 0, 0.7f);
        shapes.rect(0, 0, w, h);

        // Opaque backdrop.
        shapes.setColor(0.08f, 0.10f, 0.13f, 1f);
        // The panel is capped at 860x720 scaled units, keeps a 40-unit scaled margin on each side
        // of small screens, and is centred.
        float pw = Math.min(860 * uiScale, w - 80 * uiScale);
        float ph = Math.min(720 * uiScale, h - 80 * uiScale);
        float px = (w - pw) / 2f;
        float py = (h - ph) / 2f;
        shapes.rect(px, py, pw, ph);

        float tabY = py + ph - 64 * uiScale;
        float tabH = 30 * uiScale;
        // The panel width minus 24 units of padding on each side is split evenly among the tabs,
        // and each tab box is drawn 6 units narrower to leave a gap.
        float tabW = (pw - 48 * uiScale) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            shapes.setColor(i == activeTab ? 0.12f : 0.05f, 0.18f, 0.24f, 1f);
            shapes.rect(px + 24 * uiScale + i * tabW, tabY, tabW - 6 * uiScale, tabH);
        }

        float closeSize = 30 * uiScale;
        float closeX = px + pw - closeSize - 14 * uiScale;
        float closeY = py + ph - closeSize - 14 * uiScale;
        shapes.setColor(0.55f, 0.13f, 0.13f, 1f);
        shapes.rect(closeX, closeY, closeSize, closeSize);
        shapes.end();

        // The text uses the same pixel projection as the shapes, so the labels line up with the
        // boxes drawn above.
        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        font.draw(batch, "Settings  (Esc or X to return to game)", px + 24 * uiScale, py + ph - 24 * uiScale);
        font.setColor(Color.WHITE);
        font.draw(batch, "X",
            closeX + closeSize * .34f, closeY + closeSize * .74f);

        float tabYText = py + ph - 42 * uiScale;
        for (int i = 0; i < tabs.length; i++) {
            float tx = px + 24 * uiScale + i * tabW + 8 * uiScale;
            small.setColor(i == activeTab ? Color.WHITE : Color.LIGHT_GRAY);
            small.draw(batch, tabs[i], tx, tabYText);
        }

        // Row baselines start 110 scaled units below the panel top and step down 34 units per row.
        // touchDown uses the same formula, so the two must change together.
        Row[] rows = sections[activeTab];
        for (int i = 0; i < rows.length; i++) {
            float ry = py + ph - 110 * uiScale - i * (34 * uiScale);
            small.setColor(Color.WHITE);
            small.draw(batch, rows[i].label, px + 24 * uiScale, ry);
            // The value column sits 300 units left of the panel's right edge, and the button text
            // sits 110 units left of it.
            small.draw(batch, rows[i].text(), px + pw - 300 * uiScale, ry);
            if (rows[i].interactive) {
                small.draw(batch, "[ - ]  [ + ]", px + pw - 110 * uiScale, ry);
            }
        }
        small.setColor(Color.LIGHT_GRAY);
        small.draw(batch, "Click tabs to switch sections. Settings auto-save.",
            px + 24 * uiScale, py + 24 * uiScale);

        batch.end();
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Returns false while hidden so that later input processors receive the touch.
        if (!visible) return false;
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        float dpiScale = Math.max(1f, Math.min(w, h) / 1080f);
        float uiScale = dpiScale * (settings.guiScalePercent / 100f);
        float pw = Math.min(860 * uiScale, w - 80 * uiScale);
        float ph = Math.min(720 * uiScale, h - 80 * uiScale);
        float px = (w - pw) / 2f;
        float py = (h - ph) / 2f;
        // Input y counts from the top of the screen, so it is flipped into the bottom-up
        // coordinates used for drawing.
        float ay = h - screenY;

        float closeSize = 30 * uiScale;
        float closeX = px + pw - closeSize - 14 * uiScale;
        float closeY = py + ph - closeSize - 14 * uiScale;
        // Edges are inclusive, and the close box is checked before tabs and rows, so it wins
        // wherever they overlap.
        if (screenX >= closeX && screenX <= closeX + closeSize
            && ay >= closeY && ay <= closeY + closeSize) {
            close();
            return true;
        }

        float tabY = py + ph - 64 * uiScale;
        float tabH = 30 * uiScale;
        float tabW = (pw - 48 * uiScale) / tabs.length;
        // Only the tab band is tested here, and a click in the gap between tabs falls through to
        // the row check.
        if (ay >= tabY && ay <= tabY + tabH) {
            for (int i = 0; i < tabs.length; i++) {
                float tx = px + 24 * uiScale + i * tabW;
                if (screenX >= tx && screenX <= tx + tabW - 6 * uiScale) {
                    activeTab = i;
                    return true;
                }
            }
        }

        // Plus / minus row buttons.
        Row[] rows = sections[activeTab];
        for (int i = 0; i < rows.length; i++) {
            if (!rows[i].interactive) continue;
            float ry = py + ph - 110 * uiScale - i * (34 * uiScale);
            // Each row's hit band runs from 16 units below its baseline to 8 units above it.
            float ry0 = ry - 16 * uiScale;
            float minusX = px + pw - 110 * uiScale;
            // The minus box starts 110 units and the plus box 66 units from the panel's right
            // edge, each 30 units wide.
            float plusX = px + pw - 66 * uiScale;
            if (ay < ry0 || ay > ry0 + 24 * uiScale) continue;
            if (screenX >= minusX && screenX <= minusX + 30 * uiScale) {
                rows[i].minus();
                // Saves right after each change, so nothing is left to write when the overlay
                // closes.
                settings.save();
                return true;
            }
            if (screenX >= plusX && screenX <= plusX + 30 * uiScale) {
                rows[i].plus();
                settings.save();
                return true;
            }
        }

        // Consumes every touch while visible, including misses, so clicks never reach the game
        // behind the overlay.
        return true;
    }

    /**
     * visible is cleared before the callback runs, so onClose sees the overlay already closed.
     */
    public void close() {
        visible = false;
        if (onClose != null) onClose.run();
    }

    @Override
    public boolean keyDown(int keycode) {
        // Reacts only to Escape and only while visible. Every other key returns false and passes
        // on.
        if (visible && keycode == com.badlogic.gdx.Input.Keys.ESCAPE) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        // Frees the GPU and native resources of all four renderers and fonts, and the menu must
        // not be rendered after this.
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }

    /**
     * Primitive-typed targets for the section lambdas, letting each row bind directly to an int,
     * float, String or boolean settings field.
     */
    private interface IntGetter { int get(); }
    private interface IntSetter { void set(int v); }
    private interface FloatGetter { float get(); }
    private interface FloatSetter { void set(float v); }
    private interface StringGetter { String get(); }
    private interface StringSetter { void set(String v); }
    private interface BoolGetter { boolean get(); }
    private interface BoolSetter { void set(boolean v); }
}
