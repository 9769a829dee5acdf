package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.stream.MediaStreamBase;

public class MediaStreamMediaCaster extends MediaStreamBase
{
	public MediaStreamMediaCaster()
	{
		super();
	}

	/**
	 * Rewrites the name through MediaStreamMediaCasterUtils before the base class stores it.
	 */
	public void setName(String streamName, String oldName, String ext, String queryStr, double start, double len, int reset)
	{
		// If this is a MediaCaster stream, maps the stream name to the OriginURL specified.
		// The OriginURL can use the client's tcUrl or referrer domain to locate the OriginServer at runtime.
		MediaCasterMappedName mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(this,streamName, oldName, ext, queryStr, start, len, reset);
		super.setName(mappedName.name, mappedName.oldName, mappedName.ext, mappedName.queryStr, mappedName.playStart, mappedName.playLen, mappedName.playTransition);
	}
}
