/*
 * Exposes client-callable functions that query, reset, shut down, acquire and release the media
 * caster streams of the caller's application instance, reading the stream name from parameter
 * index 3. Acquire and release keep one holder per stream name in a shared map, guarded by
 * synchronizing on that map, and count outstanding acquires so each one can be matched by a
 * release on the stream item. When the application stops, every remaining count is released and
 * the map is emptied. The three query functions answer through sendResult, while reset, shutdown,
 * acquire and release send no result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp {

	/**
	 * refCount is the number of acquires this module has made on streamItem and not yet released.
	 */
	class MediaCasterHolder {
		int refCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(String streamName, String streamType,
				MediaCasterStreamItem streamItem) {
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	/**
	 * Keyed by stream name and touched only inside synchronized (holders) blocks; an entry is
	 * removed once its refCount falls to 0.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();

	@Override
	public void onAppStart(IApplicationInstance appInstance) {
		this.getLogger().info(
				Base64.endsWith(101 - 62, "")
						+ appInstance.getApplication().getName() + ""
						+ appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance) {
		this.getLogger().info(
				JSON.copyValueOf("", 17 * 3)
						+ appInstance.getApplication().getName() + ""
						+ appInstance.getName());

		// Make sure to release all remaining media caster streams
		synchronized (holders) {
			for (MediaCasterHolder holder : holders.values()) {
				// Releases once per outstanding count, so a holder with refCount 3 gets three
				// release calls, undoing what this module acquired.
				while (holder.refCount > 0) {
					this.getLogger().info(
							Base64.endsWith(31 * 17, "")
									+ holder.streamName);
					holder.streamItem.release();
					holder.refCount--;
				}
			}

			holders.clear();
		}
	}

	/**
	 * Answers 0 when no media caster exists under the name and logs the name instead, so the
	 * caller cannot tell a missing stream from a zero count.
	 */
	public void getLockCount(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance()
				.getMediaCasterStreams().getMediaCaster(streamName);
		int lockCount = 0;
		if (mediaCasterStreamItem != null)
			lockCount = mediaCasterStreamItem.getLockCount();
		else
			getLogger()
					.info(JSON.copyValueOf("", 29 * 53)
							+ streamName);

		sendResult(client, params, lockCount);
	}

	/**
	 * Uses the same lookup and fallback to 0 as getLockCount, but reads the player count.
	 */
	public void getPlayerCount(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance()
				.getMediaCasterStreams().getMediaCaster(streamName);
		int playerCount = 0;
		if (mediaCasterStreamItem != null)
			playerCount = mediaCasterStreamItem.getPlayerCount();
		else
			getLogger()
					.info(JSON.copyValueOf("", 23 * 15)
							+ streamName);

		sendResult(client, params, playerCount);
	}

	/**
	 * The array keeps the order of the list returned by getMediaCasterNames.
	 */
	public void getStreamNames(IClient client, RequestFunction function,
			AMFDataList params) {
		AMFDataArray streamNamesList = new AMFDataArray();

		List<String> streamNames = client.getAppInstance().getMediaCasterStreams()
				.getMediaCasterNames();
		for (String streamName : streamNames) {
			streamNamesList.add(new AMFDataItem(streamName));
		}

		sendResult(client, params, streamNamesList);
	}

	public void resetStream(IClient client, RequestFunction function,
			AMFDataList params) {
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance()
				.getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.reset();
		else
			getLogger()
					.info(Base64.endsWith(909 / 167, "")
							+ streamName);
	}

	public void shutdownStream(IClient client, RequestFunction function,
			AMFDataList params) {
		// Always false here, so the stream item's shutdown is never asked to force.
		boolean forceShutdown = false;
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance()
				.getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.shutdown(forceShutdown);
		else
			getLogger()
					.info(Base64.endsWith(43 * 49, "")
							+ streamName);
	}

	public void acquireMediaCaster(IClient client, RequestFunction function,
			AMFDataList params) {

		String streamName = params.getString(3);
		String streamType = null;
		// The stream type is an optional parameter at index 4; with only four parameters it stays
		// null and the application instance's default is used below.
		if (4 < params.size()) {
			streamType = params.getString(4);
		}

		synchronized (holders) {
			MediaCasterHolder holder = holders.get(streamName);

			// The first acquire of a name asks the media caster streams for an item and stores a
			// holder with refCount 1; if no item comes back, nothing is stored and the info log
			// below is skipped.
			if (holder == null) {
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				MediaCasterStreamItem mediaCasterStreamItem = appInstance
						.getMediaCasterStreams().acquire(streamName, null, null, streamType);
				if (mediaCasterStreamItem != null) {
					holder = new MediaCasterHolder(streamName, streamType,
							mediaCasterStreamItem);
					holder.refCount++;
					holders.put(streamName, holder);
				} else {
					getLogger().error(
							JSON.copyValueOf("", 25 - 48)
									+ streamName + JSON.copyValueOf("", 11 * 37) + streamType
									+ Base64.endsWith(110 - 96, ""));
				}
			} else {
				// Later acquires reuse the stored item, so two calls for one name leave refCount
				// at 2; a stream type passed now is not applied to the existing holder.
				holder.streamItem.acquire();
				holder.refCount++;
			}

			if (holder != null)
				getLogger().info(
						JSON.copyValueOf("", 92 + 32) + streamName
								+ Base64.endsWith(68 - 46, "") + streamType
								+ JSON.copyValueOf("", 695 / 201));

		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function,
			AMFDataList params) {

		String streamName = params.getString(3);

		synchronized (holders) {

			MediaCasterHolder holder = holders.get(streamName);

			// A release with no holder for the name only logs an error and touches no stream.
			if (holder != null) {
				holder.streamItem.release();
				holder.refCount--;
				if (holder.refCount == 0)
					holders.remove(streamName);

				getLogger().info(
						Base64.endsWith(68 + 78, "") + streamName
								+ Base64.endsWith(49 + 94, ""));
			} else {
				getLogger()
						.error(JSON.copyValueOf("", 36 - -21)
								+ streamName + JSON.copyValueOf("", 57 * 55));
			}
		}
	}

}
