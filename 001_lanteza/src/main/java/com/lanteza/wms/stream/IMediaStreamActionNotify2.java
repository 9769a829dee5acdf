package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Stream action listener that also hears of metadata and raw pause requests.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	/**
	 * The raw pause request as received, as opposed to onPause.
	 */
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
