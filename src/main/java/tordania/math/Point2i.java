package tordania.math;

/**
 * 
 * Contains an integer x, y point.
 * 
 *
 */
public class Point2i {
	public int x = 0;
	public int y = 0;
	
	/**
	 * Create a point at zero horizontal and vertical.
	 */
	public Point2i() {}
	
	/**
	 * Fields are public and mutable, so callers may change the point after construction.
	 */
	public Point2i(int x, int y) {
		this.x = x;
		this.y = y;
	}
	/**
	 * @return true if this point is at x,y
	 */
	public boolean isAt(int x, int y) {
		return this.x == x && this.y == y;
	}
	
}
