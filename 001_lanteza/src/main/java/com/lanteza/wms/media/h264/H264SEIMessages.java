package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of one H.264 frame. extractSEIMessages reads them out of the SEI NAL units of
 * a frame; when the list was changed (setModified), injectSEIMessages writes the frame again with
 * its SEI NAL units replaced by one SEI NAL unit that holds all messages of the list.
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public H264SEIMessages()
	{
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public H264SEIMessage removeMessage(int index)
	{
		return messages.remove(index);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public boolean isEmpty()
	{
		return messages.size() <= 0;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Reads the sei_message()s of one SEI NAL unit (starting at its NAL header byte) into messages.
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages messages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		if (len <= 1)
			return;

		byte[] rbsp = H264Utils.nalUnescape(buffer, offset + 1, len - 1);
		int pos = 0;
		while (pos < rbsp.length)
		{
			// rbsp_trailing_bits
			if ((rbsp[pos] & 0xFF) == 0x80 && pos == rbsp.length - 1)
				break;

			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xFF;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xFF;

			if (pos + payloadSize > rbsp.length)
				break;

			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			messages.addMessage(message);
			pos += payloadSize;
		}
	}

	/**
	 * The SEI messages of a frame given as NAL units with nalUnitLen byte length prefixes.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		if (buffer == null || len <= 0 || nalUnitLen <= 0)
			return null;

		H264SEIMessages messages = new H264SEIMessages();
		int seiUnitID = 0;
		for (int[] unit : H264Utils.listNALUnits(buffer, offset, len, nalUnitLen))
		{
			if ((buffer[unit[0]] & 0x1F) == H264Utils.NALTYPE_SEI)
			{
				extractSEIMessagesFromSEIUnit(messages, seiUnitID, buffer, unit[0], unit[1]);
				seiUnitID++;
			}
		}
		return messages;
	}

	/**
	 * The SEI messages of an H.264 FLV video packet (NAL units start after the 5 byte video header).
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return null;
		if ((data[1] & 0xFF) != 1) // only NAL unit packets carry SEI messages
			return null;

		return extractSEIMessages(data, 5, size - 5, nalUnitLen);
	}

	private static void writeSEIValue(ByteArrayOutputStream out, int value)
	{
		while (value >= 255)
		{
			out.write(0xFF);
			value -= 255;
		}
		out.write(value);
	}

	private byte[] buildSEIUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			writeSEIValue(rbsp, message.getPayloadType());
			writeSEIValue(rbsp, message.getPayloadLen());
			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		rbsp.write(0x80); // rbsp_trailing_bits

		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] unit = new byte[escaped.length + 1];
		unit[0] = (byte)H264Utils.NALTYPE_SEI;
		System.arraycopy(escaped, 0, unit, 1, escaped.length);
		return unit;
	}

	/**
	 * The frame again (NAL units with nalUnitLen byte length prefixes), with its SEI NAL units
	 * replaced by one SEI NAL unit built from this list. The new unit goes where the first SEI unit
	 * was, or else in front of the first slice.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		byte[] seiUnit = isEmpty() ? null : buildSEIUnit();
		boolean written = false;

		for (int[] unit : H264Utils.listNALUnits(buffer, offset, len, nalUnitLen))
		{
			int nalType = buffer[unit[0]] & 0x1F;
			boolean isSlice = nalType >= H264Utils.NALTYPE_SLICE && nalType <= H264Utils.NALTYPE_IDR;
			if (!written && seiUnit != null && (nalType == H264Utils.NALTYPE_SEI || isSlice))
			{
				fragments.addPacketFragment(new PacketFragment(lengthPrefix(seiUnit.length, nalUnitLen), 0, nalUnitLen));
				fragments.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
				written = true;
			}
			if (nalType == H264Utils.NALTYPE_SEI)
				continue;

			fragments.addPacketFragment(new PacketFragment(lengthPrefix(unit[1], nalUnitLen), 0, nalUnitLen));
			fragments.addPacketFragment(new PacketFragment(buffer, unit[0], unit[1]));
		}

		if (!written && seiUnit != null)
		{
			fragments.addPacketFragment(new PacketFragment(lengthPrefix(seiUnit.length, nalUnitLen), 0, nalUnitLen));
			fragments.addPacketFragment(new PacketFragment(seiUnit, 0, seiUnit.length));
		}
		return fragments;
	}

	/**
	 * Rewrites the NAL units of an H.264 FLV video packet with injectSEIMessages, keeping its 5 byte
	 * video header.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return;
		if ((data[1] & 0xFF) != 1) // only NAL unit packets carry SEI messages
			return;

		byte[] body = injectSEIMessages(data, 5, size - 5, nalUnitLen).toByteArray();
		byte[] newData = new byte[5 + body.length];
		System.arraycopy(data, 0, newData, 0, 5);
		System.arraycopy(body, 0, newData, 5, body.length);
		packet.setDataBuffer(newData);
		modified = false;
	}

	private static byte[] lengthPrefix(int len, int nalUnitLen)
	{
		byte[] prefix = new byte[nalUnitLen];
		for (int i = nalUnitLen - 1; i >= 0; i--)
		{
			prefix[i] = (byte)(len & 0xFF);
			len >>= 8;
		}
		return prefix;
	}
}
