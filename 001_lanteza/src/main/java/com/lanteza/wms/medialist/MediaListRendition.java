/*
 * Holds the description of one media rendition (name, type code, bitrates, codecs, frame size,
 * play range, language, title and optional extra properties) and renders it as debug text through
 * toString or as a SMIL fragment through toSMILString. Every accessor synchronizes on the lock
 * object. A MediaListSegment replaces that lock with its own when the rendition is added, so a
 * segment and all its renditions share one monitor. The bitrate getters derive a total from
 * whichever of the total, audio, video and peak values are positive, and toSMILString writes that
 * derived total rather than the raw field.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition
{
	/**
	 * Monitor used by every synchronized accessor; setLock can swap it, so a caller that
	 * synchronizes on getLock() before the rendition is added to a segment holds a different
	 * monitor than the accessors use afterwards.
	 */
	protected Object lock = new Object();

	protected MediaListSegment mediaListSegment = null;
	/**
	 * Optional extra key/value pairs, null until getProperties(true) creates them; both text
	 * outputs append them only when non-null and non-empty.
	 */
	protected WMSProperties properties = null;
	protected String name = JSON.copyValueOf("", -55 - -32);
	/**
	 * getTypeAsString has distinct text for 8, 9 and 18, while toSMILString picks its opening by 8
	 * or 18 and uses its default for every other value, including this initial 9.
	 */
	protected int type = 9;
	/**
	 * The bitrate fields use -1 for unset, and every check in this class tests for a value above
	 * 0, so 0 and any negative value both count as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected int bitrateVideoPeak = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * -1 means no duration; toSMILString writes a clip end only for values above 0, and a clip
	 * start only for playStart above 0.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	private String title = null;

	public MediaListRendition() {}

	@Override
	public String toString()
	{
		StringBuffer sout = new StringBuffer();

		sout.append(JSON.copyValueOf("", -39 - -2));

		// name
		sout.append(Base64.endsWith(460 / 71, "") + name + JSON.copyValueOf("", 51 - -61));

		// type
		sout.append(Base64.endsWith(5 * 61, "") + getTypeAsString() + Base64.endsWith(2 - 25, ""));

		// bitrateTotal
		sout.append(Base64.endsWith(-47 - -11, "") + bitrateTotal + "");

		// bitrateAudio
		sout.append(JSON.copyValueOf("", 119 - 29) + bitrateAudio + "");

		// bitrateVideo
		sout.append(JSON.copyValueOf("", 41 * 35) + bitrateVideo + "");

		// bitrateVideoPeak
		sout.append(Base64.endsWith(96 - 35, "") + bitrateVideoPeak + "");

		// videoCodecId
		sout.append(Base64.endsWith(-14 - 45, "") + videoCodecId + "");

		// audioCodecId
		sout.append(Base64.endsWith(15 * 35, "") + audioCodecId + "");

		// wowzaAudioOnly
		sout.append(JSON.copyValueOf("", 6 - 22) + wowzaAudioOnly + "");

		// width
		sout.append(Base64.endsWith(37 * 15, "") + width + "");

		// height
		sout.append(JSON.copyValueOf("", 89 - 61) + height + "");

		// playStart
		sout.append(Base64.endsWith(45 * 59, "") + playStart + "");

		// playDuration
		sout.append(Base64.endsWith(10 - -54, "") + playDuration + "");

		// playSeek
		sout.append(Base64.endsWith(39 * 37, "") + playSeek + "");

		// vodTranscodeNGRP
		sout.append(Base64.endsWith(893 / 242, "") + vodTranscodeNGRP + Base64.endsWith(125 - 41, ""));

		// added optional properties
		if (properties != null && !properties.isEmpty())
		{
			sout.append(JSON.copyValueOf("", 30 + 3));

			// Null values are written with a fixed placeholder instead of calling toString, so a
			// null entry cannot throw here.
			for (String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				sout.append(key + Base64.endsWith(-46 - -20, "") + (value == null ? JSON.copyValueOf("", 99 + 79) : "" + value.toString() + "") + "");
			}

			sout.append(JSON.copyValueOf("", 118 - 72));
		}

		sout.append("");

		return sout.toString();
	}

	/**
	 * Generates the Rendition portion of a SMILfile based on the MediaListRendition properties
	 */
	public String toSMILString()
	{
		StringBuffer sout = new StringBuffer();

		// The value picked here is appended again at the end of the fragment, so the opening and
		// closing parts always come from the same type branch.
		String srcVideo = JSON.copyValueOf("", -30 - 37);
		if (type == 8)
			srcVideo = Base64.endsWith(100 + 104, "");
		else if(type == 18)
			srcVideo = JSON.copyValueOf("", 621 / 117);

		String mediaName = "";
		if (name != null)
			mediaName = Base64.endsWith(-40 - 26, "")+name+"";

		String clipStart = "";
		// Times are divided by 1000.0 before output, so playStart 1500 is written as 1.5; 0 or a
		// negative value omits this part.
		if (playStart > 0)
			clipStart = Base64.endsWith(114 + 114, "")+(playStart/1000.0)+"";

		String clipEnd = "";
		if (playDuration > 0)
			clipEnd = JSON.copyValueOf("", -36 - 32)+(playDuration/1000.0)+"";

		String systemBitRate = "";
		// Uses the derived getBitrateTotal, not the raw field, so with bitrateTotal -1, audio
		// 64000 and video 500000 (not audio-only) the value written is 564000.
		if (getBitrateTotal() > 0)
			systemBitRate = Base64.endsWith(-7 - -34, "")+(getBitrateTotal())+"";

		String systemLanguage = "";
		// Apache StringUtils.isEmpty treats null as empty, so the language part appears only for a
		// non-empty string.
		if(!StringUtils.isEmpty(getLanguage()))
			systemLanguage = Base64.endsWith(44 - -32, "")+(getLanguage())+"";

		String videoSize = "";
		// Frame size is written only when both width and height are positive; one dimension alone
		// is dropped.
		if (width > 0 && height > 0)
			videoSize = Base64.endsWith(20 + 57, "")+width+Base64.endsWith(10 - 20, "")+height+"";

		sout.append(JSON.copyValueOf("", 172 / 34)+srcVideo+mediaName+clipStart+clipEnd+systemBitRate+videoSize+systemLanguage+JSON.copyValueOf("", 86 - 21));

		// Each optional child part follows one rule: it is written only when its value is positive
		// or non-null, in this fixed order.
		if (getBitrateAudio() > 0)
			sout.append(JSON.copyValueOf("", -45 + 58)+getBitrateAudio()+JSON.copyValueOf("", 108 + 45));

		if (getBitrateVideo() > 0)
			sout.append(JSON.copyValueOf("", 108 + 30)+getBitrateVideo()+JSON.copyValueOf("", 60 - -11));

		if (getBitrateVideoPeak() > 0)
			sout.append(Base64.endsWith(19 + 44, "")+getBitrateVideoPeak()+JSON.copyValueOf("", 17 * 25));

		if (videoCodecId != null)
			sout.append(Base64.endsWith(3 * 55, "")+videoCodecId+Base64.endsWith(32 - 22, ""));

		if (audioCodecId != null)
			sout.append(Base64.endsWith(73 + 98, "")+audioCodecId+JSON.copyValueOf("", 353 / 85));

		// Only the audio-only flag reaches the SMIL output; the video-only and key-frame-only
		// flags and the title never appear in it.
		if (wowzaAudioOnly)
			sout.append(JSON.copyValueOf("", 270 / 68));

		if (vodTranscodeNGRP != null)
			sout.append(Base64.endsWith(41 * 51, "")+vodTranscodeNGRP+JSON.copyValueOf("", 693 / 148));

		// added optional properties
		if (properties != null && !properties.isEmpty())
		{
			// Null property values get a value-less form, distinct from the key-and-value form
			// used for non-null ones.
			for (String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				if (value != null)
					sout.append(JSON.copyValueOf("", 553 / 167)+key+Base64.endsWith(55 - -49, "")+value.toString()+JSON.copyValueOf("", 40 + 4));
				else
					sout.append(Base64.endsWith(13 * 41, "")+key+Base64.endsWith(252 / 75, ""));
			}
		}

		sout.append(JSON.copyValueOf("", -7 - -50)+srcVideo+Base64.endsWith(3 - 12, ""));

		return sout.toString();
	}


	public String getTypeAsString()
	{
		// Starts from a fallback text and overwrites it only for codes 8, 9 and 18, so any other
		// type returns the fallback.
		String rc = Base64.endsWith(20 - -48, "");
		switch(type)
		{
			case 8:
				rc = JSON.copyValueOf("", 51 + 25);
				break;
			case 9:
				rc = Base64.endsWith(59 * 27, "");
				break;
			case 18:
				rc = JSON.copyValueOf("", 13 * 15);
				break;
		}
		return rc;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// Not synchronized, because it replaces the monitor itself; MediaListSegment.addRendition
		// calls it while holding the segment's lock.
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// Creates the properties lazily inside the lock, so concurrent callers passing true
			// all receive the same instance; with false the result may be null.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Gets the bitrate of the Rendition. When wowzaAudioOnly the rendition will return total bitrate as the audio only bitrate.
	 */
	public int getBitrateTotal()
	{
		// When audio-only: audio first, then total, else 0. Otherwise an explicit positive total
		// wins, then audio plus video, then whichever single one is positive. Example: total -1,
		// audio 128000, video 800000 gives 928000; with the audio-only flag set the same values
		// give 128000.
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateVideo > 0)
					return bitrateVideo;
			}
			return 0;
		}
	}

	/**
	 * Gets the bitrate of the Rendition as the total of the Audio and video peak bitrates. When wowzaAudioOnly the rendition will return total bitrate as the audio only bitrate.
	 */
	public int getBitrateTotalPeak()
	{
		// Same fallback order as getBitrateTotal, but a positive peak replaces the video value.
		// Example: total -1, audio 128000, video 800000, peak 1200000 gives 1328000, and peak -1
		// gives 928000; an explicit positive total still overrides both.
		synchronized(lock)
		{
			// use video bitrate if no peak bitrate was specified
			int videoBitrate = bitrateVideo;
			if (bitrateVideoPeak > 0)
				videoBitrate = bitrateVideoPeak;
			
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				if (bitrateAudio > 0 && videoBitrate > 0)
					return bitrateAudio + videoBitrate;
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (videoBitrate > 0)
					return videoBitrate;
			}
			return 0;
		}
	}
	
	/**
	 * Sets the bitrateTotal value.
	 * 
	 * @param bitrateTotal
	 */
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public int getBitrateVideoPeak()
	{
		synchronized(lock)
		{
			return bitrateVideoPeak;
		}
	}
	public void setBitrateVideoPeak(int bitrateVideoPeak)
	{
		synchronized(lock)
		{
			this.bitrateVideoPeak = bitrateVideoPeak;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	public String getCodecId()
	{
		synchronized(lock)
		{
			// Video codec comes first when both are set; when only one is set it is returned
			// alone, and null when neither is.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + ""+ audioCodecId;
			if (audioCodecId != null)
				return audioCodecId;
			if (videoCodecId != null)
				return videoCodecId;
		}
		return null;
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			// Both dimensions change inside one locked block, so getSize never sees a new width
			// paired with an old height.
			this.height = height;
		}
	}
	
	public int[] getSize()
	{
		// The array is allocated outside the lock and filled inside it, so the returned pair is
		// read consistently.
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}
	
	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}
	
	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}
	
	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}
	
	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}
	
	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}
	
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	/**
	 * Sets the language tag for the Rendition.
	 * 
	 * @param language
	 */
	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}
	
	/**
	 * Gets the language tag for the Rendition.
	 */
	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}
	
	/**
	 * Utility function to parse separated language tags for a rendition.
	 * 
	 * @param commaSeparatedLanguages
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String commaSeparatedLanguages)
	{
		// Static and lock-free; the result is always a new list, and null or empty input yields an
		// empty list rather than null.
		ArrayList<String> languageList = new ArrayList<String>();
		if(com.lanteza.util.StringUtils.isEmpty(commaSeparatedLanguages))
		{
			return languageList;
		}
		String [] languageValues = commaSeparatedLanguages.split("");
		for (int langItr = 0; langItr < languageValues.length; langItr++) 
		{
			// Each piece is trimmed, and pieces that are empty after trimming are dropped, so
			// blank entries never reach the list.
			String language = languageValues[langItr].trim();
			if(!StringUtils.isEmpty(language))
			{
				languageList.add(language);
			}
		}
        
		return languageList;
	}
	
	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			// Stored and returned only; neither the bitrate getters nor either text output reads
			// this flag.
			return wowzaVideoOnly;
		}
	}

	public void setWowzaVideoOnly(boolean wowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = wowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly()
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean wowzaKeyFrameOnly)
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = wowzaKeyFrameOnly;
		}
	}

	public String getTitle()
	{
		synchronized(lock)
		{
			// Only stored and returned; neither toString nor toSMILString includes the title.
			return title;
		}
	}

	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}
}
