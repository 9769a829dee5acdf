/*
 * Writes bytes to a media file that init resolves through the stream's write location, using one
 * RandomAccessFile handle that open creates and close discards. randomFileLock serializes
 * getFilePointer, seek, write, open and close across threads. init must come before open and the
 * file queries, because it sets file and fullPath. Failures in getFilePointer, seek and write are
 * logged and swallowed, so callers learn of them only from the log.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{	
	private static final Class< DirectRandomAccessWriter > loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	/**
	 * Only stored and returned; writing does not depend on it.
	 */
	protected int direction = 1;
	/**
	 * Lets only the first failed seek be logged; close does not clear it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	/**
	 * The trackers are stored for callers, but write does not update them.
	 */
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
		
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(35 - -53, ""), e);
		}
		// Returns 0 when no file is open and when reading the pointer fails.
		return 0;
	}
	
	public void seek(long position)
	{
		try
		{
			// Negative positions become 0; with no open file the call does nothing.
			if(position < 0)
				position = 0;
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					randomFile.seek(position);
			}
		}
		catch(Exception e)
		{
			if(!sentSeekError)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 1114 / 189) + mediaName + Base64.endsWith(253 / 38, ""), e);
				sentSeekError = true;
			}
		}
	}

	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			synchronized(randomFileLock)
			{
				// With no open file the bytes are dropped silently. Otherwise all length bytes are
				// written at the current pointer, which then advances past them.
				if(randomFile != null)
				{
					randomFile.write(buffer, offset, length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(23 * 39, ""), e);
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the old handle first; close takes the same lock again, which the
			// holding thread is allowed to do.
			if(randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.endsWith(17 * 57, ""));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int newDirection)
	{
		this.direction = newDirection;
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Checks the File set by init, so it needs init to have run, and it reports the state on disk
	 * rather than the open handle.
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(1081 / 212, ""), e);
		}
		return 0;
	}
	
	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 15 - 20), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter tracker)
	{
		this.clientIOPerformanceCounter = tracker;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter tracker)
	{
		this.streamIOPerformanceCounter = tracker;
	}
}
