/*
 * Computes a camera's six clipping planes from its projection and view matrices; update overwrites
 * the planes in place and getPlanes returns that same array, so callers see each new update.
 */
package tordania.camera;

import android.opengl.Matrix;

/**
 * The six clipping planes of a camera (left, right, bottom, top, near, far), each as a, b, c, d
 * with a unit normal pointing inward, so a point p is inside a plane when a*x+b*y+c*z+d > 0.
 */
public class Frustum {
	private final float[][] planes = new float[6][4];
	private final float[] clip = new float[16];

	/**
	 * Extracts the planes from projection * view (column-major, as android.opengl.Matrix keeps
	 * them).
	 */
	public void update(float[] projection, float[] view) {
		Matrix.multiplyMM(clip, 0, projection, 0, view, 0);
		for (int i = 0; i < 3; i++) {
			for (int side = 0; side < 2; side++) {
				float[] plane = planes[i * 2 + side];
				float sign = side == 0 ? 1f : -1f;
				for (int c = 0; c < 4; c++) {
					// Row 3 of the column-major matrix plus or minus row i; with both matrices
					// identity, i=0 and side 0 give (1,0,0,1), the plane x+1 > 0.
					plane[c] = clip[c * 4 + 3] + sign * clip[c * 4 + i];
				}
				float length = (float) Math.sqrt(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]);
				if (length != 0f) {
					for (int c = 0; c < 4; c++) {
						plane[c] /= length;
					}
				}
			}
		}
	}

	public float[][] getPlanes() {
		return planes;
	}
}
