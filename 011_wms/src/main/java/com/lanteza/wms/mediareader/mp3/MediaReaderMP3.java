/*
 * Streams an MP3 file as a sequence of audio packets. Callers run setMediaReaderItem and
 * setProperties, then init, which builds the raw file reader and its read-ahead wrapper, then
 * open, which parses the first frame to get the rate, frame count, duration and ID3 metadata
 * payloads. seek turns a millisecond timecode into a file position and sample count, and
 * setStreamPosition applies them. Each writePackets call then decodes frames from there and stamps
 * each frame with a time derived from currentSample. One overload writes RTMP chunks straight to
 * an OutputStream and the other fills a list of AMFPacket objects. The lock monitor, which is the
 * stream once init runs, guards the bitstream and per-frame state that both overloads share.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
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
 * Instances keep per-file state such as the position, sample count and header scratch buffers, so
 * one reader serves one stream and its calls must not interleave outside the lock.
 */
public class MediaReaderMP3 implements IMediaReader
{
    /**
     * fileStream reports existence, length, path and position, while fileReader wraps it with
     * scheduled read-ahead and is the source the Bitstream decodes from, so playback seeks go
     * through fileReader.
     */
    private IRandomAccessReader fileStream = null;
	private ScheduledRandomAccessReaderWrapper fileReader = null;
	
	/**
	 * Null before open and after close; writePackets and rewind test it before touching frames.
	 */
	private Bitstream bitstream = null;
		
    /**
     * Ensures only the first failure during an open is logged; open resets it before reading
     * metadata.
     */
    private boolean errorReported = false;

    private IMediaStream stream = null;		
	/**
	 * Falls back to a private monitor when init gets no stream; otherwise reader and stream
	 * synchronize on the same object.
	 */
	private Object lock = new Object();

	private String mediaReaderType = "mp3";
	private String mediaReaderExt = "mp3";   
    
	/**
	 * Size of the buffer seek scans for the first frame after an estimated position.
	 */
	public static final int SYNCBLOCKSIZE = 10 * 1024;
	/**
	 * syncHeader receives each frame's 4 header bytes, packetHeader is the single byte put before
	 * them in every payload, and workBuffer is scratch for a chunk header of up to 12 bytes; the
	 * buffers are shared across calls, so frame writes use them only under the lock.
	 */
	private byte syncHeader[] = null;
    private byte packetHeader[] = null;
    private byte workBuffer[] = null;
    
    private MediaReaderItem mediaReaderItem = null;
	private MediaReaderMP3NodeData nodeData = null;

	/**
	 * Fields from frequency to channels come from the first frame read in readMetadata, and close
	 * resets most of them.
	 */
	private int frequency = 0;
	private int bitrate = 0;
	private int samplesPerFrame = 0;
    private long streamSize = 0;
	/**
	 * Bytes before the first frame and after the last; streamSize is the audio region between
	 * them, which seek uses to scale timecodes to offsets.
	 */
	private long headerOffset = 0;
	private long tailOffset = 0;
	private long maxFrames = 0;
	/**
	 * Milliseconds, with -1 meaning not computed yet; a value of 0 or less after open makes both
	 * writePackets overloads report end at once and makes seek fall back to the start.
	 */
	private long duration = -1;
	private int channels = 0;
	/**
	 * Serialized onID3 and onMetaData messages as ByteBuffers, or null when decodeID3V2Tags found
	 * neither tags nor a positive duration.
	 */
	private List metaData = null;
	/**
	 * When true, writePackets sends no audio and reports end immediately, leaving only the
	 * metadata.
	 */
	private boolean justID3Tags = false;
	private boolean readID3Tags = true;

	private String basePath = "";
	private String mediaName = "";
	private String mediaExtension = "mp3";
	/**
	 * Samples in all frames before the next one to be written; each frame's timecode comes from
	 * this value and not from a running sum of rounded times, so rounding never accumulates.
	 */
	private long currentSample = 0;
	private boolean bitrateErrorSent = false;
	/**
	 * Read-ahead window for the wrapper; the trigger defaults to half of it and can be overridden
	 * in setProperties.
	 */
	private int readAheadSize = 16384;
	private int readAheadTrigger = readAheadSize / 2;
	private String randomAccessReaderClass = "com.lanteza.io.DirectRandomAccessReader";
	private IApplicationInstance appInstance = null;
	/**
	 * Enables measuring real frame sizes over a window of frames to replace the header-based frame
	 * count for constant-bitrate files.
	 */
	private boolean calculateMoreAccurateFrameSize = false;
	private int calculateMoreAccurateFrameWindow = 100;
	private boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	
	/**
	 * The 12-byte workBuffer fits the largest chunk header; the initial packetHeader byte is
	 * replaced in readMetadata once the rate and channels are known.
	 */
	public MediaReaderMP3()
	{
		super();
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = 0x2F;
	}

	/**
	 * Must run before init, because init reads readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass to build the readers; values set later do not affect readers that
	 * already exist.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean("mp3JustID3Tags", false);
		readID3Tags = props.getPropertyBoolean("mp3ReadID3Tags", readID3Tags);
		readAheadSize = props.getPropertyInt("mp3ReadAheadSize", readAheadSize);
		// The trigger is reset to half of the new size before its own property is read, so
		// mp3ReadAheadSize 32768 with no trigger property gives a trigger of 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt("mp3ReadAheadTrigger", readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean("calculateMoreAccurateFrameSize", calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt("calculateMoreAccurateFrameWindow", calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("MediaReaderMP3.mp3ReadAheadSize: " + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("MediaReaderMP3.mp3ReadAheadTrigger: " + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("MediaReaderMP3.mp3JustID3Tags: " + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("MediaReaderMP3.mp3ReadID3Tags: " + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("MediaReaderMP3.randomAccessReaderClass: " + randomAccessReaderClass);
		}
	}
	
	
	public void setMediaReaderItem(MediaReaderItem item)
	{
		mediaReaderItem = item;
	}

	
    /**
     * Requires setMediaReaderItem first, since the file extension comes from that item; no file is
     * opened here, only reader objects are built.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
    {
    	this.appInstance = appInstance;
    	this.stream = stream;
    	// Using the stream as the monitor lets code elsewhere that locks the stream exclude this
    	// reader's frame work.
    	if (stream != null)
    		lock = stream;
    	
    	this.mediaReaderType = this.mediaReaderType.toLowerCase();
    	mediaReaderExt = this.mediaReaderType;

    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	mediaExtension = mediaReaderItem.getFileExtension();

    	// fileReader reads through fileStream, so both are closed and reopened together in close
    	// and open.
    	fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
    	fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize,readAheadTrigger);
	}

    
    /**
     * Any exception, including the zero-duration error from readMetadata, is logged here rather
     * than thrown, so callers check isOpen or the duration to learn whether the file is usable.
     */
    public void open(String mediaName, String prefixName)
	{
  		synchronized(lock)
  		{
        	// Reopening an open reader first closes it, which also resets the derived values
        	// before they are read again.
        	if(fileStream.isOpen())
    			close();
    		
    		try
    		{
				fileStream.open();
				fileReader.open();
				
		        bitstream = new Bitstream(fileReader);
				
				// Reset before readMetadata, so the outer log line only appears when readMetadata
				// logged nothing itself.
				errorReported = false;
				readMetadata();
			}
			catch (Exception e)
			{
				if (!errorReported)
				    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("open: "+e.toString());
				errorReported = true;
			}
  		}
	}

	/**
	 * Each reader has its own try block so that a failure closing fileReader still lets fileStream
	 * close.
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
    					WMSLoggerFactory.getLogger(null).debug("MediaReaderMP3.close[fileReader]");
    					fileReader.close();
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("close[fileReader]: "+e.toString());
    			}
    			try
    			{
    				if (fileStream != null)
    				{
    					WMSLoggerFactory.getLogger(null).debug("MediaReaderMP3.close[fileStream]");
    					fileStream.close();
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("close[fileStream]: "+e.toString());
    			}

				// Setting duration back to -1 makes getDuration compute it again from the file
				// instead of returning a stale value.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				bitrate = 0;
      		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("close: "+e.toString());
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
	 * Reads the first frame for rate, bitrate and frame count, optionally refines the count, sets
	 * packetHeader, then rewinds so playback starts at the first frame; each stage logs and moves
	 * on if it fails, and only a non-positive duration is thrown.
	 */
	private void readMetadata() throws Exception
	{
		Header hdr = null;
		try
		{
			hdr = bitstream.readFrame();
			if (hdr != null)
			{
				frequency = hdr.frequency();
				bitrate = hdr.bitrate();
				samplesPerFrame = hdr.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// The stream size excludes the leading offset and trailing part Bitstream reports,
				// so frame counts and seek offsets only cover audio data.
				streamSize = fileStream.length() - headerOffset - tailOffset;
				isVBR = hdr.vbr();
				int _maxFrames = hdr.max_number_of_frames((int) streamSize);
				maxFrames = _maxFrames;
				// Example: 44100 Hz, 1152 samples per frame and 10000 frames give
				// 1000*1152*10000/44100 = 261224.49, rounded to 261224 ms.
				if (frequency > 0)
					duration = Math.round(1000 * (double)samplesPerFrame * (double)maxFrames / frequency);
				else
					duration = 0;

				// Only mono gives 1 channel and the three two-channel modes give 2; any other mode
				// leaves channels at its previous value.
				switch(hdr.mode())
				{
					case Header.SINGLE_CHANNEL:
						channels = 1;
						break;

					case Header.DUAL_CHANNEL:
						channels = 2;
						break;

					case Header.STEREO:
						channels = 2;
						break;

					case Header.JOINT_STEREO:
						channels = 2;
						break;
				}

				// Tags are decoded through a separate reader, so the bitstream position is not
				// disturbed; the onMetaData duration written there is the first-frame value,
				// because the refinement below runs after this call.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("open[1]: "+e.toString());
			errorReported = true;
		}
		try
		{
			// estimate the frame count from the average size of the first frames
			if (calculateMoreAccurateFrameSize && !isVBR)
			{
				// The first pass only records the position; each later pass adds the bytes the
				// previous frame took, stopping after window+1 sizes or at the last frame.
				bitstream.rewind();
				long filePos = -1;
				long _maxFrames = 0;
				int frameSize = 0;
				while(true)
				{
					if (filePos > 0)
					{
						frameSize += (int)(fileReader.getFilePointer() - filePos);
						_maxFrames++;
						if (_maxFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					filePos = fileReader.getFilePointer();
					Header _hdr = bitstream.readFrame();
					if (_hdr == null)
						break;
					bitstream.closeFrame();
				}
				if (_maxFrames > 0)
				{
					double averageFrameSize = ((double)frameSize/_maxFrames);
					if (averageFrameSize > 0)
					{
						// Example: a 4,000,000-byte stream with an average frame of 417.6 bytes
						// gives round(9578.5) = 9579 frames, and the duration is computed again
						// from that count.
						maxFrames = (int) Math.round((double)streamSize / averageFrameSize);			
						if (frequency > 0)
							duration = Math.round(1000 * (double)samplesPerFrame * (double)maxFrames / frequency);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("open[2]: "+e.toString());
			errorReported = true;
		}		
		try
		{
			// Rewinding here is what puts playback at the first frame, since the measuring loop
			// above has consumed frames.
			bitstream.rewind();
			// Base 34 plus channels-1 sets the low bit for two channels, then the frequency band
			// ORs in bits 2 and 3; for 44100 Hz stereo, 34+1 = 35, and 35 | 0x0C = 47.
			packetHeader[0] = 34;
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;
			
			// A capable client replaces the whole byte with 46, plus 1 for two or more channels,
			// whatever the frequency.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 46;
				if (channels >= 2)
					packetHeader[0] |= 1;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("open[2]: "+e.toString());
			errorReported = true;
		}
		
		// Runs even if the stages above failed, so a file with no readable frame always fails open
		// through this exception.
		if (duration <= 0)
		{
			// we had problems reading any frames
			throw new Exception("MP3 file format not valid. Zero duration. Seek will not function properly: "+mediaName);
		}
	}

	private boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
    		IClient client = stream.getClient();
    		if (client != null)
    		{
    			int flashVer[]={9,0,0,0};
    			if (client.testFlashVersion(flashVer) >= 0)
    			{
    				return true;
    			}
    		}
		}
		return false;
	}
		
	/**
	 * Builds the onID3 object from ID3v2 frames and ID3v1 fields, renaming keys through the
	 * virtual host's tag map, then serializes it together with an onMetaData message that carries
	 * the duration.
	 */
	private void decodeID3V2Tags()
	{
		IRandomAccessReader rar = null;
		try
		{
			// Opens its own reader on the same file so tag parsing never moves the playback
			// reader's position.
			rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	    	rar.open();
			
			int propertyCount = 0;
			
			AMFDataObj onID3Obj = new AMFDataObj();
			MP3File tag = new MP3File(rar,false);
			if (tag != null)
			{
				Map mp3TagMap = null;
				// Without a stream there is no virtual host, so an empty map means every tag keeps
				// its own key.
				if (stream != null)
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					mp3TagMap = new HashMap();
				if (tag.hasID3v2Tag())
				{
					Iterator i = tag.getID3v2Tag().iterator();
					while (i.hasNext())
					{
						String keyVal = "unknown";
						String valVal = "unknown";
						try
						{
							AbstractID3v2Frame frm = (AbstractID3v2Frame) i.next();
						    AbstractMP3FragmentBody body = frm.getBody();
							if (body != null)
							{
								// Lookup uses at most the first 4 characters of the frame
								// identifier, but the unmapped case stores the full identifier as
								// the key.
								String key = frm.getIdentifier();
								keyVal = key;
								int keylen = key.length();
								if (keylen > 4) keylen = 4;
								key = key.substring(0, keylen);
								String value = body.getBriefDescription();
								valVal = value;
								if (value != null)
								{
									// A map entry with a name property renames the tag; an entry
									// without one or no entry keeps the identifier.
									Map prop = (Map)mp3TagMap.get(key);
									if (prop != null)
									{
										String propname = (String)prop.get("name");
										if (propname != null)
										{
											onID3Obj.put(propname, new AMFDataItem(value));
										}
										else
										{
											onID3Obj.put(keyVal, new AMFDataItem(value));										
										}
									}
									else
									{
										onID3Obj.put(keyVal, new AMFDataItem(value));
									}
									// Counts only frames that had a body and a non-null brief
									// description; errors in one frame are logged and the loop
									// goes on to the next.
									propertyCount++;
								}
							}							
						}
						catch (UnsupportedOperationException e)
						{
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("decodeID3V2Tags: body): key:"+keyVal+" value:"+valVal+" error:"+e.toString());
						}
						catch (Exception e)
						{
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("decodeID3V2Tags: body): key:"+keyVal+" value:"+valVal+" error:"+e.toString());
						}
					}
				}
				
				// Each ID3v1 field is read in its own try block under a v1-prefixed key, so one
				// failing field does not drop the others, and only non-empty values are stored.
				if(tag.hasID3v1Tag())
				{
					AbstractID3v1 id3v1tag = tag.getID3v1Tag();
					try
					{
						if (id3v1tag.getSongTitle() != null && id3v1tag.getSongTitle().length() > 0)
						{
							String key = "v1SongTitle";
							String value = id3v1tag.getSongTitle();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1SongTitle: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1SongTitle: "+e.toString());
					}
					try
					{
						if (id3v1tag.getLeadArtist() != null && id3v1tag.getLeadArtist().length() > 0)
						{
							String key = "v1LeadArtist";
							String value = id3v1tag.getLeadArtist();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1LeadArtist: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1LeadArtist: "+e.toString());
					}
					try
					{
						if (id3v1tag.getAlbumTitle() != null && id3v1tag.getAlbumTitle().length() > 0)
						{
							String key = "v1AlbumTitle";
							String value = id3v1tag.getAlbumTitle();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));	
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1AlbumTitle: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1AlbumTitle: "+e.toString());
					}
					try
					{
						if (id3v1tag.getYearReleased() != null && id3v1tag.getYearReleased().length() > 0)
						{
							String key = "v1YearReleased";
							String value = id3v1tag.getYearReleased();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));	
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1YearReleased: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1YearReleased: "+e.toString());
					}
					try
					{
						if (id3v1tag.getSongComment() != null && id3v1tag.getSongComment().length() > 0)
						{
							String key = "v1SongComment";
							String value = id3v1tag.getSongComment();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));	
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1SongComment: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1SongComment: "+e.toString());
					}
					try
					{
						if (id3v1tag.getSongGenre() != null && id3v1tag.getSongGenre().length() > 0)
						{
							String key = "v1SongGenre";
							String value = id3v1tag.getSongGenre();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));	
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1SongGenre: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1SongGenre: "+e.toString());
					}
					try
					{
						if (id3v1tag.getTrackNumberOnAlbum() != null && id3v1tag.getTrackNumberOnAlbum().length() > 0)
						{
							String key = "v1TrackNumberOnAlbum";
							String value = id3v1tag.getTrackNumberOnAlbum();
							Map prop = (Map)mp3TagMap.get(key);
							if (prop != null)
							{
								String propname = (String)prop.get("name");
								onID3Obj.put(propname, new AMFDataItem(value));
							}
							else
								onID3Obj.put(key, new AMFDataItem(value));	
							propertyCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug("v1TrackNumberOnAlbum: "+e.toString());
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("v1TrackNumberOnAlbum: "+e.toString());
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			// Reset on every call, so a file with no tags and no positive duration leaves
			// getMetadata returning null.
			metaData = null;
			if (propertyCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				AMFDataList onID3List = new AMFDataList();
				if (logger != null)
				{
					// Walks the stored keys by index only for debug output; the logger is null
					// when debug is off so this is skipped.
					for (int i=0; i<propertyCount; i++)
					{
						String key = onID3Obj.getKey(i);
						AMFDataItem item = (AMFDataItem)onID3Obj.get(key);
						logger.debug("onID3: "+key+"="+item.toString());
					}
				}
				// The message is a list of the name string followed by the object, serialized to
				// AMF bytes.
				onID3List.add(new AMFDataItem("onID3"));
				onID3List.add(onID3Obj);
				byte data[] = onID3List.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}

			if (duration > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				AMFDataObj onMetaDataObj = new AMFDataObj();
				// Converted to seconds, so 261224 ms is sent as 261.224.
				double _duration = (double)duration/1000.0;
				onMetaDataObj.put("duration", new AMFDataItem(_duration));
				if (logger != null)
				{
					logger.debug("onMetaData: duration="+_duration);
				}
				AMFDataList onMetaDataList = new AMFDataList();
				onMetaDataList.add(new AMFDataItem("onMetaData"));
				onMetaDataList.add(onMetaDataObj);
				byte data[] = onMetaDataList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("decodeID3V2Tags: "+e.toString());
			e.printStackTrace();
		}
		
		// Runs after both success and failure so the tag reader is always released.
		try
		{
			if (rar != null)
				rar.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("decodeID3V2Tags: "+e.toString());
		}	
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Only moves the bitstream; currentSample is left unchanged.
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
	 * Integer division truncates: at 44100 Hz, sample 11520 gives 11520000/44100 = 261 ms, and a
	 * zero frequency would throw, which the duration checks guard against.
	 */
	private long sample2TC(long sample)
	{
		return (sample * 1000) / frequency;
	}
	
	/**
	 * Inverse of sample2TC with the same truncation: 261 ms at 44100 Hz gives sample 11510, not
	 * 11520.
	 */
	private long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}
	
	/**
	 * Called around the slow read and scan in seek to keep the client marked active.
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
	 * Scales the timecode to a byte offset in the audio region, scans a block from there for the
	 * first frame, and returns that position with a sample count scaled the same way; a
	 * start-of-audio result is the fallback for every failure except a missing file.
	 */
	public PlaylistSeekResult seek(long tc, int seekType)
	{
    	if (tc <= 0)
    		tc = 0;

   	
    	// A missing file is the one case that returns null.
    	if (!fileStream.exists())
    		return null;
    	
    	PlaylistSeekResult result = null;
    	if (duration > 0)
    	{
        	// Timecodes are clamped to 0..duration, so a request past the end targets the end of
        	// the audio region.
        	if (tc > duration)
        		tc = duration;
        	long filePos = -1;
	       	long sample = 0;

        	IRandomAccessReader rar = null;
	       	if (tc <= 0)
	       	{
	       		filePos = headerOffset;
	       		sample = 0;
	       	}
	       	else
			{
	    		// Example: headerOffset 1000, streamSize 4,000,000, duration 240000 and tc 60000
	    		// give 1000 + 1,000,000 = 1,001,000.
	    		long estFilePos = headerOffset + (streamSize * tc / duration);
	    		if (estFilePos >= headerOffset + streamSize)
	    		{
	    			filePos = headerOffset + streamSize;
	    			sample = maxFrames * samplesPerFrame;
	    		}
	    		else
	    		{
					try
					{
						rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						rar.open();
						
						long buflen = SYNCBLOCKSIZE;
						// Near the end of the file the start steps back one average frame and the
						// block shrinks to the rest of the file; with length 1,000,000, estimate
						// 995,000 and a 418-byte frame, the scan starts at 994,582 and reads 5,418
						// bytes.
						if (estFilePos + buflen > rar.length())
						{
	        	    		long _frameSize = 256;
	        	    		if (maxFrames > 0)
	        	    			_frameSize = streamSize/maxFrames;
	        	    		if (_frameSize < estFilePos && _frameSize > 0)
	        	    			estFilePos -= _frameSize;
	        	    		buflen = rar.length() - estFilePos;
						}
						rar.seek(estFilePos);
						
						byte buf[] = new byte[(int)buflen];
						touchClient();
						rar.read(buf, 0, buf.length);
						touchClient();
						// A negative result means no frame was found in the block.
						int offset = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
	        	    	touchClient();
						if (offset >= 0)
						{
							filePos = estFilePos + offset;
							// Example: 1000 frames of 1152 samples, tc 30000 and duration 60000
							// give sample 576000, and sample2TC of that becomes the reported time.
							sample = (maxFrames * samplesPerFrame * tc) / duration;
						}
						else
						{
							// A target past 95% of the duration with no frame found in the
							// remaining bytes is treated as the end of the audio.
							if ((tc*100.0)/duration > 95)
							{
								filePos = headerOffset + streamSize;
			    				sample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{
					}
	    		}
	    	}
	       	
	       	// The scan reader is closed on every path; exceptions from the scan and the close are
	       	// dropped so the fallback result below applies.
	       	try
	       	{
				if(rar!=null)
					rar.close();
			}
	       	catch (Exception e)
	       	{
			}
	       	rar = null;
			
			// filePos stays -1 when the scan failed, which sends control to the fallback.
			if (filePos >= 0)
			{
				result = new PlaylistSeekResult(0);
				result.setResults(new MP3StreamPosition(filePos, sample), sample2TC(sample), 8, 0);
				result.setVideoStreamPos(null);
			}
    	}
   		// Without a duration, or when no position was found, playback restarts at headerOffset
   		// with time 0.
   		if (result == null)
		{
    		result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
   	
   		return result;
	}

	/**
	 * Pairs the sample count with fileStream's pointer; a failure still returns the position with
	 * whatever fields were set.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition pos = new MP3StreamPosition();

		try
		{
			pos.setSample(currentSample);
    		if (fileStream != null)
    			pos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("getFilePointer: "+e.toString());
		}
		return pos;
	}

	/**
	 * The argument must be an MP3StreamPosition or the cast throws; the seek goes to fileReader
	 * because that is where the bitstream reads.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{   		
		MP3StreamPosition pos2 = (MP3StreamPosition)pos;
		try
		{
			if (fileReader != null)
				fileReader.seek(pos2.getFilePos());
			currentSample = pos2.getSample();
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("getFilePointer: "+e.toString());
		}
	}

	/**
	 * Does nothing for this reader and reports zero bytes written.
	 */
	public int rewriteLastPacket(int type, long streamPosSample, boolean sendAbsTCReq, IMediaStream stream, OutputStream outputStream, AMFObj outputState, PlaylistCursor readCursor, long[] trackCounters, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback()
	{
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj outputState, AMFObj outputVideoState, AMFObj outputAudioState, PlaylistCursor readCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] trackCounters,  FastPlaySettings fastPlaySettings, boolean sendAbsTCReq)
	{
		return 0;
	}

	/**
	 * Decodes frames one at a time and writes each as an RTMP message with a compressed chunk
	 * header, its payload split into chunks of the write control's chunk size; it stops after one
	 * frame when maxTC is 0, otherwise once lastTC reaches maxTC, and reports end only when the
	 * file runs out of frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj outputState, AMFObj outputVideoState, AMFObj outputAudioState, PlaylistCursor readCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] trackCounters,  FastPlaySettings fastPlaySettings, boolean sendAbsTCReq)
	{
		int totalPacketSize = 0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalPacketSize;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalPacketSize;
		}
		
		// Only the null check is locked; frames are decoded outside the lock and processed inside
		// it.
		synchronized(lock)
  		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalPacketSize;
			}
  		}

		Header hdr = null;
		int numPackets = 0;
		long maxTC = writeControl.getMaxTC();
		long lastTC = readCursor.getLastAudioTC();
		// Local copies of lastTC and currentSample are written back to the cursor and field after
		// each frame, so a break leaves consistent values.
		long currentSample = this.currentSample;
		try
		{
			while((hdr = bitstream.readFrame()) != null)
			{
				synchronized(lock)
		  		{
					if (readCursor.isBreakLoop())
						break;
					
					// Read before the flag is cleared below; an absolute-time frame or a new
					// output state forces a full header.
					boolean sendAbs = readCursor.isSendAbsAudioTC();
					
					int packetLen = bitstream.framesize;
					if (packetLen > 0)
					{
	    				int streamId = outputState.getId();
	    				int streamSrc = (int)this.stream.getSrc();
	    				// Message length is the frame bytes plus the 1-byte packetHeader and the
	    				// 4-byte sync header.
	    				int streamSize = packetLen + 5;
	    				int streamType = 8;
						boolean hdrDiff = (outputState.isNew() | sendAbs);
						outputState.setNew(false);

	    				long streamTC = 0;
	    				if (readCursor.isSendAbsAudioTC())
	    				{
	    					readCursor.setSendAbsAudioTC(false);

	    					streamTC = sample2TC(currentSample) + readCursor.getStartTCOffset();
	    					// A negative absolute time drops the frame without advancing
	    					// currentSample, and the loop moves to the next frame.
	    					if (streamTC < 0)
	    					{
	    						bitstream.closeFrame();
	    						continue;
	    					}
	    				}
	    				else
	    					streamTC = sample2TC(currentSample) - lastTC;
	    				
	    				lastTC += streamTC;
	    				currentSample += samplesPerFrame;
	    				readCursor.setLastAudioTC(lastTC);
	    				readCursor.incAudioPacketCount();
	    				readCursor.setLastTC(lastTC);
	    				this.currentSample = currentSample;
	    				
	    				results.setLastTC(lastTC);
	    				results.incAudioPackets();

	    				numPackets++;

	    				// rtmp header
	    				int rtmpHdrSize = 1;
	    				// The header then carries 0 while lastTC and the cursor still advance by
	    				// the real time.
	    				if (sendAbsTCReq)
	    					streamTC = 0;

	    				workBuffer[0] = (byte)(0xFF & streamId);

	    				// Header bytes are laid out as id, time (1-3), size (4-6), type (7),
	    				// source (8-11), and any change forces every later field: a new source
	    				// gives 12 bytes, a new size 8, a new time 4, and no change 1.
	    				if (hdrDiff || outputState.getSrc() != streamSrc)
	    				{
	    					workBuffer[8] = (byte)(0xFF & streamSrc);
	    					workBuffer[9] = (byte)(0xFF & (streamSrc >> 8));
	    					workBuffer[10] = (byte)(0xFF & (streamSrc >> 16));
	    					workBuffer[11] = (byte)(0xFF & (streamSrc >> 24));

	    					outputState.setSrc(streamSrc);

	    					rtmpHdrSize += 4;
	    					hdrDiff = true;
	    				}
	    				if (hdrDiff || outputState.getSize() != streamSize)
	    				{
	    					workBuffer[4] = (byte)(0xFF & (streamSize >> 16));
	    					workBuffer[5] = (byte)(0xFF & (streamSize >> 8));
	    					workBuffer[6] = (byte)(0xFF & streamSize);
	    					workBuffer[7] = (byte)streamType;

	    					outputState.setSize(streamSize);
	    					outputState.setType(streamType);

	    					rtmpHdrSize += 4;
	    					hdrDiff = true;
	    				}

						boolean fourByteTS = false;
	    				if (hdrDiff || outputState.getTimecode() != streamTC)
	    				{
	    					// Times of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and send
	    					// the full 4-byte time after the header.
	    					if (streamTC >= 0xFFFFFF)
	    					{
	    						workBuffer[1] = (byte)0xFF;
	    						workBuffer[2] = (byte)0xFF;
	    						workBuffer[3] = (byte)0xFF;
	    						fourByteTS = true;
	    					}
	    					else
	    					{
	    						workBuffer[1] = (byte)(0xFF & (streamTC >> 16));
	    						workBuffer[2] = (byte)(0xFF & (streamTC >> 8));
	    						workBuffer[3] = (byte)(0xFF & streamTC);
	    					}

	    					outputState.setTimecode(streamTC);

	    					rtmpHdrSize += 3;
	    					hdrDiff = true;
	    				}
	    				
	    				// start stream marker
						if (streamId >= 64)
						{
			    			byte extraHdr[] = new byte[2];
							switch (rtmpHdrSize)
							{
								case 12:
									extraHdr[0] = 0x00;
									break;	
								case 8:
									extraHdr[0] = 0x40;
									break;	
								case 4:
									extraHdr[0] = (byte)0x80;
									break;	
								case 1:
									extraHdr[0] = (byte)0xC0;
									break;	
							}
			       			extraHdr[1] = (byte)((streamId - 64)&0xff);

			       			outputStream.write(extraHdr, 0, 2);
			       			outputStream.write(workBuffer, 1, rtmpHdrSize - 1);
			       			totalPacketSize += rtmpHdrSize + 1;
						}
						else
						{
							// For smaller ids the same size bits are ORed into byte 0; a 12-byte
							// header keeps the top bits at zero.
							switch (rtmpHdrSize)
							{
								case 4:
									workBuffer[0] |= 0x80;
									break;	
								case 8:
									workBuffer[0] |= 0x40;
									break;	
								case 1:
									workBuffer[0] |= (byte)0xC0;
									break;	
							}
			    			// end start stream marker
							outputStream.write(workBuffer, 0, rtmpHdrSize);
							totalPacketSize += rtmpHdrSize;
						}
						// write 4 byte timestamp
		    			if (fourByteTS)
		    			{
				    		workBuffer[0] = (byte)(0xFF & (streamTC >> 24));
				    		workBuffer[1] = (byte)(0xFF & (streamTC >> 16));
				    		workBuffer[2] = (byte)(0xFF & (streamTC >> 8));
				    		workBuffer[3] = (byte)(0xFF & streamTC);
						    outputStream.write(workBuffer, 0, 4);
							totalPacketSize += 4;
		    			}

						// The first chunk carries the packetHeader byte and the frame's 4 sync
						// bytes before the frame_bytes data.
						hdr.getSyncHeader(syncHeader);
						outputStream.write(packetHeader, 0, 1);
						totalPacketSize += 1;
						outputStream.write(syncHeader, 0, 4);
						totalPacketSize += 4;
						// trackCounters[1] counts frames here and trackCounters[0] receives the
						// byte total at the end.
						trackCounters[1]++;
						
						if (streamSize > 0)
						{
							int size = bitstream.framesize;
							int currRead = 0;
							// Starting at 5 shortens the first chunk by the 5 prefix bytes already
							// written; with chunk size 128 and 413 frame bytes, chunks carry 123,
							// 128, 128 and 34 bytes.
							int offset = 5;
							while (true)
							{	
								// Each later chunk gets a 1-byte header (or 2 bytes for ids of 64
								// or more) and repeats the extended time when one was used.
								if (offset == 0)
								{
									// start marker
									if (streamId >= 64)
									{
										workBuffer[0] = (byte)0xC0;
									    workBuffer[1] = (byte)((streamId - 64)&0xff);
									    outputStream.write(workBuffer, 0, 2);
									    totalPacketSize += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xFF & streamId | 0xC0);
									    outputStream.write(workBuffer, 0, 1);
									    totalPacketSize += 1;
									}

									if (fourByteTS)
									{
							    		workBuffer[0] = (byte)(0xFF & (streamTC >> 24));
							    		workBuffer[1] = (byte)(0xFF & (streamTC >> 16));
							    		workBuffer[2] = (byte)(0xFF & (streamTC >> 8));
							    		workBuffer[3] = (byte)(0xFF & streamTC);
									    outputStream.write(workBuffer, 0, 4);
										totalPacketSize += 4;
									}
								}
								int chunkSize = readCursor.getWriteControl().getChunkSize() - offset;
								
								if (chunkSize > size - currRead)
									chunkSize = size - currRead;

								try
								{
									// A failed write is logged and the loop continues;
									// totalPacketSize then leaves out the chunk that failed.
									outputStream.write(bitstream.frame_bytes, currRead, chunkSize);
									totalPacketSize += chunkSize;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.writePackets: Problem reading input file["+currRead+":"+chunkSize+"]: "+e.toString());
								}

								currRead += chunkSize;
								offset = 0;

								if (currRead == size)
									break;
							}
						}
						bitstream.closeFrame();

						// maxTC 0 means one frame per call.
						if (maxTC == 0)
						{
							if (numPackets > 0)
								break;
						}
						else
						{
							if (lastTC >= maxTC)
								break;
						}
					}
					else
					{
						// A non-positive frame size ends this call without reporting end of
						// stream; the error is logged once per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.writePackets: Negative frame size ("+bitstream.framesize+"). May be due to unsupported MP3 bitrate higher than 128 kbps.");
							bitrateErrorSent = true;
						}
						break;
					}						
		  		}
			}	
			// A break from the cursor, the time limit or a bad frame leaves hdr non-null, so only
			// running out of frames sets hit end.
			if (hdr == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("writePackets: "+e.toString());
            e.printStackTrace();
		}
		results.setTotalSize(totalPacketSize);
		trackCounters[0] += totalPacketSize;
		
		return totalPacketSize;
	}

	/**
	 * Returns the cached duration when open set it; otherwise it computes the value again from the
	 * file's first frame through its own reader, returning 0 if that fails.
	 */
	public long getDuration()
	{     	
    	long _duration = 0;
    	
    	if (duration >= 0)
    		return duration;
    	
    	boolean _isVBR = false;
    	int _frequency = 0;
    	int _samplesPerFrame = 0;
    	long _streamSize = 0;
    	long calcDuration = 0;
    	
    	long _maxFrames = 0;
    	Header hdr = null;
        Bitstream bs = null;
        IRandomAccessReader rar = null;
		try
		{
			rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			rar.open();
			bs = new Bitstream(rar);
			hdr = bs.readFrame();
			if (hdr != null)
			{
				_frequency = hdr.frequency();
				_samplesPerFrame = hdr.samples_per_frame();
				long _headerOffset = bs.header_pos();
				long _tailOffset = bs.tail_size();
				// Same formula as readMetadata, using local values so the open reader's fields
				// stay untouched.
				_streamSize = rar.length() - _headerOffset - _tailOffset;
				_isVBR = hdr.vbr();
				_maxFrames = hdr.max_number_of_frames((int) _streamSize);
				if (_frequency > 0)
					calcDuration = Math.round(1000 * (double)_samplesPerFrame * (double)_maxFrames / _frequency);
				else
					calcDuration = 0;
				bs.closeFrame();
			}
			bs.close();
			rar.close();
			_duration = calcDuration;
		}
		catch (Exception e)
		{
		}
		// Optional refinement as in readMetadata; any exception there is dropped and the
		// first-frame value is returned.
		try
		{
			if (calculateMoreAccurateFrameSize && !_isVBR)
			{
				bs.rewind();
				long filePos = -1;
				long i = 0;
				int frameSize = 0;
				while(true)
				{
					if (filePos > 0)
					{
						frameSize += (int)(rar.getFilePointer() - filePos);
						i++;
						if (i > calculateMoreAccurateFrameWindow)
							break;
					}
					filePos = rar.getFilePointer();
					Header _hdr = bs.readFrame();
					if (_hdr == null)
						break;
					bs.closeFrame();
				}
				if (i > 0)
				{
					double averageFrameSize = ((double)frameSize/i);
					if (averageFrameSize > 0)
					{
						_maxFrames = (int) Math.round((double)_streamSize / averageFrameSize);			
						if (_frequency > 0)
							calcDuration = Math.round(1000 * (double)_samplesPerFrame * (double)_maxFrames / _frequency);
						_duration = calcDuration;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			if (rar != null)
				rar.close();
		}
		catch (Exception e)
		{
		}
		rar = null;   	
		hdr = null;
		return _duration;
	}
	
	/**
	 * Returns 0 only before init.
	 */
	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}
	
	/**
	 * Uses fileStream, so init must have run.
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
	 * Sends nothing and reports zero bytes for this reader.
	 */
	public int sendZeroLengthPacket(int type, int id, boolean padding, IMediaStream stream, OutputStream outputStream, AMFObj outputState, PlaylistCursor readCursor, PlaylistWriteControl writeCursor, PlaylistReaderWriteResults results, long[] trackCounters, boolean isSeek)
    {
    	return 0;
    }

	/**
	 * Same frame loop, timestamp rules and stop conditions as the stream-writing overload, but
	 * each frame becomes an AMFPacket with its absolute lastTC, and its size is counted instead of
	 * chunk headers.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor readCursor, PlaylistWriteControl writeCursor, PlaylistReaderWriteResults results, long[] trackCounters, FastPlaySettings fastPlaySettings)
	{
		int totalPacketSize = 0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return totalPacketSize;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalPacketSize;
		}
		
		synchronized(lock)
  		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return totalPacketSize;
			}
  		}

		Header hdr = null;
		int numPackets = 0;
		long maxTC = writeCursor.getMaxTC();
		long lastTC = readCursor.getLastAudioTC();
		long currentSample = this.currentSample;
		try
		{
			while((hdr = bitstream.readFrame()) != null)
			{
				synchronized(lock)
		  		{
					if (readCursor.isBreakLoop())
						break;
					int packetLen = bitstream.framesize;
					if (packetLen > 0)
					{
	    				long streamTC = 0;
	    				if (readCursor.isSendAbsAudioTC())
	    				{
	    					readCursor.setSendAbsAudioTC(false);
	    					streamTC = sample2TC(currentSample) + readCursor.getStartTCOffset();
	    					if (streamTC < 0)
	    					{
	    						bitstream.closeFrame();
	    						continue;
	    					}
	    				}
	    				else
	    					streamTC = sample2TC(currentSample) - lastTC;
	    				
	    				lastTC += streamTC;
	    				currentSample += samplesPerFrame;
	    				readCursor.setLastAudioTC(lastTC);
	    				readCursor.incAudioPacketCount();
	    				readCursor.setLastTC(lastTC);
	    				this.currentSample = currentSample;
	    				
	    				results.setLastTC(lastTC);
	    				results.incAudioPackets();

	    				numPackets++;
	    				
	    				// The packet's time is set to the running absolute lastTC, not the delta
	    				// used in chunk headers.
	    				AMFPacket amfPacket = createPacket(hdr);
	    				amfPacket.setAbsTimecode(lastTC);
	    				amfPacketList.add(amfPacket);
	    				int size = amfPacket.getSize();
	    				totalPacketSize += size;
	    				
	    				trackCounters[1]++;
						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (numPackets > 0)
								break;
						}
						else
						{
							if (lastTC >= maxTC)
								break;
						}
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.writePackets: Negative frame size ("+bitstream.framesize+"). May be due to unsupported MP3 bitrate higher than 128 kbps.");
							bitrateErrorSent = true;
						}
						break;
					}						
	  			}
			}	
			if (hdr == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("writePackets: "+e.toString());
            e.printStackTrace();
		}
		results.setTotalSize(totalPacketSize);
		trackCounters[0] += totalPacketSize;
		return totalPacketSize;
	}

	/**
	 * Builds a packet of type 8 sized frame size + 5: byte 0 is packetHeader, bytes 1-4 the sync
	 * header and the frame_bytes data from byte 5; it must be called before closeFrame, while
	 * frame_bytes still holds this frame.
	 */
	private AMFPacket createPacket(Header hdr)
	{
		AMFPacket packet = new AMFPacket(8,0, bitstream.framesize + 4 +1);

		try
		{
    		packet.getData()[0] = packetHeader[0];
			hdr.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
    		packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error("MediaReaderMP3.createPacket: "+e.toString());
			e.printStackTrace();
		}
		return packet;
	}
}
