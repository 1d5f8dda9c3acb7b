/*
 * Turns multi-touch events into movement, camera look, button presses and world taps, and draws
 * the on-screen controls. touchDown sorts each new finger in priority order: hotbar slot first,
 * then circular button. Otherwise the finger may claim the joystick and/or look region, and it
 * always becomes the world-tap candidate. touchDragged feeds the joystick or the look accumulator
 * and may cancel the tap; touchUp frees those pointers, settles the tap and releases held buttons.
 * The per-frame sampleHeld and applyMouseLook consume moveX/moveZ and the summed look deltas, and
 * recomputeLayout keeps all geometry in one Y-up pixel space.
 */
package cloud.cyritro.mycraft.input;

import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.ui.Fonts;
import cloud.cyritro.mycraft.ui.MobileUi;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

/**
 * Touch control scheme.
 *
 * <p>Screen layout: bottom-right column = Jump / Down / Fly; cycle-left/right {@code <} / {@code >}
 * buttons flank the hotbar; top-left row = Menu / Chat; lower-left area = floating joystick;
 * right side = drag-to-look; any other quick tap = world tap (attack on the left half, use on the
 * right half). All geometry is computed in Y-up coordinates (touch events arrive Y-down).
 */
public final class TouchInput extends GameInput {
    /** Circular touch buttons, index-aligned with the labels in {@link #renderControls()}. */
    private static final int BTN_JUMP = 0;
    private static final int BTN_DOWN = 1;
    private static final int BTN_FLY = 2;
    private static final int BTN_BLOCK_PREV = 3;
    private static final int BTN_BLOCK_NEXT = 4;
    private static final int BTN_CHAT = 5;
    private static final int BTN_MENU = 6;
    /**
     * Sizes every per-button array and loop; the labels array in renderControls has exactly this
     * many entries, so adding a button also needs a label there and a position in recomputeLayout.
     */
    private static final int BTN_COUNT = 7;

    /** Joystick deflection under which movement is dropped (resting-thumb drift). */
    private static final float JOY_DEAD = 0.12f;
    /** World-tap (attack/place) quick-release window, and its distance slop in base pixels. */
    private static final long TAP_MAX_MS = 280L;
    /**
     * Scaled by uiScale in cancelWorldTap, so at uiScale 1.5 a finger may wander 27 pixels and
     * still tap.
     */
    private static final float TAP_SLOP_BASE = 18f;

    private final GameSettings settings;
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = Fonts.create();
    private final GlyphLayout layout = new GlyphLayout();

    /**
     * Filled by MobileUi.hotbarBounds and read as left x, bottom y and slot size in pixels.
     */
    private final int[] hbBounds = new int[3];
    private final float[] btnX = new float[BTN_COUNT];
    private final float[] btnY = new float[BTN_COUNT];
    private final float[] btnR = new float[BTN_COUNT];
    private final boolean[] btnHeld = new boolean[BTN_COUNT];
    /**
     * Records which finger pressed each button, so touchUp releases only the buttons held by the
     * lifting finger.
     */
    private final int[] btnPointer = new int[BTN_COUNT];

    // Joystick.
    private int movePointer = -1;
    private float joyCenterX;
    private float joyCenterY;
    private float joyKnobX;
    private float joyKnobY;
    private float joyRadius;
    private float moveX; // camera-right component, -1..1
    private float moveZ; // camera-forward component, -1..1

    // Drag-to-look.
    private int lookPointer = -1;
    /**
     * Summed per-pointer drag deltas in Y-down pixels since the last frame; applyMouseLook
     * consumes and zeroes them.
     */
    private float lookAccumX;
    private float lookAccumY;

    // Layout metrics (uiScale-resolved).
    private float uiScale = 1f;
    private float screenW;
    private float screenH;

    // Quick-release world tap (positions stored Y-up, same space as hit-tests and layout).
    private int worldTapPointer = -1;
    /**
     * Only one tap candidate exists at a time; a newer touchDown replaces it.
     */
    private float worldTapX;
    private float worldTapY;
    private long worldTapTimeMs;
    private boolean worldTapCancelled;

    public TouchInput(Listener listener, GameSettings settings) {
        super(listener);
        this.settings = settings;
        // No mouse to capture on touch: the camera is always live.
        this.engaged = true;
    }

    @Override
    public void applyCursorState() {
        // No pointer lock / mouse grab on touch.
    }

    @Override
    public void sampleHeld(Camera camera) {
        // Cleared every frame so a released stick stops movement at once; blocked input also drops
        // jump and down even while those buttons are still held.
        wishMove.set(0f, 0f, 0f);
        if (!engaged || inputBlocked) {
            wantJumpOrUp = false;
            wantDown = false;
            return;
        }
        prepareMoveAxes(camera);
        if (Math.abs(moveX) > JOY_DEAD || Math.abs(moveZ) > JOY_DEAD) {
            // Camera-relative wish: unnormalized under partial deflection so partial pushes walk
            // slower; clamped to unit length on the diagonal.
            wishMove.add(forward.x * moveZ + right.x * moveX, 0f, forward.z * moveZ + right.z * moveX);
            if (wishMove.len2() > 1f) {
                wishMove.nor();
            }
        }
        wantJumpOrUp = btnHeld[BTN_JUMP];
        wantDown = btnHeld[BTN_DOWN];
    }

    @Override
    public void applyMouseLook(Camera camera, float dt) {
        if (!engaged || inputBlocked) {
            lookAccumX = 0f;
            lookAccumY = 0f;
            return;
        }
        if (lookAccumX == 0f && lookAccumY == 0f) {
            return;
        }
        // Example: a 20-pixel rightward drag at sensitivity 0.2 lowers yaw by 4 degrees. Pitch is
        // clamped to 89 degrees so the view never reaches straight up or down.
        yaw -= lookAccumX * mouseSensitivity;
        pitch += (invertY ? 1f : -1f) * lookAccumY * mouseSensitivity;
        pitch = Math.max(-89f, Math.min(89f, pitch));
        lookAccumX = 0f;
        lookAccumY = 0f;
        applyOrientationToCamera(camera);
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (inputBlocked) {
            return false;
        }
        float ay = toAy(screenY);
        // Geometry is refreshed before hit-testing so a resize or scale change never tests against
        // stale positions.
        recomputeLayout();

        // Hotbar slots are tested before buttons, so a button overlapping the bar never receives
        // the press.
        int slot = hotbarSlotAt(screenX, ay);
        if (slot >= 0) {
            if (listener != null) {
                listener.onSelectSlot(slot);
            }
            return true;
        }
        int btn = buttonAt(screenX, ay);
        if (btn >= 0) {
            btnHeld[btn] = true;
            btnPointer[btn] = pointer;
            // Jump both fires a one-shot callback and stays held, so sampleHeld keeps reporting
            // wantJumpOrUp until the finger lifts.
            if (btn == BTN_JUMP && listener != null) {
                listener.onJumpPressed();
            }
            if (btn == BTN_FLY && listener != null) {
                listener.onToggleFly();
            } else if (btn == BTN_BLOCK_PREV && listener != null) {
                listener.onWheel(-1); // previous slot
            } else if (btn == BTN_BLOCK_NEXT && listener != null) {
                listener.onWheel(1);
            } else if (btn == BTN_CHAT && listener != null) {
                listener.onOpenChat();
            } else if (btn == BTN_MENU && listener != null) {
                listener.onEscape();
            }
            return true;
        }
        // Left 40% of the width and bottom half of the screen; a touch between 40% and 45% of the
        // width starts neither joystick nor look.
        if (screenX < screenW * 0.40f && ay < screenH * 0.50f && movePointer < 0) {
            // Floating joystick anchored at the touch point.
            movePointer = pointer;
            joyCenterX = screenX;
            joyCenterY = ay;
            joyKnobX = screenX;
            joyKnobY = ay;
            updateJoystick(screenX, ay);
            // Still a world tap candidate.
        }
        if (screenX >= screenW * 0.45f && lookPointer < 0) {
            lookPointer = pointer;
        }
        beginWorldTap(pointer, screenX, ay);
        // Swallow the press; a quick release is handled as a world tap.
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (inputBlocked) {
            return false;
        }
        float ay = toAy(screenY);
        if (pointer == movePointer) {
            updateJoystick(screenX, ay);
            cancelWorldTap(pointer, screenX, ay);
            return true;
        }
        if (pointer == lookPointer) {
            // Deltas come per pointer, so a second finger dragging elsewhere does not disturb the
            // look.
            lookAccumX += Gdx.input.getDeltaX(pointer);
            lookAccumY += Gdx.input.getDeltaY(pointer);
            cancelWorldTap(pointer, screenX, ay);
            return true;
        }
        cancelWorldTap(pointer, screenX, ay);
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Computed before the pointers are reset below, otherwise a finished joystick or look
        // finger would report unhandled.
        boolean handled = pointer == movePointer || pointer == lookPointer || pointer == worldTapPointer;
        if (pointer == movePointer) {
            movePointer = -1;
            moveX = 0f;
            moveZ = 0f;
            // The knob snaps back to the center so the drawn stick shows no leftover deflection.
            joyKnobX = joyCenterX;
            joyKnobY = joyCenterY;
        }
        if (pointer == lookPointer) {
            lookPointer = -1;
        }
        // Settled before the button check. Held state is cleared for any button this finger
        // pressed.
        finishWorldTap(pointer, screenX);
        for (int i = 0; i < BTN_COUNT; i++) {
            if (btnHeld[i] && btnPointer[i] == pointer) {
                btnHeld[i] = false;
            }
        }
        return handled;
    }

    @Override
    public void renderControls() {
        if (inputBlocked) {
            return;
        }
        recomputeLayout();
        // Both projections are reset each frame to the current pixel size so drawing matches the
        // Y-up hit-test space.
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, screenW, screenH);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, screenW, screenH);
        font.getData().setScale(0.72f * uiScale);

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // Joystick base + knob.
        shapes.setColor(1f, 1f, 1f, 0.28f);
        shapes.circle(joyCenterX, joyCenterY, joyRadius);
        shapes.setColor(1f, 1f, 1f, 0.32f);
        shapes.circle(joyKnobX, joyKnobY, joyRadius * 0.36f);
        // Buttons.
        String[] labels = {"Jump", "Down", "Fly", "<", ">", "Chat", "Menu"};
        for (int i = 0; i < BTN_COUNT; i++) {
            // Held buttons draw darker, giving visual feedback while pressed.
            float alpha = btnHeld[i] ? 0.72f : 0.42f;
            shapes.setColor(0.08f, 0.08f, 0.10f, alpha);
            shapes.circle(btnX[i], btnY[i], btnR[i]);
            shapes.setColor(0.35f, 0.82f, 1.0f, alpha + 0.12f);
            shapes.circle(btnX[i], btnY[i], btnR[i] * 0.9f);
        }
        shapes.end();

        batch.begin();
        font.setColor(Color.WHITE);
        for (int i = 0; i < BTN_COUNT; i++) {
            layout.setText(font, labels[i]);
            font.draw(batch, labels[i], btnX[i] - layout.width / 2f, btnY[i] + layout.height / 2f);
        }
        batch.end();
    }

    @Override
    public void dispose() {
        shapes.dispose();
        batch.dispose();
        font.dispose();
    }

    // ---- layout + hit-testing (Y-up) ----

    private void beginWorldTap(int pointer, float x, float y) {
        worldTapPointer = pointer;
        worldTapX = x;
        worldTapY = y;
        worldTapTimeMs = System.currentTimeMillis();
        worldTapCancelled = false;
    }

    private void cancelWorldTap(int pointer, float x, float y) {
        if (pointer != worldTapPointer || worldTapCancelled) {
            return;
        }
        // Example: at uiScale 1, a drag of 12 by 14 pixels (about 18.4) exceeds the 18-pixel slop
        // and cancels; once cancelled, later drags cannot revive it.
        float slop = TAP_SLOP_BASE * uiScale;
        float dx = x - worldTapX;
        float dy = y - worldTapY;
        if (dx * dx + dy * dy > slop * slop) {
            worldTapCancelled = true;
        }
    }

    private void finishWorldTap(int pointer, float x) {
        if (pointer != worldTapPointer) {
            return;
        }
        if (!worldTapCancelled && listener != null) {
            long elapsed = System.currentTimeMillis() - worldTapTimeMs;
            // Example: a release after 300 ms is past the 280 ms window, so nothing fires; taps on
            // the joystick, hotbar or a button are also ignored here because those already acted.
            if (elapsed <= TAP_MAX_MS
                    && !inJoystickArea(worldTapX, worldTapY)
                    && hotbarSlotAt(worldTapX, worldTapY) < 0
                    && buttonAt(worldTapX, worldTapY) < 0) {
                if (x < screenW * 0.5f) {
                    listener.onAttack();
                } else {
                    listener.onUse();
                }
            }
        }
        // Cleared even when no action fired, so a stray touchUp for this pointer cannot trigger
        // twice.
        worldTapPointer = -1;
    }

    private boolean inJoystickArea(float x, float y) {
        float dx = x - joyCenterX;
        float dy = y - joyCenterY;
        // 15% margin around the stick so taps near its rim do not attack or place.
        float r = joyRadius * 1.15f;
        return dx * dx + dy * dy <= r * r;
    }

    private void recomputeLayout() {
        screenW = Gdx.graphics.getWidth();
        screenH = Gdx.graphics.getHeight();
        uiScale = MobileUi.uiScale((int) screenW, (int) screenH, settings);
        // Example at uiScale 1: radius 88 and the resting center at (116, 116); Jump sits at
        // (W-70, 70), Down at y 138.4, Fly at y 193.2.
        joyRadius = 88f * uiScale;
        if (movePointer < 0) {
            joyCenterX = joyRadius + 28f * uiScale;
            joyCenterY = joyRadius + 28f * uiScale;
            joyKnobX = joyCenterX;
            joyKnobY = joyCenterY;
        }
        float rJump = 54f * uiScale;
        float rMid = 40f * uiScale;
        float rSmall = 34f * uiScale;
        float pad = 16f * uiScale;
        float right = screenW - rJump - pad;
        float bottom = rJump + pad;
        btnR[BTN_JUMP] = rJump;
        btnX[BTN_JUMP] = right;
        btnY[BTN_JUMP] = bottom;
        btnR[BTN_DOWN] = rSmall;
        btnX[BTN_DOWN] = right;
        btnY[BTN_DOWN] = bottom + rJump + pad * 0.9f;
        btnR[BTN_FLY] = rMid;
        btnX[BTN_FLY] = right;
        btnY[BTN_FLY] = bottom + rJump + rSmall + pad * 2.2f;
        // Top-left row: Menu, Chat.
        btnR[BTN_MENU] = rSmall;
        btnX[BTN_MENU] = rSmall + pad;
        btnY[BTN_MENU] = screenH - rSmall - pad;
        btnR[BTN_CHAT] = rSmall;
        // At uiScale 1 Chat lands at x 130, right of Menu at x 50.
        btnX[BTN_CHAT] = rSmall + pad + (rSmall + pad) * 1.6f;
        btnY[BTN_CHAT] = screenH - rSmall - pad;
        // Cycle-prev / cycle-next buttons on either side of the hotbar.
        MobileUi.hotbarBounds((int) screenW, (int) screenH, settings, hbBounds);
        int hbX = hbBounds[0];
        int hbY = hbBounds[1];
        int slotSize = hbBounds[2];
        // Never smaller than the Fly button: with 60-pixel slots, 25.2 loses to 40.
        float cycleR = Math.max(rMid, slotSize * 0.42f);
        btnR[BTN_BLOCK_PREV] = cycleR;
        btnX[BTN_BLOCK_PREV] = hbX - cycleR - pad;
        btnY[BTN_BLOCK_PREV] = hbY + slotSize * 0.5f;
        btnR[BTN_BLOCK_NEXT] = cycleR;
        btnX[BTN_BLOCK_NEXT] = hbX + slotSize * Hotbar.SLOTS + cycleR + pad;
        btnY[BTN_BLOCK_NEXT] = hbY + slotSize * 0.5f;
    }

    private void updateJoystick(int screenX, float ay) {
        float dx = screenX - joyCenterX;
        float dy = ay - joyCenterY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float max = joyRadius;
        if (dist > max) {
            // Scales the offset back onto the rim; example with radius 88, a finger 132 pixels
            // right puts the knob at 88 and moveX at 1.
            dx *= max / dist;
            dy *= max / dist;
        }
        joyKnobX = joyCenterX + dx;
        joyKnobY = joyCenterY + dy;
        moveX = MathUtils.clamp(dx / max, -1f, 1f);
        moveZ = MathUtils.clamp(dy / max, -1f, 1f);
        // Example: a dy of 8 on radius 88 gives 0.09, below 0.12, so forward movement is zeroed
        // while sideways input survives.
        if (Math.abs(moveX) < JOY_DEAD) {
            moveX = 0f;
        }
        if (Math.abs(moveZ) < JOY_DEAD) {
            moveZ = 0f;
        }
    }

    private int buttonAt(float x, float y) {
        for (int i = 0; i < BTN_COUNT; i++) {
            float dx = x - btnX[i];
            float dy = y - btnY[i];
            // The first matching circle in index order wins when circles overlap.
            if (dx * dx + dy * dy <= btnR[i] * btnR[i]) {
                return i;
            }
        }
        return -1;
    }

    private int hotbarSlotAt(float x, float y) {
        MobileUi.hotbarBounds((int) screenW, (int) screenH, settings, hbBounds);
        int hbX = hbBounds[0];
        int hbY = hbBounds[1];
        int slotSize = hbBounds[2];
        float pad = 8f * uiScale;
        // The bar's hit box is grown by 8 scaled pixels on every side, so near-miss touches still
        // select a slot.
        if (x < hbX - pad || x > hbX + slotSize * Hotbar.SLOTS + pad) {
            return -1;
        }
        if (y < hbY - pad || y > hbY + slotSize + pad) {
            return -1;
        }
        // Example: with 60-pixel slots, a touch 130 pixels right of the bar's left edge truncates
        // to slot 2.
        int slot = (int) ((x - hbX) / slotSize);
        return slot >= 0 && slot < Hotbar.SLOTS ? slot : -1;
    }

    private static float toAy(int screenY) {
        // Flips a Y-down touch to Y-up: on a 1080-pixel-tall screen, screenY 100 becomes 980.
        return Gdx.graphics.getHeight() - screenY;
    }
}
