package com.lanteza.wms.mediareader.webm;

/**
 * Listener for WebMReaderParser. The methods do nothing; a listener overrides those it needs.
 */
public abstract class WebMReaderParserNotifyBase
{
	/**
	 * trackType is passed on as raw bytes; the other callbacks take their fields as already
	 * converted values.
	 */
	public void onTrack(long trackNumber, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] cropping, double frameRate, boolean interlaceFlag)
	{
	}

	/**
	 * Unlike the other callbacks, this one carries no track number or UID.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
