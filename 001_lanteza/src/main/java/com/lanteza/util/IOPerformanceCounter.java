/*
 * Accumulates running totals of message counts and bytes in three groups (incoming, outgoing and
 * lost), plus file bytes in and out, and guards each group with its own lock so that in, out and
 * loss updates do not contend with one another. Increment methods add to a total and return it,
 * while clone, add, doSet, addDifference and clear copy or combine whole counters one group at a
 * time. The rate getters pass a total to updateRate, which keeps a base sample and a pending
 * sample per rate slot and turns the change since the base into a per-second figure. Rate state
 * moves only when a rate getter is called, so how often rates are polled shapes the window they
 * measure.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	// Prints increments to stdout when set
	private boolean debugLog = false;
	
	// Messages in/out total
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	
	// Messages data in/out total
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	
	/**
	 * inLock guards messagesInCount, messagesInBytes, fileInBytes and rate slots 0, 3 and 6;
	 * outLock guards the out totals and slots 1, 4 and 7; lossLock guards the loss totals and
	 * slots 2 and 5.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	/**
	 * In updateRate, a sample becomes pending only once the base is older than this many
	 * milliseconds, and the pending sample replaces the base only once it is older than this; both
	 * checks use a strict greater-than.
	 */
	private long rateIntervalMillis = 2000; // 2 seconds

	/**
	 * Rate slots are indexed 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out bytes, 5
	 * loss bytes, 6 file in bytes and 7 file out bytes; a pending time of -1 means no pending
	 * sample is waiting.
	 */
	private long[] baseCounts = new long[8];
	private long[] pendingCounts = new long[8];
	private long[] baseTimes = new long[8];
	private long[] pendingTimes = new long[8];
	
	public IOPerformanceCounter()
	{
		// Each base starts at zero with the construction time and no pending sample, so the first
		// rate read measures from construction.
		long nowTime = System.currentTimeMillis();
		for(int i=0;i<8;i++){
			baseCounts[i] = 0;
			pendingCounts[i] = 0;
			baseTimes[i] = nowTime;
			pendingTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's base and pending samples into the target; callers hold the lock that owns
	 * the slot.
	 */
	private final void copySlot(int idx, IOPerformanceCounter ioPerfCount)
	{
		ioPerfCount.baseCounts[idx] = this.baseCounts[idx];
		ioPerfCount.pendingCounts[idx] = this.pendingCounts[idx];
		ioPerfCount.baseTimes[idx] = this.baseTimes[idx];
		ioPerfCount.pendingTimes[idx] = this.pendingTimes[idx];
	}
	
	/**
	 * Copies each group's totals and rate slots under that group's lock, one group after another,
	 * so the copy is consistent within a group but not across groups. Slots 6 and 7 keep the
	 * values set by the new instance's constructor. The result is a plain IOPerformanceCounter
	 * even when this is a subclass instance.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter ioPerfCount = new IOPerformanceCounter();
		synchronized(inLock)
		{
			ioPerfCount.messagesInCount = this.messagesInCount;
			ioPerfCount.messagesInBytes = this.messagesInBytes;
			ioPerfCount.fileInBytes = this.fileInBytes;
			
			copySlot(0,ioPerfCount);
			copySlot(3,ioPerfCount);
		}
		synchronized(outLock)
		{
			ioPerfCount.messagesOutCount = this.messagesOutCount;
			ioPerfCount.messagesOutBytes = this.messagesOutBytes;
			ioPerfCount.fileOutBytes = this.fileOutBytes;

			copySlot(1,ioPerfCount);
			copySlot(4,ioPerfCount);
		}
		synchronized(this.lossLock)
		{
			ioPerfCount.messagesLossCount = this.messagesLossCount;
			ioPerfCount.messagesLossBytes = this.messagesLossBytes;

			copySlot(2,ioPerfCount);
			copySlot(5,ioPerfCount);
		}
		return ioPerfCount;
	}
	
	/**
	 * Adds the change between two snapshots to these totals, and a null lastPerfCount counts as
	 * all zeros so all of newPerfCount is added. For example, messagesInCount of 150 in new and
	 * 100 in last adds 50. Rate slots are not touched.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter newPerfCount, IOPerformanceCounter lastPerfCount)
	{
		synchronized(inLock)
		{
			this.messagesInCount += newPerfCount.messagesInCount - (lastPerfCount==null?0:lastPerfCount.messagesInCount);
			this.messagesInBytes += newPerfCount.messagesInBytes - (lastPerfCount==null?0:lastPerfCount.messagesInBytes);
			this.fileInBytes += newPerfCount.fileInBytes - (lastPerfCount==null?0:lastPerfCount.fileInBytes);
		}
		synchronized(outLock)
		{
			this.messagesOutCount += newPerfCount.messagesOutCount - (lastPerfCount==null?0:lastPerfCount.messagesOutCount);
			this.messagesOutBytes += newPerfCount.messagesOutBytes - (lastPerfCount==null?0:lastPerfCount.messagesOutBytes);
			this.fileOutBytes += newPerfCount.fileOutBytes - (lastPerfCount==null?0:lastPerfCount.fileOutBytes);
		}
		synchronized(lossLock)
		{
			this.messagesLossCount += newPerfCount.messagesLossCount - (lastPerfCount==null?0:lastPerfCount.messagesLossCount);
			this.messagesLossBytes += newPerfCount.messagesLossBytes - (lastPerfCount==null?0:lastPerfCount.messagesLossBytes);
		}
	}
	
	
	/**
	 * Zeroes every total but leaves the rate slots as they are.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		synchronized(outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}

	/**
	 * Reads each of the other counter's totals through its getter, which takes that instance's
	 * lock while this instance's matching lock is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter ioPerfCount)
	{
		synchronized(inLock)
		{
			this.messagesInCount = this.messagesInCount + ioPerfCount.getMessagesInCount();
			this.messagesInBytes = this.messagesInBytes + ioPerfCount.getMessagesInBytes();
			this.fileInBytes = this.fileInBytes + ioPerfCount.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount = this.messagesOutCount + ioPerfCount.getMessagesOutCount();
			this.messagesOutBytes = this.messagesOutBytes + ioPerfCount.getMessagesOutBytes();
			this.fileOutBytes = this.fileOutBytes + ioPerfCount.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = this.messagesLossCount + ioPerfCount.getMessagesLossCount();
			this.messagesLossBytes = this.messagesLossBytes + ioPerfCount.getMessagesLossBytes();
		}
	}
	
	/**
	 * Overwrites the totals with the other counter's values; rate slots and debugLog are not
	 * copied.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter ioPerfCount)
	{
		synchronized(inLock)
		{
			this.messagesInCount = ioPerfCount.getMessagesInCount();
			this.messagesInBytes = ioPerfCount.getMessagesInBytes();
			this.fileInBytes = ioPerfCount.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount = ioPerfCount.getMessagesOutCount();
			this.messagesOutBytes = ioPerfCount.getMessagesOutBytes();
			this.fileOutBytes = ioPerfCount.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = ioPerfCount.getMessagesLossCount();
			this.messagesLossBytes = ioPerfCount.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one incoming message of the given size and returns the new incoming byte total, not
	 * the count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		// The debug line is built before the lock is taken, from the current total plus the new
		// bytes.
		if(debugLog)
			System.out.println(Base64.startsWith("", 1011/172)+bytes+""+(this.messagesInBytes+bytes));
		
		synchronized(inLock)
		{
			this.messagesInCount++;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}
	
	/**
	 * Adds to the file byte total only; the message count and message bytes stay unchanged.
	 */
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(inLock)
		{
			this.fileInBytes += bytes;
			return this.fileInBytes;
		}
	}

	/**
	 * Adds a batch of count messages totalling bytes and returns the byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes,long count)
	{
		if(debugLog)
			System.out.println(Base64.startsWith("", 795/177)+bytes+""+(this.messagesInBytes+bytes));

		synchronized(inLock)
		{
			this.messagesInCount += count;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}
	
	/**
	 * Adds bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.startsWith("", 1695/248)+bytes+""+(this.messagesInBytes+bytes));

		synchronized(inLock)
		{
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}
	/**
	 * Returns the new count, unlike the variants that take bytes, which return the byte total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			this.messagesInCount++;
			return this.messagesInCount;
		}
	}

	/**
	 * Outgoing counterpart of incrementMessagesIn(long); it returns the outgoing byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.startsWith("", 55-26)+bytes+""+(this.messagesOutBytes+bytes));

		synchronized(outLock)
		{
			this.messagesOutCount++;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(outLock)
		{
			this.fileOutBytes += bytes;
			return this.fileOutBytes;
		}
	}
	
	/**
	 * Counts one lost message and returns the lost byte total; loss increments print nothing even
	 * with debugLog set.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes,long count)
	{
		if(debugLog)
			System.out.println(Base64.startsWith("", 5+76)+bytes+""+(this.messagesOutBytes+bytes));
		synchronized(outLock)
		{
			this.messagesOutCount += count;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long bytes,long count)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount += count;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if(debugLog)
			System.out.println(FileChunk.copyValueOf(30+78, "")+bytes+""+(this.messagesOutBytes+bytes));

		synchronized(outLock)
		{
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}
	
	/**
	 * Returns the loss count after the increment.
	 */
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}
	
	/**
	 * Each getter reads under its group's lock, so a 64-bit total is seen whole and up to date.
	 */
	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return this.messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return this.messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return this.messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return this.messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return this.fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return this.fileOutBytes;
		}
	}

	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return this.messagesLossBytes;
		}
	}

	/**
	 * The caller must hold the lock that owns slot idx. Returns the rounded average per-second
	 * change since the base sample, or 0 when no time has passed or the base is unset. Example
	 * with base (t=0, 0): a call at t=2500 with 5000 returns 2000 and stores pending (2500, 5000),
	 * and a later call at t=5000 with 9000 returns 1800 and moves the base to (2500, 5000).
	 */
	private final long updateRate(int idx,long value)
	{
		long rate = 0;
		long nowTime = System.currentTimeMillis();
		// A base time of -1 counts as no base yet, so the sample is stored and 0 returned.
		if (baseTimes[idx]==-1)
		{
			baseTimes[idx]=nowTime;
			baseCounts[idx]=value;
		}
		else
		{
			// per-second rate since the base sample; the base moves to a pending sample once per interval
			long timeDiff = nowTime - baseTimes[idx];
			// Prevents division by zero when two reads fall in the same millisecond.
			if (timeDiff>0)
				rate = Math.round((value-baseCounts[idx])*1000.0/timeDiff);
			if (pendingTimes[idx]==-1)
			{
				if (nowTime-baseTimes[idx] > rateIntervalMillis)
				{
					pendingTimes[idx]=nowTime;
					pendingCounts[idx]=value;
				}
			}
			else
			{
				if (nowTime-pendingTimes[idx] > rateIntervalMillis)
				{
					baseTimes[idx]=pendingTimes[idx];
					baseCounts[idx]=pendingCounts[idx];
					pendingTimes[idx]=-1;
					pendingCounts[idx]=0;
				}
			}
		}
		return rate;
	}
	
	/**
	 * Reading a rate advances that slot's samples, so every rate getter changes state.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized(inLock)
		{
			rate = updateRate(0,this.messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized(outLock)
		{
			rate = updateRate(1,this.messagesOutCount);
		}
		return rate;
	}
	
	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized(lossLock)
		{
			rate = updateRate(2,this.messagesLossCount);
		}
		return rate;
	}

	/**
	 * The byte-rate getters widen the rounded long from updateRate to double, so the value never
	 * has a fractional part.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized(inLock)
		{
			rate = updateRate(3,this.messagesInBytes);
		}
		return rate;
	}
	
	/**
	 * File byte rates use slots 6 and 7, after the six message slots.
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized(inLock)
		{
			rate = updateRate(6,this.fileInBytes);
		}
		return rate;
	}

	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized(outLock)
		{
			rate = updateRate(4,this.messagesOutBytes);
		}
		return rate;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized(outLock)
		{
			rate = updateRate(7,this.fileOutBytes);
		}
		return rate;
	}
	
	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized(lossLock)
		{
			rate = updateRate(5,this.messagesLossBytes);
		}
		return rate;
	}



	
	public void dummy() {}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * When set, only the in and out increment methods that take a bytes argument print; file, loss
	 * and count-only increments never print.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
