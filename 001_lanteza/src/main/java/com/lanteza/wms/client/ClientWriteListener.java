/*
 * Tracks how many bytes and packets of each response are written to one client's connection.
 * getPendingTracker must supply a tracker before writes are queued; otherwise onQueWriteRequest
 * ignores them. Once a tracker is pending, each queued write is charged to it and mapped by write
 * id. onWriteWriteRequest subtracts the bytes as they are sent, and onCompleteWriteRequest removes
 * the mapping and stamps the completion time when the tracker's last packet finishes.
 * onResponseWriteStop clears the pending tracker, so the next response gets a fresh one.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	
	/**
	 * Entries are added when a write is queued and removed when it completes.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	
	/**
	 * Limits the client-id mismatch debug message to one per listener.
	 */
	private boolean loggedProtocolMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker != null)
		{
			boolean isValid = true;
			int size = 0;
			Object requestMessage = writeRequest.getMessage();
			if (requestMessage instanceof ByteBuffer)
			{
				ByteBuffer message = (ByteBuffer) requestMessage;
				// Size is the buffer's limit, replaced by the FastMinaMessage size when one is
				// attached as the buffer's extra.
				size = message.limit();
				Object extra = MinaSupport.getExtra(message);
				if (extra != null && extra instanceof FastMinaMessage)
				{
					FastMinaMessage fastMessage = (FastMinaMessage)extra;
					size = fastMessage.getSize();
				}
			}
			else if (requestMessage instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage message = (RtmpResponseMessage) requestMessage;
				// The encoded header length plus the body length gives the message's size on the
				// wire.
				size = RtmpResponseEncoder.outputHeader(message, null)+message.getBodyLength();
				// Only a message for this client is tagged with the client id; any other message
				// is neither counted nor mapped.
				if (message.getClientId() == client.getClientId())
				{
					MinaSupport.setClientId(writeRequest, client.getClientId());
				}
				else
				{
					isValid = false;
					if (!loggedProtocolMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.copyValueOf("", 15 * 37)+message.getClientId()+Base64.endsWith(815 / 183, "")+client.getClientId()+JSON.copyValueOf("", 1006 / 157)+client.getProtocol());
						loggedProtocolMismatch = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(JSON.copyValueOf("", 107 / 33));
			}	

			if (isValid)
			{
				long remaining = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				// A returned remaining equal to this write's size marks the first write charged to
				// the tracker, so the send time is stamped once, at the first queued write.
				if (remaining == size)
				{
					pendingTracker.setSendTime(System.currentTimeMillis());
				}
				trackersByWriteId.put(new Long(MinaSupport.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}
	
	/**
	 * Subtracts the bytes actually sent from the tracker mapped to this write and remembers that
	 * tracker for getLastTracker.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long size)
	{
		long writeId = MinaSupport.getWriteId(writeRequest);

		// skip requests that carry no write id
		if (writeId < 0)
			return;

		// ignore messages written for a different client
		int clientId = MinaSupport.getClientId(writeRequest);
		// A negative client id means the write carries no client tag, and such a write is still
		// processed.
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		
		if (tracker != null)
		{
			tracker.decRemaingSize(size);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = MinaSupport.getWriteId(writeRequest);

		// skip requests that carry no write id
		if (writeId < 0)
			return;

		// ignore messages written for a different client
		int clientId = MinaSupport.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(MinaSupport.getWriteId(writeRequest)));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes, any leftover remaining count is subtracted so the
			// tracker ends at zero, and then the completion time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpMessage)
	{
	}
	
	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpMessage)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * Created lazily, so successive calls return the same tracker until onResponseWriteStop clears
	 * it.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new ClientResponseTracker();
		}
		
		return pendingTracker;
	}

}
