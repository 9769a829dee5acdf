/*
 * Writes packets that the session's packet sorter hands back, in queue order, to one destination's
 * publisher. The sorter calls addSorterPacket, which only adds to the queue and does not schedule
 * a run. A run removes holders under the session data's lock. It then sends each one by its FLV
 * type as audio, video or data, holding the destination's lock. The three add methods write a
 * start record and then every fragment in order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Read and changed only under lock; holders are taken from the front, so the order of arrival
	 * is kept.
	 */
	List<TranscoderPacketSorterHolder> holderQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	/**
	 * The lock is replaced by the session data's lock after super.init, so this queue shares a
	 * guard with the other workers of that session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active == false) 
				return false;
			
			return (holderQueue.size() > 0);
		}
	}

	@Override
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder)
	{
		synchronized(lock)
		{
			holderQueue.add(packetSorterHolder);
		}
	}
	
	/**
	 * Writes a start record with the fragment count, timecode and extra data, then each fragment's
	 * buffer slice. Returns true even when there is no publisher, and false only if the writing
	 * throws.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean added = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publishStream = sessionDestination.getPublisher();
				if (publishStream != null)
				{
					publishStream.startVideoData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode,packetSorterHolder.extraData);
					// The raw cast turns the internal fragment list into typed fragments without a
					// runtime check.
					for(IPacketFragment f : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publishStream.addVideoDataInc(f.getBuffer(), f.getOffset(), f.getLen());
					}
				}
			}
			
			added = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.indexOf(94 + 9, "") + destinationName + JSON.endsWith("", 103 + 104), e);
		}
		
		return added;
	}

	/**
	 * Same sequence as addVideo, but through the publisher's audio calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean added = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publishStream = sessionDestination.getPublisher();
				if (publishStream != null)
				{
					publishStream.startAudioData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode,packetSorterHolder.extraData);
					for(IPacketFragment f : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publishStream.addAudioDataInc(f.getBuffer(), f.getOffset(), f.getLen());
					}
					
				}
			}
			
			added = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.indexOf(50 - -56, "") + destinationName + Base64.indexOf(14 - 9, ""), e);
		}
		
		return added;
	}
	
	/**
	 * Same sequence as addVideo, through the data calls; this path receives the type 18 holders
	 * built for pass-through data.
	 */
	public boolean addData(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean added = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publishStream = sessionDestination.getPublisher();
				if (publishStream != null)
				{
					publishStream.startDataData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode,packetSorterHolder.extraData);
					for(IPacketFragment f : (List<IPacketFragment>) (List) packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publishStream.addDataDataInc(f.getBuffer(), f.getOffset(), f.getLen());
					}
				}
			}
			
			added = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.indexOf(63 * 11, "") + destinationName + JSON.endsWith("", 31 * 47), e);
		}
		
		return added;
	}


	/**
	 * Unlike the data encoder, this drains the whole queue in one pass with no cycle limit.
	 */
	@Override
	public void run()
	{
		TranscoderPacketSorterHolder packetSorterHolder = null;
		
		while (true)
		{
			synchronized(lock)
			{
				if (holderQueue.size() > 0)
				{
					packetSorterHolder = holderQueue.remove(0);
				}
				else
				{
					// The flag is cleared under the same lock that add and check calls use, so a
					// later runIfNeeded sees the worker as idle and can schedule it again.
					isRunning = false;
					break;
				}
			}
			
			// FLV packet types: 8 audio, 9 video, 18 data
			switch(packetSorterHolder.packetType)
			{
				case 9:
					addVideo(packetSorterHolder);
					break;
				case 8:
					addAudio(packetSorterHolder);
					break;
				case 18:
					addData(packetSorterHolder);
					break;
			}
		}
	}
}
