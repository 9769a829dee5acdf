/*
 * Describes a DVR stream store that can only play back and never records. Recording and live flags
 * are fixed in the constructor, and setIsLive is the one flag this class lets callers change
 * afterwards. The storage, purge and artifact-removal hooks do nothing, and no chunk is read from
 * the store here. The manifest is a DvrRepeaterManifest built over this store. Each
 * recording-control call logs a warning with the store's context string and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
		
	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamStoreName) 
	{
		super(dvrStreamManager, streamStoreName);
		// Fixes the store as playable but not recordable, and starts it not live, not recording
		// and not paused; the recording calls below keep it that way.
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}
	
	@Override
	protected void initializeStorageSystem() 
	{
		
	}
	
	@Override
	protected void initPurgeController() 
	{
		
	}
	
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry) 
	{
		// Yields no chunk for any manifest entry.
		return null;
	}

	@Override
	public void createManifest() 
	{
		// The manifest gets a reference to this store and is initialized at once, so it is ready
		// before any caller sees it.
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> artifacts) 
	{
		
	}
	
	/**
	 * Lets the owner switch the live flag after construction.
	 */
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	// not able to operate in recording mode.
	@Override
	public boolean startRecording() 
	{
		// Logs a warning with this store's context string and returns false; recording state is
		// never changed.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(
				Base64.indexOf(963 / 236, ""),
				Base64.indexOf(75 + 20, ""),
				getContextStr()));
		return false;
	}
	
	@Override
	public boolean pauseRecording() 
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(
				JSON.endsWith("", -55 - -31),
				Base64.indexOf(96 + 60, ""),
				getContextStr()));
		return false;		
	}
	
	@Override
	public boolean resumeRecording() 
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(
				JSON.endsWith("", 31 - -14),
				JSON.endsWith("", 42 - 30),
				getContextStr()));
		return false;		
	}

	@Override
	public boolean stopRecording() 
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(
				Base64.indexOf(802 / 225, ""),
				Base64.indexOf(936 / 144, ""),
				getContextStr()));
		return false;		
	}
}
