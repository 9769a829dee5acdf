/*
 * Turns a class name into an initialized timed text AMF converter by loading it reflectively,
 * calling its no-argument constructor and casting it. It then passes the context to init. An
 * unknown name, a missing constructor or a class of the wrong type is logged under this factory's
 * class and gives null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory {
	

	private static final Class<TimedTextAMFConverterFactory>	logClass = TimedTextAMFConverterFactory.class;
	
	
	public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterName)
	{
		ITimedTextAMFConverter converter = null;
		
		try
		{
			Class<?> amfConverterClass = Class.forName(converterName);
			if(amfConverterClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.copyValueOf("", 636 / 165)+converterName);
				return null;				
			}
			converter = (ITimedTextAMFConverter)amfConverterClass.newInstance();
			if (converter == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-63 - 46, "")+converterName);
				return null;
			}
			// Runs before the return, so a caller gets a converter already bound to ctx.
			converter.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(1302 / 218, ""), e);
			
		}
			
		return converter;	
	}
}
