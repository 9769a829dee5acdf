/*
 * Result of a ping on an outgoing connection: its time, its id and its outcome.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean result);
}
