package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts its reads into the client's and the stream's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter tracker);

	public void setStreamIOTracker(IOPerformanceCounter tracker);
}
