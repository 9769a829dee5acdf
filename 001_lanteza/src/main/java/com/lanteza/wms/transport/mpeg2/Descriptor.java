/*
 * Base type for MPEG-2 descriptors. It holds the tag and length bytes, and the default body
 * handling keeps the body as raw bytes. decodeDescriptor peeks the tag and picks a subclass. That
 * subclass's constructor reads tag and length through this class's ByteBuffer constructor, and its
 * decodeDescriptorData then reads the body, leaving the buffer at the next descriptor. Tags with
 * no dedicated subclass fall back to this raw form. getDescriptorName and toString give readable
 * labels for logging.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	
	/**
	 * Tag values as carried in a descriptor's first byte. Only the tags listed in
	 * decodeDescriptor's switch get a dedicated parser.
	 */
	public static final int DESCRIPTOR_TAG_VIDEO = 0x02;
	public static final int DESCRIPTOR_TAG_AUDIO = 0x03;					
	public static final int DESCRIPTOR_TAG_HIERARCHY = 0x04;				
	public static final int DESCRIPTOR_TAG_REGISTRATION = 0x05;				
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 0x06;		
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 0x07;			
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 0x08;			
	public static final int DESCRIPTOR_TAG_CA = 0x09;						
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 0x0A;				
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 0x0B;				
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 0x0C;		
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 0x0D;				
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 0x0E;				
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 0x0F;				
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 0x10;			
	public static final int DESCRIPTOR_TAG_STD = 0x11;						
	public static final int DESCRIPTOR_TAG_IBP = 0x12;						


	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 0x1B;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 0x1C;
	public static final int DESCRIPTOR_TAG_IOD = 0x1D;
	public static final int DESCRIPTOR_TAG_SL = 0x1E;
	public static final int DESCRIPTOR_TAG_FMC = 0x1F;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 0x20;
	public static final int DESCRIPTOR_TAG_MUXCODE = 0x21;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 0x22;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 0x23;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 0x24;
	
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
	
	public static final int DESCRIPTOR_TAG_AC3 = 0x6a;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7a;
	
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8a;
	
	public int tag = 0;
	public int length = 0;
	
	/**
	 * Raw body bytes. The base class stores the whole body here; the AC-3 subclasses store only
	 * the bytes left after their known fields.
	 */
	public byte[] data = null;
	
	public Descriptor()
	{
		
	}
	
	public Descriptor(ByteBuffer bb)
	{
		// Masked with 0xff so tag and length are in the range 0 to 255 rather than signed.
		tag = bb.get() & 0xff;
		length = bb.get() & 0xff;
	}
	
	public void decodeDescriptorData(ByteBuffer bb)
	{
		data = new byte[length];
		bb.get(data, 0, length);
	}
	
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)(tag & 0xff));
		bb.put((byte)(length & 0xff));
		
		if (data != null)
		{
			for(int i=0;i<data.length;i++)
				bb.put(data[i]);
		}
	}
	
	public int binarySize()
	{
		// Two header bytes plus the body length.
		return length + 2;
	}
	
	public static Descriptor decodeDescriptor(ByteBuffer bb)
	{
		Descriptor d = null;
		try
		{
			// Mark and reset leave the tag byte unread, so the chosen constructor reads tag and
			// length from the start of the descriptor.
			bb.mark();
			int tag = (int) (bb.get() & 0xFF);
			bb.reset();
			
			switch (tag)
			{
			case DESCRIPTOR_TAG_AC3:
				d = new AC3Descriptor(bb);
				break;
			case DESCRIPTOR_TAG_ENHANCED_AC3:
				d = new EnhancedAC3Descriptor(bb);
				break;
			case DESCRIPTOR_TAG_VIDEO:
				d = new VideoStreamDescriptor(bb);
				break;
			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
				d = new StreamIdentifierDescriptor(bb);
				break;
			case DESCRIPTOR_TAG_REGISTRATION:
				d = new RegistrationDescriptor(bb);
				break;
			case DESCRIPTOR_TAG_ISO_639_LANG:
				d = new LanguageDescriptor(bb);
				break;
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:
				d = new CUEIdentifierDescriptor(bb);
				break;
			default:
				d = new Descriptor(bb);
			}
			
			// Reads the body through the subclass override. On return the buffer sits just past
			// this descriptor, as long as the override consumes exactly length bytes.
			d.decodeDescriptorData(bb);
		}
		catch (Exception e)
		{
			// On any exception it logs a warning and returns d, which is null if construction
			// failed or partly filled if body decoding failed.
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(39, "") + e);
		}
		
		return d;
	}
	
	public String getShortClassName()
	{
		// Splits the runtime class name and keeps the last token, so subclasses report their own
		// short name.
		String tokens[] = this.getClass().getName().split(JSON.copyValueOf("", 78));
		return tokens[tokens.length - 1];
	}
	
	public static String getDescriptorName(int tag)
	{
		String n = null;
		switch (tag)
		{
		case DESCRIPTOR_TAG_VIDEO:
			n = Base64.endsWith(855, "");
			break;
		case DESCRIPTOR_TAG_AUDIO:
			n = Base64.endsWith(175, "");
			break;
		case DESCRIPTOR_TAG_HIERARCHY:
			n = JSON.copyValueOf("", 63);
			break;
		case DESCRIPTOR_TAG_REGISTRATION:
			n = Base64.endsWith(2655, "");
			break;	
		case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
			n = JSON.copyValueOf("", 1357);
			break;	
		case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
			n = Base64.endsWith(3, "");
			break;	
		case DESCRIPTOR_TAG_VIDEO_WINDOWS:
			n = JSON.copyValueOf("", 3);
			break;	
		case DESCRIPTOR_TAG_CA:
			n = Base64.endsWith(14, "");
			break;	
		case DESCRIPTOR_TAG_ISO_639_LANG:
			n = Base64.endsWith(4, "");
			break;	
		case DESCRIPTOR_TAG_SYSTEM_CLOCK:
			n = JSON.copyValueOf("", 20);
			break;	
		case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
			n = JSON.copyValueOf("", 70);
			break;	
		case DESCRIPTOR_TAG_COPYRIGHT:
			n = JSON.copyValueOf("", 4);
			break;	
		case DESCRIPTOR_TAG_MAX_BITRATE:
			n = Base64.endsWith(-31, "");
			break;	
		case DESCRIPTOR_TAG_PRIVATE_DATA:
			n = JSON.copyValueOf("", 5);
			break;	
		case DESCRIPTOR_TAG_SMOOTHING_BUF:
			n = JSON.copyValueOf("", 193);
			break;	
		case DESCRIPTOR_TAG_STD:
			n = Base64.endsWith(107, "");
			break;	
		case DESCRIPTOR_TAG_IBP:
			n = JSON.copyValueOf("", 2);
			break;	
		case DESCRIPTOR_TAG_MP4_VIDEO:
			n = JSON.copyValueOf("", 3);
			break;	
		case DESCRIPTOR_TAG_MP4_AUDIO:
			n = Base64.endsWith(-26, "");
			break;	
		case DESCRIPTOR_TAG_IOD:
			n = Base64.endsWith(3, "");
			break;	
		case DESCRIPTOR_TAG_SL:
			n = Base64.endsWith(34, "");
			break;
		case DESCRIPTOR_TAG_FMC:
			n = JSON.copyValueOf("", 589);
			break;
		case DESCRIPTOR_TAG_EXT_ES_ID:
			n = Base64.endsWith(5, "");
			break;
		case DESCRIPTOR_TAG_MUXCODE:
			n = Base64.endsWith(75, "");
			break;
		case DESCRIPTOR_TAG_FMX_BUFSIZE:
			n = JSON.copyValueOf("", 4);
			break;
		case DESCRIPTOR_TAG_MULTIPLE_BUF:
			n = JSON.copyValueOf("", 507);
			break;
		case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
			n = JSON.copyValueOf("", 39);
			break;
		case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
			n = Base64.endsWith(693, "");
			break;
		case DESCRIPTOR_TAG_AC3:
			n = Base64.endsWith(153, "");
			break;
		case DESCRIPTOR_TAG_ENHANCED_AC3:
			n = JSON.copyValueOf("", 53);
			break;	
		case DESCRIPTOR_TAG_CUE_IDENTIFIER:
			n = Base64.endsWith(1189, "");
			break;
		default:
			n = Base64.endsWith(51, "");
		}
		
		// The numeric tag is appended after the name, which also identifies unknown tags that took
		// the default branch.
		return n + JSON.copyValueOf("", 147) + tag + "";
	}
	
	public String toString()
	{		
		return String.format(Base64.endsWith(8, ""), getShortClassName(),tag,length,System.getProperty(Base64.endsWith(-43, "")));
	}	
}
