/*
 * Builds and parses RTMP chunk streams for the tests. chunk writes one message as a full type 0
 * header followed by chunk-size pieces of the body, each later piece behind a type 3 header. read
 * walks the bytes chunk by chunk, keeping the last header and a growing body buffer for each chunk
 * stream id until the declared length is filled. A completed type 1 message changes the chunk size
 * read uses for every chunk after it.
 */
package com.lanteza.wms.rtmp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads RTMP chunk streams in the tests (client side): messages cut into chunks with
 * type 0 and type 3 headers, and a reader that joins the server's chunks into messages.
 */
public class RtmpChunks
{
	public static class Message
	{
		public int cid;
		public int type;
		public int streamId;
		public long timestamp;
		public byte[] body;
	}

	/**
	 * One message as chunks of chunkSize: a type 0 header, then type 3 headers.
	 */
	public static byte[] chunk(int cid, int type, int streamId, long timestamp, byte[] body, int chunkSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeBasicHeader(out, 0, cid);
		// Timestamps of 0xFFFFFF or more go out as the 0xFFFFFF marker, with the full value as a
		// 4-byte extended timestamp after every header; 0x1000000 gives FF FF FF, then 01 00 00
		// 00.
		boolean extended = timestamp >= 0xFFFFFF;
		write(out, extended ? 0xFFFFFF : timestamp, 3);
		write(out, body.length, 3);
		out.write(type);
		// stream id is little endian
		out.write(streamId & 0xFF);
		out.write((streamId >> 8) & 0xFF);
		out.write((streamId >> 16) & 0xFF);
		out.write((streamId >> 24) & 0xFF);
		if (extended)
			write(out, timestamp, 4);
		int pos = 0;
		while (true)
		{
			// A 300-byte body at chunk size 128 goes out as pieces of 128, 128 and 44 with two
			// type 3 headers; an empty body writes only the header.
			int len = Math.min(chunkSize, body.length - pos);
			out.write(body, pos, len);
			pos += len;
			if (pos >= body.length)
				break;
			writeBasicHeader(out, 3, cid);
			if (extended)
				write(out, timestamp, 4);
		}
		return out.toByteArray();
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int cid)
	{
		// Ids 64 to 319 take the two-byte form: a zero id field, then cid - 64.
		if (cid < 64)
			out.write((fmt << 6) | cid);
		else
		{
			out.write(fmt << 6);
			out.write(cid - 64);
		}
	}

	private static void write(ByteArrayOutputStream out, long value, int bytes)
	{
		// Big-endian: the highest byte is written first.
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xFF);
	}

	/**
	 * Joins the chunks the server wrote into messages, starting with the given chunk size (then
	 * following the server's set chunk size messages).
	 */
	public static List<Message> read(byte[] data, int chunkSize)
	{
		List<Message> messages = new ArrayList<Message>();
		Map<Integer, Message> last = new HashMap<Integer, Message>();
		Map<Integer, ByteArrayOutputStream> pending = new HashMap<Integer, ByteArrayOutputStream>();
		int i = 0;
		while (i < data.length)
		{
			int fmt = (data[i] >> 6) & 3;
			int cid = data[i] & 0x3F;
			i++;
			// Id field 0 means one more byte and 1 means two more bytes (low byte first), each
			// plus 64.
			if (cid == 0)
				cid = 64 + (data[i++] & 0xFF);
			else if (cid == 1)
			{
				cid = 64 + (data[i] & 0xFF) + 256 * (data[i+1] & 0xFF);
				i += 2;
			}
			// Headers of fmt 1 to 3 leave fields out, so they start from the last header on the
			// same id; the carried body only gives the expected length.
			Message prev = last.get(cid);
			Message m = new Message();
			m.cid = cid;
			if (prev != null)
			{
				m.type = prev.type;
				m.streamId = prev.streamId;
				m.timestamp = prev.timestamp;
				m.body = prev.body;
			}
			if (fmt <= 2)
			{
				m.timestamp = read(data, i, 3);
				i += 3;
			}
			if (fmt <= 1)
			{
				m.body = new byte[(int)read(data, i, 3)];
				m.type = data[i+3] & 0xFF;
				i += 4;
			}
			if (fmt == 0)
			{
				m.streamId = (data[i] & 0xFF) | (data[i+1] & 0xFF) << 8 | (data[i+2] & 0xFF) << 16 | (data[i+3] & 0xFF) << 24;
				i += 4;
			}
			// The marker is checked after every header, so type 3 chunks of an extended message
			// also consume 4 bytes, as chunk writes them.
			if (m.timestamp == 0xFFFFFF)
			{
				m.timestamp = read(data, i, 4);
				i += 4;
			}
			last.put(cid, m);
			ByteArrayOutputStream buf = pending.get(cid);
			if (buf == null)
				pending.put(cid, buf = new ByteArrayOutputStream());
			int len = Math.min(chunkSize, m.body.length - buf.size());
			buf.write(data, i, len);
			i += len;
			if (buf.size() == m.body.length)
			{
				Message done = new Message();
				done.cid = cid;
				done.type = m.type;
				done.streamId = m.streamId;
				done.timestamp = m.timestamp;
				done.body = buf.toByteArray();
				pending.remove(cid);
				// Set chunk size body 00 00 10 00 makes later chunks 4096 bytes.
				if (done.type == 1)
					chunkSize = (int)read(done.body, 0, 4);
				messages.add(done);
			}
		}
		return messages;
	}

	private static long read(byte[] data, int offset, int bytes)
	{
		long value = 0;
		for (int i = 0; i < bytes; i++)
			value = (value << 8) | (data[offset+i] & 0xFF);
		return value;
	}
}
