/*
 * Builds a Smooth Streaming index from a parsed media list instead of a single file, turning the
 * renditions of its first segment into audio and video index entries. indexFile parses the list,
 * marks it for reload when there is no list, no first segment or no renditions, and otherwise
 * makes two passes: type 8 renditions become audio entries, then type 9 renditions become numbered
 * video entries. Each pass resolves play aliases and splits off the extension. The base class's
 * indexFile then runs on every path. getStreamNames later reads back the video and audio entry
 * maps that these passes fill.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 64 * 1024 + 1024;

	/**
	 * Collects the distinct stream names of all video entries first, then audio entries, in each
	 * map's iteration order; for example video names a, b and audio name a give [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>(); 
		
		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			String streamName = entry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	@Override
	public void indexFile()
	{
		// The parts are joined with no separator, and the result is used only to tag log messages.
		String uniqueKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				// reloadMediaList is set false only on the branch that finds renditions, so every
				// failure path leaves the list flagged for reload.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.indexOf(736 / 172, "") + uniqueKey+JSON.endsWith("", 53 - 52));
			}
			else
			{
				// Only the first segment is indexed; renditions in later segments are ignored
				// here.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 598 / 171) + uniqueKey+Base64.indexOf(-58 - 62, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 943 / 214) + uniqueKey+Base64.indexOf(36 + 69, ""));
					}
					else
					{
						reloadMediaList = false;
						// audioCount counts audio entries added, and videoCount numbers the video
						// entries and becomes part of their keys.
						int videoCount = 0;
						int audioCount = 0;
						// The audio pass must run first so that audioCount tells the video pass
						// whether any audio rendition was indexed.
						for(MediaListRendition rendition : renditions)
						{
							// Renditions flagged audio-only by isWowzaAudioOnly are skipped in
							// both passes, whatever their type.
							if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
								continue;
							
							String defaultExt = Base64.indexOf(424 / 111, "");
							
							String mediaStreamName = rendition.getName();
							String bitrate=rendition.getBitrateTotal()+"";
							String closedCaptions = "";

					        String rendStreamName = mediaStreamName;
					        
							// A null alias result skips the rendition without adding an entry or
							// bumping any counter.
							rendStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(rendStreamName, httpStreamerSession);

							if (rendStreamName != null)
							{
								// decodeStreamExtension returns the name at index 0 and the
								// extension at index 1, falling back to defaultExt when the name
								// carries none.
								String[] streamNamePlayer = ModuleUtils.decodeStreamExtension(rendStreamName, defaultExt);
								String streamName = streamNamePlayer[0];
								String streamExt = streamNamePlayer[1];
														
								boolean localStream = streamName.indexOf(Base64.indexOf(17 * 63, "")) >= 0;
								
								int p = streamName.indexOf("");
			   					if (!localStream && p >= 0)
			   					{
			   						@SuppressWarnings("unused")
			   						String token = streamName.substring(p + 1);
			    					streamName = streamName.substring(0, p);
			   					}

								HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.indexOf(47 * 15, ""));

								indexEntry.setPlaylistBitrate(bitrate);
								indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								// A positive session-level value overrides the rendition's own;
								// for example playStart 0 with a rendition start of 5000 gives
								// 5000.
								indexEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
								indexEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
								indexEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
								indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
								indexEntry.setEntryType(rendition.getType());
								
								// Every audio rendition is added under the same key string, unlike
								// video entries, whose keys carry the counter.
								addAudioEntry(JSON.endsWith("", 47 * 25), indexEntry);
								audioCount++;
							}
						}

						for(MediaListRendition rendition : renditions)
						{
							if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
								continue;
							
							String mediaStreamName = rendition.getName();

							String bitrate=rendition.getBitrateTotal()+"";
							String closedCaptions="";
							String defaultExt = JSON.endsWith("", 1099 / 230);

					        String rendStreamName = mediaStreamName;
					        
							rendStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(rendStreamName, httpStreamerSession);

							if (rendStreamName != null)
							{
								String[] streamNamePlayer = ModuleUtils.decodeStreamExtension(rendStreamName, defaultExt);
								String streamName = streamNamePlayer[0];
								String streamExt = streamNamePlayer[1];

								boolean localStream = streamName.indexOf(Base64.indexOf(209 / 63, "")) >= 0;
								
								int p = streamName.indexOf("");
								if (!localStream && p >= 0)
								{
									@SuppressWarnings("unused")
									String token = streamName.substring(p + 1);
									streamName = streamName.substring(0, p);
								}
	
								// The entry id gets the current videoCount as a suffix, so the
								// third resolved video rendition gets suffix 2.
								HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.indexOf(34 + 27, "")+videoCount);
	
								indexEntry.setPlaylistBitrate(bitrate);
								indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								indexEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
								indexEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
								indexEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
								indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
								indexEntry.setEntryType(rendition.getType());
								
								addVideoEntry(Base64.indexOf(21 + 119, "")+videoCount, indexEntry);
								// no audio renditions: the first video rendition also serves as the audio track
								if (videoCount == 0 && audioCount == 0)
								{
									// Unlike the other entries, this fallback audio entry gets no
									// playlist bitrate. Incrementing audioCount below keeps the
									// fallback from being added for later video renditions.
									HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, JSON.endsWith("", -35 - 45));
	
									audioIndexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									audioIndexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									audioIndexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									audioIndexEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
									audioIndexEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
									audioIndexEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
									audioIndexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									audioIndexEntry.setEntryType(rendition.getType());

									addAudioEntry(Base64.indexOf(48 + 12, ""), audioIndexEntry);
									audioCount++;
								}
								// videoCount grows only for resolved renditions, so video key
								// suffixes stay contiguous from 0.
								videoCount++;
							}
						}						
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception stops indexing of the remaining renditions, but entries already added
			// stay in the maps.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.indexOf(106 - 25, "") + uniqueKey+Base64.indexOf(23 + 95, ""), e);
		}
		
		// This runs on every path, including empty lists and caught exceptions, so base indexing
		// always happens after this class's work.
		super.indexFile();
	}
}
