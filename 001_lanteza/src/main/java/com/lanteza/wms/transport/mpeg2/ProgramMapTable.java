/*
 * Decodes section 0 of a PMT into the PCR PID, the program-level descriptors, and one StreamInfo
 * for each elementary stream, keyed by PID and kept in insertion order. StreamInfo sorts each
 * stream into audio or video and maps it to a codec number, using the stream_type and, for type
 * 0x06, the descriptors present. Descriptor loops are copied into their own buffer and decoded
 * with Descriptor.decodeDescriptor, so parsing cannot run past the declared length. toBin writes
 * only the fixed PMT header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	/**
	 * Holds one elementary-stream entry together with its descriptors, grouped by tag.
	 */
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer,Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		
		/**
		 * Empty entry with INVALID type and PID, for building a stream by hand.
		 */
		public StreamInfo()
		{
		}
				
		/**
		 * Reads one stream entry: one stream_type byte, a 13-bit PID, a 12-bit descriptor length,
		 * then that many descriptor bytes, so 5 + length bytes in all.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType = section.read();
			PID = section.readInt(2, 0x01fff);
			int descrLen = section.readInt(2, 0x00fff);
			if (descrLen > 0)
			{
				byte[] data = new byte[descrLen];
				section.readBytes(data, 0, data.length);
				ByteBuffer buf = ByteBuffer.wrap(data);
				while (buf.position() < buf.capacity()) {
					int startPosition = buf.position();
					Descriptor descriptor = Descriptor.decodeDescriptor(buf);
					if (descriptor != null) {         
						descriptors.put(Integer.valueOf(descriptor.tag), descriptor);
					}
					// Stops the loop if decoding made no progress, which prevents endless looping
					// on a malformed descriptor.
					if (buf.position() <= startPosition)
						break;
				}
			}
		}

		/**
		 * True if any descriptor with tag 106 or 122 is present.
		 */
		private final boolean hasAudioDescriptor() {
			return descriptors.containsKey(106) || descriptors.containsKey(122);
		}
		
		public boolean isAudioStreamType()
		{
			boolean result = false;
	    	switch(streamType)
	    	{
	    		case 0x03:	// ISO/IEC 11172 Audio
	    		case 0x04:	// ISO/IEC 13818-3 Audio
	    		case 0x0f:	// ISO/IEC 13818-7 Audio with ADTS transport syntax
	    		case 0x11:	// ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1
	    		case 0x81:	// Audio
	    		case 0x87:	// Enhanced AC-3
	    		result = true;
	    		break;
	    		case 0x06:	// ITU-T H.222.0 | ISO/IEC 13818-1 PES packets containing private data with AC-3 (with audio descriptor)
	    			result = hasAudioDescriptor();
	    			break;
	    		default:
	    			break;
	    	}
	    	return result;
		}

		/**
		 * Returns INVALID for stream types that are not listed here, and for type 0x06 when it has
		 * no audio descriptor.
		 */
		public int getAudioCodec()
		{
			int codec = INVALID;
	    	
	    	switch(streamType)
	    	{
				case 0x03:	// ISO/IEC 11172 Audio
				case 0x04:	// ISO/IEC 13818-3 Audio
					codec = 2;
					break;	
				case 0x06:	// ITU-T H.222.0 | ISO/IEC 13818-1 PES packets containing private data with AC-3 (with audio descriptor)
					if(hasAudioDescriptor())
						codec = 1;	
					break;
				case 0x0f:	// ISO/IEC 13818-7 Audio with ADTS transport syntax
				case 0x11:	// ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1 
					codec = 10;	
					break;
				case 0x81:	// Audio
				case 0x87:	// Enhanced AC-3
					codec = 1;	
					break;
	    	}
	    	
	    	return codec;
		}

		/**
		 * True only if some tag-5 descriptor is a RegistrationDescriptor whose format identifier
		 * is REG_IDENTIFICATION_HEVC.
		 */
		private final boolean hasHevcDescriptor() {
			if(descriptors.containsKey(5))
			{
				for(Descriptor d:descriptors.get(5))
				{
					if(!(d instanceof RegistrationDescriptor))
						continue;
					RegistrationDescriptor rd = (RegistrationDescriptor)d;
					if(rd.formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
						return true;
				}
				
			}
			return false;
		}

		public boolean isVideoStreamType()
		{
			boolean result = false;
	    	switch(streamType)
	    	{
	    		case 0x02:	// ITU-T H.262 | ISO/IEC 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream
	    		case 0x10:	// ISO/IEC 14496-2 Visual
	    		case 0x1b:	// AVC 
	    		case 0x24:	// HEVC
	    		case 0x80:	// Video
	    		result = true;
	    		break;
	    		// Type 0x06 may also count as audio through isAudioStreamType, depending on which
	    		// descriptors it carries.
	    		case 0x06:
	    			result = hasHevcDescriptor();
	    			break;
	    		default:
	    			break;
	    	}
	    	return result;
		}

		public int getVideoCodec()
		{
			int codec = INVALID;
	    	
	    	switch(streamType)
	    	{
				case 0x02:	// ITU-T H.262 | ISO/IE 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream
				case 0x80:
					codec = 11;
					break;
				case 0x06:	// ITU-T H.222.0 | ISO/IEC 13818-1 PES packets containing private data (with hevc descriptor)
					if(hasHevcDescriptor())
						codec = 12;
					break;
				case 0x10:	// ISO/IEC 14496-2 Visual
					codec = 10;
					break;
				case 0x1b:	// AVC
					codec = 7;
					break;
				case 0x24:	// HEVC
					codec = 12;
					break;
	    	}
	    	
	    	return codec;
		}

		
	    @Override
	    public String toString()
	    {
	    	Iterator<Integer> it = null;
	    	StringBuilder builder = new StringBuilder();
	    	it = descriptors.keySet().iterator();
	    	builder.append(String.format(JSON.copyValueOf("", 297 / 52), streamType, PID, isVideoStreamType()?JSON.copyValueOf("", 1011 / 186):isAudioStreamType()?Base64.endsWith(1106 / 195, ""):"", System.getProperty(Base64.endsWith(28 + 50, ""))));
			while (it.hasNext())
			{
				int descriptorTag = it.next().intValue();
				Iterator<Descriptor> dit = descriptors.get(descriptorTag).iterator();
				while(dit.hasNext())
				{
					builder.append(Base64.endsWith(133 / 37, "\n\r") + dit.next().toString());
				}
			}
			
			return builder.toString();
	    }
	    
	    /**
	     * Counts the five-byte fixed entry plus the encoded size of every descriptor.
	     */
	    public int binarySize()
	    {
	    	int size = 5;
	    	for (Integer descrTag : descriptors.keySet()) 
	    	{
	    		for (Descriptor descr : descriptors.get(descrTag))
				{
	    			size += descr.binarySize();
				}			
			}
	    	return size;	    	
	    }
	}

	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x1ffff;
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer,Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer,StreamInfo> streams = new LinkedHashMap<Integer,StreamInfo>();
	
	/**
	 * Builds an empty table with program 0 and version 0, for use with toBin.
	 */
	public ProgramMapTable()
	{	
		programNo = 0;
		version = 0;
	}
		
	public ProgramMapTable(Map<Integer,MPEG2Section> sections)
	{
		// Only section 0 is read; any other sections in the map are ignored.
		MPEG2Section section = sections.get(0);
		if (section == null)
			throw new IllegalArgumentException(Base64.endsWith(120 - 46, ""));
		if (section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(JSON.copyValueOf("", 5 * 63) + section.getTableID());
		programNo = section.getTableIDExtension();
		version = section.getVersion();

		// Skips the eight-byte section header, which places the read at the PCR PID.
		section.skip(8);

		PCR_PID = section.readInt(2, 0x01fff);
		// Only the low 12 bits count, so program_info_length ranges 0 to 4095.
		int progInfoLength = section.readInt(2, 0x00fff);
		if (progInfoLength > 0)
		{
			byte[] data = new byte[progInfoLength];
			section.readBytes(data, 0, data.length);

			ByteBuffer buf = ByteBuffer.wrap(data);
			while (buf.hasRemaining())
			{
				int startPosition = buf.position();
				Descriptor descriptor = Descriptor.decodeDescriptor(buf);
				if (descriptor != null)
					programDescriptors.put(Integer.valueOf(descriptor.tag), descriptor);         
				if (buf.position() <= startPosition)
					break;
			}
		}

		// Each stream entry needs at least five bytes before the CRC; a stream with a PID already
		// seen replaces the earlier one.
		while (section.getAvailableData() >= 5)
		{
			StreamInfo streamInfo = new StreamInfo(section);
			streams.put(streamInfo.PID,streamInfo);
		}
	}
	
	/**
	 * The length field is binarySize() - 2, split over two bytes with 0x80 set. For example, size
	 * 5 gives 0x80 then 0x03. The version byte sets the current flag and a 5-bit version.
	 */
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)PMT_TABLE_ID);
		
		int remaining = binarySize();
		bb.put((byte) (0x80 | ((remaining - 2 & 0x300) >> 8)));
		bb.put((byte)(remaining-2));
		
		bb.put((byte) ((programNo & 0x0ff00) >> 8));
		bb.put((byte) (programNo & 0x0ff));
		bb.put((byte) (0x01 | (version & 0x1f) << 1));
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		// The PCR PID's high byte keeps only the bits 0x1f00, so 13 bits are written.
		bb.put((byte) ((PCR_PID & 0x01f00) >> 8));
		bb.put((byte) (PCR_PID & 0x0ff));
	}
	
	public int binarySize()
	{
		return 5;
	}
	
    @Override
    public String toString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(String.format(JSON.copyValueOf("", 873 / 251), version, PCR_PID));
		for (Map.Entry<Integer, StreamInfo> entry : streams.entrySet())
		{
			builder.append("\t" + entry.getValue().toString());
		}
		return builder.toString();
    }
}
