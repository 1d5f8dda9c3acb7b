package cloud.cyritro.mycraft.ui;

/**
 * Platform-provided screen insets in pixels; zero unless set.
 */
public final class ScreenInsets {
    private static int top;
    private static int bottom;
    private static int left;
    private static int right;

    private ScreenInsets() { }

    public static void set(int topPx, int bottomPx, int leftPx, int rightPx) {
        top = Math.max(0, topPx);
        bottom = Math.max(0, bottomPx);
        left = Math.max(0, leftPx);
        right = Math.max(0, rightPx);
    }

    public static int top() { return top; }
    public static int bottom() { return bottom; }
    public static int left() { return left; }
    public static int right() { return right; }

    /**
     * Top inset; on mobile at least a density-based estimate.
     */
    public static int safeTop(float density) {
        if (!MobileUi.active()) return top;
        int estimated = Math.round(28f * Math.max(1f, density));
        return Math.max(top, estimated);
    }

    /** Bottom inset; on mobile at least a density-based estimate. */
    public static int safeBottom(float density) {
        if (!MobileUi.active()) return bottom;
        int estimated = Math.round(20f * Math.max(1f, density));
        return Math.max(bottom, estimated);
    }
}
