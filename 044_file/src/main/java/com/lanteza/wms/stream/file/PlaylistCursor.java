/*
 * Holds the mutable state a playlist player carries while it feeds one media reader after another,
 * as plain fields with accessors plus a few derived helpers. reset clears the per-file state
 * before a new file opens. getWriteResults starts a fresh result object for each write pass. Only
 * enterReader, leaveReader, setInterruptPlay and isBreakLoop are synchronized, so inReader and
 * breakLoop are the only fields guarded by the object's lock; every other field is read and
 * written without locking. Timecodes are kept raw and turned into playlist time by adding
 * startTCOffset.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Play state of a playlist player and the media reader it drives: the node being played, the
 * timecodes sent so far (raw and adjusted by the node's offset in the playlist), the pending seek,
 * the codec configs and sample descriptions last sent, and the flags that tell the reader to send
 * absolute timecodes or wait for a key frame. A reader loop runs between enterReader and
 * leaveReader; setInterruptPlay breaks such a running loop.
 */
public class PlaylistCursor
{
	/**
	 * Created once and kept for the cursor's whole life; reset clears its maxTC, filters and
	 * skipAudio but leaves its chunk size as it was set.
	 */
	protected PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Replaced rather than cleared by every getWriteResults call, so a reference taken earlier
	 * keeps the counts of its own pass; no other method of this class returns this field.
	 */
	protected PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Seek types appended in order by addSeekType, duplicates included; only clearSeekTypes
	 * empties the list, and reset leaves it alone.
	 */
	protected List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * breakLoop can be true only while inReader is true: setInterruptPlay sets breakLoop only when
	 * inReader is true, and leaveReader clears both under the same lock.
	 */
	protected boolean inReader = false;
	protected boolean breakLoop = false;
	protected PlaylistNode node = null;
	protected long startTC = 0;
	/**
	 * Added to every raw timecode by calcTCAdj; reset leaves both startTC and this offset as they
	 * are.
	 */
	protected long startTCOffset = 0;
	protected long endTC = 0;
	protected long lastTC = 0;
	protected long lastAudioTC = 0;
	protected long lastVideoTC = 0;
	protected long lastBroadcastTC = 0;
	protected long lastVideoFastTC = 0;
	/**
	 * -1 means no forced video timecode; reset restores -1, not 0 as it does for the other
	 * timecodes.
	 */
	protected long forceVideoTC = -1;
	protected long realStartTime = 0;
	protected long realStartTC = 0;
	protected int lastSendBufferTime = 0;
	protected int sendSeqCount = 0;
	protected int seekType = 0;
	protected int seekTarget = 0;
	protected int seekVideoTarget = 0;
	protected long seekReqLocation = 0;
	protected long seekResLocation = 0;
	protected IMediaReaderStreamPosition seekStartStreamPos = null;
	protected IMediaReaderStreamPosition seekVideoStreamPos = null;
	/**
	 * -1 marks that no sample description has been recorded since the last reset; resetSampleDesc
	 * and reset both restore it.
	 */
	protected long videoSampleDesc = -1;
	protected long audioSampleDesc = -1;
	/**
	 * The three send-absolute flags start true, and reset sets them back to true, so each new file
	 * begins by asking for absolute timecodes for audio, video and broadcast.
	 */
	protected boolean sendAbsAudioTC = true;
	protected boolean sendAbsVideoTC = true;
	protected boolean sendAbsBroadcastTC = true;
	/**
	 * True at construction and again after reset, so each new file begins by asking the reader to
	 * wait for a key frame.
	 */
	protected boolean waitForKeyFrame = true;
	protected boolean startPlaying = false;
	protected boolean fillBuffer = false;
	protected boolean delayedFillBuffer = false;
	protected boolean firstStream = true;
	protected boolean playlistReset = false;
	protected boolean videoCanDFrame = true;
	protected boolean videoCanPFrame = true;
	protected boolean seeking = false;
	protected boolean lastAudioWasZero = false;
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * The arrays are held by reference, not copied. The compareAndSet methods replace them, and
	 * reset drops them to null.
	 */
	protected byte[] lastAudioCodecConfig = null;
	protected byte[] lastVideoCodecConfig = null;
	/**
	 * Packet totals across write passes; only resetPacketCounts clears them, and reset does not.
	 */
	protected int audioPacketCount = 0;
	protected int videoPacketCount = 0;
	protected int dataPacketCount = 0;

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		this.sendSeqCount++;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public boolean isSeeking()
	{
		return seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isLastAudioWasZero()
	{
		return lastAudioWasZero;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public byte[] getLastAudioCodecConfig()
	{
		return lastAudioCodecConfig;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public byte[] getLastVideoCodecConfig()
	{
		return lastVideoCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public int getAudioPacketCount()
	{
		return audioPacketCount;
	}

	public void incAudioPacketCount()
	{
		this.audioPacketCount++;
	}

	public int getVideoPacketCount()
	{
		return videoPacketCount;
	}

	public void incVideoPacketCount()
	{
		this.videoPacketCount++;
	}

	public int getDataPacketCount()
	{
		return dataPacketCount;
	}

	public void incDataPacketCount()
	{
		this.dataPacketCount++;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Starts the results of a new write pass: each pass of a player over its reader counts its own
	 * packets, timecodes and end of media.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Each call discards the previous results object, so the caller must keep the returned
		// reference; a second call in the same pass would start counting from zero again.
		writeResults = new PlaylistReaderWriteResults();
		return writeResults;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	/**
	 * Timecode of the media adjusted by the node's start offset in the playlist.
	 */
	public long calcTCAdj(long timecode)
	{
		// Example: with a start offset of 30000 and a media timecode of 1500, the result is 31500.
		return timecode + startTCOffset;
	}

	public long getLastTCAdj()
	{
		// Playlist time of the last timecode sent, taken from lastTC and the current
		// startTCOffset.
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long delta)
	{
		// reset sets this back to 0, so the accumulated deltas cover one file only.
		this.lastVideoFastTC += delta;
	}

	/**
	 * Stores the codec config and returns true when it equals the one sent before.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// False whenever either the stored or the new config is null, so the first config after
		// reset, or a null config, is never reported as the same; otherwise the two arrays are
		// compared byte by byte. Example: stored {1,2} and new {1,2} give true; stored null and
		// new {1,2} give false.
		boolean same = lastVideoCodecConfig != null && codecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig);
		// Stored whether or not it matched, and even when null, so the next call compares against
		// this one. Because the array is kept by reference, changing it afterwards changes what is
		// compared.
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Stores the codec config and returns true when it equals the one sent before.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Same rules as compareAndSetVideoCodecConfig: null on either side gives false, and the
		// new config is stored either way.
		boolean same = lastAudioCodecConfig != null && codecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	public void resetSampleDesc()
	{
		videoSampleDesc = -1;
		audioSampleDesc = -1;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public synchronized void enterReader()
	{
		// Opens the window in which setInterruptPlay takes effect.
		inReader = true;
	}

	public synchronized void leaveReader()
	{
		// Clearing breakLoop along with inReader keeps an interrupt raised during this loop from
		// carrying over to the next one.
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Breaks the reader loop that is running now (if any).
	 */
	public synchronized void setInterruptPlay()
	{
		// Outside a reader loop the call does nothing, so an interrupt is not remembered for a
		// loop that starts later.
		if (inReader)
			breakLoop = true;
	}

	public synchronized boolean isBreakLoop()
	{
		// Synchronized so that a flag set by setInterruptPlay on another thread is seen here.
		return breakLoop;
	}

	/**
	 * Resets the state kept for one media file, before a new file is opened.
	 */
	public void reset()
	{
		// Clears only per-file state. The node, startTC, startTCOffset, lastTC, seek type, targets
		// and locations, the seek type list, the real start time and timecode, the send sequence
		// count, the buffer flags and the packet counts all keep their values.
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		endTC = 0;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = true;
		videoCanDFrame = true;
		videoCanPFrame = true;
		lastAudioWasZero = false;
		// With the configs null, the next compareAndSet call returns false, so the first config of
		// the new file counts as new.
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		resetSampleDesc();
		// Resets maxTC to 0, the video filter to 7 (all frames), the audio flags to false, and the
		// generated-key-frame flag; chunkSize is not touched.
		writeControl.reset();
	}
}
