package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTCPUtils;

/**
 * The 16-bit RTP sequence number wrapping (packetizer side and the depacketizer's gap check), the
 * receiver report statistics a depacketizer keeps (RFC 3550 A.1: extended highest sequence, lost
 * count) and the sender report the packetizer's RTCP sender writes, read back by the depacketizer's
 * RTCP handler to map RTP time to wall-clock time.
 */
public class RTPSequenceAndRTCPTest
{
	private RTPTrack track;

	@Before
	public void setUp()
	{
		RTPStream stream = new RTPStream(null, "seqtest");
		stream.setSession(new RTPSession("s1"));
		track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
	}

	private List<byte[][]> send(RTPPacketizerRFC3984H264 packetizer, int frames, int nalLen) throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++)
			packetizer.handleAMFPacket(wire, null, track, RTPH264RoundTripTest.avcFrame(i == 0, RTPH264RoundTripTest.nal(i == 0 ? 0x65 : 0x41, nalLen, i)), i * 40);
		return RTPH264RoundTripTest.interleaved(wire.toByteArray());
	}

	@Test
	public void sequenceWrapIsNoGapForTheDepacketizer() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.sequence = 65533;
		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(send(packetizer, 6, 2000));
		assertEquals(12, rtp.size());
		int[] expected = { 65534, 65535, 0, 1, 2, 3 };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], RTPAACPacketizerTest.u16(rtp.get(i), 2));
		assertEquals(10, packetizer.getNextSequence());

		RTPH264RoundTripTest.Capture depacketizer = new RTPH264RoundTripTest.Capture();
		for (byte[] p : rtp)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		// every frame but the last (flushed by the next frame's time) comes out whole
		assertEquals(5, depacketizer.frames.size());
		for (int i = 0; i < 5; i++)
			assertEquals(4 + 2000, depacketizer.frames.get(i).getSize());
	}

	@Test
	public void receiverReportCountsLossAcrossTheWrap() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		packetizer.sequence = 65531;
		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(send(packetizer, 7, 100));	// 65532 .. 2
		rtp.remove(4);		// sequence 0 is lost
		RTPH264RoundTripTest.Capture depacketizer = new RTPH264RoundTripTest.Capture();
		for (byte[] p : rtp)
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);

		byte[] rr = new byte[24];
		assertTrue(depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, 0));
		assertEquals(track.getSSRC(), RTPAACPacketizerTest.u32(rr, 0));
		// counted from the second packet (65533, after probation): 65533..65538 expected, 5 received
		long lost = ((rr[5] & 0xff) << 16) | ((rr[6] & 0xff) << 8) | (rr[7] & 0xff);
		assertEquals(1, lost);
		assertEquals((1 << 8) / 6, rr[4] & 0xff);
		assertEquals(65536 + 2, RTPAACPacketizerTest.u32(rr, 8));
		// the next report covers only the new interval: nothing lost since
		assertTrue(depacketizer.getReceiverReportHandler().fillInRTCP(rr, 0, 0));
		assertEquals(0, rr[4] & 0xff);
	}

	@Test
	public void senderReportGivesTheDepacketizerWallClockTime() throws Exception
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		track.setRTCP(true);
		long before = System.currentTimeMillis();

		List<byte[][]> pkts = send(packetizer, 2, 100);
		long after = System.currentTimeMillis();
		byte[] sr = null;
		for (byte[][] p : pkts)
			if (p[0][0] == 1)
				sr = p[1];
		assertNotNull("sender report sent", sr);

		long wallMs = depacketizeWithSenderReport(pkts, sr) - 2208988800000L;
		assertTrue(wallMs + " in [" + before + "," + after + "]", wallMs >= before - 1 && wallMs <= after);
	}

	/**
	 * Hands the RTP packets of pkts and then the sender report sr to a depacketizer, and checks the wall
	 * clock it gives: sr maps RTP time 0 (timecode 0 ms) to the NTP time it carries (kept to 33 bits of
	 * milliseconds), and the last frame is 40 ms later. Returns that NTP time in milliseconds.
	 */
	private long depacketizeWithSenderReport(List<byte[][]> pkts, byte[] sr)
	{
		RTPH264RoundTripTest.Capture depacketizer = new RTPH264RoundTripTest.Capture();
		depacketizer.startup(track);
		for (byte[] p : RTPH264RoundTripTest.rtpOnly(pkts))
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		assertEquals("no wall clock before a sender report", -1, depacketizer.getAdjTimecode(track));

		depacketizer.handleRTCPPacket(null, track, sr, 0, sr.length);
		long ntpMs = RTPAACPacketizerTest.u32(sr, 8) * 1000 + ((RTPAACPacketizerTest.u32(sr, 12) * 1000) >> 32);
		assertEquals((double)(ntpMs & 0x1ffffffffL), (double)(depacketizer.getAdjTimecode(track) - 40), 1.0);
		return ntpMs;
	}

	@Test
	public void rtspSenderReportGivesTheDepacketizerWallClockTime() throws Exception
	{
		// the report an RTSP client makes from the RTP-Info of a PLAY response: now, for RTP time 0
		long ntp = RTCPUtils.toNtpTime(System.currentTimeMillis());
		byte[] sr = RTCPUtils.createSenderReport(track, ntp, 0, 0, 0);
		assertEquals(28, sr.length);
		assertEquals(track.getSSRC(), RTPAACPacketizerTest.u32(sr, 4));

		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		assertEquals((ntp >>> 32) * 1000 + (((ntp & 0xffffffffL) * 1000) >> 32), depacketizeWithSenderReport(send(packetizer, 2, 100), sr));
	}

	@Test
	public void rtpTimecodeSyncCountsFromTheFirstTimecode() throws Exception
	{
		// RTP-timecode A/V sync (the method a stream also falls back to when no sender report comes)
		track.getRTPStream().setAVSyncMethod(3);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++)
			packetizer.handleAMFPacket(wire, null, track, RTPH264RoundTripTest.avcFrame(i == 0, RTPH264RoundTripTest.nal(i == 0 ? 0x65 : 0x41, 100, i)), 1000 + i * 40);

		RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
		for (byte[] p : RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray())))
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		// the first frame (RTP time 1000 ms) is the stream's start; the last frame is 80 ms later
		assertEquals(80, depacketizer.getAdjTimecode(track));
	}

	/** An RTP packet: version 2, the given sequence number and timestamp, then the payload. */
	static byte[] rtp(int seq, long timestamp, byte... payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = (byte)96;
		p[2] = (byte)(seq >> 8); p[3] = (byte)seq;
		p[4] = (byte)(timestamp >> 24); p[5] = (byte)(timestamp >> 16); p[6] = (byte)(timestamp >> 8); p[7] = (byte)timestamp;
		System.arraycopy(payload, 0, p, 12, payload.length);
		return p;
	}

	/**
	 * Feeds two packets, {@code step} RTP ticks apart, to a depacketizer of a stream synced by RTP
	 * timecode and gives the adjusted timecode it then reports to the RTCP event listeners.
	 */
	private long adjTimecodeAfterTwoPackets(IRTPDePacketizer depacketizer, long step, byte... payload)
	{
		track.getRTPStream().setAVSyncMethod(3);
		for (int i = 0; i < 2; i++)
		{
			byte[] p = rtp(100 + i, 900000 + i * step, payload);
			depacketizer.handleRTPPacket(null, track, p, 0, p.length);
		}
		return ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track);
	}

	@Test
	public void g711DepacketizerReportsTheTimecodeOfItsLastPacket() throws Exception
	{
		track.setTrackType(8);
		track.setTimescale(8000);
		// 160 samples (20 ms) a packet
		assertEquals(20, adjTimecodeAfterTwoPackets(new RTPDePacketizerG711ALaw(), 160, new byte[160]));
	}

	@Test
	public void h263DepacketizerReportsTheTimecodeOfItsLastPacket() throws Exception
	{
		// frames 40 ms (3600 ticks at 90 kHz) apart
		assertEquals(40, adjTimecodeAfterTwoPackets(new RTPDePacketizerRFC2190H263(), 3600, new byte[20]));
	}

	@Test
	public void mpeg4VideoDepacketizerReportsTheTimecodeOfItsLastPacket() throws Exception
	{
		assertEquals(40, adjTimecodeAfterTwoPackets(new RTPDePacketizerRFC3106MPEG4(), 3600, new byte[20]));
	}

	@Test
	public void otherDepacketizersReportTheTimecodeOfTheirLastPacket() throws Exception
	{
		// MPEG-2 video: 4-byte video-specific header, then picture data
		assertEquals("MPEG-2 video", 40, adjTimecodeAfterTwoPackets(new RTPDePacketizerRFC2250MPEG2(), 3600, new byte[20]));
		// screen video: a whole frame (start and end flags) in each packet
		setUp();
		byte[] screen = new byte[20];
		screen[0] = 0x60;
		assertEquals("screen video", 40, adjTimecodeAfterTwoPackets(new RTPDePacketizerScreenCodec(), 3600, screen));
		// MPEG audio: MBZ and fragment offset 0, then a frame header (layer III, 128 kbit/s, 44.1 kHz)
		setUp();
		track.setTrackType(8);
		byte[] mp3 = new byte[40];
		mp3[4] = (byte)0xFF; mp3[5] = (byte)0xFB; mp3[6] = (byte)0x90; mp3[7] = 0x64;
		assertEquals("MPEG audio", 40, adjTimecodeAfterTwoPackets(new RTPDePacketizerRFC2250MP3(), 3600, mp3));
		setUp();
		track.setTrackType(8);
		track.setTimescale(8000);
		assertEquals("ADPCM", 20, adjTimecodeAfterTwoPackets(new RTPDePacketizerADPCM(), 160, new byte[80]));
		setUp();
		track.setTrackType(8);
		track.setTimescale(16000);
		assertEquals("Speex", 20, adjTimecodeAfterTwoPackets(new RTPDePacketizerSpeex(), 320, new byte[40]));
	}
}
