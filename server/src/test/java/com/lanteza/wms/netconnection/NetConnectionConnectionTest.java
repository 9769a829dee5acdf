/*
 * Two net connection duties are tested against a vhost from TestServer. An outgoing TLS connect
 * whose key store is never created must return null. A ping request run through
 * NetConnectionProcessData must leave a ping response in the connection's response functions. Each
 * test makes its own server in ts, which tearDown stops.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtmp.RtmpChunks;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.junit.After;
import org.junit.Test;

/**
 * Job: a vhost's NetConnectionConnection opens the outgoing connections of its net connections,
 * and a net connection answers the control messages its peer sends.
 */
public class NetConnectionConnectionTest
{
	private TestServer ts;

	@After
	public void tearDown()
	{
		// JUnit makes a new instance for each test, so ts is still null if TestServer.create
		// threw; this check keeps a NullPointerException from hiding that failure.
		if (ts != null)
			ts.stop();
	}

	@Test(timeout = 20000)
	public void secureConnectionWhoseTLSSetupFailsIsNotOpened() throws Exception
	{
		ts = TestServer.create();
		VHost vhost = (VHost) ts.startVHost();
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(new File(ts.getHome(), "missing.jks").getPath());
		sslConfig.setKeyStorePass("password");
		// The peer only listens on an ephemeral loopback port and never accepts. The key store
		// path names a file this test never writes, so connect must give null rather than a plain
		// connection.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName(TestServer.LOOPBACK)))
		{
			assertNull("connected without TLS", vhost.getNetConnectionConnection().connect(null, TestServer.LOOPBACK, peer.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter()));
		}
	}

	@Test(timeout = 20000)
	public void pingRequestFromThePeerIsAnsweredWithAPingResponseEchoingItsTimestamp() throws Exception
	{
		ts = TestServer.create();
		ts.startVHost();
		NetConnection conn = new NetConnection(ts.getApplicationInstance(), 1);
		// the peer's user control message: event 6 (ping request) with its timestamp, as NetConnectionAdapter hands it on
		byte[] ping = RtmpChunks.chunk(2, 4, 0, 0, new byte[] {0, 6, 0x12, 0x34, 0x56, 0x78}, 128);
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Replies are queued, not sent. Output writes them as 128-byte chunks, the same size
		// RtmpChunks.read splits on below. Type 4 is a user control message.
		conn.getRespFunctions().output(out, 128);
		byte[] pong = null;
		for (RtmpChunks.Message m : RtmpChunks.read(out.toByteArray(), 128))
		{
			if (m.type == 4)
				pong = m.body;
		}
		assertArrayEquals("event 7 (ping response) with the same timestamp", new byte[] {0, 7, 0x12, 0x34, 0x56, 0x78}, pong);
	}
}
