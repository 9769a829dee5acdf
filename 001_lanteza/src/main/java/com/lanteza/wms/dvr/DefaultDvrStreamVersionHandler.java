/*
 * Decides, from the stream manager's archive strategy, which stream store to record into or play
 * from, and whether an archived version should be loaded or deleted. Every strategy-based decision
 * starts from getArchiveStrategy, which falls back to a fixed string when the manager throws.
 * Store selection walks the manager's store list from the end, so the last capable store wins.
 * Depending on the strategy, an archived store is loaded either when it is the newest version or
 * when its manifest says it accepts recordings or playback.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler()
	{
	}

	/**
	 * Any exception from the manager is swallowed and replaced by the fallback string, not just a
	 * missing setting.
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, final String streamName)
	{
		String archiveStrategy;
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception ignored)
		{
			archiveStrategy = JSON.copyValueOf("", -25 - -42);
		}
		return archiveStrategy;
	}

	/**
	 * Returns null unless the strategy matches one specific value. In that case it returns the
	 * last store in the list whose canRecord is true. Collections.reverse reorders the returned
	 * list in place, so the loop searches from the end.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName)
	{
		IDvrStreamStore lastExistingStore = null;
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		if (JSON.copyValueOf("", 48 - 22).equals(archiveStrategy))
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				Collections.reverse(storeList);
				for (IDvrStreamStore store : storeList)
				{
					if (store.canRecord())
					{
						lastExistingStore = store;
						break;
					}
				}
			}
		}
		return lastExistingStore;
	}

	/**
	 * The store currently recording is preferred when it can play. Otherwise the store list is
	 * searched from its end, and null means no store can play.
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName)
	{

		IDvrStreamStore dvrStore = null;
		IDvrStreamStore lastRecordedStore = streamManager.getRecordingStreamStore();
		if (lastRecordedStore != null && lastRecordedStore.canPlay())
		{
			dvrStore = lastRecordedStore;
		}
		else
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				Collections.reverse(storeList);
				for (IDvrStreamStore store : storeList)
				{
					if (store.canPlay())
					{
						dvrStore = store;
						break;
					}
				}
			}
		}

		return dvrStore;
	}

	/**
	 * Only when shouldLoadArchivedStream agrees does it load the store into the manager and return
	 * true. Otherwise it logs at info level with the application instance context and the
	 * versioned name, then returns false.
	 */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, final SortedSet<Integer> versionList, DvrManifestHolder dvrManifestHolder)
	{
		boolean importStorage = false;
		if (shouldLoadArchivedStream(streamManager, streamName, versionedStreamName, versionList, dvrManifestHolder))
		{
			streamManager.loadArchivedStore(versionedStreamName, dvrManifestHolder);
			importStorage = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-4 - 51, ""), JSON.copyValueOf("", -24 - -18), streamManager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		return importStorage;
	}

	/**
	 * Under one strategy, only the highest number in versionList is loaded. For example, with
	 * versions {1,2,3}, a name parsed to version 3 loads and one parsed to 2 does not.
	 * versionList.last() throws NoSuchElementException on an empty set. Other strategies read two
	 * manifest booleans that default to false and load if either is true.
	 */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String versionedStreamName, final SortedSet<Integer> versionList, DvrManifestHolder dvrManifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		if (archiveStrategy.equals(JSON.copyValueOf("", 690 / 225)))
		{
			int crntVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if (versionList.last() == crntVersion)
			{
				return true;
			}
		}
		else
		{
			boolean isAcceptingRecordings = dvrManifestHolder.getPropertyBoolean(JSON.copyValueOf("", 147 / 46), false);
			boolean isAcceptingPlayback = dvrManifestHolder.getPropertyBoolean(JSON.copyValueOf("", -62 - 15), false);
			if (isAcceptingRecordings || isAcceptingPlayback)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for exactly one strategy value and never looks at the store passed in.
	 */
	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, final IDvrStreamStore dvrStore)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(JSON.copyValueOf("", 702 / 176)))
		{
			return true;
		}
		return false;
	}

}
