/*
 * Assembles the audio, video and data packets of a published stream from the fragments they arrive
 * in, queues each whole packet by type, and passes them in timecode order to a
 * MediaStreamRecordWriter that runs on a single-thread executor. Each add*Data call appends a
 * fragment, and when the buffer reaches the declared packet size the packet is queued with its
 * time delta. commitPackets then moves packets that have waited long enough into a CommitData
 * batch, and writeCommit turns that batch into buffer and time lists and starts the writer.
 * publish() flushes every queued packet through commitAll, waits for the writer, keeps its
 * duration and resets all recording state, and startPublishing must have run first or no commit
 * writes anything.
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
	 * Default minimum wait, in milliseconds measured from packet arrival, before commitPackets
	 * passes a packet on.
	 */
	public final static int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on queued packets per type. A value of zero or less turns the cap off, because
	 * every check requires maxWaitingPackets > 0.
	 */
	public final static int MAX_WAITING_PACKETS = 100000;

	IMediaStream stream = null;

	/**
	 * Packets being assembled, one per type. Each is null while no packet is in progress, is
	 * allocated at the full packet size on the first fragment, and is handed to its RecordPacket
	 * and set back to null once the packet is queued.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	private int maxWaitingPackets = MAX_WAITING_PACKETS;	// max number of waiting packets for each stream to prevent memory from being completely used up
	private int recordChunkTime = RECORD_CHUNKTIME;			// minimum amount of data time to hold before writing data 

	/**
	 * Per-type queues in arrival order, guarded by packetLock. resetRecord replaces them with new
	 * lists instead of clearing them.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();

	/**
	 * Packets queued since the last reset. commitPackets reads videoPacketCount on the first
	 * commit to decide whether audio waits for a video keyframe.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;
	private Object packetLock = new Object();

	/**
	 * Timecode of the last packet of each type, or -1 before the first one, which is the signal
	 * for the first-packet delta rule in the queue methods.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * firstCommit stays true until the first batch is written. The started flags record whether
	 * the first packet of each type has already been rebased against baseTimecode.
	 */
	private boolean firstCommit = true;
	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;
	/**
	 * Timecode of the first packet in the first committed batch, or -1 until writeCommit sets it.
	 */
	private long baseTimecode = -1;
	/**
	 * Set to 0 when a writer is created and copied from the writer in publish; used by length()
	 * and the logging values.
	 */
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * When false, finished packets still update the last timecodes but are not queued. publish
	 * sets it false and startPublishing sets it true again.
	 */
	private boolean publishing = true;
	private boolean publishStarted = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private boolean audioWaitForVideoKeyFrame = false;
	private boolean useCalculatedAudioTimecodes = true;

	/**
	 * Guards the two codec ids so they can be read while packets are being added.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debug = false;
	/**
	 * Limits the queue-full warning to one per reset. All three packet types share this flag.
	 */
	private boolean canWarnFull = true;

	/**
	 * One complete packet. type is -1 except for data packets; arrivalTime is wall-clock time and
	 * is used only for the age checks in commitPackets.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timecode = -1;
		long deltaTime = -1;
		long arrivalTime = -1;

		public RecordPacket(ByteBuffer buffer, long timecode, long deltaTime, int type)
		{
			this.buffer = buffer;
			this.timecode = timecode;
			this.deltaTime = deltaTime;
			this.type = type;
			this.arrivalTime = System.currentTimeMillis();
		}

		public RecordPacket(ByteBuffer buffer, long timecode, long deltaTime)
		{
			this(buffer, timecode, deltaTime, -1);
		}
	}

	/**
	 * A batch of packets removed from the queues. The lists are created on the first add, so
	 * isInited() tells whether the batch holds anything, and firstTimecode is the timecode of the
	 * first packet added of any type.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean initialized = false;
		long firstTimecode = -1;

		/**
		 * Runs only once, so repeated adds keep using the same three lists.
		 */
		public void init()
		{
			if (!initialized)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				initialized = true;
			}
		}

		public void addAudio(RecordPacket recordPacket)
		{
			init();
			audio.add(recordPacket);
			if (firstTimecode < 0)
				firstTimecode = recordPacket.timecode;
		}

		public void addVideo(RecordPacket recordPacket)
		{
			init();
			video.add(recordPacket);
			if (firstTimecode < 0)
				firstTimecode = recordPacket.timecode;
		}

		public void addData(RecordPacket recordPacket)
		{
			init();
			data.add(recordPacket);
			if (firstTimecode < 0)
				firstTimecode = recordPacket.timecode;
		}

		public boolean isInited()
		{
			return initialized;
		}
	}

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Reads three settings from the stream properties, using the current values as defaults when a
	 * property is absent; null properties keep every default. It must run before packets arrive
	 * for the cap and chunk time to apply.
	 */
	public void init()
	{
		publishing = true;
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debug = props.getPropertyBoolean(JSON.copyValueOf("", 379 / 89), debug);
			maxWaitingPackets = props.getPropertyInt(Base64.endsWith(44 - 25, ""), maxWaitingPackets);
			recordChunkTime = props.getPropertyInt(JSON.copyValueOf("", 759 / 131), recordChunkTime);
		}
	}

	/**
	 * One core thread and one maximum thread with an unbounded queue, so submitted writer runs
	 * never overlap.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

		return executor;
	}

	/**
	 * shutdown() lets submitted work finish. Clearing the field makes the next getExecutor() build
	 * a new pool.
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
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 469 / 76) + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer from the virtual host's registered writers using the stream's lowercase file
	 * extension, then copies the four flags. Because the flags are copied here, setters called
	 * after the writer exists only affect later writers, except for the audio keyframe change made
	 * in commitPackets.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String streamFileExt = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), streamFileExt, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		mediaWriter.setAudioWaitForVideoKeyFrame(audioWaitForVideoKeyFrame);
		mediaWriter.setUseCalculatedAudioTimecodes(useCalculatedAudioTimecodes);

		return mediaWriter;
	}

	/**
	 * A receiver whose previous publish ended (publishing false) is reset first. publishStarted
	 * must be true before commitPackets or commitAll write anything.
	 */
	public void startPublishing()
	{
		if (!publishing)
			resetRecord();

		publishing = true;

		publishStarted = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Drops queued packets and the writer, and re-arms the per-recording flags so the next commit
	 * counts as a first commit. Partially assembled buffers are not touched.
	 */
	public void resetRecord()
	{
		synchronized (packetLock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
			audioPacketCount = 0;
			videoPacketCount = 0;
			dataPacketCount = 0;
		}

		canWarnFull = true;
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;

		firstCommit = true;
		audioStarted = false;
		videoStarted = false;
		dataStarted = false;
		baseTimecode = -1;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Creates the writer pair only once per recording. If creation throws, both stay null and
	 * commits return early because recordWriter is null.
	 */
	private final void ensureWriter()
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
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(1081, ""), e);
		}
	}

	/**
	 * Discards an unfinished video packet with a warning, so the next fragment starts a new
	 * buffer.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(111, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Appends one fragment; the packet is complete when the buffer position equals packetSize.
	 * Example: packetSize 1000 with fragments of 600 and 400 returns after the first call and
	 * queues after the second. A fragment that overflows the remaining space throws and is logged,
	 * and the buffer is kept.
	 */
	public void addVideoData(byte[] data, int dataOffset, int dataLength, int packetSize, long timecode)
	{
		ensureWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetSize);

			videoBuffer.put(data, dataOffset, dataLength);
			if (videoBuffer.position() != packetSize)
				return;

			if (packetSize > 0)
			{
				// The video codec id is the low four bits of the first byte, so 0x17 gives 7.
				int videoCodecId = videoBuffer.get(0) & 0x0f;
				synchronized (codecLock)
				{
					this.videoCodecId = videoCodecId;
				}
			}

			queueVideoPacket(timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(101, ""), e);
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 13 - -61));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles a data packet the same way as video. A complete packet is then parsed as AMF, and
	 * one specific call and name pair is taken as metadata instead of being queued.
	 */
	public void addDataData(byte[] data, int dataOffset, int dataLength, int packetSize, long timecode)
	{
		ensureWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetSize);

			dataBuffer.put(data, dataOffset, dataLength);
			if (dataBuffer.position() != packetSize)
				return;

			boolean sendAsData = true;

			try
			{
				// array() returns the whole backing array. Because the buffer was allocated at
				// exactly packetSize, its length is the packet length.
				dataBuffer.flip();
				byte[] bytes = dataBuffer.array();

				if (bytes != null && bytes.length > 0)
				{
					int i = 0;
					// A single leading zero byte is skipped before AMF parsing.
					if (bytes[0] == 0)
						i++;

					AMFDataList amfDataList = new AMFDataList(bytes, i, bytes.length - i);
					if (amfDataList.size() >= 3)
					{
						// AMF types: 2 = string, 3 = object, 8 = mixed array
						if (amfDataList.get(0).getType() == 2 && amfDataList.get(1).getType() == 2)
						{
							String call = amfDataList.getString(0);
							String name = amfDataList.getString(1);

							// For this call and name pair, every key of the third item, whether an
							// object or a mixed array, is passed to the writer as metadata, and
							// the packet is not recorded as data.
							if (call.equals(JSON.copyValueOf("", 57 * 15)) && name.equals(Base64.endsWith(275, "")))
							{
								sendAsData = false;

								if (amfDataList.get(2).getType() == 3)
								{
									AMFDataObj amfValue = (AMFDataObj) amfDataList.get(2);
									for (String key : (List<String>) amfValue.getKeys())
									{
										AMFData amfItem = amfValue.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, amfItem);
									}
								}
								else if (amfDataList.get(2).getType() == 8)
								{
									AMFDataMixedArray amfValue = (AMFDataMixedArray) amfDataList.get(2);
									for (String key : (List<String>) amfValue.getKeys())
									{
										AMFData amfItem = amfValue.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, amfItem);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// A parse failure leaves sendAsData true, so the packet is still queued as
				// ordinary data.
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", 40 - 59), e);
			}

			if (sendAsData)
				queueDataPacket(timecode, stream.getDataType());
			else
				dataBuffer = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 37 * 17), e);
		}
	}

	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.copyValueOf("", 336 / 79));
			audioBuffer = null;
		}
	}

	/**
	 * Same assembly as video, except that an empty fragment skips the put.
	 */
	public void addAudioData(byte[] data, int dataOffset, int dataLength, int packetSize, long timecode)
	{
		ensureWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetSize);

			if (dataLength > 0)
				audioBuffer.put(data, dataOffset, dataLength);

			if (audioBuffer.position() != packetSize)
				return;

			if (packetSize > 0)
			{
				// The audio codec id is the high four bits of the first byte, so 0xAF gives 10.
				int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0f;
				synchronized (codecLock)
				{
					this.audioCodecId = audioCodecId;
				}
			}

			queueAudioPacket(timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 415 / 83), e);
		}
	}

	/**
	 * The first packet's delta is its own timecode, and later deltas are the difference from the
	 * previous packet. Timecodes 1000, 1040, 1080 give deltas 1000, 40, 40. writeCommit relies on
	 * this to rebase the first packet.
	 */
	private final void queueVideoPacket(long timecode)
	{
		boolean isFirstData = (lastVideoTime == -1) ? true : false;
		long delta = (lastVideoTime == -1) ? 0 : (timecode - lastVideoTime);
		long deltaTime = isFirstData ? timecode : delta;
		lastVideoTime = timecode;

		if (publishing)
		{
			// Rewinds so the writer reads the packet from its start.
			videoBuffer.rewind();

			// When the queue is full the packet is dropped, but a commit is still tried so the
			// queue can drain.
			if (maxWaitingPackets > 0 && videoPackets.size() >= maxWaitingPackets)
			{
				if (maxWaitingPackets > 0 && canWarnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class)
							.warn(Base64.endsWith(550 / 139, "") + stream.getContextStr() + Base64.endsWith(1881, "") + maxWaitingPackets + "" + videoPackets.size());
					canWarnFull = false;
				}
			}
			else
			{
				RecordPacket recordPacket = new RecordPacket(videoBuffer, timecode, deltaTime);
				videoPackets.add(recordPacket);
				videoPacketCount++;
			}
			commitPackets(-1, deltaTime, -1);
		}

		// The buffer now belongs to the queued packet, so the field is cleared and the next
		// fragment allocates a new one.
		videoBuffer = null;
	}

	/**
	 * Same delta and cap rules as video; the stream's data type is stored with the packet.
	 */
	private final void queueDataPacket(long timecode, int dataType)
	{
		boolean isFirstData = (lastDataTime == -1) ? true : false;
		long delta = (lastDataTime == -1) ? 0 : (timecode - lastDataTime);
		long deltaTime = isFirstData ? timecode : delta;
		lastDataTime = timecode;

		if (publishing)
		{
			dataBuffer.rewind();
			if (maxWaitingPackets > 0 && dataPackets.size() >= maxWaitingPackets)
			{
				if (maxWaitingPackets > 0 && canWarnFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.copyValueOf("", 106 + 33) + stream.getContextStr() + JSON.copyValueOf("", 16 + 116) + maxWaitingPackets + ""
							+ dataPackets.size());
					canWarnFull = false;
				}
			}
			else
			{
				RecordPacket recordPacket = new RecordPacket(dataBuffer, timecode, deltaTime, dataType);
				dataPackets.add(recordPacket);
				dataPacketCount++;
			}
			commitPackets(-1, -1, deltaTime);
		}

		dataBuffer = null;
	}

	/**
	 * Same delta and cap rules as video, with the audio cap check and add done under packetLock.
	 */
	private final void queueAudioPacket(long timecode)
	{
		boolean isFirstData = (lastAudioTime == -1) ? true : false;
		long delta = (lastAudioTime == -1) ? 0 : (timecode - lastAudioTime);
		long deltaTime = isFirstData ? timecode : delta;
		lastAudioTime = timecode;

		if (publishing)
		{
			audioBuffer.rewind();
			synchronized (packetLock)
			{
				if (maxWaitingPackets > 0 && audioPackets.size() >= maxWaitingPackets)
				{
					if (maxWaitingPackets > 0 && canWarnFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(
								JSON.copyValueOf("", 55 - -23) + stream.getContextStr() + Base64.endsWith(1353, "") + maxWaitingPackets + "" + audioPackets.size());
						canWarnFull = false;
					}
				}
				else
				{
					RecordPacket recordPacket = new RecordPacket(audioBuffer, timecode, deltaTime);
					audioPackets.add(recordPacket);
					audioPacketCount++;
				}
			}
			commitPackets(deltaTime, -1, -1);
		}

		audioBuffer = null;
	}

	/**
	 * Drains every queue regardless of age, merging by head timecode with the lowest taken first;
	 * ties go to data, then audio, then video. Example: audio 100, video 100, data 120 takes
	 * audio, then video, then data. The batch is written with complete set to true.
	 */
	private final void commitAll()
	{
		ensureWriter();
		final MediaStreamRecordWriter recordWriter = this.recordWriter;

		int numAudio = 0;
		int numVideo = 0;
		int numData = 0;

		synchronized (packetLock)
		{
			numAudio = audioPackets.size();
			numVideo = videoPackets.size();
			numData = dataPackets.size();

			// Returns without writing if publishing has not started, no writer exists, or every
			// queue is empty.
			if (!publishStarted || recordWriter == null || (numAudio <= 0 && numVideo <= 0 && numData <= 0))
				return;
		}

		CommitData commitData = new CommitData();

		synchronized (packetLock)
		{
			try
			{
				numAudio = audioPackets.size();
				numVideo = videoPackets.size();
				numData = dataPackets.size();

				long currentAudioDeltaTime = Long.MAX_VALUE;
				long currentVideoDeltaTime = Long.MAX_VALUE;
				long currentDataDeltaTime = Long.MAX_VALUE;

				RecordPacket packet;

				while (numAudio > 0 || numVideo > 0 || numData > 0)
				{
					currentAudioDeltaTime = (numAudio > 0) ? audioPackets.get(0).timecode : Long.MAX_VALUE;
					currentVideoDeltaTime = (numVideo > 0) ? videoPackets.get(0).timecode : Long.MAX_VALUE;
					currentDataDeltaTime = (numData > 0) ? dataPackets.get(0).timecode : Long.MAX_VALUE;

					if (numData > 0 && currentDataDeltaTime <= currentVideoDeltaTime && currentDataDeltaTime <= currentAudioDeltaTime)
					{
						packet = dataPackets.remove(0);
						numData--;
						commitData.addData(packet);
					}
					else if (numAudio > 0 && currentAudioDeltaTime <= currentVideoDeltaTime && currentAudioDeltaTime <= currentDataDeltaTime)
					{
						packet = audioPackets.remove(0);
						numAudio--;
						commitData.addAudio(packet);
					}
					else if (numVideo > 0 && currentVideoDeltaTime <= currentAudioDeltaTime && currentVideoDeltaTime <= currentDataDeltaTime)
					{
						packet = videoPackets.remove(0);
						numVideo--;
						commitData.addVideo(packet);
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.copyValueOf("", 41 * 13), e);
			}
		}

		if (commitData.isInited())
		{
			boolean complete = true;
			boolean isFirstCommit = firstCommit;
			firstCommit = false;

			writeCommit(recordWriter, commitData, isFirstCommit, complete);
		}
	}

	/**
	 * Writes packets that have waited long enough. The chunk time is the larger of the configured
	 * value and the stream buffer time; 5000 and 3000 give 5000, and slowChunkTime is 7500. The
	 * batch is written with complete set to false.
	 */
	private final void commitPackets(long deltaAudio, long deltaVideo, long deltaData)
	{
		ensureWriter();
		final MediaStreamRecordWriter recordWriter = this.recordWriter;

		int numAudio = 0;
		int numVideo = 0;
		int numData = 0;

		synchronized (packetLock)
		{
			numAudio = audioPackets.size();
			numVideo = videoPackets.size();
			numData = dataPackets.size();

			if (!publishStarted || recordWriter == null || (numAudio <= 0 && numVideo <= 0 && numData <= 0))
				return;
		}

		int recordChunkTime = Math.max(this.recordChunkTime, stream.getBufferTime());
		int slowChunkTime = (recordChunkTime * 3 / 2);
		long now = System.currentTimeMillis();

		boolean complete = false;

		CommitData commitData = new CommitData();

		synchronized (packetLock)
		{
			try
			{
				numAudio = audioPackets.size();
				numVideo = videoPackets.size();
				numData = dataPackets.size();

				long currentAudioDeltaTime = Long.MAX_VALUE;
				long currentVideoDeltaTime = Long.MAX_VALUE;
				long currentDataDeltaTime = Long.MAX_VALUE;

				long deltaAudioTime;
				long deltaVideoTime;
				long deltaDataTime;

				RecordPacket packet;

				// First pass: takes the lowest-timecode head only if it arrived more than
				// recordChunkTime ago, and stops at the first head that is too young, so output
				// keeps timecode order.
				while (numAudio > 0 || numVideo > 0 || numData > 0)
				{
					deltaAudioTime = (numAudio > 0) ? now - audioPackets.get(0).arrivalTime : 0;
					deltaVideoTime = (numVideo > 0) ? now - videoPackets.get(0).arrivalTime : 0;
					deltaDataTime = (numData > 0) ? now - dataPackets.get(0).arrivalTime : 0;

					currentAudioDeltaTime = (numAudio > 0) ? audioPackets.get(0).timecode : Long.MAX_VALUE;
					currentVideoDeltaTime = (numVideo > 0) ? videoPackets.get(0).timecode : Long.MAX_VALUE;
					currentDataDeltaTime = (numData > 0) ? dataPackets.get(0).timecode : Long.MAX_VALUE;

					if (numData > 0 && currentDataDeltaTime <= currentVideoDeltaTime && currentDataDeltaTime <= currentAudioDeltaTime)
					{
						if (deltaDataTime > recordChunkTime)
						{
							packet = dataPackets.remove(0);
							numData--;
							commitData.addData(packet);
						}
						else
						{
							break;
						}
					}
					else if (numAudio > 0 && currentAudioDeltaTime <= currentVideoDeltaTime && currentAudioDeltaTime <= currentDataDeltaTime)
					{
						if (deltaAudioTime > recordChunkTime)
						{
							packet = audioPackets.remove(0);
							numAudio--;
							commitData.addAudio(packet);
						}
						else
						{
							break;
						}
					}
					else if (numVideo > 0 && currentVideoDeltaTime <= currentAudioDeltaTime && currentVideoDeltaTime <= currentDataDeltaTime)
					{
						if (deltaVideoTime > recordChunkTime)
						{
							packet = videoPackets.remove(0);
							numVideo--;
							commitData.addVideo(packet);
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(-79, ""), e);
			}
		}

		// Second pass: while any head has waited longer than slowChunkTime, takes the head that
		// has waited longest, regardless of timecode. Example: audio head at timecode 500 waited
		// 1000 ms and video head at 800 waited 8000 ms; the first pass stops at audio, and this
		// pass takes video.
		synchronized (packetLock)
		{
			try
			{
				numAudio = audioPackets.size();
				numVideo = videoPackets.size();
				numData = dataPackets.size();

				long deltaAudioTime;
				long deltaVideoTime;
				long deltaDataTime;

				RecordPacket packet;

				while (numAudio > 0 || numVideo > 0 || numData > 0)
				{
					deltaAudioTime = (numAudio > 0) ? now - audioPackets.get(0).arrivalTime : 0;
					deltaVideoTime = (numVideo > 0) ? now - videoPackets.get(0).arrivalTime : 0;
					deltaDataTime = (numData > 0) ? now - dataPackets.get(0).arrivalTime : 0;

					if (deltaAudioTime > slowChunkTime || deltaVideoTime > slowChunkTime || deltaDataTime > slowChunkTime)
					{
						if (numData > 0 && (deltaDataTime >= deltaVideoTime && deltaDataTime >= deltaAudioTime))
						{
							packet = dataPackets.remove(0);
							numData--;
							commitData.addData(packet);
						}
						else if (numAudio > 0 && (deltaAudioTime >= deltaVideoTime && deltaAudioTime >= deltaDataTime))
						{
							packet = audioPackets.remove(0);
							numAudio--;
							commitData.addAudio(packet);
						}
						else if (numVideo > 0 && (deltaVideoTime >= deltaAudioTime && deltaVideoTime >= deltaDataTime))
						{
							packet = videoPackets.remove(0);
							numVideo--;
							commitData.addVideo(packet);
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(357, ""), e);
			}
		}

		if (commitData.isInited())
		{
			boolean isFirstCommit = firstCommit;
			firstCommit = false;
			// On the first batch, if video keyframe waiting is on and at least two video packets
			// were queued, the writer is told that audio also waits for a video keyframe.
			if (isFirstCommit && (waitForVideoKeyFrame && videoPacketCount >= 2))
				mediaWriter.setAudioWaitForVideoKeyFrame(true);

			writeCommit(recordWriter, commitData, isFirstCommit, complete);
		}
	}

	/**
	 * Converts a batch into parallel buffer and time lists and hands them to the writer.
	 */
	private final void writeCommit(MediaStreamRecordWriter recordWriter, CommitData commitData, boolean isFirstCommit, boolean complete)
	{
		try
		{
			// The base is fixed by the first batch ever written in this recording and stays until
			// resetRecord.
			if (baseTimecode < 0)
				baseTimecode = commitData.firstTimecode;

			List<ByteBuffer> audioRecordBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoRecordBuffers = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataRecordBuffers = new ArrayList<ByteBuffer>();

			List<Long> audioRecordTimes = new ArrayList<Long>();
			List<Long> videoRecordTimes = new ArrayList<Long>();
			List<Long> dataRecordTimes = new ArrayList<Long>();

			List<Integer> dataRecordTypes = new ArrayList<Integer>();

			for (int i = 0; i < 3; i++)
			{
				List<RecordPacket> list = null;
				switch (i)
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

				if (list.size() > 0)
				{
					for (RecordPacket recordPacket : list)
					{
						// Packets carry deltas. Only the first packet of each type subtracts
						// baseTimecode, clamped at 0, because its delta is its raw timecode.
						// Example: base 1000 with a first video timecode of 1040 gives 40, and
						// later video packets pass their deltas unchanged.
						long timecode = recordPacket.deltaTime;
						switch (i)
						{
						case 0:
							if (!audioStarted)
							{
								timecode -= baseTimecode;
								if (timecode < 0)
									timecode = 0;
								audioStarted = true;
							}
							audioRecordBuffers.add(recordPacket.buffer);
							audioRecordTimes.add(new Long(timecode));
							break;
						case 1:
							if (!videoStarted)
							{
								timecode -= baseTimecode;
								if (timecode < 0)
									timecode = 0;
								videoStarted = true;
							}
							videoRecordBuffers.add(recordPacket.buffer);
							videoRecordTimes.add(new Long(timecode));
							break;
						case 2:
							if (!dataStarted)
							{
								timecode -= baseTimecode;
								if (timecode < 0)
									timecode = 0;
								dataStarted = true;
							}
							dataRecordBuffers.add(recordPacket.buffer);
							dataRecordTimes.add(new Long(timecode));
							// dataRecordTypes stays index-aligned with dataRecordBuffers.
							dataRecordTypes.add(new Integer(recordPacket.type));
							break;
						}
					}
				}
			}

			synchronized (packetLock)
			{
				if (debug)
				{
					int recordChunkTime = Math.max(this.recordChunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class)
							.info(Base64.endsWith(-13 - -57, "") + isFirstCommit + "" + complete + JSON.copyValueOf("", 28 - 15) + recordChunkTime + ""
									+ stream.getBufferTime() + Base64.endsWith(56 - -64, "") + audioRecordBuffers.size() + "" + audioRecordTimes.size() + "" + videoRecordBuffers.size() + ""
									+ videoRecordTimes.size() + "" + dataRecordBuffers.size() + "" + dataRecordTimes.size() + "" + dataRecordTypes.size()
									+ Base64.endsWith(526 / 123, "") + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// The writer's monitor covers both the add and the start, and the running flag is set
			// before submitting so another commit cannot submit it twice. publish waits on this
			// same monitor.
			synchronized (recordWriter)
			{
				recordWriter.add(audioRecordBuffers, videoRecordBuffers, dataRecordBuffers, audioRecordTimes, videoRecordTimes, dataRecordTimes, dataRecordTypes, isFirstCommit, complete);

				if (!recordWriter.isRunning())
				{
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(735 / 218, ""), e);
		}
	}

	/**
	 * Bytes still needed to finish the current audio packet, or the full size when none is in
	 * progress. 1000 with 600 buffered gives 400.
	 */
	public int getAudioMissing(int audioPacketSize)
	{
		int audioMissing = audioPacketSize;
		if (audioBuffer != null)
			audioMissing = audioPacketSize - audioBuffer.position();
		return audioMissing;
	}

	public int getVideoMissing(int videoPacketSize)
	{
		int videoMissing = videoPacketSize;
		if (videoBuffer != null)
			videoMissing = videoPacketSize - videoBuffer.position();
		return videoMissing;
	}

	public int getDataMissing(int dataPacketSize)
	{
		int dataMissing = dataPacketSize;
		if (dataBuffer != null)
			dataMissing = dataPacketSize - dataBuffer.position();
		return dataMissing;
	}

	/**
	 * Flushes the remaining packets while still publishing, then waits on the writer's monitor
	 * while it reports running, so the writer must notify when it stops. After that it shuts down
	 * the executor and keeps the writer's duration.
	 */
	public void publish()
	{
		try
		{
			final MediaStreamRecordWriter recordWriter = this.recordWriter;

			if (publishing)
				commitAll();

			if (recordWriter != null)
			{
				synchronized (recordWriter)
				{
					if (recordWriter.isRunning())
						recordWriter.wait();
				}

				shutdownExecutor();

				duration = recordWriter.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.endsWith(169 / 39, ""), e);
		}
		finally
		{
			// Runs even after a failure, so the next startPublishing begins from a clean state.
			publishing = false;
			publishStarted = false;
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
	 * When a global log value matches one expected string, publishes the stream file path, its
	 * last path segment, its size and the duration in seconds; otherwise it publishes zeros for
	 * two values.
	 */
	public void updateLoggingValues()
	{
		Object streamGlobalLogEx = WMSLoggerFactory.getGlobalLogValue(JSON.copyValueOf("", -4 - -6));
		if (streamGlobalLogEx != null)
		{
			String streamLogEx = (String) streamGlobalLogEx;
			if (streamLogEx.equals(JSON.copyValueOf("", 45 * 15)))
			{
				File streamFile = stream.getStreamFileForRead();

				String streamPath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1298 / 193, ""), streamPath);

				String streamName = "";
				// split() treats its argument as a regular expression.
				String[] streamPathArray = streamPath.split(Base64.endsWith(133, ""));
				if (streamPathArray.length > 0)
					streamName = streamPathArray[streamPathArray.length - 1];

				if (streamName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 310 / 69), streamName);

				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(668 / 175, ""), new Long(streamFile.exists() ? streamFile.length() : 0));
				// Milliseconds to seconds: 12500 gives 12.5.
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(99, ""), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 55 - -50), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 9 - 61), new Double(0));
			}
		}
	}

	/**
	 * Duration in seconds, so 12500 ms gives 12.5.
	 */
	public double length()
	{
		return duration / 1000.0;
	}

	/**
	 * File length in bytes, or 0 if the file is null or does not exist.
	 */
	public long size()
	{
		long size = 0;
		File streamFile = stream.getStreamFileForRead();
		if (streamFile != null)
			size = streamFile.exists() ? streamFile.length() : 0;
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

	/**
	 * Like the other writer flags, this only affects writers created after the call.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until a complete video packet with nonzero size arrives or a value is set.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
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

	public boolean isAudioWaitForVideoKeyFrame()
	{
		return audioWaitForVideoKeyFrame;
	}

	public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
	{
		this.audioWaitForVideoKeyFrame = audioWaitForVideoKeyFrame;
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}

}
