package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * AAC over RTP (RFC 3640 AAC-hbr, as the RTSP player sends it): DESCRIBE takes the clock rate and
 * channels from the AAC config, access units are grouped with one 16-bit AU header each (13-bit size,
 * 3-bit index), a group is sent when full or flushed, and an access unit too big for one packet is
 * split with the whole AU size in each fragment's header.
 */
public class RTPAACPacketizerTest
{
	private RTPTrack track;

	@Before
	public void setUp()
	{
		RTPStream stream = new RTPStream(null, "aactest");
		stream.setSession(new RTPSession("s1"));
		track = new RTPTrack("trackID=2");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
	}

	static AMFPacket audioTag(int aacPacketType, byte[] body)
	{
		AMFPacket packet = new AMFPacket(8, 1, 2 + body.length);
		packet.getData()[0] = (byte)0xAF;
		packet.getData()[1] = (byte)aacPacketType;
		System.arraycopy(body, 0, packet.getData(), 2, body.length);
		return packet;
	}

	static byte[] frame(int len, int seed)
	{
		byte[] f = new byte[len];
		for (int i = 0; i < len; i++)
			f[i] = (byte)(i * 7 + seed);
		return f;
	}

	private RTPPacketizerMPEG4AAC describedPacketizer()
	{
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		// AAC LC, 44.1 kHz, 2 channels; the clock is given: the AAC sample rate table the config
		// would be read with is empty in this build (AACUtils.AAC_SAMPLERATES)
		RTPDescribeInfo info = packetizer.getDescribeInfo(track, null, null, audioTag(0, new byte[] { 0x12, 0x10 }), 0, 44100);
		assertEquals(44100, info.getTimescale());
		assertEquals(2, info.getChannels());
		assertEquals(96, info.getSDPTypeId());
		return packetizer;
	}

	@Test
	public void groupsAccessUnitsWithAUHeadersAndFlushesTheGroup() throws Exception
	{
		RTPPacketizerMPEG4AAC packetizer = describedPacketizer();
		packetizer.setMaxAudioGroupSize(2);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] a = frame(200, 1), b = frame(210, 2), c = frame(190, 3);
		packetizer.handleAMFPacket(wire, null, track, audioTag(1, a), 1000);
		packetizer.handleAMFPacket(wire, null, track, audioTag(1, b), 1023);
		assertEquals("nothing sent until the group is full", 0, RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray())).size());
		packetizer.handleAMFPacket(wire, null, track, audioTag(1, c), 1046);

		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray()));
		assertEquals(1, rtp.size());
		byte[] p = rtp.get(0);
		assertEquals(0x80 | 96, p[1] & 0xff);
		assertEquals(44100, u32(p, 4));
		assertEquals(32, u16(p, 12));				// AU-headers-length in bits: 2 headers
		assertEquals(200 << 3, u16(p, 14));
		assertEquals(210 << 3, u16(p, 16));
		assertArrayEquals(a, Arrays.copyOfRange(p, 18, 218));
		assertArrayEquals(b, Arrays.copyOfRange(p, 218, 428));
		assertEquals(428, p.length);

		// the third frame waits in the next group until flushPackets; it carries its own time
		// (one frame of 1024 samples after the second)
		wire.reset();
		packetizer.flushPackets(wire, null, track);
		rtp = RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray()));
		assertEquals(1, rtp.size());
		p = rtp.get(0);
		assertEquals(44100 + 2048, u32(p, 4));
		assertEquals(16, u16(p, 12));
		assertEquals(190 << 3, u16(p, 14));
		assertArrayEquals(c, Arrays.copyOfRange(p, 16, p.length));
		assertEquals(u16(rtp.get(0), 2), packetizer.getNextSequence() - 1);
	}

	@Test
	public void splitsAnAccessUnitLargerThanAPacket() throws Exception
	{
		RTPPacketizerMPEG4AAC packetizer = describedPacketizer();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] big = frame(2000, 9);
		packetizer.handleAMFPacket(wire, null, track, audioTag(1, big), 2000);
		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray()));
		assertEquals(2, rtp.size());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertTrue(p.length <= 1360);
			assertEquals(16, u16(p, 12));
			assertEquals(2000 << 3, u16(p, 14));
			assertEquals(88200, u32(p, 4));
			assertEquals(i == rtp.size() - 1, (p[1] & 0x80) != 0);
			body.write(p, 16, p.length - 16);
		}
		assertArrayEquals(big, body.toByteArray());
	}

	/** Appends the low {@code bits} bits of {@code value} to a string of '0'/'1'. */
	static void bits(StringBuilder sb, long value, int bits)
	{
		for (int i = bits - 1; i >= 0; i--)
			sb.append(((value >> i) & 1) != 0 ? '1' : '0');
	}

	@Test
	public void depacketizerTimesALaterAccessUnitByTheBaseTimestampPlusItsDTSDelta() throws Exception
	{
		// the AU-header field lengths (fmtp sizelength, dtsdeltalength, ...) are all read from one track
		// info key in this build (the key names are hidden texts), so every field is 16 bits here
		track.addTrackInfo("", "16");
		track.setTimescale(48000);
		track.getRTPStream().setAVSyncMethod(3);

		// two AU headers: size, CTS/CTS-delta, DTS-flag [DTS-delta], CTS-flag, RAP-flag, auxiliary field
		StringBuilder hdr = new StringBuilder();
		bits(hdr, 1, 16); bits(hdr, 0, 16); bits(hdr, 0, 1); bits(hdr, 0, 1); bits(hdr, 1, 1); bits(hdr, 0, 16);
		bits(hdr, 1, 16); bits(hdr, 0, 16); bits(hdr, 1, 1); bits(hdr, 1024, 16); bits(hdr, 0, 1); bits(hdr, 1, 1); bits(hdr, 0, 16);
		int headerBits = hdr.length();
		while (hdr.length() % 8 != 0)
			hdr.append('0');
		byte[] p = new byte[12 + 2 + hdr.length() / 8 + 8];
		p[0] = (byte)0x80;
		p[1] = (byte)(0x80 | 96);
		long rtpTime = 480000;		// 10 s
		p[4] = (byte)(rtpTime >> 24); p[5] = (byte)(rtpTime >> 16); p[6] = (byte)(rtpTime >> 8); p[7] = (byte)rtpTime;
		p[12] = (byte)(headerBits >> 8);
		p[13] = (byte)headerBits;
		for (int i = 0; i < hdr.length() / 8; i++)
			p[14 + i] = (byte)Integer.parseInt(hdr.substring(8 * i, 8 * i + 8), 2);

		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		// the second access unit is 1024 samples (21 ms at 48 kHz) after the packet's timestamp
		assertEquals(21, depacketizer.getAdjTimecode(track));
	}

	static int u16(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
	}

	static long u32(byte[] b, int pos)
	{
		return ((b[pos] & 0xffL) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}
}
