package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Decodes MPEG audio frame headers held in byte arrays (jlayer's Bitstream reads them only
 * from a stream), with jlayer's bitrate and sample rate tables.
 */
public class MP3BufferedDecoder
{
	/**
	 * The 32-bit header in the first four bytes when they are a valid frame header (sync bits
	 * set, no reserved version, layer, bitrate or sample rate), else 0.
	 */
	public static int syncHeader(byte syncMode, byte[] buffer, MP3HeaderData headerData)
	{
		if (buffer == null || buffer.length < 4)
			return 0;
		// Big-endian, as the header sits in the stream.
		int header = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		// Version bits 1, layer bits 0, bit rate index 15 and sample rate index 3 are reserved.
		if (((header >>> 19) & 3) == 1)
			return 0;
		if (((header >>> 17) & 3) == 0)
			return 0;
		if (((header >>> 12) & 0xF) == 0xF)
			return 0;
		if (((header >>> 10) & 3) == 3)
			return 0;
		// A valid header is never 0, since its sync bits are set, so 0 can mean none.
		return header;
	}

	/**
	 * Fills headerData from a header syncHeader accepted.
	 */
	public static void decodeHeader(int header, int syncMode, MP3HeaderData headerData)
	{
		// The header must have passed syncHeader: sample rate index 3 is not checked here.
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 3)
			headerData.h_version = Header.MPEG1;
		else if (versionBits == 2)
			headerData.h_version = Header.MPEG2_LSF;
		else
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xF;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		headerData.h_copyright = ((header >>> 3) & 1) != 0;
		headerData.h_original = ((header >>> 2) & 1) != 0;
		headerData.framesize = calculateFrameSize(headerData);
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 2 || headerData.h_version == Header.MPEG1)
			return 1152;
		return 576;
	}

	/**
	 * Frame size in bytes without the 4 header bytes (negative for free format frames).
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int frequency = frequency(headerData);
		int bitrate = headerData.bitrate_instant();
		// Without a valid layer the result is -4, as for an empty frame.
		if (frequency <= 0 || headerData.h_layer < 1 || headerData.h_layer > 3)
			return -4;
		int framesize = 0;
		if (headerData.h_layer == 1)
		{
			framesize = (12 * bitrate) / frequency;
			// Layer 1 counts 4 byte slots, so padding adds 4 bytes after the shift.
			if (headerData.h_padding_bit != 0)
				framesize++;
			framesize <<= 2;
		}
		else
		{
			framesize = (144 * bitrate) / frequency;
			// MPEG-2 and MPEG-2.5 layer 3 frames carry half the samples, so half the bytes.
			if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
				framesize >>= 1;
			if (headerData.h_padding_bit != 0)
				framesize++;
		}
		// Example: MPEG-1 layer 3, 128000 bit/s, 44100 Hz, padded: 418 - 4 = 414. Free format (bit
		// rate 0) gives -4, or -3 padded.
		return framesize - 4;
	}
}
