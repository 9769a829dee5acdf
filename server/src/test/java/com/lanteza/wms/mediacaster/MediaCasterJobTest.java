package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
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

	@Test(timeout = 10000)
	public void streamManagerStartsAShoutCastCasterStream() throws Exception
	{
		// the media caster definition, as MediaCasterUtils makes it from the vhost's settings
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", "com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver");
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
		File content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
		try (FileWriter w = new FileWriter(new File(content, "radio.stream")))
		{
			w.write("http://127.0.0.1:9/;stream.mp3\n");
		}
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		assertTrue(manager.startStream("radio.stream", "shoutcast"));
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
		assertSame(stream, caster.getStream());
		assertTrue(stream.isOpen());
		assertTrue(manager.stopStream("radio.stream"));
		assertFalse(manager.streamExists("radio.stream"));
		assertNull(appInstance.getStreams().getStream("radio.stream"));
	}

	@Test(timeout = 10000)
	public void groupedMp3FramesLargerThanTheFirstReachTheStream() throws Exception
	{
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", "com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver");
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
		MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
		assertTrue(manager.startStream("radio.stream", "shoutcast"));
		IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster("radio.stream").getMediaCaster();
		// two frames a packet (the MP3 group count setting, whose key is a hidden text in ShoutCastStreamContext)
		Field groupCount = caster.getClass().getDeclaredField("mp3GroupCount");
		groupCount.setAccessible(true);
		groupCount.set(caster, 2);

		// the source's answer: a header, 26 frames at 128 kbit/s, 4 at 320 kbit/s (the bit rate rises) and one more
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		source.write("ICY 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < 31; i++)
		{
			boolean high = i >= 26 && i < 30;
			// MPEG-1 layer III, 44.1 kHz, joint stereo; 417 or 1044 bytes a frame with its header
			source.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) (high ? 0xE0 : 0x90), 0x44 });
			source.write(new byte[(high ? 1044 : 417) - 4]);
		}
		// handed on as MediaCasterSessionHandler.messageReceived does
		((ShoutCastReceiver) caster).onData(ByteBuffer.wrap(source.toByteArray()));

		// the last packet handed to the stream (the last frame waits for the next one's header)
		assertEquals("codec byte and two 320 kbit/s frames", 1 + 2 * 1044, caster.getStream().getAudioSize());
		manager.stopStream("radio.stream");
	}
}
