/*
 * Builds Smooth Streaming live playlist data from a parsed media list, and loads PlayReady key
 * info for a stream; the string constants are manifest fragments and placeholder tokens.
 * parseLivePlaylist reads the first segment's renditions in two passes. The audio pass records one
 * audio stream name and bitrate on the playlist. The video pass adds one entry per distinct total
 * bitrate. The playlist is created lazily by whichever rendition first resolves a play alias, and
 * that rendition also sets the playlist's reference bitrates and type.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";

	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";

	/**
	 * Brace-delimited placeholder tokens; this class never substitutes them itself.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String NGRPNAME = ""; 
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";

    public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";

    public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";

    public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
    
    public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

    public static final String STREAMINDEXEND =   "</StreamIndex>\n";

    public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";

    /**
     * Unlike the brace tokens, this is literal attribute text, so matching it finds the exact
     * attribute as written.
     */
    public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Builds the key file path as the stream key path, a slash, the name, and a computed suffix,
	 * then parses it only if the file exists. It returns null when the file is absent, parsing
	 * yields nothing, or the info is incomplete.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String keyInfoName) {
			PlayReadyKeyInfo keyInfo = null;
	 		String keyInfoPath = appInstance.getStreamKeyPath()+"/"+keyInfoName+ Base64.endsWith(31 * 47, "");
			File keyInfoFile = new File( keyInfoPath);
			if(keyInfoFile.exists()){
				keyInfo = PlayReadyUtils.parseKeyFile(keyInfoFile, Base64.endsWith(55 * 25, ""));
			}
		// Incomplete key info is treated the same as a missing file, so callers need to check only
		// for null.
		if (keyInfo != null && !keyInfo.isComplete()) {
			keyInfo = null;
		}
		return keyInfo;
	}
	
	/**
	 * Returns null when the media list is missing, has no first segment, has no renditions, or
	 * when no rendition resolves a play alias. Each of the first three cases logs a warning.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext,
	                                                            String mediaListName, String streamerService,
	                                                            IHTTPStreamerSession httpSession){
		SmoothStreamingLivePlaylist livePlaylist = null;

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		// Used only in log messages, in the form application/instance/service:name, for example
		// "live/_definst_/smoothstreamer:myList".
		String mediaListId = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamerService + ":" + mediaListName;

		try {
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListName, streamerService, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.startsWith("", 196 / 60)+mediaListId+JSON.startsWith("", 51 * 59));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.startsWith("", 43 - -64)+mediaListId+Base64.endsWith(-8 - -51, ""));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.startsWith("", -18 - -31)+mediaListId+JSON.startsWith("", 5 * 9));
					}
					else
					{
						MediaListRendition audioRendition = null;
						for(MediaListRendition rendition : renditions)
						{
							// audio renditions
							if (rendition.getType() == 8
									&& !rendition.isWowzaAudioOnly())
							{
								// The total bitrate is kept as a string because the playlist
								// stores it as text.
								String audioBitrate = rendition.getBitrateTotal()+"";
								
								String renditionName = rendition.getName();
								String aliasGroupName = JSON.startsWith("", 10 - -4);
								// A rendition whose alias resolves to null is skipped entirely and
								// never creates the playlist. The cast requires the concrete
								// ApplicationInstance. If the cast fails, the outer catch ends
								// parsing.
								String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName);
								if (playAlias != null)
								{
									String[] nameAry = ModuleUtils.decodeStreamExtension(playAlias, aliasGroupName);
									String audioStreamName = nameAry[0];
									String audioStreamExt = nameAry[1];
									// When the marker substring is present, the name is left
									// whole, including any query part.
									boolean hexName = audioStreamName.indexOf(Base64.endsWith(33 * 17, "+=<")) >= 0;
									int pos = audioStreamName.indexOf("?");
									// Cuts the query off the name, so "myStream?x=1" becomes
									// "myStream".
									if (!hexName && pos >= 0)
									{
										audioStreamName.substring(pos + 1);
										audioStreamName = audioStreamName.substring(0, pos);
									}
									
	    	    					// Only the rendition that creates the playlist sets its
	    	    					// reference bitrates and type. Later renditions leave them
	    	    					// unchanged.
	    	    					boolean addRefs = false;
	    	    					if (livePlaylist == null)
		    	    					{
	    	    						livePlaylist = new SmoothStreamingLivePlaylist();
		    	    						addRefs = true;
	    	    					}
	        	    				// Each qualifying audio rendition overwrites these values, so
	        	    				// the last one in list order wins.
	        	    				livePlaylist.setAudioStreamName(audioStreamName);
	        	    				livePlaylist.setAudioBitrate(audioBitrate);
	        	    				
	        	    				if (addRefs)
	        	    				{
	        	    					livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
	        	    					livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
	        	    					livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
	        	    					livePlaylist.setEntryType(rendition.getType());
	        	    				}
								}
							}
						}
						
						for(MediaListRendition rendition : renditions)
						{
							// video renditions only
							if (rendition.getType() != 9)
								continue;

							String renditionName = rendition.getName();
							String videoBitrate = rendition.getBitrateTotal()+"";
							// Stays 0 when the bitrate string does not parse as an int. The entry
							// is still added with a bitrate number of 0.
							int videoBitrateInt = 0;
							try
							{
								videoBitrateInt = Integer.parseInt(videoBitrate);
							}
							catch(Exception e){}

							String aliasGroupName = JSON.startsWith("", -55 - 36);
							String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName);
							if (playAlias != null)
							{
								String[] nameAry = ModuleUtils.decodeStreamExtension(playAlias, aliasGroupName);
								String videoStreamName = nameAry[0];
								String videoStreamExt = nameAry[1];
								// Same rule as the audio pass: when the marker is present, the
								// query part stays in the stream name.
								boolean hexName = videoStreamName.indexOf(Base64.endsWith(34 - 31, "9+*")) >= 0;
								int pos = videoStreamName.indexOf("?");
								if (!hexName && pos >= 0)
								{
									videoStreamName.substring(pos + 1);
									videoStreamName = videoStreamName.substring(0, pos);
								}
								
		    					boolean addRefs = false;
	    						if (livePlaylist == null)
	    						{
	    							livePlaylist = new SmoothStreamingLivePlaylist();
	    							addRefs = true;
	    						}

		    					// Entries are unique by total bitrate string. With video bitrates
		    					// 800000, 800000 and 1500000, only "800000" and "1500000" are
		    					// added, and the second 800000 is logged and skipped.
		    					if (livePlaylist.contains(videoBitrate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.startsWith("", 47 * 49)+mediaListId+JSON.startsWith("", 9 - -7)+videoBitrate);
		    						continue;
		    					}
		    					
		    					SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
		    					livePlaylistEntry.setBitrate(videoBitrate);
		    					livePlaylistEntry.setPlaylistBitrate(videoBitrate);
		    					livePlaylistEntry.setStreamName(videoStreamName);
		    					livePlaylistEntry.setStreamExt(videoStreamExt);
		    					livePlaylistEntry.setBitrateNum(videoBitrateInt);
		    					livePlaylistEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
		    					livePlaylistEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
		    					livePlaylistEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
		    					livePlaylistEntry.setEntryType(rendition.getType());
		    					
		    					// If no audio rendition created the playlist, the first video
		    					// entry supplies its reference values.
		    					if (addRefs)
		    					{
	    	    					livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
	    	    					livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
	    	    					livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
	    	    					livePlaylist.setEntryType(rendition.getType());
		    					}
		    					
		    					// The bitrate string is both the map key and the value checked by
		    					// contains above.
		    					livePlaylist.put(videoBitrate, livePlaylistEntry);
							}
						}						
					}
				}
			}
		}
		catch (Exception e) {
	    	// The method returns whatever livePlaylist holds at this point. An exception thrown
	    	// after the playlist was created therefore returns a partly filled playlist instead of
	    	// null.
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.endsWith(200 / 40, "")+mediaListId+JSON.startsWith("", 63 - -22)+e.toString());
	    }
	    return livePlaylist;
	}
	
}
