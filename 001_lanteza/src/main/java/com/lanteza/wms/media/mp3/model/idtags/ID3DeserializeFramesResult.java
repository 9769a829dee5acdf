package com.lanteza.wms.media.mp3.model.idtags;

/**
 * Result of reading an ID3v2 tag: its frames (null when no tag was found) and the bytes it took.
 */
public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	/**
	 * Reading resumes at the start offset plus len.
	 */
	public int len = 0;
}
