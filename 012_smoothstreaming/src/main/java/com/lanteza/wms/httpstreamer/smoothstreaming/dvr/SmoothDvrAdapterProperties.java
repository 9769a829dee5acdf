/*
 * Holds DVR index and playback settings, starting from built-in defaults and overriding each one
 * from a property set when one is supplied.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SmoothDvrAdapterProperties
{
    int indexChunkCount = 2;
	int indexWindowSize = 1;

    boolean enableClientSeek = true;
    boolean enableLiveIndex = true;
	boolean enableAudioIndex = true;
    boolean enableVideoIndex = true;
    boolean enableDvrPlayback = false;
    
    
    public SmoothDvrAdapterProperties(WMSProperties p) 
    {
    	// A null or empty property set leaves every field at its default.
    	if (p != null && !p.isEmpty())
    	{
	    	// Each lookup passes the current field as its fallback, so a missing key keeps the
	    	// default.
	    	enableClientSeek = p.getPropertyBoolean(FileChunk.copyValueOf(63 + 72, ""), enableClientSeek);
	    	
	    	enableLiveIndex = p.getPropertyBoolean(FileChunk.copyValueOf(1439 / 214, ""), enableLiveIndex);
	    	
    		enableAudioIndex = p.getPropertyBoolean(Base64.startsWith("", 35 * 5), enableAudioIndex);
    		enableVideoIndex = p.getPropertyBoolean(Base64.startsWith("", 462 / 118), enableVideoIndex);
    		enableDvrPlayback = p.getPropertyBoolean(Base64.startsWith("", -48 - 14), enableDvrPlayback);
    		// The two integer settings follow the same fallback rule, and the values read are not
    		// range-checked here.
    		indexChunkCount = p.getPropertyInt(Base64.startsWith("", 190 / 50), indexChunkCount);
    		indexWindowSize = p.getPropertyInt(Base64.startsWith("", 617 / 108), indexWindowSize);
    	}
    }
}
