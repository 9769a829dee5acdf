/*
 * Parses one hint sample into a reusable list of QTHintEntry packets, each holding its
 * QTHintDataEntry items. parseEntry moves a single index idx from off through each packet's header
 * fields, an optional TLV block and then its data entries. Entry and data-entry objects are kept
 * between calls and are only ever grown. After a parse, only the first entryCount entries belong
 * to that sample, and in each entry only the first dataCount data entries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{

	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_ISRFRAME = (1);
	public static final int FLAG_ISBFRAME = (1 << 1);
	public static final int FLAG_HASTLV = (1 << 2);

	public int entryCount;
	public QTHintEntry hintEntries[];

	/**
	 * Grows the array to exactly entryCount, keeping the existing objects and creating new ones;
	 * it never shrinks, so a smaller count leaves the later slots in place.
	 */
	private final void ensureEntryCapacity()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry newHintEntries[] = new QTHintEntry[entryCount];

			for (int i = 0; i < newHintEntries.length; i++)
			{
				if (i < hintEntries.length)
				{
					newHintEntries[i] = hintEntries[i];
				}
				else
				{
					newHintEntries[i] = new QTHintEntry();
				}
			}

			hintEntries = newHintEntries;
		}
	}

	public QTHintEntries()
	{
		entryCount = 0;
		hintEntries = null;

		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	public void setEntryCount(int cnt)
	{
		entryCount = cnt;
		ensureEntryCapacity();
	}

	public void parseEntry(byte data[], int off, int len)
	{
		int packetCount = 0;
		byte temp[];
		int idx = off;

		// The count is two bytes, but idx skips four, passing the two bytes that follow it as
		// well.
		packetCount = BufferUtils.byteArrayToInt(data, off, 2);
		idx += 4;
		setEntryCount(packetCount);

		for (int t = 0; t < packetCount; t++)
		{
			QTHintEntry he = hintEntries[t];

			he.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, idx, 4);
			idx += 4;

			System.arraycopy(data, idx, he.headerInfo, 0, 2);
			idx += 2;
			// Sets the top bit of the first header byte; QTHintEntry.fillPacket later copies these
			// two bytes to the start of each packet.
			he.headerInfo[0] |= 0x80;

			he.seqNum = BufferUtils.byteArrayToInt(data, idx, 2);
			idx += 2;

			System.arraycopy(data, idx, he.flags, 0, 2);
			idx += 2;

			int dCnt = BufferUtils.byteArrayToInt(data, idx, 2);
			idx += 2;

			he.setDataCount(dCnt);

			he.hasTLV = (he.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			he.isBFrame = (he.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			he.isRFrame = (he.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;

			// Reset for every packet because the entry object is reused and only a matching TLV
			// record sets it.
			he.timecodeOffset = 0;
			if (he.hasTLV)
			{
				int tlvLen = BufferUtils.byteArrayToInt(data, idx, 4);
				idx += 4;
				
				// walk the length/type/value records until the whole TLV block is consumed
				temp = new byte[4];
				// pos counts bytes of the TLV block, starting at 4 for its own length field. Each
				// record's length includes its 4-byte length and 4-byte type, so ptlvLen - 8 is
				// the value size. Example: tlvLen 16 with one 12-byte record gives pos 4, then 12,
				// then 16, which ends the loop. The loop stops only when pos equals tlvLen
				// exactly.
				int pos = 4;
				do
				{
					int ptlvLen = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					pos += 4;
					System.arraycopy(data, idx, temp, 0, 4);
					idx += 4;
					pos += 4;

					String ptlvType = new String(temp);

					if (ptlvType.equals(JSON.endsWith("",55*33)))
					{
						// The value is read in place; idx is still moved past it below.
						he.timecodeOffset = BufferUtils.byteArrayToInt(data, idx, 4);
					}
					pos += ptlvLen - 8;
					idx += ptlvLen - 8;
				}
				while (pos != tlvLen);
			}

			for (int k = 0; k < dCnt; k++)
			{
				QTHintDataEntry de = he.dataEntries[k];
				de.dataSource = data[idx];
				idx++;
				switch (de.dataSource)
				{
				// DATAMODE_NOOP
				case QTHintEntry.DATAMODE_NOOP:
					break;

				// DATAMODE_IMMEDIATE
				case QTHintEntry.DATAMODE_IMMEDIATE:
					de.dataSize = BufferUtils.byteArrayToShort(data, idx, 1);
					idx += 1;
					// An immediate entry always takes 15 bytes after the mode byte, a one-byte
					// size and 14 data bytes, whatever the size says.
					System.arraycopy(data, idx, de.data, 0, 14);
					idx += 14;
					break;

				// DATAMODE_SAMPLE
				case QTHintEntry.DATAMODE_SAMPLE:
					de.trackRefIndex = data[idx];
					idx += 1;
					de.length = BufferUtils.byteArrayToInt(data, idx, 2);
					idx += 2;
					de.sampleNumber = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					// Turns a 1-based sample number into the 0-based one later passed to
					// moveToSample; 0 stays 0.
					if(de.sampleNumber > 0)
						de.sampleNumber--;
					de.offset = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					de.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, idx, 2);
					idx += 2;
					de.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, idx, 2);
					idx += 2;
					break;

				// DATAMODE_SAMPLE_DESCRIPTION
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					de.trackRefIndex = data[idx];
					idx += 1;
					de.length = BufferUtils.byteArrayToInt(data, idx, 2);
					idx += 2;
					de.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					de.offset = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					de.reserved = BufferUtils.byteArrayToInt(data, idx, 4);
					idx += 4;
					break;

				}
			}
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("",349/66) + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(JSON.endsWith("",3*57) + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}
}
