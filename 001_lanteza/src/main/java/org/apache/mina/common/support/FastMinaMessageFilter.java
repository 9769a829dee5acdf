package org.apache.mina.common.support;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Sits on the socket side of the codec. A one-byte marker buffer that carries a
 * FastMinaMessage (see MinaSupport.setExtra) is not written itself: the message's buffers
 * are written in its place, one after the other, and the marker's own write request
 * (with its future) follows as an empty buffer, so it counts as sent once all of them
 * are out. Written parts are reported to the write listeners of the request they belong
 * to; the sent event of the marker is handed on as the marker.
 */
public class FastMinaMessageFilter extends IoFilterAdapter
{
	private static final byte[] EMPTY = new byte[0];

	/**
	 * One buffer of a FastMinaMessage on its way to the socket.
	 */
	private static class PartBuffer extends ByteBufferProxy
	{
		private TrackedWriteRequest owner = null;
		/**
		 * Taken when the part is made, since the buffer's remaining count falls as it is written.
		 */
		private int size = 0;

		PartBuffer(ByteBuffer buffer, TrackedWriteRequest owner)
		{
			super(buffer);
			this.owner = owner;
			this.size = buffer.remaining();
		}
	}

	/**
	 * Stands for the marker buffer in the write queue: no bytes, and the marker's future.
	 */
	private static class MarkerBuffer extends ByteBufferProxy
	{
		private Object marker = null;

		MarkerBuffer(Object marker)
		{
			super(ByteBuffer.wrap(EMPTY));
			this.marker = marker;
		}
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		FastMinaMessage fastMessage = null;
		if (message instanceof ByteBuffer)
			fastMessage = MinaSupport.getFastMinaMessage((ByteBuffer)message);

		// the request the server wrote (the marker itself, or the message the codec encoded)
		TrackedWriteRequest owner = WriteRequestFilter.getCurrentWriteRequest(session);
		// A request the codec encoded has no byte size of its own; its size is added up from the
		// buffers that pass here.
		boolean ownerSizeUnknown = owner != null && !(owner.getMessage() instanceof ByteBuffer);

		if (fastMessage == null)
		{
			if (ownerSizeUnknown && message instanceof ByteBuffer)
				owner.addSize(((ByteBuffer)message).remaining());
			nextFilter.filterWrite(session, writeRequest);
			return;
		}

		// done with the marker: its memory may go back to the buffer pool and be handed out again
		MinaSupport.setExtra((ByteBuffer)message, null);

		// Holding the session's write lock keeps the parts and the marker together, so no write
		// taking the same lock lands between them.
		SessionWriteState state = SessionWriteState.get(session, true);
		synchronized(state.getWriteLock())
		{
			long total = 0;
			for (ByteBuffer buffer : fastMessage.getBuffers())
			{
				if (buffer == null || !buffer.hasRemaining())
					continue;

				// a view of its own, so the same buffer may be sent on other sessions too
				PartBuffer part = new PartBuffer(buffer.duplicate(), owner);
				total += part.size;
				// Each part gets its own future that nobody waits on; only the marker carries the
				// caller's future.
				nextFilter.filterWrite(session, new IoFilter.WriteRequest(part, new DefaultWriteFuture(session), writeRequest.getDestination()));
			}
			if (ownerSizeUnknown)
				owner.addSize(total);

			// Written last, so its future completes after every part is out.
			nextFilter.filterWrite(session, new IoFilter.WriteRequest(new MarkerBuffer(message), writeRequest.getFuture(), writeRequest.getDestination()));
		}
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		if (message instanceof PartBuffer)
		{
			PartBuffer part = (PartBuffer)message;
			if (part.owner != null)
			{
				SessionWriteState state = SessionWriteState.get(session, false);
				// The owner's count is raised before listeners hear of the bytes.
				part.owner.addWritten(part.size);
				if (state != null)
					state.notifyWritten(part.owner, part.size);
			}
			// Parts are not handed on: filters nearer the session never see them.
			return;
		}

		if (message instanceof MarkerBuffer)
		{
			// Filters further on get the marker buffer the server wrote.
			nextFilter.messageSent(session, ((MarkerBuffer)message).marker);
			return;
		}

		nextFilter.messageSent(session, message);
	}
}
