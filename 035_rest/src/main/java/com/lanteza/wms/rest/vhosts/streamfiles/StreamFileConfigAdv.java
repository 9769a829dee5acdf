package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

/**
 * The advanced settings of a vhost stream file ([vhost]/content/[name].stream). A stream file is not an
 * XML file: its settings are the options kept by StreamFileConfig, so this object only checks that the
 * file is there.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "VHost Advanced Stream File", get = "Retrieves the Advanced Stream File configuration", put = "Updates the Advanced Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The stream file name without the extension")
	protected String streamfileName;

	/**
	 * Values for the paths of the settings, filled by setPathMap; never written to XML.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public StreamFileConfigAdv()
	{
		super();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest("vhostName");
		addToStringKeyMapFromRequest("streamfileName");
		// setPathMap reads vhostName, so it runs after the request values are added.
		setPathMap();
	}

	/**
	 * Values that may be used in the paths of the stream file settings.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable("vhostName");
		pathMap = new HashMap();
		pathMap.put("vhostName", vhostName);
		pathMap.put("vhostConfigHome", VHostsConfig.getVHostDir(vhostName));
	}

	/**
	 * The directory of the stream files (ends with a separator).
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable("vhostName");
		// Same directory as StreamFileConfig, so both resources work on the same file.
		return VHostsConfig.getVHostDir(vhostName) + File.separator + "content" + File.separator;
	}

	@Override
	public String getFilename()
	{
		// E.g. the base directory plus cam1.stream, from xmlFilename {streamfileName}.stream.
		return getBaseDir() + getXMLFilename();
	}

	@Override
	protected boolean exists()
	{
		String filename = getFilename();
		return filename != null && new File(filename).exists();
	}

	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		File file = new File(filename);
		// Only the version (modification time) is read, as there are no advanced settings to load;
		// false when the file is missing.
		version = file.lastModified() + "";
		return file.exists();
	}
}
