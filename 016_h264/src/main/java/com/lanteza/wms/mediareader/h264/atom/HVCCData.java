package com.lanteza.wms.mediareader.h264.atom;

/**
 * The hvcC box of an H.265 sample description: the raw HEVCDecoderConfigurationRecord and the
 * profile and level read from its SPS.
 */
public class HVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;

	public HVCCData()
	{
	}

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		// Keeps the caller's array, not a copy, so later changes to it show here.
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
