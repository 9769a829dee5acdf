package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Two-way map between sample numbers and times: sample to time, and time to sample
 * (ordered, to find the sample at or before a time).
 */
public class SampleTimeBiMap<K extends Comparable<K>, V extends Comparable<V>>
{
	private TreeMap<K, V> sampleToTime = new TreeMap<K, V>();
	private TreeMap<V, K> timeToSample = new TreeMap<V, K>();

	public synchronized void put(K sample, V time)
	{
		// Replacing a sample's time drops the reverse entry for its old time, so getSample no
		// longer finds the sample there.
		V oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public synchronized V getTime(K sample)
	{
		return sampleToTime.get(sample);
	}

	public synchronized K getSample(V time)
	{
		return timeToSample.get(time);
	}

	/**
	 * The times at or before the given time, each with its sample.
	 */
	public synchronized SortedMap<V, K> headMapByTime(V time)
	{
		// Returns a copy, so callers can iterate it without holding this object's lock.
		return new TreeMap<V, K>(timeToSample.headMap(time, true));
	}

	public synchronized V lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}

	public synchronized int size()
	{
		// Counts samples, one entry per sample number.
		return sampleToTime.size();
	}
}
