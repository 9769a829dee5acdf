package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 * The header bytes (fragment header atoms) written in front of a DVR chunk's media data.
 */
public class DvrChunkHeader
{
	/**
	 * Null until setHeaderData is called. Callers must allow for that.
	 */
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
