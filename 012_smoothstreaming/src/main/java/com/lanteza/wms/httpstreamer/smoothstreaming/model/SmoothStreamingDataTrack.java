/*
 * Holds the description of one data track in a smooth streaming presentation: its type, name,
 * language, subtype, time scale, parent stream index and a list of quality levels. Every getter
 * and setter takes the same private lock, so the track can be read and changed from several
 * threads. getQualityLevels hands back a fresh copy made under that lock rather than the stored
 * list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{
	public static final String SUBTYPE_SCRIPT_COMMANDS 	= "";
	public static final String SUBTYPE_CHAPTER 			= "CHAP";
	public static final String SUBTYPE_CAPTIONS 		= "CAPT";
	public static final String SUBTYPE_SUBTITLES 		= "SUBT";
	public static final String SUBTYPE_DESCRIPTIONS		= "DESC";
	public static final String SUBTYPE_CONTROL_EVENTS	= "";
	public static final String SUBTYPE_DATA 			= "DATA";
	
	public static final String FOURCC_TTML				= "";			// Timed Text Markup Language
	public static final String FOURCC_DFXP				= "";			// Distribution Format Exchange Profile

	/**
	 * Starts as an empty list rather than null, so addQualityLevel works before any call to
	 * setQualityLevels.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	
	private String	type = null;
	private String	name = null;
	private String 	language = null;
	private String 	subType = null;
	/**
	 * -1 marks a time scale that was never set; setTimeScale accepts any long without checking it.
	 */
	private long	timeScale = -1;
	private String	parentStreamIndex = null;
	
	/**
	 * Guards every field, including the list reference swapped by setQualityLevels; being private,
	 * no outside code can hold this monitor.
	 */
	private Object lock = new Object();
	
	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized (lock)
		{
			qualityLevels.add(qualityLevel);
		}
	}
	
	public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized (lock)
		{
			// Returns false when the level is absent; List.remove drops only the first equal
			// element, so a level added twice needs two calls.
			return qualityLevels.remove(qualityLevel);
		}
	}
	
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		// The copy is filled under the lock so callers can iterate it while other threads add or
		// remove; adding to or removing from the copy does not change the track.
		List<SmoothStreamingDataTrackQualityLevel> ql = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
		synchronized (lock)
		{
			ql.addAll(qualityLevels);
		}
		return ql;
	}

	public String getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	public void setType(String type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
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

	public String getLanguage()
	{
		synchronized (lock)
		{
			return language;
		}
	}

	public void setLanguage(String language)
	{
		synchronized (lock)
		{
			this.language = language;
		}
	}

	public String getSubType()
	{
		synchronized (lock)
		{
			return subType;
		}
	}

	public void setSubType(String subType)
	{
		synchronized (lock)
		{
			this.subType = subType;
		}
	}

	public long getTimeScale()
	{
		synchronized (lock)
		{
			return timeScale;
		}
	}

	public void setTimeScale(long timeScale)
	{
		synchronized (lock)
		{
			this.timeScale = timeScale;
		}
	}

	public String getParentStreamIndex()
	{
		synchronized (lock)
		{
			return parentStreamIndex;
		}
	}

	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized (lock)
		{
			this.parentStreamIndex = parentStreamIndex;
		}
	}
	
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		synchronized (lock)
		{
			// Replaces the list reference itself, so later add and remove calls work on the list
			// passed in here.
			this.qualityLevels = qualityLevels;
		}
	}

}
