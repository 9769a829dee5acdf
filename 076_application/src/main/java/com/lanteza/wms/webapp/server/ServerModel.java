package com.lanteza.wms.webapp.server;

import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.webapp.AdminUIHelper;

/**
 * What the pages need to know about the server a virtual host runs on: whether statistics are
 * collected, which decides if the monitoring pages have anything to show.
 */
public class ServerModel
{
	private String vhost;
	private boolean statsEnabled = false;

	public ServerModel(String vhost)
	{
		this.vhost = vhost;
	}

	public String getVhost()
	{
		return vhost;
	}

	/**
	 * Reads the server's monitoring settings. When they cannot be read, statistics count as
	 * disabled and false is returned.
	 */
	public boolean loadUIData()
	{
		MonitoringConfig monitoring = null;
		try
		{
			// A failure of any exception type here is treated like settings that are missing.
			monitoring = MonitoringConfig.getObjectFromREST(AdminUIHelper.getClientSecurity());
		}
		catch (Exception e)
		{
			monitoring = null;
		}
		// This is recomputed on every call, so a failed read after a good one switches statistics
		// off.
		statsEnabled = monitoring != null && monitoring.isEnabled();
		// This tells whether the settings were read, not whether statistics are on.
		return monitoring != null;
	}

	public boolean isStatsEnabled()
	{
		return statsEnabled;
	}
}
