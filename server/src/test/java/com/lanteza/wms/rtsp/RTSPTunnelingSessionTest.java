package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.lanteza.wms.dvr.DvrStoreTest.stub;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * RTSPTunnelingSession.handleMessage: the base64 text of the tunnelled POST requests, decoded and
 * handed to RTSPRequestAdapter.decodeMessage on the paired GET (response) session.
 */
public class RTSPTunnelingSessionTest
{
	private static RtmpRequestMessage post(String base64)
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(base64.getBytes(StandardCharsets.US_ASCII)));
		request.setContentLength(base64.length());
		return request;
	}

	/**
	 * An interleaved packet ('$', channel 0, length 4) whose base64 text comes in two POST chunks,
	 * the first shorter than one 4-character group, reaches the channel's handler whole.
	 */
	@Test
	public void chunkShorterThanOneBase64GroupIsKeptForTheNext()
	{
		RtmpSessionInfo getInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<byte[]> packets = new ArrayList<byte[]>();
		getInfo.addRTPInterleaveHandler(0, (address, buffer, offset, length) -> packets.add(Arrays.copyOfRange(buffer, offset, offset + length)));
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(stub(IVHost.class, Collections.emptyMap())), "t1");
		tunnel.setResponseSession(stub(IoSession.class, Collections.singletonMap("getAttribute", getInfo)));
		IoSession postSession = stub(IoSession.class, Collections.emptyMap());

		// '$' 0 0 4 '\r' '\n' '\r' '\n' is "JAAABA0KDQo="
		tunnel.handleMessage(postSession, post("JAA"), new RtmpResponseMessage(""), false);
		tunnel.handleMessage(postSession, post("ABA0KDQo="), new RtmpResponseMessage(""), false);
		assertEquals(1, packets.size());
		assertArrayEquals(new byte[] { '\r', '\n', '\r', '\n' }, packets.get(0));
	}
}
