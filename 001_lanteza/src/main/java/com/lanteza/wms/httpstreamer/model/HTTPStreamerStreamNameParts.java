/*
 * Holds a stream name's original, resolved and repeater forms and its extension, all null until
 * assigned; toString formats all four fields.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", -61 - 49), originalName, resolvedName, streamExt, repeaterName);
	}
}
