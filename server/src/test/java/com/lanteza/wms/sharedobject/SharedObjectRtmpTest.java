package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.rtmp.RtmpChunks;
import com.lanteza.wms.rtmp.RtmpTestClient;
import com.lanteza.wms.testsupport.TestServer;

/**
 * Job 19: two RTMP clients of the application instance connect to a shared object with AMF0
 * shared object messages (type 19) in their chunk streams; a value one of them sets reaches the
 * other one as a change in its next answer. The messages go through RequestProcessData (chunks),
 * RequestProcessFunctions, RequestProcessSO and SharedObjectActions.
 */
public class SharedObjectRtmpTest
{
	private static TestServer server = null;
	private static RtmpTestClient alice = null;
	private static RtmpTestClient bob = null;

	@BeforeClass
	public static void connect() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		alice = new RtmpTestClient(server).connect();
		bob = new RtmpTestClient(server).connect();
	}

	@AfterClass
	public static void close() throws Exception
	{
		if (alice != null)
			alice.close();
		if (bob != null)
			bob.close();
		if (server != null)
			server.stop();
	}

	/**
	 * A shared object message: name, version, persistence, reserved, then the events.
	 */
	private static byte[] soMessage(String name, byte[]... events) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		return bytes.toByteArray();
	}

	private static byte[] event(int type, byte[] data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	private static byte[] setValue(String slot, String value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(slot);
		out.write(new AMFDataItem(value).serialize());
		return event(3, bytes.toByteArray());
	}

	private static void sendSO(RtmpTestClient client, int cid, byte[] message) throws Exception
	{
		byte[] chunks = RtmpChunks.chunk(cid, 19, 0, 0, message, 128);
		client.send(chunks, 0, chunks.length);
	}

	/**
	 * The slot values of the change events (type 4) in the shared object messages sent to a client.
	 */
	private static List<String[]> changes(List<RtmpChunks.Message> messages, String name) throws Exception
	{
		List<String[]> changes = new ArrayList<String[]>();
		for (RtmpChunks.Message m : messages)
		{
			if (m.type != 19)
				continue;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.body));
			if (!in.readUTF().equals(name))
				continue;
			in.readInt();
			in.readInt();
			in.readInt();
			while (in.available() > 0)
			{
				int type = in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (type == 4)
				{
					DataInputStream ev = new DataInputStream(new ByteArrayInputStream(data));
					String slot = ev.readUTF();
					byte[] value = new byte[ev.available()];
					ev.readFully(value);
					changes.add(new String[] {slot, (String)new AMFDataList(value).get(0).getValue()});
				}
			}
		}
		return changes;
	}

	@Test
	public void aValueOneClientSetsReachesTheOtherClient() throws Exception
	{
		sendSO(alice, 3, soMessage("chat", event(1, new byte[0])));
		sendSO(bob, 3, soMessage("chat", event(1, new byte[0])));
		ISharedObject so = server.getApplicationInstance().getSharedObjects(false).get("chat");
		assertTrue(so != null);
		alice.idleTwice();
		bob.idleTwice();

		// the value is longer than a chunk: RequestProcessData joins the chunks first
		StringBuilder topic = new StringBuilder("topic of the day:");
		while (topic.length() < 300)
			topic.append(" talk");
		sendSO(alice, 3, soMessage("chat", setValue("topic", topic.toString())));

		List<String[]> seen = changes(bob.idleTwice(), "chat");
		assertEquals(1, seen.size());
		assertEquals("topic", seen.get(0)[0]);
		assertEquals(topic.toString(), seen.get(0)[1]);
		assertEquals(topic.toString(), so.getProperty("topic").getValue());
	}

	@Test
	public void chunksOfTwoMessagesInterleavedAndCutAcrossReads() throws Exception
	{
		sendSO(alice, 3, soMessage("board", event(1, new byte[0])));
		sendSO(bob, 3, soMessage("board", event(1, new byte[0])));
		alice.idleTwice();
		bob.idleTwice();

		StringBuilder note = new StringBuilder();
		while (note.length() < 300)
			note.append("note ");
		// the long message on a two-byte chunk id (70), the short one on chunk id 4, its only
		// chunk between the first and the second chunk of the long one
		byte[] longChunks = RtmpChunks.chunk(70, 19, 0, 0, soMessage("board", setValue("note", note.toString())), 128);
		byte[] shortChunks = RtmpChunks.chunk(4, 19, 0, 0, soMessage("board", setValue("title", "plan")), 128);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(longChunks, 0, 13 + 128);
		all.write(shortChunks);
		all.write(longChunks, 13 + 128, longChunks.length - 13 - 128);
		byte[] bytes = all.toByteArray();
		// the first read ends inside the short message's header
		int cut = 13 + 128 + 6;
		alice.send(bytes, 0, cut);
		alice.send(bytes, cut, bytes.length - cut);

		List<String[]> seen = changes(bob.idleTwice(), "board");
		assertEquals(2, seen.size());
		java.util.Map<String, String> values = new java.util.HashMap<String, String>();
		for (String[] change : seen)
			values.put(change[0], change[1]);
		assertEquals("plan", values.get("title"));
		assertEquals(note.toString(), values.get("note"));
	}

	@Test
	public void aSharedObjectMadeOutsideTheSharedObjectsTakesAClient() throws Exception
	{
		SharedObject so = new SharedObject("lobby", false, null);
		so.addClient(new com.lanteza.wms.client.Client(server.getApplicationInstance().getVHost(), 9999));
		assertEquals(1, so.getClients().size());
	}
}
