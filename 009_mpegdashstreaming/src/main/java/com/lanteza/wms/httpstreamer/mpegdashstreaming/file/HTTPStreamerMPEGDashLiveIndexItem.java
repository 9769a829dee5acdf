/*
 * Describes one live MPEG-DASH stream to the rest of the streamer. It holds the stream's media
 * properties: frame size, bitrates, timescales, frame and sample rates, and codec and encryption
 * info. It also keeps an ordered list of index items and the live packetizer that serves the
 * stream. Every media, video and audio init or chunk lookup here forwards its rate index, chunk
 * number or timecode to that packetizer, and logs any exception and returns null instead.
 * setLivePacketizer must be called before indexStream or any lookup does useful work.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{
	protected final static Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected final static String CLASSNAME = "";
	
	protected String metaData = null;
	
	/**
	 * Frame size and duration stay at -1 until a setter supplies a value, while the bitrate,
	 * timescale and rate fields below start at 0.
	 */
	protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    
    protected long bitrate = 0;
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    
    protected double frameRate = 0;
    protected int sampleRate = 0;

    protected long calculatedBitrate = 0;
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    
    protected String streamName = null;

    protected 	String mimeType = Base64.endsWith(43, CLASSNAME);
	/**
	 * Index items in the order they were added; a position returned by addIndexItem stays valid
	 * because this class only appends to the list.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();

	protected HTTPStreamerMPEGDashLiveIndex index = null;
    
	
	/**
	 * The codec info objects are created with the item, so their getters return an instance even
	 * before anything has filled them in.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	
	protected CencInfo encInfo = null;
	/**
	 * Source of all init and chunk data; stays null until setLivePacketizer is called.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

	/**
	 * Appends the item and returns its position, so the first call returns 0 and the third returns
	 * 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Returns null when i is at or past the item count; a negative i goes on to List.get, which
	 * throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int i)
	{
		if (i < items.size())
			return items.get(i);
		return null;
	}

	public void setEncInfo(CencInfo info)
	{
		this.encInfo = info;
	}
	
	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	
	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrate)
	{
		this.bitrateAudio = bitrate;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrate)
	{
		this.bitrateVideo = bitrate;
	}

	public String getAudioLang()
	{
		return audioLang;
	}
	
	public void setAudioLang(String language)
	{
		this.audioLang = language;
	}
	
	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}
	
    public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
    {
        this.livePacketizerMPEGDash = livePacketizer;
    }

	/**
	 * Returns quietly when no packetizer is set; otherwise hands this item itself to the
	 * packetizer's indexStream.
	 */
	public void indexStream(IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		if (livePacketizerMPEGDash == null)
			return;
		
		livePacketizerMPEGDash.indexStream(this);		
		
	}
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	/**
	 * With no packetizer set, the call throws NullPointerException, which is caught here, logged
	 * and answered with null like any other failure, so callers must handle a null init.
	 */
	public MPEGDashDashChunk getMediaInit(int rateIndex)
	{
		MPEGDashDashChunk init = null;
		try
		{
			init = livePacketizerMPEGDash.getMediaInit(rateIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 77), e);
		}
		return init;
	}

	/**
	 * The rate index and chunk number go to the packetizer unchanged; a failure is logged and
	 * yields null rather than propagating.
	 */
	public MPEGDashDashChunk getMediaChunk(int rateIndex, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunk(rateIndex, chunkNumber);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, -16), e);
		}
		return chunk;
	}

    /**
     * Looks the chunk up by timecode instead of by number, with the same null-on-failure rule as
     * getMediaChunk.
     */
    public MPEGDashDashChunk getMediaChunkByTime(int rateIndex, long timecode)
    {
        MPEGDashDashChunk chunk = null;
        try
        {
            chunk = livePacketizerMPEGDash.getMediaChunkByTime(rateIndex, timecode);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 12), e);
        }
        return chunk;
    }
    
	/**
	 * Video-only counterpart of getMediaInit, returning null when the packetizer is missing or
	 * throws.
	 */
	public MPEGDashDashChunk getVideoInit(int rateIndex)
	{
		MPEGDashDashChunk init = null;
		try
		{
			init = livePacketizerMPEGDash.getVideoInit(rateIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith(17, CLASSNAME), e);
		}
		return init;
	}

	public MPEGDashDashChunk getVideoChunk(int rateIndex, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunk(rateIndex, chunkNumber);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 3), e);
		}
		return chunk;
	}

	/**
	 * The timecode is passed as given, without any conversion against timescaleVideo.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int rateIndex, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunkByTime(rateIndex, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 231), e);
		}
		return chunk;
	}
	
	/**
	 * Audio init for the given rate, fetched from the packetizer; null on any exception.
	 */
	public MPEGDashDashChunk getAudioInit(int rateIndex)
	{
		MPEGDashDashChunk init = null;
		try
		{
			init = livePacketizerMPEGDash.getAudioInit(rateIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 32), e);
		}
		return init;
	}

	public MPEGDashDashChunk getAudioChunk(int rateIndex, long chunkNumber)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunk(rateIndex, chunkNumber);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 97), e);
		}
		return chunk;
	}

	/**
	 * The timecode is passed as given, without any conversion against timescaleAudio; a failure
	 * yields null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int rateIndex, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunkByTime(rateIndex, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.copyValueOf(CLASSNAME, 34), e);
		}
		return chunk;
	}
	
}
