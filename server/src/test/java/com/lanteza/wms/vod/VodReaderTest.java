package com.lanteza.wms.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import java.nio.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.flv.MediaReaderFLV;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.testsupport.TestServer;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;

/**
 * Job 6 (VOD reading): an FLV file in the application's content folder, written with the
 * program's FLV writing helpers, found through the stream file mapper and opened by the reader
 * MediaReaderFactory makes for its type, as StreamUtils.getStreamLength does.
 * <p>
 * Where the job ends: the readers open files through DirectRandomAccessReader, which passes a
 * hidden text as the RandomAccessFile mode (DirectRandomAccessReader.java:157), so open fails and
 * no metadata, seek or packet is read. The file name of the media reader list (VHost.loadConfigs)
 * is hidden too, so the list gets the entries a MediaReaders.xml would give.
 */
public class VodReaderTest
{
	private static TestServer server = null;
	private static IApplicationInstance appInstance = null;
	private static File content = null;

	@BeforeClass
	public static void readers() throws Exception
	{
		server = TestServer.create();
		server.startVHost();
		appInstance = server.getApplicationInstance();
		MediaReaderList readers = appInstance.getVHost().getMediaReaders();
		synchronized (readers)
		{
			add(readers, "flv", MediaReaderFLV.class.getName(), "flv");
			add(readers, "mp4", MediaReaderH264.class.getName(), "mp4");
			add(readers, "mp3", MediaReaderMP3.class.getName(), "mp3");
			add(readers, "smil", MediaListReaderSMIL.class.getName(), "smil");
		}
		content = new File(appInstance.getStreamStoragePath());
		content.mkdirs();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	private static void add(MediaReaderList readers, String name, String className, String ext)
	{
		MediaReaderItem item = new MediaReaderItem(name, className);
		item.setFileExtension(ext);
		readers.getMediaReaderDefs().put(name, item);
	}

	/**
	 * onMetaData, an AAC sequence header, an AVC key frame and an audio frame.
	 */
	private static byte[] flv(long lastTimecode) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeHeader(out, 2.5, null);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {(byte)0xAF, 0, 0x12, 0x10}), 4, 0, (byte)8);
		byte[] key = new byte[40];
		key[0] = 0x17;
		key[1] = 1;
		FLVUtils.writeChunk(out, ByteBuffer.wrap(key), key.length, 40, (byte)9);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {(byte)0xAF, 1, 5, 6, 7}), 5, lastTimecode, (byte)8);
		return out.toByteArray();
	}

	private static IMediaStream stream(String name, String ext) throws Exception
	{
		// as StreamUtils.getStreamLength makes the stream a reader is set up for
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name, null, ext, "", 0, -1, 1);
		return stream;
	}

	@Test
	public void flvFileInTheContentFolderGetsItsReaderThroughTheFactory() throws Exception
	{
		File file = new File(content, "sample.flv");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(flv(2500));
		}

		// the type is looked up in lower case
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "FLV");
		assertTrue(reader instanceof MediaReaderFLV);
		reader.init(appInstance, stream("sample", "flv"), "flv", appInstance.getStreamStoragePath(), "sample");
		assertEquals("flv", reader.getMediaExtension());
		// the file mapper finds <content>/sample.flv for the stream name without extension
		assertEquals(file.getAbsolutePath(), new File(reader.getPath()).getAbsolutePath());
		reader.open(appInstance.getStreamStoragePath(), "sample");
		reader.close();

		assertNull("no reader for a type the list does not name",
			MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "ogg"));
	}

	@Test
	public void streamNamesMapToFilesOfTheContentFolder() throws Exception
	{
		File withExt = new File(content, "clip.mp4");
		withExt.createNewFile();
		File plain = new File(content, "raw");
		plain.createNewFile();

		IMediaStream stream = stream("clip", "mp4");
		// the name alone: the extension is added
		assertEquals(withExt.getAbsoluteFile(), stream.getStreamFileForRead("clip", "mp4", "").getAbsoluteFile());
		// a name that already names the file is taken as it is
		assertEquals(withExt.getAbsoluteFile(), stream.getStreamFileForRead("clip.mp4", "mp4", "").getAbsoluteFile());
		// an existing file without extension wins over name + extension
		assertEquals(plain.getAbsoluteFile(), stream.getStreamFileForRead("raw", "flv", "").getAbsoluteFile());
	}

	@Test
	public void flvTagsReadBackAsWritten() throws Exception
	{
		byte[] data = flv(0x1234567L);
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		assertTrue(FLVUtils.readHeader(in));
		AMFPacket meta = FLVUtils.readChunk(in);
		assertEquals(18, meta.getType());
		// the metadata names are hidden texts in FLVUtils.writeHeader; the tag holds a name and an array
		AMFDataList metaList = new AMFDataList(meta.getData());
		assertEquals(2, metaList.size());

		AMFPacket config = FLVUtils.readChunk(in);
		assertEquals(8, config.getType());
		assertArrayEquals(new byte[] {(byte)0xAF, 0, 0x12, 0x10}, config.getData());
		AMFPacket key = FLVUtils.readChunk(in);
		assertEquals(9, key.getType());
		assertEquals(40, key.getSize());
		assertEquals(40, key.getTimecode());
		assertEquals(FLVUtils.FLV_KFRAME, FLVUtils.getFrameType(key.getFirstByte()));

		// the tag header keeps the upper timecode bits in the extended byte
		File file = File.createTempFile("tags", ".flv");
		try
		{
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(data);
			}
			try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
			{
				raf.seek(data.length - (11 + 5 + 4));
				int[] values = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				FLVUtils.readChunkHeader(raf, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], values);
				assertEquals(8, values[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
				assertEquals(5, values[FLVUtils.FLV_CHUNKHEADER_ISIZE]);
				assertEquals(0x1234567, values[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
				assertEquals((byte)0xAF, (byte)values[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]);
			}
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void flvTagTimecodeKeepsTheExtendedByte() throws Exception
	{
		// past 24 bits (about 4.6 hours) the upper 8 bits are in the extended byte
		byte[] data = flv(0x1234567L);
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		in.skip(data.length - (11 + 5 + 4));
		assertEquals(0x1234567L, FLVUtils.readChunk(in).getTimecode());
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
		din.skipBytes(data.length - (11 + 5 + 4));
		assertEquals(0x1234567L, FLVUtils.readChunk((DataInput)din).getTimecode());
	}

	/** The read type a reader's base class keeps for its subclasses. */
	private static Object readType(Class<?> base, Object reader) throws Exception
	{
		Field f = base.getDeclaredField("mediaReadType");
		f.setAccessible(true);
		return f.get(reader);
	}

	@Test
	public void readersKeepTheReadTypeTheyAreGiven() throws Exception
	{
		IMediaListReader list = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "smil");
		list.init(appInstance, stream("playlist", "smil"), "smil", appInstance.getStreamStoragePath(), "playlist", null);
		assertEquals("smil", readType(MediaListReaderBase.class, list));

		TimedTextReaderSRT captions = new TimedTextReaderSRT();
		captions.setMediaReaderItem(new MediaReaderItem("srt", TimedTextReaderSRT.class.getName()));
		captions.init(appInstance, stream("captions", "srt"), "srt", appInstance.getStreamStoragePath(), "captions");
		assertEquals("srt", readType(TimedTextReaderBase.class, captions));
	}
}
