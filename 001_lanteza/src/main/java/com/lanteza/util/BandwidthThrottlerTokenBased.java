package com.lanteza.util;

/**
 * A token bucket throttler: a daemon thread adds rate * fillFrequency / 1000 tokens (bytes) to
 * the bucket every fillFrequency milliseconds, up to maxBucketSize (the rate when not set);
 * writers take tokens from it. Registered as an MBean, it reports the bucket and the measured
 * throughput.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private boolean running = true;
	private Object lock = new Object();

	private long throughputStart = System.currentTimeMillis();
	private long throughputBytes = 0;
	private double throughput = 0;

	public BandwidthThrottlerTokenBased()
	{
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public long getBucketSize()
	{
		synchronized(lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes per second granted over the last measuring period (about a second).
	 */
	public double getThroughput()
	{
		synchronized(lock)
		{
			return throughput;
		}
	}

	/**
	 * A rate of 0 or less, or a stopped throttler, grants the whole request at once. Otherwise the
	 * grant never exceeds the bucket, so the bucket never goes negative.
	 */
	public long getByteAllocation(int requested)
	{
		if (requested <= 0)
			return 0;
		synchronized(lock)
		{
			while (running && rate > 0 && bucketSize <= 0)
			{
				try
				{
					// Waits at most one fill period before checking again; quit also wakes it at
					// once.
					lock.wait(Math.max(fillFrequency, 1));
				}
				catch (InterruptedException e)
				{
					// An interrupted writer is granted 0 bytes.
					return 0;
				}
			}
			long granted = requested;
			if (running && rate > 0)
			{
				granted = Math.min(requested, bucketSize);
				bucketSize -= granted;
			}
			throughputBytes += granted;
			return granted;
		}
	}

	public void run()
	{
		while (true)
		{
			synchronized(lock)
			{
				if (!running)
					break;
				// Example: rate 1,000,000 and fillFrequency 100 add 100,000 tokens a tick, capped
				// at 1,000,000 when maxBucketSize is 0. When rate * fillFrequency is below 1000,
				// no tokens are added per tick.
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				bucketSize = Math.min(max, bucketSize + (rate * fillFrequency) / 1000);
				long now = System.currentTimeMillis();
				if (now - throughputStart >= 1000)
				{
					// Bytes granted per second over the elapsed window, e.g. 1,500,000 bytes over
					// 1500 ms gives 1,000,000.
					throughput = (throughputBytes * 1000.0) / (now - throughputStart);
					throughputBytes = 0;
					throughputStart = now;
				}
				lock.notifyAll();
			}
			try
			{
				Thread.sleep(Math.max(fillFrequency, 1));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Stops the fill thread; waiting writers are let through.
	 */
	public void quit()
	{
		synchronized(lock)
		{
			running = false;
			lock.notifyAll();
		}
		// Interrupting ends the sleep, so the thread exits without waiting out the fill period.
		interrupt();
	}
}
