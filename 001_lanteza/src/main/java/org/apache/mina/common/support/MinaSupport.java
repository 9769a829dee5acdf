package org.apache.mina.common.support;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * The server's additions to MINA's sessions, write requests, buffers and configs, as
 * static calls: write listeners, write ids and client ids of write requests, the
 * FastMinaMessage a marker buffer carries, received bytes still waiting, idle times in
 * milliseconds, suspending an acceptor's address and the SSL handshake state.
 * addFilters puts the filters that do the work into a chain.
 */
public class MinaSupport
{
	public static final String FILTER_BYTESIN = "messageBytesIn";
	public static final String FILTER_BYTESOUT = "messageBytesOut";
	public static final String FILTER_FASTMESSAGE = "fastMinaMessage";
	public static final String FILTER_WRITEREQUESTS = "writeRequests";

	private static WeakIdentityMap<java.nio.ByteBuffer, Object> extras = new WeakIdentityMap<java.nio.ByteBuffer, Object>();
	private static WeakIdentityMap<SocketSessionConfig, Integer> readBufferSizes = new WeakIdentityMap<SocketSessionConfig, Integer>();

	/**
	 * Adds the server's filters to a chain that already holds its codec (and executor):
	 * the FastMinaMessage filter right in front of the codec, the write request filter at
	 * the end, and the received bytes counters around the executor.
	 */
	public static void addFilters(DefaultIoFilterChainBuilder chain)
	{
		String codecName = null;
		String executorName = null;
		// Only the first codec and first executor filter in the chain are used.
		for (IoFilterChain.Entry entry : chain.getAll())
		{
			if (codecName == null && entry.getFilter() instanceof ProtocolCodecFilter)
				codecName = entry.getName();
			if (executorName == null && entry.getFilter() instanceof ExecutorFilter)
				executorName = entry.getName();
		}

		// Without an executor no counter is added and the waiting count never changes.
		if (executorName != null)
		{
			// The in counter runs before the executor's queue, the out counter after a worker
			// takes the message.
			chain.addBefore(executorName, FILTER_BYTESIN, new MessageBytesWaitingFilter(true));
			chain.addAfter(executorName, FILTER_BYTESOUT, new MessageBytesWaitingFilter(false));
		}

		// Before the codec means nearer the socket, so writes reach it already encoded. Without a
		// codec it goes last, still ahead of the write request filter added next.
		if (codecName != null)
			chain.addBefore(codecName, FILTER_FASTMESSAGE, new FastMinaMessageFilter());
		else
			chain.addLast(FILTER_FASTMESSAGE, new FastMinaMessageFilter());

		// Last in the chain, so it sees each write before any codec; the FastMinaMessage filter
		// reads the current request from it.
		chain.addLast(FILTER_WRITEREQUESTS, new WriteRequestFilter());
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		// Adding creates the session's state; removing and clearing never do.
		SessionWriteState state = SessionWriteState.get(session, true);
		if (state != null)
			state.addWriteListener(listener);
	}

	public static void removeWriteListener(IoSession session, IWriteListener listener)
	{
		SessionWriteState state = SessionWriteState.get(session, false);
		if (state != null)
			state.removeWriteListener(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		SessionWriteState state = SessionWriteState.get(session, false);
		if (state != null)
			state.clearWriteListeners();
	}

	/**
	 * Write id of the oldest write request of the session not yet written out; -1 if none.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		SessionWriteState state = SessionWriteState.get(session, false);
		return (state == null) ? -1 : state.getFirstWriteRequestId();
	}

	/**
	 * Received bytes of the session that wait for a worker thread.
	 */
	public static long getMessageBytesWaiting(IoSession session)
	{
		SessionWriteState state = SessionWriteState.get(session, false);
		// Clamped at 0 whatever order the two counters update in.
		return (state == null) ? 0 : Math.max(0, state.getMessageBytesWaiting());
	}

	/**
	 * MINA counts idle time in whole seconds; a part of a second counts as a second.
	 */
	public static void setIdleTimeInMillis(IoSession session, IdleStatus status, long idleTime)
	{
		// Rounds up: 1500 ms gives 2 s, 1 ms gives 1 s, 0 stays 0, which MINA takes as no idle
		// event.
		int seconds = (int)((idleTime + 999) / 1000);
		session.setIdleTime(status, seconds);
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		// -1 for plain WriteRequests, such as the part requests the FastMinaMessage filter makes.
		return (writeRequest instanceof TrackedWriteRequest) ? ((TrackedWriteRequest)writeRequest).getWriteId() : -1;
	}

	/**
	 * Id of the client the request was written for; -1 if not set.
	 */
	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		return (writeRequest instanceof TrackedWriteRequest) ? ((TrackedWriteRequest)writeRequest).getClientId() : -1;
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		if (writeRequest instanceof TrackedWriteRequest)
			((TrackedWriteRequest)writeRequest).setClientId(clientId);
	}

	/**
	 * The object hung on the buffer (held by the buffer's memory, so views and wrappers
	 * of the same buffer share it).
	 */
	public static Object getExtra(ByteBuffer buffer)
	{
		// A null buffer gives null.
		return (buffer == null) ? null : extras.get(buffer.buf());
	}

	/**
	 * Hangs an object on the buffer. A one-byte buffer carrying a FastMinaMessage is a
	 * marker: the FastMinaMessage filter writes the message's buffers in its place.
	 */
	public static void setExtra(ByteBuffer buffer, Object extra)
	{
		// Passing null clears it, as the FastMinaMessage filter does once it has taken the
		// message.
		extras.put(buffer.buf(), extra);
	}

	/**
	 * The FastMinaMessage a marker buffer carries, else null.
	 */
	public static FastMinaMessage getFastMinaMessage(ByteBuffer buffer)
	{
		// only one-byte markers carry one, so other buffers skip the look-up
		if (buffer.remaining() != 1)
			return null;
		Object extra = getExtra(buffer);
		return (extra instanceof FastMinaMessage) ? (FastMinaMessage)extra : null;
	}

	/**
	 * Stops accepting on the address; sessions already open on it stay open.
	 */
	public static void suspend(SocketAcceptor acceptor, SocketAddress address)
	{
		// Only the first managed session is looked at; with none open the address is unbound with
		// its config unchanged.
		for (IoSession session : acceptor.getManagedSessions(address))
		{
			IoServiceConfig config = session.getServiceConfig();
			if (config instanceof IoAcceptorConfig)
				((IoAcceptorConfig)config).setDisconnectOnUnbind(false);
			break;
		}
		acceptor.unbind(address);
	}

	/**
	 * True once the SSL handshake of the session has finished (the filter then keeps its
	 * SSL session).
	 */
	public static boolean isHandshakeComplete(SSLFilter sslFilter, IoSession session)
	{
		return sslFilter.getSSLSession(session) != null;
	}

	/**
	 * The read buffer size set for sessions of this config. MINA sizes its read buffer per
	 * session itself (growing it up to twice the receive buffer size), so without a value
	 * set this gives the receive buffer size.
	 */
	public static int getReadBufferSize(SocketSessionConfig config)
	{
		Integer size = readBufferSizes.get(config);
		return (size == null) ? config.getReceiveBufferSize() : size.intValue();
	}

	public static void setReadBufferSize(SocketSessionConfig config, int readBufferSize)
	{
		// Kept here only; MINA's own config is not touched, so only getReadBufferSize sees it.
		readBufferSizes.put(config, Integer.valueOf(readBufferSize));
	}
}
