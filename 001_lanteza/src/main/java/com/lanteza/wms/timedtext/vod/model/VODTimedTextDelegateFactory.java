/*
 * Loads a delegate class by name through reflection, creates it with its no-argument constructor
 * and initializes it with the given media reader and context; any failure is logged and the caller
 * receives null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass=VODTimedTextDelegateFactory.class;
	
	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate delegate = null;
		
		try {
			Class<?> delegateClass = Class.forName(className);
			
			if (delegateClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(20 + 20, "") + className);
			} else {
				delegate = (IVODTimedTextDelegate) delegateClass.newInstance();
				
				if (delegate == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(323 / 50, "") + className);
				} else {
					// For delegates extending VODTimedTextDelegateBase, passing null leaves
					// supportedInterface unchanged, because init only overwrites it when non-null.
					delegate.init(mediaReader, ctx, null);
				}
			}
		} catch (Exception e) {
			// An unknown class name, an instantiation error or a class not implementing
			// IVODTimedTextDelegate lands here, so null is returned instead of an exception.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(177 / 53, ""), e);
		}
		return delegate;
	}

}
