/*
 * MediaStreamRecord is a MediaStream that passes incoming audio, video and data bytes to a
 * RecordReceiver, which it builds in the constructor. Each add method reads its track's current
 * timecode and size under the shared lock and then gives them to the receiver along with the
 * bytes. init must run before use. It calls the superclass init, reads two boolean properties,
 * passes them to the receiver and then initializes the receiver. length and size come from the
 * superclass while isPlay() is true and from the receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver receiver = null;
	
	public MediaStreamRecord() {
		receiver = new RecordReceiver(this);
	}
	
	@Override
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties decoderProps)
	{
		super.init(streamMap, streamId, decoderProps);
		
		// Both flags are false when the property is absent, and both are applied before
		// receiver.init() so the receiver starts with them already set.
		boolean versionFile = getProperties().getPropertyBoolean(JSON.endsWith("", 47 * 43), false);
		boolean waitForVidoKeyFrame = getProperties().getPropertyBoolean(JSON.endsWith("", 49 + 36), false);
		
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForVidoKeyFrame);
		receiver.init();
	}
	
	public void resetRecord(){
		receiver.resetRecord();
	}
	
	public void trim() {
	}	

	public void addVideoData(byte[] buffer, int startIndex, int length) {
		long ts;
		int pos;
		
		// The timecode and size are read as a pair under the lock, so the receiver never gets a
		// timecode from one update and a size from another; the receiver call itself runs outside
		// the lock.
		synchronized(this.lock) {
			ts = videoTC; 
		    pos = videoSize;
		}

		receiver.addVideoData(buffer, startIndex, length, pos, ts);
	}
	
	public void addDataData(byte[] buffer, int startIndex, int length) {
		long ts;
		int pos;
		
		synchronized(this.lock) {
			ts = dataTC; 
		    pos = dataSize;
		}
		receiver.addDataData(buffer, startIndex, length, pos, ts);
	}

	public void addAudioData(byte[] buffer, int startIndex, int length) {
		long ts;
		int pos;
		
		synchronized(this.lock) {
			ts = audioTC; 
		    pos = audioSize;
		}
		
		receiver.addAudioData(buffer, startIndex, length, pos, ts);
	}	

	/**
	 * The missing count comes from the receiver, based on the audio size read under the lock; the
	 * video and data methods follow the same pattern.
	 */
	public int getAudioMissing(){
		int pos = 0;
		
		synchronized(this.lock) {
		    pos = audioSize;
		}
		
		return receiver.getAudioMissing(pos);
	}
	
	public int getVideoMissing(){
		int pos = 0;
		
		synchronized(this.lock) {
		    pos = videoSize;
		}
		
		return receiver.getVideoMissing(pos);
	}
	
	public int getDataMissing(){
		int pos = 0;
		
		synchronized(this.lock) {
		    pos = dataSize;
		}
		
		return receiver.getDataMissing(pos);
	}
	
	public boolean play() {
		// no-op
		return false;
	}

	public void resetNoLookup(){
		// no-op
	}
	
	public void reset()
	{
		// no-op		
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();
		// The receiver only contributes its logging values while the stream is not in play mode.
		if (!isPlay())
			receiver.updateLoggingValues();		
	}

	public double length()
	{
		if (isPlay())
			return super.length();
		else
			return receiver.length();
	}

	public long size()
	{
		if (isPlay())
			return super.size();
		else
			return receiver.size();
	}

	/**
	 * The receiver publishes first, and only then is the superclass state reset.
	 */
	public void publish() {
		receiver.publish();
		super.reset();
	}
	
	public void startPublishing(){
		receiver.startPublishing();
	}
	
	public void stopPublishing(){
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean set){
		receiver.setVersionFile(set);
	}

	public void startAudioPacket(){
		receiver.startAudioPacket();
	}

	public void startVideoPacket(){
		receiver.startVideoPacket();
	}
	
	public void startDataPacket(){
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId(){
		return receiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId(){
		return receiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId){
		receiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId){
		receiver.setAudioCodecId(audioCodecId);
	}
}
