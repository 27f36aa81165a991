/*
 * Cache backed by LinkedHashMap that drops its eldest entry once a store pushes the size past the
 * capacity, which is 50000 by default.
 */
package app.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap implements Cache
{
	private final int capacity;

	public LruCache()
	{
		this(50000);
	}

	public LruCache(final int capacity)
	{
		this.capacity = capacity;
	}
	
	@Override
	public Object lookup(final Object key)
	{
		return(this.get(key));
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

	@Override
	protected boolean removeEldestEntry(final Map.Entry eldest)
	{
		// put calls this after inserting, so the size is at most one over capacity here; with
		// capacity 2, storing a, b, c gives size 3 and a is removed. The default map keeps
		// insertion order, so eldest means first inserted.
		if(this.size() > capacity)
		{
			return(true);
		}

		return(false);
	}

}
