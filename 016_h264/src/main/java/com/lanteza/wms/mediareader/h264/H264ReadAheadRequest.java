/*
 * Collects sample packets through addPacket into three arrays, one for type 8, one for type 9 and
 * one for all other types, each indexed by sample number. run then merges them into file-offset
 * order and fills one byte buffer, using a single seek and read for each stretch of adjacent
 * samples. It then points every packet at its slice of that buffer. Callers set the file stream
 * and trigger before run, and may also set a data track and handler. Other threads block in
 * waitForComplete on this object's monitor until run sets complete and notifies.
 * getReadAheadPacket then looks packets up by type and sample.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Each type's array starts at this many slots on first use and grows by the same amount.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Type 8 packets live at slot sample minus type8Base, and only the first type8Count slots are
	 * valid; the type 9 and other-type fields below follow the same layout.
	 */
	H264ReadAheadPacket[] type8Packets = null;
	long type8Base = 0;
	int type8Count = 0;
	
	H264ReadAheadPacket[] type9Packets = null;
	long type9Base = 0;
	int type9Count = 0;

	H264ReadAheadPacket[] otherPackets = null;
	long otherBase = 0;
	int otherCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	/**
	 * Set to true at the end of run while holding this object's monitor; waitForComplete reads it
	 * to decide whether to block.
	 */
	private boolean complete = false;

	/**
	 * A byte position in buffer; packets placed at or beyond it are flagged isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;

	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets counts, bases and per-run state but keeps the packet arrays and buffer, so a reused
	 * request overwrites old slots and only allocates a larger buffer when needed.
	 */
	public void clear()
	{
		type8Base = 0;
		type8Count = 0;
		type9Base = 0;
		type9Count = 0;
		otherBase = 0;
		otherCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * The first packet of each type fixes that type's base sample, and later packets go to slot
	 * sample minus base, so lookups bounded by the count expect consecutive sample numbers.
	 * Example: a first type 9 packet with sample 40 sets the base to 40, and sample 41 then goes
	 * to slot 1.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket readAheadPacket = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		
		if (type == 8)
		{
			if (type8Packets == null)
				type8Packets = new H264ReadAheadPacket[BLOCKSIZE];

			if (type8Count == 0)
				type8Base = sample;
			
			int ix = (int) (sample-type8Base);
			
			// Grows by one block when the slot is past the end; the copy keeps earlier packets in
			// their slots.
			if (ix >= type8Packets.length)
			{
				H264ReadAheadPacket[] type8PacketsNew = new H264ReadAheadPacket[type8Packets.length + BLOCKSIZE];
				System.arraycopy(type8Packets, 0, type8PacketsNew, 0, type8Packets.length);
				type8Packets = type8PacketsNew;
			}
			
			type8Packets[ix] = readAheadPacket;
			type8Count++;
		}
		else if (type == 9)
		{
			if (type9Packets == null)
				type9Packets = new H264ReadAheadPacket[BLOCKSIZE];

			if (type9Count == 0)
				type9Base = sample;
			
			int ix = (int) (sample-type9Base);
			
			if (ix >= type9Packets.length)
			{
				H264ReadAheadPacket[] type9PacketsNew = new H264ReadAheadPacket[type9Packets.length + BLOCKSIZE];
				System.arraycopy(type9Packets, 0, type9PacketsNew, 0, type9Packets.length);
				type9Packets = type9PacketsNew;
			}
			
			type9Packets[ix] = readAheadPacket;
			type9Count++;
		}
		else
		{
			if (otherPackets == null)
				otherPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (otherCount == 0)
				otherBase = sample;
			
			int ix = (int) (sample-otherBase);
			
			if (ix >= otherPackets.length)
			{
				H264ReadAheadPacket[] otherPacketsNew = new H264ReadAheadPacket[otherPackets.length + BLOCKSIZE];
				System.arraycopy(otherPackets, 0, otherPacketsNew, 0, otherPackets.length);
				otherPackets = otherPacketsNew;
			}
			
			otherPackets[ix] = readAheadPacket;
			otherCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the type has no packet for that sample, that is, when the slot is below
	 * the base or at or beyond the count.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		if (type == 8)
		{
			int ix = (int) (sample-type8Base);
			if (ix >= 0 && ix < type8Count)
				return type8Packets[ix];
		}
		else if (type == 9)
		{
			int ix = (int) (sample-type9Base);
			if (ix >= 0 && ix < type9Count)
				return type9Packets[ix];
		}
		else
		{
			int ix = (int) (sample-otherBase);
			if (ix >= 0 && ix < otherCount) {
				H264ReadAheadPacket ra = otherPackets[ix];
				// For types other than 8 and 9, a set handler may convert the bytes. A non-null
				// result goes on a clone, so the stored packet keeps pointing into the shared
				// buffer.
				if (dataDataToAMFHandler != null) {
					byte[] b = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, otherPackets[ix].getBuffer(), otherPackets[ix].getBufferOffet(), (int) otherPackets[ix].getSize());
					if (b != null) {
						ra = ra.clone();
						ra.buffer = b;
						ra.boffset = 0;
						ra.size = b.length;							
					}
				}
				return ra;
			}
		}
		
		return null;
	}

	/**
	 * The flag is checked again inside the lock, so a run that finishes between the two checks
	 * does not leave the caller waiting.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(JSON.endsWith("", 59 * 5), e);
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		// run holds this monitor for its whole length, so a waiter that reaches the lock during
		// the run only gets it after complete is set.
		synchronized (this)
		{
		   int a8Idx = 0;
		   int a9Idx = 0;
		   int ax8Idx = 0;

		   /// get array of packets in file sequential order
			H264ReadAheadPacket[] rawSamplePackets = new H264ReadAheadPacket[type8Count + type9Count + otherCount];
			int rawSampleCnt = 0;
			long rawSampleSize = 0;
			
		   // Three-way merge by file offset. Each pass takes the smallest current foffset among
		   // the three arrays; ties go to type 8, then type 9. An exhausted array reports
		   // Long.MAX_VALUE, so it is not picked while others remain. The result is in file order
		   // only when each array is already ascending by foffset. Example: heads of 500 (type 8)
		   // and 300 (type 9), with no others left, pick type 9.
		   do 
		   {
		      long foff9 = Long.MAX_VALUE;
		      long foff8 = Long.MAX_VALUE;
		      long foffX = Long.MAX_VALUE;
		      
		      if (a9Idx < type9Count) {
		    	  foff9 = type9Packets[a9Idx].foffset;
		      }
		      if (a8Idx < type8Count) {
		    	  foff8 = type8Packets[a8Idx].foffset;
		      }
		      if (ax8Idx < otherCount) {
		    	  foffX = otherPackets[ax8Idx].foffset;
		      }
		      
		      if (foff8 <= foff9 && foff8 <= foffX) {
		    	  rawSamplePackets[rawSampleCnt] = type8Packets[a8Idx];
		    	  a8Idx++;
		      }
		      else if (foff9 <= foff8 && foff9 <= foffX) {
		    	  rawSamplePackets[rawSampleCnt] = type9Packets[a9Idx];
		    	  a9Idx++;
		      }
		      else {
		    	  rawSamplePackets[rawSampleCnt] = otherPackets[ax8Idx];
		    	  ax8Idx++;
		      }		      
		      
		      // The total of all sizes becomes the buffer length needed below.
		      rawSampleSize += rawSamplePackets[rawSampleCnt].size;
		      rawSampleCnt++;

		   } while (rawSampleCnt < rawSamplePackets.length);
		       
	      WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

	      // The buffer is kept across runs and replaced only when it is smaller than the total;
	      // the (int) casts limit it to int range.
	      if (buffer == null)
	      {
	    	  buffer = new byte[(int) rawSampleSize];
	      }
	      
	      if (buffer.length < rawSampleSize)
	    	  buffer = new byte[(int) rawSampleSize];
	      
	      int boff = 0;

	      // Tracks the pending contiguous stretch of the file and where it lands in buffer, so
	      // adjacent packets are fetched with one seek and read.
	      class LastBlock
	      { 
	         long offset = -1;
	         long length = 0;
	         int bufferOffset = 0;
	         int type = 0;
	         long sample = -1;

	         @Override
	         public String toString()
	         {
	     		return String.format(Base64.indexOf(23 * 13, ""),
	     				sample, type, length, offset, bufferOffset); 
	         }
	      };
	      
	      LastBlock lastBlock = null;
			
			for(int i = 0; i < rawSamplePackets.length; i++)
			{
				H264ReadAheadPacket rawSamplePacket = rawSamplePackets[i];
	            
	            // Packets with a negative file offset are skipped: they are not read and get no
	            // buffer position.
	            if (rawSamplePacket.foffset < 0)
	            	continue;
	            
	            if (lastBlock == null)
	            {
		            lastBlock = new LastBlock();			            
		            lastBlock.offset = rawSamplePacket.foffset;
		            lastBlock.length = rawSamplePacket.size;
		            lastBlock.bufferOffset = 0; 
		            lastBlock.type = rawSamplePacket.type; 
		            lastBlock.sample = rawSamplePacket.sample; 
	            }
	            else
	            {
		            // This packet starts exactly where the stretch ends, so it is appended.
		            // Example: a stretch at 1000 of 200 bytes plus a packet at 1200 of 300 bytes
		            // gives one 500-byte stretch. A next packet at 2000 flushes those 500 bytes to
		            // buffer offset 0 and starts a new stretch at buffer offset 500.
		            if (rawSamplePacket.foffset == (lastBlock.offset+lastBlock.length)) 
					{
		            	lastBlock.length += rawSamplePacket.size;
					}
	                else
	                {
	                	try
	                	{
		                	// Locking on the stream keeps this seek and its read from interleaving
		                	// with other code that holds the same lock.
		                	synchronized (fileStream)
		                	{
			                	fileStream.seek(lastBlock.offset);
		                		fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.length);
		                	}
	                	}
	                	catch(Exception e)
	                	{
	    					logger.error(JSON.endsWith("", -4 - 25), e);
	                	}
	                	
	                	// The new stretch lands right after the flushed one, which matches boff
	                	// because packets are packed in the same order.
	                	lastBlock.offset = rawSamplePacket.foffset;
	                	lastBlock.bufferOffset = (int) (lastBlock.bufferOffset+lastBlock.length);
	                	lastBlock.length = rawSamplePacket.size;
	                }
	            }
	            
	            try
	            {
	                // Packets are packed back to back, so boff is where this packet's slice
	                // starts. Example: a trigger of 5000 and three 3000-byte packets give offsets
	                // 0, 3000 and 6000, and only the third is after the trigger.
	                rawSamplePacket.boffset = (int) boff;
	                rawSamplePacket.isAfterTrigger = boff>=this.readAheadTrigger;
	                rawSamplePacket.buffer = buffer;
					boff += rawSamplePacket.size;
	            }
	   			catch(Exception e)
				{
					logger.error(Base64.indexOf(223 / 40, ""), e);
				}
			}
			
	      // Flushes the last pending stretch, which the loop itself never reads.
	      if (lastBlock != null)
	      {
	          try
	          {
	              fileStream.seek(lastBlock.offset);
	              fileStream.read(buffer, lastBlock.bufferOffset, (int) lastBlock.length);
	          }
	   			catch(Exception e)
				{
					logger.error(Base64.indexOf(79 - 22, ""), e);
				}
	      }

	      // Set before notify so that a woken waiter, or one arriving later, sees the run as
	      // finished.
	      this.complete = true;
	      
		   	try
			{
		   		// notify wakes only one waiting thread.
		   		this.notify();
			}
			catch(Exception e)
			{
				logger.error(Base64.indexOf(57 * 11, ""), e);
			}
		}
	}
	
	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
	
}
