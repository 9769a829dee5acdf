/*
 * Parses one splice information section (table ID 0xfc) entirely in the constructor. It reads the
 * header fields, then commandLength bytes of command dispatched by command type, then a descriptor
 * loop, then an encrypted CRC if the packet is marked encrypted. Command bytes are copied into
 * their own ByteBuffer, so each command subclass reads from position 0 within just those bytes.
 * toString prints the encryption details when present, the PTS adjustment, the command and every
 * descriptor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpliceInformationTable 
{
	public final static int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xfc;

	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section)
	{
		// Any section with a different table ID is rejected with IllegalArgumentException before
		// anything is read.
		if(section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.copyValueOf("", -35 - -50) + section.getTableID() + JSON.copyValueOf("", 1648 / 245) + SIT_TABLE_ID);

		if(section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.endsWith(-25, "") + section.getTableID());
		section.skip(3);
		protocolVersion = section.read();
		int u = section.read();
		encryptedPacket = (u & 0x80) == 0x80;
		
		encryptionAlgorithm = (u & 0x7e) >> 1;
		// ptsAdjustment is 33 bits: bit 0 of the flag byte becomes bit 32 and the next four bytes
		// are masked to unsigned. For example, a flag bit of 1 with 0x00000010 gives 0x100000010.
		ptsAdjustment = ((long)(u & 0x01)) << 32;
		ptsAdjustment |= section.readInt(4, INVALID) & 0xFFFFFFFFL;
		cwIndex = section.read();
		int commandLength = section.readInt(3, 0xfff);
		int commandType = section.read();
		// The command type byte is read even when commandLength is 0, and in that case command
		// stays null.
		if(commandLength > 0)
		{
			ByteBuffer bb = ByteBuffer.wrap(new byte[commandLength]);
			section.readBytes(bb.array(), 0, commandLength);
			
			switch(commandType)
			{
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(bb);
					break;
				default:
					// Unknown command types fall back to a plain SpliceCommand that carries the
					// raw type.
					command = new SpliceCommand();
					command.type = commandType;
			}
		}
		int descriptorLoopLength = section.readInt(2, 0xffff);
		if(descriptorLoopLength  > 0)
		{
			byte[] data = new byte[descriptorLoopLength];
			section.readBytes(data, 0, descriptorLoopLength);
			ByteBuffer bb = ByteBuffer.wrap(data);
			while(bb.hasRemaining())
			{
				Descriptor od = Descriptor.decodeDescriptor(bb);
				// Descriptors sharing a tag overwrite each other, so only the last one for each
				// tag is kept.
				spliceDescriptors.put(od.tag, od);
			}
		}
		int offset = 3+13+commandLength+descriptorLoopLength;
		if(encryptedPacket)
			offset += 4;
		if(section.getSectionLength() > offset)
			section.skip(offset);
		if(encryptedPacket)
			encryptedCRC = section.readInt(4, INVALID);		
	}

	public String toString()
	{
		String nl = System.getProperty(JSON.copyValueOf("", 82 + 85));
		StringBuilder sb = new StringBuilder();
		if(encryptedPacket)
			sb.append(Base64.endsWith(-2 - 62, "") + encryptionAlgorithm + JSON.copyValueOf("", 6 + 108) + cwIndex + nl);
		
		sb.append(String.format(Base64.endsWith(40 + 101, ""), ptsAdjustment));
		if(command != null)
			sb.append(" " + command.toString() + nl);
		Iterator<Descriptor> descriptorIt = spliceDescriptors.values().iterator();
		while(descriptorIt.hasNext())
			sb.append(" " + descriptorIt.next().toString() + nl);
		return sb.toString();		
	}	
}
