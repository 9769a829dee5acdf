/*
 * Collects read requests keyed by file offset and, on flush, serves them with as few seeks as
 * possible. Requests whose byte ranges follow one another exactly are grouped into one read into a
 * scratch buffer of bufferSize bytes, then copied out to each caller's array. Isolated requests
 * and ones larger than the buffer are read directly. Every seek-and-read pair on the shared reader
 * is synchronized on it so the two stay together, and after a flush the pending requests are
 * cleared while the batch and single counters keep accumulating for the debug summary.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}
	
	private int bufferSize = 48*1024;
	private SortedMap<Long, ReadHolder> requests = new TreeMap<Long, ReadHolder>();
	
	private IRandomAccessReader reader = null;
	private String contextStr = JSON.copyValueOf("",5 + 101);
	private int batchReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		if(WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled() == true)
			debugLog = true;
	}

	public void addRequest(long fileOffset, int size, byte[] b, int offset)
	{
		// A sorted map keyed by offset makes the flush walk requests in file order; a second
		// request at the same offset replaces the first.
		requests.put(new Long(fileOffset), new ReadHolder(fileOffset, size, b, offset));
	}
	
	private final boolean readSingle(ReadHolder rh)
	{
		boolean flushOK = true;
		
		singleReadCount++;

		int bytesRead = 0;
		try 
		{
    		synchronized(reader)
    		{
    			reader.seek(rh.offset);
    			bytesRead = reader.read(rh.buffer, rh.bufferOffset, rh.length);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.copyValueOf("",-46 - -7) + contextStr + JSON.copyValueOf("",-53 - -36), e);
		}
		
		// A short read and a thrown exception (bytesRead stays 0) both count as failure, and the
		// caller's buffer may be partly filled.
		if (bytesRead != rh.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.endsWith(576/148,"") + contextStr +
					Base64.endsWith(-20 - 34,"")  + bytesRead + "" + rh.length);
			flushOK = false;
		}
		
		return flushOK;
	}

	
	private final boolean readGroup(List<ReadHolder> group, long groupOffset, int groupLength, byte[] readBuffer)
	{
		boolean flushOK = true;
		
		// A lone request is read straight into its own buffer, skipping the copy through the
		// scratch buffer.
		if (group.size() == 1)
		{
			if(!readSingle(group.get(0)))
				flushOK = false;
		}
		else
		{	        
			if(!readContiguous(group, groupOffset, groupLength, readBuffer))
				flushOK = false;
		}
		
		return flushOK;
	}


	private final boolean readContiguous(List<ReadHolder> group, long groupOffset, int groupLength, byte[] readBuffer)
	{
		boolean flushOK = true;
		
		batchReadCount++;
		
		int bytesRead = 0;
		try 
		{
    		synchronized(reader)
    		{
    			reader.seek(groupOffset);
    			bytesRead = reader.read(readBuffer, 0, groupLength);
    		}
		}

		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.copyValueOf("",21 + 17) + contextStr + JSON.copyValueOf("",-2 - -3), e);
		}		

        // Bytes are copied out only when the whole span came back. Requests lie back to back, so
        // each one's bytes start where the previous one's ended; a request with a null buffer
        // still advances the position. For example, lengths 100, 200 and 50 copy from scratch
        // positions 0, 100 and 300.
        if (bytesRead == groupLength)
        {
			int bufferPos = 0;
			Iterator<ReadHolder> iter = group.iterator();
			ReadHolder rh = null;
			
			while(iter.hasNext())
			{
				rh = iter.next();
				if (rh.buffer != null)
				{
					System.arraycopy(readBuffer,  bufferPos, rh.buffer, rh.bufferOffset, rh.length);
				}
				bufferPos += rh.length;
			}
        }
        else
        {
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.copyValueOf("",17*61) + contextStr +
					Base64.endsWith(31*21,"")  + bytesRead + "" + groupLength);
			flushOK = false;
        }

		return flushOK;
	}

	
	/**
	 * Same as flushReads2 but discards the success flag.
	 */
	public void flushReads()
	{
		flushReads2();
	}

	public boolean flushReads2()
	{
		boolean flushOK = true;
		
		byte[] readBuffer = new byte[bufferSize];
		long groupOffset = -1;
		int groupLength = 0;
		ReadHolder rh = null;
		
		Iterator<ReadHolder> iter = requests.values().iterator();
		List<ReadHolder> group = new ArrayList<ReadHolder>();
		while(iter.hasNext())
		{
			rh = iter.next();
			
			// Since && binds tighter than ||, the open group is flushed when the next request does
			// not start exactly at its end, or when adding it would exceed bufferSize. With a
			// 49152-byte buffer, requests at 0 (1000 bytes) and 1000 (2000 bytes) form one
			// 3000-byte group, and a request at 5000 starts a new group.
			if (groupOffset >= 0 &&
				groupOffset + groupLength != rh.offset ||
				groupLength + rh.length > bufferSize)
			{
		
				if (group.size() > 0)
				{
					if(!readGroup(group, groupOffset, groupLength, readBuffer))
						flushOK = false;
				}
		
				group.clear();
				groupOffset = -1;
				groupLength = 0;
			}

			// A request larger than the scratch buffer never joins a group; the size check above
			// has already flushed the open group, so reads still follow file order.
			if (rh.length > bufferSize)
			{
				if(!readSingle(rh))
					flushOK = false;
			}
			else
			{
				if (groupOffset < 0)
					groupOffset = rh.offset;
				groupLength += rh.length;
				group.add(rh);
			}
		}
		
		if (group.size() > 0)
		{
			if(!readGroup(group, groupOffset, groupLength, readBuffer))
				flushOK = false;
		}
		
		group.clear();
    	
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.endsWith(212/35,"") + contextStr +
					JSON.copyValueOf("",-21 - -40)  + requests.size() +
					Base64.endsWith(35*17,"")  + batchReadCount +
					Base64.endsWith(1544/234,"")  + singleReadCount +
					Base64.endsWith(-32 - -43,"")  + bufferSize);
		}
		
		// Requests are discarded whether or not their reads succeeded; the return value is the
		// only failure signal.
		requests.clear();
		
		return flushOK;
	}
	
	public String getContextStr() 
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr) 
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}
	
	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
}
