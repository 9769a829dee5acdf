/*
 * Checks what several HTTP providers return to a plain GET without opening a socket. Each test
 * binds providers to a fresh HostPort, builds an RtmpRequestMessage by hand, calls
 * HTTPRequestAdapter.service and reads the response it filled. One TestServer with its virtual
 * host is started for the whole class and shared by every test, so all providers see the same
 * vhost name and server counters. Request text comes from the GET template, whose first line
 * supplies method, path and protocol.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP providers of a host port, each sent a GET request through HTTPRequestAdapter.service (the call
 * ServerHandler.dispatchAndRespond makes for an HTTP request on the port).
 */
public class HTTPProvidersTest
{
	/**
	 * %s is the path without its leading slash; the empty string requests "/".
	 */
	private static final String GET = "GET /%s HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: curl/7.88.1\r\n\r\n";

	private static TestServer server;
	private static VHost vhost;

	/**
	 * Runs once for the class; the server and vhost are reused by every test.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		vhost = server.getVHost();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/** A loopback host port carrying the given providers, as VHostUtils.loadHostPort/loadHTTPProvider build it. */
	private static HostPort hostPort(IHTTPProvider2... providers)
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress(TestServer.LOOPBACK);
		hostPort.setPort(TestServer.freePort());
		for (IHTTPProvider2 provider : providers)
		{
			// Each provider is initialized through TestServer with "*" and bound to the shared
			// vhost before any request reaches it; the last test leaves out this initialization
			// for one provider.
			TestServer.initHttpProvider(provider, "*");
			hostPort.addHttpProvider(provider);
			provider.onBind(vhost, hostPort);
		}
		return hostPort;
	}

	/**
	 * Sends the request text to the host port's providers: the message is filled as RtmpRequestDecoder.fillMessage
	 * fills it for an HTTP request (protocol 32) and handed on as ServerHandler.dispatchAndRespond does.
	 */
	private static RtmpResponseMessage request(HostPort hostPort, String requestText)
	{
		byte[] bytes = requestText.getBytes(StandardCharsets.ISO_8859_1);
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(32);
		req.setBody(ByteBuffer.wrap(bytes));
		// The whole text is header, ending at the blank line, and no body follows, so the content
		// length is 0.
		req.setHeaderLength(bytes.length);
		req.setContentLength(0);
		// Only the request line is parsed: "GET /debug?a=1 HTTP/1.1" gives method GET, path
		// "debug?a=1" and protocol HTTP/1.1, the query staying in the path.
		String[] words = requestText.split("\r\n")[0].split(" ");
		req.setMethod(words[0]);
		req.setPath(words[1].substring(1));
		req.setProtocolStr(words[2]);
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		// The response is made for the vhost by name and filled in place by service, so callers
		// read its code and body afterwards.
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(req, resp);
		return resp;
	}

	private static String body(RtmpResponseMessage resp)
	{
		// ISO-8859-1 maps each byte to one char, so the body compares byte for byte with the
		// expected strings.
		return new String(TestServer.responseBytes(resp), StandardCharsets.ISO_8859_1);
	}

	private static RtmpResponseMessage get(IHTTPProvider2 provider, String path) throws Exception
	{
		return request(hostPort(provider), String.format(GET, path));
	}

	@Test
	public void serverVersionAnswersWithTheReleaseVersion() throws Exception
	{
		RtmpResponseMessage resp = get(new HTTPServerVersion(), "");
		// The expected text is built from the same product name and release info the provider
		// reads, so the test does not depend on the build's version.
		String versionStr = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertEquals(200, resp.getResponseCode());
		assertEquals(versionStr + versionStr, body(resp));
	}

	@Test
	public void serverInfoListsTheVHost() throws Exception
	{
		String body = body(get(new HTTPServerInfoXML(), "serverinfo"));
		assertTrue(body, body.contains(TestServer.VHOST_NAME));
	}

	@Test
	public void connectionCountsGiveTheServerCounters() throws Exception
	{
		String body = body(get(new HTTPConnectionCountsXML(), "connectioncounts"));
		// The expected body is the six counter values joined without separators, in this order.
		ConnectionCounter counter = Server.getInstance().getConnectionCounter();
		IOPerformanceCounter io = Server.getInstance().getIoPerformanceCounter();
		assertEquals("" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected()
				+ io.getMessagesInBytesRate() + io.getMessagesOutBytesRate(), body);
	}

	@Test
	public void requestDebuggerEchoesTheServerInfo() throws Exception
	{
		String body = body(get(new HTTPRequestDebugger(), "debug?a=1"));
		String serverInfo = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertEquals(serverInfo + serverInfo, body);
	}

	/** The request's headers are not read (HTTPRequest.parseHeaders), so these providers get an empty path. */
	@Test
	public void providersNeedingAPathAnswerAnEmptyOne() throws Exception
	{
		assertEquals(302, get(new HTTPStreamManager(), "streammanager").getResponseCode());
		assertEquals(302, get(new HTTPLiveStreamRecord(), "livestreamrecord").getResponseCode());
		assertEquals(404, get(new HTTPProviderMediaList(), "medialist?streamname=a").getResponseCode());
		assertEquals(404, get(new HTTPTranscoderThumbnail(), "transcoderthumbnail?application=live&streamname=a").getResponseCode());
	}

	/** A provider whose request filter list is empty never takes a request: the next provider answers. */
	@Test
	public void providerWithoutFiltersIsPassedOver() throws Exception
	{
		HTTPConnectionCountsXML unfiltered = new HTTPConnectionCountsXML();
		HostPort hostPort = hostPort(new HTTPServerVersion());
		// Inserted at index 0, ahead of the server version provider, so it is offered the request
		// first; init() is called without TestServer.initHttpProvider, so its filter list stays
		// empty.
		hostPort.addHttpProvider(0, unfiltered);
		unfiltered.init();
		String body = body(request(hostPort, String.format(GET, "")));
		// The release version in the body shows that the server version provider answered instead.
		assertTrue(body, body.contains(ReleaseInfo.getVersion()));
	}
}
