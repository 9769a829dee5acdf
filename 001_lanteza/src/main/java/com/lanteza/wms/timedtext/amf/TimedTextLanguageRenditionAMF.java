/*
 * Stores one language's AMF captions keyed and ordered by start time, and converts between caption
 * times, sample numbers and caption sizes. The first conversion call that finds no sample index
 * builds it. Later caption changes do not rebuild it unless indexTimeToSample is called again, so
 * conversions reflect the captions present at indexing. Caption access is synchronized on the
 * instance, and the list-returning methods return copies.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF {
	
	private static final Class<TimedTextLanguageRenditionAMF>	logClass = TimedTextLanguageRenditionAMF.class;
	
	protected String languageID = null;
	SampleTimeBiMap<Long, Long> sampleTimeMap = null;

	private TreeMap<Long, TimedTextAMF>			timedTextMap = 			new TreeMap<Long, TimedTextAMF>();


	protected int trackIndex = 99;

	public TimedTextLanguageRenditionAMF(final String languageID)
	{
		this.languageID = languageID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public synchronized int getNumberCaptions()
	{
		if(timedTextMap == null)
			return 0;
		
		return timedTextMap.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> curKeys = new ArrayList<Long>();
		curKeys.addAll(timedTextMap.keySet());
		return curKeys;
	}
	
	public synchronized void clearTimedText()
	{
		timedTextMap.clear();
	}
	
	public synchronized void addTimedText(TimedTextAMF value)
	{
		if(value == null)
			return;

		// A caption with a start time already present replaces the stored one.
		timedTextMap.put(value.getStartTime(), value);
		
	}
	
	public synchronized List<TimedTextAMF> getTimedText(long startTime, long endTime) 
	{
		// Selection is by start time, the map key, so a caption that began before startTime is
		// left out even if it is still showing.
		TreeMap<Long, TimedTextAMF> subMap = TreeMapUtils.subMapCopy(timedTextMap, startTime, true, endTime, true);
		
		return new ArrayList<TimedTextAMF>(subMap.values());
	}
	
	public synchronized List<TimedTextAMF> getTimedText() 
	{
		return new ArrayList<TimedTextAMF>(timedTextMap.values());
	}

	public synchronized TimedTextAMF getTimedText(long timecode) 
	{
		if ((timedTextMap != null) && (!timedTextMap.isEmpty()))
		{
			// Matches exact start times only; a timecode inside a caption but after its start
			// returns null.
			return timedTextMap.get(timecode);
		}
		
		return null;
	}

	public synchronized void removeTimedText(long startTime)
	{
		timedTextMap.remove(startTime);
	}
	
	public synchronized void addTimedText(final Collection<TimedTextAMF> values)
	{
		if(values == null)
			return;
		
		for(final TimedTextAMF curTimedText: values)
		{
			addTimedText(curTimedText);
		}
		
	}
	
	public synchronized long timecodeToSample(long timecode)
	{
		Long timedTextTime = null;
		long curSample = -1L;
		
		if(sampleTimeMap == null)
			indexTimeToSample();
		
		if(sampleTimeMap != null)
		{
			// Takes the value at the last key of the head map the index gives for timecode. If
			// that gives nothing, it falls back to the index's last time when that is later than
			// timecode, and otherwise returns -1.
			SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(timecode);
			if(headMap.size() > 0)
			{
				timedTextTime = headMap.get(headMap.lastKey());
			}
	
			if(timedTextTime == null)
			{
				Long curTimedTextTime = sampleTimeMap.lastTime();
				if((curTimedTextTime != null) && (curTimedTextTime > timecode))
					timedTextTime = curTimedTextTime;
				
			}
	
			if(timedTextTime != null)
				curSample = timedTextTime;
		}
		
		return curSample;
	}

	/**
	 * Numbers captions in start-time order: captions starting at 0, 2500 and 6000 become samples
	 * 0, 1 and 2. With no captions, the existing index is kept, or it stays null on first use.
	 */
	public synchronized void indexTimeToSample(){
		if ((timedTextMap != null) && (!timedTextMap.isEmpty()))
		{
			long curSample = 0;
			sampleTimeMap = new SampleTimeBiMap<Long, Long>();

			for(TimedTextAMF curTimedText: timedTextMap.values())
			{
				sampleTimeMap.put(curSample, curTimedText.getStartTime());
				curSample++;
			}
		}
	}
	
	public synchronized long sampleToTimecode(long sample)
	{
		long curTimedTextTime = -1L;
		
		if(sampleTimeMap == null)
			indexTimeToSample();
		
		if(sampleTimeMap != null) 
		{
			Long timedTextTimecode = sampleTimeMap.getTime(sample);
			if(timedTextTimecode != null)
				curTimedTextTime = timedTextTimecode;
		}
		
		return curTimedTextTime;
	}

	public synchronized long sampleToSize(long sample)
	{
		long curSize = 0;
		
		if(sampleTimeMap == null)
			indexTimeToSample();
		
		if((sampleTimeMap != null) && (timedTextMap != null)) 
		{
			// The sample is mapped to a start time and the caption is fetched by that key. A
			// caption removed since indexing gives size 0.
			long sampleTime = sampleToTimecode(sample);
			
			TimedTextAMF curSample = timedTextMap.get(sampleTime);
			if(curSample != null)
			{
				int sampleSize = (int)curSample.getSampleSize();
				curSize = sampleSize;
			}
		}
		
		return curSize;
	}
	
	public synchronized long getDuration()
	{
		if ((timedTextMap != null) && (!timedTextMap.isEmpty()))
		{
			// Reports the end of the caption that starts last, which is not the latest end when
			// captions overlap. For example, 0–10000 and 2000–3000 give 3000, and an empty
			// rendition gives 0.
			Long key = timedTextMap.lastKey();
			TimedTextAMF curTimedText = timedTextMap.get(key);
			if(curTimedText == null)
				return 0;
			
			return curTimedText.getEndTime();
		}
		
		return 0;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 47 * 47), JSON.copyValueOf("", 51 - 6), languageID, trackIndex);
	}
	

}
