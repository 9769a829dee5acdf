package com.lanteza.wms.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.VHost;

/**
 * Job 5 (RTMP): a client on the vhost's RTMP host port (bound by Server.startVHost through the
 * shared TestServer fixture). The bytes go through the acceptor chain Server.startVHost builds
 * (codec with RtmpRequestDecoder, MinaSupport filters) to ServerHandler.
 * ServerHandler.processMessage reads the licence state (MediaStreamBase.sinfo) before it hands the
 * first message on (ServerHandler.java:283); without a licence that state is empty, so the
 * connection gets no answer. The other tests hand the same messages to RTMPRequestAdapter the way
 * ServerHandler.dispatchAndRespond does after that check: the handshake answer, then createStream
 * and publish answered through Client and ModuleCore (connect itself is licence-bound in
 * ModuleConnect.connect, and RequestProcessFunctions compares the command name with a hidden text,
 * RequestProcessFunctions.java:55).
 */
public class RtmpHostPortTest
{
	private static TestServer server = null;

	@BeforeClass
	public static void start() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		server.getApplicationInstance();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void handshakeReachesServerHandlerWhichAnswersNothingWithoutLicence() throws Exception
	{
		VHost vhost = server.getVHost();
		int before = vhost.getSessions().size();
		try (Socket socket = new Socket("127.0.0.1", server.getStreamingPort()))
		{
			socket.setSoTimeout(1500);
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			socket.getOutputStream().write(c0c1);
			socket.getOutputStream().flush();

			int read = 0;
			try
			{
				read = socket.getInputStream().read(new byte[4096]);
			}
			catch (SocketTimeoutException e)
			{
			}
			assertEquals("no answer before the licence state is there", 0, Math.max(read, 0));

			List<IoSession> sessions = vhost.getSessions();
			assertEquals(before + 1, sessions.size());
			RtmpSessionInfo info = (RtmpSessionInfo)sessions.get(sessions.size() - 1).getAttribute(ServerHandler.WMSSESSIONINFO);
			// RtmpRequestDecoder took the first bytes for RTMP (not an HTTP/RTSP request line)
			assertEquals(1, info.getProtocol());
			// sessionOpened strips a hidden text from the address (ServerHandler.java, replace("", "")), so the "/" stays
			assertEquals("/127.0.0.1", info.getIpAddress());
			assertFalse(info.isOpen());
		}
		long end = System.currentTimeMillis() + 5000;
		while (vhost.getSessions().size() > before && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("ServerHandler.sessionClosed removes the session", before, vhost.getSessions().size());
	}

	@Test
	public void handshakeAfterTheLicenceCheckAnswersS0S1S2() throws Exception
	{
		RtmpTestClient rtmp = new RtmpTestClient(server);
		try
		{
			byte[] c1 = new byte[1536];
			for (int i = 8; i < c1.length; i++)
				c1[i] = (byte)(i * 7);
			// C0 and C1 arrive in two reads: the first part waits as left over data
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			System.arraycopy(c1, 0, c0c1, 1, 1536);
			assertEquals(0, rtmp.send(c0c1, 0, 700).length);
			byte[] answer = rtmp.send(c0c1, 700, 1537 - 700);

			assertEquals(1 + 1536 + 1536, answer.length);
			assertEquals(3, answer[0]);
			byte[] s1 = new byte[1536];
			System.arraycopy(answer, 1, s1, 0, 1536);
			assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, s1);
			byte[] s2 = new byte[1536];
			System.arraycopy(answer, 1537, s2, 0, 1536);
			assertArrayEquals("C1 without a digest is echoed", c1, s2);

			// C2 and a set chunk size message in one read: the handshake ends and the chunk stream is read
			byte[] setChunkSize = RtmpChunks.chunk(2, 1, 0, 0, new byte[] {0, 0, 0x10, 0}, 128);
			byte[] both = new byte[s1.length + setChunkSize.length];
			System.arraycopy(s1, 0, both, 0, s1.length);
			System.arraycopy(setChunkSize, 0, both, s1.length, setChunkSize.length);
			rtmp.send(both, 0, both.length);
			assertEquals(3, rtmp.client.getHandshake());
			assertEquals(4096, rtmp.client.getReceiveChunkSize());
		}
		finally
		{
			rtmp.close();
		}
	}

	@Test
	public void createStreamAndPublishAnswersReachTheClientAsChunks() throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		RtmpTestClient rtmp = new RtmpTestClient(server).connect();
		try
		{
			int streamId = rtmp.createStream();
			assertTrue(streamId > 0);
			assertTrue(appInstance.getStreams().getStream(rtmp.client, streamId) != null);

			// onStatus on the stream: [name, 0, null, info object] (the info keys are hidden texts,
			// ModuleCore.publish)
			AMFDataList status = RtmpTestClient.command(rtmp.publish(streamId, "camera", "live"), streamId);
			assertEquals(4, status.size());
			assertEquals(3, status.get(3).getType());
			IMediaStream stream = appInstance.getStreams().getStream("camera");
			assertTrue("the published stream is known by name", stream != null);
			assertEquals(streamId, stream.getSrc());
			assertTrue(stream.getClient() == rtmp.client);
		}
		finally
		{
			rtmp.close();
		}
	}

	@Test
	public void timecodePast24BitsGoesOutAsExtendedTimestamp() throws Exception
	{
		RtmpTestClient rtmp = new RtmpTestClient(server).connect();
		try
		{
			int streamId = rtmp.createStream();
			IMediaStream stream = server.getApplicationInstance().getStreams().getStream(rtmp.client, streamId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.packetOutput(out, stream, new AMFPacket(9, streamId, 5), 0x1000000L, new AMFObj(6), new byte[16], 128);
			List<RtmpChunks.Message> messages = RtmpChunks.read(out.toByteArray(), 128);
			assertEquals(1, messages.size());
			assertEquals(0x1000000L, messages.get(0).timestamp);
		}
		finally
		{
			rtmp.close();
		}
	}

	@Test
	public void pingRequestIsAnsweredWithAPingResponseEchoingItsTimestamp() throws Exception
	{
		RtmpTestClient rtmp = new RtmpTestClient(server).connect();
		try
		{
			// user control message: event 6 (ping request) with the peer's timestamp
			byte[] ping = RtmpChunks.chunk(2, 4, 0, 0, new byte[] {0, 6, 0x12, 0x34, 0x56, 0x78}, 128);
			byte[] pong = null;
			for (RtmpChunks.Message m : RtmpChunks.read(rtmp.send(ping, 0, ping.length), rtmp.client.getSendChunkSize()))
			{
				if (m.type == 4)
					pong = m.body;
			}
			assertArrayEquals("event 7 (ping response) with the same timestamp", new byte[] {0, 7, 0x12, 0x34, 0x56, 0x78}, pong);
		}
		finally
		{
			rtmp.close();
		}
	}

	/**
	 * The idle timeout of an open tunnelled RTSP POST session (protocol 39) is handed on like those
	 * of RTSP (34) and the tunnelled GET (38); the connection stays open.
	 */
	@Test
	public void idleTunnelledRtspPostSessionStaysOpen() throws Exception
	{
		VHost vhost = server.getVHost();
		int before = vhost.getSessions().size();
		try (Socket socket = new Socket("127.0.0.1", server.getStreamingPort()))
		{
			long end = System.currentTimeMillis() + 5000;
			while (vhost.getSessions().size() == before && System.currentTimeMillis() < end)
				Thread.sleep(20);
			List<IoSession> sessions = vhost.getSessions();
			IoSession session = sessions.get(before);
			RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			info.setProtocol(39);
			info.setOpen(true);
			((ServerHandler)session.getHandler()).sessionIdle(session, IdleStatus.BOTH_IDLE);
			assertFalse("idle tunnelled POST session was closed", session.isClosing());
		}
	}
}
