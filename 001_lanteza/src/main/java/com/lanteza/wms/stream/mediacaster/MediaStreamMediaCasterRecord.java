/*
 * Live recording stream that passes each requested name through
 * MediaStreamMediaCasterUtils.mapMediaCasterName and sets the mapped name, extension, query string
 * and play range on the live-record base instead.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.stream.live.MediaStreamLiveRecord;

public class MediaStreamMediaCasterRecord extends MediaStreamLiveRecord
{
	public MediaStreamMediaCasterRecord()
	{
		super();
	}

	public void setName(String streamName, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		MediaCasterMappedName mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(this,streamName, oldName, ext, queryStr, start, len, reset);
		super.setName(mappedName.name, mappedName.oldName, mappedName.ext, mappedName.queryStr, mappedName.playStart, mappedName.playLen, mappedName.playTransition);
	}
}
