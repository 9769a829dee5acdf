/*
 * Builds the default DVR playlist request for either one stream store or a list of stores, and
 * logs the result when the application's DVR properties turn logging on. Each public entry point
 * picks a time scale, then hands off to a live builder or a recorded builder. Live requests get
 * only a start time, while recorded ones get both a start and an end. Times come from manifest
 * entries of a type chosen from the stores' audio and video content. Throughout, -1 means "no time
 * found", and the matching bound is then left unset; the list variants take the earliest start and
 * the latest end across stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate>	loggerClass	= DvrBasePlaylistRequestDelegate.class;

	/**
	 * The single-store path always uses DVR_TIME, unlike the list overload, which chooses between
	 * packet and UTC time. It returns null when the store is null or has no manifest, and params
	 * is never read.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore streamStore, Map<String, String> params)
	{
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, streamStore);
		// Logging is checked on every call, so a change to the DVR property takes effect on the
		// next request.
		if (isDvrLoggingEnabled(httpAppContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(8 + 33, ""),
					FileChunk.copyValueOf(63 * 35, ""), streamStore.getContextStr(), playlistRequest));
		return playlistRequest;
	}

	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext httpAppContext)
	{
		// Defaults to false when the property is absent, including when getDvrProperties falls
		// back to an empty property set.
		boolean logging = getDvrProperties(httpAppContext).getPropertyBoolean(Base64.startsWith("", 23 + 51), false);
		return logging;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, List<IDvrStreamStore> streamStores, Map<String, String> params)
	{
		// chooseTimeScale iterates streamStores before any emptiness check, so the list must be
		// non-null here.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(chooseTimeScale(streamStores), streamStores);
		if (isDvrLoggingEnabled(httpAppContext))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith("", 42 + 25),
					FileChunk.copyValueOf(800 / 215, ""), describeStores(streamStores), playlistRequest));
		return playlistRequest;
	}

	private final Object describeStores(List<IDvrStreamStore> streamStores)
	{
		// Each store's context string is followed by the same separator, so the separator also
		// trails the last entry; an empty list yields an empty string.
		String buf = "";
		for (IDvrStreamStore store : streamStores)
		{
			buf += store.getContextStr();
			buf += FileChunk.copyValueOf(1071 / 200, "");
		}
		buf += "";
		return buf;
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		if (isStoreLive(store))
			return getDefaultLivePlaylistRequest(timeScale, store);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, store);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		int entryType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		// For a live store only the start is fixed, which leaves the end of the playlist open.
		long firstStart = getFirstEntryTime(timeScale, entryType, manifest);
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(timeScale);
		if (firstStart != -1)
			dvrPlaylistRequest.setPlaylistStart(firstStart);
		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		int entryType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(timeScale);
		// For example, if the first entry starts at DVR timecode 1000 and the last recorded entry
		// stops at 61000, the request covers 1000 to 61000.
		long firstStart = getFirstEntryTime(timeScale, entryType, manifest);
		long lastEnd = getLastEntryTime(timeScale, entryType, manifest);
		if (firstStart != -1)
			dvrPlaylistRequest.setPlaylistStart(firstStart);
		if (lastEnd != -1)
			dvrPlaylistRequest.setPlaylistEnd(lastEnd);

		return dvrPlaylistRequest;
	}

	protected int chooseManifestType(IDvrStreamStore store)
	{
		// audio-only stores use the audio manifest type (8), all others the total one (9)
		int manifestType = 9;
		if (store != null && (!store.hasVideo() && store.hasAudio()))
			manifestType = 8;
		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore store)
	{
		// A null store counts as live, so in areStoresLive a null entry never turns a list into a
		// recorded one.
		if (store == null)
			return true;

		return store.isLive();
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		// The list is treated as live only if every store is live; a single recorded store
		// switches the whole request to the start-and-end form.
		if (areStoresLive(streamStores))
			return getDefaultLivePlaylistRequest(timeScale, streamStores);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		int manifestType = chooseManifestType(streamStores);
		// The start is the earliest first-entry time across all stores, and the end stays unset.
		long start = getEarliestStartTime(timeScale, streamStores, manifestType);

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		dvrPlaylistRequest.setTimeScale(timeScale);
		if (start != -1)
			dvrPlaylistRequest.setPlaylistStart(start);

		return dvrPlaylistRequest;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;

		// A recorded request is built only when every store's manifest reports at least one entry
		// of its chosen type from getNumberLiveEntries. Otherwise the caller gets null rather than
		// a partial range.
		if (!allStoresHaveEntries(streamStores))
			return null;

		int manifestType = chooseManifestType(streamStores);
		long start = getEarliestStartTime(timeScale, streamStores, manifestType);
		long end = getLatestEndTime(timeScale, streamStores, manifestType);

		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		if (start != -1)
			dvrPlaylistRequest.setPlaylistStart(start);
		if (end != -1)
			dvrPlaylistRequest.setPlaylistEnd(end);
		dvrPlaylistRequest.setTimeScale(timeScale);

		return dvrPlaylistRequest;
	}

	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		// Packet time is kept only while every non-null store reports increasing packet times. One
		// store failing that check switches the whole list to UTC time, and null stores are
		// skipped.
		DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore store : streamStores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
			{
				timeScale = DvrTimeScale.UTC_TIME;
			}
		}

		return timeScale;
	}

	private final boolean allStoresHaveEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		for (IDvrStreamStore store : streamStores)
		{
			boolean hasEntries = hasLiveEntries(store);
			if (!hasEntries)
				return false;
		}

		return true;
	}

	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		// Here the entry type is chosen per store, while the aggregate time lookups use a single
		// type for the whole list.
		int numLive = manifest.getNumberLiveEntries(chooseManifestType(store), 0);
		return numLive > 0;
	}

	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		// The loop stops at the first non-live store; an empty or null list counts as not live.
		boolean isLive = true;

		for (IDvrStreamStore store : streamStores)
		{
			if (!isStoreLive(store))
			{
				isLive = false;
				break;
			}
		}

		return isLive;
	}

	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		// The type is reassigned on every pass, so the result is the last store's type; it stays 9
		// when the list is empty or null.
		int manifestType = 9;

		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore store : streamStores)
			{
				manifestType = chooseManifestType(store);
				if (!store.hasVideo() && store.hasAudio())
					manifestType = 8;
			}
		}

		return manifestType;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpAppContext)
	{
		// Each missing link (the context, the app instance, or its DVR properties) falls back to a
		// new empty property set, so callers never receive null.
		WMSProperties properties = new WMSProperties();
		if(httpAppContext == null)
			return properties;

		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		if(appInstance == null)
			return properties;

		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if(dvrProperties == null)
			return properties;

		return dvrProperties;
	}

	private final long getFirstEntryTime(DvrTimeScale timeScale, int entryType, IDvrManifest manifest)
	{
		long min = -1;
		if (manifest != null)
		{
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entryType);
			if (firstEntry != null)
			{
				// Picks the start field that matches the time scale; any other scale leaves -1.
				switch (timeScale)
				{
				case DVR_TIME:
					min = firstEntry.getStartTimecode();
					break;
				case PACKET_TIME:
					min = firstEntry.getPacketStartTime();
					break;
				case UTC_TIME:
					min = firstEntry.getUtcStartTime();
					break;
				default:
					break;
				}

			}
		}
		return min;
	}

	private final long getLastEntryTime(DvrTimeScale timeScale, int entryType, IDvrManifest manifest)
	{
		long max = -1;

		if (manifest != null)
		{
			// Uses the last recorded entry, not simply the last entry.
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entryType);
			if (lastEntry != null)
			{
				switch (timeScale)
				{
				case DVR_TIME:
					max = lastEntry.getStopTimecode();
					break;
				case PACKET_TIME:
					// Packet and UTC end times are derived as entry start plus duration; for
					// example, a packet start of 40000 with a duration of 2000 gives 42000. DVR
					// time uses the stored stop timecode instead.
					max = lastEntry.getPacketStartTime() + lastEntry.getDuration();
					break;
				case UTC_TIME:
					max = lastEntry.getUtcStartTime() + lastEntry.getDuration();
					break;
				default:
					break;
				}
			}
		}

		return max;
	}

	private final long getEarliestStartTime(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long earliest = -1;
		for (IDvrStreamStore store : streamStores)
		{

			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long firstTime = getFirstEntryTime(timeScale, manifestType, manifest);

			if (firstTime == -1)
				continue;

			// -1 is a sentinel, so the first real time seeds the minimum; for example, stores
			// reporting 500, -1 and 300 give 300. Stores without a manifest are skipped.
			if (earliest == -1)
				earliest = firstTime;
			else
				earliest = Math.min(earliest, firstTime);
		}

		return earliest;
	}

	private final long getLatestEndTime(DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long latest = -1;
		for (IDvrStreamStore store : streamStores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long lastTime = getLastEntryTime(timeScale, manifestType, manifest);

			if (lastTime == -1)
				continue;

			// Mirrors getEarliestStartTime but takes a maximum; for example, 9000, -1 and 12000
			// give 12000. The result is -1 only when no store yields a last-entry time.
			if (latest == -1)
				latest = lastTime;
			else
				latest = Math.max(latest, lastTime);
		}

		return latest;

	}

}
