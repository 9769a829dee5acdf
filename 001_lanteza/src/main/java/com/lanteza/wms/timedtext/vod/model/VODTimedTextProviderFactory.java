/*
 * Creates a timed text provider from the class named by the item's base class setting. It loads
 * that class by reflection, builds it with its no-argument constructor, casts it to
 * IVODTimedTextProvider and calls init with the item's name, the item, the media reader and the
 * context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> CLASS = VODTimedTextProviderFactory.class;

	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		// Stays null, and is returned as null, when loading, construction, the cast or init
		// throws; the exception is logged at error level.
		IVODTimedTextProvider ttp = null;

		try
		{
			String name = item.getName();

			String baseClass = item.getBaseClass();

			Class<?> c = Class.forName(baseClass);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(75 + 60, "") + baseClass);
			}
			else
			{
				Object ttpObj = c.newInstance();
				if (ttpObj == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith(12 - 49, "") + baseClass);
				}
				else
				{
					ttp = (IVODTimedTextProvider) ttpObj;
					ttp.init(name, item, mediaReader, ctx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(59 * 29, ""), e);
		}

		return ttp;
	}
}
