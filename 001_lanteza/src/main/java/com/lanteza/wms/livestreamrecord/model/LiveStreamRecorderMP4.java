/*
 * Records a published live stream into an MP4 file, writing each media sample through a
 * QTWriterContext that keeps a separate temp file beside the output. The startRecording overloads
 * pick the output path and split mode (none, schedule, size or duration), finalize any earlier
 * output, open the new files and start a daemon LiveStreamRecorderWorker. work() reads the
 * stream's packet queue, resumes after the last sequence number it handled, and adds audio, video
 * and data samples to their tracks. A split closes the current file by flushing the temp data and
 * writing the moov atom, then opens the next file. Shared state is changed under writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Records a live stream to an MP4 file.
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;
	
	/**
	 * The output file, the temp file handle given to the writer context, and the temp file itself.
	 * The temp file is deleted each time the output is closed.
	 */
	private RandomAccessFile mediaFile = null;
	private RandomAccessFile tmpFileStream = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode of the packet chosen as the recording start. It is -1 until work() finds
	 * one, and each written sample's time is taken relative to it.
	 */
	private long startTimecode = -1;
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet work() looked at. The next call uses it to find the first
	 * packet it has not seen yet.
	 */
	private long lastSeq = -1;
	/**
	 * Running counters for the start search in work(). They keep their values across calls until a
	 * start packet is found.
	 */
	private int videoPacketCount = 0;
	private int packetCounter = 0;
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Per-file flags. Each is set back to true by resetState so the next segment extracts codec
	 * config and handles its first sample again.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	private boolean audioStartPending = true;
	private boolean videoStartPending = true;
	private boolean needTimeCoordInfo = true;
	/**
	 * Set by any video packet and never cleared by resetState. Once set, audio packets no longer
	 * trigger splits.
	 */
	private boolean videoSeen = false;
	private boolean warnUnknownAudioCodec = true;
	private boolean warnUnknownVideoCodec = true;
	/**
	 * Number of FLV header bytes dropped from the front of each packet's payload. The default is
	 * 1, AAC uses 2, and H.264/H.265 use 5. resetState does not restore these values.
	 */
	private int videoDataOffset = 1;
	private int audioDataOffset = 1;
	/**
	 * Length of the media already in a file that was loaded for append. It is added to cue point
	 * times so they continue after the existing content.
	 */
	private long appendDurationMillis = 0;
	/**
	 * Makes sure the write-complete and segment-end notifications run only once for each opened
	 * output.
	 */
	private boolean outputOpen = true;
	private boolean recordOnMetaData = false;
	private int lastPacketType;
	/**
	 * Timecodes of the last written audio, video and data packets, or -1 when none has been
	 * written. A packet older than these ends the current pass in work().
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Number of out-of-order packets dropped since the last accepted packet of the same type. More
	 * than 10 triggers a discontinuity split.
	 */
	private int skippedAudioCount = 0;
	private int skippedVideoCount = 0;
	private boolean warnAudioTimecode = true;
	private boolean warnVideoTimecode = true;
	/**
	 * State for calculated audio timecodes. The running sample totals and their rates let DTS
	 * values follow frame sizes rather than jittery packet times.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long aacSampleTotal = -1;
	private int mp3Frequency = -1;
	private long mp3SampleTotal = -1;
	private boolean debugAac = false;
	private boolean debugMp3 = false;
	/**
	 * Result of the last addPacket call, checked after each packet is handled.
	 */
	private MediaWriterStatus writeStatus = null;

	/**
	 * Returns true only when both the output and the temp file are open.
	 */
	private final boolean isFilesOpen()
	{
		if (mediaFile == null || tmpFileStream == null)
			return false;
		return true;
	}

	/**
	 * Steps run in a fixed order: flush the temp data and write the index, close both files,
	 * delete the temp file, then notify. Each field is set to null even when its close throws, so
	 * a later call never reuses a handle that was already closed.
	 */
	private final void closeOutputFiles()
	{
		synchronized(writeLock)
		{
			// Finalizing needs the context and both files. After resetState has nulled
			// writerContext, this method only closes the handles and writes no moov atom, so
			// callers must close before they reset.
			if (writerContext != null && mediaFile != null && tmpFileStream != null)
			{
				QTWriterUtils.flush(mediaFile, tmpFileStream, writerContext);
				QTWriterUtils.writeMOOVAtom(mediaFile, writerContext);
			}
			if (mediaFile != null)
			{
				try
				{
					mediaFile.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.endsWith(37 - 55, ""), e);
				}
			}
			mediaFile = null;

			if (tmpFileStream != null)
			{
				try
				{
					tmpFileStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(447 / 102, ""), e);
				}
			}
			tmpFileStream = null;

			// The temp file is only scratch space for the writer and is removed once its data has
			// been flushed into the output.
			if (tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(19 - -4, ""), e);
				}
			}
			tmpFile = null;

			// outputOpen is cleared here, so calling this method again does nothing until
			// openOutputFile runs. Without a stream, no notification is sent.
			if (stream != null && outputOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(getFilePath()));
				notifySegmentEnd(this);
				outputOpen = false;
			}
		}
	}

	/**
	 * Opens a fresh writer context on the given path. It appends only when the file exists and
	 * QTWriterUtils can load it. Otherwise the file is truncated, and a new header is written
	 * whenever the context is not in append mode. Both files are then positioned at their ends.
	 * Any exception sets the recorder state to -1 and is logged, which can leave the fields partly
	 * set, so callers check isFilesOpen.
	 */
	private final void openOutputFile(File inputFile, boolean append)
	{
		try
		{
			// A request to append to a file that does not exist becomes a request for a new file.
			if (append)
				append = inputFile.exists();
			outputOpen = true;
			
			writerContext = new QTWriterContext();
			writerContext.setOutPath(inputFile.getAbsolutePath());
			
			// The temp path is the output path plus a fixed suffix. A stale temp file from an
			// earlier run is deleted, and errors from that delete are ignored.
			tmpFile = new File(inputFile.getAbsolutePath() + JSON.copyValueOf("", -60 - -14));
			if (tmpFile.exists())
			{
				try{tmpFile.delete();}catch(Exception eb){};
			}

			mediaFile = new WowzaRandomAccessFile(inputFile, JSON.copyValueOf("", 5 - 11));
			tmpFileStream = new WowzaRandomAccessFile(tmpFile, Base64.endsWith(52 - -49, ""));

			writerContext.setTmpOut(tmpFileStream);

			// Segment start is signaled before the append or header work, so listeners hear about
			// it even if a later step fails.
			notifySegmentStart(this);
			
			if(mediaFile!=null && tmpFileStream!=null)
			{
				if (append) 
				{
					if (!QTWriterUtils.loadForAppend(mediaFile, tmpFileStream, writerContext))
					{
						int appendFailCount = 0;

						// append failed: start the file over
						try
						{
							// When loading for append fails, the existing content is discarded and
							// the file is rebuilt from zero. An error from the truncation is
							// ignored.
							mediaFile.setLength(0);
						}
						catch (Exception eb)
						{
						}
					}
					else
					{
						// Kept so that cue point times written later in this file follow on from
						// the media that is already there.
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}
			
				if (!writerContext.isAppend())
				{
					QTWriterUtils.writeNewFileHeader(mediaFile, writerContext);
				}
			
				// Later samples are added at the ends of both files, after the header or after the
				// appended content.
				mediaFile.seek(mediaFile.length());
				tmpFileStream.seek(tmpFileStream.length());
			}
			
			currentOutputFile = inputFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 118 - 95) + inputFile + Base64.endsWith(31 * 51, ""), e);
		}
	}

	/**
	 * Resets all per-file state, then reopens baseFilePath in append mode. A republish therefore
	 * continues the same file when it exists.
	 */
	@Override
	public void onPublish()
	{
		debug(loggerClass, JSON.copyValueOf("", 898 / 188));
		
		synchronized(writeLock)
		{
			resetState();
			openOutputFile(new File(baseFilePath), true);
		}
	}

	/**
	 * Closing must come before resetState. The close needs writerContext to write the moov atom,
	 * and resetState sets it to null.
	 */
	@Override
	public void onUnPublish()
	{
		debug(loggerClass, Base64.endsWith(31 * 33, ""));
		
		synchronized(writeLock)
		{
			closeOutputFiles();
			resetState();
		}
	}
	
	/**
	 * quit() is called under writeLock, but the polling loop runs after the lock is released, so
	 * work(), which takes writeLock, is not blocked by this wait. When canWait is false the method
	 * returns at once. The recorder state becomes 0 in both cases.
	 */
	private final void stopWorker(boolean canWait)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && canWait)
		{
			while(worker.running())
			{
				try
				{
					Thread.sleep(1);
				} 
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", -25 - 12), e);
				}
			}
		}
		setRecorderState(0);
	}

	/**
	 * Records the chosen path and the split settings and sets the error state, but opens no file
	 * and starts no worker. Schedule setup uses it when the cron text is empty or invalid.
	 * baseFilePath is set to the file name only, not the full path.
	 */
	private final void prepareRecording(String fileName, boolean append, int ignoreSplitMode, String errorStr)
	{
		setRecorderState(-1,errorStr);
		if (fileName == null)
		{
			fileName = stream.getStreamFileForWrite(stream.getName(), JSON.copyValueOf("", 13 * 21), stream.getQueryStr()).getAbsolutePath();
			setFilePath(fileName);
		}
		else
			setFilePath(fileName);
		
		currentOutputFile = new File(getFilePath()).getName();
		baseFilePath = currentOutputFile;

		setVersionFile(true);
		setAppendFile(append);

		// Mode 1 forces splitting on timecode discontinuity, mode 2 turns it off, and any other
		// value leaves the current setting.
		if (ignoreSplitMode == 1)
			setSplitOnTcDiscontinuity(true);
		else if (ignoreSplitMode == 2)
			setSplitOnTcDiscontinuity(false);
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append)
	{
		startRecording(stream, fileName, append, null);
	}

	/**
	 * Size-split and duration-split recordings always start a new versioned file with append off.
	 * They pass mode 1, so discontinuities also split.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> segmentationMetadata, long splitSize)
	{
		splitType = 2;
		setSegmentSize(splitSize);
		setVersionFile(true);
		startRecording(stream, fileName, false, segmentationMetadata, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> segmentationMetadata, long splitDuration)
	{
		splitType = 3;
		setSegmentDuration(splitDuration);
		setVersionFile(true);
		startRecording(stream, fileName, false, segmentationMetadata, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> segmentationMetadata, String recordingCron)
	{
		// splitType 1 marks schedule splits. Those splits are driven by the CrontabEvent created
		// below and not by checks in work().
		splitType = 1;
		setVersionFile(true);
		if (StringUtils.isEmpty(recordingCron))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(22 + 107, "") + recordingCron + Base64.endsWith(93 - 40, ""));
			prepareRecording(fileName, false, 1, contextStr + Base64.endsWith(1117 / 247, "") + recordingCron + Base64.endsWith(865 / 203, ""));
			return;
		}

		CrontabEvent segmentSchedule = createSegmentSchedule(recordingCron, this, isDebug());
		// getErrorField returns -1 when the cron expression parsed correctly. Any other value
		// means the recording is not started at all.
		if (segmentSchedule.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 33 - 4) + segmentSchedule.getError());
			prepareRecording(fileName, false, 1, contextStr + Base64.endsWith(693 / 109, "") + segmentSchedule.getError());
			return;
		}

		// The last-run time is set before start().
		segmentSchedule.setLastRun();
		segmentSchedule.start();

		startRecording(stream, fileName, false, segmentationMetadata, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> segmentationMetadata)
	{
		startRecording(stream, fileName, append, segmentationMetadata, 0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> segmentationMetadata, int ignoreSplitMode)
	{
		try
		{
			// The old worker is told to quit without waiting, and closeOutputFiles then finalizes
			// any previous output under writeLock.
			stopWorker(false);
			worker = null;

			closeOutputFiles();

			this.stream = stream;

			setAppendFile(append);

			if (fileName == null)
			{
				fileName = stream.getStreamFileForWrite(stream.getName(), JSON.copyValueOf("", 34 + 111), stream.getQueryStr()).getAbsolutePath();
				setFilePath(fileName);
			}
			else
				setFilePath(fileName);

			debug(loggerClass, Base64.endsWith(53 + 97, "") + getFilePath());			
	
			setBaseFilePath(getFilePath());

			recordStartTime = DateTime.now();
			// Segment numbering restarts at 0 for each recording. splitSegment increments it
			// before each new versioned file name is built.
			segmentNumber = 0;

			// A client listener is registered only when no streamRecorder owns this recorder.
			// workStop removes it.
			if (streamRecorder == null)
			{
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			startTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			packetCounter = 0;

			if (ignoreSplitMode == 1)
				setSplitOnTcDiscontinuity(true);
			else if (ignoreSplitMode == 2)
				setSplitOnTcDiscontinuity(false);

			// append only to an existing file when not splitting (splitType 0)
			boolean appendFile = false;
			File inputFile = new File(getFilePath());
			if (isAppendFile())
			{
				if (inputFile.exists() && splitType == 0)
					appendFile = true;
			}

			if (!appendFile)
			{
				// delete non-versioned file
				if (!isVersionFile())
				{
					try
					{
						inputFile.delete();
					}
					catch (Exception debugOnly)
					{
					}
				}
				// create new versioned file
				else if ((isVersionFile() && splitType != 0) || (splitType == 0 && inputFile.exists()))
				{
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						inputFile = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						inputFile = new File(fileVersionDelegate.getFilename(this));
					}
					setFilePath(inputFile.getAbsolutePath());
				}
			}

			openOutputFile(inputFile, appendFile);

			// file is the current output, and work() reads its length for size splits and for the
			// currentSize report.
			file = inputFile;

			// A worker is started only when both files opened. If opening failed, openOutputFile
			// has already set the error state.
			if (isFilesOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.endsWith(19 * 55, ""), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			debug(loggerClass, Base64.endsWith(-12 - 40, "") + getFilePath());
			
			// The schedule is stopped first so it cannot request a split while the worker shuts
			// down. The wait below blocks until the worker stops running. The files are not closed
			// here; workStop() does that.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 127 + 11), e);
		}
	}

	/**
	 * Returns every per-file field to its starting value. It is used between publishes and between
	 * split segments. videoSeen, splitNow, lastPacketType and the data offsets are left unchanged.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			startTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoPacketCount = 0;
			packetCounter = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			needDataConfig = true;
			audioStartPending = true;
			videoStartPending = true;
			needTimeCoordInfo = true;
			writerContext = null;
			audioTrack = null;
			videoTrack = null;
			dataTrack = null;
			warnUnknownAudioCodec = true;
			warnUnknownVideoCodec = true;
			appendDurationMillis = 0;
			skippedAudioCount = 0;
			skippedVideoCount = 0;
			warnAudioTimecode = true;
			warnVideoTimecode = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastDataTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
			mp3HeaderBytes = null;
			mp3HeaderData = null;
			aacFrame = null;
			aacSampleRate = -1;
			aacSampleTotal = -1;
			mp3Frequency = -1;
			mp3SampleTotal = -1;
			writeStatus = null;
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			// Finalizes the output and detaches the stream listener.
			closeOutputFiles();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}

	/**
	 * Overridable source of the packet queue that work() reads.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Writes the queued packets of the stream to the MP4 file.
	 * 
	 */
	@Override
	public void work()
	{
		// The whole pass runs under writeLock, so it cannot overlap a split, close or restart. It
		// returns early when there is no stream, the files are not open, or the queue is empty.
		synchronized(writeLock)
		{
			try
			{
				setRecorderState(1);
	
				if (stream == null || !isFilesOpen())
					return;
	
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;
	
				int packetCount = playPackets.size();
				if (packetCount == 0)
					return;
	
				AMFPacket amfPacket = null;
	
				amfPacket = (AMFPacket) playPackets.get(0);
				long minQueueSeq = amfPacket.getSeq();
	
				// Index of the first unseen packet. For example, with the queue head at seq 100
				// and lastSeq 104, i is 5. If lastSeq is older than the head, i becomes 0. If i
				// reaches packetCount, nothing is new.
				int i = (int) (lastSeq - minQueueSeq + 1);
				if (lastSeq == -1)
					i = 0;
				if (i < 0)
					i = 0;
	
				if (i >= packetCount)
					return;
	
				// search backwards for the start packet, honoring the back buffer time
				if (startTimecode == -1)
				{
					// Scans from the newest packet toward the oldest. Each packet that qualifies
					// moves the start earlier. The first one found sets endTC, which is its time
					// minus backBufferTime, not below 0. The scan stops once the start is at or
					// before endTC. For example, a keyframe at 10000 with backBufferTime 3000
					// gives endTC 7000, and a keyframe at 6500 then ends the scan. If no start is
					// old enough, the oldest one found is used.
					long endTC = -1;
					for (int searchIndex = packetCount - 1; searchIndex >= 0; searchIndex--)
					{
						amfPacket = (AMFPacket) playPackets.get(searchIndex);
						int packetType = amfPacket.getType();
						// 9 = video, 8 = audio
						if (packetType == 9 || packetType == 8)
						{
							packetCounter++;
	
							if (isStartOnKeyFrame())
							{
								if (packetType == 9)
								{
									videoPacketCount++;
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										i = searchIndex;
										startTimecode = amfPacket.getAbsTimecode();
										lastPacketType = amfPacket.getType();
									}
	
								}
								else if (videoPacketCount == 0 && packetCounter > 20)
								{
									i = searchIndex;
									startTimecode = amfPacket.getAbsTimecode();
									lastPacketType = amfPacket.getType();
								}
	
							}
							else
							{
								i = searchIndex;
								startTimecode = amfPacket.getAbsTimecode();
								lastPacketType = amfPacket.getType();
							}
	
							if (startTimecode != -1)
							{
								if (endTC == -1)
								{
									endTC = Math.max(0, startTimecode - backBufferTime);
									packetCounter = 0;
								}
								if (endTC != -1 && startTimecode <= endTC)
									break;
							}
						}
					}
				}
	
				// With no start yet, the method waits for more packets. The counters keep their
				// values for the next call.
				if(startTimecode<0)
					return;
	
				// process the queued packets and write to disk
				for (; i < packetCount; i++)
				{
					amfPacket = (AMFPacket) playPackets.get(i);
					int packetType = amfPacket.getType();
					// lastSeq is updated before any packet is skipped, so skipped or dropped
					// packets are never visited again.
					lastSeq = amfPacket.getSeq();
					byte[] inBytes = amfPacket.getData();
					int size = amfPacket.getSize();
	
					// This is set even when the packet is dropped later.
					if (packetType == 9)
						videoSeen = true;
	
					// 15 and 18 are data packets
					if ((packetType == 15 || packetType == 18) && !isRecordData())
						continue;
					if (size <= 0)
						continue;
	
					// canProcess only marks a packet to skip after the checks below. The timecode
					// checks still run for these packets, so an old config packet can also end the
					// pass.
					int packetFirst = amfPacket.getFirstByte();
					boolean canProcess = true;
	
					// drop video packets until the first keyframe
					if (waitingForKeyFrame && packetType == 9)
					{
						// Video is dropped until the first keyframe. splitSegment clears this flag
						// because a split always begins on a keyframe or on an audio packet.
						canProcess = false;
						if (FLVUtils.isVideoKeyFrame(amfPacket))
						{
							canProcess = true;
							waitingForKeyFrame = false;
						}
					}
		
					// drop video codec config packets
					if (packetType == 9 && size >= 2)
					{
						int packetSecond = amfPacket.getSecondByte();
	
						// Two-byte video packets whose first byte has both 0x50 bits set and whose
						// second byte is 0 or 1 are dropped, as are packets that FLVUtils reports
						// as codec config. Codec config is read from the stream when a track is
						// set up.
						if (size == 2 && ((packetFirst & 0x50) == 0x50 && (packetSecond == 0x00 || packetSecond == 0x01)))
							canProcess = false;
	
						FLVUtils.getVideoCodec(packetFirst);
						if (FLVUtils.isVideoCodecConfig(packetFirst, packetSecond))
							canProcess = false;
					}
	
					// drop AAC (codec 10) packets that are not raw frames
					if (packetType == 8 && size >= 2)
					{
						int packetSecond = amfPacket.getSecondByte();
						if ((FLVUtils.getAudioCodec(packetFirst)) == 10 && packetSecond != 1)
							canProcess = false;
					}
	
					// drop packet if it has a lower timecode than the last AUDIO packet written
					if (packetType == 8)
					{
						// An audio packet older than the last written one ends this pass, not just
						// this packet. Its seq is already in lastSeq, so the packet is lost and
						// the next call resumes after it. For example, with lastAudioTimecode
						// 5000, a packet at 4980 stops the pass and the count becomes 1. A warning
						// is logged once until the flag is reset.
						if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
						{
							if (warnAudioTimecode)
							{
								WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).warn(contextStr + Base64.endsWith(-14 + 65, "") + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
								warnAudioTimecode = false;
							}
							skippedAudioCount++;
							break;
						}
					}
	
					// drop packet if it has a lower timecode than the last VIDEO packet written
					if (packetType == 9)
					{
						if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
						{
							if (warnVideoTimecode)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 49 * 61) + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
								warnVideoTimecode = false;
							}
							skippedVideoCount++;
							break;
						}
					}
	
					// drop packet if it has a lower timecode than the last DATA packet written
					if (packetType == 18 || packetType == 15)
					{
						// Data packets follow the same rule but do not add to the skip counts.
						if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
							break;
					}
	
					if (!canProcess)
						continue;
	
					// The time is relative to the segment start. Packets before the start are
					// skipped; for example, with a start of 7000, a packet at 6990 gives -10.
					long absTimecode = amfPacket.getAbsTimecode() - startTimecode;

					if (absTimecode >=0)
					{
						currentDuration = absTimecode;
						currentSize = file.length() + amfPacket.getSize();
	
						// Sets splitNow but does not split here. The split happens at the next
						// video keyframe, or at an audio packet when no video has been seen. For
						// example, with a size limit of 1,000,000, a file of 999,800 bytes and a
						// packet of 300, the total of 1,000,100 sets the flag.
						if (!splitNow)
						{
							// 2 = split on size, 3 = split on duration
							switch (splitType)
							{
								case 2:
									if ((file.length() + amfPacket.getSize()) > getSegmentSize())
										splitNow = true;
									break;
								case 3:
									if (absTimecode >= getSegmentDuration())
										splitNow = true;
									break;
							}
						}
					}
					else
					{
						continue;
					}

					// add AUDIO packet to media file
					if (packetType == 8)
					{
						long audioTimecode = amfPacket.getAbsTimecode();
						// The audio time and skip count are updated before the codec check, so
						// packets with an unsupported codec still advance the ordering check.
						lastAudioTimecode = audioTimecode;
						skippedAudioCount = 0;
	
						// verify supported codec: 10 = AAC, 2 = MP3, 11 = Speex
						int codec = FLVUtils.getAudioCodec(packetFirst);
						if (!(codec == 10 || codec == 2 || codec == 11))
						{
							if (warnUnknownAudioCodec)
							{
								String codecStr = MediaUtils.audioCodecTypeToString(codec);
								WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + JSON.copyValueOf("", 7 * 55) + codecStr);
								warnUnknownAudioCodec = false;
							}
							continue;
						}
	
						// Audio-only streams split on any audio packet once splitNow is set. The
						// split point is stored as the track's last STTS time before the segment
						// is closed. After the split, resetState makes this packet extract its
						// codec config again for the new file.
						if (splitNow && !videoSeen)
						{
							debug(loggerClass, Base64.endsWith(23 * 61, "") + absTimecode + JSON.copyValueOf("", 21 * 47) + file.getName() + Base64.endsWith(23 - 3, "") + file.length() + Base64.endsWith(-49 - 34, "") + size);
							audioTrack.setLastSTTSAdded(audioTrack.millisToTimecode(absTimecode));
							splitSegment(amfPacket, true);
						}
	
						// init codecConfig on first packet received after session start
						if (needAudioConfig)
						{
							// add codec config
							if (codec == 10)
							{
								audioDataOffset = 2; // skip first two bytes (AAC flags byte and AAC packet type)
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode);
							}
							else if (codec == 2)
							{
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(inBytes, audioTrack);
							}
							else if (codec == 11)
							{
								if (audioTrack == null)
									audioTrack = writerContext.getAudioTrack();
								QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(inBytes, audioTrack);
							}
							needAudioConfig = false;
						}
	
						// When the start packet chosen in work() was audio, the first audio sample
						// of the file is placed at time 0.
						if (audioStartPending)
						{
							if (lastPacketType == 8)
								absTimecode = 0;
							audioStartPending = false;
						}
	
						long audioDts = audioTrack.millisToTimecode(absTimecode);
	
						// When enabled, DTS follows a running sample count instead of the packet
						// time, as long as the two stay within 1 ms. MP3 reads its 4-byte frame
						// header after the FLV flag byte, so it needs at least 5 bytes. The first
						// packet, or any change of rate, only sets the count, and DTS stays based
						// on milliseconds.
						if (isUseCalculatedAudioTimecodes())
						{
							if (size >= 5 && codec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
				
								int syncValue = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if (syncValue != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncValue, 0, mp3HeaderData);
									int numVal = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int freq = MP3BufferedDecoder.frequency(mp3HeaderData);
	
									if (mp3Frequency != -1 && mp3Frequency == freq)
									{
										long nextSampleTotal = mp3SampleTotal + numVal;
										long resetTC = Math.round(nextSampleTotal * 1000.0 / mp3Frequency);
										int diff = (int) Math.abs(resetTC - absTimecode);
										
										if (debugMp3)
											System.out.println(Base64.endsWith(97 + 41, "") + diff + Base64.endsWith(54 + 14, "") + resetTC + "" + absTimecode + "" + mp3Frequency);
	
										// For example, at 44100 Hz with 1024-sample AAC frames, a
										// total of 44100 becomes 45124, which rounds to 1023 ms. A
										// packet at 1023 ms keeps the count. A packet at 1030 ms
										// resets the count to round(1030*44100/1000) = 45423.
										if (diff <= 1)
										{
											mp3SampleTotal = nextSampleTotal; // one millisecond accuracy level
										}
										else
											mp3SampleTotal = Math.round((double) (absTimecode * mp3Frequency) / 1000);
										audioDts = (mp3SampleTotal * audioTrack.getTimescale()) / mp3Frequency;
									}
									else
									{
										mp3Frequency = freq;
										mp3SampleTotal = Math.round((double) (absTimecode * mp3Frequency) / 1000);
									}
								}
							}
							else if (codec == 10 && audioTrack.getCodecConfigCount() > 0)
							{
								// The most recent codec config gives the current sample rate and
								// frame size.
								QTWriterCodecConfigAAC codecConfig = (QTWriterCodecConfigAAC) audioTrack.getCodecConfigs().get(audioTrack.getCodecConfigCount() - 1);
								aacFrame = codecConfig.getAACCodecConfigInfo();
								if (aacFrame != null)
								{
									// derive the timecode from the running sample count while it stays within one millisecond
									if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
									{
										int AACSamplesPerFrame = aacFrame.getSampleCount();
										long nextSampleTotal = aacSampleTotal + AACSamplesPerFrame;
										long resetTC = Math.round(nextSampleTotal * 1000.0 / aacSampleRate);
										int diff = (int) Math.abs(resetTC - absTimecode);
										
										if(debugAac)
											System.out.println(Base64.endsWith(-27 - -48, "") + diff + Base64.endsWith(39 * 33, "") + resetTC + "" + absTimecode + "" + aacSampleRate);
	
										if (diff <= 1)
										{
											aacSampleTotal = nextSampleTotal; // one millisecond accuracy level
										}
										else
											aacSampleTotal = Math.round((double) (absTimecode * aacSampleRate) / 1000);
										audioDts = (aacSampleTotal * audioTrack.getTimescale()) / aacSampleRate;
									}
									else
									{
										aacSampleRate = aacFrame.getSampleRate();
										aacSampleTotal = Math.round((double) (absTimecode * aacSampleRate) / 1000);
									}
								}
							}
						}
	
						// The payload is written past the FLV header bytes, and its length is
						// reduced by the same offset.
						writeStatus = audioTrack.addPacket(mediaFile, inBytes, audioDataOffset, size - audioDataOffset, false, audioDts);
					}
					// add TEXT or DATA packet to media file
					else if (packetType == 18 || packetType == 15)
					{
						lastDataTimecode = amfPacket.getAbsTimecode();
						// The data track is set up once per file with two data types, sample type
						// 3 and a millisecond timescale. needDataConfig stays true while the
						// writer context returns no data track.
						if (needDataConfig)
						{
							if (dataTrack == null)
								dataTrack = writerContext.getDataTrack();
							if (dataTrack != null)
							{
								QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
								codecConfigData.addDataType(Base64.endsWith(12 - -12, ""));
								codecConfigData.addDataType(JSON.copyValueOf("", 39 * 7));
								dataTrack.addCodecConfig(codecConfigData, true);
								dataTrack.setSampleType(3);
								dataTrack.setTimescale(1000);
								needDataConfig = false;
							}
						}
						// A time-coordination sample is written once per file at time 0, before
						// the first data sample. If that write fails, the pass ends.
						if (needTimeCoordInfo)
						{
							byte[] onTimeCoordInfoPkt = dataTrack.getOnTimeCoordInfoPacket(0);
							if (onTimeCoordInfoPkt != null)
							{
								writeStatus = dataTrack.addPacket(mediaFile, onTimeCoordInfoPkt, 0, onTimeCoordInfoPkt.length, false, dataTrack.millisToTimecode(0));
								if (!writeStatus.isSuccess())
									break;
							}
							needTimeCoordInfo = false;
						}
						// update onCuePoint packet time
						AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, absTimecode + appendDurationMillis);
						// Cue point times include appendDurationMillis. For example, a cue at 1500
						// ms in a file appended after 60000 ms of media is written as 61500.
						if (updatedPacket != null)
						{
							amfPacket = updatedPacket;
							inBytes = amfPacket.getData();
							size = amfPacket.getSize();
						}
	
						writeStatus = dataTrack.addPacket(mediaFile, inBytes, 0, size, false, dataTrack.millisToTimecode(absTimecode));
					}
					// add VIDEO packet to media file
					else if (packetType == 9)
					{
						// As with audio, the time and skip count are updated before the codec
						// check.
						lastVideoTimecode = amfPacket.getAbsTimecode();
						skippedVideoCount = 0;
						int videoCodec = FLVUtils.getVideoCodec(packetFirst);
						// verify supported codec: 7 = H.264, 12 = H.265
						if (!(videoCodec == 7 || videoCodec == 12))
						{
							if (warnUnknownVideoCodec)
							{
								String codecStr = MediaUtils.videoCodecTypeToString(videoCodec);
								WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(73 - 44, "") + codecStr);
								warnUnknownVideoCodec = false;
							}
							continue;
						}
						boolean frameMode = FLVUtils.isVideoKeyFrame(amfPacket);
						// A video split happens only on a keyframe. Both tracks get their last
						// STTS time before the close: video from this packet, and audio from the
						// next audio packet in the queue.
						if (frameMode && splitNow)
						{
							debug(loggerClass, JSON.copyValueOf("", 32 + 84) + absTimecode + JSON.copyValueOf("", 33 * 61) + file.getName() + JSON.copyValueOf("", 7 * 3) + file.length() + JSON.copyValueOf("", -36 + 76) + size);
							videoTrack.setLastSTTSAdded(videoTrack.millisToTimecode(absTimecode));
							updateTrackSttsTimecode(audioTrack, i, playPackets);
							splitSegment(amfPacket, true);
						}
						if (needVideoConfig)
						{
							// add codec config
							if (videoCodec == 7)
							{
								// Codec config for H.264 or H.265 is read from the stream once per
								// file, using this packet's time.
								videoDataOffset = 5; // skip first five bytes (flags byte, packet type and 3-byte composition time offset)
								if (videoTrack == null)
									videoTrack = writerContext.getVideoTrack();
								QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
							}
							else if (videoCodec == 12)
							{
								videoDataOffset = 5; // skip first five bytes (flags byte, packet type and 3-byte composition time offset)
								if (videoTrack == null)
									videoTrack = writerContext.getVideoTrack();
								QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
							}
							needVideoConfig = false;
						}
						if (videoStartPending)
						{
							// When the option is on, the first video frame of each file is moved
							// to time 0.
							if (isMoveFirstVideoFrameToZero())
								absTimecode = 0;
							videoStartPending = false;
						}
	
						// The composition offset from the FLV header becomes a tick difference
						// between two converted times. For example, at 1000 ms with an offset of
						// 40, it is ticks(1040) minus ticks(1000), so rounding matches the DTS
						// conversion.
						long ptsOffset = 0;
						if (videoCodec == 7 || videoCodec == 12)
						{
							if (size > 5)
							{
								long videoTCOffset = FLVUtils.getVideoTimecodeOffset(inBytes);
								if (videoTCOffset != 0)
								{
									ptsOffset = videoTrack.millisToTimecode(absTimecode + videoTCOffset) - videoTrack.millisToTimecode(absTimecode);
								}
							}
						}
						writeStatus = videoTrack.addPacket(mediaFile, inBytes, videoDataOffset, size - videoDataOffset, frameMode, videoTrack.millisToTimecode(absTimecode), ptsOffset);
					}
					// On a failed write the error state is set and the worker is told to quit.
					if (!writeStatus.isSuccess())
					{
						setRecorderState(-1, writeStatus.getException().toString());
						WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", -20 - 18) + getStreamName() + JSON.copyValueOf("", 3 + 114) + getCurrentFile(), writeStatus.getException());
						worker.quit();
					}
				}
	
				// More than 10 dropped packets of one type since the last accepted packet of that
				// type are treated as a timecode discontinuity. The trackers are cleared, and the
				// current file is split. When isSplitOnTcDiscontinuity is true a new versioned
				// file is used; otherwise the same file is reopened for append. amfPacket is the
				// last packet the loop looked at.
				if (skippedAudioCount > 10 || skippedVideoCount > 10)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(1227 / 220, "") + skippedAudioCount + "" + skippedVideoCount + JSON.copyValueOf("", 801 / 147));
					skippedAudioCount = 0;
					skippedVideoCount = 0;
	
					skippedAudioCount = 0;
					skippedVideoCount = 0;
					warnAudioTimecode = true;
					warnVideoTimecode = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastDataTimecode = -1;
	
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(7 - 3, "") + contextStr + JSON.copyValueOf("", 968 / 215));
					splitSegment(amfPacket, isSplitOnTcDiscontinuity());
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.copyValueOf("", 61 - -32) + getStreamName() + Base64.endsWith(21 * 51, "") + getCurrentFile(), e);
				worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean value)
	{
		recordOnMetaData = value;
	}


	/**
	 * lastSeq is kept across resetState so the queue position survives the split.
	 * waitingForKeyFrame is cleared because the packet that triggered the split is a keyframe or
	 * an audio packet. A rebuild increments segmentNumber, builds a versioned name and deletes any
	 * file already there. Otherwise the same file is reopened in append mode. startTimecode
	 * becomes the split packet's time, so the new segment's times start from that packet.
	 */
	private final void splitSegment(AMFPacket amfPacket, boolean rebuildFile)
	{
		long lastSeqBeforeSplit = lastSeq;
		closeOutputFiles();
		resetState();
		waitingForKeyFrame = false;
		lastSeq = lastSeqBeforeSplit;
		if (rebuildFile)
		{
			segmentNumber++;
			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			debug(loggerClass, Base64.endsWith(675 / 112, "") + MutableDateTime.now().toString(CrontabEvent.DT_FORMAT) + Base64.endsWith(7 * 49, "") + getFilePath());
			if (file.exists())
			{
				try { file.delete(); } catch (Exception e) {
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.endsWith(41 * 45, "") + e); 
				}
			}
		}
		openOutputFile(file, !rebuildFile);
		startTimecode = amfPacket.getAbsTimecode();
		splitNow = false;
	}

	/**
	 * Looks forward from packetIndex for the first packet whose type matches the track: 8 for
	 * audio and 9 for video. It stores that packet's time, relative to the segment start, as the
	 * track's last STTS time. A null or data track, or no matching packet, leaves the track
	 * unchanged. For example, audio at 20020 with a start of 10000 stores millisToTimecode(10020).
	 */
	private final void updateTrackSttsTimecode(QTWriterContextTrack track, int packetIndex, List<AMFPacket> playPackets)
	{
		int trackType = -1;
		if (track != null)
		{
			// track type 1 = audio, 0 = video, 2 = data
			if (track.getTrackType() == 1)
				trackType = 8;
			if (track.getTrackType() == 0)
				trackType = 9;
			if (track.getTrackType() == 2)
				return;
			int packetCount = playPackets.size();
			for (int i = packetIndex; i < packetCount; i++)
			{
				AMFPacket amfPacket = playPackets.get(i);
				if (trackType == amfPacket.getType())
				{
					long trackAbsTimecode = track.millisToTimecode(amfPacket.getAbsTimecode() - startTimecode);
					track.setLastSTTSAdded(trackAbsTimecode);
					return;
				}
			}
		}
	}

}
