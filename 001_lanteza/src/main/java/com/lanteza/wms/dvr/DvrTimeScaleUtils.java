/*
 * Looks up the time map through the store's manifest, or uses one passed in. Converts the start
 * time with IDvrTimeMap.toDvr in the request's scale, and the end time only when one was
 * specified. Requests in DVR time, with no scale or with no store, manifest or time map come back
 * as the same object.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time to DVR time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null)
			return request;
		IDvrConstants.DvrTimeScale scale = request.getTimeScale();
		if (scale == null || scale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		// A new request is built, so the caller's request keeps its original scale and times.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), scale));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), scale));
		return dvrRequest;
	}
}
