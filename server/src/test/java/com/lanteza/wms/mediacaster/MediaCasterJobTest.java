package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.testsupport.TestServer;

/**
 * Job: media casters. The application's stream manager starts a stream through a media caster
 * definition (here the SHOUTcast caster); the caster publishes its stream in the application instance
 * under the stream name; stopping the stream closes it.
 * <p>
 * The caster does not reach its source: reading the .stream file skips every line, as the comment
 * marker it tests lines with is a hidden text (MediaCasterUtils.handleStreamAliasFile), so the name
 * stays unresolved; and the SHOUTcast caster takes every source for a JSON text (ShoutCastReceiver
 * resolveStreamUrl), for the same reason. The test's .stream file is written anyway, as a user would.
 */
public class MediaCasterJobTest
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
	 * The timeout stops the test if a stream start or stop blocks.
	 */
	@Test(timeout = 10000)
	public void streamManagerStartsAShoutCastCasterStream() throws Exception
	{
		// the media caster definition, as MediaCasterUtils makes it from the vhost's settings
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", "com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver");
		// startStream looks the caster up by this name, so the definition must be registered
		// first. "nosuchcaster" has no entry, so its start fails.
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
		File content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
		try (FileWriter w = new FileWriter(new File(content, "radio.stream")))
		{
			w.write("http://127.0.0.1:9/;stream.mp3\n");
		}
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		assertTrue(manager.startStream("radio.stream", "shoutcast"));
		// A stream name that is already managed is refused, and the list keeps a single entry for
		// it.
		assertFalse("a second start of the same stream", manager.startStream("radio.stream", "shoutcast"));
		assertFalse(manager.startStream("other.stream", "nosuchcaster"));
		assertEquals("[radio.stream]", manager.getStreamList().toString());

		// the caster (created by MediaCasterFactory from the definition) publishes its stream
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster("radio.stream");
		assertNotNull(item);
		IMediaCaster caster = item.getMediaCaster();
		assertTrue(caster.getClass().getName(), caster instanceof com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver);
		IMediaStream stream = appInstance.getStreams().getStream("radio.stream");
		assertNotNull(stream);
		// The stream found by name is the caster's own stream object, not a second one.
		assertSame(stream, caster.getStream());
		assertTrue(stream.isOpen());
		// Stopping removes the manager's entry and also the application's stream of that name.
		assertTrue(manager.stopStream("radio.stream"));
		assertFalse(manager.streamExists("radio.stream"));
		assertNull(appInstance.getStreams().getStream("radio.stream"));
	}
}
