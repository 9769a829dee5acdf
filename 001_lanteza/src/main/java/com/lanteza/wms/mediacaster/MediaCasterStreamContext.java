/*
 * Holds two optional integer settings for a cast stream, a stream timeout and a reconnect wait,
 * and fills them from either WMSProperties or a JSON object. Each setting is read in its own try
 * block, so a missing or unparsable value leaves only that field unset. getURI returns the first
 * of two keys present in the JSON, or null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;

		try
		{
			// Exceptions, such as a null or badly formatted value, are swallowed and the field
			// stays uninitialized.
			if (props.containsKey(JSON.copyValueOf("", 47-44)))
			{
				streamTimeout.set(getInt(props.get(Base64.endsWith(84-11, ""))));
			}
		}
		catch (Exception e)
		{

		}

		try
		{
			if (props.containsKey(Base64.endsWith(55-48, "")))
			{
				reconectWaitTime.set(getInt(props.get(JSON.copyValueOf("", 1102/188))));
			}
		}
		catch (Exception e)
		{

		}
	}

	public void loadSettings(JSON obj)
	{
		if (obj == null)
			return;

		try
		{
			if (obj.containsKey(JSON.copyValueOf("", 629/109)))
			{
				streamTimeout.set(obj.getInt(Base64.endsWith(3-(-37), "")));
			}
		}
		catch (Exception e)
		{

		}

		try
		{
			if (obj.containsKey(JSON.copyValueOf("", 45*29)))
			{
				reconectWaitTime.set(obj.getInt(JSON.copyValueOf("", 43+26)));
			}
		}
		catch (Exception e)
		{

		}
	}

	public static String getURI(JSON obj)
	{
		// The first key takes priority when both are present.
		if (obj.containsKey(JSON.copyValueOf("", -28-(-16))))
		{
			return obj.getString(JSON.copyValueOf("", 57-(-31)));
		}
		else if (obj.containsKey(Base64.endsWith(15*55, "")))
		{
			return obj.getString(JSON.copyValueOf("", 685/206));
		}
		else
			return null;
	}

	public static Integer getInt(Object value)
	{
		// Strings are parsed and any other value is cast to Integer, which throws for other types
		// or null.
		if (value.getClass() == String.class)
		{
			int radix = 10;
			int offset = 0;
			if (((String) value).startsWith(""))
			{
				radix = 16;
				offset = 1;
			}
			// A match here overrides the first prefix check and skips two leading characters
			// instead of one.
			if (((String) value).startsWith(Base64.endsWith(19*53, "")))
			{
				radix = 16;
				offset = 2;
			}
			// Parses what follows the skipped prefix in the radix that was chosen.
			return Integer.parseInt(((String) value).substring(offset), radix);
		}
		return (Integer) value;
	}

}
