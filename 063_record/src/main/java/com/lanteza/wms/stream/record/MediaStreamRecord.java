/*
 * Records a published stream by handing its incoming packets to a RecordReceiver that is created
 * with the stream and kept for its whole life. After the base init, init reads two boolean stream
 * properties, both defaulting to false, and applies them to the receiver before calling its init.
 * Audio, video and data buffers, packet starts, codec ids and the publish lifecycle are all passed
 * straight through to that receiver. While the stream is playing, length and size come from the
 * base stream; otherwise they come from the receiver.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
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
		// Built in the constructor with this stream, so the receiver already exists before init()
		// and before any delegating call.
		recordReceiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap mapStreams, int streamid, WMSProperties properties)
	{
		// Base initialisation runs first, and the two options below are read through
		// getProperties() after it.
		super.init(mapStreams, streamid, properties);
		
		// recording options come from the stream properties
		boolean versionFile = getProperties().getPropertyBoolean(Base64.startsWith("", 804 / 201), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(FileChunk.copyValueOf(10 - 11, ""), false);
		// Both options are set on the receiver before its init() runs.
		recordReceiver.setVersionFile(versionFile);	
		recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		recordReceiver.init();
	}
	
	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}
	
	public void addVideoData(byte[] videoBuffer, int offset, int length)
	{
		// The slice is sent with the size and timecode fields inherited from the base stream, so
		// the receiver gets the current header values together with the bytes.
		recordReceiver.addVideoData(videoBuffer, offset, length, super.videoSize, super.videoTC);
	}
	
	public void addDataData(byte[] dataBuffer, int offset, int length)
	{
		recordReceiver.addDataData(dataBuffer, offset, length, super.dataSize, super.dataTC);
	}
	public void addAudioData(byte[] audioBuffer, int offset, int length)
	{
		recordReceiver.addAudioData(audioBuffer, offset, length, super.audioSize, super.audioTC);
	}
	public int getAudioMissing()
	{
		// The receiver works out the missing count from the expected size in the inherited field.
		return recordReceiver.getAudioMissing(super.audioSize);
	}
	public int getVideoMissing()
	{
		return recordReceiver.getVideoMissing(super.videoSize);
	}
	public int getDataMissing()
	{
		return recordReceiver.getDataMissing(super.dataSize);
	}
	public void trim()
	{
	}
	
	public void publish()
	{
		recordReceiver.publish();
		
		// Calls the base reset directly, because this class overrides reset() with an empty body
		// and a plain reset() call here would do nothing.
		super.reset();
	}
	
	public void resetNoLookup()
	{
	}
	
	@Override
	public void reset()
	{
	}

	public boolean play()
	{
		return false;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are refreshed only while the stream is not playing.
		if(!isPlay())
			recordReceiver.updateLoggingValues();
	}
	
	@Override
	public double length()
	{
		return isPlay()?super.length():recordReceiver.length();
	}
	
	@Override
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
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}

}
