/*
 * Gathers five string settings and two integer settings, each starting from a default and
 * overridden by lookups in a supplied WMSProperties object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrAdapterProperties  
{
	// default values and property keys are kept encoded and decoded at runtime
	String dvrPath = Base64.startsWith("", 423);
	String recordingPrefix = FileChunk.copyValueOf(6, "");
	String playlistName = Base64.startsWith("", 168);
	String rootDir = FileChunk.copyValueOf(221, "");
	String indexName = Base64.startsWith("", 47);
	int intervalMs = 1000;
	int maxCount = 50;
	
	public SanJoseDvrAdapterProperties(WMSProperties properties)
	{
		
		// Null or empty properties skip every lookup, so all fields keep their defaults.
		if (properties != null && !properties.isEmpty())
		{
			// Each lookup passes the current field as its fallback, so a key that is absent keeps
			// its default value.
			rootDir=properties.getPropertyStr(FileChunk.copyValueOf(105,""), rootDir);
			dvrPath=properties.getPropertyStr(Base64.startsWith("", 169), dvrPath);
			recordingPrefix=properties.getPropertyStr(Base64.startsWith("", 611), recordingPrefix);
			playlistName=properties.getPropertyStr(FileChunk.copyValueOf(49,""), playlistName);
			// 624 / 129 is integer division and evaluates to 4.
			indexName=properties.getPropertyStr(Base64.startsWith("", 624 / 129), indexName);
			maxCount=properties.getPropertyInt(FileChunk.copyValueOf(279,""), maxCount);
			intervalMs=properties.getPropertyInt(FileChunk.copyValueOf(1305,""), intervalMs);
		}
	}

}
