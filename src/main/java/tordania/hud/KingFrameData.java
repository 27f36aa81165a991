/*
 * Both getters return the static arrays themselves, shared by every instance, so a change made
 * through one is seen by all.
 */
package tordania.hud;

/**
 * The king's walks through the castle yard. Each path is a list of waypoints {x, y, z, rotation
 * about Y}; a path starts where the one before it in the order ends, and consecutive waypoints
 * differ on one ground axis only, since KingAnimation moves on to the next waypoint as soon as any
 * axis reaches it.
 */
public class KingFrameData {
	/**
	 * Indexed as [path][waypoint][component]. In path 1 each step changes one axis: x to 2.5, z to
	 * 9, x to -2.5, z to 6, x back to 0.
	 */
	private static final float[][][] frames = {
		// from the gate road up to the square
		{{0.0f, 0.12f, 13.5f, 0.0f}, {0.0f, 0.12f, 9.0f, 0.0f}, {0.0f, 0.12f, 6.0f, 0.0f}},
		// once round the square
		{{0.0f, 0.12f, 6.0f, 0.0f}, {2.5f, 0.12f, 6.0f, 0.0f}, {2.5f, 0.12f, 9.0f, 0.0f},
			{-2.5f, 0.12f, 9.0f, 0.0f}, {-2.5f, 0.12f, 6.0f, 0.0f}, {0.0f, 0.12f, 6.0f, 0.0f}},
		// back down to the gate road
		{{0.0f, 0.12f, 6.0f, 0.0f}, {0.0f, 0.12f, 9.0f, 0.0f}, {0.0f, 0.12f, 13.5f, 0.0f}}
	};

	/**
	 * Up to the square, twice round it, back down; then the order starts again.
	 */
	private static final int[] frameOrder = {0, 1, 1, 2};

	public float[][][] getFrames() {
		return frames;
	}

	public int[] getFrameOrder() {
		return frameOrder;
	}
}
