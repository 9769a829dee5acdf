package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that collects the bytes written as a list of segments: copied writes fill a
 * growing buffer, reference writes keep the caller's array, so large media payloads are not
 * copied before they reach the socket.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	/**
	 * segBuffers and segRanges run in step: entry i is an array and its {offset, length}. Bytes
	 * from bufStart to bufCount form the open copy segment, which always comes last.
	 */
	private List<byte[]> segBuffers = new ArrayList<byte[]>();
	private List<int[]> segRanges = new ArrayList<int[]>();
	private byte[] buf = null;
	private int bufStart = 0;
	private int bufCount = 0;
	private int initialSize = 1024;

	protected int count = 0;
	protected int currPos = 0;

	public FasterByteArrayOutputStream()
	{
		this(1024);
	}

	public FasterByteArrayOutputStream(int initialSize)
	{
		this.initialSize = Math.max(initialSize, 16);
		this.buf = new byte[this.initialSize];
	}

	private void ensureCapacity(int len)
	{
		if (bufCount + len <= buf.length)
			return;
		byte[] newBuf = new byte[Math.max(buf.length * 2, bufCount + len)];
		System.arraycopy(buf, 0, newBuf, 0, bufCount);
		// segments already taken from the old buffer keep pointing at it
		buf = newBuf;
	}

	/**
	 * Moves the bytes copied since the last segment into a segment of their own.
	 */
	private void closeCopySegment()
	{
		if (bufCount > bufStart)
		{
			segBuffers.add(buf);
			segRanges.add(new int[] {bufStart, bufCount - bufStart});
			bufStart = bufCount;
		}
	}

	public void write(int b)
	{
		ensureCapacity(1);
		buf[bufCount++] = (byte)b;
		count++;
		currPos = count;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		if (len <= 0)
			return;
		ensureCapacity(len);
		System.arraycopy(b, off, buf, bufCount, len);
		bufCount += len;
		count += len;
		currPos = count;
	}

	public void write(byte[] b, int off, int len, boolean reference)
	{
		if (!reference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The bytes copied so far are closed into a segment first, so the referenced bytes follow
		// them in order. The caller must leave b unchanged while this stream holds it.
		closeCopySegment();
		segBuffers.add(b);
		segRanges.add(new int[] {off, len});
		count += len;
		currPos = count;
	}

	public int write(byte[] b, int off, int len, int chunkPos, int chunkId, int chunkSize)
	{
		// 0xC0 sets the top two bits, making a one byte RTMP continuation header (fmt 3); chunkId
		// 3 gives 0xC3.
		return write(b, off, len, chunkPos, (byte)(0xC0 | (chunkId & 0x3F)), chunkSize);
	}

	/**
	 * Writes len bytes as chunk payload starting at chunkPos within the message, with nullByte
	 * in front of every netChunkSize bytes after the first. Returns the bytes written.
	 */
	public int write(byte[] b, int off, int len, int chunkPos, byte nullByte, int netChunkSize)
	{
		if (netChunkSize <= 0)
		{
			write(b, off, len);
			return len;
		}
		int wroteLen = 0;
		while (len > 0)
		{
			// Example: netChunkSize 128, chunkPos 0 and 300 bytes write 128, separator, 128,
			// separator, 44, returning 302. From chunkPos 100, 50 bytes give 28, a separator, then
			// 22.
			int rlen = netChunkSize - (chunkPos % netChunkSize);
			// There is no separator before the first byte of the message.
			if (rlen == netChunkSize && chunkPos > 0)
			{
				write(nullByte);
				wroteLen++;
			}
			if (rlen > len)
				rlen = len;
			write(b, off, rlen);
			off += rlen;
			chunkPos += rlen;
			len -= rlen;
			wroteLen += rlen;
		}
		return wroteLen;
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		segBuffers.clear();
		segRanges.clear();
		// A fresh array is used, so buffers already handed out by getBuffers keep their bytes.
		buf = new byte[initialSize];
		bufStart = 0;
		bufCount = 0;
		count = 0;
		currPos = 0;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[count];
		int pos = 0;
		for (int i = 0; i < segBuffers.size(); i++)
		{
			int[] range = segRanges.get(i);
			System.arraycopy(segBuffers.get(i), range[0], ret, pos, range[1]);
			pos += range[1];
		}
		if (bufCount > bufStart)
			System.arraycopy(buf, bufStart, ret, pos, bufCount - bufStart);
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// Copies all segments; getBuffers avoids the copy.
		return ByteBuffer.wrap(toByteArray());
	}

	/**
	 * One buffer per segment, in order, wrapping (not copying) the bytes.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (int i = 0; i < segBuffers.size(); i++)
		{
			int[] range = segRanges.get(i);
			ret.add(ByteBuffer.wrap(segBuffers.get(i), range[0], range[1]));
		}
		if (bufCount > bufStart)
			ret.add(ByteBuffer.wrap(buf, bufStart, bufCount - bufStart));
		return ret;
	}

	/**
	 * The bytes are gathered into one copy first, as referenced arrays belong to the caller.
	 */
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte)
	{
		if (encrypt == null)
			return;
		byte[] data = toByteArray();
		// skipFirstByte leaves byte 0 unencrypted.
		int start = skipFirstByte ? 1 : 0;
		if (data.length > start)
			encrypt.encrypt(data, start, data.length - start);
		segBuffers.clear();
		segRanges.clear();
		// Afterwards the whole stream is one copy segment whose array is exactly full, so the next
		// copied write grows it.
		buf = data;
		bufStart = 0;
		bufCount = data.length;
	}
}
