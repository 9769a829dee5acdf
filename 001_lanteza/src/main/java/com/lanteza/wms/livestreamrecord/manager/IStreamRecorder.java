/*
 * Read-only view of one stream recorder: its parameters, state and error text, the file it
 * currently writes with its duration and size, segment counters, and the segmentation, versioning
 * and start options in effect. The file version delegates read getBaseFilePath, getStreamName,
 * getStartTime, getSegmentNumber and isVersionFile to name each file.
 */
package com.lanteza.wms.livestreamrecord.manager;

import org.joda.time.DateTime;

public interface IStreamRecorder
{
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public StreamRecorderParameters getRecorderParams();
	public int getRecorderState();
	public String getRecorderStateString();
	public String getCurrentFile();
	public String getBaseFilePath();
	public String getStreamName();
	public DateTime getStartTime();
	public int getSegmentNumber();
	public boolean isVersionFile();
	public long getCurrentDuration();
	public long getCurrentSize();
	public String getErrorString();
	public String getFileFormat();
	public String getFilePath();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public long getSegmentSize();
	public String getSegmentationType();
	public String getVersioningOption();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isRecordData();
	public boolean isStartOnKeyFrame();
}
