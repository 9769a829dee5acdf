package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.testsupport.TestServer;

/**
 * Job: RTP over UDP out (an RTSP player's UDP transport). A play track of an RTP stream of the
 * vhost's RTP context binds its RTP port (RTPTrack.bind, RTPPort, the UDP transport) and the
 * packetizer's packets reach the client's UDP port on loopback as datagrams.
 * <p>
 * The RTSP control path does not get this far in this build: the vhost port takes RTSP requests
 * for RTMP (the request tokens RtmpRequestDecoder matches are hidden texts) and the packetizer
 * classes the RTP context names are hidden texts (RTPContext, RTPPacketizerItem.getInstance), so this
 * test builds the track and the packetizer the way RTPStream does after SETUP.
 */
public class RTPOverUDPJobTest
{
	private TestServer server;
	private DatagramSocket client;
	private RTPTrack track;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(3000);
	}

	@After
	public void tearDown()
	{
		if (track != null)
			track.unbind();
		client.close();
		server.stop();
	}

	/** Binds the RTP port of a play track to the client's port and waits for its UDP session. */
	private void bindPlayTrack() throws Exception
	{
		RTPSession session = new RTPSession("udp1");
		session.setVHost(server.getVHost());
		RTPStream stream = new RTPStream(server.getVHost().getRTPContext(), "udptest");
		stream.setSession(session);
		stream.setMode(RTPStream.MODE_PLAY);
		stream.setOutHost("127.0.0.1");
		track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setHost("127.0.0.1");
		track.setRTPOutPortNum(client.getLocalPort());
		track.setRTCP(false);
		track.bind();
		// the UDP session opens on the transport's executor (a client's PLAY comes later than SETUP)
		java.lang.reflect.Field portSession = track.getRTPPort().getClass().getDeclaredField("transportSession");
		portSession.setAccessible(true);
		long end = System.currentTimeMillis() + 3000;
		while (portSession.get(track.getRTPPort()) == null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertNotNull("RTP port session opened", portSession.get(track.getRTPPort()));
	}

	@Test(timeout = 15000)
	public void packetsOfAPlayTrackArriveAtTheClientPort() throws Exception
	{
		bindPlayTrack();
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		byte[] idr = RTPH264RoundTripTest.nal(0x65, 2000, 5);
		packetizer.handleAMFPacket(null, null, track, RTPH264RoundTripTest.avcFrame(true, idr), 1000);

		byte[] buf = new byte[2048];
		byte[] body = new byte[idr.length];
		body[0] = idr[0];
		int pos = 1;
		for (int i = 0; i < 2; i++)
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			client.receive(p);
			byte[] rtp = Arrays.copyOf(p.getData(), p.getLength());
			assertEquals(0x80, rtp[0] & 0xff);
			assertEquals(28, rtp[12] & 0x1f);
			assertEquals(track.getSSRC(), RTPAACPacketizerTest.u32(rtp, 8));
			System.arraycopy(rtp, 14, body, pos, rtp.length - 14);
			pos += rtp.length - 14;
		}
		assertEquals(idr.length, pos);
		assertArrayEquals(idr, body);
	}

	@Test(timeout = 15000)
	public void aMessageSentOnTheRTPPortArrivesAtTheClientPort() throws Exception
	{
		bindPlayTrack();
		byte[] msg = RTPAACPacketizerTest.frame(100, 3);
		track.getRTPPort().sendMessage(msg, 0, msg.length);

		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		client.receive(p);
		assertArrayEquals(msg, Arrays.copyOf(p.getData(), p.getLength()));
	}

	@Test(timeout = 15000)
	public void aDatagramSentToABoundMulticastGroupReachesItsHandler() throws Exception
	{
		int port;
		try (DatagramSocket free = new DatagramSocket(0))
		{
			port = free.getLocalPort();
		}
		final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		transport.bind(new RTPUDPDatagramConfig(), new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession transportSession) {}
			public void sessionClosed(IUDPTransportSession transportSession) {}
			public void handleMessage(SocketAddress remoteAddress, Object message) { received.add(message); }
		}, "239.1.2.4", port, null, 0, 0);
		try (MulticastSocket sender = new MulticastSocket())
		{
			byte[] msg = RTPAACPacketizerTest.frame(100, 3);
			sender.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.1.2.4"), port));
			assertNotNull("datagram handed to the group's handler", received.poll(3, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbind(new InetSocketAddress("239.1.2.4", port));
		}
	}
}
