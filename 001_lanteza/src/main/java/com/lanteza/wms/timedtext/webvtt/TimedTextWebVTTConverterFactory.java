/*
 * Creates a WebVTT converter from a class name chosen at run time. The class is loaded by name,
 * built through its no-argument constructor, cast to ITimedTextWebVTTConverter and then given the
 * context through init. Any failure is logged, and the caller gets null unless the failure
 * happened in init.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> logClass = TimedTextWebVTTConverterFactory.class;

	@SuppressWarnings("unchecked")
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String className)
	{
		ITimedTextWebVTTConverter converter = null;
		try
		{
			Class<?> webVTTConvertClass = Class.forName(className);
			if (webVTTConvertClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(37 - -22, "") + className);
				return null;
			}

			// cast to the converter interface
			converter = (ITimedTextWebVTTConverter) webVTTConvertClass.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 9 + 124) + className);
				return null;
			}
			// If init throws, the converter is already assigned and is still returned.
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(577 / 115, ""), e);
		}

		return converter;
	}
}
