/*
 * Connection events for a module: a client's connect request with its AMF parameters, its
 * acceptance or rejection, and its disconnect.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleOnConnect
{
	public void onConnect(IClient client, RequestFunction function, AMFDataList params);

	public void onConnectAccept(IClient client);

	public void onConnectReject(IClient client);

	public void onDisconnect(IClient client);
}
