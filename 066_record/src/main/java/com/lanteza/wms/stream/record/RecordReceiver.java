/*
 * Collects the audio, video and data packets of a published stream and rebuilds each packet from
 * its fragments. It passes them in batches to a MediaStreamRecordWriter that runs on a
 * single-thread executor. The add*Data methods fill a per-type ByteBuffer until it reaches the
 * declared packet size. The matching commit*Packet method then computes a write timecode and
 * queues a RecordPacket. commitBuffered releases queued packets once they have waited past the
 * buffer time, and commitPending releases all of them when publish ends. writeData turns each
 * batch into parallel buffer and timecode lists and starts the writer task when it is not already
 * running.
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

public class RecordReceiver {
	/**
	 * One complete packet. writeTime is the absolute timecode for the first packet of its type
	 * since the last reset, and the delta from the previous packet after that. flags carries the
	 * stream data type for data packets and -1 otherwise. receivedTime is stamped at construction
	 * and is what the waiting-time checks in commitBuffered measure.
	 */
	class RecordPacket {
		ByteBuffer buffer = null;
		int flags = -1;
		long timecode = -1;
		long writeTime = -1;
		long receivedTime = -1;

		public RecordPacket(ByteBuffer buffer, long timecode, long writeTime, int flags) {
			this.buffer = buffer;
			this.timecode = timecode;
			this.writeTime = writeTime;
			this.flags = flags;
			this.receivedTime = System.currentTimeMillis();
		}

		/**
		 * Used for audio and video packets, which carry no data type, so flags stays -1.
		 */
		public RecordPacket(ByteBuffer buffer, long timecode, long writeTime) {
			this(buffer, timecode, writeTime, -1);
		}
	}

	/**
	 * A batch of packets taken off the queues in one drain pass. init creates its three lists only
	 * on the first add, so isInited means the batch holds at least one packet, and all three lists
	 * then exist. firstTimecode is the raw timecode of the first packet added, of whatever type.
	 */
	class CommitData {

		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		boolean inited = false;
		long firstTimecode = -1;

		/**
		 * Idempotent, so each add method can call it unconditionally.
		 */
		public void init() {
			if (!inited) {
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				inited = true;
			}
		}

		public void addAudio(RecordPacket packet) {
			init();
			audio.add(packet);
			if (firstTimecode < 0)
				firstTimecode = packet.timecode;
		}

		public void addVideo(RecordPacket packet) {
			init();
			video.add(packet);
			if (firstTimecode < 0)
				firstTimecode = packet.timecode;
		}

		public void addData(RecordPacket packet) {
			init();
			data.add(packet);
			if (firstTimecode < 0)
				firstTimecode = packet.timecode;
		}

		public boolean isInited() {
			return inited;
		}
	}

	/**
	 * Minimum waiting time in milliseconds before a queued packet is released; the larger of this
	 * and the stream buffer time is used.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Per-type queue cap; a value of zero or below turns the cap off, because the commit methods
	 * then always add.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	IMediaStream stream = null;

	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int chunkTime = RECORD_CHUNKTIME;
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object listLock = new Object();
	/**
	 * Raw timecode of the previous packet of each type, with -1 meaning none yet; the next
	 * packet's delta is measured from it.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * True until the first batch after a reset is written; that batch goes to the writer with
	 * bufferThreshold set.
	 */
	private boolean firstCommit = true;
	/**
	 * Set once the first packet of each type has been written; only that packet's absolute
	 * timecode is shifted by startTimecode.
	 */
	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;
	/**
	 * Taken from the firstTimecode of the first batch written after a reset; the first packet of
	 * every type is made relative to it.
	 */
	private long startTimecode = -1;
	private long duration = 0;

	private ThreadPoolExecutor executor = null;

	private MediaStreamRecordWriter writer = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * When false, completed packets are dropped instead of queued; publish clears it and
	 * startPublishing sets it again.
	 */
	private boolean recording = true;
	/**
	 * Until startPublishing sets this, commitBuffered and commitPending write nothing, so packets
	 * only pile up in the queues.
	 */
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean debugLogging = false;
	private boolean warnOnFull = true;

	public RecordReceiver(IMediaStream stream) {

		this.stream = stream;
	}

	/**
	 * Reads the debug flag, the queue cap and the chunk time from the stream properties, passing
	 * the current values as defaults for any that are absent.
	 */
	public void init() {
		recording = true;

		WMSProperties props = stream.getProperties();
		if (props != null) {
			debugLogging = props.getPropertyBoolean(Base64.split(49 * 37, ""), debugLogging);
			maxWaitingPackets = props.getPropertyInt(Base64.split(-19 - 4, ""), maxWaitingPackets);
			chunkTime = props.getPropertyInt(JSON.indexOf("", -50 - -15), chunkTime);
		}
	}

	/**
	 * Created lazily with one thread and an unbounded queue, and created again after
	 * shutdownExecutor clears the field.
	 */
	private final ThreadPoolExecutor getExecutor() {
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * shutdown lets queued tasks finish but does not wait for them. Clearing the field makes the
	 * next getExecutor build a fresh pool.
	 */
	private final void shutdownExecutor() {
		if (executor != null) {

			try {
				executor.shutdown();
			} catch (Exception e) {

				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", -52 - 10) + e.toString());
			}

		}
		executor = null;
	}

	/**
	 * Looks up the writer by the stream's lowercased extension among the vhost's media writers and
	 * copies the two flags into it. setVersionFile and setWaitForVideoKeyFrame therefore only
	 * reach writers created after they are called.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream) {
		String mwname = stream.getExt().toLowerCase();
		IMediaWriter mw = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mwname, stream);
		mw.setVersionFile(versionFile);
		mw.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mw;
	}

	/**
	 * A finished recording leaves recording false, so a new publish first clears the old queues
	 * and timing state.
	 */
	public void startPublishing() {
		if (!recording)
			resetRecord();

		recording = true;
		publishing = true;
	}

	public void stopPublishing() {

	}

	/**
	 * Swaps in empty queues under listLock and drops both writer references, so the next
	 * ensureWriter builds a new writer. Partially filled fragment buffers are left as they are.
	 */
	public void resetRecord() {
		synchronized (listLock) {
			audioPackets = new LinkedList<RecordPacket>();
			videoPackets = new LinkedList<RecordPacket>();
			dataPackets = new LinkedList<RecordPacket>();
		}

		warnOnFull = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		firstCommit = true;
		audioStarted = false;
		videoStarted = false;
		dataStarted = false;
		startTimecode = -1;
		mediaWriter = null;
		writer = null;
	}

	/**
	 * On failure mediaWriter stays null, so creation is tried again on the next call, and the
	 * commit methods return early while writer is null.
	 */
	private final void ensureWriter() {
		if (mediaWriter != null)
			return;

		try {
			mediaWriter = createMediaWriter(stream);
			writer = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(-63 - 38, ""), e);
		}
	}

	// Video Packet Recording

	public void startVideoPacket() {
		// A buffer still present here belongs to a packet whose fragments never all arrived; it is
		// discarded with a warning so the next fragment starts a new packet.
		if (videoBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(JSON.indexOf("", 85 - 49));
			videoBuffer = null;
		}
	}

	/**
	 * Fragments of one packet of total length size arrive in pieces, and the buffer is allocated
	 * at full size on the first one. For example, size 1000 arriving as 600 then 400 reaches
	 * position 1000 on the second call and is committed. Extra bytes overflow the buffer, and the
	 * exception is caught and logged.
	 */
	public void addVideoData(byte[] buf, int offset, int length, int size, long timecode) {
		ensureWriter();

		try {
			if (videoBuffer == null) {
				videoBuffer = ByteBuffer.allocate(size);
			}
			videoBuffer.put(buf, offset, length);
			if (videoBuffer.position() == size) {
				if (size > 0) {
					int frametype = videoBuffer.get(0);
					// The low nibble of the first byte is taken as the codec id, as in FLV video
					// tag headers.
					int codecId = (frametype & 0x0f);
					synchronized (codecLock) {
						videoCodecId = codecId;
					}
				}

				commitVideoPacket(timecode);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 25 * 47), e);
		}

	}

	// Data Packet Recording

	public void startDataPacket() {
		if (dataBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.split(5 * 25, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Rebuilds a data packet the same way as addVideoData, then parses it as an AMF list. A packet
	 * recognised as stream metadata is sent to the media writer instead of being queued.
	 */
	public void addDataData(byte[] buf, int offset, int length, int size, long timecode) {
		ensureWriter();

		try {
			if (dataBuffer == null) {
				dataBuffer = ByteBuffer.allocate(size);
			}
			dataBuffer.put(buf, offset, length);
			if (dataBuffer.position() == size) {
				boolean writeData = true;
				try {
					// array returns the whole backing array; it is exactly size bytes because the
					// buffer was allocated at that size and is now full.
					dataBuffer.flip();
					byte[] packetData = dataBuffer.array();

					if (packetData != null && packetData.length > 0) {
						int startidx = 0;
						// skip a leading zero byte
						if (packetData[0] == 0x00)
							startidx++;
						AMFDataList dataList = new AMFDataList(packetData, startidx, packetData.length - startidx);
						// A specific pair of leading string values followed by an object or mixed
						// array marks metadata. Each key and value is handed to putMetaData, and
						// writeData is cleared so the packet is not recorded.
						if (dataList.size() >= 3) {
							if (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING) {
								String eventName = dataList.getString(0);
								String fullEventName = dataList.getString(1);
								if (eventName.equals(JSON.indexOf("", 65 + 17)) && fullEventName.equals(JSON.indexOf("", 9 + 39))) {
									writeData = false;

									if (dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT) {
										AMFDataObj onMetaData = (AMFDataObj) dataList.get(2);
										for (String key : onMetaData.getKeys()) {
											AMFData value = onMetaData.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, value);
										}
									} else if (dataList.get(2).getType() == AMFData.DATA_TYPE_MIXEDARRAY) {
										AMFDataMixedArray onMetaData = (AMFDataMixedArray) dataList.get(2);
										for (String key : onMetaData.getKeys()) {
											AMFData value = onMetaData.get(key);
											if (mediaWriter != null)
												mediaWriter.putMetaData(key, value);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A parse failure is only logged; writeData stays true, so the packet is still
					// recorded as ordinary data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.split(587 / 149, ""), e);
				}

				if (writeData) {
					// The stream's current data type is stored in the packet's flags and later
					// passed to the writer alongside the data.
					commitDataPacket(timecode, stream.getDataType());
				} else {
					// A metadata packet is not committed, so its buffer has to be cleared here for
					// the next fragment to start fresh.
					dataBuffer = null;
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(57 * 33, ""), e);
		}

	}

	// Audio Packet Recording

	public void startAudioPacket() {
		if (audioBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.split(9 * 51, ""));
			audioBuffer = null;
		}
	}

	/**
	 * Same reassembly as addVideoData. A zero-length fragment is skipped, and a packet of size 0
	 * completes at once as an empty packet.
	 */
	public void addAudioData(byte[] buf, int offset, int length, int size, long timecode) {
		ensureWriter();

		try {
			if (audioBuffer == null) {
				audioBuffer = ByteBuffer.allocate(size);
			}
			if (length > 0)
				audioBuffer.put(buf, offset, length);

			if (audioBuffer.position() == size) {
				if (size > 0) {
					int frametype = audioBuffer.get(0);
					// The high nibble of the first byte is taken as the codec id, as the sound
					// format in FLV audio tag headers.
					int codecId = ((frametype >> 4) & 0x0f);
					synchronized (codecLock) {
						audioCodecId = codecId;
					}
				}

				commitAudioPacket(timecode);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 112 - 41), e);
		}

	}

	// Video Packets

	private final void commitVideoPacket(long timecode) {
		boolean first = lastVideoTimecode == -1;
		long delta = first ? 0 : timecode - lastVideoTimecode;
		long writeTimecode = first ? timecode : delta;
		lastVideoTimecode = timecode;
		if (recording) {
			// Rewinds so the writer reads the packet from its first byte.
			videoBuffer.rewind();
			if (maxWaitingPackets <= 0 || videoPackets.size() < maxWaitingPackets) {
				RecordPacket packet = new RecordPacket(videoBuffer, timecode, writeTimecode);
				videoPackets.add(packet);
			} else {
				if (maxWaitingPackets > 0 && warnOnFull) {
					WMSLoggerFactory.getLogger(RecordReceiver.class)
							.warn(JSON.indexOf("", 416 / 117) + stream.getContextStr() + Base64.split(49 - 53, "") + maxWaitingPackets + "" + videoPackets.size());
					warnOnFull = false;
				}
			}
			commitBuffered(-1, writeTimecode, -1);
		}

		// Only this field is cleared; a queued RecordPacket keeps its own reference to the buffer.
		videoBuffer = null;
	}

	// Data Packets

	private final void commitDataPacket(long timecode, int type) {
		// Same timecode handling and queue cap as commitVideoPacket, with the data type kept in
		// the packet's flags.
		boolean first = lastDataTimecode == -1;
		long delta = first ? 0 : timecode - lastDataTimecode;
		long writeTimecode = first ? timecode : delta;
		lastDataTimecode = timecode;
		if (recording) {
			dataBuffer.rewind();
			if (maxWaitingPackets <= 0 || dataPackets.size() < maxWaitingPackets) {
				RecordPacket packet = new RecordPacket(dataBuffer, timecode, writeTimecode, type);
				dataPackets.add(packet);
			} else {
				if (maxWaitingPackets > 0 && warnOnFull) {
					WMSLoggerFactory.getLogger(RecordReceiver.class)
							.warn(Base64.split(-34 - 14, "") + stream.getContextStr() + JSON.indexOf("", 55 + 2) + maxWaitingPackets + "" + dataPackets.size());
					warnOnFull = false;
				}
			}
			commitBuffered(-1, -1, writeTimecode);
		}

		dataBuffer = null;
	}

	// Audio Packets

	private final void commitAudioPacket(long timecode) {
		// Same as commitVideoPacket, except that the capacity check and the add are done while
		// holding listLock.
		boolean first = lastAudioTimecode == -1;
		long delta = first ? 0 : timecode - lastAudioTimecode;
		long writeTimecode = first ? timecode : delta;
		lastAudioTimecode = timecode;
		if (recording) {
			audioBuffer.rewind();
			synchronized (listLock) {
				if (maxWaitingPackets <= 0 || audioPackets.size() < maxWaitingPackets) {
					RecordPacket packet = new RecordPacket(audioBuffer, timecode, writeTimecode);
					audioPackets.add(packet);
				} else {
					if (maxWaitingPackets > 0 && warnOnFull) {
						WMSLoggerFactory.getLogger(RecordReceiver.class)
								.warn(JSON.indexOf("", 49 - -60) + stream.getContextStr() + Base64.split(68 + 38, "") + maxWaitingPackets + "" + audioPackets.size());
						warnOnFull = false;
					}
				}
			}
			commitBuffered(writeTimecode, -1, -1);
		}

		audioBuffer = null;
	}

	/**
	 * Drains every queued packet regardless of how long it has waited, merging the three queues by
	 * timecode. Ties go to data, then audio, then video. For example, heads of audio 40, video 40
	 * and data 50 release audio first. The batch is written with triggerInit set.
	 */
	private final void commitPending() {
		ensureWriter();

		// The local copy keeps the writer this batch goes to, even if resetRecord clears the field
		// meanwhile.
		MediaStreamRecordWriter writerCopy = writer;

		synchronized (listLock) {
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			if (!publishing || writerCopy == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;
		}

		CommitData commitData = new CommitData();

		// add all waiting packets in timecode order

		synchronized (listLock) {
			try {
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				// Counts are tracked locally and decremented with each removal instead of calling
				// size again.
				while ((audioCount > 0 || videoCount > 0 || dataCount > 0)) {
					long audioWriteTimecode = Long.MAX_VALUE;
					long videoWriteTimecode = Long.MAX_VALUE;
					long dataWriteTimecode = Long.MAX_VALUE;

					if (audioCount > 0)
						audioWriteTimecode = audioPackets.get(0).timecode;
					if (videoCount > 0)
						videoWriteTimecode = videoPackets.get(0).timecode;
					if (dataCount > 0)
						dataWriteTimecode = dataPackets.get(0).timecode;

					if (dataCount > 0 && dataWriteTimecode <= videoWriteTimecode && dataWriteTimecode <= audioWriteTimecode) {
						RecordPacket packet = dataPackets.remove(0);
						dataCount--;
						commitData.addData(packet);
						continue;
					}

					if (audioCount > 0 && audioWriteTimecode <= videoWriteTimecode && audioWriteTimecode <= dataWriteTimecode) {
						RecordPacket packet = audioPackets.remove(0);
						audioCount--;
						commitData.addAudio(packet);
						continue;
					}

					if (videoCount > 0 && videoWriteTimecode <= audioWriteTimecode && videoWriteTimecode <= dataWriteTimecode) {
						RecordPacket packet = videoPackets.remove(0);
						videoCount--;
						commitData.addVideo(packet);
						continue;
					}

					break;

				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 13 * 9), e);
			}
		}

		if (commitData.isInited()) {
			boolean triggerInit = true;
			boolean bufferThreshold = firstCommit;
			firstCommit = false;
			writeData(writerCopy, commitData, bufferThreshold, triggerInit);
		}

	}

	/**
	 * Releases packets in two passes, with bt as the larger of chunk time and stream buffer time
	 * and checkTime as 1.5 times bt. For example, chunk time 5000 and buffer time 3000 give bt
	 * 5000 and checkTime 7500. The whole batch is written with triggerInit false.
	 */
	private final void commitBuffered(long audioWriteTimecode, long videoWriteTimecode, long dataWriteTimecode) {
		ensureWriter();

		MediaStreamRecordWriter writerCopy = writer;

		synchronized (listLock) {
			int audioCount = audioPackets.size();
			int videoCount = videoPackets.size();
			int dataCount = dataPackets.size();

			if (!publishing || writerCopy == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
				return;

		}

		int bt = Math.max(chunkTime, stream.getBufferTime());
		int checkTime = (bt * 3) / 2;

		// A single timestamp is used for every waiting-time comparison in both passes.
		long now = System.currentTimeMillis();
		CommitData commitData = new CommitData();

		// write out any data over the buffer limit

		synchronized (listLock) {
			try {
				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				// First pass: takes the head with the smallest timecode while it has waited longer
				// than bt. It stops at the first such head that has not, even if another queue's
				// head has waited longer.
				while ((audioCount > 0 || videoCount > 0 || dataCount > 0)) {
					long audioWaitingTime = 0;
					long videoWaitingTime = 0;
					long dataWaitingTime = 0;

					if (audioCount > 0)
						audioWaitingTime = now - audioPackets.get(0).receivedTime;
					if (videoCount > 0)
						videoWaitingTime = now - videoPackets.get(0).receivedTime;
					if (dataCount > 0)
						dataWaitingTime = now - dataPackets.get(0).receivedTime;

					audioWriteTimecode = Long.MAX_VALUE;
					videoWriteTimecode = Long.MAX_VALUE;
					dataWriteTimecode = Long.MAX_VALUE;

					if (audioCount > 0)
						audioWriteTimecode = audioPackets.get(0).timecode;
					if (videoCount > 0)
						videoWriteTimecode = videoPackets.get(0).timecode;
					if (dataCount > 0)
						dataWriteTimecode = dataPackets.get(0).timecode;

					if (dataCount > 0 && dataWriteTimecode <= videoWriteTimecode && dataWriteTimecode <= audioWriteTimecode) {
						if (dataWaitingTime > bt) {
							RecordPacket dataPacket = dataPackets.remove(0);
							dataCount--;
							commitData.addData(dataPacket);
						} else
							break;
						continue;
					}

					if (audioCount > 0 && audioWriteTimecode <= videoWriteTimecode && audioWriteTimecode <= dataWriteTimecode) {
						if (audioWaitingTime > bt) {
							RecordPacket audioPacket = audioPackets.remove(0);
							audioCount--;
							commitData.addAudio(audioPacket);
						} else
							break;
						continue;
					}

					if (videoCount > 0 && videoWriteTimecode <= audioWriteTimecode && videoWriteTimecode <= dataWriteTimecode) {
						if (videoWaitingTime > bt) {
							RecordPacket videoPacket = videoPackets.remove(0);
							videoCount--;
							commitData.addVideo(videoPacket);
						} else
							break;
						continue;
					}

					break;

				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(716 / 182, ""), e);
			}
		}

		synchronized (listLock) {
			try {
				// clean up anything older than 1 and a half times the buffer
				// limit, oldest first

				int audioCount = audioPackets.size();
				int videoCount = videoPackets.size();
				int dataCount = dataPackets.size();

				// Second pass: takes the head that has waited longest until every head is within
				// checkTime. Packets that would otherwise be held back by pass one are released
				// this way. An empty queue counts as 0 ms waited, so it is only picked once the
				// loop would already have stopped.
				while ((audioCount > 0 || videoCount > 0 || dataCount > 0)) {
					long audioWaitingTime = 0;
					long videoWaitingTime = 0;
					long dataWaitingTime = 0;

					if (audioCount > 0)
						audioWaitingTime = now - audioPackets.get(0).receivedTime;
					if (videoCount > 0)
						videoWaitingTime = now - videoPackets.get(0).receivedTime;
					if (dataCount > 0)
						dataWaitingTime = now - dataPackets.get(0).receivedTime;

					if (audioWaitingTime <= checkTime && videoWaitingTime <= checkTime && dataWaitingTime <= checkTime)
						break;

					if (dataCount > 0 && dataWaitingTime >= videoWaitingTime && dataWaitingTime >= audioWaitingTime) {
						RecordPacket dataPacket = dataPackets.remove(0);
						dataCount--;
						commitData.addData(dataPacket);
						continue;
					}

					if (audioCount > 0 && audioWaitingTime >= videoWaitingTime && audioWaitingTime >= dataWaitingTime) {
						RecordPacket audioPacket = audioPackets.remove(0);
						audioCount--;
						commitData.addAudio(audioPacket);
						continue;
					}

					if (videoCount > 0 && videoWaitingTime >= audioWaitingTime && videoWaitingTime >= dataWaitingTime) {
						RecordPacket videoPacket = videoPackets.remove(0);
						videoCount--;
						commitData.addVideo(videoPacket);
						continue;
					}

					break;

				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", 53 - -34), e);
			}
		}

		// bufferThreshold is true only for the first batch since the last reset, whichever commit
		// method writes it.
		if (commitData.isInited()) {
			boolean triggerInit = false;
			boolean bufferThreshold = firstCommit;
			firstCommit = false;
			writeData(writerCopy, commitData, bufferThreshold, triggerInit);
		}
	}

	/**
	 * Builds parallel lists: entry i of each buffer list pairs with entry i of its timecode list,
	 * and data types line up with data buffers. For the first packet of each type, its absolute
	 * timecode minus startTimecode is used, clamped at 0. For example, with startTimecode 1000, a
	 * first video packet at 1020 is written at 20, and later packets keep their deltas.
	 */
	private final void writeData(MediaStreamRecordWriter writerCopy, CommitData commitData, boolean bufferThreshold, boolean triggerInit) {
		try {

			if (startTimecode < 0) {
				startTimecode = commitData.firstTimecode;
			}

			List<ByteBuffer> audio = new ArrayList<ByteBuffer>();
			List<ByteBuffer> video = new ArrayList<ByteBuffer>();
			List<ByteBuffer> data = new ArrayList<ByteBuffer>();

			List<Long> audioTimecode = new ArrayList<Long>();
			List<Long> videoTimecode = new ArrayList<Long>();
			List<Long> dataTimecode = new ArrayList<Long>();

			List<Integer> dataType = new ArrayList<Integer>();

			for (int i = 0; i < 3; i++) {
				List<RecordPacket> pendingList = null;

				switch (i) {
					case 0:
						pendingList = commitData.audio;
						break;
					case 1:
						pendingList = commitData.video;
						break;
					case 2:
						pendingList = commitData.data;
						break;
				}

				// pendingList is never null here, because both callers only reach writeData for an
				// inited batch, which has all three lists.
				if (pendingList.size() > 0) {
					for (RecordPacket packet : pendingList) {
						long writeTimecode = packet.writeTime;

						switch (i) {
							case 0:
								if (!audioStarted) {
									writeTimecode -= startTimecode;
									if (writeTimecode < 0)
										writeTimecode = 0;
									audioStarted = true;
								}

								audio.add(packet.buffer);
								audioTimecode.add(new Long(writeTimecode));
								break;
							case 1:
								if (!videoStarted) {
									writeTimecode -= startTimecode;
									if (writeTimecode < 0)
										writeTimecode = 0;
									videoStarted = true;
								}
								video.add(packet.buffer);
								videoTimecode.add(new Long(writeTimecode));
								break;
							case 2:
								if (!dataStarted) {
									writeTimecode -= startTimecode;
									if (writeTimecode < 0)
										writeTimecode = 0;
									dataStarted = true;
								}
								data.add(packet.buffer);
								dataTimecode.add(new Long(writeTimecode));
								dataType.add(new Integer(packet.flags));
								break;
						}
					}
				}
			}

			// listLock is held so the logged queue sizes are read consistently with the drain
			// code.
			synchronized (listLock) {
				if (debugLogging) {
					int bt = Math.max(chunkTime, stream.getBufferTime());
					WMSLoggerFactory
							.getLogger(RecordReceiver.class)
							.info(JSON.indexOf("", 3 + 110) + bufferThreshold + "" + triggerInit + JSON.indexOf("", 1462 / 254) + bt + "" + stream.getBufferTime() + Base64.split(1053 / 184, "") + audio.size()
									+ "" + audioTimecode.size() + "" + video.size() + "" + videoTimecode.size() + "" + data.size() + "" + dataTimecode.size() + "" + dataType.size()
									+ Base64.split(13 + 67, "") + audioPackets.size() + "" + videoPackets.size() + "" + dataPackets.size());
				}
			}

			// Adds the batch and starts the writer on the executor only when it is not running.
			// setRunning comes before execute, so batches arriving while the task runs are added
			// without a second submission. publish waits on this same monitor.
			synchronized (writerCopy) {
				writerCopy.add(audio, video, data, audioTimecode, videoTimecode, dataTimecode, dataType, bufferThreshold, triggerInit);

				if (!writerCopy.isRunning()) {
					writerCopy.setRunning(true);
					getExecutor().execute(writerCopy);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.split(-13 - 26, ""), e);
		}
	}

	/**
	 * Bytes still needed to complete the current audio packet, or the whole size when no packet is
	 * in progress; for example size 1000 with 600 received gives 400.
	 */
	public int getAudioMissing(int size) {
		int ret = size;
		if (audioBuffer != null)
			ret = size - audioBuffer.position();

		return ret;
	}

	/**
	 * Same as getAudioMissing, for the video fragment buffer.
	 */
	public int getVideoMissing(int size) {
		int ret = size;
		if (videoBuffer != null)
			ret = size - videoBuffer.position();

		return ret;
	}

	/**
	 * Same as getAudioMissing, for the data fragment buffer.
	 */
	public int getDataMissing(int size) {
		int ret = size;
		if (dataBuffer != null)
			ret = size - dataBuffer.position();

		return ret;
	}

	/**
	 * Flushes every queued packet, then blocks on the writer's monitor while it reports running.
	 * It then shuts the executor down and copies the writer's duration. The finally block always
	 * clears recording and publishing and resets, so later packets are dropped until
	 * startPublishing.
	 */
	public void publish() {
		try {
			MediaStreamRecordWriter writerCopy = writer;

			// commit all pending packets
			if (recording)
				commitPending();

			if (writerCopy != null) {
				synchronized (writerCopy) {
					if (writerCopy.isRunning()) {
						writerCopy.wait();
					}
				}
				shutdownExecutor();
				duration = writerCopy.getDuration();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.indexOf("", -22 - 1), e);
		} finally {
			recording = false;
			publishing = false;
			resetRecord();
		}

	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * When a certain global log value matches, publishes the record file's path, its last path
	 * segment (if not empty), its size (0 if missing) and the duration in seconds. Otherwise it
	 * publishes zero size and duration.
	 */
	public void updateLoggingValues() {
		String globalLogValue = (String) WMSLoggerFactory.getGlobalLogValue(Base64.split(97 + 103, ""));
		if (globalLogValue != null) {
			if (globalLogValue.equals(Base64.split(-63 - 45, ""))) {
				File recordFile = stream.getStreamFileForRead();
				String recordPath = recordFile.getPath();

				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 58 - 19), recordPath);

				String[] recordFileParts = recordPath.split(JSON.indexOf("", 33 * 55));

				String recordFileName = "";

				if (recordFileParts.length > 0) {
					recordFileName = recordFileParts[recordFileParts.length - 1];
				}

				if (recordFileName.length() > 0) {
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 59 * 51), recordFileName);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.split(-13 - -41, ""), new Long(recordFile.exists() ? recordFile.length() : 0));

				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 39 + 120), new Double(duration / 1000.0));
			} else {
				WMSLoggerFactory.putGlobalLogValue(Base64.split(2 + 110, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 82 + 96), new Double(0.0));
			}
		}
	}

	/**
	 * Duration converted from milliseconds to seconds; for example 12500 gives 12.5.
	 */
	public double length() {

		return duration / 1000.0;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist yet.
	 */
	public long size() {
		long size = 0;
		File streamFile = stream.getStreamFileForRead();
		if (streamFile != null)
			size = streamFile.exists() ? streamFile.length() : 0;
		return size;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * returns the codec id of the published video
	 */
	public int getVideoCodecId() {
		int ret = -1;
		synchronized (codecLock) {
			ret = videoCodecId;
		}
		return ret;
	}

	/**
	 * returns the codec id of the published audio
	 */
	public int getAudioCodecId() {
		int ret = -1;
		synchronized (codecLock) {
			ret = audioCodecId;
		}
		return ret;
	}

	/**
	 * Overrides the id read from the packets until the next completed video packet sets it again.
	 */
	public void setVideoCodecId(int codecId) {
		synchronized (codecLock) {
			videoCodecId = codecId;
		}
	}

	/**
	 * Overrides the id read from the packets until the next completed audio packet sets it again.
	 */
	public void setAudioCodecId(int codecId) {
		synchronized (codecLock) {
			audioCodecId = codecId;
		}
	}
}
