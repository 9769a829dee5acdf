/*
 * Builds a media caster by reflection from the class name in a MediaCasterItem and then
 * initialises it with the stream item, definition, application instance, id and extension. Any
 * failure is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
    public static IMediaCaster createMediaCaster(MediaCasterStreamItem msi, MediaCasterItem moi, IApplicationInstance aii, String streamId, String streamExt)
    {
         IMediaCaster mediaCaster = null;

        try
        {
            // The class must be loadable by name and have an accessible no-argument constructor
            // for newInstance to succeed.
            Class<?> baseClass = Class.forName(moi.getBaseClass());
            if (baseClass == null)
            {
            	WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.copyValueOf("", -24 - 20) + moi.getBaseClass());
            }
            else
            {
            	mediaCaster = (IMediaCaster) baseClass.newInstance();
                if (mediaCaster == null)
                {
                	WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.copyValueOf("", 37 + 9) + moi.getBaseClass());
                }
                else
                	mediaCaster.init(msi, moi, aii, streamId, streamExt);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.copyValueOf("", -4 - -44) + moi.getName() + "", e);
        }

        return mediaCaster;
    }

}
