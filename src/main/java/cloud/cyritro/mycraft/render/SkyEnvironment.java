/*
 * Maps server time onto a day/night model and derives sky colors, light levels, a clock string and
 * sun or moon positions from it. Server time first becomes a web time-of-day fraction in which
 * 0.25 to 0.75 is the daylight span. That fraction then becomes a 48-hour game clock whose first
 * 24 hours cover daylight and whose last 24 cover night. Every lighting and color query converts
 * the game hour back to a web time and applies piecewise-linear or sine ramps over fixed
 * breakpoints. No state is kept, and each returned Color is a new object.
 */
package cloud.cyritro.mycraft.render;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

/**
 * Day/night cycle.
 * Full cycle is 60 real minutes (1 hour), split into sun (0–24) and moon/night (24–48) phases.
 */
public final class SkyEnvironment {
    private SkyEnvironment() {}

    public static final long CYCLE_DURATION_MS = 3_600_000L;
    public static final float ORBIT_RADIUS = 400f;
    public static final float ORBIT_HEIGHT = 200f;

    /** Normalized web time-of-day 0–1 for a server time. */
    public static double webTimeOfDay(long serverTimeMs) {
        // The double modulo keeps negative server times in range, so mod always lies in [0,
        // CYCLE_DURATION_MS).
        long mod = ((serverTimeMs % CYCLE_DURATION_MS) + CYCLE_DURATION_MS) % CYCLE_DURATION_MS;
        // h is the position within the cycle in 24 cycle hours, each lasting 150 seconds of real
        // time.
        double h = (mod / (double) CYCLE_DURATION_MS) * 24.0;
        if (h < 6.0) {
            return ((h + 4.0) / 10.0) * 0.25;
        }
        // Example: cycle hour 13 gives 0.25 + (7/14) * 0.5 = 0.5, the middle of the daylight span.
        if (h < 20.0) {
            return 0.25 + ((h - 6.0) / 14.0) * 0.5;
        }
        return 0.75 + ((h - 20.0) / 10.0) * 0.25;
    }

    /** Game hour 0–48 (0–24 sun phase, 24–48 night phase). */
    public static float gameHour48(long serverTimeMs) {
        return hour48FromWebTime(webTimeOfDay(serverTimeMs));
    }

    /** Convert web time-of-day 0–1 to game hour 0–48. */
    public static float hour48FromWebTime(double tod) {
        float game;
        // Daylight web times map linearly to game hours 0 to 24, so 0.25 gives 0 and 0.5 gives 12.
        if (tod >= 0.25 && tod < 0.75) {
            game = (float) (((tod - 0.25) / 0.5) * 24.0);
        } else {
            // Other web times are measured forward from 0.75, wrapping past 1; example: 0.1 gives
            // (-0.65 % 1 + 1) % 1 = 0.35, and 24 + 0.7 * 24 = 40.8.
            game = (float) (24.0 + ((((tod - 0.75) % 1.0 + 1.0) % 1.0) / 0.5) * 24.0);
        }
        // The clamp keeps results below 48 so callers can treat the range as half-open.
        return Math.max(0f, Math.min(47.999f, game));
    }

    public static float normalizedTime(float gameHour48) {
        return gameHour48 / 48f;
    }

    public static boolean isSunPhase(float gameHour48) {
        return gameHour48 < 24f;
    }

    /** Convert game hour to web timeOfDay 0–1 for color lookup. */
    private static float webTime(float gameHour48) {
        // Inverse of hour48FromWebTime: game hour 12 gives 0.5, and night hours start at 0.75 and
        // wrap past 1 back toward 0.
        if (gameHour48 < 24f) {
            return 0.25f + (gameHour48 / 24f) * 0.5f;
        }
        float v = 0.75f + ((gameHour48 - 24f) / 24f) * 0.5f;
        // Example: game hour 36 gives 1.0, which wraps to 0.
        return v >= 1f ? v - 1f : v;
    }

    private static final Color NIGHT = hexColor(0x0A0A2A);
    private static final Color EARLY_MORNING = hexColor(0x3A4A6A);
    private static final Color SUNRISE = hexColor(0xFF6B35);
    private static final Color MORNING = hexColor(0x87CEEB);
    private static final Color DAY = hexColor(0x87CEEB);
    private static final Color EVENING = hexColor(0xFFA866);
    private static final Color SUNSET = hexColor(0xFF4500);
    private static final Color DUSK = hexColor(0x4A3A8A);
    private static final Color TWILIGHT = hexColor(0x2F1B69);

    /** Sky / clear color at game hour. */
    public static Color skyColor(float gameHour48) {
        float time = webTime(gameHour48);
        // Each branch blends its two neighbouring key colors by how far time has moved through its
        // interval; the flat branches use factor 0 and return a copy of a single color.
        if (time < 0.1f) return mix(NIGHT, NIGHT, 0f);
        if (time < 0.2f) return mix(NIGHT, EARLY_MORNING, (time - 0.1f) / 0.1f);
        if (time < 0.25f) return mix(EARLY_MORNING, TWILIGHT, (time - 0.2f) / 0.05f);
        // Example: time 0.265 lies halfway between 0.25 and 0.28, giving an even blend of TWILIGHT
        // and SUNRISE.
        if (time < 0.28f) return mix(TWILIGHT, SUNRISE, (time - 0.25f) / 0.03f);
        if (time < 0.32f) return mix(SUNRISE, MORNING, (time - 0.28f) / 0.04f);
        if (time < 0.35f) return mix(MORNING, DAY, (time - 0.32f) / 0.03f);
        if (time < 0.65f) return mix(DAY, DAY, 0f);
        if (time < 0.68f) return mix(DAY, EVENING, (time - 0.65f) / 0.03f);
        if (time < 0.72f) return mix(EVENING, SUNSET, (time - 0.68f) / 0.04f);
        if (time < 0.75f) return mix(SUNSET, DUSK, (time - 0.72f) / 0.03f);
        if (time < 0.8f) return mix(DUSK, TWILIGHT, (time - 0.75f) / 0.05f);
        if (time < 0.9f) return mix(TWILIGHT, EARLY_MORNING, (time - 0.8f) / 0.1f);
        return mix(EARLY_MORNING, NIGHT, (time - 0.9f) / 0.1f);
    }

    /** Sun intensity 0–1 for light strength. */
    public static float sunIntensity(float gameHour48) {
        float time = webTime(gameHour48);
        // Example: time 0.5 gives dayProgress 0.5 and a sine of 1, so 0.85 + 0.15 = 1.0; at 0.28
        // and 0.72 the result is 0.15.
        if (time >= 0.28f && time <= 0.72f) {
            float dayProgress = (time - 0.28f) / 0.44f;
            return (float) Math.sin(dayProgress * Math.PI) * 0.85f + 0.15f;
        }
        // The dawn and dusk ramps run linearly between 0 and 0.3 over 0.03 of the day.
        if (time >= 0.25f && time < 0.28f) {
            return ((time - 0.25f) / 0.03f) * 0.3f;
        }
        if (time > 0.72f && time <= 0.75f) {
            return (1f - (time - 0.72f) / 0.03f) * 0.3f;
        }
        return 0f;
    }

    /** Moon intensity 0–1 (subtle night glow). */
    public static float moonIntensity(float gameHour48) {
        float time = webTime(gameHour48);
        if (time >= 0.28f && time <= 0.72f) return 0f;
        if (time >= 0.25f && time < 0.28f) {
            return (1f - (time - 0.25f) / 0.03f) * 0.15f;
        }
        if (time > 0.72f && time <= 0.75f) {
            return ((time - 0.72f) / 0.03f) * 0.15f;
        }
        // nightPosition runs from 0 to 1 across the night, from 0.75 through 1 to 0.25; example:
        // time 0 gives 0.5 and the peak glow of 0.25.
        float nightPosition = time < 0.25f ? (time + 0.25f) / 0.5f : (time - 0.75f) / 0.5f;
        return 0.15f + (float) Math.sin(nightPosition * Math.PI) * 0.1f;
    }

    /** Ambient light intensity. */
    public static float ambientIntensity(float gameHour48) {
        float time = webTime(gameHour48);
        // A 0.7 plateau through midday, linear ramps to 0.3 at 0.28 and 0.72, shorter ramps to 0.2
        // at 0.25 and 0.75, and 0.2 through the night.
        if (time >= 0.35f && time <= 0.65f) return 0.7f;
        if (time >= 0.28f && time < 0.35f) {
            return 0.3f + ((time - 0.28f) / 0.07f) * 0.4f;
        }
        if (time > 0.65f && time <= 0.72f) {
            return 0.7f - ((time - 0.65f) / 0.07f) * 0.4f;
        }
        if (time >= 0.25f && time < 0.28f) {
            return 0.2f + ((time - 0.25f) / 0.03f) * 0.1f;
        }
        if (time > 0.72f && time <= 0.75f) {
            return 0.3f - ((time - 0.72f) / 0.03f) * 0.1f;
        }
        return 0.2f;
    }

    /** Format web time-of-day as 12h clock string. */
    public static String formatTime12h(float gameHour48) {
        float time = webTime(gameHour48);
        // Example: game hour 12 gives time 0.5, hours24 12 and minutes 0, so the result is "12:00
        // PM".
        int hours24 = (int) Math.floor(time * 24f);
        int minutes = (int) Math.floor(((time * 24f * 60f) % 60f));
        // Hour 0 shows as 12 AM, hours 13 to 23 drop by 12, and hour 12 stays 12 PM.
        int hours12 = hours24 == 0 ? 12 : (hours24 > 12 ? hours24 - 12 : hours24);
        String ampm = hours24 < 12 ? "AM" : "PM";
        return String.format("%02d:%02d %s", hours12, minutes, ampm);
    }

    /** Orbit angle in radians given game hour 0–48 (one lap per sun or moon phase). */
    public static float orbitAngle(float gameHour48) {
        // Each phase makes one full lap from its start, so game hours 0 and 24 both give -π/2, and
        // 12 and 36 both give π/2.
        float progress = isSunPhase(gameHour48)
                ? gameHour48 / 24f
                : (gameHour48 - 24f) / 24f;
        return progress * (float) Math.PI * 2f - (float) (Math.PI / 2);
    }

    /** Celestial body position relative to camera (orbits around player). */
    public static void bodyPosition(float gameHour48, Vector3 cameraPos, Vector3 out) {
        float angle = orbitAngle(gameHour48);
        // A horizontal circle around the camera; the height is ORBIT_HEIGHT plus up to 50 either
        // way from half the angle and ignores the camera's own height.
        out.set(
                cameraPos.x + (float) Math.cos(angle) * ORBIT_RADIUS,
                ORBIT_HEIGHT + (float) Math.sin(angle * 0.5f) * 50f,
                cameraPos.z + (float) Math.sin(angle) * ORBIT_RADIUS);
    }

    /** Directional light direction (toward scene) for current phase. */
    public static void lightDirection(float gameHour48, Vector3 out) {
        float angle = orbitAngle(gameHour48);
        // The horizontal part opposes the body's orbit offset, and the vertical part is never
        // upward because 1 + sin lies between 0 and 2; nor scales the result to unit length.
        out.set(
                -(float) Math.cos(angle),
                -(1f + (float) Math.sin(angle * 0.5f)),
                -(float) Math.sin(angle))
                .nor();
    }

    private static Color hexColor(int rgb) {
        // Unpacks the 0xRRGGBB bytes into 0 to 1 channels with full alpha.
        return new Color(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, 1f);
    }

    private static Color mix(Color a, Color b, float t) {
        // Clamping t makes out-of-range factors return an endpoint color.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(
                a.r + (b.r - a.r) * t,
                a.g + (b.g - a.g) * t,
                a.b + (b.b - a.b) * t,
                1f);
    }
}
