/*
 * Writes a DvrChunk's bytes to a file through a chunk writer built by DvrChunkWriterFactory, with
 * the writer class name taken from the stream store's properties. persistChunk wraps the private
 * writeChunk and always returns the chunk it was given, so a failed write shows up only in the
 * log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	
	private static void writeChunk(IDvrStreamStore sessionInfo, IApplicationInstance appInstance, String fileName, DvrChunk chunk)
	{
		String sessionStr = "";
		try
		{
			sessionStr = appInstance.getContextStr();

			String propName = JSON.copyValueOf("", 9 * 59);

			String fileWriterClass = sessionInfo.getProperties().getPropertyStr(JSON.copyValueOf("", 10 + 4), propName);

			IDvrFileSystem fileSystem = sessionInfo.getFileSystem();
			// open chunk writer for dvr
			IDvrChunkWriter dvrWriter = DvrChunkWriterFactory.createInstance(appInstance, null, fileWriterClass, fileSystem, fileName);
			// A null writer is logged as a warning with the context and class name, and nothing is
			// written.
			if (dvrWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.copyValueOf("", 7 * 43), Base64.endsWith(11 * 63, ""), sessionStr, fileWriterClass));
				return;
			}

			// The writer is opened, given the whole byte array in one write, then closed. Errors
			// from closing are ignored.
			dvrWriter.open();
			byte[] data = chunk.getBytes();
			dvrWriter.write(data, 0, data.length);

			try
			{
				dvrWriter.close();
			}
			catch (Exception ignore)
			{
			}
			dvrWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.endsWith(16 - 3, ""), Base64.endsWith(563 / 145, ""), fileName), e);
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore sessionInfo, IApplicationInstance appInstance, String fileName, DvrChunk chunk)
	{ 
		try
		{
			// writeChunk already catches its own exceptions, so this catch only adds a second
			// layer of logging.
			writeChunk(sessionInfo, appInstance, fileName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.endsWith(619 / 105, ""), JSON.copyValueOf("", -11 - -6), fileName),e);
		}
		return chunk;
	}

}
