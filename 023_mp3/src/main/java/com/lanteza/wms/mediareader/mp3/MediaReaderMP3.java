/*
 * Reads an MP3 file frame by frame for a media stream and writes each frame out as an audio
 * packet. init builds a random-access reader wrapped in a scheduled read-ahead wrapper, and open
 * hands that wrapper to a javazoom Bitstream; readMetadata then takes frequency, frame count,
 * duration, channel count and a one-byte audio header from the first frame, and collects ID3 tag
 * and duration metadata as serialized AMF lists. seek turns a millisecond timecode into a byte
 * offset by linear interpolation plus a sync search, and setStreamPosition moves the reader there.
 * Both writePackets overloads then pull frames from the bitstream, advance the sample counter and
 * cursor timecodes, and emit either chunked bytes to an output stream or AMFPacket objects. The
 * expected order is setProperties, setMediaReaderItem, init, open, then seek and write calls, with
 * shared state guarded by a lock that is the stream whenever one is given.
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
	 * Number of bytes seek reads at its estimated position when searching for a frame sync, unless
	 * fewer bytes remain before the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10240; 
	/**
	 * Underlying reader for the media file; it is opened and closed here but read only through
	 * fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper around fileStream; the Bitstream reads through it, so its file pointer
	 * tracks decoding progress.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Frame decoder; it is null before open and after close, and the write methods end playback
	 * when they find it null.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Keeps the open and metadata paths from logging more than one error between opens; open
	 * clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open, close, rewind and per-frame writing; init replaces it with the stream when
	 * the stream is non-null, so other code locking that stream excludes these calls too.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.split(37*41, "");
	protected String mediaReaderExt = Base64.split(289/46, "");
	/**
	 * Reused buffer that receives the 4-byte frame sync header of each frame written.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte audio header written before every frame's sync header; readMetadata recomputes it
	 * from channels, frequency and the client check.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for a chunk header of up to 12 bytes, and later for the 4-byte extended
	 * timecode.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null; 
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame=0;
	protected long streamSize=0;
	protected long headerOffset=0;
	protected long tailOffset=0;
	protected long maxFrames=0;
	/**
	 * Duration in milliseconds, where -1 means not yet computed; getDuration returns it directly
	 * when it is 0 or more, and close resets it to -1.
	 */
	protected long duration=-1;
	/**
	 * Total file length in bytes, taken from fileStream during readMetadata.
	 */
	protected long length=0;
	protected int channels=0;
	protected int layers=3;
	protected List metaData = null;
	protected boolean justID3Tags=false;
	protected boolean readID3Tags=true;
	protected boolean readAttachedPictures=true;
	protected String basePath="";
	protected String mediaName="";
	protected String mediaExtension=Base64.split(23-8, "");
	/**
	 * Sample number of the next frame to be written; frames advance it by samplesPerFrame and
	 * setStreamPosition replaces it.
	 */
	protected long currentSample=0;	
	protected boolean bitrateErrorSent=false;
	/**
	 * Read-ahead buffer size handed to the wrapper in init; the trigger defaults to half of it,
	 * for example 8192 for the default 16384.
	 */
	protected int readAheadSize=1024 * 16;
	protected int readAheadTrigger=readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.indexOf("", 11*57);
	protected IApplicationInstance appInstance = null;
	/**
	 * When true, readMetadata and getDuration replace the header-based frame count with one
	 * derived from the measured average frame size, but only for non-VBR files.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frames averaged by that measurement; the scan stops after one more frame gap than
	 * this value.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos=0;
	protected int saveLastAudioSize=0;
	protected Header currentHeader = null;
	/**
	 * Attached pictures found in ID3v2 tags, keyed by picture type, so a later picture of the same
	 * type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// Starting header byte; readMetadata overwrites it once the real channel count and
		// frequency are known.
		this.packetHeader[0] = 0x2f;
	}
		
	/**
	 * Reads reader options from application properties, keeping current field values as defaults;
	 * the read-ahead and reader-class settings reach the reader only if this runs before init.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.justID3Tags = properties.getPropertyBoolean(Base64.split(33*15, ""), false);
		this.readID3Tags = properties.getPropertyBoolean(JSON.indexOf("", 1229/220), this.readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(JSON.indexOf("", 35*41), this.readAttachedPictures);
		this.readAheadSize = properties.getPropertyInt(JSON.indexOf("", 1629/239), this.readAheadSize);
		// The trigger is first reset to half of the new read-ahead size, then replaced by a
		// configured value that defaults to that same half.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = properties.getPropertyInt(Base64.split( 82-23, ""), this.readAheadSize / 2);
		this.randomAccessReaderClass = properties.getPropertyStr(Base64.split( 101-62, ""), this.randomAccessReaderClass);
		this.calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.split( 39-12, ""), this.calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = properties.getPropertyInt(JSON.indexOf("", 7*19), this.calculateMoreAccurateFrameWindow);
			
		// Per-setting debug output, built only when debug logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 179/36, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 802/249, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 53*19)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 39*5, "")+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 17-(-1))+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 1433/252)+randomAccessReaderClass);
		}
	}


	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Requires setMediaReaderItem to have been called first, because the file extension comes from
	 * the media reader item; creates the reader and read-ahead wrapper but does not open them.
	 */
	public void init(IApplicationInstance appInstance,IMediaStream stream, String key, String path, String baseFileName){
		this.appInstance=appInstance;
		this.stream = stream;
		// Switches the lock to the stream object so that stream-level synchronization and this
		// reader share one monitor.
		lock = stream != null ? stream : lock;
        mediaReaderType=mediaReaderType.toLowerCase();
        // The extension field is set to the lowercased type string, replacing its initial value.
        mediaReaderExt=mediaReaderType;
        basePath=path;
        mediaName=baseFileName;
        mediaExtension=mediaReaderItem.getFileExtension();
        fileStream=RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,path,baseFileName,mediaExtension,stream);
        fileReader=new ScheduledRandomAccessReaderWrapper(stream,fileStream,readAheadSize,readAheadTrigger);
        appInstance.notifyMediaReaderInit(this,stream);
	}
	
	/**
	 * Reopens from a clean state: an already open file is closed first, which also resets the
	 * parsed values, before the reader, wrapper and bitstream are rebuilt and metadata is read.
	 */
	public void open(String path, String mediaName)
	{
		synchronized(lock){
			if (fileStream.isOpen()){
				close();
			}
			
			try
			{
				fileStream.open();
				fileReader.open();
				// The bitstream decodes through the read-ahead wrapper, not the raw reader, so its
				// reads are scheduled and buffered.
				bitstream = new Bitstream(fileReader);
				errorReported=false;
				appInstance.notifyMediaReaderOpen(this,stream);
				// readMetadata throws when no positive duration can be found, so a file without a
				// decodable frame ends up in the catch below and the notify call after it is
				// skipped.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this,stream);
			} catch (Exception e) {
				// Only the first failure is logged; errorReported stays set until the next open.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 87+87), e);
				errorReported=true;
			}
		}
	}
	
	/**
	 * Releases the bitstream, wrapper and reader in that order and resets the parsed values; each
	 * close has its own try, so a failure in one does not stop the others.
	 */
	public void close()
	{
		try{
			synchronized(lock){
				if (bitstream != null) {
					bitstream.close();
				}
				// Clearing the bitstream is what makes later writePackets calls report the end of
				// the stream.
				bitstream=null;			
				
				try {
					if (fileReader != null) {
						WMSLoggerFactory.getLogger(null).debug(JSON.indexOf("", 1003/252));
						fileReader.close();
					}
				} catch (Exception exc) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 127-3,""), exc);
				}

				try {
					if (fileStream != null) {
						WMSLoggerFactory.getLogger(null).debug(Base64.split( 29-(-24), ""));
						fileStream.close();
					}
				} catch (Exception exc) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 17*25, ""), exc);
				}
				
				frequency=0;
				samplesPerFrame=0;
				streamSize=0;
				maxFrames=0;
				headerOffset=0;
				tailOffset=0;
				// Reset to -1 so that getDuration recomputes the duration from the file instead of
				// returning a stale value.
				duration=-1;
				length=0;
				bitrate=0;
			}
			// Called outside the lock, but inside the outer try, so a listener failure is only
			// logged.
			appInstance.notifyMediaReaderClose(this,stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 27*59, ""), e);
		}
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}
	
	/**
	 * Parses the first frame header for the stream parameters, optionally refines the frame count,
	 * builds the duration metadata and the per-packet header byte, and throws if no positive
	 * duration resulted; the ID3 tags are decoded before the duration entry is added, so any tag
	 * list comes first in metaData.
	 */
	protected void readMetadata() throws Exception
	{	
		try {
			this.length = fileStream.length();	 
			Header header = bitstream.readFrame();
			if(header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				// The offset of the first frame and the size of trailing tag data are removed from
				// the file length, so streamSize counts only audio frame bytes.
				headerOffset = bitstream.header_pos();
				
				tailOffset = bitstream.tail_size();
				streamSize = length-headerOffset-tailOffset;
				
        		isVBR = header.vbr();
        		// The frame count comes from the header, which may use VBR header information, and
        		// the stream size is cast to int here.
        		maxFrames = header.max_number_of_frames((int)streamSize);
        		if (frequency > 0)
        			duration = Math.round(1000.0 * (double)samplesPerFrame * (double)maxFrames / (double)frequency);
        		else
        			duration = 0L;
				
				// Modes 0 to 2 all carry two channels and only mode 3 is mono; any other value
				// leaves channels unchanged.
				switch(header.mode())
				{
					case 0: // STEREO
						channels=2;
						break;
					case 1: // JOINT_STEREO
						channels=2;
						break;
					case 2: // DUAL_CHANNEL
						channels=2;
						break;
					case 3: // SINGLE_CHANNEL
						channels=1;
						break;
				}
				
				layers = header.layer();
				
				if (this.readID3Tags)
					decodeID3V2Tags();
				
				// Releases the first frame, after which the stream is rewound below before any
				// playback.
				bitstream.closeFrame();
			}
		} catch (Exception exc) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 51*11, ""), exc);
			errorReported=true;
		}
		
		// Measures real frame sizes as file-pointer differences between successive frames and
		// recomputes the frame count; VBR files keep the header-based values because their frame
		// sizes vary.
		if (this.calculateMoreAccurateFrameSize && !isVBR)
		{
			try {
	    		
	    		bitstream.rewind();
	    		long currentFramePos = -1;
	    		int size = 0;
	    		int frameCount = 0;
	    		
	        	do {
	        		// The first pass only records the starting position, so size and frameCount
	        		// count the gaps between frames, each gap being one whole frame.
	        		if (currentFramePos > 0)
	        		{
	        			size += (int)(fileReader.getFilePointer() - currentFramePos);
	        			frameCount++;
	        			
	        			// With the default window of 100 the loop stops once 101 gaps have been
	        			// added to size.
	        			if (frameCount > this.calculateMoreAccurateFrameWindow)
	        				break;
	        		}
	        		
	        		currentFramePos = fileReader.getFilePointer();
	        		
	        		if (bitstream.readFrame() == null)
	        			break;
	
	    			bitstream.closeFrame();
	        	}
	        	while (true);
	        	
	        	if (frameCount > 0)
	        	{
		        	double avgFrameSize = (double)size / (double)frameCount;
		        	if (avgFrameSize > 0)
		        	{
		        		// For example 1,000,000 stream bytes at an average of 417.96 bytes give
		        		// 2393 frames, which at 1152 samples and 44100 Hz is round(62511.02) =
		        		// 62511 ms.
		        		maxFrames = (int)Math.round((double)streamSize / avgFrameSize);
		        		if (frequency > 0)
		        			duration = Math.round(1000.0 * (double)samplesPerFrame * (double)maxFrames / (double)frequency);
		        	}
	        	}
			} catch (Exception exc) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 53+92), exc);
				errorReported=true;
			}
		}
		
		// A duration entry is added only when the duration is positive; the list holds a name item
		// followed by an object with the duration in seconds, a fixed string value, the frequency,
		// and a rate.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj onMetaDataObj = new AMFDataObj();
			
			double durationSec = (double)duration / 1000.0;
			onMetaDataObj.put(Base64.split( 63*47, ""), new AMFDataItem(durationSec));
	
			onMetaDataObj.put(JSON.indexOf("", 27*7), new AMFDataItem(Base64.split(1445/231, "")));
			
			if (frequency > 0)
				onMetaDataObj.put(JSON.indexOf("", 302/77), new AMFDataItem(frequency));
			
			if (streamSize > 0 && duration > 0)
				onMetaDataObj.put(JSON.indexOf("", 56+24), new AMFDataItem(((streamSize*1000)/(duration*1024))));
			
			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add(new AMFDataItem(JSON.indexOf("", 41*21)));
			metaDataList.add(onMetaDataObj);
	
			byte[] metaDataPayload = metaDataList.serialize();
			metaData.add(ByteBuffer.wrap(metaDataPayload));
		}

		try {
			
			// The metadata passes above read frames, so the bitstream goes back to the start
			// before playback begins.
			bitstream.rewind();
			// Builds the header byte from bits: the base value plus one when there are two
			// channels, then bits 0x0c, 0x08 or 0x04 chosen by the first frequency threshold
			// reached, for example 0x22 + 1 | 0x0c for stereo at 44100 Hz.
			packetHeader[0] = 0x22;
	    	packetHeader[0] += channels-1;
	    	if (frequency >= 32000)
	    		packetHeader[0] |= (byte) 0x0c;
	    	else if (frequency >= 22050)
	    		packetHeader[0] |= (byte) 0x08;
	    	else if (frequency >= 11025)
	    		packetHeader[0] |= (byte) 0x04;
	    	
	    	// For clients that pass the check, the header byte is instead the fixed value 0x2e,
	    	// with bit 0x01 added for two or more channels, whatever the frequency.
	    	if (isConfigDecodeCapable(this.stream))
	    	{
	    		packetHeader[0] = 0x2e;
	    		if (channels >= 2)
	    			packetHeader[0] |= (byte) 0x01;
	    	}
		} catch (Exception exc) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 29+8), exc);
			errorReported=true;
		}

    	// Thrown after the header byte has been set, so a failed open still leaves that byte
    	// computed; open catches this exception.
    	if (duration <= 0)
    		throw new Exception(JSON.indexOf("", 37*31) + mediaName);
    	
	}

	
	/**
	 * Returns false without a stream or without a client; otherwise it depends on the client's
	 * version test with an empty requirement list returning 0 or more.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[] {}) >= 0;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3Stream = null;
		try {
			mp3Stream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
			mp3Stream.open();
			int propCount = 0;
			AMFDataObj tagData = new AMFDataObj();

			MP3File mp3File = new MP3File(mp3Stream, false);
			if (mp3File != null)
			{
				// A name-mapping table comes from the virtual host when there is a stream; without
				// a stream an empty map is used, so tag names are kept unchanged.
				Map tagMap = stream!=null?(Map)stream.getStreams().getVHost().getMp3TagMap():new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator tagItr = mp3File.getID3v2Tag().iterator();
					while (tagItr.hasNext())
					{
						// Default type and name strings, which stay in place for the log messages
						// if the frame fails before they are read.
						String tagType = Base64.split( 292/46, "");
						String tagName = Base64.split(-15-(-62), "");
						try {
							AbstractID3v2Frame frameBody = (AbstractID3v2Frame)tagItr.next();
							AbstractMP3FragmentBody body = frameBody.getBody();
							if (body == null)
								continue;
							tagName = frameBody.getIdentifier();
							String frameName = tagName;
							// Identifiers longer than four characters are cut to four for the
							// picture check and the map lookup, while the full identifier is still
							// used as the key when no mapped name applies.
							if (frameName.length() > 4)
								frameName = frameName.substring(0,4);
							
							tagType = body.getBriefDescription();
							// A frame whose body gives no brief description is skipped and not
							// counted.
							if (tagType == null)
								continue;
							
							// Only one frame identifier is treated as a picture; its fields are
							// read by name from the body, and any failure in that read leaves the
							// defaults of encoding 0 and type 0x10.
							if (this.readAttachedPictures && frameName.equals(Base64.split( 3*41, "")))
							{
								int pictureTextEncoding = 0;
								int pictureType = 0x10;
								String pictureMimeType = null;
								String pictureDescription = null;
								byte[] pictureData = null;
								try
								{
									Long lPictureTextEncoding = (Long)body.getObject(Base64.split( 49*9, ""));
									if (lPictureTextEncoding != null)
										pictureTextEncoding = lPictureTextEncoding.intValue();
									Long lPictureType = (Long)body.getObject(JSON.indexOf("", 13-53));
									if (lPictureType != null)
										pictureType = lPictureType.intValue();
									pictureMimeType = (String)body.getObject(Base64.split( 57-38, ""));
									pictureDescription = (String)body.getObject(Base64.split( 60-(-9), ""));
									pictureData = (byte[])body.getObject(Base64.split( -21-(-7), ""));
								}
								catch(Exception objExc)
								{}
								
								// A picture is stored only if its data bytes were read; mime type
								// and description are optional.
								if (pictureData != null)
								{
									ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
									attachedPicture.setTextEncoding(pictureTextEncoding);
									attachedPicture.setPictureType(pictureType);
									attachedPicture.setPictureData(pictureData);
									if (pictureMimeType != null)
										attachedPicture.setMimeType(pictureMimeType);
									if (pictureDescription != null)
										attachedPicture.setDescription(pictureDescription);
									
									attachedPictures.put(new Integer(pictureType), attachedPicture);
								}
							}

								// A mapping entry for the identifier renames the key when it holds
								// a mapped value; with no entry, or an entry without that value,
								// the tag name itself is used.
								Map value = (Map)tagMap.get(frameName);
								if (value != null){
									String mappedValue=(String)value.get(JSON.indexOf("", 6+28));
									if (mappedValue != null){
										tagData.put(mappedValue, new AMFDataItem(tagType));
									}else{
										tagData.put(tagName, new AMFDataItem(tagType));
									}
								}else{
									tagData.put(tagName, new AMFDataItem(tagType));
									
								}
							
							// Counted for every frame that reaches this point, including picture
							// frames, which are also added to the tag object.
							propCount++;
						}
						catch (UnsupportedOperationException exc)
						{
							// Unsupported frame types are logged at debug level only, while other
							// failures are logged as errors; either way the loop moves on to the
							// next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 33-4, "")+tagName+Base64.split( 117+54, "")+tagType+Base64.split( 51-30, "")+exc.toString(),exc);
						}
						catch (Exception exc)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( -40-16, "")+tagName+JSON.indexOf("", 25+125)+tagType+JSON.indexOf("", -52-(-40)), exc);
						}
					}
				}
				// Each ID3v1 field has its own try block, so one failing field does not stop the
				// rest; empty and null fields are skipped.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					try
					{
						if (id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0)
						{
							String keyName= JSON.indexOf("", 715/126);
							String propValue=id3v1.getSongTitle();
							Map value = (Map)tagMap.get(keyName);
							if(value != null)
							{
								// When a mapping entry exists, its mapped value is used as the key
								// without a null check, unlike the ID3v2 path.
								tagData.put((String)value.get(JSON.indexOf("", 61*49)),new AMFDataItem(propValue));
							}else{tagData.put(keyName,new AMFDataItem(propValue));
							}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( -52-(-32), "")+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 34-(-39), ""), exc);
					}

					try
					{
						if (id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0)
						{
							String keyName= JSON.indexOf("", 89-45);
							String propValue=id3v1.getLeadArtist();
							Map value = (Map)tagMap.get(keyName);
							if(value != null){
								tagData.put((String)value.get(JSON.indexOf("", 837/198)),new AMFDataItem(propValue));
							}else{
								tagData.put(keyName,new AMFDataItem(propValue));
							}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 474/96)+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 43*33), exc);
					}

					try
					{
						if (id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0)
						{
							String keyName= Base64.split( 59*17, "");
							String propValue=id3v1.getAlbumTitle();
								Map value=(Map)tagMap.get(keyName);
								if(value != null){
										tagData.put((String)value.get(JSON.indexOf("", 56-21)),new AMFDataItem(propValue));
								}else{
									tagData.put(keyName, new AMFDataItem(propValue));
								}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 1260/182)+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 35+47, ""), exc);
					}

					try
					{
						if (id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0)
						{
							String keyName=JSON.indexOf("", 62-35);
							String propValue=id3v1.getYearReleased();
								Map value=(Map)tagMap.get(keyName);
								if(value != null){
									tagData.put((String)value.get(JSON.indexOf("", 39*31)),new AMFDataItem(propValue));
								}else{
									tagData.put(keyName, new AMFDataItem(propValue));
								}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 155/31, "")+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 239/38), exc);
					}

					try
					{
						if (id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0)
						{
							String keyName=JSON.indexOf("", 34+38);
							String propValue=id3v1.getSongComment();
							Map value=(Map)tagMap.get(keyName);
							if(value != null){
									tagData.put((String)value.get(JSON.indexOf("", 70+117)), new AMFDataItem(propValue));
							}else{
									tagData.put(keyName, new AMFDataItem(propValue));
							}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", 54-7)+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 28-(-48), ""), exc);
					}

					try
					{
						if (id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0)
						{
							String keyName=Base64.split( 59-(-45), "");
							String propValue=id3v1.getSongGenre();
								Map value=(Map)tagMap.get(keyName);
								if(value != null){
									tagData.put((String)value.get(JSON.indexOf("", 51*27)),new AMFDataItem(propValue));
								}else{
									tagData.put(keyName, new AMFDataItem(propValue));
								}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.split( 26+76, "")+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 792/212), exc);
					}

					try
					{
						if (id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0)
						{
							String keyName=JSON.indexOf("", -54-(-45));
							String propValue=id3v1.getTrackNumberOnAlbum();
								Map value=(Map)tagMap.get(keyName);
								if(value != null){
									tagData.put((String)value.get(Base64.split( 57*35, "")),new AMFDataItem(propValue));
								}else{
									tagData.put(keyName,new AMFDataItem(propValue));
								}
							propCount++;
						}
					}
					catch (UnsupportedOperationException exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.indexOf("", -64-(-2))+exc.toString());
					}
					catch (Exception exc)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 612/197), exc);
					}
				}
				
			}

			// The logger is kept only when debug output is enabled, so the per-key loop below runs
			// only then.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!logger.isDebugEnabled())
				logger=null;
					
			// Any list already held is dropped here, so after this method metaData holds at most
			// the tag list, and readMetadata appends the duration list after it.
			metaData=null;
			if (propCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				if(logger != null)
				{
					// Walks the tag object by index up to propCount and logs each key with its
					// value.
					for(int i = 0; i < propCount; i++)
					{
						String strKey = tagData.getKey(i);
						AMFDataItem item = (AMFDataItem)tagData.get(strKey);

						logger.debug(Base64.split( 16-(-41), "")+strKey+""+item.toString());
					}									
				}
				
				AMFDataList metaDataList = new AMFDataList();
				metaDataList.add(new AMFDataItem(Base64.split( 3-(-37), "")));
				metaDataList.add(tagData);
				
				byte[] metaDataPayload = metaDataList.serialize();
				metaData.add(ByteBuffer.wrap(metaDataPayload));
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 39*49, ""), exc);					
		}

		// The separate tag reader is closed here in every case, including after a parse error
		// caught above.
		try {
			if (mp3Stream != null)
				mp3Stream.close();
		} catch (Exception exc) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 63*47, ""), exc);
		}
	}

	
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Does nothing before open or after close, when the bitstream is null.
	 */
	public void rewind(){
		if(bitstream == null){return;}
		synchronized(lock){
			bitstream.rewind();
		}
	}	

	/**
	 * Converts a sample count to milliseconds; 44100 samples at 44100 Hz give 1000 ms. frequency
	 * must be non-zero, which holds after a successful open.
	 */
	protected long sample2TC(long sample)
	{
		return sample * 1000 / frequency;
	}

	/**
	 * Converts a sample count to units of 1/90000 second; 44100 samples at 44100 Hz give 90000.
	 */
	protected long sample290(long sample)
	{
		return sample * 90000 / frequency;
	}

	/**
	 * Inverse of sample2TC, truncating; 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return tc * frequency / 1000;
	}

	/**
	 * Refreshes the client, if there is one; seek calls it around its blocking read and sync
	 * search.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client =stream.getClient();
			if (client != null)
				client.touch();
		}
	}
	
	/**
	 * Maps a millisecond timecode to a byte offset and sample number without moving the playback
	 * reader; the caller applies the result through setStreamPosition. It returns null only when
	 * the file does not exist, and otherwise falls back to the first frame when the duration is
	 * unknown or no sync is found.
	 */
	public PlaylistSeekResult seek(long tc, int flags)
	{
		PlaylistSeekResult seekResult = null;

		// Negative timecodes clamp to 0, and timecodes past the duration clamp to the duration
		// below.
		if (tc <= 0)
			tc = 0;
		
		if (!fileStream.exists()) 
			return null;

		if (duration > 0)
		{
			if (tc > duration)
				tc = duration;
	
			long foundPos = -1;
			long foundSample = 0;
			IRandomAccessReader mp3Stream = null;
	
			if (tc <= 0)
			{
				// reset to beginning
				foundSample = 0;
				foundPos = headerOffset;
			}
			else
			{ 
				// calculate estimate position
				long filePos = headerOffset + ((streamSize * tc) / duration);
				// Only a timecode equal to the duration reaches this branch, because tc was
				// clamped to the duration.
				if (filePos >= (headerOffset + streamSize))
				{
					// set position at the end if it calculates past the end of the data
					foundSample = maxFrames * samplesPerFrame;
					foundPos = headerOffset + streamSize;
				}
				else
				{
					// try to open temp read stream and check if a sync is found
					try 
					{
						mp3Stream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
						mp3Stream.open();
						long syncReadSize =SYNCBLOCKSIZE;

						// When a full sync block would run past the end, the start steps back one
						// average frame length (or 256 bytes when there is no frame count) if that
						// leaves it above zero, and the read is shortened to the bytes that
						// remain.
						if ((filePos + syncReadSize) > mp3Stream.length())
						{
							long framePos = maxFrames > 0 ? streamSize / maxFrames : 256;
							if (framePos > 0 && framePos < filePos)
								filePos -= framePos;
							
							syncReadSize = mp3Stream.length() - filePos;
						}
						
						mp3Stream.seek(filePos);						
						byte[] buf = new byte[(int)syncReadSize];

						touchClient();
						mp3Stream.read(buf, 0, buf.length);
						touchClient();
						
						// Searches the buffer for the first frame sync, using the first frame's
						// bitrate, and returns its offset within the buffer or a negative value
						// when none is found.
						int foundPosInt = MP3Utils.decodeFirstChunkMP3(buf, 0, buf.length, bitrate);
						
						touchClient();
						if (foundPosInt >= 0)
						{
							// found a sync
							foundPos = filePos + foundPosInt;
							// The sample number is interpolated from the timecode instead of being
							// counted from the frame found, so its time can differ slightly from
							// the frame's real position.
							foundSample = maxFrames * samplesPerFrame * tc / duration;
						}
						else
						{
							// Without a sync, positions past 95% of the duration jump to the end,
							// for example tc 195000 of 200000 is 97.5%; earlier positions leave
							// foundPos at -1, which leads to the fallback result at the first
							// frame.
							if (((double)(tc*100.0) / (double)duration) > 95.0)
							{
								// set position at the end since no sync was found
								foundSample = maxFrames * samplesPerFrame;
								foundPos = headerOffset + streamSize;
							}
						}
					} 
					catch (Exception exc) 
					{
					}
				}
			}
			
            try {
            	if (mp3Stream != null)
            		mp3Stream.close();
			} 
            catch (Exception exc) 
			{
			}

			if (foundPos >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				// Stores the position, its timecode recomputed from the sample, and the audio
				// packet type 8; no video position is set for MP3.
				seekResult.setResults(new MP3StreamPosition(foundPos, foundSample), sample2TC(foundSample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		if (seekResult == null)
		{
			// Fallback result: the first audio frame at sample 0 and timecode 0.
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}
	
	/**
	 * Captures the sample counter and the raw reader's file pointer; errors are logged and the
	 * object is returned with whatever was set.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try {
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		} 
		catch (Exception exc) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 59-31, ""), exc);
		}
		return streamPos;
	}

	/**
	 * The position must be an MP3StreamPosition, otherwise the cast fails before the try. The seek
	 * goes through the read-ahead wrapper, which the bitstream reads from.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition pos = (MP3StreamPosition)streamPosition;
		try {
			if (fileReader != null)
				fileReader.seek(pos.getFilePos());
			currentSample = pos.getSample();
		} 
		catch (Exception exc) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 39*53), exc);
		}
	}
	
	/**
	 * Left as a no-op that writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int packetType, long timecode, boolean absTimecode, IMediaStream stream, OutputStream os,
			AMFObj obj, PlaylistCursor cursor, long[] analytics, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}
	
	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj obj, AMFObj header, AMFObj video, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] analytics,
			FastPlaySettings fastPlaySettings, boolean lastPacketFlush) 
	{
		return 0;
	}
	
	/**
	 * Writes frames from the current position until the cursor asks to stop, the write control's
	 * maximum timecode is reached, or the file ends. Each frame goes out as a chunked packet of
	 * the 1-byte audio header, 4-byte sync header and frame body, and the method returns the bytes
	 * written, also adding them to analytics[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj obj, AMFObj header, AMFObj video, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] analytics, 
			FastPlaySettings fastPlaySettings, boolean lastPacketFlush) 
	{
		int packetSize = 0;
		int packetCount = 0;

		// In tags-only mode, with no duration, or with a closed bitstream, no audio is sent and
		// the end is reported at once.
		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return packetSize;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return packetSize;
		}
		
    	synchronized(lock)
    	{
    		if (this.bitstream == null)
    		{
    			writeResults.setHitEnd(true);
    			return packetSize;
    		}
    	}
		
		Header header1 = null;

		long reachTC = writeControl.getMaxTC();
    	long lastTC = cursor.getLastAudioTC();
    	long tc = lastTC;
    	// Working copies of the cursor's last audio timecode and the sample counter; both are
    	// written back after each frame.
    	long sample = currentSample;

		try {
        	// Each frame is read before the lock is taken; the loop condition returning null means
        	// the file has ended.
        	while((header1=this.bitstream.readFrame()) !=null){
        		
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					// An absolute timecode is sent when the cursor asks for one or when the
					// channel object is still new.
					boolean absTimecode = cursor.isSendAbsAudioTC();

		        	if(bitstream.framesize>0)
		        	{
		        		int protocol = IFasterByteArrayOutputStream.getProtocol(os);
		        		int channelid = obj.getId();
		        		int src = this.stream.getSrc();
		        		int type = 0x08;
		        		// Packet body size is the frame plus the 1-byte audio header and 4-byte
		        		// sync header.
		        		int size = bitstream.framesize+5;
		        		boolean wasNew = obj.isNew();
						absTimecode |= wasNew;
						obj.setNew(false);

		        		// timecode needs to be delta from last timecode
		        		if (cursor.isSendAbsAudioTC())
		        		{
		        			cursor.setSendAbsAudioTC(false);
		        			tc = sample2TC(sample) + cursor.getStartTCOffset();
	    					// A negative start offset larger than the frame time drops the frame
	    					// and sets the absolute flag on the cursor again so the next frame
	    					// retries; the sample counter is not advanced.
	    					if (tc < 0)
	    					{
	    						// the requested start time is a negative offset making this frame not used with this clip
	    						// we skip to the next frame for the starting frame
	    						bitstream.closeFrame();
	    						continue;
	    					}
		        		}
		        		else
		        		{
		        			// The delta is derived from the absolute sample time, so rounding
		        			// never builds up: at 44100 Hz frames of 1152 samples give 26, 26, 26,
		        			// 27 ms.
		        			tc = sample2TC(sample) - lastTC;
		        		}
	        				        				        		
		        		lastTC += tc;
		        		sample += samplesPerFrame;
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();

						cursor.setLastTC(lastTC);

						currentSample=sample;

						writeResults.setLastTC(lastTC);
		        		writeResults.incAudioPackets();
		        		
		        		packetCount++;

		        		// On a final flush the header carries a zero timecode, but the cursor and
		        		// results have already been advanced by the real delta.
		        		if (lastPacketFlush)
		        		{
		        			tc = 0;
		        		}

		        		// Protocol 4 uses a session header, then writes the frame body in
		        		// chunk-size pieces with no per-chunk headers.
		        		if (protocol == 4)
		        		{
		        			WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
		        			WOWZHeader wowzHeader = new WOWZHeader();
		        			wowzHeader.cid = channelid;
		        			wowzHeader.timecode = tc;
		        			wowzHeader.isTimecodeAbs = absTimecode;
		        			wowzHeader.size = size;
		        			wowzHeader.type = type;
		        			wowzHeader.src = src;
		        			wowzHeader.updateFlags();
		        			
		        			obj.setSize(size);
		        			obj.setType(type);
		        			obj.setTimecode(tc);
		        			obj.setLastSentAbsTimecode(wasNew);
		        			obj.setSrc(src);
		        			packetSize += wowzSession.sendStart(os);
		        			packetSize += wowzSession.writeHeader(os, wowzHeader);
		        			
		    	        	header1.getSyncHeader(syncHeader);
		    	    		os.write(packetHeader, 0, 1);									
		    	    		packetSize += 1;
		    	    		os.write(syncHeader, 0, 4);
		    	    		packetSize += 4;
		        			analytics[1] += 1;
		        			
		    	    		// size is at least 5 here, so this block always runs; the loop ends
		    	    		// when offset equals framesize, copying for example 417 bytes with
		    	    		// chunk size 128 as 128, 128, 128, 33.
		    	    		if (size>0)
		    	    		{
		    	    			int framesize=bitstream.framesize;
		    	    			int offset=0;
		    	    			do
		    	    			{
		    	    				int writeSize = cursor.getWriteControl().getChunkSize();

		    	    				if (writeSize > (framesize-offset))
		    	    					writeSize = framesize-offset;
		    	    				
		    	    				try
		    	    				{
		    	    					os.write(bitstream.frame_bytes,offset,writeSize);								    		
			    	    				packetSize += writeSize;
		    	    				}
		    	    				catch(Exception exc)
		    	    				{
		    	    					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 11*41, "")+offset+""+writeSize+Base64.split( 55-9, ""),exc);
		    	    				}	    	    				
		    	    				offset+=writeSize;
		    	    			}while(offset != framesize);
		    	    		}
		    	    		
		        			packetSize += wowzSession.sendStop(os);
		        		}
		        		else
		        		{
		        			// Otherwise a chunk header is built: channel byte, 3-byte timecode,
		        			// 3-byte size, type, and optionally a 4-byte source field written low
		        			// byte first.
		        			int headerSize = 0;
			        		boolean emitExtendedTimecode = true;

			        		workBuffer[0] = (byte) (channelid & 0xFF);

			        		// A timecode of 0xFFFFFF or more is replaced by 0xFFFFFF and the full
			        		// 4-byte value follows the header as an extended timecode.
			        		if (tc >= 0xFFFFFF)
			        		{
				        		workBuffer[1] = (byte) 0xFF;
				        		workBuffer[2] = (byte) 0xFF;
				        		workBuffer[3] = (byte) 0xFF;
				        		emitExtendedTimecode = true;
			        		}
			        		else
			        		{
			        			emitExtendedTimecode = false;
				        		workBuffer[1] = (byte) (((tc >> 16) & 0xFFL));
				        		workBuffer[2] = (byte) (((tc >> 8) & 0xFFL));
				        		workBuffer[3] = (byte) (tc & 0xFFL);
			        		}

			        		workBuffer[4] = (byte) ((size >> 16) & 0xFF);
			        		workBuffer[5] = (byte) ((size >> 8) & 0xFF);
			        		workBuffer[6] = (byte) (size & 0xFF);
			        		workBuffer[7] = (byte) type;
			        		headerSize += 8;
			        		
			        		obj.setSize(size);
			        		obj.setType(type);
			        		obj.setTimecode(tc);
		        			
		        			// The 4-byte source field is added when the timecode is absolute or
		        			// the source changed; a header without it gets flag 0x40 on its first
		        			// byte.
		        			if (absTimecode || obj.getSrc() != src)
		        			{
		        				workBuffer[8] = (byte) (src & 0xFF);
				        		workBuffer[9] = (byte) ((src >> 8) & 0xFF);
				        		workBuffer[10] = (byte) ((src >> 16) & 0xFF);
				        		workBuffer[11] = (byte) ((src >> 24) & 0xFF);
				        		headerSize += 4;
				        		obj.setSrc(src);
		        			}
		        			
			        		// Channel ids of 64 and above use a two-byte prefix holding the id
			        		// minus 64, in place of the single channel byte, so workBuffer is
			        		// written from index 1.
			        		if (channelid >= 64)
			        		{
				        		byte[] channelHeader;																
					        	channelHeader = new byte[2];
				        		if (headerSize < 12)
				        			channelHeader[0] = (byte) (0x40);
				        		channelHeader[1] = (byte) ((channelid-64) & 0xFF);
				        		os.write(channelHeader, 0, 2);
				        		os.write(workBuffer, 1, headerSize-1);
								packetSize += (1 + headerSize);
			        		}
			        		else
			        		{
				        		if (headerSize < 12)
				        			workBuffer[0] |= (byte) (0x40);
				        		os.write(workBuffer, 0, headerSize);
								packetSize += headerSize;
			        		}
			        		

			        		if (emitExtendedTimecode)
			        		{
				        		workBuffer[0] = (byte) (((tc >> 24) & 0xFFL));
				        		workBuffer[1] = (byte) (((tc >> 16) & 0xFFL));
				        		workBuffer[2] = (byte) (((tc >> 8) & 0xFFL));
				        		workBuffer[3] = (byte) (tc & 0xFFL);
				        		os.write(workBuffer, 0, 4);
				        		packetSize += 4;
			        		}
			        		
			        		
		    	        	header1.getSyncHeader(syncHeader);
		    	    		os.write(packetHeader, 0, 1);									
		    	    		packetSize += 1;
		    	    		os.write(syncHeader, 0, 4);
		    	    		packetSize += 4;
		        			analytics[1] += 1;
		        			
		    	    		if (size>0)
		    	    		{
		    	    			int framesize=bitstream.framesize;
		    	    			int offset=0;
		    	    			int cid1ByteBuffer = 0;
		    	    			byte[] cid2ByteBuffer; 
				        		if (channelid >= 64)
				        		{
				        			cid1ByteBuffer = 2;
				        			cid2ByteBuffer = new byte[2];
				        			cid2ByteBuffer[0] = (byte) 0xC0;
				        			cid2ByteBuffer[1] = (byte) (((channelid-64) & 0xFF));
				        		}
				        		else
				        		{
				        			cid1ByteBuffer = 1;
				        			cid2ByteBuffer = new byte[1];
				        			cid2ByteBuffer[0] = (byte) (((channelid) & 0xFF) | 0xC0);
				        		}
				        		// the packet header and sync header already take 5 bytes of the first chunk
				        		int bytesWrittenEx = 5;
		    	    			do
		    	    			{
		    	    				// Each chunk after the first starts with the channel id
		    	    				// flagged 0xC0, and repeats the extended timecode when one was
		    	    				// sent.
		    	    				if (bytesWrittenEx == 0)
		    	    				{
		    	    					// write channel id
		    	    					os.write(cid2ByteBuffer, 0, cid1ByteBuffer);
		    	    					packetSize += cid1ByteBuffer;

					        			if (emitExtendedTimecode)
		    	    					{
		    	    						// write extended timecode
	    	    			        		workBuffer[0] = (byte) (((tc >> 24) & 0xFFL));
	    	    			        		workBuffer[1] = (byte) (((tc >> 16) & 0xFFL));
	    	    			        		workBuffer[2] = (byte) (((tc >> 8) & 0xFFL));
	    	    			        		workBuffer[3] = (byte) (tc & 0xFFL);
	    	    			        		os.write(workBuffer, 0, 4);
	    	    			        		packetSize += 4;
		    	    					}

		    	    				}
		    	    				
		    	    				int writeSize = cursor.getWriteControl().getChunkSize() - bytesWrittenEx;

		    	    				if (writeSize > (framesize-offset))
		    	    					writeSize = framesize-offset;
		    	    				
		    	    				try
		    	    				{
		    	    					os.write(bitstream.frame_bytes,offset,writeSize);								    		
			    	    				packetSize += writeSize;
		    	    				}
		    	    				catch(Exception exc)
		    	    				{
		    	    					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 187/52)+offset+""+writeSize+JSON.indexOf("", 87+50),exc);
		    	    				}	    	    				
		    	    				bytesWrittenEx = 0;
		    	    				offset+=writeSize;
		    	    			}while(offset != framesize);
		    	    		}
		        		}
		        		
		        	}
		        	else{
		        			// A frame with no bytes stops the loop and is logged once for this
		        			// reader's lifetime; the frame is not closed and the end of the file
		        			// is not reported.
		        			if(!bitrateErrorSent){
		        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 45*17)+bitstream.framesize+Base64.split( 265/50, ""));
		        				bitrateErrorSent=true;
	        			}
		        			break;
		        	}

					bitstream.closeFrame();

	        		// A maximum timecode of 0 means send a single frame per call.
	        		if (reachTC == 0) 
	        		{
	        			if (packetCount > 0)
	        				break;
	        		}
	        		
	        		// Batch up packets as much as possible
	        		if (lastTC >= reachTC)
	        			break;
				}
			}

        	// Only running out of frames reports the end; breaking on the cursor, the timecode
        	// limit or a bad frame leaves header1 non-null.
        	if(header1 == null)
        	{
				writeResults.setHitEnd(true);
    		}
        } catch (Exception exc) {
        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( -48-(-33), ""), exc);
        }        

		writeResults.setTotalSize(packetSize);

		analytics[0] += packetSize;

		return packetSize;   	
	}

	/**
	 * Returns the stored duration when known, including 0; otherwise opens a separate reader and
	 * computes it from the first frame header the same way readMetadata does, without changing any
	 * fields, and returns 0 on failure.
	 */
	public long getDuration()
	{
		long foundDuration = 0;

		if (duration >= 0)
			return duration;

		long curDuration = 0;
		int curFrequency = 0;
		int curSamplesPerFrame = 0;
		long curStreamSize = 0;
		boolean isCurVBR = false;

		Bitstream headerBitstream = null;
		IRandomAccessReader mp3Stream = null;
		
		try {
			mp3Stream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,basePath,mediaName,mediaExtension,stream);
			mp3Stream.open();
		
			headerBitstream = new Bitstream(mp3Stream);
			Header header = headerBitstream.readFrame();
			if(header != null)
			{
				curFrequency = header.frequency();
				curSamplesPerFrame = header.samples_per_frame();
				long curHeaderOffset = headerBitstream.header_pos();
				long curTailOffset = headerBitstream.tail_size();
				curStreamSize = mp3Stream.length()-curHeaderOffset-curTailOffset;
		        isCurVBR = header.vbr();
		        int curMaxFrames = header.max_number_of_frames((int)curStreamSize);
		        if (curFrequency > 0)
		        	curDuration = Math.round(1000.0 * (double)curSamplesPerFrame * (double)curMaxFrames / (double)curFrequency);
		        else
		        	curDuration = 0L;
				headerBitstream.closeFrame();
			}
			
			headerBitstream.close();
			mp3Stream.close();
			foundDuration = curDuration;
		} catch (Exception exc) {			
		}
		
		// Same average-frame-size refinement as in readMetadata, applied to the temporary
		// bitstream; any failure keeps the header-based value.
		if (this.calculateMoreAccurateFrameSize && !isCurVBR)
		{
			try {
	    		
	    		headerBitstream.rewind();
	    		long currentFramePos = -1;
	    		int size = 0;
	    		int frameCount = 0;
	    		
	        	do {
	        		if (currentFramePos > 0)
	        		{
	        			size += (int)(mp3Stream.getFilePointer() - currentFramePos);
	        			frameCount++;
	        			
	        			if (frameCount > this.calculateMoreAccurateFrameWindow)
	        				break;
	        		}
	        		
	        		currentFramePos = mp3Stream.getFilePointer();
	        		
	        		if (headerBitstream.readFrame() == null)
	        			break;
	        		
	        		headerBitstream.closeFrame();
	        		
	        	}
	        	while (true);
	        	
	        	if (frameCount > 0)
	        	{
		        	double avgFrameSize = (double)size / (double)frameCount;
		        	if (avgFrameSize > 0)
		        	{
		        		int curMaxFrames = (int)Math.round((double)curStreamSize / avgFrameSize);
				        if (curFrequency > 0)
				        	curDuration = Math.round(1000.0 * (double)curSamplesPerFrame * (double)curMaxFrames / (double)curFrequency);
				        foundDuration = curDuration;
		        	}
	        	}
			} catch (Exception exc) {
			}
		}
		
		try {
			if (mp3Stream != null)
				mp3Stream.close();
		} catch (Exception exc) {
		}
		
		return foundDuration;
	}
	
	/**
	 * File length from the reader, or 0 before init.
	 */
	public long getLength() 
	{
		return fileStream != null ? fileStream.length() : 0;
	}
	
	public String getPath() {
		return fileStream.getPath();
	}
	
	
	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Left as a no-op that writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int packetType, int channelId, boolean absTimecode, IMediaStream stream, OutputStream os,
			AMFObj obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,
			long[] analytics, boolean lastPacketFlush) {
		return 0;
	}

    /**
     * Same frame loop as the stream-writing overload, but each frame is appended to amfPackets as
     * a whole packet carrying its absolute timecode, and per-packet byte and packet counts are
     * added to analytics[0] and analytics[1].
     */
    public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] analytics, FastPlaySettings fastPlaySettings) 
    {
		int packetSize = 0;
		int packetCount = 0;

		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return packetSize;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return packetSize;
		}
		
    	synchronized(lock)
    	{
    		if (this.bitstream == null)
    		{
    			writeResults.setHitEnd(true);
    			return packetSize;
    		}
    	}

		Header header = null;

		long reachTC = writeControl.getMaxTC();
    	long lastTC = cursor.getLastAudioTC();
    	long tc = lastTC;
    	long sample = currentSample;
		
		try {

        	while((header=this.bitstream.readFrame()) !=null){
        		
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

		        	if(bitstream.framesize>0)
		        	{
		        		// timecode needs to be delta from last timecode
		        		if (cursor.isSendAbsAudioTC())
		        		{
		        			cursor.setSendAbsAudioTC(false);
		        			tc = sample2TC(sample) + cursor.getStartTCOffset();
	    					if (tc < 0)
	    					{
	    						// the requested start time is a negative offset making this frame not used with this clip
	    						// we skip to the next frame for the starting frame
	    						bitstream.closeFrame();
	    						// The frame is skipped and the absolute flag is set again so the
	    						// next frame is tried, as in the stream-writing overload.
	    						continue;
	    					}
		        		}
		        		else
		        		{
		        			tc = sample2TC(sample) - lastTC;
		        		}
	        				        				        		
		        		lastTC += tc;
		        		sample += samplesPerFrame;
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTC);

						currentSample=sample;

						writeResults.setLastTC(lastTC);
		        		writeResults.incAudioPackets();
		        		packetCount++;

	        			AMFPacket amfPacket = createPacket(header);
						// Unlike the byte-stream path, the packet is stamped with the running
						// absolute timecode, not the delta.
						amfPacket.setAbsTimecode(lastTC);
						
						amfPackets.add(amfPacket);
	        			int size = amfPacket.getSize();
		        		packetSize += size;

	        			analytics[0] += size;
	        			analytics[1] += 1;		        			
		        	}
		        	else{
		        			if(!bitrateErrorSent){
		        				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.split( 13*51, "")+bitstream.framesize+JSON.indexOf("", (-8) -(-19)));
		        				bitrateErrorSent=true;
	        			}
		        			break;
		        	}

					bitstream.closeFrame();

	        		if (reachTC == 0) 
	        		{
	        			if (packetCount > 0)
	        				break;
	        		}
	        		
	        		// Batch up packets as much as possible
	        		if (lastTC >= reachTC)
	        			break;
				}
			}

        	if (header == null)
        	{
        		writeResults.setHitEnd(true);
        	}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 16-13), exc);
		}
		

		writeResults.setTotalSize(packetSize);

		return packetSize;
    }  
    
	/**
	 * Builds a type 8 packet of framesize + 5 bytes: the header byte at index 0, the 4-byte sync
	 * header at index 1, and the frame body from index 5; it reads the bitstream's current frame,
	 * so it must be called before closeFrame.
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
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.indexOf("", 378/55), exc);
		}
		return amfPacket;
	}

}
