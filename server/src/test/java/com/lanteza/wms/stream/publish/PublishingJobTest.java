package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.testsupport.TestServer;

/**
 * Job: publishing from the server side. A Publisher publishes a live stream into the application
 * instance under its name and takes it away on unpublish.
 * <p>
 * The packets a Publisher adds do not reach a player: the live stream's receiver drops them unless the
 * stream's licence holder was accepted (LiveReceiver.addVideoData, MediaStreamMap.addLicense), which
 * needs the values the licence check in Server.startServer sets. A server-side Stream (playlist) ends
 * before it plays: its Publisher's default stream type is a hidden text (Publisher.java:26), so no
 * stream is made (Publisher.createStream).
 */
public class PublishingJobTest
{
	private TestServer server;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		appInstance = server.getApplicationInstance();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * The timeout ends the test instead of letting it hang if a start, publish or stop step
	 * blocks.
	 */
	@Test(timeout = 10000)
	public void publisherPublishesALiveStreamUnderItsNameAndUnpublishes() throws Exception
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		// Set before publish: with its default stream type the Publisher makes no stream (see the
		// class comment), and getStream would return null.
		publisher.setStreamType("live");
		publisher.publish("pub");
		IMediaStream stream = publisher.getStream();
		assertNotNull(stream);
		assertSame(stream, appInstance.getStreams().getStream("pub"));
		assertTrue(stream.isOpen());
		assertEquals("live", stream.getStreamType());

		// an AVC sequence header and a key frame go into the stream without error
		publisher.addVideoData(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce }, 0);
		publisher.addVideoData(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 1, 2 }, 0);
		publisher.flush();
		// Both packets were added at timecode 0, so the last video timecode stays 0.
		assertEquals(0, publisher.getLastVideoTimecode());

		publisher.unpublish();
		// After unpublish the name is gone from the instance's stream map; close comes only after
		// that.
		assertNull(appInstance.getStreams().getStream("pub"));
		publisher.close();
	}
}
