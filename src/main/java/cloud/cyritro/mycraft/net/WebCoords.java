package cloud.cyritro.mycraft.net;

/**
 * Converts between the server's position space and local (libGDX) coordinates, which differ by
 * a constant 0.5. Values crossing the server boundary go through {@link #in} (server -> local)
 * or {@link #out} (local -> server).
 */
public final class WebCoords {

    /** Constant offset between the server position space and local rendering. */
    public static final float OFFSET = 0.5f;

    /**
     * Server 10.0 maps to local 10.5, and out(10.5) gives back 10.0. in returns float, out returns
     * double.
     */
    private WebCoords() {}

    /** Server -> local (libGDX). */
    public static float in(float serverCoord) { return serverCoord + OFFSET; }

    /** Local (libGDX) -> server. */
    public static double out(double localCoord) { return localCoord - OFFSET; }
}
