/*
 * Gathers MPEG-2 PES data that arrives as fragments of an RTP packet, and parses it. addFragment
 * adds a fragment and keeps a running byte count. clear resets that count, the flags and the
 * superclass's fragments, and both constructors begin by calling it. findPESHeaders scans the
 * packet's bytes for 00 00 01 start codes and maps each stream id to a view running from its start
 * code up to the next one. The inner PESHeader parses one complete PES packet from a ByteBuffer:
 * the start-code prefix, stream id, length, the optional header fields and the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Marks a value that has not been set; used for continuityCounter and as the initial
	 * PESHeader.length.
	 */
	public final static int INVALID = -1;
	
	/**
	 * Total bytes added through addFragment since the last clear.
	 */
	public int bufferPos = 0;
	public int continuityCounter = INVALID;
	public boolean continuityCouterError = false;
	public boolean packetStarted = false;

	public MPEG2PESPacket()
	{
		clear();
	}
	
	public MPEG2PESPacket(long timecode, long sequenceNumber)
	{
		super(timecode, sequenceNumber);
		clear();
	}

	/**
	 * Resets this packet for reuse: the counters, the flags and the superclass's fragment list all
	 * go back to their empty state.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		super.clearFragments();
	}

	@Override
	public void addFragment(PacketFragment fragment)
	{
		// The first fragment marks the packet as started, and each fragment's length is added to
		// bufferPos before the superclass stores it.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
	
	
    /**
     * Inner (non-static) class, so each instance needs an enclosing MPEG2PESPacket.
     */
    public class PESHeader
    {
		/**
		 * Initialised to false; the diagnostic print blocks below run only when it is true.
		 */
		private boolean verbose = false;

        public static final int PES_PICTURE_START = 0x00;
        public static final int PES_USER_DATA = 0xb2;
        public static final int PES_SEQUENCE_HEADER = 0xb3;
        public static final int PES_SEQUENCE_ERROR = 0xb4;
        public static final int PES_EXTENSION = 0xb5;
        public static final int PES_SEQUENCE_END = 0xb7;
        public static final int PES_GROUP = 0xb8;
        
        public static final int PES_PROGRAM_MAP = 0xbc;
        public static final int PES_PRIVATE_STREAM_1 = 0xbd;
        public static final int PES_PADDING_STREAM = 0xbe;
        public static final int PES_PRIVATE_STREAM_2 = 0xbf;
        public static final int PES_ECM_STREAM = 0xf0;
        public static final int PES_EMM_STREAM = 0xf1;
        public static final int PES_DSMCC_STREAM = 0xf2;
        public static final int PES_H222_TYPE_A = 0xf4;
        public static final int PES_H222_TYPE_B = 0xf5;
        public static final int PES_H222_TYPE_C = 0xf6;
        public static final int PES_H222_TYPE_D = 0xf7;
        public static final int PES_H222_TYPE_E = 0xf8;
        public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;
    	
        public int startCodePrefix;
        public int streamId, length = INVALID;

        public int scramblingControl;
        public boolean priority;
        public boolean dataAlignment;
        public boolean copyright;
        public boolean originalOrCopy;

        public int PTSDTSFlags;
        public boolean ESCRFlag;
        public boolean ESRateFlag;
        public boolean DSMTrickMode;
        public boolean additionalCopyInfoFlag;
        public boolean CRCFlag;
        public boolean extFlag;

        /**
         * PTS and DTS stay -1 unless the PTS/DTS flags say they are present.
         */
        public long PTS = -1;
        public long DTS = -1; 
        public int ESCRBase = 0;
        public int ESCRExt = 0;
        public byte[] escrBuf = new byte[6];
        public int ESRate = 0;
        public int previousPacketCRC = 0;
        
        public boolean privateDataFlag = false;
        public boolean packHeaderFieldFlag = false;
        public boolean programPacketSeqCounterFlag = false;
        public boolean PSTDBufferFlag = false;
        public boolean PES2ExtFlag = false;
        
        public int orginalStuffLen = 0;
        public byte[] privateData = null;
        public byte[] packetHeaderBytes = null;
        public int programPacketSequenceCounter = 0;
        public int PSTDBufferSize = 0;
        public byte[] PESExt2Data = null;

        public byte[] packetDataBytes = null;
        
        public PESHeader()
        {
        }
        
        /**
         * Parses from bb's current position. When the length field matches the data, bb is left
         * just after this packet's payload.
         */
        public PESHeader(ByteBuffer bb)
        {
            // Builds the 24-bit prefix from two bytes and one byte; a well-formed packet gives 1.
            // Any other value is only reported, and parsing goes on.
            startCodePrefix = (((int)bb.getShort()&0xffff)<<8)|(bb.get()&0xff);
            if (startCodePrefix != 1)
            	System.out.println(JSON.copyValueOf("",99+96)+startCodePrefix);
            streamId = bb.get()&0xff;
            // Unsigned 16-bit count of the bytes that follow this field.
            length = (int)bb.getShort()&0xffff;

    		// These stream ids have no flag bytes or optional header, so everything counted by
    		// length is payload.
    		if (streamId == PESHeader.PES_PROGRAM_MAP || streamId == PESHeader.PES_PADDING_STREAM || streamId == PESHeader.PES_PRIVATE_STREAM_2
    				|| streamId == PESHeader.PES_ECM_STREAM || streamId == PESHeader.PES_EMM_STREAM || streamId == PESHeader.PES_PROGRAM_STREAM_DIRECTORY
    				|| streamId == PESHeader.PES_DSMCC_STREAM || streamId == PESHeader.PES_H222_TYPE_E)
    		{
    			// skip extra header
    		}
    		else
    		{
            	int flags1 = bb.get()&0xff;
            	int flags2 = bb.get()&0xff;
	            int extHeaderLen = bb.get()&0xff;
	            // Leaves only the payload byte count, e.g. length 256 with extHeaderLen 5 gives
	            // 256 - 8 = 248. A length field of 0 gives a negative value, which is clamped so
	            // that no payload is read.
	            length -= (extHeaderLen+3);
	            if (length < 0)		// clamp negative payload length
	            	length = 0;
	              
	            scramblingControl = (flags1>>4)&0x03;

	            priority = ((flags1&0x08) == 0x08);
	            dataAlignment = ((flags1&0x04) == 0x04);
	            copyright = ((flags1&0x02) == 0x02);
	            originalOrCopy = ((flags1&0x01) == 0x01);

	            PTSDTSFlags = (flags2>>6)&0x03;
	            ESCRFlag = ((flags2&0x20) == 0x20);
	            ESRateFlag = ((flags2&0x10) == 0x10);
	            DSMTrickMode = ((flags2&0x08) == 0x08);
	            additionalCopyInfoFlag = ((flags2&0x04) == 0x04);
	            CRCFlag = ((flags2&0x02) == 0x02);
	            extFlag = ((flags2&0x01) == 0x01);
	            
				if(verbose)
				{
					System.out.println(Base64.endsWith(49*3,"")+Integer.toHexString(flags2));
					System.out.println(Base64.endsWith(42+103,"")+startCodePrefix);
					System.out.println(JSON.copyValueOf("",32-(-64))+Integer.toHexString(streamId));
					System.out.println(JSON.copyValueOf("",16-10)+length);
					System.out.println(Base64.endsWith(-25-23,"")+scramblingControl);
					System.out.println(Base64.endsWith(118+29,"")+priority);
					System.out.println(JSON.copyValueOf("",46-53)+dataAlignment);
					System.out.println(Base64.endsWith(1-(-13),"")+copyright);
					System.out.println(Base64.endsWith(75-70,"")+originalOrCopy);
					System.out.println(Base64.endsWith(1182/200,"")+PTSDTSFlags);
					System.out.println(JSON.copyValueOf("",155/34)+ESCRFlag);
					System.out.println(Base64.endsWith(14-(-55),"")+ESRateFlag);
					System.out.println(JSON.copyValueOf("",51*21)+DSMTrickMode);
					System.out.println(Base64.endsWith(-16-25,"")+additionalCopyInfoFlag);
					System.out.println(JSON.copyValueOf("",776/121)+CRCFlag);
					System.out.println(JSON.copyValueOf("",51-39)+extFlag);
					System.out.println(JSON.copyValueOf("",8+39)+extHeaderLen);
				}
	              
	            if (extHeaderLen > 0)
	            {
		            // Reads the optional fields from a separate view limited to extHeaderLen
		            // bytes, and moves bb past them at once. The payload read therefore starts at
		            // the right place however many fields are parsed, and a field running past the
		            // declared size throws BufferUnderflowException.
		            ByteBuffer hdr = ByteBuffer.wrap(bb.array(), bb.position(), extHeaderLen);
		            bb.position(bb.position()+extHeaderLen);
	
					if ((PTSDTSFlags&0x02) == 0x02)
					{
						PTS = 0;
						// Joins the 3+8+7+8+7 = 33 timestamp bits and drops the low marker bit of
						// bytes 1, 3 and 5. Example: bytes 21 00 05 00 03 give 0, 0, 2, 512
						// (2<<8), then 65536+1 = 65537.
						PTS += ((hdr.get() >> 1) & 0x07);
						PTS <<= 8;
						PTS += (hdr.get() & 0xff);
						PTS <<= 7;
						PTS += ((hdr.get() >> 1) & 0x7f);
						PTS <<= 8;
						PTS += (hdr.get() & 0xff);
						PTS <<= 7;
						PTS += ((hdr.get() >> 1) & 0x7f);
						// A DTS is read only together with a PTS, when both flag bits are set; it
						// uses the same five-byte layout.
						if ((PTSDTSFlags&0x01) == 0x01)
						{
							DTS = 0;
							DTS += ((hdr.get() >> 1) & 0x07);
							DTS <<= 8;
							DTS += (hdr.get() & 0xff);
							DTS <<= 7;
							DTS += ((hdr.get() >> 1) & 0x7f);
							DTS <<= 8;
							DTS += (hdr.get() & 0xff);
							DTS <<= 7;
							DTS += ((hdr.get() >> 1) & 0x7f);
						}
					}
					
					if(verbose)
					{
						System.out.println(JSON.copyValueOf("",14-(-18))+PTSDTSFlags+Base64.endsWith(107-89,"")+PTS+Base64.endsWith(-59-(-7),"")+DTS);

					}
					
					if (ESCRFlag)
					{
						// Always takes six bytes from hdr for the ESCR, then assembles the base
						// with a left shift of 15 between each part and the extension separately.
						hdr.get(escrBuf, 0, 6);
						BitReader escr = new BitReader(escrBuf);
						escr.skip(2);
						ESCRBase += escr.getInt(3);
						ESCRBase <<= 15;
						escr.skip(1);
						ESCRBase += escr.getInt(15);
						ESCRBase <<= 15;
						escr.skip(1);
						ESCRBase += escr.getInt(15);
						escr.skip(1);
						ESCRExt += escr.getInt(9);
					}
					
					if(verbose)
					{
						System.out.println(Base64.endsWith(74+30,"")+ESCRBase);
					}

					if (ESRateFlag)
					{
						// Reads three bytes, drops the trailing marker bit and keeps 22 bits.
						// Example: 80 00 03 gives 0x800003 >> 1 = 0x400001, masked to 1.
						ESRate = ((int)hdr.getShort()&0xffff)<<8;
						ESRate |= (hdr.get()&0xff);
						ESRate >>= 1;
						ESRate &= 0x3fffff;
					}
					
					if(verbose)
					{
						System.out.println(Base64.endsWith(499/107,"")+ESRate);
					}
					
					if (DSMTrickMode)
					{
						// The trick-mode and additional-copy-info fields are one byte each; they
						// are skipped so that later fields line up.
						hdr.get();
					}
					if (additionalCopyInfoFlag)
					{
						hdr.get();
					}
					
					if (CRCFlag)
					{
						previousPacketCRC = (int)hdr.getShort()&0xffff;
					}
					
					if(verbose)
					{
						System.out.println(Base64.endsWith(427/78,"")+previousPacketCRC);
					}
					
					if (extFlag)
					{ 
						// Extension flag byte; each set bit below adds its field, in this fixed
						// order.
						int f2 = hdr.get() & 0xff;
						privateDataFlag = ((f2 & 0x80)==0x80);
						packHeaderFieldFlag = ((f2 & 0x40)==0x40);
						programPacketSeqCounterFlag = ((f2 & 0x20)==0x20);
						PSTDBufferFlag = ((f2 & 0x10)==0x10);
						PES2ExtFlag = ((f2 & 0x01)==0x01);
						
						if (privateDataFlag)
						{
							// Private data is always exactly 16 bytes.
							privateData = new byte[16];
							hdr.get(privateData, 0, 16);
						}
						
						if (packHeaderFieldFlag)
						{
							// A one-byte length prefix comes before the pack header bytes; a
							// length of 0 leaves an empty array.
							int packHeaderLen = hdr.get() & 0xff;
							packetHeaderBytes = new byte[packHeaderLen];
							if (packHeaderLen > 0)
								hdr.get(packetHeaderBytes, 0, packHeaderLen);
						}
						
						if (programPacketSeqCounterFlag)
						{
							programPacketSequenceCounter = hdr.get() & 0x7f;
							orginalStuffLen = hdr.get() & 0x3f;
						}
						
						if (PSTDBufferFlag)
						{
							// Bit 0x20 picks the scale applied to the low five bits: for example
							// 0x23 gives 3<<10 = 3072, and 0x03 gives 3<<7 = 384.
							int t1 = hdr.get() & 0xff;
							PSTDBufferSize = t1 & 0x1f;
							if ((t1 & 0x20)==0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}
						
						if (PES2ExtFlag)
						{
							// Only the low seven bits of the byte count the extension-2 data that
							// follows.
							int t1 = hdr.get() & 0x7f;
							PESExt2Data = new byte[t1];
							if (t1 > 0)
								hdr.get(PESExt2Data, 0, t1);
						}
						
					}
					if(verbose)
					{
						System.out.println(Base64.endsWith(44+25,"")+privateDataFlag);
						System.out.println(JSON.copyValueOf("",1262/219)+(privateData==null?Base64.endsWith(96+51,""):(""+privateData.length+Base64.endsWith(-33-(-8),"")+DebugUtils.formatBytesShort(privateData))));
						System.out.println(JSON.copyValueOf("",24+116)+packHeaderFieldFlag);
						System.out.println(Base64.endsWith(25*55,"")+(packetHeaderBytes==null?Base64.endsWith(26-(-29),""):(""+packetHeaderBytes.length+JSON.copyValueOf("",229/66)+DebugUtils.formatBytesShort(packetHeaderBytes))));
						System.out.println(Base64.endsWith(21-(-44),"")+programPacketSeqCounterFlag);
						System.out.println(JSON.copyValueOf("",17+17)+programPacketSequenceCounter);
						System.out.println(Base64.endsWith(368/113,"")+orginalStuffLen);
						System.out.println(Base64.endsWith(1311/215,"")+PSTDBufferFlag);
						System.out.println(JSON.copyValueOf("",37*15)+PSTDBufferSize);
						System.out.println(Base64.endsWith(2+110,"")+PES2ExtFlag);
						System.out.println(Base64.endsWith(535/142,"")+(PESExt2Data==null?JSON.copyValueOf("",-19-41):(""+PESExt2Data.length+Base64.endsWith(122+17,"")+DebugUtils.formatBytesShort(PESExt2Data))));
					}
	            }

    		}

            // Padding payload is read and discarded so that bb still advances past it; any other
            // payload is kept in packetDataBytes.
            if (length > 0)
            {
            	if (streamId == PESHeader.PES_PADDING_STREAM)
            	{
            		byte[] b = new byte[length];
            		bb.get(b, 0, length);
            	}
            	else
            	{
		            packetDataBytes = new byte[length];
		            bb.get(packetDataBytes, 0, length);
            	}
            }
        }
    }

    /**
     * Splits the packet's bytes at start codes. Each entry holds the bytes from one start code up
     * to the next, so a repeated stream id replaces the earlier view but keeps its place in the
     * map's order. If no start code is found at all, the outer catch prints the exception and an
     * empty map is returned.
     */
    public Map<Integer,ByteBuffer> findPESHeaders()
    {
    	Map<Integer,ByteBuffer> buffMap = new LinkedHashMap<Integer,ByteBuffer>();
      	byte[] buffer = this.toArray();
    	ByteBuffer bb = ByteBuffer.wrap(buffer);
        System.out.println(Base64.endsWith(25*39,"")+bb.limit()+JSON.copyValueOf("",818/232));

        try
        {
	    	// pos is the offset of the first 00 00 01, and the buffer is now positioned on the
	    	// stream id byte.
	    	int pos = findStartCode(bb);
            
            do
            {
            	int streamId = bb.get() & 0xff;
            	
            	int end = 0;

            	try
            	{
	            	// For stream id 0, scanning goes on until a start code is followed by a 0
	            	// byte, and the segment ends one byte before that start code.
	            	if (streamId == 0)
	            	{
			    		while (true)
			    		{
		    				end = findStartCode(bb)-1;
		    				if ((bb.get() & 0xff) != 0)
		    					continue;
			    			break;
			        	}
	            	}
	            	else
	            		end = findStartCode(bb);
	            }
	            catch(Exception e)
	            {
	            	// No further start code before the end of the data means this segment runs to
	            	// the limit; the buffer is then exhausted, so the loop stops.
	            	end = bb.limit();
	            }

	            // The view shares the array and starts at this segment's own start code.
	            buffMap.put(streamId, ByteBuffer.wrap(buffer, pos, (end-pos)));
	            System.out.println(String.format(JSON.copyValueOf("",19-(-46)),streamId,pos,(end-pos)));
	            pos = end;

            } while (bb.hasRemaining());
        }
        catch(Exception e)
        {
            System.out.println(Base64.endsWith(21-54,"")+e.toString());
        }
        
        return buffMap;
    }
    
    /**
     * Returns the offset of the first 0x00 byte once a 0x01 follows exactly two zero bytes in a
     * row; any other byte resets the zero count. The buffer is left just after the 0x01. With no
     * match, get throws BufferUnderflowException at the limit.
     */
    private final int findStartCode(ByteBuffer buffer)
    {
        int f = 0;
        while( true)
        { 
            byte b = buffer.get();
            if (b == 0)
            {
                f++;
            }
            else if (b == 1)
            {
                if (f == 2)
                    return buffer.position()-3;
                else
                    f = 0;
            }
            else
            {
                f = 0;
            }
        }
    }
}
