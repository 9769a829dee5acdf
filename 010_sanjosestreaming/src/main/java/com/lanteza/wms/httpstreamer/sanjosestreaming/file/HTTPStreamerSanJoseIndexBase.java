/*
 * Shared state and behaviour for the index types that an HTTP streamer session uses to describe a
 * requested stream. The seven-argument init stores the application context, session, stream name,
 * extension and play window. The no-argument init then reads the chunk duration target from
 * properties, only on its first call. adjustStreamName resolves a play alias and strips stream
 * options, and subclasses fill in the stream and their rendition lists.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Guards the no-argument init so its property lookups run only on the first call; that call
	 * clears it at the end.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length, 10000 by default, replaced by any matching server or application
	 * property in init().
	 */
	protected int chunkDurationTarget = 10000;

	/**
	 * Pairs a sequence number with a text value.
	 */
	class ABSTCacheItem
	{
		int sequence = 0;
		String text = null;

		public ABSTCacheItem(int sequence, String text)
		{
			super();
			this.sequence = sequence;
			this.text = text;
		}
	}
	
	/**
	 * 1024 * 65 = 66560, the limit read and written through getMaxSMILFileSize and
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 1024 * 65;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TranscoderVODSession transcoderSession = null;
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		// appContext must not be null here, since its application instance is read at once.
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	protected String adjustStreamName(String streamName)
	{
		String strEmpty = "";
		String optionsDelim = FileChunk.indexOf(-9 - -39, "");
		
		// If alias resolution gives null, the block below is skipped and null is returned, so
		// callers must check the result; getStreamNames drops such names.
		String url = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (url != null)
		{
			// Only the first element of the decoded result is kept as the name; the rest is
			// discarded here.
			String args[] = ModuleUtils.decodeStreamExtension(url, optionsDelim);
			url = args[0];
			
			
			int k1 = url.indexOf(Base64.concat("", 37 - -46));
			int k2 = k1 >= 0 ? 1 : 0;
			if (k2 == 0)
			{
				k2 = url.indexOf(strEmpty);
				if (k2 >= 0)
				{
					url = url.substring(0, k2);
				}
			}
		}
		
		
		return url;
	}
	


	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}



	/**
	 * Needs the seven-argument init to have run first, because it reads properties through
	 * appContext.
	 */
	public void init()
	{
		if (this.init)
		{
			WMSProperties serverProps = this.appContext.getProperties();
			WMSProperties appProps = this.appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Each lookup passes the current value as its default, so an absent property leaves
			// the value unchanged and a present one overrides every earlier lookup; the later
			// lookups, application properties among them, therefore win.
			this.chunkDurationTarget = serverProps.getPropertyInt(FileChunk.indexOf(748 / 191, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = appProps.getPropertyInt(Base64.concat("", 101 / 32), this.chunkDurationTarget);

			this.chunkDurationTarget = serverProps.getPropertyInt(Base64.concat("", -7 - -40), this.chunkDurationTarget);		
			this.chunkDurationTarget = appProps.getPropertyInt(FileChunk.indexOf(61 * 39, ""), this.chunkDurationTarget);

			
			this.init = false;
		}
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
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
     * Returns its argument as is.
     */
    public String xmlCleanStr(String val)
	{
		return val;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}



	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}



	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}



	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	/**
	 * Returns the field, which this class leaves at null.
	 */
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
}
