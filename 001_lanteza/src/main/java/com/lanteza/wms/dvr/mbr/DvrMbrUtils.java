package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

/**
 * Helpers for aligning multi-bitrate DVR stores.
 */
public class DvrMbrUtils
{
	/**
	 * True when every time mapping of the store starts at a later packet time than the one
	 * before it (packet times never went back, so they can be used to align stores).
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A missing store, manifest, time map or record list counts as increasing, so it never
		// forces UTC alignment.
		if (store == null)
			return true;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap == null)
			return true;
		List<TimeMapRecord> records = timeMap.getTimeMap();
		if (records == null)
			return true;
		long lastPacketTime = Long.MIN_VALUE;
		for (TimeMapRecord record : records)
		{
			// Equal packet times fail too: records at 0, 500 and 500 return false.
			if (record.packetTimecode <= lastPacketTime)
				return false;
			lastPacketTime = record.packetTimecode;
		}
		return true;
	}

	/**
	 * Packet time when the packet times of all stores only increase, otherwise UTC time.
	 */
	public static DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
		if (stores == null)
			return timeScale;
		// One store whose packet times went back switches every store to UTC; the loop never stops
		// early.
		for (IDvrStreamStore store : stores)
		{
			if (store != null && !arePacketTimesIncreasing(store))
				timeScale = DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}
}
