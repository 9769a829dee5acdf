/*
 * Builds a depacketizer from its configuration entry. It merges the entry's properties with the
 * application's RTP properties, adding the application's second so they win on equal keys, creates
 * the class named by the entry through reflection, and, if the properties name a wrapper class,
 * wraps the depacketizer in it. The outermost object then gets the merged properties and init, in
 * that order. Failures are logged and make the method return null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";

	/**
	 * Without an application instance only the item's own properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer instance = null;

		try
		{
			WMSProperties properties = new WMSProperties();
			if(rtpDePacketizerItem != null)
				properties.putAll(rtpDePacketizerItem.getProperties());
			
			if(appInstance != null)
				properties.putAll(appInstance.getRTPProperties());

			// A wrapper that cannot be loaded is logged and dropped, and the depacketizer is then
			// returned unwrapped.
			IRTPDePacketizerWrapper rtpDePacketizerWrapperInstance = null;
	
			String rtpDePacketizerWrapperClassName = properties.getPropertyStr(JSON.copyValueOf("", 51 - 61), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			if(rtpDePacketizerWrapperClassName != null && !rtpDePacketizerWrapperClassName.isEmpty())
			{
				try
				{
					Class<?> rtpDePacketizerWrapperClass = Class.forName(rtpDePacketizerWrapperClassName);
					rtpDePacketizerWrapperInstance = (IRTPDePacketizerWrapper) rtpDePacketizerWrapperClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(-47 - 10, "")+rtpDePacketizerWrapperClassName+Base64.endsWith(53 + 115, ""), e);				
					rtpDePacketizerWrapperInstance = null;
				}
			}

			String rtpDePacketizerClassName = rtpDePacketizerItem.getBaseClass();

			try
			{
				Class<?> rtpDePacketizerClass = Class.forName(rtpDePacketizerClassName);

				if(rtpDePacketizerClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.copyValueOf("", 1049 / 250)+rtpDePacketizerWrapperClassName+"");				
				}
				else
				{
					instance = (IRTPDePacketizer) rtpDePacketizerClass.newInstance();
				}
			}
			catch (Exception e)
			{
				// A LicensingException is not logged; the method still returns null.
				if(!(e instanceof LicensingException))
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith(466 / 76, "")+rtpDePacketizerClassName+Base64.endsWith(111 - 13, ""), e);				
			}
	
			if(instance != null)
			{
				// The wrapper becomes the returned object, so setProperties and init below go to
				// the wrapper, which holds the inner depacketizer.
				if(rtpDePacketizerWrapperInstance != null)
				{
					rtpDePacketizerWrapperInstance.setDePacketizer(instance);
					instance = rtpDePacketizerWrapperInstance;
				}
	
				instance.setProperties(properties);
				instance.init(rtpContext, rtpDePacketizerItem);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.copyValueOf("", 43 * 13), e);				
		}
		
		return instance;
	}

}
