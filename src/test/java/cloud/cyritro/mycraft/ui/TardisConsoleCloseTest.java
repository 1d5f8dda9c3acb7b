package cloud.cyritro.mycraft.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TardisConsoleCloseTest {

    @AfterEach
    void tearDown() {
        NoGl.uninstall();
    }

    private static TardisConsole openConsole() {
        NoGl.install();
        TardisConsole console = new TardisConsole();
        console.actions = new TardisConsole.Actions() {
            @Override public void onSaveWaypoint(String name) {}
            @Override public void onTravel(int oneBasedIndex) {}
            @Override public void onRefreshWaypoints() {}
        };
        console.visible = true;
        return console;
    }

    @Test
    void closeButtonHandsControlBackToTheGame() {
        TardisConsole console = openConsole();
        boolean[] released = {false};
        console.onClose = () -> released[0] = true;
        // On a 1280x800 screen the panel is 420x320 at (430, 240); Close is the fourth button,
        // 91x28 at (743, 508) in y-up pixels. Screen y 280 is y-up 520.
        console.touchDown(820, 280, 0, 0);
        assertFalse(console.visible);
        assertTrue(released[0]);
        console.dispose();
    }

    @Test
    void tappingAWaypointRowSelectsIt() {
        TardisConsole console = openConsole();
        console.setWaypoints(List.of("Home", "Beach", "Cave"));
        // Rows start 88 px below the panel top (y-up 472) and are 18 px apart: y-up 450 is row 1.
        console.touchDown(500, 800 - 450, 0, 0);
        assertEquals(1, console.selectedIndex);
        console.dispose();
    }
}
