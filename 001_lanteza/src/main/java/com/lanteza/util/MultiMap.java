package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map holding a list of values per key, in the order they were put.
 */
public class MultiMap<K, V>
{
	/**
	 * LinkedHashMap keeps keys in first-put order; each list keeps every value put, duplicates
	 * included.
	 */
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The values put for key, or null.
	 */
	public ArrayList<V> get(K key)
	{
		// This is the stored list itself, so changing it changes the map.
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	/**
	 * Number of keys.
	 */
	public int size()
	{
		return map.size();
	}

	public Set<K> keySet()
	{
		return map.keySet();
	}
}
