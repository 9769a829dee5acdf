/*
 * Live recording-with-data stream whose setName runs the requested name through
 * MediaStreamMediaCasterUtils.mapMediaCasterName, then stores the mapped name, extension, query
 * string and play range through the base class setter.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.stream.live.MediaStreamLiveRecordWithData;

public class MediaStreamMediaCasterRecordWithData extends MediaStreamLiveRecordWithData
{
	public MediaStreamMediaCasterRecordWithData()
	{
		super();
	}

	public void setName(String streamName, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		MediaCasterMappedName mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(this,streamName, oldName, ext, queryStr, start, len, reset);
		super.setName(mappedName.name, mappedName.oldName, mappedName.ext, mappedName.queryStr, mappedName.playStart, mappedName.playLen, mappedName.playTransition);
	}
}
