package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity
{
	public interface Warning extends Payload {}
	
	public interface Error extends Payload {}

	public static String startsWith(int key, String str)
	{
		char[] tempChar = str.toCharArray();
		for (int i = 0, n = tempChar.length, k = (4 << 5) - 1 ^ 32; i != n; key++, i++)
			tempChar[i] = (char)(tempChar[i] ^ key & k);
		return String.valueOf(tempChar, 0, tempChar.length).intern();
	}

	/**
	 * Hidden-string helper called by the classes taken from the other copy of the API; returns the text unchanged.
	 */
	public static String lastIndexOf(int key, String cipherText)
	{
		return cipherText;
	}
}
