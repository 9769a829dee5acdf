/*
 * Gathers a status snapshot of the running server for GET requests on the server status REST
 * location, serialized to JSON through Jackson and to XML through XStream. loadObject runs the
 * base class load first, because its closing override checks read the inherited missingVariables
 * list. It then fills the fields from ServerTuneConfig, ServerLicensesConfig, media stream info,
 * JVM and OS properties, the Server singleton and each virtual host's ApplicationsConfig, and lets
 * override settings replace detected values. getThreadLocalObject keeps one loaded instance per
 * thread, and getObjectFromREST fetches an instance through the REST client instead.
 */
package com.lanteza.wms.rest.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.AppShortObject;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;

import org.apache.commons.lang.SystemUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerStatus")
@WMSDescription(text = "Server Status", get = "Retrieves the server Status")
@WMSConfig(restLocation = "/v2/servers/{serverName}/status", restVerbs = "GET", xmlFilename = "Server.xml")
public class ServerStatusConfig extends ConfigBase
{

	/**
	 * The initializers on this and the next few fields are the values a client sees when
	 * loadObject stops early, because they are only replaced inside its try block.
	 */
	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.startsWith(88 + 59, "");

	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Severity.startsWith(961 / 252, "");

	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Utils.toString("", 61 - 35);

	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Utils.toString("", -56 - -1);

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.startsWith(42 - 12, "");

	/**
	 * serverMode has no initializer and stays null until loadObject picks one of three values from
	 * the tuned heap size.
	 */
	@JsonProperty("serverMode")
	@XStreamAlias("ServerMode")
	protected String serverMode;

	@JsonProperty("osName")
	@XStreamAlias("OSName")
	protected String osName;

	@JsonProperty("osVersion")
	@XStreamAlias("OSVersion")
	protected String osVersion;

	@JsonProperty("osArchitecture")
	@XStreamAlias("OSArchitecture")
	protected String osArchitecture;

	@JsonProperty("osBitness")
	@XStreamAlias("OSBitness")
	protected String osBitness;

	@JsonProperty("totalMemory")
	@XStreamAlias("TotalMemory")
	protected long totalMemory;

	@JsonProperty("availableMemory")
	@XStreamAlias("AvailableMemory")
	protected long availableMemory;

	@JsonProperty("processorCores")
	@XStreamAlias("ProcessorCores")
	protected int processorCores;

	@JsonProperty("gpuAcceleration")
	@XStreamAlias("GPUAcceleration")
	protected String gpuAcceleration;

	@JsonProperty("javaVersion")
	@XStreamAlias("JavaVersion")
	protected String javaVersion;

	@JsonProperty("javaVMVersion")
	@XStreamAlias("JavaVMVersion")
	protected String javaVMVersion;

	@JsonProperty("javaBitness")
	@XStreamAlias("JavaBitness")
	protected String javaBitness;

	@JsonProperty("javaName")
	@XStreamAlias("JavaName")
	protected String javaName;

	@JsonProperty("javaVendor")
	@XStreamAlias("JavaVendor")
	protected String javaVendor;

	@JsonProperty("javaHome")
	@XStreamAlias("JavaHome")
	protected String javaHome;

	@JsonProperty("javaMaxHeapSize")
	@XStreamAlias("JavaMaxHeapSize")
	protected String javaMaxHeapSize;

	/**
	 * Seconds of uptime as reported by Server.getTimeRunningSeconds at load time; the value is not
	 * refreshed afterwards.
	 */
	@JsonProperty("timeRunning")
	@XStreamAlias("TimeRunning")
	protected double timeRunning;

	@JsonProperty("currentConnections")
	@XStreamAlias("CurrentConnections")
	protected long currentConnections;

	@JsonProperty("maxConnections")
	@XStreamAlias("MaxConnections")
	protected long maxConnections;

	@JsonProperty("maxIncommingStreams")
	@XStreamAlias("MaxIncommingStreams")
	protected long maxIncommingStreams;

	@JsonProperty("restAPIAvailable")
	@XStreamAlias("")
	protected boolean restAPIAvailable;

	@JsonProperty("httpOriginAvailable")
	@XStreamAlias("HTTPOriginAvailable")
	protected boolean httpOriginAvailable;

	@JsonProperty("transcoderLicensed")
	@XStreamAlias("TranscoderLicensed")
	public boolean transcoderLicensed;

	@JsonProperty("transcoderAvailable")
	@XStreamAlias("TranscoderAvailable")
	public boolean transcoderAvailable;

	@JsonProperty("transcoderWatermark")
	@XStreamAlias("TranscoderWatermark")
	public boolean transcoderWatermark;
	
	@JsonProperty("transcoderLicenses")
	@XStreamAlias("TranscoderLicenses")
	public int transcoderLicenses;

	@JsonProperty("transcoderLicensesInUse")
	@XStreamAlias("TranscoderLicensesInUse")
	public int transcoderLicensesInUse;

	/**
	 * The three application lists hold entries built by joining a virtual host id and an
	 * application id, and are null until loadObject creates them.
	 */
	@JsonProperty("transcoderApplications")
	@XStreamAlias("TranscoderApplications")
	public List<String> transcoderApplications;

	@JsonProperty("dvrLicensed")
	@XStreamAlias("DVRLicensed")
	public boolean dvrLicensed;

	@JsonProperty("dvrInUse")
	@XStreamAlias("DVRInUse")
	public boolean dvrInUse;

	@JsonProperty("dvrApplications")
	@XStreamAlias("DVRApplications")
	public List<String> dvrApplications;

	@JsonProperty("drmLicensed")
	@XStreamAlias("DRMLicensed")
	public boolean drmLicensed;

	@JsonProperty("drmInUse")
	@XStreamAlias("DRMInUse")
	public boolean drmInUse;

	@JsonProperty("drmApplications")
	@XStreamAlias("DRMApplications")
	public List<String> drmApplications;

	
	
	/**
	 * Keeps this initial value on any OS other than Windows, Linux or macOS, since loadObject
	 * assigns nativeBase only in those three branches.
	 */
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Severity.startsWith(-36 - 9, "");

	/**
	 * The override fields below carry WMSXMLProperty entries under the RESTInterface root of the
	 * server XML file. Each one replaces its detected counterpart only when its key is absent from
	 * missingVariables.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideServerVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideServerVersion")
	private String overrideServerVersion = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideTranscoderLicensed")
	private boolean overrideTranscoderLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderAvailable")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideTranscoderAvailable")
	private boolean overrideTranscoderAvailable = false;	
	
	/**
	 * The -99 defaults mean that if an override key is treated as present but never given a value,
	 * the reported license counts become -99 rather than the detected counts.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicenses")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideTranscoderLicenses")
	private int overrideTranscoderLicenses = -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideTranscoderLicensesInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideTranscoderLicensesInUse")
	private int overrideTranscoderLicensesInUse = -99;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideDVRLicensed")
	private boolean overrideDVRLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDVRInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideDVRInUse")
	private boolean overrideDVRInUse = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMLicensed")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideDRMLicensed")
	private boolean overrideDRMLicensed = false;

	@XStreamOmitField
	@WMSFieldName(name = "overrideDRMInUse")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideDRMInUse")
	private boolean overrideDRMInUse = false;

	
	@XStreamOmitField
	@WMSFieldName(name = "overrideNativeBase")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideNativeBase")
	private String overrideNativeBase = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseType")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideLicenseType")
	private String overrideLicenseType = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideLicenseExpireDate")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface",  name = "debugRESTOverrideLicenseExpireDate")
	private String overrideLicenseExpireDate = null;
	
	
	public String getWSEName()
	{
		return WSEName;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	public String getServerBuild()
	{
		return serverBuild;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getServerMode()
	{
		return serverMode;
	}

	public String getOsArchitecture()
	{
		return osArchitecture;
	}

	public String getOsBitness()
	{
		return osBitness;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getAvailableMemory()
	{
		return availableMemory;
	}

	public int getProcessorCores()
	{
		return processorCores;
	}

	public String getGpuAcceleration()
	{
		return gpuAcceleration;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public String getJavaBitness()
	{
		return javaBitness;
	}

	public String getNativeBase()
	{
		return nativeBase;
	}

	public boolean isTranscoderAvailable()
	{
		return transcoderAvailable;
	}
	
	public boolean isOverrideTranscoderAvailable()
	{
		return overrideTranscoderAvailable;
	}
	
	public boolean isTranscoderLicensed()
	{
		return transcoderLicensed;
	}

	public int getTranscoderLicenses()
	{
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse()
	{
		return transcoderLicensesInUse;
	}

	/**
	 * Returns the same field as isOverrideTranscoderLicensed; both getters exist side by side.
	 */
	public boolean isOverrideLicensed()
	{
		return overrideTranscoderLicensed;
	}

	/**
	 * Returns the same field as getOverrideTranscoderLicenses, just as getOverrideLicensesInUse
	 * matches getOverrideTranscoderLicensesInUse.
	 */
	public int getOverrideLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public String getOverrideNativeBase()
	{
		return overrideNativeBase;
	}

	public String getLicenseExpireDate()
	{
		return licenseExpireDate;
	}

	public long getCurrentConnections()
	{
		return currentConnections;
	}

	public double getTimeRunning()
	{
		return timeRunning;
	}

	public boolean isDvrLicensed()
	{
		return dvrLicensed;
	}

	public boolean isDvrInUse()
	{
		return dvrInUse;
	}

	public boolean isDrmLicensed()
	{
		return drmLicensed;
	}

	public boolean isDrmInUse()
	{
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed()
	{
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses()
	{
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse()
	{
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed()
	{
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse()
	{
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed()
	{
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse()
	{
		return overrideDRMInUse;
	}

	public String getOsName()
	{
		return osName;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public String getJavaVMVersion()
	{
		return javaVMVersion;
	}

	public String getJavaName()
	{
		return javaName;
	}

	public String getJavaVendor()
	{
		return javaVendor;
	}

	public String getJavaHome()
	{
		return javaHome;
	}

	public String getJavaMaxHeapSize()
	{
		return javaMaxHeapSize;
	}

	public long getMaxConnections()
	{
		return maxConnections;
	}

	public long getMaxIncommingStreams()
	{
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion()
	{
		return overrideServerVersion;
	}

	public String getOverrideLicenseType()
	{
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate()
	{
		return overrideLicenseExpireDate;
	}

	/**
	 * Only sets up the REST location; no status data is gathered until loadObject is called.
	 */
	public ServerStatusConfig()
	{
		initUrl();
	}

	public List<String> getTranscoderApplications()
	{
		return transcoderApplications;
	}

	public List<String> getDvrApplications()
	{
		return dvrApplications;
	}

	public List<String> getDrmApplications()
	{
		return drmApplications;
	}

	public boolean isRestAPIAvailable()
	{
		return restAPIAvailable;
	}
	
	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}

	/**
	 * Always returns true, even when the class lookup fails and every detected field keeps its
	 * initial value.
	 */
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		try
		{
			// If this class lookup throws ClassNotFoundException, control jumps to the empty
			// catch, so nothing after it runs: no field is refreshed and no override is applied.
			Class.forName(Severity.startsWith(-25 - 25, ""));

			// Both configs are loaded before use; the tune config supplies the heap size for
			// serverMode and the vhosts config drives the per-application scan further down.
			ServerTuneConfig serverTuneConfig = new ServerTuneConfig();
			serverTuneConfig.loadObject();

			VHostsConfig vHostsConfig = new VHostsConfig();
			vHostsConfig.loadObject();

			// The heap size is lowercased before the substring tests, so the match ignores case;
			// the first matching branch wins and the last branch covers every other heap size.
			if (serverTuneConfig.getHeapSize().toLowerCase().contains(Utils.toString("", 62 + 4)))
			{
				serverMode = Utils.toString("", 43 * 55);
			}
			else if (serverTuneConfig.getHeapSize().toLowerCase().contains(Utils.toString("", 77 + 108)))
			{
				serverMode = Utils.toString("", 339 / 104);
			}
			else
			{
				serverMode = Utils.toString("", 53 * 57);
			}

			// This license type is only provisional, because a later override check may replace
			// it.
			licenseType = ServerLicensesConfig.getServerLicenseType();
			
			MediaStreamBase.sinfo.get(Utils.toString("", -52 - 44));
			MediaStreamBase.sinfo.get(Utils.toString("", 1098 / 161));
			// keyid stays null unless the stream info lookup in the condition returns a non-null
			// entry, in which case the string form of an entry is used.
			String keyid = null;
			if (MediaStreamBase.sinfo.get(Severity.startsWith(-29 - 48, "")) != null)
				keyid = MediaStreamBase.sinfo.get(Utils.toString("", 583 / 123)).toString();
			
			// Needs at least six characters; for a keyid of "250131AB" the date becomes the prefix
			// followed by "25", "01" and "31" with empty separators, and any characters past the
			// sixth are ignored. A shorter keyid keeps the initial value.
			if (keyid != null && keyid.length() >= 6) {
				licenseExpireDate = Severity.startsWith(863 / 195, "") + keyid.subSequence(0, 2) + "" + keyid.substring(2, 4) + ""
						+ keyid.substring(4, 6);
			}


			// Product name, version and build come from process-wide static sources, so every
			// instance reports the same values.
			WSEName = MediaStreamBase.productName;
			serverVersion = ReleaseInfo.getVersion();
			serverBuild = ReleaseInfo.getBuildNumber() + "";

	  		// Any exception from the platform MBean server lookup is swallowed, leaving mbs null
	  		// for the memory calls below.
	  		MBeanServer mbs = null;
			try
			{
				mbs = ManagementFactory.getPlatformMBeanServer();
			}
			catch (Exception e){}
			
			
			// Both memory lookups receive the possibly null mbs and 0L as their second argument.
			long totalMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0L);
	  		long freeMemorySize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0L);

	  		
			// The OS fields are read from JVM system properties at load time, and osBitness is a
			// fixed value, not a detected one.
			osName = System.getProperty(Severity.startsWith(72 - 35, ""));
			osVersion = System.getProperty(Severity.startsWith(80 + 32, ""));
			osArchitecture = System.getProperty(Severity.startsWith(-29 - 1, ""));
			osBitness = Severity.startsWith(191 / 37, "");
			totalMemory = totalMemorySize;
			availableMemory = freeMemorySize;
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Utils.toString("", -17 - 45);
			
			javaVersion = System.getProperty(Utils.toString("", 906 / 202));
			javaVMVersion = System.getProperty(Utils.toString("", -28 - 14));
			javaBitness = System.getProperty(Utils.toString("", 103 + 96));
			javaName = System.getProperty(Utils.toString("", 59 - 43));
			javaVendor = System.getProperty(Utils.toString("", 15 * 9));
			javaHome = System.getProperty(Severity.startsWith(122 / 37, ""));
			// maxMemory is in bytes; dividing by 1048576 gives whole mebibytes, so a
			// 2147483648-byte limit reads as 2048 followed by the suffix string.
			javaMaxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L + Utils.toString("", 43 * 17);

			// Connection and stream limits come from the Server singleton, so Server.getInstance
			// must already be available when loadObject runs.
			Server server = Server.getInstance();
			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();
			timeRunning = server.getTimeRunningSeconds();

			// Checked in a fixed order, and only the first matching OS sets nativeBase.
			if (SystemUtils.IS_OS_WINDOWS)
			{
				nativeBase = Severity.startsWith(958 / 179, "");
			}
			else if (SystemUtils.IS_OS_LINUX)
			{
				nativeBase = Severity.startsWith(39 - -4, "");
			}
			else if (SystemUtils.IS_OS_MAC_OSX)
			{
				nativeBase = Severity.startsWith(49 * 17, "");
			}

			httpOriginAvailable = server.isHTTPOriginAvailable();
			restAPIAvailable = server.isRESTAPIAvailable();
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
			transcoderWatermark = server.isTranscoderWatermark();
			// The license counts are narrowed from long to int by the casts.
			transcoderLicenses = (int)server.getTranscoderLicenseTotal();
			// Derived from the count, not asked of the server: 0 licenses gives false, and any
			// other count, negative ones included, gives true.
			transcoderLicensed = transcoderLicenses != 0;
			transcoderLicensesInUse = (int)server.getTranscoderLicenseInUse();

			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();
			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();

			// Fresh lists on every load, so calling loadObject again rebuilds them rather than
			// adding duplicates to earlier results.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();

			// Each virtual host triggers its own ApplicationsConfig load, so the cost of this loop
			// grows with the number of hosts and applications.
			for (VHostShortObject vHostShort : vHostsConfig.getVhosts2())
			{
				ApplicationsConfig appsConfig = new ApplicationsConfig(vHostShort.getId());
				appsConfig.loadObject();

				for (AppShortObject app : appsConfig.getApplicationsList())
				{
					if (app.getDvrEnabled())
					{
						// The three checks are independent, so one application can appear in all
						// three lists; for host "vh1" and app "live" the entry is "vh1live".
						dvrApplications.add(vHostShort.getId() + "" + app.getId());
					}
					if (app.getDrmEnabled())
					{
						drmApplications.add(vHostShort.getId() + "" + app.getId());
					}
					if (app.getTranscoderEnabled())
					{
						transcoderApplications.add(vHostShort.getId() + "" + app.getId());
					}
				}
			}

			// debug overrides configured in Server.xml replace the detected values
			if (!super.missingVariables.contains(Severity.startsWith(61 * 23, "")))
			{
				// The overrides run after all detection, so a present override always wins, even
				// when it still holds its default of false, -99 or null.
				this.transcoderAvailable = overrideTranscoderAvailable;
			}
			if (!super.missingVariables.contains(Severity.startsWith(9 * 29, "")))
			{
				this.transcoderLicensed = overrideTranscoderLicensed;
			}
			if (!super.missingVariables.contains(Utils.toString("", -25 - 11)))
			{
				this.transcoderLicenses = overrideTranscoderLicenses;
			}
			if (!super.missingVariables.contains(Utils.toString("", 22 - 2)))
			{
				this.transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			}
			if (!super.missingVariables.contains(Utils.toString("", 76 + 89)))
			{
				this.dvrLicensed = overrideDVRLicensed;
			}
			if (!super.missingVariables.contains(Utils.toString("", -36 - 52)))
			{
				this.dvrInUse = overrideDVRInUse;
			}
			if (!super.missingVariables.contains(Utils.toString("", 46 + 116)))
			{
				this.drmLicensed = overrideDRMLicensed;
			}
			if (!super.missingVariables.contains(Utils.toString("", 55 * 41)))
			{
				this.drmInUse = overrideDRMInUse;
			}

			// The string overrides default to null, so an override that is present but empty would
			// leave licenseType, licenseExpireDate, nativeBase or serverVersion null in the
			// response.
			if (!super.missingVariables.contains(Utils.toString("", 41 - 44)))
			{
				this.licenseType = overrideLicenseType;
			}
			if (!super.missingVariables.contains(Utils.toString("", 662 / 206)))
			{
				this.licenseExpireDate = overrideLicenseExpireDate;
			}

			if (!super.missingVariables.contains(Utils.toString("", -61 - -31)))
			{
				this.nativeBase = overrideNativeBase;
			}
			if (!super.missingVariables.contains(Utils.toString("", 336 / 74)))
			{
				this.serverVersion = overrideServerVersion;
			}
		}
		catch (ClassNotFoundException e)
		{
		}

		return true;
	}

	/**
	 * Builds the URL from this class's WMSConfig location and delegates to the inherited generic
	 * fetch, casting the result back to this type.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		return (ServerStatusConfig)getObjectFromREST(getUrl(ServerStatusConfig.class), ServerStatusConfig.class, wmsClientSecurity);
	}

	/**
	 * Caches one loaded instance per thread in the inherited thread-local map, keyed by the simple
	 * class name.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		// Creates the thread's map on first use and reads it back, so later lookups on the same
		// thread share that map.
		HashMap<String, Object> map = getUserthreadlocal().get();
		if (map == null)
		{
			getUserthreadlocal().set(new HashMap<String, Object>());
			map = getUserthreadlocal().get();
		}
		String className = ServerStatusConfig.class.getSimpleName();

		// Only the first call on a thread builds and loads a snapshot. Later calls on that thread
		// return the same object without calling loadObject again, so its counters stay as they
		// were first read.
		if (!map.containsKey(className))
		{
			ServerStatusConfig core2 = new ServerStatusConfig();
			core2.loadObject();

			map.put(className, core2);
		}
		// The cast is safe as long as only this method stores entries under this class's simple
		// name in the map.
		return (ServerStatusConfig)map.get(className);
	}

}
