package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame: its slot in the decoder's frame buffers, its slot in the encoders' frame buffers
 * (once scaled), its timecode and frame type.
 */
public class TranscoderDecodedFrame
{
	/**
	 * A value of -1 means no buffer slot is assigned yet.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
