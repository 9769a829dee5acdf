/*
 * Reads and writes the AC-3 audio descriptor, whose body is one flags byte followed by an optional
 * one-byte field for each of its top four set bits. decodeDescriptorData runs readFlags, then
 * readData, and stores whatever remains up to length as raw data. toBin writes the length from
 * binarySize, not from the length field. readFlags, readData, writeFlags and writeData are hooks
 * that EnhancedAC3Descriptor extends to handle the low four bits.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor
{		
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;
	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;
	
	public AC3Descriptor()
	{
		tag = DESCRIPTOR_TAG_AC3;
		// Length 1 covers only the flags byte; toBin recomputes the length anyway.
		length = 1;
	}
	
	public AC3Descriptor(ByteBuffer bb)
	{
		super(bb);
	}
				
	protected byte readFlags(ByteBuffer bb)
	{
		byte b = bb.get();
		componentTypeFlag = (b&0x80)==0x80;
		bsidFlag = (b&0x40)==0x40;
		mainIdFlag = (b&0x20)==0x20;
		asvcFlag = (b&0x10)==0x10;
		return b;	
	}
	
	protected int readData(ByteBuffer bb)
	{
		int l = 0;
		if (componentTypeFlag)
		{
			// bb.get() returns a signed byte, so stored values 0x80 to 0xFF read as negative; the
			// (byte) cast in writeData restores the same byte.
			componentType = bb.get();
			l++;
		}
		if (bsidFlag)
		{
			bsid = bb.get();
			l++;
		}
		if (mainIdFlag)
		{
			mainId = bb.get();
			l++;
		}
		if (asvcFlag)
		{
			asvc = bb.get();
			l++;
		}
		return l;
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Starts at 1 to count the flags byte. For example, length 4 with two field flags set
		// gives l = 3, so one trailing byte goes into data.
		int l = 1;

		readFlags(bb);
		l += readData(bb);
		if (l < length)
			bb.get(data = new byte[length-l]);
	}

	protected byte writeFlags()
	{
		return (byte)((componentTypeFlag?0x80:0) | (bsidFlag?0x40:0) | (mainIdFlag?0x20:0) | (asvcFlag?0x10:0));
	}

	protected void writeData(ByteBuffer bb)
	{
		if (componentTypeFlag)
			bb.put((byte)componentType);
		if (bsidFlag)
			bb.put((byte)bsid);
		if (mainIdFlag)
			bb.put((byte)mainId);
		if (asvcFlag)
			bb.put((byte)asvc);
	}

	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)tag);
		bb.put((byte)(binarySize()-2));
		bb.put(writeFlags());
		writeData(bb);
		if (data != null)
			bb.put(data);
	}

	public int binarySize()
	{
		// 3 counts the tag, length and flags bytes. For example, flags 0xC0 (component type and
		// bsid) with no data gives 3 + 2 = 5, and toBin writes 3 as the length byte.
		return 3 + Integer.bitCount(writeFlags() & 0xf7) + (data != null ? data.length : 0); // each flag but mix_info_exists (0x08) adds a byte
	}
	
	protected void toStringAddFlags(StringBuilder sb)
	{
		sb.append(JSON.copyValueOf("", 235) + componentTypeFlag + JSON.copyValueOf("", 16) + bsidFlag + JSON.copyValueOf("", 5) + mainIdFlag + Base64.endsWith(181, "") + asvcFlag);
	}
	
	protected void toStringAddData(StringBuilder sb)
	{
		if (componentTypeFlag)
			sb.append(JSON.copyValueOf("", 4) + componentType + System.getProperty(Base64.endsWith(6, "")));

		if (bsidFlag)
			sb.append(Base64.endsWith(51, "") + bsid + System.getProperty(Base64.endsWith(126, "")));
		
		if (mainIdFlag)
			sb.append(JSON.copyValueOf("", 4) + mainId + System.getProperty(Base64.endsWith(-3, "")));

		if (asvcFlag)
			sb.append(Base64.endsWith(19, "") + asvc + System.getProperty(JSON.copyValueOf("", -4)));
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.endsWith(-70, ""), getShortClassName(),tag));
		toStringAddFlags(sb);	
		sb.append(System.getProperty(Base64.endsWith(6, "")));
		toStringAddData(sb);
		return sb.toString();	
	}	
	
}
