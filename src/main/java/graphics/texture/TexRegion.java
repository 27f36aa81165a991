/*
 * Immutable rectangle of texture coordinates; FULL spans 0 to 1 on both axes. The constructor
 * takes left, top, right, bottom, the same order toString prints as "(left,top;right,bottom)".
 */
package graphics.texture;

public class TexRegion {
	public static final TexRegion FULL= new TexRegion(0, 0, 1, 1);
	final public float left;
	final public float right;
	final public float top;
	final public float bottom;
	
	public TexRegion(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	@Override
	public String toString() {
		return "("+left+","+top+";"+right+","+bottom+")";
	}
}
