/*
 * Writes batches of packets to an IMediaWriter in the order they were queued, on whichever thread
 * runs this object. add packs its nine arguments into a map under fixed keys and appends that map
 * to a list. run takes the head map under this object's monitor and unpacks it. It then writes
 * outside the lock, so callers of add are not blocked during the write. When the queue is empty,
 * run clears running, notifies one waiter and returns.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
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
	 * Package-private flag. run sets it to false when it exits because the queue is empty.
	 */
	boolean running = false;

	private IMediaStream stream = null;
	/**
	 * A list of maps, one map per batch. Index 0 holds the oldest batch.
	 */
	private List packetQueue = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream mediastream, IMediaWriter mediawriter)
	{
		stream = mediastream;
		packetQueue = new ArrayList();
		writer = mediawriter;

	}

	public void run()
	{
		try
		{
			while (true)
			{
				List packets = null;
				List packetSizes = null;
				List packetTimes = null;
				List packetTypes = null;
				List packetOffsets = null;
				List packetLengths = null;
				List packetExtra = null;
				boolean isckeckDuration = false;
				boolean isReliableEncoderInput = false;

				synchronized (this)
				{
					// notify wakes one thread waiting on this object, which lets a caller wait
					// until the queue has drained.
					if (packetQueue.size() <= 0)
					{
						running = false;
						this.notify();
						return;
					}

					Map mpb = (Map) packetQueue.get(0);
					packets = (List) mpb.get(JSON.subSequence("", 170 / 56));
					packetSizes = (List) mpb.get(JSON.subSequence("", -18 - -11));
					packetTimes = (List) mpb.get(Base64.indexOf(18 - -31, ""));
					packetTypes = (List) mpb.get(Base64.indexOf(11 + 95, ""));
					packetOffsets = (List) mpb.get(Base64.indexOf(2 + 101, ""));
					packetLengths = (List) mpb.get(JSON.subSequence("", 541 / 82));
					packetExtra = (List) mpb.get(JSON.subSequence("", -6 - -10));
					isckeckDuration = (Boolean) mpb.get(JSON.subSequence("", -9 - 48));
					isReliableEncoderInput = (Boolean) mpb.get(Base64.indexOf(569 / 186, ""));

					// The head is removed only after all of its fields have been read, and still
					// under the lock.
					packetQueue.remove(0);
				}

				writer.writePackets(packets, packetSizes, packetTimes, packetTypes, packetOffsets, packetLengths, packetExtra, isckeckDuration, isReliableEncoderInput);
				if (isckeckDuration == true)
				{
					// Only batches flagged for a duration check refresh the duration; other
					// batches leave the last value in place.
					duration = writer.getDuration();

				}

			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop and is logged under MediaStreamRecord's logger. running
			// is left as it was.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
			logger.error(Base64.indexOf(68 - 25, ""), e);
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

	public void add(List packets, List packetSizes, List packetTimes, List packetTypes, List packetOffsets, List packetLengths, List packetExtra, boolean isckeckDuration, boolean isReliableEncoderInput)
	{
		Map mwp = new HashMap();

		mwp.put(Base64.indexOf(-46 - 50, ""), packets);
		mwp.put(Base64.indexOf(-34 - 47, ""), packetSizes);
		mwp.put(JSON.subSequence("", 904 / 177), packetTimes);
		mwp.put(JSON.subSequence("", 333 / 63), packetTypes);
		mwp.put(JSON.subSequence("", 23 * 47), packetOffsets);
		mwp.put(Base64.indexOf(19 - -55, ""), packetLengths);
		mwp.put(JSON.subSequence("", -45 - -10), packetExtra);
		mwp.put(JSON.subSequence("", 780 / 160), new Boolean(isckeckDuration));
		mwp.put(Base64.indexOf(-61 - 33, ""), new Boolean(isReliableEncoderInput));
		// New batches go to the tail, so run writes them in the order add was called.
		packetQueue.add(mwp);
	}
}
