/*
 * Buffers incoming audio, video and data packets of a stream and stores each with a timestamp
 * delta. Completed packets go through the flush methods into flushBufferedChunks. There a sync
 * point is chosen, and while publishing, time-window batches are split off and handed to a
 * MediaStreamRecordWriter running on a single-thread executor. Data packets recognised as metadata
 * go straight to the media writer instead of being queued. publish() sends the rest as a final
 * batch, waits for the writer to stop, keeps its duration and resets all queued state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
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

@SuppressWarnings("rawtypes")
public class RecordReceiver
{
	/**
	 * Minimum batch window. flushBufferedChunks uses the larger of this and the stream buffer
	 * time, so a buffer time of 8000 gives 8000-long windows while 3000 still gives 5000.
	 */
	public static final int RECORD_CHUNKTIME = 5000;

	IMediaStream stream = null;
	/**
	 * Partial packet buffers, one per kind. Each is allocated at the packet size on the first
	 * chunk and set to null once its packet is queued, dropped or discarded.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Queued packets per kind, kept index-aligned with the matching timestamp lists (and, for
	 * data, with dataTypes). The whole set is swapped for fresh lists whenever a batch is handed
	 * to the writer.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Absolute timecode of the last completed packet per kind, -1 until the first one arrives. It
	 * is used to turn each new timecode into a delta.
	 */
	private long lastAudioTs = -1L;
	private long lastVideoTs = -1L;
	private long lastDataTs = -1L;

	/**
	 * First stored timestamp and running sum of stored deltas per kind, so the end value equals
	 * the last absolute timecode. -1 means no packet of that kind yet.
	 */
	private long audioEndTs = -1L;
	private long firstAudioTs = -1L;

	private long videoEndTs = -1L;
	private long dataEndTs = -1L;

	private long firstVideoTs = -1L;
	private long firstDataTs = -1L;
	/**
	 * Packets counted per kind since the last reset, including those already handed off in earlier
	 * batches.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * Start of the current batch window, -1 until chosen. Each handed-off batch moves it forward
	 * by one window.
	 */
	private long syncTs = -1L;
	/**
	 * Earliest first timestamp across the kinds present when the first batch is built. It is added
	 * to stored values when deciding which trailing packets stay for the next batch.
	 */
	private long batchStartTs = -1L;
	private boolean firstBatch = true;
	/**
	 * Set per kind once its first stored timestamp has been adjusted. A kind that first appears
	 * after the first batch has tsOffset subtracted from its first entry exactly once.
	 */
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	private long tsOffset = 0L;
	
	/**
	 * Reset when the writers are created and taken from the record writer at the end of publish().
	 */
	private long duration = 0;
	
	/**
	 * Lazily created pool that runs the record writer. It is shut down and nulled at the end of
	 * publish() and rebuilt on the next hand-off.
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * Packets are queued only while recording, and batches are handed off only while publishing.
	 * publish() clears both flags.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards the codec ids, which the packet handlers write and other threads may read.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * One core and one maximum thread with an unbounded queue, so writer tasks run one after
	 * another. The 3000 ms keep-alive applies only to threads above the core size.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}

	/**
	 * shutdown() lets already queued tasks finish but accepts no new ones. The field is nulled
	 * even if that call throws, so getExecutor() builds a fresh pool next time.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.concat("", 706 / 138) + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer from the virtual host's media writers by the lowercased stream extension and
	 * copies the current version-file and key-frame flags into it. Changing those flags later does
	 * not affect a writer that already exists.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();

		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}

	public void init()
	{
		recording = true;
	}

	/**
	 * Coming back after publish() has set recording to false clears queued state first, so a new
	 * session starts from fresh timestamps.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	
	}

	/**
	 * Clears every queue, timestamp and batch counter and drops both writers, so initWriters()
	 * builds new ones. Partial packet buffers, codec ids, duration and the executor are left as
	 * they are.
	 */
	public void resetRecord()
	{
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();

		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();

		lastAudioTs = -1L;
		lastVideoTs = -1L;
		lastDataTs = -1L;

		audioEndTs = -1L;
		firstAudioTs = -1L;

		videoEndTs = -1L;
		dataEndTs = -1L;

		firstVideoTs = -1L;
		firstDataTs = -1L;
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;

		syncTs = -1L;
		batchStartTs = -1L;
		firstBatch = true;

		audioTsAdjusted = false;
		videoTsAdjusted = false;
		dataTsAdjusted = false;
		tsOffset = 0L;
		

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Builds both writers once per session. If creating the media writer throws, mediaWriter stays
	 * null and the next call tries again.
	 */
	private final void initWriters()
	{
		if (mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(stream);

			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);

			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.indexOf(99 - 73, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A buffer still present here means the previous packet never reached its declared size. It is
	 * logged and discarded so the new packet starts empty.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat("", 830 / 119));
			videoBuffer = null;
		}
	}

	/**
	 * Appends one chunk of a video packet. The buffer is sized from the first chunk's packetSize.
	 * Example: packetSize 300 with chunks of 128, 128 and 44 fills the buffer on the third call,
	 * which queues the packet with that call's timeCode. A chunk that would overrun the buffer
	 * throws, and the exception is logged below with the partial buffer kept.
	 */
	public void addVideoData(byte[] videoBufferArray, int videoBufferOffset, int chunkSize, int packetSize, long timeCode)
	{
		initWriters();
		try
		{
			if (videoBuffer == null)
			{
				videoBuffer = ByteBuffer.allocate(packetSize);
			}
			videoBuffer.put(videoBufferArray, videoBufferOffset, chunkSize);
			if (videoBuffer.position() == packetSize)
			{
				// codec id is the low nibble of the first byte
				if (packetSize > 0)
				{
					int codecId = videoBuffer.get(0) & 0x0f;
					synchronized(lock)
					{
						this.videoCodecId = codecId;
					}
				}
				
				// flushVideoChunk nulls videoBuffer, so the next chunk starts a new packet.
				flushVideoChunk(timeCode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.concat("", 420 / 73) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same discard of an unfinished packet as startVideoPacket, for data.
	 */
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.indexOf(9 * 43, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles data packets the same way as addVideoData, but inspects each completed packet as
	 * AMF before queuing it.
	 */
	public void addDataData(byte[] dataBufferArray, int dataBufferOffset, int chunkSize, int packetSize, long timeCode)
	{
		initWriters();
		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = ByteBuffer.allocate(packetSize);
			}
			dataBuffer.put(dataBufferArray, dataBufferOffset, chunkSize);

			if (dataBuffer.position() == packetSize)
			{
				boolean flushChunk = true;
				try
				{
					// flip moves the position back to 0. array() returns the whole backing array,
					// which is exactly packetSize long because the buffer was allocated at that
					// size.
					dataBuffer.flip();

					byte[] data = dataBuffer.array();
					if (data != null && data.length > 0)
					{
						int dataOffset = 0;

						// skip a leading zero byte
						if (data[0] == 0)
							dataOffset++;

						AMFDataList dataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
						// AMF types: 2 = string, 3 = object, 8 = mixed array
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
						{
							// A packet whose first two strings match the two fixed names is
							// treated as metadata. The properties of its third entry go to the
							// media writer and the packet itself is not queued.
							String cmd = dataList.getString(0);
							String cmdName = dataList.getString(1);

							if (cmd.equals(FileChunk.indexOf(1072 / 174, "")) && cmdName.equals(FileChunk.indexOf(-31 - 2, "")))
							{
								flushChunk = false;

								if (dataList.get(2).getType() == 3)
								{
									AMFDataObj dataObj = (AMFDataObj) dataList.get(2);
									for (String prop : (List<String>) dataObj.getKeys())
									{
										AMFData value = (AMFData) dataObj.get(prop);
										if (mediaWriter != null)
											mediaWriter.putMetaData(prop, value);
									}
								}
								else if (dataList.get(2).getType() == 8)
								{
									AMFDataMixedArray dataObj = (AMFDataMixedArray) dataList.get(2);
									for (String prop : (List<String>) dataObj.getKeys())
									{
										AMFData value = dataObj.get(prop);
										if (mediaWriter != null)
											mediaWriter.putMetaData(prop, value);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Parse failures are only logged. flushChunk stays true, so the packet is
					// still queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.indexOf(-48 - 49, "") + e.toString());
				}

				if (flushChunk)
				{
					// The data type is read from the stream when the packet completes and is
					// stored alongside it.
					flushDataChunk(timeCode, stream.getDataType());
				}
				else
				{
					// Metadata packets are dropped here without touching lastDataTs, so the next
					// queued data packet's delta reaches back to the previous queued one.
					dataBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.concat("", -14 + 77) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same discard of an unfinished packet as startVideoPacket, for audio.
	 */
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.concat("", 15 - 9));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as addVideoData, except an empty chunk is skipped. A packetSize of 0 therefore
	 * completes at once without a codec id update.
	 */
	public void addAudioData(byte[] audioBufferArray, int audioBufferOffset, int chunkSize, int packetSize, long timeCode)
	{
		initWriters();
		try
		{
			if (audioBuffer == null)
			{
				audioBuffer = ByteBuffer.allocate(packetSize);
			}
			if (chunkSize > 0)
				audioBuffer.put(audioBufferArray, audioBufferOffset, chunkSize);
			if (audioBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// The high nibble of the first byte. The & 0x0f removes the sign bits the
					// shift carries in for a negative byte. Example: 0xAF gives 10.
					int codecId = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized(lock)
					{
						this.audioCodecId = codecId;
					}
				}
				flushAudioChunk(timeCode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.indexOf(58 - 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the packet's time as a delta from the previous video packet, while the first packet
	 * keeps its absolute timecode. Example: timecodes 1000, 1033, 1066 become 1000, 33, 33.
	 * lastVideoTs advances even when not recording.
	 */
	private final void flushVideoChunk(long timeCode)
	{
		boolean first = false;
		if (lastVideoTs == -1L)
			first = true;
		long ts = lastVideoTs == -1L ? 0L : (timeCode - lastVideoTs);
		if (first)
			ts = timeCode;
			
		lastVideoTs = timeCode;

		if (recording)
		{
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimestamps.add(Long.valueOf(ts));
			flushBufferedChunks(-1L, ts, -1L);
		}
		videoBuffer = null;
	}

	/**
	 * Same delta scheme as flushVideoChunk, also recording the data type so the three data lists
	 * stay index-aligned.
	 */
	private final void flushDataChunk(long timeCode, int dataType)
	{
		boolean first = false;
		if (lastDataTs == -1L)
			first = true;
		long ts = lastDataTs == -1L ? 0L : (timeCode - lastDataTs);
		if (first)
			ts = timeCode;
			
		lastDataTs = timeCode;

		if (recording)
		{
			dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimestamps.add(Long.valueOf(ts));
			dataTypes.add(new Integer(dataType));
			flushBufferedChunks(-1L, -1L, ts);
		}
		dataBuffer = null;
	}

	private final void flushAudioChunk(long timeCode)
	{
		boolean first = false;
		if (lastAudioTs == -1L)
			first = true;
		long ts = lastAudioTs == -1L ? 0L : (timeCode - lastAudioTs);
		if (first)
			ts = timeCode;
			
		lastAudioTs = timeCode;

		if (recording)
		{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimestamps.add(Long.valueOf(ts));

			flushBufferedChunks(ts, -1L, -1L);

		}
		audioBuffer = null;
	}

	/**
	 * Each caller passes exactly one non-negative timestamp, naming the kind just queued. The
	 * else-if chain updates only that kind's count and end.
	 */
	private final void flushBufferedChunks(long audioTs, long videoTs, long dataTs)
	{
		initWriters();
	
		int recordChunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		if (audioTs >= 0L)
		{
			audioCount++;
			if (firstAudioTs == -1L)
			{
				firstAudioTs = audioTs;
				audioEndTs = audioTs;
			}
			else
				audioEndTs += audioTs;
		}
		else if (videoTs >= 0L)
		{
			videoCount++;
			if (firstVideoTs == -1L)
			{
				firstVideoTs = videoTs;
				videoEndTs = videoTs;
			}
			else
				videoEndTs += videoTs;
		}
		else if (dataTs >= 0L)
		{
			dataCount++;
			if (firstDataTs == -1L)
			{
				firstDataTs = dataTs;
				dataEndTs = dataTs;
			}
			else
				dataEndTs += dataTs;
		}

		// Once all three kinds have arrived, the window starts at the earliest first timestamp.
		if (syncTs == -1L && audioCount > 0 && videoCount > 0 && dataCount > 0)
		{
			syncTs = Math.min(Math.min(firstAudioTs, firstVideoTs), firstDataTs);
		}

		// Until then, the first kind with packets, in the order audio, video, data, decides alone,
		// and its window starts once it spans more than one window. Example: firstAudioTs 1000,
		// window 5000, audioEndTs 6500 gives syncTs 1000. Video is not checked while any audio
		// exists.
		if (syncTs == -1L)
		{
			if (audioCount > 0)
			{
				if (audioEndTs > (firstAudioTs + recordChunkTime))
					syncTs = firstAudioTs;
			}
			else if (videoCount > 0)
			{
				if (videoEndTs > (firstVideoTs + recordChunkTime))
					syncTs = firstVideoTs;
			}
			else if (dataCount > 0)
			{
				if (dataEndTs > (firstDataTs + recordChunkTime))
					syncTs = firstDataTs;
			}
		}
		
		// A batch is cut only when both audio and video reach the window's end, with an absent
		// kind counting as Long.MAX_VALUE. Example: syncTs 1000, window 5000, audio end 6200 and
		// video end 5900 waits. Once video reaches 6000, the batch is cut.
		if (publishing && syncTs >= 0)
		{
			long audioEndSync = audioCount > 0 ? audioEndTs : Long.MAX_VALUE;
			long videoEndSync = videoCount > 0 ? videoEndTs : Long.MAX_VALUE;
			long dataEndSync = dataCount > 0 ? dataEndTs : Long.MAX_VALUE;
			long endSyncTs = Math.min(audioEndSync, videoEndSync);

			if (endSyncTs >= (syncTs + recordChunkTime))
			{
				int audioTsSize = audioTimestamps.size();
				int videoTsSize = videoTimestamps.size();
				int dataTsSize = dataTimestamps.size();

				// adjust first timecodes 
				if (firstBatch)
				{
					// Earliest first timestamp among the kinds present. The offset returned by
					// adjustFirstPacketTCs is kept so kinds still empty now can be shifted when
					// they first show up.
					batchStartTs = Math.min(audioCount > 0 ? firstAudioTs : Long.MAX_VALUE, Math.min(videoCount > 0 ? firstVideoTs : Long.MAX_VALUE, dataCount > 0 ? firstDataTs : Long.MAX_VALUE));
					tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					audioTsAdjusted = audioTsSize > 0 ? true : false;
					videoTsAdjusted = videoTsSize > 0 ? true : false;
					dataTsAdjusted = dataTsSize > 0 ? true : false;
				}
				
				// Applies the saved offset to the first entry of a kind that was empty when the
				// first batch was adjusted. On the first batch itself, the flags are already set
				// for every non-empty kind.
				if (!audioTsAdjusted && audioTsSize > 0)
				{
					long firstAudioTc = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(firstAudioTc - tsOffset));
					audioTsAdjusted = true;
				}
				if (!videoTsAdjusted && videoTsSize > 0)
				{
					long firstVideoTc = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(firstVideoTc - tsOffset));
					videoTsAdjusted = true;
				}
				if (!dataTsAdjusted && dataTsSize > 0)
				{
					long firstDataTc = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(firstDataTc - tsOffset));
					dataTsAdjusted = true;
				}

				// split chunk lists and allocate a new batch
				List oldAudioChunks = this.audioChunks;
				List oldVideoChunks = this.videoChunks;
				List oldDataChunks = this.dataChunks;

				List oldAudioTimestamps = this.audioTimestamps;
				List oldVideoTimestamps = this.videoTimestamps;
				List oldDataTimestamps = this.dataTimestamps;
				List oldDataTypes = this.dataTypes;

				// The receiver keeps only the fresh lists, so the old ones pass to the writer from
				// here on.
				this.audioChunks = new ArrayList();
				this.videoChunks = new ArrayList();
				this.dataChunks = new ArrayList();

				this.audioTimestamps = new ArrayList();
				this.videoTimestamps = new ArrayList();
				this.dataTimestamps = new ArrayList();
				this.dataTypes = new ArrayList();

				ListIterator lit = null;
				ListIterator sit = null;
				ListIterator tit = null;

				// Walks back from the newest audio entry and moves each trailing entry whose
				// batchStartTs plus stored value reaches the next window into the fresh lists,
				// stopping at the first that does not. add(0, ...) keeps the moved entries in
				// order.
				lit = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
				sit = oldAudioChunks.listIterator(oldAudioChunks.size());
				while (lit.hasPrevious() && sit.hasPrevious())
				{
					Object tso = lit.previous();
					Object sdo = sit.previous();
					long cts = ((Long) tso).longValue();
					if ((batchStartTs + cts) >= (syncTs + recordChunkTime))
					{
						this.audioTimestamps.add(0, tso);
						this.audioChunks.add(0, sdo);
						lit.remove();
						sit.remove();
					}
					else
						break;

				}
				lit = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
				sit = oldVideoChunks.listIterator(oldVideoChunks.size());
				while (lit.hasPrevious() && sit.hasPrevious())
				{
					Object tso = lit.previous();
					Object sdo = sit.previous();
					long cts = ((Long) tso).longValue();
					if ((batchStartTs + cts) >= (syncTs + recordChunkTime))
					{
						this.videoTimestamps.add(0, tso);
						this.videoChunks.add(0, sdo);
						lit.remove();
						sit.remove();
					}
					else
						break;

				}
				// Same trailing move for data, with the types list kept in step.
				lit = oldDataTimestamps.listIterator(oldDataTimestamps.size());
				tit = oldDataTypes.listIterator(oldDataTypes.size());
				sit = oldDataChunks.listIterator(oldDataChunks.size());
				while (lit.hasPrevious() && sit.hasPrevious() && tit.hasPrevious())
				{
					Object tso = lit.previous();
					Object tdo = tit.previous();
					Object sdo = sit.previous();
					long cts = ((Long) tso).longValue();
					if ((batchStartTs + cts) >= (syncTs + recordChunkTime))
					{
						this.dataTimestamps.add(0, tso);
						this.dataTypes.add(0, tdo);
						this.dataChunks.add(0, sdo);
						lit.remove();
						tit.remove();
						sit.remove();
					}
					else
						break;
				}
				
				if (recordWriter != null)
				{
					// The hand-off and running check happen under the writer's monitor, which
					// publish() also uses to wait. A writer that is not running is started on the
					// executor.
					synchronized (recordWriter)
					{
						recordWriter.add(oldAudioChunks, oldVideoChunks, oldDataChunks, oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, firstBatch,false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}

				firstBatch = false;
				// The window moves forward by one. If the stream's buffer time changes, later
				// windows use the new length.
				syncTs += recordChunkTime;
			}
		}
	}

	/**
	 * Bytes still missing from the current audio packet, given its total size. With no packet in
	 * progress, the full size is returned. Example: size 1000 with 400 buffered gives 600.
	 */
	public int getAudioMissing(int chunkSize)
	{
		int i = chunkSize;
		if (audioBuffer != null)
		{
			i = chunkSize - audioBuffer.position();
		}
		return i;
	}

	/**
	 * Same as getAudioMissing, for the video packet.
	 */
	public int getVideoMissing(int chunkSize)
	{
		int i = chunkSize;
		if (videoBuffer != null)
		{
			i = chunkSize - videoBuffer.position();
		}
		return i;
	}

	/**
	 * Same as getAudioMissing, for the data packet.
	 */
	public int getDataMissing(int chunkSize)
	{
		int i = chunkSize;
		if (dataBuffer != null)
		{
			i = chunkSize - dataBuffer.position();
		}
		return i;
	}

	/**
	 * Ends the session by sending everything still queued as the final batch, blocking until the
	 * writer stops running, then storing its duration. The finally block clears both flags and
	 * resets state even if the hand-off throws or the wait is interrupted.
	 */
	public void publish()
	{
		try
		{
			if (recording && (audioCount + videoCount + dataCount) > 0)
			{
				initWriters();

				if (recordWriter != null)
				{
					synchronized (recordWriter)
					{
						int audioTsSize = audioTimestamps.size();
						int videoTsSize = videoTimestamps.size();
						int dataTsSize = dataTimestamps.size();
						
						// If no batch was cut during the session, the first-batch timestamp
						// adjustment is done here over the whole recording.
						if (firstBatch && ((audioTsSize + videoTsSize + dataTsSize) > 0))
						{
							batchStartTs = Math.min(audioCount > 0 ? firstAudioTs : Long.MAX_VALUE, Math.min(videoCount > 0 ? firstVideoTs : Long.MAX_VALUE, dataCount > 0 ? firstDataTs : Long.MAX_VALUE));
							tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
							audioTsAdjusted = audioTsSize > 0 ? true : false;
							videoTsAdjusted = videoTsSize > 0 ? true : false;
							dataTsAdjusted = dataTsSize > 0 ? true : false;
						}
						
						if (!audioTsAdjusted && audioTsSize > 0)
						{
							long firstAudioTc = ((Long)audioTimestamps.get(0)).longValue();
							audioTimestamps.set(0, new Long(firstAudioTc - tsOffset));
							audioTsAdjusted = true;
						}
						if (!videoTsAdjusted && videoTsSize > 0)
						{
							long firstVideoTc = ((Long)videoTimestamps.get(0)).longValue();
							videoTimestamps.set(0, new Long(firstVideoTc - tsOffset));
							videoTsAdjusted = true;
						}
						if (!dataTsAdjusted && dataTsSize > 0)
						{
							long firstDataTc = ((Long)dataTimestamps.get(0)).longValue();
							dataTimestamps.set(0, new Long(firstDataTc - tsOffset));
							dataTsAdjusted = true;
						}

						// The last argument marks this as the final batch. The lists are passed
						// without being replaced, and resetRecord() in finally swaps in fresh
						// ones.
						recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstBatch, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					// wait() releases the monitor and blocks until notified on it. Checking
					// isRunning under the same lock skips the wait when the writer has already
					// stopped.
					synchronized (recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					// Shutting down after the wait lets the pool thread end. getExecutor() makes a
					// new pool for the next session.
					shutdownExecutor();
					
					duration = recordWriter.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.indexOf(628 / 107, "") + e.toString());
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
	 * When a global log value matches a fixed value, publishes the stream file's path, last path
	 * segment as name, size (0 if missing) and duration in seconds. Any other non-null value sets
	 * two entries to zero.
	 */
	public void updateLoggingValues()
	{
		String logValue = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.indexOf(-30 - -24, ""));
		if (logValue != null)
		{
			if (logValue.equals(Base64.concat("", 23 + 15)))
			{
				File fileForPath = stream.getStreamFileForRead();

				String filePath = fileForPath.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.concat("", 217 / 63), filePath);

				String[] fileParts = filePath.split(FileChunk.indexOf(40 - 45, ""));
				String fileName = "";
				if (fileParts.length > 0)
					fileName = fileParts[fileParts.length - 1];

				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.indexOf(-61 - -9, ""), fileName);

				WMSLoggerFactory.putGlobalLogValue(Base64.concat("", 488 / 150), new Long(fileForPath.exists() ? fileForPath.length() : 0L));

				WMSLoggerFactory.putGlobalLogValue(FileChunk.indexOf(6 + 27, ""), new Double((double) duration / (double) 1000));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.concat("", 1235 / 198), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat("", -10 - -38), new Double(0.0));
			}
		}
	}

	public double length()
	{
		// Milliseconds to seconds: 12500 becomes 12.5.
		return (double) duration / (double) 1000;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{
		long size = 0;
		File fileForPath = stream.getStreamFileForRead();
		if (fileForPath != null)
			size = fileForPath.exists() ? fileForPath.length() : 0L;
		return size;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	public void setVersionFile(boolean val)
	{
		versionFile = val;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean val)
	{
		waitForVideoKeyFrame = val;
	}

	/**
	 * Read under the same lock the packet handlers use when storing a new id. The value is -1
	 * until a packet has been seen or a value set.
	 */
	public int getVideoCodecId()
	{
		int id = -1;
		synchronized(lock)
		{
			id = videoCodecId;
		}
		return id;
	}
	
	public int getAudioCodecId()
	{
		int id = -1;
		synchronized(lock)
		{
			id = audioCodecId;
		}
		return id;
	}
	
	public void setVideoCodecId(int codecId)
	{
		synchronized(lock)
		{
			videoCodecId = codecId;
		}
	}
	
	public void setAudioCodecId(int codecId)
	{
		synchronized(lock)
		{
			audioCodecId = codecId;
		}
	}
	
}
