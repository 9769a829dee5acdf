/*
 * Extends the AC-3 descriptor with the flags byte's low four bits. Bit 0x08 (mix info) is a plain
 * flag with no field. Bits 0x04, 0x02 and 0x01 each add one substream byte, read and written after
 * all of the base AC-3 fields. The inherited binarySize masks out 0x08, so the size stays right
 * when mix info is set.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor
{		
	public boolean mixInfoExistsFlag;
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;
	
	public EnhancedAC3Descriptor()
	{
		tag = DESCRIPTOR_TAG_ENHANCED_AC3;
		length = 1;
	}
	
	public EnhancedAC3Descriptor(ByteBuffer bb)
	{
		super(bb);
	}
				
	protected byte readFlags(ByteBuffer bb)
	{
		// The base call consumes the flags byte and sets the four high flags; the same byte is
		// then decoded here for the low four.
		byte b = super.readFlags(bb);
		
		mixInfoExistsFlag = (b&0x08)==0x08;
		substream1Flag = (b&0x04)==0x04;
		substream2Flag = (b&0x02)==0x02;
		substream3Flag = (b&0x01)==0x01;

		return b;	
	}
	
	protected int readData(ByteBuffer bb)
	{
		// Base fields come first in the stream, so the substream bytes follow them, and their
		// count adds to the base count.
		int l = super.readData(bb);
		
		if (substream1Flag)
		{
			subStream1 = bb.get();
			l++;
		}
		if (substream2Flag)
		{
			subStream2 = bb.get();
			l++;
		}
		if (substream3Flag)
		{
			subStream3 = bb.get();
			l++;
		}
		return l;
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Same accounting as the base: for example, length 5 with component type and substream 1
		// set gives l = 3, leaving 2 bytes for data.
		int l = 1;
		
		readFlags(bb);
		l += readData(bb);

		if (l < length)
			bb.get(data = new byte[length-l]);

	}

	protected byte writeFlags()
	{
		// Example: component type, mix info and substream 1 give 0x80 | 0x08 | 0x04 = 0x8C.
		// binarySize masks this to 0x84, counts 2 bits, and returns 5.
		return (byte)(super.writeFlags() | (mixInfoExistsFlag?0x08:0) | (substream1Flag?0x04:0) | (substream2Flag?0x02:0) | (substream3Flag?0x01:0));
	}

	protected void writeData(ByteBuffer bb)
	{
		super.writeData(bb);

		if (substream1Flag)
			bb.put((byte)subStream1);
		if (substream2Flag)
			bb.put((byte)subStream2);
		if (substream3Flag)
			bb.put((byte)subStream3);
	}
	
	protected void toStringAddFlags(StringBuilder sb)
	{
		super.toStringAddFlags(sb);
		sb.append(Base64.endsWith(549, "") + mixInfoExistsFlag + JSON.copyValueOf("", 137) + substream1Flag + JSON.copyValueOf("", 779) + substream2Flag + Base64.endsWith(4, "") + substream3Flag);
	}
	
	protected void toStringAddData(StringBuilder sb)
	{
		super.toStringAddData(sb);
		
		if (substream1Flag)
			sb.append(Base64.endsWith(1353, "") + subStream1 + System.getProperty(JSON.copyValueOf("", 825)));

		if (substream2Flag)
			sb.append(JSON.copyValueOf("", 10) + subStream2 + System.getProperty(JSON.copyValueOf("", 1035)));
		
		if (substream3Flag)
			sb.append(JSON.copyValueOf("", 4) + subStream3 + System.getProperty(Base64.endsWith(851, "")));
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.copyValueOf("", 1), getShortClassName(),tag));
		toStringAddFlags(sb);	
		sb.append(System.getProperty(JSON.copyValueOf("", -29)));
		toStringAddData(sb);
		return sb.toString();	
	}	
	
}
