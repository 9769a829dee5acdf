package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One connection of an RTMP push publisher: its net connection, its network session, the stream it
 * publishes and the streams registered for publishing on it.
 */
public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * Starts empty and non-null, so callers can add streams without a null check.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Only the network session has a setter; netConnection is given once in the constructor.
	 */
	public void setSession(IoSession session)
	{
		this.session = session;
	}

	public IMediaStream getPublishStream()
	{
		return publishStream;
	}
}
