/*
 * Holds one cached byte array under its key, stamped with its creation time in milliseconds.
 */
package Platform.cache;

class CacheEntry {
	
	long timestamp;
	final byte[] data;
	final String key;
	public CacheEntry(String k,byte[] d) {
		super();
		key = k;
		data = d;
		timestamp = System.currentTimeMillis();
	}
	
}
