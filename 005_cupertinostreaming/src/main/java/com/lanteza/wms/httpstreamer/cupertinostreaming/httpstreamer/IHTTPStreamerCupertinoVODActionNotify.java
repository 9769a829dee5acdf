/*
 * Callbacks on a VOD HLS index. Creation, init, open and indexing each receive the index, the
 * application context, the session, the SWF and page URLs and the file path. Fill start and fill
 * end are called around the filling of one chunk and receive the index, the index item, the chunk
 * and whether it is audio only, while onDestroy receives only the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Told about the life of a VOD HLS index and the filling of its chunks.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The four life-cycle calls share one argument list, so one private handler can serve all of
	 * them.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath);
	public void onInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath);
	public void onOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath);
	public void onIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String swfUrl, String pageUrl, String filePath);
	/**
	 * Start and end receive the same index, index item and chunk objects, which lets a listener
	 * pair them.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex);
}
