/*
 * Serves reads of one media file from an in-memory window while a second buffer is filled in the
 * background through the virtual host's IO scheduler. init resolves the file path and sizes both
 * buffers, open queues a first read at offset zero, and read or write then copy from the current
 * window, calling bufferMiss to swap in the background buffer when the position falls outside it.
 * checkReadAhead queues the neighbouring window once the position crosses the trigger point, in
 * the current direction. The caller thread and the scheduler share pendingReq, completedReq and
 * fileChunk, and waitRequests, synchronized on ioRequest, orders their use.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

// 2 buffer sliding window with continous read ahead
public class ScheduledRandomAccessReader implements IRandomAccessReader, IRandomAccessWriter, IIOTarget, IOSetBufferSize, ITrackRandomAccessReaderPerformance
{
	/**
	 * 128 KiB per window; the default trigger is half of it, 65536 bytes into a window.
	 */
	public static final int DEFAULT_BUFFERSIZE = 131072;
	public static final int DEFAULT_READAHEADTRIGGER = DEFAULT_BUFFERSIZE/2;
	
	/**
	 * Moves read-ahead targets toward the current window by this many bytes; at 0 consecutive
	 * windows abut.
	 */
	public static final int BUFFERPADDING = 0;
	
	/**
	 * Logical read position, moved by seek, read and write; it may lie outside the loaded window.
	 */
	private long pos = 0;
	
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 reads forward; any other value makes checkReadAhead fetch the window before the current
	 * one.
	 */
	private int direction = 1;
	
	private RandomAccessFile fileStream = null;
	private IMediaStream stream = null;
	private RandomAccessReaderItem randomAccessReaderItem = null;
	private String basePath = "";
	private String mediaName = "";
	private String mediaExtension = "";
	private String fullPath = "";
	private File file = null;
    private long fileLength = 0;
    
    /**
     * The single request handed to the scheduler, and also the monitor that waitRequests
     * synchronizes and waits on.
     */
    private IORequest ioRequest = null;
    /**
     * Background buffer that scheduled reads fill; bufferMiss swaps its array with buffer, so only
     * two arrays circulate.
     */
    private FileChunk fileChunk = null;
    private byte buffer[] = null;
    private int bufferLength = 0;
    /**
     * -1 until the first window is loaded; read and write use that to wait for the request queued
     * by open.
     */
    private long bufferPos = -1;
    /**
     * Set once a read-ahead has been queued for the current window so later reads do not queue it
     * again.
     */
    private boolean bufferDidReadAheadRequest = false;
    /**
     * pendingReq is the chunk the next scheduled read fills; completedReq is set only when that
     * read returned bytes.
     */
    private FileChunk pendingReq = null;
    private FileChunk completedReq = null;
    private IOScheduler ioScheduler = null;

    private IOPerformanceCounter streamIOPerformanceCounter = null;
    private IOPerformanceCounter clientIOPerformanceCounter = null;

	public ScheduledRandomAccessReader() throws IOException
	{
		ioRequest = new IORequest(this);
		fileStream = null;
		fileLength = 0;
	}

	/**
	 * Made by class name (RandomAccessReaderFactory): no reader definition, so the default
	 * buffer sizes apply.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		init(new RandomAccessReaderItem(ScheduledRandomAccessReader.class.getName(), ScheduledRandomAccessReader.class.getName()), stream, basePath, mediaName, mediaExtension);
	}

	public void init(RandomAccessReaderItem randomAccessReaderItem, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.randomAccessReaderItem = randomAccessReaderItem;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		if (stream != null)
			ioScheduler = stream.getStreams().getVHost().getIOScheduler();
		
	    // Tries the bare name, then name.extension, then name plus extension with no dot; the
	    // first that exists wins.
	    fullPath = this.basePath + File.separatorChar + this.mediaName;
		file = new File(fullPath);
		if (!file.exists())
		{
			fullPath = this.basePath + File.separatorChar + this.mediaName + "." + this.mediaExtension;
			file = new File(fullPath);
			if (!file.exists())
			{
				fullPath = this.basePath + File.separatorChar + this.mediaName + this.mediaExtension;
				file = new File(fullPath);
				if (!file.exists())
				{
					// If none exist, flv and mp3 fall back to name.extension and other types to
					// the bare name, so file may name a missing path; exists reports that.
					if (this.mediaExtension.equalsIgnoreCase("flv")||this.mediaExtension.equalsIgnoreCase("mp3"))
					{
						fullPath = this.basePath + File.separatorChar + this.mediaName + "." + this.mediaExtension;
						file = new File(fullPath);
					}
					else
					{
						fullPath = this.basePath + File.separatorChar + this.mediaName;
						file = new File(fullPath);
					}
				}
			}
		}
		
		WMSProperties props = this.randomAccessReaderItem.getProperties();
		if (props != null)
		{
			// A bufferSize property replaces the size and resets the trigger to half of it unless
			// readAheadTrigger is also set, e.g. bufferSize 65536 gives a trigger of 32768.
			bufferSize = props.getPropertyInt("bufferSize", bufferSize);
			readAheadTrigger = bufferSize/2;
			readAheadTrigger = props.getPropertyInt("readAheadTrigger", readAheadTrigger);
		}
		
		// Both arrays are sized here, so init must run before open.
		fileChunk = new FileChunk(0, bufferSize);
		fileChunk.allocate();
		buffer = new byte[bufferSize];		
	}
	
	public void setBufferSize(int bufferSize, int readAheadTrigger)
	{
		// Replaces both arrays; the trigger is taken as given, not derived from the size.
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		fileChunk = new FileChunk(0, this.bufferSize);
		fileChunk.allocate();
		buffer = new byte[this.bufferSize];		
	}


    public void open() throws IOException
	{
        File file = new File(fullPath);
        // Both paths are normalized first, so a name whose .. segments leave basePath is refused
        // before any file is opened.
        if (!isInBasePath(file))
			throw new IOException("Media path is outside of base path: "+this.mediaName);
        // Reopening closes the previous file, which also waits for any read still in flight.
        if (fileStream != null)
			close();
		fileStream = new RandomAccessFile(file, "r");
		fileLength = file.length();
		
		// initial read request
		
		waitRequests(-1);
		fileChunk.setPos(0);
		pendingReq = fileChunk;
		ioScheduler.execute(ioRequest);
	}

	public void close() throws IOException
	{
		// Waiting first keeps a running read from using the file while it closes.
		waitRequests(-1);
		if (fileStream != null)
		{
			WMSLoggerFactory.getLogger(null).debug("ScheduledRandomAccessReader.close");
			fileStream.close();
		}
		fileStream = null;
		fileLength = 0;
	}
	
	public boolean isOpen()
	{
		return fileStream != null;
	}
	
	public void executeIORequest()
	{
		if (fileStream == null)
			return;
		
		FileChunk fr = pendingReq;
		if (fr == null)
			return;
		int rc = 0;
		try {
			// Seeks each time because the previous read moved the file pointer; on an exception or
			// end of file rc stays at most zero, completedReq is left unset and bufferMiss reports
			// the request failed.
			fileStream.seek(fr.getPos());
			rc = fileStream.read(fr.getBuffer());
			fr.setLength(rc);
			
            if(streamIOPerformanceCounter != null)
            	streamIOPerformanceCounter.incrementFileIn(rc);
            if(clientIOPerformanceCounter != null)
            	clientIOPerformanceCounter.incrementFileIn(rc);

		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReader.class).error("ScheduledRandomAccessReader.executeIORequest: "+e.toString());
			e.printStackTrace();
		}
		if (rc > 0)
			completedReq = fr;
	}
	
	/**
	 * With pos of 0 or more, a request still queued is just moved to pos and true tells the caller
	 * not to queue another; otherwise, or with -1, it blocks until the request state is 0 and
	 * returns false.
	 */
	private boolean waitRequests(long pos)
	{
		if (pos >= 0)
		{
			synchronized (ioRequest)
			{
				// request queued but not yet run: move it to the new position
				if (ioRequest.getState() == 1)
				{
					if (pendingReq != null)
					{
						pendingReq.setPos(pos);
						return true;
					}
				}
			}
		}
		
		try {
			synchronized(ioRequest) 
			{
				// wait for an outstanding request to finish
				if (ioRequest.getState() != 0)
				{
					// The client's waiting-for-IO count is raised for the duration of the wait and
					// lowered after it, with a touch on each side.
					Client client = null;
					if (stream != null)
						client = (Client)stream.getClient();
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					boolean interrupted = false;
					while (ioRequest.getState() != 0)
					{
						try {
							ioRequest.wait();
						}
						catch (InterruptedException ie)
						{
							interrupted = true;
						}
					}
					// An interrupt does not end the wait; the flag is restored once the read has
					// finished.
					if (interrupted)
						Thread.currentThread().interrupt();
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReader.class).error("ScheduledRandomAccessReader.request: sleep: "+e.toString());
		}
		
		return false;
	}
	
	private boolean bufferMiss(long pos, int size)
	{
		// Waits for any outstanding read and uses its result if that covers pos; otherwise it
		// queues one read, loops, and fails if that read still does not cover pos.
		boolean isPending = false;
		while(true)
		{
			waitRequests(-1);
			
			FileChunk fr = completedReq;
			if (fr != null)
			{
				long frPos = fr.getPos();
				long frLen = fr.getLength();
				if (pos >= frPos && pos < frPos+frLen)
				{
					// got the request
				}
				else
					fr = null;
				
				// The completed chunk is dropped even on a mismatch, since the next request
				// refills the same fileChunk.
				completedReq = null;
			}
			
			if (fr == null)
			{
				if (isPending)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReader.class).error("ScheduledRandomAccessReader.bufferMiss: Request failed");
					return false;
				}
				
				long bufferSize = this.bufferSize;
				long expectedPos = pos;
				// Backward misses target the window before bufferPos, or pos itself if further
				// back; forward misses target the next window unless pos is two windows or more
				// past bufferPos. With size 131072 and bufferPos 262144, pos 400000 gives 393216,
				// pos 600000 gives 600000, pos 200000 gives 131072.
				if (pos < bufferPos)
				{
					expectedPos = bufferPos - bufferSize;
					if (pos < expectedPos)
						expectedPos = pos;
				}
				else
				{
					expectedPos = bufferPos + bufferSize;
					if (pos >= expectedPos + bufferSize)
						expectedPos = pos;
				}
				
				// Keeps a full window inside the file, e.g. fileLength 200000 moves 131072 to
				// 68928.
				if (expectedPos < 0)
					expectedPos = 0;
				if (expectedPos + bufferSize > fileLength)
					expectedPos = fileLength - bufferSize;
				
				fileChunk.setPos(expectedPos);
				pendingReq = fileChunk;
				ioScheduler.execute(ioRequest);
				isPending = true;
				continue;
			}
			
			bufferLength = fr.getLength();
			bufferPos = fr.getPos();
			// Swaps arrays instead of copying: the filled array becomes the window and the old one
			// goes back to fileChunk for the next read; clearing the flag lets the new window
			// queue its own read-ahead.
			byte[] tempBuffer = buffer;
			buffer = fr.getBuffer();
			fr.setBuffer(tempBuffer);
			bufferDidReadAheadRequest = false;
	
			return true;
		}
	}
	
	public long getFilePointer()
	{
		return pos;
	}
	
	public long length()
	{
		return fileLength;
	}
	
	public int getDirecton()
	{
		return direction;
	}

	private void checkReadAhead(long pos)
	{
		// Forward, once pos passes bufferPos plus the trigger, queues the window after the current
		// one; backward, once pos drops below that point, the one before. With bufferPos 0 and
		// trigger 65536, pos 70000 requests 131072.
		boolean doReadAheadRequest = false;
		
		long requestPos = -1;
		if (direction == 1)
		{
			if (pos > bufferPos + readAheadTrigger)
			{
				requestPos = bufferPos + bufferSize;
				requestPos -= BUFFERPADDING;
				doReadAheadRequest = true;
			}
		}
		else
		{
			if (pos < bufferPos + readAheadTrigger)
			{
				requestPos = bufferPos - bufferSize;
				requestPos += BUFFERPADDING;
				doReadAheadRequest = true;
			}
		}
		
		if (doReadAheadRequest)
		{
			// Clamped into the file as in bufferMiss; near the end this can equal bufferPos, and
			// then no read is queued though the flag is still set.
			if (requestPos < 0)
				requestPos = 0;
			if (requestPos + bufferSize > fileLength)
			{
				requestPos = fileLength - bufferSize;
			}
			if (requestPos < 0)
				requestPos = 0;
	
			if (requestPos != bufferPos)
			{
				// A queued but not started request is retargeted instead of queued twice;
				// otherwise any running read is awaited first.
				if(!waitRequests(requestPos))
				{
					fileChunk.setPos(requestPos);
					pendingReq = fileChunk;
					ioScheduler.execute(ioRequest);
				}
			}
			
			bufferDidReadAheadRequest = true;
		}
	}
	
	public void setDirecton(int direction)
	{
		// A direction change clears the flag so read-ahead is rechecked at once for the new
		// direction.
		boolean directonUpdated = this.direction != direction;
		
		this.direction = direction;
		if (directonUpdated)
			bufferDidReadAheadRequest = false;

		if (!bufferDidReadAheadRequest)
			checkReadAhead(pos);
	}
	
	public void seek(long pos)
	{
		// Only moves the position; the window is refilled on the next read or write.
		this.pos = pos;
	}

	public int write(IFasterByteArrayOutputStream out, int ofs, int len, int chunkSize, int rsmFlvFlags)
	{
		// Returns -1 when closed, empty or at end of file; len is then clipped to the bytes left.
		if (fileStream == null || fileLength <= 0 || pos >= fileLength)
			return -1;
		
		if (len == 0)
			return 0;
		
		if (pos + len > fileLength)
			len = (int)(fileLength - pos);
				
		int readLen = 0;

		if (bufferPos < 0)
		{
			// Waits for the read queued by open so bufferMiss finds its result.
			waitRequests(-1);
		}
		
		while(true)
		{
			// read is in the buffer
			if (bufferPos >= 0 && (pos >= bufferPos && pos+len <= bufferPos+bufferLength))
			{
				// readLen sums the counts that out.write returns.
				readLen += out.write(buffer, (int)(pos-bufferPos), len, ofs, chunkSize, rsmFlvFlags);
				pos += len;
				ofs += len;
				break;
			}
			else if (pos >= bufferPos && pos+1 <= bufferPos+bufferLength)
			{
				// The range starts in the window but runs past it, so the window's tail is
				// written: bufferPos 0, bufferLength 131072, pos 131000 and len 200 write 72
				// bytes, and the next pass misses for the other 128.
				int l = bufferLength - (int)(pos-bufferPos);
				readLen += out.write(buffer, (int)(pos-bufferPos), l, ofs, chunkSize, rsmFlvFlags);
				pos += l;
				ofs += l;
				len -= l;
				continue;
			}
			else
			{	
				// buffer miss, get the next buffer
				if(!bufferMiss(pos, len))
				{
					// After a failed miss, bytes already written are reported; -1 only when none
					// were.
					if (readLen == 0)
						readLen = -1;
					break;
				}
			}
		}
		
		if (!bufferDidReadAheadRequest)
			checkReadAhead(pos);
		
		return readLen;
	}

	public int read(byte[] b, int off, int len)
	{
		if (fileStream == null || fileLength <= 0 || pos >= fileLength)
			return -1;
		
		if (len == 0)
			return 0;
		
		if (pos + len > fileLength)
			len = (int)(fileLength - pos);
		
		int readLen = len;
		// readTotal counts bytes copied and is the result.
		int readTotal = 0;
		
		if (bufferPos < 0)
		{
			// Waits for the read queued by open so bufferMiss finds its result.
			waitRequests(-1);
		}
		
		while(true)
		{
			// read is in the buffer
			if (bufferPos >= 0 && (pos >= bufferPos && pos+len <= bufferPos+bufferLength))
			{
				System.arraycopy(buffer, (int)(pos-bufferPos), b, off, len);
				pos += len;
				off += len;
				readTotal += len;
				break;
			}
			else if (pos >= bufferPos && pos+1 <= bufferPos+bufferLength)
			{
				// Copies the tail of the window, then loops so the rest comes from the next
				// window.
				int l = bufferLength - (int)(pos-bufferPos);
				System.arraycopy(buffer, (int)(pos-bufferPos), b, off, l);
				pos += l;
				off += l;
				len -= l;
				readTotal += l;
				continue;
			}
			else
			{	
				// buffer miss, get the next buffer
				if(!bufferMiss(pos, len))
				{
					// Bytes already copied are returned; -1 only when none were.
					if (readTotal == 0)
						readTotal = -1;
					break;
				}
			}
		}
		
		if (!bufferDidReadAheadRequest)
			checkReadAhead(pos);
	
		return readTotal;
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

	public boolean exists()
	{
		// A file outside basePath counts as missing even if it exists.
		return isInBasePath(file) && file.exists();
	}

	private boolean isInBasePath(File target)
	{
		try {
			// Path.startsWith compares whole name elements, so a sibling folder whose name merely
			// begins with the base name is outside; any error counts as outside.
			Path base = new File(this.basePath + File.separatorChar).toPath().toAbsolutePath().normalize();
			Path path = target.toPath().toAbsolutePath().normalize();
			return path.startsWith(base);
		} catch (Exception e) { }
		return false;
	}
	
	public long lastModified()
	{
		try {
			// Errors give 0, the same value File.lastModified gives for a missing file.
			return file.lastModified();
		} catch (Exception e) { }
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	public void setClientIOTracker(IOPerformanceCounter performanceCounter)
	{
		// When set, each scheduled read's byte count is added to this counter in executeIORequest.
		clientIOPerformanceCounter = performanceCounter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter performanceCounter)
	{
		streamIOPerformanceCounter = performanceCounter;
	}

}
