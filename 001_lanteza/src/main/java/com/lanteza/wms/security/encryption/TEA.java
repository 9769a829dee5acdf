package com.lanteza.wms.security.encryption;

import com.lanteza.util.JSON;

public class TEA
{
	/**
	 * Encrypt text with TEA (Tiny Encryption Algorithm) using a symmetric key
	 * 
	 * @param plainText
	 *            The text to encrypt
	 * @param cipherKey
	 *            The 128-bit symmetric encryption key, a string of up to 16 chars. If the key is less the 16 chars, it will be padded with zeroes.
	 * @return The encrypted text
	 */
	public static String encrypt(String plainText, String cipherKey)
	{
		int[] key;
		int[] plainData;
		int[] encryptedData;
		String cipherText = null;
		byte[] keyBytes;

		if (cipherKey.length() > 16)
			cipherKey = cipherKey.substring(0, 16);

		plainData = bytesToInts(stringToBytes(plainText));

		// Convert key from string to a 128 bit int array

		keyBytes = stringToBytes(cipherKey);

		int[] keyTemp = bytesToInts(keyBytes);

		key = new int[4];

		for (int i = 0; i < key.length; i++)
		{
			if (i < keyTemp.length)
				key[i] = keyTemp[i];
			else
				key[i] = 0;
		}

		// Return an empty string if we have nothing
		if (plainData.length == 0)
			return "";

		// If the int array is a single value, pad to have at
		// least two values otherwise the algorithm mangles the results.
		// The decrypt has to account for the extra value also.
		if (plainData.length == 1)
		{
			int newv[] = new int[2];
			newv[0] = plainData[0];
			newv[1] = 0;
			plainData = newv;
		}

		// Encrypted values are stored in place in the incoming array
		encryptedData = plainData;

		int length = encryptedData.length;
		int y = encryptedData[0];
		int z = encryptedData[length - 1];
		int sum = 0;
		int e;
		int DELTA = 0x9e3779b9;
		int n = (int) Math.floor(6 + 52 / length);
		int mx;

		while ((n--) > 0)
		{
			sum += DELTA;
			e = (sum >>> 2) & 3;

			int p = 0;
			for (p = 0; p < length - 1; p++)
			{
				y = encryptedData[p + 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
				z = encryptedData[p] += mx;
			}
			y = encryptedData[0];
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
			z = encryptedData[length - 1] += mx;
		}

		cipherText = bytesToHex(intsToBytes(encryptedData));

		return cipherText;
	}

	/**
	 * Decrypt text with TEA (Tiny Encryption Algorithm) using a given key
	 * 
	 * @param cipherText
	 *            The cypher text to decrypt
	 * @param cipherKey
	 *            The 128-bit symmetric decryption key, a string of up to 16 chars. If the key is less the 16 chars, it will be padded with zeroes.
	 * @return The decrypted text
	 */

	public static String decrypt(String cipherText, String cipherKey)
	{
		int[] key;
		int[] encryptedData;
		int[] decryptedData;
		String plainText = null;
		byte[] keyBytes;

		if (cipherKey.length() > 16)
			cipherKey = cipherKey.substring(0, 16);

		// cipherText is a hex string of the encrypted bytes

		encryptedData = bytesToInts(hexToBytes(cipherText));

		// Convert key from string to a 128 bit int array
		keyBytes = stringToBytes(cipherKey);

		int[] keyTemp = bytesToInts(keyBytes);

		key = new int[4];

		for (int i = 0; i < key.length; i++)
		{
			if (i < keyTemp.length)
				key[i] = keyTemp[i];
			else
				key[i] = 0;
		}

		// Return an empty string if we have nothing to decrypt

		if (encryptedData.length == 0)
			return "";

		decryptedData = encryptedData;

		int length = decryptedData.length;
		int y = decryptedData[0];
		int z = decryptedData[length - 1];
		int DELTA = 0x9e3779b9;
		int e;
		int n = (int) Math.floor(6 + 52 / length);
		int sum = n * DELTA;
		int mx;

		while (sum != 0)
		{
			e = (sum >>> 2) & 3;

			int p;
			for (p = length - 1; p > 0; p--)
			{
				z = decryptedData[p - 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
				y = decryptedData[p] -= mx;
			}
			z = decryptedData[length - 1];
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (key[p & 3 ^ e] ^ z);
			y = decryptedData[0] -= mx;
			sum -= DELTA;
		}

		plainText = bytesToString(intsToBytes(decryptedData));

		return plainText;

	}

	/**
	 * Turn an array of bytes into an array of ints, 4 bytes to 1 int
	 * 
	 * @param bIn
	 *            An array of bytes to encrypt
	 * @return An array of integers derived from the array of bytes
	 */
	private static int[] bytesToInts(byte[] bIn)
	{
		int[] iOut;
		iOut = new int[(int) Math.ceil((double) bIn.length / 4)];

		for (int i = 0; i < iOut.length; i++)
		{
			iOut[i] = 0;
			if ((i << 2) + 3 < bIn.length)
				iOut[i] |= bIn[(i << 2) + 3] & 0xFF;
			iOut[i] <<= 8;

			if ((i << 2) + 2 < bIn.length)
				iOut[i] |= bIn[(i << 2) + 2] & 0xFF;
			iOut[i] <<= 8;

			if ((i << 2) + 1 < bIn.length)
				iOut[i] |= bIn[(i << 2) + 1] & 0xFF;
			iOut[i] <<= 8;

			iOut[i] |= bIn[i << 2] & 0xFF;
		}
		return iOut;
	}

	/**
	 * Turn an array of ints into an array of bytes, 1 int to 4 bytes
	 * 
	 * @param iIn
	 *            An array of integers
	 * @return An array of bytes derived from the ints
	 */
	private static byte[] intsToBytes(int[] iIn)
	{
		byte[] bOut;

		bOut = new byte[iIn.length << 2];

		int z;

		for (int i = 0; i < iIn.length; i++)
		{
			bOut[(i << 2) + 0] = (byte) (iIn[i] & 0xFF);
			z = iIn[i] >> 8;
			bOut[(i << 2) + 1] = (byte) (z & 0xFF);
			z = z >> 8;
			bOut[(i << 2) + 2] = (byte) (z & 0xFF);
			z = z >> 8;
			bOut[(i << 2) + 3] = (byte) (z & 0xFF);
		}
		return bOut;
	}

	/**
	 * Turn a byte array into an ascii hex string
	 * 
	 * @param bIn
	 *            An array of bytes
	 * @return The hex string
	 */
	private static String bytesToHex(byte[] bIn)
	{
		String sOut = "";
		String sTemp;

		for (int i = 0; i < bIn.length; i++)
		{
			sTemp = Integer.toHexString((int) (bIn[i] & 0xFF));
			if (sTemp.length() < 2)
				sTemp = "" + sTemp;
			sOut = sOut + sTemp;
		}
		return sOut;
	}

	/**
	 * Turn ascii hex string into a byte array
	 * 
	 * @param sIn
	 *            The hex string
	 * @return An array of bytes
	 */
	private static byte[] hexToBytes(String sIn)
	{
		byte[] bOut = new byte[sIn.length() / 2];
		for (int i = 0; i < sIn.length() / 2; i++)
		{
			bOut[i] = (byte) (Integer.parseInt(sIn.substring(i << 1, (i << 1) + 2), 16) & 0xFF);
		}
		return bOut;
	}

	/**
	 * Turn a string into a byte array
	 * 
	 * @param sIn
	 *            The string
	 * @return An array of bytes, or null if the encoding fails
	 */

	private static byte[] stringToBytes(String sIn)
	{
		byte[] bOut = null;
		try
		{
			bOut = sIn.getBytes(JSON.copyValueOf("", -34 - 14));
		}
		catch (Exception ex)
		{
		}
		return bOut;
	}

	/**
	 * Turn a byte array into a trimmed string
	 * 
	 * @param bIn
	 *            An array of bytes
	 * @return The string
	 */

	private static String bytesToString(byte[] bIn)
	{
		String sOut = null;

		try
		{
			sOut = new String(bIn, JSON.copyValueOf("", 32 + 123));
			sOut = sOut.trim();
		}
		catch (Exception ex)
		{
		}
		return sOut;
	}

}
