/*
 * Contract for an HTTP streaming protocol handler on a vhost. It is configured with an ID,
 * streamer item, vhost and properties, and has an init call. It tells which request patterns it
 * handles, services requests on a MINA I/O session, reports an idle frequency and shuts down
 * sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerAdapter
{
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public void init();
	public void setID(String ID);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void setProperties(WMSProperties properties);
	public String getID();
	public int getIdleFrequency();
	public boolean canHandle(String pattern);
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage msg);
}
