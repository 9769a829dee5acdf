package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

/**
 * Parses the codec config of a video track by its FLV video codec id.
 */
public class CodecConfigInfoUtils
{
	/**
	 * 7 H.264 (avcC), 12 H.265 (hvcC), 10 MPEG-4 Part 2, 11 MPEG-2; null for other codecs.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		// A null config gives null whatever the codec id.
		if (codecConfig == null)
			return null;

		switch (videoCodecId)
		{
		case 7:
			return H264Utils.decodeAVCC(codecConfig);
		case 12:
			return H265Utils.decodeHVCC(codecConfig);
		case 10:
			// MPEG-4 and MPEG-2 parse the whole array as one range.
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case 11:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}
