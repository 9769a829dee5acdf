package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

/**
 * Listener for the headers, metadata and audio encoding info of a SHOUTcast stream.
 */
public interface IShoutCastMetaDataNotify
{
	/**
	 * Each call names the ShoutCastReceiver, so one listener can follow several streams.
	 */
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headers);
	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);
	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels);
	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int samplesPerFrame, int channels);
}
