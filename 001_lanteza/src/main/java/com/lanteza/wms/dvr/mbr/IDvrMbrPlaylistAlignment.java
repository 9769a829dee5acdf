/*
 * Declares the operations an alignment exposes: entries are added one at a time, then read back by
 * stream name or by bit rate, or resolved against a given store by index or by DVR time offset,
 * and bit rates can be listed above or below a given rate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * IDvrMbrPlaylistAlignment
 * 
 * Alignment of the playlists of several bit rates, each backed by its own DVR store.
 */
public interface IDvrMbrPlaylistAlignment
{	
	int getAlignmentType();
	IDvrConstants.DvrTimeScale getTimeScale();	
	WMSProperties getProperties();			
	Set<Long> getBitRates();
	IDvrStreamStore getStore(Long bitrate);
	DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	
	void add(DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry);		
	
	String getId();
	int size();	
	
	DvrPlaylistAlignmentEntry get(String streamName);
	
	DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long bitRate);

	DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long dvrOffset);

	long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	
	int getMinimumGapSize();

	Set<Long> getHigherBitRates(Long bitRate);
	Set<Long> getLowerBitRates(Long bitRate);
	/**
	 * Takes no arguments and returns nothing, so whatever it recomputes is kept inside the
	 * implementation.
	 */
	public void recalculateHighwater();
	public String getDebugId();
}
