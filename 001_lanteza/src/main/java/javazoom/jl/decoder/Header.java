package javazoom.jl.decoder;

/**
 * The server's own MPEG audio frame header (its MP3 readers use this form, not the one of the
 * JLayer jar): the header fields, the frame size, and the Xing/VBRI information of the first
 * frame of a variable bit rate file. The tables and version constants are those of the JLayer
 * Header, which MP3BufferedDecoder uses.
 */
public final class Header
{
	/**
	 * These are row indexes into frequencies and bitrates, not the version bits.
	 */
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	// Hz by [version][sample frequency index]
	public static final int[][] frequencies = {
		{22050, 24000, 16000, 1},
		{44100, 48000, 32000, 1},
		{11025, 12000, 8000, 1}
	};

	// bit/s by [version][layer - 1][bit rate index]
	public static final int[][][] bitrates = {
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		},
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}
		},
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		}
	};

	/**
	 * Frame bytes after the 4 header bytes; 0 when the size is unknown (free format or invalid).
	 */
	public int framesize = 0;

	private int h_version = MPEG1;
	private int h_layer = 0;
	private int h_bitrate_index = 0;
	private int h_sample_frequency = 0;
	private int h_padding_bit = 0;
	private int h_mode = 0;
	private int headerWord = 0;
	private boolean vbr = false;
	private int vbrFrames = 0;

	Header()
	{
	}

	/**
	 * Takes the 32 bit header word; framesize becomes the size of the frame after its 4 header
	 * bytes.
	 */
	void decode(int headerWord)
	{
		this.headerWord = headerWord;
		int versionBits = (headerWord >>> 19) & 0x03;
		// Version bits 3, 2, 0 give MPEG-1, MPEG-2, MPEG-2.5; 1 is reserved and refused by
		// isSyncMark.
		h_version = versionBits == 3 ? MPEG1 : versionBits == 2 ? MPEG2_LSF : MPEG25_LSF;
		// Layer bits 3, 2, 1 give layers 1, 2, 3; bits 0 would give 4, which bitrate() answers
		// with 0.
		h_layer = 4 - ((headerWord >>> 17) & 0x03);
		h_bitrate_index = (headerWord >>> 12) & 0x0F;
		h_sample_frequency = (headerWord >>> 10) & 0x03;
		h_padding_bit = (headerWord >>> 9) & 0x01;
		h_mode = (headerWord >>> 6) & 0x03;
		int size = calculate_framesize();
		// Example: MPEG-1 layer 3, 128000 bit/s, 44100 Hz, no padding: 417 bytes in all, framesize
		// 413.
		framesize = size > 4 ? size - 4 : 0;
		// VBR data is reset here and set only by a later parseVBR.
		vbr = false;
		vbrFrames = 0;
	}

	/**
	 * Whether the 32 bit word is a plausible frame header: 11 bit frame sync, no reserved version,
	 * layer, bit rate or sample rate.
	 */
	static boolean isSyncMark(int word)
	{
		// All 11 sync bits must be set.
		if ((word & 0xFFE00000) != 0xFFE00000)
			return false;
		if (((word >>> 19) & 0x03) == 1 || ((word >>> 17) & 0x03) == 0)
			return false;
		if (((word >>> 12) & 0x0F) == 0x0F || ((word >>> 10) & 0x03) == 0x03)
			return false;
		return true;
	}

	/**
	 * Looks for a Xing ("Xing", or "Info" for constant bit rate) or VBRI header in the frame data
	 * (after the header bytes) and takes its frame count.
	 */
	void parseVBR(byte[] frame, int len)
	{
		boolean mpeg1 = h_version == MPEG1;
		boolean mono = h_mode == SINGLE_CHANNEL;
		// The Xing header follows the layer 3 side info, whose size depends on version and channel
		// mode: 32 or 17 bytes for MPEG-1, 17 or 9 otherwise. Offsets count from after the header
		// bytes.
		int xingOffset = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		// Tag, flags and frame count, 12 bytes, must all lie in the data.
		if (xingOffset + 12 <= len)
		{
			boolean xing = frame[xingOffset] == 'X' && frame[xingOffset + 1] == 'i' && frame[xingOffset + 2] == 'n' && frame[xingOffset + 3] == 'g';
			boolean info = frame[xingOffset] == 'I' && frame[xingOffset + 1] == 'n' && frame[xingOffset + 2] == 'f' && frame[xingOffset + 3] == 'o';
			if (xing || info)
			{
				int flags = readInt(frame, xingOffset + 4);
				// Flag bit 0x01 means a frame count field follows the flags.
				if ((flags & 0x01) != 0)
					vbrFrames = readInt(frame, xingOffset + 8);
				// An "Info" header keeps its frame count but leaves vbr false.
				vbr = xing;
				return;
			}
		}
		// A VBRI header sits 32 bytes after the header bytes whatever the mode; its frame count is
		// at offset 14, so 18 bytes must be there.
		int vbriOffset = 32;
		if (vbriOffset + 18 <= len && frame[vbriOffset] == 'V' && frame[vbriOffset + 1] == 'B' && frame[vbriOffset + 2] == 'R' && frame[vbriOffset + 3] == 'I')
		{
			vbr = true;
			vbrFrames = readInt(frame, vbriOffset + 14);
		}
	}

	private static int readInt(byte[] b, int off)
	{
		// Big-endian, as Xing and VBRI store their fields.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/**
	 * The 4 header bytes of the frame.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)((headerWord >>> 24) & 0xFF);
		syncHeader[1] = (byte)((headerWord >>> 16) & 0xFF);
		syncHeader[2] = (byte)((headerWord >>> 8) & 0xFF);
		syncHeader[3] = (byte)(headerWord & 0xFF);
	}

	public int getSyncHeader()
	{
		return headerWord;
	}

	public int version()
	{
		return h_version;
	}

	public int layer()
	{
		return h_layer;
	}

	public int mode()
	{
		return h_mode;
	}

	public int frequency()
	{
		return frequencies[h_version][h_sample_frequency];
	}

	public int bitrate()
	{
		// Layer 4, from reserved layer bits, has no table row.
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return bitrates[h_version][h_layer - 1][h_bitrate_index];
	}

	public int samples_per_frame()
	{
		if (h_layer == 1)
			return 384;
		// Layer 3 halves to 576 samples for MPEG-2 and MPEG-2.5; layer 2 stays at 1152.
		if (h_layer == 2 || h_version == MPEG1)
			return 1152;
		return 576;
	}

	/**
	 * Size in bytes of the whole frame, its 4 header bytes included (0 for free format).
	 */
	public int calculate_framesize()
	{
		int bitrate = bitrate();
		int frequency = frequency();
		// Bit rate index 0 (free format) and 15 give 0; sample rate index 3 reads 1 from the
		// table.
		if (bitrate <= 0 || frequency <= 1)
			return 0;
		if (h_layer == 1)
			return ((12 * bitrate) / frequency + h_padding_bit) * 4;
		int size = (144 * bitrate) / frequency;
		// Half the samples means half the bytes: 64000 bit/s at 22050 Hz gives 417 / 2 = 208.
		if (h_layer == 3 && h_version != MPEG1)
			size >>= 1;
		return size + h_padding_bit;
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Number of frames in a stream of streamsize bytes: the Xing/VBRI count for variable bit rate,
	 * else the stream size over the frame size.
	 */
	public int max_number_of_frames(int streamsize)
	{
		// Only a Xing or VBRI count is used; an Info count is not.
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		// Drops this frame's padding byte to count unpadded frames: 4,170,000 bytes at 417 bytes
		// each give 10000.
		int size = framesize + 4 - h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}
}
