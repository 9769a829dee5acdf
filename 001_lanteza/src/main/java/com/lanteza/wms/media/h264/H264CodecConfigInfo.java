package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * What the SPS of an H.264 stream tells: profile, level, coded and display size, frame rate, and
 * the NAL unit length size of its avcC record.
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * Defaults to 1, the value H.264 assumes when the SPS omits it.
	 */
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public double frameRate = 0.0;
	/**
	 * Bytes in the length prefix of each NAL unit; 4 unless the avcC record says otherwise.
	 */
	public int nalUnitLen = 4;
	public boolean frameMbsOnly = true;

	public H264CodecConfigInfo()
	{
	}

	public int getCodec()
	{
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public String toString()
	{
		// Coded size then display size; the frame rate prints as a raw double.
		return H264Utils.profileIDCToString(profileIDC) + " " + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " " + displayWidth + "x" + displayHeight + " " + frameRate;
	}
}
