package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One RTMP/FLV media message: type (8 audio, 9 video, 18 data, ...), source stream id, size,
 * payload, the timecode as sent (often a delta), the absolute timecode, a sequence number and
 * optional extra data. A packet made with a size is filled by addData until nothing is missing.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	/**
	 * fill counts the payload bytes received so far, and size - fill is the number missing.
	 */
	private int fill = 0;
	private byte[] data = new byte[0];
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private Map extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
		this.fill = 0;
	}

	public AMFPacket clone()
	{
		return clone(true);
	}

	/**
	 * A copy of the packet; the payload is copied when copyData is true, else shared.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket ret = new AMFPacket();
		byte[] srcData = getData();
		ret.type = getType();
		ret.src = getSrc();
		ret.size = getSize();
		if (copyData)
		{
			ret.data = new byte[ret.size];
			// Copies at most the length of the current buffer, so a buffer shorter than size
			// leaves the rest zero.
			System.arraycopy(srcData, 0, ret.data, 0, Math.min(ret.size, srcData.length));
		}
		else
			ret.data = srcData;
		// fill comes from getMissing, so a partly filled packet stays partly filled in the copy.
		ret.fill = ret.size - getMissing();
		ret.timecode = getTimecode();
		ret.absTimecode = getAbsTimecode();
		ret.seq = getSeq();
		// The map is copied, but the extra data values in it are shared with this packet.
		Map extra = extraDataClone();
		if (extra != null)
			ret.extraData = extra;
		return ret;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the payload size, keeping the bytes already held (the buffer grows when needed).
	 */
	public void setSize(int size)
	{
		// The buffer only grows. After a shrink data.length can exceed size, which is why
		// getDataBuffer wraps only size bytes.
		if (size > data.length)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(fill, data.length));
			data = newData;
		}
		this.size = size;
		// fill is clamped so getMissing never goes below 0.
		if (fill > size)
			fill = size;
	}

	/**
	 * Keeps only the first size bytes of the payload.
	 */
	public void truncatePacket(int size)
	{
		if (size >= this.size)
			return;
		// A new array is made, so a payload shared through clone(false) keeps its full length.
		byte[] newData = new byte[size];
		System.arraycopy(data, 0, newData, 0, size);
		data = newData;
		this.size = size;
		if (fill > size)
			fill = size;
	}

	/**
	 * Number of payload bytes still to come.
	 */
	public int getMissing()
	{
		return size - fill;
	}

	/**
	 * Appends at most the missing number of bytes and returns the number still missing, so 0
	 * means the packet is complete.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes beyond what is missing are ignored. E.g. with size 100, fill 90 and len 25, 10
		// bytes are copied and 0 is returned.
		int count = Math.min(len, getMissing());
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, fill, count);
			fill += count;
		}
		return getMissing();
	}

	/**
	 * Copies len bytes from buffer at srcOffset to the payload at dstOffset (the bytes before it
	 * count as filled) and returns the number still missing.
	 */
	public int addDataEx(byte[] buffer, int srcOffset, int dstOffset, int len)
	{
		System.arraycopy(buffer, srcOffset, data, dstOffset, len);
		// fill only rises. Writing 10 bytes at offset 50 into an empty packet sets fill to 60,
		// even though bytes 0 to 49 were never written.
		if (dstOffset + len > fill)
			fill = dstOffset + len;
		return getMissing();
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data, 0, size);
	}

	/**
	 * The payload becomes the bytes from the buffer's position to its limit.
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] newData = new byte[buffer.remaining()];
		// Read through a duplicate, so the caller's buffer position does not move.
		buffer.duplicate().get(newData);
		setDataBuffer(newData);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// The array is used as given, not copied, and null gives an empty payload.
		data = buffer == null ? new byte[0] : buffer;
		size = data.length;
		fill = size;
	}

	public int getFirstByte()
	{
		// Returned as a signed byte, so values 0x80 to 0xFF come back negative.
		return size > 0 ? data[0] : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] : 0;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extra)
	{
		if (extra == null)
			return;
		if (extraData == null)
			extraData = new HashMap();
		extraData.putAll(extra);
	}

	/**
	 * A copy of this packet's extra data, or null when it has none.
	 */
	public Map extraDataClone()
	{
		if (extraData == null)
			return null;
		return new HashMap(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extra)
	{
		if (extra == null)
			return null;
		return new HashMap<String, IAMFPacketExtraData>(extra);
	}

	/**
	 * Writes type, src, size, timecode, absolute timecode, sequence number and payload, the form
	 * deserializePacket reads back. Extra data is not kept.
	 */
	public byte[] serializePacket()
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream(getSize() + 32);
			DataOutputStream out = new DataOutputStream(bout);
			byte[] payload = getData();
			int payloadSize = getSize();
			// The header is three 4-byte ints and three 8-byte longs (36 bytes, big-endian),
			// followed by the payload.
			out.writeInt(getType());
			out.writeInt(getSrc());
			out.writeInt(payloadSize);
			out.writeLong(getTimecode());
			out.writeLong(getAbsTimecode());
			out.writeLong(getSeq());
			out.write(payload, 0, Math.min(payloadSize, payload.length));
			out.flush();
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("serializePacket: " + e.toString());
		}
		return null;
	}

	public static AMFPacket deserializePacket(byte[] buffer)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
			int type = in.readInt();
			int src = in.readInt();
			int size = in.readInt();
			// The payload buffer is sized from the header. A negative size throws, which is
			// logged, and null is returned.
			AMFPacket packet = new AMFPacket(type, src, size);
			packet.timecode = in.readLong();
			packet.absTimecode = in.readLong();
			packet.seq = in.readLong();
			// Throws when fewer than size bytes follow the header, and null is then returned.
			in.readFully(packet.data, 0, size);
			packet.fill = size;
			return packet;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("deserializePacket: " + e.toString());
		}
		return null;
	}

	public String toString()
	{
		return "type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq;
	}
}
