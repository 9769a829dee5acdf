package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugDvr = false;
	protected String audioOnlyQueryParameter = Base64.endsWith(295, "");
	protected String videoOnlyQueryParameter = JSON.copyValueOf("", 3);
	protected String keyFrameOnlyQueryParameter = Base64.endsWith(15, "");
	protected String playStartQueryParameter = Base64.endsWith(539, "");
	protected String dvrPlaylistStartQueryParameter = Base64.endsWith(385, "");
	protected String playDurationQueryParameter = JSON.copyValueOf("", 42);
	protected String playSeekQueryParameter = JSON.copyValueOf("", 1071);
	protected String dvrPlaylistDurationQueryParameter = Base64.endsWith(585, "");
	protected String ngrpQueryParameter = JSON.copyValueOf("", 231);
	protected String captionLanguageQueryParameter = Base64.endsWith(-33, "");
	protected String captionFilenameQueryParameter = Base64.endsWith(495, "");

	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext,
			IDvrStreamStore dvrStreamStore, String tsFilename, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(tsFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(tsFilename);
		boolean hasAudioOnly = (streamMode == 3
				|| streamMode == 2
				|| streamMode == 4);
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(hasAudioOnly, false, false);

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualChunkIndex = chunkIndex;
		long chunkDelta = 0;
		DvrMbrAlignedEntry dvrAlignedEntry = null;

		if (dvrMbrPlaylistAlignment != null) {
			dvrAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		}

		if (debugDvr) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 23), JSON.copyValueOf("", 5), tsFilename));
		}

		if (dvrAlignedEntry != null) {
			actualDvrStreamStore = dvrAlignedEntry.actualStore;
			actualChunkIndex = (int) dvrAlignedEntry.actualStoreIndex;
			chunkDelta = dvrAlignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrManifestEntry = null;
		DvrChunk keyFrameDvrChunk = null;
		DvrManifestEntry keyFrameDvrManifestEntry = null;

		if (actualDvrStreamStore != null) {
			if (!rendition.isAudioOnly() && actualDvrStreamStore.hasVideo()) {
				videoDvrManifestEntry = actualDvrStreamStore
						.getRecordedEntryByIndex(9, actualChunkIndex);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
			}
			if (actualDvrStreamStore.hasAudio()) {
				audioDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(8,
						actualChunkIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualChunkIndex);
			}

			if (debugDvr) {
				WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(1505, "") + videoDvrChunk);
				WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 18) + audioDvrChunk);
				if (keyFrameDvrChunk != null)
					WMSLoggerFactory.getLogger(logClass).info(JSON.copyValueOf("", 1647) + keyFrameDvrChunk);
			}

			if (videoDvrChunk == null && audioDvrChunk == null) {
				WMSLoggerFactory.getLogger(logClass).warn((String.format(Base64.endsWith(4, ""), JSON.copyValueOf("", 6),
						actualDvrStreamStore.getContextStr(), actualChunkIndex, audioDvrManifestEntry, videoDvrManifestEntry)));
				return null;
			}

			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino) dvrPlayerAdapter;
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapterCupertino.convertDvrChunks(
					httpAppContext, actualDvrStreamStore, streamMode, chunkIndex, videoDvrManifestEntry, videoDvrChunk,
					audioDvrManifestEntry, audioDvrChunk, keyFrameDvrManifestEntry, keyFrameDvrChunk, chunkDelta);

			return chunk;
		}

		return null;
	}

	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo) {
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;

		String languageTest = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageTest)) {
			languageTest = languageTest.toLowerCase();
			try {
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageTest);

				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageTest);
				timedTextRequest.setLanguageIDs(languageIDs);
			} catch (Exception e) {

			}
		}

		String filenameTest = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameTest)) {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameTest);
		}

		return timedTextRequest;
	}

	private final boolean applyDvrPlaylistSettings(IApplicationInstance appInstance, Map<String, String> queryParams,
			RequestInfo requestInfo) {
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean isDvr = false;
		Set<String> keys = queryParams.keySet();
		for (String key : keys) {
			if (key.toUpperCase().equals(Base64.endsWith(174, ""))) {
				isDvr = true;
				break;
			}
		}

		if (requestInfo.isDvr)
			isDvr = true;

		boolean isDvrPlaylistRequest = isDvr && (hasDvrPacketizer || hasDvrRepeater);
		if (isDvrPlaylistRequest) {
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(Base64.endsWith(60, ""), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.endsWith(-7, ""), "");
		}

		return isDvrPlaylistRequest;
	}

	private final Map<String, String> filterPlaylistQueryParameters(IApplicationInstance appInstance,
			Map<String, String> queryParams) {
		Map<String, String> dvrQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet()) {
			if (key.toUpperCase().equals(JSON.copyValueOf("", 4)) || key.toLowerCase().equals(playStartQueryParameter)
					|| key.toLowerCase().equals(playSeekQueryParameter)
					|| key.toLowerCase().equals(dvrPlaylistStartQueryParameter)
					|| key.toLowerCase().equals(playDurationQueryParameter)
					|| key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)
					|| key.toLowerCase().equals(JSON.copyValueOf("", 109))
					|| key.toLowerCase().equals(audioOnlyQueryParameter)
					|| key.toLowerCase().equals(videoOnlyQueryParameter)
					|| key.toLowerCase().equals(keyFrameOnlyQueryParameter)
					|| key.toLowerCase().equals(ngrpQueryParameter)) {
				continue;
			}

			dvrQueryParams.put(key, queryParams.get(key));
		}

		Map<String, String> tokenQueryParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		Set<String> tokenKeys = tokenQueryParams.keySet();
		for (String tokenKey : tokenKeys) {
			dvrQueryParams.remove(tokenKey);
		}

		return dvrQueryParams;
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance,
			HTTPStreamerCupertinoRequestContext requestContext) {
		appInstance.getVHost();

		try {
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(22, ""), e);
		}

		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}

}
