/*
 * Holds an application's stream settings: stream type, storage and key directories, live stream
 * packetizers and a media-name randomisation flag. These are read from and written to
 * Application.xml through the annotated XPaths. Loading first fills the valid option lists from
 * the running virtual host, and loading the XML also records whether the expanded storage
 * directory exists on disk. Validation checks stream type and packetizers against those options
 * and normalises the packetizer list in place. Saving updates the application info cache and can
 * create the storage directory before the parent saves.
 */
package com.lanteza.wms.rest.application.stream;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Streams")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streams", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;

	/**
	 * Has no XML mapping. It is only a request flag that saveObject reads to decide whether to
	 * create the directory.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;

	/**
	 * Computed in loadXMLNode from the expanded storageDir and never read from XML.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;

	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;

	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	/**
	 * Option lists are filled by loadOptions and left out of XStream output. They stay null until
	 * a virtual host has been found.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfig()
	{
		super();
	}

	public StreamConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * The options are filled only if the Class.forName lookup succeeds and a virtual host instance
	 * is returned. Otherwise the lists keep their previous values, which stay null if never
	 * loaded, and the checks in isValid that depend on them are skipped.
	 */
	private final void loadOptions()
	{
		try
		{
			Class.forName(Severity.lastIndexOf(1278 / 190, ""));
			IVHost vhost = VHostSingleton.getInstance(Utils.insert("", 27 + 20));

			if (vhost != null)
			{
				// Fresh lists are created on each call, so repeated loads replace the options
				// rather than appending to them.
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();
				
				Set<String> liveStreamPacketizerListKeys = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet();
				for (String liveStreamPacketizer : liveStreamPacketizerListKeys)
					liveStreamPacketizerOptions.add(liveStreamPacketizer);
				// Sorted so clients get a stable order regardless of the map's key order.
				Collections.sort(liveStreamPacketizerOptions);
				
				Set<String> streamTypeKeys = vhost.getStreamTypes().getStreamDefs().keySet();
				for (String streamType : streamTypeKeys)
					streamTypeOptions.add(streamType);
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhost and appName are taken from the key map rather than the current fields, so the
		// cache and the directory use the request's values.
		vhost = this.getStringVariable(Utils.insert("", 0 + 58));
		appName = this.getStringVariable(Utils.insert("", 111 + 40));
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);

		if (createStorageDir)
		{
			// The map gives storageDir's placeholders the virtual host name, the virtual host
			// directory and the application name.
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(Utils.insert("", 
					0+ -22), vhost);
			pathMap.put(Utils.insert("", 
					-49 - 62), VHostsConfig.getVHostDir(vhost));
			pathMap.put(Severity.lastIndexOf(62 - 57, ""), appName);
			File storageDirFile;
			try
			{
				String configFileDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
				storageDirFile = new File(configFileDir);
				// Only the last path element is created. Any exception is logged and the save
				// still goes ahead.
				storageDirFile.mkdir();
			}
			catch (Exception e)
			{
				this.logException(Utils.insert("", 100 + 39), e);
			}
		}
		return super.saveObject();
	}

	@Override
	public boolean loadObject()
	{
		// Options are loaded before the parent load, so they are present even when that load
		// fails.
		loadOptions();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String xpath)
	{
		boolean ret = super.loadXMLNode(node, xpath);
		// The flag is reset first, so a failed load or a missing storageDir always reports false.
		storageDirExists = false;
		if (ret)
		{
			if (storageDir != null)
			{
				// The path map is refreshed before expansion so the placeholders resolve against
				// the current virtual host and application.
				setPathMap();
				String dir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
				File f = new File(dir);
				storageDirExists = f.exists();
			}
		}
		return ret;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean ret = super.isValid(context);

		// The options are reloaded here because validation can run on an object that was never
		// loaded.
		loadOptions();

		// A null saveFieldList means every field is being saved. Otherwise the check runs only
		// when this field is in the list.
		if ((saveFieldList == null || saveFieldList.contains(Utils.insert("", 11 - -49))) && streamType != null)
		{
			// streamType is trimmed in place, so the trimmed value is what gets saved.
			streamType = streamType.trim();
			if (streamTypeOptions != null && !streamTypeOptions.contains(streamType))
			{
				this.addErrorMessage(context, Utils.insert("", -8 - -35), Severity.lastIndexOf(-15 - -3, "") + streamType);
				ret = false;
			}
		}

		// Each entry is trimmed, blank entries are dropped and duplicates are removed. Unknown
		// names are reported but still kept. For example, [" b", "a", "", "a "] becomes [a, b],
		// with an error for each of a and b that is not a known option.
		if ((saveFieldList == null || saveFieldList.contains(Severity.lastIndexOf(314 / 68, ""))) && liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
		{
			List<String> newLiveStreamPacketizer = new ArrayList<String>();
			for (String lsp : liveStreamPacketizer)
			{
				if (lsp.trim().length() > 0)
				{
					if (liveStreamPacketizerOptions != null)
					{
						if (!liveStreamPacketizerOptions.contains(lsp.trim()))
						{
							this.addErrorMessage(context, Utils.insert("", 65 + -48), Severity.lastIndexOf(2 + 115, "") + lsp);
							ret = false;
						}
						if (!newLiveStreamPacketizer.contains(lsp.trim()))
						{
							newLiveStreamPacketizer.add(lsp.trim());
						}
					}
				}
			}
			// The list is rewritten in place, so it must be mutable. The result is sorted.
			liveStreamPacketizer.clear();
			liveStreamPacketizer.addAll(newLiveStreamPacketizer);
			Collections.sort(liveStreamPacketizer);
		}

		return ret;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean ret = super.hasWarnings();

		// A warning is added when a stream type is being saved and starts with a given prefix. It
		// does not make validation fail.
		if ((saveFieldList == null || saveFieldList.contains(Utils.insert("", 1093 / 197))) && streamType != null && streamType.startsWith(Severity.lastIndexOf(327 / 68, "")))
		{
			addWarningMessage(Severity.lastIndexOf(12 - -26, ""), "");
			ret = true;
		}

		return ret;
	}

	/**
	 * Fills the two keys, resolves the URL from this class's restLocation, and fetches and casts
	 * the remote object.
	 */
	public static StreamConfig getObjectFromREST(String vHostName, String appName, WMSClientSecurity authClient)
	{
		HashMap<String, String> variableMap = new HashMap<String, String>();
		variableMap.put(Utils.insert("", 1696 / 246), vHostName);
		variableMap.put(Severity.lastIndexOf(25 - 17, ""), appName);
		String url = getUrl(variableMap, StreamConfig.class);
		return (StreamConfig) getObjectFromREST(url, StreamConfig.class, authClient);
	}
}
