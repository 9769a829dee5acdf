package com.lanteza.wms.media.model;

/**
 * Codec description of one media track (audio or video): its type, codec id and codec config
 * bytes, serializable into a byte buffer.
 */
public interface IMediaCodecInfo
{
	public void setType(int type);
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	/**
	 * Bytes serialize needs; buf must have this many free after offset.
	 */
	public int getSerializeSize();
	public int serialize(byte[] buf, int offset);
	public int deserialize(byte[] buf, int offset, int length);
}
