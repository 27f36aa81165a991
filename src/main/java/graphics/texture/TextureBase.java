/*
 * Holds a GL texture name t and its padded size w by h.
 */
package graphics.texture;

public abstract class TextureBase {
	public int t;
	int w;
	int h;
	
	/**
	 * Rounds up to a power of two, at least 16: 100 gives 128, 129 gives 256, 300 gives 512, and 0
	 * gives 16.
	 */
	public static int nextPowerOfTwo(int x) {
		int tex = 16;
		if (x > 128) tex = 256;
		while (tex < x) {
			tex *= 2;
		}
		return tex;
	}
}
