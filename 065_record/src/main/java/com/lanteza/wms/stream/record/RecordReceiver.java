/*
 * Reassembles audio, video and data message bodies that arrive in fragments, queues each finished
 * body with its timestamps, and passes time-ordered batches to a MediaStreamRecordWriter that runs
 * on a one-thread executor. Each addXxxData call appends a fragment, and when the body is complete
 * the matching flushXxx queues a RecordPacket and calls commitByTime. commitByTime releases
 * packets in timestamp order once they have waited longer than the chunk time, and also forces out
 * any packet older than one and a half chunk times; commitPending releases everything still
 * queued. The three queues are guarded by lock and the codec ids by codecLock. startPublishing
 * must set publishing before any batch is handed to the writer, and publish() flushes, waits for
 * the writer, then resets all recording state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default chunk time in milliseconds; commitByTime only releases a packet in timestamp order
	 * after it has waited longer than this (or the stream buffer time, if larger).
	 */
	public static final int RECORD_CHUNKTIME=5000;
	/**
	 * Default per-queue cap; once a queue holds this many packets the flush methods drop new ones,
	 * and a value of zero or less turns the cap off.
	 */
	public static final int MAX_WAITING_PACKETS=100000;
	
	/**
	 * One complete message body, with its absolute timestamp, the delta from the previous body of
	 * the same kind, flags (the data type for data packets, -1 otherwise) and the wall-clock time
	 * it was queued.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int flags = -1;
		long timestamp = -1;
		long relativeTime = -1;
		long arrivalTime = -1;
		
		public RecordPacket(ByteBuffer byteBuffer,long timestamp,long relativeTime,int flags)
		{
			this.buffer=byteBuffer;
			this.timestamp=timestamp;
			this.relativeTime=relativeTime;
			this.flags=flags;
			// Arrival time is taken when the whole body is complete, so commitByTime measures a
			// packet's age from completion, not from its first fragment.
			arrivalTime=System.currentTimeMillis();
		}
		
		public RecordPacket(ByteBuffer byteBuffer,long timestamp,long relativeTime)
		{
			this(byteBuffer,timestamp,relativeTime,-1);
		}
	}
	
	/**
	 * One batch drained from the queues in a single pass; the lists are created on the first add,
	 * so isInited tells the commit methods whether anything was drained, and firstTimestamp keeps
	 * the timestamp of the first packet added, whatever its kind.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean inited = false;
		long firstTimestamp = -1;

		/**
		 * Safe to call repeatedly; the lists are built only once.
		 */
		public void init()
		{
			if (!inited)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				inited = true;
			}
		}

		public void addAudio(RecordPacket packet)
		{
			init();
			audio.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addVideo(RecordPacket packet)
		{
			init();
			video.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public void addData(RecordPacket packet)
		{
			init();
			data.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}

		public boolean isInited()
		{
			return inited;
		}
	}

	IMediaStream stream = null;
	
	/**
	 * Partially received bodies, null between messages; each is allocated at its first fragment
	 * with the full body size.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	
	/**
	 * Per-kind FIFO queues of finished bodies; resetRecord swaps in new lists under lock rather
	 * than clearing these.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	
	private Object lock = new Object();
	
	/**
	 * Last absolute timecode seen per kind; -1 means none yet, which makes the next delta equal to
	 * the timecode itself.
	 */
	private long lastAudioTime=-1;
	private long lastVideoTime=-1;
	private long lastDataTime=-1;
	/**
	 * firstCommit makes the first batch go to the writer with isFirst true; the started flags
	 * record whether the first packet of each kind has already been shifted by startTime.
	 */
	private boolean firstCommit=true;
	private boolean audioStarted=false;
	private boolean videoStarted=false;
	private boolean dataStarted=false;
	/**
	 * Timestamp of the first packet of the first committed batch; subtracted from the first packet
	 * of each kind in commit.
	 */
	private long startTime=-1;
	private long duration=0;
	
	private ThreadPoolExecutor executor=null;
	private MediaStreamRecordWriter recordWriter=null;
	private IMediaWriter mediaWriter = null;
	
	/**
	 * running false makes the flush methods discard completed bodies; publishing false makes both
	 * commit methods return without draining.
	 */
	private boolean running=true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debugLog = false;
	/**
	 * True means the next queue overflow logs one warning; the flag is shared by all three queues
	 * and only resetRecord sets it again.
	 */
	private boolean warnedFull = true;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Overrides the debug flag, queue cap and chunk time from stream properties, keeping the
	 * current values when a property is absent or there are no properties.
	 */
	public void init()
	{
		running = true;

		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLog = props.getPropertyBoolean(Base64.indexOf(42 + 30, ""), debugLog);
			maxWaitingPackets = props.getPropertyInt(Base64.indexOf(7 + 28, ""), maxWaitingPackets);
			chunkTime = props.getPropertyInt(Base64.indexOf(-63 - 54, ""), chunkTime);
		}
	}
	
	/**
	 * One worker thread with an unbounded queue; created on demand, and created afresh after
	 * shutdownExecutor nulls the field.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if(executor==null) {
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		return executor;
	}
	
	/**
	 * shutdown lets already queued tasks finish without waiting for them; the field is nulled even
	 * if shutdown throws, so the next getExecutor builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if(executor!=null) {
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(-59 - 33, "")+e.toString());
			}
		}
		executor=null;
	}
	
	/**
	 * The writer is chosen from the virtual host's writers by the lowercased stream extension, and
	 * takes versionFile and waitForVideoKeyFrame as they are now, so later setter calls only
	 * affect the next writer.
	 */
	private final IMediaWriter createWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();
		IMediaWriter mw = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		mw.setVersionFile(versionFile);
		mw.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mw;
	}

	/**
	 * If an earlier publish ended (running false), old queues, timestamps and writers are cleared
	 * before recording is re-enabled.
	 */
	public void startPublishing()
	{
		if (!running)
		{
			resetRecord();
		}
		
		running = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * Only the queue swap happens under lock; nulling both writers makes the next ensureWriter
	 * start a new recording, while the partial body buffers are left as they are.
	 */
	public void resetRecord()
	{
		synchronized (lock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}
		this.warnedFull = true;		
		lastAudioTime=-1;
		lastVideoTime=-1;
		lastDataTime=-1;
		firstCommit=true;
		audioStarted=false;
		videoStarted=false;
		dataStarted=false;
		startTime=-1;
		mediaWriter=null;
		recordWriter=null;
	}
	
	/**
	 * Creates the media writer and its record writer once per recording; any exception is logged
	 * and whatever fields were already assigned stay as they are.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			// Duration restarts at zero for each new recording.
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(84 - 53, ""), e);
		}
	}

	/**
	 * A new video message begins; a leftover incomplete body is logged and discarded so fragments
	 * of two messages are never mixed.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1083 / 244, ""));
			videoBuffer = null;
		}
	}
	
	/**
	 * Appends size bytes from data[offset]; receivedSize is the full body length. For example,
	 * with receivedSize 300 and fragments of 128, 128 and 44 bytes, the body is flushed after the
	 * third. A fragment that overflows the buffer throws, and the exception is caught and logged
	 * here.
	 */
	public void addVideoData(byte[] data,int offset,int size,int receivedSize,long timecode)
	{
		ensureWriter();
		try
		{
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(receivedSize);
			}
			videoBuffer.put(data, offset, size);
			if (videoBuffer.position() == receivedSize)
			{
				if (receivedSize > 0)
				{
					// The low four bits of the first body byte are the video codec id, e.g. a
					// first byte 0x17 gives 7.
					int videoCodecId = (int)((int)videoBuffer.get(0) & 0xf);
					synchronized (codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				// flushVideo queues the buffer and then sets videoBuffer to null, ready for the
				// next message.
				flushVideo(timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 70 + 12), ex);
		}
	}

	/**
	 * A new data message begins; a leftover incomplete body is logged and discarded.
	 */
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-43 - 60, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles data bodies like addVideoData, then parses the finished body as an AMF list; a
	 * body that matches the expected two-string header is passed to the media writer as metadata
	 * instead of being queued.
	 */
	public void addDataData(byte[] data,int offset,int size,int receivedSize,long timecode)
	{
		ensureWriter();
		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = ByteBuffer.allocate(receivedSize);
			}
			dataBuffer.put(data, offset, size);
			if (dataBuffer.position() == receivedSize)
			{
				boolean useThis = true;
				
				try
				{
					// flip sets the limit to the filled length; array() returns the whole backing
					// array, which is exactly receivedSize bytes because it was allocated at that
					// size.
					dataBuffer.flip();
					ByteBuffer byteBuffer = dataBuffer;
					byte[] dataArray = byteBuffer.array();
					if(dataArray!=null && dataArray.length>0) {
						int offset2=0;
						// skip a leading zero byte
						if(dataArray[0]==0)
							offset2=1;
						
						AMFDataList amfList = new AMFDataList(dataArray,offset2,dataArray.length-offset2);
						// AMF0 type markers: 2 string, 3 object, 8 mixed array
						if(amfList.size()>=3 && (amfList.get(0).getType()==2) && (amfList.get(1).getType()==2)) {
							String firstData = amfList.getString(0);
							String secondData = amfList.getString(1);
							// Only when both strings equal their expected values is the third
							// value's content sent as metadata, and the body is then dropped
							// instead of being recorded.
							if(firstData.equals(JSON.subSequence("", 18 + 22)) && secondData.equals(Base64.indexOf(35 - 6, ""))) {
								useThis = false;
								if (amfList.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj) amfList.get(2);
					
									for (String key : obj.getKeys())
									{
										AMFData value = obj.get(key);
										// mediaWriter can be null if ensureWriter failed, in which
										// case the metadata is skipped.
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
								else if (amfList.get(2).getType() == 8)
								{
									AMFDataMixedArray obj = (AMFDataMixedArray) amfList.get(2);
					
									for (String key : obj.getKeys())
									{
										AMFData value = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, value);
									}
								}
							}
						}
					}
				}
				catch(Exception e) {
					// A parse failure is only a warning; the body is still queued unless the
					// exception came after the header match had already cleared useThis.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.subSequence("", 36 + 47), e);
				}
				
				// The stream's data type is stored in the packet's flags and later passed to the
				// writer as dataTypes.
				if(useThis)
					flushData(timecode,stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 616 / 135), ex);
		}
	}

	/**
	 * A new audio message begins; a leftover incomplete body is logged and discarded.
	 */
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(3 * 43, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, but empty fragments are skipped; a body with receivedSize 0
	 * completes at once on an empty buffer, and the codec id is not updated.
	 */
	public void addAudioData(byte[] data,int offset,int size,int receivedSize,long timecode)
	{
		ensureWriter();
		try
		{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(receivedSize);
			}
			if(size>0) {
				audioBuffer.put(data, offset, size);		
			}
			if (audioBuffer.position() == receivedSize)
			{
				if (receivedSize > 0)
				{
					// The high four bits of the first byte are the audio codec id; the mask
					// removes the sign extension from the shift, so 0xAF gives 10.
					int audioCodecId = (int)((audioBuffer.get(0) >> 4) & 0xf);
					synchronized (codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				flushAudio(timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 1098 / 229), ex);
		}
	}

	/**
	 * The delta is computed and lastVideoTime updated before the running check, so discarded
	 * bodies still advance the time base; timecodes 1000 then 1040 give relative times 1000 then
	 * 40.
	 */
	private final void flushVideo(long timecode)
	{
		long timecodeRelative;

		boolean isFirst=(lastVideoTime==-1);
		if (isFirst)
		{
			timecodeRelative = timecode;
		}
		else
		{
			timecodeRelative = timecode - lastVideoTime;
		}
		lastVideoTime=timecode;

		if (!running)
		{
			videoBuffer = null;
			return;
		}

		// Rewind sets position back to zero so the writer reads the body from its start.
		videoBuffer.rewind();

		// When the queue is full the body is dropped, but commitByTime still runs so the queue can
		// drain.
		if(maxWaitingPackets>0 && videoPackets.size()>=maxWaitingPackets) {
			if(maxWaitingPackets>0 && warnedFull) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.subSequence("", 23 - -38)+stream.getContextStr()+JSON.subSequence("", 1289 / 191)+maxWaitingPackets+""+videoPackets.size());
				warnedFull=false;
			}
		}
		else
		{
			RecordPacket packet = new RecordPacket(videoBuffer, timecode, timecodeRelative);
			videoPackets.add(packet);
		}
		
		commitByTime(-1,timecodeRelative,-1);
		
		videoBuffer = null;		
	}

	/**
	 * Same steps as flushVideo, with the data type kept in the packet flags.
	 */
	private final void flushData(long timecode,int dataType)
	{
		long timecodeRelative;

		boolean isFirst=(lastDataTime==-1);
		if (isFirst)
		{
			timecodeRelative = timecode;
		}
		else
		{
			timecodeRelative = timecode - lastDataTime;
		}
		lastDataTime=timecode;

		if (!running)
		{
			dataBuffer = null;
			return;
		}

		dataBuffer.rewind();

		if(maxWaitingPackets>0 && dataPackets.size()>=maxWaitingPackets) {
			if(maxWaitingPackets>0 && warnedFull) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(53 - -16, "")+stream.getContextStr()+Base64.indexOf(-35 - -5, "")+maxWaitingPackets+""+dataPackets.size());
				warnedFull=false;
			}
		}
		else
		{
			RecordPacket packet = new RecordPacket(dataBuffer, timecode, timecodeRelative,dataType);
			dataPackets.add(packet);
		}
		
		commitByTime(-1,-1,timecodeRelative);
		
		dataBuffer = null;
	}

	/**
	 * Same steps as flushVideo, except that the size check and add happen under lock.
	 */
	private final void flushAudio(long timecode)
	{
		long timecodeRelative;

		boolean isFirst=(lastAudioTime==-1);
		if (isFirst)
		{
			timecodeRelative = timecode;
		}
		else
		{
			timecodeRelative = timecode - lastAudioTime;
		}
		lastAudioTime=timecode;

		if (!running)
		{
			audioBuffer = null;
			return;
		}

		audioBuffer.rewind();
		
	    synchronized(lock) {
	    	if(maxWaitingPackets>0 && audioPackets.size()>=maxWaitingPackets) {
				if(maxWaitingPackets>0 && warnedFull) {
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(34 - 56, "")+stream.getContextStr()+JSON.subSequence("", 33 * 57)+maxWaitingPackets+""+audioPackets.size());
					warnedFull=false;
				}
	    	}
			else
			{
				RecordPacket packet = new RecordPacket(audioBuffer, timecode, timecodeRelative);
		    	audioPackets.add(packet);
			}
	    }
	    
		commitByTime(timecodeRelative,-1,-1);

		audioBuffer = null;
	}
	
	/* Commits all queued packets in timestamp order */
	private final void commitPending()
	{
		// Creates the writers if needed, then returns early when not publishing, when there is no
		// record writer, or when all three queues are empty.
		ensureWriter();
		MediaStreamRecordWriter writer = recordWriter;
		
	    synchronized(lock) {
	    	int audioCount = audioPackets.size();
	    	int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();
	    	if (!publishing || writer == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;
	    }

		CommitData commitData = new CommitData();
	    
	    synchronized(lock)
	    {
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();
				// Merges the three queues by repeatedly taking the head with the smallest
				// timestamp, with ties going to data, then audio, then video; audio 100, video
				// 100, data 120 takes audio first.
				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTimestamp = Long.MAX_VALUE;
					long videoTimestamp = Long.MAX_VALUE;
					long dataTimestamp = Long.MAX_VALUE;
					
					if (audioCount > 0)
						audioTimestamp = audioPackets.get(0).timestamp;
					if (videoCount > 0)
						videoTimestamp = videoPackets.get(0).timestamp;
					if (dataCount > 0)
						dataTimestamp = dataPackets.get(0).timestamp;
		
					if (dataCount <= 0 || dataTimestamp > videoTimestamp || dataTimestamp > audioTimestamp)
					{
						if (audioCount <= 0 || audioTimestamp > videoTimestamp || audioTimestamp > dataTimestamp)
						{
							if (videoCount <= 0 || videoTimestamp > audioTimestamp || videoTimestamp > dataTimestamp)
							{
								break;
							}
						}
					}
		
					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						RecordPacket packet = dataPackets.remove(0);
						dataCount--;
						commitData.addData(packet);
						packet = null;
					}
		
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						RecordPacket packet = audioPackets.remove(0);
						audioCount--;
						commitData.addAudio(packet);
						packet = null;
					}
		
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						RecordPacket packet = videoPackets.remove(0);
						videoCount--;
						commitData.addVideo(packet);
						packet = null;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(-45 - -47, ""), ex);
			}
	    }
		
		if (commitData.isInited())
		{			
			// Everything drained here is committed with forceCommit true.
			boolean forceCommit = true;
			boolean isFirst = firstCommit;
			firstCommit = false;
			commit(writer, commitData, isFirst, forceCommit);
		}
	}

	/**
	 * Drains in two passes under lock and commits whatever either pass took as one non-forced
	 * batch.
	 */
	private final void commitByTime(long timecodeAudioRelative, long timecodeVideoRelative, long timecodeDataRelative)
	{
		ensureWriter();
		MediaStreamRecordWriter writer = recordWriter;
		
	    synchronized(lock) {
	    	int audioCount = audioPackets.size();
	    	int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();
	    	if (!publishing || writer == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;
	    }
		
		// The chunk time is at least the stream buffer time, and the forced limit is 1.5 times
		// that: chunkTime 5000 with buffer 3000 gives 5000 and 7500, while buffer 8000 gives 8000
		// and 12000.
		int recordChunkTime = Math.max(chunkTime, stream.getBufferTime());
		int recordMaxChunkTime = recordChunkTime * 3 / 2;
		
		// One clock reading is used for every age in this call, so both passes judge ages at the
		// same instant.
		long currentTime = System.currentTimeMillis();
		
		CommitData commitData = new CommitData();
	    
	    synchronized(lock)
	    {
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();
				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTimestamp = Long.MAX_VALUE;
					long videoTimestamp = Long.MAX_VALUE;
					long dataTimestamp = Long.MAX_VALUE;
					
					// Empty queues keep an age of 0, so they never win the age comparisons below.
					long audioDelta = 0;
					long videoDelta = 0;
					long dataDelta = 0;
					
					if (audioCount > 0)
					{
						audioTimestamp = audioPackets.get(0).timestamp;
						audioDelta = currentTime - audioPackets.get(0).arrivalTime;
					}
					if (videoCount > 0)
					{
						videoTimestamp = videoPackets.get(0).timestamp;
						videoDelta = currentTime - videoPackets.get(0).arrivalTime;
					}
					if (dataCount > 0)
					{
						dataTimestamp = dataPackets.get(0).timestamp;
						dataDelta = currentTime - dataPackets.get(0).arrivalTime;
					}
					
		
					if (dataCount <= 0 || dataTimestamp > videoTimestamp || dataTimestamp > audioTimestamp || dataDelta <= recordChunkTime)
					{
						if (audioCount <= 0 || audioTimestamp > videoTimestamp || audioTimestamp > dataTimestamp || audioDelta <= recordChunkTime)
						{
							if (videoCount <= 0 || videoTimestamp > audioTimestamp || videoTimestamp > dataTimestamp ||  videoDelta <= recordChunkTime)
							{
								break;
							}
						}
					}
		
					// If the head that is next in timestamp order is still too young, the pass
					// stops even if other heads are older, so timestamp order is never broken:
					// audio ts 1000 aged 6000 waits behind video ts 900 aged 4000 when the chunk
					// time is 5000.
					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						if (dataDelta <= recordChunkTime)
							break;
						RecordPacket packet = dataPackets.remove(0);
						dataCount--;
						commitData.addData(packet);
						packet = null;
					}
		
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						if (audioDelta <= recordChunkTime)
							break;
						RecordPacket packet = audioPackets.remove(0);
						audioCount--;
						commitData.addAudio(packet);
						packet = null;
					}
		
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						if (videoDelta <= recordChunkTime)
							break;
						RecordPacket packet = videoPackets.remove(0);
						videoCount--;
						commitData.addVideo(packet);
						packet = null;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(21 - 3, ""), ex);
			}
	    }
		
	    synchronized(lock)
	    {
			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();				
				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioDelta = 0;
					long videoDelta = 0;
					long dataDelta = 0;

					if (audioCount > 0)
					{
						audioDelta = currentTime - audioPackets.get(0).arrivalTime;
					}
					if (videoCount > 0)
					{
						videoDelta = currentTime - videoPackets.get(0).arrivalTime;
					}
					if (dataCount > 0)
					{
						dataDelta = currentTime - dataPackets.get(0).arrivalTime;
					}		
					
					// Second pass: while any head is older than the forced limit, take the oldest
					// head whatever its timestamp, with ties going to data, then audio, then
					// video; in the example above audio at age 8000 would now be taken against a
					// 7500 limit.
					if (audioDelta <= recordMaxChunkTime && videoDelta <= recordMaxChunkTime && dataDelta <= recordMaxChunkTime)
						break;
		
					if (dataCount > 0 && dataDelta >= videoDelta && dataDelta >= audioDelta)
					{
						RecordPacket packet = dataPackets.remove(0);
						dataCount--;
						commitData.addData(packet);
						packet = null;
					}
		
					else if (audioCount > 0 && audioDelta >= videoDelta && audioDelta >= dataDelta)
					{
						RecordPacket packet = audioPackets.remove(0);
						audioCount--;
						commitData.addAudio(packet);
						packet = null;
					}
		
					else if (videoCount > 0 && videoDelta >= audioDelta && videoDelta >= dataDelta)
					{
						RecordPacket packet = videoPackets.remove(0);
						videoCount--;
						commitData.addVideo(packet);
						packet = null;
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(21 * 29, ""), ex);
			}
	    }
		
		if (commitData.isInited())
		{			
			boolean forceCommit = false;
			boolean isFirst = firstCommit;
			firstCommit = false;
			commit(writer, commitData, isFirst, forceCommit);
		}
	}
		
	/**
	 * Turns a batch into parallel lists of buffers and timecodes per kind; the timecode sent is
	 * each packet's delta, and only the first packet of each kind is shifted by startTime and
	 * clamped at 0, e.g. a first relative time of 1000 with startTime 900 becomes 100.
	 */
	private final void commit(MediaStreamRecordWriter writer, CommitData commitData, boolean isFirst, boolean forceCommit)
	{
		try
		{
			if (startTime < 0)
				startTime = commitData.firstTimestamp;
			
			List<ByteBuffer> audioData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoData = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataData = new ArrayList<ByteBuffer>();
			List<Long> audioTimecodes = new ArrayList<Long>();
			List<Long> videoTimecodes = new ArrayList<Long>();
			List<Long> dataTimecodes = new ArrayList<Long>();
			List<Integer> dataTypes = new ArrayList<Integer>();
			
			
			for (int l = 0; l < 3; l++)
			{
				List<RecordPacket> list = null;

				switch (l)
				{
					case 0:
						list = commitData.audio;
						break;
					case 1:
						list = commitData.video;
						break;
					case 2:
						list = commitData.data;
						break;
				}

				// All three lists exist here because commit is only called for batches where
				// isInited is true.
				if (list.size() > 0)
				{
					for (RecordPacket packet : list)
					{
						long timecodeTemp = packet.relativeTime;
	
						switch(l) {
						case 0:
							if (!audioStarted)
							{
								timecodeTemp -= startTime;
								if (timecodeTemp < 0)
									timecodeTemp = 0;
								audioStarted = true;
							}
		
							audioData.add(packet.buffer);
							audioTimecodes.add(new Long(timecodeTemp));
							break;
						case 1:
							if (!videoStarted)
							{
								timecodeTemp -= startTime;
								if (timecodeTemp < 0)
									timecodeTemp = 0;
								videoStarted = true;
							}
							
							videoData.add(packet.buffer);
							videoTimecodes.add(new Long(timecodeTemp));
							break;
						case 2:
							if (!dataStarted)
							{
								timecodeTemp -= startTime;
								if (timecodeTemp < 0)
									timecodeTemp = 0;
								dataStarted = true;
							}
							
							dataData.add(packet.buffer);
							dataTimecodes.add(new Long(timecodeTemp));
							dataTypes.add(new Integer(packet.flags));
							break;
						}
					}
				}
			}
	
			// Runs under lock so the remaining queue sizes in the debug line are read
			// consistently.
			synchronized (lock)
			{
				if (this.debugLog)
				{			
					
					int chunkTime = Math.max(this.chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class)
					.info(JSON.subSequence("", 62 - 5)
							+isFirst+""+forceCommit+Base64.indexOf(-26 - -41, "")+chunkTime+""+stream.getBufferTime()
							+Base64.indexOf(-7 - 63, "")+audioData.size()+""+audioTimecodes.size()+""
							+videoData.size()+""+videoTimecodes.size()+""
							+dataData.size()+""+dataTimecodes.size()+""+dataTypes.size()
							+Base64.indexOf(60 - -22, "")+audioPackets.size()+""
							+videoPackets.size()+""
							+dataPackets.size());
				}
			}
			
			// Adding and starting share the writer's monitor with publish's wait; setRunning(true)
			// happens before execute, so a later commit on a running writer only adds data and
			// does not submit it again.
			synchronized (writer)
			{
				writer.add(audioData, videoData, dataData, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, isFirst, forceCommit);
				if (!writer.isRunning())
				{
					writer.setRunning(true);
					getExecutor().execute(writer);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 81 - 34), ex);
		}
	}
	
	/**
	 * Bytes still expected for the current audio body: 300 with 128 already buffered gives 172,
	 * and the whole bodySize when no body is in progress.
	 */
	public int getAudioMissing(int bodySize)
	{
		int audioMissing = bodySize;
		if (audioBuffer != null)
			audioMissing -= audioBuffer.position();
		return audioMissing;
	}

	public int getVideoMissing(int bodySize)
	{
		int videoMissing = bodySize;
		if (videoBuffer != null)
			videoMissing -= videoBuffer.position();
		return videoMissing;
	}

	public int getDataMissing(int bodySize)
	{
		int dataMissing = bodySize;
		if (dataBuffer != null)
			dataMissing -= dataBuffer.position();
		return dataMissing;
	}

	/**
	 * Commits everything still queued if recording, blocks on the writer's monitor while it is
	 * running until another thread notifies it, then stops the executor and keeps the writer's
	 * duration.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter writer = recordWriter;
			
			if(running)
				commitPending();
			
			if(writer!=null) {
				synchronized (writer)
				{
					if (writer.isRunning())
					{
						writer.wait();
					}
				}
			
				shutdownExecutor();

				duration = writer.getDuration();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(61 * 23, ""), ex);
		}
		finally
		{
			// Always runs, so after publish the flush methods discard bodies until startPublishing
			// runs again.
			running = false;
			publishing = false;
			
			resetRecord();	
		}
	}

	/**
	 * Duration in milliseconds, taken from the writer at the end of publish and set to 0 when a
	 * new writer is created.
	 */
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * When the global capture value matches a fixed string, publishes the stream file's path,
	 * name, size and duration in seconds as global log values; for any other value it publishes
	 * zero size and duration, and it does nothing when the value is absent.
	 */
	public void updateLoggingValues()
	{
		String captureStatus = (String) WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(39 * 17, ""));
		if (captureStatus != null)
		{
			if (captureStatus.equals(JSON.subSequence("", 65 - 42)))
			{
				File file = stream.getStreamFileForRead();
	
				String filePath = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(25 * 63, ""), filePath);
	
				// The file name is the last piece after splitting the path by a fixed separator,
				// and it is only published when non-empty.
				String[] pathsParts = filePath.split(JSON.subSequence("", -18 - -63));
				String fileName = "";
				if (pathsParts.length > 0)
					fileName = pathsParts[pathsParts.length - 1];
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(53 * 13, ""), fileName);
	
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 34 - -1), new Long(file.exists() ? file.length() : 0L));
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 51 - -21), new Double(this.duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-43 - 55, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(3 * 27, ""), new Double(0.0));
			}
		}
	}
	
	/**
	 * Duration in seconds, e.g. 12345 ms gives 12.345.
	 */
	public double length()
	{
		return this.duration / 1000.0;
	}

	/**
	 * Returns 0 when there is no stream file or the file does not exist.
	 */
	public long size()
	{
		long size = 0;
		File file = stream.getStreamFileForRead();
		if (file != null)
			size = file.exists() ? file.length() : 0;
		return size;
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
	 * Codec ids are read and written under codecLock so that values set in the add methods are
	 * seen by callers on other threads.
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
