/*
 * Bare four-float holder whose components all start at zero.
 */
package tordania.math;

public class Vec4 {
	public float x;
	public float y;
	public float z;
	public float w;
}
