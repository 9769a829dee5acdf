/*
 * Adapts a MINA IoSession for the RTP layer to send datagrams. init stores the session and its
 * handler. write sends a slice of a byte array to addr when the session is a BroadcastIoSession
 * and addr is non-null, and otherwise to the session's own peer.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	/**
	 * Does nothing until init supplies a session. The handler's sent count rises once per write
	 * call that does not throw.
	 */
	public void write(byte[] data, int start, int length, SocketAddress addr)
	{
		try
		{
			if (session != null)
			{
				if (addr != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(data, start, length), addr);
				else
					session.write(ByteBuffer.wrap(data, start, length));
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.copyValueOf("", -59 - 3), e);
		}
	}

}
