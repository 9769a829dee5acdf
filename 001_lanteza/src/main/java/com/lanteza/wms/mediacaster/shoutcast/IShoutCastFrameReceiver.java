package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;
import java.util.Map;

/**
 * Receives what the SHOUTcast decoder parses: headers, metadata, MP3 and AAC frames, and trim requests.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headers);
	public void onMetaData(Map<String, String> metaData);
	/**
	 * Header and frame data arrive as separate arrays, with the frequency, samples per frame and
	 * channels.
	 */
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] header, byte[] codecConfig, byte[] frameData);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long position);
	public void onFrameAAC(AACFrame frame, byte[] data, long position);
	public void onTrim();
}
