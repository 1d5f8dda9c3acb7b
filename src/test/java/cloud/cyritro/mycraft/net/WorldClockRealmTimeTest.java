/*
 * Sets each realm time mode on a local-only WorldClock and reads back the sun and moon intensity
 * and the displayed hour.
 */
package cloud.cyritro.mycraft.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.cyritro.mycraft.render.SkyEnvironment;
import org.junit.jupiter.api.Test;

/** A realm's time setting (world_config time_mode / time_hour) puts the sun and moon where its name says. */
class WorldClockRealmTimeTest {

    @Test
    void namedModesAndFixedHours() {
        WorldClock clock = WorldClock.localOnly();
        clock.setRealmTime("day", 12);
        assertEquals(1f, clock.sunIntensity(), 0.01f);
        assertEquals("12:00 PM", SkyEnvironment.formatTime12h(clock.gameHour48()));
        // Fixed mode takes the hour as given: 15 reads 03:00 PM, and 12 gives the same full sun as
        // day.
        clock.setRealmTime("fixed", 15);
        assertEquals("03:00 PM", SkyEnvironment.formatTime12h(clock.gameHour48()));
        clock.setRealmTime("fixed", 12);
        assertEquals(1f, clock.sunIntensity(), 0.01f);
        // Night ignores the hour: there is no sun, and the moon is at quarter strength.
        clock.setRealmTime("night", 12);
        assertEquals(0f, clock.sunIntensity());
        assertEquals(0.25f, clock.moonIntensity(), 0.01f);
        clock.setRealmTime("sunset", 12);
        assertTrue(clock.sunIntensity() > 0f && clock.sunIntensity() < 0.5f);
        // Cycle drops the realm hour, leaving realmHour48 null.
        clock.setRealmTime("cycle", 12);
        assertNull(clock.realmHour48);
    }
}
