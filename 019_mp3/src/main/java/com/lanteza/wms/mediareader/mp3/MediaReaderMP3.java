/*
 * Reads an MP3 file through a random-access reader, works out its duration and tag metadata when
 * opened, and turns each decoded frame into one audio packet for a player. The caller sets the
 * media reader item, then calls init to build the reader and its read-ahead wrapper, then open,
 * which reads the first frame and the ID3 tags into serialized AMF lists. seek maps a millisecond
 * timecode to a byte offset and a sample count by proportion, then scans one block with a separate
 * reader to find the next frame sync; setStreamPosition applies that position to the shared
 * reader. Both writePackets methods pull frames from the shared JLayer Bitstream, advance
 * currentSample by one frame's samples and derive absolute or delta timecodes from it. One writes
 * chunk headers or session frames straight to an output stream, the other builds AMFPacket
 * objects; per-frame work holds the lock, which becomes the stream once init is given one.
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
	 * Number of bytes seek reads at a guessed file position when looking for the next frame sync;
	 * near the end of the file it is cut down to the bytes that remain.
	 */
	public final static int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Raw reader owned by this object; getStreamPosition reports its pointer, while frames are
	 * decoded through fileReader wrapped around it.
	 */
	protected IRandomAccessReader fileStream = null; 
	/**
	 * Read-ahead wrapper over fileStream, sized by readAheadSize and readAheadTrigger; the
	 * Bitstream reads from it and setStreamPosition seeks it.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Limits error logging to the first failure after each open; open clears it and every catch
	 * that logs sets it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for frame decoding and close; init replaces it with the stream when one is given, so
	 * the reader and its stream share one monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.endsWith(33 * 27, "");
	protected String mediaReaderExt = Base64.endsWith(1 + 74, "");
	
	/**
	 * Filled by Header.getSyncHeader with the four header bytes of the current frame before each
	 * packet is written.
	 */
	protected byte[] syncHeader;
	/**
	 * One-byte prefix written ahead of every frame; readMetadata derives it from channel count and
	 * sample rate.
	 */
	protected byte[] packetHeader;
	/**
	 * Scratch space for chunk headers; 12 bytes is the largest header built: one id byte, three
	 * timecode bytes, three size bytes, one type byte and four source bytes.
	 */
	protected byte[] workBuffer;
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	/**
	 * Byte offset of the first frame as reported by the Bitstream; seek positions are measured
	 * from here.
	 */
	protected long headerOffset = 0;
	/**
	 * Trailing byte count reported by the Bitstream, left out of streamSize.
	 */
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet computed, so getDuration computes it on request,
	 * and a value of zero or less makes writePackets report the end at once.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * Serialized AMF lists, each wrapped in a ByteBuffer, returned as they stand by getMetadata.
	 */
	protected List metaData = null;

	/**
	 * When set, both writePackets methods report the end without writing, so only metadata is
	 * served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.startsWith("", 34 + 6); 
	
	/**
	 * Sample count at the start of the next frame to send; sample2TC turns it into milliseconds
	 * for the timecodes.
	 */
	protected long currentSample = 0;
	
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	/**
	 * Defaults to half the read-ahead size; setProperties recomputes it the same way before
	 * applying any override.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = Base64.endsWith(154 / 31, "");
	
	protected IApplicationInstance appInstance = null;
	
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Upper bound on frame-to-frame distances sampled when refining the frame count; the loop
	 * stops once more than this many have been measured.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	
	/**
	 * Pictures keyed by picture type, so a later picture with the same type replaces an earlier
	 * one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		// Default prefix byte kept until readMetadata recomputes it from the first frame; 47 is
		// also what that computation yields for stereo at 32000 Hz or above.
		packetHeader[0] = 47;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		justID3Tags = properties.getPropertyBoolean(Base64.endsWith(50 - -44, ""), false);
		readID3Tags = properties.getPropertyBoolean(Base64.endsWith(738 / 112, ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(JSON.startsWith("", -21 - 52), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(Base64.endsWith(47 * 41, ""), readAheadSize);
		// The trigger is reset to half of the new read-ahead size before its own property is read,
		// so setting only the size moves the trigger too: 32768 gives 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = properties.getPropertyInt(Base64.endsWith(-27 - 59, ""), readAheadTrigger);
		
		randomAccessReaderClass = properties.getPropertyStr(Base64.endsWith(46 - -42, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(JSON.startsWith("", 30 - -62), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.endsWith(-7 - 36, ""), calculateMoreAccurateFrameWindow);
	
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(31 + 36, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 63 + 112)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(31 * 13, "")+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 143 / 42)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(-3 - 18, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", -30 + 112)+randomAccessReaderClass);
		}
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}


	/**
	 * Stores the context and builds the raw reader plus its read-ahead wrapper; it opens no file,
	 * open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaCacheId, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, all later synchronized blocks lock on the stream object itself.
		lock = stream != null? stream:lock;
		
		mediaReaderType = mediaReaderType.toLowerCase();
		// The extension field is overwritten with the lowercased reader type.
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// The reader class named in the properties is passed to the factory, together with the
		// path parts and the extension taken from the media reader item.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}

	
	public void open(String mediaCacheId, String cupertinoTag)
	{
		synchronized(lock)
		{
			// Reopening an open reader first closes it, which also resets the derived sizes and
			// the duration.
			if(fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileReader.open();
				// A new Bitstream is needed on every open because close discards the old one.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				
				// readMetadata throws when no positive duration is found, so in that case the
				// metadata notification below is skipped and the catch logs the failure.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception ex)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 560 / 89)+ex.toString());
				errorReported = true;
			}
		}
	}

	
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if(bitstream != null)
					bitstream.close();
				// Clearing the Bitstream makes both writePackets methods report the end until the
				// next open.
				bitstream = null;

	            try 
	            {
	            	if(fileReader != null)
	            	{
	            		WMSLoggerFactory.getLogger(null).debug(JSON.startsWith("", 36 - -5));
	            		fileReader.close();
	            	}
				} 
	            catch (Exception e) 
	            {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-63 - 6, "")+e.toString());
				}

	            try 
	            {
	            	if(fileStream != null)
	            	{
	            		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(25 * 19, ""));
	            		fileStream.close();
	            	}
				} 
	            catch (Exception e) 
	            {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 55 + 97)+e.toString());
				}
				
				// duration goes back to -1 so a later getDuration recomputes it from the file
				// instead of returning the old value; channels, layers, isVBR and currentSample
				// are left as they are.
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
			
			// The close notification is sent outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(37 - 9, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	
	public boolean isOpen()
	{
		if(fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Decodes the first frame for rate, bitrate and frame size, estimates frame count and
	 * duration, optionally refines them by sampling frames, reads tags, adds a duration entry to
	 * metaData, sets the packet prefix byte and rewinds. Throws when the duration is not positive.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
							
			// Get the first frame
			Header header = bitstream.readFrame();
			// A null header means no frame was found, so every derived value stays zero and the
			// final check throws.
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();

				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a 4,200,000-byte file with the first frame at 10,000 and a 128-byte
				// trailer gives a streamSize of 4,189,872.
				streamSize = length - headerOffset - tailOffset;
				
				isVBR = header.vbr();
				
				// The stream size is cast to int for the frame-count call.
				maxFrames = header.max_number_of_frames((int)streamSize);
					
				// Example: 1152 samples per frame, 10,000 frames at 44100 Hz gives
				// round(11,520,000,000 / 44100) = 261,224 ms; a zero frequency gives zero, which
				// later makes the method throw.
				if (frequency > 0)
					duration = Math.round((1000.0 * (samplesPerFrame) * (maxFrames) / frequency));
				else
					duration = 0;
				
				// Modes 0 to 2 map to two channels and mode 3 to one; any other value keeps the
				// previous channel count.
				switch(header.mode())
				{
				case 0:
				case 1:
				case 2:
					channels = 2;
					break;
				case 3: // single channel
					channels = 1;
					break;
				}
				
				layers = header.layer();
				
				// Tags are read by decodeID3V2Tags through its own reader, so the Bitstream
				// position is not disturbed; that method also replaces metaData.
				if (readID3Tags)
					decodeID3V2Tags();				
							
				bitstream.closeFrame();
			}
		}
		catch (Exception ex)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(113 + 95, "")+ex.toString());
			errorReported = true;
		}
	
		//Attempt to calculate a more accurate frame size for constant bitrate files
		if(calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				int avgFrame = 0; 
				int numFrames = 0;
				long filePos = -1;
				
				while(true)
				{
					// The first pass only records the starting pointer; each later pass adds the
					// distance moved by one readFrame and closeFrame.
					if(filePos > 0)
					{
						avgFrame = avgFrame + (int)(fileReader.getFilePointer()-filePos);
						numFrames++;
						
						// With the default window of 100 the loop stops after 101 measured
						// distances, or earlier at end of stream.
						if(numFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filePos = fileReader.getFilePointer();
					if(bitstream.readFrame() == null)
						break;
					
					bitstream.closeFrame();
				}

				if(numFrames > 0)
				{
					double newAvgFrame = (double)avgFrame / (double)numFrames;
					if(newAvgFrame > 0)
					{
						// Example: an average of 418.98 bytes over a streamSize of 4,189,872 gives
						// 10,000 frames, and the duration is recomputed from that count.
						maxFrames = (int)Math.round((streamSize / newAvgFrame));
						if (frequency > 0)
							duration = Math.round((1000.0 * (samplesPerFrame) * (maxFrames) / frequency));							
					}						
				}
			}
			catch (Exception ex)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 35 * 57)+ex.toString());
				errorReported = true;
			}
		}
		
		// Appended after any tag list that decodeID3V2Tags stored, so the duration entry comes
		// after the tags in metaData.
		if(duration > 0)
		{
			if(metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaDataObj = new AMFDataObj();
			
			// The duration is stored in seconds: 261,224 ms becomes 261.224.
			double durationSec = (double)duration / (double)1000;
			metaDataObj.put(JSON.startsWith("", -2 - -27), new AMFDataItem(durationSec));
			metaDataObj.put(JSON.startsWith("", -34 - -50), new AMFDataItem(Base64.endsWith(85 - 45, "")));
			
			if(frequency > 0)
				metaDataObj.put(JSON.startsWith("", 115 - 94), new AMFDataItem(frequency));

			// Bytes per second divided by 1024, truncated: 4,189,872 bytes over 261,224 ms gives
			// 4,189,872,000 / 267,493,376 = 15.
			if(streamSize > 0 && duration > 0L)
				metaDataObj.put(Base64.endsWith(398 / 98, ""), new AMFDataItem((streamSize * 1000L) / (duration*1024L)));

			AMFDataList onMetaDataList = new AMFDataList();
			onMetaDataList.add(new AMFDataItem(JSON.startsWith("", 81 - 20)));
			onMetaDataList.add(metaDataObj);
			
			byte[] meta = onMetaDataList.serialize();
			metaData.add(ByteBuffer.wrap(meta));
		}

		try
		{
			// Rewinding here undoes the frames consumed above, so playback begins again from the
			// first frame.
			bitstream.rewind();
			// The prefix starts at 34 and gains one for each channel beyond the first, then the
			// low bits are set by frequency band; 44100 Hz stereo gives 35 | 12 = 47, 22050 Hz
			// mono gives 34 | 8 = 42.
			packetHeader[0] = 34;
			packetHeader[0] += (channels - 1);
			
			if (frequency >= 32000)
				packetHeader[0] |= 12;
			else if (frequency >= 22050)
				packetHeader[0] |= 8;
			else if (frequency >= 11025)
				packetHeader[0] |= 4;
			
			// When the client check passes, the prefix is replaced by 46, plus one for two or more
			// channels, whatever the frequency.
			if(isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 46;
				if(channels >= 2)
					packetHeader[0] |= 1;
			}
		}
		catch (Exception ex)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-43 + 65, "")+ex.toString());			
			errorReported = true;
		}
		
		// A zero or negative duration is treated as an unusable file; open catches this and logs
		// it once.
		if(duration <= 0)
			throw new Exception(Base64.endsWith(112 - 68, "")+mediaName);
	}

	/**
	 * Passes an empty version array to the client's test and reports true when the result is zero
	 * or more; with no stream or no client it reports false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
			{
				int flashVer[] = {};

				int testVal = client.testFlashVersion(flashVer);
				if (testVal >= 0)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Opens a second reader on the same file, collects ID3v2 frames and the ID3v1 fields into one
	 * AMF object, stores pictures in attachedPictures and replaces metaData with a list holding
	 * that object when at least one tag was found; every failure is logged and the reader is
	 * closed at the end.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3ID3Reader = null;
		try
		{
			mp3ID3Reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mp3ID3Reader.open();
			
			int totalTags = 0;

			AMFDataObj amfDataObj = new AMFDataObj();
			// The second argument to MP3File is false; the file is read through the reader opened
			// just above.
			MP3File mp3File = new MP3File(mp3ID3Reader, false);
			if(mp3File != null)
			{
				// The tag map comes from the stream's virtual host and renames tags by their
				// four-character id; with no stream an empty map leaves every name unchanged.
				Map<String, Map<String, String>> tagMap;
				if(stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap<String,Map<String, String>>();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator<?> it = mp3File.getID3v2Tag().iterator();

					while (it.hasNext())
					{
						// These hold the values that the catch blocks log, so a failing frame
						// reports whichever name and description were read before the error.
						String desc = Base64.endsWith(27 - 42, "");
						String id3Name = JSON.startsWith("", 78 + 65);
						
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if(body != null)
							{
								id3Name = frame.getIdentifier();
								String id3NameShort = id3Name;
								//Remove the numeric suffix from tag identifiers that have one
								if(id3NameShort.length() > 4)
									id3NameShort = id3NameShort.substring(0, 4);
								// Frames whose body gives no brief description are skipped and not
								// counted.
								desc = body.getBriefDescription();
								if(desc != null)
								{
									//Read attached pictures
									if(readAttachedPictures && id3NameShort.equals(JSON.startsWith("", 682 / 113)))
									{
										// Defaults used when a body field is missing: encoding 0
										// and picture type 16.
										int textEncoding = 0;
										int pictureType = 16;
										String pictureMimeType = null;
										String pictureDescription = null;
										byte[] pictureData = null;
										
										// A missing or mistyped field is ignored; only frames that
										// yield picture bytes are kept.
										try
										{
											Long tmp = (Long)body.getObject(Base64.endsWith(88 + 68, ""));
											if(tmp != null)
												textEncoding = tmp.intValue();
											Long tmpType = (Long)body.getObject(JSON.startsWith("", 5 * 59));
											if(tmpType != null)
												pictureType = tmpType.intValue();
											pictureMimeType = (String)body.getObject(JSON.startsWith("", 57 * 51));
											pictureDescription = (String)body.getObject(JSON.startsWith("", 1614 / 250));
											pictureData = (byte[])body.getObject(Base64.endsWith(17 * 51, ""));
										}
										catch (Exception e) { }
										
										if(pictureData != null)
										{
											ID3V2FrameAttachedPicture attPic = new ID3V2FrameAttachedPicture();
											attPic.setTextEncoding(textEncoding);
											attPic.setPictureType(pictureType);
											attPic.setPictureData(pictureData);
											if(pictureMimeType != null)
												attPic.setMimeType(pictureMimeType);
											if(pictureDescription != null)
												attPic.setDescription(pictureDescription);
											// Keyed by picture type, so two pictures with the same
											// type leave only the last one.
											attachedPictures.put(new Integer(pictureType), attPic);
										}
									}
									
									// A mapping is looked up by the four-character id, but when
									// none is found, or the mapping has no name, the full
									// identifier is used as the key.
									Map<String, String> idMap = tagMap.get(id3NameShort);
									if(idMap != null)
									{
										String mappedId3Name = idMap.get(Base64.endsWith(118 - 19, ""));
										if(mappedId3Name != null)
											amfDataObj.put(mappedId3Name, new AMFDataItem(desc));
										else
											amfDataObj.put(id3Name, new AMFDataItem(desc));
									}
									else
										amfDataObj.put(id3Name, new AMFDataItem(desc));
									// Counts every frame with a description, pictures included,
									// since they are also added as text entries.
									totalTags++;
								}
							}
						}
						catch (UnsupportedOperationException ue)
						{
							// Silently move to next tag if the tag is not supported
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(25 * 47, "")+id3Name+Base64.endsWith(45 * 49, "")+desc+Base64.endsWith(57 * 15, "")+ue.toString());
						}
						catch (Exception e)
						{
							// Any other failure is logged with the frame name and description and
							// the loop goes on to the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 9 - -63)+id3Name+Base64.endsWith(53 - 42, "")+desc+JSON.startsWith("", 72 + 72)+e.toString());
						}
					}
				}

				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 v1Tag = mp3File.getID3v1Tag();

					// Each ID3v1 field is read in its own try, so an error in one field does not
					// stop the others; only non-empty fields are added.
					try
					{
		                if (v1Tag.getSongTitle() != null && v1Tag.getSongTitle().length() > 0)
		                {
		                	String tagName = JSON.startsWith("", 42 - 1);
		                	String tagVal = v1Tag.getSongTitle();
		                	// When a mapping exists for the field name, the mapped name from it is
		                	// used as the key without a null check.
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(Base64.endsWith(585 / 142, "")), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
		                    totalTags++;
		                }
	                } 
	                catch (UnsupportedOperationException ue) 
	                {
	                	// Silently move to next tag if the tag is not supported
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 35 * 15)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 619 / 135)+e.toString());
	                }

	                try
	                {
	                	if (v1Tag.getLeadArtist() != null && v1Tag.getLeadArtist().length() > 0)
	                	{
		                	String tagName = Base64.endsWith(92 - 63, "");
		                	String tagVal = v1Tag.getLeadArtist();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(JSON.startsWith("", 408 / 134)), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++;
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
		                // Silently move to next tag if the tag is not supported
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith(41 * 13, "")+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(860 / 235, "")+e.toString());
	                }

	                try
	                {
	                	if (v1Tag.getAlbumTitle() != null && v1Tag.getAlbumTitle().length() > 0)
	                	{
		                	String tagName = JSON.startsWith("", 63 * 43);
		                	String tagVal = v1Tag.getAlbumTitle();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(JSON.startsWith("", -62 - 30)), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++;
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
		                // Silently move to next tag if the tag is not supported
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 728 / 109)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(5 * 11, "")+e.toString());
	                }
	                
	                try
	                {
	                	if (v1Tag.getYearReleased() != null && v1Tag.getYearReleased().length() > 0)
	                	{
		                	String tagName = JSON.startsWith("", 40 - -10);
		                	String tagVal = v1Tag.getYearReleased();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(JSON.startsWith("", 9 - -28)), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++;
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
		                // Silently move to next tag if the tag is not supported
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 51 * 53)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 9 * 37)+e.toString());
	                }
	                
	                try
	                {
	                	if (v1Tag.getSongComment() != null && v1Tag.getSongComment().length() > 0)
	                	{
		                	String tagName = Base64.endsWith(-28 - -43, "");
		                	String tagVal = v1Tag.getSongComment();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(Base64.endsWith(17 * 9, "")), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++;
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
		                // Silently move to next tag if the tag is not supported
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 115 - 41)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 1564 / 230)+e.toString());
	                }

	                
	                try
	                {
	                	if (v1Tag.getSongGenre() != null && v1Tag.getSongGenre().length() > 0)
	                	{
		                	String tagName = JSON.startsWith("", 1139 / 184);
		                	String tagVal = v1Tag.getSongGenre();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(Base64.endsWith(36 + 113, "")), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++;
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
	                    // Silently move to next tag if the tag is not supported
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 847 / 149)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(75 + 38, "")+e.toString());
	                }
	                
	                try
	                {
	                	if (v1Tag.getTrackNumberOnAlbum() != null && v1Tag.getTrackNumberOnAlbum().length() > 0)
	                	{
		                	String tagName = Base64.endsWith(15 * 55, "");
		                	String tagVal = v1Tag.getTrackNumberOnAlbum();
		                	Map<String, String> idMap = tagMap.get(tagName);
							if(idMap != null)
								amfDataObj.put(idMap.get(Base64.endsWith(-32 - -8, "")), new AMFDataItem(tagVal));
							else
								amfDataObj.put(tagName, new AMFDataItem(tagVal));
	                        totalTags++; 
	                	}
	                }
	                catch (UnsupportedOperationException ue)
	                {
	                    // Silently move to next tag if the tag is not supported
                		WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.startsWith("", 3 * 37)+ue.toString());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 47 + 40)+e.toString());
	                }
				}
			}
			
			// The logger is kept only when debug output is on, so the per-tag loop below is
			// skipped otherwise.
			WMSLogger debugLogger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!debugLogger.isDebugEnabled())
				debugLogger = null;
			
			
			// Any earlier metadata is dropped here; readMetadata adds its duration entry
			// afterwards.
			metaData = null;
			if (totalTags > 0)
			{
				if(metaData == null)
					metaData = new ArrayList();
				
				if(debugLogger != null)
				{
					// For debugging lets take a quick look at what tags an audio file has.
					for (int k = 0;k < totalTags; k++)
					{
						// Tags are logged by index for the first totalTags keys of the object.
						String tagName = amfDataObj.getKey(k);
						AMFDataItem tagItem = (AMFDataItem)amfDataObj.get(tagName);			
						debugLogger.debug(Base64.endsWith(493 / 88, "")+tagName+""+tagItem.toString());
					}
				}
				
				// The tag object is sent as the second element of a two-item AMF list, after a
				// name string, and serialized once.
				AMFDataList onMetaDataList = new AMFDataList();
				onMetaDataList.add(new AMFDataItem(Base64.endsWith(7 + 4, "")));								
				onMetaDataList.add(amfDataObj);
		
				byte[] meta = onMetaDataList.serialize();
				metaData.add(ByteBuffer.wrap(meta));					
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 33 * 25)+ex.toString());
			ex.printStackTrace();
		}
		
		try
		{
			// The separate tag reader is closed whether or not decoding succeeded.
			if (mp3ID3Reader != null)
				mp3ID3Reader.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 920 / 156)+ex.toString());
		}				
	}

	@Override
    public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Returns at once when there is no Bitstream, so this is harmless before open or after close.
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
	 * Samples to milliseconds with truncation; 11,520 samples at 44100 Hz is 261 ms. Callers reach
	 * it only when duration is positive, which requires a non-zero frequency.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000) / frequency;
	}

	/**
	 * Samples to ticks of a 90 kHz clock; 1152 samples at 44100 Hz is 2351 ticks.
	 */
	protected long sample290(long sample)
	{
		return (sample * 90000) / frequency;
	}
	
	/**
	 * Milliseconds to samples; 1000 ms at 44100 Hz is 44100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}

	/**
	 * Touches the stream's client, if any; seek calls it around the block read and the sync scan.
	 */
	public void touchClient()
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				client.touch();
		}
	}
	
	/**
	 * Turns a millisecond timecode into a file offset and sample count; returns null when the file
	 * does not exist, otherwise always a result, falling back to the first frame at sample zero.
	 */
	public PlaylistSeekResult seek(long seekTimecode, int seekType)
	{
		// Negative timecodes are treated as zero, and timecodes past the duration are clamped to
		// it below.
		if (seekTimecode <= 0)
			seekTimecode = 0;
		
		if(!fileStream.exists())
			return null;

		PlaylistSeekResult results = null;
		
		if (duration > 0)
		{
			if (seekTimecode > duration)
				seekTimecode = duration;

			// Get file position
			long lastSample = 0;
			// seekPos stays -1 until a branch sets it, so the else branch below is taken for every
			// positive timecode.
			long seekPos = -1;
			// A local reader, not the shared one, is used for the scan so playback's file position
			// is not moved.
			IRandomAccessReader fileStream = null;

			if (seekTimecode <= 0)
			{
				seekPos = headerOffset;
				lastSample = 0;
			}
			else if (seekPos < 0)
			{
				// Guess where the file position is based on time stamp
				seekPos = headerOffset + (streamSize * seekTimecode / duration);
					
				// Example: headerOffset 10,000, streamSize 4,189,872, duration 261,224 ms and a
				// seek to 60,000 ms gives 10,000 + 962,369 = 972,369; a guess at or past the
				// stream's end jumps to the last sample.
				if(seekPos >= headerOffset + streamSize)
				{
					seekPos = headerOffset + streamSize;
					lastSample = maxFrames * samplesPerFrame; 
				}
				else
				{
					// Synchronize position
					try
					{
						fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						fileStream.open();
		
						long syncSize = SYNCBLOCKSIZE;
						
						// Near the end the block shrinks to what remains, after stepping back one
						// average frame (streamSize / maxFrames, or 256 when the frame count is
						// zero) if the guess lies beyond it.
						if(seekPos+syncSize > fileStream.length())
						{
							long avgFrame = maxFrames > 0 ? streamSize / maxFrames : 256;
							
							if(avgFrame > 0 && avgFrame < seekPos)
							{
								seekPos -= avgFrame;
							}
							syncSize = fileStream.length() - seekPos;
						}
						
						fileStream.seek(seekPos);
		
						int syncOffset = -1;
		
						byte[] buff = new byte[(int)syncSize];
						touchClient();
						fileStream.read(buff, 0, buff.length);
						touchClient();
						
						// Returns the offset of the first frame sync in the block, checked against
						// the file's bitrate, or a negative value when none is found.
						syncOffset = MP3Utils.decodeFirstChunkMP3(buff, 0, buff.length, bitrate);
						touchClient();
						
						if (syncOffset >= 0)
						{					
							seekPos = seekPos + syncOffset;
							// Sample count is scaled the same way as the byte offset: 10,000
							// frames of 1152 samples at 60,000 of 261,224 ms gives 2,646,004
							// samples.
							lastSample = maxFrames * samplesPerFrame * seekTimecode / duration;
						}
						else
						{
							// When no sync is found below 95 percent, seekPos keeps the
							// unsynchronized guess and lastSample stays zero.
							double seekPercent = seekTimecode * 100.0 / duration;
							if(seekPercent > 95.0) //Treat a seek past 95% as a seek to the end
							{
								seekPos = headerOffset + streamSize;
								lastSample = maxFrames * samplesPerFrame;
							}
						}							
					}
					catch (Exception ex)
					{
					}
				}
			}

			try
			{
				// The local reader is closed even when the scan failed; exceptions from the scan
				// and the close are both ignored.
				if (fileStream != null)
					fileStream.close();
				fileStream = null;
			}
			catch (Exception ex)
			{
			}
				
			if(seekPos >= 0)
			{
				results = new PlaylistSeekResult(0);
				// The timecode reported back is recomputed from the chosen sample count, so it can
				// differ a little from the requested one.
				results.setResults(new MP3StreamPosition(seekPos, lastSample), sample2TC(lastSample), 8, 0);
				results.setVideoStreamPos(null);
			}
		}
		
		if(results == null)
		{
			// Used when the duration is unknown: a position at the first frame with sample and
			// timecode zero.
			results = new PlaylistSeekResult(0);
			results.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			results.setVideoStreamPos(null);
		}

		return results;
	}

	/**
	 * Pairs the current sample count with the raw reader's file pointer; on error the position
	 * keeps whatever was set before it.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition sp = new MP3StreamPosition();
		
		try
		{
			sp.setSample(currentSample);
			if(fileStream != null)
				sp.setFilePos(fileStream.getFilePointer());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(23 * 29, "")+ex.toString());
		}
		
		return sp;
	}


	public void setStreamPosition(IMediaReaderStreamPosition streampos)
	{
		// The cast sits outside the try, so passing a position of another type throws a
		// ClassCastException to the caller.
		MP3StreamPosition mp3StreamPos = (MP3StreamPosition) streampos;
		
		try
		{
			// Seeks the read-ahead wrapper, not the raw reader, so the next readFrame starts at
			// the given offset.
			if(fileReader != null)
				fileReader.seek(mp3StreamPos.getFilePos());
			currentSample = mp3StreamPos.getSample();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 103 - 77)+ex.toString());
		}
	}

	public int rewriteLastPacket(int packetType, long lastLiveTimecode, boolean isLive, IMediaStream stream, OutputStream os, 
			AMFObj videoCodecBytes, PlaylistCursor pcp, long[] packetCnt, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback() 
	{
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj videoCodecBytes, AMFObj keyFrameTagType, AMFObj config, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetCnt, FastPlaySettings fastPlaySettings, boolean isLive) 
	{
		return 0;
	}

	/**
	 * Reads frames from the shared Bitstream and writes each one to the output stream, either
	 * inside a session frame or as chunked data, until one packet is sent (maxTC zero) or the last
	 * timecode reaches maxTC; returns the bytes written.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj audioDecoderConfig, AMFObj decoderConfig2, AMFObj decoderConfig3, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetCnt, FastPlaySettings fastPlaySettings, boolean isLive)
	{
		int totalSize = 0;
		   
		// These three checks report the end without reading, for ID3-only mode, unknown duration
		// and a closed reader.
		if(justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header header = null;
		int audioPktCnt = 0;

		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playCursor.getLastAudioTC();
		// Works on a local copy of the sample counter and stores it back after each frame.
		long currentSample = this.currentSample;

		try
		{
			while (true)
			{
				// readFrame runs before the lock is taken; a null header means the stream is
				// finished, which is reported after the loop.
				if ((header = bitstream.readFrame()) == null)
					break;

				synchronized(lock)
				{ 
					// The cursor can ask the loop to stop; the frame already read is then not
					// written.
					if(playCursor.isBreakLoop())
						break;
	
					// Read before the cursor's flag is cleared below, so it still tells whether
					// this packet carries an absolute timecode; a new decoder config also forces
					// it.
					boolean sendAbsTC = playCursor.isSendAbsAudioTC();
	
					if(bitstream.framesize > 0)
					{	
						int streamProtocol = IFasterByteArrayOutputStream.getProtocol(os);
	
						int pktId = audioDecoderConfig.getId();					
						int src = this.stream.getSrc();
						// Payload length is the frame body plus the four sync bytes and the one
						// prefix byte.
						int packetSize = bitstream.framesize + 4 + 1;
						int packetType = 8;
						boolean pktIsNew = audioDecoderConfig.isNew();
						sendAbsTC |= pktIsNew;
						audioDecoderConfig.setNew(false);
						long timecode = 0;
						// For the first packet after a seek the timecode is absolute, the sample
						// time plus the cursor's start offset; later packets carry the change
						// since the last audio timecode.
						if (playCursor.isSendAbsAudioTC())
						{
							playCursor.setSendAbsAudioTC(false);
	
							// Adjust the time code based
							// to where the play list segment starts (e.g. seeks)
							timecode = sample2TC(currentSample) + playCursor.getStartTCOffset();
			
							// Skip packets that are before start time
							if (timecode < 0)
							{
								// A negative absolute timecode drops the frame without advancing
								// the sample counter, and the flag is already cleared, so the next
								// frame gets a delta timecode.
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Example at 44100 Hz: currentSample 11,520 gives 261 ms, and with
							// lastAudioTC at 235 the delta is 26.
							timecode = sample2TC(currentSample) - lastAudioTC;
						} // end else
	
						// Adding the delta back keeps lastAudioTC equal to the sample time, so
						// truncation in one frame does not add up over many.
						lastAudioTC += timecode;
	
						currentSample = currentSample + samplesPerFrame;
			
						playCursor.setLastAudioTC(lastAudioTC);
						playCursor.incAudioPacketCount();
						playCursor.setLastTC(lastAudioTC);
			
						this.currentSample = currentSample;
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
			
						audioPktCnt++;
	
						// Tag time codes are uint24 integers.
						boolean extendedTC = false;
						
						// Live output sends zero timecodes, after the cursor and results have been
						// updated with the real value.
						if(isLive)
							timecode = 0;
	
						// Protocol 4 wraps each frame in a session header; any other protocol gets
						// the chunk headers built by hand below.
						if (streamProtocol == 4)
						{
							WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(os);
							WOWZHeader wowzHdr = new WOWZHeader();
							wowzHdr.cid = pktId;
							wowzHdr.timecode = timecode;
							wowzHdr.isTimecodeAbs = sendAbsTC;
							wowzHdr.size = packetSize;
							wowzHdr.type = packetType;
							wowzHdr.src = src;
							wowzHdr.updateFlags();
			
							audioDecoderConfig.setSize(packetSize);
							audioDecoderConfig.setType(packetType);
							audioDecoderConfig.setTimecode(timecode);
							audioDecoderConfig.setLastSentAbsTimecode(pktIsNew);
							audioDecoderConfig.setSrc(src);
	
							// Session start, header, prefix, sync bytes, body and session stop are
							// written in that order and counted into totalSize.
							totalSize += session.sendStart(os);
							totalSize += session.writeHeader(os, wowzHdr);
	
							header.getSyncHeader(syncHeader);
							os.write(packetHeader, 0, 1);
	
							// Write out the header
							totalSize += 1;
							os.write(syncHeader, 0, 4);
							totalSize += 4;
	
							packetCnt[1]++;
	
							if (packetSize > 0)
							{
								// Write out the packet payload (up to fragsize)
								int len = bitstream.framesize;
								
								int writeOffset = 0;
								// The body is written in pieces no larger than the cursor's chunk
								// size, with no per-piece header on this path.
								do
								{
									int writeSize = playCursor.getWriteControl().getChunkSize();
									if (writeSize > len - writeOffset)
										writeSize = len - writeOffset;
									try
									{
										os.write(bitstream.frame_bytes, writeOffset, writeSize);
										totalSize += writeSize;
									}
									catch (Exception e)
									{
										// A failed write is logged and the offset still advances,
										// so the loop always ends.
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", -23 - 13)+writeOffset+""+writeSize+Base64.endsWith(450 / 67, "")+e.toString());
									}
									writeOffset += writeSize;
								}
								while (writeOffset != len);
							} 
	
							totalSize += session.sendStop(os);
						}
						else
						{
							// starts with the chunk header byte
							int headerSize = 1;
	
							// Header layout: chunk id byte, three timecode bytes most significant
							// first, three size bytes, the type byte, and, when needed, four
							// source bytes least significant first.
							workBuffer[0] = (byte) (pktId & 0x00FF);
							// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the three bytes and
							// send the full four-byte value after the header.
							if (timecode >= 0x00FFFFFF)
							{
								workBuffer[1] = (byte) 0xFF;
								workBuffer[2] = (byte) 0xFF;
								workBuffer[3] = (byte) 0xFF;
								headerSize += 3;
								extendedTC = true;
							}
							else
							{
								workBuffer[1] = (byte) ((0x0000FF0000L & timecode) >> 16);
								workBuffer[2] = (byte) ((0x000000FF00L & timecode) >> 8);
								workBuffer[3] = (byte) (0x00000000FFL & timecode);
								headerSize += 3;
							}
		
							workBuffer[4] = (byte) ((0x00FF0000 & packetSize) >> 16);
							workBuffer[5] = (byte) ((0x0000FF00 & packetSize) >> 8);
							workBuffer[6] = (byte) (0x000000FF & packetSize);
							workBuffer[7] = (byte) packetType;
							headerSize += 4;
			
							audioDecoderConfig.setSize(packetSize);
							audioDecoderConfig.setType(packetType);
							audioDecoderConfig.setTimecode(timecode);
			
							// The source id is added only for absolute timecodes or when it
							// differs from the one last sent, making the header 12 bytes instead
							// of 8.
							if (sendAbsTC || audioDecoderConfig.getSrc() != src)
							{
								workBuffer[8] = (byte) (0x000000FF & src);
								workBuffer[9] = (byte) ((0x0000FF00 & src) >> 8);
								workBuffer[10] = (byte) ((0x00FF0000 & src) >> 16);
								workBuffer[11] = (byte) ((0xFF000000 & src) >> 24);
								headerSize += 4;
								
								audioDecoderConfig.setSrc(src);
							}
		
							// Ids below 64 fit in the first byte; with an 8-byte header its top
							// two bits become 01, while the 12-byte header leaves them 00.
							if (pktId < 64)
							{
								if (headerSize < 12)
									workBuffer[0] |= (byte) ((1 << 6) | (pktId & 0x0000003F));
								os.write(workBuffer, 0, headerSize);
								totalSize += headerSize;
								
							}
							else
							{
								// Larger ids use a two-byte form, a marker byte then the id minus
								// 64, followed by the rest of the header without its first byte,
								// hence headerSize + 1 bytes.
								byte[] headerWork = new byte[2];
		
								if (headerSize < 12)
									headerWork[0] = (byte) (0 | (1 << 6));
								headerWork[1] = (byte) ((pktId - 64) & 0x000000FF);
								os.write(headerWork, 0, 2);
		
								os.write(workBuffer, 1, headerSize - 1);
								totalSize += headerSize + 1;
							}
		
							if (extendedTC)
							{
								workBuffer[0] = (byte) ((0xFF000000L & timecode) >> 24);
								workBuffer[1] = (byte) ((0x00FF0000L & timecode) >> 16);
								workBuffer[2] = (byte) ((0x0000FF00L & timecode) >> 8);
								workBuffer[3] = (byte) (0x000000FFL & timecode);
								os.write(workBuffer, 0, 4);
								totalSize += 4;
							}
		
							// The sync bytes come from the frame's own header, so each packet
							// repeats them.
							header.getSyncHeader(syncHeader);
		
							os.write(packetHeader, 0, 1);
		
							// Write out the header
							totalSize += 1;
							os.write(syncHeader, 0, 4);
							totalSize += 4;
		
							packetCnt[1]++;
		
							if (packetSize > 0)
							{
								// Write out the packet payload (up to fragsize)
								int len = bitstream.framesize;
								int writeOffset = 0;
								int writeSize = 0;
								int chunkSize = 0;
		
								// the first chunk already holds the 5 header bytes
								chunkSize = 5;
								// Example: chunk size 128 and a 417-byte body gives writes of 123
								// (five bytes are already used by prefix and sync), 128, 128 and
								// 38, with a one-byte 0xC0-based continuation header before each
								// write after the first.
								do
								{
									if (chunkSize == 0)
									{
										if (pktId < 64)
										{
											workBuffer[0] = (byte) ((0xC0) | (pktId & 0x00FF));
											os.write(workBuffer, 0, 1);
											totalSize += 1;
										}
										else
										{
											workBuffer[0] = (byte) 0xC0;
											workBuffer[1] = (byte) ((pktId - 64) & 0x00FF);
											os.write(workBuffer, 0, 2);
											totalSize += 2;
										}
		
										// Continuation chunks repeat the four-byte extended
										// timecode when the header used it.
										if (extendedTC)
										{
											workBuffer[0] = (byte) ((0xFF000000L & timecode) >> 24);
											workBuffer[1] = (byte) ((0x00FF0000L & timecode) >> 16);
											workBuffer[2] = (byte) ((0x0000FF00L & timecode) >> 8);
											workBuffer[3] = (byte) (0x000000FFL & timecode);
											os.write(workBuffer, 0, 4);
											totalSize += 4;
										}
									}
									writeSize = playCursor.getWriteControl().getChunkSize() - chunkSize;
									if (writeSize > len - writeOffset)
										writeSize = len - writeOffset;
									try
									{
										os.write(bitstream.frame_bytes, writeOffset, writeSize);
										totalSize += writeSize;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(35 * 49, "")+writeOffset+""+writeSize+JSON.startsWith("", 33 - -6)+e.toString());
									}
									writeOffset += writeSize;
									// Only the first piece is shortened by the five header bytes.
									chunkSize = 0;
								}
								while (writeOffset != len);
							} // end if
						}
	
						// closeFrame is reached only for frames that were written; skipped frames
						// close it before continuing.
						bitstream.closeFrame();
						
						// maxTC zero means one packet per call; otherwise frames are sent until
						// the last timecode reaches the limit.
						if (maxTC == 0)
						{
							if (audioPktCnt > 0)
								break;
						}
						else
						{
							if (lastAudioTC >= maxTC)
								break;
						}
					}
					else
					{
						// A frame with no body is logged once per reader object and stops this
						// call without reporting the end.
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", -22 - -58)+bitstream.framesize+Base64.endsWith(-6 - -49, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
	
			// Only end of stream sets the end flag; a break from the cursor or the time limit
			// leaves it clear.
			if(header == null)
				results.setHitEnd(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(70 + 120, "")+ex.toString());
			ex.printStackTrace();
		}
		 
		// The byte total is also added to the caller's first counter slot; the second slot counts
		// packets.
		results.setTotalSize(totalSize);
		packetCnt[0] += totalSize;
		return totalSize;
	}

	/**
	 * Returns the stored duration once readMetadata or a previous estimate has set it; otherwise
	 * estimates it with a reader of its own, using locals that shadow the fields, so nothing on
	 * this object changes.
	 */
	@Override
	public long getDuration()
	{
		long result = 0;
		if(duration >= 0)
			return duration;
		
		// These locals hide the fields of the same name, so the estimate below never updates the
		// object's state.
		long duration = 0; 
		long length = 0;
		boolean isVBR = false;
		
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long maxFrames = 0;
		
		Bitstream bitstream = null;
		IRandomAccessReader fileReader = null;
		try
		{
			fileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileReader.open();
			bitstream = new Bitstream(fileReader);
			
			// Get the first frame
			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();

				long hdrOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				length = fileReader.length();
				streamSize = length - hdrOffset - tailOffset;

				isVBR = header.vbr();
				
				maxFrames = header.max_number_of_frames((int)streamSize);

				if (frequency > 0)
					duration = Math.round((1000.0 * (samplesPerFrame) * (maxFrames) / frequency));
				else
					duration = 0;

				bitstream.closeFrame();
			}
			
			// The first estimate is kept as the result; any exception leaves the result at zero.
			bitstream.close();
			fileReader.close();
			result = duration;
		}
		catch (Exception ex)
		{
		}
		
		//Attempt to calculate a more accurate frame size for constant bitrate files
		if(calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				int avgFrame = 0; 
				int numFrames = 0;
				long filePos = -1;
				
				while(true)
				{
					if(filePos > 0)
					{
						avgFrame = avgFrame + (int)(fileReader.getFilePointer()-filePos);
						numFrames++;
						
						if(numFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					
					filePos = fileReader.getFilePointer();
					if(bitstream.readFrame() == null)
						break;
					
					bitstream.closeFrame();
				}

				if(numFrames > 0)
				{
					double newAvgFrame = (double)avgFrame / (double)numFrames;
					if(newAvgFrame > 0)
					{
						maxFrames = (int)Math.round((streamSize / newAvgFrame));
						if (frequency > 0)
							duration = Math.round((1000.0 * (samplesPerFrame) * (maxFrames) / frequency));
						result = duration;
					}						
				}
			}
			catch (Exception ex)
			{
			}
		}

		try
		{
			// The local reader is closed again here whether or not the refinement ran.
			if (fileReader != null)
				fileReader.close();
		}
		catch (Exception ex)
		{
		}

		return result;
	}
	
	@Override
	public long getLength()
	{
		// Returns zero before init creates the raw reader.
		return fileStream != null ? fileStream.length() : 0;
	}

	@Override
	public String getPath()
	{
		// Calls the raw reader directly, so it needs init to have run first.
		return fileStream.getPath();
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int packetType, int cnt, boolean switchLevels, IMediaStream stream, OutputStream os, AMFObj audioDecoderConfig, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetCnt, boolean isLive)
	{
		return 0;
	}

	/**
	 * Same frame loop and timecode rules as the stream-writing version, but each frame becomes an
	 * AMFPacket appended to the given list and stamped with its absolute timecode.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetCnt, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;

		if(justID3Tags)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return totalSize;
			}
		}
		
		Header header = null;
		int audioPktCnt = 0;

		long maxTC = writeControl.getMaxTC();
		long lastAudioTC = playCursor.getLastAudioTC();
		long currentSample = this.currentSample;

		try
		{
			while (true)
			{
				if ((header = bitstream.readFrame()) == null)
					break;

				synchronized(lock)
				{ 
					if(playCursor.isBreakLoop())
						break;
	
					if(bitstream.framesize > 0)
					{	
						long timecode = 0;
						if (playCursor.isSendAbsAudioTC())
						{
							playCursor.setSendAbsAudioTC(false);
	
							// Adjust the time code based
							// to where the play list segment starts (e.g. seeks)
							timecode = sample2TC(currentSample) + playCursor.getStartTCOffset();
			
							// Skip packets that are before start time
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							timecode = sample2TC(currentSample) - lastAudioTC;
						} // end else
	
						lastAudioTC += timecode;
	
						currentSample = currentSample + samplesPerFrame;
			
						playCursor.setLastAudioTC(lastAudioTC);
						playCursor.incAudioPacketCount();
						playCursor.setLastTC(lastAudioTC);
			
						this.currentSample = currentSample;
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
			
						audioPktCnt++;
						
						AMFPacket packet = createPacket(header);
						// The packet carries the running absolute timecode, not the delta used for
						// timing.
						packet.setAbsTimecode(lastAudioTC);
						
						packets.add(packet);
						
						// Each packet's size is added to the total and the first counter slot, and
						// the second slot counts packets.
						int sentPacketSize = packet.getSize();
						
						totalSize += sentPacketSize;
						packetCnt[0] += sentPacketSize;
						packetCnt[1] ++;						
	
						bitstream.closeFrame();
						
						if (maxTC == 0)
						{
							if (audioPktCnt > 0)
								break;
						}
						else
						{
							if (lastAudioTC >= maxTC)
								break;
						}
					}
					else
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 881 / 197)+bitstream.framesize+JSON.startsWith("", 78 - 33));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
	
			if(header == null)
				results.setHitEnd(true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 92 - 7)+ex.toString());
			ex.printStackTrace();
		}
		
		results.setTotalSize(totalSize);
		packetCnt[0] += totalSize;
		return totalSize;
	}
	
	/**
	 * Builds one audio packet of type 8 sized to the prefix byte, four sync bytes and the frame
	 * body, in that order; on error it is logged and the partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header header)
	{		
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			// The prefix byte goes first, the sync bytes at offset 1 and the frame body from
			// offset 5, matching the stream-writing layout.
			packet.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);		
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.startsWith("", 122 + 76)+ex.toString());
			ex.printStackTrace();
		}
		
		
		return packet;
	}

}
