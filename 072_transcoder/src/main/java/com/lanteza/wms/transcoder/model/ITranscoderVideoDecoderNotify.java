/*
 * Callbacks a listener implements to hear about four steps of each video frame: before and after
 * it is decoded, and before and after it is scaled. Each call gets the video session, the video
 * source the frame came from and a frame count.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Told before and after each video frame is decoded and scaled.
 */
public interface ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);

	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount);
}
