package com.lanteza.wms.transcoder.model;

/**
 * Told before and after each video frame is encoded.
 */
public interface ITranscoderVideoEncoderNotify
{
	/**
	 * frameCount is passed so the before and after calls of one frame can be matched.
	 */
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameCount);
}
