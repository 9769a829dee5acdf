package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Result of reading one ID3v2 frame: the frame (null when skipped) and the bytes it took.
 */
public class ID3DeserializeFrameResult
{
	public IID3V2Frame frame = null;
	/**
	 * Advance by len even when frame is null, so the next frame starts right.
	 */
	public int len = 0;
}
