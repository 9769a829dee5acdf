package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * Names recorder files from a template (stream name, base file name, segment number,
 * start and segment times), as the live stream record file version delegate does.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		// Passes the recorder's base path, stream name, start time, segment number and version
		// flag to the inherited template.
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}
}
