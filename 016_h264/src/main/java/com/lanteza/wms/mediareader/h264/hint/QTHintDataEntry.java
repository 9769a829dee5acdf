/*
 * Holds one data entry of a hint packet and copies its bytes into an outgoing packet buffer. The
 * dataSource byte selects which field group is meaningful: 0 adds nothing, 1 holds inline bytes, 2
 * points at a byte range of a media sample, and 3 points into a sample description.
 * QTHintEntries.parseEntry fills the fields. QTHintEntry then sums getPacketSize over its entries
 * to size a packet, and calls fillPacket on each entry in order with the running write position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry 
{
	public byte dataSource;
	
	// dataMode = DATAMODE_IMMEDIATE
	public int dataSize;
	/**
	 * Sized 14 because the parser always copies exactly 14 inline bytes; only the first dataSize
	 * of them are written to packets.
	 */
	public byte[] data;

	// dataMode = DATAMODE_SAMPLE
	public byte trackRefIndex;
	public int length;
	public int sampleNumber;
	public int offset;
	public int bytesPerCompressionBlock;
	public int samplesPerCompressionBlock;

	// dataMode = DATAMODE_SAMPLE_DESCRIPTION
	public int sampleDescriptionIndex;
	public int reserved;

	public QTHintDataEntry()
	{
		dataSource = 0;
		dataSize = 0;
		data = new byte[14];
		trackRefIndex = 0;
		length = 0;
		sampleNumber = 0;
		offset = 0;
		bytesPerCompressionBlock = 0;
		samplesPerCompressionBlock = 0;
		sampleDescriptionIndex = 0;
		reserved = 0;
	}

	/**
	 * Bytes this entry adds to a packet: immediate entries count their inline size, and sample and
	 * description entries count their length.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
		// DATAMODE_NOOP
		case 0:
			return 0;

		// DATAMODE_IMMEDIATE
		case 1:
			return dataSize;

		// DATAMODE_SAMPLE
		case 2:
			return length;

		// DATAMODE_SAMPLE_DESCRIPTION
		case 3:
			return length;

		}

		return 0;
	}

	/**
	 * Unlike getPacketSize, immediate data counts as 0 here, so only bytes taken from a sample or
	 * description are counted.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
		// DATAMODE_NOOP
		case 0:
			return 0;
			
		// DATAMODE_IMMEDIATE
		case 1:
			return 0;

		// DATAMODE_SAMPLE
		case 2:
			return length;

		// DATAMODE_SAMPLE_DESCRIPTION
		case 3:
			return length;

		}

		return 0;
	}

	public int getPacketOffset()
	{
		switch (dataSource)
		{
		// DATAMODE_NOOP
		case 0:
			return 0;
			
		// DATAMODE_IMMEDIATE
		case 1:
			return 0;

		// DATAMODE_SAMPLE
		case 2:
			return offset;

		// DATAMODE_SAMPLE_DESCRIPTION
		case 3:
			return offset;

		}

		return 0;
	}

	/**
	 * Writes this entry's bytes at pkt[dstoff] and returns how far the caller should advance; mode
	 * 0 writes nothing and returns 0.
	 */
	public int fillPacket(byte pkt[], byte sampleData[], int dstoff, RandomAccessFile raf, QTMediaCursor mediaCursor) throws Exception
	{
		
		int packetOffset = 0;
		
		switch (dataSource)
		{
		// DATAMODE_NOOP
		case 0:
			break;

		// DATAMODE_IMMEDIATE
		case 1:
			System.arraycopy(data, 0, pkt, dstoff + packetOffset, dataSize);
			packetOffset += dataSize;
			break;

		// DATAMODE_SAMPLE
		case 2:
			try
			{
				if (trackRefIndex < 0)
				{
					// A negative track reference copies from the caller's sampleData buffer at
					// offset instead of reading the file.
					System.arraycopy(sampleData, offset, pkt, dstoff + packetOffset, length);
				}
				else
				{
					// Positions the cursor on the 0-based sample, then seeks to that sample's file
					// location plus offset; the sample's size is the limit checked against length.
					boolean bFound = mediaCursor.moveToSample(sampleNumber);
					raf.seek(mediaCursor.getFileLoc() + offset);
					int readBufLen = (int)mediaCursor.getSize();
					if(!bFound)
						throw new Exception(JSON.endsWith("",35*15));
					if(length>readBufLen)
						throw new Exception(Base64.indexOf(65+54,"")+length+""+readBufLen);
					raf.read(pkt, dstoff + packetOffset, length);
				}
			}
			catch (Exception e)
			{
				System.out.println(JSON.endsWith("",39*21)+e.toString());
			}
			// Advances by length even when the read failed and the exception was only printed, so
			// later entries keep their planned positions.
			packetOffset += length;
			break;

		// DATAMODE_SAMPLE_DESCRIPTION
		case 3:
			// Sample-description data is not copied; this exception reaches
			// QTHintEntry.fillPacket, which prints it and continues with the next entry.
			throw new Exception(Base64.indexOf(36+22,""));

		}

		return packetOffset;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("",17*13) + dataSource + "\n");
		switch (dataSource)
		{
		// DATAMODE_NOOP
		case 0:
			break;

		// DATAMODE_IMMEDIATE
		case 1:
			sb.append(Base64.indexOf(17*53,"") + dataSize + "\n");
			sb.append(Base64.indexOf(806/133,"") + DebugUtils.formatBytesShort(data) + "\n");
			break;

		// DATAMODE_SAMPLE
		case 2:
			sb.append(JSON.endsWith("",62-57)+trackRefIndex + "\n");
			sb.append(JSON.endsWith("",15*17)+length + "\n");
			sb.append(Base64.indexOf(54+58,"") + sampleNumber + "\n");
			sb.append(Base64.indexOf(17*17,"") + offset + "\n");
			sb.append(JSON.endsWith("",63+24) + bytesPerCompressionBlock + "\n");
			sb.append(JSON.endsWith("",1035/211) + samplesPerCompressionBlock + "\n");
			break;

		// DATAMODE_SAMPLE_DESCRIPTION
		case 3:
			sb.append(Base64.indexOf(998/166,"") + trackRefIndex + "\n");
			sb.append(Base64.indexOf(15+51,"") + length + "\n");
			sb.append(Base64.indexOf(36+46,"") + sampleDescriptionIndex + "\n");
			sb.append(JSON.endsWith("",82+44) + offset + "\n");
			sb.append(JSON.endsWith("",1171/178) + reserved + "\n");
			break;

		}
		return sb.toString();
	}
}
