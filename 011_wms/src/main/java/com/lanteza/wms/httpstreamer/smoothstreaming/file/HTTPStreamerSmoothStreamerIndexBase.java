/*
 * Builds a Smooth Streaming index for one stream. Subclasses register video and audio entries, and
 * indexFile opens them and rekeys the survivors by bitrate. getPlaylistStr then renders the
 * manifest XML from the result. The methods depend on call order: init, then the add methods, then
 * indexFile, before the manifest or fragments are requested. The entry maps and primary keys are
 * shared state that indexFile rewrites, so keys are registration keys before indexing and decimal
 * bitrate strings after it. getFragment looks entries up by those bitrate strings and delegates to
 * the entry's reader, and close releases every entry's reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "video";
	public static final String AUDIOBITRATE = "audio";
	public static final String VIDEOBITRATE = "video";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Video and audio entries, keyed by registration key until indexFile replaces both maps with
	 * ones keyed by bitrate string.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Video keys in registration order, since HashMap keeps no insertion order; indexFile walks it
	 * to pick the primary video and to fix the order of rekeying.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the entry whose fragments and durations drive each StreamIndex in the manifest; null
	 * while no entry of that kind exists.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	/**
	 * Built in init as application/instance/stream, e.g. "app/inst/movie".
	 */
	protected String contextStr = "";
	/**
	 * Manifest version defaults, overridable in init; a major version of 2 or higher switches the
	 * manifest to the richer attribute set.
	 */
	protected int smoothStreamingMediaMajorVersion = 1;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Returns a fresh one-element list holding streamName, which is null before init.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
	
    /**
     * Called when first initialized
     * 
     * @param httpSession
     * 
     * @param appContext
     * 
     * @param streamName
     * 		Name of the stream to be indexed.
     * 
     *  */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpSession;
		
		// Application-context properties are read first, then the application instance's
		// properties override them, each falling back to the value already held, so with no
		// properties set the version stays 1.0.
		WMSProperties contextProps = this.appContext.getProperties();
		WMSProperties appProps = this.appInstance.getProperties();
		
		smoothStreamingMediaMajorVersion = contextProps.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = contextProps.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt("smoothStreamingMediaMajorVersion", smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt("smoothStreamingMediaMinorVersion", smoothStreamingMediaMinorVersion);
		
		contextStr = this.appInstance.getApplication().getName() + "/" + this.appInstance.getName() + "/" + streamName;

	}
	
	/**
	 * Marks the entry as video so indexFile can detect failed opens. The first key added becomes
	 * primary, and each call appends to videoOrder, even for a repeated key.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(key, entry);
		entry.setVideo(true);
		videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}
	
	/**
	 * Marks the entry as audio; the first key added becomes primary. There is no order list for
	 * audio because indexFile keeps only the primary audio entry.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(key, entry);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}
	
	public void indexFile()
	{
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();
		
		// nothing to do
		if (audioCount == 0 && videoCount == 0)
			return;
		
		// The primary audio entry is captured before any rekeying; it is the only audio entry that
		// is opened and kept.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		List<String> removeEntries = new ArrayList<String>();
		// Opens every video entry. A failed open clears the entry's video flag, so those keys are
		// collected and removed after the loop rather than during iteration.
		Iterator<String> it = videoEntries.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				removeEntries.add(key);
		}
		if (removeEntries.size() > 0)
		{
			for(String key : removeEntries)
				videoEntries.remove(key);
			// After removals, the primary becomes the first key in registration order that
			// survived, or null if none did.
			primaryVideo = null;
			it = videoOrder.iterator();
			while (it.hasNext())
			{
				String key = it.next();
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}	
		
		if (audioEntry != null)
		{
			// The audio map is rebuilt holding at most the primary entry, keyed by its bitrate as
			// a decimal string. If the open fails or the bitrate is zero or negative, the map ends
			// up empty and primaryAudio stays null.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> entries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			
			indexEntry(audioEntry);
			if (audioEntry.isAudio())
			{
				int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					String key = audioBitrate+"";
					entries.put(key, audioEntry);
					if (primaryAudio == null)
						primaryAudio = key;
				}
			}
			audioEntries = entries;
		}
		
		// Video entries are rekeyed by bitrate in registration order, dropping those without a
		// positive bitrate. For keys a and b with bitrates 800000 and 400000, the map becomes
		// "800000" and "400000" with primary "800000". Two entries with equal bitrate share one
		// key, and the later entry wins.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> entries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		Iterator<String> vit = videoOrder.iterator();
		while (vit.hasNext())
		{
			String key = vit.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
			// Keys removed above after a failed open are still in videoOrder, so they are skipped
			// here.
			if (videoEntry == null)
				continue;
			
			int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate > 0)
			{
				key = videoBitrate+"";
				entries.put(key, videoEntry);
				if (primaryVideo == null)
					primaryVideo = key;
			}
		}
		videoEntries = entries;
		// Runs only after both maps hold their final bitrate keys.
		setIndexes();
	}
	
	/**
	 * Numbers video and audio entries from 0 in each map's iteration order, independently for each
	 * kind.
	 */
	private void setIndexes()
	{
		int video_index = 0;
		int audio_index = 0;
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;
		List<SmoothStreamerIndexBaseFrag> audioFrags = null;
		
		Iterator<String> vit = videoEntries.keySet().iterator();
		while (vit.hasNext())
		{
			String key = vit.next();
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(key);
			indexEntry.setIndex(video_index++);
		}
		
		Iterator<String> ait = audioEntries.keySet().iterator();
		while (ait.hasNext())
		{
			String key = ait.next();
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(key);
			indexEntry.setIndex(audio_index++);
		}
		
	}
	
	/**
	 * Opens the entry's reader with the session and manifest version; returns true only if a
	 * smooth-streaming reader was obtained.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(this.httpStreamerSession, this.appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen(); 
	}
	
	
	/**
	 * The HashSet merges the two maps, so an entry present in both is returned once; each call
	 * builds a new set.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	
    /**
     * Call to close all entries of the Index
     */
	public void close()
	{
		// Exceptions from each entry's close are swallowed so one failure does not stop the rest;
		// clearing empties only the temporary set, and the maps keep their entries.
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = allEntries.iterator();
		while (it.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = it.next();
			try { entry.close(); } catch (Exception e) { }
		}
		allEntries.clear();
	}
	
	
	/**
	 * Does nothing by default.
	 */
	public void open()
	{
	}

    /**
     * Returns the Smooth Streaming manifest string
     */
	public String getPlaylistStr()
	{
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		
		// Duration is the larger of the primary video and primary audio track durations, or 0 if
		// neither exists.
		long trackDuration = 0;
		
		if (videoEntries.size() > 0)
		{
			// After indexFile, primaryVideo is non-null whenever this map is non-empty, because
			// the first rekeyed entry sets it.
			videoEntry = videoEntries.get(primaryVideo);
			videoInfo = videoEntry.getMediaInfoVideo();
			if (videoInfo.getVideoTrackDuration() > trackDuration)
				trackDuration = videoInfo.getVideoTrackDuration();
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			audioInfo = audioEntry.getMediaInfoAudio();
			if (audioInfo.getAudioTrackDuration() > trackDuration)
				trackDuration = audioInfo.getAudioTrackDuration();
		}
		
		xmlBuffer.append("<SmoothStreamingMedia MajorVersion=\""+smoothStreamingMediaMajorVersion+"\" MinorVersion=\""+smoothStreamingMediaMinorVersion+"\" Duration=\""+trackDuration+"\">"+"\n");
		
		if (videoEntry != null)
		{
			// Max width and height come from the quality level with the largest pixel area, not
			// the largest of each dimension; 1280x720 beats 1024x768 because 921600 > 786432, and
			// ties keep the first found.
			Iterator<String> it = videoEntries.keySet().iterator();
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;
			int maxVideoArea = 0;
			while (it.hasNext())
			{
				String key = it.next();
				HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(key);
				SmoothStreamingMediaInfoVideo videoMediaInfo = indexEntry.getMediaInfoVideo();
				
				int area = videoMediaInfo.getVideoWidth()*videoMediaInfo.getVideoHeight();
				if (area > maxVideoArea)
				{
					maxVideoArea = area;
					maxVideoWidth = videoMediaInfo.getVideoWidth();
					maxVideoHeight = videoMediaInfo.getVideoHeight();
				}
			}
			
			// Version 2+ emits QualityLevels and maximum sizes; older versions emit Subtype from
			// the primary video FourCC. In both branches the chunk count is the primary entry's
			// fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				xmlBuffer.append("<StreamIndex Type=\"video\" Chunks=\""+videoEntry.getVideoFrags().size()+"\" QualityLevels=\""+videoEntries.size()+"\" MaxWidth=\""+maxVideoWidth+"\" MaxHeight=\""+maxVideoHeight+"\" DisplayWidth=\""+maxVideoWidth+"\" DisplayHeight=\""+maxVideoHeight+"\" Url=\"v_w"+"{sessionid}"+"_b{bitrate}_c{chunk id}.ismv\">"+"\n");
			else
				xmlBuffer.append("<StreamIndex Type=\"video\" Subtype=\""+videoInfo.getVideoFourCC()+"\" Chunks=\""+videoEntry.getVideoFrags().size()+"\" Url=\"v_w"+"{sessionid}"+"_b{bitrate}_c{chunk id}.ismv\">"+"\n");

			it = videoEntries.keySet().iterator();
			// qi is the position in the map's iteration order and becomes the Index attribute in
			// version 2+ output; the Bitrate attribute is the map key itself.
			int qi = 0;
			while (it.hasNext())
			{
				String bitrate = it.next();
				
				HTTPStreamerSmoothStreamerIndexEntry indexEntry =  videoEntries.get(bitrate);
				
				SmoothStreamingMediaInfoVideo videoMediaInfo = indexEntry.getMediaInfoVideo();
				
				String vcpData = "";
				// Codec private data is written hex-encoded, and only when present.
				if (videoMediaInfo.getVideoCodecPrivateData() != null)
					vcpData = " CodecPrivateData=\""+BufferUtils.encodeHexString(videoMediaInfo.getVideoCodecPrivateData())+"\"";
				
				if (smoothStreamingMediaMajorVersion >= 2)
					xmlBuffer.append("<QualityLevel Index=\""+qi+"\" Bitrate=\""+bitrate+"\" FourCC=\""+videoMediaInfo.getVideoFourCC()+"\" MaxWidth=\""+videoMediaInfo.getVideoWidth()+"\" MaxHeight=\""+videoMediaInfo.getVideoHeight()+"\""+vcpData+" />"+"\n");
				else
					xmlBuffer.append("<QualityLevel Bitrate=\""+bitrate+"\" FourCC=\""+videoInfo.getVideoFourCC()+"\" Width=\""+videoMediaInfo.getVideoWidth()+"\" Height=\""+videoMediaInfo.getVideoHeight()+"\""+vcpData+" />"+"\n");
				
				qi++;
			}
			
			// Chunk rows come from the primary entry alone, so the manifest gives every quality
			// level the primary entry's timing.
			List<SmoothStreamerIndexBaseFrag> sfs = (List<SmoothStreamerIndexBaseFrag>)videoEntry.getVideoFrags();
			int sfsSize = sfs.size();
			
			if (sfsSize > 0)
			{
				long durationTC = 0;
				long currentTC = sfs.get(0).timecode;
				
				// Each chunk's duration is the gap to the next fragment's timecode; the last chunk
				// uses the track duration minus its timecode, clamped at 0. Timecodes 0, 20000000
				// and 40000000 with duration 50000000 give d values 20000000, 20000000 and
				// 10000000.
				for(int i=0; i<sfsSize; i++)
				{
					if (i >= sfsSize-1)
					{
						durationTC = videoInfo.getVideoTrackDuration() - currentTC;
						if (durationTC < 0) durationTC = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag sf = sfs.get(i+1);
						durationTC = sf.timecode - currentTC;
						currentTC = sf.timecode;
					}
					
					xmlBuffer.append("<c n=\""+i+"\" d=\""+durationTC+"\" />"+"\n");
				}	
			}
			xmlBuffer.append("</StreamIndex>"+"\n");
			
		}
		
		if (audioEntry != null)
		{
			// The audio FourCC or Subtype is written as the fixed text WmaPro, whatever the
			// entry's media info holds.
			if (smoothStreamingMediaMajorVersion >= 2)
				xmlBuffer.append("<StreamIndex Type=\"audio\" Index=\""+0+"\" FourCC=\"WmaPro\" Chunks=\""+audioEntry.getAudioFrags().size()+"\" QualityLevels=\""+audioEntries.size()+"\""+" Url=\"a_w"+"{sessionid}"+"_b{bitrate}_c{chunk id}.ismv\">"+"\n");
			else
				xmlBuffer.append("<StreamIndex Type=\"audio\" Subtype=\"WmaPro\" Chunks=\""+audioEntry.getAudioFrags().size()+"\""+" Url=\"a_w"+"{sessionid}"+"_b{bitrate}_c{chunk id}.ismv\">"+"\n");
		
			Iterator<String> it = audioEntries.keySet().iterator();
			while (it.hasNext())
			{
				String bitrate = it.next();
				HTTPStreamerSmoothStreamerIndexEntry indexEntry =  audioEntries.get(bitrate);
				SmoothStreamingMediaInfoAudio audioMediaInfo = indexEntry.getMediaInfoAudio();
				
				String vcpData = "";
				// Version 2+ labels the hex-encoded WaveFormatEx bytes CodecPrivateData; older
				// versions keep the WaveFormatEx attribute name.
				if (audioMediaInfo.getAudioWaveFormatEx() != null)
				{
					String cpLabel = "WaveFormatEx";
					if (smoothStreamingMediaMajorVersion >= 2)
						cpLabel = "CodecPrivateData";
					vcpData = " "+cpLabel+"=\""+BufferUtils.encodeHexString(audioMediaInfo.getAudioWaveFormatEx())+"\"";
				}
					
				if (smoothStreamingMediaMajorVersion >= 2)
					xmlBuffer.append("<QualityLevel Bitrate=\""+bitrate+"\" SamplingRate=\""+audioMediaInfo.getAudioSamplingRate()+"\" Channels=\""+audioMediaInfo.getAudioChannels()+"\" BitsPerSample=\""+audioMediaInfo.getAudioBitsPerSample()+"\" PacketSize=\""+audioMediaInfo.getAudioPacketSize()+"\" AudioTag=\""+audioMediaInfo.getAudioTag()+"\""+vcpData+" />"+"\n");
				else
					xmlBuffer.append("<QualityLevel Bitrate=\""+bitrate+"\""+vcpData+" />"+"\n");
			}
			
			// Same chunk-duration walk as for video, bounded by the primary audio track duration.
			List<SmoothStreamerIndexBaseFrag> sfs = (List<SmoothStreamerIndexBaseFrag>)audioEntry.getAudioFrags();
			int sfsSize = sfs.size();
			
			if (sfsSize > 0)
			{
				long durationTC = 0;
				long currentTC = sfs.get(0).timecode;
				
				for(int i=0; i<sfsSize; i++)
				{
					if (i >= sfsSize-1)
					{
						durationTC = audioInfo.getAudioTrackDuration() - currentTC;
						if (durationTC < 0) durationTC = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag sf = sfs.get(i+1);
						durationTC = sf.timecode - currentTC;
						currentTC = sf.timecode;
					}
					
					xmlBuffer.append("<c n=\""+i+"\" d=\""+durationTC+"\" />"+"\n");
				}	
			}
				
			xmlBuffer.append("</StreamIndex>"+"\n");
		}
		

		xmlBuffer.append("</SmoothStreamingMedia>"+"\n");

		return xmlBuffer.toString();
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	
	/**
	 * The bitrate becomes the decimal string key that indexFile used, so only bitrates listed in
	 * the manifest match. Any other track type or bitrate returns null, as does an entry with no
	 * open reader.
	 */
	public RTPPacketFragmentList getFragment(int trackType, int bitrate, long time)
	{
    	RTPPacketFragmentList fragment = null;
    	
    	HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
    	
    	// track type 8 is audio, 9 is video
    	if (trackType == 8)
    	{
    		indexEntry = audioEntries.get(bitrate+"");
    		if (indexEntry != null)
    			fragment = indexEntry.getAudioFragment(time);
        }
    	else if (trackType == 9)
        {
        	indexEntry = videoEntries.get(bitrate+"");
        	if (indexEntry != null)
        		fragment = indexEntry.getVideoFragment(time);
        }
    	
    	return fragment;
    }

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
}
