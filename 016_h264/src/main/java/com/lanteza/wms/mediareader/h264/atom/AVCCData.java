package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC box of an H.264 sample description: the raw AVCDecoderConfigurationRecord and the
 * profile, profile compatibility and level bytes read from it.
 */
public class AVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int avcProfileCompat = 0;
	private int level = 0;

	public AVCCData()
	{
	}

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	/**
	 * Keeps the caller's array, not a copy, so later changes to it show here.
	 */
	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	/**
	 * The same array as getCodecSpecificBytes, not a copy.
	 */
	public byte[] getAvccBytes()
	{
		return codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	/**
	 * The same value as getProfile. Setting either one changes both.
	 */
	public int getAvcProfile()
	{
		return profile;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	/**
	 * The same value as getLevel.
	 */
	public int getAvcLevel()
	{
		return level;
	}
}
