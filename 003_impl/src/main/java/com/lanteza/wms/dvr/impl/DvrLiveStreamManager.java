/*
 * Manages a live DVR stream on top of DvrStreamManagerBase, and the inherited hasStorage flag
 * decides how it behaves. After the base init runs, a stream with storage loads its archived
 * recordings through a loader made by DvrRecordingsLoaderFactory. The same flag picks a recordable
 * store over a repeater store whenever a stream store is constructed.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private final static Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;

	@SuppressWarnings("unused")
	public DvrLiveStreamManager()
	{
		super();
	}

	@Override
	public void init(String streamName, String streamsType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		super.init(streamName, streamsType, appInstance, packetizer);
		// The check comes after super.init, so it sees the flag as the base init left it.
		if (super.hasStorage)
			loadRecordings();
	}

	public void loadRecordings()
	{
		if (!super.hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(com.lanteza.util.Base64.indexOf(25 - 60, ""), com.lanteza.util.Base64.indexOf(86 - 40, ""), getContextStr()));
			return;
		}
		// The loader class is the inherited dvrRecordingsLoaderClass. When the factory returns
		// null, nothing is loaded and no error is raised here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, this.dvrRecordingsLoaderClass);
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String type)
	{
		if (super.hasStorage)
			return new DvrRecordableStreamStore(this, type);
		return new DvrRepeaterStreamStore(this, type);
	}

	@Override
	public String toString()
	{
		return String.format(com.lanteza.util.Base64.indexOf(10 + 29, ""), com.lanteza.util.Base64.indexOf(254 / 55, ""), this.streamName, super.streamingStore, super.recordingStore, super.hasStorage, this.isRepeater, super.isRecorder, this.streams, super.nextVersion);
	}
}
