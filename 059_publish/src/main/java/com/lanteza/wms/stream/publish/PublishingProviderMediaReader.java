/*
 * Plays a media file through an IMediaReader into a Publisher, paced by the wall clock. The
 * constructor splits the stream name into a name and an extension, then opens a reader chosen by
 * that extension. Each play call lets the reader write packets up to the file timecode reached by
 * seekTimecode plus elapsed time times speed. Packets before seekTimecode are skipped; the rest go
 * out rebased to seekTimecode plus timecodeOffset, with reader metadata sent first. seek moves the
 * reader and resets seekTimecode, so pacing then continues from the new point.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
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
	private String streamName = Base64.endsWith(38 - 9, ""); 
	private String extension = Base64.endsWith(1378 / 206, ""); 
	private long timecodeOffset = 0;
	private long startTimeMillis = -1;
	/**
	 * Kept so openReader can bind the reader to the publisher's stream.
	 */
	private Publisher publisher = null;
	/**
	 * File timecode of the last seek; it is both the pacing base and the zero point for outgoing
	 * timecodes.
	 */
	private long seekTimecode = 0;
	
	private IMediaReader reader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Position slots passed to the reader on every writePackets call, so one array carries reading
	 * state across calls.
	 */
	private long[] streamPositions;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Scales elapsed wall time; 2 reads file time twice as fast as real time.
	 */
	private double speed = 1;		

	/**
	 * A failure here is only logged; fields after the failing step keep their defaults.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timecodeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timecodeOffset = timecodeOffset;

		try
		{
			String extension = "";

			// The first element is the bare name and the second is the extension.
			String[] parts = ModuleUtils.decodeStreamExtension(streamName, JSON.startsWith("", 43 * 49));
			streamName = parts[0];
			extension = parts[1];		
			
			int slashPos = streamName.indexOf(Base64.endsWith(264 / 58, ""));
			int colonPos = streamName.indexOf("");
			if (slashPos < 0 && colonPos >= 0)
			{
				slashPos = colonPos;
				String streamParams = streamName.substring(slashPos + 1);
				streamName = streamName.substring(0, slashPos);
			}
				
			this.streamName = streamName;
			this.extension = extension;
			// Opened only after streamName and extension are assigned, because openReader reads
			// both fields.
			this.reader = openReader(publisher.getAppInstance());
			this.playlistCursor = new PlaylistCursor();
			streamPositions = new long[8];			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(-32 - 31, "")+e.toString());
		}
	}
	
	/**
	 * Looks the reader up by lower-cased extension. If the factory returns null, no init or open
	 * happens and null is stored.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String typeStr = extension.toLowerCase();
		
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), typeStr);

        if(reader != null)
        {
        	String streamStoragePath = appInstance.getStreamStoragePath();
        	reader.init(appInstance, publisher.getStream(), extension, streamStoragePath, streamName);
        	reader.open(streamStoragePath, streamName);
        }
        
        return reader;
	}
	
	
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int seekType)
	{
		boolean result = false;
		if(reader.isOpen())
		{
			PlaylistSeekResult seekResult = reader.seek(timecode, seekType);
			if(seekResult != null)
			{
				long seekTC = 0;
				switch(1)
				{
					case 1:
						// A valid video position is preferred so playback resumes on the video
						// timeline; otherwise the general position and timecode are used.
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid()) {
							seekTC = seekResult.getResultVideoTimecode();
							reader.setStreamPosition(seekResult.getVideoStreamPos());
						} else {
							seekTC = seekResult.getResultTimecode(); 
							reader.setStreamPosition(seekResult.getStreamPos());							
						}
						break;
					case 3:
						seekTC = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						seekTC = seekResult.getResultTimecode(); 
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
				}	
				seekTimecode = seekTC;
			}
		}
	
		return result;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean result = true;
		
		if(startTimeMillis == -1)
			startTimeMillis = System.currentTimeMillis();
		
		try
		{
			long timecode = System.currentTimeMillis();
			// For example, seekTimecode 10000, 2500 ms since the first play and speed 2 give a
			// maxTC of 15000.
			long maxTC = seekTimecode + Math.round((timecode-startTimeMillis)*speed);
			
			if(reader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
				writeControl.setMaxTC(maxTC);
	
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				
				reader.writePackets(packets, playlistCursor, writeControl, writeResults, streamPositions, null);
				// Reaching the end still forwards this batch; only the return value signals that
				// play should stop.
				result = !writeResults.isHitEnd();

				for(AMFPacket packet : packets)
				{
					long packetTC = packet.getAbsTimecode() - seekTimecode;
					
					// Packets before the seek point are read but not sent.
					if (packetTC < 0)
						continue;
					
					long tcOffset = packetTC + timecodeOffset;
					
					// The duration is in file ms past the seek point; exceeding it returns at
					// once, and later packets in the batch are not sent.
					if (duration > 0 && packetTC > duration)
						return false;
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								// The reader's metadata list is treated as ByteBuffers and each
								// buffer's backing array is sent whole.
								List<ByteBuffer> metaPackets = (List<ByteBuffer>)(List)reader.getMetadata();
								for (ByteBuffer metaPacket : metaPackets)
								{
									byte[] data = metaPacket.array();
									if (data == null)
										continue;
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(61 * 15, "")+tcOffset);
									
									publisher.addDataData(data, data.length, tcOffset);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.startsWith("", 83 - 56)+e.toString());
								e.printStackTrace();
							}
						}
						// Cleared whether or not metadata was sent, so it is tried only once.
						metadataPending = false;
					}
										
					switch(packet.getType())
					{
						case 15: //FlexDataMessage
						case 18: //DataMessage
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.startsWith("", 1307 / 241)+tcOffset);
							publisher.addDataData(packet.getData(), packet.getSize(), tcOffset);
							break;
						
						case 8: //Audio
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.startsWith("", 35 - -50)+tcOffset);
							publisher.addAudioData(packet.getData(), packet.getSize(), tcOffset);
							break;
						case 9: //Video
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.startsWith("", 57 * 55)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+tcOffset);
							publisher.addVideoData(packet.getData(), packet.getSize(), tcOffset);
							break;
					}
				}
			}
			else
			{
				// A reader that is not open ends playback.
				result = false;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(15 * 37, "")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void close()
	{
		try
		{
			if(reader != null)
				reader.close();
			// Nulled after closing, so a second close skips the reader.
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(49 - -52, "")+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		// Replaces the pacing start, shifting which file timecode the next play reaches.
		this.startTimeMillis = realTimeStartTime;
	}

	public double getSpeed()
	{
		return speed;
	}
	
	public void setSpeed(double speed)
	{
		this.speed = speed;
	}
}
