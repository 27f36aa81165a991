/*
 * Lets code pick a coordinate slot by axis instead of a bare number.
 */
package tordania.math;

public enum Axis {
	/**
	 * The index is the axis' slot in a transform's x, y, z values.
	 */
	X(0), Y(1), Z(2);
	private int index = 0;
	private Axis(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
