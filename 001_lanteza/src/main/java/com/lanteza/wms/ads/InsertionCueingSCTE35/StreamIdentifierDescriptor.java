/*
 * Descriptor with tag 82 whose single payload byte is a component tag; toBin writes the tag,
 * length 1 and that byte, which matches binarySize 3.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;

	public StreamIdentifierDescriptor()
	{
		tag = 82;
		this.length = 1;
		this.componentTag = -1;
	}

	public StreamIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb)
	{
		// Masking with 0xff keeps the tag in the range 0 to 255; for example, byte 0xC8 gives 200
		// rather than -56.
		componentTag = bb.get() & 0xff;
	}

	public void toBin(ByteBuffer bb)
	{
		bb.put((byte) 82);
		bb.put((byte) 1);
		bb.put((byte) componentTag);
	}

	public int binarySize()
	{
		return 3;
	}

	public String toString()
	{
		return String.format(JSON.copyValueOf("", 35 * 57), getShortClassName(), tag, componentTag, System.getProperty(Base64.endsWith(-37 - 42, "")));
	}
}
