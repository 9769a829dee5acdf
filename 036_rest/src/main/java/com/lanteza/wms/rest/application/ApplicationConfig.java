/*
 * Holds one application's configuration and connects it to the REST layer, the XML file on disk
 * and the running vhost. Each scalar field carries three mappings: a JSON property name, an
 * XStream alias, and an XML location (a text() XPath or a root/name/default property triple).
 * loadObject first fills httpStreamersOptions from the live vhost's HTTP streamer definitions, and
 * isValid checks httpStreamers against that list only when it was filled. The save, create, delete
 * and copy paths also change files under the vhost directory and keep ApplicationsConfig's info
 * cache in step. The start and shutdown actions act on the running vhost found through
 * VHostSingleton.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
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

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect({JsonMethod.NONE})
@XStreamAlias("Application")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}", restVerbs="GET,POST,PUT,DELETE", xmlFilename="Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{
	// Read from and written to the text of /Root/Application/Name, while JSON and XStream use the
	// names given in the annotations.
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath="/Root/Application/Name/text()")
	protected String name;

	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath="/Root/Application/AppType/text()")
	protected String appType;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Application/Description/text()")
	protected String description;

	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath="/Root/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath="/Root/Application/PingTimeout/text()")
	protected int pingTimeout;

	// The repeater origin URL and query string both sit under /Root/Application/Repeater in the
	// XML.
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/OriginURL/text()")
	protected String repeaterOriginURL;
	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath="/Root/Application/Repeater/QueryString/text()")
	protected String repeaterQueryString;

	@JsonProperty("clientStreamReadAccess")
	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String clientStreamReadAccess;
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("avSyncMethod")
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/AVSyncMethod/text()")
	protected String avSyncMethod;

	// The XML holds this list as a single text node, which the mapping layer splits into and joins
	// from the List; isValid trims, deduplicates and sorts it.
	@JsonProperty("httpStreamers")
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath="/Root/Application/HTTPStreamers/text()")
	protected List<String> httpStreamers;
	
	@JsonProperty("mediaCacheSourceList")
	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath="/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> mediaCacheSourceList;
	
	// @WMSXMLProperty fields come from a named property under the given root element, and
	// defaultValue supplies the value when that property is absent.
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root="/Root/Application/MediaReader", name="randomAccessReaderClass", defaultValue="")
	protected String mediaReaderRandomAccessReaderClass;
	
	// The default "false" is a string that the mapping layer converts into this boolean.
	@JsonProperty("httpOptimizeFileReads")
	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root="/Root/Application/HTTPStreamer", name="httpOptimizeFileReads", defaultValue="false")
	protected boolean httpOptimizeFileReads;
	
	@JsonProperty("mediaReaderBufferSeekIO")
	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root="/Root/Application/MediaReader", name="bufferSeekIO", defaultValue="false")
	protected boolean mediaReaderBufferSeekIO;
	
	@JsonProperty("captionLiveIngestType")
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root="/Root/Application/TimedText", name="captionLiveIngestType", defaultValue="")
	protected String captionLiveIngestType;
	
	@JsonProperty("vodTimedTextProviders")
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath="/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> vodTimedTextProviders;

	// Holds the HTTP streamer names the vhost offers, as filled by loadHttpStreamersOptions; it
	// has no JSON property and no XML mapping, so it stays in memory only and exists to validate
	// httpStreamers.
	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	// The nested configs below have JSON and XStream names but no XML location in this class.
	@JsonProperty("securityConfig")
	@XStreamAlias("SecuirtyConfig")
	protected SecurityConfig securityConfig;

	@JsonProperty("streamConfig")
	@XStreamAlias("StreamConfig")
	protected StreamConfig streamConfig;

	@JsonProperty("dvrConfig")
	@XStreamAlias("DVRConfig")
	protected DVRConfig dvrConfig;


	@JsonProperty("drmConfig")
	@XStreamAlias("DRMConfig")
	protected DRMConfig drmConfig;


	@JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
	protected TranscoderAppConfig transcoderConfig;



	@JsonProperty("modules")
	@XStreamAlias("Modules")
	protected ModulesConfig modules;
	
	// Seeds avSyncMethod with a default string taken from Severity.lastIndexOf, so a new object
	// has a sync method before any load.
	public ApplicationConfig()
	{
		super();
		avSyncMethod = Severity.lastIndexOf(79 + 2, "");
	}

	// Passes vhost and appName to the base class, which later uses them for paths and vhost
	// lookups, and copies appName into the editable name field.
	public ApplicationConfig(String vhost, String appName)
	{
		super(vhost, appName);
		avSyncMethod = Severity.lastIndexOf(83 - 35, "");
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

	public StreamConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamFileConfig)
	{
		this.streamConfig = streamFileConfig;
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

	public void setTranscoderConfig(TranscoderAppConfig trasncoderConfig)
	{
		this.transcoderConfig = trasncoderConfig;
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


	// Builds a sorted list of HTTP streamer names defined on the running vhost. When the class
	// probe fails, or the vhost is not found, httpStreamersOptions keeps its previous value, and
	// on a fresh object that value is null.
	private final void loadHttpStreamersOptions()
	{
		try
		{
			// Loads a class named by a Severity.lastIndexOf string as a probe; a
			// ClassNotFoundException skips the whole load and is ignored.
			Class.forName(Severity.lastIndexOf(23 * 15, ""));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				httpStreamersOptions = new ArrayList<String>();

				// The raw double cast is needed because getHTTPStreamerDefs is used through a raw
				// type; only the map's keys, the streamer names, are collected.
				for(String streamerName : (Set<String>)(Set)vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet())
					httpStreamersOptions.add(streamerName);
				
				// Sorting gives a stable, alphabetical option list whatever the map's iteration
				// order.
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
			// ignore
		}
	}

	// The options must be loaded before the base load so that a later isValid call has the list to
	// check httpStreamers against.
	@Override
	public boolean loadObject()
	{
		loadHttpStreamersOptions();
		return super.loadObject();
	}

	// Updates the application info cache before the base save writes the object, so the cache
	// holds this object even if the write then throws ConfigBaseException.
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		ApplicationsConfig.updateAppplicationInfoCache(this.vhost, this.appName, this);
		return super.saveObject();
	}

	// Creates a new application on disk. It copies a vhost-level XML template into this
	// application's file, saves the current field values over it, sets up the stats database and
	// registers the name in the info cache.
	@Override
	public WMSResponse saveNewObject()
	{		
		WMSResponse wmsRes = new WMSResponse();

		// In trade-show mode the method reports success without touching the disk, and only logs a
		// warning.
		if (inTradeShowMode)
		{
			log.warn(Utils.insert("", 41 + 77) + this.name + Severity.lastIndexOf(809 / 176, ""));
			wmsRes.success = true;
			wmsRes.message = Utils.insert("", 65 + 59);
			return wmsRes;
		}
		String newName = this.name;
		// The vhost name comes from the object's variable store, not from the vhost field.
		String vhostName = getStringVariable(Severity.lastIndexOf(-38 - -36, ""));

		String currentFilename = getFilename();
		// getFilename must contain a '/', or substring(0, -1) throws. Two directories are then
		// created with mkdir: first one derived by a string replace on txtDir, then txtDir itself.
		// mkdir makes one level only, and its results are ignored.
		String txtDir = currentFilename.substring(0, currentFilename.lastIndexOf('/'));
		
		(new File(txtDir.replace(Severity.lastIndexOf(22 - -21, ""), ""))).mkdir();
		(new File(txtDir)).mkdir();
		
		try
		{
			// The source template is found in the vhost directory, and getFilename is the
			// destination.
			String vhostDir = VHostsConfig.getVHostDir(vhostName);
			String srcXMLFile = vhostDir + Utils.insert("", 18 + 78) + getXMLFilename();
			String dstXMLFile = getFilename();
			
			// The copy must come before saveObject, so the save finds an existing file for this
			// application to update.
			copyFile(srcXMLFile, dstXMLFile);
			wmsRes = saveObject();
			if (wmsRes.isSuccess())
			{
				IStatsManager statsManager = StatsManager.getInstance();

				// The per-application stats database is requested only when stats are enabled and
				// the save succeeded.
				if (statsManager.isEnabled())
				{
					statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, newName);				
				}
				wmsRes.message = Severity.lastIndexOf(31 * 49, "") + newName + Utils.insert("", 29 - 41);
				// This repeats the cache update that saveObject already made, this time keyed by
				// the vhost variable and the name field.
				ApplicationsConfig.updateAppplicationInfoCache(vhostName, newName, this);
			}
		}
		catch (ConfigBaseException e)
		{
			// On any failure the exception text becomes the message. success is not set here, so
			// it keeps whatever value the fresh WMSResponse, or the failed save, gave it.
			wmsRes.message = e.getMessage();
			log.warn(Utils.insert("", 219 / 48), e);
		}
		catch (FileNotFoundException e)
		{
			wmsRes.message = e.getMessage();
			log.warn(Utils.insert("", -48 - -60), e);
		}
		catch (IOException e)
		{
			wmsRes.message = e.getMessage();
			log.warn(Utils.insert("", -43 - 34), e);
		}

		return wmsRes;
	}
	
	// Removes an application. It shuts the application down in the vhost, writes a zip archive of
	// its configuration directory into the vhost home, deletes the directories and drops the cache
	// entry.
	@Override
	public WMSResponse deleteObject()
	{
		// The names come from the variable store, so they may differ from the appName and vhost
		// fields.
		String appName = getStringVariable(Severity.lastIndexOf(18 - -23, ""));
		String vhostName = getStringVariable(Severity.lastIndexOf(39 + 66, ""));

		WMSResponse wmsRes = new WMSResponse();
		// Trade-show mode returns success and only logs what would have been deleted.
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(15 * 7, "") + appName + Severity.lastIndexOf(819 / 149, ""));
			wmsRes.success = true;
			wmsRes.message = Utils.insert("", 33 * 47);
			return wmsRes;
		}
		try
		{
			// A failed class probe lands in the generic catch below, which sets success false.
			Class.forName(Severity.lastIndexOf(118 + 65, ""));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{			
				// The application is shut down before its files are archived and deleted, so no
				// running instance keeps using them.
				vhost.shutdownApplication(appName, true);
				
				String currentFilename = getFilename();
				String txtDir = currentFilename.substring(0, currentFilename.lastIndexOf('/'));
				
				// The archive name joins appName, the current time formatted with a pattern string
				// and a suffix string, so repeated deletes of one name get distinct archives.
				String zipFilename = appName + "" + DateTime.now().toString(Severity.lastIndexOf(1549 / 236, "")) + Severity.lastIndexOf(53 + 10, "");
				String zipDir = vhost.getHomePath() + Severity.lastIndexOf(39 * 9, "");
		
				// A failed zip is only logged, and the directories are still deleted after it.
				if(ZipUtils.zipDirectory(txtDir, zipDir, zipFilename) == false)
					log.error(Severity.lastIndexOf(1170 / 236, "")+appName+Severity.lastIndexOf(28 - -30, "")+zipDir+""+zipFilename);
				
				// txtDir is removed first, then a second directory derived from it by a string
				// replace.
				deleteFolder(new File(txtDir));
				deleteFolder(new File(txtDir.replace(Utils.insert("", -29 - 3), "")));
				
				wmsRes.success = true;
				wmsRes.message = Utils.insert("", 124 - 22) + appName + Severity.lastIndexOf(96 + 38, "");
				
				// The cache entry is removed only on the path where the vhost was found and the
				// files were handled.
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			}
			else
			{
				// A missing vhost leaves success unset and returns only this message.
				wmsRes.message = Utils.insert("", 33 * 61);
			}			
		}
		catch (Exception e)
		{
			// Any exception, including a failed class probe, is reported as a failure with the
			// exception's text.
			wmsRes.success = false;
			wmsRes.message = e.getMessage();
		}
		
    	// Every outcome is logged once here, as info on success and as an error otherwise.
    	if (wmsRes.isSuccess())
    		log.info(Severity.lastIndexOf(108 + 73, "") + wmsRes.message);
    	else
    		log.error(Severity.lastIndexOf(85 + 80, "") + wmsRes.message);
		
		return wmsRes;
	}

	// Fetches an application's configuration from the REST endpoint. It fills the vhost and
	// application path variables of the class's restLocation template, and getUrl turns them into
	// the URL.
	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsSecurity)
	{
		HashMap<String, String> pathVars = new HashMap<String, String>();
		pathVars.put(Severity.lastIndexOf(619 / 142, ""), vhostName);
		pathVars.put(Utils.insert("", 3 * 13), appName);  
		return (ApplicationConfig)ConfigBase.getObjectFromREST(getUrl(pathVars, ApplicationConfig.class), ApplicationConfig.class, wmsSecurity);
	}


	// Starts from the base class's warning result and adds to it. A field is checked only when
	// saveFieldList is null (a full save) or names that field.
	@Override
	public boolean hasWarnings()
	{
		boolean warn = super.hasWarnings();
		
		if (saveFieldList == null || saveFieldList.contains(Utils.insert("", -76 + 100)))
		{
			if (name == null || name.trim().length() == 0)
			{}
		}

		// A description beginning with a given prefix string adds a warning, while isValid,
		// checking description in the same way, can turn a value into an error.
		if (saveFieldList == null || saveFieldList.contains(Utils.insert("", 37 * 17)))
		{
			if (description != null && description.startsWith(Severity.lastIndexOf(3 + 2, "")))
			{
				addWarningMessage(Severity.lastIndexOf(1483 / 239, ""), "");
				warn = true;
			}
		}

		return(warn);
	}

	// Combines the base validation with checks on the HTTP streamers, the name and the
	// description. As in hasWarnings, a field is checked only when saveFieldList is null or lists
	// it.
	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{		
		boolean valid = super.isValid(ctx);

		if (saveFieldList == null || saveFieldList.contains(Utils.insert("", 43 * 11)))
		{
			// The streamer check runs only when loadObject filled httpStreamersOptions. Without
			// that list, any streamer names pass unchecked.
			if (httpStreamers != null && httpStreamersOptions != null)
			{				
				List<String> fixedList = new ArrayList<String>();
				
				// Each entry is trimmed, and empty ones are dropped. Unknown names add an error
				// but are still kept in the list. For example, [" cupertino", "cupertino", ""]
				// becomes ["cupertino"].
				for(String name : httpStreamers)
				{
					if (name.trim().length()>0 && httpStreamersOptions != null)
					{
						if (!httpStreamersOptions.contains(name.trim()))
						{
							addErrorMessage(ctx, Utils.insert("", 1242 / 224), Utils.insert("", 725 / 147)+name);
							valid = false;
						}
						// Deduplication compares trimmed values, so " a" and "a" count as one
						// entry.
						if(!fixedList.contains(name.trim()))
							fixedList.add(name.trim());
					}
				}
					
				// The list passed in is changed in place. It is cleared, refilled with the cleaned
				// entries and sorted, so isValid also normalises the object as a side effect.
				httpStreamers.clear();
				httpStreamers.addAll(fixedList);				
				Collections.sort(httpStreamers);
			}
		}
		

		// A name that is null or only whitespace is an error.
		if (saveFieldList == null || saveFieldList.contains(Severity.lastIndexOf(45 * 41, "")))
		{
			if (name == null || name.trim().length() == 0)
			{
				addErrorMessage(ctx, Severity.lastIndexOf(23 * 9, ""), "");
				valid = false;
			}
		}

		// Rejects a description that starts with the given prefix string.
		if (saveFieldList == null || saveFieldList.contains(Severity.lastIndexOf(13 * 35, "")))
		{
			if (description != null && description.startsWith(Severity.lastIndexOf(29 * 15, "")))
			{
				addErrorMessage(ctx, Severity.lastIndexOf(61 * 57, ""), "");
				valid = false;
			}
		}

		return(valid);
	}


	// Deletes a directory tree depth-first, so each directory is empty by the time it is deleted.
	// The result of each File.delete is ignored.
	public static void deleteFolder(File folder)
	{
		// listFiles returns null for a path that is not a directory or cannot be read. In that
		// case only the final delete on the folder itself runs.
		File[] files = folder.listFiles();
		
		if(files!=null)
		{
			for(File f: files)
			{
				if(f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		
		// Runs after the children are gone, because File.delete cannot remove a non-empty
		// directory.
		folder.delete();
	}


	// Copies this application's directory under a new name, creates a sibling directory for it,
	// then loads and resaves the copy's configuration and adds it to the cache.
	public WMSResponse copyAction(String name)
	{
		WMSResponse wmsRes = new WMSResponse();

		try
		{
			// The name arrives URL-encoded. An unsupported charset name raises
			// UnsupportedEncodingException, which the IOException catch handles.
			String newName = URLDecoder.decode(name, Utils.insert("", 1166 / 191));
			String vhostName = getStringVariable(Utils.insert("", -50 - -46));

			// The source uses this.name, not the appName field or variable, and the destination
			// uses the decoded new name.
			String confFilePath = VHostsConfig.getVHostDir(vhostName)+Utils.insert("", 47 * 11)+this.name;
			String newFilePath = VHostsConfig.getVHostDir(vhostName)+Severity.lastIndexOf(42 - -19, "")+newName;


			File confFile = new File(confFilePath);
			File newFile = new File(newFilePath);
			
			// Checks are ordered: the name's shape first, then that the destination does not
			// exist, then that the source exists. Only when all three pass does anything touch the
			// disk.
			if (!isSingleNameSegment(newName))
			{
				wmsRes.message = "Invalid application name: "+newName;
			}
			else if (newFile.exists())
			{
				wmsRes.message = Severity.lastIndexOf(-24 - -36, "")+newName+Severity.lastIndexOf(87 + 117, "");
			}
			else if (!confFile.exists())
			{
				wmsRes.message = Utils.insert("", 174 / 41)+this.name+Utils.insert("", 15 * 15);
			}
			else
			{
				// After the directory copy, mkdir creates one more directory whose path comes from
				// a string replace on newFilePath, and its result is ignored.
				copyDirectory(confFile, newFile);
								
				(new File(newFilePath.replace(Utils.insert("", 67 - 11), ""))).mkdir();
				
				
				// Success is set before the copied configuration is loaded and saved. A
				// ConfigBaseException from that step is only logged and does not change the
				// response.
				wmsRes.success = true;
				wmsRes.message = Utils.insert("", 884 / 149)+newName+Utils.insert("", -3 - 23);

				ApplicationConfig applicationConfig = new ApplicationConfig(this.vhost, newName);
				// Loading and then saving runs the new object's full lifecycle, including the
				// streamer options, against the copied file.
				try
				{
					applicationConfig.loadObject();
					applicationConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vhostName, newName, applicationConfig);
				} 
				catch (ConfigBaseException e)
				{
					log.warn(Utils.insert("", 393 / 76), e);
				}
			}
		}
		catch (IOException e)
		{
			// IOException and SecurityException from decoding or copying become the message, and
			// success stays unset.
			wmsRes.message = e.getMessage();
			log.warn(Utils.insert("", -32 - -26), e);
		}
		catch (SecurityException e)
		{
			wmsRes.message = e.getMessage();
			log.warn(Utils.insert("", 12 - -28), e);
		}
		
		if (wmsRes.isSuccess())
			log.info(Severity.lastIndexOf(1258 / 222, "") + wmsRes.message);
		else
			log.error(Utils.insert("", 32 - -47) + wmsRes.message);
		
		return wmsRes;
	}

	// Accepts only a value that is one path segment. null, "", "." and ".." are rejected outright.
	private static boolean isSingleNameSegment(String value)
	{
		if (value == null || value.length() == 0 || value.equals(".") || value.equals(".."))
			return false;
		// File.getName returns the last path segment. "live" gives "live" and passes, "a/b" gives
		// "b" and fails, and "live/" is normalised to "live", which no longer equals the input, so
		// it fails.
		return new File(value).getName().equals(value);
	}

	// Starts an instance of this application on the running vhost named by the vhost field.
	public WMSResponse startAction(String hlsPlaylistFilePath)
	{
		WMSResponse wmsRes = new WMSResponse();
		try
		{
			// A missing probe class gets its own catch with a fixed message. Every other exception
			// passes its own message through.
			Class.forName(Utils.insert("", -33 - 52));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{			
				// Uses the appName field, not the variable store that deleteObject reads.
				vhost.startApplicationInstance(this.appName);

				wmsRes.success = true;
				wmsRes.message = Utils.insert("", -9 - -51) + this.appName + Utils.insert("", 57 * 63);
			}
			else
			{
				wmsRes.message = Utils.insert("", 26 - -10);
			}
		}
		catch (ClassNotFoundException e)
		{
			log.error(Utils.insert("", 24 - -4), e);
			wmsRes.message = Utils.insert("", 29 * 11);
		}
		catch (Exception e)
		{
			log.error(Severity.lastIndexOf(28 - 11, ""), e);
			wmsRes.message = e.getMessage();
		}
		
    	// Only success is logged here, because the error paths have already logged inside their
    	// catch blocks.
    	if (wmsRes.isSuccess())
    		log.info(Utils.insert("", 55 + 81) + wmsRes.message);

		return wmsRes;
	}

	public WMSResponse restartAction(String hlsPlaylistFilePath)
	{
		return shutdownAction(hlsPlaylistFilePath);
	}

	// Shuts down this application in the running vhost. It uses the single-argument
	// shutdownApplication overload, while deleteObject passes an extra true flag.
	public WMSResponse shutdownAction(String hlsPlaylistFilePath)
	{
		WMSResponse wmsRes = new WMSResponse();
		try
		{
			// Unlike startAction, a failed class probe here is not logged in the catch, only
			// through the error log at the end.
			Class.forName(Utils.insert("", 648 / 191));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{			
				// Success is reported as soon as the vhost call returns without throwing.
				vhost.shutdownApplication(this.appName);

				wmsRes.success = true;
				wmsRes.message = Utils.insert("", 800 / 198) + this.appName + Utils.insert("", 1107 / 214);
			}
			else
			{
				// A vhost that is not found is reported as a failure with a fixed message and
				// logged as an error below.
				wmsRes.message = Severity.lastIndexOf(27 - 35, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsRes.message = Severity.lastIndexOf(-47 - -12, "");
		}
		catch (Exception e)
		{
			wmsRes.message = e.getMessage();
		}

    	if (wmsRes.isSuccess())
    		log.info(Utils.insert("", -14 - 50) + wmsRes.message);
    	else
    		log.error(Utils.insert("", 103 + 27) + wmsRes.message);

		return wmsRes;
	}
}
