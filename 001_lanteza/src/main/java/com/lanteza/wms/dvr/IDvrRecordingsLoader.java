/*
 * Loads archived DVR recordings for a stream manager, with checks against existing versions that
 * decide whether a stream or version loads.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	public boolean shouldLoadStreamVersion(String streamName, Integer v, SortedSet<Integer> existingStreamVersions);
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> existingStreamVersions);
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
}
