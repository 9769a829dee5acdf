/*
 * Reads and writes the two AAC header layouts, the 7-byte ADTS frame header and the 2-byte codec
 * config, and maps channel counts to header index values. decodeFrame and compareFrameParams parse
 * the ADTS bit fields that frameToDTSBuffer writes, and decodeFirstChunkAACP scans for a sync
 * point by decoding two ADTS headers in a row. encodeAACCodecConfig and decodeAACCodecConfig are
 * inverses over the 5-bit object type, 4-bit rate index and 4-bit channel index. All methods are
 * static and share only the constant tables.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	public final static int[] AAC_SAMPLERATES = {};
	/**
	 * Indexed by the header's channel field, so index 7 maps to 8 channels.
	 */
	public final static int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};
	/**
	 * ADTS header length when no CRC follows it.
	 */
	public final static int AAC_HEADER_SIZE = 7;

    public final static int OBJECTTYPE_AAC_LC = 2;
    public final static int OBJECTTYPE_HE_AAC_V1 = 5;
    public final static int OBJECTTYPE_HE_AAC_V2 = 29;
	
	/**
	 * Linear search that returns 0 when the rate is absent, the same as a match at index 0.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rateIndex = 0;
		
		for(int r=0;r<AACUtils.AAC_SAMPLERATES.length;r++)
		{
			if (sampleRate == AACUtils.AAC_SAMPLERATES[r])
			{
				rateIndex = r;
				break;
			}
		}
		
		return rateIndex;
	}
	
	/**
	 * Returns 0 when the count is absent; for example 8 channels gives index 7.
	 */
	public static int channelCountToIndex(int channels)
	{
		int channelIndex = 0;
		
		for(int r=0;r<AACUtils.AAC_CHANNELS.length;r++)
		{
			if (channels == AACUtils.AAC_CHANNELS[r])
			{
				channelIndex = r;
				break;
			}
		}

		return channelIndex;
	}
	
	/**
	 * A candidate offset counts only if a second header decodes right where the first frame ends,
	 * which rejects stray bytes that happen to match the 0xFFF sync. Returns offs unchanged when
	 * no such pair is found.
	 */
	public static int decodeFirstChunkAACP(byte[] buf, int offs, long len)
	{
		int chunkOffs = offs;
		
		for(int o=0;o<(len-AACUtils.AAC_HEADER_SIZE);o++)
		{
			AACFrame firstFrame = decodeFrame(buf, o+offs);
			// The bound compares the absolute position o+offs+size+7 against len, so the second
			// header is read only when that sum is below len.
			if (firstFrame != null && (o+offs+firstFrame.getSize()+AACUtils.AAC_HEADER_SIZE) < len)
			{
				AACFrame secondFrame = decodeFrame(buf, o+offs+firstFrame.getSize());
				if (secondFrame != null)
				{
					chunkOffs = o+offs;
					break;
				}
			}
		}
		
		return chunkOffs;
	}
	
	/**
	 * Checks the sync bits, then compares only the 4-bit rate index and 3-bit channel index with
	 * the expected values.
	 */
	public static boolean compareFrameParams(byte[] buf, long bufOffset, int rateIndex, int channelIndex)
	{
		boolean result = false;
		int offs = (int)bufOffset;
		
		if ((buf[offs+0] & 0xff) != 0xff || (buf[offs+1] & 0xf0) != 0xf0)
			return result;

		int newRateIndex = (buf[offs+2] & 0x3c) >> 2;
		// The channel index is split across bytes: its high bit is bit 0 of byte 2, and its low
		// two bits are the top of byte 3.
		int newChannelIndex = ((buf[offs+2] & 0x01) << 2) + (((byte)(buf[offs+3] >> 6)) & 0x03);
		
		if (rateIndex == newRateIndex && channelIndex == newChannelIndex)
			result = true;
		
		return result;
	}
	
	/**
	 * Writes all 7 header bytes at offs, so buf needs 7 bytes from there.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offs)
	{
		int rateIndex = frame.getRateIndex();
		int profileObjectType = frame.getProfileObjectType();
		// The ADTS profile field holds object type minus 1 in 2 bits, so any type above 4 is
		// written as type 2.
		if (profileObjectType > 4)
			profileObjectType = 2;
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean error = frame.isErrorBitsAbsent();
		
		int offset = offs;
		
		buf[offset+0]=(byte)0xFF;
		// Bit 0 is the protection-absent flag, taken from isErrorBitsAbsent.
		buf[offset+1]=(byte)(0xF0+(error?1:0));
		buf[offset+2]=(byte)((((profileObjectType - 1) & 3 ) << 6));
		buf[offset+2]+=(byte)((rateIndex <<2)&0x3C);
		buf[offset+2]+=(byte)((channelIndex >> 2)&0x1);
		buf[offset+3]=(byte)((channelIndex & 3 ) << 6);
		// The 13-bit frame length is split: the low 3 bits go to the top of byte 5 and the rest go
		// to byte 4 and byte 3. For size 371, byte 5 starts at 0x60, byte 4 is 46 and byte 3 gains
		// 0.
		buf[offset+5]=(byte)((size&0x7)<<5);
		
		int val = size >> 3;
		buf[offset+4]=(byte)(val&0xFF);
		val >>= 8;
		buf[offset+3]+=(byte)((val&3));
		// Writes 0x7FF into the buffer-fullness bits, the ADTS value for variable bit rate. This
		// adds 0x1F to byte 5 and sets byte 6 to 0xFC before the raw-data-block count goes into
		// its low 2 bits.
		val = 0x7FF;
		buf[offset+5]+=(byte)(val>>6);
		buf[offset+6]=(byte)((val<<2)&0xFF);
		val = frame.getRdb();
		buf[offset+6]+=(byte)((val&3));
	}

	/**
	 * Returns null on a missing sync, an out-of-range rate or channel index, or a zero length.
	 * Otherwise it fills a new AACFrame.
	 */
	public static AACFrame decodeFrame(byte[] buf, long bufOffset)
	{
		int offs = (int)bufOffset;
		int bufIndex = 0;
		AACFrame frame = null;
		
		if ((buf[offs+bufIndex+0] & 0xff) != 0xff || (buf[offs+bufIndex+1] & 0xf0) != 0xf0)
			return null;

		boolean error = false;
		int profileObjectType = 0;
		int rateIndex = 0;
		int channelIndex = 0;
		int sampleRate = 0;
		int channels = 0;
		int size = 0;
		int rdb = 0;

		error = (buf[offs+bufIndex+1] & 0x01) == 1;
		
		// Adds 1 to turn the 2-bit profile back into an object type.
		profileObjectType = ((buf[offs+bufIndex+2] >> 6) & 0x03)+1;
		rateIndex = (buf[offs+bufIndex+2] & 0x3c) >> 2;

		if (rateIndex < 0 || rateIndex >= AACUtils.AAC_SAMPLERATES.length)
			return null;

		sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		
		channelIndex = ((buf[offs+bufIndex+2] & 0x01) << 2) + (((byte)(buf[offs+bufIndex+3] >> 6)) & 0x03);
		
		if (channelIndex < 0 || channelIndex >= AACUtils.AAC_CHANNELS.length)
			return null;
		channels = AACUtils.AAC_CHANNELS[channelIndex];
		
		// Rebuilds the 13-bit length from byte 3, byte 4 and the top of byte 5. The & masks stop
		// sign extension of the Java bytes.
		size = (((buf[offs+bufIndex+3] & 0x03) << 8) + (buf[offs+bufIndex+4] & 0xff)) << 3;
		size += ((buf[offs+bufIndex+5] >> 5) & 0x07);
		if (size <= 0)
			return null;
		
		rdb = buf[offs+bufIndex+6] & 0x03;

		frame = new AACFrame();

		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRdb(rdb);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setSize(size);
		frame.setErrorBitsAbsent(error);
		frame.setProfileObjectType(profileObjectType);
		
		return frame;
	}
	
	/**
	 * Writes 5 bits of object type, 4 of rate index and 4 of channel index across 2 bytes. Type 2,
	 * rate 4 and channel 2 give 0x12 0x10, because the (byte) cast keeps only bit 0 of rateIndex
	 * at bit 7 of byte 1.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		
		buf[offset+0] = (byte)(profileObjectType<<3);
		buf[offset+0] += (byte)(rateIndex >> 1);

		buf[offset+1] = (byte)(rateIndex << 7);
		buf[offset+1] += (byte)(channelIndex << 3);
	}
	
	/**
	 * The default is a looked-up string followed by the type number. Types 0 to 34 each replace it
	 * with their own looked-up string.
	 */
	public static String profileObjectTypeToString(int objectType)
	{
		String desc = JSON.subSequence("", 115 + 40) + objectType + "";
		
		switch(objectType)
		{
		case 0:
			desc = JSON.subSequence("", 1522 / 246);
			break;
		case 1:
			desc = Base64.indexOf(520 / 165, "");
			break;
		case 2:
			desc = JSON.subSequence("", 229 / 34);
			break;
		case 3:
			desc = JSON.subSequence("", 812 / 146);
			break;
		case 4:
			desc = JSON.subSequence("", 17 * 33);
			break;
		case 5:
			desc = JSON.subSequence("", 862 / 195);
			break;
		case 6:
			desc = JSON.subSequence("", 38 - 46);
			break;
		case 7:
			desc = Base64.indexOf(16 + 116, "");
			break;
		case 8:
			desc = Base64.indexOf(96 + 4, "");
			break;
		case 9:
			desc = Base64.indexOf(111 / 34, "");
			break;
		case 10:
			desc = JSON.subSequence("", 8 + 38);
			break;
		case 11:
			desc = JSON.subSequence("", 27 * 19);
			break;
		case 12:
			desc = Base64.indexOf(-1 - 53, "");
			break;
		case 13:
			desc = Base64.indexOf(-50 - 14, "");
			break;
		case 14:
			desc = Base64.indexOf(-37 - -54, "");
			break;
		case 15:
			desc = Base64.indexOf(54 - -60, "");
			break;
		case 16:
			desc = JSON.subSequence("", 1031 / 161);
			break;
		case 17:
			desc = Base64.indexOf(32 - 55, "");
			break;
		case 18:
			desc = JSON.subSequence("", 61 * 15);
			break;
		case 19:
			desc = JSON.subSequence("", 508 / 155);
			break;
		case 20:
			desc = Base64.indexOf(18 + 5, "");
			break;
		case 21:
			desc = JSON.subSequence("", 35 - -16);
			break;
		case 22:
			desc = JSON.subSequence("", 455 / 67);
			break;
		case 23:
			desc = Base64.indexOf(832 / 244, "");
			break;
		case 24:
			desc = Base64.indexOf(824 / 179, "");
			break;
		case 25:
			desc = Base64.indexOf(33 - -55, "");
			break;
		case 26:
			desc = JSON.subSequence("", 941 / 196);
			break;
		case 27:
			desc = Base64.indexOf(35 * 29, "");
			break;
		case 28:
			desc = JSON.subSequence("", 78 + 58);
			break;
		case 29:
			desc = JSON.subSequence("", 15 * 47);
			break;
		case 30:
			desc = Base64.indexOf(1190 / 247, "");
			break;
		case 31:
			desc = JSON.subSequence("", 9 * 5);
			break;
		case 32:
			desc = Base64.indexOf(53 * 15, "");
			break;
		case 33:
			desc = JSON.subSequence("", 19 * 51);
			break;
		case 34:
			desc = JSON.subSequence("", 35 * 33);
			break;		
		}
		
		return desc;
	}
	
	/**
	 * Inverse of encodeAACCodecConfig: 0x12 0x10 decodes to type 2, rate index 4 and channel index
	 * 2. An out-of-range index leaves sampleRate or channels at 0 rather than failing.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offs)
	{
		int bufIndex = 0;

		int profileObjectType = ((buf[offs+bufIndex+0] & 0xf8) >> 3);
		int rateIndex = ((buf[offs+bufIndex+0] & 0x07) << 1) + ((buf[offs+bufIndex+1] & 0x80) >> 7 & 0x01);
		int channelIndex = ((buf[offs+bufIndex+1] & 0x7f) >> 3);

		int sampleRate = 0;
		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
			sampleRate = AACUtils.AAC_SAMPLERATES[rateIndex];
		
		int channels = 0;
		
		if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
			channels = AACUtils.AAC_CHANNELS[channelIndex];
		
		AACFrame frame = new AACFrame();

		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		
		return frame;
	}
	
	/**
	 * Returns a copy of size bytes starting at offs. System.arraycopy throws if that range falls
	 * outside buf.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offs, int size)
	{
		decodeAACCodecConfig(buf, offs);
		
	    byte[] cfgBuf = new byte[size];
		System.arraycopy(buf, offs, cfgBuf, 0, size);		
		
	    return cfgBuf;
	}
}
