/*
 * Builds the media list rendition for one named output of a transcoder stream and tracks whether
 * its bitrate, codec strings and frame size are known yet. checkRediness looks up the stream
 * destination and the session destination under this member's name. A configured codec of -1 takes
 * its values from the session's source, while other codecs take the configured bitrate and, for
 * some codec ids, the session encoder's codec info. Gaps are OR-ed into a shared readiness result,
 * and once a check finds nothing missing the isAllReady latch makes later checks return at once.
 * The two codec getters use the same lookups and the same -1 fallback.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember {

	/**
	 * Monitor guarding name, the rendition reference and isAllReady; setLock can swap it, so a
	 * swap should happen before other threads use this member.
	 */
	protected Object lock = new Object();
	
	protected String name = "";
	/**
	 * Filled in place by checkRediness; each check overwrites whichever fields it can resolve
	 * until the member is ready.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	
	/**
	 * Gate whether checkRediness and the codec getters look at the video and audio halves; both
	 * default to true.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	
	/**
	 * Latch set once a check finds nothing missing; after that checkRediness returns immediately
	 * and the rendition is no longer refreshed.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	/**
	 * Returns the destination's configured audio codec, or the session's source codec when that is
	 * -1; -1 comes back when audio is off, either name lookup fails or there is no audio config.
	 * Example: configured -1 with source codec 10 returns 10.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) 
	{
		int transcoderAudioCodec = -1;
		
		if (isAudio)
		{
			TranscoderStreamDestination transcoderAvStreamDestination = transcoderStream.getDestination(name);
			// The session is dereferenced without a check, so a transcoding session must exist
			// before this is called.
			TranscoderSession utm = liveStreamTranscoder.getTranscodingSession();
	    	
	    	TranscoderSessionDestination fitm = utm.getSessionDestination(name);
	    	if (transcoderAvStreamDestination != null && fitm != null)
	    	{
	    		TranscoderStreamDestinationAudio transcoderAvStreamDestinationAudio = transcoderAvStreamDestination.getAudio();
	    		if (transcoderAvStreamDestinationAudio != null)
	    		{
	    			transcoderAudioCodec = transcoderAvStreamDestinationAudio.getCodec();
	    			if (transcoderAudioCodec == -1)
	    				transcoderAudioCodec = utm.getSourceAudioCodec();
	    		}
	    	}
		}
		
		return transcoderAudioCodec;
	}
	
	/**
	 * Video counterpart of getAudioCodec, with the same lookups and the same -1 to source-codec
	 * fallback.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) 
	{
		int transcoderVideoCodec = -1;
		
		if (isVideo)
		{
			TranscoderStreamDestination transcoderAvStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession utm =  liveStreamTranscoder.getTranscodingSession();
	    	TranscoderSessionDestination fitm = utm.getSessionDestination(name);
	    	if (transcoderAvStreamDestination != null && fitm != null)
	    	{
	    		TranscoderStreamDestinationVideo transcoderAvStreamDestinationVideo = transcoderAvStreamDestination.getVideo();
	    		if (transcoderAvStreamDestinationVideo != null)
	    		{
	    			transcoderVideoCodec = transcoderAvStreamDestinationVideo.getCodec();
	    			if (transcoderVideoCodec == -1)
	    				transcoderVideoCodec = utm.getSourceVideoCodec();
	    		}
	    	}
		}
		return transcoderVideoCodec;
	}

	/**
	 * Fills the rendition for this member and reports what is still unknown into result; does
	 * nothing if already ready or if either name lookup fails. Meant to be called repeatedly until
	 * the latch is set.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness result, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized (lock)
		{
			if (isAllReady)
				return;
		}
		
		// Reads name directly without the lock.
		TranscoderStreamDestination transcoderAvStreamDestination = transcoderStream.getDestination(name);
		
		TranscoderSession utm = liveStreamTranscoder.getTranscodingSession();
    	
    	TranscoderSessionDestination fitm = utm.getSessionDestination(name);
    	if (transcoderAvStreamDestination != null && fitm != null)
    	{
    		// The rendition name joins the destination extension and stream name with no
    		// separator, e.g. "a" and "b" give "ab".
    		String nameStr = fitm.getDstStreamExt()+""+fitm.getDstStreamName();
    		
    		mediaListRendition.setName(nameStr);
    		
    		// Local flags; they feed only the shared result and the ready latch, and a section
    		// that is skipped leaves its flags false.
    		boolean audioBitrateMissing = false;
    		boolean audioCodecIdMissing = false;
    		boolean videoBitrateMissing = false;
    		boolean videoCodecIdMissing = false;
    		boolean sizeMissing = false;
    		
    		//-------------------------------------//
    		// Audio
    		//-------------------------------------//
    		if (transcoderAvStreamDestination.isEnable() && isAudio)
    		{
    			TranscoderStreamDestinationAudio transcoderAvStreamDestinationAudio = transcoderAvStreamDestination.getAudio();
    			if (transcoderAvStreamDestinationAudio == null)
    			{
    				audioBitrateMissing = false;
    				audioCodecIdMissing = false;
    			}
    			else
    			{
    				int transcoderAudioCodec = transcoderAvStreamDestinationAudio.getCodec();
    				// Codec -1: the bitrate comes from the session source when available, and the
    				// codec string comes from the source codec id.
    				if (transcoderAudioCodec == -1)
    				{
    					if (utm.isSourceAudioBitrateAvailable())
    						mediaListRendition.setBitrateAudio((int)utm.getSourceAudioBitrate());
    					else
    						audioBitrateMissing = true;
    					
    					int sourceAudioCodec = utm.getSourceAudioCodec();
    					if (sourceAudioCodec != -1)
    					{
			    			// For source ids 10 and 2 the string needs the session's parsed codec
			    			// info, which may not exist yet; any other id gets an id-only codec
			    			// info, which is never missing.
			    			if (sourceAudioCodec == 10)
			    			{
			    				MediaCodecInfoAudio codecInfoAudio = utm.getSessionAudio().getCodecInfo();
			    				if (codecInfoAudio != null)
			    					mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
			    				else
			    					audioCodecIdMissing = true;
			    			}
			    			else if (sourceAudioCodec == 2)
			    			{
			    				MediaCodecInfoAudio codecInfoAudio = utm.getSessionAudio().getCodecInfo();
			    				if (codecInfoAudio != null)
			    					mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
			    				else
			    					audioCodecIdMissing = true;
			    			}
			    			else
			    			{
			    				MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			    				codecInfoAudio.setCodecId(sourceAudioCodec);
			    				mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
			    			}
    					}
    					else
    					{
    						audioCodecIdMissing = true;
    					}
    				}
    				else if (transcoderAudioCodec == 10 || transcoderAudioCodec == 9)
    				{
    					int bitrate = transcoderAvStreamDestinationAudio.getBitrate();
    					if (bitrate > 0)
    						mediaListRendition.setBitrateAudio(bitrate);
    					else
    						audioBitrateMissing = true;
    					
    					MediaCodecInfoAudio codecInfoAudio = null;
    					TranscoderSessionAudioEncode transcoderSessionAudioEncode = utm.getSessionAudio().getEncode(name);
    					if (transcoderSessionAudioEncode != null)
    						codecInfoAudio = transcoderSessionAudioEncode.getCodecInfo();
    					
    					if (codecInfoAudio != null)
    						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
    					else
    						audioCodecIdMissing = true;
    				}
    				else
    				{
    					int bitrate = transcoderAvStreamDestinationAudio.getBitrate();
    					if (bitrate > 0)
    						mediaListRendition.setBitrateAudio(bitrate);
    					else
    						audioBitrateMissing = true;
    					
    					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    					codecInfoAudio.setCodecId(transcoderAudioCodec);
    					mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
    				}
    			}
    		}
    		//-------------------------------------//
    		// Video
    		//-------------------------------------//
    		if (transcoderAvStreamDestination.isEnable() && isVideo)
    		{
    			TranscoderStreamDestinationVideo transcoderAvStreamDestinationVideo = transcoderAvStreamDestination.getVideo();
    			// No video config counts all three video values as missing, so the member cannot
    			// become ready while video is checked.
    			if (transcoderAvStreamDestinationVideo == null)
    			{
    				videoBitrateMissing = true;
    				videoCodecIdMissing = true;
    				sizeMissing = true;
    			}
    			else
    			{
    				int transcoderVideoCodec = transcoderAvStreamDestinationVideo.getCodec();
    				if (transcoderVideoCodec == -1)
    				{
    					if (utm.isSourceVideoBitrateAvailable())
    						mediaListRendition.setBitrateVideo((int)utm.getSourceVideoBitrate());
    					else
    						videoBitrateMissing = true;
    					
    					int sourceVideoCodec = utm.getSourceVideoCodec();
    					if (sourceVideoCodec != -1)
    					{
	    					// For source ids 7 and 12 the session codec info supplies both the
	    					// codec string and the display size, so both are missing together.
	    					if (sourceVideoCodec == 7 || sourceVideoCodec == 12)
	    					{
	    						MediaCodecInfoVideo codecInfo = utm.getSessionVideo().getCodecInfo();
	    						if (codecInfo != null)
	    						{
	    							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
		    						mediaListRendition.setSize(codecInfo.getDisplayWidth(),codecInfo.getDisplayHeight());
	    						}
	    						else
	    						{
	    							videoCodecIdMissing = true;
	    							sizeMissing = true;
	    						}
	    					}
	    					else
	    					{
	    						// Other source ids set no size but leave sizeMissing false.
	    						MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
	    						codecInfo.setCodecId(sourceVideoCodec);
	    						mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
	    					}
    					}
    					else
    					{
    						videoCodecIdMissing = true;
							sizeMissing = true;
    					}
    				}
    				else if (transcoderVideoCodec == 7 || transcoderVideoCodec == 12 || transcoderVideoCodec == 8)
    				{
    					int bitrate = transcoderAvStreamDestinationVideo.getBitrate();
    					if (bitrate > 0)
    						mediaListRendition.setBitrateVideo(bitrate);
    					else
    						videoBitrateMissing = true;
    					
    					MediaCodecInfoVideo codecInfoVideo = null;
    					TranscoderSessionVideoEncode transcoderSessionVideoEncode = utm.getSessionVideo().getEncode(name);
    					if (transcoderSessionVideoEncode != null)
    						codecInfoVideo = transcoderSessionVideoEncode.getCodecInfo();
    					
    					if (codecInfoVideo != null)
    					{
    						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
    						mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(),codecInfoVideo.getDisplayHeight());
    					}
    					else
    					{
    						videoCodecIdMissing = true;
							sizeMissing = true;
    					}
    				}
    				else
    				{
    					int bitrate = transcoderAvStreamDestinationVideo.getBitrate();
    					if (bitrate > 0)
    						mediaListRendition.setBitrateVideo(bitrate);
    					else
    						videoBitrateMissing = true;
    					
    					MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    					codecInfoVideo.setCodecId(transcoderVideoCodec);
						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
    				}
    			}
    		}
    		
    		// Flags are only ever set, never cleared, so one result shared by several members
    		// reports any member's gap. Audio and video share a single bitrate flag.
    		if (audioBitrateMissing || videoBitrateMissing)
    			result.bitrateMissing = true;
    		if (audioCodecIdMissing)
    			result.audioCodecIdMissing = true;
    		if (videoCodecIdMissing)
    			result.videoCodecIdMissing = true;
    		if (sizeMissing)
    			result.sizeMissing = true;
    		
    		// The latch needs all five flags false. A failed destination lookup skips this block,
    		// so the member stays not ready.
    		synchronized (lock)
    		{
	    		if (audioBitrateMissing == false && audioCodecIdMissing == false && videoBitrateMissing == false && videoCodecIdMissing == false && sizeMissing == false)
	    			isAllReady = true;
    		}
    	}
	}
	
	/**
	 * Replaces every literal occurrence of a fixed lookup string in the name with nameAltChar, as
	 * String.replace does.
	 */
	public String getName(String nameAltChar)
	{
		String nameAlt = getName();
		if (nameAlt == null)
			nameAlt = Base64.indexOf(51+18,"")+name;
		return nameAlt.replace(Base64.indexOf(15+46,""), nameAltChar);
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the live rendition object, so later checkRediness updates show through it.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}
	
}
