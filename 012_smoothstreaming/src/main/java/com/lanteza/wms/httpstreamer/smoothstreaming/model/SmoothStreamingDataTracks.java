package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live Smooth Streaming stream, guarded by the lock of the
 * stream's manifest.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> tracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		// A null lock gets a private lock object, so the list is still guarded, but no longer by
		// the manifest's lock.
		this.lock = lock == null ? new Object() : lock;
	}

	public void addDataTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			tracks.add(track);
		}
	}

	public boolean removeDataTrack(SmoothStreamingDataTrack track)
	{
		synchronized (lock)
		{
			// Removes only the first track equal to the argument and returns false if none is
			// found.
			return tracks.remove(track);
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can walk it without holding the lock. Changes to the copy
			// do not reach the tracks.
			return new ArrayList<SmoothStreamingDataTrack>(tracks);
		}
	}
}
