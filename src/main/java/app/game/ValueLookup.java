/*
 * Returns the value for the smallest key at or above a number, else for the largest key; keys 1
 * and 5 give 3→5 and 9→5.
 */
package app.game;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ValueLookup {

	private final Map valueMap;
	private final TreeSet sortedKeys;

	public ValueLookup(Map map) {
		this.valueMap = new HashMap(map);
		this.sortedKeys = new TreeSet(map.keySet());
	}

	public String lookup(double key) {
		Double targetKey = (Double) sortedKeys.ceiling(key);
		return (String) valueMap.get(targetKey == null ? (Double) sortedKeys.last() : targetKey);
	}
}
