/*
 * Decides how versioned DVR streams are handled. It picks the existing store reused for recording
 * or playing a stream name, and decides whether an archived store is deleted or loaded. It also
 * handles an archived stream given its versioned name, version list and manifest holder, and names
 * the archive strategy.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore dvrStore);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> versionList, DvrManifestHolder dvrManifestHolder);
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, SortedSet<Integer> versionList, DvrManifestHolder dvrManifestHolder);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
}
