/*
 * Plays a playlist of file-backed nodes onto one media stream, one batch of packets per call to
 * play(...). Each call opens or reuses a reader for the node at nodeIndex and applies any queued
 * name switch. While the cursor is flagged to start, it runs a start pass: seek, notifications,
 * metadata and an initial buffer fill. Later calls throttle writes using wall-clock time and a
 * linked chain of PlaylistTracker records that estimate how far the writes run ahead of the
 * client. seekTo maps a playlist-wide time onto a node and flags the cursor so the next play call
 * restarts there; seek and pause route into it. Shared state is guarded by synchronizing on the
 * stream, and the client buffer time has its own lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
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
 * Holds per-stream playback state across many play calls; the stream given to the constructor is
 * also the monitor that every state change synchronizes on.
 */
public class PlaylistPlayer
{
	/**
	 * Seek types kept in the cursor. NONE starts at the node's own play start, SEEK restarts at
	 * the position resolved by seekTo, and UNPAUSE restarts at the position resolved when pause(0,
	 * t) calls seekTo. The start pass in play switches on this value to choose which notification
	 * it sends.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

    /**
     * Empty defaults mean no override: the constructor only parses these settings when the
     * property value is non-empty.
     */
    public static final String DEFAULT_SEEKTARGETSTR = "";
    public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

	/**
	 * Record of one play call that wrote bytes: byte count, first and last written timecodes, the
	 * client buffer time in force, and a link to the previous record. trackerHead is the newest
	 * record, and each one is also attached to the client's pending response tracker. The throttle
	 * can then find which write the client is still receiving.
	 */
	class PlaylistTracker
	{
		/**
		 * Sequence taken from the outer trackerCount, so records are numbered 1, 2, 3 in creation
		 * order for one player; comparing seq values tells which write is older.
		 */
		long seq = 0;
		long written = 0;
		long firstTC = -1;
		long lastTC = -1;
		/**
		 * True only for records created on a start pass; countPendingTrackers and the throttle's
		 * backlog count consider only these.
		 */
		boolean counted = false;
		int bufferTime = 0;
		PlaylistTracker previous = null;

		/**
		 * Inner, non-static class, so each record bumps the owning player's counter and takes the
		 * new value as its seq.
		 */
		public PlaylistTracker()
		{
			trackerCount++;
			seq = trackerCount;
		}

	}

	/**
	 * Pending request to change the file being played. switchName queues it and play consumes it
	 * once; play builds a temporary node from its name and stream extension.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String label = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;

		public PlaylistSwitch(String name, String label, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.label = label;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			// Text form is the switch name placed between two fixed strings.
			return Base64.split(62 - -18, "") + name + Base64.split(19 * 47, "");
		}
	}

	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Playback position and flags shared by play, seekTo and the control methods; read and changed
	 * under the stream lock except in the packet-writing phases.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played. When the playlist ends it is clamped to the last index, so
	 * playlist.get(nodeIndex) in pause, length and size stays in range.
	 */
	private int nodeIndex = 0;
	private boolean playlistEnded = false;

	/**
	 * Scratch buffer for StreamUtils.directOutput, grown by ensureBuffer to at least the current
	 * chunk size and reused for every packet.
	 */
	private byte[] outputBuffer = null;
	/**
	 * Five-int header handed to StreamUtils.directOutput: slot 0 is the type code (8 for the empty
	 * packets sent with the audio object, 18 for metadata), slot 1 is the payload length, and slot
	 * 2 is the timecode truncated to 32 bits.
	 */
	private int packetHeader[] = null;
	/**
	 * Separate lock for bufferTime, so setBufferTime from another thread does not need the stream
	 * monitor.
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;

	/**
	 * Cleared by shutdown; each locked section of play, length, size and updateLoggingValues
	 * checks it together with cursor.isBreakLoop() and bails out when it is false.
	 */
	private boolean active = true;
	/**
	 * Copied from the stream's player in startPlay. When false, each later pass writes a fixed
	 * currentAudioBuffer ms ahead instead of the clock-based amount.
	 */
	private boolean throttled = true;
	/**
	 * Set once a start, seek or unpause notification has been sent, meaning a stop notification is
	 * owed for the node. The end-of-node path, the flush-stream path or the next start pass
	 * consumes it.
	 */
	private boolean pendingPlayStop = false;

	/**
	 * When true, the throttle never filters audio or video, whatever spare it estimates.
	 */
	private boolean ignoreSeekSeq = false;
	/**
	 * Thresholds in ms of estimated spare (how far writes run ahead of the client) that choose
	 * video filters 3, 1 and 0 in the throttle.
	 */
	private int videoBufferLow = 1000;
	private int videoBufferMid = 2000;
	private int videoBufferHigh = 3000;
	/**
	 * Spare above this turns on the audio filter; it defaults to videoBufferHigh, including a
	 * configured value of it.
	 */
	private int maxBufferHigh = videoBufferHigh;
	/**
	 * Number of write sequences since the last start that must pass before any spare-based filter
	 * applies.
	 */
	private int seqCountThreshold = 2;
	/**
	 * Configured buffer values copied into the current* fields at each start; the current* values
	 * set the fill target, the minimum write-ahead and the cut-off for being too far ahead.
	 */
	private int normalBufferTime = 2000;
	private int normalAudioBuffer = 2000;
	private int normalVideoBuffer = 1000;
	private int currentBufferTime = 0;
	private int currentAudioBuffer = 0;
	private int currentVideoBuffer = 0;
	/**
	 * Cap in ms on the initial fill target and on the write-ahead amount of a throttled pass.
	 */
	private int maxBufferMs = 8000;

	private long trackerCount = 0;
	/**
	 * Seq of the tracker created by the most recent start pass, or -1 after construction or
	 * reset(true); the throttle uses it to tell writes of the current start from older ones.
	 */
	private long lastTrackerSeq = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Filter chosen by the previous throttle pass, kept only so a change can be logged.
	 */
	private int lastVideoFilter = 7;
	private long spareCounter = 0;
	/**
	 * seekTo rejects a seek or unpause while more counted trackers than this are still pending at
	 * the client; 0 or below turns the check off.
	 */
	private int maxActiveTrackers = 4;
	/**
	 * Atomic so switchName can queue from another thread without the stream lock. play takes it
	 * with getAndSet(null), so each request is applied at most once; a second switchName before
	 * then replaces the first.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * Client capabilities, worked out once on the first play pass with an open reader
	 * (capsPending) and kept afterward; burstAllowed comes from a stream property and gates
	 * burstCapable.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean burstAllowed = true;
	private boolean capsPending = true;

	/**
	 * The stream must be non-null: the constructor synchronizes on it before any other use, and
	 * synchronizing on null throws NullPointerException.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.packetHeader = new int[5];
		this.bufferTimeLock = new Object();

		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug is enabled; a null logger means every debug line
		// below is skipped.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		// read the player tuning and seek target settings from the stream properties

		if (this.stream != null)
		{
			String seekTargetStr = "";
			String seekVideoTargetStr = "";

			WMSProperties props = this.stream.getProperties();

			// Each setting is read with the field's current value as the default, so a missing
			// property keeps the initializer's value.
			seekTargetStr = props.getPropertyStr(JSON.indexOf("", 49 - -50), DEFAULT_SEEKTARGETSTR); 
			seekVideoTargetStr = props.getPropertyStr(Base64.split(53 * 11, ""), DEFAULT_SEEKVIDEOTARGETSTR);

			ignoreSeekSeq = props.getPropertyBoolean(Base64.split(43 * 11, ""),ignoreSeekSeq);
			videoBufferLow = props.getPropertyInt(Base64.split(651 / 130, ""),videoBufferLow);
			videoBufferMid = props.getPropertyInt(JSON.indexOf("", 55 * 55),videoBufferMid);
			videoBufferHigh = props.getPropertyInt(JSON.indexOf("", 12 - 6),videoBufferHigh);
			// maxBufferHigh first takes the (possibly configured) videoBufferHigh and may then be
			// replaced by its own property. If only videoBufferHigh is set to 5000, maxBufferHigh
			// also becomes 5000.
			maxBufferHigh = videoBufferHigh;
			maxBufferHigh = props.getPropertyInt(JSON.indexOf("", -22 - 50),maxBufferHigh);
			seqCountThreshold = props.getPropertyInt(JSON.indexOf("", 32 - 28),seqCountThreshold);
			maxActiveTrackers = props.getPropertyInt(Base64.split(7 + 47, ""),maxActiveTrackers);
			normalBufferTime = props.getPropertyInt(JSON.indexOf("", 1583 / 232),normalBufferTime);
			normalAudioBuffer = props.getPropertyInt(Base64.split(94 + 16, ""),normalAudioBuffer);
			normalVideoBuffer = props.getPropertyInt(JSON.indexOf("", 1139 / 218),normalVideoBuffer);
			maxBufferMs = props.getPropertyInt(JSON.indexOf("", 705 / 133),maxBufferMs);

			burstAllowed = props.getPropertyBoolean(JSON.indexOf("", 23 * 13),burstAllowed);

			// The working buffer values start at the configured ones; play resets them the same
			// way at every start pass.
			currentBufferTime = normalBufferTime;
			currentAudioBuffer = normalAudioBuffer;
			currentVideoBuffer = normalVideoBuffer;

			if (logger != null)
			{
				logger.debug(Base64.split(114 - 57, "")+ignoreSeekSeq);
				logger.debug(JSON.indexOf("", 32 + 112)+videoBufferLow);
				logger.debug(JSON.indexOf("", 84 + 7)+videoBufferMid);
				logger.debug(Base64.split(110 - 94, "")+videoBufferHigh);
				logger.debug(Base64.split(3 * 51, "")+maxBufferHigh);
				logger.debug(Base64.split(419 / 136, "")+seqCountThreshold);
				logger.debug(Base64.split(33 - -51, "")+maxActiveTrackers);
				logger.debug(JSON.indexOf("", 17 + 59)+normalBufferTime);
				logger.debug(Base64.split(121 - 109, "")+normalAudioBuffer);
				logger.debug(Base64.split(-40 + 47, "")+normalVideoBuffer);
				logger.debug(JSON.indexOf("", 54 - 16)+maxBufferMs);
			}

			// The seek target text is trimmed and compared case-insensitively against three fixed
			// values. Each match sets both a seek target (1, 3 or 4) and a matching video seek
			// target on the cursor; any other text is logged as an error and leaves the cursor's
			// own defaults.
			if (seekTargetStr != null && seekTargetStr.isEmpty() == false)
			{
				if (seekTargetStr.trim().equalsIgnoreCase(Base64.split(263 / 46, "")))
				{
					cursor.setSeekTarget(1);
				    cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.split(27 * 7, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.split(19 + 37, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.indexOf("", 14 - 43)+seekTargetStr);
				}

				if (logger != null)
					logger.debug(Base64.split(1428 / 217, "")+seekTargetStr);
			}
		
			// Parsed after the seek target and compared without trimming, so a recognized value
			// here replaces the video target that the block above chose. For example, a seek
			// target that set video target 3 followed by a video setting that maps to 1 leaves 1.
			if (seekVideoTargetStr != null && seekVideoTargetStr.isEmpty() == false)
			{
				if (seekVideoTargetStr.equalsIgnoreCase(JSON.indexOf("", 63 * 17)))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.split(-30 - 43, "")))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.split(40 + 38, "")))
					cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.split(282 / 72, "")+seekVideoTargetStr);
				}

				if (logger != null)
					logger.debug(JSON.indexOf("", 21 - -50)+seekVideoTargetStr);
			}
		}

	}

	/**
	 * True when the stream has a client and its version test returns a non-negative result; with
	 * no client it is false. play calls this at most once per player, through capsPending.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Same test as burst capability; the result decides whether seekTo seeks the reader again on
	 * an unpause or resumes at the requested location.
	 */
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes ahead of a batch of packets, only when burstCapable.
	 * Protocol 4 outputs go through the session's wrapWrite and all others get a plain write. Any
	 * exception is ignored, so the packet writes that follow still go ahead.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] startBurstBytes = stream.getBurstStartStop(true);
			try
			{
				// The output's protocol decides whether the marker bytes need the session wrapper.
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, startBurstBytes, 0, startBurstBytes.length);
				}
				else
				{
					outputStream.write(startBurstBytes);
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Closing marker for sendBurstStart; play sends it only after a batch for which a start marker
	 * was written (wroteAny).
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] stopBurstBytes = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, stopBurstBytes, 0, stopBurstBytes.length);
				}
				else
				{
					outputStream.write(stopBurstBytes);
				}
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * Only queues the request; the reader swap happens on the next play call, which aligns it with
	 * the video already written.
	 */
	public void switchName(String name, String label, String streamExt, String queryStr, double start, double length, int reset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, label, streamExt, queryStr, start, length, reset));
	}

	/**
	 * Puts the node into the global log values so the log call that follows can pick it up; each
	 * caller clears it right after logging.
	 */
	private final void setNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 1060 / 175), node);
	}
	
	/**
	 * Prefers a node already placed in the global log values (by setNodeLogValue) and falls back
	 * to the playlist entry at nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;

		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(JSON.indexOf("", 21 * 55));
		if (node == null)
			node = playlist.get(nodeIndex);

		return node;
	}

	private final void clearNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.indexOf("", -36 - -38));
	}

	/**
	 * Reallocates only when there is no buffer or the current one is smaller than size. The buffer
	 * never shrinks and old contents are not kept: asking for 4096 and then 128 keeps the
	 * 4096-byte array.
	 */
	private final void ensureBuffer(int size)
	{
		boolean exists = false;

		if (outputBuffer == null)
			exists = true;
		else if (outputBuffer.length < size)
			exists = true;
		
		if (exists)
			outputBuffer = new byte[size];
	}

	/**
	 * Under the stream lock: interrupts the cursor, marks the player inactive, and closes and
	 * drops the reader. A play call in progress stops at its next locked check.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			this.active = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * With clear set, rewinds to the first node, closes the reader, drops the tracker chain and
	 * flags the cursor so the next start pass sends a playlist-reset notification. In every case
	 * playlistEnded is cleared so finishNode works again.
	 */
	public void reset(boolean clear)
	{
		synchronized (stream)
		{
			if (clear)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				this.lastTrackerSeq = -1;
				this.trackerHead = null;
				this.lastVideoFilter = 7;
			}
			this.playlistEnded = false;
		}
	}

	/**
	 * Flags the cursor so the next play call runs the start pass and the initial buffer fill.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Writes nothing and returns 0 without a reader. Otherwise it sends a type-18 response message
	 * first, then each metadata buffer from the reader as a type-18 packet at currentTimecode. The
	 * return value includes all bytes, but totalsArray slots 4 (bytes) and 5 (packets) count only
	 * the metadata packets.
	 */
	public int sendMetadata(OutputStream outputStream, long[] totalsArray, AMFObj tmpAMFObjAudio, long currentTimecode)
	{
		int written = 0;

		if (reader == null)
			return written;

		List<ByteBuffer> metadataList = reader.getMetadata();

		if (metadataList != null)
		{
			// The scratch buffer must hold at least one chunk before StreamUtils.directOutput uses
			// it.
			int chunkSize = cursor.getWriteControl().getChunkSize();
			
			ensureBuffer(chunkSize);
			
			// send a seek message ahead of the metadata
			
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			
			respFunc.createSeekMessage(Base64.split(1 + 93, ""));
			respFunc.setSrc(stream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(currentTimecode);
			
			AMFDataObj respObj = new AMFDataObj();
			
			respObj.put(JSON.indexOf("", 19 * 13), new AMFDataItem(Base64.split(-37 - -36, "")));
			
			respFunc.addBody(respObj);
			
			written += respFunc.write(outputStream, true, chunkSize);
			
			// send any metadata from the file
			
			for (ByteBuffer metadata : metadataList)
			{
				// array() returns the whole backing array regardless of position and limit, and
				// requires an array-backed buffer.
				byte[] metadataArray = metadata.array();
				
				packetHeader[0] = 18;
				packetHeader[1] = metadataArray.length;
				// The timecode keeps only its low 32 bits: 0x100000005 becomes 5.
				packetHeader[2] = (int)(currentTimecode & 0xffffffffL);

				int wrote = StreamUtils.directOutput(metadataArray, packetHeader, true, stream.getSrc(), outputStream, tmpAMFObjAudio, outputBuffer, chunkSize);
				written += wrote;
				totalsArray[4] += wrote;
				totalsArray[5]++;
			}
		}
		
		return written;
	}

	/**
	 * End-of-node entry used by play: always asks advanceOrStop to move on to the next node.
	 */
	private final int finishNode(OutputStream outputStream, PlaylistNode node)
	{
		return advanceOrStop(outputStream, node, true);
	}

	/**
	 * Does nothing once playlistEnded is set, so repeated calls after the end write nothing. With
	 * moveToNext, it logs the stop event if owed and advances nodeIndex. It then either ends the
	 * playlist or closes the reader and resets the cursor so the next play call opens the
	 * following node. Without moveToNext it only sends an owed stop and resets the cursor. Returns
	 * bytes written.
	 */
	private final int advanceOrStop(OutputStream outputStream, PlaylistNode node, boolean moveToNext)
	{
		String nodeName = node.getName();
		long timecode = 0;
		boolean pendingPlayStatus = false;
		int written = 0;

		if (playlistEnded == false)
		{
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

			if (moveToNext)
			{
				// The stop log event and action-stop notice are sent once per started node;
				// clearing the stream flag prevents a repeat.
				if (stream.isSendPlayStopLogEvent())
				{
					setNodeLogValue(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(45 - -13, ""), "", 200, nodeName);
					clearNodeLogValue();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBuffer(chunkSize);

				nodeIndex++;

				// Past the last node: an empty audio packet carries the final playlist-wide
				// timecode. If a start was announced, status 2 and a stop follow.
				if (nodeIndex >= playlist.size())
				{
					// Playlist-wide timecode: a node-local last timecode of 4000 in a node whose
					// offset is 10000 gives 14000.
					timecode = cursor.getLastTC()+cursor.getStartTCOffset();
					pendingPlayStatus = pendingPlayStop;
					pendingPlayStop = false;

					if (logger != null)
						logger.debug(Base64.split(68 + 126, "")+cursor.getLastTC()+Base64.split(-5 - 34, "")+timecode);

					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(timecode & 0xffffffffL);
					written += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), outputBuffer, chunkSize);

					if (pendingPlayStatus)
					{
						written += stream.sendPlayStatus(outputStream, timecode, 2, 0.0, 0.0);

						if (logger != null)
							logger.debug(JSON.indexOf("", 1306 / 232)+cursor.getLastTC()+JSON.indexOf("", 35 * 49)+timecode);

						written += stream.sendPlayStop(outputStream, timecode, nodeName);
					}

					// Clamp back to the last node so later playlist.get(nodeIndex) calls stay in
					// range.
					nodeIndex = playlist.size() -1;
					playlistEnded = true;
				}
				else
				{
					timecode = cursor.getLastTC()+cursor.getStartTCOffset();
					// Between nodes no stop is sent. Clearing the flag keeps the next node's start
					// pass from sending a stop for this node before its own play start.
					pendingPlayStop = false;

					if (logger != null)
						logger.debug(JSON.indexOf("", 126 - 23)+cursor.getLastTC()+JSON.indexOf("", 1423 / 207)+timecode);

					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(timecode & 0xffffffffL);
					written += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), outputBuffer, chunkSize);
					written += stream.sendPlayStatus(outputStream, timecode, 1, 0.0, 0.0);

					// The reader belongs to the finished node; play creates a reader for the new
					// nodeIndex when it finds none.
					if (reader != null)
						reader.close();
					reader = null;

					// The cursor reset is followed by start and absolute-timecode flags, so the
					// next play runs a full start pass and re-sends the absolute audio timecode.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Stop-without-advance: the owed stop, if any, is sent at the current
				// playlist-wide timecode.
				timecode = cursor.getLastTC()+cursor.getStartTCOffset();
				pendingPlayStatus = pendingPlayStop;
				pendingPlayStop = false;

				if (pendingPlayStatus)
				{
					if (logger != null)
						logger.debug(JSON.indexOf("", 21 * 19)+cursor.getLastTC()+Base64.split(751 / 109, "")+timecode);

					written += stream.sendPlayStop(outputStream, timecode, nodeName);
				}
				cursor.reset();
			}
		}
		
		return written;
	}

	/**
	 * Creates a reader without opening the media; play, seekTo, length and size open it lazily.
	 */
	private final IMediaReader createReader(PlaylistNode node)
	{
		return openReader(node, false);
	}

	/**
	 * Picks a reader from the factory by the node's stream extension in lower case and returns
	 * null when none matches, so the extension must be non-null. The reader is initialized with
	 * the storage path and node name and opened only when openMedia is set. The caller owns the
	 * returned reader and must close it.
	 */
	private final IMediaReader openReader(PlaylistNode node, boolean openMedia)
	{
		IMediaReader reader = null;

		String streamExt = node.getStreamExt();
		streamExt = streamExt.toLowerCase();

		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (reader != null)
		{
			IApplicationInstance appInstance =  stream.getStreams().getAppInstance();
			String storageDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());
			if (openMedia)
				reader.open(storageDir, node.getName());
		}
		
		return reader;
	}
	
	/**
	 * Works out and caches the node's start and stop timecodes, then returns stop minus start,
	 * clamped at 0. Each seek opens and closes a temporary reader, so an uncached node costs file
	 * opens. Example: play start 2300 and length 5000, with seeks landing at 2000 and 7400, give
	 * 5400.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;
		IMediaReader durationReader = null;
		long playStart = 0;
		long startTC = 0;
		long stopTC = 0;
		
		// Start uses a mode-1 seek to the rounded play start when one is set; otherwise it is 0. A
		// failed seek keeps the requested value.
		if (node.isStartTCValid() == false)
		{
			playStart = 0;
			if (node.getPlayStart() > 0)
				playStart = Math.round(node.getPlayStart());
		
			startTC = playStart;
		
			if (node.getPlayStart() > 0)
			{
				if (durationReader == null)
					durationReader = openReader(node, true);
				
				PlaylistSeekResult seekResult = durationReader.seek(playStart, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}
	
			node.setStartTC(startTC);
		}
		
		// Stop uses a mode-4 seek to play start plus play length when a length is set; otherwise
		// it is the full media duration from the reader.
		if (node.isStopTCValid() == false)
		{	
			if (node.getPlayLen() > 0)
			{
				stopTC = 0;
				if (node.getPlayStart() > 0)
					stopTC = Math.round(node.getPlayStart());
		
				stopTC = stopTC + Math.round(node.getPlayLen());
		
				if (durationReader == null)
					durationReader = openReader(node, true);
				PlaylistSeekResult seekResult = durationReader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				if (durationReader == null)
					durationReader = openReader(node, true);				
				stopTC = durationReader.getDuration();
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}
			
			node.setStopTC(stopTC);
		}

		// A stop earlier than the start gives a zero duration rather than a negative one.
		duration = node.getStopTC() - node.getStartTC();
		
		if (duration < 0)
			duration = 0;
		
		return duration;
	}

	/**
	 * Sum of the durations of all nodes before nodeIndex, minus that node's own start timecode.
	 * Adding a node-local timecode then gives a playlist-wide one: durations 10000 and 5000 with a
	 * third node starting at 1500 give 13500, so local 1500 maps to 15000. Reads this.playlist and
	 * may cache start and stop timecodes on the earlier nodes.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		
		for(int n=0; n<nodeIndex; n++)
		{
			PlaylistNode node = this.playlist.get(n);
			long duration = getNodeDuration(node);
			offset += duration;
		}

		offset -= this.playlist.get(nodeIndex).getStartTC();
		
		return offset;
	}

	/**
	 * Returns the given tracker unchanged when there is one, leaving its counted flag as it was;
	 * otherwise it creates one with the given flag.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean counted)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.counted = counted;
		}
		return tracker;
	}
	
	/**
	 * Finds the seq of the tracker the client's last response tracker carries for this stream,
	 * then walks back from the record before trackerHead. It counts counted records whose seq is
	 * at least that one. With no pending record, pendingSeq stays -1 and every counted record
	 * behind the head is counted. Errors are logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count = 0;

		try
		{
			long pendingSeq = -1;
			
		 	if (stream != null)
			{
				String trackId = Base64.split(508 / 86, "")+stream.getSrc();

				Client client = (Client)stream.getClient();
				if (client != null)
				{
					// find the oldest pending entry in the stream tracker
					
					ClientWriteListener clientWriteListener = client.getWriteListener();
					if (clientWriteListener != null)
					{
						ClientResponseTracker streamTracker = clientWriteListener.getLastTracker();
						if (streamTracker != null)
						{
							PlaylistTracker pending = (PlaylistTracker)streamTracker.getInfo(trackId);
							if (pending != null)
							{
								pendingSeq = pending.seq;
							}
						}
					}
				}
			}

			if (trackerHead != null)
			{
				PlaylistTracker prev = trackerHead.previous;
				// Records are ordered newest first, so the walk can stop at the first one older
				// than the pending write.
				while(prev != null && prev.seq >= pendingSeq)
				{
					if (prev.counted)
						count++;
					
					prev = prev.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.indexOf("", 714 / 132), e);
		}
		return count;
	}

	/**
	 * One pass of playback, returning the bytes written. It returns 0 with no nodes or when
	 * interrupted before entering. Once cursor.enterReader() has run, every path inside playBlock
	 * leaves through break rather than return, so leaveReader and the tracker bookkeeping at the
	 * end still run. Any new early exit there must also use break.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj tmpAMFObjAudio, AMFObj tmpAMFObjVideo, AMFObj tmpAMFObjProp, long[] totalsArray)
	{
		int written = 0;

		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// make sure current stream hasn't been interrupted
		
		synchronized (this.stream)
		{
			// A stopped or interrupted cursor returns before enterReader, so no leaveReader is
			// owed.
			if (cursor.isBreakLoop() || this.active == false)
				return 0;

			// keep track of the reader threads
			
			cursor.enterReader();
		}

		Client client = (Client)stream.getClient();
		
		// The chunk size is refreshed from the client on every pass, so ensureBuffer and the
		// packet writers follow changes in the client's send chunk size.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		int videoFilterLogValue = -1;
		long throttleSpareLogValue = -1;
		long pauseTimeLogValue = -1;
		long seqCountLogValue = -1;
		PlaylistTracker currentTracker = null;
		PlaylistReaderWriteResults results = null;

		ClientWriteListener clientWriteListener = client.getWriteListener();
		// Key under which this stream's tracker is attached to the client's response trackers; it
		// is built from a fixed prefix and the stream source.
		String trackId = Base64.split(41 * 63, "")+stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);
		// Labeled block: break playBlock skips the rest of the pass but still reaches leaveReader
		// and tracker recording.
		playBlock:
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
		
			if (reader != null)
			{
				// Opening is done under the lock and re-checks the interrupt first. The cursor is
				// reset before the open and flagged to start afterward.
				if (reader.isOpen() == false)
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || this.active == false)
							break playBlock;

						cursor.reset();
						String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
							cursor.setStartPlaying(true);
							// The not-found notice is sent at most once per node, tracked by a
							// flag on the node.
							if (reader.isOpen() == false && node.isSentStreamNotFound() == false)
							{
								written += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.split(-13 + 92, "")+storageDir+""+node.getName()+JSON.indexOf("", 51 * 37), e);
						}

						// A file that cannot be opened is finished straight away, moving to the
						// next node or ending the playlist.
						if (reader.isOpen() == false)
						{
							written += finishNode(outputStream, node);
							break playBlock;
						}
					}
				}
			
				// cursors used to track state
				
				PlaylistWriteControl writeControl = cursor.getWriteControl();				
				// The write limits are reset each pass; the results object lives on the cursor and
				// keeps totals such as packet counts and the hit-end flag.
				writeControl.reset();
				results = cursor.getWriteResults();
			
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();

				boolean fastPlay = true;
				if (fastPlaySettings == null)
					fastPlay = false;

				// Only play-reset values above 1 set the flag passed to the readers; 0 and 1 leave
				// it false.
				boolean playReset = false;
				if (node.getPlayReset() > 1)
					playReset = true;

				boolean skipWrite = false;
				
				int protocol = this.stream.getClient().getProtocol();
				if(protocol == 1 || protocol == 4)
					skipWrite = true;

				// determine if client is capable of supporting a burst start stop
				if (capsPending)
				{
					// Capability tests run once; burst capability is tested only when the property
					// allows bursts.
					if (burstAllowed)
						burstCapable = isBurstCapable(this.stream);
					smartPauseCapable = isSmartPauseCapable(this.stream);
					capsPending = false;
				}

				// Applies a queued switch. With nothing written yet (last timecode 0 or below),
				// the new reader simply replaces the old one. Otherwise the new file is seeked to
				// the last video timecode, the old reader writes up to the point found, and the
				// readers are swapped there. Without a video timecode or a video position, the
				// switch is dropped and its reader closed.
				PlaylistSwitch pendingSwitch = this.pendingSwitch.getAndSet(null);
				if (pendingSwitch != null)
				{
					IMediaReader switchReader = null;
					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(pendingSwitch.name);
					switchNode.setStreamExt(pendingSwitch.streamExt);
	
					// A temporary node carries only the new name and extension, enough for
					// openReader to build and open a reader.
					switchReader = this.openReader(switchNode, true);
					if (switchReader != null)
					{
						long timecode = cursor.getLastTC();
						long videoTC = cursor.getLastVideoTC();
						if (timecode <= 0)
						{
							// if nothing has been written, swap in the new reader/file
							
							node.setName(pendingSwitch.name);
							node.setStreamExt(pendingSwitch.streamExt);
							if (reader != null)
								reader.close();
							reader = switchReader;
							switchReader = null;
						}
						else
						{
							// without any video written, don't attempt aligning streams
							boolean noAudioVideo = false;
							// Some output but no video timecode: there is nothing to align the new
							// file to, so no switch happens.
							if ((timecode > 0) && videoTC <= 0)
								noAudioVideo = true;
							
							if (noAudioVideo == false)
							{
								if (logger != null)
									logger.debug(Base64.split(100 + 57, "")+videoTC);
								
								// Mode-2 seek in the new file. If the last video timecode is 12000
								// and the seek lands at 12480, the old reader writes up to 12480
								// and the new reader continues from there.
								PlaylistSeekResult seekResult = switchReader.seek(videoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition newStreamPos = seekResult.getVideoStreamPos();
									if (newStreamPos != null)
									{
										long startSwitchTC = seekResult.getResultVideoTimecode();
										if (logger != null)
											logger.debug(Base64.split(81 - 80, "")+videoTC+""+startSwitchTC);

										// The old reader may only write up to the timecode where
										// the new file picks up, so the two do not overlap.
										writeControl.setMaxTC(startSwitchTC);
										int advanceWritten = (int)reader.writePackets(stream, outputStream, tmpAMFObjAudio, tmpAMFObjVideo, tmpAMFObjProp, cursor, writeControl, results, totalsArray, fastPlaySettings, playReset);
										written += advanceWritten;
	
										// record the sendSeq for each increment
										
										cursor.incSendSeqCount();
										
										// After any video filter other than 7, the next video must
										// start at a key frame.
										if (writeControl.getVideoFilter() != 7)
										   cursor.setWaitForKeyFrame(true);

										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);
	
										if (logger != null)
											logger.debug(JSON.indexOf("", 80 - 66));
										
										// The node takes the new name and extension so end-of-node
										// handling, logging and later reopening use the new file.
										node.setName(pendingSwitch.name);
										node.setStreamExt(pendingSwitch.streamExt);
										if (reader != null)
											reader.close();
										reader = switchReader;
										switchReader = null;
										// The new reader continues from the video position found
										// by the seek, not from its own start.
										reader.setStreamPosition(newStreamPos);
	
										this.stream.sendVODPlaySwitch(outputStream, pendingSwitch.name, startSwitchTC);
	
										cursor.resetSampleDesc();
									}
								}
							}
						}
						
						if (switchReader != null)
							switchReader.close();
						switchReader = null;
					}
				}
			
				boolean wrote = false;
				boolean fillBuffer = false;
				boolean sendFlushStream = false;
				IMediaReaderStreamPosition seekVideoStreamPos = null;
			
				// Start pass, run under the stream lock when the cursor was flagged by playStart,
				// startPlay, seekTo or the end of the previous node.
				if (cursor.isStartPlaying())
				{
					// start playing at requested start timecode
					
					synchronized (this.stream)
				    {
						if (cursor.isBreakLoop() || this.active == false)
							break playBlock;

						cursor.setFastPlaySettings(fastPlaySettings);

					    // A playlist-reset notification is owed once after reset(true).
					    if (cursor.isPlaylistReset())
					    {
					    	written += this.stream.sendPlayReset(outputStream, node.getName());
					    	cursor.setPlaylistReset(false);
					    }

					    long startTC = 0;
						long startRequestedTC = -1;
						
					    int cursorSeekType = cursor.getSeekType();
				    	switch (cursorSeekType)
				    	{
				    		// Fresh start: seeks to the node's rounded play start when one is set
				    		// or when the node reports a zero duration. A failed seek rewinds and
				    		// starts at 0.
				    		case SEEKTYPE_NONE:
				    		{
				    			if (node.getPlayStart() > 0 || node.getDuration() == 0)
				    			{
				    		    	startTC = Math.round(node.getPlayStart());
				    		    	
				    		    	long seekStartTime = System.currentTimeMillis();
				    		    	PlaylistSeekResult seekResult = reader.seek(startTC, 1);
				    		    	long seekEndTime = System.currentTimeMillis();

				    		    	if (seekResult == null)
				    		    	{
				    		    		startTC = 0;
				    		    		reader.rewind();
				    		    	}
				    		    	else
				    		    	{
				    		    		// save the seek position based on result
				    		    		seekVideoStreamPos = null;
				    	    			
				    	    			// Seek target 1 starts at the video position when it is
				    	    			// valid, and keeps it for a generated key frame only when
				    	    			// play length is 0. Targets 3 and 4 start at the overall
				    	    			// position and keep the video position. Any other target
				    	    			// leaves the reader where the seek put it.
				    	    			switch (cursor.getSeekTarget())
				    	    			{
				    	    				case 1:
				    	    				{
					    		    			IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
					    		    			if (videoStreamPos != null && videoStreamPos.isValid())
					    		    			{
					    		    				startTC = seekResult.getResultVideoTimecode();
		    		    							reader.setStreamPosition(seekResult.getVideoStreamPos());
					    		    			}
					    		    			else
					    		    			{
					    		    				startTC = seekResult.getResultTimecode();
						    		    			reader.setStreamPosition(seekResult.getStreamPos());
					    		    			}

					    		    			seekVideoStreamPos = null;
					    		    			if (node.getPlayLen() == 0)
					    		    				seekVideoStreamPos = videoStreamPos;
				    	    					break;
				    	    				}
				    	    				case 3:
				    	    				{
				    		    				startTC = seekResult.getResultTimecode();
				    		    				seekVideoStreamPos = seekResult.getVideoStreamPos();
				    		    				reader.setStreamPosition(seekResult.getStreamPos());
				    		    				break;
				    	    				}
				    	    				case 4:
				    	    				{	    								
				    		    				startTC = seekResult.getResultTimecode();
				    		    				seekVideoStreamPos = seekResult.getVideoStreamPos();
	    		    							reader.setStreamPosition(seekResult.getStreamPos());
				    	    					break;
				    	    				}
				    	    				default:
				    	    				{
				    	    					break;
				    	    				}
				    	    			}
				    		    	}
				        	    	
				    		    	if (logger != null)
				    		    		logger.debug(Base64.split(-30 - -15, "")+(seekEndTime-seekStartTime)+Base64.split(216 / 40, "")+startTC);

				    		    	// The requested and resolved locations are both recorded as
				    		    	// the resolved start, so a later seek notification reports
				    		    	// them equal.
				    		    	startRequestedTC = startTC;
				    		    	cursor.setSeekReqLocation(startRequestedTC);
				    		    	cursor.setSeekResLocation(startTC);
				    			}

				    			// Keeps the playlist-wide start from going negative, using the
				    			// offset the cursor holds now; this node's own offset is set
				    			// below. An offset of -1500 with startTC 1000 lifts startTC to
				    			// 1500.
				    			if (startTC + cursor.getStartTCOffset() < 0)
				    				startTC = -cursor.getStartTCOffset();

					    		cursor.setFillBuffer(true);
					    		node.setStartTC(startTC);
					    		
					    		// End timecode -1 means no end limit; a negative play length keeps
					    		// it, so the whole file plays.
					    		cursor.setEndTC(-1);
					    		// A positive play length sets both the cursor end and the node
					    		// stop to a mode-4 seek of start plus length. A zero length sets
					    		// sendFlushStream: only the start is written, then the node is
					    		// closed off.
					    		if (node.getPlayLen() > 0)
					    		{
						    		long endTC = 0;
						        	if (node.getPlayStart() > 0)
						        		endTC = Math.round(node.getPlayStart());
						        	
					    			endTC = endTC + Math.round(node.getPlayLen());

					    			PlaylistSeekResult seekResult = reader.seek(endTC, 4);
						        	if (seekResult != null)
						        		endTC = seekResult.getResultTimecode();
							    	
						    		cursor.setEndTC(endTC);
						    		node.setStopTC(endTC);
					    		}
					    		else if (node.getPlayLen() == 0)
					    			sendFlushStream = true;
					
					    		cursor.setSendAbsVideoTC(true);
					    		cursor.setSendAbsBroadcastTC(true);
					    		cursor.setSendAbsAudioTC(true);
					    		
						    	// The node's offset is computed once the start is known and is
						    	// used for every playlist-wide timecode below.
						    	cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
						    	
						    	if (fastPlaySettings != null)
						    	{
						    		fastPlaySettings.setStartTC(startTC);
						    		fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
						    	}
					    		
					        	// A stop still owed for the node played before is sent, at
					        	// timecode -1, for the node the cursor last played, before this
					        	// node's start is announced.
					        	if (pendingPlayStop)
					        	{
					        		PlaylistNode lastNode = cursor.getNode();
					        		if (lastNode != null)
					        		{
					        			written += this.stream.sendPlayStop(outputStream, -1, lastNode.getName());
					        			setNodeLogValue(lastNode);
					        			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(61 * 7, ""), "", 200, lastNode.getName());
					        			clearNodeLogValue();
					        			stream.notifyActionStop();
					        		}
					        		pendingPlayStop = false;
					        	}
					        	
					        	// The flag passed is the inverse of isFirstStream: false for the
					        	// first start after construction or reset(true), true for later
					        	// ones.
					        	written += this.stream.sendPlayStart(outputStream, node.getName(), cursor.isFirstStream() ? false : true, startTC+cursor.getStartTCOffset(), cursor.getSeekTypes());

					        	// From here a stop is owed for this node.
					        	pendingPlayStop = true;
				    			break;
				    		}
				    		case SEEKTYPE_SEEK:
				    		{
					    		// Seek restart: starts at the location seekTo resolved. A negative
					    		// value becomes 0 and is then lifted so the playlist-wide start is
					    		// not negative; the notice carries the requested location and the
					    		// resolved playlist-wide one.
					    		startTC = cursor.getSeekResLocation();
					    		seekVideoStreamPos = cursor.getSeekVideoStreamPos();
					    		if (startTC < 0)
					    			startTC = 0;
					    								  
			    				if (startTC + cursor.getStartTCOffset() < 0)					// Make sure seek value for startTCOffset is positive
			    					startTC = -cursor.getStartTCOffset();
					    		
					    		long seekNotifyTC = startTC + cursor.getStartTCOffset();

					    		if (fastPlaySettings != null)
					    		{
					    			fastPlaySettings.setStartTC(startTC);
					    			fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
					    		}
					        	
						    	written += this.stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), seekNotifyTC, node.getName(), cursor.getSeekTypes());

						        pendingPlayStop = true;
				    		    break;
				    		}
				    		case SEEKTYPE_UNPAUSE:
				    		{
					    		// Unpause restart: the same start handling as a seek, announced
					    		// with an unpause notice instead.
					    		startTC = cursor.getSeekResLocation();
					    		seekVideoStreamPos = cursor.getSeekVideoStreamPos();
					    		if (startTC < 0)
					    			startTC = 0;
					    								  
			    				if (startTC + cursor.getStartTCOffset() < 0)					// Make sure seek value for startTCOffset is positive
			    					startTC = -cursor.getStartTCOffset();
					    		
					    		long unpauseNotifyTC = startTC + cursor.getStartTCOffset();

					    		if (fastPlaySettings != null)
					    		{
					    			fastPlaySettings.setStartTC(startTC);
					    			fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
					    		}
					        	
						    	written += this.stream.sendUnpauseNotify(outputStream, unpauseNotifyTC, node.getName(), cursor.getSeekTypes());

						        pendingPlayStop = true;
				    		    break;
				    		}
				    	}
				    	
				    	// The play action and log event are raised only when no seek types were
				    	// recorded or a fresh start is among them, so a plain seek or unpause does
				    	// not log a new play.
				    	List<Integer> seekTypes = cursor.getSeekTypes();
				    	
				    	if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
				    	{
				    		stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
				    		stream.setSendPlayStopLogEvent(true);
			    			WMSLoggerFactory.putGlobalLogValue(Base64.split(35 * 9, ""), new Long(startTC));
			    			setNodeLogValue(node);
					    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(22 + 101, ""), "", 200, node.getName());
			    			clearNodeLogValue();
				    	}
						
						// A disconnected client ends the pass here, after the notices but before
						// any media is written.
						if (client.isConnected() == false)
							break playBlock;

						// reset the buffer times from the configured values
				    	
				    	currentBufferTime = normalBufferTime;
						currentAudioBuffer = normalAudioBuffer;
						currentVideoBuffer = normalVideoBuffer;
				    	// With no client buffer time set (0 or less), fixed values of 1000, 1000
				    	// and 500 ms replace the configured ones until the next start.
				    	if (getBufferTime() <= 0)
				    	{
				    		currentBufferTime = 1000;
				    		currentAudioBuffer = 1000;
				    		currentVideoBuffer = 500;
				    		WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.indexOf("", 38 - 43));
				    	}
						// Every per-segment counter and last-timecode field is rebased to startTC,
						// and the seek types are cleared, so the throttle measures from this
						// start.
						cursor.setLastAudioWasZero(false);
				    	cursor.resetPacketCounts();
				    	cursor.setNode(node);
				    	cursor.setLastAudioTC(startTC);
				    	cursor.setLastVideoTC(startTC);
				    	cursor.setLastBroadcastTC(startTC);
				    	cursor.setLastVideoFastTC(startTC);
				    	cursor.setLastTC(startTC);
				    	cursor.setStartTC(startTC);
				    	cursor.setFirstStream(false);
				    	cursor.setSeekType(SEEKTYPE_NONE);
				    	cursor.clearSeekTypes();
				    	cursor.setDelayedFillBuffer(false);
				    	cursor.setWaitForKeyFrame(false);
				    	cursor.setForceVideoTC(-1);
				    	cursor.setLastSendBufferTime(0);
				    	cursor.setSendSeqCount(0);
				    	cursor.setAudioSampleDesc(-1);
				    	cursor.setVideoSampleDesc(-1);
				    	cursor.setLastAudioCodecConfig(null);
				    	cursor.setLastVideoCodecConfig(null);
				    	playlistEnded = false;

						// setup new tracker
				    	
						currentTracker = getOrCreateTracker(currentTracker, true);
						lastTrackerSeq = currentTracker.seq;

						// Playback starts on the reader before any packet is written.
						reader.startPlayback();
						
						// send an empty audio packet carrying the absolute timecode
				    	
						if (cursor.isSendAbsAudioTC())
				    	{
							// An empty audio packet carries the absolute start timecode, except in
							// fast play or when the stream does not receive audio. It is counted
							// as an audio packet, which the later check for exactly one audio
							// packet relies on.
							if (fastPlay == false && this.stream.isReceiveAudio())
							{
				    			int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureBuffer(chunkSize);

								packetHeader[0] = 8;
								packetHeader[1] = 0;
								packetHeader[2] = (int)(startTC & 0xffffffffL);
								
								// Playlist-wide timecode in int arithmetic, floored at 0: startTC
								// 2000 with offset -2500 gives -500, written as 0.
								packetHeader[2] += cursor.getStartTCOffset();
	
								if (packetHeader[2] < 0)
									packetHeader[2] = 0;
	
								int wrote_abs_audio = StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, tmpAMFObjAudio, outputBuffer, chunkSize);
								written += wrote_abs_audio;
								
								results.incAudioPackets();
							}
							
							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
				    	}

						// File metadata is sent at the playlist-wide start timecode, floored at 0,
						// except in fast play.
						if (fastPlay == false)
						{
							// send metadata from file
							
							long metadataTimecode = startTC+cursor.getStartTCOffset();
							if (metadataTimecode < 0)
								metadataTimecode = 0;
	
							written += sendMetadata(outputStream, totalsArray, tmpAMFObjProp, metadataTimecode);
						}
						
						int sndBufTime = -1;

						// The client's buffer time is capped by its maximum set buffer time when
						// that is positive: 5000 with a maximum of 3000 gives 3000. It is saved as
						// the last send buffer time for tracker records and for spotting buffer
						// growth.
						synchronized (bufferTimeLock)
						{
							sndBufTime = getBufferTime();
							// check for maximum set buffer time on the client
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0)
							{
								if (sndBufTime > maxSetBufferTime)
									sndBufTime = maxSetBufferTime;
							}
							cursor.setLastSendBufferTime(sndBufTime);
						}
						
				    	// Sets up the initial fill. While paused or flushing, the limit is
				    	// timecode 0 with audio skipped. Otherwise the fill reaches startTC plus
				    	// the larger of the client and current buffer times, stopping short of the
				    	// end timecode and capped at maxBufferMs. Example: startTC 1000 and
				    	// buffers 3000 and 2000 give 4000; with an end of 3500 it becomes 3499.
				    	if (cursor.isFillBuffer())
				    	{
				    		// fill the buffer initially prior to starting playback
				    		
				    		writeControl.setVideoFilter(7);
				    		writeControl.setAudioFilter(false);
				    		
				    		if (this.stream.isPlaying() == false || sendFlushStream)
				    		{
				    			writeControl.setMaxTC(0);
				    			writeControl.setSkipAudio(true);
				    		}
				    		else
				    		{
					    		long startFillTC = 0;
					    		
					    		startFillTC = startTC + Math.max(sndBufTime, currentBufferTime);
					    		
					    		if (cursor.getEndTC() >= 0 && startFillTC > cursor.getEndTC())
					    		{
					    			startFillTC = cursor.getEndTC();
					    			if (startFillTC > 0)
					    				startFillTC--;
					    		}
	
					    		if (startFillTC > maxBufferMs)
					    			startFillTC = maxBufferMs;
					    		
					    		writeControl.setMaxTC(startFillTC);
				    		}

				    		// A seek while playing writes no fill now. The fill is delayed to the
				    		// throttle path and the client is set to idle immediately.
				    		if( cursorSeekType == SEEKTYPE_SEEK && this.stream.isPlaying() )
				    		{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
				    		}

				    		// A seek while paused asks the writers to send the generated key frame
				    		// as the seek frame.
				    		if (cursorSeekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
				    		{
				    			writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
				    		}
				    	}
				    	
				    	fillBuffer = cursor.isFillBuffer();
				    }
				}
			
				boolean wroteAny = false;
				
			    // The fill runs outside the stream lock, so control calls can interrupt the cursor
			    // meanwhile.
			    if (fillBuffer)
			    {
			    	cursor.setRealStartTC(cursor.getStartTC());
			    	cursor.setRealStartTime(System.currentTimeMillis());
			    	
					videoFilterLogValue = writeControl.getVideoFilter();
					throttleSpareLogValue = 0;
					seqCountLogValue = cursor.getSendSeqCount();

			    	// write a generated key frame at the seek position
					
					long fillMaxTC = writeControl.getMaxTC();
					// To send a generated key frame, the reader's position is saved, moved to the
					// video seek position and limited to timecode 0. The frame is forced to the
					// start timecode, and then the position and fill limit are restored.
					IMediaReaderStreamPosition streamPosRecord = reader.getStreamPosition();

			    	boolean sentGeneratedKeyFrame = false;
			    	if (seekVideoStreamPos != null && seekVideoStreamPos.isValid())
			    	{
			    		if (wroteAny == false)
			    		{
			    			sendBurstStart(outputStream, stream);
			    			wroteAny = true;
			    		}

			    		reader.setStreamPosition(seekVideoStreamPos);
						writeControl.setMaxTC(0);

						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(streamPosRecord);

						written += reader.writeGeneratedKeyFrame(stream, outputStream, tmpAMFObjAudio, tmpAMFObjVideo, tmpAMFObjProp, cursor, writeControl, results, totalsArray, fastPlaySettings, playReset);

						writeControl.setSkipAudio(false);
						
						cursor.setSeekStartStreamPos(null);
						reader.setStreamPosition(streamPosRecord);
						// restore previous max timecode
						writeControl.setMaxTC(fillMaxTC);
						
						// After the generated frame, later video waits for a key frame unless the
						// seek target is 4.
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4); 

						sentGeneratedKeyFrame = true;
			    	}
			    		
			    	// Packets are written when no generated frame was sent, or when the fill limit
			    	// is above 0. With only a generated frame and a flush, a zero-length type-9
			    	// packet follows instead.
			    	if (sentGeneratedKeyFrame == false || (sentGeneratedKeyFrame && fillMaxTC > 0))
			    	{
			    		if (wroteAny == false)
			    		{
			    			sendBurstStart(outputStream, stream);
			    			wroteAny = true;
			    		}

			    		written += reader.writePackets(stream, outputStream, tmpAMFObjAudio, tmpAMFObjVideo, tmpAMFObjProp, cursor, writeControl, results, totalsArray, fastPlaySettings, playReset);

						writeControl.setSkipAudio(false);
			    	}
			    	else if (sentGeneratedKeyFrame && fillMaxTC <= 0)
			    	{
			    		if (sendFlushStream)
			    		{
							if (wroteAny == false)
							{
				    			sendBurstStart(outputStream, stream);
				    			wroteAny = true;
							}

			    			written += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, tmpAMFObjVideo, cursor, writeControl, results, totalsArray, false);
			    		}
			    	}

	            	// Each completed write sequence bumps the count that the throttle compares
	            	// with seqCountThreshold; a delayed fill does not count until it is actually
	            	// written.
	            	if (cursor.isDelayedFillBuffer() == false)
	            	{
	            		// record the sendSeq for each increment
	            		cursor.incSendSeqCount();
	            	}

	            	wrote = true;
			    }
			    
				// Closes the start pass under the lock; clearing the start and fill flags here
				// makes later calls take the throttle path.
				if (cursor.isStartPlaying())
				{
					// handle the cursor end conditions after the fill buffer has been written
					
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || this.active == false)
							break playBlock;
					
						// If only the absolute-timecode audio packet went out while paused or
						// flushing, empty audio and video packets (video only if any was written)
						// are added. A paused stream also gets control bytes of type 1.
						if (wrote && results.getAudioPackets() == 1 && (this.stream.isPlaying() == false || sendFlushStream))
						{
				    		int chunkSize = cursor.getWriteControl().getChunkSize();
				    		ensureBuffer(chunkSize);
				    		
							if (fastPlay == false && this.stream.isReceiveAudio())
							{
								packetHeader[0] = 8;
								packetHeader[1] = 0;
								packetHeader[2] = 0;
								int wrote_pre_interleave_audio = StreamUtils.directOutput((byte[])null, packetHeader, false, stream.getSrc(), outputStream, tmpAMFObjAudio, outputBuffer, chunkSize);
								written += wrote_pre_interleave_audio;
							}

							if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								written += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, tmpAMFObjVideo, cursor, writeControl, results, totalsArray, false);

							if (this.stream.isPlaying() == false)
							{
								written += stream.sendControlBytes(1, outputStream);
							}
						}
				    		
			    		cursor.setFillBuffer(false);
			    		cursor.setStartPlaying(false);
			    		
			    		// Zero play length: right after the start, the stop log and any owed
			    		// status and stop are sent, and the whole playlist is marked ended rather
			    		// than advancing to the next node.
			    		if (sendFlushStream)
			    		{
			    			boolean pendingStatus = pendingPlayStop;
			    			pendingPlayStop = false;
			    			
							long timecodeStop = cursor.getLastTC()+cursor.getStartTCOffset();
							if (stream.isSendPlayStopLogEvent())
							{
								setNodeLogValue(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 15 * 29), "", 200, node.getName());
								clearNodeLogValue();
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
			    			
			    			if (pendingStatus)
			    			{
								written += this.stream.sendPlayStatus(outputStream, timecodeStop, 2, 0.0, 0.0);
			    				written += this.stream.sendPlayStop(outputStream, timecodeStop, node.getName());
			    			}
					        cursor.reset();
					        playlistEnded = true;
			    		}
			    		else
			    		{
				    		// A reader that reached the end during the fill finishes the node now.
				    		if (results.isHitEnd())
				    			written += finishNode(outputStream, node);
			    		}
					}
				}
			    
				// A write in this pass closes the burst it opened; otherwise, while the playlist
				// runs, the throttled write path below runs.
				if (wrote)
				{
					if (wroteAny)
					{
		            	sendBurstEnd(outputStream, stream);
		            	wroteAny = false;
					}
				}
				else if (playlistEnded == false)
				{
					// Amount of media, in ms past the last written timecode, to write in this
					// pass.
					long sleepTimeMs = 0;
					
			    	// throttle the writes to the client's buffer

					synchronized (this.stream)
					{
						// make certain thread wasn't paused or stopped while accessing stream
						
						if (cursor.isBreakLoop() || this.active == false)
							break playBlock;

						// stop throttle if stream goes inactive
						
						if (this.stream.isPlaying() == false)
							break playBlock;

				    	// adjust the throttle time for changes in client buffer size
						
						int sendBufferTime = 0;
						int lastSendBufferTime = 0;

						// The capped client buffer time is compared with the one stored before to
						// spot a grown client buffer.
						synchronized (bufferTimeLock)
						{
							sendBufferTime = getBufferTime();
						
							int maxSetBufferTime = client.getMaximumSetBufferTime();
							if (maxSetBufferTime > 0)
							{
								if (sendBufferTime > maxSetBufferTime)
									sendBufferTime = maxSetBufferTime;
							}							
							lastSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(sendBufferTime);
						}

						long writeEndMsec = System.currentTimeMillis();

						// The larger of the working buffer and the client buffer sets how far
						// ahead of real time the writes should run.
						int usedBufferMs = Math.max(currentBufferTime, sendBufferTime); 

						// recalculate send sequence count before changes
						
						if (cursor.isDelayedFillBuffer() || (sendBufferTime > lastSendBufferTime))
						{
							cursor.setSendSeqCount(0);
							if (sendBufferTime > lastSendBufferTime)
								sendFlushStream = true;
						}
						
						// Wall-clock time since the real start, minus media time written since the
						// start, plus the buffer gives the write-ahead target. After 10000 ms with
						// 9000 ms of media written and a 3000 ms buffer it is 4000.
						long elapsedMs = writeEndMsec - cursor.getRealStartTime();
				    	long startTimecodeDelta = cursor.getLastTCAdj() - cursor.getStartTC();
				    	long timecodeDelta = elapsedMs - startTimecodeDelta + usedBufferMs;

				    	long spare = 0;
				    	int trackerBufferMs = 0;
				    	int spareVideoFilter = 7;
				    	boolean spareAudioFilter = false;
				    	boolean isHiccup = false;
				    	int backlogCount = 0;

				    	// Kept only for the debug log.
				    	long throttleSpare = timecodeDelta - usedBufferMs;
				    	
				    	// The record attached to the client's last response tracker is the write
				    	// the client is still receiving; without one, no spare is estimated and no
				    	// filters apply.
				    	ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
				    	if (lastTracker != null)
				    	{
				    		// The walk below takes the largest buffer time of the chain and counts
				    		// counted records still queued ahead of the client.
				    		PlaylistTracker pendingTracker = (PlaylistTracker)lastTracker.getInfo(trackId);
				    		if (pendingTracker != null)
				    		{
				    			// use the largest buffer time recorded by the pending trackers
				    			
				    			trackerBufferMs = trackerHead.bufferTime;
				    			
								PlaylistTracker prevTracker = trackerHead.previous;
								PlaylistTracker foundResumeSeq = null;
								boolean resuming = false;

								// A pending write older than the latest start means the client is
								// still draining output from before that start.
								if (pendingTracker.seq < lastTrackerSeq)
									resuming = true;
				    			
				    			// loop to parse list and grab max buffer time
								
				    			while(prevTracker != null)
				    			{
				    				if (prevTracker.bufferTime > trackerBufferMs)
				    					trackerBufferMs = prevTracker.bufferTime;
				    				
				    				// Records older than the pending one are no longer needed, so
				    				// the chain is cut there, which keeps it from growing without
				    				// bound.
				    				if (prevTracker.seq < pendingTracker.seq)
				    				{
				    					prevTracker.previous = null;
				    					break;
				    				}

				    				if (resuming && prevTracker.seq == lastTrackerSeq)
				    					foundResumeSeq = prevTracker;
				    				
				    				// Only counted records add to the backlog that marks a hiccup.
				    				if (prevTracker.counted)
				    				{
				    					backlogCount++;	    					
				    				}
				    				
					    			prevTracker = prevTracker.previous;
				    			}
				    			
				    			// when resuming use the tracker of the last started sequence
				    			
				    			if (foundResumeSeq != null)
				    				pendingTracker = foundResumeSeq;
				    				
				    			// estimate how far the writes are ahead of the client
	
			    				if (pendingTracker.seq >= lastTrackerSeq)
			    				{
			    					// Spare is estimated only for writes from the current start or
			    					// later; older ones leave it at 0.
			    					long bytesSent = lastTracker.getSent();
			    					long bytesTotal = lastTracker.getSize();
			    					// The client's position inside the pending write is
			    					// interpolated by bytes sent. A write covering 10000 to 12000
			    					// with 300 of 1200 bytes sent gives 10500.
			    					long lastTrackTimecode = pendingTracker.firstTC + ((pendingTracker.lastTC - pendingTracker.firstTC) * bytesSent / bytesTotal);
			    					long endTimecode = trackerHead.lastTC;
			    					// Spare is the newest written timecode, less the client's
			    					// position, the largest tracked buffer and the audio buffer.
			    					// With 18000, 10500, 3000 and 2000 it is 2500.
			    					spare = endTimecode - lastTrackTimecode - trackerBufferMs - currentAudioBuffer;
			    					// Two or more counted writes still queued, or spare above the
			    					// larger high threshold (3000 by default), count as a hiccup.
			    					if (backlogCount >= 2 || spare > Math.max(maxBufferHigh, videoBufferHigh))
			    						isHiccup = true;
			    					
				    				// After more than one sequence, spare above maxBufferHigh
				    				// filters audio. Video gets filter 0, 1 or 3 above the high,
				    				// mid and low thresholds. With the defaults, a spare of 2500
				    				// gives filter 1.
				    				if (this.cursor.getSendSeqCount() > 1)
				    				{
				    					if (spare > maxBufferHigh)
				    					{
				    						spareAudioFilter = true;
				    					}
				    					if (spare > videoBufferHigh)
				    					{
				    						spareVideoFilter = 0;
				    					}
				    					else if (spare > videoBufferMid)
				    					{
				    						spareVideoFilter = 1;
				    					}
				    					else if (spare > videoBufferLow)
				    					{
				    						spareVideoFilter = 3;
				    					}
				    				}
			    				}
				    		}
				    	}
				    	
				    	if (lastVideoFilter != spareVideoFilter)
				    		WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(JSON.indexOf("", 1147 / 253)+trackId+JSON.indexOf("", -77 + 95)+lastVideoFilter+""+spareVideoFilter+JSON.indexOf("", 683 / 108)+spare+Base64.split(56 - -21, "")+trackerBufferMs);

				    	// Fast play, ignoreSeekSeq, or fewer sequences than the threshold turn
				    	// every filter off.
				    	if (fastPlay || ignoreSeekSeq || this.cursor.getSendSeqCount() < seqCountThreshold)
				    	{
				    		spareAudioFilter = false;
				    		spareVideoFilter = 7;
				    	}
				    	
				    	// Negative frame-rate settings force a filter: -2 turns filter 7 into 3,
				    	// and -3 turns 7 or 3 into 1 and waits for a key frame.
				    	int fps = this.stream.getReceiveVideoFPS();  		// use negative for automatic spare throttle filters
						
						if (fps == -2)
						{
							if (spareVideoFilter == 7)
								spareVideoFilter = 3;
						}
						else if (fps == -3)
						{ 
							if (spareVideoFilter == 7 || spareVideoFilter == 3)
							{
								spareVideoFilter = 1;
								// wait for a key frame
						    	cursor.setWaitForKeyFrame(true);
							}
						}
				    	
					    writeControl.setVideoFilter(spareVideoFilter);
				    	writeControl.setAudioFilter(spareAudioFilter);
				    	this.lastVideoFilter = spareVideoFilter;

						videoFilterLogValue = writeControl.getVideoFilter();
						throttleSpareLogValue = throttleSpare;
						seqCountLogValue = cursor.getSendSeqCount();
						pauseTimeLogValue = timecodeDelta;

						// The interrupt is checked again before any more writing.
						if (cursor.isBreakLoop() || this.active == false)
					    	break playBlock;

						// adjust sleep time for buffer size of subscriber
	
						if (throttled)
						{							
							// Throttled: a write-ahead below minus the video buffer means the
							// writes are far ahead of real time, so nothing is written this pass.
							// Otherwise the amount is raised to at least the audio buffer.
							sleepTimeMs = timecodeDelta;

							if (sleepTimeMs < -currentVideoBuffer)
							{
						    	break playBlock;
							}
							
							if (sleepTimeMs < currentAudioBuffer)
								sleepTimeMs = currentAudioBuffer;

							// On a hiccup the real start time is moved so that, at this instant,
							// the write-ahead target would be 0. Nothing is written now, and later
							// passes write only the minimum.
							if (isHiccup)
							{
								cursor.setRealStartTime(writeEndMsec - startTimecodeDelta + usedBufferMs);
						    	break playBlock;
							}
							
							// The write-ahead never exceeds maxBufferMs.
							if (sleepTimeMs > maxBufferMs)
								sleepTimeMs = maxBufferMs;
						}
						else
						{
							sleepTimeMs = currentAudioBuffer;
						}
					}						
					
					// limit the write to the end timecode
					
					long writeForce = cursor.getLastTCAdj() + sleepTimeMs;
					boolean hitEndTC = false;
					
			    	// The write stops short of the end timecode and flags the end: last adjusted
			    	// timecode 9000 plus 2000 with an end of 10000 gives 9999.
			    	if (cursor.getEndTC() >= 0 && writeForce > cursor.getEndTC())
			    	{
			    		hitEndTC = true;
			    		writeForce = cursor.getEndTC();
			    		if (writeForce > 0)
			    			writeForce--;
			    	}
			    	
					// update writeControl

					writeControl.setMaxTC(writeForce);
			
					// Every throttled batch is bracketed by burst markers when the client supports
					// them.
					if (wroteAny == false)
					{
		    			sendBurstStart(outputStream, stream);
		    			wroteAny = true;
					}

					long moreWrote = reader.writePackets(stream, outputStream, tmpAMFObjAudio, tmpAMFObjVideo, tmpAMFObjProp, cursor, writeControl, results, totalsArray, fastPlaySettings, playReset);
					
					if (wroteAny)
					{
	            		sendBurstEnd(outputStream, stream);
	            		wroteAny = false;
					}
					
					written += moreWrote;
	            	
	            	// After a filtered batch, the next video must begin at a key frame; a delayed
	            	// fill counts as done once this batch is written.
	            	cursor.incSendSeqCount();
            		
					if(writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
						
	            	if (cursor.isDelayedFillBuffer())
	            	{
	            		cursor.setDelayedFillBuffer(false);
	            	}

					// End-of-node handling is skipped while the stream is being stopped or
					// interrupted.
					synchronized (this.stream)
					{
						// don't try stopping current node if stream is stopping
						
						if (cursor.isBreakLoop() == false && this.active)
						{
							if (hitEndTC)
								results.setHitEnd(true);
							
							if (results.isHitEnd())
							{
								// When the stop timecode is still unknown, the last written
								// timecode is cached as the node's stop before moving on.
								if (writeControl.getMaxTC() != 0 && node.isStopTCValid() == false)
						    		node.setStopTC(cursor.getLastTC());
								written += finishNode(outputStream, node);
							}
						}
					}
				}
			}
		}
		
		// Pairs with enterReader at the top of the pass; it runs after every break from playBlock.
		synchronized(this.stream)
		{
			cursor.leaveReader();
		}
		
		if (written > 0)
		{
			if (logger != null)
			{
				String debugStr = ""+JSON.indexOf("", -37 - 2)+videoFilterLogValue;
				debugStr += Base64.split(132 / 31, "")+pauseTimeLogValue;
				debugStr += JSON.indexOf("", -66 - 59)+throttleSpareLogValue+""+videoBufferLow+""+videoBufferMid+""+videoBufferHigh+""+maxBufferHigh+"";
				debugStr += Base64.split(39 * 33, "")+seqCountLogValue+""+seqCountThreshold+"";

				logger.debug(JSON.indexOf("", 49 * 43)+written+JSON.indexOf("", 19 * 23)+cursor.getLastTC()+Base64.split(6 + 79, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
				logger.debug(debugStr);
			}
		}
		
		// Each pass that wrote bytes becomes the new head of the tracker chain. A pass with no
		// start reuses nothing and gets an uncounted record. The record is attached to the
		// client's pending tracker under trackId so later passes can tell when the client reaches
		// it.
		if (results != null && written > 0)
		{
			currentTracker = getOrCreateTracker(currentTracker, false);
			currentTracker.written = written;
			currentTracker.firstTC = results.getFirstTC();
			currentTracker.lastTC = results.getLastTC();
			currentTracker.bufferTime = cursor.getLastSendBufferTime();
			currentTracker.previous = trackerHead;
			trackerHead = currentTracker;
			clientWriteListener.getPendingTracker().putInfo(trackId, currentTracker);
		}

		return written;
	}

	/**
	 * Maps a playlist-wide position onto a node, seeks that node's reader, and flags the cursor so
	 * the next play call runs a start pass of the given type. Nothing happens when the playlist is
	 * empty or the current node is null. A seek or unpause is rejected with a warning while more
	 * counted trackers than maxActiveTrackers are pending.
	 */
	private final void seekTo(long seekTo, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode tempNode = playlist.get(nodeIndex);
		if (tempNode != null)
		{
			synchronized (stream)
			{
				// test for too many pending seek or unpause requests

				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxActiveTrackers > 0)
				{
					int pendingTrackers = countPendingTrackers(stream);
					if (pendingTrackers > maxActiveTrackers)
					{
						// log a warning and skip the request
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.indexOf("", -28 - 8)+pendingTrackers+""+maxActiveTrackers+"", stream, JSON.indexOf("", 27 * 3), "", 500, tempNode.getName());
						return;
					}
				}
				
				// With a single node, the position is used as is, relative to that node.
				long deltaTime = seekTo;

				long prevDurations = 0;

				int playlistSize = playlist.size();

				if (playlistSize > 1)
				{
					int nextIndex = -1;
					for (int n = 0; n < playlistSize; n++)
					{
						PlaylistNode node = playlist.get(n);
						long duration = getNodeDuration(node);
						
						// Picks the first node whose cumulative end reaches the position, or the
						// last node. Durations 10000, 5000 and 8000 with a position of 12000 give
						// node 1 at 2000. A position of 40000 gives the last node at 25000.
						if (seekTo <= (duration + prevDurations) || n == playlistSize - 1)
						{
							deltaTime = seekTo - prevDurations;
							nextIndex = n;
							break;
						}
						prevDurations = prevDurations + duration;
					}
					
					// Changing node drops the old node's reader so a new one is created for the
					// target node.
					if (nodeIndex != nextIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						nodeIndex = nextIndex;						
						tempNode = playlist.get(nodeIndex);
					}
				}

				if (reader == null)
					reader = createReader(tempNode);
				if (reader != null)
				{
					if (reader.isOpen() == false)
					{
						String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, tempNode.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.indexOf("", 43 + 118)+storageDir+""+tempNode.getName()+Base64.split(57 + 72, ""), e);
						}
					}
					
					// An unopened reader leaves the cursor untouched.
					if (reader.isOpen())
					{
						cursor.setSeeking(true);
				    	cursor.setInterruptPlay();
						
				    	// Caches the node's start timecode, because the request location is
				    	// node-relative plus that start.
				    	if (tempNode.isStartTCValid() == false)
				    		getNodeDuration(tempNode);

						PlaylistSeekResult seekResult = null;

						long reqLocation = deltaTime + tempNode.getStartTC();
						long resLocation = reqLocation;
						
						// The seek mode comes from the video seek target, except that an unpause
						// with seek target 1 uses mode 1.
						int seekMode = cursor.getSeekVideoTarget();

						IMediaReaderStreamPosition seekVideoStreamPos = null;
						
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekMode = 1;

						// An unpause on a smart-pause client does not seek; the reader stays put
						// and the resolved location equals the request.
						if (seekType != SEEKTYPE_UNPAUSE || smartPauseCapable == false)
						{
					    	seekResult = reader.seek(reqLocation, seekMode);
	
							// A failed seek rewinds the reader and resolves to 0. Target 1 prefers
							// a valid video position, while targets 3 and 4 use the overall
							// position and keep the video one for a generated key frame.
							if (seekResult == null)
					    	{
					    		resLocation = 0;
					    		reader.rewind();
					    	}
					    	else
					    	{
				    			switch (cursor.getSeekTarget())
				    			{
				    				case 1:
				    				{
				    					boolean validStream = false;
				    					if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
				    						validStream = true;
				    							    							
			    		    			seekVideoStreamPos = null;
				    					
				    					if (validStream)
				    					{
					    					resLocation = seekResult.getResultVideoTimecode();
					    					reader.setStreamPosition(seekResult.getVideoStreamPos());
					    					seekVideoStreamPos = seekResult.getVideoStreamPos();
				    					}
				    					else
				    					{
					    					resLocation = seekResult.getResultTimecode();
					    			    	reader.setStreamPosition(seekResult.getStreamPos());
				    					}
				    					break;
				    				}
				    				case 3:
				    				{
					    				resLocation = seekResult.getResultTimecode();
				    		    		seekVideoStreamPos = seekResult.getVideoStreamPos();
				    			    	reader.setStreamPosition(seekResult.getStreamPos());
				    					break;
				    				}
				    				case 4:
				    				{
					    				resLocation = seekResult.getResultTimecode();
				    		    		seekVideoStreamPos = seekResult.getVideoStreamPos();
				    			    	reader.setStreamPosition(seekResult.getStreamPos());
				    					break;
				    				}
				    				default:
				    				{
				    					break;
				    				}
				    			}
					    	}
						}

				    	// Both the current seek type and the accumulated list are recorded; the
				    	// start pass reads them and then clears the list.
				    	cursor.setSeekType(seekType);
				    	cursor.addSeekType(seekType);
				    	cursor.setSeekReqLocation(reqLocation);
				    	cursor.setSeekResLocation(resLocation);
				    	cursor.setSeekVideoStreamPos(seekVideoStreamPos);

			        	cursor.setSendAbsVideoTC(true);
			        	cursor.setSendAbsBroadcastTC(true);
			        	cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						// The end timecode stays -1 (no limit) unless the node has a positive play
						// length; a cached stop of -1 means not yet computed.
						long stopTC = -1;
						if (tempNode.getPlayLen() > 0)
						{
							if (tempNode.getStopTC() == -1)
							{
								stopTC = 0;
								if (tempNode.getPlayStart() > 0)
									stopTC = Math.round(tempNode.getPlayStart());
							
								stopTC += Math.round(tempNode.getPlayLen());
							
								PlaylistSeekResult stopSeekResult = reader.seek(stopTC, 4);
							
								if (stopSeekResult != null)
									stopTC = stopSeekResult.getResultTimecode();
								
								tempNode.setStopTC(stopTC);
							}
							else
								stopTC = tempNode.getStopTC();
						}

						cursor.setEndTC(stopTC);

				    	// The playlist-wide offset is refreshed for the node that was sought into.
				    	cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
				    	
				    	cursor.setSeeking(false);
				    	
		    			WMSLoggerFactory.putGlobalLogValue(Base64.split(1103 / 254, ""), new Long(resLocation));
		    			
		    			// An unpause re-arms the stop log event and logs a resume; a seek logs a
		    			// seek event.
		    			if (seekType == SEEKTYPE_UNPAUSE)
		    			{
		    				stream.setSendPlayStopLogEvent(true);
			    			setNodeLogValue(tempNode);
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.indexOf("", 43 * 47), "", 200, tempNode.getName());
			    			clearNodeLogValue();
		    			}
		    			else
		    			{
		    				setNodeLogValue(tempNode);
			    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(-19 - 17, ""), "", 200, tempNode.getName());
			    			clearNodeLogValue();
		    			}
					}
				}
			}
		}

	}

	/**
	 * Public seek to a playlist-wide position, in the same time units as the node durations.
	 */
	public void seek(long seekTo)
	{
		seekTo(seekTo, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long pauseTime)
	{
	}

	/**
	 * pause -1 toggles: it pauses if playing and resumes otherwise. A value of 1 pauses, and any
	 * other value resumes.
	 */
	public void pause(int pause, long pauseTime)
	{
		synchronized (stream)
		{
			boolean pauseVal = false;
			
			if (pause == -1)
			{
				pauseVal = stream.isPlaying();	// toggle value
			}
			else if (pause == 1)
			{
				pauseVal = true;
			}
	
			// The playing flag changes first; a resume then restarts through seekTo at pauseTime
			// as an unpause, which the next play call announces.
			stream.setIsPlaying(!pauseVal);
	
			if (pauseVal)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				String notifyName = node != null ? node.getName() : stream.getName();
				stream.sendPauseNotify(pauseTime, notifyName);
				if (node != null)
					setNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(78 + 110, ""), "", 200, (node == null ? stream.getName() : node.getName()));
				if (node != null)
					clearNodeLogValue();
			}
			else
			{
				seekTo(pauseTime, SEEKTYPE_UNPAUSE);
			}
		}
	}

	public boolean play()
	{
		boolean isReady = false;
		if (playlist.size() > 0)
			isReady = true; 
		return isReady;
	}

	/**
	 * Client buffer time in ms, read by the start pass and by every throttled pass.
	 */
	public void setBufferTime(int ms)
	{
		synchronized (bufferTimeLock)
		{
			bufferTime = ms;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
		
	/**
	 * Reads the buffer time under its lock.
	 */
	public int getBufferTime(boolean allowLock)
	{
		int ms = 0;
		
		synchronized (bufferTimeLock)
		{
			ms = bufferTime;
		}

		return ms;
	}

	/**
	 * Flags the cursor as interrupted under the stream lock; play checks the cursor at each locked
	 * step and stops there.
	 */
	public void interruptPlay()
	{
		// used to signal immediate termination of a file in playback
		
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
		}
	}

	// called on enqueue to enable playlist clips
	
	public void startPlay()
	{
		// Queues a fresh start of type NONE with a fill. It also copies the throttle setting from
		// the stream's player, which must be a MediaStreamFilePlay or the cast throws.
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			this.throttled = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}

	/**
	 * Duration of the current node's file in seconds, opening the reader lazily. It is 0 when
	 * there is no reader, the file cannot be opened, or playback is interrupted; open errors are
	 * ignored.
	 */
	public double length()
	{
		double seconds = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || this.active == false)
							return seconds;
						String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					// stream duration in seconds
					
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					// Reader duration in ms to seconds: 93500 gives 93.5.
					seconds = reader.getDuration() / 1000.00;
				}
			}
		}
		return seconds;
	}

	/**
	 * Byte length of the current node's file, with the same lazy open and zero results as
	 * length().
	 */
	public long size()
	{
		long length = 0;
		
		// capture node length in bytes
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || this.active == false)
							return length;
						String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getLength();
				}
			}
		}
		return length;
	}
	
	/**
	 * Publishes global log values for the current node: reader path, extension, byte length,
	 * duration in seconds and name. It copies an existing name value when one is set, adds a
	 * timecode from the cursor if none is set, and builds a URI from the client URI, the node name
	 * and any query string.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || this.active == false)
							return;
						String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(storageDir, node.getName());
						}
						catch(Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					// publish the reader's values for logging
					
					String storageDir = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 13 * 41), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.split(337 / 67, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 33 * 21), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 202 / 38), new Double(reader.getDuration() / 1000.00));
					WMSLoggerFactory.putGlobalLogValue(Base64.split(29 * 55, ""), node.getName());
					
					// An already published value takes precedence over the node name for this
					// entry.
					if (WMSLoggerFactory.getGlobalLogValue(Base64.split(-36 - -3, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.split(1321 / 226, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.split(6 + 12, ""), node.getName());
					
		    		if (WMSLoggerFactory.isGlobalLogValueSet(JSON.indexOf("", 774 / 228)) == false)
		    			WMSLoggerFactory.putGlobalLogValue(Base64.split(371 / 74, ""), new Long(cursor.getLastTC()));

		    		// build the URI of the current node for logging
		    		
					String uriStr = "" + stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.split(-35 - -37, ""), uriStr);
		    		// The query string must be non-null; with an empty one, the query entries are
		    		// removed so no stale query stays in the log values.
		    		String queryStr = node.getQueryStr();
		    		if (queryStr.length() > 0)
		    		{
		    			WMSLoggerFactory.putGlobalLogValue(JSON.indexOf("", 61 * 61), queryStr);
		    			WMSLoggerFactory.putGlobalLogValue(Base64.split(68 + 99, ""), queryStr);
		    			uriStr += "" + queryStr;
		    		}
		    		else
		    		{
		    			WMSLoggerFactory.removeGlobalLogValue(Base64.split(-36 - 30, ""));
		    			WMSLoggerFactory.removeGlobalLogValue(Base64.split(55 - 19, ""));
		    		}
		    		WMSLoggerFactory.putGlobalLogValue(Base64.split(33 - -3, ""), uriStr);
				}
			}
		}
	}

	/**
	 * Seek target chosen from the stream properties, or the cursor's own default.
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes a reader still held when the player is collected, ignoring close errors;
	 * super.finalize runs in every case.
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
		catch(Exception ex)
		{

		}

		super.finalize();
	}

}
