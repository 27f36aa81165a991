/*
 * Classifies a gesture as a tap when the pointer travelled less than a distance limit and ended
 * within a time limit of its start; begin resets the state, track adds up movement and isTap
 * checks both limits.
 */
package tordania.touch;

import tordania.camera.Camera;

public class TapDetector
{
	private long startTime;
	private float distance;
	private float lastX;
	private float lastY;
	private float maxDistance;
	private long maxDuration;
	
	public TapDetector()
	{
		// The default distance limit is a tenth of the viewport height, with a 500 ms duration
		// limit.
		this(Camera.getViewport()[3] * 0.1f, 500L);
	}
	
	public TapDetector(float mDist, long mDur)
	{
		startTime = 0;
		distance = 0f;
		lastX = 0f;
		lastY = 0f;
		maxDistance = mDist;
		maxDuration = mDur;
	}
	
	public void begin(float x, float y)
	{
		distance = 0f;
		lastX = x;
		lastY = y;
		startTime = System.currentTimeMillis();
	}
	
	public boolean isTap()
	{
		return distance < maxDistance && System.currentTimeMillis() - startTime < maxDuration;
	}
	
	public void track(float x, float y)
	{
		// Sums the Manhattan length of each move, so out-and-back drags count fully; for example,
		// 3 right then 3 left gives 6.
		distance += Math.abs(lastX - x) + Math.abs(lastY - y);
		lastX = x;
		lastY = y;
	}
}
