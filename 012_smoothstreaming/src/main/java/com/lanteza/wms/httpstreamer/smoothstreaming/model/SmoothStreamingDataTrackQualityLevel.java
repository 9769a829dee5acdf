package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * A quality level of a Smooth Streaming data track: its FourCC and bitrate.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String fourCC = null;
	/**
	 * Kept as the string given, not parsed, so any format the caller passes is stored as is.
	 */
	private String bitrate = null;

	/**
	 * Leaves fourCC and bitrate null until they are set.
	 */
	public SmoothStreamingDataTrackQualityLevel()
	{
	}

	public SmoothStreamingDataTrackQualityLevel(String fourCC, String bitrate)
	{
		this.fourCC = fourCC;
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
}
