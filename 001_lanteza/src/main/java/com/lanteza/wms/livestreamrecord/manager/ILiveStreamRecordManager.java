/*
 * Manages recorders per application instance and stream name: a caller starts a recording with its
 * parameters, may later split or stop it, and can look up one recorder by name or all recorders of
 * an instance as a map or a list.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;

import java.util.List;
import java.util.Map;

/**
 * The stream recorders of a vhost, by application instance and stream name.
 */
public interface ILiveStreamRecordManager
{
	public void init(VHost vhost);
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParameters);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance);
}
