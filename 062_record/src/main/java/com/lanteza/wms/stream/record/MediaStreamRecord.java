/*
 * A recording media stream that passes published audio, video and data payloads to a
 * RecordReceiver created in the constructor. init reads four boolean settings from the stream
 * properties and hands them to the receiver before calling the receiver's own init. Each add*Data
 * and get*Missing call copies the per-track timecode and frame size fields under the inherited
 * lock, then calls the receiver outside that lock. The generic reset, trim and resetNoLookup do
 * nothing, and play returns false. The recording is reset through resetRecord, and length and size
 * come from the receiver unless the stream is in play mode.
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
	 * Created once per instance and never reassigned in this class, so every delegating method
	 * below reaches the same receiver.
	 */
	private RecordReceiver receiver = null;

    public MediaStreamRecord() {
        receiver = new RecordReceiver(this);
    }
    
    public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
    {
        super.init(streamMap, streamid, properties);

        // The second argument is the fallback when the property is absent: the first three flags
        // default to false, while useCalculatedAudioTimecodes defaults to true.
        boolean versionfile = getProperties().getPropertyBoolean(JSON.copyValueOf("", 11 * 5), false);
        boolean waitforvideo = getProperties().getPropertyBoolean(JSON.copyValueOf("", 108 + 54), false);
        boolean audiowaitforvideo = getProperties().getPropertyBoolean(Base64.endsWith(-41 - 38, ""), false); //wait for first video packet before saving audio
        boolean useCalculatedAudioTimecodes = getProperties().getPropertyBoolean(Base64.endsWith(117 - 105, ""), true);

        // The setters run before receiver.init(), so the receiver starts with these property
        // values.
        receiver.setVersionFile(versionfile);
        receiver.setWaitForVideoKeyFrame(waitforvideo);
        receiver.setAudioWaitForVideoKeyFrame(audiowaitforvideo);
        receiver.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes);
        
        receiver.init();
    }

    public void resetRecord()
    {
        receiver.resetRecord();
    }

    public void addVideoData(byte[] videoData, int soff, int sz)
    {
        int sizeFrame = 0; 
        long frame_time = 0;
        
        // Reading videoTC and videoSize together under lock gives the receiver a matching
        // timestamp and size pair even if another thread updates them. The receiver call stays
        // outside the lock, so writing does not hold it.
        synchronized(lock)			//apply stored timestamp to packet
        {
        	frame_time = videoTC;
        	sizeFrame = videoSize;
        }

        receiver.addVideoData(videoData, soff, sz, sizeFrame, frame_time);
    }

    public void addDataData(byte[] dataData, int soff, int sz)
    {
    	int sizeFrame = 0; 
        long frame_time = 0;
        
        // This uses the same snapshot pattern as video, with the data track's timecode and size
        // fields.
        synchronized(lock)			//apply stored timestamp to packet
        {
        	frame_time = dataTC;
        	sizeFrame = dataSize;
        }

        receiver.addDataData(dataData, soff, sz, sizeFrame, frame_time);
    }
    
    public void addAudioData(byte[] audioData, int soff, int sz)
    {
    	int sizeFrame = 0;
        long frame_time = 0;

        synchronized(lock)			//apply stored timestamp to packet
        {
        	frame_time = audioTC;
        	sizeFrame = audioSize;
        }
                
        receiver.addAudioData(audioData, soff, sz, sizeFrame, frame_time);
    }
    
    public int getAudioMissing()
    {
    	int sizeFrame = 0;
    	// Only the expected frame size is copied here; the missing count itself comes from the
    	// receiver.
    	synchronized(lock)
        {
    		sizeFrame = audioSize;
        }
        return receiver.getAudioMissing(sizeFrame);
    }
    
    public int getVideoMissing()
    {
    	int sizeFrame = 0;
    	synchronized(lock)
        {
    		sizeFrame = videoSize;
        }
        return receiver.getVideoMissing(sizeFrame);
    }
    
    public int getDataMissing()
    {
    	int sizeFrame = 0;
    	synchronized(lock)
        {
    		sizeFrame = dataSize;
        }
        return receiver.getDataMissing(sizeFrame);
    }
    
    public void publish()
    {
    	// The receiver publishes first, and then the inherited reset runs through super
    	// explicitly, because this class's own reset override does nothing.
    	receiver.publish();
        super.reset();
    }

    public boolean play()
    {
        // A recording stream does not serve playback, so play always reports false.
        return false;
    }
    
    public void trim()
    {
    }

    @Override
    public void reset()
    {
    	// recording streams ignore the generic reset; see resetRecord()
    }

    public void resetNoLookup()
    {
    }
    
    /**
     * Calculate logging values.
     */
    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        // Receiver statistics are refreshed only while the stream is not in play mode; the
        // inherited values are always updated.
        if(!isPlay())
           receiver.updateLoggingValues();
    }
    
    /**
	 * Returns the length of the stream.
	 * 
	 * @return double
	 */
    public double length()
    {
        // In play mode the inherited length is used; otherwise the length comes from the receiver.
        if (isPlay())
            return super.length();
        else
            return receiver.length();
    }
    
	/**
	 * Returns the size of the stream.
	 * 
	 * @return long
	 */
    public long size()
	{
        if (isPlay())
            return super.size();
        else
            return receiver.size();
     
	}
    
    public void startPublishing()
    {
        receiver.startPublishing();
    }
    
    public void stopPublishing()
    {
    	receiver.stopPublishing();;
    }
    
    public void setVersionFile(boolean versionFile)
    {
        receiver.setVersionFile(versionFile);
    }
    
    public void startAudioPacket()
    {
    	receiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
    	receiver.startVideoPacket();
    }
    
    public void startDataPacket()
    {
    	receiver.startDataPacket();
    }
    
    /**
     * The publish codec getters and setters delegate straight to the receiver, which holds the
     * codec ids.
     */
    public int getPublishVideoCodecId()
    {
    	return receiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return receiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	receiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
    	receiver.setAudioCodecId(audioCodecId);
    }
    
}
