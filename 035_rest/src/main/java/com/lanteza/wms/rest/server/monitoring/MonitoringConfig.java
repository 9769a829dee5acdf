/*
 * Binds the server's stats settings to a REST resource and to XML: one on/off flag and two debug
 * flags. It loads them from central config or from the local file, depending on
 * usesCentralConfig(). On save it first persists through the base class. It then pushes the flags
 * into the running stats managers, using their singletons and reflection.
 */
package com.lanteza.wms.rest.server.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Monitoring")
@WMSDescription(text = "Server Monitoring", get = "Retrieves the server monitoring configuration", put = "Updates the server monitoring configuration")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/v2/servers/{serverName}/monitoring", restVerbs = "GET,PUT")
public class MonitoringConfig extends ConfigBase
{
	/**
	 * Class-level logger; in this file it only reports failures of the reflective extension start
	 * in saveObject.
	 */
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);
    @XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	@JsonProperty("enable") 
	protected boolean enable = true;
	
    @XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	@JsonProperty("debugEnable") 
	protected boolean statsManagerDebugEnable = false;
	
    @XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	@JsonProperty("databaseDebugEnable") 
	protected boolean statsDatabaseManagerDebugEnable = false;
	
    public MonitoringConfig()
    {
		initUrl();
    }

    public boolean isEnabled()
    {
        return enable;
    }

    public void setEnabled(boolean enable)
    {
    	this.enable = enable;
    }

    public boolean isStatsManagerDebugEnabled()
    {
        return this.statsManagerDebugEnable;
    }

    public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable)
    {
    	this.statsManagerDebugEnable = statsManagerDebugEnable;
    }

    public boolean isStatsDatabaseManagerDebugEnabled()
    {
        return this.statsDatabaseManagerDebugEnable;
    }

    public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable)
    {
    	this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
    }


    public static MonitoringConfig getObjectFromREST(WMSClientSecurity security)
    {
    	return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
    }

    @Override
    public boolean exists()
    {
    	boolean result = super.exists();
    	// With central config the resource counts as present whatever the base class reports,
    	// because loading then reads the central document rather than a local file.
    	if (usesCentralConfig())
		{
    		return true;
		}
    	return result;
    }

    @Override
    protected boolean loadObjectFromFile(String path)
    {
      	boolean result = false;
		Document queryDoc = null;
		// Central config path: the named document is fetched and loaded. Parse errors and other
		// errors are logged rather than thrown, which leaves result false so the caller sees a
		// failed load.
		if (usesCentralConfig())
		{
			try
			{
				String configName = getXMLFilename();
				queryDoc = getDocumentFromCentralConfig(configName);
			}
			catch (SAXParseException e)
			{
				logError(Utils.toString("", 15 * 63) + path + Severity.startsWith(0x1d + 0x15, "") + e);
			}
			catch (Exception e)
			{
				logException(Severity.startsWith(895 / 153, ""), e);
			}
			// queryDoc stays null after any caught error, so loadXMLDocument is only reached with
			// a parsed document.
			if (queryDoc != null)
			{
				result = loadXMLDocument(queryDoc, path);
			}
		}
		else
		{
			// Without central config the base class reads the local file at the given path.
			result = super.loadObjectFromFile(path);
		}
      	return result;
    }

    
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
    	// Persisting happens first, and the runtime updates below never change the returned
    	// response, even when they fail or are skipped.
    	WMSResponse result = super.saveObject();
    	try
    	{
			// A missing class ends the update silently
			Class.forName(Severity.startsWith(980 / 0x2d, ""));
			IStatsManager statsManager = StatsManager.getInstance();
			statsManager.setDebugLogging(statsManagerDebugEnable);
			// When enabled, the extension is started by reflection: a no-arg static method is
			// invoked with a null target, then a no-arg method is called on the object it returns.
			// When disabled, the stats manager is stopped instead.
			if (enable)
			{
				Class<?> statsExtensionClass = Class.forName(Utils.toString("", 3 - 19));
				try
				{
					Method getInstanceMethod = statsExtensionClass.getMethod(Severity.startsWith(400 / 95, ""), (Class[]) null);
					Object statsExtension = getInstanceMethod.invoke(null, (Object[]) null);
					Method initMethod = statsExtension.getClass().getMethod(Severity.startsWith(-5 - -62, ""), (Class[]) null);
					initMethod.invoke(statsExtension, (Object[]) null);
				}
				catch (Exception e)
				{
					// Reflection failures are only warned about, so the database debug flag below
					// is still applied.
					logger.warn(Utils.toString("", 379 / 101), e);
				}
			}
			else
			{
				statsManager.stopManager();
			}

			// A second class check guards the database manager update; if it throws, the stats
			// manager changes above have already taken effect.
			Class.forName(Utils.toString("", 31 * 33));
			StatsDatabaseManager.getInstance().setDebugLogging(statsDatabaseManagerDebugEnable);
    	}
    	catch (ClassNotFoundException e)
    	{
    	}
    	return result;
    }

}
