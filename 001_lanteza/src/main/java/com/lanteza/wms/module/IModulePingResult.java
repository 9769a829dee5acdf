/*
 * Result of pinging a client: its sequence, its duration and whether it succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long sequence, int duration, boolean success);
}
