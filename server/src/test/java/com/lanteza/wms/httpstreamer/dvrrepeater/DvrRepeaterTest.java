package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater.MPEGDashStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.rtmp.RtmpChunks;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The DVR repeater: the items the origin sends to an edge as RTMP packets, and the chunk blocks it answers
 * an edge's chunk request with.
 */
public class DvrRepeaterTest
{
	/** A stream running past 0xFFFFFF ms (about 4.6 hours) needs the extended timestamp of RTMP. */
	@Test
	public void timecodeAboveThe24BitLimitIsSentExtended()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] body = new byte[5];
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, null, 0, 0, body, 0, body.length, 0x1000000L, 9, new AMFObj(6), new byte[16], 128);

		List<RtmpChunks.Message> messages = RtmpChunks.read(out.toByteArray(), 128);
		assertEquals(1, messages.size());
		assertEquals(0x1000000L, messages.get(0).timestamp);
		assertEquals(out.size(), written);
	}

	/** The HDS and DASH live repeaters send the same RTMP packets, each with its own writer. */
	@Test
	public void otherLiveRepeatersSendTimecodesAboveThe24BitLimitExtended()
	{
		byte[] body = new byte[5];
		ByteArrayOutputStream sanJose = new ByteArrayOutputStream();
		int sanJoseWritten = new SanJoseStreamerLiveRepeaterPlayer().packetOutput(sanJose, null, 0, 0, body, 0, body.length, 0x1000000L, 9, new AMFObj(6), new byte[16], 128);
		ByteArrayOutputStream dash = new ByteArrayOutputStream();
		int dashWritten = new MPEGDashStreamerLiveRepeaterPlayer().packetOutput(dash, null, 0, 0, body, 0, body.length, 0x1000000L, 9, new AMFObj(6), new byte[16], 128);

		assertEquals(0x1000000L, RtmpChunks.read(sanJose.toByteArray(), 128).get(0).timestamp);
		assertEquals(sanJose.size(), sanJoseWritten);
		assertEquals(0x1000000L, RtmpChunks.read(dash.toByteArray(), 128).get(0).timestamp);
		assertEquals(dash.size(), dashWritten);
	}

	/** An edge relays entries it got without an origin context (deserialize gives null for an empty one). */
	@Test
	public void addEntriesWithoutOriginContextAreSerializedAndReadBack()
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 3, "stream", new ArrayList<DvrManifestEntry>(), null);
		DvrRepeaterHolderSerialized serialized = holder.serialize(null, "secret", "context");

		assertNotNull("serialized header", serialized.getHeader());
		DvrRepeaterHolder read = DvrRepeaterHolder.deserialize(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), null, "secret");
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, read.getRepeaterType());
		assertEquals(3, read.getSequence());
		assertNull(read.getOriginRepeaterContext());
	}

	/** A chunk request names several fragment types (audio 8, video 9); each block keeps its own. */
	@Test
	public void chunkBlockCarriesTheTypeOfItsChunk() throws Exception
	{
		Method addChunkBlock = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("addChunkBlock", DvrRawChunksHolder.class, int.class, int.class, DvrChunk.class);
		addChunkBlock.setAccessible(true);
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		addChunkBlock.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), holder, 8, 4, new DvrChunk());

		assertEquals(8, holder.getBlockList().get(0).getType());
		assertEquals(4, holder.getBlockList().get(0).getIndex());
	}
}
