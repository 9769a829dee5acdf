package com.lanteza.wms.media.model;

/**
 * What a video codec config (SPS, VOL, sequence header...) tells about the stream.
 */
public interface ICodecConfigInfoVideo
{
	public int getCodec();
	public int getFrameWidth();
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public double getFrameRate();
	public int getProfile();
	public int getLevel();
	/**
	 * Byte length of each NAL unit's size prefix; 0 when the codec has none.
	 */
	public int getNALUnitLen();
}
