/*
 * Runs as a background thread that queues audio, video and data packets per stream name and
 * releases them in packet-timecode order once they are old enough. Producers first record each
 * packet timecode with the wall-clock time it was submitted and then add the packet; the add
 * methods look that time up, keep each queue nondecreasing by it and append under lock. Every
 * flushInterval milliseconds, run calls flush. While any queue head was submitted before now minus
 * bufferSize, flush removes the heads with the lowest packet timecode, then sends them and lets
 * the session's sort-adder workers run. shutdown stops the loop after the current pass.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Defaults: at most 500 remembered timecodes per map, 750 ms before a packet counts as old
	 * enough, and a 75 ms sleep between flushes.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Pairs a live packet queue with its stream and a numeric tag; flush builds these from the
	 * queue references themselves, so packets added later still show up in them.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int tagType = 0;
		
		public SorterListHolder(SorterStream stream,int tagType,LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.tagType = tagType;
			this.packets = packets;
		}
		
	}
	
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;

		public SorterItemHolder(SorterListHolder listHolder,TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
		
	}
	
	/**
	 * Each media type's queue is created on its stream's first packet of that type and stays null
	 * until then.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		/**
		 * Copies each non-null queue into a new list, so the clone's lists can change on their own
		 * while the packet holders inside are shared.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream stream = new SorterStream(name);
			
			if(audioPackets != null)
			{
				stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.audioPackets.addAll(audioPackets);
			}	
			if(videoPackets != null)
			{
				stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.videoPackets.addAll(videoPackets);
			}	
			if(dataPackets != null)
			{
				stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				stream.dataPackets.addAll(dataPackets);
			}	
			
			return stream;
		}
	}

	// Maps packet timecodes to the wall-clock time they were submitted
	class SorterTimecodeMap
	{
		/**
		 * timecodes keeps insertion order for eviction and timecodeMap gives sorted lookup; both
		 * are touched only under mapLock because producers add while other threads look up.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long,Long>();
		Object mapLock = new Object();
		boolean debug = false;
		
		/**
		 * Eviction follows insertion order, not timecode order, and the limit is the outer
		 * timcodeMapCount; a duplicate timecode overwrites its map entry but adds a second list
		 * entry, so evicting the older one removes the key for both.
		 */
		final void addTimecode(long timecode)
		{
			Long processTimecode = System.currentTimeMillis();
			Long timecodeObj = new Long(timecode);
			
			if(debug)
				System.out.println(JSON.endsWith("", 844 / 199)+timecodeObj.longValue()+Base64.indexOf(1498 / 225, "")+processTimecode.longValue());
			
			synchronized(mapLock)
			{
				timecodes.add(timecodeObj);
				timecodeMap.put(timecodeObj,processTimecode);
				
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long removeTimecode = timecodes.remove(0);
					timecodeMap.remove(removeTimecode);
				}
			}
		}

		/**
		 * Returns the stored wall-clock time on an exact key match and -1 on an empty map;
		 * otherwise it takes the nearest stored key, the lower one on a tie, and returns that key
		 * itself: with keys 100 and 140, 125 gives 140 because 15 < 25, while 120 gives 100.
		 */
		final long findSubmitTimecode(long timecode)
		{
			long processTimecode = -1;
			Long processTimecodeObj = null;
			
			Long timecodeObj = new Long(timecode);
			
			synchronized(mapLock)
			{
				processTimecodeObj = (Long)timecodeMap.get(timecodeObj);
				if(processTimecodeObj == null && timecodeMap.size() > 0)
				{
					SortedMap<Long,Long> tail = timecodeMap.tailMap(timecodeObj);
					SortedMap<Long,Long> head = timecodeMap.headMap(timecodeObj);
					if(head.size() <= 0)
						processTimecodeObj = tail.firstKey();
					else if(tail.size() <= 0)
						processTimecodeObj = head.lastKey();
					else
					{
						Long tailKey = tail.firstKey();
						Long headKey = head.lastKey();

						if(Math.abs(timecode - tailKey.longValue()) < Math.abs((timecode - headKey.longValue())))
							processTimecodeObj = tailKey;
						else
							processTimecodeObj = headKey;
					}
				}
			}
			if(processTimecodeObj != null)
				processTimecode = processTimecodeObj;
			return processTimecode;
		}

		
	}
	
	/**
	 * Stream map and queues are guarded by lock, while the timecode maps use their own locks, so
	 * lookups run without holding it.
	 */
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap(), audioTimecodeMap = new SorterTimecodeMap(), dataTimecodeMap = new SorterTimecodeMap();
	protected Object lock = new Object();
	
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Incremented once per flush; each added packet is stamped with the value current when it was
	 * queued.
	 */
	protected long addIndex = 0;
	
	protected TranscoderSession transcoderSession = null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		
		videoTimecodeMap.debug = false;
	}			
	
	public void shutdown()
	{
		synchronized(lock)
		{
			// run checks this flag both before and after each sleep, so the thread exits within
			// about one flushInterval plus the flush in progress.
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long processTimecode)
	{
		videoTimecodeMap.addTimecode(processTimecode);
	}
	
	public void addAudioSubmitTimecode(long processTimecode)
	{
		audioTimecodeMap.addTimecode(processTimecode);
	}

	public void addDataSubmitTimecode(long processTimecode)
	{
		dataTimecodeMap.addTimecode(processTimecode);
	}
	
	/**
	 * The lookup runs before lock is taken; a -1 result leaves whatever submitTimecode the caller
	 * already set.
	 */
	public void addVideoPacket(String streamName,TranscoderPacketSorterHolder packetSorterHolder)
	{
		long submitTimecode = videoTimecodeMap.findSubmitTimecode(packetSorterHolder.packetTimecode);
		if(submitTimecode >= 0)
		{
			packetSorterHolder.submitTimecode = submitTimecode;
		}
		
		synchronized(lock)
		{
			SorterStream sorterStream = (SorterStream)sorterStreams.get(streamName);
			if(sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}	
			if(sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			// Raising the new packet's submitTimecode to the tail's keeps the queue nondecreasing,
			// which lets flush test only the head: a tail at 1000 and a lookup result of 990 store
			// 1000.
			if(sorterStream.videoPackets.size() > 0)
			{
				LinkedList<TranscoderPacketSorterHolder> minSortedPackets = sorterStream.videoPackets; 
				TranscoderPacketSorterHolder minPackerHolder = minSortedPackets.get(minSortedPackets.size()-1);
				if(packetSorterHolder.submitTimecode < minPackerHolder.submitTimecode)
				{
					packetSorterHolder.submitTimecode = minPackerHolder.submitTimecode;
				}
			}	
			packetSorterHolder.addIndex = addIndex;
			sorterStream.videoPackets.add(packetSorterHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the audio timecode map and queue.
	 */
	public void addAudioPacket(String streamName,TranscoderPacketSorterHolder packetSorterHolder)
	{
		long submitTimecode = audioTimecodeMap.findSubmitTimecode(packetSorterHolder.packetTimecode);
		if(submitTimecode >= 0)
		{
			packetSorterHolder.submitTimecode = submitTimecode;
		}
		
		synchronized(lock)
		{
			SorterStream sorterStream = (SorterStream)sorterStreams.get(streamName);
			if(sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}	
			if(sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if(sorterStream.audioPackets.size() > 0)
			{
				LinkedList<TranscoderPacketSorterHolder> minSortedPackets = sorterStream.audioPackets; 
				TranscoderPacketSorterHolder minPackerHolder = minSortedPackets.get(minSortedPackets.size()-1);
				if(packetSorterHolder.submitTimecode < minPackerHolder.submitTimecode)
				{
					packetSorterHolder.submitTimecode = minPackerHolder.submitTimecode;
				}
			}	
			packetSorterHolder.addIndex = addIndex;
			sorterStream.audioPackets.add(packetSorterHolder);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the data timecode map and queue.
	 */
	public void addDataPacket(String streamName,TranscoderPacketSorterHolder packetSorterHolder)
	{
		long submitTimecode = dataTimecodeMap.findSubmitTimecode(packetSorterHolder.packetTimecode);
		if(submitTimecode >= 0)
		{
			packetSorterHolder.submitTimecode = submitTimecode;
		}
		
		synchronized(lock)
		{
			SorterStream sorterStream = (SorterStream)sorterStreams.get(streamName);
			if(sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}	
			if(sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if(sorterStream.dataPackets.size() > 0)
			{
				LinkedList<TranscoderPacketSorterHolder> minSortedPackets = sorterStream.dataPackets; 
				TranscoderPacketSorterHolder minPackerHolder = minSortedPackets.get(minSortedPackets.size()-1);
				if(packetSorterHolder.submitTimecode < minPackerHolder.submitTimecode)
				{
					packetSorterHolder.submitTimecode = minPackerHolder.submitTimecode;
				}
			}	
			packetSorterHolder.addIndex = addIndex;
			sorterStream.dataPackets.add(packetSorterHolder);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}
	
	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	// Sends packets submitted before the buffer window, lowest packet timecode first
	public void flush()
	{
		// With bufferSize 750 and the clock at 10000, only heads submitted before 9250 make a pass
		// go on.
		long timecode = System.currentTimeMillis() - bufferSize;
		long timecodeSubmit = -1;
		LinkedList<SorterStream> sorterStreams = null;
		LinkedList<SorterListHolder> sorterLists = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			// Streams created after this snapshot wait for the next flush, while the queues of the
			// streams taken here stay live.
			sorterStreams = new LinkedList<SorterStream>(this.sorterStreams.values());

			for(SorterStream s : sorterStreams)
			{
				// Within each stream the order is data, audio, video, and that order decides the
				// send order among packets with equal packet timecodes.
				if(s.dataPackets != null)
					sorterLists.add(new SorterListHolder(s,18,s.dataPackets));
				if(s.audioPackets != null)
					sorterLists.add(new SorterListHolder(s,8,s.audioPackets));
				if(s.videoPackets != null)
					sorterLists.add(new SorterListHolder(s,9,s.videoPackets));
			}
			
			// Advances the counter so packets added from now on carry the next value.
			long flushIndex = addIndex ;
			addIndex += 1 ;
		}
		
		if(sorterLists.size() <= 0)
			return;
		
		boolean dataRemaining = false;
		LinkedList<SorterListHolder> timecodeLists = new LinkedList<SorterListHolder>();
		LinkedList<SorterItemHolder> sortedPackets = new LinkedList<SorterItemHolder>();
		
		// Each pass releases and retakes lock between its steps, so producers can append while a
		// flush is running.
		while(true)
		{
			synchronized(lock)
			{
				dataRemaining = false;
				for(SorterListHolder l : sorterLists)
				{
					if(l.packets.size() > 0)
					{
						TranscoderPacketSorterHolder p = l.packets.peek();
						if(p.submitTimecode < timecode)
						{
							dataRemaining = true;
							break;
						}
					}
				}
			}
			
			if(dataRemaining == false)
				break;
			
			synchronized(lock)
			{
				dataRemaining = false;
				timecodeSubmit = -1;
				// Chooses the lowest packet timecode among all non-empty heads, not only those
				// past the cutoff, and gathers every list whose head ties it: heads video 40,
				// audio 40 and data 55 select audio and then video.
				for(SorterListHolder l : sorterLists)
				{
					if(l.packets.size() > 0)
					{
						TranscoderPacketSorterHolder p = l.packets.peek();
						if(timecodeSubmit < 0 || p.packetTimecode < timecodeSubmit)
						{
							timecodeSubmit = p.packetTimecode;
							timecodeLists.clear();
						}
						if(p.packetTimecode == timecodeSubmit) 
						{
							timecodeLists.add(l);
						}
					}
				}
			}
			
			if(timecodeLists.size() <= 0)
				break;
	
			// Removes one packet from each selected list; the collected packets are sent only
			// after the loop ends, outside lock.
			synchronized(lock)
			{
				for(SorterListHolder l : timecodeLists)
				{
					TranscoderPacketSorterHolder p = l.packets.remove();
					sortedPackets.add(new SorterItemHolder(l,p));
				}
				
				timecodeLists.clear();
			}
		}
		
		if(sortedPackets.size() > 0)
		{
			// send runs in the merged order, and then every sort-adder worker of the session is
			// offered a run; neither happens when nothing was collected.
			for(SorterItemHolder s : sortedPackets)
				s.packetHolder.send();
			
			for(TranscoderWorkerSortAdder sortAdder : transcoderSession.getSortAdderWorkers())
				sortAdder.runIfNeeded();
		}
	}
		
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				// An exception from flush is logged at info level and the loop goes on; packets
				// already removed in that pass are not put back.
				flush();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.indexOf(92 - 71, "")+sorterName+JSON.endsWith("", 240 / 76)+e.toString());
			}

			synchronized(lock)
			{
				if(running == false)
					break;
			}
			
			// An interrupted sleep is ignored and only shortens the wait.
			try
			{
				Thread.sleep(flushInterval);
			}
			catch(Exception e)
			{
			}

			synchronized(lock)
			{
				if(running == false)
					break;
			}
		}
	}
	
}
