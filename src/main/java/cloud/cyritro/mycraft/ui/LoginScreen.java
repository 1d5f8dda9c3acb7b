/*
 * Runs the sign-in form with an animated block-world backdrop behind it, doing password login and
 * browser-based linked sign-in. Each frame, render rebuilds the AuthUi layout from the window
 * size, visible field count, scroll offset and linked-provider count, polls any pending browser
 * handoff, and draws the world, card, fields and status message. Keyboard and touch input edit the
 * three StringBuilders through fieldBuilder, whose index mapping depends on showServerField.
 * Network replies are posted back with Gdx.app.postRunnable, so every shared field (busy, message,
 * linked, handoff) is only changed on the render thread. A successful login or handoff claim ends
 * with app.showStart().
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.Mycraft;
import cloud.cyritro.mycraft.input.PointerLock;
import cloud.cyritro.mycraft.net.LinkedSignIn;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

public final class LoginScreen extends InputAdapter implements Screen {

    private final Mycraft app;
    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final BitmapFont font = Fonts.create();
    private final BitmapFont small = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    private final StringBuilder serverUrl = new StringBuilder();
    private final StringBuilder username = new StringBuilder();
    private final StringBuilder password = new StringBuilder();
    private boolean rememberPassword;
    private boolean showServerField;
    private int activeField;
    private String message = "";
    private Color messageColor = Color.WHITE;
    private boolean busy;
    /**
     * Recomputed at the start of every render; input handlers use the previous frame's layout and
     * it stays null until the first frame.
     */
    private AuthUi.AuthFormLayout uiLayout;
    private float scrollOffset;
    private float touchLastY;

    /**
     * Ids of server-configured providers, in LinkedSignIn.PROVIDERS order; index i pairs with
     * uiLayout.linkedButtons[i].
     */
    private String[] linked = new String[0];
    /**
     * Base URL whose provider list was last requested, so loadProviders does not ask again for the
     * same server.
     */
    private String providersFor;

    // Browser sign-in: token handed to the provider page, polled until claimed or expired
    private String handoff;
    /**
     * Wall-clock deadline in milliseconds after which the pending handoff is dropped.
     */
    private long handoffUntil;
    /**
     * Seconds accumulated since the last claim attempt.
     */
    private float handoffPoll;
    /**
     * Blocks a new claim request while one is outstanding.
     */
    private boolean claimInFlight;

    private com.badlogic.gdx.graphics.PerspectiveCamera demoCamera;
    private com.badlogic.gdx.graphics.g3d.ModelBatch demoBatch;
    private cloud.cyritro.mycraft.render.BlockTextures demoTextures;
    private cloud.cyritro.mycraft.render.BlockMaterials demoMaterials;
    private cloud.cyritro.mycraft.world.ChunkMesher demoMesher;
    private cloud.cyritro.mycraft.world.World demoWorld;
    private cloud.cyritro.mycraft.render.WorldRenderer demoRenderer;
    private boolean demoReady;
    private float demoTime;

    public LoginScreen(Mycraft app) {
        this.app = app;
        // Falls back to a built-in default when the session has no stored server.
        serverUrl.append(app.session.baseUrl != null ? app.session.baseUrl : "https://game-server.example/");
        if (app.session.lastUsername != null) {
            username.append(app.session.lastUsername);
        }
        // A saved password is restored only if the session also has remember-password enabled.
        if (app.session.rememberPassword && app.session.lastPassword != null) {
            password.append(app.session.lastPassword);
            rememberPassword = true;
        }
        // The server field starts hidden on mobile and is revealed by tapping the server hint.
        showServerField = !MobileUi.active();
    }

    @Override
    public void show() {
        // The screen is the only processor; it handles keys and touches itself.
        InputMultiplexer mux = new InputMultiplexer(this);
        Gdx.input.setInputProcessor(mux);
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // Frees the mouse on desktop so the pointer can reach the form.
            PointerLock.set(false);
        }
        initDemoBackground();
        loadProviders();
    }

    /**
     * Fetches which linked sign-in providers the current server offers; the trimmed URL is written
     * to session.baseUrl before the request is made.
     */
    private void loadProviders() {
        String base = serverUrl.toString().trim();
        if (base.equals(providersFor)) return;
        providersFor = base;
        app.session.baseUrl = base;
        app.api.linkedProviders()
                .whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                    // Any failure, missing key or non-object reply leaves no linked buttons.
                    if (t != null || o == null || !o.has("providers") || !o.get("providers").isJsonObject()) {
                        linked = new String[0];
                        return;
                    }
                    JsonObject p = o.getAsJsonObject("providers");
                    java.util.List<String> out = new java.util.ArrayList<>();
                    // Keeps only ids listed in LinkedSignIn.PROVIDERS whose "configured" flag is
                    // true, so unknown server keys are ignored and the button order is fixed by
                    // the client.
                    for (String id : LinkedSignIn.PROVIDERS) {
                        if (p.has(id) && p.get(id).isJsonObject()
                                && p.getAsJsonObject(id).has("configured")
                                && p.getAsJsonObject(id).get("configured").getAsBoolean()) {
                            out.add(id);
                        }
                    }
                    linked = out.toArray(new String[0]);
                }));
    }

    /**
     * Begins browser sign-in: saves the server, creates a fresh handoff token, and opens the
     * provider page; pollLinked then finishes the flow.
     */
    private void startLinked(String provider) {
        app.session.baseUrl = serverUrl.toString().trim();
        app.session.save();
        handoff = LinkedSignIn.newToken();
        // LinkedSignIn.TIMEOUT_MS is 9 minutes.
        handoffUntil = System.currentTimeMillis() + LinkedSignIn.TIMEOUT_MS;
        // Resetting the timer makes the first claim attempt wait a full 2 seconds after the
        // browser opens.
        handoffPoll = 0f;
        // Ensures one trailing slash, e.g. "host" becomes "host/" while "host/" is left alone.
        String base = app.session.baseUrl.endsWith("/") ? app.session.baseUrl : app.session.baseUrl + "/";
        Gdx.net.openURI(LinkedSignIn.startUrl(base, provider, handoff, "CloudLife"));
        message = "Finish with " + LinkedSignIn.label(provider)
                + " in your browser - allow code " + LinkedSignIn.prettyCode(handoff);
        messageColor = new Color(0.78f, 0.72f, 1f, 1f);
    }

    /**
     * Called once per frame; asks the server about the handoff token at most every 2 seconds and
     * only while no earlier request is outstanding.
     */
    private void pollLinked(float delta) {
        if (handoff == null || claimInFlight) return;
        if (System.currentTimeMillis() > handoffUntil) {
            handoff = null;
            message = "Browser sign-in timed out - try again";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        handoffPoll += delta;
        // At 60 fps this lets about 120 frames pass between claims.
        if (handoffPoll < 2f) return;
        handoffPoll = 0f;
        claimInFlight = true;
        // Captures the token so a reply can be matched to the handoff that was current when it was
        // sent.
        final String token = handoff;
        app.api.claimHandoff(token)
                .thenCompose(o -> (o != null && o.has("success") && o.get("success").getAsBoolean())
                        ? app.api.authExisting().thenApply(a -> { a.addProperty("_claimed", true); return a; })
                        : CompletableFuture.completedFuture(o))
                .whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                    claimInFlight = false;
                    // Drops the reply if the handoff was cancelled or replaced meanwhile, e.g. by
                    // submit or a new startLinked.
                    if (!token.equals(handoff)) return;
                    // Transport errors and empty replies are ignored, so polling simply retries on
                    // the next interval.
                    if (t != null || o == null) return;
                    if (o.has("_claimed")) {
                        handoff = null;
                        if (o.has("success") && o.get("success").getAsBoolean()) {
                            app.showStart();
                        } else {
                            message = o.has("error") ? o.get("error").getAsString() : "Sign-in failed";
                            messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                        }
                        return;
                    }
                    // Still waiting for the browser; keep the handoff and poll again.
                    if (o.has("pending") && o.get("pending").getAsBoolean()) {
                        return;
                    }
                    // Any other claim reply ends the handoff with its error text.
                    handoff = null;
                    message = o.has("error") ? o.get("error").getAsString() : "Sign-in failed";
                    messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                }));
    }

    @Override
    public void render(float delta) {
        Mycraft.signalReady();
        int w = Gdx.graphics.getWidth();
        int h = Gdx.graphics.getHeight();
        // Layout depends on the current window size, whether the server field is shown, the scroll
        // offset and how many linked buttons are needed.
        uiLayout = AuthUi.loginLayout(app, w, h, showServerField, scrollOffset, linked.length);
        pollLinked(delta);
        if (uiLayout.scrollable) {
            // Clamps scroll into range, e.g. maxScroll 120 with offset 150 becomes 120; a
            // non-scrollable layout resets it to 0.
            scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset));
        } else {
            scrollOffset = 0;
        }
        float uiScale = uiLayout.uiScale;
        // Mobile text is drawn larger, e.g. 1.25 × uiScale versus 1.1 × uiScale on desktop.
        font.getData().setScale((uiLayout.mobile ? 1.25f : 1.1f) * uiScale);
        small.getData().setScale((uiLayout.mobile ? 1.0f : 0.9f) * uiScale);

        // Drawn first because it fills or clears the whole screen before the 2D overlay.
        renderDemoBackground(delta);

        // setToOrtho2D rewrites the batch's matrix to pixel coordinates with the origin at the
        // bottom left; the shape renderer takes the same matrix.
        shapes.setProjectionMatrix(batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h));
        // Clips the card drawing to the scroll viewport until disableScissor below.
        AuthUi.enableViewportScissor(w, uiLayout);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        AuthUi.drawCard(shapes, uiLayout);
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.drawField(shapes, uiLayout.fields[i], activeField == i);
        }
        float box = 22 * uiScale;
        AuthUi.drawCheckbox(shapes, uiLayout.checkbox.x, uiLayout.checkbox.y + 6 * uiScale, box, rememberPassword);
        AuthUi.drawButton(shapes, uiLayout.primaryButton, true);
        AuthUi.drawButton(shapes, uiLayout.secondaryButton, false);
        // Bounded by both lengths so a layout with fewer slots than providers, or the reverse,
        // never indexes past either array.
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            AuthUi.Rect r = uiLayout.linkedButtons[i];
            // The google button gets a light background and dark text; every other provider uses a
            // dark background with light text.
            if ("google".equals(linked[i])) {
                shapes.setColor(0.95f, 0.95f, 0.97f, 1f);
            } else {
                shapes.setColor(0.106f, 0.157f, 0.22f, 1f);
            }
            shapes.rect(r.x, r.y, r.w, r.h);
        }
        shapes.end();

        // Text is drawn after the shapes so it lands on top of the field and button backgrounds.
        batch.setProjectionMatrix(shapes.getProjectionMatrix());
        batch.begin();
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, uiLayout.title, w / 2f,
                uiLayout.cardY + uiLayout.cardH - 28 * uiScale, Color.WHITE);
        for (int i = 0; i < uiLayout.fields.length; i++) {
            AuthUi.Rect field = uiLayout.fields[i];
            small.setColor(0.7f, 0.78f, 0.85f, 1f);
            small.draw(batch, uiLayout.fieldLabels[i], field.x, field.y + field.h + 6 * uiScale);
            small.setColor(Color.WHITE);
            String value = fieldText(i);
            if (isPasswordField(i)) {
                // Password text is masked before display; the underlying builder keeps the real
                // characters.
                value = AuthUi.maskPassword(value);
            }
            // The underscore cursor is shown only on desktop, where typing goes to the active
            // field.
            if (activeField == i && !uiLayout.mobile) {
                value = value + "_";
            }
            small.draw(batch, value, field.x + 10 * uiScale, field.y + field.h * 0.38f);
        }
        small.setColor(0.85f, 0.9f, 0.95f, 1f);
        small.draw(batch, "Remember password", uiLayout.checkbox.x + 30 * uiScale, uiLayout.checkbox.y + 22 * uiScale);
        font.setColor(Color.WHITE);
        AuthUi.drawCentered(font, batch, layout, busy ? "Connecting..." : uiLayout.primaryLabel,
                uiLayout.primaryButton.x + uiLayout.primaryButton.w / 2,
                uiLayout.primaryButton.y + uiLayout.primaryButton.h * 0.62f, Color.WHITE);
        small.setColor(0.75f, 0.82f, 0.95f, 1f);
        AuthUi.drawCentered(small, batch, layout, uiLayout.secondaryLabel,
                uiLayout.secondaryButton.x + uiLayout.secondaryButton.w / 2,
                uiLayout.secondaryButton.y + uiLayout.secondaryButton.h * 0.58f, new Color(0.75f, 0.82f, 0.95f, 1f));
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            AuthUi.Rect r = uiLayout.linkedButtons[i];
            String name = LinkedSignIn.label(linked[i]);
            layout.setText(small, "Continue with " + name);
            // Uses the full "Continue with X" only if it fits within the button width less 16 ×
            // uiScale of padding; otherwise just the provider name.
            String text = layout.width < r.w - 16 * uiScale ? "Continue with " + name : name;
            Color c = "google".equals(linked[i]) ? new Color(0.12f, 0.12f, 0.12f, 1f) : new Color(0.78f, 0.84f, 0.88f, 1f);
            small.setColor(c);
            AuthUi.drawCentered(small, batch, layout, text, r.x + r.w / 2, r.y + r.h * 0.6f, c);
        }
        // With the server field hidden, a tappable hint shows the server without its scheme; on
        // desktop with the field shown, keyboard hints are drawn instead.
        if (!showServerField && uiLayout.serverLink != null) {
            small.setColor(0.55f, 0.65f, 0.78f, 1f);
            String hint = "Server: " + trimUrl(serverUrl.toString()) + "  (tap to change)";
            AuthUi.drawCentered(small, batch, layout, hint, w / 2f, uiLayout.serverLink.y + 16 * uiScale,
                    new Color(0.55f, 0.65f, 0.78f, 1f));
        } else if (!uiLayout.mobile) {
            small.setColor(0.55f, 0.65f, 0.78f, 1f);
            small.draw(batch, "[Tab] next field   [Enter] sign in",
                    uiLayout.cardX + 24 * uiScale, uiLayout.cardY + 18 * uiScale);
        }
        batch.end();
        AuthUi.disableScissor();

        // Drawn after the scissor is turned off so the status line stays visible outside the
        // scroll viewport.
        if (!message.isEmpty()) {
            batch.setProjectionMatrix(shapes.getProjectionMatrix());
            batch.begin();
            small.setColor(messageColor);
            // Placed below the viewport when scrolling, otherwise just below the card.
            float msgY = uiLayout.scrollable ? uiLayout.viewportBottom + 14 * uiScale : uiLayout.cardY - 14 * uiScale;
            AuthUi.drawCentered(small, batch, layout, message, w / 2f, msgY, messageColor);
            batch.end();
        }
    }

    /**
     * Only the 3D camera needs resizing; the 2D layout is rebuilt every frame from the current
     * size.
     */
    @Override
    public void resize(int width, int height) {
        if (demoCamera != null) {
            demoCamera.viewportWidth = width;
            demoCamera.viewportHeight = height;
            demoCamera.update();
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        batch.dispose();
        shapes.dispose();
        font.dispose();
        small.dispose();
        disposeDemoBackground();
    }

    /**
     * Appends typed characters to the active field on desktop; mobile edits go through the
     * text-input dialog instead.
     */
    @Override
    public boolean keyTyped(char character) {
        if (busy || uiLayout.mobile) {
            return false;
        }
        StringBuilder target = currentFieldBuilder();
        // Only printable ASCII 32..126 is accepted; backspace, tab and enter arrive as control
        // characters here and are handled in keyDown.
        if (character >= 32 && character < 127) {
            target.append(character);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (busy || uiLayout.mobile) {
            return false;
        }
        if (keycode == Input.Keys.TAB) {
            // Cycles focus, e.g. with three fields index 2 wraps to 0.
            activeField = (activeField + 1) % uiLayout.fields.length;
            return true;
        }
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
            submit();
            return true;
        }
        if (keycode == Input.Keys.BACKSPACE) {
            StringBuilder t = currentFieldBuilder();
            // Backspace on an empty field does nothing but still consumes the key.
            if (t.length() > 0) t.deleteCharAt(t.length() - 1);
            return true;
        }
        return false;
    }

    /**
     * Scrolls the card by the vertical finger movement since the last touch event.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (busy || uiLayout == null || !uiLayout.scrollable) return false;
        // libGDX screen y grows downward, so it is flipped to the bottom-up coordinates the layout
        // uses.
        float y = Gdx.graphics.getHeight() - (float) screenY;
        // Moving the finger up gives a positive dy and increases the offset, clamped to
        // 0..maxScroll.
        float dy = y - touchLastY;
        touchLastY = y;
        scrollOffset = Math.max(0, Math.min(uiLayout.maxScroll, scrollOffset + dy));
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (busy || uiLayout == null) return false;
        float y = Gdx.graphics.getHeight() - (float) screenY;
        float x = screenX;
        // Recorded for every touch so the first drag delta starts from the press point.
        touchLastY = y;
        // Hit tests run in a fixed order and the first match wins: checkbox, sign-in, register,
        // linked buttons, server hint, then fields.
        if (uiLayout.checkbox.contains(x, y)) { rememberPassword = !rememberPassword; return true; }
        if (uiLayout.primaryButton.contains(x, y)) { submit(); return true; }
        if (uiLayout.secondaryButton.contains(x, y)) { app.showRegister(); return true; }
        for (int i = 0; i < uiLayout.linkedButtons.length && i < linked.length; i++) {
            if (uiLayout.linkedButtons[i].contains(x, y)) { startLinked(linked[i]); return true; }
        }
        if (!showServerField && uiLayout.serverLink != null && uiLayout.serverLink.contains(x, y)) {
            // Revealing the server field shifts the indices so that 0 now means the server URL,
            // which receives focus.
            showServerField = true;
            activeField = 0;
            return true;
        }
        for (int i = 0; i < uiLayout.fields.length; i++) {
            if (uiLayout.fields[i].contains(x, y)) {
                activeField = i;
                // On Android or a mobile layout, tapping a field opens the platform text dialog.
                if (Gdx.app.getType() == Application.ApplicationType.Android || uiLayout.mobile) {
                    openFieldEditor(i);
                }
                return true;
            }
        }
        // On a scrollable layout every touch is consumed, even one that hits nothing.
        if (uiLayout.scrollable) return true;
        return false;
    }

    /**
     * Shows a native text dialog prefilled with the field's current value; confirming replaces the
     * whole value with the trimmed input, cancelling changes nothing.
     */
    private void openFieldEditor(final int fieldIndex) {
        final String label = uiLayout.fieldLabels[fieldIndex];
        final String hint = isPasswordField(fieldIndex) ? "Password" : label;
        // The builder is chosen when the dialog opens, so the result goes to that field even if
        // showServerField changes before it closes.
        final StringBuilder target = fieldBuilder(fieldIndex);
        Gdx.input.getTextInput(new Input.TextInputListener() {
            public void input(String text) {
                target.setLength(0);
                if (text != null) target.append(text.trim());
            }

            public void canceled() {
            }
        }, label, target.toString(), hint);
    }

    private StringBuilder currentFieldBuilder() {
        return fieldBuilder(activeField);
    }

    /**
     * Maps a visible field index to its builder: with the server field shown 0 is URL, 1 username,
     * 2 password; without it 0 is username, 1 password; any larger index falls through to
     * password.
     */
    private StringBuilder fieldBuilder(int visibleIndex) {
        if (showServerField) {
            if (visibleIndex == 0) return serverUrl;
            if (visibleIndex == 1) return username;
            return password;
        }
        if (visibleIndex == 0) return username;
        return password;
    }

    private String fieldText(int visibleIndex) {
        return fieldBuilder(visibleIndex).toString();
    }

    private boolean isPasswordField(int visibleIndex) {
        if (showServerField) return visibleIndex == 2;
        return visibleIndex == 1;
    }

    private static String trimUrl(String url) {
        String u = url == null ? "" : url.trim();
        return u.replace("https://", "").replace("http://", "").replaceAll("/+$", "");
    }

    /**
     * Password login: validates input, stores session settings, calls login then authExisting, and
     * reports the outcome on the render thread.
     */
    private void submit() {
        if (busy) return;
        if (username.length() == 0 || password.length() == 0) {
            message = "Enter your username and password";
            messageColor = new Color(1f, 0.6f, 0.4f, 1f);
            return;
        }
        // Setting busy blocks all key and touch handling until the reply arrives.
        busy = true;
        // Cancels any browser handoff; a late poll reply then fails the token check in pollLinked.
        handoff = null;
        message = "Signing in...";
        messageColor = Color.WHITE;
        app.session.baseUrl = serverUrl.toString().trim();
        app.session.lastUsername = username.toString();
        app.session.rememberPassword = rememberPassword;
        // Without remember-password the stored password is overwritten with an empty string.
        app.session.lastPassword = rememberPassword ? password.toString() : "";
        app.session.save();
        app.api.login(username.toString(), password.toString())
                .thenCompose(o -> {
                    // On success the session is confirmed with authExisting; on failure the reply
                    // becomes a uniform failure object, taking "message" first, then "error", then
                    // a default.
                    if (o.has("success") && o.get("success").getAsBoolean()) {
                        return app.api.authExisting();
                    }
                    JsonObject fail = new JsonObject();
                    fail.addProperty("success", false);
                    fail.addProperty("error", o.has("message") ? o.get("message").getAsString()
                            : o.has("error") ? o.get("error").getAsString() : "Login failed");
                    return CompletableFuture.completedFuture(fail);
                })
                .whenComplete((o, t) -> Gdx.app.postRunnable(() -> {
                    // Cleared before any outcome so the form is usable again after both errors and
                    // failures.
                    busy = false;
                    if (t != null) {
                        message = "Network error: " + t.getMessage();
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                        return;
                    }
                    if (o != null && o.has("success") && o.get("success").getAsBoolean()) {
                        app.showStart();
                    } else {
                        message = o != null && o.has("error") ? o.get("error").getAsString() : "Login failed";
                        messageColor = new Color(1f, 0.4f, 0.4f, 1f);
                    }
                }));
    }

    /**
     * Builds a small offline world for the backdrop; any exception tears down whatever was made
     * and leaves the plain clear-color background.
     */
    private void initDemoBackground() {
        try {
            demoCamera = new com.badlogic.gdx.graphics.PerspectiveCamera(72f,
                    Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            demoCamera.near = 0.1f;
            demoCamera.far = 1000f;
            demoBatch = new com.badlogic.gdx.graphics.g3d.ModelBatch();
            demoTextures = new cloud.cyritro.mycraft.render.BlockTextures();
            demoMaterials = new cloud.cyritro.mycraft.render.BlockMaterials(demoTextures);
            demoMesher = new cloud.cyritro.mycraft.world.ChunkMesher(demoMaterials, app.settings);
            demoWorld = new cloud.cyritro.mycraft.world.World(app.api, app.settings, demoMesher);
            demoRenderer = new cloud.cyritro.mycraft.render.WorldRenderer(app.session, app.settings, demoWorld,
                    cloud.cyritro.mycraft.net.WorldClock.localOnly());

            // Creates 25 empty chunks, x and z from -2 to 2, so every block placed below lands in
            // an existing chunk.
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) {
                    cloud.cyritro.mycraft.world.Chunk c = new cloud.cyritro.mycraft.world.Chunk(cx, cz);
                    c.clearAll();
                    demoWorld.chunks.put(cloud.cyritro.mycraft.world.World.key(cx, cz), c);
                }
            }
            // Every structure stands on y = 65, the height the orbit camera looks at.
            int base = 65;
            // Trees at x = -30, -18, -6, 6, 18 and 30, each on both z = -24 and z = 24, for twelve
            // in all.
            for (int i = -30; i <= 30; i += 12) {
                placeDemoTree(i, base, -24);
                placeDemoTree(i, base, 24);
            }
            // A two-high wall seven blocks long across x = -3..3 at z = 0, stone bricks under
            // bricks.
            for (int i = -3; i <= 3; i++) {
                demoWorld.setBlockWorld(i, base, 0, cloud.cyritro.mycraft.world.BlockType.STONE_BRICKS);
                demoWorld.setBlockWorld(i, base + 1, 0, cloud.cyritro.mycraft.world.BlockType.BRICKS);
            }
            // Meshes are rebuilt only after all blocks are placed, so each chunk sees its
            // neighbours' final contents.
            for (cloud.cyritro.mycraft.world.Chunk c : demoWorld.chunks.values()) {
                demoMesher.rebuild(c, demoWorld.neighboursOf(c.cx, c.cz));
            }
            demoReady = true;
        } catch (Exception ignored) {
            demoReady = false;
            disposeDemoBackground();
        }
    }

    /**
     * Five wood blocks from y to y + 4, topped by a 3×3 layer of leaves at y + 5 centred on the
     * trunk.
     */
    private void placeDemoTree(int wx, int y, int wz) {
        for (int i = 0; i < 5; i++) {
            demoWorld.setBlockWorld(wx, y + i, wz, cloud.cyritro.mycraft.world.BlockType.WOOD);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                demoWorld.setBlockWorld(wx + dx, y + 5, wz + dz, cloud.cyritro.mycraft.world.BlockType.LEAVES);
            }
        }
    }

    private void renderDemoBackground(float delta) {
        if (demoReady && demoRenderer != null && demoBatch != null && demoCamera != null) {
            demoTime += delta;
            float radius = 55f;
            // Orbits the origin at radius 55 with angular speed 0.2 rad/s, a full circle in about
            // 31.4 s, while the height bobs between 74 and 82.
            demoCamera.position.set(
                    (float) Math.cos(demoTime * 0.2f) * radius,
                    78f + (float) Math.sin(demoTime * 0.15f) * 4f,
                    (float) Math.sin(demoTime * 0.2f) * radius);
            demoCamera.up.set(0, 1, 0);
            demoCamera.lookAt(0, 65, 0);
            demoCamera.update();
            demoRenderer.render(demoCamera, demoBatch);
        } else {
            // Without a working backdrop the screen is just cleared so the 2D overlay has a plain
            // background.
            Gdx.gl.glClearColor(0.1f, 0.13f, 0.18f, 1f);
            Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT
                    | com.badlogic.gdx.graphics.GL20.GL_DEPTH_BUFFER_BIT);
        }
    }

    /**
     * Each resource is null-checked, so this works on a partly built backdrop and repeated calls
     * do nothing; clearing demoReady sends render to the plain clear.
     */
    private void disposeDemoBackground() {
        if (demoRenderer != null) demoRenderer.dispose();
        if (demoMesher != null) demoMesher.dispose();
        if (demoMaterials != null) demoMaterials.dispose();
        if (demoTextures != null) demoTextures.dispose();
        if (demoWorld != null) demoWorld.dispose();
        if (demoBatch != null) demoBatch.dispose();
        demoRenderer = null;
        demoMesher = null;
        demoMaterials = null;
        demoTextures = null;
        demoWorld = null;
        demoBatch = null;
        demoCamera = null;
        demoReady = false;
    }
}
