package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * MP3 over RTP (RFC 2250 MPA, as the RTSP player sends it): each packet has the 4-byte MPEG audio
 * header after the RTP header (16 bits MBZ, 16-bit Frag_offset), and a frame larger than a packet
 * is split with each fragment's byte offset in the frame.
 */
public class RTPMP3PacketizerTest
{
	@Test
	public void splitsAFrameLargerThanAPacketWithTheFragmentOffsets() throws Exception
	{
		RTPStream stream = new RTPStream(null, "mp3test");
		stream.setSession(new RTPSession("s1"));
		RTPTrack track = new RTPTrack("trackID=2");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();

		// an MPEG-1 layer III frame at 320 kbit/s, 32 kHz, mono: 1440 bytes
		byte[] frame = RTPAACPacketizerTest.frame(1440, 5);
		frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0xE8; frame[3] = (byte)0xC0;
		AMFPacket tag = new AMFPacket(8, 1, 1 + frame.length);
		tag.getData()[0] = (byte)0x2F;
		System.arraycopy(frame, 0, tag.getData(), 1, frame.length);

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, track, tag, 1000);
		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray()));
		assertEquals(2, rtp.size());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : rtp)
		{
			assertEquals(0x80, p[0] & 0xff);
			assertEquals(14, p[1] & 0x7f);
			assertEquals(0, RTPAACPacketizerTest.u16(p, 12));
			assertEquals("Frag_offset", body.size(), RTPAACPacketizerTest.u16(p, 14));
			body.write(p, 16, p.length - 16);
		}
		assertArrayEquals(frame, body.toByteArray());
	}
}
