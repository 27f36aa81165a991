/*
 * Axis-aligned rectangle given by a center and a full width and height, used to test whether a
 * point lies inside it.
 */
package tordania.touch;

import tordania.math.Vec2;

public class HitBox
{
	private Vec2 size;
	private Vec2 center;
	
	public HitBox()
	{
		size = new Vec2();
		center = new Vec2();
	}
	
	public void setSize(float x, float y)
	{
		size.x = x;
		size.y = y;
	}
	
	public void setCenter(float x, float y)
	{
		center.x = x;
		center.y = y;
	}
	
	public boolean contains(float x, float y)
	{
		// Comparisons are strict, so a point exactly on an edge counts as outside and a zero size
		// contains nothing.
		return x < center.x + size.x / 2f &&
				x > center.x - size.x / 2f &&
				y < center.y + size.y / 2f &&
				y > center.y - size.y / 2f;
	}
}
