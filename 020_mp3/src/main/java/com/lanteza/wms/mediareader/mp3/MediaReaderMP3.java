/*
 * Reads an MP3 file for a media stream. It probes the first frame header for sample rate, frame
 * layout and a duration estimate, and gathers ID3 tags and attached pictures into serialized AMF
 * metadata. It then hands out one MP3 frame per packet, either written straight to an output
 * stream as chunk headers plus payload, or collected as AMFPacket objects. The expected call order
 * is setProperties and setMediaReaderItem, then init, then open; after that, seek or
 * setStreamPosition place the read position and writePackets is called repeatedly until it reports
 * the end. Seeking, tag reading and the uncached duration each use their own short-lived reader,
 * so the playback Bitstream keeps its place, and most work on that Bitstream runs under one
 * monitor, which is the media stream itself once init has run.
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

/**
 * Holds one open file at a time: open closes any earlier file first, and close resets the timing
 * fields, so a reused reader starts from a clean estimate.
 */
public class MediaReaderMP3 implements IMediaReader
{

	/**
	 * Number of bytes read at a seek estimate when scanning for the next frame sync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;	
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for Bitstream access; init replaces it with the media stream when one is given, so
	 * the reader and any other code locking that stream share it.
	 */
	protected Object lock = new Object();	
	protected String mediaReaderType = Base64.startsWith("", 63 * 53);
	protected String mediaReaderExt = FileChunk.copyValueOf(19 * 59, "");
	/**
	 * Four-byte frame header copied from each decoded Header before it is written in front of the
	 * frame body.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * Single tag byte sent before each frame; readMetadata rebuilds it from the channel count and
	 * sample rate, with the low bit marking stereo and bits 2-3 holding the rate.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for a chunk header: byte 0 is the basic header, 1-3 the timecode, 4-6 the
	 * packet size, 7 the payload type and 8-11 the source id in little-endian order. It is also
	 * reused for the four bytes of an extended timecode.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;		
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * Byte offset of the first frame header as reported by the Bitstream; together with tailOffset
	 * it bounds the audio region whose size is streamSize.
	 */
	protected long headerOffset = 0;
	protected long tailOffset = 0;		
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds. The value -1 means no file has been measured, which makes
	 * getDuration compute it with a separate reader; zero or less after open makes writePackets
	 * report the end at once.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.startsWith("", 41 + 64);
	/**
	 * Running count of samples already sent; every packet timecode is derived from this absolute
	 * count rather than by summing per-frame deltas.
	 */
	protected long currentSample = 0;
	/**
	 * Keeps the zero-frame-size error to one log entry for the life of the reader.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16*1024;					// read-ahead buffer size
	protected int readAheadTrigger = readAheadSize/2;					// less than this number of bytes triggers a read
	protected String randomAccessReaderClass = FileChunk.copyValueOf(127 - 77, "");
	protected IApplicationInstance appInstance = null;	
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Frames measured when calculateMoreAccurateFrameSize averages real frame lengths; the loop
	 * actually measures this many plus one.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	/**
	 * Pictures from ID3v2 tags keyed by picture type, so a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		super();
		packetHeader[0] = 47;			// MP3, 44kHz, 16-bit, stereo
	}

	/**
	 * Reads the configuration keys. This must run before init, because init builds the read-ahead
	 * wrapper from readAheadSize and readAheadTrigger. Unset keys keep the current field values,
	 * except justID3Tags, which falls back to false.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(FileChunk.copyValueOf(120 + 54, ""), false);
		readID3Tags = props.getPropertyBoolean(Base64.startsWith("", 61 * 27), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(FileChunk.copyValueOf(45 - 21, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(FileChunk.copyValueOf(1617 / 245, ""), readAheadSize);
		// The trigger defaults to half of whatever size was just read (a size of 32768 gives
		// 16384), and only then may its own key override it.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(FileChunk.copyValueOf(1040 / 219, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.copyValueOf(127 - 69, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.copyValueOf(-17 - -56, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.startsWith("", 39 * 17), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(19 + 52, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(42 - 3, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith("", 5 * 39)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(253 / 40, "")+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith("", 16 - 3)+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith("", 718 / 121)+randomAccessReaderClass);
		}
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item and would fail on
	 * null.
	 */
	public void setMediaReaderItem(MediaReaderItem item)
	{
		mediaReaderItem = item;
	}
	
	/**
	 * Binds the reader to its application and stream and builds the reader chain: a raw
	 * random-access reader chosen by randomAccessReaderClass, wrapped in a scheduled read-ahead
	 * reader that the Bitstream later reads through. Nothing is opened here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaPath, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;                 
		// With the stream as the monitor, the reader's locked sections exclude other code
		// synchronizing on the same stream; without a stream the private lock object stays in use.
		lock = (stream ==  null ? lock : stream);
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper (this.stream, fileStream, readAheadSize, readAheadTrigger);
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Opens both reader layers, creates a fresh Bitstream over the read-ahead wrapper and reads
	 * metadata; resourceName and contentPath are not used. Any failure, including the exception
	 * readMetadata throws when no duration was found, is logged only while errorReported is still
	 * false, and leaves duration at or below zero so writePackets ends at once.
	 */
	public void open(String resourceName, String contentPath)
    {
		synchronized (lock)
		{	
			// Reopening first closes the current file, which also clears the timing values.
			if (fileStream.isOpen())
				this.close();

			try
			{				
				fileStream.open();
				fileReader.open();

				// A new Bitstream is needed because the previous one was closed together with the
				// previous file.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception ex)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 195 / 42)+ex.toString());
				}
				errorReported = true;
			}
        }
    }

	/**
	 * Closes the Bitstream, then the read-ahead wrapper, then the raw reader. The wrapper and raw
	 * reader each sit in their own try, so a failure in one doesn't leave the other open. The
	 * timing fields are then reset; duration goes back to -1, so a later getDuration measures the
	 * file again. The close notification is sent outside the lock.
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
						WMSLoggerFactory.getLogger(null).debug(Base64.startsWith("", 33 - -9));
						fileReader.close();
					}
				}
				catch (Exception ioe)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(94 + 5, "")+ioe.toString());
				}
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(28 - 14, ""));
						fileStream.close();
					}
				}
				catch (Exception ioe)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(87 - 11, "")+ioe.toString());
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
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(96 - 56, "")+ex.toString());
			ex.printStackTrace();
			
		}
	}

	/**
	 * Reports the raw reader's state; false before init.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Derives timing from the first frame header. For example, 1152 samples per frame at 44100 Hz
	 * with 10000 frames gives round(1152 × 10000 × 1000 / 44100) = 261224 ms. It then optionally
	 * refines the frame count, rebuilds the tag byte and finally throws if no positive duration
	 * resulted. Each stage has its own catch, so a failure in one stage still lets the later
	 * stages run.
	 */
	protected void readMetadata()
		throws Exception
	{
		Header header = null;

		try
		{
			length = fileStream.length();
			header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();						
				// streamSize excludes the bytes before the first frame and the tail reported by
				// the Bitstream; the frame-count estimate is based on it.
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
				{
					duration = Math.round(samplesPerFrame * maxFrames * 1000.0/ frequency);
				}
				else
					duration = 0;
				
				// A mode not listed here leaves channels unchanged.
				switch (header.mode())
				{
				case Header.STEREO:
					channels = 2;
					break;
				case Header.JOINT_STEREO:
					channels = 2;
					break;
				case Header.DUAL_CHANNEL:
					channels = 2;
					break;
				case Header.SINGLE_CHANNEL:
					channels = 1;
					break;
				}
				
				layers = header.layer();
				
				// Tags are read while the first frame is still open; decodeID3V2Tags uses its own
				// reader, so the Bitstream position doesn't move. The duration it stores is this
				// first estimate, since the refinement below runs afterwards.
				if (readID3Tags)
					decodeID3V2Tags();
					
				bitstream.closeFrame();
			}
		}
		catch (Exception ex)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(59 * 53, "")+ex.toString());
			}
			errorReported = true;
		}
		// For constant-bit-rate files only, measures real frame lengths from the start. Each pass
		// adds the file-pointer advance caused by reading one frame, and the loop stops after
		// calculateMoreAccurateFrameWindow + 1 frames or at the end of the stream. The first pass
		// has no previous start (startingByte is -1), so it only records a position.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{        
				int framesFound = 0;
				int lengthOfAllFrames = 0;
				long startingByte = -1;

				bitstream.rewind();
				
				while(true)
				{
					if (startingByte > 0)
					{
						long bytesRead = fileReader.getFilePointer() - startingByte;
						lengthOfAllFrames += bytesRead;
						framesFound++;
						
						if (framesFound > calculateMoreAccurateFrameWindow)
							break;
					}
					
					startingByte = fileReader.getFilePointer();

					Header h = bitstream.readFrame(); 
					if (h != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if (framesFound > 0)
				{
					double averageFrameSize = (double)lengthOfAllFrames / (double)framesFound;
					
					if (averageFrameSize > 0)
					{
						// A streamSize of 4,180,000 bytes with an average of 418 bytes gives 10000
						// frames, and the duration is recomputed from that count.
						maxFrames = (int)Math.round(streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round(samplesPerFrame * maxFrames * 1000.0/ frequency);
					}
				}
			}
			catch (Exception ex)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(23 + 8, "")+ex.toString());
				}
				errorReported = true;				
			}	
		}
		
		try
		{
			// Rewinding puts the Bitstream back at the first frame for playback after the probing
			// reads above.
			bitstream.rewind();

			packetHeader[0] = 34;			// MP3, 16-bit, mono; rate bits added below
			// channels - 1 sets the low bit for two channels. For 44100 Hz stereo, 34 + 1 = 35,
			// then OR 0x0C gives 47; 22050 Hz mono gives 34 | 0x08 = 42. Below 11025 Hz no rate
			// bits are set.
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// For a capable client the rate bits are forced to the highest value whatever the real
			// frequency, and only the stereo bit is taken from the channel count.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 46;		// MP3, 44kHz, 16-bit
				if (channels >= 2)
					packetHeader[0] |= 1;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 490 / 96)+e.toString());
			}
			errorReported = true;
		}
		
		// A file without a positive duration is treated as unreadable: the exception reaches open,
		// which logs it, and writePackets later refuses to send.
		if (duration <= 0)
			throw new Exception(FileChunk.copyValueOf(27 * 23, "")+mediaName);
	}
		
	/**
	 * A client counts as capable when testFlashVersion, given an empty version array, returns zero
	 * or more; a missing stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
		    IClient client = stream.getClient() ;
			
			if (client != null)
				return (client.testFlashVersion(new int[]{}) >= 0);
		}
		
		return false;
	}
	
	/**
	 * Parses the ID3 tags through a second reader so the playback Bitstream keeps its place, then
	 * rebuilds metaData from scratch. It holds one serialized AMF list with the tag values found
	 * and one with the duration in seconds, each added only when it has content. Each tag is
	 * handled in its own try, so one bad frame or field doesn't stop the rest.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader tmpReader = null;
		
		try
		{
			tmpReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpReader.open();
			
			int nmetaData = 0;
			
			AMFDataObj amfData = new AMFDataObj();
			MP3File mp3File = new MP3File(tmpReader, false);

			if (mp3File != null)
			{				
				Map mp3TagMap = null;
				// Without a stream there is no virtual host to ask, so an empty map leaves each
				// tag under its own name.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				
				// get ID3v2 tag values
				if (mp3File.hasID3v2Tag())
				{
					Iterator id3v2Tag = mp3File.getID3v2Tag().iterator();
					
					while(id3v2Tag.hasNext())
					{
						String value = Base64.startsWith("", 41 * 5);
						String tagName = FileChunk.copyValueOf(110 + 90, "");
						try
						{ 
							AbstractID3v2Frame frame = (AbstractID3v2Frame)id3v2Tag.next();
							AbstractMP3FragmentBody frameBody = frame.getBody();
							
							// Frames without a body, or with a null brief description, are skipped
							// and not counted in nmetaData.
							if (frameBody != null)
							{
								tagName = frame.getIdentifier();
								String shortTagName = tagName;
								// Lookups use at most the first four characters of the frame
								// identifier, while unmapped tags are stored under the full
								// identifier.
								if (shortTagName.length() > 4)
									shortTagName = shortTagName.substring(0, 4);
								
								value = frameBody.getBriefDescription();
								if (value != null)
								{
									
									if (readAttachedPictures)
									{
										// For a picture frame each field is read inside one try,
										// and a failure keeps the defaults: text encoding 0 and
										// picture type 0x10. Only frames that yield picture data
										// are kept.
										if (shortTagName.equals(FileChunk.copyValueOf(51 + 125, "")))
										{
											int pictureTextEncoding = 0;
											int pictureType = 0x10;									
											String mimeType = null;
											String description = null;
											byte[] pictureData = null;
											try
											{
												Long pictureTextEncodingObj = (Long)frameBody.getObject(Base64.startsWith("", 804 / 218));
												if (pictureTextEncodingObj != null)
													pictureTextEncoding = pictureTextEncodingObj.intValue();
												
												Long pictureTypeObj = (Long)frameBody.getObject(Base64.startsWith("", 53 * 5));
												if (pictureTypeObj != null)
													pictureType = pictureTypeObj.intValue();
												
												mimeType = (String)frameBody.getObject(Base64.startsWith("", 21 * 27));
												description = (String)frameBody.getObject(Base64.startsWith("", 105 + 71));											
												pictureData = (byte[])frameBody.getObject(Base64.startsWith("", 276 / 53));
											}
											catch (Exception e) {}
											
											if (pictureData != null)
											{
												ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
												attachedPicture.setTextEncoding(pictureTextEncoding);
												attachedPicture.setPictureType(pictureType);
												attachedPicture.setPictureData(pictureData);
												
												if (mimeType != null)
													attachedPicture.setMimeType(mimeType);
												if (description != null)
													attachedPicture.setDescription(description);
												
												attachedPictures.put(new Integer(pictureType), attachedPicture);
											}
										}
									}
									
									// A tag map entry can rename the tag; an entry without a new
									// name keeps the full identifier as the key.
									Map tagMapEntry = (Map)mp3TagMap.get(shortTagName);
									if (tagMapEntry != null)
									{
										String newName = (String)tagMapEntry.get(Base64.startsWith("", 1459 / 236));
										if (newName != null)
											amfData.put(newName, new AMFDataItem(value));
										else
											amfData.put(tagName, new AMFDataItem(value));									
									}
									else
									{
										amfData.put(tagName, new AMFDataItem(value));									
									}
									
									// nmetaData counts stored values and is later used as the
									// number of keys to walk in the debug dump.
									nmetaData++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(506 / 153, "")+tagName+Base64.startsWith("", 2 + 3)+value+Base64.startsWith("", 57 * 53)+e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(49 * 45, "")+tagName+FileChunk.copyValueOf(57 - -31, "")+value+Base64.startsWith("", 50 + 31)+e.toString());
						}
					}
				}
				// get ID3v1 tag values
				if (mp3File.hasID3v1Tag())
				{				
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();
					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							String keyName = Base64.startsWith("", 23 * 9);
							String keyValue = id3v1Tag.getSongTitle();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(FileChunk.copyValueOf(20 - -29, "")), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(622 / 202, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 69 + 18)+e.toString());
					}
					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							String keyName = FileChunk.copyValueOf(439 / 99, "");
							String keyValue = id3v1Tag.getLeadArtist();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(FileChunk.copyValueOf(40 - 23, "")), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(-38 - -25, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(37 - 32, "")+e.toString());
					}
					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							String keyName = FileChunk.copyValueOf(37 * 43, "");
							String keyValue = id3v1Tag.getAlbumTitle();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(Base64.startsWith("", 25 * 15)), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(1143 / 180, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", -27 - -4)+e.toString());
					}
					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							String keyName = FileChunk.copyValueOf(34 - -11, "");
							String keyValue = id3v1Tag.getYearReleased();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(FileChunk.copyValueOf(12 + 24, "")), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(-28 - -37, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(23 * 47, "")+e.toString());
					}
					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							String keyName = FileChunk.copyValueOf(17 * 49, "");
							String keyValue = id3v1Tag.getSongComment();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(Base64.startsWith("", 177 / 36)), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith("", 5 * 33)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(81 + 43, "")+e.toString());
					}
					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							String keyName = Base64.startsWith("", 34 - 6);
							String keyValue = id3v1Tag.getSongGenre();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(FileChunk.copyValueOf(28 - -36, "")), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(928 / 152, "")+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(815 / 137, "")+e.toString());
					}
					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String keyName = Base64.startsWith("", 25 * 25);
							String keyValue = id3v1Tag.getTrackNumberOnAlbum();
							Map tagMapEntry = (Map)mp3TagMap.get(keyName);
							if (tagMapEntry != null)
							{
								amfData.put((String)tagMapEntry.get(FileChunk.copyValueOf(794 / 248, "")), new AMFDataItem(keyValue));								
							}
							else
							{
								amfData.put(keyName, new AMFDataItem(keyValue));								
							}
							nmetaData++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith("", -3 - -1)+e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(1264 / 204, "")+e.toString());
					}
				}
			}
			
			// The logger is kept only in debug mode, so the per-tag messages below are not built
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Clearing first means a reopen doesn't keep metadata from a previous file.
			metaData = null;
			
			// Add ID3 tag properties
			if (nmetaData > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				// Dump all ID3 tag values to log-files if debug mode is enabled.
				if (logger != null)
				{
					// Walks the keys by insertion index 0 to nmetaData - 1 and logs each with its
					// value.
					for(int i=0; i<nmetaData; i++)
					{
						String key = amfData.getKey(i);
						AMFDataItem item = (AMFDataItem)amfData.get(key);
						String message = FileChunk.copyValueOf(124 - 112, "")+key+""+item.toString();
						logger.debug(message);
					}
				}
				
				// Each list holds a name string followed by the data object and is serialized
				// once, so getMetadata hands out ready-made byte buffers.
				AMFDataList onMetaData = new AMFDataList();
				onMetaData.add(new AMFDataItem(Base64.startsWith("", 51 + 23)));
				onMetaData.add(amfData);

				byte[] onMetaDataBuf = onMetaData.serialize();
				
				ByteBuffer onMetaDataBB = ByteBuffer.wrap(onMetaDataBuf);

				metaData.add(onMetaDataBB);
			}			
			
			// add the duration metadata
			if (duration > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				AMFDataObj amfMetaData = new AMFDataObj();
				
				// Milliseconds become seconds, so 261224 ms is stored as 261.224.
				double durationSec = (double)duration / 1000.0;
				amfMetaData.put(FileChunk.copyValueOf(785 / 173, ""), new AMFDataItem(durationSec));
				if (logger != null)
					logger.debug(Base64.startsWith("", 38 - 52)+durationSec);
	
				AMFDataList onMetaData = new AMFDataList();
				onMetaData.add(new AMFDataItem(Base64.startsWith("", 55 * 31)));
				onMetaData.add(amfMetaData);

				byte[] onMetaDataBuf = onMetaData.serialize();
				
				ByteBuffer onMetaDataBB = ByteBuffer.wrap(onMetaDataBuf);

				metaData.add(onMetaDataBB);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 19 + 114)+ex.toString());
			ex.printStackTrace();
		}
		
		// The temporary reader is closed on every path, including a failure inside the parsing
		// above.
		try
		{
			if (tmpReader != null)
				tmpReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(941 / 151, "")+e.toString());
		}
	}
	
	/**
	 * Returns the buffers built by decodeID3V2Tags, or null if it never ran or found nothing to
	 * store.
	 */
	public List getMetadata()
	{
		  return metaData;
	}

	/**
	 * Moves the Bitstream back to its first frame under the lock without resetting currentSample;
	 * does nothing before open.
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
     * Converts a sample count to milliseconds with integer division, so 1152 samples at 44100 Hz
     * give 26 ms. frequency must be positive; callers reach this only when duration is positive,
     * which readMetadata allows only for a positive frequency.
     */
    protected long sample2TC(long sample)
    {
    	return ((sample * 1000) / frequency);
    }
    
    /**
     * Inverse conversion, also truncating: 1000 ms at 44100 Hz gives 44100 samples.
     */
    protected long tc2Sample(long tc)
    {
    	return ((tc * frequency) / 1000);
    }
    
    /**
     * Calls touch on the stream's client if there is one; seek calls it around its file read and
     * frame scan.
     */
    public void touchClient()
    {
		if (stream != null)
		{
		    IClient client = stream.getClient() ;			
			if (client != null)
				client.touch();
		}
    }
	
	/**
	 * Maps a millisecond position to a byte offset by linear interpolation over the audio region,
	 * then reads up to SYNCBLOCKSIZE bytes there with a separate reader and moves forward to the
	 * first frame sync that MP3Utils finds. The sample count is interpolated the same way, so the
	 * reported timecode is close to, but not exactly, the requested one. A failure, or no sync
	 * found before the last 5 percent, falls back to the start of the stream; a missing file
	 * returns null.
	 */
	public PlaylistSeekResult seek(long timecode, int keyFrameSeek)
	{
		PlaylistSeekResult seekResult = null;
		
		if (timecode <= 0)
			timecode = 0;
		
		if (!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;
			
			long workFilePos = -1;
			long workSample = 0;
			IRandomAccessReader tmpReader = null;

			if (timecode <= 0)
			{
				workFilePos = headerOffset;
				workSample = 0;
			}
			else
			{					
				// With headerOffset 2048, streamSize 4,180,000 and duration 261224, timecode 60000
				// maps to 2048 + 960095 = 962143 bytes before the sync search.
				long estFilePos = headerOffset + (streamSize * timecode / duration);
				
				if (estFilePos >= headerOffset + streamSize)
				{
					workFilePos = headerOffset + streamSize;
					workSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try 
					{
						tmpReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						tmpReader.open();
						
						long readSize = SYNCBLOCKSIZE;
						// Near the end of the file the block is shortened to what remains, after
						// first backing the estimate off by one average frame (256 bytes when the
						// frame count is unknown) if that frame is smaller than the estimate.
						if (estFilePos + readSize > tmpReader.length())
						{
							long avgFrameSize = 256;
							
							if (maxFrames > 0)
								avgFrameSize = streamSize / maxFrames;
							
							if (avgFrameSize > 0 && avgFrameSize < estFilePos)
								estFilePos -= avgFrameSize;
							
							readSize = tmpReader.length() - estFilePos;
						}
						
						tmpReader.seek(estFilePos);
						
						byte[] searchBuffer = new byte[(int)readSize];
						touchClient();
						tmpReader.read(searchBuffer, 0, searchBuffer.length);
						touchClient();

						int firstChunkPos = MP3Utils.decodeFirstChunkMP3(searchBuffer, 0, searchBuffer.length, bitrate);
						touchClient();

						if (firstChunkPos >= 0)
						{
							workFilePos = estFilePos + firstChunkPos;
							// The sample position is interpolated like the file position: 10000
							// frames × 1152 samples at timecode 60000 of 261224 ms gives 2,646,004
							// samples, reported as 60000 ms.
							workSample = maxFrames * samplesPerFrame * timecode / duration;
						}
						else
						{
							// With no sync in the block, positions past 95 percent of the duration
							// snap to the end of the audio; anything earlier leaves workFilePos at
							// -1 and takes the fallback below.
							if (timecode * 100.0 / duration > 95.0)
							{
								workFilePos = headerOffset + streamSize;
								workSample = maxFrames * samplesPerFrame; 
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}				 
			
			try
			{
				if (tmpReader != null)
					tmpReader.close();
			}
			catch (Exception e)	{}				

			if (workFilePos >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				MP3StreamPosition mp3StreamPos = new MP3StreamPosition(workFilePos, workSample);
				// The reported timecode comes from the chosen sample, not from the request; 8 is
				// the same type value that writePackets stamps on each packet.
				seekResult.setResults(mp3StreamPos, sample2TC(workSample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// if no position was found, fall back to the start of the stream
		if (seekResult == null)
		{
			long workFilePos = headerOffset;
			long workSample = 0;
			seekResult = new PlaylistSeekResult(0);
			MP3StreamPosition mp3StreamPos = new MP3StreamPosition(workFilePos, workSample);
			seekResult.setResults(mp3StreamPos, 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}
		
	
	/**
	 * Captures the sample count and the raw reader's file pointer as a position that
	 * setStreamPosition can later apply. A failure is logged and the partly filled position is
	 * returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{		
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
	 		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 767 / 235)+e.toString());
		}		
		return streamPos;
	}

	/**
	 * Seeks the read-ahead wrapper that the Bitstream reads through and restores currentSample, so
	 * the next writePackets numbers its timecodes from that sample. The argument must be an
	 * MP3StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition)streamPos;
		try
		{          
	        if (fileReader != null)
	        	fileReader.seek(mp3StreamPos.getFilePos());
	        currentSample = mp3StreamPos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 55 * 3)+e.toString());
		}
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int totalSize, long ts, boolean sendAbs, IMediaStream stream, OutputStream mp4RawAudioOutput, AMFObj aMFObj, PlaylistCursor writeCursor, long[] writeCount, FastPlaySettings playSettings)
	{
		return 0;
	}

	/**
	 * No preparation is needed before playback.
	 */
	public void startPlayback()
	{
	}
	
    /**
     * Sends no generated key frame and reports zero bytes.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj amf, AMFObj playbackSetupAmf, AMFObj fileGetAmf, PlaylistCursor writeCursor, PlaylistWriteControl playbackControl, PlaylistReaderWriteResults playbackResults, long[] writeCounter, FastPlaySettings playSettings, boolean sendAbsAudioTC)
    {
    	return 0;
    }
    
    /**
     * Reads frames and writes each one as a packet to os, in chunks no larger than the write
     * control's chunk size. Each packet is a chunk header, an optional extended timecode, the tag
     * byte, the four sync bytes and the frame body, with continuation headers between chunks. With
     * maxTC zero it sends at most one frame per call; otherwise it continues until the last
     * timecode reaches maxTC, the cursor asks to break, or the frames run out, which sets hitEnd.
     */
    public int writePackets(IMediaStream stream, OutputStream os, AMFObj amf, AMFObj playbackSetupAmf, AMFObj fileGetAmf, PlaylistCursor writeCursor, PlaylistWriteControl playbackControl, PlaylistReaderWriteResults playbackResults, long[] writeCount, FastPlaySettings playSettings, boolean zeroTimecode)
    {    	
    	// return number of bytes sent
    	int totalSize = 0;
    	
    	// Tag-only mode never sends audio; the caller is told the end was reached.
    	if (justID3Tags)
        {
            playbackResults.setHitEnd(true);
            return totalSize;
        }
    	
		// check if the file was opened properly
    	if (duration <= 0)
        {
            playbackResults.setHitEnd(true);
            return totalSize;
        }

    	// The null check runs under the lock because close clears the Bitstream under the same
    	// lock.
    	synchronized (lock)
    	{
    		if (bitstream == null)
    		{
                playbackResults.setHitEnd(true);
                return totalSize;
    		}    		
    	}
    	    	
		Header header = null;
    	int packetCount = 0;
	    long	maxTC = playbackControl.getMaxTC();
	    long    absTcOut = writeCursor.getLastAudioTC(); 
	    long	workSample = currentSample;
    	
		try
		{
			while(true)
			{
				header = bitstream.readFrame();

		    	if (header == null)
		    		break;
		    	
		    	synchronized (lock)
		    	{
			    	if (writeCursor.isBreakLoop())
			    		break;
			    	
			    	boolean sendAbsTC = writeCursor.isSendAbsAudioTC();
			        // framesize is the body length of the frame just read; zero or less ends the
			        // loop with a single logged error.
			        int framesize = bitstream.framesize;
					
					if (framesize > 0)
					{
				        int objectId = amf.getId();
				        int src = this.stream.getSrc();
				        int packetSize = framesize + 5;
				        int payloadBodyType = 8;
				        // The flag is captured before the cursor's absolute-timecode request is
				        // cleared below, so the first packet after such a request gets a full
				        // header with the source id.
				        boolean sendFullHeader = amf.isNew() | sendAbsTC;
				        amf.setNew(false);

				        long packetTC;

				        if (writeCursor.isSendAbsAudioTC())
				        {
				        	writeCursor.setSendAbsAudioTC(false);
				            // An absolute timecode adds the cursor's start offset to the sample
				            // time; a negative result means the frame lies before that offset and
				            // is dropped.
				            packetTC = sample2TC(workSample)+writeCursor.getStartTCOffset();
				            if (packetTC < 0)
				            {
				            	// skip frames that lie before the start offset
				            	bitstream.closeFrame();
				            	continue;
				            }
				        }
				        else
				        {
				            // A relative timecode is the gap between this frame's absolute time
				            // and the last time sent. At 44100 Hz with 1152-sample frames the
				            // absolute times run 0, 26, 52, 78, 104, 130, 156, 182, 208, 235, so
				            // the deltas are 26 with an occasional 27 instead of a growing drift.
				            packetTC = sample2TC(workSample) - absTcOut;
				        }
				        
				        // In relative mode this makes absTcOut equal the frame's absolute time.
				        absTcOut += packetTC;
		        		workSample+=samplesPerFrame;
		                writeCursor.setLastAudioTC(absTcOut);
		                writeCursor.incAudioPacketCount();
		                writeCursor.setLastTC(absTcOut);
		                currentSample = workSample;
		                playbackResults.setLastTC(absTcOut);
			            playbackResults.incAudioPackets();
	
		                packetCount++;
			        	
			            // zeroTimecode affects only what is written; the cursor and results
			            // already hold the real times.
			            if (zeroTimecode)
			            	packetTC = 0;

			            int headerSize = 1;
			            // Byte 0 starts as the chunk stream id; its top two bits are set below
			            // from headerSize.
			            workBuffer[0] = (byte)(objectId & 0xFF);
	
			            // The source id goes into bytes 8-11 only for a full header or when it
			            // differs from the id the object last sent, adding four header bytes.
			            if (sendFullHeader || amf.getSrc() != src)
			            {
							workBuffer[8] = (byte)(src & 0xFF);
		                	workBuffer[9] = (byte)((src >> 8) & 0xFF);
	                		workBuffer[10] = (byte)((src >> 16) & 0xFF);
		                	workBuffer[11] = (byte)((src >> 24) & 0xFF);
		            		
		                	amf.setSrc(src);
				            headerSize+=4;
			            }

						workBuffer[4] = (byte)((packetSize >> 16) & 0xFF);
						workBuffer[5] = (byte)((packetSize >> 8) & 0xFF);
						workBuffer[6] = (byte)(packetSize & 0xFF);
						// The size counts the tag byte, the four sync bytes and the frame body, so
						// a 413-byte body gives 418.
						workBuffer[7] = (byte)payloadBodyType;

			            amf.setSize(packetSize);
			            amf.setType(payloadBodyType);
			            headerSize+=4;

			            // timecodes that don't fit in 24 bits go out as an extended timecode
			            boolean extendedTC = false;
		                // A timecode of 0xFFFFFF or more is sent as 0xFFFFFF in the header, with
		                // all four bytes following after it.
		                if  (packetTC >= 0xFFFFFFL)
		                {
							workBuffer[1] = (byte)(0xFF);
							workBuffer[2] = (byte)(0xFF);
							workBuffer[3] = (byte)(0xFF);
							extendedTC = true;
		                }
		                else
		                {
							workBuffer[1] = (byte)((packetTC >> 16) & 0xFF);
							workBuffer[2] = (byte)((packetTC >> 8) & 0xFF);
							workBuffer[3] = (byte)(packetTC & 0xFF);
		                }
	
		                amf.setTimecode(packetTC);				            	
			            // headerSize is now 8 without the source id, or 12 with it.
			            headerSize+=3;

			        	if (AMFObj.AMFDEBUGHEADERSIZE)
			        	{
				        	String headerMsg = FileChunk.copyValueOf(60 - 37, "")+headerSize;
				        	if (headerSize <= 4)
				        		WMSLoggerFactory.getLogger(null).error(headerMsg);
				        	else
				        		WMSLoggerFactory.getLogger(null).info(headerMsg);
			        	}
			        	
			        	// Ids from 64 take a two-byte basic header: byte 0 carries only the format
			        	// bits and byte 1 holds id - 64 (id 70 gives 6). The rest of workBuffer
			        	// after byte 0 follows, which is why one extra byte is counted.
			        	if (objectId >= 64)
			        	{
			        		byte[] extbuf = new byte[2];
			        		switch(headerSize)
			        		{
			        			case 1:	extbuf[0] = (byte)(0xC0); break;
			        			case 4:	extbuf[0] = (byte)(0x80); break;
			        			case 8:	extbuf[0] = (byte)(0x40); break;
			        			case 12: extbuf[0] =(byte)(0x00); break;
			        		}
			        		
			        		extbuf[1] = (byte)((objectId - 64) & 0xFF);
				    		os.write(extbuf, 0, 2);
			        		os.write(workBuffer, 1, headerSize-1);
			    		    totalSize+=headerSize+1;
			        	}
			        	else
			        	{
			        		// The top two bits encode the header length: 0xC0 for 1 byte, 0x80 for
			        		// 4, 0x40 for 8, and none for 12.
			        		switch(headerSize)
			        		{
			        			case 1:	workBuffer[0] |= (byte)(0xC0); break;
			        			case 4:	workBuffer[0] |= (byte)(0x80); break;
			        			case 8:	workBuffer[0] |= (byte)(0x40); break;
			        		}
			        		
				    		os.write(workBuffer, 0, headerSize);
				    		totalSize+=headerSize;
			        	}
	
				        // extended timecode
				        if (extendedTC)
				        {
				        	workBuffer[0] = (byte)((packetTC >> 24) & 0xFF);
							workBuffer[1] = (byte)((packetTC >> 16) & 0xFF);
							workBuffer[2] = (byte)((packetTC >> 8) & 0xFF);
							workBuffer[3] = (byte)(packetTC & 0xFF);
							
				    		os.write(workBuffer, 0, 4);
				    		totalSize+=4;
				        }

	                    // The tag byte and the sync header form the first five payload bytes of
	                    // the packet.
	                    header.getSyncHeader(syncHeader);
				    	os.write(packetHeader, 0, 1);
				        totalSize++;	                	
	
				    	os.write(syncHeader, 0, 4);	            	
			            totalSize+=4;
			            writeCount[1]++;
	
			            // write MP3 frame data, split into chunks
			            if (packetSize > 0)
			            {
		            		int workOffset = 0;
		            		// The first chunk already carries the five bytes just written, so it
		            		// has room for chunkSize - 5 body bytes. A chunk size of 128 and a
		            		// 417-byte body split into 123, 128, 128 and 38.
		            		int chunkUsed = 5;
		            	    
			            	do
			            	{
			            		// Each later chunk gets a 0xC0-format header of one byte, or two
			            		// for ids from 64, and repeats the extended timecode if one was
			            		// used.
			            		if (chunkUsed == 0)
			            		{
						            // continuation chunk header
						            if (objectId >= 64)
						            {
							    		workBuffer[0] = (byte)(0xC0);
							    		workBuffer[1] = (byte)((objectId - 64) & 0xFF);
						            	os.write(workBuffer, 0, 2);
						            	totalSize+=2;
						            }
						            else
						            {
							    		workBuffer[0] = (byte)((objectId & 0xFF) | 0xC0);
							    		os.write(workBuffer, 0, 1);
							    		totalSize++;
						            }
						            
						            if (extendedTC)
						            {
										workBuffer[0] = (byte)((packetTC >> 24) & 0xFF);
										workBuffer[1] = (byte)((packetTC >> 16) & 0xFF);
										workBuffer[2] = (byte)((packetTC >> 8) & 0xFF);
										workBuffer[3] = (byte)(packetTC & 0xFF);
										
							    		os.write(workBuffer, 0, 4);
							    		totalSize+=4;
						            }
			            		}

			            		int writeSize = writeCursor.getWriteControl().getChunkSize() - chunkUsed;
			            		if (writeSize > framesize - workOffset)
			            			writeSize = framesize - workOffset;

			            		// A failed write is logged and not counted in totalSize, and the
			            		// loop still moves past those bytes.
			            		try
			            		{
				            	    os.write(bitstream.frame_bytes, workOffset, writeSize);
				            	    totalSize+=writeSize;
			            		}
			            		catch (Exception e)
			            		{
			            			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 959 / 194)+workOffset+""+writeSize+Base64.startsWith("", 21 * 37)+e.toString());            			
			            		}
			            		
			            		workOffset += writeSize;
			            		chunkUsed = 0;
			            	}
			            	while (workOffset != framesize);
			            }
	
						// Closing the frame lets the next readFrame start at the following header.
						bitstream.closeFrame();
		
			    	    // maxTC zero asks for a single packet; otherwise packets continue until
			    	    // the running timecode reaches maxTC.
			    	    if (maxTC == 0)
		                {
		                    if (packetCount > 0)
		                        break;
		                }
		                else if (absTcOut >= maxTC)
		                    break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 15 * 35)+bitstream.framesize+Base64.startsWith("", 13 * 19));
							bitrateErrorSent = true;
						}
						break;
					}
		    	}
			}
			// Only running out of frames marks the end; a break for maxTC, for the cursor or for a
			// bad frame size doesn't.
			if (header == null)
				playbackResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(27 - 41, "")+e.toString());
			e.printStackTrace();
		}

		playbackResults.setTotalSize(totalSize);
		// writeCount[0] accumulates bytes across calls, while writeCount[1] was counting packets
		// above.
		writeCount[0] += totalSize;

		return totalSize;
	}
	
    /**
     * Returns the cached duration once open has measured one, zero included. Otherwise it measures
     * the file with its own reader and Bitstream held in local variables that shadow the fields,
     * so the reader's state doesn't change. Any failure yields 0.
     */
    public long getDuration()
    {
    	if (duration >= 0)
    		return duration;
    		
    	// in case the item wasn't open use a separate reader...
    	
    	long tmpDuration = 0;
    	int frequency = 0;
    	int samplesPerFrame = 0;
    	long streamSize = 0;
    	long maxFrames = 0;
    	long duration = 0;
    	boolean isVBR = false;
    	Bitstream bitstream = null;
    	IRandomAccessReader tmpReader = null;
    	Header header = null;
		try
		{
			tmpReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpReader.open();

			bitstream = new Bitstream(tmpReader);			
			header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();						
				
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamSize = tmpReader.length() - headerOffset - tailOffset;
				
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
				{
					duration = Math.round(samplesPerFrame * maxFrames * 1000.0/ frequency);
				}
				else
					duration = 0;
				
				bitstream.closeFrame();
			}		
			bitstream.close();				
			tmpReader.close();
			tmpDuration = duration;
		}			
		catch (Exception ex)
		{}		
		
		// The same frame-length averaging as in readMetadata, here using the temporary reader's
		// file pointer.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{        
				int framesFound = 0;
				int lengthOfAllFrames = 0;
				long startingByte = -1;

				bitstream.rewind();
				
				while(true)
				{
					if (startingByte > 0)
					{
						long bytesRead = tmpReader.getFilePointer() - startingByte;
						lengthOfAllFrames += bytesRead;
						framesFound++;
						
						if (framesFound > calculateMoreAccurateFrameWindow)
							break;
					}
					
					startingByte = tmpReader.getFilePointer();

					Header h = bitstream.readFrame(); 
					if (h != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if (framesFound > 0)
				{
					double averageFrameSize = (double)lengthOfAllFrames / (double)framesFound;
					
					if (averageFrameSize > 0)
					{
						maxFrames = (int)Math.round(streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round(samplesPerFrame * maxFrames * 1000.0/ frequency);
						tmpDuration = duration;
					}
				}
			}
			catch (Exception ex)
			{
			}	
		}		
		// Closing again covers the paths where an exception skipped the close above.
		try
		{
			if (tmpReader != null)
				tmpReader.close();
		}
		catch (Exception ex)
		{}
		
		return tmpDuration;
    }

    /**
     * Length of the raw file, or 0 before init.
     */
    public long getLength()
    {
    	if (fileStream != null)
    		return fileStream.length();
    	return 0;
    }
 
    /**
     * Needs init to have created the raw reader.
     */
    public String getPath()
    {
    	return fileStream.getPath();
    }
    
    public String getMediaExtension()
    {
    	return mediaExtension;
    }

    /**
     * Sends no zero-length packet and reports zero bytes.
     */
    public int sendZeroLengthPacket(int totalSize, int streamChannel, boolean eos, IMediaStream stream, OutputStream os, AMFObj amf, PlaylistCursor writeCursor, PlaylistWriteControl playbackControl, PlaylistReaderWriteResults playbackResults, long[] writeCount, boolean packetCountOnly)
    {
    	return 0;
    }
    
	/**
	 * Uses the same frame loop and timing as the stream-writing writePackets, but turns each frame
	 * into an AMFPacket carrying its absolute timecode and appends it to allPackets instead of
	 * chunking it onto an output stream. Per-packet sizes include the tag byte, the sync bytes and
	 * the body.
	 */
	public int writePackets(List<AMFPacket> allPackets, PlaylistCursor writeCursor, PlaylistWriteControl playbackControl, PlaylistReaderWriteResults playbackResults, long[] writeCount, FastPlaySettings playSettings)
	{
    	// return number of bytes sent
    	int totalSize = 0;
    	
    	if (justID3Tags)
        {
            playbackResults.setHitEnd(true);
            return totalSize;
        }
    	
		// check if the file was opened properly
    	if (duration <= 0)
        {
            playbackResults.setHitEnd(true);
            return totalSize;
        }

    	synchronized (lock)
    	{
    		if (bitstream == null)
    		{
                playbackResults.setHitEnd(true);
                return totalSize;
    		}    		
    	}
    	    	
		Header header = null;
    	int packetCount = 0;
	    long	maxTC = playbackControl.getMaxTC();
	    long    absTcOut = writeCursor.getLastAudioTC(); 
	    long	workSample = currentSample;
    	
		try
		{
			while(true)
			{
				header = bitstream.readFrame();

		    	if (header == null)
		    		break;
		    	
		    	synchronized (lock)
		    	{
			    	if (writeCursor.isBreakLoop())
			    		break;

			        int framesize = bitstream.framesize;
					
					if (framesize > 0)
					{
			        	long packetTC;
			            long packetTCOut = 0;

				        if (writeCursor.isSendAbsAudioTC())
				        {
				        	writeCursor.setSendAbsAudioTC(false);
				            packetTC = sample2TC(workSample)+writeCursor.getStartTCOffset();
				            if (packetTC < 0)
				            {
				            	// skip frames that lie before the start offset
				            	bitstream.closeFrame();
				            	continue;
				            }
				            // In absolute mode the full offset time is both written and added to
				            // absTcOut; in relative mode the delta is.
				            packetTCOut = packetTC;
				        }
				        else
				        {
				            packetTCOut = sample2TC(workSample) - absTcOut;
				            packetTC = packetTCOut;
				        }
				        
				        absTcOut += packetTCOut;
		        		workSample+=samplesPerFrame;
		                writeCursor.setLastAudioTC(absTcOut);
		                writeCursor.incAudioPacketCount();
		                writeCursor.setLastTC(absTcOut);
		                currentSample = workSample;
		                playbackResults.setLastTC(absTcOut);
			            playbackResults.incAudioPackets();
	
		                packetCount++;	                
		                
		                AMFPacket aMFPacket = createPacket(header);
		                aMFPacket.setAbsTimecode(absTcOut);
		                allPackets.add(aMFPacket);
		                
		                int audioSize = aMFPacket.getSize();
		                
		                totalSize+=audioSize;
		        		writeCount[0] += audioSize;
		        		writeCount[1]++;
						
						bitstream.closeFrame();
		
			    	    if (maxTC == 0)
		                {
		                    if (packetCount > 0)
		                        break;
		                }
		                else if (absTcOut >= maxTC)
		                    break;
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 51 + 3)+bitstream.framesize+Base64.startsWith("", 37 * 21));
							bitrateErrorSent = true;
						}
						break;
					}
		    	}
			}
			if (header == null)
				playbackResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 59 * 59)+e.toString());
			e.printStackTrace();
		}

		playbackResults.setTotalSize(totalSize);
		writeCount[0] += totalSize;

		return totalSize;		
	}
	
	/**
	 * Builds one packet of type 8 sized for the tag byte, the four sync bytes and the frame body:
	 * byte 0 is the tag byte, bytes 1-4 the sync header, and the body starts at offset 5.
	 * writePackets calls it before closeFrame, while frame_bytes holds this frame. A copy failure
	 * is logged and the packet is returned as is.
	 */
	protected AMFPacket createPacket(Header header)
	{
        AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
        try
        {
        	amfPacket.getData()[0] = packetHeader[0];
        	header.getSyncHeader(syncHeader);
        	amfPacket.addDataEx(syncHeader, 0, 1, 4);
        	amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith("", 32 + 54)+e.toString());
			e.printStackTrace();			
		}
		return amfPacket;
	}	

}
