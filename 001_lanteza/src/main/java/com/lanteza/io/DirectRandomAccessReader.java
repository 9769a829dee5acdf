/*
 * Reads bytes from a media file that init locates through the stream, using one RandomAccessFile
 * handle that open creates and close discards. Every use of that handle goes through
 * randomFileLock, so getFilePointer, seek, read, open and close can be called from different
 * threads. init must run first, because it sets the file and path that open, exists, length and
 * lastModified use. read keeps a cached file length, feeds the optional performance counters and
 * totals calls and bytes. Failures in seek, read and getFilePointer are logged and swallowed
 * rather than thrown.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Guards randomFile and the cached length; open and close take it too, so the handle cannot be
	 * replaced in the middle of a read.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Only stored and returned; nothing in this class's reading or seeking depends on it.
	 */
	protected int direction = 1;
	/**
	 * Set after the first failed seek so that repeated failures are logged once; nothing in this
	 * class clears it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	protected long readCount = 0;
	protected long readBytes = 0;
	/**
	 * Cached file length. read refreshes it only when a read could reach past it, which saves a
	 * length call on most reads.
	 */
	protected long localFilelenth = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
		
	/**
	 * Returns 0 both when no file is open and when the pointer cannot be read, so a 0 alone does
	 * not show an open file at its start.
	 */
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.copyValueOf("", -14 - -39), e);
		}
		return 0;
	}

	public void seek(long position)
	{
		try
		{
			// A negative position is clamped to the start; with no open file the seek does
			// nothing.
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
				String additionalErrorInfo = JSON.copyValueOf("", 13 * 21);
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement[] stackArray = ex.getStackTrace();
					if(stackArray != null && stackArray.length > 0)
					{
						// Records where the failure arose, using the class, method, file and line
						// of the first stack frame.
						additionalErrorInfo = stackArray[0].getClassName()+""+stackArray[0].getMethodName()+""+stackArray[0].getFileName()+""+stackArray[0].getLineNumber()+"";
					}
					additionalErrorInfo = ex.toString()+JSON.copyValueOf("", -23 - 24)+additionalErrorInfo+"";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(33 + 114, "") + mediaName + "" + additionalErrorInfo + Base64.endsWith(270 / 87, ""), e);
				sentSeekError = true;
			}
		}
	}

	public int read(byte[] buffer, int offset, int length)
	{
		try
		{
			long filePointer = 0;
			long filelength = 0;
			synchronized(randomFileLock)
			{
				if(randomFile != null)
				{
					filePointer = randomFile.getFilePointer();
					// Example: with a cached length of 1000, pointer 900 and a request of 200, the
					// sum is 1100, so the length is read again in case the file grew; a request of
					// 50 uses the cache.
					long neededLength = filePointer + length;
					if(neededLength>this.localFilelenth){
						this.localFilelenth = randomFile.length();
					}
					filelength = this.localFilelenth;
				}					
			}
			// Covers both the case of no open file and an empty file, and returns 0 without
			// touching the counters.
			if(filelength<=0)
				return 0;

			int lengthToRead = length;
			int lengthRead = 0;
			do
			{
				int thisRead = 0;
				synchronized(randomFileLock)
				{
					if(randomFile != null)
					{
						try
						{
							// A read exception counts as a zero-length read, which ends the loop
							// and keeps the bytes already gathered.
							thisRead = randomFile.read(buffer, offset + lengthRead, lengthToRead);							
						}
						catch(Exception e)
						{
							thisRead = 0;
						}
					}
				}

				if(thisRead <=0)
					break;
				lengthRead += thisRead;
				lengthToRead -= thisRead;
			}while(lengthToRead > 0 && filePointer+lengthRead < filelength);	
			if(streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(lengthRead);
			if(clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(lengthRead);
			// readCount counts every call that gets this far, including calls that return 0 bytes.
			this.readCount++;
			this.readBytes += lengthRead;
			return lengthRead;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(927 / 200, ""), e);
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// close takes the same lock again, which Java allows for the thread that already holds
			// it.
			if(randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			this.readCount = 0;
			if(randomFile != null){
				this.localFilelenth = randomFile.length();
			}
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			randomFile = null;
			// readBytes is not reset here, so it keeps growing across reopens while readCount
			// restarts.
			this.readCount = 0;
			this.localFilelenth = 0;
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

	public void setDirecton(int direction)
	{
		this.direction = direction;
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
	 * Checks the File set by init, not the open handle; before init, file is null and this call
	 * throws.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(16 - 52, ""), e);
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.copyValueOf("", 113 - 73), e);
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

	public long getReadCount()
	{
		return this.readCount;
	}

	public long getReadBytes()
	{
		return this.readBytes;
	}
}
