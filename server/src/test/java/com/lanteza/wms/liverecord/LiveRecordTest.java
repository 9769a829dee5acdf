package com.lanteza.wms.liverecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.rtmp.RtmpTestClient;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.record.MediaStreamRecordWriter;

/**
 * Job 7 (live and record): a stream published over RTMP becomes a MediaStreamLive that a second
 * client plays; the stream's packets are written to an FLV file of the content folder by
 * MediaWriterFLV, as a recording does.
 * <p>
 * Where the job ends: the publisher's audio and video packets are dropped by LiveReceiver when the
 * stream's licence holder is not valid (MediaStreamMap.addLicense reads the licence state,
 * MediaStreamMap.java:1866), so players get no packets; and a StreamRecorderParameters cannot be
 * made because LiveStreamRecordFileVersionDelegate builds a date format from a hidden pattern in
 * its static init (LiveStreamRecordFileVersionDelegate.java:18), so LiveStreamRecordManager cannot
 * start a recording.
 */
public class LiveRecordTest
{
	private static TestServer server = null;
	private static RtmpTestClient publisher = null;
	private static RtmpTestClient player = null;

	@BeforeClass
	public static void publish() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		publisher = new RtmpTestClient(server).connect();
		publisher.publish(publisher.createStream(), "studio", "live");
	}

	@AfterClass
	public static void close() throws Exception
	{
		if (player != null)
			player.close();
		if (publisher != null)
			publisher.close();
		if (server != null)
			server.stop();
	}

	@Test
	public void publishedStreamIsLiveAndAnotherClientPlaysIt() throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		IMediaStream live = appInstance.getStreams().getStream("studio");
		assertTrue(live instanceof MediaStreamLive);
		assertTrue(appInstance.getStreams().getPublishStreamNames().contains("studio"));

		player = new RtmpTestClient(server).connect();
		int playId = player.createStream();
		player.play(playId, "studio");
		IMediaStream playStream = appInstance.getStreams().getStream(player.client, playId);
		assertEquals("studio", playStream.getName());
		assertTrue(playStream.getPlayer() instanceof MediaStreamLivePlay);
		// the live stream's players are found by its name
		assertTrue(appInstance.getPlayStreamsByName("studio").contains(playStream));
	}

	@Test
	public void recordedPacketsAreWrittenAsAnFlvFile() throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		IMediaStream live = appInstance.getStreams().getStream("studio");
		new File(appInstance.getStreamStoragePath()).mkdirs();

		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(live);
		byte[] config = {(byte)0xAF, 0, 0x12, 0x10};
		byte[] frame = {(byte)0xAF, 1, 9, 8, 7};
		byte[] key = new byte[30];
		key[0] = 0x17;
		key[1] = 1;
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
		audio.add(ByteBuffer.wrap(config));
		audio.add(ByteBuffer.wrap(frame));
		List<ByteBuffer> video = new ArrayList<ByteBuffer>();
		video.add(ByteBuffer.wrap(key));
		List<Long> audioTCs = new ArrayList<Long>();
		// each timecode is relative to the one before it of the same kind
		audioTCs.add(0L);
		audioTCs.add(46L);
		List<Long> videoTCs = new ArrayList<Long>();
		videoTCs.add(20L);
		writer.writePackets(audio, video, new ArrayList<ByteBuffer>(), audioTCs, videoTCs, new ArrayList<Long>(), null, true, true);

		// the file mapper names it after the stream in the content folder (its extension is the
		// stream's, a hidden default text, MediaStream.BASE_STREAM_EXT)
		File file = live.getStreamFileForWrite();
		assertEquals(new File(appInstance.getStreamStoragePath()).getAbsoluteFile(), file.getParentFile().getAbsoluteFile());
		assertTrue(file.getName().startsWith("studio"));
		List<AMFPacket> tags = readFlvTags(file);
		// metadata, the empty audio tag a new file starts with, then the packets in timecode order
		assertEquals(5, tags.size());
		assertEquals(18, tags.get(0).getType());
		assertEquals(8, tags.get(1).getType());
		assertEquals(0, tags.get(1).getSize());
		assertArrayEquals(config, tags.get(2).getData());
		assertEquals(0, tags.get(2).getTimecode());
		assertEquals(9, tags.get(3).getType());
		assertArrayEquals(key, tags.get(3).getData());
		assertEquals(20, tags.get(3).getTimecode());
		assertArrayEquals(frame, tags.get(4).getData());
		assertEquals(46, tags.get(4).getTimecode());
		assertEquals(46, writer.getDuration());
	}

	@Test
	public void recordWriterThatFailsStopsRunningAndWakesItsWaiter() throws Exception
	{
		IMediaStream live = server.getApplicationInstance().getStreams().getStream("studio");
		MediaWriterFLV failing = new MediaWriterFLV()
		{
			@Override
			public void writePackets(List a, List v, List d, List at, List vt, List dt, List s, boolean newFile, boolean complete)
			{
				throw new IllegalStateException("write failed");
			}
		};
		MediaStreamRecordWriter recordWriter = new MediaStreamRecordWriter(live, failing);
		List<ByteBuffer> none = new ArrayList<ByteBuffer>();
		recordWriter.add(none, none, none, none, none, none, none, true, true);
		// started and waited for as RecordReceiver.publish does with the last chunk
		recordWriter.setRunning(true);
		synchronized (recordWriter)
		{
			new Thread(recordWriter).start();
			if (recordWriter.isRunning())
				recordWriter.wait(5000);
		}
		assertFalse(recordWriter.isRunning());
	}

	@Test
	public void randomAccessWriterTargetsTheStreamFileForWriteNotAnExistingSource() throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		IMediaStream live = appInstance.getStreams().getStream("studio");
		File content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
		// a file of the stream's name without extension, which the read side would open
		File source = new File(content, "take");
		source.createNewFile();
		try
		{
			DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
			writer.init(appInstance, live, appInstance.getStreamStoragePath(), "take", "flv");
			assertEquals(new File(content, "take.flv").getAbsolutePath(), writer.getPath());
		}
		finally
		{
			source.delete();
		}
	}

	/** The tags of an FLV file, after its header. */
	private static List<AMFPacket> readFlvTags(File file) throws Exception
	{
		try (InputStream in = new FileInputStream(file))
		{
			assertTrue(FLVUtils.readHeader(in));
			List<AMFPacket> tags = new ArrayList<AMFPacket>();
			AMFPacket tag = null;
			while ((tag = FLVUtils.readChunk(in)) != null)
				tags.add(tag);
			return tags;
		}
	}

	private static AMFPacket packet(int type, long absTimecode, long seq, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(absTimecode);
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void mediaWriterRecorderWritesTheStreamPacketsFromTheKeyFrameOn() throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		IMediaStream live = appInstance.getStreams().getStream("studio");
		new File(appInstance.getStreamStoragePath()).mkdirs();
		server.getVHost().getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));

		byte[] before = {(byte)0xAF, 1, 1};
		byte[] key = new byte[30];
		key[0] = 0x17;
		key[1] = 1;
		byte[] frame = {(byte)0xAF, 1, 9, 8, 7};
		byte[] inter = {0x27, 1, 5, 5};
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(packet(8, 990, 1, before));
		packets.add(packet(9, 1000, 2, key));
		packets.add(packet(8, 1020, 3, frame));
		packets.add(packet(9, 1040, 4, inter));
		// the stream's packets as the recorder's worker reads them
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter()
		{
			@Override
			protected List<AMFPacket> getPlayPackets()
			{
				return packets;
			}
		};
		recorder.setMediaWriterType("flv");
		File file = live.getStreamFileForWrite();
		file.delete();
		recorder.startRecording(live, null, false, null);
		for (int i = 0; i < 100 && recorder.getRecorderState() == 0; i++)
			Thread.sleep(50);
		assertEquals(recorder.getErrorString(), 1, recorder.getRecorderState());
		recorder.stopRecording();

		List<AMFPacket> tags = readFlvTags(file);
		// a new file: metadata and the empty audio tag, then the packets from the key frame on,
		// timed from it
		assertEquals(5, tags.size());
		assertEquals(18, tags.get(0).getType());
		assertEquals(0, tags.get(1).getSize());
		assertArrayEquals(key, tags.get(2).getData());
		assertEquals(0, tags.get(2).getTimecode());
		assertArrayEquals(frame, tags.get(3).getData());
		assertEquals(20, tags.get(3).getTimecode());
		assertArrayEquals(inter, tags.get(4).getData());
		assertEquals(40, tags.get(4).getTimecode());
	}
}
