/*
 * Streams the nodes of a playlist to one client, one media file at a time, through a single
 * IMediaReader that is opened lazily and replaced when the node changes. The streaming loop calls
 * play() again and again. A pass either runs the start-of-play setup (seek resolution, status
 * messages, metadata, first buffer fill) or runs an adaptive pass that decides how far ahead of
 * the wall clock to write and how hard to filter video and audio. Control calls such as seek,
 * pause, reset, shutdown and startPlay change the shared PlaylistCursor and reader while holding
 * the stream object's monitor, which play() also takes between its steps. Each pass that sends
 * bytes also leaves a PlaylistTracker on the client's pending write, so later passes can estimate
 * how far behind the client is.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps at most one open reader, always for the node at currentIndex. Timecodes sent to the client
 * are the node's media timecode plus the cursor's start offset, so the output timeline keeps going
 * across node boundaries.
 */
public class PlaylistPlayer
{
	/**
	 * Seek types stored in the cursor. play() branches on the stored type during a start-of-play
	 * pass: NONE is a plain start, SEEK answers a client seek and UNPAUSE a resume, which also
	 * goes through seekInternal.
	 */
	static public final int SEEKTYPE_NONE = 0;
	static public final int SEEKTYPE_SEEK = 1;
	static public final int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * Ordered nodes to play; play() returns 0 at once when this is null or empty.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the current node only. It is closed and nulled on shutdown, on a full reset, when
	 * a node finishes and the next one begins, and when a seek lands on another node.
	 */
	private IMediaReader reader = null;

	/**
	 * Per-node playback state shared by play() and the control methods; every change outside
	 * play's unlocked write sections happens under the stream monitor.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * After the last node finishes, this is clamped back to the last index and atEnd is set, so
	 * getters such as length() still see a real node.
	 */
	private int currentIndex = 0;
	private boolean atEnd = false;
	/**
	 * Scratch space for chunked output, grown by ensureBuffer and reused by every direct write.
	 */
	private byte[] buffer = null;
	/**
	 * Five-slot message header passed to StreamUtils.directOutput: slot 0 is the message type
	 * value (8 with the audio header object, 18 for metadata), slot 1 the payload length and slot
	 * 2 the timecode.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime and the cursor's last-send buffer time, so a setBufferTime call from
	 * another thread is seen as one consistent value.
	 */
	private Object lock = null;

	/**
	 * Client buffer length in ms as given to setBufferTime; 0 until set.
	 */
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown; every locked section of play() checks it and ends the pass when it
	 * is false.
	 */
	private boolean running = true;

	/**
	 * Set by startPlay from the player's throttled flag. When false, each pass writes a fixed
	 * minLeadAdjust past the last sent timecode instead of following the wall clock.
	 */
	private boolean adaptive = true;
	/**
	 * True once a play-start, seek or unpause message has gone out, so the next node change, blank
	 * play or new start sends the matching stop exactly once.
	 */
	private boolean pendingStop = false;
	/**
	 * When true, play() forces video and audio filtering off, whatever the tracker lag.
	 */
	private boolean ignoreSeqCount = false;
	/**
	 * Lag thresholds in ms compared with tracker lag: above fast, medium or slow the video filter
	 * value becomes 3, 1 or 0, and above audioFilterLagMs audio is filtered as well.
	 */
	private int fastFilterLagMs = 1000;
	private int mediumFilterLagMs = 2000;
	private int slowFilterLagMs = 3000;
	private int audioFilterLagMs = 3000;
	/**
	 * Filtering applies only once the cursor's send count for the current start has reached this
	 * value.
	 */
	private int minSeqCountForFilter = 2;
	/**
	 * Configured starting values. They are copied into bufferLead, minLeadAdjust and maxLateTime
	 * in the constructor and again at every start of play.
	 */
	private int startBufferTime = 2000;
	private int readAheadTime = 2000;
	private int minBufferTime = 1000;

	/**
	 * Working copies used by the adaptive pass. A start with no buffer time replaces them with
	 * 1000, 1000 and 500 ms.
	 */
	private int bufferLead = 0;
	private int minLeadAdjust = 0;
	private int maxLateTime = 0;

	/**
	 * Cap in ms on the first-fill target timecode and on how far ahead an adaptive pass may write.
	 */
	private int maxTimecodeAhead = 8000;
	
	/**
	 * Incremented by each new PlaylistTracker, so tracker sequence numbers rise in creation order
	 * within one player.
	 */
	private long trackerCounter = 0;
	/**
	 * Sequence of the held tracker created at the latest start of play; -1 until a start or after
	 * a full reset.
	 */
	private long lastTrackerTime = -1;
	/**
	 * Head of a singly linked, newest-first list of trackers built at the end of each pass that
	 * sent bytes.
	 */
	private PlaylistTracker latestTracker = null;
	/**
	 * Filter value used on the previous adaptive pass, kept only to log changes; 7 is the value
	 * used when lag is under every threshold.
	 */
	private int lastVideoFilter = 7;
	private long lastSendTime = 0;
	/**
	 * seekInternal refuses a seek or unpause when more held trackers than this are still
	 * unacknowledged; 0 or less disables the check.
	 */
	private int maxPendingTrackers = 4;
	
	/**
	 * Written by switchName from any thread and taken with getAndSet(null) in play(), so each
	 * request is handled once; a newer request replaces one that has not been taken yet.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * burstCapable is worked out once, on the first pass that reaches an open reader, and only if
	 * burstEnabled; it gates every burst start and end token.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean firstPlay = true;
	
	/**
	 * Reads tuning values and seek targets from the stream's properties; any property that is not
	 * set keeps the field's default. The cursor is marked as first stream, so the first
	 * sendPlayStart gets false for its continuation flag.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
		header = new int[5];
		lock = new Object();
		
		// Takes the same monitor that the control methods and play() use for cursor state.
		synchronized(this.stream)
		{
			currentIndex = 0;
			atEnd = false;
			cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is enabled, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
	
			String seekTarget = props.getPropertyStr(Base64.startsWith("", 43 * 37), null);
			String seekVideoTarget = props.getPropertyStr(Base64.startsWith("", 41 * 21), null);
			
			// Each read passes the current field value as the default, so a missing property
			// leaves the default above in place.
			ignoreSeqCount = props.getPropertyBoolean(Base64.startsWith("", -48 - -23), ignoreSeqCount);
			
			fastFilterLagMs = props.getPropertyInt(Base64.startsWith("", 11 * 17), fastFilterLagMs);
			mediumFilterLagMs = props.getPropertyInt(FileChunk.copyValueOf(-40 - -22, ""), mediumFilterLagMs);
			slowFilterLagMs = props.getPropertyInt(FileChunk.copyValueOf(946 / 244, ""), slowFilterLagMs);
			// Audio lag defaults to the slow video threshold and is replaced only if its own
			// property is set.
			audioFilterLagMs = slowFilterLagMs;
			audioFilterLagMs = props.getPropertyInt(FileChunk.copyValueOf(706 / 139, ""), audioFilterLagMs);
			minSeqCountForFilter = props.getPropertyInt(Base64.startsWith("", 101 + 1), minSeqCountForFilter);
			maxPendingTrackers = props.getPropertyInt(Base64.startsWith("", -16 - 5), maxPendingTrackers);

			startBufferTime = props.getPropertyInt(FileChunk.copyValueOf(252 / 48, ""), startBufferTime);
			readAheadTime = props.getPropertyInt(FileChunk.copyValueOf(-10 - 48, ""), readAheadTime);
			minBufferTime = props.getPropertyInt(Base64.startsWith("", 386 / 86), minBufferTime);

			maxTimecodeAhead = props.getPropertyInt(Base64.startsWith("", 7 * 53), maxTimecodeAhead);
	
			burstEnabled = props.getPropertyBoolean(Base64.startsWith("", 214 / 35), burstEnabled);
	
			// Seeds the working values with the configured ones before any play pass runs.
			bufferLead = startBufferTime;
			minLeadAdjust = readAheadTime;
			maxLateTime = minBufferTime;

			if (logger != null)
			{
				logger.debug(FileChunk.copyValueOf(1280 / 213, "")+ignoreSeqCount);
				logger.debug(Base64.startsWith("", 69 - 61)+fastFilterLagMs);
				logger.debug(FileChunk.copyValueOf(367 / 91, "")+mediumFilterLagMs);
				logger.debug(FileChunk.copyValueOf(35 * 43, "")+slowFilterLagMs);
				logger.debug(FileChunk.copyValueOf(24 + 102, "")+audioFilterLagMs);
				logger.debug(Base64.startsWith("", 503 / 96)+minSeqCountForFilter);
				logger.debug(FileChunk.copyValueOf(844 / 228, "")+maxPendingTrackers);
				logger.debug(FileChunk.copyValueOf(387 / 97, "")+startBufferTime);
				logger.debug(Base64.startsWith("", 35 * 19)+readAheadTime);
				logger.debug(FileChunk.copyValueOf(835 / 176, "")+minBufferTime);
				logger.debug(FileChunk.copyValueOf(-26 - -9, "")+maxTimecodeAhead);
			}
			
			// The trimmed value is compared case-insensitively with three accepted words, giving
			// seek target / video target pairs (1,3), (3,2) and (4,1). Any other value logs an
			// error and leaves the cursor's defaults.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.copyValueOf(103 + 19, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.startsWith("", 95 + 121)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.startsWith("", 934 / 153)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(6 + 72, "")+seekTarget);

				if (logger != null)
					logger.debug(Base64.startsWith("", 1008 / 189)+seekTarget);
			}
	
			// Read after seekTarget, so this overrides only the video target. The value is not
			// trimmed here, so surrounding spaces send it to the error branch.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(Base64.startsWith("", 96 - 34)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.copyValueOf(27 * 23, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(Base64.startsWith("", 43 + 5)))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(227 / 42, "")+seekVideoTarget);

				if (logger != null)
					logger.debug(Base64.startsWith("", 77 + 89)+seekVideoTarget);
			}
		}
	}

	/**
	 * True only when the stream has a client and testFlashVersion with an empty array returns zero
	 * or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		else
			return false;
	}
	
	/**
	 * Writes the stream's burst start token before a batch of packets. Write errors are dropped,
	 * so a failed token never stops the packet write that follows.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] bursttoken = stream.getBurstStartStop(true);
			try
			{
				out.write(bursttoken);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart; it writes the end token after the batch and drops write
	 * errors the same way.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] bursttoken = stream.getBurstStartStop(false);
			try
			{
				out.write(bursttoken);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Queues a switch for the next play() pass, which reads only the name and stream extension.
	 * The path, query, start, length and reset values are stored but not read in this class.
	 */
	public void switchName(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name,  path, streamExt, query, playStart, playLen, playReset ));
	}
	
	/**
	 * Publishes the node as a global log value so that log events written before clearLogNode are
	 * tied to it; every caller pairs it with clearLogNode.
	 */
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 1349 / 194), node);
	}
	
	/**
	 * Prefers a node published as a global log value and falls back to the node at currentIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(FileChunk.copyValueOf(29 * 43, ""));
		if (node == null)
			node = playlist.get(currentIndex);
		return node;
	}
	
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-35 - -29, ""));
	}
	
	/**
	 * Replaces the buffer only when it is missing or shorter than minSize; the old contents are
	 * not copied.
	 */
	private final void ensureBuffer(int minSize)
	{
		boolean create = false;

		if (buffer == null)
			create = true;
		else if (buffer.length < minSize)
			create = true;
		
		if (create)
			buffer = new byte[minSize];
	}

	/**
	 * Interrupts the cursor and clears running, so a pass in progress stops at its next locked
	 * check, then closes the reader.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * A full reset goes back to node 0, closes the reader, marks the cursor so the next start
	 * sends a play-reset message, and clears tracker and filter state. A partial reset only clears
	 * atEnd so playing can go on.
	 */
	public void reset(boolean fullReset)
	{
		synchronized(stream)
		{
			if (fullReset)
			{
				currentIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);

				cursor.setLastTC(0);
				
				lastTrackerTime = -1;
				latestTracker = null;
				lastVideoFilter = 7;
			}
			atEnd = false;
		}
	}
	
	/**
	 * Flags the next play() pass as a start of play with a buffer fill.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns 0 when there is no reader or no metadata. Otherwise it first writes one AMF message
	 * built by ResponseFunction, then each metadata buffer as a type-18 message at
	 * timecode_broadcast. Only the metadata writes add to timecode[4] and increase timecode[5],
	 * while the return value counts both.
	 */
	public int sendMetadata(OutputStream rtmpConnOutputStream, long timecode[], AMFObj inHeader, long timecode_broadcast)
	{
		if (reader == null)
			return 0;

		int totalBytes = 0;
		
		List<ByteBuffer> metaDataList = reader.getMetadata();
		if (metaDataList == null)
			return 0;

		// play() copies the client's chunk size into the write control at the start of each pass,
		// so this matches the current connection.
		int chunkSize = cursor.getWriteControl().getChunkSize();
		
		ensureBuffer(chunkSize);
		
		ByteBuffer metaData = null;
		byte[] data = null;
		
		ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		func.createSeekMessage(FileChunk.copyValueOf(125 - 67, ""));
		func.setSrc(stream.getSrc());
		func.setType(18);
		func.setTimecode(timecode_broadcast);
		AMFDataObj amfDataObj = new AMFDataObj();
		amfDataObj.put(Base64.startsWith("", 11 * 39),new AMFDataItem(Base64.startsWith("", 14 - 11)));
		func.addBody(amfDataObj);
		totalBytes += func.write(rtmpConnOutputStream, true, chunkSize);

		for (int i=0; i<metaDataList.size(); i++)
		{
			metaData = metaDataList.get(i);
			// The buffer's whole backing array is the payload, so header slot 1 carries its full
			// length.
			data = metaData.array();
			
			header[0] = 18;
			header[1] = data.length;
			// The cast keeps the low 32 bits of the long timecode for the header slot.
			header[2] = (int)(timecode_broadcast & 0xFFFFFFFF);
			int bytesWritten = StreamUtils.directOutput(data, header, true, stream.getSrc(), rtmpConnOutputStream, inHeader, buffer, chunkSize);
			
			totalBytes += bytesWritten;
			timecode[4] += bytesWritten;
			timecode[5]++;
		}

		return totalBytes;
	}

	/**
	 * Always asks finishNodeAndAdvance to move on to the next node.
	 */
	private final int finishNode(OutputStream rtmpConnOutputStream, PlaylistNode node)
	{
		return finishNodeAndAdvance(rtmpConnOutputStream, node, true);
	}
	
	/**
	 * Does nothing once atEnd is set. With advance, it logs the stop event once, then moves to the
	 * next index. Past the last node it sends an empty audio message, sends status 2 and a play
	 * stop if one is pending, clamps the index and sets atEnd. Otherwise it sends an empty audio
	 * message and status 1, closes the reader and resets the cursor, so the next pass starts the
	 * next node. Without advance, it only sends a pending stop and resets the cursor.
	 */
	private final int finishNodeAndAdvance(OutputStream rtmpConnOutputStream, PlaylistNode node, boolean advance)
	{
		int totalBytes = 0;
		
		String streamName = node.getName();
		
		if (!atEnd)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;
	
			if (advance)
			{
				// The stop log event is sent only if a start logged one and it has not been sent
				// since, then the flag is cleared.
				if (stream.isSendPlayStopLogEvent())
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
							null,
							stream,
							Base64.startsWith("", 1 - -13),
							"",
							200,
							streamName);
					clearLogNode();
					
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				int chunkSize = cursor.getWriteControl().getChunkSize();
		
				ensureBuffer(chunkSize);
						
				currentIndex++;
				if (currentIndex >= playlist.size())
				{
					// Client-facing timecode: for example lastTC 2500 with a start offset of 10000
					// gives 12500.
					long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					
					// Read and clear, so the stop for this play is sent at most once.
					boolean sendStop = pendingStop;
					pendingStop = false;
	
					if (logger != null)
						logger.debug(Base64.startsWith("", 110 + 10)+cursor.getLastTC()+FileChunk.copyValueOf(-55 - 28, "")+timecode);
	
					// An empty message (null data, length 0) with the audio header object, stamped
					// at the last client timecode.
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(timecode & 0xFFFFFFFF);
					totalBytes += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), rtmpConnOutputStream, stream.getRespAMFAudioObj(), buffer, chunkSize);
					
					if (sendStop)
					{
						totalBytes += stream.sendPlayStatus(rtmpConnOutputStream, timecode, 2, 0.0, 0.0);
						if (logger != null)
							logger.debug(Base64.startsWith("", 123 - 70)+cursor.getLastTC()+FileChunk.copyValueOf(15 * 21, "")+timecode);
						totalBytes += stream.sendPlayStop(rtmpConnOutputStream, timecode, streamName);
					}
	
					// Keeps the index valid after the last node so methods that read the current
					// node still work.
					currentIndex = playlist.size()-1;
					atEnd = true;
				}
				else
				{
					long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
					pendingStop = false;
					
					if (logger != null)
						logger.debug(FileChunk.copyValueOf(55 * 9, "")+cursor.getLastTC()+FileChunk.copyValueOf(31 * 39, "")+timecode);
	
					header[0] = 8;
					header[1] = 0;
					header[2] = (int)(timecode & 0xFFFFFFFF);
					totalBytes += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), rtmpConnOutputStream, stream.getRespAMFAudioObj(), buffer, chunkSize);
					totalBytes += stream.sendPlayStatus(rtmpConnOutputStream, timecode, 1, 0.0, 0.0);
	
					// The next node gets a fresh reader from the next pass's lazy open.
					if (reader != null)
						reader.close();
					reader = null;
					
					// Resets the cursor, then flags a new start with absolute timecodes so the
					// next pass runs the start-of-play setup for the new node.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long timecode = cursor.getLastTC() + cursor.getStartTCOffset();
	
				boolean sendStop = pendingStop;
				pendingStop = false;
				
				if (sendStop)
				{
					if (logger != null)
						logger.debug(FileChunk.copyValueOf(1242 / 219, "")+cursor.getLastTC()+FileChunk.copyValueOf(-51 - -3, "")+timecode);
					totalBytes += stream.sendPlayStop(rtmpConnOutputStream, timecode, streamName);
				}
				
				cursor.reset();
			}
		}
		
		return totalBytes;
	}

	/**
	 * Creates and initialises a reader but does not open it; callers open it themselves under the
	 * stream lock.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Picks a reader from the factory by the lower-cased extension, then initialises it with the
	 * storage path and node name, and opens it only when asked. It returns null when no reader is
	 * registered for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();

			reader.init(appInstance, stream, node.getStreamExt(), streamStoragePath, node.getName());
			if (open)
				reader.open(streamStoragePath, node.getName());
		}
		return reader;
	}	
	
	/**
	 * Fills in the node's start and stop timecodes once, with a temporary reader so the playing
	 * reader's position is not moved. The start is playStart snapped by a type-1 seek; the stop is
	 * playStart plus playLen snapped by a type-4 seek, or the file duration when playLen is not
	 * positive. For example, seeks returning 4800 and 15200 give 10400; a negative difference
	 * becomes 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;
		IMediaReader reader = null;
			
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());

				if (reader == null)
					reader = createReader(node, true);
				
				// If the seek finds nothing, the rounded playStart is kept as the start.
				PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0)
					startTC = Math.round(node.getPlayStart());
				stopTC = startTC + Math.round(node.getPlayLen());

				if (reader == null)
					reader = createReader(node, true);

				// The unsnapped sum stays as the stop when the seek returns null.
				PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();

				if (reader != null)
					reader.close();
				reader = null;
			}
			else
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (reader == null)
					reader = createReader(node, true);
				// With no positive play length the node runs to the end of the file, so the
				// reader's full duration is its stop.
				stopTC = reader.getDuration();
				if (reader != null)
					reader.close();
				reader = null;
			}
			node.setStopTC(stopTC);
		}
		
		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Sums the durations of the nodes before nodeIndex in the player's own playlist, then
	 * subtracts the node's start. Adding the result to a media timecode gives the client timecode:
	 * earlier nodes of 30000 and 20000 ms and a start of 5000 give 45000, so media time 5000 maps
	 * to 50000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long timecodeOffset = 0;
		for(int i=0; i<nodeIndex; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			timecodeOffset += getNodeDuration(node);
		}
		
		timecodeOffset -= this.playlist.get(nodeIndex).getStartTC();
		return timecodeOffset;
	}
	
	/**
	 * Returns the given tracker, or a new one with the next sequence and the given held flag.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker ificsTracker, boolean isHeld)
	{
		if (ificsTracker == null)
		{
			ificsTracker = new PlaylistTracker();
			ificsTracker.isHeld = isHeld;
		}
		return ificsTracker;
	}

	/**
	 * Finds the sequence of the tracker attached to the client's last acknowledged write for this
	 * stream, then walks the list below the newest entry, counting held trackers until it meets an
	 * older sequence. With no acknowledged tracker the sequence stays -1, so every held tracker is
	 * counted. An exception is logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long lastSequence = -1;
			
			// find most recent tracker sent
			if (stream != null)
			{
				String trackerKey = FileChunk.copyValueOf(56 - 16, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker ificsTracker = (PlaylistTracker)lastTracker.getInfo(trackerKey);
							if (ificsTracker != null)
								lastSequence = ificsTracker.sequence;
						}
					}
				}
			}
			
			// count held trackers that haven't been reached
			if (latestTracker != null)
			{
				PlaylistTracker tracker = latestTracker.next;
				while(tracker != null)
				{
					if (tracker.sequence < lastSequence)
						break;
					
					if (tracker.isHeld)
						count++;
					
					tracker = tracker.next;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(-63 - 18, "")+e.toString());
		}
		
		return count;
	}
	
	/**
	 * Runs one pass and returns the number of bytes written. It returns 0 without work when the
	 * playlist is missing or empty, or when the cursor says to break or the player is shut down.
	 * Every path out of the labelled block still calls leaveReader and records a tracker when
	 * bytes were sent.
	 */
	public int play(
			IMediaStream stream,
			OutputStream rtmpConnOutputStream,
			AMFObj respAMFAudioObj,
			AMFObj respAMFDataObj,
			AMFObj inHeader,
			long timecode[])
	{
		int sendBytes = 0;
		
		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		synchronized(this.stream)
		{
			// enterReader is called only after this check passes, and it is paired with the
			// leaveReader that always runs after the labelled block.
			if (this.cursor.isBreakLoop() || !this.running)
				return 0;
	
			this.cursor.enterReader();
		}

		// Needs the concrete Client for the chunk size, the write listener and the maximum buffer
		// setting.
		Client client = (Client)stream.getClient();

		// Copied into the write control on each pass, so every write in this pass uses the
		// client's current chunk size.
		int chunkSize = client.getSendChunkSize();
		this.cursor.getWriteControl().setChunkSize(chunkSize);
		
		// ## LOGGING ##
		boolean divertedToFragment = false;
		// Values kept for the debug summary at the end of the pass; -1 means this pass did not
		// compute them.
		int videoFilter = -1;
		long backlogMs = -1;
		long newTimerLagMs = -1;
		long sendSeqCount = -1;
		PlaylistTracker ificsTracker = null;
		
		PlaylistReaderWriteResults writeResults = null;
		
		// The key includes the stream's source id, so several streams on one client keep separate
		// tracker entries on the same writes.
		ClientWriteListener clientListener = client.getWriteListener();
		String trackerKey = Base64.startsWith("", 569 / 148) + stream.getSrc();
		
		PlaylistNode node = playlist.get(currentIndex);
		// leaving this block still releases the reader and records the tracker below
		playBlock:
		if (node != null)
		{
			// Created lazily for the node at currentIndex.
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					// Opening is done under the lock and after a fresh break check, so a
					// concurrent shutdown or interrupt is not overtaken.
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;

						// open file
						this.cursor.reset();
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
							this.cursor.setStartPlaying(true);
							
							// Stream-not-found is sent at most once per node, because the node
							// remembers it was sent.
							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								sendBytes += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.copyValueOf(9 - 8, "")+streamStoragePath+""+node.getName()+FileChunk.copyValueOf(-66 - -63, "")+e.toString());
							e.printStackTrace();
						}
						
						// A file that still will not open is finished like a played node, which
						// moves to the next one, and the pass ends.
						if (!reader.isOpen())
						{
							sendBytes += finishNode(rtmpConnOutputStream, node);
							break playBlock;
						}
					}
				}

				// The write control is reset each pass; the results object is the cursor's own and
				// is reused.
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				writeControl.reset();
				writeResults = this.cursor.getWriteResults();

				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = (fastPlaySettings != null);
				// The reset flag sent with packets is true only for reset values above 1.
				boolean playReset = node.getPlayReset() > 1;
				boolean useMultipartMBR = (this.stream.getClient().getProtocol() == 1);
				
				// Burst support is checked only once per player, on the first pass with an open
				// reader.
				if (firstPlay)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(this.stream);
					
					firstPlay = false;
				}
				
				// ## SWITCH NODE ##
				PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
				// Three cases. If no audio has been sent yet, the new reader simply replaces the
				// old one. If audio has gone out but no video, the switch is dropped. Otherwise
				// the new file is sought to a video position near the last video timecode, the old
				// reader writes up to that point, and then the readers are swapped and the client
				// is notified.
				if (pendingSwitch != null)
				{
					System.out.println(FileChunk.copyValueOf(90 + 26, "")+pendingSwitch.toString());
					
					IMediaReader switchReader = null;
					PlaylistNode nextNode = null;
					nextNode = new PlaylistNode();
					nextNode.setName(pendingSwitch.name);
					nextNode.setStreamExt(pendingSwitch.streamExt);
					switchReader = createReader(nextNode, true);
					if (switchReader != null)
					{
						// get last timecode
						long timecodeLastAudio = this.cursor.getLastTC();
						// These are media timecodes of the current reader, used to find a matching
						// point in the new file.
						long timecodeLastVideo = this.cursor.getLastVideoTC();
						
						// Nothing has been sent from the current node, so the switch needs no
						// alignment.
						if (timecodeLastAudio <= 0)
						{
							System.out.println(FileChunk.copyValueOf(497 / 123, ""));
							
							node.setName(pendingSwitch.name);
							node.setStreamExt(pendingSwitch.streamExt);
							if (reader != null)
								reader.close();
							reader = switchReader;
							switchReader = null;
						}
						else if (!(timecodeLastAudio > 0 && timecodeLastVideo <= 0))
						{
							// select keyframe closest to the last video timecode
							
							if (logger != null)
								logger.debug(FileChunk.copyValueOf(144 / 39, "")+timecodeLastVideo);
							
							// If the seek gives no video position, nothing changes and the new
							// reader is closed below.
							PlaylistSeekResult seekResult = switchReader.seek(timecodeLastVideo, 2);
							IMediaReaderStreamPosition videoPosition = null;
							if (seekResult != null)
								videoPosition = seekResult.getVideoStreamPos();
							if (videoPosition != null)
							{
								// Example: last video at 12000 and a key frame found at 11960 mean
								// the old reader writes up to 11960 and the new one starts there.
								long switchTimecode = seekResult.getResultVideoTimecode();

								if (logger != null)
									logger.debug(Base64.startsWith("", 27 + 124)+timecodeLastVideo+""+switchTimecode);
								
								// send the current reader up to the switch point
								writeControl.setMaxTC(switchTimecode);
								
								// write out currently selected node
								sendBytes += reader.writePackets(
										stream,
										rtmpConnOutputStream,
										respAMFAudioObj,
										respAMFDataObj,
										inHeader,
										this.cursor,
										writeControl,
										writeResults,
										timecode,
										fastPlaySettings,
										playReset);
								// This write counts as one send for the filter's send-count rules.
								this.cursor.incSendSeqCount();

								// After a pass that filtered video, the cursor waits for a key
								// frame before sending video again.
								if (writeControl.getVideoFilter() != 7)
									this.cursor.setWaitForKeyFrame(true);

								// if we are in the middle of filling the buffer for the first time, then clear the flag
								if (this.cursor.isDelayedFillBuffer())
									this.cursor.setDelayedFillBuffer(false);
								
								if (logger != null)
									logger.debug(FileChunk.copyValueOf(599 / 173, ""));

								// swap out the readers
								node.setName(pendingSwitch.name);
								// The node keeps its place in the playlist but now names the new
								// file, so later starts and logs use it.
								node.setStreamExt(pendingSwitch.streamExt);
								if (reader != null)
									reader.close();
								reader = switchReader;
								switchReader = null;
								// set the starting position for tracks as default for the reader
								reader.setStreamPosition(videoPosition);
								
								// Tells the client about the switch, using the new name and the
								// key-frame timecode.
								this.stream.sendVODPlaySwitch(rtmpConnOutputStream, pendingSwitch.name, switchTimecode);
								
								// Clears cached sample descriptions so the new file's descriptions
								// are sent again.
								this.cursor.resetSampleDesc();
							}
						}
					}
					
					// Closes the new reader in each case where it was not swapped in.
					if (switchReader != null)
						switchReader.close();
					switchReader = null;
				}
				
				boolean sendBlank = false;
				boolean dataSent = false;
				int seekType = SEEKTYPE_NONE;
				IMediaReaderStreamPosition generateVideoStreamPos = null;
				
				// ## STARTING PLAY ##
				if (this.cursor.isStartPlaying())
				{
					// All start-of-play setup runs under the stream lock, with a fresh check so a
					// concurrent shutdown or interrupt ends the pass.
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
				
						// The cursor keeps the fast-play settings for this start; they are null
						// when fast play is off.
						this.cursor.setFastPlaySettings(fastPlaySettings);

						// msg cursor reset
						if (this.cursor.isPlaylistReset())
						{
							// Sent once after a full reset, then cleared.
							sendBytes += this.stream.sendPlayReset(rtmpConnOutputStream, node.getName());
							this.cursor.setPlaylistReset(false);
						}
						
						long startTC = 0;
						
						// SEEK and UNPAUSE reuse the location that seekInternal resolved; NONE
						// works out its own start from the node.
						seekType = this.cursor.getSeekType();
						switch(seekType)
						{
							// The resolved start is clamped so that neither it nor the client
							// timecode is negative. For example, start 0 with offset -5000 (a
							// first node beginning at 5000) becomes 5000, and the client is told
							// 0.
							case SEEKTYPE_SEEK:
							{
								startTC = this.cursor.getSeekResLocation();
								generateVideoStreamPos = this.cursor.getSeekVideoStreamPos();

								if (startTC < 0)
									startTC = 0;
								
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
					
								long clientTC = startTC + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
	
								// The client gets both the requested location and the resolved
								// client timecode, and a stop becomes pending for this play.
								sendBytes += this.stream.sendPlaySeek(rtmpConnOutputStream, this.cursor.getSeekReqLocation(), clientTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingStop = true;
								break;
							}
							// Same clamping as SEEK, but the client is sent an unpause notice.
							case SEEKTYPE_UNPAUSE:
							{
								startTC = this.cursor.getSeekResLocation();
								generateVideoStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if (startTC < 0)
									startTC = 0;
								
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
					
								long clientTC = startTC + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								sendBytes += this.stream.sendUnpauseNotify(rtmpConnOutputStream, clientTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingStop = true;
								break;
							}
							case SEEKTYPE_NONE:
							{
								// A seek is made when the node has a start point or a zero
								// duration; otherwise playback begins at the file's current
								// position with start 0.
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									startTC = Math.round(node.getPlayStart());

									long time1 = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(startTC, 1);
									long time2 = System.currentTimeMillis();
									// A failed seek falls back to the beginning of the file.
									if (seekResult == null)
									{
										startTC = 0;
										reader.rewind();
									}
									else
									{
										int seekTarget = this.cursor.getSeekTarget();

										// Targets 4 and 3 both take the result timecode and keep
										// any video position for a generated key frame. Target 1
										// moves to the video position when it is valid. Any other
										// target leaves the start as the rounded playStart.
										switch(seekTarget)
										{
											case 4:
											{
												startTC = seekResult.getResultTimecode();
												generateVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											case 3:
											{
												startTC = seekResult.getResultTimecode();
												generateVideoStreamPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											case 1:
											{
												IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
												if (videoStreamPos == null || !videoStreamPos.isValid())
												{
													startTC = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													startTC = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}

												// With target 1 a key frame is generated only for a
												// zero-length play, which sends just the start
												// position.
												generateVideoStreamPos = null;
												if (node.getPlayLen() == 0)
													generateVideoStreamPos = videoStreamPos;

												break;
											}
										}
									}
									
									if (logger != null)
										logger.debug(FileChunk.copyValueOf(55 * 23, "")+(time2-time1)+Base64.startsWith("", 49 * 51)+startTC);

									// Records the start as both the requested and the resolved
									// location, as seekInternal would.
									cursor.setSeekReqLocation(startTC);
									cursor.setSeekResLocation(startTC);
								}
	
								// Keeps the client timecode start + offset from going negative.
								if (startTC + cursor.getStartTCOffset() < 0)
									startTC = -cursor.getStartTCOffset();
								
								this.cursor.setFillBuffer(true);
	
								node.setStartTC(startTC);
		
								// An end of -1 means no clipping. A positive play length sets the
								// end to the snapped stop; a zero length sends only the start
								// position; a negative length plays to the end of the file.
								this.cursor.setEndTC(-1);
								if (node.getPlayLen() > 0)
								{
									long stopTC = 0;
									
									long startTC2 = 0;
									if (node.getPlayStart() > 0)
										startTC2 = Math.round(node.getPlayStart());
									
									stopTC = startTC2 + Math.round(node.getPlayLen());
									PlaylistSeekResult seekResult = reader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();

									this.cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)
								{
									// zero length play: only send the start position
									sendBlank = true;
								}
								
								this.cursor.setSendAbsVideoTC(true);
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								
								// Recomputed for each start because earlier node durations may
								// have just been filled in.
								this.cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(startTC);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
	
								// handle delayed STOP
								if (this.pendingStop)
								{
									// Sends the stop and the log event for the node that was
									// playing before this start, using timecode -1.
									PlaylistNode pendingNode = this.cursor.getNode();
									
									if (pendingNode != null)
									{
										sendBytes += this.stream.sendPlayStop(rtmpConnOutputStream, -1, pendingNode.getName());
										
										setLogNode(pendingNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(
												null,
												stream,
												Base64.startsWith("", 19 - -9),
												"",
												200,
												pendingNode.getName());
										clearLogNode();

										stream.notifyActionStop();
									}
									this.pendingStop = false;
								}
								
								long clientTC = startTC + cursor.getStartTCOffset();
								
								// A stop is pending again, for this play.
								sendBytes += this.stream.sendPlayStart(rtmpConnOutputStream, node.getName(), !this.cursor.isFirstStream(), clientTC, this.cursor.getSeekTypes());
								this.pendingStop = true;
								break;
							}
						}

						// Log Events
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						// A play event is logged only for plain starts (no seek types recorded, or
						// NONE among them), so seeks and unpauses do not log a new play.
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(
									node.getName(),
									node.getPlayStart(),
									node.getPlayLen(),
									node.getPlayReset());
							
							stream.setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 49 * 59), new Long(startTC));
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
									null,
									stream,
									Base64.startsWith("", 35 + 75),
									"",
									200,
									node.getName());
							clearLogNode();
						}
						
						// last check that client is still connected
						if (!client.isConnected())
							break playBlock;
	
						// init playback
						bufferLead = startBufferTime;
						// A start with no buffer time uses fixed values of 1000, 1000 and 500 ms
						// instead of the configured ones.
						minLeadAdjust = readAheadTime;
						maxLateTime = minBufferTime;
						
						if (getBufferTime() <= 0)
						{
							// if no buffer time, set defaults
							bufferLead = 1000;
							minLeadAdjust = 1000;
							maxLateTime = 500;
							
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.startsWith("", 67 + 88));
						}
						
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
						
						// setup reader caching vars
						this.cursor.setNode(node);
						
						// All last-sent timecodes begin at the start, so the first adaptive pass
						// measures media elapsed from here.
						this.cursor.setLastAudioTC(startTC);
						this.cursor.setLastVideoTC(startTC);
						this.cursor.setLastBroadcastTC(startTC);
						this.cursor.setLastVideoFastTC(startTC);
						this.cursor.setLastTC(startTC);
	
						this.cursor.setStartTC(startTC);
	
						// Later play-start messages for this player are sent as continuations.
						this.cursor.setFirstStream(false);
	
						// The seek has been used up; the types are cleared so the next start is
						// treated as plain unless a new seek is recorded.
						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						this.cursor.setDelayedFillBuffer(false);
						
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);
						
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);
						
						// A new start can follow an earlier end of playlist.
						atEnd = false;						
						
						// A held tracker marks this start. Its sequence becomes the earliest one
						// the lag estimate will accept; it joins the list only if this pass sends
						// bytes.
						ificsTracker = getOrCreateTracker(ificsTracker, true);
						lastTrackerTime = ificsTracker.sequence;
	
						// The reader is told playback begins before any packets are written.
						reader.startPlayback();
	
						if (this.cursor.isSendAbsAudioTC())
						{
							// The empty audio message is sent only when fast play is off and the
							// stream accepts audio; it is counted as an audio packet, which the
							// zero-length check further on relies on.
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								// init audio frame
								int audioChunkSize = this.cursor.getWriteControl().getChunkSize();
		
								ensureBuffer(audioChunkSize);
										
								header[0] = 8;
								header[1] = 0;
								header[2] = (int)(startTC & 0xFFFFFFFF);
								// Shifts the timecode onto the client timeline, clamped at 0 just
								// below.
								header[2] += this.cursor.getStartTCOffset();
	
								if (header[2] < 0)
									header[2] = 0;
	
								int bytesSent = StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), rtmpConnOutputStream, respAMFAudioObj, buffer, audioChunkSize);
								sendBytes += bytesSent;
								
								writeResults.incAudioPackets();
							}
							this.cursor.setLastAudioTC(startTC);
							this.cursor.setSendAbsAudioTC(false);
						}
						
						if (!fastPlay)
						{
							long outputTimecode = startTC + this.cursor.getStartTCOffset();
							if (outputTimecode < 0)
								outputTimecode = 0;
							
							// Metadata is stamped at the same client timecode as the start,
							// clamped to 0.
							sendBytes += sendMetadata(rtmpConnOutputStream, timecode, inHeader, outputTimecode);
						}
						
						// BUFFER
						int bufTime;
						// The buffer time is capped by the client's maximum set buffer time when
						// that maximum is positive, and stored as the last sent value.
						synchronized (lock)
						{
							bufTime = getBufferTime();
							
							// force fastest buffer time if configured
							int maxSetTime = client.getMaximumSetBufferTime();
							
							if (maxSetTime > 0 && bufTime > maxSetTime)
							{
								bufTime = maxSetTime;
							}
							
							this.cursor.setLastSendBufferTime(bufTime);
						}
						
						if (this.cursor.isFillBuffer())
						{
							// The first fill sends every video frame with no audio filter.
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);

							// When paused or playing a zero-length node, only the start position
							// is sent, with no audio.
							if (!this.stream.isPlaying() || sendBlank)
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							else
							{
								// prebuffer up to the larger of buffer time and lead
								long timecode_adjr = startTC + Math.max(bufTime, bufferLead);
								// Prefills to start + max(buffer, lead), clipped to one ms before
								// the end and capped at maxTimecodeAhead. For example, start 0,
								// buffer 3000 and lead 2000 give 3000; an end of 2500 gives 2499.
								if (cursor.getEndTC() >= 0 && timecode_adjr > cursor.getEndTC())
								{
									timecode_adjr = cursor.getEndTC();
									if (timecode_adjr > 0)
										timecode_adjr--;
								}

								if (timecode_adjr > maxTimecodeAhead)
									timecode_adjr = maxTimecodeAhead;
								writeControl.setMaxTC(timecode_adjr);
							}
							
							// after a seek while playing, delay the fill to the next pass
							if (seekType == SEEKTYPE_SEEK)
							{
								// A seek while playing sends nothing in this pass, marks the fill
								// as delayed and asks the client to go idle at once.
								if (this.stream.isPlaying())
								{
									writeControl.setMaxTC(0);
									writeControl.setSkipAudio(true);
									this.cursor.setDelayedFillBuffer(true);
									
									((Client)this.stream.getClient()).setImmediateIdle(true);
								}
							}
						}
						// The first-fill write happens only when a fill was requested for this
						// start.
						dataSent = this.cursor.isFillBuffer();
					}
				}

				// The writes below run outside the stream lock.
				if (dataSent)
				{
					// do the actual send here to avoid deadlock
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());

					// ## LOGGING ##
					videoFilter = writeControl.getVideoFilter();
					backlogMs = 0;
					sendSeqCount = this.cursor.getSendSeqCount();
					
					// Saved so the generated key frame can be sent with a target of 0 and the
					// normal target restored afterwards.
					long timecode_adj = writeControl.getMaxTC();
					
					IMediaReaderStreamPosition saveStreamPos = reader.getStreamPosition();
					boolean sentGeneratedVideo = false;
					// When a valid video position is known, one key frame is generated from it at
					// the start timecode first. Then the reader goes back to its saved position
					// and the saved target, and the cursor waits for a real key frame unless the
					// seek target is 4.
					if (generateVideoStreamPos != null && generateVideoStreamPos.isValid())
					{
						if (!divertedToFragment)
						{
							sendBurstStart(rtmpConnOutputStream, stream);
							divertedToFragment = true;
						}
						
						// generate a keyframe at the requested point
						reader.setStreamPosition(generateVideoStreamPos);
						writeControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());
						
						// send a single keyframe
						cursor.setSeekStartStreamPos(saveStreamPos);
						// The saved position is held in the cursor only for this call, so the
						// reader knows where regular data resumes.
						sendBytes += reader.writeGeneratedKeyFrame(stream, rtmpConnOutputStream, respAMFAudioObj, respAMFDataObj, inHeader, this.cursor, writeControl, writeResults, timecode, fastPlaySettings, playReset);
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						
						// restore stream position and max timecode
						reader.setStreamPosition(saveStreamPos);
						writeControl.setMaxTC(timecode_adj);

						// wait for the keyframe for the video stream
						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						
						sentGeneratedVideo = true;
					}
					
					// Regular packets follow unless the only thing wanted was the generated key
					// frame with a target of 0.
					if (!sentGeneratedVideo || (sentGeneratedVideo && timecode_adj > 0))
					{
						if (!divertedToFragment)
						{
							sendBurstStart(rtmpConnOutputStream, stream);
							divertedToFragment = true;
						}
						
						sendBytes += reader.writePackets(
								stream,
								rtmpConnOutputStream,
								respAMFAudioObj,
								respAMFDataObj,
								inHeader,
								this.cursor,
								writeControl,
								writeResults,
								timecode,
								fastPlaySettings,
								playReset);

						writeControl.setSkipAudio(false);
					}
					else if (sendBlank)
					{
						// For a zero-length play with no generated frame, one zero-length packet
						// of type 9 is sent instead.
						if (!divertedToFragment)
						{
							sendBurstStart(rtmpConnOutputStream, stream);
							divertedToFragment = true;
						}
						
						sendBytes += reader.sendZeroLengthPacket(9, 0, false, stream, rtmpConnOutputStream, respAMFDataObj, this.cursor, writeControl, writeResults, timecode, false);
					}
					
					// A delayed fill does not count as a send, so the real fill on the next pass
					// starts the count.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();
				}
				
				// if at start of stream with delayed fill
				// send zero length packet audio (and video frame)
				
				if (this.cursor.isStartPlaying())
				{
					// Finishes the start under the lock: zero-length media for a paused or blank
					// start, then clears the start flags and either ends a blank play or finishes
					// a node that hit its end.
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;

						// Runs only when exactly one audio packet was counted, as when the only
						// audio was the initial empty message, and the stream is paused or the
						// play is blank.
						if (dataSent && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || sendBlank))
						{
							// init zero length media
							int zeroChunkSize = this.cursor.getWriteControl().getChunkSize();
	
							ensureBuffer(zeroChunkSize);

							if (!fastPlay && this.stream.isReceiveAudio())
							{
								header[0] = 8;
								header[1] = 0;
								header[2] = 0;
	
								int bytesSent = StreamUtils.directOutput((byte[])null, header, false, stream.getSrc(), rtmpConnOutputStream, respAMFAudioObj, buffer, zeroChunkSize);
								sendBytes += bytesSent;
							}
	
							// A zero-length video packet is sent only if some video went out and
							// the stream accepts video.
							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								int bytesSent = 0;
								
								bytesSent = reader.sendZeroLengthPacket(9, 0, false, stream, rtmpConnOutputStream, respAMFDataObj, this.cursor, writeControl, writeResults, timecode, false);
								sendBytes += bytesSent;
							}
							
							// A paused stream also gets control bytes of type 1.
							if (!this.stream.isPlaying())
							{
								int bytesSent = 0;
								
								bytesSent = stream.sendControlBytes(1, rtmpConnOutputStream);
								sendBytes += bytesSent;
							}
						}
						
						// Start-of-play is done; later passes take the adaptive branch.
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);
						
						// A zero-length play ends right after its start position: the stop event
						// is logged if pending, status 2 and a stop are sent if a stop is pending,
						// and the player is marked at end.
						if (sendBlank)
						{
							boolean sendStop = pendingStop;
							pendingStop = false;
							
							// Client timecode of the last sent packet, used for the status and
							// stop messages.
							long stopTimecode = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
							
							if (stream.isSendPlayStopLogEvent())
							{
								setLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(
										null,
										stream,
										Base64.startsWith("", 157 / 35),
										"",
										200,
										node.getName());
								clearLogNode();
								
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
							
							if (sendStop)
							{
								sendBytes += this.stream.sendPlayStatus(rtmpConnOutputStream, stopTimecode, 2, 0.0, 0.0);
								sendBytes += this.stream.sendPlayStop(rtmpConnOutputStream, stopTimecode, node.getName());
							}
							this.cursor.reset();
							
							atEnd = true;
						}
						else if (writeResults.isHitEnd())
						{
							// on next() goto next node
							sendBytes += finishNode(rtmpConnOutputStream, node);
						}
					}
				}
				
				// Closes the burst opened by the first-fill writes; a pass that sent nothing opens
				// none.
				if (dataSent)
				{
					if (divertedToFragment)
					{
						sendBurstEnd(rtmpConnOutputStream, stream);
						divertedToFragment = false;
					}
				}
				else if (!atEnd)
				{
					// Lead in ms past the last sent timecode for this pass's write target.
					long newTimerLagMs_adj;
					
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
						
						// A paused stream gets nothing in adaptive passes.
						if (!this.stream.isPlaying())
							break playBlock;
						
						// adaptive
						int bufferTime;
						int lastSendBufferTime;
						// The buffer time is read and capped as in the first fill; the previous
						// value is kept to notice the client growing its buffer.
						synchronized (lock)
						{
							bufferTime = getBufferTime();
							
							// force fastest buffer time if configured
							int maxSetTime = client.getMaximumSetBufferTime();
							
							if (maxSetTime > 0 && bufferTime > maxSetTime)
							{
								bufferTime = maxSetTime;
							}
							
							lastSendBufferTime = this.cursor.getLastSendBufferTime();
							this.cursor.setLastSendBufferTime(bufferTime);
						}

						long time2 = System.currentTimeMillis();

						// The lead is never below the client buffer. Below, the send count is
						// zeroed during a delayed fill or when the buffer grew, which keeps
						// filtering off until enough sends have followed.
						int minLag = Math.max(bufferLead, bufferTime);

						// detect buffer size change
						if (this.cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
							this.cursor.setSendSeqCount(0);

						// Lead = real elapsed - media elapsed + minLag. For example, 10000 ms
						// real, 8000 ms of media sent and minLag 3000 give 5000, so this pass
						// writes up to 5000 ms past the last sent timecode.
						long realElapsed = time2 - this.cursor.getRealStartTime();
						long mediaElapsed = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
						newTimerLagMs_adj = realElapsed - mediaElapsed + minLag;
						
						// ## SEND DECISION ##
						boolean audioFilter = false;
						// Defaults mean no filtering and no restart of the clock unless the
						// tracker lag says otherwise.
						boolean disposalFilter = false;
						int videoFilterMasked = 7;

						int timeStartBytes = 0;
						long trackerLag = 0;
						
						// The tracker on the client's last acknowledged write shows how far the
						// client has actually received.
						ClientResponseTracker activeTracker = clientListener.getLastTracker();
						if (activeTracker != null)
						{
							PlaylistTracker tracker = (PlaylistTracker)activeTracker.getInfo(trackerKey);
							if (tracker != null)
							{
								// timeStartBytes becomes the largest buffer time recorded on the
								// trackers still pending.
								timeStartBytes = latestTracker.bufferTime;
								
								// latest tracker points to the beginning of the list
								PlaylistTracker last = latestTracker.next;
								PlaylistTracker predecessor = null;
								// If the acknowledged tracker comes from before the latest start,
								// the held tracker of that start is used instead.
								boolean beforeHeldTracker = tracker.sequence < lastTrackerTime;

								int total = 0;
								// walk the list 
								while(last != null)
								{
									// While walking, the list is cut at the first tracker older
									// than the acknowledged one, which keeps that entry and drops
									// everything after it, and held trackers are counted.
									if (last.bufferTime > timeStartBytes)
										timeStartBytes = last.bufferTime;

									if (last.sequence < tracker.sequence)
									{
										last.next = null;
										break;
									}

									if (beforeHeldTracker && last.sequence == lastTrackerTime)
										predecessor = last;

									if (last.isHeld)
										total++;
									
									last = last.next;
								}
								
								last = predecessor;
								
								if (last != null)
								{
									tracker = last;
								}
								
								// Lag is measured only against trackers from the latest start
								// onward.
								if (tracker.sequence >= lastTrackerTime)
								{
									long trackerScale = (tracker.lastTC - tracker.firstTC);
									long trackerSent = activeTracker.getSent();
									long trackerSize = activeTracker.getSize();
									
									// Interpolates within the acknowledged write: firstTC 1000,
									// lastTC 3000 and 500 of 1000 bytes sent give 2000.
									long trackerTimecode = tracker.firstTC + (trackerScale * trackerSent) / trackerSize;
									
									// Lag = newest sent timecode - acknowledged timecode - buffer
									// - lead adjustment. For example, 10000 - 2000 - 3000 - 2000 =
									// 3000, which with the defaults gives filter value 1 and no
									// audio filtering.
									trackerLag = (latestTracker.lastTC - trackerTimecode) - timeStartBytes - minLeadAdjust;
									// Two or more pending held trackers, or lag over both the
									// audio and slow thresholds, trigger disposal: this pass is
									// skipped and the clock restarts.
									if (total >= 2 || trackerLag > Math.max(audioFilterLagMs, slowFilterLagMs))
									{
										disposalFilter = true;
									}
									
									// Filter values are picked only after more than one send since
									// the start.
									if (this.cursor.getSendSeqCount() > 1)
									{
										if (trackerLag > audioFilterLagMs)
											audioFilter = true;

										if (trackerLag > slowFilterLagMs)
											videoFilterMasked = 0;
										else if (trackerLag > mediumFilterLagMs)
											videoFilterMasked = 1;
										else if (trackerLag > fastFilterLagMs)
											videoFilterMasked = 3;
									}
								}
							}
						}

						// Logged only when the filter value changes from the previous pass.
						if (lastVideoFilter != videoFilterMasked)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.startsWith("", 43 * 51)+trackerKey+FileChunk.copyValueOf(815 / 135, "")+lastVideoFilter+""+videoFilterMasked+FileChunk.copyValueOf(77 + 86, "")+trackerLag+FileChunk.copyValueOf(18 - -53, "")+timeStartBytes);

						// Fast play, ignoreSeqCount or too few sends turn both filters off,
						// whatever the lag.
						if (fastPlay || ignoreSeqCount || this.cursor.getSendSeqCount() < this.minSeqCountForFilter)
						{
							videoFilterMasked = 7;
							audioFilter = false;
						}
						
						// A negative frame-rate setting lowers the filter: -2 turns 7 into 3, and
						// -3 turns 7 or 3 into 1 and waits for a key frame.
						int fpsControl = this.stream.getReceiveVideoFPS();
						
						if (fpsControl < -1)
						{
							if (fpsControl == -2)
							{
								if (videoFilterMasked == 7)
								{
									videoFilterMasked = 3;
								}
							}
							else if (fpsControl == -3)
							{
								if (videoFilterMasked == 7 || videoFilterMasked == 3)
								{
									videoFilterMasked = 1;
									this.cursor.setWaitForKeyFrame(true);
								}
							}
						}
						writeControl.setVideoFilter(videoFilterMasked);
						writeControl.setAudioFilter(audioFilter);

						lastVideoFilter = videoFilterMasked;

						// ## LOGGING ##
						videoFilter = writeControl.getVideoFilter();
						// Backlog is the lead without minLag, that is real elapsed minus media
						// elapsed.
						backlogMs = newTimerLagMs_adj - minLag;
						sendSeqCount = this.cursor.getSendSeqCount();
						newTimerLagMs = newTimerLagMs_adj;

						if (this.cursor.isBreakLoop() || !this.running)
							break playBlock;
						
						// Adaptive mode skips the pass when more than maxLateTime behind, raises
						// the lead to at least minLeadAdjust and caps it at maxTimecodeAhead.
						if (this.adaptive)
						{
							// do not forward buffer
							if (newTimerLagMs_adj < -maxLateTime)
								break playBlock;
							
							if (newTimerLagMs_adj < minLeadAdjust)
								newTimerLagMs_adj = minLeadAdjust;

							// client is too far behind: restart the clock and skip this pass
							if (disposalFilter)
							{
								// Moves the wall-clock anchor so that on the next pass the lead
								// equals only the wall time since this reset, and skips this pass.
								this.cursor.setRealStartTime(time2 - mediaElapsed + minLag);
								break playBlock;
							}
								
							// if we are too far ahead, throttle it down
							if (newTimerLagMs_adj > maxTimecodeAhead)
								newTimerLagMs_adj = maxTimecodeAhead;
						}
						else
						{
							// loopback follow minLeadAdjust tick rate
							newTimerLagMs_adj = minLeadAdjust;
						}
					}// this.stream
	
					// The write target is clipped to one ms before the node end when an end is
					// set. For example, end 15000 with last 14000 + 2000 gives 14999 and counts as
					// reaching the end.
					long timecode_end = this.cursor.getLastTCAdj() + newTimerLagMs_adj;
					boolean clippedToEnd = false;

					// ## CLIP to duration ##
					if (this.cursor.getEndTC() >= 0 && timecode_end > this.cursor.getEndTC())
					{
						clippedToEnd = true;
						timecode_end = this.cursor.getEndTC();
						if (timecode_end > 0)
							timecode_end--;
					}

					// This target limits how far the reader writes in this pass.
					writeControl.setMaxTC(timecode_end);
					
					// The burst tokens wrap this single adaptive write.
					if (!divertedToFragment)
						sendBurstStart(rtmpConnOutputStream, stream);

					long bytesSent = reader.writePackets(
							stream,
							rtmpConnOutputStream,
							respAMFAudioObj,
							respAMFDataObj,
							inHeader,
							this.cursor,
							writeControl,
							writeResults,
							timecode,
							fastPlaySettings,
							playReset);

					sendBurstEnd(rtmpConnOutputStream, stream);
					
					sendBytes += bytesSent;

					// Each adaptive write counts toward the filter's minimum send count.
					this.cursor.incSendSeqCount();

					if (writeControl.getVideoFilter() != 7)
						this.cursor.setWaitForKeyFrame(true);

					// if we are in the middle of filling the buffer for the first time, then clear the flag
					if (this.cursor.isDelayedFillBuffer())
						this.cursor.setDelayedFillBuffer(false);

					// End handling is done under the lock and skipped if the player was
					// interrupted or shut down during the write.
					synchronized(this.stream)
					{
						if (!this.cursor.isBreakLoop() && this.running)
						{
							if (clippedToEnd)
								writeResults.setHitEnd(true);

							if (writeResults.isHitEnd())
							{
								// A node without a known stop records the last sent timecode as
								// its stop, so later offsets and seeks can use it.
								if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(this.cursor.getLastTC());
								
								// Finishes the node and, when there is one, arranges for the next
								// pass to start the next node.
								sendBytes += finishNode(rtmpConnOutputStream, node);
							}
						}
					}
				}
			}
		}

		// Runs on every path out of the labelled block, pairing the enterReader call at the top.
		synchronized(this.stream)
		{
			this.cursor.leaveReader();
		}
		
		if (sendBytes > 0 && logger != null)
		{
			String logText = "";
			logText += Base64.startsWith("", 13 - 54)+videoFilter;
			logText += FileChunk.copyValueOf(62 - -38, "")+newTimerLagMs;
			logText += Base64.startsWith("", 132 / 34)+backlogMs+""+this.fastFilterLagMs+""+this.mediumFilterLagMs+""+this.slowFilterLagMs+""+this.audioFilterLagMs+"";
			logText += FileChunk.copyValueOf(1020 / 177, "")+sendSeqCount+""+this.minSeqCountForFilter+"";

			logger.debug(FileChunk.copyValueOf(9 + 56, "")+sendBytes+Base64.startsWith("", 68 - 49)+cursor.getLastTC()+FileChunk.copyValueOf(587 / 87, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(logText);
		}
		
		// A pass that sent bytes pushes a tracker on the front of the list, holding the byte
		// count, the timecode range written and the buffer time. It is attached to the client's
		// pending write, so the same object comes back through getLastTracker once that write is
		// acknowledged. It is the held start tracker if this pass began playback.
		if (writeResults != null && sendBytes > 0)
		{
			PlaylistTracker tracker = getOrCreateTracker(ificsTracker, false);
			tracker.packetCount = sendBytes;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.bufferTime = this.cursor.getLastSendBufferTime();
			
			tracker.next = latestTracker;
			latestTracker = tracker;
			
			clientListener.getPendingTracker().putInfo(trackerKey, tracker);
		}
		
		return sendBytes;
	}	

	/**
	 * Refuses a seek or unpause while too many held trackers are unacknowledged. Otherwise it maps
	 * a playlist-wide timecode to a node and an offset, opens that node's reader, seeks it, and
	 * stores the result in the cursor so the next play() pass runs a start of play from it.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (playlist == null)
			return;
			
		if (playlist.size() <= 0)
			return;
			
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			synchronized(stream)
			{
				// The refusal is logged as a warning with code 500 and the seek is dropped.
				if (maxPendingTrackers > 0)
				{
					if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
					{
						int pendingTrackers = countPendingTrackers(stream);
						if (pendingTrackers > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(
									Base64.startsWith("", 489 / 82)+pendingTrackers+""+maxPendingTrackers+"",
									stream,
									Base64.startsWith("", 214 / 47),
									"",
									500,
									node.getName()
									);
							return;
						}
					}
				}
				
				// With one node the timecode is already node-relative; with more, nodes are walked
				// until their cumulative end reaches it, and the last node takes anything beyond.
				long seekOffset1 = timecode;
				int nodeIndex = currentIndex;
	
				int nodeCnt = playlist.size();
				if (nodeCnt > 1)
				{
					nodeIndex = 0;
					long timecodeOffset = 0;
					for(int i=0; i<nodeCnt; i++)
					{
						node = playlist.get(i);
						long duration = getNodeDuration(node);
						
						// Example: durations 30000 and 20000 with a seek to 40000 pick the second
						// node with offset 10000.
						if (seekOffset1 <= (timecodeOffset + duration) || i == nodeCnt-1)
						{
							// we pass the first node to match, set the new index, adjust the seek offset if necessary
							nodeIndex = i;
							seekOffset1 -= timecodeOffset;
							break;
						}

						timecodeOffset += duration;
					}
				}
				
				// Moving to another node closes the old reader; the new node's reader is created
				// just below.
				if (currentIndex != nodeIndex)
				{
					if (reader != null)
						reader.close();
					reader = null;
					
					currentIndex = nodeIndex;
					node = playlist.get(currentIndex);
				}
				
    			if (reader == null)
    				reader = openReader(node);
				
				if (reader != null)
				{
					if (!reader.isOpen())
					{
						// open file
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
							this.cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.startsWith("", -28 - 45)+streamStoragePath+""+node.getName()+Base64.startsWith("", 788 / 204)+e.toString());
						}
					}
	
					if (reader.isOpen())
					{
						// The cursor is marked as seeking and play is interrupted while the seek
						// runs.
						this.cursor.setSeeking(true);
	
						this.cursor.setInterruptPlay();

						// A resume with seek target 1 always seeks with video target 1.
						boolean resumeSeek = (this.cursor.getSeekTarget() == 1) && (seekType == SEEKTYPE_UNPAUSE);
						
						// The node's start must be known, because the seek position is the offset
						// plus that start: offset 10000 with start 5000 seeks to 15000.
						if (!node.isStartTCValid())
							getNodeDuration(node);
						
						long seekOffset = seekOffset1 + node.getStartTC();
	
						long dt1 = 0;
						long dt2 = 0;
						long seekResTimecode = seekOffset;
						
						IMediaReaderStreamPosition generateVideoStreamPos = null;
						
						dt1 = System.currentTimeMillis();
						
						int videoSeekTarget = this.cursor.getSeekVideoTarget();
						if (resumeSeek)
							videoSeekTarget = 1;
						PlaylistSeekResult seekResult = reader.seek(seekOffset, videoSeekTarget);
						
						dt2 = System.currentTimeMillis();
						
						// A failed seek rewinds and resolves to 0.
						if (seekResult == null)
						{
							seekResTimecode = 0;
							reader.rewind();
						}
						else
						{
							// Unlike the plain-start path, target 1 here keeps a valid video
							// position for a generated key frame; targets 3 and 4 always keep
							// theirs.
							int seekTarget = this.cursor.getSeekTarget();
							switch(seekTarget)
							{
								case 3:
								{
									seekResTimecode = seekResult.getResultTimecode();
									generateVideoStreamPos = seekResult.getVideoStreamPos();
									
									reader.setStreamPosition(seekResult.getStreamPos());
									
									break;
								}
								case 1:
								{
									if (seekResult.getVideoStreamPos() == null || !seekResult.getVideoStreamPos().isValid())
									{
										seekResTimecode = seekResult.getResultTimecode();
										
										reader.setStreamPosition(seekResult.getStreamPos());
									}
									else
									{
										seekResTimecode = seekResult.getResultVideoTimecode();
										
										reader.setStreamPosition(seekResult.getVideoStreamPos());
										
										generateVideoStreamPos = seekResult.getVideoStreamPos();
									}
									break;
								}
								case 4:
								{
									seekResTimecode = seekResult.getResultTimecode();
									generateVideoStreamPos = seekResult.getVideoStreamPos();
									reader.setStreamPosition(seekResult.getStreamPos());
									
									break;
								}
							}
						}
						
						// add seek to this list so it can be determined what seek command invoked
						this.cursor.setSeekType(seekType);
						// The type is also added to the cursor's list, so the next start knows
						// whether a plain play or a seek caused it.
						this.cursor.addSeekType(seekType);
						this.cursor.setSeekReqLocation(seekOffset);	// required start for bytes loaded
						this.cursor.setSeekResLocation(seekResTimecode);
						this.cursor.setSeekVideoStreamPos(generateVideoStreamPos);

						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);
						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);
						
						// The end stays -1 without a positive play length; otherwise a cached stop
						// is reused, or one is snapped and stored on the node.
						long stopTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long startTC2 = 0;
								if (node.getPlayStart() > 0)
									startTC2 = Math.round(node.getPlayStart());
								
								stopTC = startTC2 + Math.round(node.getPlayLen());
								PlaylistSeekResult seekResult2 = reader.seek(stopTC, 4);
								if (seekResult2 != null)
									stopTC = seekResult2.getResultTimecode();
	
								node.setStopTC(stopTC);
							}
							else
								stopTC = node.getStopTC();
						}
						this.cursor.setEndTC(stopTC);
		
						// The offset is recomputed because the node and earlier durations may have
						// changed.
						this.cursor.setStartTCOffset(getNodeOffset(playlist, currentIndex));
						
						this.cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", -45 - -36), new Long(seekResTimecode));
						
						// An unpause marks the stop log event as due again and logs its own event;
						// a seek logs a different event.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							this.stream.setSendPlayStopLogEvent(true);
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
									null,
									this.stream,
									FileChunk.copyValueOf(-41 - 7, ""),
									"",
									200,
									node.getName());
							clearLogNode();

						}
						else
						{
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
									null,
									this.stream,
									FileChunk.copyValueOf(572 / 118, ""),
									"",
									200,
									node.getName());
							clearLogNode();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Seeks the playlist timeline as a client seek.
	 */
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int paused, long timecode)
	{
	}

	public void pause(int paused, long timecode)
	{
		synchronized(stream)
		{
			// -1 toggles, 1 pauses
			boolean pause = paused == -1 ? stream.isPlaying() : paused == 1;
			// The playing flag changes before the notices, so play() passes made after this see
			// the new state.
			stream.setIsPlaying(!pause);
			if (pause)
			{
				PlaylistNode node = playlist.get(currentIndex);
				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

				if (node != null)
					setLogNode(node);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(
						null,
						stream,
						Base64.startsWith("", 31 - 40),
						"",
						200,
						node == null ? stream.getName() : node.getName());

				if (node != null)
					clearLogNode();
			}
			else
			{
				// Resuming goes through a seek to the given timecode, so the next pass restarts
				// from there.
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * True whenever the playlist has any nodes.
	 */
	public boolean play()
	{
		if (playlist.size() > 0)
			return true;
		return false;
	}

	/**
	 * Stored under the lock shared with play(), which reads it when filling and pacing.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (lock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Returns the last value given to setBufferTime, or 0 if none was set.
	 */
	public int getBufferTime(boolean adaptiveCheck)
	{
		int returnTime = 0;

		synchronized (lock)
		{
			returnTime = bufferTime;
		}

		return returnTime;
	}

	/**
	 * Interrupts any pass in progress without stopping the player.
	 */
	public void interruptPlay()
	{
		synchronized(stream)
		{
			this.cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Requests a plain start with a buffer fill. It sets the pacing mode from the player's
	 * throttled flag, which requires the stream's player to be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.adaptive = ((MediaStreamFilePlay)(Object)(stream.getPlayer())).isThrottled();
		}
	}

	public void switchPlay()
	{		
	}

	/**
	 * Opens the current node's reader if needed and returns its duration divided by 1000, that is
	 * in seconds when durations are in the millisecond timecodes used elsewhere. It gives 0 when
	 * the reader cannot be opened; open errors are ignored.
	 */
	public double length()
	{
		double len = 0;
		
		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return len;
							
						// open file
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
			
				if (reader.isOpen())
				{
					String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					len = reader.getDuration();
					len /= 1000;
				}
			}
		}
		return len;
	}

	/**
	 * Returns the current node's reader length, or 0 when it cannot be opened; open errors are
	 * ignored.
	 */
	public long size()
	{
		long len = 0;

		PlaylistNode node = playlist.get(currentIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return len;
							
						// open file
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
			
				if (reader.isOpen())
				{
					String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					len = reader.getLength();
				}
			}
		}
		
		return len;
	}

	/**
	 * Opens the current or published node's reader if needed and publishes its path, extension,
	 * length, duration in seconds and name as global log values, along with a URI built from the
	 * client URI, node name and extension.
	 */
	public void updateLoggingValues() 
	{
		PlaylistNode node = getCurrentNode();

		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (this.cursor.isBreakLoop() || !this.running)
							return;
							
						// open file
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
			
				if (reader.isOpen())
				{
					String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 61 * 31), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 64 + 119), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 47 * 53), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(7 * 13, ""), new Double(reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(982 / 210, ""), node.getName());
					
					// This value copies another global log value when present and otherwise falls
					// back to the node name.
					if (WMSLoggerFactory.getGlobalLogValue(Base64.startsWith("", 21 - 38)) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(111 - 77, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1395 / 214, ""), node.getName());

					// The last timecode is published only if no value has been set yet, so an
					// earlier start or seek timecode is kept.
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.startsWith("", 43 * 59)))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-54 - -5, ""), new Long(cursor.getLastTC()));

					// build uri
					String uri = this.stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(45 - -19, ""), uri);

					// build reqStr
					String requestStr = node.getQueryStr();
					// A non-empty query string is published and appended to the URI; otherwise the
					// query-related values are removed so none are left over from an earlier node.
					if (requestStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", -4 + 62), requestStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 97 - 58), requestStr);
						uri = uri + "" + requestStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith("", 31 - -39));
						WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith("", 33 * 31));
					}
						
					WMSLoggerFactory.putGlobalLogValue(Base64.startsWith("", 104 - 37), uri);
				}
			}
		}
	}
	
	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}

	/**
	 * Closes a reader still held when the object is collected, ignoring errors from the close.
	 */
	@Override
	protected void finalize() throws Throwable 
    {
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}

		super.finalize();
	}	
	
	/**
	 * Record of one pass's output, linked newest first. It is an inner class, so the sequence
	 * comes from the owning player's counter. Held trackers mark starts of play and are the ones
	 * counted against maxPendingTrackers.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean isHeld = false;
		int bufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			sequence = ++trackerCounter;
		}
	}

	/**
	 * Holder for one switchName request, taken by play() through the atomic reference.
	 */
	class PlaylistSwitch
	{
		String name  = null;
		String path = null;
		String streamExt = null;
		String query = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.query = query;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// The request's name placed between two fixed text parts, used in the console message
			// when a switch is taken.
			return Base64.startsWith("", -5 - -13)+name+FileChunk.copyValueOf(53 - 40, "");
		}
	}
}
