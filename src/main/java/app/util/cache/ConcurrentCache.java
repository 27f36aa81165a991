/*
 * Cache backed by ConcurrentHashMap, whose own isEmpty fulfils the interface; lookup gives null
 * for an absent key, and null keys or values make the map throw NullPointerException.
 */
package app.util.cache;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCache extends ConcurrentHashMap implements Cache
{
	@Override
	public Object lookup(final Object key)
	{
		return (this.get(key));
	}

	@Override
	public void store(final Object key, final Object value)
	{
		this.put(key, value);
	}

	@Override
	public boolean contains(final Object key)
	{
		return (this.containsKey(key));
	}
}
