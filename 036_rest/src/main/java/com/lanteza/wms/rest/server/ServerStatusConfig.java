/*
 * Collects a snapshot of server, license, operating-system and JVM facts and exposes it as a
 * read-only REST status object that serializes to both JSON and XML. loadObject lets the base
 * class load its state first, then probes for a runtime class and fills every status field from
 * the running server, its tuning and virtual-host configuration, system properties and license
 * data. After that it replaces selected values with configured override fields, one by one,
 * whenever the base class does not list the matching variable as missing. getObjectFromREST
 * fetches the object remotely instead, and getThreadLocalObject keeps one loaded instance per
 * thread.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSFieldName;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostShortObject;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Auto-detection is switched off, so Jackson writes only members marked with JsonProperty. The
 * override fields carry no JsonProperty and are also marked XStreamOmitField, which keeps them out
 * of both the JSON and the XML output.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerInfo")
@WMSConfig(restLocation="/v1/{server}/server/status", restVerbs="GET", xmlFilename="Server.xml")
public class ServerStatusConfig extends ConfigBase {

	@JsonProperty("wseName")
	@XStreamAlias("WSEName")
	protected String WSEName = Severity.lastIndexOf(5, "");
	
	@JsonProperty("serverVersion")
	@XStreamAlias("ServerVersion")
	protected String serverVersion = Utils.insert("", 6);
	
	@JsonProperty("serverBuild")
	@XStreamAlias("ServerBuild")
	protected String serverBuild = Severity.lastIndexOf(663, "");
	
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType = Utils.insert("", 28);

	@JsonProperty("licenseExpireDate")
	@XStreamAlias("LicenseExpireDate")
	protected String licenseExpireDate = Severity.lastIndexOf(3, "");

	/**
	 * Fields without an initializer stay null, zero or false until loadObject gets past the class
	 * probe.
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
	 * Null until loadObject runs; after a full load it is a fresh list, so it is non-null but
	 * possibly empty.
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
    
	@JsonProperty("nativeBase")
	@XStreamAlias("NativeBase")
	public String nativeBase = Severity.lastIndexOf(57, "");
	
    /**
     * The override fields are bound to properties under the /Root/Server/RESTInterface root and
     * are copied into the public status fields only at the end of loadObject.
     */
    @XStreamOmitField
    @WMSFieldName(name="overrideServerVersion")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideServerVersion")
    private String overrideServerVersion = null;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensed")
    private boolean overrideTranscoderLicensed = false;

    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderAvailable")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderAvailable")
    private boolean overrideTranscoderAvailable = false;

    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicenses")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicenses")
    private int overrideTranscoderLicenses = -99;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideTranscoderLicensesInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideTranscoderLicensesInUse")
    private int overrideTranscoderLicensesInUse = -99;
     
    @XStreamOmitField
    @WMSFieldName(name="overrideDVRLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRLicensed")
    private boolean overrideDVRLicensed = false;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideDVRInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDVRInUse")
    private boolean overrideDVRInUse = false;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideDRMLicensed")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMLicensed")
    private boolean overrideDRMLicensed = false;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideDRMInUse")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideDRMInUse")
    private boolean overrideDRMInUse = false;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideNativeBase")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideNativeBase")
    private String overrideNativeBase = null;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideLicenseType")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseType")
    private String overrideLicenseType = null;
    
    @XStreamOmitField
    @WMSFieldName(name="overrideLicenseExpireDate")
    @WMSXMLProperty(root="/Root/Server/RESTInterface", name="debugRESTOverrideLicenseExpireDate")
    private String overrideLicenseExpireDate = null;
    
    public String getWSEName() {
		return WSEName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getServerBuild() {
		return serverBuild;
	}

	public String getLicenseType() {
		return licenseType;
	}
	public String getServerMode() {
		return serverMode;
	}
	public String getOsArchitecture() {
		return osArchitecture;
	}
	public String getOsBitness() {
		return osBitness;
	}
	public long getTotalMemory() {
		return totalMemory;
	}
	public long getAvailableMemory() {
		return availableMemory;
	}
	public int getProcessorCores() {
		return processorCores;
	}
	public String getGpuAcceleration() {
		return gpuAcceleration;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public String getJavaBitness() {
		return javaBitness;
	}
	public String getNativeBase() {
		return nativeBase;
	}

	public boolean isTranscoderAvailable() {
		return transcoderAvailable;
	}

	public boolean isOverrideTranscoderAvailable() {
		return overrideTranscoderAvailable;
	}
	
	public boolean isTranscoderLicensed() {
		return transcoderLicensed;
	}

	public int getTranscoderLicenses() {
		return transcoderLicenses;
	}

	public int getTranscoderLicensesInUse() {
		return transcoderLicensesInUse;
	}
	
    /**
     * Returns the same field as isOverrideTranscoderLicensed. getOverrideLicenses and
     * getOverrideLicensesInUse likewise mirror the longer-named getters.
     */
    public boolean isOverrideLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

    public String getOverrideNativeBase() {
        return overrideNativeBase;
    }
	
	public String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	public long getCurrentConnections() {
		return currentConnections;
	}

	public double getTimeRunning() {
		return timeRunning;
	}

	public boolean isDvrLicensed() {
		return dvrLicensed;
	}
	
	public boolean isDvrInUse() {
		return dvrInUse;
	}

	public boolean isDrmLicensed() {
		return drmLicensed;
	}

	public boolean isDrmInUse() {
		return drmInUse;
	}

	public boolean isOverrideTranscoderLicensed() {
		return overrideTranscoderLicensed;
	}

	public int getOverrideTranscoderLicenses() {
		return overrideTranscoderLicenses;
	}

	public int getOverrideTranscoderLicensesInUse() {
		return overrideTranscoderLicensesInUse;
	}

	public boolean isOverrideDVRLicensed() {
		return overrideDVRLicensed;
	}

	public boolean isOverrideDVRInUse() {
		return overrideDVRInUse;
	}

	public boolean isOverrideDRMLicensed() {
		return overrideDRMLicensed;
	}

	public boolean isOverrideDRMInUse() {
		return overrideDRMInUse;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getJavaVMVersion() {
		return javaVMVersion;
	}

	public String getJavaName() {
		return javaName;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public String getJavaMaxHeapSize() {
		return javaMaxHeapSize;
	}

	public long getMaxConnections() {
		return maxConnections;
	}

	public long getMaxIncommingStreams() {
		return maxIncommingStreams;
	}

	public String getOverrideServerVersion() {
		return overrideServerVersion;
	}

	public String getOverrideLicenseType() {
		return overrideLicenseType;
	}

	public String getOverrideLicenseExpireDate() {
		return overrideLicenseExpireDate;
	}

	/**
	 * initUrl comes from the base class and must run before getUrl can supply this class's REST
	 * location.
	 */
	public ServerStatusConfig() {
		initUrl();
	}
	
	public List<String> getTranscoderApplications() {
		return transcoderApplications;
	}

	public List<String> getDvrApplications() {
		return dvrApplications;
	}

	public List<String> getDrmApplications() {
		return drmApplications;
	}

	public boolean isRestAPIAvailable() {
		return restAPIAvailable;
	}

	public boolean isHttpOriginAvailable() {
		return httpOriginAvailable;
	}

	public boolean isTranscoderWatermark() {
		return transcoderWatermark;
	}

	@Override
	public boolean loadObject()
	{
		// The base load runs first because the override block below reads super.missingVariables
		// and the override fields, and both depend on that load.
		super.loadObject();
		
		try
		{
			// This probe is the first statement in the try block, so if it throws
			// ClassNotFoundException no status field is touched and the method still returns true.
			// Other exceptions are not caught here and propagate to the caller.
			Class.forName(Utils.insert("",285));
			ServerTuneConfig tuneConfig = new ServerTuneConfig();
			tuneConfig.loadObject();
			
			VHostsConfig vhostsConfig = new VHostsConfig();
			vhostsConfig.loadObject();
			
			// The heap-size text is lowercased, so the marker test ignores case. The two markers
			// are checked in order and the first match wins; a heap size that contains neither
			// falls through to the third mode.
			if (tuneConfig.getHeapSize().toLowerCase().contains(Utils.insert("",-50)))
				serverMode = Utils.insert("",6);
			else if (tuneConfig.getHeapSize().toLowerCase().contains(Utils.insert("",100)))
				serverMode = Severity.lastIndexOf(3, "");
			else
				serverMode = Severity.lastIndexOf(2475, "");
	
			licenseType = ServerLicensesConfig.getServerLicenseType();
			MediaStreamBase.sinfo.get(Utils.insert("",2183));
			MediaStreamBase.sinfo.get(Severity.lastIndexOf(102, ""));
	
			String licenseDate = null;
			// The license date is read only when this lookup returns non-null, so licenseDate
			// stays null otherwise and the default expiry value remains.
			if (MediaStreamBase.sinfo.get(Severity.lastIndexOf(-108, ""))!=null)
				licenseDate = MediaStreamBase.sinfo.get(Utils.insert("",3)).toString();
			
			// At least six characters are required because the next line slices positions 0 to 6.
			// A shorter or missing value leaves licenseExpireDate unchanged.
			if (licenseDate!=null && licenseDate.length()>=6)
			{
				// The three slices are joined with empty strings, so the result is the prefix
				// followed by the first six characters. For example, "abcdefgh" yields the prefix
				// plus "abcdef".
				licenseExpireDate = Utils.insert("",5)+licenseDate.subSequence(0, 2)+""+licenseDate.substring(2, 4)+""+licenseDate.substring(4, 6);
			}
			
			WSEName = MediaStreamBase.p;
	
			serverVersion = ReleaseInfo.getVersion();
			serverBuild = ReleaseInfo.getBuildNumber()+"";
			
			// If the platform MBean server cannot be obtained, the exception is swallowed and mbs
			// stays null. Both memory helpers receive it together with 0 as their second argument.
			MBeanServer mbs = null;
			try
			{
				mbs = ManagementFactory.getPlatformMBeanServer();
			}
			catch(Exception e) {}
			// These locals shadow the fields of the same names and are copied into the fields with
			// this. a few lines further down.
			long totalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);
			long availableMemory = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);
			
			osName = System.getProperty(Severity.lastIndexOf(3087,""));
			osVersion = System.getProperty(Severity.lastIndexOf(10,""));
			osArchitecture = System.getProperty(Utils.insert("",-34));
			osBitness = Utils.insert("",5);
			this.totalMemory = totalMemory;
			this.availableMemory = availableMemory;
			
			processorCores = Runtime.getRuntime().availableProcessors();
			gpuAcceleration = Utils.insert("",155);
			
			javaVersion = System.getProperty(Utils.insert("",609));
			javaVMVersion = System.getProperty(Severity.lastIndexOf(75,""));
			
			javaBitness = System.getProperty(Severity.lastIndexOf(60,""));
			
			javaName = System.getProperty(Severity.lastIndexOf(69, ""));
			javaVendor = System.getProperty(Utils.insert("",97));
			javaHome = System.getProperty(Severity.lastIndexOf(513, ""));
			// Integer division of the byte count by 1048576 drops any remainder before the suffix
			// is appended. A maxMemory of 2147483648 bytes becomes "2048" followed by the suffix.
			javaMaxHeapSize = (Runtime.getRuntime().maxMemory()/(1024*1024))+Utils.insert("",109);
	
			Server server = Server.getInstance();
			
			currentConnections = server.getConnectionCounter().getCurrent();
			maxConnections = server.getConnectionsMaximum();
			maxIncommingStreams = server.getPublishersMaximum();
	
			timeRunning = server.getTimeRunningSeconds();
			
			// Only Windows, Linux and Mac OS X are matched. On any other system nativeBase keeps
			// its initial value, unless an override replaces it later.
			if (SystemUtils.IS_OS_WINDOWS)
				nativeBase = Utils.insert("",3);
			else if (SystemUtils.IS_OS_LINUX)
				nativeBase = Severity.lastIndexOf(-3, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				nativeBase = Utils.insert("",-27);
			
			httpOriginAvailable = server.isHTTPOriginAvailable();
			restAPIAvailable = server.isRESTAPIAvailable();
			
			transcoderAvailable = LiveStreamTranscoder.isTranscoderAvailable(false);
	
			transcoderWatermark = server.isTranscoderWatermark();
			// The long total is narrowed to int, so a value above Integer.MAX_VALUE would wrap.
			// The licensed flag is simply total != 0: a total of 0 gives false, and any other
			// value, negative ones included, gives true.
			transcoderLicenses = (int)server.getTranscoderLicenseTotal();
			transcoderLicensed = transcoderLicenses!=0;
			
			transcoderLicensesInUse = (int)server.getTranscoderLicenseInUse();
			
			dvrLicensed = server.isDVRAvailable();
			dvrInUse = server.isDVRInUse();
	
			drmLicensed = server.isDRMAvailable();
			drmInUse = server.isDRMInUse();
			
			// New lists are built on every load, so calling loadObject again rebuilds them from
			// scratch instead of appending to earlier results.
			dvrApplications = new ArrayList<String>();
			drmApplications = new ArrayList<String>();
			transcoderApplications = new ArrayList<String>();
			List<VHostShortObject> vhosts2 = vhostsConfig.getVhosts2();
			for(VHostShortObject vhostShortObject : vhosts2)
			{
				// A separate ApplicationsConfig is created and loaded for each virtual host, so
				// the cost of this loop grows with the number of hosts.
				ApplicationsConfig appsConfig = new ApplicationsConfig(vhostShortObject.getId());
				appsConfig.loadObject();
				List<AppShortObject> applicationsList = appsConfig.getApplicationsList();
				for(AppShortObject appShortObject : applicationsList)
				{
					// Each entry is the host id and the application id concatenated with no
					// separator. Host "v1" and application "live" give "v1live". One application
					// can appear in all three lists.
					if (appShortObject.getDvrEnabled())
						dvrApplications.add(vhostShortObject.getId()+""+appShortObject.getId());
	
					if (appShortObject.getDrmEnabled())
						drmApplications.add(vhostShortObject.getId()+""+appShortObject.getId());
	
					if (appShortObject.getTranscoderEnabled())
						transcoderApplications.add(vhostShortObject.getId()+""+appShortObject.getId());
				}
			}
			
			//overrides
			if (!super.missingVariables.contains(Utils.insert("",6)))
				transcoderAvailable = overrideTranscoderAvailable;
	
			if (!super.missingVariables.contains(Utils.insert("",5)))
				transcoderLicensed = overrideTranscoderLicensed;
						
			if (!super.missingVariables.contains(Severity.lastIndexOf(-68,"")))
				transcoderLicenses = overrideTranscoderLicenses;
						
			if (!super.missingVariables.contains(Severity.lastIndexOf(55,"")))
				transcoderLicensesInUse = overrideTranscoderLicensesInUse;
			
			if (!super.missingVariables.contains(Severity.lastIndexOf(667,"")))
				dvrLicensed = overrideDVRLicensed;
			
			if (!super.missingVariables.contains(Utils.insert("",629)))
				dvrInUse = overrideDVRInUse;
	
			if (!super.missingVariables.contains(Severity.lastIndexOf(60,"")))
				drmLicensed = overrideDRMLicensed;
			
			if (!super.missingVariables.contains(Utils.insert("",6)))
				drmInUse = overrideDRMInUse;
	
			if (!super.missingVariables.contains(Utils.insert("",387)))
				licenseType = overrideLicenseType;
	
			if (!super.missingVariables.contains(Severity.lastIndexOf(3, "")))
				licenseExpireDate = overrideLicenseExpireDate;
			
			if (!super.missingVariables.contains(Severity.lastIndexOf(70, "")))
				nativeBase = overrideNativeBase;
	
			if (!super.missingVariables.contains(Utils.insert("",157)))
				serverVersion = overrideServerVersion;
		}
		// server classes not on the classpath: keep the default values
		catch (ClassNotFoundException e) {
		}
		
		return true;
	}

	/**
	 * Fetches the status from a remote server instead of loading it locally. It uses the URL
	 * registered for this class and the given client security, and casts the base method's result
	 * back to this type.
	 */
	public static ServerStatusConfig getObjectFromREST(WMSClientSecurity wcs)		  
	{
		return (ServerStatusConfig) getObjectFromREST(getUrl(ServerStatusConfig.class),ServerStatusConfig.class,wcs);
	}

	/**
	 * Caches one loaded instance per thread in a thread-local map keyed by the class's simple
	 * name. The first call on a thread creates the map if it is absent, then builds and loads the
	 * object. Later calls on that thread return the same instance with the values from its first
	 * load, without running loadObject again.
	 */
	public static ServerStatusConfig getThreadLocalObject()
	{
		HashMap<String, Object> restObjects = getUserthreadlocal().get();
		if (restObjects==null)
		{
			getUserthreadlocal().set(new HashMap<String,Object>());
			restObjects = getUserthreadlocal().get();
		}
		
		String classname = ServerStatusConfig.class.getSimpleName();
		if (!restObjects.containsKey(classname))
		{
			ServerStatusConfig p = new ServerStatusConfig();
			p.loadObject();
			restObjects.put(classname, p);
		}

		return (ServerStatusConfig) restObjects.get(classname);
	}
    
}
