/*
 * A Runnable that calls scheduleRender on its FpsStabilizer each time it runs.
 */
package tordania.core;

/**
 * The task FpsStabilizer posts: each run asks for the next frame.
 */
class FrameTask implements Runnable {
	private final FpsStabilizer stabilizer;

	FrameTask(FpsStabilizer stabilizer) {
		this.stabilizer = stabilizer;
	}

	@Override
	public void run() {
		stabilizer.scheduleRender();
	}
}
