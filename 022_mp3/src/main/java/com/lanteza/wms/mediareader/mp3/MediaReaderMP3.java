/*
 * Reads an MP3 file for a media stream and turns its frames into timed audio packets. init builds
 * a random-access reader and a scheduled read-ahead wrapper around it. open opens both, wraps the
 * wrapper in a Bitstream and runs readMetadata, which derives frequency, channels, duration and a
 * one-byte audio packet header, and gathers ID3 tags and attached pictures into serialized
 * metadata. seek returns positions that setStreamPosition applies to the shared file position and
 * sample counter. The two writePackets methods read frames from that point, either writing chunked
 * packets to an output stream or adding AMFPacket objects to a list. Reads and state changes are
 * guarded by lock, which is the stream object itself once init has run.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{

	/**
	 * Number of bytes seek reads from its estimated offset when searching for the next frame
	 * start; near the end of the file it reads less.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10;

	/**
	 * Underlying file reader. fileReader wraps it with read-ahead scheduling and is the source
	 * that bitstream decodes, so both must be open before frames are read.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for open, close, rewind and the per-frame write loops. init replaces it with the
	 * stream object, so other code that synchronizes on the stream is excluded too.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.endsWith(19 - -3, "");
	protected String mediaReaderExt = Base64.endsWith(-18 - -32, "");

	protected byte[] syncHeader;		//save possible bytes to be used for MP3
	protected byte[] packetHeader;	//save possible bytes to be used for MP3
	/**
	 * Scratch buffer for the chunk header in writePackets. Twelve bytes fit the largest header
	 * built there: 1 id byte, 3 timestamp bytes, 3 size bytes, 1 type byte and 4 source id bytes.
	 */
	protected byte[] workBuffer;

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Frame parameters taken from the first decoded frame in readMetadata and reset to zero by
	 * close; frequency stays zero until a frame is read.
	 */
	protected int frequency = 0, bitrate = 0, samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * Byte counts before the first frame and after the last one. streamSize is the file length
	 * minus both and is the audio span used for frame counts, seek estimates and the bitrate
	 * metadata.
	 */
	protected long headerOffset = 0, tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Playback length in milliseconds. -1 means not computed yet, which makes getDuration probe
	 * the file; a value of zero or less after readMetadata blocks playback.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * Serialized metadata buffers handed out by getMetadata: the ID3 tag object when tags were
	 * found, followed by the duration object.
	 */
	protected List metaData = null;
	protected boolean justID3Tags = false;		//set to true to disable playback
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith(25 * 5, "");
	/**
	 * Sample index of the next frame to write; each packet advances it by samplesPerFrame, and
	 * setStreamPosition restores it.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	/**
	 * Read-ahead buffer size for fileReader. The trigger is the level at which the buffer refills
	 * and defaults to half this size.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.endsWith(1407 / 248, "");
	protected IApplicationInstance appInstance = null;

	/**
	 * When set and the first frame is not VBR, the frame count is re-estimated from the measured
	 * size of up to calculateMoreAccurateFrameWindow plus one frames, instead of the header's
	 * estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header currentHeader = null;
	
	/**
	 * Pictures from ID3v2 tags keyed by picture type, so a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		super();
		// The 0x2F default equals what readMetadata computes for stereo at 32 kHz or more: 0x22
		// plus the one stereo bit, ORed with 0x0C.
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte)0x2F;	//initialize packet header for playback to proper value
	}

	public void setProperties(WMSProperties properties)
	{
		// Each setting is read from the properties with the current field value as its default,
		// except the first flag, which defaults to false.
		justID3Tags = properties.getPropertyBoolean(Base64.endsWith(51 * 23, ""), false);
		readID3Tags = properties.getPropertyBoolean(Base64.endsWith(34 - 46, ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(JSON.copyValueOf("", 40 - -41), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(Base64.endsWith(113 - 73, ""), readAheadSize);
		// The trigger is first reset to half the possibly new read-ahead size, so it follows the
		// configured size when no explicit trigger property is given; for example, 32768 gives
		// 16384.
		readAheadTrigger = readAheadSize / 2;	// default trigger size is half of the read ahead size
		readAheadTrigger = properties.getPropertyInt(JSON.copyValueOf("", 74 - 10), readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(Base64.endsWith(23 * 55, ""), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(JSON.copyValueOf("", 56 - 27), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.endsWith(59 + 10, ""), calculateMoreAccurateFrameWindow);
		
		// The effective settings are logged only when debug output is enabled.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 363 / 82) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(7 * 39, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(74 + 121, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(11 * 5, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 497 / 125) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(657 / 195, "") + randomAccessReaderClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	 /**
	  * Must run after setMediaReaderItem, because the file extension comes from that item, and
	  * before open, which uses the fileStream and fileReader created here; appInstance must be
	  * non-null.
	  */
	 public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = stream != null ? stream : lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		// The reader extension is set to the lower-cased reader type.
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension,this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,fileStream,readAheadSize,readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	 /**
	  * path and qStr are not used; the file comes from the names given to init. Reopening closes
	  * first, which resets the derived frame fields.
	  */
	 public void open(String path, String qStr)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();

			// A failure at any step is logged unless an error was already reported, and it leaves
			// the reader in whatever state it reached. This includes readMetadata throwing when no
			// positive duration was found.
			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(63 - 32, ""), e);
				}
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the decoder, then the read-ahead wrapper, then the file, logging each failure
	 * separately so the later steps still run, and clears the derived frame data. duration returns
	 * to -1, so getDuration will probe the file again. The notification runs outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", -45 - -18));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 123 - 110), e);
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.copyValueOf("", 55 * 31));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 9 * 25), e);
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}

			appInstance.notifyMediaReaderClose(this, stream);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 75 + 75), e);
		}
	}

	 public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Decodes the first frame for format data, estimates frame count and duration, optionally
	 * refines them, stores metadata, sets the audio packet header, then rewinds so playback starts
	 * at the first frame. Throws when the duration is not positive, which makes open report
	 * failure.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a 4,000,000-byte file with a 10-byte header offset and a 128-byte tail
				// gives a streamSize of 3,999,862.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
				{
					// Duration in ms is total samples over frequency. Example: 1152 samples per
					// frame and 10,000 frames at 44,100 Hz give 1000*1152*10000/44100 = 261224.49,
					// which rounds to 261224.
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / (frequency));
				}
				else
				{
					duration = 0;
				}

				// Mode values 0 to 2 are two-channel and 3 is mono; any other value leaves
				// channels as it was from an earlier open, or at its initial zero.
				switch (header.mode())
				{
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint stereo
						channels = 2;
						break;
					case 2: // dual channel
						channels = 2;
						break;
					case 3: // mono
						channels = 1;
						break;
					default:
						break;
				}

				layers = header.layer();

				// Tags are decoded through a second reader, so bitstream's position is not
				// disturbed. This must run before the duration metadata is added, because
				// decodeID3V2Tags clears metaData.
				if (readID3Tags)
				{
					decodeID3V2Tags();
				}

				bitstream.closeFrame();
			}

		}
		catch (Exception e)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(51 - -64, ""), e);
			}
			errorReported = true;
		}

		//Code for getting more acurate Duration for CBR MP3s
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long lastpos = -1;
				int frameSizeSum = 0;
				int frameCount = 0;

				do
				{
					// lastpos is -1 before the first read, so the first pass only records a
					// position. The loop stops after the window plus one distances, or at the end
					// of the stream.
					if (lastpos > 0)
					{
						frameSizeSum += (int) (fileReader.getFilePointer() - lastpos);
						frameCount++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}

					lastpos = fileReader.getFilePointer();
					if (bitstream.readFrame() != null)
						bitstream.closeFrame();
					else
						break;
				}
				while (true);

				if (frameCount > 0)
				{
					// Example: 101 distances summing to 42,117 bytes give a mean of 417.0, so a
					// streamSize of 3,999,862 becomes 9,592 frames.
					double meanFrameSize = ((double) frameSizeSum / frameCount);
					if (meanFrameSize > 0.0)
					{
						maxFrames = (int) Math.round(streamSize / meanFrameSize);
						if (frequency > 0)
						{
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / (frequency));
						}
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(45 + 119, ""), e);
				}
				errorReported = true;
			}
		}

		// Metadata is built only for a positive duration, and the duration is sent in seconds; for
		// example, 261224 ms becomes 261.224.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			double dblVal = (double) duration / 1000.0;
			metaObj.put(Base64.endsWith(231 / 62, ""), new AMFDataItem(dblVal));
			metaObj.put(Base64.endsWith(50 + 38, ""), new AMFDataItem(Base64.endsWith(449 / 120, "")));

			if (frequency > 0)
				metaObj.put(JSON.copyValueOf("", 1624 / 243), new AMFDataItem(frequency));
			// Bytes per second divided by 1024, using integer division: 3,999,862,000 /
			// (261224*1024 = 267,493,376) gives 14.
			if (streamSize > 0 && duration > 0)
				metaObj.put(Base64.endsWith(19 * 25, ""), new AMFDataItem((streamSize * 1000L) / (duration * 1024L)));

			//wrap and save the metadata
			AMFDataList notifyData = new AMFDataList();
			// The list is serialized as a name item followed by the object, and the resulting
			// bytes are kept for getMetadata.
			notifyData.add(new AMFDataItem(JSON.copyValueOf("", 75 - 27)));
			notifyData.add(metaObj);
			byte[] notbuf = notifyData.serialize();
			metaData.add(ByteBuffer.wrap(notbuf));
		}

		try
		{
			// Rewinding here means that frames read while measuring are sent again from the start.
			bitstream.rewind();

			// Starting from 0x22, adding channels minus one sets the low bit for stereo, and the
			// frequency picks the rate bits. Stereo at 44,100 Hz gives 0x23 | 0x0C = 0x2F, and
			// mono at 22,050 Hz gives 0x22 | 0x08 = 0x2A. Below 11,025 Hz no rate bits are set.
			packetHeader[0] = (byte) 0x22; // packet header
			packetHeader[0] += (byte) (channels - 1);

			if (frequency >= 32000)
			{
				packetHeader[0] |= 0x0C; // 44 kHz
			}
			else if (frequency >= 22050)
			{
				packetHeader[0] |= 0x08; // 22 kHz
			}
			else if (frequency >= 11025)
			{
				packetHeader[0] |= 0x04; // 11 kHz
			}

			// When the client passes the capability test, the byte is rebuilt with the highest
			// rate bits whatever the file's frequency, and only the stereo bit is kept from the
			// channel count.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte) (0x20 | 0x0E); // MP3, 44 kHz, 16 bit
				if (channels >= 2)
				{
					packetHeader[0] |= 1;
				}
			}

		}
		catch (Exception e)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 25 * 55), e);
			}
			errorReported = true;
		}

		// Reached even when the steps above failed and were logged; a non-positive duration ends
		// the open with an exception.
		if (duration <= 0)
		{
			throw new Exception(JSON.copyValueOf("", 476 / 84) + mediaName);
		}

	}

	/**
	 * True only when the stream has a client and that client's version test, called with an empty
	 * int array, returns zero or more; with no stream or no client it is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int version = client.testFlashVersion(new int[]{});
				return version >= 0;
			}
		}
		return false;
	}

	/**
	 * Opens its own reader on the same file and parses ID3v2 frames and ID3v1 fields into one AMF
	 * object, and pictures into attachedPictures. When parsing completes, metaData is replaced by
	 * a single serialized tag entry, or left null if no tag value was kept. Each tag failure is
	 * logged and skipped, and the separate reader is closed at the end even when parsing fails.
	 */
	@SuppressWarnings("unchecked")
	protected void decodeID3V2Tags()
	{
		WMSLogger mp3Logger;
		
		IRandomAccessReader raReader = null;
		try
		{
			int attachedPictureTagCount = 0;

			raReader = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			raReader.open();

			AMFDataObj dataList = new AMFDataObj();
			MP3File mp3File = new MP3File(raReader,false);
			if (mp3File != null)
			{
				Map mapToStandardTagMap = null;
				// The host's tag map translates tag identifiers to standard names; without a
				// stream, an empty map leaves every key unchanged.
				if (stream != null)
					mapToStandardTagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mapToStandardTagMap = new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					Iterator id3v2TagIterator = mp3File.getID3v2Tag().iterator();
					while (id3v2TagIterator.hasNext())
					{
						// key and val start as fixed strings, so the log lines below have values
						// even when the frame fails before they are read.
						String key = JSON.copyValueOf("", 577 / 143);
						String val = JSON.copyValueOf("", 338 / 54);
						try
						{
							AbstractID3v2Frame fid3 = (AbstractID3v2Frame) id3v2TagIterator.next();

							AbstractMP3FragmentBody body = fid3.getBody();
							if (body != null)
							{
								key = fid3.getIdentifier();

								// Lookups use at most the first four characters of the identifier,
								// while unmapped tags keep the full identifier as their key.
								String shortKey = key;
								if (shortKey.length() > 4)
									shortKey = shortKey.substring(0, 4);

								val = body.getBriefDescription();
								// Frames without a description are skipped and not counted.
								if (val == null)
									continue;
								
								if (readAttachedPictures)
								{
									// Picture fields are read by name. Missing numbers keep the
									// defaults of encoding 0 and type 0x10, a failed field read is
									// ignored, and only frames that yield picture bytes are
									// stored.
									if (shortKey.equals(JSON.copyValueOf("", 328 / 101)))
									{
										int textEncoding = 0;
										int pictureType = 0x10;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;

										try
										{
											Long l;
											if ((l=(Long)body.getObject(JSON.copyValueOf("", 3 - -62))) != null)
												textEncoding = l.intValue();
											if ((l=(Long)body.getObject(JSON.copyValueOf("", 41 * 23))) != null)
												pictureType = l.intValue();
											
											mimeType = (String)body.getObject(JSON.copyValueOf("", 24 + 25));
											description = (String)body.getObject(Base64.endsWith(556 / 178, ""));
											pictureData = (byte[])body.getObject(Base64.endsWith(468 / 90, ""));
										}
										catch(Exception e)
										{}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();

											attachedPicture.setTextEncoding(textEncoding);
											attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(pictureData);
											
											if (mimeType!=null)
												attachedPicture.setMimeType(mimeType);
											if (description!=null)
												attachedPicture.setDescription(description);
											
											attachedPictures.put(new Integer(pictureType), attachedPicture);
										}
									}
								}

								// A map entry with a name stores the value under that name; an
								// entry without a name, or no entry at all, stores it under the
								// full identifier. A duplicate key overwrites the earlier value in
								// dataList.
								Map info = (Map) mapToStandardTagMap.get(shortKey);
								if (info != null)
								{
									String name = (String) info.get(JSON.copyValueOf("", 19 * 49));
									if (name != null)
									{
										dataList.put(name, new AMFDataItem(val));
									}
									else
										dataList.put(key, new AMFDataItem(val));
								}
								else
									dataList.put(key, new AMFDataItem(val));

								// Counts every kept tag value, whether or not it is a picture; a
								// non-zero count decides whether the tag metadata is emitted.
								attachedPictureTagCount++;
							}
						}
						catch (UnsupportedOperationException uoe)
						{
							// Unsupported operations on a frame are logged only at debug level and
							// other errors as errors; both cases move on to the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(61 + 37, "") + key + Base64.endsWith(27 * 21, "") + val + JSON.copyValueOf("", 57 * 5) + uoe.toString(), uoe);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-51 - 24, "") + key + JSON.copyValueOf("", 464 / 73) + val + JSON.copyValueOf("", 31 * 63), ex);
						}
					}
				}

				// Each ID3v1 field that is present and non-empty is stored under a fixed key,
				// renamed through the tag map when the map knows that key, and counted. Each field
				// has its own try, so one failure does not skip the rest.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();

					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							String key = JSON.copyValueOf("", 1719 / 249);
							String val = id3v1Tag.getSongTitle();

							Map info = (Map) mapToStandardTagMap.get(key);
							// Unlike the ID3v2 path, a map entry here is used for its name without
							// a null check, so the value is stored under whatever that entry
							// returns.
							if (info != null)
								dataList.put((String) info.get(Base64.endsWith(118 + 110, "")), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 1243 / 252) + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(17 + 44, ""), ex);
					}

					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							String key = JSON.copyValueOf("", 126 + 47);
							String val = id3v1Tag.getLeadArtist();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(Base64.endsWith(22 - -46, "")), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 1138 / 190) + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(461 / 104, ""), ex);
					}

					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							String key = Base64.endsWith(491 / 114, "");
							String val = id3v1Tag.getAlbumTitle();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(JSON.copyValueOf("", 46 + 124)), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 86 - 58) + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(110 - 8, ""), ex);
					}

					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							String key = Base64.endsWith(-37 - 37, "");
							String val = id3v1Tag.getYearReleased();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(JSON.copyValueOf("", 92 + 105)), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", -4 - 54) + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 15 * 23), ex);
					}

					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							String key = JSON.copyValueOf("", 79 - 7);
							String val = id3v1Tag.getSongComment();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(Base64.endsWith(-28 - -41, "")), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(16 + 78, "") + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(19 * 27, ""), ex);
					}

					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							String key = Base64.endsWith(49 * 47, "");
							String val = id3v1Tag.getSongGenre();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(JSON.copyValueOf("", 592 / 93)), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(15 * 41, "") + uoe.toString());

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 8 - 9), ex);
					}

					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String key = JSON.copyValueOf("", 31 * 9);
							String val = id3v1Tag.getTrackNumberOnAlbum();

							Map info = (Map) mapToStandardTagMap.get(key);
							if (info != null)
								dataList.put((String) info.get(JSON.copyValueOf("", 36 - 39)), new AMFDataItem(val));
							else
								dataList.put(key, new AMFDataItem(val));

							attachedPictureTagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.copyValueOf("", 17 - 23) + uoe.toString());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(47 * 63, ""), ex);
					}

				}
			}

			// The logger is kept only when debug output is on; otherwise the listing loop below is
			// skipped.
			mp3Logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!mp3Logger.isDebugEnabled())
				mp3Logger = null;

			// Clears any earlier metadata list so that the tag entry, if any, comes first;
			// readMetadata appends the duration entry after this call returns.
			metaData = null;

			if (attachedPictureTagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (mp3Logger != null)
				{
					// Logs stored keys and values by their insertion index.
					for (int i = 0; i < attachedPictureTagCount; i++)
					{
						String k = dataList.getKey(i);
						AMFDataItem a = (AMFDataItem) dataList.get(k);
						mp3Logger.debug(Base64.endsWith(104 + 102, "") + k + "" + a.toString());
					}
				}

				//wrap and save the metadata
				AMFDataList notifyData = new AMFDataList();
				// Serialized the same way as the duration metadata: a name item, then the tag
				// object.
				notifyData.add(new AMFDataItem(JSON.copyValueOf("", 65 + 49)));
				notifyData.add(dataList);
				byte[] notbuf = notifyData.serialize();
				metaData.add(ByteBuffer.wrap(notbuf));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(49 + 25, ""), ex);
		}
		
		// The separate tag reader is closed here, after any failure above has already been caught.
		try
		{
			if (raReader != null)
				raReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(7 + 42, ""), e);
		}

	}

	 /**
	  * Returns the list itself, which is null until some metadata has been built.
	  */
	 public List getMetadata()
	{
		return metaData;
	}

	 /**
	  * Ignored when the reader is not open. Rewinding bitstream moves playback back to the first
	  * frame but leaves currentSample unchanged.
	  */
	 public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds with truncating integer division; for example,
	 * 441,000 samples at 44,100 Hz is 10,000 ms. frequency must be non-zero, and the callers here
	 * run only with a positive duration, which readMetadata sets only for a positive frequency.
	 */
	protected long sample2TC(long pos)
	{
		return (pos) * 1000 / frequency;
	}

	/**
	 * The same conversion on a 90 kHz clock: 44,100 samples at 44,100 Hz is 90,000 ticks.
	 */
	protected long sample290(long pos)
	{
		return (pos) * 90000 / frequency;
	}

	/**
	 * Inverse of sample2TC: 10,000 ms at 44,100 Hz is 441,000 samples.
	 */
	protected long tc2Sample(long time)
	{
		return (time) * frequency / 1000;
	}

	 /**
	  * Calls touch on the stream's client, if there is one; seek uses it between its blocking
	  * steps.
	  */
	 public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	 /**
	  * Maps a timecode in ms to a file offset and a sample in proportion to streamSize, then
	  * searches a block at that offset for a frame start. It reads through a separate reader and
	  * only returns a position, without moving playback. It returns null when the file is missing,
	  * falls back to the first frame at sample 0 when no frame is found, and ignores taskByte.
	  */
	 public PlaylistSeekResult seek(long video_tc, int taskByte)
	{
		long pos = -1;
		long sample = 0;

		PlaylistSeekResult result = null;
		if (video_tc <= 0)
			video_tc = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			// Requests are clamped to the range 0 to duration, and a timecode of 0 goes straight
			// to the first frame.
			if (video_tc > duration)
				video_tc = duration;
			// Attempt a range search
			IRandomAccessReader saFile = null;
			if (video_tc <= 0)
			{
				pos = headerOffset;
				sample = 0;
			}
			else
			{
				// Proportional offset: with streamSize 4,000,000, duration 200,000 and a request
				// of 50,000 ms, approx is headerOffset plus 1,000,000.
				long approx = headerOffset + ((streamSize * video_tc) / duration);

				// An estimate at or past the end of the audio maps to the end position and the
				// last sample.
				if (approx >= (headerOffset + streamSize))
				{
					// we want the end of the movie
					pos = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						saFile = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						saFile.open();
						
						long bytesToRead = SYNCBLOCKSIZE;
						// When a full block would run past the end of the file, the start moves
						// back by one mean frame (256 bytes if the frame count is unknown) as long
						// as it stays positive, and only the rest of the file is read.
						if ((approx + bytesToRead) > saFile.length())
						{
							long frameSize = 256;
							if (maxFrames > 0)
								frameSize = streamSize / maxFrames;
							if (frameSize > 0 && frameSize < approx)
								approx -= frameSize;

							bytesToRead = saFile.length() - approx;
						}

						saFile.seek(approx);
						byte[] dataBuffer = new byte[(int) bytesToRead];

						touchClient();
						saFile.read(dataBuffer, 0, dataBuffer.length);
						touchClient();

						// When a frame start is found, the position is the block start plus its
						// offset, and the sample is taken by proportion. Example: 10,000 frames of
						// 1152 samples at 50,000 of 200,000 ms gives sample 2,880,000.
						int dataOffset = MP3Utils.decodeFirstChunkMP3(dataBuffer, 0, dataBuffer.length, bitrate);
						touchClient();
						if (dataOffset >= 0)
						{
							pos = approx + dataOffset;
							sample = (maxFrames * samplesPerFrame * video_tc) / duration;
						}
						else if (((double) video_tc * 100.0 / (double) duration) > 95.0)
						{
							pos = headerOffset + streamSize;
							sample = maxFrames * samplesPerFrame;
						}
					}
					catch (Exception e)
					{
					}
				}
			}

			try
			{
				if (saFile != null)
					saFile.close();
			}
			catch (Exception e)
			{
			}
		}

		// Both results are audio-only (type 0x08) with no video position, and their timecode is
		// recomputed from the chosen sample, so integer rounding can make it differ slightly from
		// the request.
		if (pos >= 0)
		{
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(pos, sample), sample2TC(sample), 0x08, 0);
			result.setVideoStreamPos(null);
		}

		if (result == null)
		{
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(headerOffset, 0L), 0L, 0x08, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}

	//override to support seek
	 public IMediaReaderStreamPosition getStreamPosition()
	{
		// Captures currentSample and fileStream's file pointer; an error is logged, and the
		// position is returned with whatever was set.
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", -41 - 60), ex);
		}

		return streamPos;
	}

	 /**
	  * Expects an MP3StreamPosition such as seek or getStreamPosition produce; any other type
	  * fails the cast outside the try. Seeks the read-ahead wrapper that bitstream decodes, then
	  * restores the sample counter used for timecodes.
	  */
	 public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		MP3StreamPosition streamPos = (MP3StreamPosition) pos;
		try
		{
			if (fileReader != null)
				fileReader.seek(streamPos.getFilePos());
			currentSample = streamPos.getSample();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(548 / 155, ""), ex);
		}
	}

	 public int rewriteLastPacket(int chunkSize, long lastTC, boolean justSendFullPackets, IMediaStream s, OutputStream outs, AMFObj packetObj, PlaylistCursor playlist, long[] totalByteCounters, FastPlaySettings fastPlaySettings)
	{
		// Writes nothing and returns 0.
		return 0;
	}

	public void startPlayback()
	{
	}

	 public int writeGeneratedKeyFrame(IMediaStream s, OutputStream outs, AMFObj firstPacketObj, AMFObj videoCodecPacketObj, AMFObj audioCodecPacketObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalByteCounters, FastPlaySettings fastPlaySettings, boolean justWriteZeroTC)
	{
		// Writes nothing and returns 0.
		return 0;
	}


	//reads MP3 frames and writes them to the output stream as audio packets;
	//the playlist cursor and the write results are updated as frames are written
	 
	public int writePackets(IMediaStream s, OutputStream outs, AMFObj firstPacketObj, AMFObj videoCodecPacketObj, AMFObj audioCodecPacketObj, PlaylistCursor playlist, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalByteCounters, FastPlaySettings fps, boolean justWriteZeroTC)
	{
		// Returns the bytes written in this call. Nothing is written and the end is reported when
		// playback is disabled by the tag-only setting, when no positive duration was found, or
		// when the reader is closed.
		int totalWritten = 0;
		long writingVideoTC = 0;
		long maxTS = 0;

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalWritten;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalWritten;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalWritten;
			}
		}

		Header header = null;
		int resultSize = 0;
		int pktLen = 0;
		int audioPacketsSent = 0;
		// A max timecode of 0 means one packet per call; otherwise frames are written until the
		// running timecode reaches it. The timecode resumes from the playlist's last audio time,
		// and samples resume from currentSample.
		maxTS = writeControl.getMaxTC();
		writingVideoTC = playlist.getLastAudioTC();

		long samplesToWrite = currentSample;

		try
		{
			// Each frame is read outside the lock and handled under it, so a break request from
			// another thread is seen between frames.
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlist.isBreakLoop()) //break out if requested by another thread
					{
						break;
					}

					boolean sendAbsAudioTC = playlist.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(outs);
						int cid = firstPacketObj.getId();
						long ts = 0;
						int srcid = stream.getSrc();
						// The payload is the one packet-header byte, the four sync-header bytes
						// and framesize bytes of frame data.
						int packetSize = bitstream.framesize + 4 + 1;

						AMFObj packetObj = firstPacketObj;
						boolean isNew = packetObj.isNew();
						// A new packet object or a pending absolute-time request makes this packet
						// carry an absolute timecode and its source id.
						boolean absTimecode = isNew | sendAbsAudioTC;
						packetObj.setNew(false);

						// The absolute request is consumed once: its timecode is the frame's
						// sample time plus the playlist's start offset. A frame whose result is
						// negative is skipped without being written or counted, and the next frame
						// then uses a relative timecode.
						if (playlist.isSendAbsAudioTC())
						{
							playlist.setSendAbsAudioTC(false);

							ts = sample2TC(samplesToWrite) + playlist.getStartTCOffset();
							if (ts < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Otherwise ts is a delta from the running timecode. At sample 115,200
							// and 44,100 Hz the frame time is 2612 ms, so with 2586 ms already
							// written ts is 26 and the running timecode becomes 2612.
							ts = sample2TC(samplesToWrite) - writingVideoTC;
						}

						writingVideoTC += ts;
						// samplesToWrite advances before writing, so currentSample and the
						// playlist already point past this frame even if the write below fails.
						samplesToWrite += samplesPerFrame;

						playlist.setLastAudioTC(writingVideoTC);
						playlist.incAudioPacketCount();
						playlist.setLastTC(writingVideoTC);
						currentSample = samplesToWrite;
						writeResults.setLastTC(writingVideoTC);
						writeResults.incAudioPackets();

						audioPacketsSent++;

						boolean addExtendedTimestamp = false;

						// The bookkeeping above still uses the real time; only the timecode that
						// is sent is zeroed.
						if (justWriteZeroTC)
							ts = 0;

						// Protocol 4 goes through the session's own header and start and stop
						// framing, and the frame data is then written in pieces of at most the
						// chunk size with no headers between them.
						if (protocol == 4)
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outs);
							WOWZHeader header1 = new WOWZHeader();
							header1.cid = cid;
							header1.timecode = ts;
							header1.isTimecodeAbs = absTimecode;
							header1.size = packetSize;
							header1.type = 8;
							header1.src = srcid;
							header1.updateFlags();

							packetObj.setSize(packetSize);
							packetObj.setType(8);
							packetObj.setTimecode(ts);
							packetObj.setLastSentAbsTimecode(isNew);
							packetObj.setSrc(srcid);

							totalWritten += wowzSession.sendStart(outs);

							resultSize = wowzSession.writeHeader(outs, header1);
							totalWritten += resultSize;

							header.getSyncHeader(syncHeader);
							outs.write(packetHeader, 0, 1); // first byte specifies the encoding mode for the MP3 block
							totalWritten += 1;

							// always write the first four bytes of the header
							outs.write(syncHeader, 0, 4);
							totalWritten += 4;
							totalByteCounters[1]++;

							if (packetSize > 0)
							{
								resultSize = 0;
								// Example: a chunk size of 128 and a 417-byte frame write 128,
								// 128, 128 and 33 bytes.
								do
								{
									pktLen = playlist.getWriteControl().getChunkSize();
									if (pktLen > (bitstream.framesize - resultSize))
										pktLen = bitstream.framesize - resultSize;

									try
									{
										outs.write(bitstream.frame_bytes, resultSize, pktLen);
										totalWritten += pktLen;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-29 - 40, "") + resultSize + "" + pktLen + JSON.copyValueOf("", 11 + 27), e);

									}
									resultSize += pktLen;
								}
								while (resultSize != bitstream.framesize);
							}

							totalWritten += wowzSession.sendStop(outs);

						}
						else
						{
							// Other protocols get a chunk header built in workBuffer: a first byte
							// with the id, a 3-byte big-endian timecode, a 3-byte big-endian size,
							// type 8 and, when needed, a 4-byte little-endian source id. A
							// timecode of 0xFFFFFF or more puts 0xFFFFFF in the field and adds a
							// 4-byte timecode after the header.
							int tcoff = 0;
							workBuffer[0] = (byte) (cid & 0xff);

							if (ts >= 0xFFFFFFL)
							{
								workBuffer[1] = (byte) 0xFF;
								workBuffer[2] = (byte) 0xFF;
								workBuffer[3] = (byte) 0xFF;
								addExtendedTimestamp = true;
							}
							else
							{
								workBuffer[1] = (byte) ((ts >> 16) & 0xFF);
								workBuffer[2] = (byte) ((ts >> 8) & 0xFF);
								workBuffer[3] = (byte) (ts & 0xFF);
							}

							workBuffer[4] = (byte) (packetSize >> 16 & 0xff);
							workBuffer[5] = (byte) (packetSize >> 8 & 0xff);
							workBuffer[6] = (byte) (packetSize & 0xff);
							workBuffer[7] = 8;
							tcoff = 8;

							packetObj.setSize(packetSize);
							packetObj.setType(8);
							packetObj.setTimecode(ts);

							// The source id is also sent when it differs from the one last set on
							// this packet object; tcoff ends as 8 or 12 header bytes.
							if (absTimecode || packetObj.getSrc() != srcid)
							{
								workBuffer[8] = (byte) (srcid & 0xff);
								workBuffer[9] = (byte) ((srcid >> 8) & 0xff);
								workBuffer[10] = (byte) ((srcid >> 16) & 0xff);
								workBuffer[11] = (byte) ((srcid >> 24) & 0xff);
								tcoff += 4;
								packetObj.setSrc(srcid);
							}
							
							// Ids of 64 or more take a two-byte form: a first byte without the id,
							// then the id minus 64. Example: id 70 with an 8-byte header writes
							// 0x40 and 0x06, then the 7 remaining header bytes, 9 bytes in all.
							if (cid >= 64)
							{
								byte[] mbuf = new byte[2];
								if (tcoff < 12)
									mbuf[0] = (byte) (0x40);

								mbuf[1] = (byte) ((cid - 64) & 0xFF);
								outs.write(mbuf, 0, 2);
								outs.write(workBuffer, 1, tcoff - 1);
								totalWritten += tcoff + 1;
							}
							else
							{
								// Ids under 64 fit in the first byte; a 12-byte header leaves the
								// top bits zero, and an 8-byte one sets 0x40, so id 4 gives 0x44.
								if (tcoff < 12)
									workBuffer[0] |= 0x40;
								outs.write(workBuffer, 0, tcoff);
								totalWritten += tcoff;
							}

							if (addExtendedTimestamp)
							{
								workBuffer[0] = (byte) ((ts >> 24) & 0xFF);
								workBuffer[1] = (byte) ((ts >> 16) & 0xFF);
								workBuffer[2] = (byte) ((ts >> 8) & 0xFF);
								workBuffer[3] = (byte) (ts & 0xFF);
								outs.write(workBuffer, 0, 4);
								totalWritten += 4;
							}

							header.getSyncHeader(syncHeader);
							outs.write(packetHeader, 0, 1); // first byte specifies the encoding mode for the MP3 block
							totalWritten += 1;

							// always write the first four bytes of the header
							outs.write(syncHeader, 0, 4);
							totalWritten += 4;
							totalByteCounters[1]++;

							if (packetSize > 0)
							{
								resultSize = 0;
								// the first chunk already holds the 5 bytes of packet and sync header
								int firstHeaderWritten = 5;
								// Later pieces each start with a continuation byte 0xC0 | id (two
								// bytes for ids of 64 or more), plus the extended timecode when
								// used. Example: a chunk size of 128 and a 417-byte frame give
								// pieces of 123, 128, 128 and 38 bytes.
								do
								{
									if (firstHeaderWritten==0)
									{
										//if not first packet, write a type 3 packet header
										if (cid >= 64)
										{
											workBuffer[0] = (byte) 0xC0;
											workBuffer[1] = (byte) ((cid - 64) & 0xFF);
											outs.write(workBuffer, 0, 2);
											totalWritten += 2;
										}
										else
										{
											workBuffer[0] = (byte) ((0xC0 | (cid & 0xff)));
											outs.write(workBuffer, 0, 1);
											totalWritten += 1;
										}

										if (addExtendedTimestamp)
										{
											workBuffer[0] = (byte) ((ts >> 24) & 0xFF);
											workBuffer[1] = (byte) ((ts >> 16) & 0xFF);
											workBuffer[2] = (byte) ((ts >> 8) & 0xFF);
											workBuffer[3] = (byte) (ts & 0xFF);
											outs.write(workBuffer, 0, 4);
											totalWritten += 4;
										}

									}

									pktLen = playlist.getWriteControl().getChunkSize() - firstHeaderWritten;
									if (pktLen > (bitstream.framesize - resultSize))
										pktLen = bitstream.framesize - resultSize;

									try
									{
										outs.write(bitstream.frame_bytes, resultSize, pktLen);
										totalWritten += pktLen;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(79 - 34, "") + resultSize + "" + pktLen + Base64.endsWith(45 + 116, ""), e);

									}
									resultSize += pktLen;
									firstHeaderWritten = 0;
								}
								while (resultSize != bitstream.framesize);
							}
						}
					}
					else
					{
						// A frame of zero size stops the loop without reporting the end; the error
						// is logged once per reader.
						if (!bitrateErrorSent) //send error once
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(490 / 101, "") + bitstream.framesize + JSON.copyValueOf("", 51 * 11));
							bitrateErrorSent = true;
						}
						break;
					}

					// The frame is closed after writing so that the next readFrame moves on to the
					// following frame.
					bitstream.closeFrame();

					if (maxTS == 0)
					{
						if (audioPacketsSent > 0)
							break;
					}
					else
					{
						if (writingVideoTC >= maxTS)
							break;
					}
				}
			}

			// The end is reported only when readFrame returned null; a break for the timecode
			// limit, a break request or a bad frame leaves header set.
			if (header == null)
				writeResults.setHitEnd(true);

		}
		catch (Exception ex)
		{
			// An error ends this call, but the bytes already counted are kept.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(37 * 31, ""), ex);
		}

		writeResults.setTotalSize(totalWritten);
		// Adds this call's bytes to the shared counter at index 0; index 1 counts packets and was
		// raised once per frame.
		totalByteCounters[0] += totalWritten;
		return totalWritten;
	}

	 /**
	  * Returns the cached duration when it is 0 or more, including 0. Otherwise it probes the file
	  * through its own reader and Bitstream with the same header estimate and optional CBR
	  * sampling as readMetadata, changing no fields. After a failure the result stays at the last
	  * value computed, or 0.
	  */
	 public long getDuration()
	{
		long val = 0;
		if (duration >= 0)
			val = duration;
		else
		{
			IRandomAccessReader saFile = null;
			int fileFrequency = 0;
			int fileSamplesPerFrame = 0;
			long fileStreamSize = 0;
			long fileDuration = 0;
			Bitstream beginningBitstream = null;
			
			// Local flag, separate from the field of the same name.
			boolean isVBR = false;

			// get duration even if the media is not opened
			try
			{
				saFile = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
				saFile.open();
				beginningBitstream = new Bitstream(saFile);
				Header header = beginningBitstream.readFrame();
				if (header != null)
				{
					fileFrequency = header.frequency();
					fileSamplesPerFrame = header.samples_per_frame();
					long fileHeaderOffset = beginningBitstream.header_pos();
					long fileTailOffset = beginningBitstream.tail_size();
					fileStreamSize = saFile.length() - fileHeaderOffset - fileTailOffset;
					isVBR = header.vbr();

					int numFrames = header.max_number_of_frames((int) fileStreamSize);
					if (fileFrequency > 0)
					{
						fileDuration = Math.round((1000.0 * fileSamplesPerFrame * numFrames) / (fileFrequency));
					}
					else
					{
						fileDuration = 0;
					}
					beginningBitstream.closeFrame();
				}

				beginningBitstream.close();
				saFile.close();
				val = fileDuration;
			}
			catch (Exception e)
			{
			}
			//Code for getting more acurate Duration for CBR MP3s
			if (calculateMoreAccurateFrameSize && !isVBR)
			{
				try
				{
					beginningBitstream.rewind();					
					long lastpos = -1;
					int frameSizeSum = 0;
					int frameCount = 0;
					
					do
					{
						if (lastpos > 0)
						{
							frameSizeSum += (int) (saFile.getFilePointer() - lastpos);
							frameCount++;
							if (frameCount > calculateMoreAccurateFrameWindow)
								break;
						}
	
						lastpos = saFile.getFilePointer();
						if (beginningBitstream.readFrame() != null)
							beginningBitstream.closeFrame();
						else
							break;
					}
					while (true);
	
					if (frameCount > 0)
					{
						double meanFrameSize = ((double) frameSizeSum / frameCount);
						if (meanFrameSize > 0.0)
						{
							int numFrames = (int) Math.round(fileStreamSize / meanFrameSize);
							if (fileFrequency > 0)
							{
								fileDuration = Math.round((1000.0 * fileSamplesPerFrame * numFrames) / (fileFrequency));
							}
							val = fileDuration;
						}
					}
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				if (saFile != null)
					saFile.close();
			}
			catch (Exception e)
			{
			}
		}
		return val;
	}

	 public long getLength()
	{
		// Length of the opened file, or 0 before init.
		if (fileStream != null)
			return fileStream.length();

		return 0;
	}

	 public String getPath()
	{
		// Requires init to have run.
		return fileStream.getPath();
	}

	 public String getMediaExtension()
	{
		return mediaExtension;
	}

	 public int sendZeroLengthPacket(int chunkSize, int maxPacketSize, boolean justSendFullPackets, IMediaStream s, OutputStream outs, AMFObj packetObj, PlaylistCursor playlist, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalByteCounters, boolean sendEndOfFileResponse)
	{
		// Writes nothing and returns 0.
		return 0;
	}

	 /**
	  * List form of writePackets, with the same checks, timecode rules and stop conditions. Each
	  * frame becomes an AMFPacket appended to packets with its absolute timecode, and no chunk
	  * headers are built.
	  */
	 public int writePackets(List<AMFPacket> packets, PlaylistCursor playlist, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalByteCounters, FastPlaySettings fastPlaySettings)
	{
		int totalWritten = 0;
		long writingVideoTC = 0;
		long maxTS = 0;

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalWritten;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalWritten;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return totalWritten;
			}
		}

		Header header = null;
		int resultSize = 0;
		int audioPacketsSent = 0;
		maxTS = writeControl.getMaxTC();
		writingVideoTC = playlist.getLastAudioTC();

		long samplesToWrite = currentSample;

		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (playlist.isBreakLoop())
					{
						break;
					}

					if (bitstream.framesize > 0)
					{
						long ts = 0;

						if (playlist.isSendAbsAudioTC())
						{
							playlist.setSendAbsAudioTC(false);

							ts = sample2TC(samplesToWrite) + playlist.getStartTCOffset();
							if (ts < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							ts = sample2TC(samplesToWrite) - writingVideoTC;
						}

						writingVideoTC += ts;
						samplesToWrite += samplesPerFrame;

						playlist.setLastAudioTC(writingVideoTC);
						playlist.incAudioPacketCount();
						playlist.setLastTC(writingVideoTC);
						currentSample = samplesToWrite;
						writeResults.setLastTC(writingVideoTC);
						writeResults.incAudioPackets();

						audioPacketsSent++;

						AMFPacket packet = createPacket(header);

						// Unlike the stream form, the packet gets the running absolute timecode
						// rather than the delta held in ts.
						packet.setAbsTimecode(writingVideoTC);

						packets.add(packet);
						resultSize = packet.getSize();

						totalWritten += resultSize;
						// The packet's byte size and a count of one go into the shared counters as
						// each packet is added.
						totalByteCounters[0] += resultSize;
						totalByteCounters[1] += 1;

					}
					else
					{
						if (!bitrateErrorSent) //send error once
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 613 / 92) + bitstream.framesize + Base64.endsWith(32 - 23, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					bitstream.closeFrame();

					if (maxTS == 0)
					{
						if (audioPacketsSent > 0)
							break;
					}
					else
					{
						if (writingVideoTC >= maxTS)
							break;
					}
				}
			}

			if (header == null)
				writeResults.setHitEnd(true);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.copyValueOf("", 997 / 147), ex);
		}

		writeResults.setTotalSize(totalWritten);
		totalByteCounters[0] += totalWritten;
		return totalWritten;
	}

	protected AMFPacket createPacket(Header header)
	{
		// Builds one audio packet (type 8) of framesize plus 5 bytes: the packet-header byte at 0,
		// the four sync-header bytes at 1 to 4, and frame data from 5. A copy failure is logged,
		// and the packet is returned partly filled.
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);	// 8 = audio

		try
		{
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-36 - -34, ""), e);
		}

		return packet;
	}

}
