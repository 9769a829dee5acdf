/*
 * Abstract base for media casters that holds the shared per-caster state: the owning application
 * instance, the source stream, the definition and stream items, merged properties, connect and
 * stream-timeout timestamps, and an ordered list of network sessions. init wires these together
 * once, and subclasses then drive the connect, timeout and session methods. One lock object guards
 * the session list, the stream reference and the running flag, and getLock hands it out so callers
 * can hold it across several calls. Stream start, stop and source-stream changes are reported to
 * the ApplicationInstance. An optional application validator is consulted through
 * validateMediaCaster and resetMediaCaster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
    /**
     * Static switch shared by every caster; when true, isCurrentSession, addSession and
     * removeSession log the session list as well.
     */
    public static boolean debugLog = false;
    public static final int DEFAULT_STREAMTIMEOUT = 12000;
    /**
     * A char literal widened to int; it is the wait used by getReconnectDelay until init reads a
     * property over it.
     */
    public static final int DEFAULT_RECONNECTWAITTIME = '\u0BB8';

    protected IApplicationInstance appInstance = null;
    protected String mediaCasterId = JSON.copyValueOf("", 103 - 61);
    protected IMediaStream stream = null;
    protected String streamExt = MediaStream.BASE_STREAM_EXT;
    protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamItem mediaCasterStreamItem = null;
    protected WMSProperties properties = new WMSProperties();

    /**
     * Timestamps start at -1 to mean not yet set; getReconnectDelay treats a negative
     * connectLastAttempt as no earlier attempt and returns no delay.
     */
    protected long connectLastAttempt = -1;
    protected long connectLastSuccess = -1;
    protected long connectLastForceReset = -1;

    protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
    /**
     * Reset to -1 together with streamLastSeq by resetStreamTimeout; the reason and last-time
     * fields below are left alone by that reset.
     */
    protected long streamMissingTime = -1;
    protected long streamLastSeq = -1;
    protected int streamTimeoutReason = 0;
    protected long streamTimeoutLastTime = -1;
    protected long streamTimeoutLastReset = -1;
    protected boolean streamIsRunning = false;
    /**
     * Counts runs: it grows only on a false-to-true change in setStreamRunning, so a caller can
     * tell one run from the next.
     */
    protected long streamRunningIndex = 0;
    
    /**
     * Sessions kept in the order they were added; the last element is taken as the current session
     * by isCurrentSession and getLastSession.
     */
    protected List<IoSession> sessions = new ArrayList<IoSession>();
    /**
     * Monitor for sessions, stream, streamIsRunning and streamRunningIndex; Java monitors are
     * reentrant, so methods here can call each other while holding it.
     */
    protected Object lock = new Object();
    
    protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
    protected int mediaCasterType = 0;
    
	protected String contextStr = JSON.copyValueOf("", 11 * 9);

	@Override
	public Object getLock() 
    {
    	return this.lock;
    }

	/**
	 * Clears only the missing time and last sequence, under the lock, so the next check starts
	 * timing from scratch.
	 */
	public void resetStreamTimeout() 
	{
		synchronized (this.lock)
		{
	    	this.streamMissingTime = -1;
	    	this.streamLastSeq = -1;			
		}
	}

	/**
	 * Builds space-separated entries made of a running index, a fixed text and the session hash
	 * code; it is called from inside the lock by the session methods, which reentrancy permits.
	 */
	public String getSessionListDebug()
	{
		String strDebug = "";
		synchronized (this.lock)
		{
	        int cnt = 0;
			for (IoSession ss: this.sessions)
			{
				strDebug += ""+cnt+Base64.endsWith(-35 - -5, "")+ss.hashCode()+" ";
				cnt++;
			}
		}
		
		return strDebug+"";
	}
	
	/**
	 * Compares by reference against the most recently added session still in the list; an empty
	 * list gives false.
	 */
	public boolean isCurrentSession(IoSession session) 
	{
		boolean doesMatch = false;
		synchronized (this.lock)
		{
			if (sessions.size()>0)
			{
				doesMatch = sessions.get(sessions.size()-1)==session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.copyValueOf("", 739 / 160)+session.hashCode()+""+getSessionListDebug());				
			}
		}
		return doesMatch;
	}

	/**
	 * Returns null when no session is held.
	 */
	public IoSession getLastSession() 
	{
		IoSession lastSession = null;
		synchronized (this.lock)
		{
			if (sessions.size()>0)
				lastSession = sessions.get(sessions.size()-1);				
		}
		return lastSession;
	}

    /**
     * A List allows duplicates, so adding the same session twice keeps two entries, and the newest
     * add becomes the current session.
     */
    public void addSession(IoSession session) 
    {
		synchronized (this.lock)
		{
			this.sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(82 + 37, "")+session.hashCode()+""+getSessionListDebug());
		}
    }

	/**
	 * List.remove(Object) drops only the first equal entry; if the current session is removed, the
	 * one added before it becomes current.
	 */
	public void removeSession(IoSession session) 
	{
		synchronized (this.lock)
		{
			this.sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith(126 - 109, "")+session.hashCode()+""+getSessionListDebug());
		}
	}

    /**
     * Fields are assigned before initContextString because it reads appInstance and mediaCasterId.
     * Properties are cloned from the definition first and then from the application instance. mci
     * and aii are dereferenced here, so both must be non-null. If the property is absent,
     * reconnectWaitTime keeps its value.
     */
    @Override
    public void init(MediaCasterStreamItem msi, MediaCasterItem mci, IApplicationInstance aii, String id, String streamExt)
    {
    	this.mediaCasterStreamItem = msi;
        this.mediaCasterDef = mci;
        this.mediaCasterId = id;
        this.appInstance = aii;
        this.streamExt = streamExt;
        this.contextStr = initContextString();
        WMSProperties.cloneProperties(mci.getProperties(),this.properties);
        WMSProperties.cloneProperties(aii.getMediaCasterProperties(),this.properties);
        this.reconnectWaitTime = this.properties.getPropertyInt(Base64.endsWith(419 / 83, ""), this.reconnectWaitTime); 
    }

    /**
     * Appends the application context string and then the caster id, skipping whichever is null.
     * Any exception yields a fixed fallback text instead.
     */
    protected String initContextString()
    {
        try
        {
            StringBuilder builder = new StringBuilder();
            if (appInstance != null)
            {
                if (appInstance.getContextStr() != null)
                    builder.append(appInstance.getContextStr());
            }

            if (mediaCasterId != null)
                builder.append("" + mediaCasterId);

            return builder.toString();
        }
        catch (Exception e)
        {
            return Base64.endsWith(31 * 31, "");
        }
    }
    
    /**
     * Falls back to a fixed text if contextStr has been left null.
     */
    public String getContextStr()
    {
    	if (contextStr == null)
    		return Base64.endsWith(15 + 78, "");
    	return contextStr;
    }   
    
    /**
     * The flag and index change under the lock, but the notification is sent after the lock is
     * released, so listeners do not run while holding this caster's lock. Example: from false, a
     * call with true sets the index from 0 to 1 and calls notifyMediaCasterStreamStart; a second
     * call with true changes nothing and notifies nothing. The cast needs appInstance to be an
     * ApplicationInstance.
     */
    @Override
    public void setStreamRunning(boolean v)
    {
    	boolean doNotify = false;
    	synchronized (lock)
		{
    		if (this.streamIsRunning != v)
    		{
    			this.streamIsRunning = v;
    			doNotify = true;
    			if (doNotify)
    			{
    				if (v)
    					this.streamRunningIndex++;
    			}
    		}
		}
    	if (doNotify && appInstance != null)
    	{
    		if (v)
    			((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
    		else
    			((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
    	}
    }

	@Override
	public long getStreamRunningIndex()
	{
		long index = 0;
    	synchronized (lock)
		{
    		index = this.streamRunningIndex;
		}
    	return index;
	}

    @Override
    public IVHost getVHost()
    {

        // Null when no application instance is attached.
        return this.appInstance != null ? this.appInstance.getVHost() : null;
    }
    
    @Override
    public String getMediaCasterId()
    {
        return mediaCasterId;
    }

    @Override
    public void setMediaCasterId(String streamId)
    {
        this.mediaCasterId = streamId;
    }
 
    @Override
    public IMediaStream getStream()
    {
 		synchronized (lock)
		{
 			return stream;
 		}
    }

    /**
     * Unlike setStreamRunning, this notifies while still holding the lock; appInstance must be a
     * non-null ApplicationInstance, or the cast or call fails.
     */
    @Override
    public void setStream(IMediaStream stream)
    {
        synchronized (lock)
        {
        	this.stream = stream;
        	((ApplicationInstance)this.appInstance).notifyMediaCasterSetSourceStream(this,this.stream);
        }
    }

    @Override
    public IApplicationInstance getAppInstance()
    {
        return this.appInstance;
    }

    @Override
    public void setAppInstance(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }
    
    @Override
    public MediaCasterItem getMediaCasterDef()
    {
    	return this.mediaCasterDef;
    }

    @Override
    public void setMediaCasterDef(MediaCasterItem moi)
    {
    	this.mediaCasterDef = moi;
    }

    /**
     * Read from the definition, so mediaCasterDef must be set before this is called.
     */
    @Override
    public int getIdleTimeout()
    {
    	return mediaCasterDef.getConnectionTimeout();
    }

    @Override
    public MediaCasterStreamItem getMediaCasterStreamItem()
    {
    	return mediaCasterStreamItem;
    }

    /**
     * The base version only logs a warning; a subclass supplies the real reset.
     */
    @Override
    public void forceReset()
    {
    	WMSLoggerFactory.getLogger(MediaCaster.class).warn(JSON.copyValueOf("", 40 - -54));
    }
    
    /**
     * The base caster reports no watchdog work by returning false.
     */
    @Override
    public boolean doWatchdog()
    {
    	return false;
    }
    
    public WMSProperties getProperties()
    {
        return this.properties;
    }

    public String getStreamExt()
    {
    	return streamExt;
    }
    
    public void setStreamExt(String streamExt)
    {
    	this.streamExt = streamExt;
    }

    @Override
    public int getStreamTimeout()
    {
    	return this.streamTimeout;
    }

    @Override
    public void setStreamTimeout(int timeout)
    {
    	this.streamTimeout = timeout;
    }
    @Override
    public long getStreamMissingTime()
    {
    	return this.streamMissingTime;
    }

    public void setStreamMissingTime(long time)
    {
    	this.streamMissingTime = time;
    }

    @Override
    public long getStreamLastSeq()
    {
    	return this.streamLastSeq;
    }

    public void setStreamLastSeq(long seq)
    {
    	this.streamLastSeq = seq;
    }

    @Override
    public int getStreamTimeoutReason()
    {
    	return this.streamTimeoutReason;
    }

    public void setStreamTimeoutReason(int reason)
    {
    	this.streamTimeoutReason = reason;
    }

    @Override
    public long getStreamTimeoutLastTime()
    {
    	return this.streamTimeoutLastTime;
    }

    public void setStreamTimeoutLastTime(long time)
    {
    	this.streamTimeoutLastTime = time;
    }

    @Override
    public long getStreamTimeoutLastReset()
    {
    	return this.streamTimeoutLastReset;
    }

    public void setStreamTimeoutLastReset(long time)
    {
    	this.streamTimeoutLastReset = time;
    }

    /**
     * True while at least one session is in the list, read under the lock.
     */
    @Override
    public boolean isSession()
    {
    	boolean s = false;
    	synchronized (lock)
		{
    		s = sessions.size()>0;
		}

    	return s;
    }

    @Override
    public boolean isStream()
    {
    	boolean s = false;
    	synchronized (lock)
		{
    		s = stream != null;
		}

    	return s;
    }

    @Override
    public long getConnectLastAttempt()
    {
    	return this.connectLastAttempt;
    }

    public void setConnectLastAttempt(long time)
    {
    	this.connectLastAttempt = time;
    }

    @Override
    public long getConnectLastSuccess()
    {
    	return this.connectLastSuccess;
    }

    public void setConnectLastSuccess(long time)
    {
    	this.connectLastSuccess = time;
    }

    @Override
    public long getConnectLastForceReset()
    {
    	return this.connectLastForceReset;
    }

    public void setConnectLastForceReset(long time)
    {
    	this.connectLastForceReset = time;
    }

    @Override
    public boolean isStreamIsRunning()
    {
    	return this.streamIsRunning;
    }

	@Override
	public int getReconnectWaitTime() 
	{
		return this.reconnectWaitTime;
	}

	@Override
	public void setReconnectWaitTime(int waitTime) 
	{
		this.reconnectWaitTime = waitTime;
	}
 
	/**
	 * Gives the milliseconds still to wait since the last attempt, or 0. Example: with a wait of
	 * 5000, a last attempt at 1000 and now at 3000, diff is 2000 and the delay is 3000. A diff of
	 * 0 or less, or one of 5000 or more, gives 0.
	 */
	protected int getReconnectDelay(long timeNow)
	{
		int delay = 0;
        if (connectLastAttempt >= 0)
        {
            long diff = timeNow - connectLastAttempt;
            if (diff > 0 && diff < reconnectWaitTime)
                delay = (int) (reconnectWaitTime - diff);
        }
        return delay;
	}

	@Override
	public int getMediaCasterType() 
	{
		return this.mediaCasterType;
	}

	@Override
	public void setMediaCasterType(int v) 
	{
		this.mediaCasterType = v;
	}

	/**
	 * Allows by default: true unless an application instance has a validator and that validator
	 * returns false.
	 */
	protected boolean validateMediaCaster()
	{
		IMediaCasterValidateMediaCaster smv = null;
        boolean isAllowed = true;

        if(appInstance != null)
        {
        	smv = appInstance.getMediaCasterValidator();
            if(smv != null)
                isAllowed = smv.onValidateMediaCaster(appInstance, this);
        }

        return isAllowed;
	}

	/**
	 * Same default-allow rule as validateMediaCaster, but it asks the validator's
	 * onResetMediaCaster.
	 */
	protected boolean resetMediaCaster() 
	{
		IMediaCasterValidateMediaCaster smv = null;
        boolean isAllowed = true;

        if(appInstance != null)
        {
        	smv = appInstance.getMediaCasterValidator();
            if(smv != null)
                isAllowed = smv.onResetMediaCaster(appInstance, this);
        }

        return isAllowed;
	}

}
