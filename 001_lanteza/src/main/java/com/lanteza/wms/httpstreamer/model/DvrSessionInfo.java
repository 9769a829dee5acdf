/*
 * Holds the DVR state of one session: the application instance and DVR manager id used to find
 * stream stores, a map from base stream names to versioned stream names, the current playlist
 * request and alignment id, and a first chunk index. getStreamVersionName resolves a versioned
 * name lazily through the stream manager's default streaming store and caches it in the map. Later
 * lookups of the same name therefore return the cached value even if the default store changes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	// (streamName to version streamName) mapping
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();

	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	
	private long firstChunkIndex = 0;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMapping)
	{
		this(appInstance, dvrManagerId, streamVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMapping,
			DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		super();
		
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		
		// A null mapping leaves the map empty; entries are copied in, so later changes to the
		// caller's map are not seen here.
		if(streamVersionMapping != null)
			this.baseToVersionMapping.putAll(streamVersionMapping);
		
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	
	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}
	
	public boolean hasStreamVersion(String streamNameVersion)
	{
		return baseToVersionMapping.containsValue(streamNameVersion); 
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String streamName, String streamNameVersion)
	{
		baseToVersionMapping.put(streamName, streamNameVersion);
	}

	public String getStreamVersionName(String streamName, boolean createIfDoesntExist)
	{
		String streamNameVersion = baseToVersionMapping.get(streamName);
		// Returns null with no lookup when createIfDoesntExist is false and nothing is mapped; it
		// also returns null when no manager or store is found, and then nothing is cached, so the
		// next call tries the lookup again.
		if (createIfDoesntExist && streamNameVersion == null)
		{
			// look up the default streaming store and remember its stream name
			IDvrStreamStore streamingStore = getStreamStore(streamName);
			if (streamingStore != null)
			{
				streamNameVersion = streamingStore.getStreamName();
				putStreamVersionMapping(streamName, streamNameVersion);
			}
		}

		return streamNameVersion;
	}

	private final IDvrStreamStore getStreamStore(String streamName)
	{
		// A missing stream manager gives null instead of an error, and getStreamVersionName treats
		// that as having no version.
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		if (dvrStreamManager == null)
			return null;

		return dvrStreamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long index)
	{
		firstChunkIndex = index;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 11 * 35), dvrManagerId, this.playlistRequest, this.playlistAlignmentId, baseToVersionMapping,
				firstChunkIndex);
	}
}
