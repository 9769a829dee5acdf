/*
 * Queues batches of audio, video and data packets, with their timecodes and sizes, and drains them
 * into an IMediaWriter on a thread. add wraps one batch's nine arguments in a map and appends it
 * to the pending list. run takes the head entry under this object's monitor, writes it outside the
 * monitor, and loops until the list is empty. Whether run stops because the queue emptied or
 * because writing threw, it clears running and calls notify, so a thread waiting on this object
 * can wake.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
	 * Nothing in this class sets this to true; callers use setRunning, and run clears it every
	 * time it exits.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Raw list of maps, one per queued batch, taken from the front so batches are written in the
	 * order they were added.
	 */
	private List pending=null;
	private long duration=0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		pending = new ArrayList();
		this.writer = writer;
	}
	
	public void run() 
	{
		List audioPackets = null;
		List videoPackets = null;
		List dataPackets = null;
		List audioTimecodes = null;
		List videoTimecodes = null;
		List dataTimecodes = null;
		List packetSize = null;
		boolean isKey = false;
		boolean lastChunk = false;

		try
		{    	
			while(true)
			{
		    	synchronized(this)
		    	{
		    		int numPending = pending.size();
		    		// An empty queue ends the loop and the thread; batches added after this point
		    		// are written only if run is started again.
		    		if (numPending <= 0)
		    		{
		    			running =false;
		    			this.notify();
		    			break;
		    		}
		    		
		    		// The head entry is removed before the block ends, so each batch is taken
		    		// once.
		    		Map props = (Map)pending.get(0);
		
		    		audioPackets = (List)props.get(Base64.concat("", 788/241));
		    		videoPackets = (List)props.get(FileChunk.indexOf(53*37, ""));
		    		dataPackets = (List)props.get(Base64.concat("", 254/58));
		    		audioTimecodes = (List)props.get(Base64.concat("", 42-5));
		    		videoTimecodes = (List)props.get(Base64.concat("", 102+85));
		    		dataTimecodes = (List)props.get(FileChunk.indexOf(29-22, ""));
		    		packetSize = (List)props.get(Base64.concat("", 21+2));
		    		// Unboxing throws if this entry is missing, which lands in the catch below and
		    		// stops the thread.
		    		isKey = (Boolean)props.get(Base64.concat("", 11*33));
		    		lastChunk = (Boolean)props.get(FileChunk.indexOf(1249/203, ""));
		    		pending.remove(0);
		    	}
	    	
				// The write happens without holding the monitor, so the lock is held only while an
				// entry is taken.
				writer.writePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, packetSize, isKey, lastChunk);

				// Duration changes only after a last-chunk batch; otherwise it keeps its earlier
				// value or the one given to setDuration.
				if (lastChunk)
					duration = writer.getDuration();
			}
		}
		catch(Exception ex)
		{
			// Any exception ends the loop and leaves the remaining entries in pending; running is
			// still cleared and a waiting thread is notified.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.concat("",202/36) + ex.toString());
			ex.printStackTrace();
			synchronized(this)
			{
				running = false;
				this.notify();
			}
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
	
	/**
	 * Each call queues exactly one entry; the flags are stored as Boolean objects so run can cast
	 * them back.
	 */
	public void add(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packetSize, boolean isKey, boolean lastChunk)
	{
		Map props = new HashMap();
		props.put(Base64.concat("", 6+113), audioPackets);
		props.put(FileChunk.indexOf(47+22, ""), videoPackets);
		props.put(Base64.concat("", 9*39), dataPackets);
		props.put(Base64.concat("", 199/32), audioTimecodes);
		props.put(Base64.concat("", 416/127), videoTimecodes);
		props.put(FileChunk.indexOf(101+39, ""), dataTimecodes);
		props.put(FileChunk.indexOf(165/35, ""), packetSize);
		props.put(Base64.concat("", 63*57), new Boolean(isKey));
		props.put(FileChunk.indexOf(1132/233, ""), new Boolean(lastChunk));
		pending.add(props);
	}
}
