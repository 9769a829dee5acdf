/*
 * Reads an MP3 file through a read-ahead wrapper and a frame decoder, derives frequency, bitrate,
 * frame count and duration from the first frame header, gathers ID3 tags and attached pictures as
 * serialized AMF metadata, and turns each MP3 frame into an audio packet. setProperties and
 * setMediaReaderItem run before init, init before open, and open calls readMetadata, which fills
 * the fields that seek and both writePackets methods rely on. A playback position is a file offset
 * plus a sample count: seek and setStreamPosition set it, and the write loops advance
 * currentSample by samplesPerFrame per frame. Timecodes are sample counts converted to
 * milliseconds through frequency, and most work on the decoder runs under lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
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
	 * Bytes read after the estimated seek offset when searching for the next frame sync; seek
	 * shrinks it near the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Decoder reading through fileReader; close sets it back to null, and both write loops report
	 * end of media when it is null.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Stops open and readMetadata from logging the same failure more than once; each open resets
	 * it.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor guarding the decoder and position; init replaces it with the stream when one is
	 * given, so code that synchronizes on the stream shares it.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.concat("", 104 + 109);
	protected String mediaReaderExt = Base64.concat("", 33 - 30);
	
	/**
	 * Receives the four header bytes of the current frame before each packet is written.
	 */
	protected byte[] syncHeader = new byte[4];

	// standard packet header for MP3
	protected byte packetHeader[] = new byte[1];
	
	/**
	 * Scratch space for a chunk header: byte 0 basic header, bytes 1-3 timecode, 4-6 size, 7 type,
	 * 8-11 stream id little-endian; the extended timecode reuses bytes 0-3.
	 */
	protected byte workBuffer[] = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int	 samplesPerFrame = 0;
	/**
	 * Audio bytes between the first sync (headerOffset) and the trailing tag area (tailOffset);
	 * seek maps time to file offset by its ratio to duration.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	protected long duration = -1;		// in ms
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * Each entry is a ByteBuffer holding one serialized AMF list of a name and an object; null
	 * until readMetadata or tag decoding fills it.
	 */
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.concat("", 106 + 21);
	
	/**
	 * Sample count at the current read position; the next packet's timecode is derived from it.
	 */
	protected long currentSample = 0;

	/**
	 * Makes the invalid-frame-size error log once per reader instead of once per call.
	 */
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16 * 1024 * 1;		// For ScheduledRandomAccessReaderWrapper
	protected int readAheadTrigger = readAheadSize / 2;		// For ScheduledRandomAccessReaderWrapper

	protected String randomAccessReaderClass = Base64.concat("", 81 + 85);
	protected IApplicationInstance appInstance = null;

	/**
	 * When set and the file is not VBR, the frame count is recomputed from the measured average
	 * size of calculateMoreAccurateFrameWindow + 1 frames instead of the header's estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header h = null;
	
	/**
	 * Keyed by picture type, so a later picture with the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	/**
	 * The tag byte set here only holds until readMetadata computes it from channels and frequency.
	 */
	public MediaReaderMP3()
	{
		packetHeader[0] = 0x2F;		
	}
	
	/**
	 * Must run before init, since init uses readAheadSize and randomAccessReaderClass. The trigger
	 * first defaults to half the configured size and only then to its own property, so a size of
	 * 32768 with no trigger property gives 16384.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.concat("", 35 - -18), false);
		readID3Tags = props.getPropertyBoolean(Base64.concat("", 57 * 31), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(FileChunk.indexOf(662 / 125, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(FileChunk.indexOf(54 - 8, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.concat("", 37 - 53), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.concat("", 6 + 41), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.indexOf(13 * 55, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.concat("", -41 - -31), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.indexOf(37 * 29, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 896 / 187) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", -65 - 47) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 45 * 35) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.indexOf(-9 - 55, "") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 82 - 3) + randomAccessReaderClass);
		}	
	}

	/**
	 * Must be called before init, which takes the file extension from this item.
	 */
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Creates the file reader through the factory and wraps it for scheduled read-ahead; nothing
	 * is opened until open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream == null ? this.lock : stream;
		
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Closes any open file first so every field is recomputed for the new one. Failures, including
	 * the unknown-duration exception from readMetadata, are logged once and swallowed, so callers
	 * see them only through isOpen or a missing duration.
	 */
	public void open(String mediaPath, String mediaExt)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				
				// The decoder reads through the wrapper, so frame reads are served from the
				// read-ahead buffer.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);

				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(111 + 54, "") + e.toString());

				errorReported = true;
			}
		}
	}
	
	/**
	 * Each release step has its own try, so a failing reader still lets the file and the derived
	 * fields be reset; duration goes back to -1 so getDuration recomputes it.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();	
				
				bitstream = null;
				
				try
				{			
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.indexOf(89 - 68, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(63 * 51, "") + e.toString());
				}
				try
				{			
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.indexOf(500 / 107, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 43 - 10) + e.toString());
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
			
			// Runs outside the lock, after all state is reset.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 62 - 12) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}

	/**
	 * Reads the first frame for format and size, optionally refines the frame count, stores a
	 * duration metadata entry, rewinds, and computes the packet tag byte. Throws when no positive
	 * duration came out, which open catches.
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

				// The decoder reports where the first sync was found, so leading tag bytes are
				// excluded from the audio size.
				headerOffset = bitstream.header_pos(); // skip based on location of sync
				tailOffset = bitstream.tail_size();
				// For example, length 5,000,000 with headerOffset 2,048 and tailOffset 128 gives
				// streamSize 4,997,824.
				streamSize = length - headerOffset - tailOffset;
				
				isVBR = header.vbr();
				
				maxFrames = header.max_number_of_frames((int)streamSize);
				// For example, 1152 samples per frame, 44100 Hz and 38000 frames give round(1000 *
				// 1152 * 38000 / 44100) = 992,653 ms.
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames/frequency);
				else
					duration = 0;
				
				// Modes other than 0-3 leave channels at its previous value.
				switch (header.mode())
				{
					case	0:
						channels = 2;	// stereo
						break;
					case	1:
						channels = 2;	// joint
						break;
					case	2:
						channels = 2;	// dual
						break;
					case	3:
						channels = 1;	// mono
						break;
				}
				layers = header.layer();
				
				// Tag decoding opens its own reader, so the decoder's position here is unaffected.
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
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 23 * 49) + e.toString());

			errorReported = true;
		}

		// Rewinds and measures how far the file pointer moves across each frame read; the first
		// pass has no start yet, so it only records a position.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long startPos = -1;
				int totalSize = 0;
				int framesRead = 0;
				for (;;)
				{
					if (startPos > 0)
					{
						long endPos = fileReader.getFilePointer();
						totalSize += (int)(endPos - startPos);
						framesRead++;
					}

					if (startPos > 0 && framesRead > calculateMoreAccurateFrameWindow)
						break;
					
					startPos = fileReader.getFilePointer();

					Header header = bitstream.readFrame();
					if (header == null)
						break;

					bitstream.closeFrame();
				}
				
				if (framesRead > 0)
				{
					double avgFrameSize = (double)totalSize/(double)framesRead;
					
					if (avgFrameSize > 0)
					{
						// For example, an average of 418.0 bytes over a streamSize of 4,997,824
						// gives 11,957 frames, and duration is recomputed from that count.
						maxFrames = (int)Math.round(streamSize/avgFrameSize);
						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames/frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(17 + 37, "") + e.toString());

				errorReported = true;
			}
		}
		
		// The entry carries duration in seconds, frequency when known, and streamSize * 1000 /
		// (duration * 1024), an integer in KiB per second; 4,997,824 bytes over 992,653 ms gives
		// 4.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			double durationFl = duration / 1000.0;
			metaObj.put(FileChunk.indexOf(777 / 186, ""), new AMFDataItem(durationFl));
			metaObj.put(Base64.concat("", 45 + 90), new AMFDataItem(FileChunk.indexOf(1223 / 208, "")));
			if (frequency > 0)
				metaObj.put(Base64.concat("", 1324 / 238), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				metaObj.put(FileChunk.indexOf(9 * 25, ""), new AMFDataItem(((streamSize * 1000) / (duration * 1024))));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.concat("", 35 * 23)));
			list.add(metaObj);
			byte[] data;
			data = list.serialize();
			
			metaData.add(ByteBuffer.wrap(data));
		}
		
		try
		{
			// Rewinds so the first write starts at the first frame, not where the metadata scan
			// stopped.
			bitstream.rewind();

			packetHeader[0] = 0x22;	// format: 2=mp3, rate: 0=5.5Kh, size:1=16 bit, type: mono or stereo
			// Adding channels - 1 sets the stereo bit, so mono stays 0x22 and stereo becomes 0x23.
			packetHeader[0] += (channels-1);

			// Rate bits are ORed on; stereo at 44100 Hz gives 0x2F, mono at 22050 Hz gives 0x2A.
			if (frequency >= 32000)	packetHeader[0] |= 0x0C; //44100
			else if (frequency >= 22050)	packetHeader[0] |= 0x08; //22050
			else if (frequency >= 11025)	packetHeader[0] |= 0x04; //11025
			
			// audio data config information (aka decode information)
			if (isConfigDecodeCapable(stream))
			{
				// For capable clients the byte is forced to 0x2E plus the stereo bit, whatever the
				// frequency.
				packetHeader[0] = 0x2e;
				if (channels >= 2)
					packetHeader[0] |= 1;
			}			
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 1360 / 215) + e.toString());

			errorReported = true;
		}

		// Zero or negative duration also makes both writePackets methods report end of media at
		// once.
		if (duration <= 0)
			throw new Exception(FileChunk.indexOf(-38 - 51, "") + mediaName);
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion call with an empty
	 * array returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int result = client.testFlashVersion(new int[]{});
				if (result >= 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads ID3v2 frames, then ID3v1 fields, into one AMF object, renaming keys through the
	 * virtual host's tag map, and stores attached pictures as a side effect. Failures are logged
	 * and never rethrown.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader reader = null;

		try
		{
			// read the id3 tags into metadata
			reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			reader.open();

			int tagCount = 0;
			AMFDataObj props = new AMFDataObj();

			MP3File mp3File = new MP3File(reader, false);
			if (mp3File != null)
			{
				// Keyed by four-character tag id; each value is a map that may hold an alias name.
				// With no stream the map is empty, so raw keys are used.
				Map vhostProps = null;
				if (stream != null)
					vhostProps = stream.getStreams().getVHost().getMp3TagMap();
				else
					vhostProps = new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator it = mp3File.getID3v2Tag().iterator();
					while (it.hasNext())
					{
						String value = Base64.concat("", 41 * 35);
						String key = FileChunk.indexOf(55 * 63, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)it.next();

							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
								key = frame.getIdentifier();
								// Lookups use only the first four characters of the identifier,
								// while an unaliased value is stored under the full identifier.
								String origKey = key.length() > 4?key.substring(0, 4):key;
								
								value = body.getBriefDescription();
								if (value != null)
								{
									// attached pictures are kept per picture type
									if (readAttachedPictures && origKey.equals(FileChunk.indexOf(89 + 104, "")))
									{
										// Defaults used when the frame body lacks these fields;
										// picture data is required, everything else is optional.
										int textEncoding = 0x0;
										int pictureType = 0x10;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;

										// Failures reading single fields are ignored; a picture is
										// stored only if its data came through.
										try
										{
											Long textEncodingObj = (Long)body.getObject(Base64.concat("", 997 / 177));
											if (textEncodingObj != null)
												textEncoding = textEncodingObj.intValue();
											Long pictureTypeObj = (Long)body.getObject(FileChunk.indexOf(103 + 58, ""));
											if (pictureTypeObj != null)
												pictureType = pictureTypeObj.intValue();
											mimeType = (String)body.getObject(Base64.concat("", 17 * 45));
											description = (String)body.getObject(Base64.concat("", 419 / 61));
											pictureData = (byte[])body.getObject(Base64.concat("", -23 - -50));
										}
										catch (Exception e) {}
										
										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
											attachedPicture.setTextEncoding(textEncoding);
											attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(pictureData);
											if (mimeType != null)
												attachedPicture.setMimeType(mimeType);
											if (description != null)
												attachedPicture.setDescription(description);
											attachedPictures.put(new Integer(pictureType), attachedPicture); 
										}
									}
									
									// An entry in the tag map with no alias falls back to the raw
									// identifier.
									Map propMap = (Map)vhostProps.get(origKey);
									if (propMap != null)
									{
										String alias = (String)propMap.get(FileChunk.indexOf(53 + 7, ""));
										if (alias != null)
											props.put(alias, new AMFDataItem(value));
										else
											props.put(key, new AMFDataItem(value));
									}
									else
										props.put(key, new AMFDataItem(value));

									tagCount++;
								}
							}
						}
						catch (UnsupportedOperationException ee)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 11 * 33) + key + FileChunk.indexOf(1196 / 192, "") + value + FileChunk.indexOf(35 * 19, "") + ee.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(62 - 8, "") + key + FileChunk.indexOf(557 / 153, "") + value + FileChunk.indexOf(86 - 74, "") + e.toString());
						}
					}
				}
				
				// Each ID3v1 field has its own try so one failing field does not drop the rest,
				// and only non-empty values are stored.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1tag = mp3File.getID3v1Tag();
					try
					{
						if (id3v1tag.getSongTitle() != null && id3v1tag.getSongTitle().length() > 0)
						{
							String key = FileChunk.indexOf(-6 - -4, "");
							String value = id3v1tag.getSongTitle();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(FileChunk.indexOf(338 / 55, ""));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.indexOf(458 / 151, "") + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(86 + 112, "") + e.toString());
					}
					try
					{
						if (id3v1tag.getLeadArtist() != null && id3v1tag.getLeadArtist().length() > 0)
						{
							String key = FileChunk.indexOf(-8 - 32, "");
							String value = id3v1tag.getLeadArtist();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(FileChunk.indexOf(1472 / 227, ""));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 96 + 91) + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(98 + 84, "") + e.toString());
					}
					try
					{
						if (id3v1tag.getAlbumTitle() != null && id3v1tag.getAlbumTitle().length() > 0)
						{
							String key = FileChunk.indexOf(71 + 71, "");
							String value = id3v1tag.getAlbumTitle();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(Base64.concat("", -3 - -51));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.indexOf(-60 - 26, "") + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 3 * 13) + e.toString());
					}
					try
					{
						if (id3v1tag.getYearReleased() != null && id3v1tag.getYearReleased().length() > 0)
						{
							String key = Base64.concat("", 52 + 14);
							String value = id3v1tag.getYearReleased();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(FileChunk.indexOf(30 + 71, ""));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 118 - 25) + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 1159 / 232) + e.toString());
					}
					try
					{
						if (id3v1tag.getSongComment() != null && id3v1tag.getSongComment().length() > 0)
						{
							String key = Base64.concat("", 264 / 46);
							String value = id3v1tag.getSongComment();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(Base64.concat("", 437 / 132));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", -44 + 85) + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 402 / 128) + e.toString());
					}
					try
					{
						if (id3v1tag.getSongGenre() != null && id3v1tag.getSongGenre().length() > 0)
						{
							String key = FileChunk.indexOf(54 - 1, "");
							String value = id3v1tag.getSongGenre();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(Base64.concat("", 515 / 95));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));

							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 76 + 39) + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 1345 / 217) + e.toString());
					}
					try
					{
						if (id3v1tag.getTrackNumberOnAlbum() != null && id3v1tag.getTrackNumberOnAlbum().length() > 0)
						{
							String key = FileChunk.indexOf(-57 - 44, "");
							String value = id3v1tag.getTrackNumberOnAlbum();

							Map propMap = (Map)vhostProps.get(key);
							if (propMap != null)
							{
								String alias = (String)propMap.get(FileChunk.indexOf(59 * 15, ""));
								props.put(alias, new AMFDataItem(value));
							}
							else
								props.put(key, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch (UnsupportedOperationException ee)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.concat("", 63 * 11) + ee.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 1450 / 213) + e.toString());
					}
				}
			}
			
			// Kept only when debug logging is on, which also skips the per-tag dump below.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled()) logger = null;
			
			metaData = null;
			// The tag object is serialized after a name item, the same shape as the duration
			// entry.
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					for (int i = 0; i < tagCount; i++)
					{
						String key = props.getKey(i);
						AMFDataItem item = (AMFDataItem)props.get(key);
						
						logger.debug(Base64.concat("", 55 + 11) + key + "" + item.toString());
					}
				}

				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(Base64.concat("", 1277 / 185)));
				list.add(props);
				byte[] data;
				data = list.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(567 / 110, "") + e.toString());
			e.printStackTrace();
		}

		// The tag reader is closed whether or not decoding failed.
		try
		{
			if (reader != null)
				reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 731 / 142) + e.toString());
		}
	}
	
	/**
	 * May return null when no metadata was produced.
	 */
	public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Does nothing before open or after close.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized(lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Converts samples to milliseconds with truncation: 44100 samples at 44100 Hz give 1000.
	 * Writes only reach it with a positive duration, which requires a positive frequency.
	 */
	protected long sample2TC(long sample)
	{
		return (sample*1000)/frequency;
	}

	/**
	 * Converts samples to a 90 kHz clock: 1152 samples at 44100 Hz give 2351.
	 */
	protected long sample290(long sample)
	{
		return (sample * 90000) / frequency;
	}
	
	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long timecode)
	{
		return (timecode*frequency)/1000;
	}
	
	/**
	 * Marks the client active between the slow reads of a seek.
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
	 * Maps a timecode to a file offset by the byte ratio, then syncs on the next frame found in a
	 * block read from a separate reader. For example, 60,000 ms of 992,653 over 4,997,824 bytes
	 * gives 2,048 + 302,088 = 304,136. When no position is found, playback starts at the first
	 * frame.
	 */
	public PlaylistSeekResult seek(long timecode, int segmentNumber)
	{
		PlaylistSeekResult result = null;
		if (timecode <= 0)
			timecode = 0;
		
		// Returns null instead of a position when the file is not there.
		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
				
			long filepos = -1;
			long rtpTimestamp = 0;

			// estimate the file position from the byte ratio, then sync to the next frame
			IRandomAccessReader testStream = null;
			if (timecode <= 0)
			{
				filepos = headerOffset;
				rtpTimestamp = 0;
			}
			else
			{
				long seekPos = headerOffset + (streamSize * timecode)/duration;
				if (seekPos >= headerOffset + streamSize)
				{
					filepos = headerOffset + streamSize;
					rtpTimestamp = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						testStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						testStream.open();
						
						long searchSize = SYNCBLOCKSIZE;
						if (seekPos + searchSize > testStream.length())
						{
							// increase the search block to account for files that do not end on a frame or the seek position is near the end of the file
							long frameLength = maxFrames > 0?streamSize/maxFrames:256;
							if (frameLength > 0 && frameLength < seekPos)
								seekPos -= frameLength;
							searchSize = testStream.length() - seekPos;
						}

						testStream.seek(seekPos);
						byte buffer[] = new byte[(int)searchSize];
						touchClient();
						testStream.read(buffer, 0, buffer.length);
						touchClient();
						// Offset of the first frame inside the block, matched against the file's
						// bitrate; a negative result means none was found.
						int pos = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						touchClient();
						if (pos >= 0)
						{
							filepos = seekPos + pos;
							// Sample position proportional to time: 38000 frames of 1152 samples
							// at 60,000 ms of 992,653 give about 2,646,000, which converts back to
							// about 60,000 ms.
							rtpTimestamp =  (maxFrames * samplesPerFrame * timecode)/duration;
						}
						else if ((timecode * 100.0)/duration > 95.0) // no more frames, assume end of file
						{
							filepos = headerOffset + streamSize;
							rtpTimestamp = maxFrames * samplesPerFrame;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			try
			{
				if (testStream != null)
					testStream.close();
			}
			catch (Exception e)
			{
			}

			if (filepos >= 0)
			{
				// The reported timecode comes from the sample position, not the requested time, so
				// it matches the frame actually found.
				result = new PlaylistSeekResult(0);
				IMediaReaderStreamPosition streamPosition = new MP3StreamPosition(filepos, rtpTimestamp);
				result.setResults(streamPosition, sample2TC(rtpTimestamp), 8, 0);
				result.setVideoStreamPos(null);
			}
		}
		
		if (result == null)
		{
			// if there was an error or unknown duration start at the beginning
			long filepos = headerOffset;
			long rtpTimestamp = 0;
			result = new PlaylistSeekResult(0);
			IMediaReaderStreamPosition streamPosition = new MP3StreamPosition(filepos, rtpTimestamp);
			result.setResults(streamPosition, 0, 8, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}

	/**
	 * Pairs currentSample with the file pointer; if reading the pointer fails, the position holds
	 * only the sample.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		try
		{
			streamPosition.setSample(currentSample);
			if (fileStream != null)
				streamPosition.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(1440 / 230, "") + e.toString());
		}
		return streamPosition;
	}

	/**
	 * The cast sits outside the try, so another position type throws to the caller. Seeking the
	 * wrapper moves the read-ahead buffer and therefore the decoder.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition pos2 = (MP3StreamPosition)streamPosition;
		try
        {
			if (fileReader != null)
			{
				fileReader.seek(pos2.getFilePos());
			}
				
			currentSample = pos2.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 20 - -25) + e.toString());
		}
	}
	
	/**
	 * Writes nothing for this reader and always returns 0.
	 */
	public int rewriteLastPacket(int dataPosition, long lastTC, boolean trickPlay, IMediaStream stream, OutputStream outputStream, AMFObj lastAudioObj, PlaylistCursor playlistCursor, long[] packetStats, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj videoObj, AMFObj amfAVCSequenceHeader, AMFObj amfAACSequenceHeader, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean isKeyFrame)
	{
		return 0;
	}
	
	/**
	 * Writes each decoded frame to the output as chunked audio messages with either an absolute or
	 * a delta timecode, stopping after one frame when maxTC is 0 or once lastAudioTC reaches
	 * maxTC. Returns the bytes written and also adds them to packetStats[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj videoObj, AMFObj amfAVCSequenceHeader, AMFObj amfAACSequenceHeader, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] packetStats, FastPlaySettings fastPlaySettings, boolean sendZeroTimecode)
	{
		Header header = null;
		AMFObj lastAudioObj = null;

		int totalWriteSize = 0;
		if (justID3Tags)
		{
			readerWriteResults.setHitEnd(true);
			return totalWriteSize;
		}
		if (duration <= 0)
		{
			readerWriteResults.setHitEnd(true);
			return totalWriteSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				readerWriteResults.setHitEnd(true);
				return totalWriteSize;
			}
		}
		
		int packetCount = 0;
			
		long maxTC = writeControl.getMaxTC();
				
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long timecode = 0;

		// Starts from the sample set by the last seek or setStreamPosition, so timecodes continue
		// from there.
		long rtpTimestamp = currentSample;

		try
		{
			boolean sendAbsAudioTC = false;

			// Frames are read outside the lock; the per-frame work takes it.
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
				
					if (playlistCursor.isBreakLoop())
						break;
					
					sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
					
					// A frame with no payload stops the loop without setting end of media.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(23 * 37, "") + bitstream.framesize + FileChunk.indexOf(76 - 58, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// The passed object stores the last header written (source, size, type,
					// timecode, new flag), so fields can be left out when unchanged.
					lastAudioObj = videoObj;

					int chunkId = lastAudioObj.getId();
					int chunkStream = this.stream.getSrc();
					// Frame payload plus four sync header bytes plus one tag byte; a 413-byte
					// payload gives 418.
					int chunkSize = bitstream.framesize + 4 + 1;
					int chunkType = 8;
					boolean newPacket = lastAudioObj.isNew();
					if (sendAbsAudioTC)
						newPacket = true;
					lastAudioObj.setNew(false);

					// The first frame after the cursor asks for it carries an absolute timecode;
					// the rest carry deltas. Frames whose absolute timecode would be negative are
					// dropped.
					if (playlistCursor.isSendAbsAudioTC())	
					{
						playlistCursor.setSendAbsAudioTC(false);
						
						// we need to be careful about setting the timecode so that it is not negative
						timecode = sample2TC(rtpTimestamp) + playlistCursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
					{
						// The delta is taken against the running total, so lastAudioTC always
						// equals sample2TC(rtpTimestamp) and truncation never builds up drift:
						// 44100 samples at 44.1 kHz with a total of 974 gives 26.
						timecode = sample2TC(rtpTimestamp) - lastAudioTC; 
					}
					
					lastAudioTC += timecode;
					rtpTimestamp += samplesPerFrame;
					playlistCursor.setLastAudioTC(lastAudioTC);

					playlistCursor.incAudioPacketCount();

					playlistCursor.setLastTC(lastAudioTC);
					
					currentSample = rtpTimestamp;
					
					readerWriteResults.setLastTC(lastAudioTC);
					readerWriteResults.incAudioPackets();
						
					packetCount++;

					// byte 0 = first byte before the header
					// header starts at 1
					int headerSize = 1;

					// Only the written value is zeroed; the cursor's timecode still advances.
					if (sendZeroTimecode)
						timecode = 0;
						
					workBuffer[0] = (byte)(chunkId & 0xFF);

					// The four stream id bytes are written only for a new packet or a changed
					// source.
					if (!newPacket && lastAudioObj.getSrc() == chunkStream) {}
					else
					{
						workBuffer[8] = (byte)(chunkStream & 0xFF);
						workBuffer[9] = (byte)((chunkStream >> 8) & 0xFF);
						workBuffer[10] = (byte)((chunkStream >> 16) & 0xFF);
						workBuffer[11] = (byte)(chunkStream >> 24);
							
						lastAudioObj.setSrc(chunkStream);
						
						headerSize += 4;

						newPacket = true;
					}

					if (newPacket || lastAudioObj.getSize() != chunkSize)
					{
					}
	
					// Size (three bytes, big-endian) and type are written every time.
					workBuffer[4] = (byte)((chunkSize >> 16) & 0xFF);
					workBuffer[5] = (byte)((chunkSize >> 8) & 0xFF);
					workBuffer[6] = (byte)(chunkSize & 0xFF);
					workBuffer[7] = (byte)chunkType;
					lastAudioObj.setSize(chunkSize);
					lastAudioObj.setType(chunkType);

					headerSize += 4;

					// the timecode is always written
					boolean sendTimecode = true;
					boolean updatedTimecode = false;
					boolean sendTimecodeExt = false;
					// Timecodes of 0xFFFFFF ms (about 4.66 hours) or more write the marker FFFFFF
					// and send the full value in four extra bytes after the header.
					if (sendTimecode || lastAudioObj.getTimecode() != timecode)
					{
						if (timecode >= 0x00FFFFFF)
						{
							workBuffer[1] = (byte)0xFF;
							workBuffer[2] = (byte)0xFF;
							workBuffer[3] = (byte)0xFF;
							sendTimecodeExt = true;
						}
						else
						{
							workBuffer[1] = (byte)((timecode >> 16) & 0xff);
							workBuffer[2] = (byte)((timecode >> 8) & 0xff);
							workBuffer[3] = (byte)(timecode & 0xff);
						}
						
						lastAudioObj.setTimecode(timecode);
	
						headerSize += 3;
						updatedTimecode = true;
					}

					// for debug only, check for additional data in header size
					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = Base64.concat("", 39 * 25) + headerSize;
						if (headerSize <= 4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}

					// headerSize is now 8, or 12 with the stream id. Ids of 64 and up use a
					// two-byte basic header holding id - 64, and the byte copied from the scratch
					// buffer starts at offset 1 so it is not written twice.
					if (chunkId >= 64)
					{
						byte extHeader[] = new byte[2];
						
						switch (headerSize)
						{
							case 1:
								extHeader[0] = (byte)0xc0;
								break;
							case 4:
								extHeader[0] = (byte)0x80;
								break;
							case 8:
								extHeader[0] = (byte)0x40;
								break;
							case 12:
								extHeader[0] = (byte)0x00;
								break;
						}
						
						extHeader[1] = (byte)((chunkId - 64) & 0xFF);
						outputStream.write(extHeader, 0, 2);

						outputStream.write(workBuffer, 1, headerSize - 1);

						totalWriteSize += headerSize + 1;
					}
					else
					{ 
					    // The top two bits pick the header form: 12 bytes leaves them 00, 8 gives
					    // 01, so chunk id 4 with an 8-byte header writes 0x44.
					    switch (headerSize)
					    {
						case 1:
							workBuffer[0] = (byte)(workBuffer[0] | 0xc0);
							break;
						case 4:
							workBuffer[0] = (byte)(workBuffer[0] | 0x80);
							break;
						case 8:
							workBuffer[0] = (byte)(workBuffer[0] | 0x40);
							break;
					    }
	
					    outputStream.write(workBuffer, 0, headerSize);
	
					    totalWriteSize += headerSize;
					}
					
					if (sendTimecodeExt)
					{
						workBuffer[0] = (byte)((timecode >> 24) & 0xff);
						workBuffer[1] = (byte)((timecode >> 16) & 0xff);
						workBuffer[2] = (byte)((timecode >> 8) & 0xff);
						workBuffer[3] = (byte)(timecode & 0xff);
						outputStream.write(workBuffer, 0, 4);
						totalWriteSize += 4;
					}

					// The tag byte and the four sync bytes lead the payload; frame_bytes holds the
					// rest of the frame.
					header.getSyncHeader(syncHeader);
					outputStream.write(packetHeader, 0, 1);
					totalWriteSize++;
					outputStream.write(syncHeader, 0, 4);
					totalWriteSize += 4;

					// packetStats[1] counts packets; packetStats[0] gets the byte total at the
					// end.
					packetStats[1]++;
						
					// mp3
					// write header - using standard packetheader[] and synchHeader[] 0 - 4
					// write data  5 - packet size
				
					// write remaining data
					if (chunkSize > 0)
					{
						int nBytesLeft = bitstream.framesize;
						int nOffset = 0;
							
						int nAdditionalHeaderSize = 5;				// first chunk also carries the 5 header bytes
						int nPacketHeaderSize = 0;
							
						// The first chunk has five fewer payload bytes because the tag and sync
						// bytes were already written; later chunks get a continuation header with
						// both top bits set and the extended timecode again. With a chunk size of
						// 128 and 413 bytes this gives 123, 128, 128 and 34.
						do
						{
							if (nAdditionalHeaderSize == 0)
							{
								// write additional header (c0)
								if (chunkId >= 64)
								{
									workBuffer[0] = (byte)0xc0;
									workBuffer[1] = (byte)((chunkId - 64) & 0xFF);

									outputStream.write(workBuffer, 0, 2);
									totalWriteSize += 2;
								}
								else
								{
									workBuffer[0] = (byte)(0xc0 | (0xFF & chunkId));
									outputStream.write(workBuffer, 0, 1);
									totalWriteSize += 1;
								}

								if (sendTimecodeExt)
								{
									workBuffer[0] = (byte)((timecode >> 24) & 0xff);
									workBuffer[1] = (byte)((timecode >> 16) & 0xff);
									workBuffer[2] = (byte)((timecode >> 8) & 0xff);
									workBuffer[3] = (byte)(timecode & 0xff);
									outputStream.write(workBuffer, 0, 4);
									totalWriteSize += 4;
								}
							}
								
							int chunkBytes = playlistCursor.getWriteControl().getChunkSize() - nAdditionalHeaderSize;
							if (chunkBytes > nBytesLeft - nOffset)
								chunkBytes = nBytesLeft - nOffset;
							
							// A failed write is logged and the offset still advances, so the loop
							// always ends.
							try
							{
								outputStream.write(bitstream.frame_bytes, nOffset, chunkBytes);
								totalWriteSize += chunkBytes;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", -14 - -2) + nOffset + "" + chunkBytes + Base64.concat("", 23 * 37) + e.toString());
							}

							nOffset += chunkBytes;
							nAdditionalHeaderSize = 0;
						} while (nOffset != nBytesLeft);
					}

					bitstream.closeFrame();

					if (maxTC == 0)
					{
						if (packetCount > 0)
							break;
					}
					else if (lastAudioTC >= maxTC)
						break;
				}
			}
			
			// Only running out of frames counts as end of media; breaking out of the loop leaves
			// header non-null.
			if (header == null)
				readerWriteResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(125 + 47, "") + e.toString());
			e.printStackTrace();
		}

		readerWriteResults.setTotalSize(totalWriteSize);
		packetStats[0] += totalWriteSize;

		return totalWriteSize;
	}
	
	/**
	 * Returns the value from readMetadata when known; otherwise computes it the same way through a
	 * separate reader and decoder without touching the fields, giving 0 on failure.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long newDuration = 0;
		long frameDuration = 0;
		
		boolean isVBR = false;
		long samplesPerFrame = 0;
		long frequency = 0;
		long streamSize = 0;
		long maxFrames = 0;
		
		Bitstream bitstream = null;
		IRandomAccessReader testStream = null;

		try
		{
			testStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			testStream.open();
			
			bitstream = new Bitstream(testStream);

			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();

				long headerOffset = bitstream.header_pos(); // skip based on location of sync
				long tailOffset = bitstream.tail_size();
				streamSize = testStream.length() - headerOffset - tailOffset;
				
				isVBR = header.vbr();
				
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					frameDuration = Math.round(1000.0 * samplesPerFrame * maxFrames/frequency);
				else
					frameDuration = 0;
				
				bitstream.closeFrame();
			}
			bitstream.close();
			testStream.close();
			newDuration = frameDuration;
		}
		catch (Exception e)
		{
		}

		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long startPos = -1;
				int totalSize = 0;
				int framesRead = 0;
				for (;;)
				{
					if (startPos > 0)
					{
						long endPos = testStream.getFilePointer();
						totalSize += (int)(endPos - startPos);
						framesRead++;
					}

					if (startPos > 0 && framesRead > calculateMoreAccurateFrameWindow)
						break;
					
					startPos = testStream.getFilePointer();

					Header header = bitstream.readFrame();
					if (header == null)
						break;

					bitstream.closeFrame();
				}
				
				if (framesRead > 0)
				{
					double avgFrameSize = (double)totalSize/(double)framesRead;
					
					if (avgFrameSize > 0)
					{
						maxFrames = (int)Math.round(streamSize/avgFrameSize);
						if (frequency > 0)
							frameDuration = Math.round(1000.0 * samplesPerFrame * maxFrames/frequency);
						newDuration = frameDuration;
					}
				}
			}
			catch (Exception e)
			{
			}
		}		

		try
		{
			if (testStream != null)
				testStream.close();
		}
		catch (Exception e)
		{
		} 

		return newDuration;
	}
	
	/**
	 * 0 before init.
	 */
	public long getLength()
	{
		return fileStream != null? fileStream.length() : 0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}
	
	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Writes nothing for this reader and always returns 0.
	 */
	public int sendZeroLengthPacket(int mediaType, int frameType, boolean newPacket, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] packetStats, boolean skipSeek)
	{
		return 0;
	}

	/**
	 * Uses the same frame loop and timecode logic as the stream-writing version, but appends one
	 * AMFPacket per frame to the list, stamped with the absolute lastAudioTC, and counts each
	 * packet's size as written bytes.
	 */
	@Override
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults readerWriteResults, long[] packetStats, FastPlaySettings fastPlaySettings)
	{
		Header header = null;

		int totalWriteSize = 0;
		if (justID3Tags)
		{
			readerWriteResults.setHitEnd(true);
			return totalWriteSize;
		}
		if (duration <= 0)
		{
			readerWriteResults.setHitEnd(true);
			return totalWriteSize;
		}

		synchronized(lock)
		{
			if (bitstream == null)
			{
				readerWriteResults.setHitEnd(true);
				return totalWriteSize;
			}
		}
		
		int packetCount = 0;
			
		long maxTC = writeControl.getMaxTC();
				
		long lastAudioTC = playlistCursor.getLastAudioTC();
		long timecode = 0;

		long rtpTimestamp = currentSample;

		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (playlistCursor.isBreakLoop())
						break;
					
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(1349 / 227, "") + bitstream.framesize + FileChunk.indexOf(-29 - 35, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if (playlistCursor.isSendAbsAudioTC())	
					{
						playlistCursor.setSendAbsAudioTC(false);
						
						// we need to be careful about setting the timecode so that it is not negative
						timecode = sample2TC(rtpTimestamp) + playlistCursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
					{
						timecode = sample2TC(rtpTimestamp) - lastAudioTC; 
					}
						
					lastAudioTC += timecode;
					rtpTimestamp += samplesPerFrame;
					playlistCursor.setLastAudioTC(lastAudioTC);

					playlistCursor.incAudioPacketCount();

					playlistCursor.setLastTC(lastAudioTC);
					
					currentSample = rtpTimestamp;
					
					readerWriteResults.setLastTC(lastAudioTC);
					readerWriteResults.incAudioPackets();
						
					packetCount++;

					AMFPacket packet = createPacket(header);
					packet.setAbsTimecode(lastAudioTC);
					packets.add(packet);
					
					int packetSize = packet.getSize();
					totalWriteSize += packetSize;
					packetStats[1]++;
						
					bitstream.closeFrame();

					if (maxTC == 0)
					{
						if (packetCount > 0)
							break;
					}
					else if (lastAudioTC >= maxTC)
						break;
				}
			}
			
			if (header == null)
				readerWriteResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.indexOf(40 - 14, "") + e.toString());
			e.printStackTrace();
		}

		readerWriteResults.setTotalSize(totalWriteSize);
		packetStats[0] += totalWriteSize;

		return totalWriteSize;
	}
	
	/**
	 * Builds a type-8 packet of framesize + 5 bytes: the tag byte, the four sync bytes, then the
	 * current frame's payload. It reads the decoder's current frame, so it runs before closeFrame.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		
		try
		{
			packet.getData()[0] = packetHeader[0];
			
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.concat("", 53 * 61) + e.toString());
			e.printStackTrace();
		}

		return packet;
	}
}
