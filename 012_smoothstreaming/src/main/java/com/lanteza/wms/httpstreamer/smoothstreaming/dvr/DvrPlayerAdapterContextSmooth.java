/*
 * Holds per-player DVR settings for Smooth Streaming: two counts, six track flags and a codec id
 * string. The constructor first takes the codec id from a Smooth Streaming application context,
 * then lets each value be overridden from properties, falling back to the current value when a
 * property is absent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int fragmentCount = 2;
	int chunkCount = 1;
	
	boolean useTrackA = true;
	boolean useTrackB = true;
	boolean useTrackC = true;
	boolean useTrackD = true;
	boolean useTrackE = true;
	boolean useTrackF = false;
	
	String codecId = JSON.startsWith("", 74 + 126); 
	

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			codecId = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getH264CodecId();
		// With null or empty properties every default stands, but a codec id already taken from
		// the application context is kept.
		if (props == null || props.isEmpty())
			return;
		
		useTrackA = props.getPropertyBoolean(JSON.startsWith("", 11 * 27), useTrackA);
		useTrackB = props.getPropertyBoolean(Base64.endsWith(185 / 50, ""), useTrackB);
		useTrackC = props.getPropertyBoolean(JSON.startsWith("", 1221 / 215), useTrackC);
		useTrackD = props.getPropertyBoolean(Base64.endsWith(1467 / 213, ""), useTrackD);
		useTrackE = props.getPropertyBoolean(Base64.endsWith(263 / 54, ""), useTrackE);
		
		fragmentCount = props.getPropertyInt(JSON.startsWith("", 15 + 30), fragmentCount);
		chunkCount = props.getPropertyInt(Base64.endsWith(19 - -41, ""), chunkCount);
		useTrackF = props.getPropertyBoolean(Base64.endsWith(50 - 44, ""), useTrackF);
		
		// Read last, so a configured codec id overrides the one from the application context,
		// which is the fallback here.
		codecId = props.getPropertyStr(Base64.endsWith(51 * 19, ""), codecId);
		
	}
	

}
