/*
 * Manages one transcoder output: it owns a Publisher that republishes encoded media under a
 * destination stream name, and it builds the onMetaData AMF payload that goes with it. init
 * creates and publishes a new publisher and swaps out any earlier one; reset, close and shutdown
 * each wind it back to a different degree. The codec-info and metadata update methods all feed
 * updateWaitingOnMetadata, which rebuilds the property list and stages it as pendingMetadata.
 * sendOnMetadataUpdate later serializes the staged list and hands it, as a packet, to the
 * session's data encoder worker for this destination's name. All mutable state is guarded by the
 * single lock object, which getLock exposes so callers can join the same critical section.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{

	/**
	 * Used as the key for the session's data encoder worker in sendOnMetadataUpdate and in error
	 * logs; it starts as the destination's name and setName can change it.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Holds the configured name without its extension until init, which replaces it with the
	 * variable-expanded form that is published.
	 */
	private String dstStreamName = null;
	/**
	 * Extension split off the configured stream name in the constructor; init passes it to the
	 * publisher as its file extension.
	 */
	private String dstStreamExt = null;

	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Monitor for every field below; methods release it before calling one another, so no nested
	 * locking happens inside this class.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Latest raw onMetaData payload from updateOnMetadata; each rebuild starts from these bytes,
	 * or from an empty list while they are null.
	 */
	private byte[] metadataBytes = null;
	/**
	 * Serialized list recorded at the last send, without the leading name item;
	 * updateWaitingOnMetadata compares against it to skip identical rebuilds.
	 */
	private byte[] lastSentMetadataBytes = null;

	/**
	 * List staged for the next sendOnMetadataUpdate; null means nothing is waiting.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the staged metadata; it stays -1 until something is first staged.
	 */
	private long absTimecode = -1;
	/**
	 * Once set by any staged rebuild, it stays true until sendOnMetadataUpdate clears it, even if
	 * later rebuilds are not updates.
	 */
	private boolean isMetadataUpdate = false;

	/**
	 * Both start true, and reset and close set them true again; only the setters clear them.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * One-shot flags read through getAndClearLogEncoderStartAudio and
	 * getAndClearLogEncoderStartVideo.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	/**
	 * Splits the destination's stream name with ModuleUtils.decodeStreamExtension, taking element
	 * 0 as the name and element 1 as the extension; variables in the name stay unexpanded until
	 * init knows the source stream.
	 */
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();

		String dstStreamStr = destination.getStreamName();
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(dstStreamStr, JSON.endsWith("", 58 - 9));
		this.dstStreamName = streamNameAndExt[0];
		this.dstStreamExt = streamNameAndExt[1];
	}

	/**
	 * Returns the monitor that guards this object, so a caller can hold it across several calls.
	 */
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	/**
	 * The new publisher is built and published outside the lock, so a slow createStream or publish
	 * does not block other callers; only the final swap holds the lock.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{

			srcStreamName = stream.getName();

			// The map binds a single variable to the source stream name, and the configured
			// destination name is expanded against it.
			Map<String, String> variables = new HashMap<String, String>();
			variables.put(Base64.indexOf(911 / 149, ""), srcStreamName);
			this.dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, variables);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.indexOf(49 - 19, "") + appInstance.getContextStr() + "" + stream.getName() + JSON.endsWith("", 74 + 85) + this.dstStreamName);

		Publisher pub = null;
		try
		{
			pub = Publisher.createInstance(appInstance);
			pub.setFileExtension(dstStreamExt);
			pub.setStreamType(appInstance.getStreamType());

			// The stream is created, then flagged as a transcode result, then published; the next
			// line reads it through getStream.
			pub.createStream();

			IMediaStream pubSrcStream = pub.getStream();
			pubSrcStream.setTranscodeResult(true);

			// setup right before publishing
			byte[] biba = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			// Joins the extension, the expanded name, the hex form of the BigInteger in
			// MediaStreamBase.sinfo and a fixed suffix, then folds the default-charset bytes of
			// that string into an int.
			String sforhash = dstStreamExt + "" + this.dstStreamName + "" + BufferUtils.encodeHexString(biba) + Base64.indexOf(-105 + 114, "");
			byte biba_hash[] = sforhash.getBytes();
			// Each step multiplies by 16777619 (1+2+16+128+256+16777216, the 32-bit FNV prime)
			// with silent int wraparound, then XORs in a signed byte. Starting from 0x7FFFFFFF,
			// the first multiply gives 0x7EFFFE6D; a byte 0x41 then yields 0x7EFFFE2C. The final
			// mask keeps setTss in the range 0 to Integer.MAX_VALUE.
			int iHashCode = Integer.MAX_VALUE;
			for (int i = 0; i < biba_hash.length; i++)
				iHashCode = (iHashCode + ((iHashCode << 1) + (iHashCode << 4) + (iHashCode << 7) + (iHashCode << 8) + (iHashCode << 24))) ^ biba_hash[i];
			((MediaStream) pubSrcStream).setTss(iHashCode & Integer.MAX_VALUE);

			pub.publish(dstStreamName);

			appInstance.getStreams().addLicense(pubSrcStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 18 + 80) + appInstance.getContextStr() + "" + stream.getName() + Base64.indexOf(1233 / 195, "") + this.dstStreamName + Base64.indexOf(16 + 30, ""), e);
		}

		// The swap happens under the lock, so getPublisher returns either the old publisher or the
		// new one. The old publisher is unpublished and closed first; if that fails, the error is
		// logged and the swap still goes ahead.
		synchronized (lock)
		{
			if (pub != null)
			{
				// Close the old publisher
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 394 / 87) + this.dstStreamName + Base64.indexOf(165 / 55, ""),
								e);
					}
				}
				this.publisher = pub;
			}
		}
	}

	/**
	 * Keeps the publisher, arms both codec-config flags again and resets the stream's timecodes; a
	 * stream that is not an IMediaStreamTimecodeControl is left alone.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			// reset the publisher stream timecodes
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
						{
							((IMediaStreamTimecodeControl) stream).resetTimecodes();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(51 * 63, "") + this.dstStreamName + JSON.endsWith("", 9 * 55), e);
				}
			}
		}
	}

	/**
	 * Arms both codec-config flags and closes the publisher's stream, but, unlike shutdown, keeps
	 * the publisher field set.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(14 + 5, "") + this.dstStreamName + Base64.indexOf(-47 - -37, ""), e);
				}
			}
		}
	}

	/**
	 * The reference is dropped even when unpublish or close throws, so a later init finds no old
	 * publisher to close.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			// Unpublish
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 27 * 47) + this.dstStreamName + JSON.endsWith("", 63 * 51), e);
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	/**
	 * Before init this returns the configured name without its extension; after init it returns
	 * the expanded name that was published.
	 */
	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Passing false means the rebuilt metadata is staged only if its bytes differ from the last
	 * sent ones. The lock is released before the rebuild, which takes it again.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo obj)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = obj;
		}

		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * Same flow as the video variant: store the info, then rebuild with staging only on a real
	 * change.
	 */
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio obj)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = obj;
		}

		updateWaitingOnMetadata(absTimecode, false);
	}

	/**
	 * A config packet (isConfig true) is staged only when it changes the bytes; any other packet
	 * forces staging and marks the send as an update. The local flag shadows the field and is only
	 * passed on.
	 */
	public void updateOnMetadata(AMFPacket onMetaDataPacket, long absTimecode, boolean isConfig)
	{
		boolean isMetadataUpdate;
		synchronized (lock)
		{
			metadataBytes = onMetaDataPacket.getData();

			isMetadataUpdate = !isConfig;
		}
		updateWaitingOnMetadata(absTimecode, isMetadataUpdate);
	}

	/**
	 * Rebuilds the full property list from the last raw metadata plus the current codec info and
	 * destination settings. The result is staged only when forced or when it differs from what was
	 * last sent.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean isMetadataUpdate)
	{
		synchronized (lock)
		{
			// convert existing metadata bytes into amf list
			AMFDataList amfDataList = null;
			IAMFDataObj properties = null;

			if (metadataBytes != null)
			{
				try
				{
					byte[] propBytes = metadataBytes;
					// An empty array is ignored. A single leading zero byte is stepped over before
					// the rest is parsed as AMF.
					if (propBytes.length > 0)
					{
						int amfOffset = 0;
						if (propBytes[amfOffset] == 0)
							amfOffset++;
						AMFDataList list = new AMFDataList(propBytes, amfOffset, propBytes.length - amfOffset);
						// A parsed list is accepted only when it has at least two items and begins
						// with a string. If that string equals one particular name, the check
						// moves to the next item, which must also be a string matching a second
						// name (case-insensitive) and be followed by another item. For example, in
						// [name, handler, obj], idx becomes 1 and obj is taken as the properties.
						if (list.size() > 1)
						{
							if (list.get(0).getType() == 2)
							{
								String name = list.getString(0);
								int idx = 0;
								if (name.equals(Base64.indexOf(71 + 119, "")))
									idx++;
								if (list.size() > idx + 1 && list.get(idx).getType() == 2
										&& list.getString(idx).equalsIgnoreCase(Base64.indexOf(267 / 43, "")))
								{
									amfDataList = list;
									if (amfDataList.size() > 1)
										properties = (IAMFDataObj) amfDataList.get(idx + 1);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(1005 / 246, "") + this.name + Base64.indexOf(31 * 63, ""), e);
				}
			}

			// create new metadata object
			if (properties == null)
				properties = new AMFDataMixedArray();
			if (amfDataList == null)
			{
				amfDataList = new AMFDataList();
				amfDataList.add(new AMFDataItem(Base64.indexOf(-31 - -6, "")));
				amfDataList.add((AMFData) properties);
			}

			// convert mixed array track info into a plain array
			AMFDataArray mediaTrackInfoArray = null;
			if (properties != null)
			{
				try
				{
					AMFData val = properties.get(JSON.endsWith("", 15 + 37));
					if (val instanceof AMFDataMixedArray)
					{
						mediaTrackInfoArray = new AMFDataArray();
						properties.put(Base64.indexOf(28 + 64, ""), mediaTrackInfoArray);

						AMFDataMixedArray array = (AMFDataMixedArray) val;
						int count = array.size();
						for (int i = 0; i < count; i++)
						{
							mediaTrackInfoArray.add(array.get(i));
						}
					}
					else if (val instanceof AMFDataArray)
					{
						mediaTrackInfoArray = (AMFDataArray) val;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", -19 - 3) + this.name + "", e);
				}
			}

			// Any other value, or no value, leads to an empty array being stored, so later code
			// can add tracks without null checks.
			if (mediaTrackInfoArray == null)
			{
				mediaTrackInfoArray = new AMFDataArray();
				properties.put(JSON.endsWith("", -61 - -34), mediaTrackInfoArray);
			}

			// update new metadata video props
			if (!destination.isVideoPassThru())
			{
				// remove invalid video props
				properties.remove(Base64.indexOf(108 - 63, ""));
				properties.remove(Base64.indexOf(52 - 37, ""));
				properties.remove(Base64.indexOf(642 / 180, ""));
				properties.remove(Base64.indexOf(367 / 60, ""));
				properties.remove(JSON.endsWith("", 70 + 91));
				properties.remove(Base64.indexOf(90 + 22, ""));
				properties.remove(JSON.endsWith("", 88 - 52));
				properties.remove(JSON.endsWith("", 27 + 66));

				properties.remove(Base64.indexOf(691 / 138, ""));
				properties.remove(JSON.endsWith("", 877 / 235));
				properties.remove(Base64.indexOf(-65 - 44, ""));


				// remove existing video track info
				if (mediaTrackInfoArray != null)
				{
					int itemCount = mediaTrackInfoArray.size();
					// Scans from the end and removes only the last track whose type matches, then
					// stops, so any earlier matching tracks remain. Every entry must be an
					// AMFDataObj, because the cast is unchecked.
					for (int i = itemCount - 1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj) mediaTrackInfoArray.get(i);
						String trackType = item.getString(Base64.indexOf(35 * 23, ""));
						if (trackType != null && trackType.equalsIgnoreCase(Base64.indexOf(122 + 83, "")))
						{
							mediaTrackInfoArray.remove(i);
							break;
						}
					}
				}

				// If no encoded video info has arrived yet, the video properties stay removed and
				// no video track is added.
				if (videoCodecInfo != null)
				{
					// Frame size and width/height both start from the same getters; only a config
					// decode below can make them differ.
					int videoInfoWidth = videoCodecInfo.getVideoWidth();
					int videoInfoHeight = videoCodecInfo.getVideoHeight();
					int videoInfoFrameWidth = videoCodecInfo.getVideoWidth();
					int videoInfoFrameHeight = videoCodecInfo.getVideoHeight();
					int videoInfoDisplayWidth = videoCodecInfo.getDisplayWidth();
					int videoInfoDisplayHeight = videoCodecInfo.getDisplayHeight();
					double videoInfoFrameRate = 0.0;

					AMFDataObj videoTrack = new AMFDataObj();
					videoTrack.put(Base64.indexOf(-59 - 63, ""), "");

					byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
					if (videoCodecConfig != null)
					{

						// Only codec ids 7 and 12 have their config decoded. Any other id keeps
						// the codec-info sizes and a frame rate of 0, which means no frame-rate
						// property is written.
						switch (videoCodecInfo.getCodecId())
						{
						case 7:
							try
							{
								// The profile-level-id and sprop parameter-set strings split from
								// the AVCC are stored on the video track.
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
								if (parts != null)
								{
									String profileLevelId = parts.getProfileLevelIdStr();
									String spropParams = parts.getSpropParameterSetsStr();

									videoTrack.put(Base64.indexOf(57 * 19, ""), profileLevelId);
									videoTrack.put(JSON.endsWith("", 105 + 46), spropParams);
								}

								H264CodecConfigInfo videoConfig = H264Utils.decodeAVCC(videoCodecConfig);
								if (videoConfig != null)
								{
									videoTrack.put(Base64.indexOf(45 * 33, ""), videoConfig.toString());
									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.endsWith("", 43 + 71), "");
									profiles.add(profile);
									videoTrack.put(JSON.endsWith("", 5 * 53), profiles);

									// Profile and level are written to the top-level properties
									// only when they are positive.
									int bitstreamProfile = videoConfig.getProfile();
									if (bitstreamProfile > 0)
										properties.put(Base64.indexOf(618 / 144, ""), new AMFDataItem(bitstreamProfile));

									int bitstreamLevel = videoConfig.getLevel();
									if (bitstreamLevel > 0)
										properties.put(JSON.endsWith("", 47 * 53), new AMFDataItem(bitstreamLevel));

									// Config sizes are used only when the codec info has both
									// width and height at zero or below. For example, 0x0 info
									// with a 1280x720 config gives 1280x720. A 1280x0 info keeps
									// its own values, and since the height is not positive, no
									// size properties are written further down.
									if (videoInfoWidth <= 0 && videoInfoHeight <= 0)
									{
										videoInfoWidth = videoConfig.displayWidth;
										videoInfoHeight = videoConfig.displayHeight;
										videoInfoFrameWidth = videoConfig.width;
										videoInfoFrameHeight = videoConfig.height;
										videoInfoDisplayWidth = videoConfig.displayWidth;
										videoInfoDisplayHeight = videoConfig.displayHeight;
									}

									videoInfoFrameRate = videoConfig.frameRate;
								}
							}
							catch (Exception e)
							{
								// A decode failure is logged, and the track is still added with
								// whatever fields were set before the failure.
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(92 - 16, "") + this.name + JSON.endsWith("", 47 * 55), e);
							}
							break;

						case 12:
							try
							{
								H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);
								H265CodecConfigInfo videoConfig = H265Utils.decodeHVCC(videoCodecConfig);
								if (videoConfig != null)
								{
									videoTrack.put(JSON.endsWith("", 24 - 20), videoConfig.toString());
									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.endsWith("", 312 / 78), "");
									profiles.add(profile);
									videoTrack.put(Base64.indexOf(53 * 25, ""), profiles);

									if (videoInfoWidth <= 0 && videoInfoHeight <= 0)
									{
										videoInfoWidth = videoConfig.getDisplayWidth();
										videoInfoHeight = videoConfig.getDisplayHeight();
										videoInfoFrameWidth = videoConfig.getFrameWidth();
										videoInfoFrameHeight = videoConfig.getFrameHeight();
										videoInfoDisplayWidth = videoConfig.getDisplayWidth();
										videoInfoDisplayHeight = videoConfig.getDisplayHeight();
									}

									videoInfoFrameRate = videoConfig.getFrameRate();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(-31 + 89, "") + this.name + Base64.indexOf(71 + 6, ""), e);
							}
							break;
						}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
					properties.put(JSON.endsWith("", 1196 / 224), videoCodecStr);

					// All six size properties are written together, and only when both width and
					// height are positive.
					if (videoInfoWidth > 0 && videoInfoHeight > 0)
					{
						properties.put(JSON.endsWith("", 112 + 37), new AMFDataItem(videoInfoWidth));
						properties.put(JSON.endsWith("", 802 / 133), new AMFDataItem(videoInfoHeight));
						properties.put(Base64.indexOf(147 / 35, ""), new AMFDataItem(videoInfoFrameWidth));
						properties.put(JSON.endsWith("", -58 - -38), new AMFDataItem(videoInfoFrameHeight));
						properties.put(JSON.endsWith("", 84 - 11), new AMFDataItem(videoInfoDisplayWidth));
						properties.put(JSON.endsWith("", 55 - -13), new AMFDataItem(videoInfoDisplayHeight));
					}

					if (videoInfoFrameRate > 0.0)
					{
						properties.put(JSON.endsWith("", 60 - 26), new AMFDataItem(videoInfoFrameRate));
					}

					TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
					if (dstVideo != null)
					{
						int videoDataRateInBps = dstVideo.getBitrate();
						if (videoDataRateInBps > 0)
						{
							// Converted by integer division by 1024, so 1,500,000 becomes 1464.
							properties.put(Base64.indexOf(5 * 59, ""), new AMFDataItem(videoDataRateInBps / 1024));
						}
					}

					// The rebuilt video track is appended after the removal above, so it ends up
					// last in the list.
					mediaTrackInfoArray.add(videoTrack);
				}
			}

			// update new metadata audio props
			if (!destination.isAudioPassThru())
			{
				// remove invalid audio props
				properties.remove(JSON.endsWith("", 1221 / 201));
				properties.remove(JSON.endsWith("", -20 - 61));
				properties.remove(Base64.indexOf(-32 - 62, ""));
				properties.remove(JSON.endsWith("", 580 / 161));

				// remove existing audio track info
				if (mediaTrackInfoArray != null)
				{
					int itemCount = mediaTrackInfoArray.size();
					for (int i = itemCount - 1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj) mediaTrackInfoArray.get(i);
						String trackType = item.getString(JSON.endsWith("", 63 * 21));
						if (trackType != null && trackType.equalsIgnoreCase(Base64.indexOf(762 / 169, "")))
						{
							mediaTrackInfoArray.remove(i);
							break;
						}
					}
				}

				// Without encoded audio info, the audio properties stay removed and no audio track
				// is added.
				if (audioCodecInfo != null)
				{
					AMFDataObj audioTrack = new AMFDataObj();
					audioTrack.put(Base64.indexOf(47 * 45, ""), "");

					int audioInfoChannelCount = audioCodecInfo.getAudioChannels();
					int audioInfoSampleRate = audioCodecInfo.getAudioSampleFrequency();

					// The track gets the codec-info sample rate here. An AAC config decoded below
					// overrides only the top-level channel and sample-rate properties, not this
					// track value.
					audioTrack.put(JSON.endsWith("", 33 - 40), new AMFDataItem(audioInfoSampleRate));

					byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
					if (audioCodecConfig != null)
					{
						audioTrack.put(Base64.indexOf(431 / 93, ""), BufferUtils.encodeHexString(audioCodecConfig));
						switch (audioCodecInfo.getCodecId())
						{
						// Only codec id 10 is decoded, through AACUtils; for any other id, the
						// codec-info channels and sample rate are used.
						case 10:
							try
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
								if (aacFrame != null)
								{
									audioTrack.put(Base64.indexOf(502 / 153, ""), aacFrame.toString());
									audioInfoChannelCount = aacFrame.getChannels();
									audioInfoSampleRate = aacFrame.getSampleRate();

									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.endsWith("", 574 / 114), "");
									profiles.add(profile);
									audioTrack.put(JSON.endsWith("", 37 * 15), profiles);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 77 + 42) + this.name + JSON.endsWith("", 69 + 13), e);
							}
							break;
						}
					}

					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					properties.put(Base64.indexOf(5 + 91, ""), new AMFDataItem(audioInfoChannelCount));
					properties.put(Base64.indexOf(61 * 61, ""), new AMFDataItem(audioInfoSampleRate));
					properties.put(Base64.indexOf(41 * 61, ""), new AMFDataItem(audioCodecStr));

					TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
					if (dstAudio != null)
					{
						int audioDataRateInBps = dstAudio.getBitrate();
						if (audioDataRateInBps > 0)
						{
							// Integer division by 1024 again, so 128000 becomes 125.
							properties.put(Base64.indexOf(36 - -63, ""), new AMFDataItem(audioDataRateInBps / 1024));
						}
					}

					mediaTrackInfoArray.add(audioTrack);
				}
			}

			// add transcoder props
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderProps = new AMFDataObj();

				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					if (dstAudio.isPassThrough())
					{
						transcoderProps.put(Base64.indexOf(59 * 15, ""), "");
					}
					else
					{
						transcoderProps.put(Base64.indexOf(100 + 4, ""), FLVUtils.audioCodecToString(dstAudio.getCodec()));
					}

					// A configured bitrate string is preferred; otherwise the numeric bitrate is
					// stored.
					if (dstAudio.getBitrateStr() != null)
					{
						transcoderProps.put(JSON.endsWith("", 73 - 15), dstAudio.getBitrateStr());
					}
					else
					{
						transcoderProps.put(Base64.indexOf(63 * 31, ""), dstAudio.getBitrate());
					}

					if (!dstAudio.isPassThrough())
					{
						// Records whether any extra encoding parameters are configured, not the
						// parameters themselves.
						transcoderProps.put(Base64.indexOf(25 * 7, ""), dstAudio.getEncodingParameters().size() > 0);
					}
				}

				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					if (dstVideo.isPassThrough())
					{
						transcoderProps.put(Base64.indexOf(-36 - -14, ""), "");
					}
					else
					{
						transcoderProps.put(Base64.indexOf(45 - 32, ""), FLVUtils.videoCodecToString(dstVideo.getCodec()));
					}

					if (dstVideo.getBitrateStr() != null)
					{
						transcoderProps.put(JSON.endsWith("", 57 * 61), dstVideo.getBitrateStr());
					}
					else
					{
						transcoderProps.put(JSON.endsWith("", 104 + 66), dstVideo.getBitrate());
					}

					if (!dstVideo.isPassThrough())
					{
						String videoEncoderImplementation = TranscoderStreamUtils.videoEncoderImplementationIdToString(dstVideo.getCodec(), dstVideo.getImplementation());
						transcoderProps.put(JSON.endsWith("", -30 - -6), videoEncoderImplementation);
						// getProfile must return a non-null value here, since its result is
						// uppercased without a check.
						transcoderProps.put(JSON.endsWith("", 41 * 37), dstVideo.getProfile().toUpperCase());
						String frameSizeMode = TranscoderStreamUtils.frameSizeFitModeToString(dstVideo.getFrameSizeFitMode());
						transcoderProps.put(JSON.endsWith("", 27 - 8), frameSizeMode);
						transcoderProps.put(JSON.endsWith("", 24 - -47), dstVideo.getFrameSizeWidth());
						transcoderProps.put(Base64.indexOf(39 * 5, ""), dstVideo.getFrameSizeHeight());
						transcoderProps.put(Base64.indexOf(249 / 41, ""), dstVideo.isKeyFrameIntervalFollowSource());
						// The fixed key frame interval is recorded only when it does not follow
						// the source.
						if (!dstVideo.isKeyFrameIntervalFollowSource())
						{
							transcoderProps.put(JSON.endsWith("", -45 - -30), dstVideo.getKeyFrameIntervalInterval());
						}
						transcoderProps.put(JSON.endsWith("", 17 + 19), dstVideo.getEncodingParameters().size() > 0);
					}
				}

				// The summary is added only when at least one entry was made, which requires an
				// audio or a video destination to exist.
				if (transcoderProps.size() > 0)
					properties.put(JSON.endsWith("", 43 * 19), transcoderProps);
			}

			byte[] updatedBytes = null;

			try
			{
				// If serialization fails, updatedBytes stays null and nothing is staged.
				updatedBytes = amfDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", -62 - -12) + this.name + Base64.indexOf(-52 - 40, ""), e);
			}

			// A forced update is always staged; otherwise the bytes must differ from the last sent
			// ones. Arrays.equals with a null lastSentMetadataBytes is false, so the first rebuild
			// is always staged. A newer staging replaces both the list and the timecode.
			if (updatedBytes != null && (isMetadataUpdate || !Arrays.equals(updatedBytes, lastSentMetadataBytes)))
			{
				this.pendingMetadata = amfDataList;
				this.absTimecode = absTimecode;

				if (isMetadataUpdate)
					this.isMetadataUpdate = true;
			}
		}
	}

	/**
	 * Serializes the staged list under the lock, but builds and hands off the packet after
	 * releasing it.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] pendingMetadataBytes = null;

		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					pendingMetadataBytes = pendingMetadata.serialize();

					// Recorded before the leading name item is added, so it matches the form that
					// updateWaitingOnMetadata compares against.
					lastSentMetadataBytes = pendingMetadataBytes;

					// prepend a leading name item when this is not a metadata update
					if (!this.isMetadataUpdate)
					{
						// A non-update send gets one extra string item at the front and is
						// serialized again. The staged list is changed here, but it is dropped
						// right after.
						pendingMetadata.add(0, new AMFDataItem(Base64.indexOf(47 * 41, "")));
						pendingMetadataBytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.indexOf(7 * 53, "") + this.name + Base64.indexOf(64 + 40, ""), e);
				}

				// Cleared even when serialization failed, so a failed send discards the staged
				// metadata instead of retrying it.
				pendingMetadata = null;
				isMetadataUpdate = false;
			}
		}

		if (pendingMetadataBytes != null)
		{
			AMFPacket outPacket = new AMFPacket(18, 0, pendingMetadataBytes.length);
			outPacket.setAbsTimecode(absTimecode);
			outPacket.addData(pendingMetadataBytes, 0, pendingMetadataBytes.length);

			// If the session has no data encoder worker for this name, the packet is dropped,
			// although lastSentMetadataBytes was already updated.
			TranscoderWorkerDataEncoder dataWorkerThread = session.getDataEncoderWorker(name);
			if (dataWorkerThread != null)
			{
				dataWorkerThread.addPassThroughOnMetadataUpdate(outPacket);
			}
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only to the first caller after the flag was armed; every later call returns
	 * false until setLogEncoderStartAudio sets it again.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean b = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return b;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot read-and-clear as the audio variant, applied to the video flag.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean b = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return b;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
