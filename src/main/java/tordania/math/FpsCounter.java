/*
 * Averages the frame rate over each block of 50 frames, stores it in the static fps shared by all
 * instances, and logs it with the used texture count.
 */
package tordania.math;

import android.util.Log;

import tordania.core.AppContext;

public class FpsCounter {
	private int frameCount = 0;
	private long lastTime = System.nanoTime();
	public static double fps;
	public void countFrame() {
		frameCount++;
		if (frameCount % 50 == 0) {
			long currentTime = System.nanoTime();
			// E.g. 50 frames in 1 s gives 20 ms per frame, so fps is 50.
			double x = (currentTime - lastTime) / 1000000000.0;
			x *= 1000.0;
			x /= frameCount;
			fps = 1000.0 / x;
			double printFps = fps;
			Log.v("FpsCounter", "fps: " + printFps + ", " +
					"textures created: " +
						AppContext.getTextures().usedCount());
			frameCount = 0;
			lastTime = currentTime;
		}
	}
}
