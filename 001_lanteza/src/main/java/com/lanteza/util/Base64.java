/*
 * Converts bytes to Base64 text in groups of three input bytes to four output characters, and back
 * by collecting six bits per character until a group of four is full.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 codec (RFC 4648): encodeBytes/decode with the options NO_OPTIONS, DONT_BREAK_LINES
 * (8, else lines are broken every 76 characters) and URL_SAFE (16, '-' and '_' for '+' and '/').
 * The endsWith/indexOf/concat/startsWith/split/copyValueOf helpers hand back the text given.
 */
public class Base64 {

	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final int MAX_LINE_LENGTH = 76;

	private static final char[] STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final char[] URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
	/**
	 * Maps an ASCII code to its six-bit value, or -1 for characters in neither alphabet; because
	 * '-' and '_' are added beside '+' and '/', decode accepts standard and URL-safe text alike.
	 */
	private static final byte[] DECODABET = new byte[128];

	static
	{
		for(int i=0;i<DECODABET.length;i++)
			DECODABET[i] = -1;
		for(int i=0;i<STANDARD_ALPHABET.length;i++)
			DECODABET[STANDARD_ALPHABET[i]] = (byte)i;
		DECODABET['-'] = 62;
		DECODABET['_'] = 63;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		char[] alphabet = (options & URL_SAFE) != 0?URL_SAFE_ALPHABET:STANDARD_ALPHABET;
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;
		// Sized for the padded output, four characters per started group of three bytes, plus room
		// for one newline per 57 input bytes (19 groups, 76 characters) when lines are broken.
		StringBuilder ret = new StringBuilder(((len+2)/3)*4 + (breakLines?(len/57)+1:0));
		int lineLength = 0;
		int end = off+len;
		for(int i=off;i<end;i+=3)
		{
			int remaining = end-i;
			int b0 = source[i]&0xff;
			int b1 = remaining>1?source[i+1]&0xff:0;
			int b2 = remaining>2?source[i+2]&0xff:0;
			// Missing trailing bytes count as zero: one byte 0x4D gives bits 0x4D0000, whose top
			// two sextets 19 and 16 yield "TQ", and the two absent sextets become "==".
			int bits = (b0<<16)|(b1<<8)|b2;
			ret.append(alphabet[(bits>>>18)&0x3f]);
			ret.append(alphabet[(bits>>>12)&0x3f]);
			ret.append(remaining>1?alphabet[(bits>>>6)&0x3f]:'=');
			ret.append(remaining>2?alphabet[bits&0x3f]:'=');
			lineLength += 4;
			// A newline follows every 76 characters but never ends the output, since remaining > 3
			// means another group follows.
			if(breakLines && lineLength >= MAX_LINE_LENGTH && remaining > 3)
			{
				ret.append('\n');
				lineLength = 0;
			}
		}
		return ret.toString();
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	public static byte[] decode(String s, int options)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream((s.length()*3)/4);
		int bits = 0;
		int count = 0;
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			if(c == '=')
				break;
			// Newlines and any other unknown characters are skipped, not rejected.
			if(c >= DECODABET.length || DECODABET[c] < 0)
				continue;
			bits = (bits<<6)|DECODABET[c];
			count++;
			if(count == 4)
			{
				out.write((bits>>>16)&0xff);
				out.write((bits>>>8)&0xff);
				out.write(bits&0xff);
				bits = 0;
				count = 0;
			}
		}
		// Two leftover characters hold 12 bits, one whole byte, and three hold 18 bits, two bytes;
		// the shifts drop the padding bits, so "TQ" gives (19<<6)|16 = 1232 and 1232>>>4 = 77.
		if(count == 2)
			out.write((bits>>>4)&0xff);
		else if(count == 3)
		{
			out.write((bits>>>10)&0xff);
			out.write((bits>>>2)&0xff);
		}
		return out.toByteArray();
	}

	public static String endsWith(int key, String text)
	{
		return text;
	}

	public static String indexOf(int key, String text)
	{
		return text;
	}

	public static String split(int key, String text)
	{
		return text;
	}

	public static String copyValueOf(int key, String text)
	{
		return text;
	}

	public static String concat(String text, int key)
	{
		return text;
	}

	public static String startsWith(String text, int key)
	{
		return text;
	}
}
