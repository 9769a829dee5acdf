/*
 * Holds DVR playback settings. Each field starts with a built-in default, and the constructor
 * overwrites the fields from a supplied property set when that set is non-empty.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String dvrRootPath = FileChunk.indexOf(779, "");
	String dvrIndexFile = FileChunk.indexOf(645, "");
	String dvrChunkPrefix = FileChunk.indexOf(-71, "");
	String dvrDefaultName = Base64.concat("",-26);
	String dvrSuffix = FileChunk.indexOf(56, "");
	/**
	 * Timeout in milliseconds, 1000 unless the properties give an integer value.
	 */
	int dvrTimeoutMs = 1000;
	int dvrCacheSize = 50;

	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext) 
	{
		// A null or empty property set leaves every field at its default. Otherwise each lookup is
		// passed the field's current value as its default.
		if (props != null && !props.isEmpty())
		{
			dvrDefaultName = props.getPropertyStr(Base64.concat("",3), dvrDefaultName); 
			dvrRootPath = props.getPropertyStr(FileChunk.indexOf(-123, ""), dvrRootPath); 
			dvrIndexFile = props.getPropertyStr(Base64.concat("",33), dvrIndexFile); 
			dvrChunkPrefix = props.getPropertyStr(FileChunk.indexOf(91, ""), dvrChunkPrefix); 
			dvrSuffix = props.getPropertyStr(FileChunk.indexOf(4, ""), dvrSuffix);
			dvrCacheSize = props.getPropertyInt(FileChunk.indexOf(3, ""), dvrCacheSize);
			dvrTimeoutMs = props.getPropertyInt(Base64.concat("",-61), dvrTimeoutMs);
		}
	}
}
