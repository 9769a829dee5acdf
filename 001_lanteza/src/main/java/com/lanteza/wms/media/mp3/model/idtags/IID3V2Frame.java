package com.lanteza.wms.media.mp3.model.idtags;

/**
 * An ID3v2 frame: its id and flags, the key it is filed under, its body (read and written by
 * the frame type) and its serialized size.
 */
public interface IID3V2Frame
{
	public String getIdStr();
	public void setIdStr(String idStr);
	public int getFlags();
	public void setFlags(int flags);
	/**
	 * Frames are filed under this key, which need not equal getIdStr.
	 */
	public String getMapIdStr();
	public int getSize();
	public int getBodySize();
	public void deserializeBody(byte[] b, int offset, int bytesend);
	public int serializeBody(byte[] b, int offset);
	public int serialize(byte[] b, int offset);
}
