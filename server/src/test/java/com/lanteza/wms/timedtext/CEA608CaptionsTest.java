package com.lanteza.wms.timedtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608ToTimedTextConverter;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.live.module.ModuleCEA608ToOnTextData;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CEA-608 captions carried in the H.264 SEI messages of a live stream: ModuleCEA608ToOnTextData decodes them
 * (CEA608LiveSEIMessageDecoder, CEA608ToTimedTextConverter) and sends each caption on the stream.
 */
public class CEA608CaptionsTest
{
	private static TestServer server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/** A stream of the application instance's stream map, as a publisher's stream is made. */
	private static LiveStream newStream() throws Exception
	{
		LiveStream stream = new LiveStream();
		stream.init(server.getApplicationInstance().getStreams(), 0, new WMSProperties());
		return stream;
	}

	/** The stream a published H.264 stream hands its SEI messages from (LiveReceiver: notifyVideoH264Packet). */
	static class LiveStream extends MediaStreamDisconnected
	{
		final List<Object[]> sent = new ArrayList<Object[]>();
		final List<IMediaStreamH264SEINotify> seiListeners = new ArrayList<IMediaStreamH264SEINotify>();

		@Override
		public void sendDirect(String message, Object... args)
		{
			sent.add(args);
			super.sendDirect(message, args);
		}

		@Override
		public void addVideoH264SEIListener(IMediaStreamH264SEINotify handler)
		{
			seiListeners.add(handler);
			super.addVideoH264SEIListener(handler);
		}
	}

	/** Byte pair with odd parity in bit 7 of each byte, as CEA-608 sends it. */
	private static int[] pair(int b1, int b2)
	{
		return new int[] { parity(b1), parity(b2) };
	}

	private static int parity(int b)
	{
		return Integer.bitCount(b & 0x7f) % 2 == 0 ? (b | 0x80) : (b & 0x7f);
	}

	private static short command(int b1, int b2)
	{
		int[] p = pair(b1, b2);
		return (short) ((p[0] << 8) | p[1]);
	}

	/** Pop-on caption "HI!": RCL, PAC row 15, text, EOC (control codes doubled). */
	private static final int[][] POP_ON_HI = { pair(0x14, 0x20), pair(0x14, 0x20), pair(0x14, 0x70), pair(0x14, 0x70),
			pair('H', 'I'), pair('!', 0), pair(0x14, 0x2f), pair(0x14, 0x2f) };

	/** user_data_registered_itu_t_t35 SEI payload (ATSC GA94, user data type) holding the byte pairs for field 1. */
	private static H264SEIMessage sei(int userDataType, int[][] pairs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b : new int[] { 0xB5, 0x00, 0x31, 'G', 'A', '9', '4', userDataType, 0x40 | pairs.length, 0xFF })
			out.write(b);
		for (int[] p : pairs)
		{
			out.write(0xFC);
			out.write(p[0]);
			out.write(p[1]);
		}
		out.write(0xFF);
		byte[] payload = out.toByteArray();
		return new H264SEIMessage(4, payload, 0, payload.length);
	}

	private static AMFPacket videoPacket(long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		packet.getData()[0] = 0x17;
		packet.getData()[1] = 0x01;
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static List<TimedTextEntry> publish(LiveStream stream, H264SEIMessage message)
	{
		new ModuleCEA608ToOnTextData().onStreamCreate(stream);
		final List<TimedTextEntry> captions = new ArrayList<TimedTextEntry>();
		((CEA608LiveSEIMessageDecoder) stream.seiListeners.get(0)).addCaptionListener(new ICEA608CaptionListener()
		{
			public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> added)
			{
				captions.addAll(added);
			}
		});
		H264SEIMessages withCaption = new H264SEIMessages();
		withCaption.addMessage(message);
		stream.notifyVideoH264Packet(videoPacket(1000), withCaption);
		// a later frame without captions, past the decoder's idle time, flushes the caption
		stream.notifyVideoH264Packet(videoPacket(2000), new H264SEIMessages());
		return captions;
	}

	@Test
	public void liveStreamCaptionIsSentOnTheStream() throws Exception
	{
		LiveStream stream = newStream();
		List<TimedTextEntry> captions = publish(stream, sei(3, POP_ON_HI));
		assertEquals(1, captions.size());
		assertEquals("HI!", captions.get(0).getText());
		assertEquals(1000, captions.get(0).getStartTime());
		assertEquals(1, stream.sent.size());
	}

	@Test
	public void seiThatIsNotCaptionDataIsIgnored() throws Exception
	{
		LiveStream stream = newStream();
		// user data type 6 (bar data) carries no captions
		assertTrue(publish(stream, sei(6, POP_ON_HI)).isEmpty());
		assertTrue(stream.sent.isEmpty());
	}

	@Test
	public void popOnCaptionShowsAtEndOfCaptionAndEraseGivesAnEmptyCaption()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		short field = 0;
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		for (int[] p : POP_ON_HI)
			commands.add(new CEA608Command(field, (short) ((p[0] << 8) | p[1])));
		converter.processNext(new TimedTextCEA608(1000, 1000, commands.toArray(new CEA608Command[0])));
		// EDM: erase displayed memory
		converter.processNext(new TimedTextCEA608(3000, 3000, new CEA608Command[] { new CEA608Command(field, command(0x14, 0x2c)),
				new CEA608Command(field, command(0x14, 0x2c)) }));
		converter.flush();
		List<TimedTextEntry> captions = converter.getPendingCaptions();
		assertEquals(2, captions.size());
		assertEquals("HI!", captions.get(0).getText());
		assertEquals(1000, captions.get(0).getStartTime());
		assertEquals("", captions.get(1).getText());
		assertEquals(3000, captions.get(1).getStartTime());
	}

	@Test
	public void xdsContinuationIsAddedToThePacketOfItsOwnClass()
	{
		// the packet type descriptions the validity check compares are hidden texts, so take every type as valid
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter()
		{
			@Override
			public boolean isValidXDSCommand(short commandValue)
			{
				return true;
			}
		};
		converter.setXDSParsingEnabled(true);
		short field = 1;
		// Future class, program name: start (03 03) "AB", continuation (04 03) "CD", end (0F, checksum)
		int[][] pairs = { { 0x03, 0x03 }, { 'A', 'B' }, { 0x04, 0x03 }, { 'C', 'D' }, { 0x0F, 0x00 } };
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		for (int[] p : pairs)
			commands.add(new CEA608Command(field, command(p[0], p[1])));
		converter.processNext(new TimedTextCEA608(1000, 1000, commands.toArray(new CEA608Command[0])));
		List<XDSCommand> xds = converter.getPendingXDSData();
		assertEquals(1, xds.size());
		assertEquals(0x0303, xds.get(0).getCommand());
		assertEquals("ABCD", xds.get(0).getBytesAsString());
	}
}
