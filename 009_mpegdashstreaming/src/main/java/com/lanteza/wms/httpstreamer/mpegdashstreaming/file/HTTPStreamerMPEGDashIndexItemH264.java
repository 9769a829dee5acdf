/*
 * Extends the base index item with the first and last video sample numbers of a segment; toString
 * reports them after the index and the start and stop timecodes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{	
    /**
     * Both sample numbers stay 0 until they are set.
     */
    private long startVideoSample = 0;
    private long lastVideoSample = 0;
    
    public long getStartVideoSample()
    {
    	return startVideoSample;
    }
    
    public void setStartVideoSample(long sample)
    {
    	this.startVideoSample = sample;
    }
    
    public long getLastVideoSample()
    {
    	return lastVideoSample;
    }

    public void setLastVideoSample(long sample)
    {
    	this.lastVideoSample = sample;
    }

    @Override
    public String toString()
    {
        return String.format(JSON.copyValueOf("", 4), getIndex(), getStartTimecode(), getStopTimecode(), startVideoSample, lastVideoSample);
    }
}
