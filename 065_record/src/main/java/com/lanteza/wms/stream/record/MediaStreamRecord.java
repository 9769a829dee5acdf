/*
 * Records a published stream by passing each incoming audio, video and data packet to a
 * RecordReceiver that the constructor creates. With each packet it also passes the stream's
 * current timecode and total size for that packet type. init must run before any packets arrive:
 * it sets two boolean properties on the receiver and then calls the receiver's own init. Each
 * timecode and size pair is read together under the inherited lock, but the receiver is called
 * outside that lock. Several inherited playback methods are overridden to do nothing or to return
 * false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Built once per instance and handed this stream, so the receiver and the stream refer to each
	 * other for the stream's whole life.
	 */
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap parent, int audio_received_packets, WMSProperties props)
	{
		// The parent init must run first so that getProperties returns this stream's properties
		// before the two flags are read. Both flags default to false when the property is absent.
		super.init(parent,audio_received_packets,props);
		
		boolean isUseVersion = this.getProperties().getPropertyBoolean(JSON.subSequence("", -56 - 36), false);
		boolean isWaitForKeyFrame = this.getProperties().getPropertyBoolean(Base64.indexOf(62 - -20, ""), false);
		recordReceiver.setVersionFile(isUseVersion);
		recordReceiver.setWaitForVideoKeyFrame(isWaitForKeyFrame);
		// The receiver's init runs only after both flags are set, so it sees their final values.
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();		
	}

	public void addVideoData(byte[] data, int start, int size)
	{
		long timecode;
		int totalsize;
		// Timecode and total size are copied together under the lock so that a concurrent update
		// cannot pair one packet's timecode with another packet's size.
		synchronized (lock)
		{
			timecode = videoTC;
			totalsize = videoSize;
		}

		recordReceiver.addVideoData(data, start, size, totalsize, timecode);
	}

	public void addDataData(byte[] data, int start, int size)
	{
		long timecode;
		int totalsize;
		synchronized (lock)
		{
			timecode = dataTC;
			totalsize = dataSize;
		}

		recordReceiver.addDataData(data, start, size, totalsize, timecode);
	}
	
	public void addAudioData(byte[] data, int start, int size)
	{
		long timecode;
		int totalsize;
		synchronized (lock)
		{
			timecode = audioTC;
			totalsize = audioSize;
		}

		recordReceiver.addAudioData(data, start, size, totalsize, timecode);
	}

	public int getAudioMissing()
	{
		int totalsize;
		synchronized (lock)
		{
			totalsize = audioSize;
		}
		// The receiver works out the missing count from the total size copied above.
		return recordReceiver.getAudioMissing(totalsize);
	}

	public int getVideoMissing()
	{
		int totalsize;
		synchronized (lock)
		{
			totalsize = videoSize;
		}
		return recordReceiver.getVideoMissing(totalsize);
	}
	
	public int getDataMissing()
	{
		int totalsize;
		synchronized (lock)
		{
			totalsize = dataSize;
		}
		return recordReceiver.getDataMissing(totalsize);
	}
	
	public void publish()
	{
		// The receiver publishes first. The parent reset is then called directly, because this
		// class's own reset is empty.
		recordReceiver.publish();
		super.reset();
	}

	public void resetNoLookup()
	{
		
	}
	
	public void reset()
	{
		
	}
	
	public void trim()
	{
		
	}
	
	public boolean play()
	{
		return false;
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
	

	public double length()
	{
		double duration = 0;
		// While the stream is playing, the inherited length is used. Otherwise the length comes
		// from what the receiver has recorded, and size follows the same rule.
		if (isPlay())
			duration = super.length();
		else
			duration = recordReceiver.length();
		return duration;
	}

	public long size()
	{
		long bytes = 0;
		if (isPlay())
			bytes = super.size();
		else
			bytes = recordReceiver.size();
		return bytes;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean isUseVersionFile)
	{
		recordReceiver.setVersionFile(isUseVersionFile);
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
		
	public void setPublishVideoCodecId(int codecId)
	{
		recordReceiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		recordReceiver.setAudioCodecId(codecId);
	}

}
