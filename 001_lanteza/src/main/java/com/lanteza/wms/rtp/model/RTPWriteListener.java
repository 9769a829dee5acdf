/*
 * Measures how each response is written to the network. A caller takes the tracker from
 * getPendingTracker, which creates one when none is pending. Every write queued while it is
 * pending adds its size and one packet to it and is mapped by write id. Progress callbacks update
 * that tracker's remaining bytes; completion unmaps the write and, once the packet count reaches
 * zero, stamps the completion time. onResponseWriteStop drops the pending tracker so the next
 * response gets a fresh one, and all methods synchronize on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.MinaSupport;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		super();
		this.session = session;
	}

	/**
	 * Drops the session and all trackers; writes that complete afterwards find no mapping and are
	 * skipped.
	 */
	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if(pendingTracker == null)
			return;

		boolean bFound = true;
		int size = 0;

		Object message = request.getMessage();
		// Messages that are not ByteBuffers still count as a packet, with size 0.
		if (message instanceof ByteBuffer)
			size = ((ByteBuffer) message).limit();
		else
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("",-34 - -14));

		if(bFound)
		{
			long totalSize = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();

			// the first write tells us we send data
			if (totalSize == size) // == to the size so this is the first send
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackersByWriteId.put(new Long(MinaSupport.getWriteId(request)), pendingTracker);
		}
	}
	
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long remaining)
	{
		long writeId = MinaSupport.getWriteId(request);
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if(tracker != null)
		{
			tracker.decRemaingSize(remaining);
			// lastTracker records the tracker of the most recent write in progress, for
			// getLastTracker.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{		
		long writeId = MinaSupport.getWriteId(request);
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if(tracker != null)
		{
			tracker.decPacketCount();
			// When the last queued packet of a response completes, any remaining count is passed
			// to decRemaingSize before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long rem = tracker.getRemaining();
				if (rem != 0L)
					tracker.decRemaingSize(rem);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}
}
