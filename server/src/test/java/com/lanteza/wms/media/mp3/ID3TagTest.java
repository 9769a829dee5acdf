package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;
import static com.lanteza.wms.media.CodecConfigTest.bytes;

import org.junit.Test;

import com.lanteza.wms.media.mp3.model.idtags.ID3DeserializeFrameResult;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation;

/**
 * ID3v2 frames built by hand: 10-byte frame header (id, sync-safe body size, flags) and body.
 */
public class ID3TagTest
{
	@Test
	public void textFrameEndsAtItsOwnSizeNotAtTheTagEnd()
	{
		byte[] frames = bytes(
			'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 0x00, 'S', 'o', 'n', 'g', // ISO-8859-1, no terminating zero
			'T', 'P', 'E', '1', 0, 0, 0, 4, 0, 0, 0x00, 'B', 'a', 'n');

		ID3DeserializeFrameResult first = ID3V2FrameBase.deserializeFrame(frames, 0, frames.length);
		assertEquals(15, first.len);
		assertEquals("Song", ((ID3V2FrameTextInformation)first.frame).getValue());

		ID3DeserializeFrameResult second = ID3V2FrameBase.deserializeFrame(frames, first.len, frames.length);
		assertEquals("Ban", ((ID3V2FrameTextInformation)second.frame).getValue());
	}

	@Test
	public void recommendedBufferSizeReadsTheOffsetToTheNextTagAtTheFrameEnd()
	{
		// buffer size 4096, embedded info flag 1, offset to next tag 512
		byte[] body = bytes(0x00, 0x10, 0x00, 0x01, 0x00, 0x00, 0x02, 0x00);

		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(512L, frame.getOffsetToNextTag());

		// the offset to the next tag may be left out: the flag then ends the frame
		ID3V2FrameRecommendedBufferSize shortFrame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		shortFrame.deserializeBody(body, 0, 4);
		assertEquals(1, shortFrame.getEmbeddedFlag());
	}
}
