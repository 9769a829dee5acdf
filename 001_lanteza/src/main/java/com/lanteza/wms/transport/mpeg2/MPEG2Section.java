/*
 * Gathers one MPEG-2 PSI section from incoming chunks into a ByteBuffer and then lets callers read
 * it back field by field. The buffer has two modes, tracked by `writing`. write() appends bytes.
 * The first read(), readBytes(), readInt() or skip() flips the buffer into read mode. Header
 * getters parse lazily through parseHeader, which looks at up to the first eight bytes and puts
 * the buffer position back afterwards. write() calls getSectionLength() to stop exactly at the end
 * of the section, so the first three bytes must be stored before the body is accepted.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	/**
	 * Created on the first write() call with a fixed 4096-byte capacity.
	 */
	private ByteBuffer buffer = null;
	/**
	 * While true, the data lies between 0 and position; once flipped, it lies between position and
	 * limit.
	 */
	private boolean writing = true;
	protected int continuityCounter = -1;

	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	/**
	 * section_length is built from the two low bits of byte 1 and all of byte 2, giving a range of
	 * 0 to 1023.
	 */
	protected static final byte LENGHT_HIGH_BYTE_MASK = (byte)0x03;
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	protected static final int VERSION_OFFSET = 5;
	/**
	 * The version is bits 1 to 5 of byte 5; after masking and shifting it ranges 0 to 31, while
	 * bit 0 is the current/next flag.
	 */
	protected static final byte VERSION_MASK = (byte)0x3e;
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = (byte)0x01;
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET =7;
	
	
	/**
	 * Cached header fields, where -1 means the field has not been parsed yet; each getter parses
	 * again while its field is still -1.
	 */
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int currentNext = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcStatus = -1;
	
	private final void parseHeader()
	{
		// The position is saved so that callers in either mode keep their place after the peek.
		int interalOffset = buffer.position();
		if(writing)
		{
			buffer.flip();
		}
		else
		{
			buffer.position(0);
		}
		// Reads at most eight bytes, so a partly received header fills only the fields its bytes
		// reach.
		byte[] data = new byte[buffer.limit() > (LAST_SECTION_OFFSET + 1)?(LAST_SECTION_OFFSET + 1):buffer.limit()];	
		buffer.get(data, 0, data.length);

		// Each available header byte fills its field; shorter headers fall through to the earlier fields
		switch (data.length)
		{
			case (LAST_SECTION_OFFSET + 1):
				lastSectionNo = data[LAST_SECTION_OFFSET] & 0xff;
            case (SECTION_OFFSET + 1):
            	sectionNo = data[SECTION_OFFSET] & 0xff;
            case (VERSION_OFFSET + 1):
            	version = (data[VERSION_OFFSET] & VERSION_MASK) >> 1;
                currentNext = data[CURNEXT_OFFSET] & CURNEXT_MASK;
            case (TABLE_ID_EXT_OFFSET + TABLE_ID_EXT_LENGHT):
            	tableIdExtension = ((data[TABLE_ID_EXT_OFFSET] & 0xff) << 8); 
                tableIdExtension += data[TABLE_ID_EXT_OFFSET + 1] & 0xff;
            case (LENGTH_OFFSET + LENGTH_SIZE):
            // With three or four bytes the header reaches the length field; for example, five
            // bytes fill tableIdExtension, sectionLength and tableId, but not version.
            case 4:
            	sectionLength = ((data[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8);
            	sectionLength += data[LENGTH_OFFSET + 1] & 0xff;
            case 1:
            case 2:
            	tableId = data[0] & 0x0ff;
		}
		
		if(writing)
		{
			// rewind and compact move the bytes 0..limit back to the start and set position to
			// limit, which restores write mode with nothing lost.
			buffer.rewind();
			buffer.compact();
		}
		buffer.position(interalOffset);
	}

	
	/**
	 * Returns how many bytes of data were consumed, so the caller can hand any bytes past the
	 * section end to the next section.
	 */
	public int write(byte[] data) throws IOException
	{
		int pos = 0;

		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		if (!writing)
		{
			buffer.compact();
			writing = true;
		}
		// Until the length is known, only up to three bytes are taken, which is just enough to
		// parse table_id and section_length.
		if(this.getSectionLength() == -1)
		{
			int headerSize = data.length >= 3?3:data.length;
			buffer.put(data, 0, headerSize);
			pos = headerSize;
		}
		
		// The section ends three bytes after its start, past the table_id and length bytes; for
		// example, sectionLength 13 gives 16 bytes in total.
		int lastByte = this.getSectionLength()+3;
		if(buffer.position() < lastByte)
		{
			int lenth = lastByte - buffer.position();
			// The copy is clipped to the bytes left in this chunk; the rest arrives in later
			// calls.
			lenth = lenth > (data.length - pos)? (data.length - pos) : lenth;
			buffer.put(data, pos, lenth);
			pos += lenth;
		}

		return pos;
	}
	
	public int bytesWritten()
	{
		if(writing)
			return buffer.position();
		else
			return buffer.limit();
	}
	
	public int getTableID()
	{
		if(tableId == -1)
			parseHeader();
		return this.tableId;
	}
	 
	public int getSectionLength()
	{
		if(sectionLength == -1)
			parseHeader();
		return sectionLength;
	}
	
	public int getTableIDExtension()
	{
		if(tableIdExtension == -1)
			parseHeader();
		return tableIdExtension;
	}
	
	public int getVersion()
	{
		if(version == -1)
			parseHeader();
		return version;
	}
	
	public boolean isCurrent()
	{
		if(currentNext == -1)
			parseHeader();
		return currentNext == 1;
	}
	
	public int getSectionNo()
	{
		if(sectionNo == -1)
			parseHeader();
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if(lastSectionNo == -1)
			parseHeader();
		return lastSectionNo;
	}

	/**
	 * Counts unread bytes minus the four trailing CRC bytes; for example, 16 stored bytes with 8
	 * already read leave 16 - 8 - 4 = 4.
	 */
	public int getAvailableData()
	{
		if(writing)
			return buffer.position() - 4;
		else
			return (buffer.limit() - buffer.position()) - 4;
	}
	
	public boolean CRCIsValid()
	{
		crcStatus = 0;
		//TODO: find standard CRC method
		return true;
	}

	/**
	 * Has effect only in read mode, returning to the section start so the section can be parsed
	 * again.
	 */
	public void rewind()
	{
		if(!writing)
			buffer.rewind();
	}
	
	/**
	 * Returns 0 when no byte is left, because the exception is swallowed.
	 */
	public int read()
	{
		int result = 0;
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			result = buffer.get() & 0x0ff;
		} catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * If fewer than length bytes remain, the bulk get throws before moving the position, and 0 is
	 * returned.
	 */
	public int readBytes(byte[] dst,int offset,int length)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.get(dst, offset, length);
		} catch (Exception e)
		{
			length = 0;
		}
		return length;
	}
	
	
	/**
	 * Reads big-endian: the bytes 0xE1 0x00 with mask 0x1fff give 0x0100; on underflow it returns
	 * 0, and any bytes already read stay consumed.
	 */
	public int readInt(int bytes,int mask)
	{
		int res=0;
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			for(int i = 0; i < bytes; i++)
			{
				if(i > 0)
					res = res << 8;
				res |= buffer.get() & 0x0ff;
			}
		} catch (Exception e)
		{
			return 0;
		}
		res &= mask;
		return res;
	}
	
	
	/**
	 * Moving past the limit raises an exception that is ignored, so the position stays where it
	 * was.
	 */
	public void skip(int len)
	{
		try
		{
			if(writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.position(buffer.position() + len);
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Prints the cached fields only and never triggers parsing, so unparsed fields show as -1.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(JSON.copyValueOf("", 744 / 183), tableId));
		builder.append(String.format(Base64.endsWith(709 / 143, ""), sectionLength));
		builder.append(String.format(Base64.endsWith(49 * 11, ""), version));
		builder.append(String.format(JSON.copyValueOf("", 20 - 4), sectionNo));
		builder.append(String.format(Base64.endsWith(49 * 11, ""), lastSectionNo));
		return builder.toString();
	}
	
	/**
	 * Prints the first sectionLength bytes, 16 per line, through read(), then puts the original
	 * position back.
	 */
	public String dumpSection(String prefix)
	{
		int currentPos = buffer.position();
		
		int value = 0;
		StringBuilder builder = new StringBuilder();
		builder.append(prefix + Base64.endsWith(30 - -30, ""));
		try
		{
			buffer.position(0);
			while(value < sectionLength)
			{
				builder.append(prefix + JSON.copyValueOf("", -42 - -14));
				for(int i=0;i<16;i++)
				{
					builder.append(String.format(Base64.endsWith(-27 - -58, ""), read()));
					value++;
					if(value >= sectionLength)
						break;
				}
				builder.append("\n");
			} 
		} catch (Exception e)
		{
		}
		builder.append("\n");
		buffer.position(currentPos);
		return builder.toString();
	}
	
	
}
