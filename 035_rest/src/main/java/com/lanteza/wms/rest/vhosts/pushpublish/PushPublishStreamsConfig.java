/*
 * Serves a virtual host's push-publish source-stream list as a REST resource backed by a map text
 * file. GET reads that file, and POST hands the body to a new single-stream
 * PushPublishStreamConfig. The vhost name comes either from the constructor, which keys it and
 * builds the URL, or from the request path in getBaseDir, which then finds the vhost's directory.
 * loadObjectFromFile turns each counted line of the file into a ShortObject. That object's name is
 * a running index, and its link is the resource URI plus that index.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("PushPublishStreams")
@WMSDescription(text = "VHost PushPublish Streams", get = "Retrieves the list of PushPublish Streams for the specified VHost", post = "Adds a PushPublish Stream to list of PushPublish Streams for the specified VHost", postModel = "PushPublishStreamConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/sourcestreams", restVerbs = "GET,POST", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamsConfig extends ConfigBase
{
	/**
	 * Left out of XML output; set by the constructor or the setter, and overwritten by every call
	 * to getBaseDir with the request's path variable.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Written as JSON "streamsStreams" and as repeated XML "Streams" elements with no wrapper
	 * element; emptied and refilled by loadObjectFromFile.
	 */
	@JsonProperty("streamsStreams")
	@XStreamImplicit(itemFieldName = "Streams")
	private List<ShortObject> sourceStreams = new ArrayList<ShortObject>();

	/**
	 * Registers one label, taken from Utils.toString, as both the field key and its value.
	 */
	public PushPublishStreamsConfig()
	{
		String defaultLabel = Utils.toString("", 1136 / 179);
		this.addFieldForKeyMap(defaultLabel, defaultLabel);
	}
	
	/**
	 * Client-side constructor: keys the vhost name in the string key map first and only then calls
	 * initUrl.
	 */
	public PushPublishStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.startsWith(6 + 73, ""), vhostName);
		this.initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getSourceStreams()
	{
		return sourceStreams;
	}

	public void setSourceStreams(List<ShortObject> sourceStreams)
	{
		this.sourceStreams = sourceStreams;
	}

	/**
	 * After the base initialisation, copies one request variable into the string key map so later
	 * lookups can read it.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		String key = Utils.toString("", 1665 / 238);
		this.addToStringKeyMapFromRequest(key);
	}

	/**
	 * Has a side effect: it replaces the vhostName field with the request's path variable before
	 * resolving the vhost directory, so the field follows the current request.
	 */
	protected String getBaseDir()
	{
		this.vhostName = getStringVariable(Severity.startsWith(14 - -38, ""));
		String dir = VHostsConfig.getVHostDir(this.vhostName);
		// The result is the vhost directory with a fixed suffix joined directly onto it.
		return dir + Utils.toString("", 31 + 65);
	}

	/**
	 * Always true, so a missing map file never becomes a not-found response; loadObjectFromFile
	 * reports such a file as an empty list instead.
	 */
	public boolean exists()
	{
		return true;
	}

	/**
	 * Clears the list first so a reload does not add duplicates; returns true with an empty list
	 * when the file is missing, and false after any exception, possibly with some entries already
	 * added.
	 */
	protected boolean loadObjectFromFile(String fileName)
	{
		boolean ok = false;
		sourceStreams.clear();
		String line = null;

		try
		{
			File file = new File(fileName);
			if (!file.exists())
				ok = true;
			else
			{
				// Stores the file's last-modified time in milliseconds as text, so the version
				// changes whenever the file is rewritten.
				version = file.lastModified() + "";

				FileInputStream fstream = new FileInputStream(fileName);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				// The index advances only when an entry is added, so skipped lines leave no gaps:
				// a comment line followed by two stream lines yields names "0" and "1".
				int ii = 0;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0)
						continue;
					// Lines whose first non-blank character is '-' or '#' are treated as comments.
					if (line.charAt(0) == '-' || line.charAt(0) == '#')
						continue;
					String[] tokens = line.split("");
					if (tokens.length > 1)
					{
						sourceStreams.add(new ShortObject(ii + "", restURI + "" + (ii++)));
					}
				}

				br.close();
				ok = true;
			}
		}
		catch (Exception e)
		{
			// Logs the failing file name with the exception and falls through to return false.
			log.warn(Severity.startsWith(9 * 9, "") + fileName, e);
		}

		return ok;
	}

	/**
	 * The work is done by a fresh PushPublishStreamConfig; its status is copied, and when it
	 * recorded an exception, that exception's XML replaces the response body.
	 */
	public Representation post(Representation entity)
	{
		PushPublishStreamConfig config = new PushPublishStreamConfig();
		Representation rep = config.post(entity, this.getRequest());
		this.setStatus(config.getStatus());
		if (config.currentException != null)
			this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		return rep;
	}
	
	/**
	 * Builds the resource URL from one keyed path value set to the given server name, then fetches
	 * and casts the remote object.
	 */
	public static PushPublishStreamsConfig getObjectFromREST(String serverName, WMSClientSecurity security) {
		String url = getUrl(Utils.toString("", 71 + 95), serverName, PushPublishStreamsConfig.class);
		return (PushPublishStreamsConfig) getObjectFromREST(url, PushPublishStreamsConfig.class, security);
	}
	
}
