package tordania.math;

/**
 * Simple class for positions with integer arithmetic.
 * 
 * Contains integer x, y, z.
 * 
 */
public class Point3i {

	public int x, y, z;
	
	/**
	 * Equivalent to the origin; delegates so all construction goes through one constructor.
	 */
	public Point3i() {
		this(0, 0, 0);
	}
	
	public Point3i(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * @return true if x, y matches point
	 */
	public boolean isAtXY(int x, int y) {
		return this.x == x && this.y == y;
	}
	
	/**
	 * @return true if x, y, z matches point
	 */
	public boolean isAtXYZ(int x, int y, int z) {
		return this.x == x && this.y == y && this.z == z;
	}
	
	@Override
	public String toString() { 
		return "x = " + x + ", y = " + y + ", z = " + z;
	}
}
