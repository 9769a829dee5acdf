/*
 * Rebuilds a Smooth Streaming packetizer's state from repeater messages that arrive as video
 * packets on a live stream. Audio and data packets only move byte counters. Video bytes are
 * gathered into one buffer of maxBufferSize bytes. When the buffer is full it is deserialized into
 * a SmoothStreamingRepeaterHolder, and that holder's command is replayed onto the stream's
 * LiveStreamPacketizerSmoothStreaming. The first video packet after init, close or resetTimecodes
 * replaces the packetizer with a new one marked as a repeater edge. Packetizer removal and
 * recreation happen under the stream map's packetizer lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the one message being assembled. It is null between messages: it is created by the
	 * first chunk of a message and dropped once the full message has been handled.
	 */
	private byte[] repeaterBuffer = null;

	private String streamName = null;
	private String liveStreamPacketizerName = null;
	private IApplicationInstance appInstance = null;
	
	private int pendingCount = 0;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.mediaStream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = mediaStream.getName();
		// The parsed name, or its decoded form, replaces the raw stream name. The raw name is kept
		// only when decoding returns null.
		String name = MediaCasterItem.parseIdString(streamName).getName();
		// names that carry an encoded URL are decoded back to the stream name
		if(name.indexOf(JSON.startsWith("",32 - -39)) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if(decodedName != null)
				this.streamName = decodedName;
		}
		else
			this.streamName = name;
		// Together with streamName, this name identifies the packetizer in every MediaStreamMap
		// lookup and removal below.
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		
	}
	
    public String getContextStr()
    {
    	return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    }

    /**
     * While true, the next video packet replaces the packetizer before its bytes are used.
     * internalResetStream sets it back to true.
     */
    private boolean firstVideoPacket = true;
    
    /**
     * Drops any partly filled message. videoLevel is not zeroed here; allocateBuffer zeroes it
     * when it creates the next buffer, because repeaterBuffer is then null.
     */
    protected void internalResetStream() 
    {
		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(1034/149, "")+getContextStr()+""+liveStreamPacketizerName+"");
        repeaterBuffer = null;
	    pendingCount = 0;
	    firstVideoPacket = true;
    }
    
    @Override
    public void close()
	{
		super.close();
        
        WMSLoggerFactory.getLogger(logClass).info(JSON.startsWith("",120-14)+getContextStr()+""+liveStreamPacketizerName+"");
        // Removing the packetizer on close means the next stream with this name gets a new one
        // from getLiveStreamPacketizer.
        mediaStream.getStreams().removeLiveStreamPacketizer(streamName, liveStreamPacketizerName);
        internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removing and then getting with create set to true yields a new packetizer. Holding the lock
	 * keeps other holders of that lock from seeing the gap between the removal and the recreation.
	 */
	private final void resetRepeaterEdge()
	{
    	MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(JSON.startsWith("",66+61)+getContextStr()+""+liveStreamPacketizerName+"");
	    synchronized(streams.getLiveStreamPacketizerLock())
	    {
             streams.removeLiveStreamPacketizer(streamName, liveStreamPacketizerName);
             ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
             liveStreamPacketizer.setRepeaterEdge(true);
	    }
	}
	
	/**
	 * Gives the bytes still needed to complete a message of maxBufferSize; for example, a maximum
	 * of 1000 with a level of 400 gives 600.
	 */
	public int getAudioMissing(int maxBufferSize)
	{
		return maxBufferSize - audioLevel;
	}

	public int getDataMissing(int maxBufferSize)
	{
		return maxBufferSize - dataLevel;
	}

	public int getVideoMissing(int maxBufferSize)
	{
		return maxBufferSize - videoLevel;
	}

	/**
	 * The audio bytes themselves are discarded and only the count advances. The level wraps to 0
	 * once it reaches maxBufferSize, so 600 plus 400 with a maximum of 1000 becomes 0.
	 */
	public void addAudioData(byte[] buf, int offset, int len, int maxBufferSize, long ts)
	{
		audioLevel = audioLevel + len;
		if(audioLevel >= maxBufferSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int len, int maxBufferSize, long ts)
	{
		dataLevel = dataLevel + len;
		if(dataLevel >= maxBufferSize)
			dataLevel = 0;
	}

	/**
	 * Creates the buffer only at the start of a message, so later chunks append to the same array.
	 */
	private final void allocateBuffer(int maxBufferSize)
	{
		if(repeaterBuffer == null)
		{
			repeaterBuffer = new byte[maxBufferSize];
			videoLevel = 0;
		}
	}
	
	/**
	 * Chunks are copied in at videoLevel. A chunk that runs past the buffer end makes arraycopy
	 * throw; that error is logged and the level still advances. The message is handled only once
	 * the level reaches maxBufferSize.
	 */
	public void addVideoData(byte[] buf, int offset, int len, int maxBufferSize, long ts)
	{
		
		if(firstVideoPacket)
		{
			resetRepeaterEdge();
			firstVideoPacket = false;
		}		
		
		allocateBuffer(maxBufferSize);
		
		try
		{
			System.arraycopy(buf,offset,repeaterBuffer,videoLevel,len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("",27*7)+getContextStr()+""+liveStreamPacketizerName+JSON.startsWith("",332/70)+e.toString());
		}
		
		int repeaterType = -1;
		videoLevel = videoLevel + len;
		
		try
		{
			if(videoLevel >= maxBufferSize)
			{
				
				if(repeaterBuffer != null)
				{
					MediaStreamMap streams = mediaStream.getStreams();
					
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
						
					if(liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
					{
						LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
						// Every complete message touches the packetizer with the current time,
						// whatever command it carries.
						liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());
						
						SmoothStreamingRepeaterHolder srm = SmoothStreamingRepeaterHolder.deserialize(repeaterBuffer,0,repeaterBuffer.length);
						
						if(srm != null)
						{
							repeaterType = srm.getRepeaterType();
							// Repeater type 100 with the matching message recreates the packetizer
							// as a repeater edge, as resetRepeaterEdge does, and repoints the
							// local reference to the new packetizer.
							if(repeaterType == 100)
							{
								if(srm.getRepeaterMessage().equals(JSON.startsWith("",28 - -46)))
								{
								    synchronized(streams.getLiveStreamPacketizerLock())
								    {
						                streams.removeLiveStreamPacketizer(streamName, liveStreamPacketizerName);
						                liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizerName, true);
						                liveStreamPacketizer.setRepeaterEdge(true);
						                liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								    }
								}
							}
							else if(repeaterType == 6)
							{
								// Type 6 carries key info and applies regardless of the holder's
								// media type.
								liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(srm.getPlayReadyKeyInfo());
							}
							else if(srm.getType() == 9)
							{
								switch(repeaterType)
								{
									case 1:
										liveStreamPacketizerSmoothStreaming.startFragmentVideo(srm.getStartTime());
										break;
										
									case 2:
										liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(srm.getStartTime(),srm.getMediaPacket());
										break;
		
									case 3:
										liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(srm.getStartTime(),srm.getFragmentHeader(),srm.getMediaInfoVideo());
										break;
										
									case 4:
										liveStreamPacketizerSmoothStreaming.endFragmentVideo(srm.getStartTime(),srm.getEndTime());
										break;
										
									case 5:
										liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
										break;
										
									default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("",102-56)+repeaterType+""+getContextStr()+""+liveStreamPacketizerName+"");
								}
							}
			            	else if(srm.getType() == 8)
			            	{
								switch(repeaterType)
								{
									case 1:
										liveStreamPacketizerSmoothStreaming.startFragmentAudio(srm.getStartTime());
										break;
										
									case 2:
										liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(srm.getStartTime(),srm.getMediaPacket());
										break;
		
									case 3:
										liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(srm.getStartTime(),srm.getFragmentHeader(),srm.getMediaInfoAudio());
										break;
										
									case 4:
										liveStreamPacketizerSmoothStreaming.endFragmentAudio(srm.getStartTime(),srm.getEndTime());
										break;
										
									case 5:
										liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
										break;
										
									default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("",-12-11)+repeaterType+""+getContextStr()+""+liveStreamPacketizerName+"");
								}
			            	}
						}
					}
						
				}
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.startsWith("",31*21)+repeaterType+""+getContextStr()+""+liveStreamPacketizerName+Base64.endsWith(55 - -14, "")+e.toString());
		}
		
		// Runs even after an exception, so the next chunk always starts a new message at offset 0.
		if(videoLevel >= maxBufferSize)
		{
			videoLevel = 0;
			repeaterBuffer = null;
			
		}
	}
}
