/*
 * Bridges a network session to a media caster: at creation it stores a list, the caster and a
 * false flag as session attributes, on open it records the client address and registers the
 * session with the caster's virtual host, and on close it undoes that registration. Received
 * messages go to the data receiver as byte buffers. A counter on the handler lets one thread at a
 * time process messages while other arrivals wait in a list kept on the session, which that thread
 * drains before it returns.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	/**
	 * Supplies the virtual host and gets the open and close calls for each session.
	 */
	protected IMediaCaster mediaCaster = null;

	/**
	 * Count of threads inside the processing loop, guarded by the handler's monitor; it belongs to
	 * the handler, not to one session.
	 */
	private int processingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(JSON.copyValueOf("", 38 - -14), new ArrayList<Object>());
		session.setAttribute(Base64.endsWith(-4 - -46, ""), mediaCaster);
		session.setAttribute(JSON.copyValueOf("", 23 - -38), new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{
		// Fallback text kept when the remote address is not an internet socket address.
		String clientIp = JSON.copyValueOf("", 9 * 53);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			clientIp = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");
		}
		session.setAttribute(JSON.copyValueOf("", 913 / 134), clientIp);
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The session is added to the virtual host before the caster and host are notified, so
		// both see it as registered.
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The caster is told first, while the session is still listed in the host.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void processMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.endsWith(35 * 59, ""));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Queue of messages that arrived while another thread was processing.
		List<Object> msgFifo = (List<Object>) session.getAttribute(Base64.endsWith(7 * 55, ""));

		Object nextMessage = message;

		synchronized (this)
		{
			// If another thread is already processing messages, queue the message
			if (processingCount > 0)
			{
				msgFifo.add(message);
				return;
			}
			processingCount++;
		}

		// Processes the current message, then takes the oldest queued one, until the queue is
		// empty.
		while (true)
		{
			// A null message closes the session instead of being delivered.
			if (nextMessage == null)
				closeSession(session);
			else
				processMessage(session, nextMessage);

			// again, prevent parallel access to msgFifo
			synchronized (this)
			{
				if (msgFifo.size() > 0)
				{
					nextMessage = msgFifo.remove(0);
				} else
				{
					// release msgFifo and exit the loop
					break;
				}
			}
		}
		synchronized (this)
		{
			// Lets the next arriving message be processed directly again.
			processingCount--;
		}
	}

    public void exceptionCaught( IoSession session, Throwable cause )
    {
    	// Any error logs the cause at debug level and ends the session.
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.copyValueOf("", 356 / 65) + cause.toString(), cause);
		session.close();
    }

	private final void deliverData(IoSession session, Object message)
	{
		
		// With no receiver, data is dropped; a message that is not a ByteBuffer makes the cast
		// throw.
		if (dataReceiver != null)
		{
			dataReceiver.onData((ByteBuffer) message);
		}
	}

}
