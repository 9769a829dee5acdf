/*
 * init stores the names, application instance and definition, then fills properties from two
 * sources; the getters and setters then read and replace those fields, and getPublishers hands out
 * a snapshot of the publisher list. The class is abstract, so subclasses build the transcoding on
 * these fields.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the live stream transcoders: it keeps the names, the application instance and the
 * transcoder definition a transcoder is created for, and the transcoder properties (those of the
 * definition, overridden by the application's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * One instance for the object's life: init copies values into it rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * This class never adds to the list; getPublishers synchronizes on the list object itself, so
	 * changes elsewhere need the same lock.
	 */
	protected List<Publisher> publishers = new ArrayList<Publisher>();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// The definition's properties go in first and the application's second, so the application
		// copy is the one that overrides.
		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
		// With a null application instance or null transcoder properties, properties hold only the
		// definition's values, or none if both are missing.
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public void setTranscoderName(String transcoderName)
	{
		this.transcoderName = transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	/**
	 * Setters change only their field; properties already built by init are not recomputed from a
	 * new item or application instance.
	 */
	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
	}

	/**
	 * Returns the live object, not a copy, so changes a caller makes are seen by the transcoder.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The publishers of the transcoded output streams (a copy).
	 */
	public List<Publisher> getPublishers()
	{
		// Copying under the lock gives callers a snapshot to iterate, unaffected by later changes
		// to the list.
		synchronized(publishers)
		{
			return new ArrayList<Publisher>(publishers);
		}
	}
}
