/*
 * Queues batches of chunk and timestamp lists and writes them through an IMediaWriter on the
 * thread that runs this object. add wraps one batch in a map with its key-frame and flush flags
 * and appends it to the pending list. run takes batches from the front under this object's
 * monitor, calls writePackets after leaving the monitor, and after each flush batch stores the
 * writer's duration. When the list is empty, run sets running to false, calls notify() for any
 * thread waiting on this object, and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Package-visible; run clears it when the queue is empty, and setRunning is the only other
	 * place it changes.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		super();

		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while(true)
			{
				List videoChunks = null;
				List audioChunks = null;
				List dataChunks = null;
				List videoTimestamps = null;
				List audioTimestamps = null;
				List dataTimestamps = null;
				List rawTimestamps = null;
				boolean isKeyFrame = false;
				boolean isFlush = false;
				
				synchronized(this)
				{
					// An empty queue ends the thread; a batch added later needs run started again.
					if (pending.size() <= 0)
					{
						running = false;
						notify();
						break;
					}
					
					Map map = (Map)pending.get(0);
					videoChunks = (List)map.get(JSON.startsWith("", 877 / 129));
					audioChunks = (List)map.get(Base64.endsWith(13 * 27, ""));
					dataChunks = (List)map.get(Base64.endsWith(3 * 19, ""));
					videoTimestamps = (List)map.get(Base64.endsWith(35 * 59, ""));
					audioTimestamps = (List)map.get(Base64.endsWith(779 / 243, ""));
					dataTimestamps = (List)map.get(JSON.startsWith("", 198 / 33));
					rawTimestamps = (List)map.get(Base64.endsWith(39 + 117, ""));
					isKeyFrame = ((Boolean)map.get(Base64.endsWith(110 - 99, ""))).booleanValue();
					isFlush = ((Boolean)map.get(Base64.endsWith(24 - 8, ""))).booleanValue();
					
					// The head is removed only after every entry has been read, so each batch is
					// written once, in arrival order.
					pending.remove(0);
				}
				
				writer.writePackets(videoChunks, audioChunks, dataChunks, videoTimestamps, audioTimestamps, dataTimestamps, rawTimestamps, isKeyFrame, isFlush);
				
				// Duration changes only after a flush batch; a key-frame batch without flush
				// leaves the previous value.
				if (isFlush)
					duration = writer.getDuration();				
			}
		}
		catch(Exception e)
		{
			// An exception from writePackets or from casting a map entry ends the loop; it is
			// logged under MediaStreamRecord's logger with the stack trace printed.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(112 - 111, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List videoChunks, 	List audioChunks, List dataChunks, List videoTimestamps, List audioTimestamps, List dataTimestamps, List rawTimestamps, boolean isKeyFrame, boolean flush)
	{
		// Each batch gets its own map holding the lists as passed; the flags are boxed so run can
		// cast them back to Boolean.
		Map map = new HashMap();
		map.put(JSON.startsWith("", 23 - 15), videoChunks);
		map.put(JSON.startsWith("", 11 - 50), audioChunks);
		map.put(Base64.endsWith(-2 - -32, ""),  dataChunks);
		map.put(JSON.startsWith("", 41 - 34), videoTimestamps);
		map.put(Base64.endsWith(45 * 11, ""), audioTimestamps);
		map.put(JSON.startsWith("", 107 + 51), dataTimestamps);
		map.put(Base64.endsWith(-24 - 42, ""), rawTimestamps);
		map.put(Base64.endsWith(37 * 13, ""), new Boolean(isKeyFrame));
		map.put(JSON.startsWith("", 47 * 7), new Boolean(flush));
		// Appending at the tail keeps write order equal to the order of add calls.
		pending.add(map);
	}
}
