/*
 * Chooses which configured live caption provider handles a stream. When asked, it first finds the
 * stream's caption rendition: stream map, then the first name group, then that group's media list,
 * then its first segment's renditions. A property on that rendition may override the ingest type.
 * It then returns the first provider definition whose ingest type matches case-insensitively, or
 * null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils
{
	public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String ingestType, boolean useRendition)
	{
		MediaListRendition rendition = null;
		
		// The caller's ingest type is used unless the rendition overrides it below.
		String inputType = ingestType;
		WMSProperties props = null;
		Map<String, LiveTimedTextProviderItem> configItems = null;

		// look to the rendition first
		if(useRendition)
		{
			rendition = getTextStreamRendition(appInstance, streamName);
			if(rendition != null)
			{
				props = rendition.getProperties();
				if(props != null)
				{
					// Passes the current ingest type as the default, so an absent property keeps
					// the caller's value.
					inputType = props.getPropertyStr(JSON.copyValueOf("", -15 - 54),inputType);
		    	}
			}
		}
		
		// find the configured provider with a matching ingest type
    	configItems = appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs(); 
    	// The first match in the map's iteration order is returned.
    	for(LiveTimedTextProviderItem value: configItems.values())
    	{
    		if(value.getIngestType().equalsIgnoreCase(inputType))
    		{
    			return value;
    		}
    	}		
		
		return null;
	}
		
	/**
	 * Retrieve the MediaListRendition for the stream name
	 * @param appInstance
	 * @param streamName
	 * @return MediaListRendition
	 */
	public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName)
	{
		// Any exception during the lookup is turned into a null result.
		try
		{
			MediaListSegment segment = null;
			MediaList mediaList = null;

			if(appInstance == null)
				return null;
			
			MediaStreamMap streams = appInstance.getStreams();
			if(streams == null)
				return null;
			
			Set<MediaStreamMapGroup> groups = streams.getNameGroups(streamName);
			if(groups == null || groups.isEmpty())
				groups = streams.getNameGroups(Base64.endsWith(-47 - 47, "") +streamName);
			
			if(groups == null || groups.isEmpty())
				return null;

			// get primary stream group
			MediaStreamMapGroup streamGroup = groups.iterator().next();
			if(streamGroup == null)
				return null;
			
			// get first segment to find out what renditions are playing/recording
			mediaList = streamGroup.getMediaList();
			if(mediaList == null)
				return null;
		
			// Only the first segment is examined.
			segment = mediaList.getFirstSegment();
			if(segment == null)
				return null;
			
			// check if segment has a timed text rendition
			List<MediaListRendition> renditions = segment.getRenditions();
			if(renditions == null || renditions.isEmpty())
				return null;

			for( MediaListRendition rendition: renditions)
			{
				if(LiveTimedTextUtils.isMatchingCaptionRendition(rendition, streamName))
				{
					// The first rendition that passes the caption checks is returned.
					return rendition;
				}
			}
			return null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * @param source MediaListRendition
	 * @return true when the rendition is a matching caption rendition
	 */
	public static boolean isMatchingCaptionRendition(MediaListRendition source, String streamName)
	{
		// Only renditions with type code 18 are considered.
		if(source.getType() != 18)
			return false;
		
		String sourceName = source.getName();
		if(StringUtils.isEmpty(sourceName))
			return false;
		
		// The rendition name must equal the stream name or the prefixed form of it.
		if(sourceName.equals(streamName) == false && sourceName.equals(JSON.copyValueOf("", 1101 / 162) + streamName) == false)
			return false;
		
		WMSProperties rProps = source.getProperties();
		if(rProps == null || rProps.isEmpty())
			return false;
		
		// A boolean property must be present and true; an absent one counts as false.
		if(rProps.getPropertyBoolean(Base64.endsWith(114 - 101, ""), false))
			return true;
		
		return false;
	}
	
}
