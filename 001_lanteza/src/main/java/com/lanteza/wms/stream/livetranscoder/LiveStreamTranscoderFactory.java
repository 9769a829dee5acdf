/*
 * Creates a live stream transcoder from a configuration item. It loads the class named by the
 * item's base class, builds it with its no-argument constructor and sets its transcoding type. The
 * owning application instance is reached through the stream's streams container. That instance is
 * told of the creation, then the transcoder is initialized, then the instance is told of the
 * initialization. Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory {
	
	/**
	 * Delegates with a transcoding type of 1.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderConfiguration) {
		return createInstance(stream, transcoderConfiguration, 1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderConfiguration, int transcodingType) {
		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderKey = transcoderConfiguration.getName();
			String transcoderName = transcoderConfiguration.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> transcoderClass = Class.forName(transcoderName);
			if(transcoderClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 63 * 11)+transcoderName);
				return null;
			}
			
			// Needs an accessible no-argument constructor. A class that lacks one, or that does
			// not implement ILiveStreamTranscoder, throws here, and the catch below leaves the
			// result null.
			liveStreamTranscoder = (ILiveStreamTranscoder)transcoderClass.newInstance();		
			if (liveStreamTranscoder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-39 - -4, "")+transcoderName);
				return null;
			}
			liveStreamTranscoder.setTranscoderType(transcodingType);
			
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			// The item's name is passed as the transcoder key and the item itself as the
			// configuration.
			liveStreamTranscoder.init(streamName, stream, transcoderKey, appInstance, transcoderConfiguration);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Exception e)
		{
			// A licensing failure logs a message template with the stream's context string
			// substituted into it; any other failure logs a generic message.
			if (e instanceof LicensingException) {
				WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.decodeXorString(ModuleConnect.getN(171)).replace(JSON.copyValueOf("", 47 * 59), stream.getContextStr()), e);
			}
			else {
				WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -58 - 43), e);			
			}
		}
			
		return liveStreamTranscoder;	

	}

}
