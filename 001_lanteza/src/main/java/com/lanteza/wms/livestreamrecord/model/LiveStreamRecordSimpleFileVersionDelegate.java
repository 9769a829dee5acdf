/*
 * Derives the recording file name from the record's base path alone. The file is passed to
 * FileUtils.versionFile, and then the path is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> loggerClass = LiveStreamRecordSimpleFileVersionDelegate.class;
	
	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord) 
	{
		return createFileName(liveStreamRecord.getBaseFilePath());
	}
	
	/**
	 * java.io.File is immutable, so the returned absolute path depends only on baseFileName. It is
	 * null if versionFile or the path lookup throws.
	 */
	protected String createFileName(String baseFileName)
	{
		String response = null;
		
		try
		{
			File basefile = new File(baseFileName);
			FileUtils.versionFile(basefile);
			response = basefile.getAbsolutePath();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(42-27,""), e);
		}
		return response;
	}
	
}
