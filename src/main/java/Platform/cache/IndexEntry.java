/*
 * Holds one fixed key, offset and length record whose only changeable part is its state, which
 * markDeleted moves from written to deleted.
 */
package Platform.cache;

/**
 * One record of a SignedFileCache signature file: the key, where its bytes sit in the data file,
 * how many there are, and its state (0 deleted, 1 written).
 */
class IndexEntry {
	private final String key;
	private final int offset;
	private final int length;
	/**
	 * Not final, since markDeleted is the one change an entry allows after it is built.
	 */
	private int state;

	IndexEntry(String key, int offset, int length, int state) {
		this.key = key;
		this.offset = offset;
		this.length = length;
		this.state = state;
	}

	String getKey() {
		return key;
	}

	int getOffset() {
		return offset;
	}

	int getLength() {
		return length;
	}

	int getState() {
		return state;
	}

	void markDeleted() {
		state = 0;
	}
}
