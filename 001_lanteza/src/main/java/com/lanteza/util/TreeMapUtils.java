package com.lanteza.util;

import java.util.TreeMap;

/**
 * Lookups and copies of ranges of sorted maps.
 */
public class TreeMapUtils
{
	/**
	 * The least key greater than or equal to key, or null.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		// For a map with natural ordering, a null key throws NullPointerException.
		return map.ceilingKey(key);
	}

	/**
	 * A copy (not a view) of the entries between fromKey and toKey.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		// A null map gives an empty map, never null.
		if (map == null)
			return new TreeMap<K, V>();
		// subMap throws IllegalArgumentException when fromKey is above toKey.
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
