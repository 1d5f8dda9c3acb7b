package cloud.cyritro.mycraft.weather;

/**
 * Time-seeded weather.
 *
 * Every {@link #WEATHER_DURATION_MS} (10 minutes) a new weather string is
 * deterministically derived from the server timestamp so every client sees the
 * same sky without coordination. A linear fade provides the 1-minute
 * transitions at the start / end of each cycle.
 *
 * An override set via {@link #setOverride(String)} forces a specific weather
 * type. A realm can also supply its own weather string, which is used instead
 * of the time-seeded one when no override is set.
 */
public final class WeatherSystem {
    /**
     * Cycle number = timestamp / 600000, so 1,250,000 ms falls in cycle 2.
     */
    public static final long WEATHER_DURATION_MS = 600_000L;  // 10 minutes
    public static final int WEATHER_SEED = 234232;
    private String override;

    public volatile String realmWeather;   // realm-supplied weather, if any

    /** Latest weather string — override wins, then realm, then time-seeded. */
    public String currentWeather(long serverTimeMs) {
        // Override wins over realm weather, and realm weather wins over the time-seeded value.
        if (override != null) return override;
        if (realmWeather != null) return realmWeather;
        return weatherForTime(serverTimeMs);
    }

    public void setOverride(String weather) { this.override = weather; }
    public void clearOverride() { this.override = null; }
    public boolean hasOverride() { return override != null; }

    /**
     * Deterministic weather from server timestamp.
     */
    public static String weatherForTime(long timestampMs) {
        long cycleNumber = timestampMs / WEATHER_DURATION_MS;
        double randomValue = seededRandom(WEATHER_SEED + cycleNumber);
        // A second value from the same cycle decides the "+" variants.
        double secondaryRandom = seededRandom(WEATHER_SEED + cycleNumber + 1000);

        String primary;
        // Primary odds: aurora 8%, meteor shower 10%, rain 25%, snow 20%, clear 37%.
        if (randomValue < 0.08) primary = "aurora";
        else if (randomValue < 0.18) primary = "meteor_shower";
        else if (randomValue < 0.43) primary = "rain";
        else if (randomValue < 0.63) primary = "snow";
        else primary = "clear";

        if ("rain".equals(primary)) {
            if (secondaryRandom < 0.15) return "rain+rainbow";
            if (secondaryRandom < 0.30) return "rain+overcast";
            return "rain";
        }
        if ("snow".equals(primary)) {
            if (secondaryRandom < 0.50) return "snow+overcast";
            return "snow";
        }
        if ("clear".equals(primary) && secondaryRandom < 0.10) return "clear+aurora";
        if ("meteor_shower".equals(primary) && secondaryRandom < 0.20) return "meteor_shower+aurora";
        return primary;
    }

    /**
     * 0..1 fade weight for the portion of the current 10-minute cycle bordering
     * neighbouring cycles' weather.
     */
    public float getTransitionProgress(long serverTimeMs) {
        // An override always returns full strength with no fade.
        if (override != null) return 1.0f;
        long pos = serverTimeMs % WEATHER_DURATION_MS;
        float half = 60_000f;
        // Linear ramp over the first and last minute of a cycle. For example, 30,000 ms in gives
        // 0.5, and 570,000 ms in also gives 0.5.
        if (pos < half) return pos / half;
        if (pos > WEATHER_DURATION_MS - half) {
            return (WEATHER_DURATION_MS - pos) / half;
        }
        return 1.0f;
    }

    public static boolean hasSnow(String weather) {
        return weather != null && weather.contains("snow");
    }

    public static boolean hasRain(String weather) {
        return weather != null && weather.contains("rain");
    }

    public static boolean hasOvercast(String weather) {
        return weather != null && weather.contains("overcast");
    }

    /**
     * Returns the fractional part of sin(seed) * 10000, in [0, 1). StrictMath gives the same
     * result on every platform, so all clients agree.
     */
    private static double seededRandom(long seed) {
        double v = StrictMath.sin(seed) * 10000;
        return v - Math.floor(v);
    }
}
