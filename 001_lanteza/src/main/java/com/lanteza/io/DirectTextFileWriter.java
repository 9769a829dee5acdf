/*
 * Writes text to basePath/mediaName through a FileWriter that open creates and close releases,
 * with fileLock serializing open, close and every character or string write. setAppend must be
 * called before open to have any effect, because the flag is read only when the writer is created.
 * The String and char[] overloads that take no offsets delegate to the ranged versions. Write
 * failures are logged and swallowed even though the methods declare IOException, and text written
 * while no writer is open is dropped.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class< DirectTextFileWriter > loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * When false, open truncates an existing file; when true, new text is added to its end. Only
	 * open reads this flag.
	 */
	protected boolean append = false;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
		
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				close();
			// FileWriter can hold characters in its buffer, so text is certain to be on disk only
			// after close.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
		}
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(37 * 7, ""), e);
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(17 - 4, ""), e);
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buffer, int offset, int length)
	{
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}
	
	public void write(char[] cbuf) throws IOException
	{
		// cbuf.length is read before any lock or catch, so a null array throws
		// NullPointerException to the caller.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
				{
					fileWriter.write(cbuf, off, len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(707 / 106, ""), e);
		}
	}

	public void write(String str) throws IOException
	{
		// A null str throws NullPointerException here, outside the catch in the ranged write.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
				{
					// Writes len characters of str starting at off; an off or len out of range is
					// caught and logged like any other failure.
					fileWriter.write(str, off, len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(-25 - 27, ""), e);
		}
	}
}
