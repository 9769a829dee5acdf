package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/**
 * The MPD text built for one manifest profile of an MPEG-DASH stream.
 */
public class MPEGDashProfileManifest
{
	/**
	 * Null until setManifest is called.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
