/*
 * Registration descriptor with tag 5, holding a 32-bit format identifier and optional extra bytes.
 * decodeDescriptorData fills these fields from a buffer. binarySize and toBin encode them back.
 * ProgramMapTable checks the identifier to spot HEVC streams carried as stream type 0x06.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

import java.nio.ByteBuffer;

public class RegistrationDescriptor extends Descriptor
{
	public static final int REG_IDENTIFICATION_SCTE_SPLICE_FORMAT = 0x43554549; 
	public static final int REG_IDENTIFICATION_HEVC = 0x48455643; 
	public int formatIdentifier = 0;
	public byte[] additionalIdentificationData = null;

	public RegistrationDescriptor()
	{
		this.tag  = 5;
		this.length = 4 + 2; // identifier + tag/length
	}
	
	/**
	 * The superclass constructor is expected to read the tag and length before
	 * decodeDescriptorData runs.
	 */
	public RegistrationDescriptor(ByteBuffer buf)
	{
		super(buf);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer buf)
	{
		// A declared length below four, or too few bytes left, leaves the defaults unchanged.
		if (this.length < 4 || buf.remaining() < 4)
			return;
		formatIdentifier = buf.getInt();
		// Extra data is bounded by both the declared length and the bytes left; for example,
		// length 7 gives up to 3 extra bytes.
		int additionalLength = Math.min(this.length - 4, buf.remaining());
		if (additionalLength > 0)
		{
			additionalIdentificationData = new byte[additionalLength];
			buf.get(additionalIdentificationData, 0, additionalLength);
		}		
	}
	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)5);
		// The length byte leaves out the tag and length bytes: with no extra data it is 4.
		bb.put((byte)(binarySize()-2));
		bb.putInt(formatIdentifier);
		if(additionalIdentificationData != null)
			bb.put(additionalIdentificationData);
	}
	
	@Override
	public int binarySize()
	{
		int size = 4+2;
		if(additionalIdentificationData != null)
			size += additionalIdentificationData.length;
		return size;
	}

    @Override
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(String.format(Base64.endsWith(564 / 93, ""), getShortClassName(), tag));
    	try
    	{
    		// Shows the identifier as four characters in the platform charset, falling back to hex
    		// if that fails.
    		builder.append(" " + new String(ByteBuffer.allocate(4).putInt(formatIdentifier).array()));
    	}
    	catch(Exception e)
    	{
    		builder.append(Base64.endsWith(11 * 45, "") +Integer.toHexString(formatIdentifier));
    	}
    	if(additionalIdentificationData != null)
    		builder.append(DebugUtils.formatBytes(additionalIdentificationData, 0, additionalIdentificationData.length));
    	
    	builder.append(System.getProperty(Base64.endsWith(110 + 60, "fbbh |uasauaye")));
    	return builder.toString();
    }
}
