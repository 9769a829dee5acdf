/*
 * Drives the HLS live packetizer with synthetic H.264 video and checks the MPEG-TS chunks it cuts.
 * setUp registers the packetizer class under its name on the vhost once for all tests. publish
 * creates a live stream holding a baseline 320x240 sequence header and key frame; packetize feeds
 * timed frames through a LiveStreamPacketizerRunner and polls the stream's packetizer until it
 * holds enough chunks. The tests check chunk timing, key frame placement and TS bytes, and the
 * last one calls the chunker directly to compare PCR with PTS.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.testsupport.TestServer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HLS live packetizer cutting a published H.264 stream into MPEG-TS chunks, handed the stream's packets by
 * LiveStreamPacketizerRunner as LiveReceiver does.
 */
public class LiveStreamPacketizerCupertinoTest
{
	private static final String PACKETIZER = "cupertinostreamingpacketizer";

	private static TestServer server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		// the definition LiveStreamPacketizerUtils.loadConfigFile reads from LiveStreamPacketizers.xml
		server.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER,
				new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/** Bit writer for the H.264 sequence parameter set. */
	private static class Bits
	{
		/**
		 * Collects the pending bits in cur, most significant first, with count saying how many; a
		 * full byte of eight goes to out.
		 */
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur;
		private int count;

		void bits(int value, int n)
		{
			// Writes the low n bits of value, highest first; e.g. bits(0xC, 4) appends 1, 1, 0, 0.
			for (int i = n - 1; i >= 0; i--)
			{
				cur = (cur << 1) | ((value >> i) & 1);
				if (++count == 8)
				{
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
		}

		void ue(int value)
		{
			// Unsigned Exp-Golomb code: len-1 zeros, then value+1 in len bits; ue(2) gives x=3,
			// len=2 and writes 0 then 11, and ue(0) writes a single 1.
			int x = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(x);
			bits(0, len - 1);
			bits(x, len);
		}

		byte[] finish()
		{
			// Appends the RBSP stop bit, then zeros up to the byte boundary so the last byte is
			// flushed to out.
			bits(1, 1);
			while (count != 0)
				bits(0, 1);
			return out.toByteArray();
		}
	}

	/** AVC sequence header (FLV video tag body): baseline 320x240. */
	private static byte[] avcSequenceHeader()
	{
		Bits sps = new Bits();
		// NAL header 0x67 (sequence parameter set), then profile 66 (baseline), constraint flags
		// 0xC0 and level 13.
		sps.bits(0x67, 8);
		sps.bits(66, 8);
		sps.bits(0xC0, 8);
		sps.bits(13, 8);
		// seq_parameter_set_id 0, log2_max_frame_num_minus4 0, pic_order_cnt_type 2 and one
		// reference frame, then gaps_in_frame_num_allowed_flag 0.
		sps.ue(0);
		sps.ue(0);
		sps.ue(2);
		sps.ue(1);
		sps.bits(0, 1);
		// Width is 19+1 = 20 macroblocks of 16 pixels, giving 320; height 14+1 = 15 gives 240.
		sps.ue(19);
		sps.ue(14);
		// frame_mbs_only and direct_8x8_inference set, no cropping and no VUI.
		sps.bits(0xC, 4);
		byte[] spsBytes = sps.finish();
		byte[] pps = { 0x68, (byte) 0xCE, 0x38, (byte) 0x80 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// FLV video tag: 0x17 is a key frame with codec id 7 (AVC), and packet type 0 marks a
		// sequence header.
		out.write(0x17);
		out.write(0);
		// Composition time 0 in three bytes, then the decoder configuration record: version 1, the
		// SPS's profile, constraints and level, 0xFF for 4-byte NAL lengths and 0xE1 for one SPS,
		// followed by its two-byte length.
		out.write(new byte[] { 0, 0, 0, 1, 66, (byte) 0xC0, 13, (byte) 0xFF, (byte) 0xE1, 0, (byte) spsBytes.length }, 0, 11);
		out.write(spsBytes, 0, spsBytes.length);
		// One PPS with its two-byte length, after the SPS.
		out.write(new byte[] { 1, 0, (byte) pps.length }, 0, 3);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	private static byte[] videoFrame(boolean key)
	{
		// Key frames carry an IDR slice (NAL type 5), the others a non-IDR slice (type 1).
		byte[] nal = key ? new byte[] { 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33 } : new byte[] { 0x41, (byte) 0x9a, 0x02, 0x03 };
		byte[] data = new byte[9 + nal.length];
		// 0x17 for a key or 0x27 for an inter frame, packet type 1 for NAL units, three zero bytes
		// of composition time, then a 4-byte NAL length of which only the low byte is set because
		// the NAL is short.
		data[0] = (byte) (key ? 0x17 : 0x27);
		data[1] = 1;
		data[8] = (byte) nal.length;
		System.arraycopy(nal, 0, data, 9, nal.length);
		return data;
	}

	private static AMFPacket packet(long timecode, byte[] data)
	{
		// Type 9 is the video message type; timecode and absolute timecode are set alike.
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setTimecode(timecode);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** Publishes video (25 fps) on a live stream of the application, the frames added as an RTMP publisher's are. */
	private static MediaStreamLive publish(String name) throws Exception
	{
		IApplicationInstance appInstance = server.getApplicationInstance();
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name);
		stream.publish();
		for (byte[] data : new byte[][] { avcSequenceHeader(), videoFrame(true) })
		{
			// The sequence header goes in before the key frame, both at timecode 0.
			stream.setVideoTC(0, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}
		return stream;
	}

	/** Runs the stream's frames (a key frame every keyInterval ms) through the packetizer until the chunks are cut. */
	private static LiveStreamPacketizerCupertino packetize(MediaStreamLive stream, long keyInterval, long endTime, int chunks) throws Exception
	{
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, server.getVHost().getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		// Only the name is given; the packetizer is fetched below from the stream's streams by
		// stream name and packetizer name.
		packetizers.put(PACKETIZER, null);
		runner.setLiveStreamPacketizers(packetizers);
		runner.handlePacket(packet(0, avcSequenceHeader()));
		// Frames every 40 ms (25 fps); a frame is a key frame when t is a multiple of keyInterval,
		// so 2000 gives one every 50 frames.
		for (long t = 0; t <= endTime; t += 40)
			runner.handlePacket(packet(t, videoFrame(t % keyInterval == 0)));
		LiveStreamPacketizerCupertino packetizer = null;
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, because the runner was given the vhost's handler thread pool and
		// chunks may appear after handlePacket returns.
		while (System.currentTimeMillis() < deadline)
		{
			packetizer = (LiveStreamPacketizerCupertino) stream.getStreams().getLiveStreamPacketizer(stream.getName(), PACKETIZER, false);
			if (packetizer != null && packetizer.getChunkCount() >= chunks)
				break;
			Thread.sleep(20);
		}
		packetizer.shutdown();
		return packetizer;
	}

	@Test
	public void publishedStreamIsCutIntoTransportStreamChunks() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = packetize(publish("camera1"), 2000, 35000, 3);
		// With frames up to 35000 ms and key frames every 2000 ms, the 10000 ms boundaries fall on
		// key frames, so the chunks start at 0, 10000 and 20000 and hold 10000 / 40 = 250 frames
		// each.
		assertEquals(3, packetizer.getChunkCount());
		for (int i = 0; i < 3; i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(packetizer.getFirstChunkId() + i);
			assertEquals(i * 10000L, chunk.getStartTimecode());
			assertEquals(10000L, chunk.getDuration());
			assertEquals(250, chunk.getVideoCount());

			// the chunk is whole 188 byte transport stream packets: the PAT (its bytes are a hidden text, see
			// TransportStreamUtils.fillPAT, so the packet is fill), the PMT (PID 0xFFF), then the video PES packets
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
				ts.write(block.getBuffer(), block.getOffset(), block.getLen());
			byte[] bytes = ts.toByteArray();
			// The block lengths must add up to the size the chunk reports.
			assertEquals(chunk.getSize(), bytes.length);
			assertEquals(0, bytes.length % 188);
			// Starts at the second packet; the first is not checked.
			for (int p = 188; p < bytes.length; p += 188)
				assertEquals("sync byte of TS packet " + p / 188, 0x47, bytes[p] & 0xff);
			// The PID is the low 5 bits of byte 1 and all of byte 2 of the second packet; byte 5
			// follows the pointer field at byte 4, and 0x02 is the PMT table_id.
			assertEquals(0xFFF, ((bytes[189] & 0x1f) << 8) | (bytes[190] & 0xff));
			assertEquals(0x02, bytes[188 + 5]);
		}
	}

	/** A chunk ends at the first key frame at or past the next chunk duration boundary, never between key frames. */
	@Test
	public void chunksBreakOnlyAtKeyFrames() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = packetize(publish("camera2"), 3000, 31000, 2);
		LiveStreamPacketizerCupertinoChunk first = packetizer.getChunkById(packetizer.getFirstChunkId());
		LiveStreamPacketizerCupertinoChunk second = packetizer.getChunkById(packetizer.getFirstChunkId() + 1);
		// With key frames every 3000 ms, 10000 is not a key frame, so the first chunk runs to the
		// key frame at 12000 (keys at 0, 3000, 6000, 9000); the next boundary, 20000, is passed at
		// 21000, giving 9000 ms with keys at 12000, 15000, 18000.
		assertEquals(12000L, first.getDuration());
		assertEquals(12000L, second.getStartTimecode());
		assertEquals(9000L, second.getDuration());
		assertEquals(4, first.getVideoKeyCount());
		assertTrue(second.getVideoKeyCount() == 3);
	}

	/** The chunker's video PCR is on the same 90 kHz clock as the PTS/DTS it writes beside it. */
	@Test
	public void chunkerWritesVideoPCRAtThePTS() throws Exception
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		// The header and a key frame at 1000 ms whose holder carries 90000, one second on the 90
		// kHz clock.
		new LiveStreamPacketizerCupertinoChunker().fillChunk(chunk, Arrays.asList(new CupertinoPacketHolder(packet(0, avcSequenceHeader()), 0),
				new CupertinoPacketHolder(packet(1000, videoFrame(true)), 90000)), 7, -1);
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] b = ts.toByteArray();
		// the third TS packet starts the video PES: adaptation field with the PCR, then the PES header with the PTS
		int p = 2 * 188;
		// PID 0x100 is where the video is expected.
		assertEquals(0x100, ((b[p + 1] & 0x1f) << 8) | (b[p + 2] & 0xff));
		// Byte 4 is the adaptation field length and byte 5 its flags; 0x10 is the PCR flag.
		assertEquals(0x10, b[p + 5] & 0x10);
		// The 33-bit PCR base spans bytes 6 to 9 and the top bit of byte 10; the extension is not
		// read.
		long pcrBase = ((b[p + 6] & 0xffL) << 25) | ((b[p + 7] & 0xff) << 17) | ((b[p + 8] & 0xff) << 9) | ((b[p + 9] & 0xff) << 1) | ((b[p + 10] & 0xff) >> 7);
		// The PES header follows the 4-byte TS header, the length byte and the adaptation field.
		int pes = p + 5 + (b[p + 4] & 0xff);
		// The PTS starts at PES offset 9, after start code, stream id, length, two flag bytes and
		// header length, and is split into 3, 15 and 15 bits around marker bits that the shifts
		// drop.
		long pts = (((b[pes + 9] >> 1) & 0x7L) << 30) | ((b[pes + 10] & 0xff) << 22) | (((b[pes + 11] & 0xff) >> 1) << 15) | ((b[pes + 12] & 0xff) << 7) | ((b[pes + 13] & 0xff) >> 1);
		assertEquals(90000L, pts);
		assertEquals(pts, pcrBase);
	}
}
