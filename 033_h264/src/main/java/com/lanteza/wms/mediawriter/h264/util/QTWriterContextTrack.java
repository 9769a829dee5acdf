/*
 * Tracks one media stream of the output file: it buffers incoming packets, records per-sample
 * sizes, sync points, composition offsets and durations in six table objects, and writes the
 * buffered packets as chunks when flushed. addPacket only queues a packet and its table entries,
 * then passes the time to the shared context, which decides when to flush all tracks. flush writes
 * the queue at the current file position and records its offset and chunk entry; with close set,
 * it also finalizes the last sample duration and flushes every table. Sample and chunk numbers
 * continue on from the counts carried over from an appended file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	private int width = -1;
	private int height = -1;

	/**
	 * Refers to the caller's array without copying it, so that array must stay unchanged until
	 * flush writes the packet.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;

		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	private int trackType = TRACK_UNKNOWN;
	/**
	 * This default is kept when the constructor gets a type other than video, audio or data.
	 */
	private int sampleType = SAMPLE_H264;  
	private QTWriterContext context = null;

	private long timescale = 90000; 	
	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;

	private long sampleCount = 0;
	private long lastTimestamp = -1;
	private long duration = 0;
	/**
	 * Difference between the two latest reference times, -1 until a second sample arrives; flush
	 * with close repeats it as the last sample's duration.
	 */
	private long lastSampleDelta = -1;
	
	private List<PacketHolder> pendingPackets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	private QTWriterContextTrackCTTS cttsTable = null;
	private QTWriterContextTrackSTCO stcoTable = null;
	private QTWriterContextTrackSTSC stscTable = null;
	private QTWriterContextTrackSTSS stssTable = null;
	private QTWriterContextTrackSTSZ stszTable = null;
	private QTWriterContextTrackSTTS sttsTable = null;
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		switch (this.trackType)
		{
		case TRACK_VIDEO:
			sampleType = SAMPLE_H264;
			break;
		case TRACK_AUDIO:
			sampleType = SAMPLE_AAC;
			break;
		case TRACK_DATA:
			sampleType = SAMPLE_AMF0;
			break;			
		}
		
		cttsTable = new QTWriterContextTrackCTTS(this);
		stcoTable = new QTWriterContextTrackSTCO(this);
		stscTable = new QTWriterContextTrackSTSC(this);
		stssTable = new QTWriterContextTrackSTSS(this);
		stszTable = new QTWriterContextTrackSTSZ(this);
		sttsTable = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums item counts rather than counting entries, so a data config holding three data types
	 * counts as three.
	 */
	public int getCodecConfigCount()
	{
		int configCount = 0;
		for(QTWriterTrackCodecConfig item : codecConfigs)
		{
			configCount+=item.getItemCount();
		}
		
		return configCount;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs() 
	{
		List<QTWriterTrackCodecConfig> v = new ArrayList<QTWriterTrackCodecConfig>();
		v.addAll(codecConfigs);
		return v;
	}

	/**
	 * Stores the given list itself, unlike getCodecConfigs, which returns a copy.
	 */
	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs = codecConfigs;
	}
	
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig)
	{
		addCodecConfig(codecConfig, true);
	}
	
	/**
	 * Only the most recent config is compared, so adding A, B, A keeps all three, while A, A keeps
	 * one.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean checkDups)
	{
		boolean addConfig = true;
		
		int lastIndex = codecConfigs.size()-1;
		if (lastIndex >= 0 && checkDups)
		{
			// check for dup
			QTWriterTrackCodecConfig lastConfig = codecConfigs.get(lastIndex);
			if (lastConfig.equals(codecConfig))
			{
				// already added - ignore
				addConfig = false;
			}
		}
		
		if (addConfig)
			codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return cttsTable;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stcoTable;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stscTable;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stssTable;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stszTable;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return sttsTable;
	}
	
	public boolean isVideo()
	{
		return (trackType == TRACK_VIDEO);
	}

	public boolean isAudio()
	{
		return (trackType == TRACK_AUDIO);
	}

	public boolean isData()
	{
		return (trackType == TRACK_DATA);
	}

	public int getTrackType()
	{
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/**
	 * Builds an AMF list of a string item followed by an object holding timeSeconds, then
	 * serializes it; on any exception it logs and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timeSeconds)
	{
		byte[] packetData = null;
		try
		{
			AMFDataObj timeDataObj = new AMFDataObj();
			timeDataObj.put(JSON.startsWith("", -36 - -25), new AMFDataItem(timeSeconds));
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(JSON.startsWith("", 21 * 21)));
			dataList.add(timeDataObj);
			packetData = dataList.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.endsWith(63 - -35, "") + context.getOutPath() + Base64.endsWith(23 * 25, "") + e.toString());
		}
		
		return packetData;
	}
	
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean video, long timestamp)
	{
		return addPacket(out, buffer, offset, size, video, timestamp, 0);
	}
	
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isKeyFrame, long referenceTime, long timeOffset)
	{
		pendingPackets.add(new PacketHolder(buffer, offset, size));

		// Converts the track time to the context timescale; for example, audio at 44100 with
		// reference time 44100 becomes 90000 when the context uses 90000.
		long timeRef = (referenceTime * context.getTimescale()) / timescale;
		context.addPacket(out, size, timeRef);

		if (isKeyFrame)
			stssTable.addSyncSample(appendSampleCount + sampleCount + 1);
		stszTable.addSize(size);
		cttsTable.addOffset(timeOffset);

		// A sample's duration is known only once the next one arrives, so each call stores the
		// previous sample's delta. For times 0, 3000 and 6000, this adds 3000 twice.
		if (lastTimestamp != -1)
		{
			lastSampleDelta = referenceTime-lastTimestamp;
			sttsTable.addDuration(lastSampleDelta);
		}
		
		lastTimestamp = referenceTime;
		// duration holds the start time of the latest sample; close adds the final delta, so the
		// example above ends at 9000.
		duration = lastTimestamp;
		
		sampleCount++;
		return new MediaWriterStatus();
	}
	
	public void flush(RandomAccessFile out, boolean close)
	{
		if (pendingPackets.size() > 0)
		{
			long fpos = 0;
			try
            {
	            // If reading the position throws, the error is logged and fpos stays 0, which is
	            // then the offset recorded for the chunk.
	            fpos = out.getFilePointer();
            }
            catch (Exception e)
            {
	            WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.endsWith(108 - 13, "") + context.getOutPath() + Base64.endsWith(28 + 4, "") + e.toString());
            }
			stcoTable.addOffset(fpos);
			// One chunk per flush: its 1-based number counts appended chunks, it holds every
			// pending packet, and the third value is the current number of codec configs.
			stscTable.addChunk(appendChunkCount+chunkCount + 1, pendingPackets.size(), codecConfigs.size());
		
			for (PacketHolder current : pendingPackets)
			{
				try
                {
	                // A failed write is logged, and the loop goes on with the next packet.
	                out.write(current.buffer, current.offset, current.size);
                }
                catch (Exception e)
                {
	                WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.endsWith(594 / 85, "") + context.getOutPath() + Base64.endsWith(1381 / 239, "") + e.toString());
                }
			}

			chunkCount++;
			pendingPackets.clear();
		}
		
		if (close)
		{
			// Gives the last sample the previous delta; with a single sample no delta exists, so 0
			// is stored.
			if (lastSampleDelta != -1)
			{
				sttsTable.addDuration(lastSampleDelta);
				duration += lastSampleDelta;
			}
			else
			{
				sttsTable.addDuration(0);
			}
			
			// All six tables are flushed only on close, after the final duration entry is in the
			// STTS table.
			cttsTable.flush();
			stcoTable.flush();
			stscTable.flush();
			stssTable.flush();
			stszTable.flush();
			sttsTable.flush();
		}
	}
		
	public long getDuration()
	{
		// The append duration is held in the context timescale and is rescaled to this track's
		// before adding; for example, 180000 at 90000 becomes 88200 for a 44100 track.
		long finalDuration = context.getAppendDuration() * timescale / context.getTimescale();
		finalDuration += duration;
		return finalDuration;
	}
	
	public long getDuration(long fileTimebase)
	{
		long d = getDuration();
		// For example, 88200 at a track timescale of 44100 gives 180000 for a file timebase of
		// 90000.
		long scaledDuration = (d * fileTimebase) / timescale;
		return scaledDuration;
	}

	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at 90000 gives 135000.
		return (millis * timescale) / 1000;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}
	
	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicitly set width wins; otherwise the first video config with a non-negative width
		// is used, and 0 when none has one.
		if (this.width >= 0)
			return this.width;
		
		int retWidth = 0;
		for (QTWriterTrackCodecConfig item : codecConfigs)
		{
			if (item instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo) item).getVideoWidth() >= 0)
				{
					retWidth = ((QTWriterTrackCodecConfigVideo) item).getVideoWidth();
					break;
				}
			}
		}
		return retWidth;
	}

	public int getHeight()
	{
		// Same rule as getWidth, applied to height.
		if (this.height >= 0)
			return this.height;
		
		int retHeight = 0;
		for (QTWriterTrackCodecConfig item : codecConfigs)
		{
			if (item instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo) item).getVideoHeight() >= 0)
				{
					retHeight = ((QTWriterTrackCodecConfigVideo) item).getVideoHeight();
					break;
				}
			}
		}
		return retHeight;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public void setLastSTTSAdded(long lastSTTSAdded)
	{
		// Replaces the delta used for the final sample with the given time minus the last sample's
		// time. This happens only when the value is positive and a sample was already added.
		if (lastSTTSAdded > 0 && lastTimestamp != -1)
		{
			lastSampleDelta = lastSTTSAdded-lastTimestamp;
		}
	}
}
