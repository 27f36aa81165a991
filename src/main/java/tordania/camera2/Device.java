/*
 * Turns screen touch points into world positions on the y = 0 ground plane. pickIndex, groundPoint
 * and snapToGrid each unproject the point at the near and far depths, then intersect that ray with
 * the ground; they differ only in what they map the hit to. All screen and viewport state is
 * static and shared. setViewport must run before any of these, because unproject reads the stored
 * viewport, while getScreenBounds fills the screen bounds on first use.
 */
package tordania.camera2;

import android.opengl.GLU;
import android.view.Display;

import tordania.board.layout.BoardLayout;
import tordania.core.AppContext;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;

public class Device {

    /**
     * Information about the physical parameter of the Screen
     */
    private static int[] screenBounds;
    /**
     * Screen full aspect ratio value (Width / Height)
     */
    private static float aspectRatio = 1.0f;
    /**
     * Screen distances from GLSurface
     */
    private static int[] offsets = new int[2];
    /**
     * OpenGL Viewport
     */
    private static int[] viewport;

    /**
     * Returns the index of the board tile under the screen point (x, y), -1 if there is none
     * or the tile can't be picked, and 24 if the pick ray passes close to one of three fixed
     * points on the Y axis.
     */
    public static int pickIndex(int size, float cellSize, float x, float y, float[] modelMatrix, float[] projectionMatrix, BoardLayout boardLayout)
    {
      // Unprojecting at window depths 0 and 1 gives the near and far ends of the pick ray in world
      // space.
      Vec3 near = unproject(x, y, 0f, modelMatrix, projectionMatrix);
	  Vec3 far = unproject(x, y, 1f, modelMatrix, projectionMatrix);
	  
	  final Vec3 wb = new Vec3(0, 1, 0);

    // Three fixed points on the Y axis are tested in order with shrinking radii (2.5, 1, 0.6); a
    // hit on any of them returns 24 before any tile is tested.
    if (isTriangleWithin(far, near, wb, 2.5f)) return 24;
    wb.set(0, 4.5f, 0);
    if (isTriangleWithin(far, near, wb, 1f)) return 24;
    wb.set(0, 6, 0);
    if (isTriangleWithin(far, near, wb, .6f)) return 24;

      // t solves near.y + t*(far.y - near.y) = 0, e.g. near.y = 10, far.y = -30 gives t = 0.25; a
      // ray parallel to the ground makes t infinite or NaN, so no tile matches and -1 results.
      float t = -near.y/(far.y-near.y);
      float a = (t*(far.x-near.x)+near.x);
	  float b = (t*(far.z-near.z)+near.z);
	  
		// Tile i matches when (a, b) lies strictly inside the cellSize square centred on the
		// tile's x (values[0]) and z (values[2]); the first match ends the search.
		for(int i = 0; i < (size * size); i++) 
		{
			PointRotationY b1 = BoardLayout.getBaseTile(i);
			if (a < b1.getValues()[0] + (cellSize * 0.5f) && a > b1.getValues()[0] - (cellSize * 0.5f) && b < b1.getValues()[2] + (cellSize * 0.5f) && b > b1.getValues()[2] - (cellSize * 0.5f))
			{
				// These indices hit a tile but return -1 instead of trying later tiles.
				switch (i) {
				case 3:
				case 10:
				case 17:
				case 21:
				case 22:
				case 23:
					return -1;
				}
				return i;
			}
		}
		
		return -1;
    }

    /**
     * Returns the ray's ground intersection as (x, z), computed the same way as in pickIndex.
     */
    public static Vec2 groundPoint(float x, float y, float[] modelMatrix, float[] projectionMatrix) 
    {
	Vec3 near = unproject(x, y, 0f, modelMatrix, projectionMatrix);
	Vec3 far = unproject(x, y, 1f, modelMatrix, projectionMatrix);
	float t = -near.y/(far.y-near.y);
	float a = (t*(far.x-near.x)+near.x);
	float b = (t*(far.z-near.z)+near.z);
        return new Vec2(a, b);
    }

    private static Vec3 unproject(float x, float y, float z, float[] modelMatrix, float[] projectionMatrix) {
        float[] result = new float[4];
        // Android touch y grows downward, while OpenGL window y grows upward from the viewport
        // bottom, so y is flipped against the viewport height viewport[3].
        GLU.gluUnProject(x, viewport[3] - y, z, modelMatrix, 0, projectionMatrix, 0, viewport, 0, result, 0);
        // The homogeneous w divide is skipped when w is 0, leaving the raw coordinates.
        if (result[3] != 0.0f) {
            result[0] /= result[3];
            result[1] /= result[3];
            result[2] /= result[3];
        }
        return new Vec3(result[0],result[1],result[2]);
    }

    public static Vec3 snapToGrid(int size, float cellSize, float x, float y, float[] modelMatrix, float[] projectionMatrix) {
        Vec3 near = unproject(x, y, 0f, modelMatrix, projectionMatrix);
	Vec3 far = unproject(x, y, 1f, modelMatrix, projectionMatrix);
	float t = -near.y/(far.y-near.y);
	float a = (t*(far.x-near.x)+near.x);
	float b = (t*(far.z-near.z)+near.z);
        Vec3 a1 = null;
        // Points outside the board's half-extent size*cellSize/2 give null; size 0 accepts any
        // point.
        if ((Math.abs(a) < ((size)*(cellSize) * 0.5f) && Math.abs(b) < ((size)*(cellSize) * 0.5f)) || size == 0)
        {
            // Rounds to the nearest cell centre: truncate in half-cell units, push one away from
            // zero, then halve; with cellSize 1, a = 1.3 gives 2, 3, 1, a = 0.4 gives 0, -1, 0 and
            // a = -0.6 gives -1, -2, -1.
            int c = (int)(a / (cellSize/2));
            int d = (int)(b/(cellSize/2));
            if(d > 0)
                d++;
            else
                d--;
            if(c > 0)
                c++;
            else
                c--;
            c = c/2;
            d = d/2;
            // The y of 0.07 lifts the snapped point slightly above the ground plane.
            a1 = new Vec3(c*cellSize, 0.07f, d*cellSize);
        }
        return a1;
    }

    /**
     * Reads the device screen size and updates the screen bounds and aspect ratio
     *
     */
    public static void refreshScreen() {
        Display display = AppContext.getActivity().getWindowManager().getDefaultDisplay();
        screenBounds = new int[]{0, 0, display.getWidth(), display.getHeight()};
        // Width over height, e.g. 1920 by 1080 gives about 1.78.
        aspectRatio = (float) screenBounds[2] / screenBounds[3];
    }

    public static void setViewport(int[] viewport)
    {
        Display display = AppContext.getActivity().getWindowManager().getDefaultDisplay();
        // offsets hold how far the display exceeds the viewport in width and height.
        offsets[0] = display.getWidth()-viewport[2];
        offsets[1] = display.getHeight()-viewport[3];
        // The caller's array is stored, not copied, so later changes to it affect unproject.
        Device.viewport = viewport;
    }

    /**
     * Checks whether point c lies closer than distance to the line through a and b.
     */
    private static boolean isTriangleWithin(Vec3 a, Vec3 b, Vec3 c, float distance)
    {
        // Side lengths feed Heron's formula; twice the area over base a2 is c's perpendicular
        // distance to line ab, which is then capped by c's distances to a and b; when a equals b
        // the area is 0 and any positive distance passes.
        final float a2 = (float) Math.sqrt((a.x - b.x)*(a.x - b.x) + (a.y - b.y)*(a.y - b.y) + (a.z - b.z)*(a.z - b.z));
        final float b2 = (float) Math.sqrt((a.x - c.x)*(a.x - c.x) + (a.y - c.y)*(a.y - c.y) + (a.z - c.z)*(a.z - c.z));
        final float c2 = (float) Math.sqrt((b.x - c.x)*(b.x - c.x) + (b.y - c.y)*(b.y - c.y) + (b.z - c.z)*(b.z - c.z));
        final float p = ((a2+b2+c2)/2);
        float ar = (float) Math.sqrt((p*(p-a2)*(p-b2)*(p-c2)))*2;
        final boolean vertical;
        ar = a2 != 0 ? ar/a2 : ar;
        vertical = b2 < ar;
        ar = vertical?b2:ar;
        ar = c2 < ar?c2:ar;
        return ar < distance;
    }

    /**
     * Returns the device screen info
     *
     */
    public static int[] getScreenBounds() {
        // Lazy first read of the screen size.
        if (screenBounds == null) {

            refreshScreen();
        }
        return screenBounds;
    }

    /**
     * Goes through getScreenBounds, so it works before refreshScreen has been called.
     */
    public static int getMaxScreenSize() {
        return Math.max(getScreenBounds()[2], getScreenBounds()[3]);
    }

    /**
     * Return the viewport for the device
     */
    public static int[] getViewport() {
        return viewport;
    }
}
