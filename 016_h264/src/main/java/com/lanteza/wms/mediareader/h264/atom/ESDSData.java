package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio/video sample description: the decoder config descriptor fields
 * and the decoder specific info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public ESDSData()
	{
	}

	/**
	 * Returns the array itself, so changes to it change this data.
	 */
	public byte[] getSpecData()
	{
		return specData;
	}
}
