/*
 * Rebuilds audio, video and data packets that arrive in pieces, queues each finished packet by
 * type, and passes the queued packets in timestamp order to a record writer that runs on one
 * background thread. Each add*Data method fills a buffer for its type until the declared length is
 * reached. A commit method then works out the packet's time, queues the packet and calls
 * commitPacketsByTime. That method releases packets that have waited longer than the chunk time
 * and flushes packets that have waited much longer. publish drains every queue, waits for the
 * writer, keeps its duration and resets state. Queued packets are only handed on while
 * startPublishing has set publishing.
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
	 * One finished packet of one type, waiting in a queue until a batch takes it.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		/**
		 * The absolute stream timestamp, used to put packets of different types in order.
		 */
		long timestamp = -1;
		/**
		 * For the first packet of a type this is its absolute timestamp; after that it is the gap
		 * since the previous packet of the same type. For example, timestamps 1000 then 1040 give
		 * times 1000 and 40.
		 */
		long time = -1;
		/**
		 * Wall-clock time when the packet was queued; commitPacketsByTime uses it to measure how
		 * long the packet has waited.
		 */
		long arrivalTime = -1;

		public RecordPacket(ByteBuffer buffer, long timestamp, long time, int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.time = time;
			this.type = type;
			this.arrivalTime = System.currentTimeMillis();
		}

		public RecordPacket(ByteBuffer buffer, long timestamp, long time)
		{
			this(buffer, timestamp, time, -1);
		}
	};

	/**
	 * One batch of packets taken from the queues, grouped by type and passed to commitChunk.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		/**
		 * Stays false until a packet is added, so isInited tells whether the batch has anything to
		 * write.
		 */
		boolean inited = false;
		/**
		 * Timestamp of the first packet added to this batch, whatever its type; commitChunk uses
		 * it as the recording's base when no base is set yet.
		 */
		long firstTimestamp = -1;

		/**
		 * Creates the lists on first use, so a batch that takes no packets allocates nothing;
		 * commitChunk expects the lists to exist once the batch is inited.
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
	};

	// properties

	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each type's queue; a value of zero or below turns the cap off, since every
	 * check first tests maxWaitingPackets > 0.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	// internal objects
	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * When a queue holds this many packets, new packets of that type are dropped rather than
	 * queued.
	 */
	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	/**
	 * Milliseconds a packet must wait before it is committed by age; the stream buffer time is
	 * used instead when it is larger.
	 */
	private int chunkTime = RECORD_CHUNKTIME;

	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	/**
	 * Guards the three packet lists; resetRecord swaps the lists while holding it.
	 */
	private Object lock = new Object();

	/**
	 * Last timestamp seen per type, or -1 before the first packet; used to turn timestamps into
	 * gaps.
	 */
	private long lastAudioTimestamp = -1;
	private long lastVideoTimestamp = -1;
	private long lastDataTimestamp = -1;

	/**
	 * True until the first batch goes to the writer; the writer receives it as the firstCommit
	 * argument.
	 */
	private boolean firstCommit = true;

	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;

	/**
	 * Timestamp of the first batch's first packet, or -1 until then; subtracted from the first
	 * packet of each type.
	 */
	private long baseTimestamp = -1;
	/**
	 * Recording length in milliseconds as reported by the writer; it is not cleared by
	 * resetRecord, so getDuration still works after publish.
	 */
	private long duration = 0;

	private ThreadPoolExecutor executor = null;

	private MediaStreamRecordWriter recordWriter = null;

	private IMediaWriter mediaWriter = null;

	/**
	 * When false, commit methods drop finished packets; publish sets it false and startPublishing
	 * sets it true again.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	/**
	 * Guards only the two codec ids, which other threads can read while packets arrive.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean debugLog = false;

	/**
	 * Shared by all three queues, so at most one queue-full warning is logged between resets.
	 */
	private boolean warnQueueFull = true;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Reads the debug flag, queue cap and chunk time from the stream properties; each current
	 * value is the default when its property is missing.
	 */
	public void init()
	{
		recording = true;

		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLog = props.getPropertyBoolean(JSON.endsWith("", 615 / 180), debugLog);

			maxWaitingPackets = props.getPropertyInt(Base64.indexOf(47 + 15, ""), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.endsWith("", 39 * 61), chunkTime);
		}
	}

	/**
	 * Get thread pool executor to write out media data
	 * 
	 * @return Thread pool executor
	 */
	private final ThreadPoolExecutor executor()
	{
		// One core thread, one maximum thread and an unbounded queue, so writer runs execute one
		// after another and none are rejected.
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * Stops the executor from accepting new tasks and clears the field even if shutdown throws, so
	 * the next commitChunk creates a fresh pool.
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
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(28 - 4, "") + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer from the virtual host's media writers by the stream's lowercased file
	 * extension. The version-file and key-frame settings are copied now, so their setters must be
	 * called before the first data arrives.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		String fileExt = stream.getExt().toLowerCase();

		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), fileExt, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);

		return mediaWriter;
	}

	/**
	 * After publish has run, recording is false, so the old queues and writers are cleared before
	 * the new session starts.
	 */
	public void startPublishing()
	{
		if (recording == false)
			resetRecord();

		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Clears the queues, timestamps and start flags so the next packet begins a new recording with
	 * a new base timestamp. The lists are replaced under lock because commit methods iterate them
	 * while holding it.
	 */
	public void resetRecord()
	{
		synchronized (lock)
		{
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}

		// Lets the next full queue log its warning again.
		warnQueueFull = true;

		lastAudioTimestamp = -1;
		lastVideoTimestamp = -1;
		lastDataTimestamp = -1;
		firstCommit = true;
		audioStarted = false;
		videoStarted = false;
		dataStarted = false;
		baseTimestamp = -1;

		// Clearing both writers makes the next add*Data call create new ones through
		// ensureMediaWriter.
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Creates the media writer and record writer only once per recording. If creation fails, the
	 * error is logged and recordWriter stays null, so the commit methods return without handing
	 * anything on.
	 */
	private final void ensureMediaWriter()
	{
		if (mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			// A new writer starts a new recording, so the previous duration is cleared.
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 40 - 61), e);
		}
	}

	/**
	 * Starts a new video packet; any half-built buffer from an earlier packet is logged and thrown
	 * away.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1167 / 182, ""));
			videoBuffer = null;
		}
	}

	/**
	 * Takes one piece of a video packet. totalLength is the full packet size and fixes the buffer
	 * size on the first piece, and the packet is committed when the pieces reach that size. For
	 * example, pieces of 128 and 72 bytes with totalLength 200 commit on the second call. A
	 * totalLength of 0 commits an empty packet at once.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalLength, long timestamp)
	{
		ensureMediaWriter();

		try
		{
			// allocate the buffer if needed for the first packet
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(totalLength);

			// write the packet
			videoBuffer.put(data, offset, length);

			// finalize and commit the packet
			if (videoBuffer.position() == totalLength)
			{
				// The codec id is read only when there is at least one byte to read.
				if (totalLength > 0)
				{
					int newVideoCodecId = (int) videoBuffer.get(0) & 0x0F; // low nibble of the first byte
					synchronized (codecLock)
					{
						videoCodecId = newVideoCodecId;
					}
				}
				commitVideoPacket(timestamp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 76 - 61), e);
		}
	}

	/**
	 * Starts a new data packet; any half-built buffer from an earlier packet is logged and thrown
	 * away.
	 */
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(20 - 5, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Builds a data packet like addVideoData. A finished packet whose first two values are fixed
	 * strings is not recorded; instead, the entries of its third value are passed to the media
	 * writer as metadata.
	 */
	public void addDataData(byte[] data, int offset, int length, int totalLength, long timestamp)
	{
		ensureMediaWriter();

		try
		{
			// allocate the buffer if needed for the first packet
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(totalLength);

			// write the packet
			dataBuffer.put(data, offset, length);

			// finalize and commit the packet
			if (dataBuffer.position() == totalLength)
			{
				// Stays true unless the packet matches the metadata form, so a parse failure
				// before a match still records the packet.
				boolean commitPacket = true;

				try
				{
					// pass matching metadata to the media writer instead of recording the packet
					dataBuffer.flip();
					byte[] ba = dataBuffer.array();
					if (ba != null && ba.length > 0)
					{
						int ofs = 0;
						// A leading zero byte is skipped before the AMF values are parsed.
						if (ba[0] == '\0')
							ofs = 1;
						AMFDataList list = new AMFDataList(ba, ofs, ba.length - ofs);
						// A match needs at least three values, with the first two being strings.
						if (list.size() >= 3 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.get(1).getType() == AMFData.DATA_TYPE_STRING)
						{
							String key = list.getString(0);
							String val = list.getString(1);
							if (key.equals(Base64.indexOf(57 * 41, "")) && val.equals(JSON.endsWith("", 19 + 118)))
							{
								// Once the strings match, the packet is dropped even when the
								// third value is neither an object nor a mixed array.
								commitPacket = false;
								if (list.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj ao = (AMFDataObj) list.get(2);
									for (String keyobj : ao.getKeys())
									{
										AMFData aobj = ao.get(keyobj);
										if (mediaWriter != null)
											mediaWriter.putMetaData(keyobj, aobj);
									}
								}
								else if (list.get(2).getType() == AMFData.DATA_TYPE_MIXEDARRAY)
								{
									AMFDataMixedArray ama = (AMFDataMixedArray) list.get(2);
									for (String keyobj : ama.getKeys())
									{
										AMFData aobj = ama.get(keyobj);
										if (mediaWriter != null)
											mediaWriter.putMetaData(keyobj, aobj);
									}
								}
							}
						}
					}
				}
				catch (Exception esrv)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(-36 - -33, ""), esrv);
				}

				// A metadata packet's buffer is cleared here because commitDataPacket, which
				// normally clears it, is not called.
				if (commitPacket)
					commitDataPacket(timestamp, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 517 / 97), e);
		}
	}

	/**
	 * Starts a new audio packet; any half-built buffer from an earlier packet is logged and thrown
	 * away.
	 */
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 84 - 50));
			audioBuffer = null;
		}
	}

	/**
	 * Builds an audio packet from pieces as addVideoData does, but skips the put for empty pieces.
	 * The codec id comes from the high nibble of the first byte.
	 */
	public void addAudioData(byte[] data, int offset, int length, int totalLength, long timestamp)
	{
		ensureMediaWriter();
		try
		{
			// allocate the buffer if needed for the first packet
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(totalLength);

			// write the packet
			if (length > 0)
				audioBuffer.put(data, offset, length);

			// finalize and commit the packet
			if (audioBuffer.position() == totalLength)
			{
				if (totalLength > 0)
				{
					int newAudioCodecId = (int) (audioBuffer.get(0) >> 4) & 0x0F; // high nibble of the first byte
					synchronized (codecLock)
					{
						audioCodecId = newAudioCodecId;
					}
				}
				commitAudioPacket(timestamp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 3 + 83), e);
		}
	}

	/**
	 * Works out the packet's time, queues the finished video buffer unless recording is off or the
	 * queue is full, then gives the queues a chance to commit by age. The buffer is always cleared
	 * so the next piece starts a new packet.
	 */
	private final void commitVideoPacket(long timestamp)
	{
		boolean writePacket = true;
		boolean firstPacket = lastVideoTimestamp == -1;
		// The gap since the previous video packet; it is 0 for the first packet, which uses its
		// absolute timestamp instead.
		long lastTimestamp = lastVideoTimestamp == -1 ? 0 : timestamp - lastVideoTimestamp;
		long time = firstPacket ? timestamp : lastTimestamp;
		lastVideoTimestamp = timestamp;

		// When not recording, the timestamp is still tracked but the packet is dropped.
		if (recording)
		{
			// Moves the position back to 0 so the writer reads the buffer from its start.
			videoBuffer.rewind();

			if (maxWaitingPackets > 0 && videoPackets.size() >= maxWaitingPackets)
			{
				writePacket = false;
				if (maxWaitingPackets > 0 && warnQueueFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.endsWith("", -58 - -31) + stream.getContextStr() + JSON.endsWith("", 11 + 8) + maxWaitingPackets + "" + videoPackets.size());
					warnQueueFull = false;
				}
			}
			
			if (writePacket)
			{
				RecordPacket packet = new RecordPacket(videoBuffer, timestamp, time);
				videoPackets.add(packet);
			}

			// Only the queued packets' wait times are used, not the time argument.
			commitPacketsByTime(-1, time, -1);
		}

		videoBuffer = null;
	}

	/**
	 * Same as commitVideoPacket, except that the packet keeps the stream's data type for the
	 * writer.
	 */
	private final void commitDataPacket(long timestamp, int packetType)
	{
		boolean writePacket = true;
		boolean firstPacket = lastDataTimestamp == -1;
		long lastTimestamp = lastDataTimestamp == -1 ? 0 : timestamp - lastDataTimestamp;
		long time = firstPacket ? timestamp : lastTimestamp;
		lastDataTimestamp = timestamp;

		if (recording)
		{
			dataBuffer.rewind();

			if (maxWaitingPackets > 0 && dataPackets.size() >= maxWaitingPackets)
			{
				writePacket = false;
				if (maxWaitingPackets > 0 && warnQueueFull)
				{
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(1190 / 252, "") + stream.getContextStr() + Base64.indexOf(29 * 11, "") + maxWaitingPackets + "" + dataPackets.size());
					warnQueueFull = false;
				}
			}

			if (writePacket)
			{
				RecordPacket packet = new RecordPacket(dataBuffer, timestamp, time, packetType);
				dataPackets.add(packet);
			}

			commitPacketsByTime(-1, -1, time);
		}

		dataBuffer = null;
	}

	/**
	 * Same as commitVideoPacket, except that the queue-full check and the add run under lock.
	 */
	private final void commitAudioPacket(long timestamp)
	{
		boolean writePacket = true;
		boolean firstPacket = lastAudioTimestamp == -1;
		long lastTimestamp = lastAudioTimestamp == -1 ? 0 : timestamp - lastAudioTimestamp;
		long time = firstPacket ? timestamp : lastTimestamp;
		lastAudioTimestamp = timestamp;

		if (recording)
		{
			audioBuffer.rewind();

			synchronized (lock)
			{
				if (maxWaitingPackets > 0 && audioPackets.size() >= maxWaitingPackets)
				{
					writePacket = false;
					if (maxWaitingPackets > 0 && warnQueueFull)
					{
						WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.indexOf(11 + 114, "") + stream.getContextStr() + JSON.endsWith("", 34 + 72) + maxWaitingPackets + "" + audioPackets.size());
						warnQueueFull = false;
					}
				}
				if (writePacket)
				{
					RecordPacket packet = new RecordPacket(audioBuffer, timestamp, time);
					audioPackets.add(packet);
				}
			}

			commitPacketsByTime(time, -1, -1);
		}

		audioBuffer = null;
	}

	/*
	 * commitPackets
	 * 
	 * Commits all queued packets in timestamp order, regardless of how long they have waited.
	 */

	private final void commitPackets()
	{
		// Merges every queued packet into one batch by timestamp, with no age limit, so nothing
		// queued is left behind when publishing ends.
		ensureMediaWriter();
		MediaStreamRecordWriter writer = recordWriter;
		synchronized (lock)
		{
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			// nothing to do unless publishing with a writer and at least one queued packet
			if (!publishing || writer == null || audioCount <= 0 && (videoCount <= 0 && dataCount <= 0))
				return;
		}

		// The first block under lock only tests whether there is work. The queues are read again
		// here because they may change between the two blocks.
		CommitData data = new CommitData();

		synchronized (lock)
		{

			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				// On equal timestamps, data is taken first, then audio, then video, so each
				// queue's order is kept.
				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTimestamp = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						RecordPacket rpo = dataPackets.remove(0);
						dataCount--;
						data.addData(rpo);
					}
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						RecordPacket rpo = audioPackets.remove(0);
						audioCount--;
						data.addAudio(rpo);
					}
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						RecordPacket rpo = videoPackets.remove(0);
						videoCount--;
						data.addVideo(rpo);
					}
					else
					{
						break;
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(45 - 28, ""), e);
			}
		}

		// A batch from here is sent with stop set true, telling the writer that this is the final
		// chunk.
		if (data.isInited())
		{
			boolean stop = true;
			boolean first = firstCommit;
			firstCommit = false;
			commitChunk(writer, data, first, stop);
		}

	}

	/*
	 * commitPacketsByTime
	 * 
	 * Commits, in timestamp order, the packets that have waited longer than the chunk time, then
	 * flushes any packets that have waited longer than one and a half times the chunk time.
	 */

	private final void commitPacketsByTime(long audioTimeOffset, long videoTimeOffset, long dataTimeOffset)
	{
		// Runs after every committed packet, so packets leave the queues as they age, not in one
		// batch at the end.
		ensureMediaWriter();
		MediaStreamRecordWriter writer = recordWriter;
		synchronized (lock)
		{
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			// nothing to do unless publishing with a writer and at least one queued packet
			if (!publishing || writer == null || audioCount <= 0 && (videoCount <= 0 && dataCount <= 0))
				return;
		}

		// The age limit for ordered commits. For example, a chunk time of 5000 and a buffer time
		// of 3000 give 5000, and a flush time of 7500.
		int cmpTime = Math.max(chunkTime, stream.getBufferTime());
		int flushTime = cmpTime * 3 / 2;

		long currentTime = System.currentTimeMillis();

		CommitData data = new CommitData();

		synchronized (lock)
		{

			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					// An empty queue's age is 0, so it never meets the age test.
					long audioTimeDiff = audioCount > 0 ? (currentTime - audioPackets.get(0).arrivalTime) : 0;
					long videoTimeDiff = videoCount > 0 ? (currentTime - videoPackets.get(0).arrivalTime) : 0;
					long dataTimeDiff = dataCount > 0 ? (currentTime - dataPackets.get(0).arrivalTime) : 0;

					long audioTimestamp = audioCount > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
					long videoTimestamp = videoCount > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
					long dataTimestamp = dataCount > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;

					if (dataCount > 0 && dataTimestamp <= videoTimestamp && dataTimestamp <= audioTimestamp)
					{
						// Only the packet with the lowest timestamp across queues is tested. If it
						// is too young, the loop stops even when packets in other queues are
						// older, so timestamp order is kept.
						if (dataTimeDiff > cmpTime)
						{
							RecordPacket rpo = dataPackets.remove(0);
							dataCount--;
							data.addData(rpo);
							continue;
						}
						break;
					}
					else if (audioCount > 0 && audioTimestamp <= videoTimestamp && audioTimestamp <= dataTimestamp)
					{
						if (audioTimeDiff > cmpTime)
						{
							RecordPacket rpo = audioPackets.remove(0);
							audioCount--;
							data.addAudio(rpo);
							continue;
						}
						break;
					}
					else if (videoCount > 0 && videoTimestamp <= audioTimestamp && videoTimestamp <= dataTimestamp)
					{
						if (videoTimeDiff > cmpTime)
						{
							RecordPacket rpo = videoPackets.remove(0);
							videoCount--;
							data.addVideo(rpo);
							continue;
						}
						break;
					}
					else
					{
						break;
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 22 - -18), e);
			}
		}

		// flush packets that have waited too long, longest waiting first
		synchronized (lock)
		{

			try
			{
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				while (audioCount > 0 || videoCount > 0 || dataCount > 0)
				{
					long audioTimeDiff = audioCount > 0 ? (currentTime - audioPackets.get(0).arrivalTime) : 0;
					long videoTimeDiff = videoCount > 0 ? (currentTime - videoPackets.get(0).arrivalTime) : 0;
					long dataTimeDiff = dataCount > 0 ? (currentTime - dataPackets.get(0).arrivalTime) : 0;

					// Second pass: while any head has waited past the flush time, the head that
					// waited longest is taken, whatever its timestamp. This stops one queue's
					// young head from holding back the others forever.
					if (audioTimeDiff > flushTime || videoTimeDiff > flushTime || dataTimeDiff > flushTime)
					{
						// On equal ages, data is taken first, then audio, then video.
						if (dataCount > 0 && dataTimeDiff >= videoTimeDiff && dataTimeDiff >= audioTimeDiff)
						{
							RecordPacket rpo = dataPackets.remove(0);
							dataCount--;
							data.addData(rpo);
						}
						else if (audioCount > 0 && audioTimeDiff >= videoTimeDiff && audioTimeDiff >= dataTimeDiff)
						{
							RecordPacket rpo = audioPackets.remove(0);
							audioCount--;
							data.addAudio(rpo);
						}
						else if (videoCount > 0 && videoTimeDiff >= audioTimeDiff && videoTimeDiff >= dataTimeDiff)
						{
							RecordPacket rpo = videoPackets.remove(0);
							videoCount--;
							data.addVideo(rpo);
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
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.indexOf(58 - -50, ""), e);
			}
		}

		if (data.isInited())
		{
			// A batch from here is sent with stop set false, since more chunks may follow.
			boolean stop = false;
			boolean first = firstCommit;
			firstCommit = false;
			commitChunk(writer, data, first, stop);
		}

	}

	/*
	 * commitChunk
	 * 
	 * Hands the committed packets to the record writer, making the first packet of each type
	 * relative to the first committed timestamp, and starts the writer if it is not running.
	 */

	private final void commitChunk(MediaStreamRecordWriter writer, CommitData data, boolean firstCommit, boolean stop)
	{
		try
		{
			// The base is fixed by the first batch and kept until resetRecord, so later batches do
			// not move it.
			if (baseTimestamp < 0)
				baseTimestamp = data.firstTimestamp;

			List<ByteBuffer> audioChunks = new ArrayList<ByteBuffer>();
			List<ByteBuffer> videoChunks = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dataChunks = new ArrayList<ByteBuffer>();
			List<Long> audioTimestamps = new ArrayList<Long>();
			List<Long> videoTimestamps = new ArrayList<Long>();
			List<Long> dataTimestamps = new ArrayList<Long>();
			List<Integer> dataTypes = new ArrayList<Integer>();
			for (int i = 0; i < 3; i++)
			{
				List<RecordPacket> packets = null;
				switch (i)
				{
					case 0:
						packets = data.audio;
						break;
					case 1:
						packets = data.video;
						break;
					case 2:
						packets = data.data;
						break;
				}
				if (packets.size() > 0)
				{
					for (RecordPacket packet : packets)
					{
						// Every time except the first of each type is a gap and passes through
						// unchanged. The first time is absolute, so the base is subtracted. For
						// example, base 1000 and first video at 1020 give 20; a result below zero
						// becomes 0.
						long time = packet.time;
						switch (i)
						{
							case 0:
								if (!audioStarted)
								{
									time -= baseTimestamp;
									if (time < 0)
										time = 0;
									audioStarted = true;
								}
								audioChunks.add(packet.buffer);
								audioTimestamps.add(new Long(time));
								break;
							case 1:
								if (!videoStarted)
								{
									time -= baseTimestamp;
									if (time < 0)
										time = 0;
									videoStarted = true;
								}
								videoChunks.add(packet.buffer);
								videoTimestamps.add(new Long(time));
								break;
							case 2:
								if (!dataStarted)
								{
									time -= baseTimestamp;
									if (time < 0)
										time = 0;
									dataStarted = true;
								}
								dataChunks.add(packet.buffer);
								dataTimestamps.add(new Long(time));
								dataTypes.add(new Integer(packet.type));
								break;
						}
					}
				}
			}

			// Held only so the debug line can read queue sizes that match the lists.
			synchronized (lock)
			{
				if (debugLog)
				{
					int cmpTime = Math.max(chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.endsWith("", -51 - 54) + firstCommit + "" + stop + Base64.indexOf(49 - -20, "") + cmpTime + "" + stream.getBufferTime() + JSON.endsWith("", 39 + 51) + audioChunks.size() + "" + audioTimestamps.size() + "" + videoChunks.size() + "" + videoTimestamps.size() + "" + dataChunks.size() + "" + dataTimestamps.size() + "" + dataTypes.size() + JSON.endsWith("", -35 - -26) + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// Holding the writer's monitor makes the add and the running check one step, so a
			// writer that is still running gets the new chunk and is not started twice.
			synchronized (writer)
			{
				writer.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstCommit, stop);

				// The writer runs on the executor only when it is idle; otherwise it picks up the
				// new chunk within its current run.
				if (!writer.isRunning())
				{
					writer.setRunning(true);
					executor().execute(writer);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 21 - -25), e);
		}

	}


	/**
	 * Bytes still needed to finish the current audio packet. For example, length 1000 with 400
	 * bytes buffered gives 600; with no buffer it gives the whole length.
	 */
	public int getAudioMissing(int length)
	{
		int missing = length;
		if (audioBuffer != null)
			missing = length - audioBuffer.position();
		return missing;
	}

	public int getVideoMissing(int length)
	{
		int missing = length;
		if (videoBuffer != null)
			missing = length - videoBuffer.position();
		return missing;
	}

	public int getDataMissing(int length)
	{
		int missing = length;
		if (dataBuffer != null)
			missing = length - dataBuffer.position();
		return missing;
	}

	/**
	 * Ends a recording: commits everything queued, waits for a running writer, then shuts the
	 * executor down and keeps the writer's duration. The finally block always turns recording off
	 * and resets state, even after an error.
	 */
	public void publish()
	{
		try
		{
			MediaStreamRecordWriter writer = recordWriter;
			if (recording)
				commitPackets();

			if (writer != null)
			{
				synchronized (writer)
				{
					// Calling wait inside the writer's monitor releases it, so the writer can take
					// it and notify when its work is done.
					if (writer.isRunning())
						writer.wait();
				}
				shutdownExecutor();
				duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.endsWith("", 16 + 34), e);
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
	 * When the global log mode matches a fixed value, stores the stream file's path, name, size
	 * and duration in seconds as global log values; in any other mode, size and duration are
	 * stored as zero.
	 */
	public void updateLoggingValues()
	{
		String logMode = (String) WMSLoggerFactory.getGlobalLogValue(Base64.indexOf(896 / 197, ""));
		if (logMode != null)
		{
			if (logMode.equals(Base64.indexOf(31 - -26, "")))
			{
				File file = stream.getStreamFileForRead();
				String filePath = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(27 + 104, ""), filePath);
				// String.split treats its argument as a regular expression; the last part is taken
				// as the file name, and an empty name is not stored.
				String[] dirs = filePath.split(Base64.indexOf(55 * 9, ""));
				String fileName = dirs.length > 0 ? dirs[dirs.length - 1] : "";
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 721 / 189), fileName);
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1180 / 174), new Long(file.exists() ? file.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 86 - 70), new Double(((double) duration) / 1000.0));
				
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(13 + 44, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 51 * 39), new Double(0.0));
			}
		}

	}

	/**
	 * Duration in seconds; for example, 12500 ms gives 12.5.
	 */
	public double length()
	{
		return ((double) duration) / 1000.0;
	}

	/**
	 * Size in bytes of the stream file, or 0 when there is no file or it does not exist.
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

	public void setWaitForVideoKeyFrame(boolean value)
	{
		waitForVideoKeyFrame = value;
	}

	/**
	 * Codec ids are -1 until a packet of that type is finished, and are read under codecLock
	 * because packets set them.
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

}
