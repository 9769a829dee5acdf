/*
 * Declares a push-publish HTTP destination that can join an adaptive group and a redundancy pair.
 * It builds a group playlist from primary and backup rendition lists, checks it against a
 * last-update time, sends it, and reports its group and stream identity.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.List;

public interface IPushPublishHTTPAdaptiveGroup
{

	String createGroupPlaylist(String fileName, List<List<IPushPublishHTTPAdaptiveGroup>> renditions, List<List<IPushPublishHTTPAdaptiveGroup>> backupRenditions);
	String getPlaylistRenditionDescription();
	String sendAdaptiveGroupPlaylist(String fileBaseUrl, String playlist);
	/**
	 * Returns a boxed Boolean, so implementations may return null as well as true or false.
	 */
	Boolean groupPlaylistNeedsUpdating(long lastUpdate, List<List<IPushPublishHTTPAdaptiveGroup>> renditions, List<List<IPushPublishHTTPAdaptiveGroup>> backupRenditions);

	
	boolean isDebugLog();
	void addAdaptiveGroupItem(String adaptiveGroupItem);
	List<String> getAdaptiveGroupItems();

	boolean isInAdaptiveGroup();
	boolean isInRedundancyPair();
	
	boolean isSendToBackupServer();
	boolean supportsRedundancyPlaylists();
	
	String getGroupId();
	String getGroupMemberName();
	String getRedundancyPairId();
	
	String getSrcStreamName();
	String getDstStreamName();

}
