/*
 * Plain mutable holder of three ints with no behaviour of its own; callers read and set the fields
 * directly.
 */
package Platform.map;

/**
 * One sector of a map layer: its two grid coordinates and its position in the resource file.
 */
public class TripleValue {
	public int first;
	public int second;
	public int third;

	public TripleValue(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
