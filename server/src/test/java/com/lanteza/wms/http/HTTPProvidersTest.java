package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail;
import com.lanteza.wms.vhost.HostPort;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP providers of a host port, each sent a GET request through HTTPRequestAdapter.service (the call
 * ServerHandler.dispatchAndRespond makes for an HTTP request on the port).
 */
public class HTTPProvidersTest
{
	private static final String GET = "GET /%s HTTP/1.1\r\nHost: 127.0.0.1\r\nUser-Agent: curl/7.88.1\r\n\r\n";

	private static HTTPJobsFixture fixture;

	@BeforeClass
	public static void setUp() throws Exception
	{
		fixture = new HTTPJobsFixture();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if (fixture != null)
			fixture.close();
	}

	private static RtmpResponseMessage get(IHTTPProvider2 provider, String path) throws Exception
	{
		HostPort hostPort = fixture.hostPort(provider);
		return fixture.request(hostPort, String.format(GET, path));
	}

	@Test
	public void serverVersionAnswersWithTheReleaseVersion() throws Exception
	{
		RtmpResponseMessage resp = get(new HTTPServerVersion(), "");
		String versionStr = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		assertEquals(200, resp.getResponseCode());
		assertEquals(versionStr + versionStr, HTTPJobsFixture.body(resp));
	}

	@Test
	public void serverInfoListsTheVHost() throws Exception
	{
		String body = HTTPJobsFixture.body(get(new HTTPServerInfoXML(), "serverinfo"));
		assertTrue(body, body.contains(HTTPJobsFixture.VHOST_NAME));
	}

	@Test
	public void connectionCountsGiveTheServerCounters() throws Exception
	{
		String body = HTTPJobsFixture.body(get(new HTTPConnectionCountsXML(), "connectioncounts"));
		ConnectionCounter counter = Server.getInstance().getConnectionCounter();
		IOPerformanceCounter io = Server.getInstance().getIoPerformanceCounter();
		assertEquals("" + counter.getCurrent() + counter.getTotal() + counter.getTotalAccepted() + counter.getTotalRejected()
				+ io.getMessagesInBytesRate() + io.getMessagesOutBytesRate(), body);
	}

	@Test
	public void requestDebuggerEchoesTheServerInfo() throws Exception
	{
		String body = HTTPJobsFixture.body(get(new HTTPRequestDebugger(), "debug?a=1"));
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
		HostPort hostPort = fixture.hostPort(new HTTPServerVersion());
		hostPort.addHttpProvider(0, unfiltered);
		unfiltered.init();
		String body = HTTPJobsFixture.body(fixture.request(hostPort, String.format(GET, "")));
		assertTrue(body, body.contains(ReleaseInfo.getVersion()));
	}
}
