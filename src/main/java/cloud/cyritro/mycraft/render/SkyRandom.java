/*
 * Yields the same sequence of doubles in [0, 1) for every instance, since each starts from the
 * same seed.
 */
package cloud.cyritro.mycraft.render;

/** Deterministic PRNG (mulberry32). */
final class SkyRandom {
    private int seed = 1812812275;

    double next() {
        seed += 0x6D2B79F5;
        int t = (seed ^ (seed >>> 15)) * (1 | seed);
        t = (t + (t ^ (t >>> 7)) * (0x3D | t)) ^ t;
        return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
    }
}
