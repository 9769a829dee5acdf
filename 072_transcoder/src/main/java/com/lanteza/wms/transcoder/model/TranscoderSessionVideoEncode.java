/*
 * Holds the settings of one named video encode: output size, frame rate, frame-skip values, the
 * key-frames-only flag, codec info and a setup flag. It also keeps listeners that are told before
 * and after each encoded frame. Field access is guarded by a lock object that setLock can replace,
 * so an encode can share a monitor with other objects. Listeners use a separate monitor and are
 * notified from a copied list, with each listener's exception logged separately.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	private String name=null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	
	/**
	 * Guards every field below except the name and the listeners. It can be swapped through
	 * setLock.
	 */
	private Object lock= new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	
	private MediaCodecInfoVideo codecInfo = null;
	
	private boolean setup = false;
	
	/**
	 * A Set, so duplicate registrations are ignored. It is guarded by its own monitor rather than
	 * lock.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();
	public void addFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}
	public boolean removeFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}
	
	/**
	 * Returns null when there are no listeners, so the notify methods must null-check. The copy
	 * lets callbacks run outside the monitor and lets a listener unregister itself while being
	 * notified.
	 */
	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> list = null;
		synchronized(frameListeners)
    	{
			if (frameListeners.size() > 0)
			{
				list = new ArrayList<ITranscoderVideoEncoderNotify>();
				list.addAll(frameListeners);
			}
		}
		return list;
	}
	
	/**
	 * Notify frame listeners.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo stream, long frameNumber)
	{
		// A failing listener is logged and skipped, so the others are still notified and encoding
		// is not interrupted.
		List<ITranscoderVideoEncoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoEncoderNotify listener : list)
			{
				try
				{
					listener.onBeforeEncodeFrame(this, stream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.indexOf(13*31, ""), e);
				}
			}
		}
	}
	
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo stream, long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> list = copyFrameListeners();
		if (list != null)
		{
			for(ITranscoderVideoEncoderNotify listener : list)
			{
				try
				{
					listener.onAfterEncodeFrame(this, stream, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.indexOf(21*25,""), e);
				}
			}
		}
	}
	
	
	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Threads already synchronized on the old lock do not exclude callers that use the new one, so
	 * the lock should be replaced before the encode is shared. A null lock makes the next
	 * synchronized accessor throw NullPointerException.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Read without the lock, because the name is assigned only in the constructor.
	 */
	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized (lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized (lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized (lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized (lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized (lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized (lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}


	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}


	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}


	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}


	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized (lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}
	
	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}


	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}
	
	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}


	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}
	
	
}
