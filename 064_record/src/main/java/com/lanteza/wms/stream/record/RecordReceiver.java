/*
 * Rebuilds audio, video and data packets of a stream from the fragments it is fed, and queues each
 * finished packet per track with a delta timestamp and its absolute timecode. Once the tracks have
 * run past a chunk boundary of RECORD_CHUNKTIME or the stream's buffer time, whichever is larger,
 * writeReadyChunks hands the packets before the boundary to a MediaStreamRecordWriter run on a
 * one-thread executor and keeps later packets for the next chunk. Chunks are only handed over
 * after startPublishing, since writeReadyChunks returns early while publishing is false. publish
 * passes the remaining packets as the final chunk, waits for the writer to stop, keeps its
 * duration and resets all state. Codec ids are read from each finished packet's first byte and
 * guarded by codecLock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Chunk length in milliseconds; writeReadyChunks uses the larger of this and the stream's
	 * buffer time.
	 */
	public final static int RECORD_CHUNKTIME = 5000;

	IMediaStream mediaStream = null;

	/**
	 * Holds the packet being assembled for each track, sized to the full packet length on its
	 * first fragment; null between packets.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Finished packet buffers in arrival order; index i here matches index i of the same track's
	 * timestamp and raw timestamp lists.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();
	
	/**
	 * Delta timestamps: a track's first entry is its absolute timecode, each later entry is the
	 * gap to the previous packet of that track.
	 */
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();

	/**
	 * Absolute timecodes, used to decide which packets fall past the chunk boundary.
	 */
	private List audioTimestampsRaw = new ArrayList();
	private List videoTimestampsRaw = new ArrayList();
	private List dataTimestampsRaw = new ArrayList();
	
	/**
	 * Stream data type of each data packet, kept parallel to dataChunks.
	 */
	private List dataTypes = new ArrayList();

	/**
	 * -1 means no packet yet; the finish methods then store the absolute timecode as the first
	 * delta.
	 */
	private long lastAudioTimestamp = -1;			// last audio timestamp
	private long lastVideoTimestamp = -1;			// last video timestamp
	private long lastDataTimestamp = -1;			// last data timestamp
	
	/**
	 * Sum of deltas, which starts at the absolute first timecode, so it tracks the latest absolute
	 * timecode of that track.
	 */
	private long audioTime = -1;					// audio timestamp since start
	private long firstAudioTimestamp = -1;			// first audio timestamp
	private long videoTime = -1;					// video timestamp since start
	private long dataTime = -1;						// data timestamp since start
	private long firstVideoTimestamp = -1;			// first video timestamp
	private long firstDataTimestamp = -1;			// first data timestamp
	
	/**
	 * A non-zero count marks a track as started, which decides how the chunk start is chosen.
	 */
	private int audioCount = 0;						// count of audio packets
	private int videoCount = 0;						// count of video packets
	private int dataCount = 0;						// count of data packets
	
	/**
	 * Absolute start of the current chunk window, -1 until chosen; moves forward by one chunk
	 * length after each hand-off.
	 */
	private long chunkBaseTime = -1;				// current chunk time

	/**
	 * Earliest first timestamp of the started tracks, set at the first hand-off and added to raw
	 * timecodes in the boundary test.
	 */
	private long minFirstTimestamp = -1;
	private boolean firstChunk = true;
	/**
	 * True once a track's first queued delta has had timestampOffset subtracted, so that happens
	 * only once per track.
	 */
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	
	/**
	 * Value returned by FLVUtils.adjustFirstPacketTCs at the first hand-off, reused for tracks
	 * whose first packet arrives later.
	 */
	private long timestampOffset = 0;	

	/**
	 * Read back from the writer in publish; openWriter sets it to 0, resetRecord leaves it.
	 */
	private long duration = 0;						// recorded file length
	
	private ThreadPoolExecutor executor = null;
	
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * While recording is false, finished packets are dropped; publish sets it false and
	 * startPublishing sets it back.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards both codec ids, which are written by the add methods and may be read from other
	 * threads.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	
	public RecordReceiver(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}

	/**
	 * Core and maximum size are both one and the queue is unbounded, so submitted writer runs
	 * execute one at a time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}

	/**
	 * shutdown lets already queued work finish; the field is nulled even if shutdown throws, so
	 * the next getExecutor builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.startsWith("", 99 + 7) + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * The writer is chosen by the lowercase stream extension from the vhost's writer registry;
	 * versionFile and waitForVideoKeyFrame are copied now, so later setter calls only affect the
	 * next writer.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream iMediaStream)
	{
		String ext = iMediaStream.getExt().toLowerCase();
		IMediaWriter mIMediaWriter = MediaWriterFactory.getInstance(iMediaStream.getStreams().getVHost().getMediaWriters(), ext, iMediaStream);
		mIMediaWriter.setVersionFile(this.versionFile);
		mIMediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return mIMediaWriter;
	}

	
	public void init()
	{
		recording = true;
	}

	/**
	 * After a finished recording (publish left recording false) all queued state is cleared before
	 * a new one starts.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}
	
	/**
	 * Leaves publishing set; hand-offs stay possible until publish clears it.
	 */
	public void stopPublishing()
	{
	}

	
    // clear and reset all list objects and counters and timers.    
    public void resetRecord()
    {
    	// Fresh lists are assigned rather than cleared, so lists already passed to
    	// recordWriter.add are not changed here.
    	audioChunks = new ArrayList(); 	                                                            
    	videoChunks = new ArrayList(); 	                                                            
    	dataChunks = new ArrayList();	                                                            
    	
    	audioTimestamps = new ArrayList();
    	videoTimestamps = new ArrayList();
    	dataTimestamps = new ArrayList();

    	audioTimestampsRaw = new ArrayList();
    	videoTimestampsRaw = new ArrayList();
    	dataTimestampsRaw = new ArrayList();
    	
    	dataTypes = new ArrayList();
    	
    	lastAudioTimestamp = -1;			// last audio timestamp
    	lastVideoTimestamp = -1;			// last video timestamp
    	lastDataTimestamp = -1;				// last data timestamp
    	
    	audioTime = -1;                     // audio timestamp since start                      	
    	firstAudioTimestamp = -1;           // first audio timestamp
    	videoTime = -1;                     // video timestamp since start                      
    	dataTime = -1;                      // data timestamp since start                      
    	firstVideoTimestamp = -1;           // first video timestamp                         
    	firstDataTimestamp = -1;            // first data timestamp                         
    	
    	audioCount = 0;                                              
    	videoCount = 0;                                              
    	dataCount = 0;                                               
    	                                                                                      
    	chunkBaseTime = -1;               // current chunk time

    	minFirstTimestamp = -1;         
    	firstChunk = true;
    	audioTsAdjusted = false;
    	videoTsAdjusted = false;
    	dataTsAdjusted = false;
    	
    	timestampOffset = 0;
    	
		// Dropping both writers makes the next openWriter create new ones; duration is kept so
		// getDuration still reports the finished recording.
		mediaWriter = null;
		recordWriter = null;
    }


	
	/**
	 * Writers are created at most once per recording; on failure mediaWriter stays null and the
	 * next call tries again.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.startsWith("", 1028 / 243) + e.toString());
			e.printStackTrace();
		}
	}
	
	
    // begin of video packet    
    public void startVideoPacket()
    {
    	// A packet still unfinished when a new one starts is discarded with a warning so the new
    	// fragments start from an empty buffer.
    	if (videoBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", 19 - -53));
    		videoBuffer = null;
    	}
    }
        
    /**
     * The buffer is sized by packetLen on the first fragment and the packet completes when its
     * position reaches packetLen; e.g. packetLen 1000 fed as 600 then 400 bytes finishes on the
     * second call. A fragment that overflows the buffer makes put throw, which is logged below.
     */
    public void addVideoData(byte data[], int startIndex, int length, int packetLen, long timeCode)
  	{  
    	openWriter();
    	
    	try
    	{
    		if (videoBuffer == null)
    			videoBuffer = ByteBuffer.allocate(packetLen);
    		
    		videoBuffer.put(data, startIndex, length);
    		if (videoBuffer.position() == packetLen)
			{
    			if (packetLen > 0)
    			{
        			// In an FLV video tag the low four bits of the first byte are the codec id,
        			// e.g. 0x17 gives 7.
        			int codecId = videoBuffer.get(0) & 0x0f;
        			
    				synchronized(codecLock)
    				{
    					videoCodecId = codecId;
    				}
    			}
    			
    			// finishVideoPacket also nulls videoBuffer, so the next fragment starts a new
    			// packet.
    			finishVideoPacket(timeCode);
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(1461 / 247, "") + e.toString());
    		e.printStackTrace();
    	}
  	}
	
  	
    // begin of data packet    
    public void startDataPacket()
    {
    	if (dataBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(10 + 120, ""));
    		dataBuffer = null;
    	}
    }
        
    /**
     * Completed data packets are parsed as AMF; when the first two values are strings equal to two
     * fixed names, the third value's properties go to mediaWriter as metadata and the packet is
     * not queued.
     */
    public void addDataData(byte data[], int startIndex, int length, int packetLen, long timeCode)
  	{
    	openWriter();
    	
    	try
    	{
    		if (dataBuffer == null)
    			dataBuffer = ByteBuffer.allocate(packetLen);
    			
    		dataBuffer.put(data, startIndex, length);

    		if (dataBuffer.position() == packetLen)
			{
    			boolean recordPacket = true;
    			
		    	// Any break jumps past the try with recordPacket still true, so the packet is
		    	// queued as ordinary data.
		    	find_width_height:
		    	try
		    	{
		    		dataBuffer.flip();
		    		// array() returns the whole backing array, whose length equals packetLen
		    		// because the buffer was allocated to exactly that size.
		    		byte[] packetData = dataBuffer.array();
		    		if (packetData == null || packetData.length <= 0)
		    			break find_width_height;
		    		
		    		// skip a leading zero byte
		    		int startIdx = 0;
		    		if (packetData[0] == 0)
		    			startIdx++;
		    		
		    		AMFDataList amfDataList = new AMFDataList(packetData, startIdx, packetData.length-startIdx);
		    		// A matching packet needs two name strings plus the property container.
		    		if (amfDataList.size() < 3)
		    			break find_width_height;
		    		
		    		// AMF0 type 2 is a string; both names must be strings before getString is
		    		// used.
		    		if (amfDataList.get(0).getType() != 2 || amfDataList.get(1).getType() != 2)
		    			break find_width_height;

		    		String name1 = amfDataList.getString(0);
		    		String name2 = amfDataList.getString(1);
		    		if (!name1.equals(Base64.endsWith(1284 / 211, "")) || !name2.equals(Base64.endsWith(1164 / 254, "")))
		    			break find_width_height;
		    		
		    		// Set before the properties are copied, so a matched packet is dropped even if
		    		// copying throws.
		    		recordPacket = false;
		    		
		    		// AMF0 type 3 is an object and type 8 an ECMA array; any other third value
		    		// leaves metadata unchanged but the packet is still dropped.
		    		if (amfDataList.get(2).getType() == 3)
		    		{
		    			AMFDataObj obj = (AMFDataObj)amfDataList.get(2);
		    			List<String> keys = obj.getKeys();
		    			for(String key : keys)
		    			{
		    				AMFData amfData = obj.get(key);
		    				if(mediaWriter != null)
		    					mediaWriter.putMetaData(key, amfData);

		    			}
		    		}
		    		else if (amfDataList.get(2).getType() == 8)
		    		{
		    			AMFDataMixedArray obj = (AMFDataMixedArray)amfDataList.get(2);
		    			List<String> keys = obj.getKeys();
		    			for(String key : keys)
		    			{
		    				AMFData amfData = obj.get(key);
		    				if(mediaWriter != null)
		    					mediaWriter.putMetaData(key, amfData);

		    			}
		    		}
	    		}
	    	    catch (Exception e)
	    	    {
	    	         WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.endsWith(264 / 70, "") + e.toString());
	    	    }

	    	    // A dropped packet must clear dataBuffer here, since only finishDataPacket clears
	    	    // it otherwise.
	    	    if (recordPacket)
	    	    	finishDataPacket(timeCode, mediaStream.getDataType());
	    	    else
	    	    	dataBuffer = null;
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith(27 * 61, "") + e.toString());
    		e.printStackTrace();
    	}
  	}
	
  	
    // begin of audio packet
    public void startAudioPacket()
    {
    	if (audioBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(JSON.startsWith("", 35 * 59));
    		audioBuffer = null;
    	}
    }
        
    /**
     * A zero-length fragment is allowed; with packetLen 0 the empty buffer is complete at once and
     * finishes without a codec id.
     */
    public void addAudioData(byte data[], int startIndex, int length, int packetLen, long timeCode)
  	{ 	
    	openWriter();
    	
    	try
    	{
    		if (audioBuffer == null)
    			audioBuffer = ByteBuffer.allocate(packetLen);

    		if (length > 0)
    			audioBuffer.put(data, startIndex, length);
    		
    		if (audioBuffer.position() == packetLen)
			{
    			if (packetLen > 0)
    			{
    				// In an FLV audio tag the high four bits of the first byte are the sound
    				// format, e.g. 0xAF gives 10.
    				int codecId = (audioBuffer.get(0) >> 4) & 0x0f;
    				synchronized(codecLock)
    				{
    					audioCodecId = codecId;
    				}
    			}
    			
				finishAudioPacket(timeCode);
				
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.startsWith("", 5 * 27) + e.toString());
    		e.printStackTrace();
    	}
  	}

    /**
     * Absolute timecodes 1000, 1040, 1080 are queued as deltas 1000, 40, 40. The last timecode
     * advances even when not recording, so the first delta after a gap is measured from the
     * dropped packet.
     */
    private final void finishVideoPacket(long absTs)
    {
    	long timeStamp = 0;
    	boolean first = lastVideoTimestamp == -1;
    	
        timeStamp = first ? 0 : absTs - lastVideoTimestamp;
        if (first)
        	timeStamp = absTs;
        
    	lastVideoTimestamp = absTs;
    	
    	if (recording)
    	{
    		// Rewound so the writer reads the packet from its start.
    		videoBuffer.rewind();

    		videoChunks.add(videoBuffer);
    		videoTimestamps.add(new Long(timeStamp));
    		videoTimestampsRaw.add(new Long(absTs));
    		// Passing -1 for the other tracks makes writeReadyChunks count this packet as video.
    		writeReadyChunks(-1, timeStamp, -1);
    	}
    	videoBuffer = null;
    }

    
    /**
     * Same delta rule as video, plus the stream's data type kept in dataTypes at the same index.
     */
    private final void finishDataPacket(long absTs, int dataType)
    {
    	long timeStamp = 0;
    	boolean first = lastDataTimestamp == -1;
    	
        timeStamp = first ? 0 : absTs - lastDataTimestamp;
        if (first)
        	timeStamp = absTs;
        
    	lastDataTimestamp = absTs;
			
    	if (recording)
    	{
    		dataBuffer.rewind();

    		dataChunks.add(dataBuffer);
    		dataTimestamps.add(new Long(timeStamp));
    		dataTimestampsRaw.add(new Long(absTs));
    		dataTypes.add(new Integer(dataType));

    		writeReadyChunks(-1, -1, timeStamp);
    	}
    	dataBuffer = null;
    }


    /**
     * Same delta rule as video; e.g. timecodes 500 then 523 queue 500 then 23.
     */
    private final void finishAudioPacket(long absTs)
    {
    	long timeStamp = 0;
    	boolean first = lastAudioTimestamp == -1;
    	
        timeStamp = first ? 0 : absTs - lastAudioTimestamp;
        if (first)
        	timeStamp = absTs;
        
    	lastAudioTimestamp = absTs;

    	if (recording)
    	{
	    	audioBuffer.rewind();
	    	
	    	audioChunks.add(audioBuffer);
	    	audioTimestamps.add(new Long(timeStamp));
    		audioTimestampsRaw.add(new Long(absTs));
	
	    	writeReadyChunks(timeStamp, -1, -1);
    	}
    	audioBuffer = null;
    }


    private final void writeReadyChunks(long audioTS, long videoTS, long dataTS)
    {   
    	openWriter();
    	
		// e.g. a buffer time of 8000 gives 8000 ms chunks, one of 3000 gives 5000.
		int chunkTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());
    
    	// Each caller passes -1 for two of the tracks, so this else-if chain picks the track the
    	// packet belongs to.
    	if (audioTS >= 0)
    	{
        	audioCount++;
    		if (firstAudioTimestamp == -1)
    		{
    			firstAudioTimestamp = audioTS;
    			audioTime = audioTS;
    		}
    		else
    		{
    			audioTime += audioTS;
    		}
    	}
    	else if (videoTS >= 0)
    	{
    		videoCount++;
        	
    		if (firstVideoTimestamp == -1)
    		{
    			firstVideoTimestamp = videoTS;
    			videoTime = videoTS;
    		}
    		else
    		{
    			videoTime += videoTS;
    		}
    	}
    	else if (dataTS >= 0)
    	{
    		dataCount++;
        	
    		if (firstDataTimestamp == -1)
    		{
    			firstDataTimestamp = dataTS;
    			dataTime = dataTS;
    		}
    		else
    		{
    			dataTime += dataTS;
    		}
    	}	
    	
    	// e.g. first audio 1000, video 1020, data 990 starts the chunk at 990.
    	if (chunkBaseTime == -1 && audioCount > 0 && (videoCount > 0 && dataCount > 0))
    	{
    		// start the time chunk as soon as we get audio, video and data packet
        	chunkBaseTime = Math.min(Math.min(firstAudioTimestamp, firstVideoTimestamp), firstDataTimestamp);
    	}
    	
    	// Only the first started track in audio, video, data order is checked; e.g. chunkTime 5000
    	// and first audio 1000 sets the start once audioTime exceeds 6000.
    	if (chunkBaseTime == -1)
    	{
    		// otherwise start the time chunk once the first present stream has buffered more than a chunk
    		if (audioCount > 0)
    		{
    			if (audioTime > firstAudioTimestamp+chunkTime)
    				chunkBaseTime = firstAudioTimestamp;
    		}
    		else if (videoCount > 0)
    		{
    			if (videoTime >  firstVideoTimestamp+chunkTime)
    				chunkBaseTime = firstVideoTimestamp;
    		}
    		else if (dataCount > 0)
    		{
    			if (dataTime > firstDataTimestamp+chunkTime)
    				chunkBaseTime = firstDataTimestamp;
    		}
    	}

     	// Before startPublishing, packets only accumulate.
     	if (!publishing || chunkBaseTime < 0)
     		return;
    		
    	long maxTS = 0;
    	// Tracks not started are set to Long.MAX_VALUE so they do not lower the minimum; the
    	// hand-off waits until audio and video both reach the boundary.
    	long tsA = (audioCount > 0) ? audioTime : Long.MAX_VALUE;
    	long tsV = (videoCount > 0) ? videoTime : Long.MAX_VALUE;
    	long tsD = (dataCount > 0) ? dataTime : Long.MAX_VALUE;
    	maxTS = Math.min(tsA, tsV);

    	// e.g. start 1000, chunk 5000: audio at 6100 and video at 5900 give 5900 < 6000, so
    	// nothing is handed off yet.
    	if (maxTS < chunkBaseTime+chunkTime)
    		return;
    	
    	int audioTimestampsSize = audioTimestamps.size();
    	int videoTimestampsSize = videoTimestamps.size();
    	int dataTimestampsSize = dataTimestamps.size();
    	
    	// Only at the first hand-off: the earliest first timestamp is kept and
    	// FLVUtils.adjustFirstPacketTCs is applied to the queued timestamps, its return value kept
    	// as timestampOffset; tracks with queued entries are marked adjusted.
    	if (firstChunk)
    	{
    		tsA = (audioCount > 0) ? firstAudioTimestamp : Long.MAX_VALUE;
    		tsV = (videoCount > 0) ? firstVideoTimestamp : Long.MAX_VALUE;
    		tsD = (dataCount > 0) ? firstDataTimestamp : Long.MAX_VALUE;
    		this.minFirstTimestamp = Math.min(tsA, Math.min(tsV, tsD));
    		timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
        	
    		audioTsAdjusted = audioTimestampsSize > 0;
    		videoTsAdjusted = videoTimestampsSize > 0;
    		dataTsAdjusted = dataTimestampsSize > 0;
    	}
    	
		// A track whose first packet arrives after the first hand-off has that first, absolute,
		// timestamp reduced by the same offset here, once.
		if (!audioTsAdjusted && audioTimestampsSize > 0)
		{
			long timestamp = ((Long)audioTimestamps.get(0)).longValue();
			audioTimestamps.set(0, new Long(timestamp-timestampOffset));
			audioTsAdjusted = true;
		}
		if (!videoTsAdjusted && videoTimestampsSize > 0)
		{
			long timestamp = ((Long)videoTimestamps.get(0)).longValue();
			videoTimestamps.set(0, new Long(timestamp-timestampOffset));
			videoTsAdjusted = true;
		}
		if (!dataTsAdjusted && dataTimestampsSize > 0)
		{
			long timestamp = ((Long)dataTimestamps.get(0)).longValue();
			dataTimestamps.set(0, new Long(timestamp-timestampOffset));
			dataTsAdjusted = true;
		}
    	
    	
        // put in separate list objects
        List aC = audioChunks;                                                            
        List vC = videoChunks; 
        List dC = dataChunks;
        
        List aT = audioTimestamps;
        List vT = videoTimestamps;
        List dT = dataTimestamps;

        List aTR = audioTimestampsRaw;
        List vTR = videoTimestampsRaw;
        List dTR = dataTimestampsRaw;
        
        List dTy = dataTypes;
        
        // The taken lists keep the packets for this chunk and go to the writer; the fresh lists
        // get the packets moved back below.
        audioChunks = new ArrayList(); 	                                                            
    	videoChunks = new ArrayList(); 	                                                            
    	dataChunks = new ArrayList();	                                                            
    	
    	audioTimestamps = new ArrayList();
    	videoTimestamps = new ArrayList();
    	dataTimestamps = new ArrayList();
    	
    	audioTimestampsRaw = new ArrayList();
    	videoTimestampsRaw = new ArrayList();
    	dataTimestampsRaw = new ArrayList();
    	
    	dataTypes = new ArrayList();

        // move packets beyond the chunk boundary back into the lists for the next chunk

        // audio last added packets
        ListIterator<Long> audioTsIterator = aT.listIterator(aT.size());
        ListIterator<Long> audioTsRawIterator = aTR.listIterator(aTR.size());
        ListIterator<ByteBuffer> audioIterator = aC.listIterator(aC.size());
        
        // Walks from the newest packet backwards and moves each whose raw timecode plus
        // minFirstTimestamp reaches the boundary, stopping at the first one that does not;
        // inserting at index 0 keeps order. e.g. minFirstTimestamp 1000 and boundary 6000: raw
        // 5000 moves, raw 4960 stops the walk.
        while(audioTsIterator.hasPrevious() && audioIterator.hasPrevious())
        {
	        Object audioTs = audioTsIterator.previous();
        	Object audioTsRaw = audioTsRawIterator.previous();
	        Object ac = audioIterator.previous();
        	
	        long aTsRawNext = ((Long)audioTsRaw).longValue();
	        
        	if (minFirstTimestamp+aTsRawNext >= chunkBaseTime+chunkTime)
        	{
                audioTimestamps.add(0, audioTs);
                audioTimestampsRaw.add(0, audioTsRaw);
                audioChunks.add(0, ac);
                audioTsIterator.remove();
                audioTsRawIterator.remove();
                audioIterator.remove();
        	}
        	else
        		break;
        }

        // video last added packets
        ListIterator<Long> videoTsIterator = vT.listIterator(vT.size());
        ListIterator<Long> videoTsRawIterator = vTR.listIterator(vTR.size());
        ListIterator<ByteBuffer> videoIterator = vC.listIterator(vC.size());
        
        // Same backward move for video packets.
        while(videoTsIterator.hasPrevious() && videoIterator.hasPrevious())
        {
        	Object videoTs = videoTsIterator.previous();
        	Object videoTsRaw = videoTsRawIterator.previous();
	        Object vc = videoIterator.previous();
        	
	        long vTsRawNext = ((Long)videoTsRaw).longValue();
	        
        	if (minFirstTimestamp+vTsRawNext >= chunkBaseTime+chunkTime)
        	{
                videoTimestamps.add(0, videoTs);
                videoTimestampsRaw.add(0, videoTsRaw);
                videoChunks.add(0, vc);
                videoTsIterator.remove();
                videoTsRawIterator.remove();
                videoIterator.remove();
        	}
        	else
        		break;
        }

        // data last added packets
        ListIterator<Long> dataTsIterator = dT.listIterator(dT.size());
        ListIterator<Long> dataTsRawIterator = dTR.listIterator(dTR.size());
        ListIterator<Integer> dataTypeIterator = dTy.listIterator(dTy.size());
        ListIterator<ByteBuffer> dataIterator = dC.listIterator(dC.size());
        
        // Same backward move for data, with data types moved along to stay parallel.
        while(dataTsIterator.hasPrevious() && dataIterator.hasPrevious() && dataTypeIterator.hasPrevious())
        {
        	Object dataTs = dataTsIterator.previous(); 
        	Object dataTsRaw = dataTsRawIterator.previous();
	        Object dataType = dataTypeIterator.previous();
	        Object dc = dataIterator.previous();
        	
	        long dTsRawNext = ((Long)dataTsRaw).longValue();
	        
        	if (minFirstTimestamp+dTsRawNext >= chunkBaseTime+chunkTime)
        	{
                dataTimestamps.add(0, dataTs);
                dataTimestampsRaw.add(0, dataTsRaw);
                dataTypes.add(0, dataType);
                dataChunks.add(0, dc);
                dataTsIterator.remove();
                dataTsRawIterator.remove();
                dataTypeIterator.remove();
                dataIterator.remove();
        	}
        	else
        		break;
        }

        if (recordWriter != null)
        {
        	// Same monitor publish waits on; setRunning(true) before execute stops a second call
        	// from submitting the writer again, and false marks this as a non-final chunk.
        	synchronized (recordWriter)
    		{
	            // pass data to writer
        		recordWriter.add(aC, vC, dC, aT, vT, dT, dTy, firstChunk, false);
	            if (!recordWriter.isRunning())
	            {
	            	recordWriter.setRunning(true);
	            	getExecutor().execute(recordWriter);
	            }
        	}
        }
        
        // The offset is not recomputed after the first hand-off; the window moves forward, e.g.
        // 1000 to 6000.
        firstChunk = false;
        chunkBaseTime += chunkTime;         	
    } // writeReadyChunks

    
    /**
     * Bytes still needed for the current audio packet, e.g. 1000 total with 600 received gives
     * 400; with no packet in progress the total is returned.
     */
    public int getAudioMissing(int totalLength)
	{
		if (audioBuffer != null)			// already started new audio packet
			totalLength -= audioBuffer.position();
		return totalLength;
	}
    

    /**
     * Same as getAudioMissing for the video packet.
     */
    public int getVideoMissing(int totalLength)
	{
		if (videoBuffer != null)			// already started new video packet
			totalLength -= videoBuffer.position();
		return totalLength;
	}
    

    /**
     * Same as getAudioMissing for the data packet.
     */
    public int getDataMissing(int totalLength)
	{
		if (dataBuffer != null)			// already started new data packet
			totalLength -= dataBuffer.position();
		return totalLength;
	}
    

    /**
     * The finally block also runs on the early returns, so any publish call ends recording and
     * clears all queued state.
     */
    public void publish()
    {
    	try
    	{
	    	if (!recording)
	    		return;
	    	
	    	if (audioCount + videoCount + dataCount <= 0)
				return;
	    	
	    	openWriter();
	    	if (recordWriter != null)
	    	{
	        	synchronized (recordWriter)
	    		{
	        		int audioTimestampsSize = audioTimestamps.size();
	        		int videoTimestampsSize = videoTimestamps.size();
	        		int dataTimestampsSize = dataTimestamps.size();
	    	    	
	    	    	// Covers recordings that ended before any hand-off, applying the same
	    	    	// first-chunk offset.
	    	    	if (firstChunk && (audioTimestampsSize + videoTimestampsSize + dataTimestampsSize) > 0)
	    	    	{
	    	        	long tsA = (audioCount > 0) ? firstAudioTimestamp : Long.MAX_VALUE;
	    	        	long tsV = (videoCount > 0) ? firstVideoTimestamp : Long.MAX_VALUE;
	    	        	long tsD = (dataCount > 0) ? firstDataTimestamp : Long.MAX_VALUE;
	    	        	minFirstTimestamp = Math.min(tsA, Math.min(tsV, tsD));	    	        	
		    	    	timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
		    	    	
		    	    	audioTsAdjusted = audioTimestampsSize > 0;
		        		videoTsAdjusted = videoTimestampsSize > 0;
		        		dataTsAdjusted = dataTimestampsSize > 0;
	    	    	}
		        	
        			if (!audioTsAdjusted && audioTimestampsSize > 0)
        			{
	        			long timestamp = ((Long)audioTimestamps.get(0)).longValue();
	        			audioTimestamps.set(0, new Long(timestamp-timestampOffset));
	        			audioTsAdjusted = true;
        			}
        			if (!videoTsAdjusted && videoTimestampsSize > 0)
        			{
	        			long timestamp = ((Long)videoTimestamps.get(0)).longValue();
	        			videoTimestamps.set(0, new Long(timestamp-timestampOffset));
	        			videoTsAdjusted = true;
        			}
        			if (!dataTsAdjusted && dataTimestampsSize > 0)
        			{
	        			long timestamp = ((Long)dataTimestamps.get(0)).longValue();
	        			dataTimestamps.set(0, new Long(timestamp-timestampOffset));
	        			dataTsAdjusted = true;
        			}

	        		// Passes the live lists with the final flag; resetRecord later assigns new
	        		// lists rather than clearing these.
	        		recordWriter.add(this.audioChunks, this.videoChunks, this.dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, this.dataTypes, firstChunk, true);
					if (!recordWriter.isRunning())
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
	    		}

	        	// wait for thread to finish
	        	
	        	synchronized(recordWriter)
	        	{
	            	// Checked under the same lock; wait() releases the recordWriter monitor and
	            	// returns when another thread notifies on it.
	            	if (recordWriter.isRunning())
	            	{
	            		recordWriter.wait();
	            	}
	        	}
	        	
				// Done after the wait so the next recording builds a new executor.
				shutdownExecutor();

	        	// Kept after resetRecord so getDuration and length report this recording.
	        	duration = recordWriter.getDuration();
	    	}
	    } 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(JSON.startsWith("", 13 * 41) + e.toString());
    		e.printStackTrace();
		}
        finally
        {
        	recording = false;
        	publishing = false;
        	resetRecord();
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

	/**
	 * When the global log value equals a fixed string, the stream file's path, base name, size and
	 * duration in seconds are published as global log values; otherwise size and duration are
	 * published as zero.
	 */
	public void updateLoggingValues()
	{
    	String globalLogValue = (String)WMSLoggerFactory.getGlobalLogValue(JSON.startsWith("", 50 - 3));
    	if (globalLogValue != null)
    	{
    		if (globalLogValue.equals(JSON.startsWith("", 61 * 51)))
    		{
    			File streamFile = mediaStream.getStreamFileForRead();
    			String streamFileName = streamFile.getPath();
    			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(118 - 92, ""), streamFileName);
    			// The base name is the last piece after splitting the path by a fixed separator
    			// string; an empty piece is not published.
    			String[] splitFileName = streamFileName.split(JSON.startsWith("", 8 - 7));
    			String baseFileName = "";
    			if (splitFileName.length > 0)
    				baseFileName = splitFileName[splitFileName.length - 1];
    			if (baseFileName.length() > 0)
    				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(53 - 50, ""), baseFileName);
    			WMSLoggerFactory.putGlobalLogValue(JSON.startsWith("", 405 / 59), new Long(streamFile.exists() ? streamFile.length() : 0));
    			// Milliseconds to seconds, e.g. 12500 gives 12.5.
    			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(51 * 31, ""), new Double((double) this.duration / 1000.0));
    		}
    		else
    		{
    			WMSLoggerFactory.putGlobalLogValue(JSON.startsWith("", 1507 / 226), new Long(0));
    			WMSLoggerFactory.putGlobalLogValue(JSON.startsWith("", 1293 / 188), new Double(0.0));
    		}
    	}
	}

	/**
	 * Duration in seconds, e.g. 2500 ms gives 2.5.
	 */
	public double length()
	{
		return (double) duration / 1000.0;
	}

	/**
	 * Returns 0 when the stream file is null or does not exist.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = mediaStream.getStreamFileForRead();
		if (streamFile != null)
		{
			size =  streamFile.exists() ? streamFile.length() : 0;
		}
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Takes effect only when the next writer is created by openWriter.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Like setVersionFile, applied only to the next writer.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * -1 until a non-empty video packet completes.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}
	
	/**
	 * A later completed packet overwrites a value set here.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
}
