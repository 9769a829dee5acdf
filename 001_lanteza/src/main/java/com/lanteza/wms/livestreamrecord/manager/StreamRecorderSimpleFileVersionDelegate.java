package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Names recorder files by versioning the base file (an existing file is renamed aside).
 */
@SuppressWarnings("deprecation")
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		// Only the base path is used; segment number and start time never change the name.
		return createFileName(recorder.getBaseFilePath());
	}
}
