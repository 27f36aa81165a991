/*
 * Minimal key-value cache contract, implemented here by a concurrent map and by a size-bounded
 * map.
 */
package app.util.cache;

public interface Cache
{
	public Object lookup(Object key);
	public void store(Object key, Object value);
	public boolean contains(Object key);
	public boolean isEmpty();

}
