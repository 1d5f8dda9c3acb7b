package cloud.cyritro.mycraft.input;

import com.badlogic.gdx.Gdx;

/**
 * First-person mouse-look: cursor capture + motion deltas behind one API.
 *
 * <p>Without an installed {@link #impl} the pointer is captured through libGDX
 * ({@code Input.setCursorCatched}) and deltas are read from {@code Input.getDeltaX/Y}; an
 * installed impl takes over both.
 */
public abstract class PointerLock {
    /** The installed impl, or null while libGDX capture is in charge. */
    public static volatile PointerLock impl;

    protected abstract void setLocked(boolean locked);

    protected abstract boolean isLocked();

    /** Write the summed motion since the last call into {@code out[0]=dx, out[1]=dy}. */
    protected abstract void drain(float[] out);

    /** Lock/capture the pointer. */
    public static void set(boolean on) {
        // The volatile field is read once, so the check and the call use the same impl even if
        // another thread swaps it.
        PointerLock p = impl;
        if (p != null) {
            p.setLocked(on);
        } else if (Gdx.input.isCursorCatched() != on) {
            Gdx.input.setCursorCatched(on);
        }
    }

    public static boolean locked() {
        PointerLock p = impl;
        return p != null ? p.isLocked() : Gdx.input.isCursorCatched();
    }

    /**
     * A single scratch buffer shared by every delta call. out only needs room for two floats.
     */
    private static final float[] tmp = new float[2];

    /** Sum of motion since the last call into {@code out[0]=dx, out[1]=dy} (screen pixels). */
    public static void delta(float[] out) {
        PointerLock p = impl;
        if (p != null) {
            p.drain(tmp);
            out[0] = tmp[0];
            out[1] = tmp[1];
        } else {
            out[0] = Gdx.input.getDeltaX();
            out[1] = Gdx.input.getDeltaY();
        }
    }
}
