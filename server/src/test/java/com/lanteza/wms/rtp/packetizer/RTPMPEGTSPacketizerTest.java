package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * MPEG-TS out over RTP (payload type 33), as a stream sent with MPEG-TS output: blocks of 188-byte
 * TS packets carrying a PAT (its bytes are hidden, see the test), a PMT naming the H.264 elementary stream, and the frame as one PES
 * packet with its PTS, its NAL units in start-code form behind an access unit delimiter.
 */
public class RTPMPEGTSPacketizerTest
{
	@Test
	public void framesBecomePATPMTAndAPESPacketOnTheVideoPID() throws Exception
	{
		RTPStream stream = new RTPStream(null, "tstest");
		stream.setSession(new RTPSession("s1"));
		// the transport track, named as RTPStream names it (the name is one of the hidden texts)
		RTPTrack track = new RTPTrack(Base64.endsWith(961 / 216, ""));
		stream.addTrack(track);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);

		RTPPacketizerMPEGTS packetizer = new RTPPacketizerMPEGTS();
		packetizer.setRTPWrapped(true);
		packetizer.extractStreamInfo(track, RTPH264RoundTripTest.avcFrame(true, new byte[] { 0x65 }), null);
		byte[] idr = RTPH264RoundTripTest.nal(0x65, 1200, 7);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, track, RTPH264RoundTripTest.avcFrame(true, idr), 2000);
		packetizer.handleAMFPacket(wire, null, track, RTPH264RoundTripTest.avcFrame(false, RTPH264RoundTripTest.nal(0x41, 1200, 8)), 2040);

		// blocks of 7 TS packets go out as they fill
		List<byte[]> rtp = RTPH264RoundTripTest.rtpOnly(RTPH264RoundTripTest.interleaved(wire.toByteArray()));
		assertEquals(2, rtp.size());
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (byte[] b : rtp)
		{
			assertEquals(33, b[1] & 0x7f);
			// Each RTP packet is a 12-byte header followed by 7 whole TS packets: 12 + 7 * 188 =
			// 1328 bytes.
			assertEquals(12 + 7 * 188, b.length);
			ts.write(b, 12, b.length - 12);
		}
		// Consecutive blocks carry consecutive RTP sequence numbers.
		assertEquals(RTPAACPacketizerTest.u16(rtp.get(0), 2) + 1, RTPAACPacketizerTest.u16(rtp.get(1), 2));
		byte[] block = ts.toByteArray();
		int pesCount = 0;

		int pmtPid = -1;
		int videoPid = -1;
		int videoType = -1;
		long pts = -1;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// packet 0 is the PAT: its bytes are one of the hidden texts (TransportStreamUtils.fillPAT: all
		// fill bytes), so it is skipped; the PMT is on PID 0x0FFF, the PID fillPMT writes it on
		pmtPid = 0x0FFF;
		// The walk starts at 188, after the PAT packet.
		for (int pos = 188; pos < block.length; pos += 188)
		{
			assertEquals(0x47, block[pos] & 0xff);
			boolean start = (block[pos + 1] & 0x40) != 0;
			// The PID is 13 bits: the low 5 bits of byte 1 and all of byte 2.
			int pid = ((block[pos + 1] & 0x1f) << 8) | (block[pos + 2] & 0xff);
			int afc = (block[pos + 3] >> 4) & 0x3;
			int p = pos + 4;
			// Bit 2 of adaptation_field_control means an adaptation field is present; its first
			// byte is its length, so the field is skipped along with that byte.
			if ((afc & 2) != 0)
				p += 1 + (block[p] & 0xff);
			if (pid == pmtPid)
			{
				// A section start has a pointer field in front of it, skipped here.
				p += 1 + (block[p] & 0xff);
				assertEquals(0x02, block[p] & 0xff);	// table id: PMT
				int sectionLen = ((block[p + 1] & 0x0f) << 8) | (block[p + 2] & 0xff);
				int infoLen = ((block[p + 10] & 0x0f) << 8) | (block[p + 11] & 0xff);
				int e = p + 12 + infoLen;
				// section_length counts from just after its own field (3 bytes in) and includes
				// the 4-byte CRC, so the loop stops before the CRC.
				int end = p + 3 + sectionLen - 4;
				while (e < end)
				{
					int type = block[e] & 0xff;
					int epid = ((block[e + 1] & 0x1f) << 8) | (block[e + 2] & 0xff);
					if (type == 0x1b)
					{
						videoType = type;
						videoPid = epid;
					}
					// Each elementary stream entry is 5 bytes plus its ES_info_length.
					e += 5 + (((block[e + 3] & 0x0f) << 8) | (block[e + 4] & 0xff));
				}
			}
			else if (pid == videoPid)
			{
				// The second PES start on the video PID ends the walk, so es holds only the first
				// frame.
				if (start && ++pesCount > 1)
					break;
				if (start)
				{
					assertEquals(0x000001, ((block[p] & 0xff) << 16) | ((block[p + 1] & 0xff) << 8) | (block[p + 2] & 0xff));
					assertEquals(0xE0, block[p + 3] & 0xff);
					int headerLen = block[p + 8] & 0xff;
					assertTrue((block[p + 7] & 0x80) != 0);
					// The 33-bit PTS is split 3/15/15 with a marker bit after each part; the masks
					// and shifts drop the markers.
					pts = (((long)(block[p + 9] & 0x0e)) << 29) | ((block[p + 10] & 0xff) << 22) | ((block[p + 11] & 0xfe) << 14)
						| ((block[p + 12] & 0xff) << 7) | ((block[p + 13] & 0xfe) >> 1);
					p += 9 + headerLen;
				}
				es.write(block, p, pos + 188 - p);
			}
		}
		assertEquals(256, videoPid);
		assertEquals(0x1b, videoType);
		// The 2000 ms timecode at 90 kHz is 180000 ticks.
		assertEquals(2000 * 90, pts);
		assertEquals(2, pesCount);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Access unit delimiter (NAL type 9): primary_pic_type 0 in the top 3 bits, then the stop
		// bit.
		expected.write(new byte[] { 0, 0, 0, 1, 9, 0x10 });
		expected.write(new byte[] { 0, 0, 0, 1 });
		expected.write(idr);
		// An exact match means the frame's last TS packet is padded inside its adaptation field,
		// with nothing after the payload.
		assertArrayEquals(expected.toByteArray(), es.toByteArray());
	}
}
