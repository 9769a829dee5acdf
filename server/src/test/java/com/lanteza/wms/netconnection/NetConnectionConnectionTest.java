package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.mina.common.IoHandlerAdapter;
import org.junit.After;
import org.junit.Test;

/**
 * Job: a vhost's NetConnectionConnection opens the outgoing connections of its net connections.
 */
public class NetConnectionConnectionTest
{
	private TestServer ts;

	@After
	public void tearDown()
	{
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
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName(TestServer.LOOPBACK)))
		{
			assertNull("connected without TLS", vhost.getNetConnectionConnection().connect(null, TestServer.LOOPBACK, peer.getLocalPort(), true, sslConfig, 2000, new IoHandlerAdapter()));
		}
	}
}
