/*
 * Value type for an x, y offset and a fixed flag, with equals and hashCode over all three fields.
 */
package tordania.hud;

/**
 * An integer x, y offset from an anchor, plus a flag telling whether it is fixed. Equal values
 * compare equal, so an offset can serve as a key in the world map's lists.
 */
public class AnchorOffset {
	public int x = 0;
	public int y = 0;
	public boolean fixed;

	public AnchorOffset(int x, int y, boolean fixed) {
		this.x = x;
		this.y = y;
		this.fixed = fixed;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AnchorOffset)) {
			return false;
		}
		AnchorOffset offset = (AnchorOffset) other;
		return offset.x == x && offset.y == y && offset.fixed == fixed;
	}

	@Override
	public int hashCode() {
		// Equal offsets give equal hashes: (1, 2, true) gives (31 + 2) * 2 + 1 = 67. The fields
		// are public, so an offset changed while it is a map key can no longer be found.
		return (x * 31 + y) * 2 + (fixed ? 1 : 0);
	}
}
