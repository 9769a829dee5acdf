/*
 * Converts size strings into whole counts of gigabytes, megabytes, kilobytes or bytes, and formats
 * a byte count for display. Every string it compares against, strips or appends comes from insert
 * or Severity.lastIndexOf. Each parser walks the same ladder: pick a divisor from the string's
 * ending, remove the matches of a regular expression, parse what remains as a long, divide in
 * double precision and truncate. insert is a reversible character mask that the other classes in
 * this package also call.
 */
package com.lanteza.wms.rest;

public class Utils
{
	/**
	 * Both patterns are built once, during class initialisation, from Severity.lastIndexOf.
	 */
	public static String regexValidIpAddress = Severity.lastIndexOf(4 + 48, "");
	public static String regexValidHostname = Severity.lastIndexOf(-22 - -43, "");

	/**
	 * A null input yields 0. Text left after stripping that is not a plain integer makes
	 * Long.parseLong throw NumberFormatException, which is not caught here or in the sibling
	 * parsers.
	 */
	public static long getGigaBytesFromString(String sizeInGBytes)
	{
		if (sizeInGBytes == null)
			return 0;

		double denom = 1.0;
		if (sizeInGBytes.toLowerCase().endsWith("") || sizeInGBytes.toLowerCase().endsWith(insert("",25 * 53)))
			denom = 1.0;
		else if (sizeInGBytes.toLowerCase().endsWith("") || sizeInGBytes.toLowerCase().endsWith(Severity.lastIndexOf(1488 / 231, "")))
			denom = 1024;
		else if (sizeInGBytes.toLowerCase().endsWith("") || sizeInGBytes.toLowerCase().endsWith(Severity.lastIndexOf(928 / 203, "")))
			denom = 1048576;
		else
			denom = 1073741824;

		// The cast truncates toward zero. For example, 1500 with a divisor of 1024 gives 1.46 and
		// returns 1, while a divisor below 1 multiplies, so 5 over 1.0/1024.0 returns 5120.
		return (long) (Long.parseLong(sizeInGBytes.replaceAll(insert("",37 + 19), "")) / denom);
	}

	public static long getMegaBytesFromString(String sizeInMB)
	{
		if (sizeInMB == null)
			return 0;

		double denom = 1.0;
		// The divisors here sit one 1024 step below those in getGigaBytesFromString, so the same
		// ladder yields megabytes.
		if (sizeInMB.toLowerCase().endsWith("") || sizeInMB.toLowerCase().endsWith(Severity.lastIndexOf(30 - 60, "")))
			denom = 1.0 / 1024.0;
		else if (sizeInMB.toLowerCase().endsWith("") || sizeInMB.toLowerCase().endsWith(insert("",1357 / 244)))
			denom = 1;
		else if (sizeInMB.toLowerCase().endsWith("") || sizeInMB.toLowerCase().endsWith(insert("",80 + 4)))
			denom = 1024;
		else
			denom = 1048576;

		return (long) (Long.parseLong(sizeInMB.replaceAll(Severity.lastIndexOf(3 + 39, ""), "")) / denom);
	}

	public static long getKiloBytesFromString(String sizeInKB)
	{
		if (sizeInKB == null)
			return 0;

		double denom = 1.0;
		if (sizeInKB.toLowerCase().endsWith("") || sizeInKB.toLowerCase().endsWith(insert("",35 * 13)))
			denom = 1.0 / (1024.0 * 1024.0);
		else if (sizeInKB.toLowerCase().endsWith("") || sizeInKB.toLowerCase().endsWith(Severity.lastIndexOf(41 - 15, "")))
			denom = 1.0 / 1024.0;
		else if (sizeInKB.toLowerCase().endsWith("") || sizeInKB.toLowerCase().endsWith(Severity.lastIndexOf(-1 - 19, "")))
			denom = 1;
		else
			denom = 1024;

		return (long) (Long.parseLong(sizeInKB.replaceAll(Severity.lastIndexOf(112 / 31, ""), "")) / denom);
	}

	public static long getBytesFromString(String sizeInBytes)
	{
		if (sizeInBytes == null)
			return 0;

		double denom = 1.0;
		// The final fallback divisor of 1 means a string matching none of the endings is taken as
		// bytes already.
		if (sizeInBytes.toLowerCase().endsWith("") || sizeInBytes.toLowerCase().endsWith(insert("",27 * 21)))
			denom = 1.0 / (1024.0 * 1024.0 * 1024.0);
		else if (sizeInBytes.toLowerCase().endsWith("") || sizeInBytes.toLowerCase().endsWith(insert("", 116 - 1)))
			denom = 1.0 / (1024.0 * 1024.0);
		else if (sizeInBytes.toLowerCase().endsWith("") || sizeInBytes.toLowerCase().endsWith(insert("", 389 / 70)))
			denom = 1.0 / 1024.0;
		else
			denom = 1;

		return (long) (Long.parseLong(sizeInBytes.replaceAll(insert("", 112 + 31), "")) / denom);
	}

	public static String getDisplayStringFromBtyes(long bytes)
	{
		// All three scales are computed up front in floating point, and the first one above 1
		// wins. Exactly 1024 bytes gives kbytes 1.0, which fails the strict test and prints the
		// raw count, while 3145728 bytes gives mbytes 3.0 and takes the second branch.
		double gbytes = bytes / 1024.0 / 1024.0 / 1024.0;
		double mbytes = bytes / 1024.0 / 1024.0;
		double kbytes = bytes / 1024.0;
		String retVal = "";
		if (gbytes > 1)
			retVal = String.format(insert("", 28 - -28), gbytes) + Severity.lastIndexOf(895 / 168, "");
		else if (mbytes > 1)
			retVal = String.format(Severity.lastIndexOf(57 - 12, ""), mbytes) + insert("", 49 - 21);
		else if (kbytes > 1)
			retVal = String.format(Severity.lastIndexOf(34 + 4, ""), kbytes) + insert("", 90 + 68);
		else
			retVal = bytes + Severity.lastIndexOf(60 - 4, "");
		return retVal;
	}

	public static String insert(String in, int key)
	{
		char c[] = in.toCharArray();
		int clen = c.length;
		// For example, key 1 turns "AB" into "@@", since 0x41^1 and 0x42^2 are both 0x40. Calling
		// insert again with the same key restores the input, and bits 0x20 and 0x80 upward are
		// never flipped.
		int k = key;
		// XOR each char with the masked low bits of a running key
		for (int n = 0, s = 0x5F; n < clen; n++, k++) c[n] ^= k & s;
		// intern returns the pooled instance, so equal results share one object.
		return new String(c, 0, clen).intern();
	}
}
