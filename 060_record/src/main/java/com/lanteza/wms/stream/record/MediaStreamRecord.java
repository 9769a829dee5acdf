/*
 * Records a published stream by passing its incoming audio, video and data packets to a
 * RecordReceiver, which is created in the constructor. init reads two boolean stream properties
 * and hands them to the receiver before calling the receiver's own init, so construction and then
 * init must come before any packet calls. Each add*Data method reads the current timecode and size
 * fields under the inherited lock, then calls the receiver outside that lock. length and size give
 * the superclass values while the stream is playing and the receiver's values otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap streamMap, int streamType, WMSProperties streamProperties) 
	{
		super.init(streamMap, streamType, streamProperties);
		
		// Both flags default to false when the property is absent; the property keys come from a
		// string lookup and are not written out here.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.concat("", -20-36), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.concat("", 104-65), false);
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);

		// The receiver is initialised only after both flags are set, so it starts with them
		// already in place.
		recordReceiver.init();		
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int offset, int length) 
	{
		long timecode=0;
		int size=0;

		// Reading the timecode and size together under the lock keeps the pair consistent while
		// another thread updates them; the receiver call stays outside the lock, so a slow write
		// does not hold it.
		synchronized(lock)
		{
			timecode = videoTC;
			size = videoSize;
		}

		recordReceiver.addVideoData(data, offset, length, size, timecode);
	}

	public void addDataData(byte[] data, int offset, int length) 
	{
		long timecode=0;
		int size=0;
		
		synchronized(lock)
		{
			timecode = dataTC;
			size = dataSize;
		}
		
		recordReceiver.addDataData(data, offset, length, size, timecode);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		long timecode=0;
		int size=0;
		
		synchronized(lock)
		{
			timecode = audioTC;
			size = audioSize;
		}

		recordReceiver.addAudioData(data, offset, length, size, timecode);
	}

	/**
	 * Only the current audio size is passed, and the receiver works out the missing count from it;
	 * the video and data variants below follow the same pattern.
	 */
	public int getAudioMissing()
	{
		int size=0;
		
		synchronized(lock)
		{
			size = audioSize;
		}
		
		return recordReceiver.getAudioMissing(size);
	}

	public int getVideoMissing()
	{
		int size=0;
		
		synchronized(lock)
		{
			size = videoSize;
		}
		
		return recordReceiver.getVideoMissing(size);
	}

	public int getDataMissing()
	{
		int size=0;

		synchronized(lock)
		{
			size = dataSize;
		}
		
		return recordReceiver.getDataMissing(size);
	}
	
	/**
	 * The receiver publishes first, then the inherited reset runs rather than the empty override
	 * below.
	 */
	public void publish() 
	{
		recordReceiver.publish();
		super.reset();
	}

	public void trim() 
	{
	}

	public boolean play() 
	{
		return false;
	}
	
	public void resetNoLookup()
	{
	}


	/**
	 * Left empty, so reset calls made through this type clear nothing; publish reaches the
	 * superclass reset directly instead.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	public void updateLoggingValues() 
	{
		super.updateLoggingValues();
		
		// The receiver's logging values are refreshed only when the stream is not in play mode.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}


	@Override
	public double length() 
	{
		
		double ret = 0.0;

		// While playing, the superclass supplies the value; otherwise it comes from what the
		// receiver has recorded.
		if (isPlay())
			ret = super.length();
		else
			ret = recordReceiver.length(); 

		return ret;
	}

	@Override
	public long size() 
	{
		long ret = 0;
		
		if (isPlay())
			ret = super.size();
		else
			ret =  recordReceiver.size(); 

		return ret;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean writeVersionFile)
	{
		recordReceiver.setVersionFile(writeVersionFile);
	}

	public void startAudioPacket() 
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket() 
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket() 
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}
}
