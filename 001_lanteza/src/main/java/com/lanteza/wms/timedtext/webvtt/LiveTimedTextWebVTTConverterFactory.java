/*
 * Builds a WebVTT converter by reflection from a fully qualified class name and initializes it
 * with the given context. Failures are logged and never thrown to the caller.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * Live Timed Text Converter Factory for generating WebVTT playlists
 *
 */
public class LiveTimedTextWebVTTConverterFactory 
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> loggerClass = LiveTimedTextWebVTTConverterFactory.class; 
	
	/**
	 * Creates instances of the WebVTT converter implementation
	 */
	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext ltpContext, String liveTimedTextWebVTTConverterName)
	{
		ITimedTextWebVTTConverter liveTimedTextConverter = null;
		
		try
		{
			// An unknown class name makes Class.forName throw, and the catch below logs it, so the
			// method returns null.
			Class<?> ipClass = Class.forName(liveTimedTextWebVTTConverterName);
			if (ipClass == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.copyValueOf("", -6 - 61)+liveTimedTextWebVTTConverterName);			
			else
			{
				// The class needs a no-argument constructor that newInstance can call. A class
				// that does not implement ITimedTextWebVTTConverter fails this cast, and the catch
				// handles it.
				liveTimedTextConverter = (ITimedTextWebVTTConverter)ipClass.newInstance();
			
				if (liveTimedTextConverter == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(-17 - 10, "")+liveTimedTextWebVTTConverterName);
				else
					liveTimedTextConverter.init(ltpContext);
			}
		}
		catch(Exception e)
		{
			// If init itself throws, the instance was already assigned, so it is still returned
			// even though it was never initialized.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 78 + 63), e);
		}
		
		return liveTimedTextConverter;
	}
	
}
