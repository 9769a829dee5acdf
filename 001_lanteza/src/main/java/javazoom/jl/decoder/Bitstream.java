package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

/**
 * The server's own MPEG audio frame reader (its MP3 readers use this form, not the one of the
 * JLayer jar): reads frames one by one from a random access reader, skipping an ID3v2 tag at the
 * start and stopping before an ID3v1 tag at the end. After readFrame, frame_bytes holds the
 * framesize bytes of the frame that follow its 4 header bytes.
 */
public final class Bitstream
{
	public static final int ID3V1_SIZE = 128;
	/**
	 * A starting size only: readFrame grows frame_bytes for a larger frame and never shrinks it.
	 */
	public static final int MAX_FRAMESIZE = 1732 * 2;

	public int framesize = -1;
	public byte[] frame_bytes = new byte[MAX_FRAMESIZE];

	private IRandomAccessReader source = null;
	private long headerPos = 0;
	private long firstFramePos = -1;
	private long tailSize = 0;
	private long dataStart = 0;
	private long dataEnd = 0;
	private boolean firstFrame = true;
	private Header header = null;
	private int syncMask = 0;

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		long length = source.length();
		dataEnd = length;

		byte[] buf = new byte[10];
		long start = source.getFilePointer();
		source.seek(0);
		// An ID3v2 tag opens with "ID3" and a 10 byte header.
		if (length >= 10 && source.read(buf, 0, 10) == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3')
		{
			// The size is four 7-bit bytes, header not counted: bytes 00 00 02 01 give 2*128 + 1 =
			// 257, so data starts at 267.
			long tagSize = ((buf[6] & 0x7f) << 21) | ((buf[7] & 0x7f) << 14) | ((buf[8] & 0x7f) << 7) | (buf[9] & 0x7f);
			// Flag 0x10 marks a 10 byte footer after the tag.
			dataStart = 10 + tagSize + ((buf[5] & 0x10) != 0 ? 10 : 0);
		}

		// An ID3v1 tag is looked for only where it cannot overlap the ID3v2 tag.
		if (length >= ID3V1_SIZE + dataStart)
		{
			source.seek(length - ID3V1_SIZE);
			if (source.read(buf, 0, 3) == 3 && buf[0] == 'T' && buf[1] == 'A' && buf[2] == 'G')
			{
				tailSize = ID3V1_SIZE;
				dataEnd = length - ID3V1_SIZE;
			}
		}

		// Keeps the caller's position when it is already past the ID3v2 tag.
		source.seek(Math.max(start, dataStart));
	}

	/**
	 * File position of the header of the first frame read.
	 */
	public int header_pos()
	{
		return (int)(firstFramePos >= 0 ? firstFramePos : dataStart);
	}

	/**
	 * Bytes after the last frame (an ID3v1 tag).
	 */
	public long tail_size()
	{
		return tailSize;
	}

	/**
	 * Back to the first frame.
	 */
	public void rewind()
	{
		source.seek(firstFramePos >= 0 ? firstFramePos : dataStart);
		framesize = -1;
	}

	/**
	 * Reads the next frame: finds its header (the sync word, and after the first frame the same
	 * version, layer and sample rate), then its data. Returns null at the end of the data.
	 */
	public Header readFrame()
	{
		byte[] hb = new byte[4];
		long pos = source.getFilePointer();
		// Byte-by-byte scan: a false sync is skipped by moving on one byte.
		while (pos + 4 <= dataEnd)
		{
			source.seek(pos);
			if (source.read(hb, 0, 4) != 4)
				return null;
			int word = ((hb[0] & 0xFF) << 24) | ((hb[1] & 0xFF) << 16) | ((hb[2] & 0xFF) << 8) | (hb[3] & 0xFF);
			// After the first frame, headers must match its sync, version, layer and sample rate
			// bits (mask 0xFFFE0C00); protection, bit rate and padding may vary.
			if (Header.isSyncMark(word) && (syncMask == 0 || (word & 0xFFFE0C00) == syncMask))
			{
				Header h = new Header();
				h.decode(word);
				// A frame running past dataEnd, into an ID3v1 tag or the end, is taken as a false
				// sync.
				if (h.framesize > 0 && pos + 4 + h.framesize <= dataEnd)
				{
					if (frame_bytes.length < h.framesize)
						frame_bytes = new byte[h.framesize];
					int read = 0;
					while (read < h.framesize)
					{
						int r = source.read(frame_bytes, read, h.framesize - read);
						if (r <= 0)
							break;
						read += r;
					}
					// A short read ends the stream rather than return a partial frame.
					if (read < h.framesize)
						return null;

					if (firstFramePos < 0)
						firstFramePos = pos;
					if (firstFrame)
					{
						// Only the first frame is searched for a Xing or VBRI header.
						h.parseVBR(frame_bytes, h.framesize);
						syncMask = word & 0xFFFE0C00;
						firstFrame = false;
					}
					headerPos = pos;
					framesize = h.framesize;
					header = h;
					return h;
				}
			}
			pos++;
		}
		// Leaves the position at dataEnd so further calls return null at once.
		source.seek(dataEnd);
		return null;
	}

	/**
	 * Done with the current frame.
	 */
	public void closeFrame()
	{
		framesize = -1;
	}

	/**
	 * The reader belongs to the caller, who closes it.
	 */
	public void close()
	{
		header = null;
		framesize = -1;
	}
}
