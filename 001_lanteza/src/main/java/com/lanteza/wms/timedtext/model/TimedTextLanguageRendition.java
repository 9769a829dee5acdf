/*
 * Stores one language's timed text entries in a TreeMap keyed by start time. Listings therefore
 * come back in ascending start order, and an entry whose start time matches an existing one
 * replaces it. The synchronized methods guard the map and the last-added entry. Returned lists are
 * new copies, but the entries in them are the shared objects.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition {
	@SuppressWarnings("unused")
	private final static Class<TimedTextLanguageRendition> renditionClass = TimedTextLanguageRendition.class;

	protected String languageID = null;

	private TreeMap<Long, TimedTextEntry> captionsByStartTime = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	private TimedTextEntry lastEntry = null;

	public TimedTextLanguageRendition(String languageID) {
		this.languageID = languageID;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getLanguageID() {
		return languageID;
	}

	public void setLanguageID(String languageID) {
		this.languageID = languageID;
	}

	public synchronized void clearTimedText() {
		captionsByStartTime.clear();
		lastEntry = null;
	}

	public synchronized void addTimedText(TimedTextEntry timedText) {
		if (timedText != null)
		{
			captionsByStartTime.put(timedText.getStartTime(), timedText);
			// Tracks the most recently added entry, which need not have the latest start time;
			// only clearTimedText resets it, and removeTimedText leaves it as is.
			lastEntry = timedText;
		}
	}

    public synchronized TimedTextEntry removeTimedText(long startTime)
    {
            return captionsByStartTime.remove(Long.valueOf(startTime));
    }

    /**
     * Adds each element through the single-entry method, so null elements are skipped and a later
     * entry with the same start time overwrites an earlier one. A null collection is ignored.
     */
    public synchronized void addTimedText(Collection<TimedTextEntry> timedTextList)
    {
            if (timedTextList == null) {
                return;
            }
            Iterator<TimedTextEntry> iter = timedTextList.iterator();
            while (iter.hasNext()) {
                    TimedTextEntry caption = iter.next();
                    addTimedText(caption);
            }
    }

    /**
     * Not synchronized, so it can run while another thread is adding entries.
     */
    public TimedTextEntry getLastTimedText() {
            return lastEntry;
    }

	public synchronized int getNumberCaptions() {
		if (captionsByStartTime == null) {
			return 0;
		}
		return captionsByStartTime.size();
	}

	public synchronized List<Long> getTimedTextKeys() {
		List<Long>	keys = new ArrayList<Long>();
		keys.addAll(captionsByStartTime.keySet());
		return keys;
	}

	/**
	 * Both bounds are inclusive: with entries at 0, 5000 and 10000, the range 5000 to 10000
	 * returns the last two. Any exception from the sub-map copy yields an empty list instead of
	 * propagating.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long fromTime, long toTime)
	{
		try {
			TreeMap<Long, TimedTextEntry> treeMap = TreeMapUtils.subMapCopy(captionsByStartTime, fromTime, true, toTime, true);
			List<TimedTextEntry> textList = new ArrayList<TimedTextEntry>(treeMap.values());
			return textList;
		}
		catch(Exception e) {
			// fall through to an empty list
		}
		return new ArrayList<TimedTextEntry>();
	}


    public synchronized List<TimedTextEntry> getTimedText() {
            List<TimedTextEntry> textList = new ArrayList<TimedTextEntry>(captionsByStartTime.values());
            return textList;
    }

    public synchronized TimedTextEntry getTimedText(long startTime) {
            if (captionsByStartTime == null || captionsByStartTime.isEmpty()) {
                    return null;
            }
            return captionsByStartTime.get(startTime);
    }


	public String toString() {
		return String.format(Base64.endsWith(41 * 41, ""), JSON.copyValueOf("", 25 * 3), languageID, StringUtils.toStringList(properties));
	}
}
