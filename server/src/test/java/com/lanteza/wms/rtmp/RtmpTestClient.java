package com.lanteza.wms.rtmp;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.vhost.VHost;

/**
 * One RTMP session as ServerHandler drives it once the licence check has let it through: the
 * request messages it hands to RTMPRequestAdapter (init, data, idle) and the bytes of the answers.
 */
public class RtmpTestClient
{
	public final RtmpSessionInfo info;
	public final int clientId;
	public final Client client;
	private final TestServer server;

	public RtmpTestClient(TestServer server) throws Exception
	{
		this.server = server;
		HostPort hostPort = server.getStreamingHostPort();
		VHost vhost = server.getVHost();
		// The constructor registers the client with an init request (type 1) and client id -1. The
		// id the server assigns is read from the response.
		info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setProtocol(1);
		info.setHostPort(hostPort);
		info.setVHost(vhost);
		RtmpResponseMessage initResponse = new RtmpResponseMessage(TestServer.VHOST_NAME);
		RtmpRequestMessage init = new RtmpRequestMessage(info, TestServer.VHOST_NAME, 1, false);
		init.setType(1);
		init.setClientId(-1);
		RTMPRequestAdapter.service(init, initResponse);
		clientId = initResponse.getClientId();
		client = (Client)vhost.getClient(clientId);
	}

	/**
	 * Handshake (C0+C1, C2) and the client connected to the application instance as
	 * ModuleConnect.connect leaves it (that call reads the licence state, so it is not made).
	 */
	public RtmpTestClient connect() throws Exception
	{
		byte[] c0c1 = new byte[1537];
		// C0 is version 3 and C1 is all zero.
		c0c1[0] = 3;
		byte[] answer = send(c0c1, 0, c0c1.length);
		byte[] c2 = new byte[1536];
		// C2 echoes S1, bytes 1..1536 of the answer.
		System.arraycopy(answer, 1, c2, 0, 1536);
		send(c2, 0, c2.length);
		client.init(server.getApplicationInstance());
		client.setIsConnected(true);
		return this;
	}

	/**
	 * createStream handed to ModuleCore as ModuleFunction.invoke would (no module method is
	 * registered: ModuleUtils.java:94 compares the return type with a hidden text); returns the
	 * stream id of the _result.
	 */
	public int createStream() throws Exception
	{
		AMFDataList createStream = new AMFDataList();
		createStream.add("createStream");
		// Transaction id 2, then AMF0 null for the command object.
		createStream.add(2.0);
		createStream.add(new AMFDataItem());
		ModuleCore.createStream(client, new RequestFunction(), createStream);
		AMFDataList result = command(idle(), 0);
		// The _result is [name, transaction id, null, stream id], so the id is at index 3.
		return (int)result.getDouble(3);
	}

	public List<RtmpChunks.Message> publish(int streamId, String name, String how) throws Exception
	{
		AMFDataList publish = new AMFDataList();
		publish.add("publish");
		publish.add(0.0);
		publish.add(new AMFDataItem());
		publish.add(name);
		publish.add(how);
		RequestFunction function = new RequestFunction();
		// The message stream id the command arrived on.
		function.setSrc(streamId);
		ModuleCore.publish(client, function, publish);
		return idleTwice();
	}

	public List<RtmpChunks.Message> play(int streamId, String name) throws Exception
	{
		AMFDataList play = new AMFDataList();
		play.add("play");
		play.add(0.0);
		play.add(new AMFDataItem());
		play.add(name);
		play.add(-1000.0);
		RequestFunction function = new RequestFunction();
		function.setSrc(streamId);
		ModuleCore.play(client, function, play);
		return idleTwice();
	}

	/**
	 * An empty answer with doBreak goes out first; what follows it comes with the next output.
	 */
	public List<RtmpChunks.Message> idleTwice() throws Exception
	{
		List<RtmpChunks.Message> messages = new ArrayList<RtmpChunks.Message>();
		messages.addAll(idle());
		messages.addAll(idle());
		return messages;
	}

	public void close() throws Exception
	{
		// The shutdown flag has to be set before the idle request that acts on it. The client is
		// then dropped from the vhost.
		client.setShutdownClient(true);
		idle();
		server.getVHost().removeClient(clientId);
	}

	/**
	 * The first AMF0 command (type 20) the server sent on the given stream.
	 */
	public static AMFDataList command(List<RtmpChunks.Message> messages, int streamId)
	{
		for (RtmpChunks.Message m : messages)
		{
			// Only the first matching command is returned, and later ones are ignored.
			if (m.type == 20 && m.streamId == streamId)
				return new AMFDataList(m.body);
		}
		throw new AssertionError("no command on stream " + streamId + " among " + messages.size() + " messages");
	}

	public List<RtmpChunks.Message> idle() throws Exception
	{
		// the chunk size ModuleConnect.connect would have announced to the client
		return RtmpChunks.read(idleBytes(), client.getSendChunkSize());
	}

	/**
	 * An idle request as ServerHandler.handleIdle sends it: the client's pending answers go out.
	 */
	public byte[] idleBytes() throws Exception
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, TestServer.VHOST_NAME, 1, false);
		// Type 3 is the idle request. The data request in send leaves the type unset.
		request.setType(3);
		request.setClientId(clientId);
		RtmpResponseMessage response = new RtmpResponseMessage(TestServer.VHOST_NAME);
		RTMPRequestAdapter.service(request, response);
		return TestServer.responseBytes(response);
	}

	/**
	 * Received bytes as ServerHandler hands them on (a data request).
	 */
	public byte[] send(byte[] data, int offset, int len) throws Exception
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, TestServer.VHOST_NAME, 1, false);
		request.setClientId(clientId);
		ByteBuffer body = ByteBuffer.allocate(len);
		body.put(data, offset, len);
		body.flip();
		request.setBody(body);
		// Header length 0: the body holds only the received bytes.
		request.setHeaderLength(0);
		request.setContentLength(len);
		RtmpResponseMessage response = new RtmpResponseMessage(TestServer.VHOST_NAME);
		RTMPRequestAdapter.service(request, response);
		return TestServer.responseBytes(response);
	}
}
