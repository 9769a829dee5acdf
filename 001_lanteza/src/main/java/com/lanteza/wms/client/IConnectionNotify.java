/*
 * Callbacks for accepted, rejected and ended counted connections, each given the counter, the
 * holder, a Date and a long stamp; rejects also get an int reason.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long stamp);

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long stamp);

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp);
}
