/*
 * Turns the state of one connected gamepad into movement, look angles and one-shot listener
 * events. Each frame sampleHeld reads the sticks and buttons, and applyMouseLook turns the view
 * with the right stick. Press edges are found by remembering each button's last reading.
 * Connection callbacks swap the tracked controller and clear that remembered state, so a new pad
 * does not inherit old presses. Negative button or axis codes count as unmapped and read as
 * released or zero.
 */
package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;

/**
 * Xbox / gamepad: A jump · B down · X attack · Y use · LB/RB and LT/RT hotbar scroll · D-pad slots
 * · Start chat · Back escape · LS fly
 */
public final class ControllerInput extends GameInput {

  /**
   * Stick readings whose magnitude is below this count as zero.
   */
  private static final float DEADZONE = 0.18f;
  /**
   * Degrees turned per unit of dt at full stick deflection and sensitivity 1.
   */
  private static final float LOOK_SPEED = 600f;
  /**
   * Trigger level above which a trigger counts as pulled.
   */
  private static final float TRIGGER_THRESHOLD = 0.55f;

  private Controller controller;
  /**
   * Last reading per button code, used by buttonEdge; a missing entry counts as released.
   */
  private final HashMap<Integer, Boolean> btnPrev = new HashMap<>();
  private boolean ltPrev;
  private boolean rtPrev;
  private boolean attackHeld;
  /**
   * Time left until a held attack button fires again.
   */
  private float attackRepeat;

  public ControllerInput(Listener listener) {
    super(listener);
    refreshController();
  }

  public boolean isActive() {
    // Rescans on every call, so a disconnect is noticed at the next query even without a callback.
    refreshController();
    return controller != null;
  }

  private void refreshController() {
    // Keeps the current controller while it stays connected; otherwise takes the first connected
    // one in the library's list, or none.
    if (controller != null && controller.isConnected()) return;
    controller = null;
    for (Controller c : Controllers.getControllers()) {
      if (c.isConnected()) {
        controller = c;
        logMapping(c);
        return;
      }
    }
  }

  private void adoptController(Controller c) {
    if (c != null && c.isConnected()) {
      controller = c;
      logMapping(c);
    }
  }

  private static void logMapping(Controller c) {
    ControllerMapping m = c.getMapping();
    Gdx.app.log(
        "ControllerInput",
        String.format(
            "pad=%s A=%d B=%d X=%d Y=%d LB=%d RB=%d L2=%d R2=%d LS=%d RS=%d Start=%d Back=%d DPad U=%d D=%d L=%d R=%d axis LX=%d LY=%d RX=%d RY=%d",
            c.getName(),
            m.buttonA,
            m.buttonB,
            m.buttonX,
            m.buttonY,
            m.buttonL1,
            m.buttonR1,
            m.buttonL2,
            m.buttonR2,
            m.buttonLeftStick,
            m.buttonRightStick,
            m.buttonStart,
            m.buttonBack,
            m.buttonDpadUp,
            m.buttonDpadDown,
            m.buttonDpadLeft,
            m.buttonDpadRight,
            m.axisLeftX,
            m.axisLeftY,
            m.axisRightX,
            m.axisRightY));
  }

  @Override
  public void sampleHeld(Camera camera) {
    // Outputs are cleared first so an absent or blocked pad contributes no movement and no held
    // actions.
    wishMove.set(0, 0, 0);
    wantJumpOrUp = false;
    wantDown = false;
    if (!isActive() || inputBlocked) return;
    ControllerMapping m = controller.getMapping();

    prepareMoveAxes(camera);
    float lx = stickAxis(controller, m.axisLeftX);
    float ly = stickAxis(controller, m.axisLeftY);
    if (Math.abs(lx) > DEADZONE) wishMove.add(right.x * lx, 0, right.z * lx);
    // Stick Y is negated, so a negative reading moves along the camera's forward axis.
    if (Math.abs(ly) > DEADZONE) wishMove.add(forward.x * (-ly), 0, forward.z * (-ly));

    wantJumpOrUp = pressed(m.buttonA);
    if (buttonEdge(m.buttonA) && listener != null) listener.onJumpPressed();
    wantDown = pressed(m.buttonB);

    // The countdown runs every frame: on the first press onAttack fires at once, then again about
    // every 0.18 s while held, so holding for 0.5 s attacks at roughly 0, 0.18 and 0.36 s.
    attackRepeat -= Gdx.graphics.getDeltaTime();
    boolean breakBtn = pressed(m.buttonX);
    if (breakBtn) {
      if (!attackHeld || attackRepeat <= 0f) {
        if (listener != null) listener.onAttack();
        attackRepeat = 0.18f;
      }
      attackHeld = true;
    } else {
      attackHeld = false;
    }

    if (buttonEdge(m.buttonY) && listener != null) listener.onUse();
    if (buttonEdge(m.buttonL1) && listener != null) listener.onWheel(-1);
    if (buttonEdge(m.buttonR1) && listener != null) listener.onWheel(1);
    if (buttonEdge(m.buttonLeftStick) && listener != null) listener.onToggleFly();
    if (buttonEdge(m.buttonStart) && listener != null) listener.onOpenChat();
    if (buttonEdge(m.buttonBack) && listener != null) listener.onEscape();

    // Each code must go through buttonEdge only once per frame; a second query in the same frame
    // would compare against its own stored reading and never report an edge.
    if (buttonEdge(m.buttonDpadUp)) notifySlot(0);
    if (buttonEdge(m.buttonDpadDown)) notifySlot(1);
    if (buttonEdge(m.buttonDpadLeft)) notifySlot(2);
    if (buttonEdge(m.buttonDpadRight)) notifySlot(3);

    // The axis code passed is -1, so the fixed fallback axes are always the ones read.
    float lt = triggerLevel(controller, -1, 4);
    float rt = triggerLevel(controller, -1, 5);
    // A trigger reported only as a digital button is treated as fully pulled.
    if (lt <= TRIGGER_THRESHOLD && pressed(m.buttonL2)) lt = 1f;
    if (rt <= TRIGGER_THRESHOLD && pressed(m.buttonR2)) rt = 1f;
    // Fires once per pull, because the previous frame's state must have been at or below the
    // threshold.
    if (lt > TRIGGER_THRESHOLD && !ltPrev && listener != null) listener.onWheel(-1);
    if (rt > TRIGGER_THRESHOLD && !rtPrev && listener != null) listener.onWheel(1);
    ltPrev = lt > TRIGGER_THRESHOLD;
    rtPrev = rt > TRIGGER_THRESHOLD;
  }

  @Override
  public void applyMouseLook(Camera camera, float dt) {
    if (!isActive() || inputBlocked) return;
    ControllerMapping m = controller.getMapping();
    // A non-positive controller sensitivity falls back to the mouse value.
    float sens = controllerSensitivity > 0f ? controllerSensitivity : mouseSensitivity;

    float rx = stickAxis(controller, m.axisRightX);
    float ry = stickAxis(controller, m.axisRightY);

    // With rx 0.5, sensitivity 0.65 and dt 1/60, yaw drops by 0.5 × 0.65 × 600 / 60 = 3.25
    // degrees.
    if (Math.abs(rx) > DEADZONE) yaw -= rx * sens * LOOK_SPEED * dt;
    if (Math.abs(ry) > DEADZONE) pitch += (invertY ? 1f : -1f) * ry * sens * LOOK_SPEED * dt;
    // Clamped short of ±90 so the view direction never becomes parallel to the up vector.
    pitch = MathUtils.clamp(pitch, -89f, 89f);
    applyOrientationToCamera(camera);
  }

  /**
   * Handles press events pushed by the library: adopts the pad that sent the event before acting,
   * and ignores presses while input is blocked.
   */
  public boolean buttonDown(Controller c, int buttonCode) {
    if (inputBlocked) return false;
    adoptController(c);
    if (!isActive()) return false;
    return handleButton(buttonCode);
  }

  /**
   * Returns true only for buttons it consumes; A, B and X are not handled here and are read by
   * polling instead.
   */
  private boolean handleButton(int buttonCode) {
    ControllerMapping m = controller.getMapping();
    if (buttonCode == m.buttonY) {
      if (listener != null) listener.onUse();
      return true;
    }
    if (buttonCode == m.buttonL1) {
      if (listener != null) listener.onWheel(-1);
      return true;
    }
    if (buttonCode == m.buttonR1) {
      if (listener != null) listener.onWheel(1);
      return true;
    }
    if (buttonCode == m.buttonStart) {
      if (listener != null) listener.onOpenChat();
      return true;
    }
    if (buttonCode == m.buttonBack) {
      if (listener != null) listener.onEscape();
      return true;
    }
    if (buttonCode == m.buttonLeftStick) {
      if (listener != null) listener.onToggleFly();
      return true;
    }
    if (buttonCode == m.buttonDpadUp) {
      notifySlot(0);
      return true;
    }
    if (buttonCode == m.buttonDpadDown) {
      notifySlot(1);
      return true;
    }
    if (buttonCode == m.buttonDpadLeft) {
      notifySlot(2);
      return true;
    }
    if (buttonCode == m.buttonDpadRight) {
      notifySlot(3);
      return true;
    }
    return false;
  }

  /**
   * Stores the new reading as a side effect, so it returns true only on the first call after a
   * released-to-pressed change.
   */
  private boolean buttonEdge(int code) {
    if (!mapped(code)) return false;
    boolean now = controller.getButton(code);
    boolean prev = Boolean.TRUE.equals(btnPrev.get(code));
    btnPrev.put(code, now);
    return now && !prev;
  }

  private static boolean mapped(int code) {
    return code != -1 && code >= 0;
  }

  private static boolean pressed(Controller controller, int code) {
    return mapped(code) && controller.getButton(code);
  }

  private boolean pressed(int code) {
    return pressed(controller, code);
  }

  private static float stickAxis(Controller controller, int axis) {
    if (!mapped(axis)) return 0f;
    float v = controller.getAxis(axis);
    return Math.abs(v) < DEADZONE ? 0f : v;
  }

  /**
   * A negative reading is mapped from the -1..1 range into 0..1: -1 gives 0 and -0.5 gives 0.25.
   * Non-negative readings are returned unchanged.
   */
  private static float triggerLevel(Controller controller, int axisCode, int fallbackAxis) {
    int axis = mapped(axisCode) ? axisCode : fallbackAxis;
    float v = controller.getAxis(axis);
    if (v < 0f) v = (v + 1f) * 0.5f;
    return v;
  }

  private void notifySlot(int slot) {
    if (listener != null) listener.onSelectSlot(slot);
  }

  public void onControllerConnected(Controller c) {
    adoptController(c);
    clearButtonState();
  }

  public void onControllerDisconnected(Controller c) {
    // Forgets the controller only if it is the one being tracked, then rescans for another
    // connected pad.
    if (controller == c) {
      controller = null;
      clearButtonState();
    }
    refreshController();
  }

  private void clearButtonState() {
    btnPrev.clear();
    ltPrev = false;
    rtPrev = false;
    attackHeld = false;
  }

  /**
   * Only drops the controller reference; this class registers no listener, so there is nothing to
   * remove.
   */
  @Override
  public void dispose() {
    controller = null;
  }
}
