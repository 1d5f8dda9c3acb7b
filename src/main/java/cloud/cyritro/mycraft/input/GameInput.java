/*
 * Base for input devices: subclasses fill the movement vector and held flags in sampleHeld and
 * turn yaw and pitch in applyMouseLook, using the helpers here to build move axes and point the
 * camera. Yaw and pitch are in degrees. The pointer lock is requested only when engaged, unblocked
 * and not in free-cursor mode. Discrete actions are reported through the Listener, whose last two
 * methods default to doing nothing.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

/** Shared input surface — desktop or gamepad. */
public abstract class GameInput extends InputAdapter {

  public interface Listener {
    void onSelectSlot(int i);

    void onToggleFly();

    void onWheel(int dir);

    void onAttack();

    void onUse();

    void onOpenCommandLine();

    void onOpenChat();

    void onEscape();

    void onEngagementChanged(boolean engaged);

    default void onJumpPressed() {}

    default void onUnstuck() {}
  }

  protected final Listener listener;
  /**
   * Horizontal camera forward and its right-hand axis, rebuilt by prepareMoveAxes.
   */
  protected final Vector3 forward = new Vector3();
  protected final Vector3 right = new Vector3();
  /**
   * Horizontal movement direction for this frame in world space; its length is not normalised.
   */
  public final Vector3 wishMove = new Vector3();
  public boolean engaged;
  public boolean wantJumpOrUp;
  public boolean wantDown;
  public boolean inputBlocked;
  /** Alt held: cursor visible, no mouse-look. */
  public boolean freeCursor;

  protected float yaw = 0f;
  protected float pitch = 0f;

  public float mouseSensitivity = 0.28f;
  public float controllerSensitivity = 0.65f;
  public boolean invertY = false;

  protected GameInput(Listener listener) {
    this.listener = listener;
  }

  public float getYaw() { return yaw; }
  public float getPitch() { return pitch; }

  public void engage(boolean on) {
    engaged = on;
    applyCursorState();
    if (listener != null) listener.onEngagementChanged(on);
  }

  public void applyCursorState() {
    boolean shouldCatch = engaged && !inputBlocked && !freeCursor;
    // Calls PointerLock.set only when the state has to change.
    if (PointerLock.locked() != shouldCatch) {
      PointerLock.set(shouldCatch);
    }
  }

  public void setInputBlocked(boolean blocked) {
    inputBlocked = blocked;
    applyCursorState();
  }

  public abstract void sampleHeld(Camera camera);

  public abstract void applyMouseLook(Camera camera, float dt);

  public void renderControls() {
  }

  public void dispose() {
  }

  protected void applyOrientationToCamera(Camera camera) {
    // Yaw 0 and pitch 0 give direction (0, 0, 1); yaw 90 gives (1, 0, 0); pitch 89 points almost
    // straight up.
    float yawRad = (float) Math.toRadians(yaw);
    float pitRad = (float) Math.toRadians(pitch);
    camera.direction.set(
        (float) (Math.cos(pitRad) * Math.sin(yawRad)),
        (float) Math.sin(pitRad),
        (float) (Math.cos(pitRad) * Math.cos(yawRad)));
    // Up is reset to world up so the camera never rolls.
    camera.up.set(0, 1, 0);
    camera.update();
  }

  protected void prepareMoveAxes(Camera camera) {
    // Normalises the camera's own direction in place.
    camera.direction.nor();
    forward.set(camera.direction.x, 0f, camera.direction.z);
    if (forward.len2() > 1e-4f) forward.nor();
    // For forward (0, 0, 1) the cross product with world up gives right = (-1, 0, 0). When looking
    // almost straight up or down, forward is left unnormalised and stays short.
    right.set(forward).crs(0f, 1f, 0f).nor();
  }
}
