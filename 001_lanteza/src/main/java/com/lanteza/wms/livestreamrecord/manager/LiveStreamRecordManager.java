/*
 * Keeps a two-level map, from application instance context string to stream name to recorder,
 * guarded by synchronizing on the outer map. Starting a recording registers a new recorder under
 * the lock, stops any recorder it replaced, then creates the new one and starts it only if the
 * stream already exists in the instance. Stopping removes the recorder, drops an inner map left
 * empty, and stops the recorder after the lock is released. Lookups return the registered recorder
 * or a copy of the instance's map.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stream recorders of a vhost (one per stream of an application instance) and
 * starts, splits and stops them.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private static final Class<LiveStreamRecordManager> logClass = LiveStreamRecordManager.class;

	private VHost vhost = null;
	/**
	 * The outer key comes from appKey. Both levels are plain HashMaps, so every read and write of
	 * either level holds this map's monitor.
	 */
	private final Map<String, Map<String, StreamRecorder>> recorders = new HashMap<String, Map<String, StreamRecorder>>();

	@Override
	public void init(VHost vhost)
	{
		this.vhost = vhost;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	/**
	 * Instances with the same context string share one inner map.
	 */
	private static String appKey(IApplicationInstance appInstance)
	{
		return appInstance.getContextStr();
	}

	@Override
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParameters)
	{
		// A null instance or stream name is ignored without logging. The parameters are handed to
		// the new recorder unchecked.
		if (appInstance == null || streamName == null)
			return;

		StreamRecorder old = null;
		StreamRecorder recorder = new StreamRecorder(appInstance, streamName, recorderParameters);
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders == null)
			{
				appRecorders = new HashMap<String, StreamRecorder>();
				recorders.put(appKey(appInstance), appRecorders);
			}
			// put returns any recorder already registered for this stream; it is stopped below,
			// after the lock is released.
			old = appRecorders.put(streamName, recorder);
		}

		// a new recording of a stream replaces the running one
		if (old != null)
			old.stopRecorder();

		recorder.createRecorder();
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		// When the stream does not exist yet, the recorder stays registered and created but is not
		// started, and only a warning is logged.
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(appInstance.getContextStr() + "" + streamName);
	}

	@Override
	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		StreamRecorder recorder = null;
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders != null)
			{
				recorder = appRecorders.remove(streamName);
				// An emptied inner map is removed, so the outer map never keeps an instance that
				// has no recorders.
				if (appRecorders.isEmpty())
					recorders.remove(appKey(appInstance));
			}
		}
		if (recorder != null)
			recorder.stopRecorder();
	}

	@Override
	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		// The cast holds because startRecording registers only StreamRecorder objects.
		StreamRecorder recorder = (StreamRecorder)getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	@Override
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			return appRecorders == null ? null : appRecorders.get(streamName);
		}
	}

	@Override
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		// Returns a new map, so callers may change it without touching the registry; the recorder
		// objects in it are shared.
		Map<String, IStreamRecorder> map = new HashMap<String, IStreamRecorder>();
		synchronized (recorders)
		{
			Map<String, StreamRecorder> appRecorders = recorders.get(appKey(appInstance));
			if (appRecorders != null)
				map.putAll(appRecorders);
		}
		return map;
	}

	@Override
	public List<IStreamRecorder> getRecordersList(IApplicationInstance appInstance)
	{
		// The order follows HashMap iteration and is therefore unspecified.
		return new ArrayList<IStreamRecorder>(getRecordersMap(appInstance).values());
	}
}
