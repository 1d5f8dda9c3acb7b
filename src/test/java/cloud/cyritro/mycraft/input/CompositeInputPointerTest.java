/*
 * Checks that blocking input releases the pointer lock and that, once it is unblocked, a later
 * sampleHeld call leaves the pointer locked and the input still engaged. The PointerLock
 * replacement keeps the lock in a plain field and reports no mouse movement, so no window is
 * needed.
 */
package cloud.cyritro.mycraft.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.ui.NoGl;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A chat line or a command blocks input for a while; the pointer stays caught once it is done. */
class CompositeInputPointerTest {

    @AfterEach
    void tearDown() {
        // The replacement is static, so it is cleared here so that later tests do not get it.
        PointerLock.impl = null;
        NoGl.uninstall();
    }

    @Test
    void blockingAndUnblockingKeepsThePointerLocked() {
        NoGl.install();
        PointerLock.impl = new PointerLock() {
            boolean on;
            @Override protected void setLocked(boolean locked) { on = locked; }
            @Override protected boolean isLocked() { return on; }
            @Override protected void drain(float[] out) { out[0] = out[1] = 0; }
        };
        CompositeInput input = new CompositeInput(new DesktopInput(null), new ControllerInput(null));
        input.engage(true);
        input.setInputBlocked(true);
        assertFalse(PointerLock.locked());
        input.setInputBlocked(false);
        // The lock is checked only after one sample of held input.
        input.sampleHeld(new PerspectiveCamera());
        assertTrue(PointerLock.locked());
        assertTrue(input.engaged);
        input.dispose();
    }
}
