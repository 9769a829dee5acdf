/*
 * Builds a live-stream DVR recorder by reflection from the class name held in the recorder
 * definition, then wires it to the stream's application instance. The instance is announced to the
 * application before and after its init call, and any failure along the way is logged rather than
 * thrown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Create an instance of the recorder if the baseClass property is available.
 * 
 * Once created then it is initialized
 */
public class LiveStreamDvrRecorderFactory
{
	/**
	 * Instantiates a new live stream dvr recorder instance
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem recorderData)
	{
		ILiveStreamDvrRecorder obj = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = recorderData.getName();
			String baseClassName = recorderData.getBaseClass();
			// The application instance is reached through the stream's owning collection; it
			// receives both lifecycle notifications and is handed to the recorder's init.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class c = Class.forName(baseClassName);
			if (c == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(18+59, "")+baseClassName);
			else
			{
				// Reflective creation needs an accessible no-argument constructor; if that fails,
				// an exception is thrown and caught below.
				obj = (ILiveStreamDvrRecorder) c.newInstance();
				if (obj == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 1669/247)+baseClassName);
				else
				{
					// Listeners are told of creation before init runs, so they see a recorder that
					// is not yet initialized; the init notification follows once init returns.
					appInstance.notifyLiveStreamDvrRecorderCreate(obj, streamName);
					obj.init(streamName, recorderName, appInstance, recorderData);
					appInstance.notifyLiveStreamDvrRecorderInit(obj, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(704/178, ""), e);
		}
		
		// The result is null when class lookup or instantiation fails; if init or a notification
		// throws, the already created recorder is still returned.
		return obj;
	}
	
}
