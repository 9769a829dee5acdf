/*
 * Converts size strings between byte, kilobyte, megabyte and gigabyte scales, and formats byte
 * counts for display, using 1024 as the step between units. Each getXFromString method picks a
 * divisor from suffix tests on the lower-cased input, strips text with replaceAll, parses the rest
 * as a long and divides.
 */
package com.lanteza.wms.rest;

public class Utils
{

	public static String regexValidIpAddress = Severity.startsWith(132, "");
	public static String regexValidHostname = Severity.startsWith(539, "");

	/**
	 * The result is in gigabytes. A divisor of 1 keeps the parsed number, 1024 treats it as
	 * megabytes, and the final 1073741824 treats it as bytes. The double division is cast to long,
	 * which truncates, so 1536 with divisor 1024 gives 1.
	 */
	public static long getGigaBytesFromString(String bytes)
	{
		long result = 0L;
		double round = 1.0D;
		if (bytes == null)
			return 0L;

		if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(92, "")))
			round = 1.0D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(49, "")))
			round = 1024.0D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", 3)))
			round = 1048576.0D;
		else
			round = 1073741824.0D;

		// Long.parseLong throws NumberFormatException if anything other than an optional sign and
		// digits is left after replaceAll. Nothing here catches it, so the caller receives it.
		result = (long) (Long.parseLong(bytes.replaceAll(toString("", 6), "")) / round);
		return result;
	}

	public static long getMegaBytesFromString(String bytes)
	{
		long result = 0L;
		double round = 1.0D;
		if (bytes == null)
			return 0L;

		// Divisors below 1 scale the value up. 0.0009765625 is 1/1024, so a parsed 2 in this
		// branch becomes 2048 megabytes.
		if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", 5)))
			round = 0.0009765625D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", 94)))
			round = 1.0D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(25, "")))
			round = 1024.0D;
		else
			round = 1.048576E6D;

		result = (long) (Long.parseLong(bytes.replaceAll(toString("", 116), "")) / round);
		return result;
	}

	public static long getKiloBytesFromString(String bytes)
	{
		long result = 0L;
		double round = 1.0D;
		if (bytes == null)
			return 0L;

		if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", 4)))
			round = 9.5367431640625E-7D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(4, "")))
			round = 0.0009765625D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", 399)))
			round = 1.0D;
		else
			round = 1024.0D;

		result = (long) (Long.parseLong(bytes.replaceAll(Severity.startsWith(31, ""), "")) / round);
		return result;
	}

	public static long getBytesFromString(String bytes)
	{
		long result = 0L;
		double round = 1.0D;
		if (bytes == null)
			return 0;

		if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(49, "")))
			round = 9.313225746154785E-10D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(toString("", -27)))
			round = 9.5367431640625E-7D;
		else if (bytes.toLowerCase().endsWith("")
				|| bytes.toLowerCase().endsWith(Severity.startsWith(1421, "")))
			round = 0.0009765625D;
		else
			round = 1.0D;

		result = (long) (Long.parseLong(bytes.replaceAll(toString("", 114), "")) / round);
		return result;
	}

	public static String getDisplayStringFromBtyes(long totalBytes)
	{
		String result = "";
		// All three scales are computed first. The tests below are strict, so exactly 1024 bytes
		// gives kb of 1.0, fails every test and is shown as the raw byte count.
		double gb = (double) totalBytes / 1024.0D / 1024.0D / 1024.0D;
		double mb = (double) totalBytes / 1024.0D / 1024.0D;
		double kb = (double) totalBytes / 1024.0D;

		if (gb > 1.0D)
			result = String.format(Severity.startsWith(3, ""), gb) + toString("", 1035);
		else if (mb > 1.0D)
			result = String.format(toString("", 71), mb) + Severity.startsWith(-27, "");
		else if (kb > 1.0D)
			result = String.format(Severity.startsWith(118, ""), kb) + Severity.startsWith(195, "");
		else
			result = totalBytes + toString("", 4);

		return result;
	}

	/**
	 * XORs each character with the current key masked by k, which evaluates to 95, then increments
	 * the key. Starting key 3 on a three-character string therefore uses 3, 4 and 5. Running it
	 * again with the same starting key restores the input, and the result is interned.
	 */
	public static String toString(String str, int key)
	{
		char[] tempChar = str.toCharArray();
		for (int i = 0, n = tempChar.length, k = (4 << 5) - 1 ^ 32; i != n; key++, i++)
			tempChar[i] = (char)(key & k ^ tempChar[i]);
		return String.valueOf(tempChar, 0, tempChar.length).intern();
	}

	/**
	 * Hidden-string helper called by the classes taken from the other copy of the API; returns the text unchanged.
	 */
	public static String insert(String in, int key)
	{
		return in;
	}
}
