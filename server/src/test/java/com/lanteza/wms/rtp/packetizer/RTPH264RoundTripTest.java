package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * H.264 over RTP (RFC 3984): the packetizer the RTSP player uses writes interleaved RTP ('$' framing)
 * for a frame of NAL units; the depacketizer an RTSP/RTP publisher feeds turns the packets back into
 * the length-prefixed frame. Single NAL units, STAP-A aggregation, FU-A fragmentation, RTCP sender
 * reports, the marker bit and the 16-bit sequence number are checked on the wire.
 */
public class RTPH264RoundTripTest
{
	private RTPStream stream;
	private RTPTrack track;

	@Before
	public void setUp()
	{
		stream = new RTPStream(null, "h264test");
		stream.setSession(new RTPSession("s1"));
		track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
	}

	/** An FLV AVC NALU tag: 0x17 0x01 cts(3) then 4-byte-length-prefixed NAL units. */
	static AMFPacket avcFrame(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(0x01);
		out.write(0); out.write(0); out.write(0);
		for (byte[] nal : nals)
		{
			out.write(nal.length >>> 24); out.write(nal.length >>> 16); out.write(nal.length >>> 8); out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		byte[] tag = out.toByteArray();
		AMFPacket packet = new AMFPacket(9, 1, tag.length);
		System.arraycopy(tag, 0, packet.getData(), 0, tag.length);
		return packet;
	}

	public static byte[] nal(int header, int len, int seed)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)header;
		for (int i = 1; i < len; i++)
			nal[i] = (byte)(i * 31 + seed);
		return nal;
	}

	/** Splits interleaved output into packets: {channel, payload}. */
	static List<byte[][]> interleaved(byte[] wire)
	{
		List<byte[][]> ret = new ArrayList<byte[][]>();
		int pos = 0;
		while (pos < wire.length)
		{
			assertEquals("interleave marker", '$', wire[pos]);
			int len = ((wire[pos + 2] & 0xff) << 8) | (wire[pos + 3] & 0xff);
			ret.add(new byte[][] { { wire[pos + 1] }, Arrays.copyOfRange(wire, pos + 4, pos + 4 + len) });
			pos += 4 + len;
		}
		assertEquals(wire.length, pos);
		return ret;
	}

	/** The RTP packets (even interleave channels) of the output. */
	static List<byte[]> rtpOnly(List<byte[][]> pkts)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		for (byte[][] p : pkts)
			if (p[0][0] % 2 == 0)
				ret.add(p[1]);
		return ret;
	}

	private RTPPacketizerRFC3984H264 packetizer()
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		// the sender RTPPacketizerRTCPSenderFactory gives (init) when the RTP properties name no class
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		return packetizer;
	}

	@Test
	public void packetizesSingleAggregatedAndFragmentedNALUnitsWithRTCP() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		track.setRTCP(true);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();

		byte[] sps = nal(0x67, 12, 1), pps = nal(0x68, 5, 2), idr = nal(0x65, 3000, 3);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(true, sps, pps), 1000);
		List<byte[][]> pkts = interleaved(wire.toByteArray());

		// first call sends an RTCP sender report (channel 1) before the media
		assertEquals(1, pkts.get(0)[0][0]);
		byte[] sr = pkts.get(0)[1];
		assertEquals(200, sr[1] & 0xff);
		assertEquals(0, sr.length % 4);
		long rtpTime = ((sr[16] & 0xffL) << 24) | ((sr[17] & 0xff) << 16) | ((sr[18] & 0xff) << 8) | (sr[19] & 0xff);
		assertEquals(90000, rtpTime);

		// two small NAL units: one STAP-A packet (type 24) with both, marker set
		List<byte[]> rtp = rtpOnly(pkts);
		assertEquals(1, rtp.size());
		byte[] stap = rtp.get(0);
		assertEquals(0x80, stap[0] & 0xff);
		assertEquals(0x80 | 97, stap[1] & 0xff);
		assertEquals(24, stap[12] & 0x1f);
		assertEquals(12, ((stap[13] & 0xff) << 8) | (stap[14] & 0xff));
		assertArrayEquals(sps, Arrays.copyOfRange(stap, 15, 27));
		assertEquals(5, ((stap[27] & 0xff) << 8) | (stap[28] & 0xff));
		assertArrayEquals(pps, Arrays.copyOfRange(stap, 29, 34));

		// a NAL unit over the packet size: FU-A fragments, S bit on the first, E bit and marker on the last
		wire.reset();
		packetizer.handleAMFPacket(wire, null, track, avcFrame(true, idr), 1040);
		rtp = rtpOnly(interleaved(wire.toByteArray()));
		assertEquals(3, rtp.size());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(idr[0]);
		int seq0 = ((stap[2] & 0xff) << 8) | (stap[3] & 0xff);
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertTrue(p.length <= 12 + 2 + 1358);
			assertEquals((seq0 + 1 + i) & 0xffff, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
			assertEquals(1040 * 90, ((p[4] & 0xffL) << 24) + ((p[5] & 0xff) << 16) + ((p[6] & 0xff) << 8) + (p[7] & 0xff));
			assertEquals(28, p[12] & 0x1f);
			assertEquals(i == 0, (p[13] & 0x80) != 0);
			assertEquals(i == rtp.size() - 1, (p[13] & 0x40) != 0);
			assertEquals(i == rtp.size() - 1, (p[1] & 0x80) != 0);
			assertEquals(5, p[13] & 0x1f);
			body.write(p, 14, p.length - 14);
		}
		assertArrayEquals(idr, body.toByteArray());
	}

	/** Depacketizer that hands the frames it completes to the test instead of a media stream. */
	static class Capture extends RTPDePacketizerRFC3984H264
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isFlush)
		{
			frames.add(packet);
		}
	}

	@Test
	public void depacketizerRebuildsTheFramesThePacketizerSent() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		Capture depacketizer = new Capture();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();

		byte[] sps = nal(0x67, 12, 1), pps = nal(0x68, 5, 2), idr = nal(0x65, 3000, 3), p1 = nal(0x41, 700, 4);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(true, sps, pps, idr), 0);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(false, p1), 40);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(false, nal(0x41, 10, 5)), 80);
		for (byte[] p : rtpOnly(interleaved(wire.toByteArray())))
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(2, depacketizer.frames.size());
		assertArrayEquals(lengthPrefixed(sps, pps, idr), depacketizer.frames.get(0).toArray());
		assertEquals(0, depacketizer.frames.get(0).getTimecode());
		assertArrayEquals(lengthPrefixed(p1), depacketizer.frames.get(1).toArray());
		assertEquals(3600, depacketizer.frames.get(1).getTimecode());
	}

	/** The RTP packets of frames a to d, 40 ms apart, b being cut into three FU-A fragments. */
	private List<byte[]> fourFramesOnTheWire(byte[] a, byte[] b, byte[] c, byte[] d) throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, track, avcFrame(true, a), 0);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(false, b), 40);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(false, c), 80);
		packetizer.handleAMFPacket(wire, null, track, avcFrame(false, d), 120);
		List<byte[]> rtp = rtpOnly(interleaved(wire.toByteArray()));
		assertEquals(1 + 3 + 1 + 1, rtp.size());
		return rtp;
	}

	@Test
	public void depacketizerDropsTheFrameWithALostPacketAndResyncsOnTheNextFrame() throws Exception
	{
		Capture depacketizer = new Capture();
		byte[] a = nal(0x65, 500, 1), b = nal(0x41, 3000, 2), c = nal(0x41, 400, 3), d = nal(0x41, 300, 4);
		List<byte[]> rtp = fourFramesOnTheWire(a, b, c, d);
		rtp.remove(2); // the middle FU-A fragment of frame b is lost
		for (byte[] p : rtp)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		// a is complete; b is dropped; c follows once the next frame starts
		List<byte[]> got = new ArrayList<byte[]>();
		for (RTPPacket f : depacketizer.frames)
			got.add(f.toArray());
		assertEquals(2, got.size());
		assertArrayEquals(lengthPrefixed(a), got.get(0));
		assertArrayEquals(lengthPrefixed(c), got.get(1));
	}

	@Test
	public void depacketizerKeepsTheFrameWholeWhenAPacketOfThePreviousFrameIsRepeated() throws Exception
	{
		Capture depacketizer = new Capture();
		byte[] a = nal(0x65, 500, 1), b = nal(0x41, 3000, 2), c = nal(0x41, 400, 3), d = nal(0x41, 300, 4);
		List<byte[]> rtp = fourFramesOnTheWire(a, b, c, d);
		rtp.add(2, rtp.get(0)); // the network repeats frame a's packet after the first fragment of frame b
		for (byte[] p : rtp)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		assertEquals(3, depacketizer.frames.size());
		assertArrayEquals(lengthPrefixed(a), depacketizer.frames.get(0).toArray());
		assertArrayEquals(lengthPrefixed(b), depacketizer.frames.get(1).toArray());
		assertArrayEquals(lengthPrefixed(c), depacketizer.frames.get(2).toArray());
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
}
