package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 (visual) helpers: reads the video object layer header of the codec config,
 * cuts the config (VOS/VO/VOL headers) out of a frame and finds the coding type of a VOP.
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_VOP = 0xB6;
	public static final int STARTCODE_GOV = 0xB3;

	public static final int VOL_SHAPE_RECTANGULAR = 0;
	public static final int VOL_SHAPE_GRAYSCALE = 3;

	/**
	 * aspect_ratio_info 15 means the ratio follows as two 8-bit numbers instead of coming from
	 * PIXEL_ASPECT.
	 */
	public static final int EXTENDED_PAR = 15;

	// {num, den} pairs indexed by aspect_ratio_info
	public static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads pos to pos+2; callers keep pos at or below length minus 3.
	 */
	private static final boolean isStartCode(byte[] data, int pos)
	{
		return data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1;
	}

	/**
	 * Codes 0x20 to 0x2F all start a video object layer header.
	 */
	private static final boolean isVOLStartCode(int code)
	{
		return code >= 0x20 && code <= 0x2F;
	}

	/**
	 * Reads the VOS profile/level and the VOL header found in data[index..index+len).
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int index, int len)
	{
		MPEG4CodecConfigInfo codecinfo = new MPEG4CodecConfigInfo();
		try
		{
			// Stopping at len-4 keeps index+i+4, the byte after the start code, inside the range.
			for (int i = 0; i < len - 4; i++)
			{
				if (!isStartCode(data, index + i))
					continue;

				int code = data[index + i + 3] & 0xFF;
				if (code == STARTCODE_VOS)
				{
					// Example: 0xF3 gives profile 15 and level 3.
					codecinfo.profile_and_level_indication = data[index + i + 4] & 0xFF;
					codecinfo.profile = (codecinfo.profile_and_level_indication >> 4) & 0x0F;
					codecinfo.level = codecinfo.profile_and_level_indication & 0x0F;
				}
				else if (isVOLStartCode(code))
				{
					// The VOL bits start after the 4-byte start code and run to the end of the
					// range.
					int volLen = len - (i + 4);
					if (volLen <= 0)
						break;
					BitReader br = new BitReader(data, index + i + 4, volLen);
					decodeVOL(codecinfo, br);
					// Only the first VOL is read; a VOS after it is never seen.
					break;
				}
			}
		}
		catch (Exception e)
		{
			// a short or broken header leaves the fields read so far
		}

		// When no VOL was read, or reading failed before the sizes were set, display size falls
		// back to frame size.
		if (codecinfo.displayWidth == 0)
		{
			codecinfo.displayWidth = codecinfo.frameWidth;
			codecinfo.displayHeight = codecinfo.frameHeight;
		}

		return codecinfo;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo codecinfo, BitReader br)
	{
		br.skip(1); // random_accessible_vol
		codecinfo.vo_type = br.getInt(8);
		// Without a layer identifier the version is 1, which decides whether the shape extension
		// is present.
		codecinfo.vo_ver_id = 1;
		if (br.getInt(1) > 0) // is_object_layer_identifier
		{
			codecinfo.vo_ver_id = br.getInt(4);
			br.skip(3); // video_object_layer_priority
		}

		codecinfo.aspect_ratio_info = br.getInt(4);
		// Index 0 maps to 0/1, which leaves the width unscaled; values 6 to 14 set no ratio here.
		if (codecinfo.aspect_ratio_info == EXTENDED_PAR)
		{
			codecinfo.aspect_ratio_info_num = br.getInt(8);
			codecinfo.aspect_ratio_info_den = br.getInt(8);
		}
		else if (codecinfo.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			codecinfo.aspect_ratio_info_num = PIXEL_ASPECT[codecinfo.aspect_ratio_info][0];
			codecinfo.aspect_ratio_info_den = PIXEL_ASPECT[codecinfo.aspect_ratio_info][1];
		}

		codecinfo.vol_control_parameters = br.getInt(1);
		if (codecinfo.vol_control_parameters > 0)
		{
			br.skip(2); // chroma_format
			br.skip(1); // low_delay
			if (br.getInt(1) > 0) // vbv_parameters
			{
				// The three skips total 79 bits of VBV fields.
				br.skip(15 + 1 + 15 + 1); // bit rate halves and markers
				br.skip(15 + 1 + 3); // vbv buffer size halves and marker
				br.skip(11 + 1 + 15 + 1); // vbv occupancy halves and markers
			}
		}

		codecinfo.shape = br.getInt(2);
		if (codecinfo.shape == VOL_SHAPE_GRAYSCALE && codecinfo.vo_ver_id != 1)
			br.skip(4); // video_object_layer_shape_extension

		br.skip(1); // marker
		// Ticks per second; one frame lasts time_base_num of them.
		codecinfo.time_base_den = br.getInt(16); // vop_time_increment_resolution
		br.skip(1); // marker

		codecinfo.fixed_vop_rate = br.getInt(1);
		if (codecinfo.fixed_vop_rate > 0)
		{
			// bits is ceil(log2(den)), at least 1: den 30000 needs 15 bits, den 25 needs 5.
			int bits = 1;
			while ((1 << bits) < codecinfo.time_base_den)
				bits++;
			codecinfo.time_base_num = br.getInt(bits); // fixed_vop_time_increment
			// Rounded to two decimals: den 30000 over num 1001 gives 29.97.
			if (codecinfo.time_base_num > 0)
				codecinfo.frameRate = (double)Math.round((codecinfo.time_base_den * 100.0) / codecinfo.time_base_num) / 100.0;
		}

		// Other shapes carry no size here, so frame size keeps its earlier value.
		if (codecinfo.shape == VOL_SHAPE_RECTANGULAR)
		{
			br.skip(1); // marker
			codecinfo.frameWidth = br.getInt(13);
			br.skip(1); // marker
			codecinfo.frameHeight = br.getInt(13);
			br.skip(1); // marker
			// progressive_frame is the inverse of the interlaced bit.
			codecinfo.progressive_frame = br.getInt(1) > 0 ? 0 : 1; // interlaced
		}

		codecinfo.displayWidth = codecinfo.frameWidth;
		codecinfo.displayHeight = codecinfo.frameHeight;
		// Only the width is scaled: 720 wide at 16/11 displays as 1047.
		if (codecinfo.aspect_ratio_info_num > 0 && codecinfo.aspect_ratio_info_den > 0)
			codecinfo.displayWidth = (codecinfo.frameWidth * codecinfo.aspect_ratio_info_num) / codecinfo.aspect_ratio_info_den;
	}

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = packet.toArray();
		if (data == null)
			return null;

		return extractCodecBytes(data);
	}

	/**
	 * The bytes from the first VOS, VO or VOL start code up to the first GOV or VOP start code, or
	 * null when the data holds no VOL header.
	 */
	public static byte[] extractCodecBytes(byte[] data)
	{
		if (data == null)
			return null;

		int len = data.length;
		int start = -1;
		int end = len;
		boolean foundVOL = false;
		// Stopping at len-3 keeps the code byte data[i+3] inside the array.
		for (int i = 0; i < len - 3; i++)
		{
			if (!isStartCode(data, i))
				continue;

			int code = data[i + 3] & 0xFF;
			// Codes 0x00 to 0x1F start video object headers and belong to the config as well.
			if (code == STARTCODE_VOS || code == STARTCODE_VO || code <= 0x1F || isVOLStartCode(code))
			{
				if (start < 0)
					start = i;
				if (isVOLStartCode(code))
					foundVOL = true;
			}
			else if ((code == STARTCODE_VOP || code == STARTCODE_GOV) && start >= 0)
			{
				end = i;
				break;
			}
		}

		// VOS or VO headers without a VOL give null.
		if (start < 0 || !foundVOL || end <= start)
			return null;

		byte[] codecBytes = new byte[end - start];
		System.arraycopy(data, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/**
	 * Sets the frame type of the packet from the coding type of its VOP (1 key, 2 inter,
	 * 3 disposable) and makes the whole frame its only fragment. Returns false when the packet
	 * holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();
		if (data == null)
			return false;

		int frametype = 2;
		boolean foundVOP = false;
		// Only the first VOP decides the frame type.
		for (int i = 0; i < len - 4; i++)
		{
			if (isStartCode(data, i) && (data[i + 3] & 0xFF) == STARTCODE_VOP)
			{
				int codingType = (data[i + 4] >> 6) & 0x03;
				if (codingType == 0)
					frametype = 1;
				else if (codingType == 2)
					frametype = 3;
				foundVOP = true;
				break;
			}
		}

		// With no VOP the packet's frame type and fragments are left as they were.
		if (!foundVOP)
			return false;

		packet.setFrameType(frametype);
		// The single fragment covers data[0..len) where len is packet.getSize().
		packet.clearFragments();
		packet.addFragment(new PacketFragment(data, 0, len));
		return true;
	}
}
