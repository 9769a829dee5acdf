package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;
import static com.lanteza.wms.rtp.packetizer.RTPH264RoundTripTest.nal;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * An H.264 frame a depacketizer built, written to the RTP stream's media stream as video messages.
 */
public class RTPPacketTest
{
	@Test
	public void cloneOfAWrittenFrameSendsAChangedCodecConfig()
	{
		RTPDePacketizerFramingTest.VideoCapture capture = new RTPDePacketizerFramingTest.VideoCapture();
		// the stream properties the frame reads: the option to send codec config changes, its name empty at run time
		capture.getProperties().setProperty("", "true");
		RTPTrack track = RTPDePacketizerFramingTest.trackOf(capture);

		// the depacketizer's frame, filled anew for each frame (as RTPDePacketizerMPEGTS's video packet)
		RTPPacket frame = new RTPPacket();
		frame.setType(9);
		frame.setCodec(7);
		byte[] sps = { 0x67, 0x42, 0, 0x1e, 1, 2 }, pps = { 0x68, 0x0e, 0x3c }, idr = nal(0x65, 40, 1);
		frame.addFragment(new PacketFragment(RTPDePacketizerFramingTest.lengthPrefixed(sps, pps, idr), 0, 4 * 3 + sps.length + pps.length + idr.length));
		frame.write(track, 0);
		assertEquals("codec config and frame", 2, capture.messages.size());

		// the next key frame brings a new sequence parameter set; a clone of the frame is written
		byte[] sps2 = { 0x67, 0x4d, 0, 0x1f, 3, 4 };
		frame.clearFragments();
		frame.addFragment(new PacketFragment(RTPDePacketizerFramingTest.lengthPrefixed(sps2, pps, idr), 0, 4 * 3 + sps2.length + pps.length + idr.length));
		frame.clone().write(track, 40);

		assertEquals("new codec config and frame", 4, capture.messages.size());
		byte[] config = capture.messages.get(2).toByteArray();
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		assertEquals(0x4d, config[6]);
	}
}
