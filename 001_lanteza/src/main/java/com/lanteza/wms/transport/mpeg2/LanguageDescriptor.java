/*
 * Parses and writes the ISO 639 language descriptor. Its body is a run of 4-byte entries, each a
 * 3-byte code and a type byte. Entries go into a HashMap keyed by code, so a repeated code keeps
 * only its last entry, and toBin writes entries in map iteration order rather than input order.
 * binarySize sums 2 header bytes plus code length + 1 per entry, and toBin uses that sum for the
 * length byte.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{		
	public class LanguageCode
	{
		public String code = JSON.copyValueOf("", -47);
		public int type = 0;
		
		public int binarySize()
		{
			return (code.length() + 1);
		}
		
		public void toBin(ByteBuffer bb)
		{
			bb.put(code.getBytes());
			bb.put((byte)type);
		}
		
		public String toString()
		{
			return String.format(JSON.copyValueOf("", 10), code,type);
		}
	}
	
	public Map<String,LanguageCode> codes = new HashMap<String, LanguageCode>();
	
	public LanguageDescriptor()
	{
		tag = DESCRIPTOR_TAG_ISO_639_LANG;
		length = 0;
	}
	
	public LanguageDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{		
		byte[] b = new byte[3];
		// Reads only whole 4-byte entries. With length 6, one entry is read and the last 2 body
		// bytes are left unconsumed in the buffer.
		for(int l = 0; l<length && (length-l)>=4; l += 4)
		{
			LanguageCode code = new LanguageCode();
			bb.get(b, 0, 3);
			code.code = new String(b);
			// Signed read, so type bytes from 0x80 up are stored as negative; toBin's cast writes
			// back the same byte.
			code.type = bb.get();
			codes.put(code.code,code);
		}
	}
	
	public void toBin(ByteBuffer bb)
	{
		// Writes the fixed language tag constant, not the tag field.
		bb.put((byte)DESCRIPTOR_TAG_ISO_639_LANG);
		bb.put((byte)(binarySize()-2));
		for(LanguageCode code : codes.values())
		{
			code.toBin(bb);
		}
	}
	
	public int binarySize()
	{
		// Example: two 3-letter codes give 2 + 4 + 4 = 10, so toBin writes 8 as the length.
		int l = 2;
		for(LanguageCode code : codes.values())
		{
			l += code.binarySize();
		}
		return l;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.copyValueOf("", 24), getShortClassName(),tag));
		for(Map.Entry<String,LanguageCode> entry : codes.entrySet())
		{
			sb.append(entry.getValue().toString());
		}
		sb.append(System.getProperty(JSON.copyValueOf("", -11)));
		return sb.toString();	
	}	
	
}
