package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame.
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * The frame may hold no pixels; check isGood or isValid before reading them.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
