/*
 * Describes a recorder that writes one media stream to a file or to a series of segment files. A
 * caller sets options such as versioning, back buffer time, start on key frame and data recording,
 * adds listeners, and then starts it in one of four ways: a single file with an append flag, or
 * segments split by size, by duration or by a schedule string. Getters report the current file,
 * its duration and size, the segment number, split settings and error text; splitRecordingNow
 * starts the next segment on demand.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import java.util.Map;
import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public int getSegmentNumber();
	public String getBaseFilePath();
	public String getStreamName();
	public DateTime getStartTime();
	public boolean isVersionFile();
	public void stopRecording();
	public String getCurrentFile();
	public long getCurrentDuration();
	public long getCurrentSize();
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public void splitRecordingNow();
	public int getRecorderState();
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public int getSplitType();
	public boolean isAppendFile();
	public long getSegmentSize();
	public CrontabEvent getSegmentSchedule();
	public String getFilePath();
	public String getErrorString();
	/**
	 * Binds the recorder to an application instance and to the IStreamRecorder given with it.
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public void setDebug(boolean debug);
	public void setVersionFile(boolean versionFile);
	public void setBackBufferTime(long time);
	public void setMoveFirstVideoFrameToZero(boolean varVal);
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public void setRecordData(boolean recordData);
	public void setSplitOnTcDiscontinuity(boolean varVal);
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	/**
	 * The three segmented starts take the same stream, base file name and properties map and
	 * differ only in their last argument: a size, a duration or a schedule string.
	 */
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String, Object> properties, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String, Object> properties, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String, Object> properties, String segmentSchedule);
	public void startRecording(IMediaStream stream, String fileName, boolean appendFile);
	public void work();
	public void workStop();
}
