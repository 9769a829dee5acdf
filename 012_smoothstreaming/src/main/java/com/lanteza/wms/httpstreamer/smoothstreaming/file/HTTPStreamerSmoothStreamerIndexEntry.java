/*
 * One rendition of a Smooth Streaming index: a stream name, extension and bitrate, plus media and
 * codec info, fragment maps and playback range, all set from outside. open() builds a disconnected
 * stream, looks up a media reader by extension and, if it is a Smooth Streaming reader, configures
 * and opens it, hands it this entry, then publishes it under mediaReaderLock. getAudioFragment and
 * getVideoFragment delegate to that reader while holding the lock, and close() releases it. When
 * open fails or finds no Smooth Streaming reader, both the video and audio flags are cleared.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * baseReader and mediaReader point to the same reader once open() succeeds; mediaReaderLock
	 * guards both, and open, close, isOpen and the fragment getters all take it.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected java.lang.Object mediaReaderLock = new java.lang.Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null; 
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	/**
	 * The index file copies its own play start and duration into each entry before adding it.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false when this entry's name or extension is null, so such entries never match;
	 * otherwise name and extension must both be equal and bitrate is ignored. The argument must
	 * not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return (streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt));
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Clears both reader references under the lock; a second call finds baseReader null and does
	 * nothing more.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					// Errors from the reader's own close are swallowed so the references are still
					// cleared.
					try{baseReader.close();}catch(Exception ex){}
					baseReader = null;
				}
				mediaReader = null;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.endsWith(15 * 47, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * True only between a successful open() that published a Smooth Streaming reader and the next
	 * close().
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return mediaReader != null;
		}
	}
	
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		// This local shadows the field, so the field stays unset until the reader is fully set up;
		// the catch block closes this local reader.
		IMediaReader baseReader = null;
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
			MediaStreamMap streams = appInstance.getStreams();
			
			// A disconnected stream gives the reader a stream named after the file and tied to the
			// HTTP session, without a live source.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The reader key is this entry's extension plus a fixed suffix; it selects the reader
			// in the factory and is passed to init.
			String readerKey = this.streamExt + JSON.startsWith("", 17 * 43);
			IMediaReaderSmoothStreamer mediaReader = null;

			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerKey);
			// A reader that is not an IMediaReaderSmoothStreamer is not used, leaving the field
			// null, which clears the flags below.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				// The video/audio flags and version numbers are set before init and open so the
				// reader sees them when it opens the file.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, readerKey, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				mediaReader.indexEntry(this);
				
				TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
				if (vodSession != null)
				{
					// Only positive bitrates are passed on; the default of zero skips the codec
					// info for that track.
					if (entryBitrateAudio > 0)
						vodSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					if (entryBitrateVideo > 0)
						vodSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// Published only after the reader is set up, so the fragment getters never reach a
				// half-configured reader.
				synchronized(mediaReaderLock)
				{
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
				}
			}
			
			// Checks the field rather than the local, under the lock, so a reader from an earlier
			// open also counts.
			boolean isNullMediaReader = false;
			synchronized(mediaReaderLock)
			{
				isNullMediaReader = this.mediaReader == null;
			}
			
			if (isNullMediaReader)
			{
				setVideo(false);
				setAudio(false);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.startsWith("", 82 - 46) + ex.toString());
			ex.printStackTrace();
			if (baseReader != null)
				try{baseReader.close();}catch(Exception ex2){}
			// Clearing the flags marks this entry as carrying neither track after a failed open.
			setVideo(false);
			setAudio(false);
		}
	}

	// Returns a list holding only the first fragment, minus its last 8 bytes
	private final PacketFragmentList stripFirstFragmentHeader(PacketFragmentList fragList)
	{
        // Example: a first fragment of 100 bytes gives one fragment of 92 bytes on the same buffer
        // and offset; fragments after the first are dropped, and a first fragment of 8 bytes or
        // fewer, or no fragments at all, yields an empty list.
        PacketFragmentList resultList = new PacketFragmentList();
        
        List<IPacketFragment> fragments = fragList.getFragments();
        if(fragments.size() > 0)
        {
        	IPacketFragment firstFragment = fragments.get(0);
        	if(firstFragment.getLen() > 8)
        	{
        		resultList.addPacketFragment(new PacketFragment(firstFragment.getBuffer(), firstFragment.getOffset(), firstFragment.getLen()-8));
        	}
        }
        
        return resultList;
	}

	/**
	 * Returns null when no reader is open or the reader returns null. The trimming for isAccurate
	 * runs after the lock is released, since it only touches the returned list.
	 */
	public PacketFragmentList getAudioFragment(long fragTime, int trackId, boolean isAccurate)
	{
		PacketFragmentList fragList = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				fragList = mediaReader.getAudioFragment(this, fragTime, trackId);
			}
		}
		
		if(fragList != null && isAccurate)
			fragList = stripFirstFragmentHeader(fragList);

		return fragList;
	}

	/**
	 * Same as getAudioFragment, but asks the reader for the video fragment at fragTime for the
	 * track.
	 */
	public PacketFragmentList getVideoFragment(long fragTime, int trackId, boolean isAccurate)
	{
		PacketFragmentList fragList = null;

		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				fragList = mediaReader.getVideoFragment(this, fragTime, trackId);
			}
		}
		
		if(fragList != null && isAccurate)
			fragList = stripFirstFragmentHeader(fragList);
		
		return fragList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}


	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfo)
	{
		this.mediaInfoVideo = mediaInfo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfo)
	{
		this.mediaInfoAudio = mediaInfo;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so the getter returns either null or a non-empty string.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio; 
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

}
