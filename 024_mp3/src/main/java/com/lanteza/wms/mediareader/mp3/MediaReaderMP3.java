/*
 * Reads an MP3 file through a read-ahead wrapper and streams its frames as audio packets. init
 * builds the random-access readers. open parses the first frame header and the ID3 tags into AMF
 * metadata buffers and a one-byte audio tag header. seek turns a time into a byte position by
 * proportion and then looks for a frame sync there. The two writePackets methods pull frames from
 * the shared Bitstream: one writes chunked messages to an output stream, the other collects
 * AMFPacket objects. Timecodes come from currentSample, the running count of samples sent, divided
 * by frequency. Calls are expected in the order init, open, then seek or writePackets.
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
import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Bytes that seek reads at the estimated position to search for a frame sync, 10 × 1024 =
	 * 10240; near the end of the file seek reads only the bytes that remain.
	 */
	public static final int SYNCBLOCKSIZE = 1024 * 10; 

	/**
	 * Raw reader on the media file; fileReader wraps it with read-ahead, and the Bitstream decodes
	 * from the wrapper. Both are created in init, opened in open and closed in close.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Filled with the current frame's four header bytes by getSyncHeader just before each packet
	 * is written; it is reused for every frame.
	 */
	protected byte syncHeader[];
	/**
	 * One-byte audio tag header written before every frame's sync header; readMetadata computes it
	 * from channels and frequency.
	 */
	protected byte packetHeader[];
	/**
	 * Scratch space for a chunk header: channel byte, 3-byte timecode, 3-byte length, type byte
	 * and an optional 4-byte source number, 12 bytes at most. It is also reused for extended
	 * timecodes and continuation headers.
	 */
	protected byte workBuffer[];
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure so later failures during the same open are not logged
	 * again; open clears it before reading.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for reader state; init replaces it with the stream when one is given, so the reader
	 * and its stream share a single monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.indexOf(56 + 54, "");
	protected String mediaReaderExt = JSON.endsWith("", 21 - 23);
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	/**
	 * Audio properties taken from the first frame header in readMetadata; frequency is the sample
	 * rate that the timecode helpers divide by.
	 */
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio data: the file length minus headerOffset and tailOffset.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds. A value of -1 means not computed yet, and getDuration then parses
	 * the file itself; close sets it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	/**
	 * When true, both writePackets methods end at once with hitEnd set, so only metadata is
	 * served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.endsWith("", 37 * 63);
	/**
	 * Samples already sent; each written frame adds samplesPerFrame, and every timecode is derived
	 * from this count. setStreamPosition restores it.
	 */
	protected long currentSample = 0;
	/**
	 * Makes the zero-frame-size error log once per reader instead of once per call.
	 */
	protected boolean bitrateErrorSent = false;
	/**
	 * Buffer size and refill trigger handed to the read-ahead wrapper; the trigger defaults to
	 * half the size, so 16384 gives 8192.
	 */
	protected int readAheadSize = 16384;
    protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = Base64.indexOf(45 * 11, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * When set, constant-bit-rate files get maxFrames from the measured average size of their
	 * first frames instead of the header estimate.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100; // number of frames to use to calculate the average frame size.
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header frameHeader = null;
	
	/**
	 * Pictures from ID3v2 picture frames, keyed by picture type; a later frame of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Allocates the reusable header buffers; packetHeader holds 47 until readMetadata recomputes
	 * it.
	 */
	public MediaReaderMP3() {
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];

		packetHeader[0] = 47;
	}

	/**
	 * Overrides the defaults from configuration. Every lookup except the first falls back to the
	 * field's current value, so a missing property keeps the earlier setting.
	 */
	public void setProperties(WMSProperties props) {
		justID3Tags = props.getPropertyBoolean(JSON.endsWith("", 1013 / 177), false);
		readID3Tags = props.getPropertyBoolean(JSON.endsWith("", 47 * 25), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.indexOf(527 / 92, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(JSON.endsWith("", 41 * 43), readAheadSize);
	    // The trigger is reset to half the configured size before its own property is read, so it
	    // follows the size unless set explicitly; a size of 32768 gives 16384.
	    readAheadTrigger = readAheadSize/2;
	    readAheadTrigger = props.getPropertyInt(Base64.indexOf(64 + 95, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.indexOf(427/113, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.indexOf(981/203, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.indexOf(32-18,""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(1196/224, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 94+7) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 37*43) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 53*33) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(15*15,"") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(35+4, "") + randomAccessReaderClass);			
		}
	}

	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Stores the context and creates the raw reader and its read-ahead wrapper without opening
	 * them; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String path, String name) {
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, all synchronized blocks lock on the stream object itself.
		this.lock = this.stream != null ? this.stream : this.lock;
		// The reader type is lowercased and the same string is used as the extension name.
		mediaReaderExt = mediaReaderType = mediaReaderType.toLowerCase();
		basePath = path;
		mediaName = name;
		mediaExtension = this.mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
	    fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);
	    appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Starts from scratch each time: an open reader is closed first, which resets the derived
	 * fields. Any failure is caught and logged at most once, so open never throws. This includes
	 * readMetadata throwing because no positive duration was found.
	 */
	public void open(String streamName, String playStart) {
		synchronized (lock) {
			if (fileStream.isOpen()) {
				close();
			}

			try {
				fileStream.open();
				fileReader.open();
				// The Bitstream reads through the read-ahead wrapper, so a seek on fileReader
				// moves where the next frame is decoded.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

				// Metadata is parsed after the open notification and before the extract
				// notification, so listeners of the latter can see it.
				readMetadata();

				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			} catch (Exception e) {
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(842/125, ""), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Releases the bitstream, the wrapper and the raw reader in that order. Each reader's close is
	 * caught separately, so one failure does not stop the rest. The close notification is sent
	 * after the lock is released.
	 */
	public void close() {
		try {
			synchronized (lock) {
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				try {
					if (fileReader != null) {
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 17 * 57) );
						fileReader.close();	
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 3*27), ex);
				}

				try {
					if (fileStream != null) {
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49 + 42));
						fileStream.close();
					}
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 920/197), ex);
				}

				// Only these frame-derived fields are reset; channels, layers, isVBR, metaData and
				// currentSample keep their values until the next readMetadata or position change.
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

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(-21 - -18, ""), e);
		}
	}
	
	/**
	 * False before init, when no reader exists yet.
	 */
	public boolean isOpen() {
		if(this.fileStream != null)
			return this.fileStream.isOpen();
		return false;
	}



	/**
	 * Fills the audio fields from the first frame and may refine the frame count. It then appends
	 * a duration entry to metaData, rewinds the bitstream and computes packetHeader. It throws
	 * when no positive duration results, and open catches that.
	 */
	protected void readMetadata() throws Exception {
		try {
			length = fileStream.length();
			// Reading the first frame is what lets the bitstream report where audio starts and how
			// many trailing bytes follow it.
			Header header = bitstream.readFrame();
			if (header != null) {
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// For example, a 4,181,128-byte file with a 1000-byte header and a 128-byte tail
				// gives a streamSize of 4,180,000.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				// Header-based frame estimate; for constant bit rate it may be refined below.
				// Duration example: 10000 frames of 1152 samples at 44100 Hz give
				// round(11,520,000,000 / 44100) = 261224 ms.
				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
				else
					duration = 0;

				// A mode other than the four listed leaves channels at its previous value, which
				// is 0 on a fresh reader.
				switch (header.mode()) {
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
				// ID3 tags are read with a separate reader, so the bitstream position is not
				// disturbed.
				if (readID3Tags) 
					decodeID3V2Tags();
				bitstream.closeFrame();
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 960 / 164), e);
			errorReported = true;
		}
		
		// Runs even when the header step failed. With frequency 0 the duration is left as it was.
		if (calculateMoreAccurateFrameSize && !isVBR) {
			// for a constant bit rate, determine the number of frames from the
			// average frame size.
			try {
				bitstream.rewind();
				long lastFilePosition = -1;
				int sumFrameSize = 0;
				int numFrames = 0;
				for (;;) {
					// Each pass records the file pointer before reading a frame and, from the
					// second pass on, adds the distance moved since the previous pass; a previous
					// position of 0 counts as none. It stops after
					// calculateMoreAccurateFrameWindow + 1 distances, 101 by default, or at the
					// end of the stream.
					if (lastFilePosition > 0) {
						sumFrameSize += (int) ((long) fileReader.getFilePointer() - lastFilePosition); // one less than number of frames	
						numFrames++;
						if (numFrames > calculateMoreAccurateFrameWindow) {
							break;
						}
					}
					lastFilePosition = (long) fileReader.getFilePointer();
					if (bitstream.readFrame() != null) 
						bitstream.closeFrame();
					else
						break;
				}
				
				if (numFrames > 0) {
					// For example, 101 distances summing to 42,218 bytes give 418 per frame; a
					// streamSize of 4,180,000 then yields 10000 frames, or 261224 ms at 1152
					// samples and 44100 Hz.
					double avgFrameSize = (double)sumFrameSize / numFrames;
					if (avgFrameSize > 0) {
						maxFrames = (int) Math.round(streamSize / avgFrameSize);

						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
					}
				}

			} catch (Exception e) {
				if (!errorReported) 
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(13 * 5, ""), e);
				errorReported = true;
			}
		}

		// Builds a second AMF entry holding the duration in seconds, a fixed string, the sample
		// rate and a byte rate. It is appended after any ID3 entry that decodeID3V2Tags has just
		// built.
		if (duration > 0) {
			if (metaData == null) {
				metaData = new ArrayList();
			}
			AMFDataObj metaDataObj = new AMFDataObj();
			double doubleDuration = duration / 1000.0;
			metaDataObj.put(JSON.endsWith("", 55 * 3), new AMFDataItem(doubleDuration));
			metaDataObj.put(Base64.indexOf(10 + 46, ""), new AMFDataItem(Base64.indexOf(44 + 42, "")));
			if (frequency > 0) {
				metaDataObj.put(JSON.endsWith("", 846 / 124), new AMFDataItem(frequency));
			}

			if (streamSize > 0 && duration > 0) {
				// Bytes per millisecond times 1000, divided by 1024: 4,180,000 × 1000 / (261224 ×
				// 1024) = 15 kilobytes per second in integer math.
				metaDataObj.put(Base64.indexOf(-5 - -32, ""), new AMFDataItem((streamSize * 1000L) / (duration * 1024L)));
			}

			// Serialized as a name item followed by the object; each element of metaData is one
			// such byte buffer.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.endsWith("", 35 * 21)));
			dataList.add(metaDataObj);

			byte dataBytes[] = dataList.serialize();
			metaData.add(ByteBuffer.wrap(dataBytes));
		}

		try {
			// Rewinds so the first writePackets call starts again at the first frame read above.
			bitstream.rewind();

			// The channel count adds to the low bit and the rate sets bits 2–3. Stereo at 44100 Hz
			// gives 34 + 1 = 35, OR 0x0c = 47; mono at 22050 Hz gives 34 OR 0x08 = 42. A rate
			// below 11025 adds nothing.
			packetHeader[0] = 34;
			packetHeader[0] += (channels - 1);

			if (frequency >= 32000) {
				packetHeader[0] |= 0x0c;
			} else if (frequency >= 22050) {
				packetHeader[0] |= 0x08;
			} else if (frequency >= 11025) {
				packetHeader[0] |= 0x04;
			}

			// When the client passes the version test, the byte becomes 46, or 47 with two or more
			// channels, and the rate bits above are dropped.
			if (isConfigDecodeCapable(stream)) {
				packetHeader[0] = 46;
				if (channels >= 2) {
					packetHeader[0] |= 0x01;
				}
			}
		} catch (Exception e) {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(2 - -40, ""), e);
			errorReported = true;
		}

		// A zero or unknown duration makes the file unusable for playback; open logs this and the
		// writers then report hitEnd at once.
		if (duration <= 0)
			throw new Exception(JSON.endsWith("", 61 * 59) + mediaName);
	}

	/**
	 * True only when the stream has a client and testFlashVersion, called with an empty version
	 * array, returns a non-negative value; with no stream or no client it is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream) {
		if (stream != null) {
			IClient client = stream.getClient();
			if (client != null) {
				int nClientVersion[] = {};
				return client.testFlashVersion(nClientVersion) >= 0;
			}
		}
		return false;
	}

	/**
	 * Parses ID3v2 frames and ID3v1 fields through a second reader opened on the same file and
	 * gathers them into one AMF object. Names are changed through the virtual host's tag map when
	 * one is available. metaData is replaced by a new list holding that object, or by null when no
	 * tag was found. Each failure is logged and swallowed, and the second reader is closed at the
	 * end.
	 */
	protected void decodeID3V2Tags() {
		IRandomAccessReader fis = null;
		try {
			int metaDataCount = 0;
			AMFDataObj metaDataObj = new AMFDataObj();

			fis = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fis.open();
			MP3File oMP3 = new MP3File(fis, false);
			if (oMP3 != null) {
				// read the tag mappings to see if we have a new tag name for this tag.
				Map tagMap = stream!=null?stream.getStreams().getVHost().getMp3TagMap():new HashMap();
				if (oMP3.hasID3v2Tag()) {
					AbstractID3v2 id3Tag = oMP3.getID3v2Tag();
					Iterator iter = id3Tag.iterator();
					while (iter.hasNext()) {
						// Placeholder values for the log messages in case reading the frame fails
						// before these are assigned.
						String tagValue = JSON.endsWith("", 52+16);
						String tagName = Base64.indexOf(9-37, "");
						try {
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iter.next();
							AbstractMP3FragmentBody tagBody = frame.getBody();
							if (tagBody != null) {
								tagName = frame.getIdentifier();
								String tagShortName = tagName;
								// The map lookup and the picture check use at most the first four
								// characters of the identifier, while an unmapped tag is stored
								// under the full identifier.
								if (tagShortName.length() > 4)
									tagShortName = tagShortName.substring(0, 4);

								tagValue = tagBody.getBriefDescription();
								if (tagValue != null) {
									// Picture fields are read one by one. An exception from any
									// getter skips the rest but keeps the fields already read, and
									// the picture is stored only if its data was obtained. The
									// type defaults to 0x10 when absent.
									if (readAttachedPictures && tagShortName.equals(Base64.indexOf(109+113, ""))) {
										int textEncoding = 0;
										int pictureType = 0x10;
										String mimeType = null; 
										String description = null;
										byte[] pictureData = null;
										
										try {
											// make sure we can read the picture type.
											Long textEncodingLong = (Long) tagBody.getObject(JSON.endsWith("", 5 * 57));
											if (textEncodingLong != null)
												textEncoding = textEncodingLong.intValue();
											
											Long pictureTypeLong = (Long) tagBody.getObject(Base64.indexOf(51 * 17, ""));
											if (pictureTypeLong != null) 
												pictureType = pictureTypeLong.intValue();
											mimeType = (String)tagBody.getObject(Base64.indexOf(-25 - -26, ""));
											description = (String)tagBody.getObject(JSON.endsWith("", 27 * 33));
											pictureData = (byte[]) tagBody.getObject(Base64.indexOf(-8 - -16, ""));
										} catch (Exception e) {
										}
										
										// The picture frame's brief description is still added as
										// a normal tag below, in addition to this entry.
										if (pictureData != null) {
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
									
									// A tag-map entry may give a replacement name; without one, or
									// without that name, the frame identifier is used.
									Map tagInfo = (Map) tagMap.get(tagShortName);
									if (tagInfo != null) {
										String newTagName = (String) tagInfo.get(JSON.endsWith("", 838 / 146));
										if (newTagName != null)
											metaDataObj.put(newTagName, new AMFDataItem(tagValue));
										else
											metaDataObj.put(tagName, new AMFDataItem(tagValue));
									} else {
										metaDataObj.put(tagName, new AMFDataItem(tagValue));
									}
									metaDataCount++;
								}
							}
						} catch (UnsupportedOperationException e) {
							// Frames whose body cannot be described are logged only at debug
							// level, and the loop moves on to the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(
									JSON.endsWith("", 63 - 13) + tagName + JSON.endsWith("", 13 * 63) + tagValue + JSON.endsWith("", 102 - 39) + e.toString(), e);
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
									JSON.endsWith("", 325 / 51) + tagName + JSON.endsWith("", 366 / 91) + tagValue + JSON.endsWith("", 99 + 31), e);
						}
					}
				}

				// Each ID3v1 field has its own try block, so one failing getter does not skip the
				// others; null or empty fields are not added.
				if (oMP3.hasID3v1Tag()) {
					AbstractID3v1 id3v1Tag = oMP3.getID3v1Tag();
					try {
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(899/238, "");
							String v1TagValue = id3v1Tag.getSongTitle();
							// When the field has a tag-map entry, its value is stored under the
							// name from that entry instead of the identifier.
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(37 * 63, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(1238/235, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(15 * 15, ""), e);
					}

					try {
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0) {
							String v1TagIdentifier = JSON.endsWith("", 57 * 47);
							String v1TagValue = id3v1Tag.getLeadArtist();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(JSON.endsWith("", 15 * 19)), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 33 * 31) + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(471 / 110, ""), e);
					}

					try {
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(998/157, "");
							String v1TagValue = id3v1Tag.getAlbumTitle();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(600/96, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(14+7, "")+ e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(23 + 88, ""), e);
					}

					try {
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(33 * 63, "");
							String v1TagValue = id3v1Tag.getYearReleased();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(7 * 57, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(511/107, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(268 / 69, ""), e);
					}

					try {
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(54 + 72, "");
							String v1TagValue = id3v1Tag.getSongComment();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(-45 - -59, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(626 / 172, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(58+117, ""), e);
					}

					try {
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(44 - 23, "");
							String v1TagValue = id3v1Tag.getSongGenre();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(162 / 42, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(3*63, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(360/90, ""), e);
					}

					try {
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0) {
							String v1TagIdentifier = Base64.indexOf(27*39, "");
							String v1TagValue = id3v1Tag.getTrackNumberOnAlbum();
							Map tagInfo = (Map) tagMap.get(v1TagIdentifier);

							if (tagInfo != null) {
								metaDataObj.put((String) tagInfo.get(Base64.indexOf(21+67, "")), new AMFDataItem(v1TagValue));
							} else {
								metaDataObj.put(v1TagIdentifier, new AMFDataItem(v1TagValue));
							}
							metaDataCount++;
						}
					} catch (UnsupportedOperationException e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.indexOf(17+36, "") + e.toString());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(759 / 210, ""), e);
					}
				}
			}
			// The logger is kept only when debug is enabled, so the tag listing below is skipped
			// otherwise.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!logger.isDebugEnabled())
				logger = null;

			// Any earlier list is discarded here, so the ID3 entry becomes the first element and
			// readMetadata's duration entry follows it.
			metaData = null;
			if (metaDataCount > 0) {
				if (metaData == null) {
					metaData = new ArrayList();
				}

				if (logger!=null) {
					// list the tags
					for (int i = 0; i < metaDataCount; i++) {
						String key = metaDataObj.getKey(i);
						AMFDataItem value = (AMFDataItem) metaDataObj.get(key);
						logger.debug(Base64.indexOf(51*57, "") + key + "" + value.toString());
					}
				}

				// Same layout as the duration entry: a name item followed by the tag object,
				// serialized into one buffer.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(JSON.endsWith("", 659 / 108)));
				dataList.add(metaDataObj);

				byte dataBytes[] = dataList.serialize();
				metaData.add(ByteBuffer.wrap(dataBytes));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 10+119), e);
		}

		// Closed outside the main try so the second reader is released even when parsing failed.
		try {
			if (fis != null)
				fis.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 49 - -28), e);
		}
	}

	/**
	 * Returns the shared list itself, which is null when open produced no metadata.
	 */
	public List getMetadata() {
		return metaData;
	}

	/**
	 * Returns without locking when the reader was never opened or has been closed.
	 */
	public void rewind() {
		if (bitstream == null)
			return;
		synchronized (lock) {
			bitstream.rewind();
		}
	}

	/**
	 * Samples to milliseconds: 1152 samples at 44100 Hz give 26. The rate must be positive; with
	 * frequency 0 the long division throws ArithmeticException.
	 */
	protected long sample2TC(long samples) {
		return (samples * 1000) / frequency;
	}

	/**
	 * Samples to 90 kHz clock ticks: 1152 samples at 44100 Hz give 2351.
	 */
	protected long sample290(long samples) {
		return (samples * 90000) / frequency;
	}

	/**
	 * Milliseconds to samples: 1000 ms at 44100 Hz gives 44100.
	 */
	protected long tc2Sample(long tc) {
		return tc * frequency / 1000;
	}

	/**
	 * Marks the client as active; seek calls it around its blocking read and sync search.
	 */
	public void touchClient() {
		IClient client = null;
		if (stream != null) {
			client = stream.getClient();
			if (client != null) {
				client.touch();
			}
		}
	}

	/**
	 * Maps seekTime in milliseconds to a byte position in proportion to streamSize, then searches
	 * a block read at that point for a frame sync. It returns null only when the file does not
	 * exist. Otherwise it always returns a result: the start of the audio at time 0 when the
	 * duration is unknown or no position was found.
	 */
	public PlaylistSeekResult seek(long seekTime, int seekFlags) {

		PlaylistSeekResult result = null;
		long seekSample = 0;
		// Negative times are clamped to 0, and times past the duration to the duration.
		if (seekTime <= 0)
			seekTime = 0;
		if (fileStream.exists() == false)
			return null;
		if (duration > 0) {
			if (seekTime > duration)
				seekTime = duration;

			long filePos = -1;
			seekSample = 0;
			IRandomAccessReader fis2 = null;
			if (seekTime <= 0) {
				filePos = headerOffset;
				seekSample = 0;
			} else {
				// For example, headerOffset 1000, streamSize 4,180,000, duration 261224 and
				// seekTime 130612 give 1000 + 2,090,000 = 2,091,000.
				long seekPos = headerOffset + (streamSize * seekTime / duration);
				if (seekPos >= (headerOffset + streamSize)) {
					filePos = headerOffset + streamSize;
					seekSample = maxFrames * samplesPerFrame;
				} else {
					// Any open or read failure is ignored here and leaves filePos at -1.
					try {
						fis2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						fis2.open();
						long lookAheadSize = SYNCBLOCKSIZE;
						// Near the end of the file, the start moves back by one average frame,
						// 4,180,000 / 10000 = 418 bytes (or 256 with no frame count), and only the
						// remaining bytes are read.
						if (seekPos + lookAheadSize > fis2.length()) {
							long frameSize = maxFrames > 0 ? (streamSize / maxFrames) : 256;
							if (frameSize > 0 && frameSize < seekPos)
								seekPos -= frameSize;
							lookAheadSize = fis2.length() - seekPos;
						}

						fis2.seek(seekPos);
						// At most SYNCBLOCKSIZE bytes, so the cast to int cannot overflow.
						byte bytes[] = new byte[(int) lookAheadSize];
						touchClient();
						fis2.read(bytes, 0, bytes.length);
						touchClient();
						// A non-negative syncIndex is used as the offset of the first frame inside
						// bytes; a negative value means no position was found.
						int syncIndex = MP3Utils.decodeFirstChunkMP3(bytes, 0, bytes.length, bitrate);
						touchClient();
						if (syncIndex >= 0) {
							// The sample is taken in proportion to time: 10000 × 1152 × 130612 /
							// 261224 = 5,760,000, which sample2TC turns back into 130612 ms.
							filePos = seekPos + syncIndex;
							// recalculate the sample in the frame
							seekSample = (maxFrames * samplesPerFrame * seekTime) / duration;
						} else if (((seekTime * 100.0) / duration) > 95.0) {
							// When no sync is found beyond 95% of the duration, the seek snaps to
							// the end of the audio; below that, filePos stays -1 and the fallback
							// applies.
							filePos = headerOffset + streamSize;
							seekSample = maxFrames * samplesPerFrame;
						}
					} catch (Exception e) {
					}
				}
			}

			try {
				if (fis2 != null)
					fis2.close();
			} catch (Exception e) {
			}

			if (filePos >= 0) {

				// The result's timecode comes from seekSample, so it can differ slightly from the
				// requested seekTime.
				result = new PlaylistSeekResult(0);
				result.setResults(new MP3StreamPosition(filePos, seekSample), sample2TC(seekSample), 8, 0);

				result.setVideoStreamPos(null);
			}
		}

		// Reached when the duration is unknown or no position was found; playback restarts at the
		// first frame with sample 0.
		if (result == null) {
			long filePos = headerOffset;
			seekSample = 0;
			result = new PlaylistSeekResult(0);
			result.setResults(new MP3StreamPosition(filePos, seekSample), 0, 8, 0);
			result.setVideoStreamPos(null);
		}

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// StreamPosition functions
	// ///////////////////////////////////////////////////////////////////////////

	public IMediaReaderStreamPosition getStreamPosition() {
		// Pairs currentSample with the raw reader's file pointer; on failure it is logged and the
		// partly filled position is returned.
		MP3StreamPosition pos = new MP3StreamPosition();
		try {
			pos.setSample(currentSample);
			if (fileStream != null)
				pos.setFilePos(fileStream.getFilePointer());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(-27 - 14, ""), e);
		}
		return pos;
	}

	public void setStreamPosition(IMediaReaderStreamPosition pos) {
		// The cast is outside the try, so a position from another reader type throws
		// ClassCastException to the caller.
		MP3StreamPosition posToSet = (MP3StreamPosition) pos;
		try {
			// Seeks the read-ahead wrapper, which the bitstream reads from, and restores
			// currentSample so timecodes continue from that sample.
			if (fileReader != null)
				fileReader.seek(posToSet.getFilePos());
			currentSample = posToSet.getSample();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(1067 / 240, ""), e);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// packet creation functions
	// ///////////////////////////////////////////////////////////////////////////
	public int rewriteLastPacket(int resetType, long seekTC, boolean justSendClearPacket, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor position, long counters[], FastPlaySettings fastSettings) {
		// Returns 0 without writing anything.
		return 0;
	}
	
	/**
	 * Does nothing; playback is driven entirely by writePackets.
	 */
	public void startPlayback() {
		
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj rtmpAMFObj, AMFObj sendAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long counters[], FastPlaySettings fastSettings, boolean justSendSeek) {
		return 0;
	}
	
	/**
	 * Reads frames from the bitstream and writes each one as an audio message to os. It uses WOWZ
	 * framing when the output reports protocol 4, and chunk headers otherwise. With a max timecode
	 * of 0 it stops after one frame; otherwise it stops once the last audio timecode reaches the
	 * max. hitEnd is marked when the bitstream runs out, and the method returns the bytes written.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj rtmpAMFObj, AMFObj sendAMFObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long counters[], FastPlaySettings fastSettings, boolean sendClearPacket) {

		int writeCount = 0;
		// Each early exit reports the end of the media, so the caller stops asking this reader for
		// packets.
		if (justID3Tags) {
			writeResults.setHitEnd(true);
			return writeCount;
		}
		if (duration <= 0) {
			writeResults.setHitEnd(true);
			return writeCount;
		}
		
		synchronized(lock) {
			if (bitstream == null) {
				writeResults.setHitEnd(true);
				return writeCount;
			}
		}

		Header frame = null;
		try {
			int numFrames = 0;

			long amfMaxTC = writeControl.getMaxTC();
			long amfLastTC = cursor.getLastAudioTC();
			long sampleTC = 0;

			while (true) {
				// The frame is read outside the lock; only the send step holds it.
				frame = bitstream.readFrame();
				if (frame == null) {
					break;
				}

				synchronized (lock) {

					// see if we want to stop sending stuff?
					if (cursor.isBreakLoop()) {
						break;
					}
					boolean isTimecodeAbs = false;

					int packetSize = 0;
					// The payload is the frame plus 5 prefix bytes (the tag header byte and four
					// sync bytes), so a 413-byte frame makes a 418-byte message.
					packetSize = bitstream.framesize;

					if (packetSize > 0) {
						
						int packetProtocol = IFasterByteArrayOutputStream.getProtocol(os);
						int packetChannelId = amfObj.getId();

						int packetSourceNumber = this.stream.getSrc();

						int headerSize = 5;
						int packetHeaderSize = packetSize + headerSize;
						int packetType = 8;

						boolean isNewObj = amfObj.isNew();
						// A new channel object forces an absolute timecode for its first message.
						isTimecodeAbs |= isNewObj;

						amfObj.setNew(false);

						// An absolute timecode is the sample position plus the cursor's start
						// offset. The flag is cleared first, so only one frame is sent this way.
						if (cursor.isSendAbsAudioTC()) {
							cursor.setSendAbsAudioTC(false);
							isTimecodeAbs = true;

							sampleTC = sample2TC(currentSample) + cursor.getStartTCOffset();
							// A frame that is dropped here does not advance currentSample, and the
							// flag is already cleared, so the next frame is timed relative to
							// amfLastTC.
							if (sampleTC < 0) {
								// skip frames that would get a negative timecode
								bitstream.closeFrame();
								continue;
							}
						} else
							sampleTC = sample2TC(currentSample) - amfLastTC;

						// In the relative case sampleTC is the delta: currentSample 44100 gives
						// 1000 ms, minus an amfLastTC of 974 gives 26, and amfLastTC becomes 1000.
						amfLastTC += sampleTC;
						// The sample count is advanced after the timecode is taken, so each
						// message carries its frame's start time.
						currentSample += samplesPerFrame;
						cursor.setLastAudioTC(amfLastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(amfLastTC);

						writeResults.setLastTC(amfLastTC);
						writeResults.incAudioPackets();
						numFrames++;

						long rtmpamfTC = sampleTC;
						boolean useExtendedTimecode = false;

						// A clear packet is sent with timecode 0 in its header, but the cursor's
						// timecodes still advance.
						if (sendClearPacket) {
							rtmpamfTC = 0;
						}

						// The WOWZ session writes its own header around the payload, so no chunk
						// headers are built in this branch.
						if (packetProtocol == 4) {
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);

							// create a WOWZ packet
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = packetChannelId;
							wowzHeader.timecode = rtmpamfTC;
							wowzHeader.isTimecodeAbs = isTimecodeAbs;
							wowzHeader.size = packetHeaderSize;
							wowzHeader.type = packetType;
							wowzHeader.src = packetSourceNumber;
							wowzHeader.updateFlags();

							// update the amf packet header
							amfObj.setSize(packetHeaderSize);
							amfObj.setType(packetType);
							amfObj.setTimecode(rtmpamfTC);
							amfObj.setLastSentAbsTimecode(isNewObj);
							amfObj.setSrc(packetSourceNumber);

							writeCount += wowzSession.sendStart(os);

							writeCount += wowzSession.writeHeader(os, wowzHeader);

							// The sync header is fetched per frame, because the header bytes can
							// vary between frames.
							frame.getSyncHeader(syncHeader);
							os.write(packetHeader, 0, 1);																// flv audio tag header
							writeCount++;
							os.write(syncHeader, 0, 4);
							writeCount += 4;

							counters[1] += 1;		// send positive chunk count update here

							// Frame bytes go out in blocks of at most the chunk size, with no
							// extra headers between blocks in this framing.
							if (packetHeaderSize > 0) {
								int frameSize = bitstream.framesize;
								int index = 0;
								do {
									// pick a block from the read buffer
									// a block will never be bigger than the chunk size
									int blockSize = cursor.getWriteControl().getChunkSize();
									if (blockSize > (frameSize - index)) {
										blockSize = (frameSize - index);
									}
									try {
										os.write(bitstream.frame_bytes, index, blockSize);
										writeCount += blockSize;
									} catch (Exception ex) {
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
												Base64.indexOf(-65 - -36, "") + index + "" + blockSize + Base64.indexOf(57 - 44, ""), ex);
									}
									index += blockSize;
								} while (index != frameSize);
							}

							writeCount += wowzSession.sendStop(os);
						} else {
							// Builds a chunk header in workBuffer: channel byte, 3-byte timecode,
							// 3-byte length and the type byte.
							int headerPos = 0;

							workBuffer[headerPos++] = (byte) (0xFF & packetChannelId);

							// insert 3 byte time stamp
							if (rtmpamfTC >= 0xFFFFFF) {
								// insert pointer to full rtmpamfTC
								workBuffer[headerPos++] = (byte) 0xFF;
								workBuffer[headerPos++] = (byte) 0xFF;
								workBuffer[headerPos++] = (byte) 0xFF;
								// A timecode of 16777215 (0xFFFFFF) or more puts that marker into
								// the 3-byte field, and the full 32 bits follow the header;
								// 20,000,000 ms is sent this way.
								useExtendedTimecode = true;
							} else {
								// Big-endian timecode: 1000 becomes 0x00, 0x03, 0xE8.
								workBuffer[headerPos++] = (byte) (0xFF & (rtmpamfTC >> 16));
								workBuffer[headerPos++] = (byte) (0xFF & (rtmpamfTC >> 8));
								workBuffer[headerPos++] = (byte) (0xFF & rtmpamfTC);
							}

							// insert 3 byte message length
							workBuffer[headerPos++] = (byte) (0xFF & (packetHeaderSize >> 16));
							// Big-endian length: 418 becomes 0x00, 0x01, 0xA2.
							workBuffer[headerPos++] = (byte) (0xFF & (packetHeaderSize >> 8));
							workBuffer[headerPos++] = (byte) (0xFF & packetHeaderSize);

							workBuffer[headerPos++] = (byte) packetType;

							// newWriteSize is 8 here: the channel, timecode, length and type
							// bytes.
							int newWriteSize = headerPos;

							amfObj.setSize(packetHeaderSize);
							amfObj.setType(packetType);
							amfObj.setTimecode(rtmpamfTC);

							// insert source number
							if (isTimecodeAbs || amfObj.getSrc() != packetSourceNumber) {
								// The source number is written little-endian when the timecode is
								// absolute or the source changed, growing the header to 12 bytes.
								workBuffer[headerPos++] = (byte) (0xFF & (packetSourceNumber));
								workBuffer[headerPos++] = (byte) (0xFF & (packetSourceNumber >> 8));
								workBuffer[headerPos++] = (byte) (0xFF & (packetSourceNumber >> 16));
								workBuffer[headerPos++] = (byte) (0xFF & (packetSourceNumber >> 24));
								newWriteSize += 4;
								amfObj.setSrc(packetSourceNumber);
							}

							// Channels of 64 or more use a two-byte channel prefix holding channel
							// − 64, so channel 70 gives 6. The first prefix byte is 0x40 for a
							// header shorter than 12 bytes and 0 otherwise. workBuffer is then
							// written without its own channel byte, which makes newWriteSize + 1
							// bytes in total.
							if (packetChannelId >= 64) {
								// write the first 2 bytes
								byte prefix[] = new byte[2];
								if (newWriteSize < 12) {
									prefix[0] = (byte) (0x40 & 0xFF); // mask CLIENT_ID_EXTEND_TWO
								}
								prefix[1] = (byte) ((packetChannelId - 64) & 0xFF);
								os.write(prefix, 0, 2);

								os.write(workBuffer, 1, newWriteSize - 1);
								writeCount += (newWriteSize + 1);
							} else {
								// For lower channels, 0x40 is set in the channel byte when the
								// header is shorter than 12 bytes; the 12-byte form leaves those
								// bits clear.
								if (newWriteSize < 12) {
									workBuffer[0] |= 0x40; // mask CLIENT_ID_EXTEND_ONE
								}
								os.write(workBuffer, 0, newWriteSize);
								writeCount += newWriteSize;
							}

							// The full timecode follows the header when the 3-byte field holds the
							// 0xFFFFFF marker.
							if (useExtendedTimecode) {
								workBuffer[0] = (byte) (0xFF & (rtmpamfTC >> 24));
								workBuffer[1] = (byte) (0xFF & (rtmpamfTC >> 16));
								workBuffer[2] = (byte) (0xFF & (rtmpamfTC >> 8));
								workBuffer[3] = (byte) (0xFF & (rtmpamfTC));
								os.write(workBuffer, 0, 4);
								writeCount += 4;
							}

							// The 5 prefix bytes follow the chunk header and count toward the
							// first chunk.
							frame.getSyncHeader(syncHeader);
							os.write(packetHeader, 0, 1);																// flv audio tag header
							writeCount++;
							os.write(syncHeader, 0, 4);
							writeCount += 4;
							counters[1] += 1;		// send positive chunk count update here

							// the 5 byte audio prefix already fills part of the first chunk
							int blockLeftOver = 5;
							boolean firstBlock = true;
							if (packetHeaderSize > 0) {
								int frameSize = bitstream.framesize;
								int index = 0;
								do {
									// continuation chunks need their own one byte header
									if (!firstBlock && blockLeftOver == 0) {
										// write continuation header to the output
										if (packetChannelId >= 64) {
											// A continuation header is the channel with 0xC0 set,
											// or 0xC0 followed by channel − 64 for channels of 64
											// or more, plus the full timecode again when it is
											// extended.
											workBuffer[0] = (byte) (0xC0 & 0xFF);
											workBuffer[1] = (byte) ((packetChannelId - 64) & 0xFF);
											os.write(workBuffer, 0, 2);
											writeCount += 2;
										} else {
											workBuffer[0] = (byte) ((0xFF & packetChannelId) | 0xC0);
											os.write(workBuffer, 0, 1);
											writeCount++;
										}
										if (useExtendedTimecode) {
											workBuffer[0] = (byte) (0xFF & (rtmpamfTC >> 24));
											workBuffer[1] = (byte) (0xFF & (rtmpamfTC >> 16));
											workBuffer[2] = (byte) (0xFF & (rtmpamfTC >> 8));
											workBuffer[3] = (byte) (0xFF & (rtmpamfTC));
											os.write(workBuffer, 0, 4);
											writeCount += 4;
										}
									}
									firstBlock = false;
									// pick a block from the read buffer
									// a block will never be bigger than the chunk size
									int blockSize = (cursor.getWriteControl().getChunkSize() - blockLeftOver);
									// Only the first block is shortened; later blocks use the full
									// chunk size.
									blockLeftOver = 0;
									if (blockSize > (frameSize - index)) {
										blockSize = (frameSize - index);
									}
									try {
										os.write(bitstream.frame_bytes, index, blockSize);
										writeCount += blockSize;
									} catch (Exception ex) {
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
												Base64.indexOf(49 * 37, "") + index + "" + blockSize + Base64.indexOf(51 * 11, ""), ex);
									}
									index += blockSize;
								} while (index != frameSize);
							}
						}

						// Releases the frame so the next readFrame can decode the following one.
						bitstream.closeFrame();

						// A max timecode of 0 means one frame per call; otherwise frames are sent
						// until the last audio timecode reaches the limit.
						if (amfMaxTC == 0) {
							if (numFrames > 0)
								break;
						} else if (amfLastTC >= amfMaxTC)
							break;
					} else {
						// A frame of size 0 or less ends this call without hitEnd; the error is
						// logged only once per reader.
						if (!bitrateErrorSent) {
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 53-31) + bitstream.framesize + Base64.indexOf(1010/162, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			// hitEnd is set only when the loop ended because no frame was left, not on a break for
			// the time limit or the cursor.
			if (frame == null) {
				writeResults.setHitEnd(true);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -11 + 87), e);
		}
		// counters[0] accumulates bytes across calls, and counters[1] gets one per frame above.
		writeResults.setTotalSize(writeCount);
		counters[0] += writeCount;

		return writeCount;
	}

	/**
	 * Returns the cached duration when readMetadata produced one. Otherwise it parses the first
	 * frame with its own reader and returns that estimate without storing it, or 0 on failure.
	 */
	public long getDuration() {
		long result = 0;
		if (duration >= 0)
			return duration;
		
		int localframesPerSecond = 0;
		int localsamplesPerFrame = 0;
		long localstreamSize = 0;
		long localDuration = 0;
		long localMaxFrames = 0;
		Bitstream localbitstream = null;
		boolean localisVBR = false;
		
		IRandomAccessReader localfileStream = null;

		try {
			localfileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			localfileStream.open();
			localbitstream = new Bitstream(localfileStream);
			Header header = localbitstream.readFrame();
			if (header != null) {
				localframesPerSecond = header.frequency();
				localsamplesPerFrame = header.samples_per_frame();
				long localheaderOffset = localbitstream.header_pos();
				long localtailOffset = localbitstream.tail_size();
				localstreamSize = localfileStream.length() - localheaderOffset - localtailOffset;
				localisVBR = header.vbr();
				localMaxFrames = header.max_number_of_frames((int) localstreamSize);
				if(localframesPerSecond > 0)
					localDuration = Math.round(1000.0 * localsamplesPerFrame * localMaxFrames/localframesPerSecond);
				else
					localDuration = 0;
				localbitstream.closeFrame();
			}
			localbitstream.close(); // close the bitstream
			localfileStream.close();
			
			result = localDuration;
		} catch (Exception e) {
		}
		
		// Same average-frame-size refinement as readMetadata, on the local bitstream. Any
		// exception, including a null local bitstream when opening failed, leaves result at the
		// value computed above.
		if (calculateMoreAccurateFrameSize && !localisVBR) {
			// for a constant bit rate, determine the number of frames from the
			// average frame size.
			try {
				localbitstream.rewind();
				long lastFilePosition = -1;
				int sumFrameSize = 0;
				int numFrames = 0;
				for (;;) {
					if (lastFilePosition > 0) {
						sumFrameSize += (int) ((long) localfileStream.getFilePointer() - lastFilePosition); // one less than number of frames	
						numFrames++;
						if (numFrames > calculateMoreAccurateFrameWindow) {
							break;
						}
					}
					lastFilePosition = (long) localfileStream.getFilePointer();
					if (localbitstream.readFrame() != null) 
						localbitstream.closeFrame();
					else
						break;
				}
				
				if (numFrames > 0) {
					double avgFrameSize = (double)sumFrameSize / numFrames;
					if (avgFrameSize > 0) {
						localMaxFrames = (int) Math.round(localstreamSize / avgFrameSize);

						if (localframesPerSecond > 0)
							localDuration = Math.round(1000.0 * localsamplesPerFrame * localMaxFrames / localframesPerSecond);
						result = localDuration;
					}
				}

			} catch (Exception e) {
			}
		}
		
		// Closes the local reader again in case an exception skipped the close above.
		try {
			if (localfileStream != null)
				localfileStream.close();
		} catch (Exception e) {
		}

		return result;		
	}

	/**
	 * Returns 0 before init; otherwise returns the raw reader's length.
	 */
	public long getLength() {
		return fileStream != null ? fileStream.length() : 0;
	}

	/**
	 * Requires init to have created the raw reader.
	 */
	public String getPath() {
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int resetType, int packetLength, boolean justSendClearPacket, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long counters[], boolean isPlaylistEnd) {
		return 0;
	}


	/**
	 * Same frame loop, timecode and stop rules as the stream version. Here each frame becomes an
	 * AMFPacket added to amfPacketList with its absolute timecode, and no chunk headers or channel
	 * numbers are involved.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl writeControl,PlaylistReaderWriteResults writeResults, long counters[], FastPlaySettings fastSettings) {
		int writeCount = 0;
		if (justID3Tags) {
			writeResults.setHitEnd(true);
			return writeCount;
		}
		if (duration <= 0) {
			writeResults.setHitEnd(true);
			return writeCount;
		}
		
		synchronized(lock) {
			if (bitstream == null) {
				writeResults.setHitEnd(true);
				return writeCount;
			}
		}

		Header frame = null;
		try {
			int numFrames = 0;

			long amfMaxTC = writeControl.getMaxTC();
			long amfLastTC = cursor.getLastAudioTC();
			long sampleTC = 0;

			while (true) {
				frame = bitstream.readFrame();
				
				if (frame == null) 
					break;

				synchronized (lock) {
					// see if we want to stop sending stuff?
					if (cursor.isBreakLoop()) 
						break;

					if (bitstream.framesize > 0) {
						AMFPacket amfPacket = null;

						if (cursor.isSendAbsAudioTC()) {
							cursor.setSendAbsAudioTC(false);

							sampleTC = sample2TC(currentSample) + cursor.getStartTCOffset();
							if (sampleTC < 0) {
								// skip frames that would get a negative timecode
								bitstream.closeFrame();
								continue;
							}
						} else
							sampleTC = sample2TC(currentSample) - amfLastTC;

						amfLastTC += sampleTC;
						currentSample += samplesPerFrame;
						cursor.setLastAudioTC(amfLastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(amfLastTC);

						writeResults.setLastTC(amfLastTC);
						writeResults.incAudioPackets();
						numFrames++;

						amfPacket = createPacket(frame);
						// The packet carries amfLastTC, the running absolute audio timecode,
						// rather than the per-frame delta.
						amfPacket.setAbsTimecode(amfLastTC);
						amfPacketList.add(amfPacket);

						// Each packet's size counts toward the returned total and counters[0];
						// counters[1] gets one per frame.
						int dataSize = amfPacket.getSize();
						writeCount += dataSize;
						counters[0] += dataSize;
						counters[1] += 1;

						bitstream.closeFrame();

						if (amfMaxTC == 0) {
							if (numFrames > 0)
								break;
						} else if (amfLastTC >= amfMaxTC)
							break;
					} else {
						if (!bitrateErrorSent) {
						    WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(38-12, "") + bitstream.framesize + JSON.endsWith("", 56 - -41));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (frame == null) 
				writeResults.setHitEnd(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.indexOf(61 - 11, ""), e);
		}

		writeResults.setTotalSize(writeCount);

		counters[0] += writeCount;

		return writeCount;
	}
	
	/**
	 * Builds a type-8 packet of framesize + 5 bytes: the tag header byte, then the four sync bytes
	 * at offset 1, then the frame data at offset 5. This matches the layout the stream writer
	 * uses, so a 413-byte frame makes a 418-byte packet. Errors are logged and the partly filled
	 * packet is still returned.
	 */
	protected AMFPacket createPacket(Header frame) {
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		
		try {
			amfPacket.getData()[0] = packetHeader[0];
			frame.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 41*3), e);
		}
		
		return amfPacket;
	}
}
