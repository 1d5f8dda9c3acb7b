package cloud.cyritro.mycraft.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

/** Every client derives the weather from the server time alone, so all see the same sky. */
class WeatherScheduleTest {

    @Test
    void sameServerTimeSameWeatherOnEveryClient() {
        Set<String> seen = new HashSet<>();
        for (long cycle = 2_800_000; cycle < 2_800_100; cycle++) {
            long start = cycle * WeatherSystem.WEATHER_DURATION_MS;
            String here = new WeatherSystem().currentWeather(start);
            // Another client, later in the same ten minutes.
            assertEquals(here, new WeatherSystem().currentWeather(start + WeatherSystem.WEATHER_DURATION_MS - 1));
            seen.add(here);
        }
        // ... and the schedule moves on from one cycle to the next.
        assertTrue(seen.size() > 3, seen.toString());
    }
}
