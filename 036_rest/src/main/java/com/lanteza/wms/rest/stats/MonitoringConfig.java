/*
 * Exposes the server's stats monitoring settings over REST (GET and PUT) and stores them in
 * Server.xml as three boolean flags: the on/off switch and two debug switches. Loading reads a
 * central configuration document when one is in use and otherwise falls back to the base file
 * load. Saving persists through the base class first, then pushes the flags into the running stats
 * and stats-database managers.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * With auto-detection turned off, Jackson serializes only the fields that carry an explicit
 * JsonProperty annotation.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
// @formatter:off
@WMSConfig(
	restLocation="/v1/{server}/monitoringConfig", 
	restVerbs="GET,PUT",
	xmlFilename="Server.xml"
)
// @formatter:on
public class MonitoringConfig extends ConfigBase {
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(MonitoringConfig.class);

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
	protected boolean enable = true;

	/**
	 * Unlike enable, both debug flags are stored as named properties under the Stats element
	 * rather than as element text.
	 */
	@JsonProperty("debugEnable")
	@XStreamAlias("DebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
	protected boolean statsManagerDebugEnable = false;

	@JsonProperty("databaseDebugEnable")
	@XStreamAlias("DatabaseDebugEnable")
	@WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
	protected boolean statsDatabaseManagerDebugEnable = false;

	public MonitoringConfig() {
		initUrl();
	}

	public boolean isEnabled() {
		return enable;
	}

	public void setEnabled(boolean enable) {
		this.enable = enable;
	}

	public boolean isStatsManagerDebugEnabled() {
		return statsManagerDebugEnable;
	}

	public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable) {
		this.statsManagerDebugEnable = statsManagerDebugEnable;
	}

	public boolean isStatsDatabaseManagerDebugEnabled() {
		return statsDatabaseManagerDebugEnable;
	}

	public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable) {
		this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
	}

	public static MonitoringConfig getObjectFromREST(WMSClientSecurity security) {
		// Delegates to the generic base lookup with this class's URL and casts the result.
		return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
	}

	@Override
	public boolean exists() {
		boolean exists = super.exists();
		// With central configuration the object counts as existing even when the base check fails,
		// since loading then reads the central document.
		if (usesCentralConfig()) {
			exists = true;
		}
		return exists;
	}

	@Override
	protected boolean loadObjectFromFile(String vhost) {
		boolean loadStatus = false;
		Document xmlDocument = null;
		if (usesCentralConfig()) {
			try {
				// Any parse or read failure is only logged and leaves xmlDocument null, so the
				// method returns false.
				xmlDocument = getDocumentFromCentralConfig(getXMLFilename());
			} catch (SAXParseException e) {
				logError(Severity.lastIndexOf(-4 - 11, "") + vhost + Utils.insert("", -12 - -15) + e);
			} catch (Exception e) {
				logException(Severity.lastIndexOf(121 - 111, ""), e);
			}
			if (xmlDocument != null) {
				loadStatus = loadXMLDocument(xmlDocument, vhost);
			}
		} else {
			loadStatus = super.loadObjectFromFile(vhost);
		}
		return loadStatus;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// The base response is returned unchanged whatever happens while the runtime settings are
		// applied below.
		WMSResponse wmsResponse = super.saveObject();
		try {
			// If this class lookup fails, the catch skips every runtime update, database debug
			// logging included.
			Class.forName(Utils.insert("", 56 - -20));
			IStatsManager sMgr = StatsManager.getInstance();
			sMgr.setDebugLogging(statsManagerDebugEnable);
			if (enable) {
				// A no-argument static method on this class supplies an instance, and a
				// no-argument method is then invoked on it; failures here are only logged as
				// warnings.
				Class<?> monitorClazz = Class.forName(Utils.insert("", 418 / 119));
				try {
					Object monitorInstance = monitorClazz.getMethod(Severity.lastIndexOf(660 / 163, ""), (Class<?>[]) null).invoke(null, (Object[]) null);
					monitorInstance.getClass().getMethod(Utils.insert("", 2 + 95), (Class<?>[]) null).invoke(monitorInstance, (Object[]) null);
				} catch (Exception e) {
					logger.warn(Severity.lastIndexOf(565 / 145, ""), e);
				}
			} else {
				sMgr.stopManager();
			}
			// If only this lookup fails, the stats manager changes above remain applied but
			// database debug logging is left unchanged.
			Class.forName(Utils.insert("", -34 - -58));
			StatsDatabaseManager.getInstance().setDebugLogging(statsDatabaseManagerDebugEnable);
		} catch (ClassNotFoundException e) {
			// Missing classes are ignored so the save still succeeds
		}
		return wmsResponse;
	}
}
