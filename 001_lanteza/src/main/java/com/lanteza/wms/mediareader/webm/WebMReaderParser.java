/*
 * Walks the EBML elements of the Tracks section. parseTracks scans a byte range and descends into
 * Tracks; each TrackEntry goes to parseTrackEntry, which hands its Video and Audio children to
 * parseVideo and parseAudio. Every level reads an id and a size, clamps the element's end to its
 * parent's end, handles the ids it knows and then seeks to that end, so unknown and partly read
 * elements are skipped alike. Video and audio settings reach the listener before their track entry
 * does, because onTrack is called only after the entry's loop ends. All methods are static; the
 * only state is the input position and the context's listener.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Reads EBML elements of the Tracks part of a WebM file and reports each track entry (and its
 * video or audio settings) to the listener of the context.
 */
public class WebMReaderParser
{
	/**
	 * Ids keep their length marker bits, as readId returns them, so they compare directly: 0xAE is
	 * a one byte id and 0x1654AE6B a four byte one.
	 */
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECNAME = 0x258688L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_PIXELCROPBOTTOM = 0x54AAL;
	public static final long ID_PIXELCROPTOP = 0x54BBL;
	public static final long ID_PIXELCROPLEFT = 0x54CCL;
	public static final long ID_PIXELCROPRIGHT = 0x54DDL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_FLAGINTERLACED = 0x9AL;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * Element id with its length marker bits, or -1 at the end of the data.
	 */
	public static long readId(WebMRandomAccessReaderBuffer input)
	{
		return readVInt(input, 4, true);
	}

	/**
	 * Element size without its length marker, -2 for unknown size, or -1 at the end of the data.
	 */
	public static long readSize(WebMRandomAccessReaderBuffer input)
	{
		return readVInt(input, 8, false);
	}

	/**
	 * A variable length number of at most maxLength bytes, with or without its length marker
	 * bits; without them, all value bits set gives -2 (unknown size). -1 at the end of the data.
	 */
	private static long readVInt(WebMRandomAccessReaderBuffer input, int maxLength, boolean keepMarker)
	{
		int first = input.read();
		if (first < 0)
			return -1;
		// The length is the count of leading zero bits in the first byte plus one. For example,
		// 0x42 has one leading zero, so mask stops at 0x40 and length is 2.
		int length = 1;
		int mask = 0x80;
		while (length <= maxLength && (first & mask) == 0)
		{
			mask >>= 1;
			length++;
		}
		// A first byte with no marker in its top maxLength bits gives -1, the same as end of data.
		// Examples are 0x00, or 0x08 when reading an id with maxLength 4.
		if (length > maxLength)
			return -1;
		// mask - 1 keeps the value bits below the marker. For 0x42 that gives 0x02, and a second
		// byte 0x10 then makes 0x210.
		long value = keepMarker ? first : first & (mask - 1);
		// A size is unknown when every value bit is 1. For example, the single byte 0xFF leaves
		// 0x7F, which equals mask - 1, so -2 is returned.
		boolean allOnes = !keepMarker && value == (mask - 1);
		for (int i = 1; i < length; i++)
		{
			int b = input.read();
			if (b < 0)
				return -1;
			value = (value << 8) | b;
			if (b != 0xFF)
				allOnes = false;
		}
		return allOnes ? -2 : value;
	}

	private static byte[] readBytes(WebMRandomAccessReaderBuffer input, long size)
	{
		byte[] data = new byte[(int)Math.max(0, size)];
		if (data.length > 0)
			input.read(data, 0, data.length);
		return data;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer input, long size)
	{
		long value = 0;
		// Big-endian: the bytes 0x01 0x2C give 300.
		for (long i = 0; i < size; i++)
			value = (value << 8) | (input.read() & 0xFF);
		return value;
	}

	private static double readFloat(WebMRandomAccessReaderBuffer input, long size)
	{
		long bits = readUnsigned(input, size);
		// EBML floats are 4 or 8 byte IEEE values read as raw bits. Any other size, including 0,
		// still consumes its bytes and gives 0.0.
		if (size == 4)
			return Float.intBitsToFloat((int)bits);
		if (size == 8)
			return Double.longBitsToDouble(bits);
		return 0.0;
	}

	/**
	 * Reads the elements in the next length bytes: a Tracks element is entered, each TrackEntry
	 * is reported to the listener, other elements are skipped.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer input, WebMReaderContext context, int length)
	{
		// The end is clamped to the input length, and a negative length reads nothing.
		long end = Math.min(input.length(), input.getFilePointer() + Math.max(0, length));
		while (input.getFilePointer() < end)
		{
			long id = readId(input);
			long size = readSize(input);
			if (id < 0 || size == -1)
				break;
			// An element of unknown size (-2) is taken to run to the end of the enclosing range
			// instead of stopping the scan.
			long dataEnd = size == -2 ? end : Math.min(end, input.getFilePointer() + size);

			if (id == ID_TRACKS)
				parseTracks(input, context, (int)(dataEnd - input.getFilePointer()));
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(input, context, dataEnd);
			// Seeking to dataEnd after every element skips unknown ones and any bytes a child
			// parser left unread. This keeps the loop on element boundaries.
			input.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer input, WebMReaderContext context, long end)
	{
		WebMReaderParserNotifyBase listener = context.getParserListener();

		long trackNumber = 0;
		long trackUID = 0;
		byte[] trackType = null;
		long defaultDuration = 0;
		String codecID = null;
		String codecName = null;
		byte[] codecPrivate = null;

		while (input.getFilePointer() < end)
		{
			long id = readId(input);
			long size = readSize(input);
			// Unlike parseTracks, an unknown size ends the entry, since size < 0 covers both -1
			// and -2.
			if (id < 0 || size < 0)
				break;
			long dataEnd = Math.min(end, input.getFilePointer() + size);

			// Video is reported as soon as it is met, with the track number and UID read so far.
			// An entry that puts TrackNumber or TrackUID after Video therefore passes 0 for them
			// to onTrackVideo.
			if (id == ID_TRACKNUMBER)
				trackNumber = readUnsigned(input, size);
			else if (id == ID_TRACKUID)
				trackUID = readUnsigned(input, Math.min(size, 8));
			else if (id == ID_TRACKTYPE)
				trackType = readBytes(input, dataEnd - input.getFilePointer());
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = readUnsigned(input, size);
			else if (id == ID_CODECID)
				codecID = new String(readBytes(input, dataEnd - input.getFilePointer()), StandardCharsets.UTF_8);
			else if (id == ID_CODECNAME)
				codecName = new String(readBytes(input, dataEnd - input.getFilePointer()), StandardCharsets.UTF_8);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = readBytes(input, dataEnd - input.getFilePointer());
			else if (id == ID_VIDEO)
				parseVideo(input, listener, trackNumber, trackUID, dataEnd);
			else if (id == ID_AUDIO)
				parseAudio(input, listener, dataEnd);
			input.seek(dataEnd);
		}

		if (listener != null)
			listener.onTrack(trackNumber, trackUID, trackType, defaultDuration, codecID, codecName, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer input, WebMReaderParserNotifyBase listener, long trackNumber, long trackUID, long end)
	{
		long pixelWidth = 0;
		long pixelHeight = 0;
		long[] cropping = new long[4]; // top, bottom, left, right
		double frameRate = 0.0;
		boolean interlaced = false;

		while (input.getFilePointer() < end)
		{
			long id = readId(input);
			long size = readSize(input);
			if (id < 0 || size < 0)
				break;
			long dataEnd = Math.min(end, input.getFilePointer() + size);

			if (id == ID_PIXELWIDTH)
				pixelWidth = readUnsigned(input, size);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = readUnsigned(input, size);
			else if (id == ID_PIXELCROPTOP)
				cropping[0] = readUnsigned(input, size);
			else if (id == ID_PIXELCROPBOTTOM)
				cropping[1] = readUnsigned(input, size);
			else if (id == ID_PIXELCROPLEFT)
				cropping[2] = readUnsigned(input, size);
			else if (id == ID_PIXELCROPRIGHT)
				cropping[3] = readUnsigned(input, size);
			else if (id == ID_FRAMERATE)
				frameRate = readFloat(input, size);
			else if (id == ID_FLAGINTERLACED)
				interlaced = readUnsigned(input, size) != 0;
			input.seek(dataEnd);
		}

		if (listener != null)
			listener.onTrackVideo(trackNumber, trackUID, pixelWidth, pixelHeight, cropping, frameRate, interlaced);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer input, WebMReaderParserNotifyBase listener, long end)
	{
		// These are the values reported when the element is absent: 8000 Hz and one channel, the
		// Matroska defaults.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0.0;
		long channels = 1;
		long bitDepth = 0;

		while (input.getFilePointer() < end)
		{
			long id = readId(input);
			long size = readSize(input);
			if (id < 0 || size < 0)
				break;
			long dataEnd = Math.min(end, input.getFilePointer() + size);

			if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = readFloat(input, size);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = readFloat(input, size);
			else if (id == ID_CHANNELS)
				channels = readUnsigned(input, size);
			else if (id == ID_BITDEPTH)
				bitDepth = readUnsigned(input, size);
			input.seek(dataEnd);
		}

		// When absent, the output frequency falls back to the sampling frequency; an entry with
		// only 44100 reports 44100 twice.
		if (outputSamplingFrequency <= 0.0)
			outputSamplingFrequency = samplingFrequency;
		if (listener != null)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency, channels, bitDepth);
	}
}
