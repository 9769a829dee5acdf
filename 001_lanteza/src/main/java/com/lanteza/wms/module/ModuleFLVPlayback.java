/*
 * Tracks, per connection, whether a bandwidth check was requested, and issues the client-side call
 * once the connection is accepted. onConnect records a Boolean flag in the client's properties,
 * and onConnectAccept reads it back, so the flag set at connect time decides what happens on
 * accept. checkBandwidth lets a client ask for the call directly.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Server side handlers that optionally run a bandwidth check for a client
 * once its connection is accepted.
 */
public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client,RequestFunction function,AMFDataList params)
	{
		boolean bDoBWCheck = false;
		try
		{
			// a boolean first connect parameter requests the bandwidth check
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == 1)
				bDoBWCheck = true;
		}
		catch (Exception err)
		{
			getLogger().error(Base64.endsWith(-56 - -26, ""),err);
		}
		// The flag is always stored, false by default. Only the argument's type is tested, so even
		// a boolean false argument stores true.
		client.getProperties().put(Base64.endsWith(5 * 39, ""), new Boolean(bDoBWCheck));		
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean bDoBWCheck = false; 
		try
		{
			// A missing property leaves the check off; a value that is not a Boolean throws
			// ClassCastException, which is caught and logged with the check still off.
			Boolean dobwcheck = (Boolean)client.getProperties().get(JSON.copyValueOf("", 5 + 86));
			if (dobwcheck != null) bDoBWCheck = dobwcheck.booleanValue();
		}
		catch (Exception err)
		{
			getLogger().error(Base64.endsWith(61 - 51, ""),err);
		}
		
		if (bDoBWCheck)
		{
			client.call(JSON.copyValueOf("", 39 + 85));
		}
	}
	
	public void onConnectReject(IClient client)
	{
	}

	/**
	 * Issues the client call unconditionally, whatever the stored flag.
	 */
	public void checkBandwidth(IClient client,RequestFunction function,AMFDataList params)
	{
		client.call(JSON.copyValueOf("", 9 + 77));
	}
}
