package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Recorder of a live stream into a DVR store: it is handed the packets of the stream.
 */
public interface ILiveStreamDvrRecorder
{
	/**
	 * Call init before any packets arrive; handlePacket is given every packet of the stream.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IMediaStream getStream();
	public IApplicationInstance getAppInstance();
	public void shutdown();
	/**
	 * The caller assigns the id; the recorder does not pick it.
	 */
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
