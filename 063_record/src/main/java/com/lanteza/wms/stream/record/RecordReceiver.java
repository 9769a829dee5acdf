/*
 * Collects a stream's audio, video and data packets, which may arrive in fragments, and passes
 * them in time-sliced batches to a MediaStreamRecordWriter that runs on a single-thread executor.
 * The add*Data methods fill a per-track buffer until rawSize bytes have arrived. The matching
 * finish method then turns the packet's timecode into a per-track delta and queues it, and
 * flushChunks decides whether a window of chunkTime milliseconds is complete and hands it over.
 * Batches are only written after startPublishing has set publishing. publish() hands over whatever
 * is left, waits for the writer, keeps its duration and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLogger;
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
	 * Minimum window length in milliseconds; flushChunks uses the larger of this and the stream's
	 * buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;		// 5 seconds
	
    IMediaStream stream = null;
    // audio video and data chunk buffers for full chunks received
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;
    /**
     * The chunk and timestamp lists of one track are parallel, so index i of each describes the
     * same packet, and dataTypes runs parallel to dataChunks. A stored timestamp is the delta from
     * the previous packet of that track, except the first, which holds the absolute timecode.
     */
    private List audioChunks = new ArrayList();
    private List videoChunks = new ArrayList();
    private List dataChunks = new ArrayList();
    private List audioTimestamps = new ArrayList();
    private List videoTimestamps = new ArrayList();
    private List dataTimestamps = new ArrayList();
    private List dataTypes = new ArrayList();
	/**
	 * Raw timecode of the previous finished packet per track, or -1 before the first one; the
	 * finish methods use it to derive deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * Running sums of a track's stored times, starting from its first timecode; flushChunks
	 * compares them against the current window to decide when to flush.
	 */
	private long audioTime = -1;
	private long firstAudioTime = -1;
	private long videoTime = -1;
	private long dataTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the current flush window, or -1 until flushing may begin; each flush advances it by
	 * chunkTime.
	 */
	private long startTime = -1;
	/**
	 * Earliest first timecode among the tracks that have packets, fixed when the first batch is
	 * handed over.
	 */
	private long baseTime = -1;
	private boolean firstFlush = true;
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	/**
	 * Value returned by FLVUtils.adjustFirstPacketTCs on the first batch; it is later subtracted
	 * once from the first timestamp of any track that was still empty at that point.
	 */
	private long timeOffset = 0;
    private long duration = 0;
    
    private ThreadPoolExecutor executor = null;
    private MediaStreamRecordWriter writer = null;
    private IMediaWriter mediaWriter = null;
    /**
     * While false, finished packets are dropped instead of queued; publish() clears it, and
     * startPublishing then resets state before a new session.
     */
    private boolean active = true;
	private boolean publishing = false;
    private boolean versionFile = false;
    private boolean waitForVideoKeyFrame = false;
    
    /**
     * Guards the two codec ids, which are written as packets complete and read through the
     * getters.
     */
    private Object codecLock = new Object();
    private int videoCodecId = -1;
    private int audioCodecId = -1;

    
    /**
     * Creates on demand a pool of exactly one thread with an unbounded queue, so batches of writer
     * work run one at a time in submission order.
     */
    private final ThreadPoolExecutor getExecutor()
    {
    	if (executor == null)
    		executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return(executor);
	}
	
    /**
     * shutdown() lets queued work finish but does not block; the reference is cleared so the next
     * getExecutor call builds a fresh pool.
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
	        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	        	logger.error(FileChunk.copyValueOf(649 / 124, "")+e.toString());
			}
		}
		executor = null;
	}
	
    public RecordReceiver(IMediaStream stream)
    {
        this.stream = stream;
    }
    
    /**
     * Looks up a writer in the virtual host's media writers by the stream's lowercased extension.
     * It copies versionFile and waitForVideoKeyFrame at creation time, so those setters only take
     * effect if they are called before the first writer is built.
     */
    private final IMediaWriter createWriter(IMediaStream stream)
    {
        IMediaWriter writer = null;
        
        String ext = stream.getExt().toLowerCase();
        
    	writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
    	
    	writer.setVersionFile(versionFile);
    	writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
        
    	return(writer);
    }
    
    public void init()
    {
    	active = true;
    }
    
    /**
     * If publish() ended an earlier session, active is false here and leftover counters are
     * cleared before recording starts again.
     */
    public void startPublishing()
    {
		if (!active)
			resetRecord();
		
		active = true;
		publishing = true;
    }    
    
    public void stopPublishing()
    {
    }
    
    /**
     * Clears queued packets, timing and flush state, and drops both writer references so the next
     * packet builds a new writer. Partial packet buffers, codec ids and duration are left as they
     * are.
     */
    public void resetRecord()
    {
  		this.audioChunks = new ArrayList();
  		this.videoChunks = new ArrayList();
  		this.dataChunks = new ArrayList();
  		this.audioTimestamps = new ArrayList();
  		this.videoTimestamps = new ArrayList();
  		this.dataTimestamps = new ArrayList();
  		this.dataTypes = new ArrayList();
  		this.lastAudioTime = -1;
  		this.lastVideoTime = -1;
  		this.lastDataTime = -1;
  		this.audioTime = -1;
  		this.firstAudioTime = -1;
  		this.videoTime = -1;
  		this.dataTime = -1;
  		this.firstVideoTime = -1;
  		this.firstDataTime = -1;
  		this.audioCount = 0;
  		this.videoCount = 0;
  		this.dataCount = 0;
  		this.startTime = -1;
  		this.baseTime = -1;
  		this.firstFlush = true;
  		this.audioTsAdjusted = false;
  		this.videoTsAdjusted = false;
  		this.dataTsAdjusted = false;
  		this.timeOffset = 0;
      	this.mediaWriter = null;
      	this.writer = null;
    }
    
	/**
	 * Builds the media writer and its record writer together on first use after a reset, and sets
	 * duration to 0 for each new writer. A failure is logged, and the null check lets a later call
	 * try again.
	 */
	private final void ensureWriter()
	{
		if (this.mediaWriter == null)
		{
	        try
			{
		        this.mediaWriter = createWriter(this.stream);
				this.writer = new MediaStreamRecordWriter(this.stream, this.mediaWriter);
		        this.duration = 0;
			}
			catch(Exception e)
	        {
	        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
	        	logger.error(FileChunk.copyValueOf(-52 - -50, "")+e.toString());
	        	e.printStackTrace();        	
	        }
		}
	}

    /**
     * Discards a half-assembled video packet so that the next addVideoData starts a fresh buffer
     * of the new packet's size.
     */
    public void startVideoPacket()
    {
    	if (videoBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.startsWith("", 115 + 17));
    		videoBuffer = null;
    	}
    }
    
    /**
     * Each call appends sendSize bytes of a packet whose full size is rawSize; for example,
     * rawSize 300 sent as 128, 128 and 44 bytes completes on the third call. The buffer is sized
     * from the rawSize of the first fragment.
     */
    public void addVideoData(byte[] data, int offset, int sendSize, int rawSize, long timecode)
    {
    	ensureWriter();
    	
        try
        {
        	if (videoBuffer == null)
        		videoBuffer = ByteBuffer.allocate(rawSize);

            videoBuffer.put(data, offset, sendSize);
            
            // The position reaches rawSize only once every fragment has been copied, which is the
            // signal that the packet is whole.
            if (videoBuffer.position() == rawSize)
            {
            	// A zero-length packet has no header byte, so the last known codec id is kept.
            	if (rawSize > 0)
            	{
	            	// The codec id is the low nibble of the first byte, for example 0x17 gives
	            	// codec 7.
	            	int videoFrameType = videoBuffer.get(0);
	            	int videoCodecId = videoFrameType&0x0f;
	            	synchronized(codecLock)
	            	{
	            		this.videoCodecId = videoCodecId;
	            	}
            	}
            	finishVideoPacket(timecode);
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
        	logger.error(Base64.startsWith("", 49 - 48)+e.toString());
        	e.printStackTrace();        	
        }
    }
    
    public void startDataPacket()
    {
    	if (dataBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.startsWith("", 365 / 56));
    		dataBuffer = null;
    	}
    }
    
    /**
     * Assembles a data packet the same way as video. A completed packet that decodes as AMF with
     * two leading strings matching fixed names, followed by an object or mixed array, has its
     * entries passed to the media writer as metadata and is not recorded. Any other packet is
     * queued.
     */
    public void addDataData(byte[] data, int offset, int sendSize, int rawSize, long timecode)
    {
    	ensureWriter();
    	
        try
        {
        	if (dataBuffer == null)
        		dataBuffer = ByteBuffer.allocate(rawSize);

            dataBuffer.put(data, offset, sendSize);
            
            if (dataBuffer.position() == rawSize)
            {
            	boolean ignoreOnMetaData = true;
            	
            	try
            	{
	    			// array() returns the whole backing array, which has exactly rawSize bytes
	    			// because it was allocated with that size.
	    			dataBuffer.flip();
	    			
	    			data = dataBuffer.array();
					if (data != null && data.length > 0)
					{
						int offsetAMF = 0;
						// A leading zero byte is skipped before AMF decoding starts.
						if (data[0] == 0)
							offsetAMF++;
		
		    			AMFDataList dataList = new AMFDataList(data, offsetAMF, data.length-offsetAMF);
			    		
			    		// AMF type 2 is a string
			    		if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
			    		{
			    			String handleAt = dataList.getString(0);
			    			String handleOnMetaData = dataList.getString(1);
			    			
			    			// Only when both strings equal the two fixed names is the third value
			    			// read as metadata; otherwise the packet stays a normal data packet.
			    			if (handleAt.equals(Base64.startsWith("", 55 * 53)) && handleOnMetaData.equals(Base64.startsWith("", 62 - 50)))
			    			{
			    				ignoreOnMetaData = false;
			    				// AMF type 3 is an object, type 8 a mixed array
			    				if (dataList.get(2).getType() == 3)
					        	{
			    					AMFDataObj amfObj = (AMFDataObj)dataList.get(2);
			    					List<String> keys = amfObj.getKeys(); 
					            	for(String key : keys)
									{
					            		AMFData value = amfObj.get(key);
					            		if (this.mediaWriter != null)
					            			this.mediaWriter.putMetaData(key, value);
									}
					        	}
					        	else if (dataList.get(2).getType() == 8)
					        	{
			    					AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)dataList.get(2);
			    					List<String> keys = amfMixedArray.getKeys(); 
					            	for(String key : keys)
									{
					            		AMFData value = amfMixedArray.get(key);
					            		if (this.mediaWriter != null)
					            			this.mediaWriter.putMetaData(key, value);
									}
					        	}
			    			}
			    		}
					}
            	}
            	catch(Exception e)
            	{
            		// A decoding failure is only logged as a warning, and ignoreOnMetaData stays
            		// true, so the packet is still recorded.
            		WMSLogger logger = WMSLoggerFactory.getLogger(LiveReceiver.class);
            		logger.warn(FileChunk.copyValueOf(78 + 84, "")+e.toString());
            	}
            
    			// Metadata packets are consumed here: their buffer is dropped without updating
    			// lastDataTime or the data counters.
    			if (ignoreOnMetaData)
    	        	finishDataPacket(timecode, stream.getDataType());
            	else
            		dataBuffer = null;
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
        	logger.error(FileChunk.copyValueOf(21 + 126, "")+e.toString());
        	e.printStackTrace();        	
        }
    }
    
    public void startAudioPacket()
    {
    	if (audioBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(17 * 9, ""));
    		audioBuffer = null;
    	}
    }
    
    /**
     * Assembles audio packets like video, but skips empty fragments, which lets a zero-size packet
     * complete at once.
     */
    public void addAudioData(byte[] data, int offset, int sendSize, int rawSize, long timecode)
    {
    	ensureWriter();
    	
        try
        {
        	if (audioBuffer == null)
    			audioBuffer = ByteBuffer.allocate(rawSize);
    		
        	if (sendSize > 0)
        		audioBuffer.put(data, offset, sendSize);

            if (audioBuffer.position() == rawSize)
            {
            	if (rawSize > 0)
            	{
			    	int audioFrameType = audioBuffer.get(0);
			    	// For audio the codec id is the high nibble of the first byte, for example
			    	// 0xAF gives codec 10.
			    	int audioCodecId = (audioFrameType>>4)&0x0f;
	            	synchronized(codecLock)
	            	{
	            		this.audioCodecId = audioCodecId;
	            	}
            	}
            	finishAudioPacket(timecode);
            }
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
        	logger.error(FileChunk.copyValueOf(4 + 14, "")+e.toString());
        	e.printStackTrace();        	
        }
    }
    
    /**
     * The first packet stores its absolute timecode and later ones store the gap to the previous
     * packet; timecodes 1000, 1040 and 1080 are stored as 1000, 40 and 40. lastVideoTime advances
     * even while inactive.
     */
    private final void finishVideoPacket(long timecode)
    {
    	boolean firstFrame = lastVideoTime == -1;
    	long time = lastVideoTime == -1 ? 0 : timecode - lastVideoTime;
    	if (firstFrame)
    		time = timecode;
    	
    	lastVideoTime = timecode;
    	
    	if (active)
    	{
	    	// The buffer is rewound so that the writer reads the packet from its first byte.
	    	videoBuffer.rewind();
	    	videoChunks.add(videoBuffer);
	    	videoTimestamps.add(new Long(time));
	
	    	flushChunks(-1, time, -1);
    	}
    	
    	videoBuffer = null;
    }
    
    /**
     * Same delta rule as video, and it also records the stream's data type alongside each queued
     * data packet.
     */
    private final void finishDataPacket(long timecode, int dataType)
    {
    	boolean firstFrame = lastDataTime == -1;
    	long time = lastDataTime == -1 ? 0 : timecode - lastDataTime;
    	if (firstFrame)
    		time = timecode;
    	
    	lastDataTime = timecode;
    	
    	if (active)
    	{
	    	dataBuffer.rewind();
	    	dataChunks.add(dataBuffer);
	    	dataTimestamps.add(new Long(time));
	    	dataTypes.add(new Integer(dataType));
	
	    	flushChunks(-1, -1, time);
    	}
    	
    	dataBuffer = null;
    }
    
    /**
     * Same delta rule as video: timecodes 0, 23 and 46 are stored as 0, 23 and 23.
     */
    private final void finishAudioPacket(long timecode)
    {
    	boolean firstFrame = (lastAudioTime == -1);
    	long time = (lastAudioTime == -1) ? 0:(timecode - lastAudioTime);
    	if (firstFrame)
    		time = timecode;
		
    	lastAudioTime = timecode;
    	
    	if (active)
    	{
    		audioBuffer.rewind();
    		audioChunks.add(audioBuffer);
    		audioTimestamps.add(new Long(time));

    		flushChunks(time, -1, -1);
    	}

		audioBuffer = null;
    }
    
    /**
     * Each caller passes one non-negative time and -1 for the other two, so exactly one track's
     * count and running time advance per call. The method then checks whether a full window can be
     * handed to the writer.
     */
    private final void flushChunks(long audioPacketTime, long videoPacketTime, long dataPacketTime)
    {    
    	ensureWriter();
    	
		// With a buffer time of 8000 the window is 8000 ms; with 3000 it stays at 5000.
		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
    	if (audioPacketTime >= 0)
    	{
    		audioCount++;
    		if (firstAudioTime == -1)
    		{
    			firstAudioTime = audioPacketTime;
    			audioTime = audioPacketTime;
    		}
    		else
    			audioTime += audioPacketTime;
    	}
    	else if (videoPacketTime >= 0)
    	{
    		videoCount++;
    		if (firstVideoTime == -1)
    		{
    			firstVideoTime = videoPacketTime;
    			videoTime = videoPacketTime;
    		}
    		else
    			videoTime += videoPacketTime;
    	}
    	else if (dataPacketTime >= 0)
    	{
    		dataCount++;
    		if (firstDataTime == -1)
    		{
    			firstDataTime = dataPacketTime;
    			dataTime = dataPacketTime;
    		}
    		else
    			dataTime += dataPacketTime;
    	}
    	
        // only start flushing when we have at least one packet from each stream
        if (startTime == -1 && (audioCount > 0 && videoCount > 0 && dataCount > 0))
        {
        	// Once every track has a packet, the first window starts at the earliest first
        	// timecode.
        	startTime = Math.min(Math.min(firstAudioTime, firstVideoTime),firstDataTime);
        }
        // flush if one stream is ready but another is not
        if (startTime == -1)
        {
        	// Only the first non-empty track in the order audio, video, data is checked. For
        	// example, audio alone with firstAudioTime 0 and audioTime 5020 exceeds 0+5000, so
        	// startTime becomes 0.
        	if (audioCount > 0)
        	{
        		if (audioTime > firstAudioTime+chunkTime)
        			startTime = firstAudioTime;
        	}
        	else if (videoCount > 0)
        	{
        		if (videoTime > firstVideoTime+chunkTime)
        			startTime = firstVideoTime;
        	}
        	else if (dataCount > 0)
        	{
        		if (dataTime > firstDataTime+chunkTime)
        			startTime = firstDataTime;
        	}
        }
        	
		// Nothing is handed over before startPublishing, so packets keep accumulating in the lists
		// until then.
		if (publishing && startTime >= 0)
		{
	    	long currentTime = 0;
			// A track with no packets counts as Long.MAX_VALUE so that it does not hold back the
			// minimum.
			long audioEndTime = (audioCount > 0)?audioTime:Long.MAX_VALUE;
			long videoEndTime = (videoCount > 0)?videoTime:Long.MAX_VALUE;
			long dataEndTime = (dataCount > 0)?dataTime:Long.MAX_VALUE;
			
	        // add only chunked items
			currentTime = Math.min(audioEndTime, videoEndTime);

	        // With startTime 0, chunkTime 5000, audioTime 5100 and videoTime 5050, the minimum
	        // 5050 reaches 5000, so a batch is flushed and the next window starts at 5000.
	        if (currentTime >= startTime+chunkTime)
	        {
	        	int asize = audioTimestamps.size();
	        	int vsize = videoTimestamps.size();
	        	int dsize = dataTimestamps.size();
	        	
	    		if (firstFlush)
	    		{
	    			baseTime = Math.min((audioCount > 0?firstAudioTime:Long.MAX_VALUE), Math.min((videoCount > 0?firstVideoTime:Long.MAX_VALUE),(dataCount > 0?firstDataTime:Long.MAX_VALUE)));
	    			// On the first batch, tracks that already hold packets count as adjusted; a
	    			// track that starts later is handled by the checks below.
	    			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
	    			audioTsAdjusted = asize > 0;
	    			videoTsAdjusted = vsize > 0;
	    			dataTsAdjusted = dsize > 0;
	    		}
	    		// Subtracts timeOffset once from the first timestamp of a track whose first packet
	    		// arrived after the first batch.
	    		if (!audioTsAdjusted && asize > 0)
	    		{
	            	long time = ((Long)audioTimestamps.get(0)).longValue();
	            	audioTimestamps.set(0,new Long(time-timeOffset));
	            	audioTsAdjusted = true;
	    		}
	    		if (!videoTsAdjusted && vsize > 0)
	    		{
	            	long time = ((Long)videoTimestamps.get(0)).longValue();
	            	videoTimestamps.set(0,new Long(time-timeOffset));
	            	videoTsAdjusted = true;
	    		}
	    		if (!dataTsAdjusted && dsize > 0)
	    		{
	            	long time = ((Long)dataTimestamps.get(0)).longValue();
	            	dataTimestamps.set(0,new Long(time-timeOffset));
	            	dataTsAdjusted = true;
	    		}
	    		
	        	// The filled lists become this batch and fresh lists start collecting the next, so
	        	// later packets never touch lists that have been handed to the writer.
	        	List currentAudioChunks = audioChunks;
	        	List currentVideoChunks = videoChunks;
	        	List currentDataChunks = dataChunks;
	        	List currentAudioTimestamps = audioTimestamps;
	        	List currentVideoTimestamps = videoTimestamps;
	        	List currentDataTimestamps = dataTimestamps;
	        	List currentDataTypes = dataTypes;
	        	audioChunks = new ArrayList();
	        	videoChunks = new ArrayList();
	        	dataChunks = new ArrayList();
	        	audioTimestamps = new ArrayList();
	        	videoTimestamps = new ArrayList();
	        	dataTimestamps = new ArrayList();
	        	dataTypes = new ArrayList();
	        	
	        	ListIterator itrv = null;
	        	ListIterator itrvd = null;
	        	ListIterator itra = null;
	        	ListIterator itrad = null;
	        	ListIterator itrd = null;
	        	ListIterator itrdd = null;
	        	
	            // move packets past the chunk boundary into the next batch
	        	itrad = currentAudioTimestamps.listIterator(currentAudioTimestamps.size());
	        	// Walks backwards from the newest packet and moves each one whose baseTime plus
	        	// stored time reaches the window end to the front of the next batch, which keeps
	        	// their order. It stops at the first packet that falls inside the window.
	        	itra = currentAudioChunks.listIterator(currentAudioChunks.size());
        		while(itrad.hasPrevious() && itra.hasPrevious())
	        	{
	        		Object atimestamp = itrad.previous();
	        		Object achunk = itra.previous();
	        		
	        		long time = ((Long)atimestamp).longValue();
	        		if (baseTime+time >= startTime+chunkTime)
	        		{
	        			audioTimestamps.add(0,atimestamp);
	        			audioChunks.add(0,achunk);
	        			itrad.remove();
	        			itra.remove();
	        		}
	        		else
	        			break;
	        	}
	        	
	        	itrvd = currentVideoTimestamps.listIterator(currentVideoTimestamps.size());
	        	itrv = currentVideoChunks.listIterator(currentVideoChunks.size());
        		while(itrvd.hasPrevious() && itrv.hasPrevious())
	        	{
	        		Object vtimestamp = itrvd.previous();
	        		Object vchunk = itrv.previous();
	        		
	        		long time = ((Long)vtimestamp).longValue();
	        		if (baseTime+time >= startTime+chunkTime)
	        		{
	        			videoTimestamps.add(0,vtimestamp);
	        			videoChunks.add(0,vchunk);
	        			itrvd.remove();
	        			itrv.remove();
	        		}
        			else
        				break;
	        	}
	        	
	        	// Same carry-over for data packets, moving each data type along with its packet.
	        	itrdd = currentDataTimestamps.listIterator(currentDataTimestamps.size());
	        	itrd = currentDataChunks.listIterator(currentDataChunks.size());
	        	itrad = currentDataTypes.listIterator(currentDataTypes.size());
        		while(itrdd.hasPrevious() && (itrd.hasPrevious() && itrad.hasPrevious()))
	        	{
	        		Object dtimestamp = itrdd.previous();
	        		Object dtype = itrad.previous();
	        		Object dchunk = itrd.previous();
	        		
	        		long time = ((Long)dtimestamp).longValue();
	        		if (baseTime+time >= startTime+chunkTime)
	        		{
	        			dataTimestamps.add(0,dtimestamp);
	        			dataTypes.add(0,dtype);
	        			dataChunks.add(0,dchunk);
	        			itrdd.remove();
	        			itrd.remove();
	        		}
	        		else
	        			break;
	        	}

	        	// add and the running check happen under the writer's monitor, the same one
	        	// publish() waits on.
	        	if (writer != null)
            	{
            		synchronized (writer)
	        		{
		    			writer.add(currentAudioChunks, currentVideoChunks, currentDataChunks, currentAudioTimestamps, currentVideoTimestamps, currentDataTimestamps, currentDataTypes, firstFlush, false);
		            	
		            	// start writer if necessary
		            	if (!writer.isRunning())
		            	{
		            		// The writer is marked running before it is submitted, so a later
		            		// batch arriving while it runs only adds work and does not submit it
		            		// again.
		            		writer.setRunning(true);
		            		getExecutor().execute(writer);
		            	}
	        		}
            	}
	        	
		    	// Only the first batch of a session is flagged as first.
		    	firstFlush = false;
	            
		    	// update next start time
		    	startTime += chunkTime;
	        }
		}
    }

    /**
     * Returns how many bytes of the current audio packet are still expected: with a size of 300
     * and 128 bytes received it returns 172, and with no packet in progress it returns the full
     * size.
     */
    public int getAudioMissing(int audioSize)
    {
    	int missing = audioSize;
    	if (audioBuffer != null)
    		missing = audioSize-audioBuffer.position();
    	return(missing);
    }
    
    public int getVideoMissing(int videoSize)
    {
    	int missing = videoSize;
    	if (videoBuffer != null)
    		missing = videoSize-videoBuffer.position();
    	return(missing);
    }
    
    public int getDataMissing(int dataSize)
    {
    	int missing = dataSize;
    	if (dataBuffer != null)
    		missing = dataSize-dataBuffer.position();
    	return(missing);
    }

    /**
     * Ends a session: hands the remaining lists to the writer as the final batch, waits for it,
     * shuts down the executor and stores the writer's duration. If no packet was queued since the
     * last reset it returns at once, but the finally block still deactivates and resets.
     */
    public void publish()
    {
        try
        {
        	if (!active || (audioCount + videoCount + dataCount) <= 0)
        		return;
        	
        	ensureWriter();
        	
        	if (writer != null)
        	{
            	synchronized (writer)
        		{
        			int asize = audioTimestamps.size();
        			int vsize = videoTimestamps.size();
        			int dsize = dataTimestamps.size();
        			
		    		// The same first-batch timestamp adjustment as flushChunks, applied here when
		    		// no window was ever flushed.
		    		if (firstFlush && (asize+vsize+dsize) > 0)
		    		{
		    			baseTime = Math.min((audioCount > 0?firstAudioTime:Long.MAX_VALUE), Math.min((videoCount > 0?firstVideoTime:Long.MAX_VALUE),(dataCount > 0?firstDataTime:Long.MAX_VALUE)));
		    			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
		    			audioTsAdjusted = asize > 0;
		    			videoTsAdjusted = vsize > 0;
		    			dataTsAdjusted = dsize > 0;
		    		}
		    		if (!audioTsAdjusted && asize > 0)
		    		{
		            	long time = ((Long)audioTimestamps.get(0)).longValue();
		            	audioTimestamps.set(0,new Long(time-timeOffset));
		            	audioTsAdjusted = true;
		    		}
		    		if (!videoTsAdjusted && vsize > 0)
		    		{
		            	long time = ((Long)videoTimestamps.get(0)).longValue();
		            	videoTimestamps.set(0,new Long(time-timeOffset));
		            	videoTsAdjusted = true;
		    		}
		    		if (!dataTsAdjusted && dsize > 0)
		    		{
		            	long time = ((Long)dataTimestamps.get(0)).longValue();
		            	dataTimestamps.set(0,new Long(time-timeOffset));
		            	dataTsAdjusted = true;
		    		}
	    			
        			// The last argument marks this as the final batch. The lists are not swapped
        			// here because resetRecord in the finally block replaces them.
        			writer.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstFlush, true);
        			
            		// start writer if necessary
            		if (!writer.isRunning())
            		{
                		writer.setRunning(true);
                		getExecutor().execute(writer);
            		}
        		}
            	
            	synchronized (writer)
        		{
		        	// wait for writers to finish
	        		if (writer.isRunning())
	        		{
	        			// wait() releases the writer's monitor and returns only when another
	        			// thread calls notify on that writer.
	        			writer.wait();
	        		}
        		}

        		shutdownExecutor();
            	
            	// The duration comes from the writer after it has finished, and is kept after
            	// resetRecord.
            	duration = writer.getDuration();
        	}
        }
        catch(Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
        	logger.error(Base64.startsWith("", -34 + 123)+e.toString());
        	e.printStackTrace();        	
        }
        finally
        {
        	// Runs on success and on failure, so the receiver always leaves publish() inactive and
        	// reset, and startPublishing resets it again.
        	active = false;
    		publishing = false;
        	resetRecord();
        }	
    }

    public long getDuration()
    {
    	return(duration);
    }
    
    public void setDuration(long duration)
    {
    	this.duration = duration;
    }
    
	/**
	 * When a global log value equals a fixed name, puts the recorded file's path, its last path
	 * component, its size in bytes and the duration in seconds into the global log values. Any
	 * other non-null value stores zeros instead.
	 */
	public void updateLoggingValues()
	{
		String securityName = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(-60 - 32, ""));
		if (securityName != null)
		{
			if (securityName.equals(Base64.startsWith("", 72 + 75)))
			{
		    	File outFile = stream.getStreamFileForRead();
		    	String outPath = outFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 21 * 23), outPath);
		    	
		    	String outName = "";
		    	// The file name is the last piece after splitting the path on a fixed pattern; an
		    	// empty result is not stored.
		    	String[] dirparts = outPath.split(Base64.startsWith("", 43 - 16));
		    	if (dirparts.length > 0)
		    		outName = dirparts[dirparts.length-1];
		    	if (outName.length() > 0)
		    		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 702 / 231), outName);
		    	
		    	long outSize = 0;
		    	if (outFile != null)
		    	{
		    		if (outFile.exists())
		    			outSize = outFile.length();
		    	}
		    	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(21 * 17, ""), new Long(outSize));
		    	WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", -16 - -49), new Double(duration/(double)1000));	
			}
			else
			{
		    	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(710 / 151, ""), new Long(0));
		    	WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(49 * 5, ""), new Double(0));
			}
		}
    }
	
	/**
	 * Converts the millisecond duration to seconds, for example 12345 becomes 12.345.
	 */
	public double length()
	{
		return(duration/(double)1000);
	}
	
	/**
	 * Returns the recorded file's size in bytes, or 0 when there is no file or it does not exist
	 * yet.
	 */
	public long size()
	{
		long outSize = 0;
		File outFile = stream.getStreamFileForRead();
    	if (outFile != null)
    	{
    		if (outFile.exists())
    			outSize = outFile.length();
    	}
    	return(outSize);
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Returns -1 until a non-empty video packet has completed or the setter has been called.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		
		synchronized (codecLock)
		{
			 codecId = videoCodecId;
		}
		
		return(codecId);
	}
	
	public int getAudioCodecId()
	{
		int codecId = -1;
		
		synchronized (codecLock)
		{
			 codecId = audioCodecId;
		}
		
		return(codecId);
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId; 
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
