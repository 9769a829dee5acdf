/*
 * Holds the shared per-session state for an MPEG-DASH index: the application context, session,
 * stream name and extension, play window, caption request and transcode value, read and changed
 * through getters and setters. The parameterized init stores these values and must run first,
 * because the no-argument init and adjustStreamName read appContext and appInstance. The
 * no-argument init then loads the chunk duration target and the MPD publish-time flag, and the
 * init flag limits that loading to one completed run.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * Pairs an integer index with a text value.
	 */
	class ABSTCacheItem 
	{
		int index = 0;
		String text = null;
		
		public ABSTCacheItem(int index, String text)
		{
			this.index = index;
			this.text = text;
		}
	}

	/**
	 * Stays true until the no-argument init finishes loading its settings, so later calls skip the
	 * property lookups.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Fallback used by init when neither property set supplies a chunk duration target.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Read and written through the SMIL file size accessors.
	 */
	protected long maxFileSize = 66560L;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = false;

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Takes appInstance from the given context, so appContext must be non-null; playAlias is not
	 * stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	// Resolves the play alias and strips the stream extension; returns null when no alias resolves
	protected String adjustStreamName(String streamNameQueryStr)
    {
        String streamExtStr = null;
        boolean streamNameFound = false;
        int streamNamePosition = -1;
        // Resolution also takes the current session; when it yields null, the block below is
        // skipped and null is returned.
        String streamAliasName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameQueryStr, httpStreamerSession);
        if (streamAliasName != null)
        {
            // Element 0 is the name without its extension and element 1 is the extension.
            String strArr[] = ModuleUtils.decodeStreamExtension(streamAliasName, Base64.endsWith(1295, ""));
            streamAliasName = strArr[0];
            streamExtStr = strArr[1];
            streamNameFound = streamAliasName.indexOf(JSON.copyValueOf("", 117 - 96)) >= 0;
            streamNamePosition = streamAliasName.indexOf("");
            if (!streamNameFound && streamNamePosition >= 0)
            {
                streamAliasName = streamAliasName.substring(0, streamNamePosition);
            }
        }     
        return streamAliasName;
    }

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if(this.init)
		{	        
			WMSProperties props = appContext.getProperties();
			
			WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			// Each setting is read first from the context properties and then from the HTTP
			// streamer properties, with the earlier result as the default, so the streamer setting
			// wins when present. For example, a context value of 5000 with no streamer value gives
			// 5000, while a streamer value of 2000 gives 2000.
			chunkDurationTarget = props.getPropertyInt(Base64.endsWith(-49, ""), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.endsWith(3, ""), chunkDurationTarget);
			mpdPublishTime = props.getPropertyBoolean(Base64.endsWith(160, ""), mpdPublishTime);
			mpdPublishTime = httpStreamerProperties.getPropertyBoolean(Base64.endsWith(4, ""), mpdPublishTime);

			// Cleared only after every read above, so an exception during loading leaves init true
			// and the next call tries again.
			this.init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}
	
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * Nothing in this class sets reloadMediaList, so it stays false unless a subclass changes it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
