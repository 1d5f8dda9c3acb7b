package cloud.cyritro.mycraft.world;

import java.util.ArrayList;
import java.util.List;

/** CPU-side mesh data for one chunk, split into opaque and transparent parts. */
public final class MeshData {
    /** Floats per vertex in the part vertex layout. */
    public static final int FLOATS_PER_VERTEX = 12;

    /**
     * vertices.length must be a multiple of FLOATS_PER_VERTEX.
     */
    public static final class Part {
        public final BlockType type;
        public final float[] vertices;
        /**
         * Each part's vertex count must stay within what a short index can address.
         */
        public final short[] indices;
        public Part(BlockType type, float[] vertices, short[] indices) {
            this.type = type; this.vertices = vertices; this.indices = indices;
        }
    }

    public final int cx, cz;
    public final List<Part> opaqueParts = new ArrayList<>();
    public final List<Part> transparentParts = new ArrayList<>();

    public MeshData(int cx, int cz) { this.cx = cx; this.cz = cz; }
}
