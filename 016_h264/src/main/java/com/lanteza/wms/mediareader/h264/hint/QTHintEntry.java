/*
 * Holds one hint packet: the header fields parsed by QTHintEntries and an ordered array of
 * QTHintDataEntry items. getPacketSize gives the buffer size needed, and fillPacket writes a
 * 12-byte header followed by each data entry's bytes at increasing positions. Data-entry objects
 * start as eight and are reused and grown through setDataCount, so only the first dataCount are
 * valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public static final byte DATAMODE_NOOP = (byte)0;
	public static final byte DATAMODE_IMMEDIATE = (byte)1;
	public static final byte DATAMODE_SAMPLE = (byte)2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = (byte)3;

	public QTHintDataEntry dataEntries[];
	public int dataCount;
	public int relativeTransmissionTime;
	public int timecodeOffset;

	public byte headerInfo[];
	public int seqNum;

	public byte flags[];

	public boolean hasTLV;
	public boolean isBFrame;
	public boolean isRFrame;
	
	/**
	 * Grows to exactly dataCount, keeping the old objects and creating new ones; it never shrinks.
	 */
	private final void ensureDataEntryCapacity()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry newDataEntries[] = new QTHintDataEntry[dataCount];
			
			for (int i = 0; i < newDataEntries.length; i++)
			{
				if (i < dataEntries.length)
				{
					newDataEntries[i] = dataEntries[i];
				}
				else
				{
					newDataEntries[i] = new QTHintDataEntry();
				}
			}
			
			dataEntries = newDataEntries;
		}
		
	}

	public QTHintEntry()
	{
		dataEntries = null;
		dataCount = 0;
		relativeTransmissionTime = 0;
		timecodeOffset = 0;
		headerInfo = new byte[2];
		seqNum = 0;
		flags = new byte[2];
		hasTLV = false;
		isBFrame = false;
		isRFrame = false;

		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	public void setDataCount(int cnt)
	{
		dataCount = cnt;
		ensureDataEntryCapacity();
	}

	public int getPacketSize()
	{
		// The 12 bytes are the header fillPacket writes: two header bytes, two sequence bytes,
		// four sncOffset bytes and four ssrc bytes. Example: data entries of sizes 14 and 1000
		// give 1026.
		int size = 3 * 4;

		for (int i = 0; i < dataCount; i++)
			size += dataEntries[i].getPacketSize();
			
		return size;
	}

	/**
	 * Returns the first positive source offset among the valid data entries, or 0 when none has
	 * one.
	 */
	public int getPacketOffset()
	{
		for (int i = 0; i < dataCount; i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if(offset > 0)
				return offset;
		}
		return 0;
	}

	/**
	 * Writes from pkt[off], so pkt must hold getPacketSize bytes from there; only the low 32 bits
	 * of sncOffset are written.
	 */
	public void fillPacket(byte pkt[], byte sampleData[], int off, long sncOffset, int ssrc, RandomAccessFile raf, QTMediaCursor mediaCursor)
	{
		int pktOffset = 0;

		System.arraycopy(headerInfo, 0, pkt, off + pktOffset, headerInfo.length);
		pktOffset += headerInfo.length;

		// The sequence number, sncOffset and ssrc are each written most significant byte first.
		pkt[off + pktOffset + 0] = (byte) (0xff & (seqNum >> 8));
		pkt[off + pktOffset + 1] = (byte) (0xff & seqNum);
		pktOffset += 2;


		pkt[off + pktOffset + 0] = (byte) (0xff & (sncOffset >> 24));
		pkt[off + pktOffset + 1] = (byte) (0xff & (sncOffset >> 16));
		pkt[off + pktOffset + 2] = (byte) (0xff & (sncOffset >> 8));
		pkt[off + pktOffset + 3] = (byte) (0xff & (sncOffset));
		pktOffset += 4;

		pkt[off + pktOffset + 0] = (byte) (0xff & (ssrc >> 24));
		pkt[off + pktOffset + 1] = (byte) (0xff & (ssrc >> 16));
		pkt[off + pktOffset + 2] = (byte) (0xff & (ssrc >> 8));
		pkt[off + pktOffset + 3] = (byte) (0xff & (ssrc));
		pktOffset += 4;

		for (int m = 0; m < dataCount; m++)
		{
			try
			{
				// Each entry returns its byte count, which moves the write position for the next
				// entry; when an entry throws, the exception is printed and the position does not
				// advance.
				pktOffset += dataEntries[m].fillPacket(pkt, sampleData, off + pktOffset, raf, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(JSON.endsWith("",99/22)+e.toString());
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(311/60,"") + relativeTransmissionTime + "\n");
		sb.append(Base64.indexOf(80+78,"") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(Base64.indexOf(29*45,"") + seqNum + "\n");
		sb.append(Base64.indexOf(56+23,"") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(Base64.indexOf(-51+25,"") + hasTLV + "\n");
		sb.append(JSON.endsWith("",108+50) + isBFrame + "\n");
		sb.append(JSON.endsWith("",50-9) + isRFrame + "\n");

		sb.append(Base64.indexOf(818/147,"") + timecodeOffset + "\n");

		sb.append(JSON.endsWith("",648/100) + dataCount + "\n");
		for (int i = 0; i < dataCount; i++)
		{
			sb.append(Base64.indexOf(6+72,"") + i + "\n");
			sb.append(dataEntries[i].toString());
		}
		return sb.toString();
	}
}
