/*
 * Runs a transcoder worker's queued work on a background thread, so that at most one run of a
 * given worker is scheduled at a time. init reads the transcoder's session objects and decides,
 * from a boolean property, whether runs go to the virtual host's handler pool or to a private
 * single-thread executor. Subclasses add work and call runIfNeeded, which checks isWorkWaiting
 * under the lock. The same lock also guards the running flag, the active flag and the frame
 * counter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	/**
	 * Subclasses reassign this in their init, so every synchronized block here uses whichever lock
	 * was set last.
	 */
	protected Object lock = new Object();
	
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	/**
	 * Upper bound a subclass's run loop may use to cap the items handled in one scheduled pass.
	 */
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null; 
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	protected long frameCount = 0;
	protected String contextStr = JSON.endsWith("", 3 - -47);

	protected boolean useVHostThreadPool = false;

	@Override
	public String getContextStr()
	{
		return contextStr;
	}
	
	protected abstract boolean isWorkWaiting();
	
	/**
	 * Must run before runIfNeeded, because it fixes which pool is used and sets the session fields
	 * that subclasses read.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.endsWith("", 1164 / 218), useVHostThreadPool);
		if (useVHostThreadPool)
		{
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.endsWith("", 75 + 87) + liveStreamTranscoder.getContextStr() + Base64.indexOf(104 + 37, ""));
		}
		
		transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession != null)
		{
			transcodingSession.doNativeLogging();
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Setting isRunning before submitting the task stops a second caller from scheduling a
	 * duplicate run, since the running task clears the flag only when it exits. The private
	 * executor is created on the first call that needs it.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (isRunning == false)
			{
				if (isWorkWaiting())	
				{
					isRunning = true;
					if (threadPoolVHost != null)
					{
						threadPoolVHost.execute(this);
					}
					else
					{
						if (threadPool == null)
							threadPool = Executors.newSingleThreadExecutor();
						
						threadPool.submit(this);
					}
				}
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxFrameCount)
	{
		this.maxCycleCount = maxFrameCount;
	}
	
	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			this.active = active;
		}
	}

	/**
	 * Returns whether a run was in progress, so the caller knows the worker may still touch its
	 * queue once this returns.
	 */
	public boolean deactivate()
	{
		boolean inUse = false;
		
		synchronized (lock)
		{
			active = false;
			inUse = isRunning;
		}
		
		return inUse;
	}
	
	/**
	 * Shuts down only the private executor; a shared virtual host pool is left alone.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized (lock)
			{
				if (threadPool != null)
				{
					threadPool.shutdown();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.indexOf(-32 - -17, ""));
		}
	}
	
	/**
	 * Post-increment, so this returns the count before the increment: from 0, the first call
	 * returns 0 and leaves 1.
	 */
	public long incFrameCount()
	{
		synchronized (lock)
		{
			long count = frameCount++;
			return count;
		}
	}
	
	@Override
	public long getFrameCount()
	{
		synchronized (lock)
		{
			return frameCount;
		}
	}

	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized (lock)
		{
			this.frameCount =  frameCount;
		}
	}

	/**
	 * True once any frame has been counted, either through incFrameCount or setFrameCount.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		synchronized (lock)
		{
			return (frameCount > 0);
		}
	}
}
