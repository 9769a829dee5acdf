package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread of a live stream recorder: writes the stream's new packets (work()) every
 * few milliseconds until told to quit, then closes the output (workStop()).
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final Class<LiveStreamRecorderWorker> logClass = LiveStreamRecorderWorker.class;
	public static final long WORK_INTERVAL = 50;

	private LiveStreamRecorderBase recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
		// Set at construction, not in run, so running() is true from creation until run ends.
		this.running = true;
	}

	public void quit()
	{
		quit = true;
		// The interrupt cuts the 50 ms sleep short so the loop sees quit at once.
		interrupt();
	}

	public boolean running()
	{
		return running;
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				try
				{
					recorder.work();
				}
				catch (Exception e)
				{
					// An exception in one pass is logged and the loop goes on.
					WMSLoggerFactory.getLogger(logClass).error("", e);
				}
				// Checked again so a quit during work skips the sleep.
				if (quit)
					break;
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Runs once after the loop ends; if it throws, the error is logged and running still
			// drops to false.
			recorder.workStop();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("", e);
		}
		finally
		{
			running = false;
		}
	}
}
