/*
 * Lists the six axis rotation orders, each paired with an index from 0 to 5.
 */
package tordania.math;

public enum RotationOrder {
	XYZ(0), XZY(1), ZXY(2), ZYX(3), YZX(4), YXZ(5);
	private int index = 0;
	private RotationOrder(int index) {
		this.index = index;
	}
}
