package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Null-safe collection checks and floor lookups in sorted maps.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map map)
	{
		return map == null || map.isEmpty();
	}

	/**
	 * The size, 0 for null.
	 */
	public static int size(Collection collection)
	{
		return collection == null ? 0 : collection.size();
	}

	/**
	 * The greatest key less than or equal to key, or null.
	 */
	public static <K, V> K floorKey(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		// A key below every key gives null, as does a null map; a null key throws for naturally
		// ordered maps.
		return map.floorKey(key);
	}

	/**
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <K, V> V floorValue(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// Also null when the matching key maps to null.
		return entry == null ? null : entry.getValue();
	}
}
