/*
 * Runs the account-creation form. Each render asks AuthUi for a layout for the current size and
 * scroll offset, draws the card, four fields and two buttons, then draws the status message.
 * Desktop layouts edit the active field from the keyboard, while taps on mobile layouts or Android
 * open the platform text box. Submit validates locally, remembers the username and calls
 * app.api.register asynchronously. On success it logs in and authenticates, then switches to the
 * start screen, and every async result is applied on the GL thread through postRunnable. While
 * busy is set, input and resubmission are ignored.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

/** Create-account shell using AuthUi layout engine. */
public final class RegisterScreen extends InputAdapter implements Screen {
    private final Mycraft app;
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Field buffers indexed 0 to 3 by activeField and fieldBuilder; the values array in render
     * must keep this same order.
     */
    private final StringBuilder username = new StringBuilder();
    private final StringBuilder email = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private final StringBuilder confirmPassword = new StringBuilder();
    private int activeField;
    private String message = "";
    private Color messageColor = Color.WHITE;
    /**
     * Set from an accepted submit until the last request result is handled. All input handlers
     * return false while it is set.
     */
    private boolean busy;

    /**
     * Rebuilt on every render; touch handlers skip input while it is still null before the first
     * frame.
     */
    private AuthUi.AuthFormLayout uiLayout;
    /**
     * Scroll distance in pixels, kept within 0 to maxScroll.
     */
    private float scrollOffset;
    /**
     * Y-up position of the previous touch, used as the base for drag deltas.
     */
    private float touchLastY;

    public RegisterScreen(Mycraft app) {
        this.app = app;
        if (app.session.lastUsername != null) username.append(app.session.lastUsername);
    }

    @Override public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(this));
        // Frees the desktop cursor so the form can be clicked.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) PointerLock.set(false);
    }

    @Override public void render(float delta) {
        Mycraft.signalReady();
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Because the layout is rebuilt from the current size every frame, resize needs no handler
        // and scroll changes show on the next frame.
        uiLayout = AuthUi.registerLayout(app, w, h, scrollOffset);
        // Clamps again here because a new size can shrink maxScroll; a layout that does not scroll
        // resets the offset to 0.
        if (uiLayout.scrollable) scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset));
        else scrollOffset = 0;
        float s = uiLayout.uiScale;
        font.getData().setScale((uiLayout.mobile ? 1.15f : 1.05f) * s);
        small.getData().setScale((uiLayout.mobile ? 1.0f : 0.9f) * s);

        Gdx.gl.glClearColor(0.08f, 0.11f, 0.16f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // setToOrtho2D returns the matrix, so shapes and later the batch share one y-up pixel
        // projection.
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        AuthUi.enableViewportScissor(w, uiLayout);
        // All shapes go in one filled pass before any text, because a ShapeRenderer pass and a
        // SpriteBatch pass cannot be open at once.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        AuthUi.drawCard(shapes, uiLayout);
        for (int i = 0; i < uiLayout.fields.length; i++)
            AuthUi.drawField(shapes, uiLayout.fields[i], activeField == i);
        AuthUi.drawButton(shapes, uiLayout.primaryButton, true);
        AuthUi.drawButton(shapes, uiLayout.secondaryButton, false);
        shapes.end();

        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, uiLayout.title, w / 2f, uiLayout.cardY + uiLayout.cardH - 28f * s, Color.WHITE);
        // Password fields are only ever drawn in masked form.
        String[] values = { username.toString(), email.toString(), AuthUi.maskPassword(password), AuthUi.maskPassword(confirmPassword) };
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.Rect field = uiLayout.fields[i];
            small.setColor(0.7f, 0.78f, 0.85f, 1f);
            // Each label sits 6*s above the top of its field.
            small.draw(batch, uiLayout.fieldLabels[i], field.x, field.y + field.h + 6f * s);
            small.setColor(Color.WHITE);
            String value = values[i];
            // The typed "_" cursor appears only on desktop layouts and only for username and
            // email, never for the password fields.
            if (activeField == i && !uiLayout.mobile && i < 2) value += "_";
            small.draw(batch, value, field.x + 10f * s, field.y + field.h * 0.38f);
        }
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, busy ? "Creating account..." : uiLayout.primaryLabel,
                uiLayout.primaryButton.x + uiLayout.primaryButton.w / 2f,
                uiLayout.primaryButton.y + uiLayout.primaryButton.h * 0.62f, Color.WHITE);
        small.setColor(0.75f, 0.82f, 0.95f, 1f);
        AuthUi.drawCentered(small, batch, layout, uiLayout.secondaryLabel,
                uiLayout.secondaryButton.x + uiLayout.secondaryButton.w / 2f,
                uiLayout.secondaryButton.y + uiLayout.secondaryButton.h * 0.58f, new Color(0.75f, 0.82f, 0.95f, 1f));
        batch.end();
        AuthUi.disableScissor();

        if (!message.isEmpty()) {
            batch.setProjectionMatrix(shapes.getProjectionMatrix());
            batch.begin();
            small.setColor(messageColor);
            // The message goes 14*s above the viewport bottom when scrolling, otherwise 14*s below
            // the card. It is drawn after disableScissor.
            float msgY = uiLayout.scrollable ? uiLayout.viewportBottom + 14f * s : uiLayout.cardY - 14f * s;
            AuthUi.drawCentered(small, batch, layout, message, w / 2f, msgY, messageColor);
            batch.end();
        }
    }

    @Override public void resize(int width, int height) { }
    @Override public void pause() { }
    @Override public void resume() { }
    @Override public void hide() { }

    @Override public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
    }

    @Override public boolean keyTyped(char character) {
        if (busy || uiLayout.mobile) return false;
        // Only printable ASCII from 32 to 126 is appended; backspace and other control keys are
        // handled in keyDown.
        if (character >= 32 && character < 127) { currentField().append(character); return true; }
        return false;
    }

    @Override public boolean keyDown(int keycode) {
        if (busy || uiLayout.mobile) return false;
        // Tab cycles through fields 0, 1, 2, 3 and back to 0; Escape returns to the login screen.
        if (keycode == Input.Keys.TAB) { activeField = (activeField + 1) % 4; return true; }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) { submit(); return true; }
        if (keycode == Input.Keys.BACKSPACE) { StringBuilder t = currentField(); if (t.length() > 0) t.deleteCharAt(t.length() - 1); return true; }
        if (keycode == Input.Keys.ESCAPE) { app.showLogin(); return true; }
        return false;
    }

    @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (busy || uiLayout == null || !uiLayout.scrollable) return false;
        float y = Gdx.graphics.getHeight() - screenY;
        // Dragging upward raises y and so the offset. For example, last y 300 and new y 340 adds
        // 40, then the result is clamped to maxScroll.
        float dy = y - touchLastY;
        touchLastY = y;
        scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset + dy));
        return true;
    }

    @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (busy || uiLayout == null) return false;
        float y = Gdx.graphics.getHeight() - screenY;
        float x = screenX;
        // Recorded even when no control is hit, so a drag that follows starts from this point.
        touchLastY = y;
        if (uiLayout.primaryButton.contains(x, y)) { submit(); return true; }
        if (uiLayout.secondaryButton.contains(x, y)) { app.showLogin(); return true; }
        for (int i = 0; i < uiLayout.fields.length; i++) {
            if (uiLayout.fields[i].contains(x, y)) {
                activeField = i;
                // Android and mobile layouts ignore keyTyped, so the tap opens the platform text
                // box instead.
                if (Gdx.app.getType() == Application.ApplicationType.Android || uiLayout.mobile) openFieldEditor(i);
                return true;
            }
        }
        // On scrolling layouts, touches on empty space are still consumed.
        if (uiLayout.scrollable) return true;
        return false;
    }

    /**
     * The box is prefilled with the field's current text and uses the label as both title and
     * hint. Input replaces the whole field with the trimmed text, while cancel leaves it as it
     * was.
     */
    private void openFieldEditor(int fieldIndex) {
        final String label = uiLayout.fieldLabels[fieldIndex];
        final String hint = label;
        final StringBuilder target = fieldBuilder(fieldIndex);
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override public void input(String text) {
                target.setLength(0);
                if (text != null) target.append(text.trim());
            }
            @Override public void canceled() { }
        }, label, target.toString(), hint);
    }

    private StringBuilder currentField() { return fieldBuilder(activeField); }

    /**
     * Any index other than 0, 1 or 2 maps to confirmPassword.
     */
    private StringBuilder fieldBuilder(int index) {
        switch (index) {
            case 0: return username;
            case 1: return email;
            case 2: return password;
            default: return confirmPassword;
        }
    }

    private void submit() {
        if (busy) return;
        // Checks run in this order and stop at the first failure: username of 3 or more, an email
        // containing "@", a password of 8 or more, then a matching confirmation. So "ab" is
        // reported first whatever the other fields hold.
        if (username.length() < 3) { message = "Username must be at least 3 characters"; messageColor = new Color(1f, 0.6f, 0.4f, 1f); return; }
        if (email.length() == 0 || !email.toString().contains("@")) { message = "Enter a valid email address"; messageColor = new Color(1f, 0.6f, 0.4f, 1f); return; }
        if (password.length() < 8) { message = "Password must be at least 8 characters"; messageColor = new Color(1f, 0.6f, 0.4f, 1f); return; }
        if (!password.toString().equals(confirmPassword.toString())) { message = "Passwords do not match"; messageColor = new Color(1f, 0.6f, 0.4f, 1f); return; }
        busy = true;
        message = "Creating your account...";
        messageColor = Color.WHITE;
        // The username is saved before the request, so it is remembered even if registration
        // fails.
        app.session.lastUsername = username.toString();
        app.session.save();
        // The reply may complete off the GL thread, so all state changes are posted back. A thrown
        // error shows a network message, and anything without success true shows the server's
        // message or a fallback.
        app.api.register(username.toString(), email.toString(), password.toString(), confirmPassword.toString()).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            busy = false;
            if (t != null) { message = "Network error: " + t.getMessage(); messageColor = new Color(1f, 0.4f, 0.4f, 1f); return; }
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                message = "Account created! Signing you in...";
                messageColor = new Color(0.6f, 1f, 0.7f, 1f);
                autoLoginAfterRegister();
            } else {
                message = o != null && o.has("message") ? o.get("message").getAsString() : "Registration failed";
                messageColor = new Color(1f, 0.4f, 0.4f, 1f);
            }
        }));
    }

    private void autoLoginAfterRegister() {
        busy = true;
        // Keeps busy set through login, and chains authExisting only when login succeeds.
        // Otherwise it substitutes a failed result so the same final handler runs.
        app.api.login(username.toString(), password.toString()).thenCompose(o -> {
            if (o.has("success") && o.get("success").getAsBoolean()) return app.api.authExisting();
            JsonObject fail = new JsonObject();
            fail.addProperty("success", false); fail.addProperty("error", "Account created. Please sign in manually.");
            return CompletableFuture.completedFuture(fail);
        }).whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
            busy = false;
            if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                // The password is stored only when rememberPassword is on. Any other outcome,
                // including an exception, goes to the login screen.
                if (app.session.rememberPassword) app.session.lastPassword = password.toString();
                app.session.save();
                app.showStart();
            } else app.showLogin();
        }));
    }
}
