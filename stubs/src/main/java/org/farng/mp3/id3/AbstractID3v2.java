/*
 * Small replacement for jid3lib (org.farng.mp3.id3), which no Maven registry serves.
 * Only the members the MP3 reader calls: reads the frames of an ID3v2.2, 2.3 or 2.4 tag (text,
 * user text, comment, URL and attached picture frames get named fields, others keep their raw
 * bytes) and iterates over them.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike jid3lib, where AbstractID3v2 is abstract and the ID3v2_2, ID3v2_3 and ID3v2_4 subclasses
 * read the tag, this stub class parses every version through the static parse method and keeps
 * only the frame list and major version.
 */
public class AbstractID3v2
{
	private int majorVersion = 0;
	private List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	private static byte[] removeUnsynchronisation(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		for (int i = offset; i < offset + len; i++)
		{
			out.write(data[i]);
			if ((data[i] & 0xFF) == 0xFF && i + 1 < offset + len && data[i + 1] == 0)
				i++;
		}
		return out.toByteArray();
	}

	private static int readInt(byte[] data, int offset, int len, boolean syncSafe)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = syncSafe ? (value << 7) | (data[offset + i] & 0x7f) : (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	/**
	 * header: the 10 byte tag header; tag: the bytes after it.
	 */
	public static AbstractID3v2 parse(byte[] header, byte[] tag)
	{
		AbstractID3v2 id3 = new AbstractID3v2();
		id3.majorVersion = header[3] & 0xFF;
		int flags = header[5] & 0xFF;

		byte[] data = tag;
		if ((flags & 0x80) != 0 && id3.majorVersion < 4)
			data = removeUnsynchronisation(tag, 0, tag.length);

		int pos = 0;
		if ((flags & 0x40) != 0 && id3.majorVersion >= 3 && data.length >= 4)
		{
			// extended header: 2.4 counts its own size, 2.3 does not
			int extSize = readInt(data, 0, 4, id3.majorVersion >= 4);
			pos = id3.majorVersion >= 4 ? extSize : extSize + 4;
		}

		int idLen = id3.majorVersion <= 2 ? 3 : 4;
		int headerLen = id3.majorVersion <= 2 ? 6 : 10;
		while (pos + headerLen <= data.length)
		{
			if (data[pos] == 0)
				break; // padding

			String id = new String(data, pos, idLen, StandardCharsets.ISO_8859_1);
			int size = id3.majorVersion <= 2 ? readInt(data, pos + 3, 3, false) : readInt(data, pos + 4, 4, id3.majorVersion >= 4);
			int frameFlags = id3.majorVersion <= 2 ? 0 : readInt(data, pos + 8, 2, false);
			pos += headerLen;
			if (size <= 0 || pos + size > data.length)
				break;

			byte[] body = data;
			int bodyOffset = pos;
			int bodyLen = size;
			if (id3.majorVersion >= 4 && (frameFlags & 0x02) != 0)
			{
				body = removeUnsynchronisation(data, pos, size);
				bodyOffset = 0;
				bodyLen = body.length;
			}
			if (id3.majorVersion >= 4 && (frameFlags & 0x01) != 0 && bodyLen >= 4)
			{
				bodyOffset += 4; // data length indicator
				bodyLen -= 4;
			}

			id3.frames.add(new AbstractID3v2Frame(id, parseBody(id, body, bodyOffset, bodyLen)));
			pos += size;
		}
		return id3;
	}

	private static Charset charsetOf(int encoding)
	{
		switch (encoding)
		{
		case 1:
			return StandardCharsets.UTF_16;
		case 2:
			return StandardCharsets.UTF_16BE;
		case 3:
			return StandardCharsets.UTF_8;
		default:
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * End of a terminated string starting at pos (the position of its terminator), or end.
	 */
	private static int findTerminator(byte[] data, int pos, int end, int encoding)
	{
		boolean wide = encoding == 1 || encoding == 2;
		if (wide)
		{
			for (int i = pos; i + 1 < end; i += 2)
			{
				if (data[i] == 0 && data[i + 1] == 0)
					return i;
			}
			return end;
		}
		for (int i = pos; i < end; i++)
		{
			if (data[i] == 0)
				return i;
		}
		return end;
	}

	private static String text(byte[] data, int from, int to, int encoding)
	{
		if (to <= from)
			return "";
		String value = new String(data, from, to - from, charsetOf(encoding));
		int zero = value.indexOf('\0');
		return zero >= 0 ? value.substring(0, zero) : value;
	}

	private static AbstractMP3FragmentBody parseBody(String id, byte[] data, int offset, int len)
	{
		AbstractMP3FragmentBody body = new AbstractMP3FragmentBody();
		int end = offset + len;
		boolean v22 = id.length() == 3;
		String kind = v22 ? (id.equals("PIC") ? "APIC" : id.equals("COM") ? "COMM" : id.equals("TXX") ? "TXXX" : id.equals("WXX") ? "WXXX" : id) : id;

		if (len <= 0)
			return body;

		int encoding = data[offset] & 0xFF;
		int termLen = (encoding == 1 || encoding == 2) ? 2 : 1;

		if (kind.equals("TXXX") || kind.equals("WXXX"))
		{
			int t = findTerminator(data, offset + 1, end, encoding);
			String description = text(data, offset + 1, t, encoding);
			int valueStart = Math.min(end, t + termLen);
			String value = kind.equals("TXXX") ? text(data, valueStart, end, encoding) : text(data, valueStart, end, 0);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("Description", description);
			body.setObject(kind.equals("TXXX") ? "Text" : "URL", value);
			body.setBriefDescription(value);
		}
		else if (kind.startsWith("T"))
		{
			String value = text(data, offset + 1, end, encoding);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("Text", value);
			body.setBriefDescription(value);
		}
		else if (kind.startsWith("W"))
		{
			String value = text(data, offset, end, 0);
			body.setObject("URL", value);
			body.setBriefDescription(value);
		}
		else if (kind.equals("COMM") || kind.equals("USLT"))
		{
			String language = len >= 4 ? new String(data, offset + 1, 3, StandardCharsets.ISO_8859_1) : "";
			int t = findTerminator(data, Math.min(end, offset + 4), end, encoding);
			String description = text(data, Math.min(end, offset + 4), t, encoding);
			String value = text(data, Math.min(end, t + termLen), end, encoding);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("Language", language);
			body.setObject("Description", description);
			body.setObject("Text", value);
			body.setBriefDescription(value);
		}
		else if (kind.equals("APIC"))
		{
			int pos = offset + 1;
			String mimeType;
			if (v22)
			{
				mimeType = len >= 4 ? new String(data, pos, 3, StandardCharsets.ISO_8859_1) : "";
				pos += 3;
			}
			else
			{
				int t = findTerminator(data, pos, end, 0);
				mimeType = text(data, pos, t, 0);
				pos = t + 1;
			}
			int pictureType = pos < end ? data[pos] & 0xFF : 0;
			pos++;
			int t = findTerminator(data, Math.min(end, pos), end, encoding);
			String description = text(data, Math.min(end, pos), t, encoding);
			pos = Math.min(end, t + termLen);
			byte[] picture = new byte[end - pos];
			System.arraycopy(data, pos, picture, 0, picture.length);
			body.setObject("Text Encoding", Long.valueOf(encoding));
			body.setObject("MIME Type", mimeType);
			body.setObject("Picture Type", Long.valueOf(pictureType));
			body.setObject("Description", description);
			body.setObject("Picture Data", picture);
			body.setBriefDescription(mimeType);
		}
		else
		{
			byte[] raw = new byte[len];
			System.arraycopy(data, offset, raw, 0, len);
			body.setObject("Data", raw);
			body.setBriefDescription("");
		}
		return body;
	}
}
