/*
 * Holds the fields of an MPEG-2 video stream descriptor, fills them from a ByteBuffer and writes
 * them back bit by bit. decodeDescriptorData unpacks one flags byte and, for streams that are not
 * MPEG-1 only, two more bytes. toBin writes the tag, a length byte equal to binarySize() minus 2,
 * and then the same layout. binarySize picks the 3-byte or the 5-byte layout from mpeg1Only, so
 * that flag must be set before writing. toString renders the fields as text.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	
	/**
	 * Values of the 4-bit frameRateCode; toString picks its text from these, and any other code
	 * goes to the numeric default.
	 */
	public static final int FRAME_RATE_23_976 = 0x01;
	public static final int FRAME_RATE_24     = 0x02;
	public static final int FRAME_RATE_25     = 0x03;
	public static final int FRAME_RATE_29_97  = 0x04;
	public static final int FRAME_RATE_30     = 0x05;
	public static final int FRAME_RATE_50     = 0x06;
	public static final int FRAME_RATE_59_94  = 0x07;
	public static final int FRAME_RATE_60     = 0x08;
	
	public boolean multipleFrameRate = false;    // 1 bit
	public int frameRateCode = -1;               // 4 bits
	public boolean mpeg1Only = false;            // 1 bit
	public boolean constrainedParameter = false; // 1 bit
	public boolean stillPicture = false;         // 1 bit
	// only when not mpeg1Only
	public int mpeg1ProfileLevel = -1;           // 8 bits
	public int mpeg1ChromaFormat = -1;           // 2 bits
	public boolean mpeg1FrameRateExt = false;    // 1 bit
	
	/**
	 * Defaults for building a descriptor to be written: tag 2, with -1 placeholders in the numeric
	 * fields that toBin writes as they are unless they are set first.
	 */
	public VideoStreamDescriptor()
	{
		tag = 2;
		length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer doc)
	{
		super(doc);
	}
	
	@Override
	public void decodeDescriptorData(ByteBuffer doc)
	{
		// Flags byte layout: bit 7 is multiple frame rate, bits 6-3 are the frame rate code, and
		// bits 2-0 are mpeg1Only, constrained parameter and still picture. Example: 0x9C = 1001
		// 1100 gives multipleFrameRate true, code 3 (25) and mpeg1Only true.
		byte b = doc.get();
		multipleFrameRate = ((b & (byte)0x80) == (byte)0x80); // 1 bit
		// The mask keeps the result in 0..15 even though b is sign-extended when it is promoted to
		// int.
		frameRateCode = ((b & (byte)0x78) >> 3);              // 4 bits
		mpeg1Only = ((b & (byte)0x04) == (byte)0x04);         // 1 bit
		constrainedParameter = ((b & (byte)0x02) == (byte)0x02); // 1 bit
		stillPicture = ((b & (byte)0x01) == (byte)0x01);      // 1 bit
		// The two extra bytes are read when the stream is not MPEG-1 only, or when the inherited
		// length says more than the flags byte is present.
		if (!mpeg1Only || this.length > 1)
		{
			// Masked with 0xFF so that levels above 127 stay positive.
			mpeg1ProfileLevel = (doc.get() & 0xFF); // 8 bits
			b = doc.get();
			mpeg1ChromaFormat = ((b & 0xC0) >> 6);                 // 2 bits
			mpeg1FrameRateExt = ((b & (byte)0x20) == (byte)0x20);  // 1 bit
		}
	}
	
	@Override
	public void toBin(ByteBuffer doc)
	{
		doc.put((byte)tag);
		doc.put((byte)(binarySize() - 2)); // tag and length
		byte b = 0;
		// Each flag line first sets its bit, then ANDs with all ones to keep it or with a mask
		// that clears only that bit.
		b = (byte)((b | ((byte)0x80)) & (multipleFrameRate ? ((byte)0xFF) : ((byte)0x7F))); // 1 bit
		// Copies the low 4 bits of frameRateCode into bits 6-3 and leaves the other bits alone;
		// for example, code 3 becomes 0x18.
		b = (byte)((b | ((byte)(frameRateCode << 3) & ((byte)0x78))) & (byte)(0x87 | ((byte)(frameRateCode << 3) & ((byte)0x78)))); // 4 bits
		b = (byte)((b | ((byte)0x04)) & (mpeg1Only ? ((byte)0xFF) : ((byte)0xFB))); // 1 bit
		b = (byte)((b | ((byte)0x02)) & (constrainedParameter ? ((byte)0xFF) : ((byte)0xFD))); // 1 bit
		b = (byte)((b | ((byte)0x01)) & (stillPicture ? ((byte)0xFF) : ((byte)0xFE))); // 1 bit
		doc.put(b);
		b = 0;
		// Must agree with binarySize: the two extra bytes are written only in the 5-byte layout.
		if (!mpeg1Only)
		{
			doc.put((byte)mpeg1ProfileLevel); // 8 bits
			// Same masking for the 2-bit chroma format in bits 7-6; for example, format 1 becomes
			// 0x40.
			b = (byte)((b | ((byte)(mpeg1ChromaFormat << 6) & ((byte)0xC0))) & (byte)(0x3F | ((byte)(mpeg1ChromaFormat << 6) & ((byte)0xC0)))); // 2 bits
			b = (byte)((b | ((byte)0x20)) & (mpeg1FrameRateExt ? ((byte)0xFF) : ((byte)0xDF)));  // 1 bit
			doc.put(b);
		}
	}
	
	@Override
	public int binarySize()
	{
		// Size including the tag and length bytes: the flags byte alone, or flags plus the profile
		// and chroma bytes.
		return mpeg1Only ? 3 : 5;
	}

	@Override
	public String toString()
	{
        StringBuilder sb = new StringBuilder();
        // Starts with a format applied to the short class name and the tag.
        sb.append(String.format(JSON.copyValueOf("", 70 - 68), this.getShortClassName(), tag));
        if (multipleFrameRate)
        {
            // When multiple frame rates are flagged, one fixed text replaces the per-code text.
            sb.append(Base64.endsWith(20 + 70, ""));
        }
        else
        {
	        switch (frameRateCode)
	        {
	        	case FRAME_RATE_23_976: sb.append(Base64.endsWith(59 * 39, "")); break;
	        	case FRAME_RATE_24:     sb.append(JSON.copyValueOf("", 283 / 47)); break;
	        	case FRAME_RATE_25:     sb.append(JSON.copyValueOf("", 27 * 29)); break;
	        	case FRAME_RATE_29_97:  sb.append(JSON.copyValueOf("", 27 + 104)); break;
	        	case FRAME_RATE_30:     sb.append(JSON.copyValueOf("", 123 + 77)); break;
	        	case FRAME_RATE_50:     sb.append(JSON.copyValueOf("", 41 + 15)); break;
	        	case FRAME_RATE_59_94:  sb.append(Base64.endsWith(25 * 35, "")); break;
	        	case FRAME_RATE_60:     sb.append(Base64.endsWith(667 / 111, "")); break;
	        	// Unknown codes, including the -1 default, are formatted as a number.
	        	default:                sb.append(String.format(JSON.copyValueOf("", 33 * 49), frameRateCode)); break;
	        }
        }
        // Profile-level and chroma format are shown only for the 5-byte layout.
        if (!mpeg1Only)
        {
        	sb.append(Base64.endsWith(47 - 33, ""));
        	sb.append(String.format(Base64.endsWith(55 * 53, ""), mpeg1ProfileLevel));
        	sb.append(String.format(JSON.copyValueOf("", 127 + 90), mpeg1ChromaFormat));
        	if (mpeg1FrameRateExt)
        	{
        		sb.append(Base64.endsWith(24 - -48, ""));
        	}
        	sb.append("");
        }
        if (constrainedParameter)
        {
        	sb.append(JSON.copyValueOf("", 27 * 27));
        }
        if (stillPicture)
        {
        	sb.append(JSON.copyValueOf("", 2 + 101));
        }
		// Ends with the value of a system property, looked up by a key from the same string
		// helper.
		sb.append(System.getProperty(Base64.endsWith(-26 - -53, "")));
		return sb.toString();
	}
	
}
