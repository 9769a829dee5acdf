/*
 * Small replacement for jid3lib (org.farng.mp3), which no Maven registry serves.
 * Only the members the MP3 reader calls: reads the ID3v2 tag at the start and the ID3v1 tag at the
 * end of an MP3 file. The source is a java.io.File, a RandomAccessFile, or the server's random
 * access reader (any object with seek(long), read(byte[],int,int) and length()).
 */
package org.farng.mp3;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class MP3File
{
	private AbstractID3v2 id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	/**
	 * Random access to the bytes of the source.
	 */
	private static class Source
	{
		private RandomAccessFile file = null;
		private Object reader = null;
		private Method seek = null;
		private Method read = null;
		private Method length = null;

		Source(Object source) throws IOException
		{
			if (source instanceof File)
				file = new RandomAccessFile((File)source, "r");
			else if (source instanceof RandomAccessFile)
				file = (RandomAccessFile)source;
			else if (source instanceof String)
				file = new RandomAccessFile((String)source, "r");
			else
			{
				reader = source;
				try
				{
					seek = source.getClass().getMethod("seek", long.class);
					read = source.getClass().getMethod("read", byte[].class, int.class, int.class);
					length = source.getClass().getMethod("length");
					seek.setAccessible(true);
					read.setAccessible(true);
					length.setAccessible(true);
				}
				catch (NoSuchMethodException e)
				{
					throw new IOException("unsupported source: " + source.getClass().getName());
				}
			}
		}

		long length() throws IOException
		{
			if (file != null)
				return file.length();
			try
			{
				return ((Number)length.invoke(reader)).longValue();
			}
			catch (Exception e)
			{
				throw new IOException(e.toString());
			}
		}

		/**
		 * Reads len bytes at pos; returns the number read.
		 */
		int read(long pos, byte[] buf, int off, int len) throws IOException
		{
			if (file != null)
			{
				file.seek(pos);
				int total = 0;
				while (total < len)
				{
					int r = file.read(buf, off + total, len - total);
					if (r <= 0)
						break;
					total += r;
				}
				return total;
			}
			try
			{
				seek.invoke(reader, Long.valueOf(pos));
				int total = 0;
				while (total < len)
				{
					int r = ((Number)read.invoke(reader, buf, Integer.valueOf(off + total), Integer.valueOf(len - total))).intValue();
					if (r <= 0)
						break;
					total += r;
				}
				return total;
			}
			catch (Exception e)
			{
				throw new IOException(e.toString());
			}
		}
	}

	/**
	 * The writeable flag is ignored, and a file is always opened read-only; jid3lib opens it
	 * read-write when the flag is true.
	 */
	public MP3File(Object source, boolean writeable) throws IOException
	{
		Source in = new Source(source);
		long fileLength = in.length();

		// ID3v2 at the start
		byte[] header = new byte[10];
		if (fileLength >= 10 && in.read(0, header, 0, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int tagSize = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
			if (tagSize > 0 && 10 + tagSize <= fileLength)
			{
				byte[] tag = new byte[tagSize];
				if (in.read(10, tag, 0, tagSize) == tagSize)
					id3v2Tag = AbstractID3v2.parse(header, tag);
			}
		}

		// ID3v1 in the last 128 bytes
		if (fileLength >= 128)
		{
			byte[] tag = new byte[128];
			if (in.read(fileLength - 128, tag, 0, 128) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1Tag = new AbstractID3v1(tag);
		}
	}

	public MP3File(File file) throws IOException
	{
		this(file, false);
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
