package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * Byte ranges of HTTP streaming requests: the answer to a range, and joining ranges.
 */
public class HTTPStreamerByteRangeTest
{
	private static HTTPStreamerByteRange range(long start, long len)
	{
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		range.setRangeStart(start);
		range.setRangeLen(len);
		return range;
	}

	/** bytes=0-9 of a 100 byte body: the first ten bytes as partial content. */
	@Test
	public void rangeFromZeroShorterThanTheContentIsPartial() throws Exception
	{
		HTTPStreamerAdapterBase adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		RtmpResponseMessage msg = new RtmpResponseMessage("test");
		int len = adapter.setResponseBody(new byte[100], range(0, 10), new HTTPStreamerResponse(msg));

		assertEquals(10, len);
		assertEquals(206, msg.getResponseCode());
	}

	/** bytes=0- and bytes=50-59 are one range: bytes=0-. */
	@Test
	public void openEndedRangeTakesInALaterOne()
	{
		HTTPStreamerByteRange open = range(0, -1);

		assertTrue("ranges overlap", open.testForOverlapAndExtend(range(50, 10)));
		assertEquals(0, open.getRangeStart());
		assertEquals(-1, open.getRangeLen());
	}
}
