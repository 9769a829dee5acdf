package com.lanteza.wms.media.ac3;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * AC-3 and E-AC-3 helpers: reads syncframe headers, writes and reads the dac3/dec3 box payloads
 * (the codec config of an AC-3 track is the payload of its dac3 box, 3 bytes, or of its dec3
 * box, 5 bytes or more) and builds the Smooth Streaming private data.
 */
public class AC3Utils
{
	public static final int SYNCWORD = 0x0B77;
	public static final int DAC3_SIZE = 3;

	/**
	 * Indexed by srCode; srCode 3 is not an index here.
	 */
	public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
	/**
	 * Used when E-AC-3 srCode is 3, indexed by srCode2.
	 */
	public static final int[] SAMPLE_RATES_REDUCED = {24000, 22050, 16000};
	public static final int[] BLOCKS_PER_FRAME = {1, 2, 3, 6};
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

	// 16 bit words per syncframe, indexed by [frmsizecod][fscod]
	public static final int[][] FRAME_SIZES = {
		{64, 69, 96}, {64, 70, 96}, {80, 87, 120}, {80, 88, 120}, {96, 104, 144}, {96, 105, 144},
		{112, 121, 168}, {112, 122, 168}, {128, 139, 192}, {128, 140, 192}, {160, 174, 240}, {160, 175, 240},
		{192, 208, 288}, {192, 209, 288}, {224, 243, 336}, {224, 244, 336}, {256, 278, 384}, {256, 279, 384},
		{320, 348, 480}, {320, 349, 480}, {384, 417, 576}, {384, 418, 576}, {448, 487, 672}, {448, 488, 672},
		{512, 557, 768}, {512, 558, 768}, {640, 696, 960}, {640, 697, 960}, {768, 835, 1152}, {768, 836, 1152},
		{896, 975, 1344}, {896, 976, 1344}, {1024, 1114, 1536}, {1024, 1115, 1536}, {1152, 1253, 1728},
		{1152, 1254, 1728}, {1280, 1393, 1920}, {1280, 1394, 1920}
	};

	/**
	 * Reads bits most significant first.
	 */
	private static class Bits
	{
		byte[] data;
		/**
		 * Bit positions count from the start of data, not from offset.
		 */
		int bitPos;
		int bitEnd;

		Bits(byte[] data, int offset, int len)
		{
			this.data = data;
			this.bitPos = offset * 8;
			this.bitEnd = (offset + len) * 8;
		}

		int get(int n)
		{
			int ret = 0;
			for (int i = 0; i < n; i++)
			{
				// Running past the end throws; decodeAC3Frame and boxToAC3Frame turn that into
				// null.
				if (bitPos >= bitEnd)
					throw new IndexOutOfBoundsException();
				int b = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
				ret = (ret << 1) | b;
				bitPos++;
			}
			return ret;
		}
	}

	/**
	 * Writes bits most significant first.
	 */
	private static class BitsOut
	{
		byte[] data;
		int bitPos = 0;

		BitsOut(int size)
		{
			// Starts zeroed and put only sets one bits, so each bit position must be written once.
			data = new byte[size];
		}

		void put(int n, int value)
		{
			for (int i = n - 1; i >= 0; i--)
			{
				if (((value >> i) & 0x01) != 0)
					data[bitPos >> 3] |= (byte)(0x80 >> (bitPos & 7));
				bitPos++;
			}
		}
	}

	private static void setChannels(AC3Frame frame)
	{
		// Example: acmod 7 with lfeon 1 gives 6 channels; acmod 0 counts as 2.
		frame.channels = ACMOD_CHANNELS[frame.acmod & 0x07] + frame.lfeon;
	}

	/**
	 * Reads the header of the AC-3 or E-AC-3 syncframe at data[offset]. Returns null when there is
	 * no syncword or the header does not fit.
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		// Seven bytes reach bsid in byte 5; a header cut short after that still ends in null
		// through the bit reader.
		if (data == null || len < 7 || offset < 0 || offset + len > data.length)
			return null;
		if ((((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF)) != SYNCWORD)
			return null;

		AC3Frame frame = new AC3Frame();
		try
		{
			// bsid is the top five bits of byte 5 in both AC-3 and E-AC-3 headers, so it picks the
			// parser before any field is read.
			int bsid = (data[offset + 5] >> 3) & 0x1F;
			Bits br = new Bits(data, offset + 2, len - 2);
			if (bsid <= 10)
			{
				br.get(16); // crc1
				frame.srCode = br.get(2);
				frame.frameSizeIndex = br.get(6);
				frame.bsid = br.get(5);
				frame.bsmod = br.get(3);
				frame.acmod = br.get(3);
				if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
					frame.cmixlev = br.get(2);
				if ((frame.acmod & 0x04) != 0)
					frame.surmixlev = br.get(2);
				if (frame.acmod == 2)
					frame.dsurmod = br.get(2);
				frame.lfeon = br.get(1);

				// Checked before the tables are indexed: 6 bits allow 64 size codes but only 38
				// rows exist.
				if (frame.srCode >= 3 || frame.frameSizeIndex >= FRAME_SIZES.length)
					return null;
				frame.eac3 = false;
				frame.sampleRate = SAMPLE_RATES[frame.srCode];
				frame.frameSize = FRAME_SIZES[frame.frameSizeIndex][frame.srCode] * 2;
				// Rows come in pairs sharing a bitrate (the 44.1 kHz column differs by one word),
				// hence the index halved. Example: frameSizeIndex 8, srCode 0 gives 128 words, 256
				// bytes, 64 kbps.
				frame.bitrate = BITRATES[frame.frameSizeIndex >> 1] * 1000;
				frame.numBlocks = 6;
				frame.numblkscod = 3;
				frame.samplesPerFrame = 1536;
			}
			else if (bsid <= 16)
			{
				frame.frameType = br.get(2); // strmtyp
				frame.substreamid = br.get(3);
				// The field holds 16 bit words minus one: 767 gives 1536 bytes.
				frame.frameSize = (br.get(11) + 1) * 2;
				frame.srCode = br.get(2);
				// srCode 3 selects a reduced rate from srCode2 and always six blocks.
				if (frame.srCode == 3)
				{
					frame.srCode2 = br.get(2);
					if (frame.srCode2 >= 3)
						return null;
					frame.numblkscod = 3;
					frame.sampleRate = SAMPLE_RATES_REDUCED[frame.srCode2];
					frame.srShift = 1;
				}
				else
				{
					frame.numblkscod = br.get(2);
					frame.sampleRate = SAMPLE_RATES[frame.srCode];
				}
				frame.numBlocks = BLOCKS_PER_FRAME[frame.numblkscod];
				// 256 samples per block: six blocks give 1536.
				frame.samplesPerFrame = 256 * frame.numBlocks;
				frame.acmod = br.get(3);
				frame.lfeon = br.get(1);
				frame.bsid = br.get(5);
				frame.eac3 = true;
				// Example: 1536 bytes at 48000 Hz over 1536 samples gives 384000 bit/s.
				frame.bitrate = (int)(((long)frame.frameSize * 8 * frame.sampleRate) / frame.samplesPerFrame);
			}
			else
				return null;

			setChannels(frame);
			frame.audioPurposeCSTermID = getAudioPurposeCSTermID(frame);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		return frame;
	}

	/**
	 * The syncframes of an FLV audio packet (the frames follow the one byte audio header).
	 */
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Byte 0 is the FLV audio header; frames follow back to back.
		int pos = 1;
		while (data != null && pos < size)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, size - pos);
			// Stops at the first undecodable frame; a zero size would never advance pos.
			if (frame == null || frame.frameSize <= 0)
				break;
			frames.add(frame);
			pos += frame.frameSize;
		}
		return frames;
	}

	/**
	 * The dac3 (AC-3) or dec3 (E-AC-3) box payload that describes the frame.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		frames.add(frame);
		return framesToBox(frames);
	}

	private static byte[] framesToBox(List<AC3Frame> frames)
	{
		if (frames == null || frames.size() <= 0)
			return null;

		AC3Frame first = frames.get(0);
		if (!first.eac3)
		{
			// The seven fields fill exactly 24 bits, DAC3_SIZE bytes.
			BitsOut bw = new BitsOut(DAC3_SIZE);
			bw.put(2, first.srCode);
			bw.put(5, first.bsid);
			bw.put(3, first.bsmod);
			bw.put(3, first.acmod);
			bw.put(1, first.lfeon);
			bw.put(5, first.frameSizeIndex >> 1); // bit_rate_code
			bw.put(5, 0);
			return bw.data;
		}

		// one entry per independent substream
		List<AC3Frame> independent = new ArrayList<AC3Frame>();
		List<Integer> dependentCounts = new ArrayList<Integer>();
		for (AC3Frame frame : frames)
		{
			// A dependent frame counts toward the last independent one; a dependent before any
			// independent is taken as independent.
			if (frame.frameType == 1 && independent.size() > 0)
			{
				int last = dependentCounts.size() - 1;
				dependentCounts.set(last, dependentCounts.get(last) + 1);
			}
			else
			{
				independent.add(frame);
				dependentCounts.add(0);
			}
		}

		// 16 header bits plus 23 per substream and 9 or 1 more. Example: one substream without
		// dependents gives 40 bits, 5 bytes.
		int bits = 16;
		for (int count : dependentCounts)
			bits += 23 + (count > 0 ? 9 : 1);
		BitsOut bw = new BitsOut((bits + 7) / 8);
		// Sum over all frames in kbps; only the low 13 bits are written.
		int dataRate = 0;
		for (AC3Frame frame : frames)
			dataRate += frame.bitrate / 1000;
		bw.put(13, dataRate);
		// Stores the count minus one.
		bw.put(3, independent.size() - 1);
		for (int i = 0; i < independent.size(); i++)
		{
			AC3Frame frame = independent.get(i);
			bw.put(2, frame.srCode);
			bw.put(5, frame.bsid);
			bw.put(1, 0); // reserved
			bw.put(1, 0); // asvc
			bw.put(3, frame.bsmod);
			bw.put(3, frame.acmod);
			bw.put(1, frame.lfeon);
			bw.put(3, 0); // reserved
			int dependents = dependentCounts.get(i);
			bw.put(4, dependents);
			if (dependents > 0)
				bw.put(9, 0); // chan_loc
			else
				bw.put(1, 0); // reserved
		}
		return bw.data;
	}

	/**
	 * Reads a dac3 (dec3 false) or dec3 box payload; for dec3 the first independent substream.
	 */
	public static AC3Frame boxToAC3Frame(byte[] box, int offset, int len, boolean dec3)
	{
		// Only the dac3 size is checked here; the dec3 branch needs 5 bytes.
		if (box == null || len < DAC3_SIZE)
			return null;

		AC3Frame frame = new AC3Frame();
		try
		{
			Bits br = new Bits(box, offset, len);
			if (!dec3)
			{
				frame.srCode = br.get(2);
				frame.bsid = br.get(5);
				frame.bsmod = br.get(3);
				frame.acmod = br.get(3);
				frame.lfeon = br.get(1);
				int bitRateCode = br.get(5);
				if (frame.srCode >= 3 || bitRateCode >= BITRATES.length)
					return null;
				frame.eac3 = false;
				// The even row of each pair: at 44.1 kHz the smaller of the two sizes.
				frame.frameSizeIndex = bitRateCode << 1;
				frame.sampleRate = SAMPLE_RATES[frame.srCode];
				frame.frameSize = FRAME_SIZES[frame.frameSizeIndex][frame.srCode] * 2;
				frame.bitrate = BITRATES[bitRateCode] * 1000;
				frame.samplesPerFrame = 1536;
			}
			else
			{
				if (len < 5)
					return null;
				// Reads only the first independent substream; frameSize and numBlocks are not set
				// on this path.
				frame.bitrate = br.get(13) * 1000;
				br.get(3); // num_ind_sub
				frame.srCode = br.get(2);
				frame.bsid = br.get(5);
				br.get(1); // reserved
				br.get(1); // asvc
				frame.bsmod = br.get(3);
				frame.acmod = br.get(3);
				frame.lfeon = br.get(1);
				frame.eac3 = true;
				// srCode 3 gives sampleRate 0 here.
				frame.sampleRate = frame.srCode < 3 ? SAMPLE_RATES[frame.srCode] : 0;
				frame.samplesPerFrame = 1536;
			}
			setChannels(frame);
			frame.audioPurposeCSTermID = getAudioPurposeCSTermID(frame);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		return frame;
	}

	/**
	 * The codec config of a track from its dac3 or dec3 box payload: the payload itself.
	 */
	public static byte[] boxToCodecConfig(byte[] box, boolean dec3)
	{
		if (box == null)
			return null;
		// A copy, so later changes to box do not reach the config.
		byte[] config = new byte[box.length];
		System.arraycopy(box, 0, config, 0, box.length);
		return config;
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// Length alone decides: 3 bytes is dac3, anything longer is taken as dec3.
		return codecConfig != null && codecConfig.length > DAC3_SIZE;
	}

	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		return boxToAC3Frame(codecConfig, 0, codecConfig.length, isCodecConfigEAC3(codecConfig));
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return ac3FrameToBox(frame);
	}

	/**
	 * Codec config for the frames of one packet: a dec3 payload listing each independent
	 * substream and its dependents for E-AC-3, a dac3 payload for AC-3.
	 */
	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		return framesToBox(frames);
	}

	/**
	 * Audio purpose (DASH role scheme term) from the bit stream mode: 1 visually impaired, 2 hearing
	 * impaired, 4 commentary, 5 dialogue, 6 emergency, 7 voice over; 0 for main audio.
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		if (frame == null)
			return 0;
		switch (frame.bsmod)
		{
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 5;
		case 5:
			return 4;
		case 6:
			return 6;
		case 7:
			// bsmod 7 counts as voice over only with acmod 1; any other acmod gives 0.
			return frame.acmod == 1 ? 7 : 0;
		default:
			return 0;
		}
	}

	private static void putLE(byte[] buf, int pos, int value, int bytes)
	{
		// Little-endian; bits above the given byte count are dropped.
		for (int i = 0; i < bytes; i++)
			buf[pos + i] = (byte)((value >> (8 * i)) & 0xFF);
	}

	/**
	 * Smooth Streaming audio private data: a WAVEFORMATEX (format tag 0x2000 for AC-3, 0xEAC3
	 * for E-AC-3) followed by the dac3/dec3 payload as its extra bytes.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		if (frame == null)
			return null;

		int extra = box == null ? 0 : box.length;
		// An 18 byte WAVEFORMATEX with the box as cbSize extra bytes.
		byte[] data = new byte[18 + extra];
		putLE(data, 0, frame.eac3 ? 0xEAC3 : 0x2000, 2);
		putLE(data, 2, frame.channels, 2);
		putLE(data, 4, frame.sampleRate, 4);
		// Bytes per second: 64000 bit/s gives 8000.
		putLE(data, 8, frame.bitrate / 8, 4);
		putLE(data, 12, frame.frameSize, 2);
		putLE(data, 14, 16, 2);
		putLE(data, 16, extra, 2);
		if (extra > 0)
			System.arraycopy(box, 0, data, 18, extra);
		return data;
	}
}
