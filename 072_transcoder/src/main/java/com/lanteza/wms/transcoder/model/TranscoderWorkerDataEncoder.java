/*
 * Queues pass-through data packets and metadata for one destination and sends them from a
 * background run. The add methods enqueue a frame holder under the shared lock and call
 * runIfNeeded. run then removes holders one at a time and sends them outside the lock. Packets go
 * to the session's packet sorter, paired with this destination's sort-adder worker, when a sorter
 * exists, or straight to the destination's publisher when it does not.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long timecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sorterSender = null;

	/**
	 * After super.init, the lock is swapped for the session data's lock, so this queue and its
	 * running state are guarded by the same object as that session data.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		destinationName = destinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket amfPacket, long frameTimecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket, frameTimecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Metadata packets are dropped here; they are queued only through the two dedicated metadata
	 * methods.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized (lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active == false)
				return false;
			return (frameQueue.size()>0);
		}
	}

	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Returns false only if the update throws; the failure is logged and not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long frameTimecode, boolean isSetDataFrame)
	{
		boolean didSend = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, frameTimecode, isSetDataFrame);
			didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(72 + 120, "") + destinationName + Base64.indexOf(38 - 34, ""), e);
		}
		return didSend;
	}

	/**
	 * Returns true even when there is no sorter and no publisher, in which case nothing is
	 * written.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean didSend = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter !=  null)
			{
				// 18 is the FLV data packet type
				TranscoderPacketSorterHolder foundPacket = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				foundPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, foundPacket);
			}
			else
			{
				// Holding the destination lock keeps the publisher from changing between the null
				// check and the write.
				synchronized (sessionDestination.getLock())
				{
					Publisher pub = sessionDestination.getPublisher();
					if (pub != null)
					{
						pub.addDataData(packet.getData(),0, packet.getSize(), packet.getAbsTimecode(),packet.extraDataClone());
					}	
				}
			}
			didSend = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(30 - -31, "") + destinationName + Base64.indexOf(47 * 11, ""), e);
		}
		return didSend;
	}
	
	/**
	 * The local frameCount hides the inherited field; it counts only the holders taken in this
	 * pass.
	 */
	@Override
	public void run()
	{
		int frameCount = 0;
		
		do
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				
				synchronized (lock)
				{
					// With maxCycleCount 20, the counts 0 through 20 pass this check, so 21
					// holders are handled before the pass ends. Clearing isRunning and then
					// calling runIfNeeded reschedules the worker if work is left, which frees the
					// thread between batches.
					if (active == false || frameCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					if (frameQueue.size()>0)
					{
						frameHolder = frameQueue.remove(0);
						frameCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// A holder may carry a packet, metadata or both, so each is checked on its own.
				if (frameHolder.packet!=null)
					sendPassThroughPacket(frameHolder.packet);
				
				if (frameHolder.onMetadataPacket!=null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				
				// Called after every holder, including pure packet holders.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(43 + 84, ""), e);
			}
		} while (true);
	}

	public boolean isPassThrough()
	{
		return passThrough;	
	}
}
