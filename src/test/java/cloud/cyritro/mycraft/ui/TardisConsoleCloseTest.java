package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TardisConsoleCloseTest {

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    @Test
    void closeButtonHandsControlBackToTheGame() {
        NoGl.install();
        TardisConsole console = new TardisConsole();
        console.actions = new TardisConsole.Actions() {
            @Override public void onSaveWaypoint(String name) {}
            @Override public void onTravel(int oneBasedIndex) {}
            @Override public void onRefreshWaypoints() {}
        };
        boolean[] released = {false};
        console.onClose = () -> released[0] = true;
        console.visible = true;
        // On a 1280x800 screen the panel is 420x320 at (430, 240); Close is the fourth button,
        // 91x28 at (743, 508) in y-up pixels. Screen y 280 is y-up 520.
        console.touchDown(820, 280, 0, 0);
        assertFalse(console.visible);
        assertTrue(released[0]);
        console.dispose();
    }
}
