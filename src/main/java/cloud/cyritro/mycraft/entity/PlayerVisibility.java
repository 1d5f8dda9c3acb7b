package cloud.cyritro.mycraft.entity;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/**
 * Visibility helpers for remote actors.
 */
public final class PlayerVisibility {
    private PlayerVisibility() {}

    /**
     * Whether {@code pos} lies within {@code maxDistBlocks} of the camera on the horizontal (XZ) plane.
     */
    public static boolean withinHorizontalDistance(PerspectiveCamera cam, Vector3 pos, float maxDistBlocks) {
        // Comparing squared distances avoids a sqrt. The boundary counts as inside, and height is
        // ignored.
        final float maxSq = maxDistBlocks * maxDistBlocks;
        final float ddx = pos.x - cam.position.x;
        final float ddz = pos.z - cam.position.z;
        return ddx * ddx + ddz * ddz <= maxSq;
    }

}
