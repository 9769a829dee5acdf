/*
 * Plays a stored media file into a Publisher at a wall-clock pace. The constructor splits the
 * stream name and extension and opens an IMediaReader chosen by extension. seek() may reposition
 * the reader and set seekTimecode. Each play() call computes a target timecode from elapsed time
 * and speed, asks the reader for packets up to that point, and forwards them with timecodes made
 * relative to seekTimecode and shifted by timeOffset. Metadata read from the file is sent once and
 * can be filtered first. close() releases the reader.
 */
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

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter; with the DURATION bit set, filterMetadata removes one
	 * property from the metadata object.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0;
	public static final long ONMETADATA_FILTER_DURATION = 1;
	
	private String streamName = Base64.indexOf(153, "");
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
	/**
	 * Zero point for output timecodes; play() adds elapsed time to it and subtracts it from packet
	 * timecodes.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch positions passed to the reader on every writePackets call.
	 */
	private long[] streamPositions;
	private boolean debugEnabled = false;
	private long duration = 0;
	
	private boolean	metadataPending = true;
	
	/**
	 * Playback rate multiplier: at 2.0, 500 ms of wall time advances the reader 1000 ms.
	 */
	private double speed = 1.0;
	
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamNameStreamExt)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		// Any failure here is only logged, and mediaReader is then left as it was.
		try
		{
			
			String extension="";
			// Returns the name and the extension, with the extension defaulting to
			// BASE_STREAM_EXT.
			String []streamData = ModuleUtils.decodeStreamExtension(streamNameStreamExt, MediaStream.BASE_STREAM_EXT);
	    	String streamName = streamData[0];
	    	String streamExt = streamData[1];
			boolean hasEvents = streamName.indexOf(Base64.indexOf(146, "")) >= 0;
			int extensionPos = streamName.indexOf("");
			if (!hasEvents && extensionPos >= 0)
			{
				extension = streamName.substring(extensionPos + 1);
				streamName = streamName.substring(0,extensionPos);
			}

			this.streamName = streamName;
			this.streamExt = streamExt;
			
			this.mediaReader = openReader(publisher.getAppInstance());
			this.cursor = new PlaylistCursor();
			this.streamPositions = new long[8];
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.subSequence("", 6), e);
		}

	}
	
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;
		String streamExt = this.streamExt.toLowerCase();
		// The reader is chosen from the virtual host's readers by lowercased extension; when none
		// matches, null is returned without opening anything.
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (mediaReader != null)
		{
			String streamsPath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), this.streamExt, streamsPath, streamName);
			mediaReader.open(streamsPath, streamName);
		}
		
		return mediaReader;
	}
	
	@Override
	public boolean seek(long timecode) 
	{
		// Option 3 is the default seek mode passed to the reader.
		return seek(timecode, 3);
	}

	@Override
	public boolean seek(long timecode, int seekOption)
	{
		boolean result = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult sr = mediaReader.seek(timecode, seekOption);
			if (sr != null)
			{
				long seekVideoTimecode = 0;
				switch(1)
				{
				case 1:
					// Prefers the video position when the result holds a valid one, so playback
					// starts at the video result timecode; otherwise uses the overall position.
					if (sr.getVideoStreamPos() != null ? sr.getVideoStreamPos().isValid() : false)
					{
						seekVideoTimecode = sr.getResultVideoTimecode();
						mediaReader.setStreamPosition(sr.getVideoStreamPos());
						break;
					}
					seekVideoTimecode = sr.getResultTimecode();
					mediaReader.setStreamPosition(sr.getStreamPos());
					break;
				case 3:
					seekVideoTimecode = sr.getResultTimecode();
					mediaReader.setStreamPosition(sr.getStreamPos());
					break;
				case 4:
					seekVideoTimecode = sr.getResultTimecode();
					mediaReader.setStreamPosition(sr.getStreamPos());
					break;
				}
				
				// The reached timecode becomes the new zero point, so packets before it are
				// skipped in play().
				seekTimecode = seekVideoTimecode;
			}
		}
		return result;
	}
	
	/**
	 * Parses the bytes as an AMF list. It removes a leading string entry that matches one name. If
	 * the next first entry is a string matching another name and is followed by an object (type 3)
	 * or an ECMA array (type 8), it applies the filter and re-serializes. Any other shape or a
	 * parse exception returns the input unchanged.
	 */
	public byte[] filterMetadata(byte[] metaData)
	{
		byte dataBA[] = null;
		try
		{
			int offset=0;			
			// skip a leading zero byte before the AMF data
			if (metaData[0] == 0x00)
				offset++;
			AMFDataList dataList = new AMFDataList(metaData, offset, metaData.length-offset);
			
			if (dataList.size()>1 && dataList.get(0).getType()==2)
			{
				if (dataList.getString(0).equals(JSON.subSequence("", 4)) == true)
					dataList.remove(0);
				
				if (dataList.size()>1 && dataList.get(0).getType()==2 && dataList.getString(0).equalsIgnoreCase(JSON.subSequence("", 52)))
				{
					switch(dataList.get(1).getType())
					{
					case 3:
					case 8:
						AMFDataObj metaObj = dataList.getObject(1);
						if (metaObj != null)
						{
							if ((this.onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
								metaObj.remove(JSON.subSequence("", 741));
							// The re-serialized bytes do not include any leading zero byte that
							// was skipped.
							dataBA = dataList.serialize();
						}
						break;
					}
				}		
			}
		}
		catch(Exception e)	{dataBA = null;}
		
		if (dataBA == null)
			return metaData;
		
		return dataBA;
	}

	@Override
	public boolean play(Publisher publisher)
	{
		boolean keepPlaying = true;
		// Set on the first call unless setRealTimeStartTime supplied a value.
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		try
		{
			long currentTime = System.currentTimeMillis();
			// Example: seekTimecode 5000 with 2000 ms elapsed at speed 1.0 gives 7000.
			long timecode = seekTimecode + Math.round((currentTime-realTimeStart)*speed);
			
			if (!mediaReader.isOpen())
				return false;
			
		    PlaylistWriteControl writeControl = cursor.getWriteControl();
		    PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
			
		    // Caps the reader at the target timecode, so each call writes only packets that are
		    // due.
		    writeControl.setMaxTC(timecode);

		    List<AMFPacket> writeBuffer = new ArrayList<AMFPacket>();
			mediaReader.writePackets(writeBuffer, cursor, writeControl, writeResults, streamPositions, null);
			boolean isStreamEOF = writeResults.isHitEnd();
			// At the end of the file, the packets already buffered are still forwarded before
			// false is returned.
			keepPlaying = !isStreamEOF;
			for (AMFPacket amfPacket : writeBuffer)
			{
				long relativeTimecode= amfPacket.getAbsTimecode() - seekTimecode;
				if (relativeTimecode < 0)
					continue;

				// Duration is measured from the seek point; with 30000, a packet at seek+30001
				// stops playback and the rest of the buffer is not sent.
				if (duration > 0 && relativeTimecode > duration)
					return false;

				relativeTimecode+=timeOffset;

				// Metadata goes out once, just before the first forwarded packet and at that
				// packet's timecode.
				if (metadataPending)
				{
					try
					{
						if (sendOnMetadata == true)
						{
							for (ByteBuffer metaDataBB : (List<ByteBuffer>)(List)mediaReader.getMetadata())
							{
								// Uses the buffer's backing array.
								byte[] metaData = metaDataBB.array();
								if (metaData == null)
									continue;
								
								if (onMetadataFilter != ONMETADATA_FILTER_NONE)
									metaData = filterMetadata(metaData);
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 106)+relativeTimecode);
								publisher.addDataData(metaData, metaData.length, relativeTimecode);
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.subSequence("", 20), e);
					}
					metadataPending = false;
				}
				
				// Types other than 8, 9, 15 and 18 are skipped.
				switch(amfPacket.getType())
				{
				case 9:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 6)+(FLVUtils.isVideoKeyFrame(amfPacket) ? "":"")+""+relativeTimecode);
	
					publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);			
					
					break;
				case 8:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.indexOf(170, "")+relativeTimecode);
					
					publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);
					
					break;
				case 15:
				case 18:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 3)+relativeTimecode);
					publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), relativeTimecode);			
					
					break;
				}
			}
		}
		catch(Exception e)
		{
			// After an exception, play() returns the keepPlaying value computed before the
			// failure.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(525, ""), e);
		}
		
		
		return keepPlaying;
	}
	
	@Override
	public void close() 
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Clearing the reference makes a repeated close() do nothing.
			mediaReader=null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.indexOf(645, ""), e);
		}

	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public long getOnMetadataFilter() {
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter) {
		this.onMetadataFilter = onMetadataFilter;
	}

}
