/*
 * Holds one language's WebVTT cues in a TreeMap keyed by start time, so all reads come back in
 * ascending start-time order. Every method that touches the map synchronizes on the instance, and
 * the list getters return new lists that callers can iterate without holding the lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Stores timed text data for one language, keyed by start time
 *
 */
public class TimedTextLanguageRenditionWebVTT 
{
	private static final Class<TimedTextLanguageRenditionWebVTT> selfClass = TimedTextLanguageRenditionWebVTT.class;
	
	protected String languageID = null;

	/**
	 * There is one cue per start time, and the key must match the cue's getStartTime.
	 */
	private TreeMap<Long, TimedTextWebVTT> timedTexts = new TreeMap<Long, TimedTextWebVTT>();
	
	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}

	public String getLanguageID()
	{
		return this.languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		if (timedTexts == null)
			return 0;
		
		return timedTexts.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(timedTexts.keySet());
		
		return keys;
	}
	
	public synchronized void clearTimedText()
	{
		timedTexts.clear();
	}
	
	public synchronized void addTimedText(TimedTextWebVTT timedText)
	{
		if (timedText != null)
		{
			// A cue with an existing start time replaces the old one: adding two cues at 5000
			// keeps only the later one.
			timedTexts.put(timedText.getStartTime(), timedText);
		}
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText(long startTimecode, long endTimecode)
	{
		// Both bounds are passed as inclusive. With cues at 0, 5000 and 10000, a query from 0 to
		// 5000 returns two cues.
		TreeMap<Long, TimedTextWebVTT> ctCopy = TreeMapUtils.subMapCopy(timedTexts, startTimecode, true, endTimecode, true);
				
		return new ArrayList<TimedTextWebVTT>(ctCopy.values());
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(timedTexts.values());
	}
	
	/**
	 * This is an exact-key lookup. A timecode inside a cue that is not its start time returns
	 * null.
	 */
	public synchronized TimedTextWebVTT getTimedText(long timecode)
	{
		if (timedTexts == null || timedTexts.isEmpty())
			return null;
		
		return timedTexts.get(timecode);
	}

	public synchronized void removeTimedText(long startTimecode)
	{
		timedTexts.remove(startTimecode);
	}
	
	/**
	 * The lock is reentrant, so each element goes through the single-cue add, which skips null
	 * entries.
	 */
	public synchronized void addTimedText(Collection<TimedTextWebVTT> list)
	{
		if (list == null) 
			return;
		
		for(TimedTextWebVTT timedText : list)
			this.addTimedText(timedText);
	}
	
	/**
	 * Duration is the end time of the cue with the latest start, not the largest end time. Cues
	 * 0–9000 and 5000–6000 give 6000.
	 */
	public synchronized long getDuration()
	{
		if (timedTexts == null || timedTexts.isEmpty())
			return 0;
		
		Long last = timedTexts.lastKey();
		TimedTextWebVTT timedText = timedTexts.get(last);
		
		if (timedText == null)
			return 0;
		
		return timedText.getEndTime();
	}
	
	@Override
	public String toString()
	{
		// Formats a fixed label with the language ID.
		return String.format(JSON.copyValueOf("", 633 / 176), Base64.endsWith(34 + 92, ""), this.languageID);
	}
}
