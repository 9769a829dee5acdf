/*
 * Holds a stream source's audio, video and data parts together with its decoder frame-size limits.
 * init first initialises the three parts and then reads each limit from properties, keeping the
 * current value as the fallback. The video part's init reads this object's properties through the
 * stream, so they must be filled in before init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource {

	private TranscoderStreamSourceAudio audioSource = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo videoSource = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData dataSource = new TranscoderStreamSourceData();

	/**
	 * Starts empty; only values present when init runs override the size limits.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	/**
	 * Default decoder limits are 7680 by 4320 at most and 32 by 32 at least.
	 */
	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;

	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		// The parts are initialised before the limits are read, and each receives the same
		// transcoder and stream.
		audioSource.init(transcoder, stream);
		videoSource.init(transcoder, stream);
		dataSource.init(transcoder, stream);

		// Each limit keeps its current value when the property is absent, so values set through
		// the setters before init serve as fallbacks.
		decoderFrameSizeWidthMax = properties.getPropertyInt(Base64.indexOf(55*59,""), decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(JSON.endsWith("",74+58), decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMax = properties.getPropertyInt(JSON.endsWith("",23*37), decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(JSON.endsWith("",1001/192), decoderFrameSizeHeightMin);
	}
	
	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	/**
	 * Returns a fixed lookup string whatever the state.
	 */
	public String toString()
	{
		return Base64.indexOf(1100/218,"");
	}

	public TranscoderStreamSourceAudio getAudio() {
		return audioSource;
	}

	public TranscoderStreamSourceVideo getVideo() {
		return videoSource;
	}


	public TranscoderStreamSourceData getData() {
		return dataSource;
	}
	
	public boolean isLogStop() 
	{
		return logStop;
	}

	public void setLogStop(boolean logStop) 
	{
		this.logStop = logStop;
	}

	public long getDecoderFrameSizeWidthMax() 
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin() 
	{
		return decoderFrameSizeWidthMin;
	}

	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin) 
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax() 
	{
		return decoderFrameSizeHeightMax;
	}

	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax) 
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin() 
	{
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin) 
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}

}
