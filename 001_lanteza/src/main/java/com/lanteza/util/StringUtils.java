/*
 * Static string helpers: numbers to text, null-tolerant checks, conversion between millisecond
 * durations and text, joining lists or properties into one string, and a quick non-negative hash
 * of a string's bytes. The duration methods split a millisecond count into days, hours, minutes,
 * seconds and milliseconds by repeated division and subtraction; stringToMilliseconds parses
 * fields from the last one back toward the first.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StringUtils
{
	public static String intToStr(int v, int minLength)
	{
		String rtnStr = v + "";
		while (rtnStr.length() < minLength)
			rtnStr = "" + rtnStr;
		return rtnStr;
	}

	public static String intToHexStr(int v, int minLength)
	{
		String rtnStr = Integer.toHexString(v);
		while (rtnStr.length() < minLength)
			rtnStr = "" + rtnStr;
		return rtnStr;
	}

	public static String longToStr(long v, int minLength)
	{
		String rtnStr = v + "";
		while (rtnStr.length() < minLength)
			rtnStr = "" + rtnStr;
		return rtnStr;
	}

	public static String longToHexStr(long v, int minLength)
	{
		String rtnStr = Long.toHexString(v);
		while (rtnStr.length() < minLength)
			rtnStr = "" + rtnStr;
		return rtnStr;
	}

	/**
	 * Treats null and the zero-length string alike.
	 */
	public static boolean isEmpty(String str)
	{
		return (str == null || str.equals(""));
	}

	public static int length(String str)
	{
		return (str == null ? 0 : str.length());
	}

	public static String valueOf(String str)
	{
		return (str == null ? "" : str);
	}

	/**
	 * Once a larger unit prints, every smaller unit through seconds prints even when zero;
	 * milliseconds print only if no day, hour or minute did. Example: 90061001 gives 1 day,
	 * remainder 3661001 gives 1 hour, then 1 minute, 1 second, and the leftover 1 ms is dropped.
	 * 1500 gives 1 second and 500 ms; zero or negative gives "".
	 */
	public static String stampToString(long time)
	{
		String ret = "";

		if (time > 0)
		{
			StringBuffer sb = new StringBuffer();

			boolean bAddMilliseconds = true;

			long v = time / 86400000;
			if (v > 0)
			{
				sb.append(v);
				sb.append((v == 1) ? Base64.endsWith(51*57,"") : Base64.endsWith(60-31,""));
				time -= v * 86400000;
				bAddMilliseconds = false;
			}

			v = time / 3600000;
			if (v > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(v);
				sb.append((v == 1) ? Base64.endsWith(939/225,"") : JSON.copyValueOf("",85+70));
				time -= v * 3600000;
				bAddMilliseconds = false;
			}

			v = time / 60000;
			if (v > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(v);
				sb.append((v == 1) ? Base64.endsWith(63-(-45),"") : Base64.endsWith(21+71,""));
				time -= v * 60000;
				bAddMilliseconds = false;
			}

			v = time / 1000;
			if (v > 0 || sb.length() > 0)
			{
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(v);
				sb.append((v == 1) ? Base64.endsWith((-60)-(-34),"") : JSON.copyValueOf("",690/139));
				time -= v * 1000;
			}

			if (bAddMilliseconds)
			{
				if (time > 0 || sb.length() > 0)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(time);
					sb.append((time == 1) ? Base64.endsWith(459/94,"") : JSON.copyValueOf("",8+15));
				}
			}

			ret = sb.toString();
		}

		return ret;
	}

	/**
	 * Hours are not wrapped at 24, and each field uses a fetched format pattern. Example: 3723004
	 * ms splits into 1 hour, 2 minutes, 3 seconds and 4 ms; zero or less returns the default
	 * string.
	 */
	public static String stampToStringNoUnits(long time)
	{
		String ret = Base64.endsWith(61*39,"");

		if (time > 0)
		{
			long v = time / 3600000;
			ret = String.format(Base64.endsWith((-9)-41,""), v);
			time -= v * 3600000;
			v = time / 60000;
			ret += String.format(Base64.endsWith(41+61,""), v);
			time -= v * 60000;
			v = time / 1000;
			ret += String.format(JSON.copyValueOf("",(-12)+52), v);
			time -= v * 1000;
			ret += String.format(Base64.endsWith(932/218,""), time);
		}

		return ret;
	}

	/**
	 * The last field is seconds with an optional fraction, the one before it minutes, then hours.
	 * The fraction is padded or cut to three digits, so "1.25" gives 1000 + 250 = 1250 and ".5"
	 * gives 500. Null or empty gives 0; any non-numeric field gives -1.
	 */
	public static long stringToMilliseconds(String str)
	{
		long ret = 0;

		if (str == null || str.length() <= 0)
			return ret;

		String[] strarr = str.split("");

		try
		{
			if (strarr.length > 0)
			{
				for (int i = strarr.length - 1; i >= 0; i--)
				{
					switch (strarr.length - 1 - i)
					{
						case 0:
							int p = strarr[i].indexOf('.');
							if (p < 0)
								ret = Long.parseLong(strarr[i]) * 1000;
							else if (p == 0)
								ret = Long.parseLong((strarr[i].substring(1) + "000").substring(0, 3));
							else
							{
								ret = Long.parseLong(strarr[i].substring(0, p)) * 1000;
								String millis = strarr[i].substring(p + 1);
								millis = (millis + "000").substring(0, 3);
								if (!isEmpty(millis)) ret += Long.parseLong(millis);
							}
							break;
						case 1:
							ret += Long.parseLong(strarr[i]) * 60000;
							break;
						case 2:
							ret += Long.parseLong(strarr[i]) * 3600000;
							break;
					}
				}
			}
		}
		catch (NumberFormatException e)
		{
			ret = -1;
		}

		return ret;
	}

	/**
	 * Two nulls count as equal; one null against a non-null does not.
	 */
	public static boolean equals(String str1, String str2)
	{
		if (str1 == null)
			if (str2 == null)
				return true;
			else
				return false;
		else if (str2 == null)
			return false;

		return str1.equals(str2);
	}

	public static String toStringList(WMSProperties props)
	{
		String str = "";

		// Pairs appear in whatever order keySet iterates.
		for (Iterator<String> i = ((Set<String>)props.keySet()).iterator(); i.hasNext();)
		{
			if (str.length() > 0)
				str += " ";
			String key = i.next();
			str += key + "" + props.get(key);
		}

		return str;
	}

	public static String toStringList(List<String> list)
	{
		String str = "";

		for (Iterator<String> i = list.iterator(); i.hasNext();)
		{
			if (str.length() > 0)
				str += JSON.copyValueOf("",105+101);
			str += i.next();
		}

		return str;
	}

	/**
	 * The separator goes only between elements, never after the last; null or empty arrays give ""
	 * and one element is returned as is.
	 */
	public static String toStringList(String[] list)
	{
		if (list == null)
			return "";

		int len = list.length;

		if (len == 0)
			return "";

		if (len == 1)
			return list[0];

		String str = "";
		for (int c = 0; c < len - 1; c++)
		{
			str += list[c] + JSON.copyValueOf("",56-29);
		}
		str += list[(len - 1)];

		return str;
	}

	/**
	 * Each step adds v shifted by 0, 1, 4, 7, 8 and 24 bits, which equals v times 16777619 with
	 * int wraparound. Since + binds tighter than ^, the byte is XORed into that whole product. The
	 * final mask clears the sign bit, so results run from 0 to Integer.MAX_VALUE; an empty key
	 * returns Integer.MAX_VALUE.
	 */
	public static int fastStringHash(String key)
	{
		int magicVar = 2147483647;
		byte[] keyBytes = key.getBytes();
		for (int i = 0; i < keyBytes.length; i++)
		{
			magicVar = magicVar + (magicVar << 1) + (magicVar << 4) + (magicVar << 7) + (magicVar << 8) + (magicVar << 24) ^ keyBytes[i];
		}
		return magicVar & 2147483647;
	}
}
