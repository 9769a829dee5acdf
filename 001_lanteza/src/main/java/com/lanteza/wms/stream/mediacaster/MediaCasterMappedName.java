/*
 * Plain holder for a stream name and its play parameters, as returned by the MediaCaster name
 * mapping.
 */
package com.lanteza.wms.stream.mediacaster;

public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext  = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;
}
