package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.INetConnection;

/**
 * A media caster that pulls over a NetConnection.
 */
public interface IMediaCasterNetConnection
{
	/**
	 * This interface does not extend IMediaCaster; it only adds the connection getter.
	 */
	public INetConnection getNetConnection();
}
