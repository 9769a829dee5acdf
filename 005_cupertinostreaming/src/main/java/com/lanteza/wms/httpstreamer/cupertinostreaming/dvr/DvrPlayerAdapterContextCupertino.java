/*
 * Holds the Cupertino DVR playlist, gzip, caching and counter options, starting from the field
 * defaults and overriding each one from the given properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * Read by DvrCupertinoTSPacketizer when it builds a type 1 chunk header, to decide whether the
	 * packetizer counters restart.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties properties, IHTTPStreamerApplicationContext appContext)
	{
		// With null or empty properties, every field keeps its default; for example, gzipThreshold
		// stays 4000.
		if (properties == null || properties.isEmpty())
			return;

		// Each lookup passes the current value as its fallback, so a missing property leaves that
		// default in place.
		forceLivePlaylist = properties.getPropertyBoolean(JSON.copyValueOf("", 51 * 13), forceLivePlaylist);
		forceNonLivePlaylist = properties.getPropertyBoolean(JSON.copyValueOf("", -53-12), forceNonLivePlaylist);
		useGzip = properties.getPropertyBoolean(Base64.endsWith(264/82, ""), useGzip);
		gzipThreshold = properties.getPropertyInt(JSON.copyValueOf("", 754/249), gzipThreshold);
		allowCaching = properties.getPropertyBoolean(JSON.copyValueOf("", 64-12), allowCaching);
		onChunkStartResetCounter = properties.getPropertyBoolean(Base64.endsWith(49*55, ""), onChunkStartResetCounter);
		putEndTagBeforeChunks = properties.getPropertyBoolean(JSON.copyValueOf("", 36-(-54)), putEndTagBeforeChunks);
	}
}
