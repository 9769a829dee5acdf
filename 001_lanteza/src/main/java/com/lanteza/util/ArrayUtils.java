/*
 * Answers emptiness and length questions about arrays, treating a null array exactly like an empty
 * one so callers need no null check.
 */
package com.lanteza.util;

/**
 * Null-safe array checks.
 */
public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	/**
	 * The length, 0 for null.
	 */
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

}
