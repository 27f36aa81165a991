/*
 * Holds fixed outline geometry in eight point lists, all at height 0.18 on the XZ plane. Four of
 * the lists are arms leaving a central ring at distance 3.75 and running out along +x, +z, -x and
 * -z. The other four are corner arcs that join neighbouring arm bases around that ring.
 * getOutlines returns the lists in that order, and getIndices returns a fixed sequence of sixteen
 * values in the range 0 to 7.
 */
package tordania.hud;

/**
 * Holds some pre-fabricated vertices for outline meshes.
 */
public class OutlineData {
    private float[][][] outlines;
    private int[] indices;

    /**
     * Precomputed segment information for an 8 part outline: four arms and four
     * corner pieces, all at the same height.
     */
    OutlineData() {
        // Shared height for every point, so the outline lies flat in one plane.
        float y = 0.18f;

        // The +x arm runs from the ring at x 3.75 out to a rounded tip near x 13.25, then back
        // along the mirrored side. Its ends at z minus and plus 0.3 match the adjacent corner
        // arcs.
        float[][] right = new float[][]{
                new float[]{3.75f, y, -0.3f},
                new float[]{10.75f, y, -0.5f},
                new float[]{11.5f, y, -1.25f},
                new float[]{12.5f, y, -1.25f},
                new float[]{13.25f, y, -0.5f},
                new float[]{13.25f, y, 0.5f},
                new float[]{12.5f, y, 1.25f},
                new float[]{11.5f, y, 1.25f},
                new float[]{10.75f, y, 0.5f},
                new float[]{3.75f, y, 0.3f}
        };

        // The +z arm reaches z 16.5, further than the -x arm at 16.5 in x and the -z arm at 10.
        float[][] top = new float[][]{
                new float[]{0.3f, y, 3.75f},
                new float[]{1f, y, 15f},
                new float[]{0.5f, y, 16.5f},
                new float[]{-0.5f, y, 16.5f},
                new float[]{-1f, y, 15f},
                new float[]{-0.3f, y, 3.75f}
        };

        float[][] left = new float[][]{
                new float[]{-3.75f, y, 0.3f},
                new float[]{-15f, y, 1f},
                new float[]{-16.5f, y, 0.5f},
                new float[]{-16.5f, y, -0.5f},
                new float[]{-15f, y, -1f},
                new float[]{-3.75f, y, -0.3f}
        };

        // The -z arm is the shortest, with its tip at z -10.
        float[][] bottom = new float[][]{
                new float[]{-0.3f, y, -3.75f},
                new float[]{-1f, y, -9f},
                new float[]{-0.5f, y, -10f},
                new float[]{0.5f, y, -10f},
                new float[]{1f, y, -9f},
                new float[]{0.3f, y, -3.75f},
        };

        // The corner arc from the +x arm base (3.75, 0.3) to the +z arm base (0.3, 3.75) goes
        // through two points near the 45 degree diagonal.
        float[][] outline = new float[][]{
                new float[]{3.75f, y, 0.3f},
                new float[]{3.10f, y, 2.50f},
                new float[]{2.50f, y, 3.10f},
                new float[]{0.30f, y, 3.75f}
        };
        float[][] outline2 = new float[][]{
                new float[]{-0.3f, y, 3.75f},
                new float[]{-2.50f, y, 3.10f},
                new float[]{-3.10f, y, 2.50f},
                new float[]{-3.75f, y, 0.30f}
        };
        float[][] outline3 = new float[][]{
                new float[]{-3.75f, y, -0.3f},
                new float[]{-3.10f, y, -2.50f},
                new float[]{-2.50f, y, -3.10f},
                new float[]{-0.30f, y, -3.75f},
        };
        float[][] outline4 = new float[][]{
                new float[]{0.30f, y, -3.75f},
                new float[]{2.50f, y, -3.10f},
                new float[]{3.10f, y, -2.50f},
                new float[]{3.75f, y, -0.30f}
        };

        // Indices 0 to 3 hold the arms in the order +x, +z, -x, -z, and 4 to 7 hold the corner
        // arcs in the order +x/+z, +z/-x, -x/-z, -z/+x.
        outlines = new float[8][][];
        outlines[0] = right;
        outlines[1] = top;
        outlines[2] = left;
        outlines[3] = bottom;
        outlines[4] = outline;
        outlines[5] = outline2;
        outlines[6] = outline3;
        outlines[7] = outline4;

        // Sixteen values, each from 0 to 7, so each one can index the outlines array.
        indices = new int[]{0, 4, 5, 6, 3, 7, 4, 5, 2, 6, 7, 4, 1, 5, 6, 7};
    }

    /**
     * Returns the stored array itself, so a caller that writes to it changes the outline for every
     * later reader.
     */
    public float[][][] getOutlines() {
        return outlines;
    }

    public int[] getIndices() {
        return indices;
    }
}
