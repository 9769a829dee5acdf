/*
 * Drives the interleaving output stream the way a response pass does: it registers two play
 * streams of one client, starts the response, and writes one audio message per stream between
 * startStreamPlay and stopStreamPlay. It then checks that the bytes summed over the stream's
 * buffers and its size() both equal two whole messages. A second pass on the same streams must add
 * exactly two more messages.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;

/**
 * The interleaving response stream, driven as ResponseStreams.output drives it: two play streams
 * of one client each write one audio message longer than the client's chunk size.
 */
public class FasterByteArrayOutputStreamInterleaveTest
{
	// 12-byte message header, one continuation header byte, the payload
	private static final int PAYLOAD = 600;
	/**
	 * Each message is 12 + 1 + 600 = 613 bytes, so one pass gives 1226 and two passes give 2452.
	 */
	private static final int MESSAGE = 12 + 1 + PAYLOAD;

	private Client client;
	private IMediaStream[] streams = new IMediaStream[2];
	/**
	 * This object is shared across passes, so the second respond call registers the same streams
	 * on it again.
	 */
	private ResponseStreams respStreams = new ResponseStreams();

	@Before
	public void setUp()
	{
		client = new Client(new VHost("_defaultVHost_" + System.nanoTime()), 1);
		for (int i = 0; i < streams.length; i++)
		{
			MediaStreamDisconnected stream = new MediaStreamDisconnected();
			stream.setClient(client);
			client.addPlayStreams(stream);
			streams[i] = stream;
		}
	}

	private void respond(FasterByteArrayOutputStreamInterleave out)
	{
		for (IMediaStream stream : streams)
			respStreams.addStreamResponse(stream);
		out.startResponseStreams(client, respStreams);
		for (IMediaStream stream : streams)
		{
			out.startStreamPlay(stream);
			int chunkId = client.getRespAMFAudioObj(stream).getId();
			// This is an RTMP type-0 header: the chunk id, a zero timestamp, the length 600 as
			// 0x00, 0x02, 0x58, message type 8 (audio) and stream id 1 in little-endian.
			out.write(new byte[] {(byte)chunkId, 0, 0, 0, 0, (byte)(PAYLOAD >> 8), (byte)PAYLOAD, 8, 1, 0, 0, 0});
			byte[] payload = new byte[PAYLOAD];
			// The final payload byte marks the end of the second message, so the check at index
			// 1225 shows that nothing follows it.
			payload[PAYLOAD - 1] = 7;
			out.write(payload, 0, PAYLOAD, 0, chunkId, client.getSendChunkSize());
			out.stopStreamPlay(stream);
		}
		out.stopResponseStreams(client, respStreams);
	}

	/**
	 * Adds up the remaining bytes of every buffer, independently of size(), so the two counts can
	 * be compared.
	 */
	private static int length(FasterByteArrayOutputStreamInterleave out)
	{
		int len = 0;
		for (ByteBuffer buffer : out.getBuffers())
			len += buffer.remaining();
		return len;
	}

	@Test
	public void sizeCountsEachChunkHeaderOnce()
	{
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		respond(out);
		assertEquals(2 * MESSAGE, length(out));
		assertEquals(2 * MESSAGE, out.size());
		assertEquals(7, out.toByteArray()[2 * MESSAGE - 1]);
	}

	@Test
	public void secondResponseOnTheSameStream()
	{
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		respond(out);
		respond(out);
		assertEquals(4 * MESSAGE, length(out));
	}
}
