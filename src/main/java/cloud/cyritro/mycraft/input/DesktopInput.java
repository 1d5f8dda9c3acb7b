/*
 * Produces movement from WASD, Space and Shift, turns the view with pointer-lock mouse deltas, and
 * turns key, click and scroll events into listener calls. A click while not engaged only engages;
 * once engaged and locked, left and right buttons attack and use. Holding Alt while engaged frees
 * the cursor without disengaging, and losing the lock any other way disengages. While input is
 * blocked, movement, look, clicks and scrolling are suppressed and only Escape reaches the
 * listener.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;

/**
 * Mouse look + keyboard move. Clicks go through touchDown; {@link PointerLock} deltas are drained in
 * {@link #applyMouseLook(Camera, float)} every frame, even while input is blocked.
 */
public final class DesktopInput extends GameInput {

  /**
   * Receives the horizontal and vertical delta from PointerLock each frame.
   */
  private final float[] look = new float[2];
  /**
   * Whether Space is held, tracked from key events rather than polling.
   */
  private boolean spaceDown;

  public DesktopInput(Listener listener) {
    super(listener);
  }

  @Override
  public void sampleHeld(Camera camera) {
    wishMove.set(0, 0, 0);
    boolean alt = Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
    // Alt is mirrored into freeCursor only when it changes, and applyCursorState then releases or
    // retakes the lock; a disengaged input always drops the free cursor.
    if (engaged && !inputBlocked && alt != freeCursor) {
      freeCursor = alt;
      applyCursorState();
    } else if (!engaged && freeCursor) {
      freeCursor = false;
    }
    // Pointer lock was lost without a free cursor: drop engagement.
    if (engaged && !inputBlocked && !freeCursor && !PointerLock.locked()) {
      engaged = false;
      if (listener != null) listener.onEngagementChanged(false);
    }
    // Blocked or disengaged input reports no movement and no held actions.
    if (!engaged || inputBlocked) {
      wantJumpOrUp = false;
      wantDown = false;
      return;
    }

    prepareMoveAxes(camera);
    // Opposite keys cancel out, and diagonals are not normalised, so W plus D gives a vector of
    // length about 1.41.
    if (Gdx.input.isKeyPressed(Input.Keys.W)) wishMove.add(forward);
    if (Gdx.input.isKeyPressed(Input.Keys.S)) wishMove.sub(forward);
    if (Gdx.input.isKeyPressed(Input.Keys.A)) wishMove.sub(right);
    if (Gdx.input.isKeyPressed(Input.Keys.D)) wishMove.add(right);

    wantJumpOrUp = Gdx.input.isKeyPressed(Input.Keys.SPACE);
    wantDown = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
  }

  @Override
  public void applyMouseLook(Camera camera, float dt) {
    PointerLock.delta(look);
    if (!engaged || inputBlocked || freeCursor) return;
    float dx = look[0], dy = look[1];
    // With sensitivity 0.28, a horizontal delta of 10 lowers yaw by 2.8 degrees.
    yaw -= dx * mouseSensitivity;
    pitch += (invertY ? 1f : -1f) * dy * mouseSensitivity;
    pitch = Math.max(-89f, Math.min(89f, pitch));
    applyOrientationToCamera(camera);
  }

  @Override
  public boolean keyDown(int keycode) {
    // Returns false so a key pressed while blocked is not reported as handled.
    if (inputBlocked) {
      if (keycode == Input.Keys.ESCAPE && listener != null) listener.onEscape();
      return false;
    }
    switch (keycode) {
      case Input.Keys.NUM_1:
        notifySlot(0);
        return true;
      case Input.Keys.NUM_2:
        notifySlot(1);
        return true;
      case Input.Keys.NUM_3:
        notifySlot(2);
        return true;
      case Input.Keys.NUM_4:
        notifySlot(3);
        return true;
      case Input.Keys.NUM_5:
        notifySlot(4);
        return true;
      case Input.Keys.NUM_6:
        notifySlot(5);
        return true;
      case Input.Keys.NUM_7:
        notifySlot(6);
        return true;
      case Input.Keys.NUM_8:
        notifySlot(7);
        return true;
      case Input.Keys.NUM_9:
        notifySlot(8);
        return true;
      case Input.Keys.F:
        if (listener != null) listener.onToggleFly();
        return true;
      case Input.Keys.SLASH:
        if (listener != null) listener.onOpenCommandLine();
        return true;
      case Input.Keys.T:
        if (listener != null) listener.onOpenChat();
        return true;
      case Input.Keys.ESCAPE:
        if (listener != null) listener.onEscape();
        return true;
      case Input.Keys.SPACE:
        // Key repeats arrive as further keyDown calls with no keyUp between them, and spaceDown
        // limits onJumpPressed to once per press. Returning false leaves the key unhandled.
        if (!spaceDown && listener != null) listener.onJumpPressed();
        spaceDown = true;
        return false;
      default:
        return false;
    }
  }

  @Override
  public boolean keyUp(int keycode) {
    if (keycode == Input.Keys.SPACE) spaceDown = false;
    return false;
  }

  private void notifySlot(int slot) {
    if (listener != null) listener.onSelectSlot(slot);
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    // With a free cursor clicks are ignored and not reported as handled.
    if (freeCursor) return false;
    if (engaged && PointerLock.locked()) {
      if (inputBlocked) return false;
      if (button == Input.Buttons.LEFT && listener != null) listener.onAttack();
      if (button == Input.Buttons.RIGHT && listener != null) listener.onUse();
      return true;
    }
    // A click while disengaged or unlocked only engages and locks the pointer; it does not attack.
    engage(true);
    return true;
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    if (inputBlocked) return false;
    // Any non-positive amountY, including 0, maps to -1. Scrolling is reported as handled even
    // when not engaged.
    if (engaged && listener != null) listener.onWheel(amountY > 0 ? 1 : -1);
    return true;
  }
}
