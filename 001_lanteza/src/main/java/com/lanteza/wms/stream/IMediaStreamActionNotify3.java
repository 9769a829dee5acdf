package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Stream action listener that also hears of the audio and video codec info of the stream.
 */
public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	/**
	 * Called with the stream's video codec info; onCodecInfoAudio does the same for audio.
	 */
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
