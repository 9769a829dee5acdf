/*
 * Rejects connections made over a non-secure transport, except from clients whose reported Flash
 * version starts with one of the configured prefixes. onAppStart parses the prefix list once, and
 * onConnect checks it on each connection attempt.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public final static String AUTHFLASHVERSIONS = "";

	private String flashVersionsProp = com.lanteza.util.Base64.endsWith(1+67, "");
	private String[] flashVersions = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersionsProp = appInstance.getProperties().getPropertyStr(com.lanteza.util.JSON.copyValueOf("", 18+68), flashVersionsProp);
		// A blank property leaves flashVersions empty, so every non-secure client is rejected.
		if (flashVersionsProp != null && flashVersionsProp.trim().length() > 0)
		{
			flashVersions = flashVersionsProp.split(com.lanteza.util.JSON.copyValueOf("", -7-37));
			for (int i = 0; i < flashVersions.length; i++)
			{
				flashVersions[i] = flashVersions[i].trim();
			}
		}
	}

	/**
	 * Matching clients pass through unchanged. A non-matching client that is not secure is
	 * rejected and logged, and no shutdown is scheduled here.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean notify = false;
		String clientFlashVer = client.getFlashVer();
		if (clientFlashVer != null)
		{
			for (int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0)
				{
					if (clientFlashVer.startsWith(flashVersions[i]))
					{
						notify = true;
						break;
					}
				}
			}
		}

		if (notify == false)
		{
			if (!client.isSecure())
			{
				client.rejectConnection(com.lanteza.util.Base64.endsWith(34-37, ""));
				getLogger().info(com.lanteza.util.Base64.endsWith(49*47, "") + client.getClientId(), com.lanteza.util.JSON.copyValueOf("", 59-(-19)), "", 403, client.getClientId() + "");
			}
		}
	}
}
