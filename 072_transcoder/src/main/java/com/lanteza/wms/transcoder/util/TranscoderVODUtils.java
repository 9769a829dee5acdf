package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

/**
 * Creates the VOD transcoder session of an HTTP session: one when the media list of the session's
 * stream has renditions with transcoder settings.
 */
public class TranscoderVODUtils
{
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The result is null when the app instance, the session or the stream name is missing, or
		// when the media list cannot be parsed.
		if (appInstance == null || httpSession == null)
			return null;

		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return null;

		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, httpSession.getStreamExt(), httpSession);
		if (mediaList == null)
			return null;

		return TranscoderVODSession.getTranscoderSession(mediaList, appInstance.getContextStr());
	}
}
