/*
 * Wraps a random-access reader with one-block read-ahead performed on the virtual host's
 * IOScheduler. Callers read from an in-memory buffer; when the position passes a trigger point,
 * scheduleReadAhead queues a background read of the neighbouring block into a second chunk.
 * fillBuffer later waits for that chunk and swaps arrays with it instead of copying. The single
 * IORequest object is both the unit of work and the monitor that reads, close and the pool thread
 * coordinate on, and its state decides whether a pending request can be retargeted or must be
 * waited for. open must be called before reads so the first block is requested at offset 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 64*1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32*1024;
	public static final int BUFFERPADDING = 0;
	
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 reads forward; any other value makes read-ahead fetch the block before the current buffer.
	 */
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	private long fileLength = 0;

	private IORequest ioRequest = null;
	private FileChunk aheadChunk = null;
	
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 means no block has been loaded yet, which forces read and write to wait and fill before
	 * copying.
	 */
	private long bufferPos = -1;
	/**
	 * Set once a read-ahead decision has been made for the current buffer, so later reads do not
	 * reschedule until the next fill clears it.
	 */
	private boolean readAheadPending = false;
	
	private FileChunk requestChunk = null;
	
	/**
	 * Published by the pool thread and consumed (cleared) by fillBuffer.
	 */
	private FileChunk readyChunk = null;
	
	private IOScheduler scheduler = null;
	
	private boolean opened = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream aStream, IRandomAccessReader aReader, int aBufferSize, int aReadAheadTrigger)
	{		
		reader = aReader;
		stream = aStream;
		fileLength = aReader.length();
		ioRequest = new IORequest(this);
		if (stream != null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();
		
		bufferSize = aBufferSize;
		readAheadTrigger = aReadAheadTrigger;
		
		aheadChunk = new FileChunk(0, bufferSize);
		aheadChunk.allocate();
		
		buffer = new byte[bufferSize];
	}
	
	public void open() throws IOException
	{
		opened = true;
		
		// Waits for any earlier request before reusing the single chunk.
		awaitChunk(-1);
		
		aheadChunk.setPos(0);
		requestChunk = aheadChunk;
		
		scheduler.execute(ioRequest);
	}
	
	public void close()
	{
		boolean ioPending = false;
		synchronized(ioRequest)
		{
			// While the request is not in state 2 the flag is cleared at once, so a queued request
			// finds the wrapper closed and returns without reading; in state 2, close waits for
			// the request first.
			if (ioRequest.getState() != 2)
			{
				opened = false;
				ioPending = true;
			}
		}
		
		if (!ioPending)
		{
			awaitChunk(-1);

			synchronized(ioRequest)
			{
				opened = false;
			}
		}	
	}
	
	/**
	 * Runs on a pool thread. It reads a whole chunk buffer at the chunk position and publishes the
	 * chunk only when at least one byte arrived, so an exception or end of file leaves readyChunk
	 * unchanged.
	 */
	public void executeIORequest()
	{
		if (!opened)
			return;

		IRandomAccessReader r = reader;
		if (r == null)
			return;
				
		FileChunk fc = requestChunk;
		if (fc != null)
		{
			int read = 0;
			byte[] fcBuffer = fc.getBuffer();			
			if (fcBuffer != null)
			{
				int fcBufferLength = fcBuffer.length;
				try
				{
					r.seek(fc.getPos());
					read = r.read(fcBuffer, 0, fcBufferLength);
					fc.setLength(read);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.copyValueOf("",95 + 102), e);
				}
			}
				
			if (read > 0)
			{
				readyChunk = fc;
			}
		}
	}
	
	/**
	 * With a position, this retargets a request still in state 1 and returns true without waiting.
	 * Otherwise it blocks on the request monitor while the state is not 0, keeping the client
	 * marked as waiting for I/O, and returns false so the caller knows to queue a new request.
	 */
	private final boolean awaitChunk(long pos)
	{
		boolean chunkReady = false;

		if (pos >= 0)
		{
			synchronized(ioRequest)
			{
				if (ioRequest.getState() == 1)
				{
					if (requestChunk != null)
					{
						requestChunk.setPos(pos);
						chunkReady=true;
					}
				}
			}
		}
		
		if (!chunkReady)
		{
			try
			{
				synchronized(ioRequest)
				{
					if (ioRequest.getState() != 0)
					{
						Client client = null;
						IMediaStream s = stream;
						if (s != null)
							client = (Client)s.getClient();
						
						if (client != null)
						{
							client.touch();
							client.incWaitingForIOCount();
						}

						try
						{
							ioRequest.wait();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.endsWith(-26 - -5,""),e);
						}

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
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.endsWith(-5 + 65,""),e);
			}
		}
		
		return chunkReady;
	}
	
	private final boolean fillBuffer(long fileOffset, int bytesRequested)
	{
		boolean retried = false;
		FileChunk fc = null;
		while(true)
		{
			awaitChunk(-1);

			fc = readyChunk;
			if (fc != null)
			{
				long fcPos = fc.getPos();
				long fcLength = fc.getLength();
				// The ready chunk is consumed even when it does not cover the offset, so a stale
				// prefetch is never reused.
				if(fileOffset < fcPos || fileOffset >= fcPos + fcLength)
					fc = null;
				readyChunk = null;
			}
			
			if (fc != null)
				break;
			else
			{
				// At most two passes: one with whatever was prefetched and one after an explicit
				// request; a second miss is logged and reported as failure.
				if (retried)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.copyValueOf("",252 / 71)+reader.getMediaName()+
							JSON.copyValueOf("",63*17)+fileOffset+""+bytesRequested);
					return false;
				}
				
				long newPos = fileOffset;		
				// Picks the block to request. Going backward takes the block before the buffer
				// unless the offset lies further back; going forward takes the next block unless
				// the offset is at least two blocks past bufferPos. With 65536-byte blocks and
				// bufferPos 131072, offset 200000 requests 196608 and offset 300000 requests
				// 300000.
				if (fileOffset < bufferPos)
				{
					newPos = bufferPos-bufferSize;
					newPos+=BUFFERPADDING;
					if (fileOffset < newPos)
						newPos = fileOffset;
				}
				else
				{
					newPos = bufferPos+bufferSize;
					newPos+=BUFFERPADDING;
					if (fileOffset >= newPos+bufferSize)
					{
						newPos = fileOffset;
					}
				}
				
				if (newPos < 0)
					newPos = 0;
				// A block that would run past the end is moved back so it ends at the file end.
				if (newPos+bufferSize > fileLength)
				{
					newPos = fileLength-bufferSize;
				}
				aheadChunk.setPos(newPos);
				requestChunk = aheadChunk;
				scheduler.execute(ioRequest);
				retried = true;
			}
		}
		
		bufferLength = (int)fc.getLength();
		bufferPos = fc.getPos();
		// Swapping arrays with the chunk lets the next read-ahead fill the old buffer without
		// copying any bytes.
		byte[] b = buffer;
		buffer = fc.getBuffer();
		fc.setBuffer(b);
		
		readAheadPending = false;
		
		return true;
	}
	


	public long getFilePointer()
	{
		return filePointer;
	}
	
	private final void scheduleReadAhead(long endPos)
	{
		long newPos = -1;
		if (direction == 1)
		{
			// Forward example: with bufferPos 0 and trigger 32768, reading past 32768 prefetches
			// the block at 65536; in a 100000-byte file that block is moved back to 34464.
			if (endPos > bufferPos+readAheadTrigger)
			{
				newPos = bufferPos+bufferSize;
				newPos+=BUFFERPADDING;
			}
		}
		else
		{
			if (endPos < bufferPos+readAheadTrigger)
			{
				newPos = bufferPos-bufferSize;
				newPos+=BUFFERPADDING;
			}
		}

		if (newPos != -1)
		{
			if (newPos < 0)
				newPos = 0;
			if (newPos+bufferSize > fileLength)
			{
				newPos = fileLength-bufferSize;
				if (newPos < 0)
					newPos = 0;
			}

			if (newPos < 0)
				newPos = 0;
			// The flag is still set when the target equals the current buffer, which stops
			// repeated attempts until the next fill.
			if (newPos != bufferPos)
			{
				// When a queued request could be retargeted, no second submission is needed.
				if (!awaitChunk(newPos))
				{
					aheadChunk.setPos(newPos);
					requestChunk = aheadChunk;
					scheduler.execute(ioRequest);
				}
			}

			readAheadPending = true;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		// A change of direction discards the earlier decision so the opposite neighbour gets
		// prefetched.
		boolean changed = this.direction != direction;
		this.direction = direction;
		if (changed)
			readAheadPending = false;
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);
	}

	public void seek(long pos)
	{
		// Only moves the position; no I/O happens until the next read or write.
		filePointer = pos;
	}
	
	public int write(IFasterByteArrayOutputStream bs, int offset, int length, int bytesRead, int mediaType)
	{
		if (reader == null)
			return -1;
		
		int ret = 0;
		
		if (fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (length == 0)
			return ret;
		
		if (filePointer+length > fileLength)
		{
			length = (int)(fileLength-filePointer);
		}
		
		boolean bufferFilled = true;
		
		// Before the first fill, this waits for the block requested by open.
		if (bufferPos < 0)
		{
			awaitChunk(-1);
		}
		
		// check to see if the buffer contains the bytes requested
		while(bufferPos < 0 || (filePointer < bufferPos || filePointer+length > bufferPos+bufferLength))
		{
			// if the requested bytes are greater than the current buffer, but 
			// the start of the requested bytes is contained in the buffer, then copy the bytes to the offset and fill the buffer
			if (filePointer >= bufferPos && filePointer+1 <= bufferPos+bufferLength)
			{
				// Copies the buffered tail of the range, then loops to fill the next block. ret
				// adds what bs.write reports, while filePointer and offset advance by the full
				// copied length.
				int copyLength = bufferLength-(int)(filePointer-bufferPos);
				int wroteLength = bs.write(buffer,(int)(filePointer-bufferPos),copyLength,offset,bytesRead,mediaType);
				filePointer+=copyLength;
				ret+=wroteLength;
				length-=copyLength;
				offset+=copyLength;
			}
			else
			{
				bufferFilled = fillBuffer(filePointer,length);
			}

			if (!bufferFilled)
			{
				// Returns -1 only when nothing was delivered; otherwise the partial count is
				// returned.
				if (ret==0)
					ret = -1;

				if (!readAheadPending)
					scheduleReadAhead(filePointer);

				return ret;
			}
		}
		
		int wroteLength = bs.write(buffer,(int)(filePointer-bufferPos),length,offset,bytesRead,mediaType);
		ret+=wroteLength;
		filePointer+=length;
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);

		return ret;
	}

	public int read(byte[] toBuffer, int offset, int length)
	{
		if (reader == null)
			return -1;
		
		int ret = 0;
		
		if (fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (length == 0)
			return ret;
		
		// Clamps to the bytes left in the file, so a read crossing the end returns only the
		// remainder.
		if (filePointer+length > fileLength)
		{
			length = (int)(fileLength-filePointer);
		}
		
		int requestedLength = length;
		
		boolean bufferFilled = true;
		
		if (bufferPos < 0)
		{
			awaitChunk(-1);
		}
		
		// check to see if the buffer contains the bytes requested
		while(bufferPos < 0 || (filePointer < bufferPos || filePointer+length > bufferPos+bufferLength))
		{
			// if the requested bytes are greater than the current buffer, but 
			// the start of the requested bytes is contained in the buffer, then copy the bytes to the offset and fill the buffer
			if (filePointer >= bufferPos && filePointer+1 <= bufferPos+bufferLength)
			{
				// Example: bufferPos 0, bufferLength 65536, filePointer 65000 and length 1000
				// copies 536 bytes here, leaving 464 to read from the block at 65536.
				int copyLength = bufferLength-(int)(filePointer-bufferPos);
				System.arraycopy(buffer, (int)(filePointer-bufferPos), toBuffer, offset, copyLength);
				filePointer+=copyLength;
				ret+=copyLength;
				length-=copyLength;
				offset+=copyLength;
			}
			else
			{
				bufferFilled = fillBuffer(filePointer,length);
			}

			if (!bufferFilled)
			{
				if (ret==0)
					ret = -1;

				if (!readAheadPending)
					scheduleReadAhead(filePointer);

				return ret;
			}
		}
		
		System.arraycopy(buffer, (int)(filePointer-bufferPos), toBuffer, offset, length);
		ret+=length;
		filePointer+=length;
		
		if (!readAheadPending)
			scheduleReadAhead(filePointer);

		return ret;
	}
	
	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Does nothing; the wrapper is configured through its constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String param1, String param2, String param3)
	{
		
	}
}
