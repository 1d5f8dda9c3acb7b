/*
 * Merges a keyboard-and-mouse input with a gamepad input, sending each frame's polling to the
 * gamepad while one is connected and to the primary device otherwise. The composite's own
 * sensitivity and invert settings are pushed into both children on every poll. Yaw and pitch are
 * copied across whenever the active device changes, so the view does not jump. Engagement and
 * cursor state always come from the primary device, which also receives every keyboard event. It
 * registers itself as a controller listener on construction and must be disposed to unregister.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Camera;

/**
 * Full surface for desktop + gamepad. Routes polling to the gamepad while one is connected,
 * otherwise to the primary device.
 */
public final class CompositeInput extends GameInput implements ControllerListener {

  /**
   * Owns keyboard, mouse and cursor lock, and is the only source of engaged and freeCursor.
   */
  private final GameInput primary;
  private final ControllerInput pad;
  /**
   * Which device was active at the last sync; comparing it with the current one detects a switch.
   */
  private boolean wasPadActive;

  public CompositeInput(GameInput primary, ControllerInput pad) {
    // Shares the primary's listener, so events raised here and by either child reach the same
    // receiver.
    super(primary.listener);
    this.primary = primary;
    this.pad = pad;
    // Registration happens before any controller event can arrive and is undone in dispose.
    Controllers.addListener(this);
  }

  public boolean isControllerActive() {
    return pad.isActive();
  }

  private GameInput active() {
    return pad.isActive() ? pad : primary;
  }

  /**
   * Copies orientation only on the frame the active device changes: if the pad connects while the
   * primary faces yaw 90, the pad starts at yaw 90 instead of its own stale value. Between
   * switches each device turns only its own angles.
   */
  private void syncOrientationToActive() {
    GameInput active = active();
    if (active == pad && !wasPadActive) {
      pad.yaw = primary.yaw;
      pad.pitch = primary.pitch;
    } else if (active == primary && wasPadActive) {
      primary.yaw = pad.yaw;
      primary.pitch = pad.pitch;
    }
    wasPadActive = active == pad;
  }

  @Override
  public void sampleHeld(Camera camera) {
    // Settings are written to the children on every call because callers set them on the
    // composite, while whichever child is active reads its own copy.
    pad.mouseSensitivity = mouseSensitivity;
    pad.controllerSensitivity = controllerSensitivity;
    pad.invertY = invertY;
    primary.mouseSensitivity = mouseSensitivity;
    primary.invertY = invertY;
    syncOrientationToActive();
    active().sampleHeld(camera);
    // Engagement and free cursor follow the primary even while the pad drives movement.
    engaged = primary.engaged;
    freeCursor = primary.freeCursor;
    wishMove.set(active().wishMove);
    wantJumpOrUp = active().wantJumpOrUp;
    wantDown = active().wantDown;
  }

  @Override
  public void applyMouseLook(Camera camera, float dt) {
    pad.mouseSensitivity = mouseSensitivity;
    pad.controllerSensitivity = controllerSensitivity;
    pad.invertY = invertY;
    primary.mouseSensitivity = mouseSensitivity;
    primary.invertY = invertY;
    syncOrientationToActive();
    active().applyMouseLook(camera, dt);
    // Mirrors the active child's angles into the composite's own fields after it has turned.
    yaw = active().getYaw();
    pitch = active().getPitch();
  }

  @Override
  public float getYaw() {
    // Reads from the active child, so the value is current even before applyMouseLook runs this
    // frame.
    return active().getYaw();
  }

  @Override
  public float getPitch() {
    return active().getPitch();
  }

  @Override
  public void engage(boolean on) {
    // Delegating lets the primary both update the cursor lock and notify the shared listener,
    // once.
    primary.engage(on);
    engaged = primary.engaged;
  }

  @Override
  public void setInputBlocked(boolean blocked) {
    inputBlocked = blocked;
    primary.setInputBlocked(blocked);
    // Only the flag: the pad is never engaged, so its cursor state would release the primary's lock.
    pad.inputBlocked = blocked;
  }

  @Override
  public void applyCursorState() {
    primary.applyCursorState();
  }

  @Override
  public void renderControls() {
    // The primary's on-screen controls are hidden while a pad is connected.
    if (!pad.isActive()) primary.renderControls();
  }

  @Override
  public boolean keyDown(int keycode) {
    return primary.keyDown(keycode);
  }

  @Override
  public boolean keyUp(int keycode) {
    return primary.keyUp(keycode);
  }

  @Override
  public boolean keyTyped(char character) {
    return primary.keyTyped(character);
  }

  @Override
  public boolean touchDown(int screenX, int screenY, int pointer, int button) {
    // Clicks are dropped while a pad is connected, so they neither attack nor engage.
    if (pad.isActive()) return false;
    return primary.touchDown(screenX, screenY, pointer, button);
  }

  @Override
  public boolean touchUp(int screenX, int screenY, int pointer, int button) {
    if (pad.isActive()) return false;
    return primary.touchUp(screenX, screenY, pointer, button);
  }

  @Override
  public boolean touchDragged(int screenX, int screenY, int pointer) {
    if (pad.isActive()) return false;
    return primary.touchDragged(screenX, screenY, pointer);
  }

  @Override
  public boolean mouseMoved(int screenX, int screenY) {
    return primary.mouseMoved(screenX, screenY);
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    return primary.scrolled(amountX, amountY);
  }

  @Override
  public boolean buttonDown(Controller controller, int buttonCode) {
    // Only presses are acted on here; releases and axis motion are read by polling in the pad's
    // sampleHeld.
    return pad.buttonDown(controller, buttonCode);
  }

  @Override
  public boolean buttonUp(Controller controller, int buttonCode) {
    return false;
  }

  @Override
  public boolean axisMoved(Controller controller, int axisCode, float value) {
    return false;
  }

  @Override
  public void connected(Controller controller) {
    pad.onControllerConnected(controller);
  }

  @Override
  public void disconnected(Controller controller) {
    pad.onControllerDisconnected(controller);
  }

  @Override
  public void dispose() {
    // Unregisters before disposing the children so no controller callback reaches a disposed pad.
    Controllers.removeListener(this);
    primary.dispose();
    pad.dispose();
  }
}
