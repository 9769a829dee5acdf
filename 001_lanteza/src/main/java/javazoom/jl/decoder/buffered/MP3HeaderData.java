package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * The fields of one MPEG audio frame header, as MP3BufferedDecoder.decodeHeader fills them
 * (h_version: 1 MPEG-1, 0 MPEG-2, 2 MPEG-2.5; h_layer 1 to 3; h_mode 0 stereo, 1 joint stereo,
 * 2 dual channel, 3 single channel).
 */
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	/**
	 * Bytes after the 4 header bytes, as calculateFrameSize gives it.
	 */
	public int framesize = 0;

	/**
	 * Bitrate of this frame in bits per second (0 for free format).
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		// Indexes 0 and 15 give 0; h_version must be a row index, as decodeHeader sets it.
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
