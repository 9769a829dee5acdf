/*
 * Declares the contract for a per-stream DVR store: lifecycle calls, access to the manifest, time
 * mapper, purge controller, file system and chunker it works with, record and play flags,
 * recording state changes, and storing and looking up chunks and manifest entries by track id,
 * index or time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	void init();
	void reset();
	void shutdown();
	
	WMSProperties getProperties();
	int getDvrStorageWindowSeconds();
	String getStreamName();
	String getContextStr();
	IDvrStreamManager getDvrManager();
	IApplicationInstance getAppInstance();
	IDvrManifest getManifest();
	DvrTimeMapper getTimeMapper();
	IDvrPurgeController getPurgeController();
	IDvrFileSystem getFileSystem();
	IDvrChunker getChunker();
		
	boolean canRecord();
	boolean isLoaded();
	void setCanRecord(boolean canRecord);

	boolean canPlay();
	void setCanPlay(boolean canPlay);
	
	void setHasEncryption(boolean hasEncryption);
	boolean hasEncryption();
	
	boolean hasVideo();
	boolean hasAudio();
	boolean hasData();
	boolean hasOnMetadata();
	
	boolean startRecording();
	boolean pauseRecording();
	boolean resumeRecording();
	boolean stopRecording();
	
	boolean isRecordingPaused();
	boolean isRecording();
	boolean isLive();
	
	/**
	 * One call takes a separate track id and packet holder for each of video, audio and data.
	 */
	DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoPkts, int audioTrackId, DvrPacketHolder audioPkts, int dataTrackId, DvrPacketHolder dataPkts);
	/**
	 * Takes two timecodes, a general one and the packet's own, alongside the onMetaData packet.
	 */
	boolean storeOnMetadata(long timecode, long packetTimecode, AMFPacket onMetaData);
	
	void purgeEntries(DvrManifestEntryRangeGroup range);

	void addManifestEntries(List<DvrManifestEntry> manifestEntryList);
	
	void addDvrChunkListener(IDvrStoreChunkListener listener);
	void removeDvrChunkListener(IDvrStoreChunkListener listener);
	
	/**
	 * Only the duration states its unit, milliseconds; startTime and the other time parameters
	 * carry none.
	 */
	List<DvrManifestEntry> getRecordedEntriesWithLimit(int trackId, long startTime, int durationMillis);
	DvrManifestEntry getRecordedEntryByIndex(int trackId, int index);
	DvrManifestEntry getRecordedEntryByTime(int trackId, long time);
	DvrChunk getDvrChunkByIndex(int trackId, int index);
	DvrChunk getDvrChunkAtTime(int trackId, long time);
	/**
	 * Unlike getDvrChunkAtTime, this lookup also takes a time tolerance.
	 */
	DvrChunk getDvrChunkNearTime(int trackId, long time, long timeTolerance);
	
	long getClosestStartTime(int trackId, long time);	
}
