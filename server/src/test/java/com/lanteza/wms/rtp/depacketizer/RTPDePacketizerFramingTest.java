package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;

/**
 * Depacketizers and depacketizer wrappers an RTP publisher's packets pass through, fed RTP packets
 * as they arrive from the network: how frames are cut from the packets when packets are lost,
 * repeated or come late.
 */
public class RTPDePacketizerFramingTest
{
	private RTPStream stream;
	private RTPTrack track;

	@Before
	public void setUp()
	{
		stream = new RTPStream(null, "framingtest");
		stream.setSession(new RTPSession("s1"));
		track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
	}

	/** An RTP packet: version 2, payload type 96, the given sequence number, timestamp and payload. */
	static byte[] rtp(int seq, long timestamp, boolean marker, byte[] payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 96);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		packet[11] = 1;
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	/** An H.265 NAL unit: two byte header of the given type, then len - 2 bytes. */
	static byte[] h265Nal(int type, int len, int seed)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)(type << 1);
		nal[1] = 1;
		for (int i = 2; i < len; i++)
			nal[i] = (byte)(i * 17 + seed);
		return nal;
	}

	static byte[] lengthPrefixed(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			out.write(nal.length >>> 24); out.write(nal.length >>> 16); out.write(nal.length >>> 8); out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	/** H.265 depacketizer that hands the frames it completes to the test. */
	static class H265Capture extends RTPDePacketizerRFCXXXXH265
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean forceKeyFrame)
		{
			frames.add(packet);
		}
	}

	@Test
	public void h265RepeatedPacketOfTheLastFrameDoesNotSplitTheFrameBeingBuilt()
	{
		H265Capture depacketizer = new H265Capture();
		byte[] a1 = h265Nal(19, 40, 1), a2 = h265Nal(1, 30, 2), b1 = h265Nal(1, 50, 3), b2 = h265Nal(1, 60, 4), c1 = h265Nal(1, 20, 5);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(1, 0, false, a1));
		packets.add(rtp(2, 0, true, a2));
		packets.add(rtp(3, 3000, false, b1));
		packets.add(rtp(2, 0, true, a2)); // the network repeats the last packet of the first frame
		packets.add(rtp(4, 3000, true, b2));
		packets.add(rtp(5, 6000, true, c1));
		packets.add(rtp(6, 9000, true, c1));
		for (byte[] p : packets)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(3, depacketizer.frames.size());
		assertArrayEquals(lengthPrefixed(a1, a2), depacketizer.frames.get(0).toArray());
		assertArrayEquals(lengthPrefixed(b1, b2), depacketizer.frames.get(1).toArray());
		assertEquals(3000, depacketizer.frames.get(1).getTimecode());
		assertArrayEquals(lengthPrefixed(c1), depacketizer.frames.get(2).toArray());
	}

	/** VP8 depacketizer that hands the frames it completes to the test. */
	static class VP8Capture extends RTPDePacketizerVP8
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean discardPacket)
		{
			frames.add(packet);
		}
	}

	/** A VP8 payload: the one byte payload descriptor (start of partition 0 or not), then an inter frame's bytes. */
	static byte[] vp8(boolean start, int len, int seed)
	{
		byte[] payload = new byte[1 + len];
		payload[0] = (byte)(start ? 0x10 : 0);
		for (int i = 1; i <= len; i++)
			payload[i] = (byte)(i * 13 + seed);
		payload[1] = 1;
		return payload;
	}

	@Test
	public void vp8RepeatedPacketOfTheLastFrameDoesNotSplitTheFrameBeingBuilt()
	{
		VP8Capture depacketizer = new VP8Capture();
		byte[] a = vp8(true, 40, 1), b1 = vp8(true, 50, 2), b2 = vp8(false, 60, 3), c = vp8(true, 20, 4);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(1, 0, true, a));
		packets.add(rtp(2, 3000, false, b1));
		packets.add(rtp(1, 0, true, a)); // the network repeats the packet of the first frame
		packets.add(rtp(3, 3000, true, b2));
		packets.add(rtp(4, 6000, true, c));
		for (byte[] p : packets)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(3, depacketizer.frames.size());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(b1, 1, b1.length - 1);
		b.write(b2, 1, b2.length - 1);
		assertArrayEquals(b.toByteArray(), depacketizer.frames.get(1).toArray());
		assertEquals(3000, depacketizer.frames.get(1).getTimecode());
	}

	/** Depacketizer that notes the sequence numbers of the packets it is handed. */
	static class SequenceCapture extends RTPDePacketizerRFC3984H264
	{
		List<Integer> sequences = new ArrayList<Integer>();

		@Override
		public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int size)
		{
			sequences.add(((packet[offset + 2] & 0xff) << 8) | (packet[offset + 3] & 0xff));
		}

		synchronized List<Integer> sequences()
		{
			return new ArrayList<Integer>(sequences);
		}
	}

	@Test
	public void packetSorterStillSortsAfterARepeatedPacket() throws Exception
	{
		SequenceCapture depacketizer = new SequenceCapture();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(depacketizer);
		try
		{
			byte[] payload = { 0x41, 1, 2, 3 };
			sorter.handleRTPPacket(null, track, rtp(1, 0, true, payload), 0, 16);
			sorter.handleRTPPacket(null, track, rtp(1, 0, true, payload), 0, 16); // repeated by the network
			long deadline = System.currentTimeMillis() + 5000;
			while (depacketizer.sequences().isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(10);
			assertEquals(Arrays.asList(1), depacketizer.sequences());

			// 3 arrives before 2, well within the sorter's buffer time (500 ms)
			sorter.handleRTPPacket(null, track, rtp(3, 6000, true, payload), 0, 16);
			Thread.sleep(100);
			sorter.handleRTPPacket(null, track, rtp(2, 3000, true, payload), 0, 16);
			deadline = System.currentTimeMillis() + 5000;
			while (depacketizer.sequences().size() < 3 && System.currentTimeMillis() < deadline)
				Thread.sleep(10);
			assertEquals(Arrays.asList(1, 2, 3), depacketizer.sequences());
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	/** A stream that keeps the video messages written to it. */
	static class VideoCapture extends MediaStreamDisconnected
	{
		List<ByteArrayOutputStream> messages = new ArrayList<ByteArrayOutputStream>();

		@Override
		public void startVideoPacket()
		{
			messages.add(new ByteArrayOutputStream());
		}

		@Override
		public void addVideoData(byte[] data, int offset, int size)
		{
			messages.get(messages.size() - 1).write(data, offset, size);
		}
	}

	/** A track of an RTP stream whose media stream is the given one; RTP time is the stream's time base (no sender reports). */
	static RTPTrack trackOf(final IMediaStream mediaStream)
	{
		RTPStream rtpStream = new RTPStream(null, "capture")
		{
			@Override
			public IMediaStream getStream()
			{
				return mediaStream;
			}
		};
		rtpStream.setSession(new RTPSession("s2"));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		return track;
	}

	/** A screen codec payload: start and end flags, key frame flags, packet type 0, a padding byte, then len bytes. */
	static byte[] screen(boolean start, boolean end, int len, int seed)
	{
		byte[] payload = new byte[2 + len];
		payload[0] = (byte)((start ? 0x40 : 0) | (end ? 0x20 : 0) | (1 << 3));
		for (int i = 2; i < payload.length; i++)
			payload[i] = (byte)(i * 7 + seed);
		return payload;
	}

	@Test
	public void screenCodecFrameAfterALostFrameEndHoldsNoBytesOfTheBrokenFrame()
	{
		VideoCapture capture = new VideoCapture();
		RTPTrack screenTrack = trackOf(capture);
		RTPDePacketizerScreenCodec depacketizer = new RTPDePacketizerScreenCodec();
		byte[] a = screen(true, true, 30, 1), b1 = screen(true, false, 40, 2), c1 = screen(true, false, 50, 3), c2 = screen(false, true, 20, 4);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(rtp(1, 0, true, a));
		packets.add(rtp(2, 3000, false, b1));
		// 3, the end of frame b, is lost
		packets.add(rtp(4, 6000, false, c1));
		packets.add(rtp(5, 6000, true, c2));
		for (byte[] p : packets)
			depacketizer.handleRTPPacket(null, screenTrack, p, 0, p.length);

		assertEquals(2, capture.messages.size());
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		c.write(0x13); // key frame, screen video
		c.write(c1, 2, c1.length - 2);
		c.write(c2, 2, c2.length - 2);
		assertArrayEquals(c.toByteArray(), capture.messages.get(1).toByteArray());
	}
}
