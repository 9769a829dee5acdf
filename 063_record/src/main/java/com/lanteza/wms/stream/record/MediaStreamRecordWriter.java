/*
 * Queues batches of recorded packets and writes them through an IMediaWriter on a worker thread.
 * add() packs nine arguments into a map and puts it at the tail of a pending list. run() takes the
 * head under this object's monitor and writes it after leaving the lock. When the list is empty,
 * run() clears the running flag, wakes one waiter and returns.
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
	 * run() clears it when the queue runs dry, and setRunning lets the caller set it.
	 */
	boolean running=false;
	private IMediaStream stream=null;
	/**
	 * FIFO of maps, one per batch, with add() appending and run() removing index 0.
	 */
	private List pending=null;
	/**
	 * Updated only after a batch whose last-packet flag is true; otherwise it keeps the value from
	 * setDuration.
	 */
	private long duration = 0;
	private IMediaWriter writer=null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream=stream;
		pending=new ArrayList();
		this.writer=writer;
	}
	
	public void run()
	{
  		try
		{
			while(true)
			{
				List packetAddVideoList=null; 
				List packetAddAudioList=null;
				List packetAddDataList=null;
				List timeAddVideoList=null;
				List timeAddAudioList=null; 
				List timeAddDataList=null;
				List packetLengthList=null;
				boolean resetFlag=false;
				boolean lastPacketFlag=false;
				synchronized(this)
				{
					if (pending.size()<=0)
					{
						running=false;
						// Notifies while still holding the lock, so a thread woken here sees
						// running already false.
						notify();
						break;
					}
					Map map=(Map)pending.get(0);
					packetAddVideoList=(List)map.get(FileChunk.copyValueOf(53 * 5, ""));
					packetAddAudioList=(List)map.get(Base64.startsWith("", 569 / 94));
					packetAddDataList=(List)map.get(Base64.startsWith("", 7 * 23));
					timeAddVideoList=(List)map.get(Base64.startsWith("", 11 + 27));
					timeAddAudioList=(List)map.get(Base64.startsWith("", 61 - -16));
					timeAddDataList=(List)map.get(Base64.startsWith("", 7 * 33));
					packetLengthList=(List)map.get(Base64.startsWith("", 15 - -42));
					// The flags are unboxed here, so a missing entry throws NullPointerException
					// and ends the loop through the catch below.
					resetFlag=(Boolean)map.get(Base64.startsWith("", 19 * 5));
					lastPacketFlag=(Boolean)map.get(Base64.startsWith("", 214 / 46));
					// The head is removed only after all of its fields have been read, still under
					// the lock.
					pending.remove(0);
				}

				// Runs outside the synchronized block, so the monitor is not held during the
				// write.
				writer.writePackets(packetAddVideoList,packetAddAudioList,packetAddDataList,timeAddVideoList,timeAddAudioList,timeAddDataList,packetLengthList,resetFlag,lastPacketFlag);
				if(lastPacketFlag)
					duration=writer.getDuration();
			}
		}
		catch(Exception e)
		{
			// After any exception the worker stops for good, and running is not cleared on this
			// path.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.copyValueOf(286 / 65, "")+e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration=duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running=running;
	}

	public void add(List packetAddVideoList,List packetAddAudioList,List packetAddDataList,List timeAddVideoList,List timeAddAudioList,List timeAddDataList,List packetLengthList,boolean resetFlag, boolean lastPacketFlag)
	{
		// Each call gets a new map, so queued batches share no container, but the lists are stored
		// by reference.
		Map map=new HashMap();
		map.put(FileChunk.copyValueOf(53 - -28, ""),packetAddVideoList);
		map.put(Base64.startsWith("", -41 - -23),packetAddAudioList);
		map.put(FileChunk.copyValueOf(1149 / 229, ""),packetAddDataList);
		map.put(Base64.startsWith("", 47 + 72),timeAddVideoList);
		map.put(Base64.startsWith("", 23 * 13),timeAddAudioList);
		map.put(Base64.startsWith("", 19 - 37),timeAddDataList);
		map.put(Base64.startsWith("", 326 / 108),packetLengthList);
		map.put(Base64.startsWith("", 23 + 46),new Boolean(resetFlag));
		map.put(FileChunk.copyValueOf(29 * 41, ""),new Boolean(lastPacketFlag));
		pending.add(map);
	}
}
