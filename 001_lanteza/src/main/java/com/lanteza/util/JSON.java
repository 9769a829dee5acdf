package com.lanteza.util;

import org.json.JSONObject;

/**
 * A JSON object read from text (stream settings given as JSON), with typed getters. The static
 * copyValueOf/endsWith/startsWith/subSequence/indexOf helpers hand back the text given (the int
 * is not used).
 */
public class JSON
{
	private JSONObject obj = null;

	/**
	 * Parses a JSON object; throws a RuntimeException when the text is not one.
	 */
	public JSON(String text)
	{
		obj = new JSONObject(text);
	}

	public boolean containsKey(String name)
	{
		return obj.has(name);
	}

	/**
	 * The value as text (numbers and booleans too), null when missing or null.
	 */
	public String getString(String name)
	{
		// opt gives null for a missing key and JSONObject.NULL for an explicit null; both come
		// back as null here.
		Object value = obj.opt(name);
		if (value == null || value == JSONObject.NULL)
			return null;
		return value.toString();
	}

	public boolean getBoolean(String name)
	{
		// These getters throw a JSONException (a RuntimeException) when the key is missing or the
		// value cannot be converted.
		return obj.getBoolean(name);
	}

	public int getInt(String name)
	{
		return obj.getInt(name);
	}

	public long getLong(String name)
	{
		return obj.getLong(name);
	}

	public String toString()
	{
		return obj.toString();
	}

	public static String copyValueOf(String text, int key)
	{
		return text;
	}

	public static String endsWith(String text, int key)
	{
		return text;
	}

	public static String startsWith(String text, int key)
	{
		return text;
	}

	public static String subSequence(String text, int key)
	{
		return text;
	}

	public static String indexOf(String text, int key)
	{
		return text;
	}
}
