/*
 * Computes HUD sizing and holds the control help texts for each platform. uiScale multiplies a
 * screen-size factor by the GUI scale percent, and by MOBILE_UI_BOOST when the mobile profile is
 * active. hotbarSlotSize and the GameSettings overload of hotbarBounds build on that scale to size
 * and center the hotbar. The int overload repeats the same math from a raw percent.
 */
package cloud.cyritro.mycraft.ui;

import cloud.cyritro.mycraft.input.Hotbar;
import cloud.cyritro.mycraft.settings.GameSettings;
import cloud.cyritro.mycraft.settings.MobilePerformanceProfile;

/**
 * Mobile-aware UI sizing, centered hotbar layout, and desktop/mobile control help texts.
 */
public final class MobileUi {
    /** Extra multiplier for scaled UI on mobile. */
    public static final float MOBILE_UI_BOOST = 1.55f;
    /** Shared chat panel row count on every platform. */
    public static final int CHAT_VISIBLE_LINES = 10;
    /**
     * Alias that always equals CHAT_VISIBLE_LINES, so both names give the same row count.
     */
    @Deprecated
    public static final int MOBILE_CHAT_VISIBLE_LINES = CHAT_VISIBLE_LINES;

    private MobileUi() {}

    public static boolean active() {
        return MobilePerformanceProfile.isMobile();
    }

    public static float uiScale(int screenW, int screenH, GameSettings settings) {
        // The short screen side is divided by 1080 and never drops below 1. On a 1280x720 screen
        // 720/1080 is about 0.67, which is raised to 1, so small screens are never scaled below
        // the GUI percent.
        float dpiScale = Math.max(1f, Math.min(screenW, screenH) / 1080f);
        float scale = dpiScale * (settings.guiScalePercent / 100f);
        if (active()) {
            scale *= MOBILE_UI_BOOST;
        }
        return scale;
    }

    public static int hotbarSlotSize(int screenW, int screenH, GameSettings settings) {
        float uiScale = uiScale(screenW, screenH, settings);
        float base = active() ? 68f : 56f;
        // The rounded size has a platform floor. At 50% GUI scale on desktop, 56 * 0.5 = 28 is
        // raised to 36.
        return Math.max(active() ? 52 : 36, Math.round(base * uiScale));
    }

    /**
     * Fills {@code out} with [x, y, slot] for the horizontally centered hotbar.
     */
    public static void hotbarBounds(int screenW, int screenH, GameSettings settings, int[] out) {
        int slotSize = hotbarSlotSize(screenW, screenH, settings);
        int totalW = slotSize * Hotbar.SLOTS;
        float uiScale = uiScale(screenW, screenH, settings);
        // Integer division floors the centering offset. A hotbar wider than the screen gives a
        // negative x.
        out[0] = (screenW - totalW) / 2;
        out[1] = Math.max(active() ? 18 : 8, Math.round((active() ? 22f : 12f) * uiScale));
        out[2] = slotSize;
    }

    public static final String[] DESKTOP_CONTROL_HELP = {
        "WASD: Move",
        "Space: Jump / Fly up",
        "Shift: Fly down",
        "F: Toggle fly",
        "1-9: Select block",
        "Mouse wheel: Block variant",
        "Left click: Break",
        "Right click: Place",
        "T: Chat input",
        "/: Command input",
        "Esc: Settings menu"
    };

    public static final String[] MOBILE_CONTROL_HELP = {
        "Joystick: Move",
        "Right drag: Look",
        "Tap left: Break",
        "Tap right: Place",
        "Jump button: Jump",
        "< > : Block type",
        "Fly button: Toggle fly",
        "Down button: Fly down",
        "Chat / Menu: Top-left buttons"
    };

    /** Same math as the {@link GameSettings} overload, taking the GUI scale percent directly. */
    public static void hotbarBounds(int screenW, int screenH, int guiScalePercent, int[] out) {
        // Inlines uiScale and hotbarSlotSize, so a change to either must also be made here or the
        // two overloads disagree.
        float dpiScale = Math.max(1f, Math.min(screenW, screenH) / 1080f);
        float scale = dpiScale * (guiScalePercent / 100f);
        if (active()) {
            scale *= MOBILE_UI_BOOST;
        }
        int slotSize = Math.max(active() ? 52 : 36, Math.round((active() ? 68f : 56f) * scale));
        int totalW = slotSize * Hotbar.SLOTS;
        out[0] = (screenW - totalW) / 2;
        out[1] = Math.max(active() ? 18 : 8, Math.round((active() ? 22f : 12f) * scale));
        out[2] = slotSize;
    }
}
