/*
 * Writes a live stream's packets into FLV files, optionally cutting them into segments by file
 * size, by duration, by schedule or on timecode discontinuities. A startRecording overload closes
 * any previous output, picks the target file (appending to it, deleting it or deriving a versioned
 * name), opens it, writes an FLV header with the metadata and starts a daemon
 * LiveStreamRecorderWorker. Each work call, run under writeLock, reads the stream's packet buffer
 * from the last sequence number handled, chooses a start packet on first entry, filters packets
 * and writes them as FLV chunks whose timecodes are relative to the segment start plus an offset.
 * When a split condition holds it calls splitSegment. closeOutput patches the duration and header
 * flags into the finished file and fires the write-complete notifications.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Records a live stream into FLV files.
 */
public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;

	/**
	 * Null while no file is open; work returns early when it is null, and closeOutput patches the
	 * file only after a successful close.
	 */
	private FileOutputStream outputStream = null;
	/**
	 * Milliseconds added to every segment-relative packet time; read from the file's last timecode
	 * when appending, and carried over from totalDuration by resetState.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the first packet of the current segment; -1 means no start packet is
	 * chosen yet, so work scans the buffer for one.
	 */
	private long segmentStartTimecode = -1;
	/**
	 * While true, video packets that are not keyframes are not written; splitSegment clears it
	 * because it is called on a keyframe or on an audio packet.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet work examined. The next pass starts at index
	 * lastPacketSeq - firstSeq + 1, e.g. buffer starting at seq 100 and last seq 104 gives index
	 * 5.
	 */
	private long lastPacketSeq = -1;
	/**
	 * Timecode in milliseconds of the last written chunk; -1 means nothing was written, so
	 * closeOutput leaves the duration alone.
	 */
	private long totalDuration = -1;
	/**
	 * Counts used while searching for a start packet: if more than 20 audio/video packets pass
	 * with no video, an audio packet may start the recording.
	 */
	private int videoPacketCount = 0;
	private int packetsSinceStart = 0;
	/**
	 * True until the first audio or video packet of a segment is handled; the codec config is
	 * written then, and the false state sets the header flags on close.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Once any video has been seen, splits happen only on video keyframes; resetState does not
	 * clear it.
	 */
	private boolean sawVideoData = false;
	/**
	 * Makes the write-complete notification fire once per opened file.
	 */
	private boolean segmentNotifyPending = true;
	private Map<String, Object> metadata = null;
	/**
	 * Last written timecodes per kind; a packet older than these is treated as a timecode going
	 * backwards.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	/**
	 * Consecutive backward-timecode hits; more than 10 of either triggers a tracker reset and a
	 * split.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next backward timecode is logged; it is set to false after logging so each
	 * run of drops is logged once.
	 */
	private boolean warnedAudioDrop = true;
	private boolean warnedVideoDrop = true;
	/**
	 * Header flags read from an existing file when appending; they are OR'd with the flags
	 * computed on close so the existing tracks stay marked.
	 */
	private byte headerFlags = 0x0;
	/**
	 * Result of the most recent writeChunk; checked after every packet to stop the worker on a
	 * failed write.
	 */
	private MediaWriterStatus lastWriteStatus = null;

	/**
	 * Closes the current file and continues writing into a new segment file or the same file
	 */
	private final void splitSegment(AMFPacket packet, boolean newSegment)
	{

		// resetState sets lastPacketSeq to -1; without saving it the next work pass would restart
		// at the buffer's first packet and write packets again.
		long lastSeq = lastPacketSeq;
		// Closing first patches duration and flags into the finished file and sends its
		// notifications before the counters are reset.
		closeOutput();

		// resetState moves totalDuration into timecodeOffset; zeroing both here makes the new
		// file's timecodes start at 0.
		resetState();
		timecodeOffset = 0;
		totalDuration = 0;

		// do not wait for keyframe to start writing
		awaitingVideoKeyFrame = false;

		// preserve seq number
		lastPacketSeq = lastSeq;

		// When newSegment is false the same file is reopened for append, and openOutput reads its
		// last timecode into timecodeOffset so timestamps continue.
		if (newSegment)
		{
			// The segment number is raised before asking the delegate for a name, so the next
			// versioned file name is produced.
			segmentNumber++;
			if (streamRecorder != null)
			{
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			}
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

				file = new File(fileVersionDelegate.getFilename(this));
			}

			setFilePath(file.getAbsolutePath());

			debug(loggerClass, JSON.copyValueOf("", -37 - 45) + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + JSON.copyValueOf("", 41 * 5) + getFilePath());

			// An existing file with the new name is removed so the segment does not mix with old
			// data; a failed delete records an error state and the open still goes ahead.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.endsWith(-57 - -39, "") + e);
				}
			}
		}

		// A new segment truncates the file; continuing in the same file appends.
		openOutput(file, newSegment ? false : true);

		// Only a new file gets a header, built from the metadata kept from startRecording; an
		// appended file keeps its header.
		if (outputStream != null)
		{
			if (newSegment)
			{
				if (stream != null)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
				}
				FLVUtils.writeHeader(outputStream, 0, metadata);
			}
		}

		// Later packet durations are measured from the packet that triggered the split, and
		// splitNow is cleared so one request causes one split.
		segmentStartTimecode = packet.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Close the output stream
	 */
	private final void closeOutput()
	{
		// closed becomes true only when close succeeds, because the duration and flag patches need
		// the complete file on disk.
		boolean closed = false;
		synchronized (writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					closed = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.copyValueOf("", 9 - 24), e);
				}
			}
			// Cleared even after a failed close so no later write uses that stream.
			outputStream = null;
		}

		if (closed)
		{
			File file = new File(getFilePath());

			if (totalDuration != -1)
			{
				// Milliseconds to seconds, e.g. totalDuration 90500 gives a duration of 90.5.
				double duration = ((double) totalDuration) / 1000;
				if (file.exists())
				{
					FLVUtils.writeDuration(file, duration);

					// FLV header type flags: 0x4 marks audio and 0x1 marks video, set for each
					// kind handled in this segment.
					byte flags = 0x0;
					if (!audioConfigPending)
						flags |= 0x4;
					if (!videoConfigPending)
						flags |= 0x1;

					FLVUtils.writeHeaderFlags(file, (byte) (headerFlags | flags));
				}
			}

			if (stream != null)
			{
				// segmentNotifyPending keeps a second close of the same file from sending the
				// notifications again.
				if (segmentNotifyPending)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
					notifySegmentEnd(this);
					segmentNotifyPending = false;
				}
			}

		}

	}

	/**
	 * Open the output stream for file
	 * 
	 * @param file
	 *            File instance to open the output stream to
	 * @param append
	 *            True if appending
	 */
	private final void openOutput(File file, boolean append)
	{
		try
		{
			// Appending reads the file's last timecode so new chunks follow the existing ones. If
			// the open throws, outputStream stays as it was, the state becomes -1 and callers see
			// no open file.
			if (append)
				timecodeOffset = FLVUtils.getLastTC(file);

			outputStream = new FileOutputStream(file, append);
			currentOutputFile = file.getAbsolutePath();

			// A newly opened file needs its own completion notice, so the pending flag is set
			// again.
			notifySegmentStart(this);
			segmentNotifyPending = true;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.endsWith(11 * 31, "") + file + JSON.copyValueOf("", 39 + 73), e);
		}
	}

	/**
	 * Stops the worker thread
	 */
	private final void stopWorker(boolean wait)
	{
		// quit is called under writeLock so it cannot cut into a work pass; the wait runs outside
		// the lock so that pass can finish.
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		if (worker != null)
		{
			if (wait)
			{
				// Polls every millisecond until the worker stops; an interrupted sleep records an
				// error state and the wait goes on.
				while (worker.running())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{
						setRecorderState(-1, e.getLocalizedMessage());
						WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.copyValueOf("", 217 / 37), e);
					}
				}
			}
		}

		setRecorderState(0);
	}

	/**
	 * Used when a schedule is empty or invalid: records the error state and sets file path and
	 * options without opening a file or starting a worker. Mode 1 turns splitting on discontinuity
	 * on, 2 turns it off, any other value leaves it.
	 */
	private final void prepareRecording(String baseFileName, boolean append, int splitType, String errorMsg)
	{
		setRecorderState(-1, errorMsg);
		if (baseFileName == null)
		{
			setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(27 * 19, ""), stream.getQueryStr()).getAbsolutePath());
		}
		else
		{
			setFilePath(baseFileName);
		}

		// Here currentOutputFile and baseFilePath hold only the file name, not the full path.
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;
		setVersionFile(true);
		setAppendFile(append);
		if (splitType == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitType == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean useListener)
	{
		startRecording(stream, null, useListener, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFileName, boolean useListener)
	{
		startRecording(stream, baseFileName, useListener, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String, Object> metaData, long segmentSize)
	{
		// splitType 2 makes work split when the file length plus the next packet exceeds
		// segmentSize; mode 1 also turns on splitting at discontinuities.
		setSegmentSize(segmentSize);
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, baseFileName, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String, Object> metaData, long segmentDuration)
	{
		// splitType 3 makes work split once a packet lies segmentDuration milliseconds or more
		// after the segment start.
		setSegmentDuration(segmentDuration);
		splitType = 3;
		setVersionFile(true);
		startRecording(stream, baseFileName, false, metaData, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String, Object> metaData, String startOnSchedule)
	{
		// work has no size or duration test for splitType 1, so splits in this mode come only from
		// splitNow or discontinuities.
		splitType = 1;
		setVersionFile(true);

		// With no schedule, or one whose parse reports an error field, only an error state is
		// recorded and no file is opened.
		if (StringUtils.isEmpty(startOnSchedule))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.endsWith(675 / 202, "") + startOnSchedule + Base64.endsWith(929 / 213, ""));
			prepareRecording(baseFileName, false, 1, "" + contextStr + "" + JSON.copyValueOf("", 26 + 107) + startOnSchedule + JSON.copyValueOf("", 1065 / 175));
			return;
		}

		CrontabEvent segmentSchedule = createSegmentSchedule(startOnSchedule, this, isDebug());

		if (segmentSchedule.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + JSON.copyValueOf("", 35 * 27) + segmentSchedule.getError());
			prepareRecording(baseFileName, false, 1, "" + contextStr + "" + Base64.endsWith(37 * 15, "") + segmentSchedule.getError());
			return;
		}

		// The schedule is started before recording begins.
		segmentSchedule.setLastRun();
		segmentSchedule.start();

		startRecording(stream, baseFileName, false, metaData, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFileName, boolean append, Map<String, Object> metaData)
	{
		startRecording(stream, baseFileName, append, metaData, 0);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFileName, boolean append, Map<String, Object> metaData, int discontinuityMode)
	{
		try
		{
			// Stops any earlier worker without waiting and closes any open file, so the recorder
			// can be restarted in place.
			stopWorker(false);
			worker = null;

			closeOutput();

			this.stream = stream;
			setAppendFile(append);
			if (baseFileName == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.endsWith(15 * 47, ""), stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(baseFileName);

			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			segmentNumber = 0;

			// The client listener is added only when no streamRecorder drives this recorder;
			// workStop removes it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			// Per-recording counters start fresh; with segmentStartTimecode -1 and
			// awaitingVideoKeyFrame true the first work pass searches for a start packet.
			segmentStartTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastPacketSeq = -1;
			totalDuration = -1;
			timecodeOffset = 0;
			videoPacketCount = 0;
			packetsSinceStart = 0;

			if (discontinuityMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (discontinuityMode == 2)
				setSplitOnTcDiscontinuity(false);

			boolean isAppend = false;

			File file = new File(getFilePath());

			// Appending happens only for unsegmented recording to an existing file; the offset and
			// header flags then come from that file.
			if (isAppendFile() && file.exists() && splitType == 0)
			{
				timecodeOffset = FLVUtils.getLastTC(file);
				headerFlags = FLVUtils.getHeaderFlags(file);
				isAppend = true;
			}

			// Not appending: without versioning the file is deleted; with versioning a new name
			// comes from a delegate when segmenting, or when an unsegmented target already exists,
			// so it is not overwritten.
			if (!isAppend)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType == 0 && file.exists()))
				{
					if (streamRecorder != null && !useSimpleFileVersionNaming)
					{
						file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					}
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

						file = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(file.getAbsolutePath());
				}
			}

			// If the open fails, outputStream stays null, so no header is written and no worker is
			// started.
			openOutput(file, isAppend);

			this.file = file;

			if (outputStream != null)
			{
				if (!isAppend)
				{
					if (this.stream != null)
					{
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
					}

					// Kept so splitSegment can write the same metadata into each new segment's
					// header.
					this.metadata = metaData;
					FLVUtils.writeHeader(outputStream, 0, metaData);
				}

				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.endsWith(788 / 156, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// The schedule is stopped first so it cannot request a split during shutdown; then the
			// worker is awaited.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.copyValueOf("", -5 - 16), e);
		}
	}

	/**
	 * Reset all state in recorder.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			// Carries the written duration into timecodeOffset so timestamps continue; with
			// nothing written (-1) the offset keeps its old value.
			if (totalDuration != -1)
			{
				timecodeOffset = totalDuration;
			}

			segmentStartTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastPacketSeq = -1;
			totalDuration = -1;
			videoPacketCount = 0;
			packetsSinceStart = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			warnedAudioDrop = true;
			warnedVideoDrop = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void onPublish()
	{
		debug(loggerClass, Base64.endsWith(31 * 19, ""));

		synchronized (writeLock)
		{
			resetState();

			// Reopens the current file for append; openOutput then replaces timecodeOffset with
			// the file's last timecode, and the cleared segmentStartTimecode makes work pick a new
			// start packet.
			openOutput(new File(getFilePath()), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(loggerClass, JSON.copyValueOf("", 227 / 36));

		synchronized (writeLock)
		{
			// Closing before resetState lets closeOutput write the duration from totalDuration
			// before it is cleared.
			closeOutput();

			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeOutput();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				// The state is set to 1 on every pass, even when nothing is written.
				setRecorderState(1);

				if (stream == null || outputStream == null)
					return;

				List<AMFPacket> playPackets = getPlayPackets();

				if (playPackets == null)
					return;

				int len = playPackets.size();
				if (len == 0)
					return;

				AMFPacket packet = null;
				packet = playPackets.get(0);

				long minSeq = packet.getSeq();
				int ndx = lastPacketSeq == -1 ? 0 : (int) ((lastPacketSeq - minSeq) + 1);

				// A negative index means packets after lastPacketSeq already left the buffer, so
				// writing resumes at its oldest packet.
				if (ndx < 0)
					ndx = 0;

				// An index past the end means there is nothing new to write.
				if (ndx >= len)
					return;

				// Scans from newest to oldest. With start-on-keyframe each keyframe found moves
				// the start earlier; otherwise every audio or video packet does. After the first
				// hit, the search stops at the first start at or before that timecode minus
				// backBufferTime, e.g. newest keyframe 10000, backBufferTime 3000: stop at a
				// keyframe at or before 7000.
				if (segmentStartTimecode == -1)
				{
					long backStartTimecode = -1;

					for (int i = len - 1; i >= 0; i--)
					{
						packet = playPackets.get(i);
						int packetType = packet.getType();

						if (packetType == 9 || packetType == 8)
						{
							packetsSinceStart++;
							// find the starting packet, going back up to backBufferTime
							if (isStartOnKeyFrame())
							{
								if (packetType == 9)
								{
									videoPacketCount++;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										// track keyframe with timecode
										ndx = i;
										segmentStartTimecode = packet.getAbsTimecode();
									}
								}
								else if (videoPacketCount == 0 && packetsSinceStart > 20)
								{
									ndx = i;
									segmentStartTimecode = packet.getAbsTimecode();
								}
							}
							else
							{
								ndx = i;
								segmentStartTimecode = packet.getAbsTimecode();
							}

							if (segmentStartTimecode != -1 && backStartTimecode == -1)
							{
								backStartTimecode = Math.max(0, segmentStartTimecode - backBufferTime);
								packetsSinceStart = 0;
							}

							if (backStartTimecode != -1 && segmentStartTimecode <= backStartTimecode)
							{
								break;
							}
						}
					}
				}

				// With no start found nothing is written and lastPacketSeq stays unchanged, so the
				// next pass scans again.
				if (segmentStartTimecode < 0)
				{
					// no keyframe found in buffer
					// keep checking incoming packets for keyframe

				}
				else
				{
					for (int i = ndx; i < len; i++)
					{
						packet = playPackets.get(i);
						int packetType = packet.getType();

						// lastPacketSeq advances before any filtering, so skipped or dropped
						// packets are not visited again.
						lastPacketSeq = packet.getSeq();
						int size = packet.getSize();
						// Packets that are neither audio nor video are written only when
						// isRecordData is true.
						if (isRecordData() == false && packetType != 9 && packetType != 8)
							continue;

						if (packetType == 9)
							sawVideoData = true;

						boolean writePacket = true;
						if (awaitingVideoKeyFrame && packetType == 9)
						{
							writePacket = false;
							if (FLVUtils.isVideoKeyFrame(packet))
							{
								writePacket = true;
								awaitingVideoKeyFrame = false;
							}
						}

						if (packetType == 9 && size >= 2)
						{
							int b1 = packet.getFirstByte();
							int b2 = packet.getSecondByte();

							// skip two-byte video end of sequence packets
							if (size == 2 && (b1 & 0x50) == 0x50 && (b2 == 0x0 || b2 == 0x1))
								writePacket = false;

							FLVUtils.getVideoCodec(b1);
							if (FLVUtils.isVideoCodecConfig(b1, b2))
							{
								// codec config packets are written separately with the segment timecode
								writePacket = false;
							}
						}

						if (packetType == 8 && size >= 2)
						{
							int b1 = packet.getFirstByte();
							int b2 = packet.getSecondByte();

							// For AAC (codec 10) only packets with a second byte of 1 are written;
							// the config comes from getAudioCodecConfigPacket.
							if (FLVUtils.getAudioCodec(b1) == 10)
							{
								if (b2 != 1)
								{
									// only raw AAC data is written here
									writePacket = false;
								}
							}
						}

						// A backward timecode ends this pass; lastPacketSeq already points at the
						// packet, so it is never written.
						if (packetType == 8)
						{
							// stop at packets whose timecode went backwards
							if (lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
							{
								if (warnedAudioDrop)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.endsWith(29 - 33, "") + packet.getAbsTimecode() + "" + lastAudioTimecode);
									warnedAudioDrop = false;
								}
								droppedAudioCount++;
								break;
							}
						}
						else if (packetType == 9)
						{
							if (lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
							{
								if (warnedVideoDrop)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.endsWith(10 - -7, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
									warnedVideoDrop = false;
								}
								droppedVideoCount++;
								break;
							}
						}
						else if (packetType == 18 || packetType == 15)
						{
							// Data packets older than the last written data packet also end the
							// pass, without counting as drops.
							if (lastCuePointTimecode >= 0)
							{
								if (packet.getAbsTimecode() < lastCuePointTimecode)
									break;
							}
						}

						if (writePacket)
						{
							long packetDuration = packet.getAbsTimecode() - segmentStartTimecode;
							// Packets before the segment start are skipped.
							if (packetDuration < 0)
								continue;

							currentDuration = packetDuration;
							currentSize = file.length() + packet.getSize();
							// Example: start 5000, packet 8200 and offset 60000 give a chunk
							// timecode of 63200.
							totalDuration = (packetDuration + timecodeOffset);

							boolean split = false;
							switch (splitType)
							{
							case 2:
								// Example: length 9999000 plus a 2000-byte packet exceeds a
								// 10000000 segment size, so a split is requested.
								if (file.length() + packet.getSize() > getSegmentSize())
									split = true;
								break;
							case 3:
								if (packetDuration >= getSegmentDuration())
									split = true;
								break;
							}

							if (splitNow)
								split = true;

							if (packetType == 8)
							{
								lastAudioTimecode = packet.getAbsTimecode();
								droppedAudioCount = 0;

								// Audio triggers splits only when no video was seen; otherwise the
								// split waits for a keyframe. After splitSegment totalDuration is
								// 0, so the config and this packet open the new file at timecode
								// 0.
								if (split && !sawVideoData)
								{
									// audio only stream: split on the audio packet
									debug(loggerClass, JSON.copyValueOf("", 423 / 127) + packetDuration + JSON.copyValueOf("", 106 - 19) + file.getName() + Base64.endsWith(26 - 23, "") + file.length() + Base64.endsWith(359 / 70, "") + size);
									splitSegment(packet, true);
								}

								// write the AAC codec config once per segment
								if (audioConfigPending)
								{
									// resetState set the pending flag again, so each segment gets
									// the AAC config ahead of its first audio packet.
									if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
									{
										try
										{
											AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
											if (audioConfigPacket != null)
												lastWriteStatus = FLVUtils.writeChunk(outputStream, audioConfigPacket.getDataBuffer(), audioConfigPacket.getSize(), totalDuration, (byte) audioConfigPacket.getType());
										}
										catch (Exception e)
										{
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.endsWith(31 - -35, ""), e);
										}
									}

									audioConfigPending = false;
								}

							}
							else if (packetType == 9)
							{
								lastVideoTimecode = packet.getAbsTimecode();
								droppedVideoCount = 0;

								// Video splits only on keyframes, so each new segment begins with
								// a decodable frame.
								if (FLVUtils.isVideoKeyFrame(packet))
								{
									if (split)
									{
										debug(loggerClass, JSON.copyValueOf("", -36 - -34) + packetDuration + JSON.copyValueOf("", 59 * 5) + file.getName() + Base64.endsWith(21 - -40, "") + file.length() + JSON.copyValueOf("", 547 / 127) + size);
										splitSegment(packet, true);
									}
								}

								// write the video codec config once per segment
								if (videoConfigPending)
								{
									int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
									// Only video codecs 7 and 12 get a config packet written; for
									// others the flag is cleared with nothing written.
									if (videoCodec == 7 || videoCodec == 12)
									{
										try
										{
											AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
											if (videoConfigPacket != null)
												lastWriteStatus = FLVUtils.writeChunk(outputStream, videoConfigPacket.getDataBuffer(), videoConfigPacket.getSize(), totalDuration, (byte) videoConfigPacket.getType());
										}
										catch (Exception e)
										{
											setRecorderState(-1, e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.copyValueOf("", 568 / 154), e);
										}
									}
									videoConfigPending = false;
								}
							}

							if (packetType == 18 || packetType == 15)
							{
								lastCuePointTimecode = packet.getAbsTimecode();

								// rewrite the cue point timecode for this file
								AMFPacket packetNew = FLVUtils.updateOnCuePointTimecode(packet, totalDuration);
								if (packetNew != null)
								{
									packet = packetNew;
								}
							}

							lastWriteStatus = FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(), totalDuration, (byte) packet.getType());
						}
						// A failed write records the error and stops the worker.
						if (lastWriteStatus != null && !lastWriteStatus.isSuccess())
						{
							setRecorderState(-1, lastWriteStatus.getException().toString());
							WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + JSON.copyValueOf("", 587 / 106) + getStreamName() + JSON.copyValueOf("", 37 * 23) + getCurrentFile(), lastWriteStatus.getException());
							worker.quit();
						}
					}
				}

				// More than 10 consecutive backward timecodes: the trackers are reset and the
				// recording splits, into a new file if splitting on discontinuity is on, else by
				// reopening the same file for append; packet is the last one examined.
				if (droppedAudioCount > 10 || droppedVideoCount > 10)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn("" + contextStr + Base64.endsWith(714 / 190, "") + droppedAudioCount + "" + droppedVideoCount + JSON.copyValueOf("", 266 / 47));
					droppedAudioCount = 0;
					droppedVideoCount = 0;

					droppedAudioCount = 0;
					droppedVideoCount = 0;
					warnedAudioDrop = true;
					warnedVideoDrop = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;

					WMSLoggerFactory.getLogger(loggerClass).info("" + contextStr + JSON.copyValueOf("", 90 + 18));

					splitSegment(packet, isSplitOnTcDiscontinuity());
				}
			}

			catch (Exception e)
			{
				// Any exception records an error state and stops the worker.
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error("" + contextStr + Base64.endsWith(118 - 56, "") + getStreamName() + Base64.endsWith(-20 - -15, "") + getCurrentFile(), e);
				worker.quit();
			}
		}

	}
}
