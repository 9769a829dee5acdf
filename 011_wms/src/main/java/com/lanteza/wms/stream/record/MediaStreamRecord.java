/*
 * Records a media stream by forwarding each incoming audio, video and data packet, with the base
 * stream's current size and timecode for that type, to one RecordReceiver created per instance.
 * init reads versionFile and recordWaitForVideoKeyFrame from the stream properties, both
 * defaulting to false, passes them to the receiver and only then calls the receiver's init.
 * Playback is not offered here, since play() returns false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		super();
		// The receiver is built in the constructor, so setVersionFile can reach it before init
		// runs.
		recordReceiver = new RecordReceiver(this);
	}
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties clientProperties)
	{
		super.init(streamMap, streamid, clientProperties);
		boolean versionFile = getProperties().getPropertyBoolean("versionFile", false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean("recordWaitForVideoKeyFrame", false);
		
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}	
	
	public void addVideoData(byte[] ba, int offset, int length)
	{
		// The base stream's videoSize and videoTC fields are passed as they stand at the time of
		// the call.
		recordReceiver.addVideoData(ba, offset, length, videoSize, videoTC);
	}
	public void addDataData(byte[] ba, int offset, int length)
	{
		recordReceiver.addDataData(ba, offset, length, dataSize, dataTC);
	}
	public void addAudioData(byte[] ba, int offset, int length)
	{
		recordReceiver.addAudioData(ba, offset, length, audioSize, audioTC);
	}
	
	public int getAudioMissing()
	{
		return recordReceiver.getAudioMissing(audioSize);
	}
	
	public int getVideoMissing()
	{
		return recordReceiver.getVideoMissing(videoSize);
	}
	
	public int getDataMissing()
	{
		return recordReceiver.getDataMissing(dataSize);
	}
	
	public void publish()
	{
		recordReceiver.publish();
		// The base reset is called by name because this class's own reset() does nothing.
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
	
	// Intentionally a no-op; publish() resets the base stream explicitly
	public void reset()
	{	
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	public double length()
	{
		// While playing, the base stream's length is reported; otherwise the receiver's recorded
		// length is.
		return isPlay()?super.length():recordReceiver.length();
	}

	public long size()
	{
		return isPlay()?super.size():recordReceiver.size();
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	public void stopPublishing()
    {
    	recordReceiver.stopPublishing();
    }
	
	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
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
}
