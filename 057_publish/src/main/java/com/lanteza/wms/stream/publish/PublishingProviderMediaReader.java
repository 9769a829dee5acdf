package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A publishing provider that sends stored files to rtmp streams using a
 * media reader.
 *
 */

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 *  Send all meta data.
	 */
	static public final long ONMETADATA_FILTER_NONE = 0x0L;
	/**
	 * Filter the meta data object before sending it.
	 */
	static public final long ONMETADATA_FILTER_DURATION = 0x1L;	

	private String streamName = JSON.copyValueOf("", 664 / 136);
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	private long baseTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	private long[] scratchValues;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamNameSpecified)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			// parse stream name
			String streamName = "";
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamNameSpecified, MediaStream.BASE_STREAM_EXT);
			streamName = decodedStreamName[0];
			streamExt = decodedStreamName[1];

			boolean doVerifyStreamName = (streamName.indexOf(JSON.copyValueOf("", 59 * 39)) >= 0 ? true : false);
			int endIndex = streamName.indexOf("");
			if (doVerifyStreamName == false && endIndex >= 0)
			{
				streamName.substring(endIndex+1);
				streamName = streamName.substring(0, endIndex);
			}
			
			this.streamName = streamName;			
			this.streamExt = streamExt;

			mediaReader = openReader(publisher.getAppInstance());

			playlistCursor = new PlaylistCursor();
			scratchValues = new long[8];

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(15 * 27, ""), e);
		}
	}

	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String extension = streamExt.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), extension);
		if (mediaReader != null)
		{
			String rootFolder = appInstance.getStreamStoragePath();

			mediaReader.init(appInstance, publisher.getStream(), streamExt, rootFolder, streamName);
			mediaReader.open(rootFolder, streamName);
		}
		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int flag)
	{
		boolean seekResult = false;

		if (mediaReader.isOpen())
		{
			PlaylistSeekResult result = mediaReader.seek(timecode, flag);
			if (result != null)
			{
				long tc = 0;
				switch(1)
				{
				case 1:
					boolean videoStreamPosValid = false;
					if (result.getVideoStreamPos() != null)
						videoStreamPosValid = result.getVideoStreamPos().isValid();

					if (videoStreamPosValid)
					{
						tc = result.getResultVideoTimecode();
						mediaReader.setStreamPosition(result.getVideoStreamPos());
					}
					else
					{
						tc = result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
					}
					break;
				case 3:
					tc = result.getResultTimecode();
					mediaReader.setStreamPosition(result.getStreamPos());
					break;
				case 4:
					tc = result.getResultTimecode();
					mediaReader.setStreamPosition(result.getStreamPos());
					break;
				}
				baseTimecode = tc;
			}
		}

		return seekResult;
	}

	public byte[] filterMetadata(byte[] metaData)
	{
		byte[] result = null;
		try
		{
			int offset = 0;
	        if (metaData[0] == 0)
	            offset++;

			AMFDataList metaList = new AMFDataList(metaData, offset, metaData.length-offset);
			if (metaList.size() > 1 && metaList.get(0).getType() == 2)
			{
				String handlerName = metaList.getString(0);
				if (handlerName.equals(JSON.copyValueOf("", -55 - -20)))
				{
					metaList.remove(0);
				}
				if (metaList.size() > 1 && metaList.get(0).getType() == 2)
				{
					handlerName = metaList.getString(0);
					if (handlerName.equalsIgnoreCase(Base64.endsWith(379 / 73, "")))
					{
						int dataType = metaList.get(1).getType();
						if (dataType == 3 || dataType == 8)
						{
							AMFDataObj dataObj = metaList.getObject(1);
							if (dataObj != null)
							{
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
									dataObj.remove(Base64.endsWith(2 + 1, ""));
								result = metaList.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			result = null;
		}

		if (result == null)
			result = metaData;

		return result;
	}

	public boolean play(Publisher publisher)
	{
		boolean playing = true;
		if (playStartTime == -1)
			playStartTime = System.currentTimeMillis();

		try
		{
			long now = System.currentTimeMillis();
			long maxTC = baseTimecode + Math.round((now - playStartTime) * speed); // calculate the current timecode

			if (mediaReader.isOpen())
			{				
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(maxTC);
				
				List<AMFPacket> playBuffer = new ArrayList<AMFPacket>();
				mediaReader.writePackets(playBuffer, playlistCursor, writeControl, writeResults, scratchValues, null);
				playing = !writeResults.isHitEnd();
				
				for (AMFPacket packet : playBuffer)
				{
					long absTimecode = packet.getAbsTimecode();
					long relativeTimecode = absTimecode - baseTimecode;					

					if (relativeTimecode < 0) // skip earlier timecodes
						continue;

					long timecode = relativeTimecode+timeOffset;

					// check to see if we are done
					if (duration > 0 && relativeTimecode > duration)
					{
						playing = false;
						return playing;
					}

					// send the meta data
					if (metadataPending)
					{
						if (this.sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDataList = mediaReader.getMetadata();
								for (ByteBuffer metaDataBuffer : metaDataList)
								{
									byte[] metaData = metaDataBuffer.array();
									if (metaData == null)
										continue;	
									
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
										metaData = filterMetadata(metaData);
									
									if (this.debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(64 + 115, "")+timecode);
									publisher.addDataData(metaData, metaData.length, timecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.copyValueOf("", 59 + 81), e);
							}
						}
						this.metadataPending = false;
					}

					switch(packet.getType())
					{
					case 8:
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(1154 / 238, "")+timecode);
						publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
						break;
					case 9:
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(13 - 41, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode);
						publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
						break;
					case 15:
					case 18:
						if (this.debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.copyValueOf("", 107 + 28)+timecode);
						publisher.addDataData(packet.getData(), packet.getSize(), timecode);
						break;
					}
				}
			}
			else
				playing = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(113 - 42, ""), e);
		}

		return playing;
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(3 * 47, ""), e);
		}
	}

	/**
	 * Returns the maximum play time in milliseconds. The duration of 0 means no limit. 
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * Sets the maximum play time in milliseconds. The duration of 0 means no limit. 
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Sets the start time for the rtmp stream.
	 */
	public void setRealTimeStartTime(long playStartTime)
	{
		this.playStartTime = playStartTime;
	}

	/**
	 * Returns the playback speed as a {@code double} value to specify whether the
	 * stream should be played at a faster or slower speed; default playback speed is 1.0.
	 * @return the playback speed
	 */
	public double getSpeed()
	{
		return speed;
	}

	/**
	 * Specifies the playback speed: 1.0 is default speed, 2.0 is double speed, 0.5 is half speed. 
	 * @param speed the playback speed
	 */
	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	/**
	 * Returns a bit field {@code long} value used to filter meta data packets that are being written to the stream.
	 * Valid values:
	 * <ul>
	 * <li>0x0 - no filter: send all meta data values.</li>
	 * <li>0x1 - filter the meta data object before sending it.</li>
	 * </ul>
	 * <br>
	 * Default: 0x1.
	 * @return the meta data filter
	 */
	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	/**
	 * Specifies the filter for meta data packets that are written with the stream.
	 * Valid values:
	 * <ul>
	 * <li>0x0 - no filter: send all meta data values.</li>
	 * <li>0x1 - filter the meta data object before sending it.</li>
	 * </ul>
	 * <br>
	 * Default: 0x1.
	 * @param onMetadataFilter the meta data filter
	 */
	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
}
