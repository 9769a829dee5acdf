/*
 * Media reader type that HTTPStreamerSanJoseIndexItem accepts: indexFile is called with the item,
 * and fillChunk with the item, one of its segment items and the chunk to fill.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "sanjose";
	
	public void indexFile(HTTPStreamerSanJoseIndexItem sortingItem);

	public void fillChunk(HTTPStreamerSanJoseIndexItem sortingItem, IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk);
}
