/*
 * Receives a repeated Cupertino live stream on an edge and feeds it into a local packetizer. Video
 * data arrives in pieces that are collected into a buffer of one frame. When a frame is complete
 * it is deserialized into a repeater holder whose type starts, ends or extends a chunk on the
 * packetizer, or carries a switchStream message that replaces the packetizer. Audio and data
 * pieces are only counted against their frame sizes and dropped. The packetizer is first replaced
 * on the first video call, and close removes it from the stream map.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private IMediaStream parent = null;
	/**
	 * Buffer for the frame being assembled; null between frames and allocated at frameSize by
	 * initVideoObj.
	 */
	private byte[] packet = null;
	private String localStreamName = null;
	private String localPacketizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Counts add-to-chunk messages since the last end-of-chunk message.
	 */
	private int tsCount = 0;
	
	/**
	 * True until the first video data arrives, which triggers a one-time packetizer reset.
	 */
	private boolean initPacketizer = true;
	
    public void init(IMediaStream parent)
    {
    	super.init(parent);
    	this.parent = parent;
      	this.appInstance = this.parent.getStreams().getAppInstance();
		this.localStreamName = this.parent.getName();
		System.out.println("this.localStreamName: " + this.localStreamName);
		// The parsed id's name is used; names containing :// are URLs and are mapped back to a
		// stream name, keeping the parent's name if decoding returns null.
		String rawStreamName = MediaCasterItem.parseIdString(this.localStreamName).getName();
		if (rawStreamName.indexOf("://") >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(rawStreamName);
			if (decodedStreamName != null)
				this.localStreamName = decodedStreamName;
			
		}
		else
			this.localStreamName = rawStreamName;

		// Together with localStreamName, this name keys every packetizer lookup, create and remove
		// in this class.
		this.localPacketizerName = this.parent.getLiveStreamPacketizer();
    }
    
    public void close()
    {
    	super.close();
    	// Removes the packetizer held under the same stream and packetizer names used when
    	// creating it.
    	parent.getStreams().removeLiveStreamPacketizer(localStreamName, localPacketizerName);    	
    }
    
    public String getContextStr()
    {
    	return this.appInstance.getApplication().getName() + "/" + this.appInstance.getName() + "/" + localStreamName;
    }

    private void initLiveStreamPacketizer()
    {
		MediaStreamMap streams = this.parent.getStreams();
        ILiveStreamPacketizer liveStreamPacketizer = null;

        WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).info("CupertinoStreamerLiveRepeaterReceiver.initLiveStreamPacketizer: " + getContextStr());

		// Remove and recreate run under the map's packetizer lock, so they form one step for any
		// code that also takes this lock.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(localStreamName, localPacketizerName);
			// The create flag gives a fresh packetizer after the removal, which is then marked as
			// a repeater edge.
			liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
        	liveStreamPacketizer.setRepeaterEdge(true);
		}
    }    
    
    /**
     * Bytes still needed to finish the current frame; with frameSize 100 and 40 bytes received it
     * returns 60.
     */
    public int getAudioMissing(int frameSize)
    {
        return frameSize - this.audioLevel;
    }

    public int getDataMissing(int frameSize)
    {
        return frameSize - this.dataLevel;
    }
    
    public int getVideoMissing(int frameSize)
    {
        return frameSize - this.videoLevel;
    }
    
    public void addAudioData(byte[] buffer, int offset, int length, int frameSize, long milli)
    {
    	// Audio bytes are not stored; the level only tracks frame progress and resets once it
    	// reaches frameSize, for example after 60 then 40 bytes of a 100-byte frame.
    	this.audioLevel += length;
        if(this.audioLevel >= frameSize)
        {
            this.audioLevel = 0;
        }
    }
    
    public void addDataData(byte[] buffer, int offset, int length, int frameSize, long milli)
    {
    	this.dataLevel += length;
        if(this.dataLevel >= frameSize)
        {
            this.dataLevel = 0;
        }
    }    
    
    
    private void initVideoObj(int frameSize)
    {
       	// Allocation happens only when packet is null, which is at the start of each frame because
       	// a completed frame nulls it below.
       	if (packet == null) {
    		packet = new byte[frameSize];
            this.videoLevel = 0;
       	}
    }
    
    public void addVideoData(byte[] buffer, int offset, int length, int frameSize, long milli)
    {   
    	if (initPacketizer)
    	{
    		initLiveStreamPacketizer();
    		initPacketizer = false;
    	}
		initVideoObj(frameSize);

		// add to video packet
		try
		{
			// If the piece does not fit in the buffer the copy throws and is logged, yet the level
			// below still advances by length.
			System.arraycopy(buffer, offset, packet, this.videoLevel, length);
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).error("CupertinoStreamerLiveRepeaterReceiver.addVideoData[1]: " + e.toString());
		}
    	this.videoLevel += length;

		try
		{
		    // Dispatch happens only once the whole frame has arrived.
		    if(this.videoLevel >= frameSize && packet != null)
		    {
		    	MediaStreamMap streams = this.parent.getStreams();
		        ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
		    	if (liveStreamPacketizer != null)
		    	{
		    		if (liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		    		{
		    			LiveStreamPacketizerCupertino cupertinoPacketizerStreamer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
		    			// Touches the packetizer with the current time on every complete frame.
		    			cupertinoPacketizerStreamer.touch(System.currentTimeMillis());

		    			// The whole buffer is one serialized holder; a null result skips dispatch.
		    			CupertinoRepeaterHolder ph = CupertinoRepeaterHolder.deserialize(packet, 0, packet.length);
		    			if (ph != null)
		    			{
		    				switch (ph.getRepeaterType()) {
		    					// Type 1 opens a chunk with the id, stream mode, codecs, timecode
		    					// and encryption data carried in the holder.
		    					case 1:
		    						cupertinoPacketizerStreamer.startChunkTS(ph.getChunkId(), true, ph.getStreamMode(), ph.getVideoCodec(), 
		    								ph.getAudioCodec(), ph.getTimecode(), ph.getEncUrl(), ph.getEncRepeaterBytes());
		    						break;
		    					// Type 2 closes the current chunk at the holder's timecode and
		    					// resets tsCount.
		    					case 2:
		    						tsCount = 0;
		    						cupertinoPacketizerStreamer.endChunkTS(ph.getTimecode());
		    						break;
		    					// Type 3 appends the holder's payload to the open chunk.
		    					case 3:
		    						tsCount++;
		    						cupertinoPacketizerStreamer.addToChunkTS(ph.getHolder());
		    						break;
		    					// Type 100 carries a text message; only switchStream acts,
		    					// replacing the packetizer the same way initLiveStreamPacketizer
		    					// does, and other messages and types are ignored.
		    					case 100:
		    						if (ph.getRepeaterMessage().equals("switchStream"))	{
	    						    	synchronized(streams.getLiveStreamPacketizerLock())
	    								{
	    									streams.removeLiveStreamPacketizer(localStreamName, localPacketizerName);
	    						        	liveStreamPacketizer = streams.getLiveStreamPacketizer(localStreamName, localPacketizerName, true);
	    						        	liveStreamPacketizer.setRepeaterEdge(true);
	    									LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
	    									
	    								}
		    						}
		    						break;
		    				}
		    			}		    			
		    		}
		    	}
		    }
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(CupertinoStreamerLiveRepeaterReceiver.class).error("CupertinoStreamerLiveRepeaterReceiver.addVideoData[2]: " + e.toString());
		}
		
	    // The buffer is dropped after every complete frame, even if dispatch failed, so the next
	    // piece starts a new frame.
	    if(this.videoLevel >= frameSize)
	    {
	        this.videoLevel = 0;
	        packet=null;
	    }
    }

}
