/*
 * Reads an MP3 file for streaming. init builds a random-access reader and a read-ahead wrapper
 * over it. open wraps that wrapper in a frame-level Bitstream, and readMetadata derives frequency,
 * channels, frame count and duration and collects metadata from ID3 tags as serialized AMF
 * buffers. seek turns a millisecond time into a byte offset in proportion to the file and snaps it
 * to a frame start found with a separate reader; setStreamPosition then moves the shared reader.
 * Each writePackets call pulls frames, advances a sample counter to derive timecodes, and either
 * writes chunked packets to an output stream or queues AMFPacket objects. setProperties and
 * setMediaReaderItem must run before init, and init before open.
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
	 * Number of bytes seek reads at the estimated file position when it searches for the next
	 * frame start.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
    /**
     * Receives the four header bytes of the current frame from Header.getSyncHeader; each packet
     * sends them right after packetHeader.
     */
    protected byte syncHeader[] = new byte[4];
    /**
     * One leading byte that every audio packet carries before the sync header. readMetadata sets
     * it from channels and frequency, and the constructor gives it a starting value.
     */
    protected byte packetHeader[] = new byte[1];
    /**
     * Scratch space for the wire header. Twelve bytes is the longest header built: chunk id, 3
     * timecode bytes, 3 size bytes, type and 4 src bytes. The same buffer is reused for
     * extended-timecode and continuation headers.
     */
    protected byte workBuffer[] = new byte[12];
    
    /**
     * Underlying reader that open, close, getLength and getStreamPosition use directly.
     */
    protected IRandomAccessReader fileStream = null;
    /**
     * Read-ahead wrapper over fileStream that the Bitstream decodes from; setStreamPosition seeks
     * through it.
     */
    protected ScheduledRandomAccessReaderWrapper fileReader = null;
    protected Bitstream bitstream = null;
    protected boolean errorReported = false;
    protected IMediaStream stream = null;
    /**
     * Monitor for bitstream access. init replaces it with the stream when one is given, so the
     * reader and its stream share one lock.
     */
    protected Object lock = new Object();
    protected String mediaReaderType = Base64.indexOf(7 - -31, "");
    protected String mediaReaderExt = JSON.subSequence("", 49 * 47);
    protected MediaReaderItem mediaReaderItem = null;
    protected MediaReaderMP3NodeData nodeData = null;
    protected int frequency = 0;
    protected int bitrate = 0;
    protected int samplesPerFrame = 0;
    protected long headerOffset = 0;
    protected long streamSize = 0;
    protected long tailOffset = 0;
    protected long maxFrames = 0;
    /**
     * -1 means not yet computed. close puts it back to -1, and getDuration then measures the file
     * afresh.
     */
    protected long duration = -1;
    protected long length = 0;
    protected int channels = 0;
    protected int layers = 3;
    /**
     * List of ByteBuffers, each a serialized AMF list (name, properties object), returned by
     * getMetadata.
     */
    protected List metaData = null;
    protected boolean justID3Tags = false;
    protected boolean readID3Tags = true;
    protected boolean readAttachedPictures = true;
    
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = Base64.indexOf(17 * 63, "");
    /**
     * Running sample count of the next frame to send; timecodes are derived from it through
     * sample2TC.
     */
    protected long currentSample = 0;
    protected boolean bitrateErrorSent = false;
    
    protected int readAheadSize = 16384;
    /**
     * By default half of readAheadSize, for example 8192 when the size is 16384; setProperties
     * recomputes it.
     */
    protected int readAheadTrigger = readAheadSize/2;
    protected String randomAccessReaderClass = Base64.indexOf(102 + 46, "");
	protected IApplicationInstance appInstance = null;

	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	/**
	 * saveLastAudioPos and saveLastAudioSize are only declared here; none of the methods in this
	 * class reads or writes them.
	 */
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header lastHeader = null;
	
	/**
	 * Pictures from ID3v2 tags, keyed by picture type, so a second picture of the same type
	 * replaces the first.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

    
	public MediaReaderMP3()
	{
	    super();
	    // Starting packet byte, which open later replaces through readMetadata.
	    packetHeader[0]=(byte)47;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Reads each option with the current field as its default, so options that are absent keep
		// their earlier values.
		justID3Tags = properties.getPropertyBoolean(JSON.subSequence("", 47 * 19), false);
		readID3Tags = properties.getPropertyBoolean(JSON.subSequence("", 37 + 74),readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(JSON.subSequence("", 423 / 66),readAttachedPictures);
		readAheadSize = properties.getPropertyInt(JSON.subSequence("", 69 + 2),readAheadSize);
		// The trigger is first reset to half of the new read-ahead size and only then overridden
		// by its own property, so a size set alone still moves the trigger.
		readAheadTrigger = (readAheadSize/2);
		readAheadTrigger = properties.getPropertyInt(Base64.indexOf(1016 / 156, ""),readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(JSON.subSequence("", 519 / 77), randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(JSON.subSequence("", 3 * 11),calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.subSequence("", 43 * 59),calculateMoreAccurateFrameWindow);
		

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(-1 - 25, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 539 / 144) + readAheadTrigger);
			
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(59 - 51, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(1021 / 203, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", -30 - 50) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 842 / 185) + randomAccessReaderClass);
		}
	}


	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}


	/**
	 * Must follow setMediaReaderItem, because the file extension comes from mediaReaderItem, and
	 * setProperties, because the wrapper is built with the read-ahead sizes and reader class at
	 * this point.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Sharing the stream's monitor lets stream code and this reader exclude each other during
		// frame reads and seeks.
		this.lock = stream != null ? stream : this.lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
	
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		mediaExtension = mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopening an open reader closes it first, which resets all derived values. Any failure,
	 * including readMetadata throwing for zero duration, is logged once and swallowed, so callers
	 * must check isOpen or getDuration.
	 */
	public void open(String mediaPath, String mediaOptions)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
			{
				close();
			}
		
			try
			{
				this.fileStream.open();
				this.fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, not fileStream directly, so
				// decoding benefits from buffering.
				this.bitstream  = new Bitstream(this.fileReader);
				this.errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(4 - 29, ""), e);
				
				errorReported = true;
			}
		}
	}

	/**
	 * Closes in reverse order of opening: bitstream, then wrapper, then file. Each close has its
	 * own catch so one failure does not skip the rest. Resetting duration to -1 makes getDuration
	 * measure the file again.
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
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(124 - 53, ""));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 582 / 142), e);
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1423 / 212, ""));
						fileStream.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(33 * 17, ""), e);
				}
				
				frequency = 0;
				samplesPerFrame = 0;
				headerOffset = 0;
				streamSize = 0;
				tailOffset = 0;
				maxFrames = 0;
				duration = -1;
				length = 0;
				bitrate = 0;			
			}
			// The close notification is sent outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(571 / 143, ""), e);
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}

	
	/**
	 * Decodes the first frame to get the stream parameters, optionally refines the frame count,
	 * appends duration metadata, and sets packetHeader. It throws when duration is not positive,
	 * which open logs.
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
				// Audio bytes exclude leading data before the first frame and trailing data such
				// as a tag. Example: length 4,200,000 with headerOffset 1000 and tailOffset 128
				// gives 4,198,872.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
			
			
				// Duration in milliseconds equals samples times 1000 divided by frequency.
				// Example: 1152 samples per frame, 10,000 frames and 44100 Hz give
				// round(11,520,000,000 / 44100) = 261,224 ms.
				if (frequency > 0)
					duration = Math.round((double)(1000.0 * samplesPerFrame * maxFrames) / (double)frequency);
				else
					duration = 0;
				
				switch(header.mode())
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
				
				// ID3 decoding runs before the duration entry is added below. decodeID3V2Tags
				// resets metaData, so the tag entry comes first in the list and the duration entry
				// is appended after it.
				if (readID3Tags)
				{
					decodeID3V2Tags();
				}
							
				bitstream.closeFrame();
					
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(49 * 63, ""), e);
			
			errorReported = true;
		}

		// For constant-bitrate files, the frame count is re-estimated from the average spacing of
		// real frames instead of from the header.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				
				int fz = 0;
				long lastPos = -1;
				int frameSizeSum = 0;
				while(true)
				{
					// The spacing is recorded only after the first frame has been read, so fz
					// counts gaps between frames. The loop stops after
					// calculateMoreAccurateFrameWindow + 1 gaps or at the end of the stream.
					if (lastPos > 0)
					{
						frameSizeSum+=(int)(fileReader.getFilePointer() - lastPos);
						fz++;
						if (fz > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = fileReader.getFilePointer();

					Header header = bitstream.readFrame();
					if (header != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if (fz > 0)
				{
					double avgFrameSize = (double)frameSizeSum/(double)fz;
					if (avgFrameSize > 0)
					{
						// Example: streamSize 4,180,000 with an average of 418 bytes per frame
						// gives 10,000 frames, and the duration is recomputed from that count.
						maxFrames = (int)Math.round((double)streamSize/avgFrameSize);
						if (frequency > 0)
							duration = Math.round((double)(1000.0 * samplesPerFrame * maxFrames) / (double)frequency);
					}
				}
				
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(12 - 5, ""), e);

				errorReported = true;
			}
		}
			
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj mdProps = new AMFDataObj();
			double durationSeconds = (double)duration/1000.0;
			mdProps.put(JSON.subSequence("", 1203 / 228), new AMFDataItem(durationSeconds));
			mdProps.put(Base64.indexOf(-35 - -14, ""), new AMFDataItem(Base64.indexOf(59 * 47, "")));
			
			if (frequency > 0)
				mdProps.put(JSON.subSequence("", 7 * 27), new AMFDataItem(frequency)); 
					
			// Integer division: 4,180,000 bytes over 261,224 ms gives 4,180,000,000 / 267,493,376,
			// which is 15.
			if (streamSize > 0 && duration > 0)
				mdProps.put(JSON.subSequence("", -35 + 108), new AMFDataItem((streamSize * 1000)/(duration*1024)));
			
			AMFDataList mdOuter = new AMFDataList();
			mdOuter.add(new AMFDataItem(JSON.subSequence("", 47 * 49)));
			mdOuter.add(mdProps);
			byte[] amfData = mdOuter.serialize();
			ByteBuffer mdBuff = ByteBuffer.wrap(amfData);
			metaData.add(mdBuff);	
		}
		
		//mp3 audio config
		try
	    {
			// Rewinding returns the bitstream to the first frame so that playback starts from the
			// beginning after the metadata scans.
			bitstream.rewind();
			packetHeader[0]=(byte)34;
			// The low bit carries the channel count minus one, and the 0x0C/0x08/0x04 bits are
			// chosen by frequency thresholds. Example: stereo at 44100 Hz gives 34 + 1 = 35, then
			// 35 | 0x0C = 47. Mono at 22050 Hz gives 34 | 0x08 = 42.
			packetHeader[0]+=(channels-1);
			if (frequency >= 32000)
				packetHeader[0] = (byte)(packetHeader[0] | 0x0C);
			else if (frequency >= 22050)
				packetHeader[0] = (byte)(packetHeader[0] | 0x08);
			else if (frequency >= 11025)
				packetHeader[0] = (byte)(packetHeader[0] | 0x04);
			
			// When the client check passes, the value computed above is replaced by 46, with the
			// low bit set for two or more channels.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0]=(byte)46;
				if (channels >= 2)
					packetHeader[0] |= 1;
				
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(55 - 31, ""), e);

			errorReported = true;
		}
		
		if (duration <= 0)
			throw new Exception(JSON.subSequence("", -15 - -36)+mediaName);
	}
	
	/**
	 * True only when there is a stream with a client and that client's testFlashVersion, called
	 * with an empty version array, returns zero or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int v = client.testFlashVersion(new int[]{});
				if (v >= 0)
					return true;
			}
		}
		return false;
	}

	
	/**
	 * Uses its own reader so that tag parsing does not move the playback file pointer. It builds
	 * one AMF properties object from ID3v2 frames and then ID3v1 fields, naming each entry through
	 * the virtual host's tag map when it has one.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fid3Reader = null;
		try
		{
			fid3Reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fid3Reader.open();
			
			int totalElements = 0;
			AMFDataObj mdProps = new AMFDataObj();

			MP3File mp3File = new MP3File(fid3Reader, false);
			if (mp3File != null)
			{
				Map tagMap = null;
				// Without a stream there is no host tag map, so an empty map is used and every
				// entry keeps its raw identifier.
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
		
					Iterator listIterator = mp3File.getID3v2Tag().iterator();
					while (listIterator.hasNext())
					{
						String value = Base64.indexOf(33 * 53, "");
						String fullID = JSON.subSequence("", 1248 / 229);

						try
						{				
							AbstractID3v2Frame id3v2frame = (AbstractID3v2Frame) listIterator.next();
							AbstractMP3FragmentBody fb = id3v2frame.getBody();
							if (fb != null)
							{
								fullID = id3v2frame.getIdentifier();
								String id = fullID;
								// Frame identifiers are cut to four characters for the picture
								// check and the tag-map lookup, but the untrimmed identifier is
								// used as the fallback key.
								if (id.length() > 4)
									id = id.substring(0,4);

								
								value = fb.getBriefDescription();
								if (value != null)
								{
									if (readAttachedPictures && id.equals(JSON.subSequence("", -12 - 60)))
									{
										// Defaults used when the frame body lacks a field:
										// encoding 0 and picture type 16.
										int textEncoding = 0x0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte []pictureData = null;
										
										// Field extraction failures are ignored on purpose; the
										// picture is stored only if its byte data was obtained.
										try
										{
											Long tmp1 = (Long)fb.getObject(Base64.indexOf(17 * 57, ""));
											if (tmp1 != null)
												textEncoding = tmp1.intValue();
											Long tmp2 = (Long)fb.getObject(Base64.indexOf(-27 - -48, ""));
											if (tmp2 != null)
												pictureType = tmp2.intValue();
											mimeType = (String)fb.getObject(Base64.indexOf(47 * 21, ""));
											description = (String)fb.getObject(Base64.indexOf(409 / 94, ""));
											pictureData = (byte [])fb.getObject(JSON.subSequence("", 837 / 153));
										}
										catch(Exception e)
										{
										}
										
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
									
									// A tag-map entry is itself a map. Its value under a fixed key
									// gives the output property name, and a missing entry or
									// missing name falls back to the raw frame identifier.
									Map<String, String> tagDetails = (Map)tagMap.get(id);
									if (tagDetails != null)
									{
										String tagKey = (String)tagDetails.get(JSON.subSequence("", 711 / 120));
										if (tagKey != null)
										{
											mdProps.put(tagKey, new AMFDataItem(value));
										}
										else
										{
											mdProps.put(fullID, new AMFDataItem(value));
										}
									}
									else
									{
										mdProps.put(fullID, new AMFDataItem(value));
									}
									// totalElements counts stored values even when two frames map
									// to the same key and the later one overwrites the earlier.
									totalElements++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(656 / 177, "")+fullID + Base64.indexOf(4 + 29, "") + value + JSON.subSequence("", 91 - 76)+e.toString(), e);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(22 + 24, "")+fullID + Base64.indexOf(52 - 4, "") + value + JSON.subSequence("", 89 - 21), e);
						}
					
					}
				}
				
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					String value = "";
					Map<String, String> tagDetails = null;
					
					// Each ID3v1 field is read in its own try block, so one bad field does not
					// stop the others. Empty or null fields are skipped.
					try {if (id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0) {
						String id = Base64.indexOf(35 - 54, "");
						value = id3v1.getSongTitle();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(Base64.indexOf(49 * 17, "")), new AMFDataItem(value));
						}
						else
						{
							mdProps.put(id, new AMFDataItem(value));
						}
						totalElements++;
					}} 
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 55 * 27) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 51 - 25),e);}

					try {if (id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0) {
						String id = JSON.subSequence("", 8 + 79);
						value = id3v1.getLeadArtist();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(Base64.indexOf(578 / 84, "")), new AMFDataItem(value));
						}
						else
						{
							mdProps.put(id, new AMFDataItem(value));							
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", -2 - -25) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", -31 - 42),e);}

					try {if (id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0) {
						String id = Base64.indexOf(76 + 57, "");
						value = id3v1.getAlbumTitle();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(Base64.indexOf(110 - 83, "")), new AMFDataItem(value));
						}
						else
						{				
							mdProps.put(id, new AMFDataItem(value));	
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", -21 - -18) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 225 / 36),e);}

					try {if (id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0) {
						String id = Base64.indexOf(717 / 167, "");
						value = id3v1.getYearReleased();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(JSON.subSequence("", -15 - 19)), new AMFDataItem(value));
						}
						else
						{				
							mdProps.put(id, new AMFDataItem(value));	
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 18 - -39) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 29 * 29),e);}
					
					try {if (id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0) {
						String id = Base64.indexOf(47 * 33, "");
						value = id3v1.getSongComment();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(JSON.subSequence("", -7 - -16)), new AMFDataItem(value));
						}
						else
						{				
							mdProps.put(id, new AMFDataItem(value));	
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", -1 - 24) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", -53 - -28),e);}

					try {if (id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0) {
						String id = Base64.indexOf(49 - 48, "");
						value = id3v1.getSongGenre();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(Base64.indexOf(44 - 15, "")), new AMFDataItem(value));
						}
						else
						{				
							mdProps.put(id, new AMFDataItem(value));	
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 643 / 163) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(54 - 50, ""),e);}
					
					
					try {if (id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0) {
						String id = Base64.indexOf(21 - -58, "");
						value = id3v1.getTrackNumberOnAlbum();
						tagDetails = (Map)tagMap.get(id);
						if (tagDetails != null)
						{
							mdProps.put((String)tagDetails.get(Base64.indexOf(7 * 25, "")), new AMFDataItem(value));
						}
						else
						{				
							mdProps.put(id, new AMFDataItem(value));	
						}
						totalElements++;
					}}
						catch(UnsupportedOperationException e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.subSequence("", 15 * 53) + e.toString());}
						catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 84 + 74),e);}
					
				
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			// Discards any metadata from a previous open, so each open starts a new list.
			metaData=null;
			if (totalElements > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				
				if (logger != null)
				{
					// Only built when debug logging is on; it logs each key and value pair by
					// index.
					for(int i=0; i< totalElements; i++)
					{
						String key = mdProps.getKey(i);
						AMFDataItem amfData = (AMFDataItem)mdProps.get(key);
						String value = key+"" +amfData.toString();
						logger.debug(JSON.subSequence("", -3 - 6)+value);
					}
				}
				
				// Packs the name and the properties object into one AMF list, the same shape as
				// the duration entry built in readMetadata.
				AMFDataList mdOuterProps = new AMFDataList();
				mdOuterProps.add(new AMFDataItem(JSON.subSequence("", -39 - 56)));
				mdOuterProps.add(mdProps);
				byte[] amfData = mdOuterProps.serialize();
				ByteBuffer mdBuff = ByteBuffer.wrap(amfData);
				metaData.add(mdBuff);	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(64 - 30, ""), e);
		}

		// The tag reader is closed even when tag parsing failed above.
		try
		{
			if (fid3Reader != null)
				fid3Reader.close();
		}
		catch(Exception e1)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(806 / 149, ""), e1);
		}
	}

	/**
	 * Returns null until readMetadata has found tags or a positive duration.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	
	public void rewind()
	{
		if (bitstream == null)
			return;
		
		synchronized(lock) {bitstream.rewind();}
	}
	
	/**
	 * Converts a sample count to milliseconds with integer division. Example: 1152 samples at
	 * 44100 Hz give 26 ms. frequency must be positive, or the division throws ArithmeticException.
	 */
	protected long sample2TC(long sample)
	{
		return ((sample * 1000L) / frequency);
	}
	
	/**
	 * Same conversion on a 90000-per-second clock. Example: 44100 samples at 44100 Hz give 90000.
	 */
	protected long sample290(long sample)
	{
		return ((sample * 90000L) / frequency);
	}
	
	/**
	 * Inverse of sample2TC. Example: 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long padTime)
	{
		return ((padTime * frequency) / 1000L);
	}

	/**
	 * Called between the slow steps of seek, so the client stays marked active during long file
	 * reads.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}
	
	/**
	 * Returns null if the file is missing. Otherwise it always returns a result, falling back to
	 * the first frame at time 0. The position is only computed here; setStreamPosition applies it.
	 */
	public PlaylistSeekResult seek(long seekTC, int options)
	{
		PlaylistSeekResult psr = null;
		if (seekTC <= 0)
			seekTC = 0;
		
		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			// seekTC is clamped into the range 0 to duration before it is used.
			if (seekTC > duration)
				seekTC = duration;
			
			long seekFilePos = -1;
			long seekSample = 0;
			IRandomAccessReader rar = null;

			if (seekTC <= 0)
			{
				seekFilePos = headerOffset;
			}
			else
			{
				// The byte offset is proportional to time. Example: headerOffset 1000, streamSize
				// 4,180,000, duration 261,224 and seekTC 130,612 give 1000 + 2,090,000 =
				// 2,091,000.
				long fpos = headerOffset + (streamSize * seekTC) / duration;
				if (fpos >= headerOffset+streamSize)
				{
					seekFilePos = headerOffset+streamSize;
					seekSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// A separate reader is opened so the scan does not disturb the playback
						// reader or its read-ahead buffer.
						rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream); 
						rar.open();						
						long readLength = SYNCBLOCKSIZE;
						if (fpos+readLength > rar.length())
						{
							// near the end of the file: step back by one average frame
							long frameSize = 256;
							// Near the end of the file, the start steps back by one average frame
							// (streamSize / maxFrames, or 256 when there are no frames) so there
							// is still a full frame to find. The read then runs to the end of the
							// file.
							if (maxFrames > 0)
								frameSize = (streamSize/maxFrames);
							
							if (frameSize > 0 && frameSize < fpos)
								fpos -= frameSize;
							
							readLength = rar.length() - fpos;
						}						
	
						rar.seek(fpos);
	
						byte[] buff = new byte[(int) readLength];
						touchClient();
						rar.read(buff, 0, buff.length);
						touchClient();
	
						// Gives the offset of the first frame start within buff, or a negative
						// value if none was found.
						int frameStart = MP3Utils.decodeFirstChunkMP3(buff, 0, buff.length, bitrate);
						
						touchClient();

						if (frameStart >= 0)
						{
							seekFilePos = fpos + frameStart;
							// The sample is proportional to time rather than counted from frames.
							// Example: 10,000 frames × 1152 samples × 130,612 / 261,224 =
							// 5,760,000 samples.
							seekSample = (maxFrames * samplesPerFrame * seekTC) / duration;
						}
						else
						{
							// No frame start was found. Past 95% of the duration, the result is
							// treated as the end of the stream; otherwise seekFilePos stays -1 and
							// the fallback below picks the start.
							if ((seekTC*100.0/(double)duration) > 95.0)
							{
								seekFilePos = headerOffset + streamSize;
								seekSample = maxFrames * samplesPerFrame;
							}
						}
						
					}
					catch(Exception e) {}
				}
			}
			try{if (rar != null) rar.close();}catch(Exception e) {}
			
			if (seekFilePos >= 0)
			{		
				psr = new PlaylistSeekResult(0L);
				MP3StreamPosition msp = new MP3StreamPosition(seekFilePos, seekSample);
				// The reported time comes from the chosen sample, so it can differ slightly from
				// the requested seekTC.
				long rtc = sample2TC(seekSample);
				
				psr.setResults(msp, rtc, 8, 0);
				psr.setVideoStreamPos(null);
			}
		}
		
		if (psr == null)
		{
			long seekFilePos = headerOffset;
			long seekSample = 0;
			MP3StreamPosition msp = new MP3StreamPosition(seekFilePos, seekSample);
			psr = new PlaylistSeekResult(0L);
			psr.setResults(msp, 0L, 8, 0);
			psr.setVideoStreamPos(null);
		}
		return psr;
	}
	
	
	/**
	 * Combines the sample counter with fileStream's pointer; errors are logged and a partly filled
	 * position is returned.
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(856 / 205, ""), e);
		}
		return streamPos;
	}
	
	/**
	 * The argument must be an MP3StreamPosition, or the cast throws. It moves the read-ahead
	 * wrapper and restores the sample counter so that later timecodes continue from the seek
	 * point.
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
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(389 / 117, ""), e);
		}
	}
		

	/**
	 * This reader writes all audio through writePackets, so this callback, startPlayback,
	 * writeGeneratedKeyFrame and sendZeroLengthPacket only report zero bytes.
	 */
	public int rewriteLastPacket(int chunkId, long streamTC, boolean sendAbsAudioTC, IMediaStream stream, OutputStream out, AMFObj audioPacket, PlaylistCursor cursor, long[] counters, FastPlaySettings fps)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj videoPacket, AMFObj audioPacket, AMFObj metaData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fps, boolean isBufferEmptyReset)
	{
		return 0;
	}

	
	/**
	 * Reads frames and writes each as a packet straight to out. It writes one packet when
	 * writeControl's maximum timecode is 0; otherwise it keeps going until the last audio timecode
	 * reaches that maximum. It sets hit-end when the bitstream runs out, and returns the bytes
	 * written, also added to counters[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioPacket, AMFObj videoPacket, AMFObj metaData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fps, boolean isBufferEmptyReset)
	{
		int totalBytes = 0;
		// Tag-only mode, a zero duration or a closed reader all report end of stream with no
		// output.
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}

		synchronized(lock)
		{
			if (bitstream==null)
			{
				writeResults.setHitEnd(true);
				return totalBytes;
			}
		}
		
		Header ch = null;
		int packetsWritten = 0;
		long writeTimecode = writeControl.getMaxTC();
		long fixLastAudioTC = cursor.getLastAudioTC();
		long tempSample = currentSample;

		try
		{
			// Each frame is read outside the lock; the packet for it is built, and the frame
			// closed, under the lock.
			while( (ch = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					boolean sendAbsTC =  cursor.isSendAbsAudioTC();
					
					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(out);
						int chunkId = audioPacket.getId();
						int src = this.stream.getSrc();
						// Payload size is the frame bytes plus the one-byte packetHeader plus the
						// four sync header bytes.
						int size = bitstream.framesize + 1 + 4;
						int type = 8;

						boolean isNew = audioPacket.isNew();
						// A packet object that is new forces an absolute timecode and, on the
						// plain path, a src field.
						sendAbsTC |= isNew;
						audioPacket.setNew(false);					
		
						long writeTC = 0;
						// An absolute timecode is sent once, offset by the cursor's start offset.
						// If that is negative the frame is dropped without advancing tempSample.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							writeTC = sample2TC(tempSample) + cursor.getStartTCOffset();
							if (writeTC<0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							writeTC = sample2TC(tempSample) - fixLastAudioTC;

						fixLastAudioTC += writeTC;
						tempSample += samplesPerFrame;
						
						cursor.setLastAudioTC(fixLastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(fixLastAudioTC);
						currentSample = tempSample;
						writeResults.setLastTC(fixLastAudioTC);
						writeResults.incAudioPackets();
						
						// writes packet
						packetsWritten++;
						
						boolean extTc = false;
						
						// The cursor and results already hold the real time; only the value put on
						// the wire is zeroed.
						if (isBufferEmptyReset)
							writeTC = 0;
						
						// Protocol 4 goes through a WOWZSession header and writes the payload in
						// chunk-size pieces with no per-piece headers. Example: chunk size 128 and
						// a 417-byte frame give 128, 128, 128 and 33.
						if (protocol == 4)
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = chunkId;
							wowzHeader.timecode = writeTC;
							wowzHeader.isTimecodeAbs = sendAbsTC;
							wowzHeader.size = size;
							wowzHeader.type = type;
							wowzHeader.src = src;
							wowzHeader.updateFlags();

							audioPacket.setSize(size);
							audioPacket.setType(type);
							audioPacket.setTimecode(writeTC);
							audioPacket.setLastSentAbsTimecode(isNew);
							audioPacket.setSrc(src);

							totalBytes += wowzSession.sendStart(out);
							totalBytes += wowzSession.writeHeader(out, wowzHeader);

							ch.getSyncHeader(syncHeader);
							out.write(packetHeader, 0, 1);
							totalBytes++;
							
							out.write(syncHeader, 0, 4);
							totalBytes += 4;

							counters[1]++;

							if (size>0)
							{
								int fs = bitstream.framesize;
								int bystart = 0;
								do
								{
									int chunkSize = cursor.getWriteControl().getChunkSize();
									if (chunkSize > fs - bystart)
										chunkSize = (fs - bystart);
									try
									{
										out.write(bitstream.frame_bytes, bystart, chunkSize);
										totalBytes += chunkSize;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 76 - 50)+bystart+""+chunkSize+JSON.subSequence("", 59 * 61), e);
									}
									bystart += chunkSize;
								}
								while (bystart != fs);
							}

							totalBytes += wowzSession.sendStop(out);
						}
						else
						{
		        			int hdrLen = 1;

		        			workBuffer[0] = (byte)(chunkId & 0xFF);
		        			// Timecodes of 0xFFFFFF or more do not fit in three bytes. The field
		        			// is filled with 0xFF and the full 32-bit value follows the header and
		        			// each continuation header.
		        			if (writeTC >= 0xFFFFFFL)
		        			{
								workBuffer[1] = (byte)0xFF;
								workBuffer[2] = (byte)0xFF;
								workBuffer[3] = (byte)0xFF;
								
								extTc = true;
		        			}
		        			else
		        			{
								workBuffer[1] = (byte)((writeTC >> 16)&0xFF);
								workBuffer[2] = (byte)((writeTC >> 8)&0xFF);
								workBuffer[3] = (byte)((writeTC)&0xFF);
		        			}
	        				hdrLen += 3;

	        				workBuffer[4] = (byte)((size >> 16)&0xFF);
							workBuffer[5] = (byte)((size >> 8)&0xFF);
							workBuffer[6] = (byte)((size)&0xFF);							
							hdrLen += 3;

							workBuffer[7] = (byte)type;
	        				hdrLen += 1;

	        				audioPacket.setSize(size);
		    				audioPacket.setType(type);
		    				audioPacket.setTimecode(writeTC);
	        				
	        				// The four src bytes, least significant first, are written only when
	        				// sendAbsTC is set or src changed since the last packet; hdrLen
	        				// becomes 12.
	        				if (sendAbsTC || audioPacket.getSrc() != src)
	        				{
	        					//src
								workBuffer[8] = (byte)(src&0xFF);							
								workBuffer[9] = (byte)(src>>8&0xFF);
								workBuffer[10] = (byte)(src>>16&0xFF);
								workBuffer[11] = (byte)(src>>24&0xFF);
		        				hdrLen += 4;
	
								audioPacket.setSrc(src);
	        				}
	      	        				
	        				// Chunk ids of 64 or more use two leading bytes: a flag byte (0x40, or
	        				// 0 when src is included) and chunkId - 64. Example: chunkId 70 gives
	        				// the second byte 6.
	        				if (chunkId >= 64)
	        				{
	                			byte[] header1 = new byte[2];
	                			if (hdrLen < 12)
	                				header1[0]=(byte)0x40;
	                			
	                			header1[1]=(byte)((chunkId-64)&0xFF);
	                			out.write(header1, 0, 2);
	        					out.write(workBuffer, 1, hdrLen - 1);
	                			
	        					totalBytes += hdrLen + 1;
	        				}
	        				else
	        				{
	        					// The 0x40 flag marks the shorter header without src. Example:
	        					// chunkId 4 with no src gives first byte 0x44 and an 8-byte
	        					// header.
	        					if (hdrLen < 12)
	        						workBuffer[0] |= 0x40;
	        					out.write(workBuffer, 0, hdrLen);
	        					totalBytes += hdrLen;
		        			}
	        				
		        			if (extTc)
		        			{
								workBuffer[0] = (byte)((writeTC >> 24)&0xFF);
								workBuffer[1] = (byte)((writeTC >> 16)&0xFF);
								workBuffer[2] = (byte)((writeTC >> 8)&0xFF);
								workBuffer[3] = (byte)((writeTC)&0xFF);
								out.write(workBuffer, 0, 4);
								totalBytes += 4;
		        			}

		        			ch.getSyncHeader(syncHeader);
		        			out.write(packetHeader, 0, 1);
		        			totalBytes++;
		        			
		        			out.write(syncHeader, 0, 4);
		        			totalBytes += 4;
		        			
		        			counters[1]++;
		        			
		        			// The frame is split so that no chunk exceeds the write control's
		        			// chunk size. The first chunk already carried the 5 header bytes, so
		        			// it holds 5 fewer. Example: chunk size 128 and a 417-byte frame give
		        			// 123, 128, 128 and 38.
		        			if (size>0)
		        			{
			        			int bystart = 0;
			        			int fs = bitstream.framesize;
			        			// first chunk already carries the 5 byte audio header
			        			int addHeader = 5;
			        			do
			        			{
			        				if (addHeader == 0)
			        				{
			        					// continuation chunk header
			        					if (chunkId >= 64)
			        					{
			        						// Each continuation chunk starts with the chunk id
			        						// ORed with 0xC0, or 0xC0 then chunkId - 64 for large
			        						// ids, followed by the extended timecode when one is
			        						// used.
			        						workBuffer[0] = (byte)0xC0;
			        						workBuffer[1] = (byte)((chunkId-64)&0xFF);
			        						out.write(workBuffer, 0, 2);
			        						totalBytes += 2;
			        					}
			        					else
			        					{
			        						workBuffer[0] = (byte)((chunkId&0xFF)|0xC0);
			        						out.write(workBuffer, 0, 1);
			        						totalBytes++;
			        					}
			        					
			        					if (extTc)
			        					{
			        						workBuffer[0] = (byte)((writeTC >> 24)&0xFF);
			        						workBuffer[1] = (byte)((writeTC >> 16)&0xFF);
			        						workBuffer[2] = (byte)((writeTC >> 8)&0xFF);
			        						workBuffer[3] = (byte)((writeTC)&0xFF);
			        						out.write(workBuffer, 0, 4);
			        						totalBytes += 4;
			        					}
			        				}
			        				int chunkSize = cursor.getWriteControl().getChunkSize() - addHeader;
			        				if (chunkSize > fs - bystart)
			        					chunkSize = (fs - bystart);
			        				try
			        				{
			        					out.write(bitstream.frame_bytes, bystart, chunkSize);
			        					totalBytes += chunkSize;
			        				}
			        				catch(Exception e)
			        				{
			                			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(19 - -52, "")+bystart+""+chunkSize+JSON.subSequence("", 13 * 15), e);
			        				}
			        				bystart += chunkSize;
			        				addHeader=0;
			        			}
			        			while (bystart != fs);
		        			}
						}
					}
					else // bitrate error
					{
						// A frame size of zero or less ends the call. It is logged only once per
						// reader, because bitrateErrorSent is never reset.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(189 / 34, "")+bitstream.framesize+Base64.indexOf(22 + 4, ""));
							bitrateErrorSent = true;
						}
						break;
					}
	
					// frame completed
					bitstream.closeFrame();
					
					// break when one packet has to be written
					if (writeTimecode == 0)
					{
						if (packetsWritten > 0)
							break;
					}
					else if (fixLastAudioTC >= writeTimecode)
						break;
				}
			}

			// ch is null only when readFrame ran out of frames; the earlier breaks leave it set,
			// so hit-end is not reported for them.
			if (ch == null)
				writeResults.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(6 - 46, ""), e);
		}

		writeResults.setTotalSize(totalBytes);
		counters[0] += totalBytes;
		return totalBytes;
	}

	/**
	 * Returns the cached duration when readMetadata produced one. Otherwise it decodes the first
	 * frame with its own reader and Bitstream and uses the same formula, returning 0 on failure.
	 */
	public long getDuration()
	{
		long calculatedDuration = 0;
		if (duration >= 0)
			return duration;
		
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long fileDuration = 0;
		IRandomAccessReader sfileReader = null;
		Bitstream sBitstream = null;
		boolean vbr = false;
		
		try
		{
			sfileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			sfileReader.open();
			sBitstream = new Bitstream(sfileReader);
			Header header = sBitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				long headerOffset = sBitstream.header_pos();
				long tailOffset = sBitstream.tail_size();
				streamSize = sfileReader.length() - headerOffset - tailOffset;
				vbr = header.vbr();
				int maxFrames = header.max_number_of_frames((int)streamSize);

				if (frequency > 0)
					fileDuration = Math.round((double)(1000.0 * samplesPerFrame * maxFrames) / (double)frequency);
				else
					fileDuration = 0;				
					
				sBitstream.closeFrame();
			}
			sBitstream.close();
			sfileReader.close();
			calculatedDuration = fileDuration;
		}
		catch(Exception e)
		{
			
		}

		if (calculateMoreAccurateFrameSize && !vbr)
		{
			try
			{
				sBitstream.rewind();
				
				int fz = 0;
				long lastPos = -1;
				int frameSizeSum = 0;
				while(true)
				{
					if (lastPos > 0)
					{
						frameSizeSum+=(int)(sfileReader.getFilePointer() - lastPos);
						fz++;
						if (fz > calculateMoreAccurateFrameWindow)
							break;
					}
					lastPos = sfileReader.getFilePointer();

					Header header = sBitstream.readFrame();
					if (header != null)
						sBitstream.closeFrame();
					else
						break;
				}
				
				if (fz > 0)
				{
					double avgFrameSize = (double)frameSizeSum/(double)fz;
					if (avgFrameSize > 0)
					{
						int maxFrames = (int)Math.round((double)streamSize/avgFrameSize);
						if (frequency > 0)
							fileDuration = Math.round((double)(1000.0 * samplesPerFrame * maxFrames) / (double)frequency);
						
						calculatedDuration = fileDuration;
					}
				}
				
			}
			catch(Exception e)
			{
			}
		}

		// Closes the temporary reader again in case an exception skipped the close above.
		try{if (sfileReader != null) sfileReader.close();}catch(Exception ec){}
		
		return calculatedDuration;
	}
	
	public long getLength()
	{
		return fileStream != null ? fileStream.length() : 0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}


	public String getMediaExtension()
	{
		return mediaExtension;
	}
	

	public int sendZeroLengthPacket(int chunkId, int streamType, boolean sendAbsTC, IMediaStream stream, OutputStream out, AMFObj audioPacket, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, boolean isBufferEmptyReset)
	{
		return 0;
	}


	/**
	 * Same frame loop and timecode rules as the stream-writing overload, but each frame becomes an
	 * AMFPacket queued in amfPackets. Each packet is stamped with the absolute time
	 * fixLastAudioTC, and its size is added to counters[0] as it is built.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] counters, FastPlaySettings fastPlaySettings)
	{
		int totalBytes = 0;
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return totalBytes;
		}

		synchronized(lock)
		{
			if (bitstream==null)
			{
				writeResults.setHitEnd(true);
				return totalBytes;
			}
		}
		
		Header ch = null;
		int packetsWritten = 0;
		long writeTimecode = writeControl.getMaxTC();
		long fixLastAudioTC = cursor.getLastAudioTC();
		long tempSample = currentSample;

		try
		{
			while( (ch = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
	
					if (bitstream.framesize > 0)
					{
						long writeTC = 0;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							writeTC = sample2TC(tempSample) + cursor.getStartTCOffset();
							if (writeTC<0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							writeTC = sample2TC(tempSample) - fixLastAudioTC;

						fixLastAudioTC += writeTC;
						tempSample += samplesPerFrame;
						
						cursor.setLastAudioTC(fixLastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(fixLastAudioTC);
						currentSample = tempSample;
						writeResults.setLastTC(fixLastAudioTC);
						writeResults.incAudioPackets();
						
						// writes packet
						packetsWritten++;

						AMFPacket amfPacket = createPacket(ch);
						amfPacket.setAbsTimecode(fixLastAudioTC);
						amfPackets.add(amfPacket);
						
						int packetSize = amfPacket.getSize();
						totalBytes += packetSize;
						counters[0] += packetSize;
						counters[1]++;
					}
					else // bitrate error
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 442 / 69)+bitstream.framesize+JSON.subSequence("", -28 - 1));
							bitrateErrorSent = true;
						}
						break;
					}
	
					// frame completed
					bitstream.closeFrame();
					
					// break when one packet has to be written
					if (writeTimecode == 0)
					{
						if (packetsWritten > 0)
							break;
					}
					else if (fixLastAudioTC >= writeTimecode)
						break;
				}
			}

			if (ch == null)
				writeResults.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", -22 - -27), e);
		}

		writeResults.setTotalSize(totalBytes);
		counters[0] += totalBytes;
		return totalBytes;
	}
	
	/**
	 * Builds a packet of type 8 whose data is the packetHeader byte, the four sync header bytes
	 * and then the frame bytes, the same 5 + framesize layout written on the stream path. A copy
	 * error is logged and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header ch)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			// sets syncpacket header
			amfPacket.getData()[0] = packetHeader[0];
			ch.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 1 + 4, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(340 / 59, ""), e);
		}
		return amfPacket;

	}
}
