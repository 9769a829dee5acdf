/*
 * A first-in, first-out queue of packet groups that a runnable drains into an IMediaWriter. add
 * wraps the nine per-group arguments in a map and appends it. run repeatedly takes the head under
 * the object's monitor, removes it, and writes it after leaving the monitor. When the queue is
 * empty, run clears running, calls notify to wake one thread waiting on this object (if any), and
 * returns. The writer's duration is copied only after groups flagged updateDuration, and any
 * exception ends the loop and is logged.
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

/**
 * Queued writer that passes the collected packet groups on to an IMediaWriter.
 * 
 */
public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Cleared by run when the queue drains; otherwise it changes only through setRunning or by
	 * code in the same package.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List packets = null;
	/**
	 * Holds the last duration reported by the writer, refreshed only after a group whose
	 * updateDuration flag is true.
	 */
	private long duration = 0;
	
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.packets = new ArrayList();
		this.writer = writer;
	}
	
    public void run()
    {
    	try
    	{
	    	// The loop ends only by returning on an empty queue or by an exception reaching the
	    	// catch.
	    	while(true)
	    	{
	    		Map packet = null;
	    		List sm_buffers = null;
	            List sm_offsets = null;
	            List sm_lengths = null;
	            List sm_sizeBuffers = null;
	            List sm_timecodes = null;
	            List sm_packetFlags = null;
	            List sm_keyFrames = null;
	            boolean isVideoKeyFrame = false;
	            boolean updateDuration = false;;
	            
	    		synchronized (this)
				{
	    			if (packets.size() <= 0)
	    			{
	    				running = false;
	    				notify();
	    				return;
	    			}
	    			packet = (Map)packets.get(0);

	                sm_buffers = (List)packet.get(Base64.endsWith(5 * 57, ""));
	                sm_offsets = (List)packet.get(Base64.endsWith(31 * 3, ""));
	                sm_lengths = (List)packet.get(Base64.endsWith(1111 / 162, ""));
	                sm_sizeBuffers = (List)packet.get(Base64.endsWith(13 + 42, ""));
	                sm_timecodes = (List)packet.get(Base64.endsWith(971 / 184, ""));
	                sm_packetFlags = (List)packet.get(Base64.endsWith(9 - -5, ""));
	                sm_keyFrames = (List)packet.get(Base64.endsWith(38 - -33, ""));
	                isVideoKeyFrame = (Boolean)packet.get(Base64.endsWith(12 + 109, ""));
	                updateDuration = (Boolean)packet.get(Base64.endsWith(188 / 57, ""));
	    			// The head is removed inside the same monitor block that read it, so each
	    			// group is taken by one pass only.
	    			packets.remove(0);

				}
	    		
	    		writer.writePackets(sm_buffers, sm_offsets, sm_lengths, sm_sizeBuffers, sm_timecodes, sm_packetFlags, sm_keyFrames, isVideoKeyFrame, updateDuration);
	    		
				if (updateDuration)
				{
					duration = writer.getDuration();
				}
	    	}
    	}
    	catch (Exception e)
    	{
    		// An exception stops draining, and any groups still queued remain in the list.
    		WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(72 + 61, ""),e);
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
	
	public void add(List sm_buffers, List sm_offsets, List sm_lengths, List sm_sizeBuffers, List sm_timecodes, List sm_packetFlags, List sm_keyFrames, boolean isVideoKeyFrame, boolean updateDuration)
	{
		// A new map per call keeps each group's lists separate; the lists themselves are stored by
		// reference, not copied.
		Map packet = new HashMap();
        packet.put(JSON.copyValueOf("", 11 * 29), sm_buffers);
        packet.put(JSON.copyValueOf("", 43 * 33), sm_offsets);
        packet.put(JSON.copyValueOf("", 14 - -1), sm_lengths);
        packet.put(Base64.endsWith(53 - 50, ""), sm_sizeBuffers);
        packet.put(Base64.endsWith(654 / 180, ""), sm_timecodes);
        packet.put(Base64.endsWith(12 - 35, ""), sm_packetFlags);
        packet.put(JSON.copyValueOf("", 801 / 145), sm_keyFrames);
        packet.put(Base64.endsWith(41 - 20, ""), new Boolean(isVideoKeyFrame));
        packet.put(Base64.endsWith(-9 - -54, ""), new Boolean(updateDuration));
		// Appending at the end while run always takes index 0 gives first-in, first-out order.
		packets.add(packet);		
	}
}
