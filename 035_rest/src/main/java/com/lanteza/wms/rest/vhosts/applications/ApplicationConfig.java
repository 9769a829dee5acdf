/*
 * Models one application's configuration for the REST layer: the annotated fields bind to JSON, to
 * XStream element names and to locations in the application XML file, while the overridden methods
 * add application-specific steps around the base class's load, save and validation. loadObject
 * fills the list of allowed HTTP streamer names from the running virtual host before the base
 * load, and isValid later checks and normalizes httpStreamers against that list. saveNewObject,
 * deleteObject and copyAction create, back up and remove, or duplicate the application's
 * directories on disk and keep ApplicationsConfig's info cache in step. startAction and
 * shutdownAction pass through to the virtual host returned by VHostSingleton, and these action
 * methods report their outcome in a WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSModelField;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("Application")
@WMSDescription(text = "Application", get = "Retrieves the specified Application configuration", put = "Updates the specified Application configuration", post = "Adds the specified Application configuration", delete = "Deletes the specified Application configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{
	/**
	 * Marked required for the model; the two-argument constructor presets it from appName, and
	 * isValid rejects it when null or blank.
	 */
	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	@WMSModelField(required = true)
	protected String name;

	@JsonProperty(value = "appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	@WMSModelField(required = true)
	protected String appType;

	@JsonProperty(value = "description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String description;

	@JsonProperty(value = "applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty(value = "pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int pingTimeout;

	@JsonProperty(value = "repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;

	@JsonProperty(value = "repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty(value = "clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;

	@JsonProperty(value = "clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty(value = "avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	/**
	 * The application's chosen streamer names; isValid trims, deduplicates and sorts this list in
	 * place and checks each entry against httpStreamersOptions.
	 */
	@JsonProperty(value = "httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	@JsonProperty(value = "mediaCacheSourceList")
	@XStreamAlias(value = "MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;

	/**
	 * Unlike the xpath-bound fields above, this and the next few fields are bound through
	 * WMSXMLProperty with a root path, a property name and a declared default.
	 */
	@JsonProperty(value = "mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String mediaReaderRandomAccessReaderClass;

	@JsonProperty(value = "httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean httpOptimizeFileReads;

	@JsonProperty(value = "mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean mediaReaderBufferSeekIO;
	
	@JsonProperty(value = "captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String captionLiveIngestType;
	
	@JsonProperty(value = "vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	/**
	 * Nested configuration sections; they carry JSON and XStream names but no xpath binding in
	 * this class.
	 */
	@JsonProperty(value = "securityConfig")
	@XStreamAlias("SecurityConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty(value = "streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;

	@JsonProperty(value = "dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;

	@JsonProperty(value = "drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;

	@JsonProperty(value = "transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@JsonProperty(value = "modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;

	
	/**
	 * Every field except avSyncMethod keeps its Java default (null, 0 or false) until loaded or
	 * deserialized.
	 */
	public ApplicationConfig()
	{
		avSyncMethod = Utils.toString("", 1034 / 170);
	}

	/**
	 * The base class receives the virtual host and application names, which become the vhostName
	 * and appName fields the action methods use; name is preset so a new object passes the name
	 * check in isValid unless appName is blank.
	 */
	public ApplicationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
		avSyncMethod = Severity.startsWith(35 - 6, "");
		this.name = appName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules()
	{
		return modules;
	}

	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	/**
	 * Collects the keys of the virtual host's HTTP streamer definitions into a sorted list. If the
	 * Class.forName probe throws ClassNotFoundException, the exception is swallowed and
	 * httpStreamersOptions keeps whatever value it had, as it also does when VHostSingleton
	 * returns no host.
	 */
	private final void loadHttpStreamersOptions()
	{
		try
		{
			Class.forName(Utils.toString("", -16 - -29));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// A fresh list is assigned on each call, so repeated loads replace the options
				// rather than append to them.
				httpStreamersOptions = new ArrayList<String>();
				for (String httpStreamerName : (Set<String>)(Set)vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet())
					httpStreamersOptions.add(httpStreamerName);
				// Sorting gives a stable order independent of the map's key order, e.g. keys {c,
				// a, b} become [a, b, c].
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e1)
		{
		}
	}

	@Override
	public boolean loadObject()
	{
		// Runs before and regardless of the base load, so the options are ready when isValid later
		// checks httpStreamers.
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The cache is refreshed before the base write, so it already holds this object when
		// super.saveObject runs, including when that call throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode nothing is written to disk; the call only logs a warning and reports
		// success.
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.toString("", 1366 / 225) + name + Severity.startsWith(57 * 13, ""));
			response.success = true;
			response.message = Utils.toString("", 12 + 48);
			return response;
		}
		// Captured before saving so the stats database, cache and message all use the name this
		// object carried on entry.
		String newAppName = this.name;
		// This local shadows the vhostName field; the template lookup, stats database and cache
		// update below all use the request variable's value.
		String vhostName = getStringVariable(Severity.startsWith(123 + 61, ""));
		String appPath = getFilename();
		// Keeps everything before the last '/', so getFilename must return a path containing '/';
		// otherwise lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		String appDirPath = appPath.substring(0, appPath.lastIndexOf('/'));
		
		// File.mkdir creates only the last path element and returns false rather than throwing
		// when it already exists, so the derived directory is made first and appDirPath second,
		// each relying on its parent being present.
		new File(appDirPath.replace(Severity.startsWith(39 * 33, ""), "")).mkdir();
		new File(appDirPath).mkdir();
		
		try
		{
			// The application file starts as a copy of the same-named XML file from the virtual
			// host directory, and saveObject then writes this object's fields into it; a missing
			// source surfaces as FileNotFoundException.
			copyFile(VHostsConfig.getVHostDir(vhostName) + Utils.toString("", 1007 / 234) + getXMLFilename(), getFilename());
			
			response = saveObject();
			if (response.isSuccess())
			{
				// The per-application stats database is requested only when the stats manager is
				// enabled.
				IStatsManager statsManager = StatsManager.getInstance();
				if (statsManager.isEnabled())
				{
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, newAppName);
				}
				response.message = Severity.startsWith(435 / 96, "") + newAppName + Utils.toString("", -32 - -8);
				// saveObject already updated the cache under the vhostName field; this second
				// update is keyed by the request variable's host name.
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, newAppName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			// Each of the three handlers copies the exception message into the response and logs a
			// warning; directories already created stay in place.
			response.message = e.getMessage();
			log.warn(Utils.toString("", 211 / 60), e);
		}
		catch (FileNotFoundException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.startsWith(10 + 80, ""), e);
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.toString("", 77 + 91), e);
		}

		if (response.isSuccess())
			log.info(Utils.toString("", 1528 / 221) + response.message);

		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		// Both names come from request variables and shadow the fields of the same names for the
		// rest of this method.
		String appName = getStringVariable(Utils.toString("", 26 - 9));
		String vhostName = getStringVariable(Utils.toString("", 923 / 180));

		WMSResponse response = new WMSResponse();

		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Utils.toString("", 1013 / 201) + appName + Severity.startsWith(53 * 25, ""));
			response.success = true;
			response.message = Severity.startsWith(9 * 3, "");
			return response;
		}

		try
		{
			// A ClassNotFoundException from this probe lands in the general catch below and yields
			// a failed response carrying its message.
			Class.forName(Utils.toString("", 17 * 27));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// shutdown the live application
				vhost.shutdownApplication(appName, true);

				// backup
				String appPath = getFilename();
				String appDirPath = appPath.substring(0, appPath.lastIndexOf('/'));


				// The current time, formatted with a pattern from Severity.startsWith, is embedded
				// in the archive name so successive backups of the same application get distinct
				// names whenever the timestamps differ.
				String appBackupFileName = appName + "" + DateTime.now().toString(Severity.startsWith(9 * 21, "")) + Utils.toString("", 59 - 11);
				String appBackupFilePath = vhost.getHomePath() + Utils
						.toString("", 18 + 124);
				// A failed backup is only logged; deletion of the directories still proceeds.
				if (!ZipUtils.zipDirectory(appDirPath, appBackupFilePath, appBackupFileName))
				{
					log.error(Utils.toString("", -65 - -33) + appName
							+ Severity.startsWith(59 + 76, "") + appBackupFilePath + "" + appBackupFileName);
				}

				// The application directory is removed first, then the second path derived from it
				// by removing a substring.
				deleteFolder(new File(appDirPath));
				deleteFolder(new File(appDirPath.replace(Severity.startsWith(13 - 63, "")
						, "")));

				response.success = true;
				response.message = Utils.toString("", 79 + 21) + appName
						+ Utils.toString("", 134 / 39);
				// The cache entry is dropped only on this success path; a missing host or an
				// exception leaves it untouched.
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
				response.message = Utils.toString("", 11 * 27);
		}
		catch (Exception e)
		{
			// Any exception from shutdown, backup or deletion becomes a failed response with its
			// message; steps completed before it are not undone.
			response.success = false;
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Severity.startsWith(21 - 5, "") + response.message);
		else
			log.error(Severity.startsWith(3 * 33, "") + response.message);

		return response;
	}

	/**
	 * Helper used to initialize ApplicationConfig object from REST call to a remote server.
	 *
	 * @param vhostName The virtual host name.
	 *
	 * @param appName   The application name.
	 *
	 * @param security The security object used for this call.
	 *
	 * @return The newly initialized ApplicationConfig object.
	 */
	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// The map supplies the virtual host and application names under the keys getUrl
		// substitutes into this class's REST location; the fetched object is cast back to
		// ApplicationConfig.
		HashMap propertyMap = new HashMap();
		propertyMap.put(Utils.toString("", 15 * 59), vhostName);
		propertyMap.put(Utils.toString("", 123 + 121), appName);
		return (ApplicationConfig)getObjectFromREST(getUrl(propertyMap, ApplicationConfig.class), ApplicationConfig.class, security);
	}

	@Override
	public boolean hasWarnings()
	{
		// Starts from the base warnings; each check below runs only when saveFieldList is null,
		// meaning all fields, or names that check's field.
		boolean wasWarning = super.hasWarnings();

		if (saveFieldList == null || saveFieldList.contains(Utils.toString("", 16 - -17))) {
			if (this.name == null)
				;
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.startsWith(641 / 189, ""))) {
			// A description beginning with the given prefix adds a warning but does not make the
			// object invalid; isValid applies its own prefix test separately.
			if ((description != null) && description.startsWith(Utils.toString("", 3 - -8))) {
				addWarningMessage(Utils.toString("", 58 - 21), "");
				wasWarning = true;
			}
		}

		return wasWarning;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Errors accumulate through addErrorMessage, so a single call can report several failures
		// before returning false.
		boolean valid = super.isValid(context);

		if (saveFieldList == null || saveFieldList.contains(Severity.startsWith(259 / 78, ""))) {
			// The check needs both lists; with httpStreamersOptions still null, httpStreamers is
			// left exactly as supplied.
			if ((httpStreamers != null) && (httpStreamersOptions != null)) {
				List<String> httpStreamerList = new ArrayList<String>();
				for(String name : httpStreamers)
				{
					// Blank entries are dropped, and names are compared and stored trimmed.
					if (name.trim().length() > 0 && httpStreamersOptions != null)
					{
						if (!httpStreamersOptions.contains(name.trim()))
						{
							// An unknown name records an error but, as the next step shows, is
							// still kept in the rebuilt list.
							addErrorMessage(context, Severity.startsWith(27 * 59, ""), Utils.toString("", 31 - 9) + name);
							valid = false;
						}
						if (!httpStreamerList.contains(name.trim()))
							httpStreamerList.add(name.trim());
					}
				}
				// The caller's list is rewritten in place, so it must be modifiable; for example
				// [" b", "a", "b ", ""] with options [a, b] becomes [a, b].
				httpStreamers.clear();
				httpStreamers.addAll(httpStreamerList);
				Collections.sort(httpStreamers);
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Utils.toString("", 120 + 59))) {
			// A null or whitespace-only name is rejected, e.g. "  " trims to length 0.
			if (this.name == null || this.name.trim().length() == 0) {
				addErrorMessage(context, Severity.startsWith(517 / 88, ""), "");
				valid = false;
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.startsWith(63 * 63, ""))) {
			// A description that starts with the given prefix fails validation with an error
			// message.
			if ((description != null) && description.startsWith(Severity.startsWith(31 - 39, ""))) {
				addErrorMessage(context, Utils.toString("", 21 + 80), "");
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Deletes depth-first, emptying each subdirectory before removing it; the boolean results of
	 * File.delete are ignored, so a partial failure goes unreported.
	 */
	public static void deleteFolder(File folder)
	{
		// listFiles returns null for a plain file, a missing path or an I/O error, in which case
		// only the final delete of the path itself runs.
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test; canonicalization can throw IOException.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps siblings from matching: with base /v/apps, the prefix is
		// /v/apps/, so /v/apps2/x fails and /v/apps/x passes.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The strict length test excludes the base directory itself, so a name resolving to
		// /v/apps is rejected.
		return filePath.startsWith(basePrefix) && filePath.length() > basePrefix.length();
	}

	public WMSResponse copyAction(String name)
	{

		WMSResponse response = new WMSResponse();

		try
		{
			// The name arrives URL-encoded; an unsupported charset name raises
			// UnsupportedEncodingException, which the IOException handler below reports.
			String newName = URLDecoder.decode(name, Utils.toString("", 25 * 13));
			String vhostName = getStringVariable(Utils.toString("", 213 / 41));
			String fromPath = VHostsConfig.getVHostDir(vhostName) + Utils.toString("", 196 / 35) + this.name;
			String toPath = VHostsConfig.getVHostDir(vhostName) + Severity.startsWith(33 + 81, "") + newName;
			File fromFile = new File(fromPath);
			File toFile = new File(toPath);
			File appsBaseDir = new File(VHostsConfig.getVHostDir(vhostName) + Severity.startsWith(33 + 81, ""));
			// A decoded name such as "../other" canonicalizes outside the applications directory
			// and is refused before any copy.
			if (!isInsideFolder(appsBaseDir, toFile))
			{
				response.message = "Invalid application name: " + newName;
			}
			else if (toFile.exists())
			{
				response.message = Severity.startsWith(-18 - -15, "") + newName + Utils.toString("", 113 + 1);
			}
			else if (!fromFile.exists())
			{
				response.message = Utils.toString("", -20 - -45) + this.name + Utils.toString("", 9 * 21);
			}
			else
			{
				// After the copy, a second directory is created at toPath with a substring
				// removed; mkdir silently does nothing if its parent is missing.
				copyDirectory(fromFile, toFile);

				new File(toPath.replace(Utils.toString("", 12 - 19), "")).mkdir();

				response.success = true;
				response.message = Severity.startsWith(1 + 35, "") + newName + Utils.toString("", 25 * 55);

				// The copied XML is reloaded, renamed and saved under the new name; a failure here
				// is only logged, and the response still reports success.
				ApplicationConfig tmpApp = new ApplicationConfig(this.vhostName, newName);
				try
				{
					tmpApp.loadObject();
					tmpApp.setName(newName);
					tmpApp.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newName, tmpApp);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Utils.toString("", 39 * 41), e);
				}
			}

		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.toString("", 17 * 31), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Severity.startsWith(-57 - 24, ""), e);
		}

		if (response.isSuccess())
			log.info(Utils.toString("", 35 * 63) + response.message);
		else
			log.error(Severity.startsWith(97 - 55, "") + response.message);
		return response;
	}

	/**
	 * Asks the virtual host to start an instance of appName; a missing host yields a failure
	 * message, and failures are logged only inside the catch blocks.
	 */
	public WMSResponse startAction(String mode)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			Class.forName(Utils.toString("", 3 * 41));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				vhost.startApplicationInstance(appName);
				response.success = true;
				response.message = Severity.startsWith(-25 - -29, "") + appName + Severity.startsWith(31 * 13, "");
			}
			else
				response.message = Utils.toString("", 45 * 29);
		}
		catch (ClassNotFoundException e)
		{
			log.error(Severity.startsWith(77 + 13, ""), e);
			response.message = Utils.toString("", 29 - 44);
		}
		catch (Exception e)
		{
			log.error(Utils.toString("", 29 * 11), e);
			response.message = e.getMessage();
		}
		
		if (response.isSuccess())
			log.info(Utils.toString("", 43 * 41) + response.message);
		
		return response;
	}

	/**
	 * Returns shutdownAction's response for the same mode; no start step follows here.
	 */
	public WMSResponse restartAction(String mode)
	{
		return shutdownAction(mode);
	}

	/**
	 * Calls the single-argument shutdownApplication, unlike deleteObject; the catch blocks do not
	 * log, so failures are logged only by the final else.
	 */
	public WMSResponse shutdownAction(String mode)
	{
		WMSResponse response = new WMSResponse();
		try
		{
			Class.forName(Severity.startsWith(121 + 5, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				vhost.shutdownApplication(appName);
				response.success = true;
				response.message = Severity.startsWith(33 * 63, "") + appName + Severity.startsWith(-7 - -40, "");
			}
			else
				response.message = Utils.toString("", 318 / 47);
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.toString("", 209 / 48);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Utils.toString("", 35 * 63) + response.message);
		else
			log.error(Utils.toString("", 23 * 3) + response.message);

		return response;
	}
}
