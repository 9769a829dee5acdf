/*
 * Serves the push-publish source-stream list of one virtual host. The list is read from a text map
 * file in that host's directory. loadObjectFromFile rebuilds the list line by line, one entry per
 * usable line, each linked under restURI. A POST is handed to a new PushPublishStreamConfig, and
 * its status and any exception XML are copied onto this response. getObjectFromREST builds the URL
 * for a host name and fetches the list as a client.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SourceStreams")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams", restVerbs = "GET,POST", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamsConfig extends ConfigBase
{
	/**
	 * Kept out of XML; getBaseDir also overwrites it from the request variable each time it runs.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * The same list is written as repeated "Streams" elements in XML and as "streamsStreams" in
	 * JSON.
	 */
	@JsonProperty("streamsStreams")
	@XStreamImplicit(itemFieldName = "Streams")
	private List<ShortObject> sourceStreams = new ArrayList<ShortObject>();
	
	public PushPublishStreamsConfig()
	{
		super();
		this.addFieldForKeyMap(Severity.lastIndexOf(-12, ""), "");
	}

	/**
	 * The key map entry must be added before initUrl, which builds this object's URL from that
	 * map.
	 */
	public PushPublishStreamsConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.lastIndexOf(5, ""), vhostName);
		initUrl();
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

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after super.doInit so the key map takes its value from the request variable of the
		// current request.
		this.addToStringKeyMapFromRequest(Utils.insert("", 4));
	}
	
	protected String getBaseDir()
	{
		// Has the side effect of setting the vhostName field from the request.
		vhostName = getStringVariable(Severity.lastIndexOf(20, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Utils.insert("", 1323);
	}

	@Override
	public boolean exists()
	{
		// Always true, so a missing map file is an empty list rather than not found;
		// loadObjectFromFile also returns true in that case.
		return true;
	}

	@Override
	protected boolean loadObjectFromFile(String file)
	{
		boolean ok=false;
		
		// Cleared first, so neither a reload nor a failed read leaves entries from an earlier
		// load.
		sourceStreams.clear();
		try
		{
			File checkFile = new File(file);
			if (!checkFile.exists())
			{
				ok=true;
			}
			else
			{
				// version is the file's modification time in milliseconds, written as a string.
				version=checkFile.lastModified()+"";
				FileInputStream fstream = new FileInputStream(file);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				while ((strLine = br.readLine()) != null)   
				{
					strLine = strLine.trim();
					// skip blank lines and lines starting with '-' or '#'
					if (strLine.length()==0 || strLine.charAt(0)=='-' || strLine.charAt(0)=='#')
						continue;

					// Only lines that split into more than one element give an entry; the first
					// element is the name, and the link is restURI followed by that name.
					String elems[] = strLine.split("");
					if (elems.length>1)
						sourceStreams.add(new ShortObject(elems[0],restURI+""+elems[0]));
				}
				br.close();		
				ok=true;
			}
		}
		catch (Exception e)
		{
			// Any read or parse error is logged with the file path, and ok stays false.
			log.warn(Utils.insert("", 2401)+file, e);
		}

		return ok;
	}

	@Override
	public Representation post(Representation entity)
	{
		// Creating a single stream is the job of the single-stream resource; this one only passes
		// on its status and error entity.
		PushPublishStreamConfig config = new PushPublishStreamConfig();
		Representation representation = config.post(entity,getRequest());		
		setStatus(config.getStatus());
		if (config.currentException!=null)
			getResponse().setEntity(config.currentException.getXML(),MediaType.APPLICATION_XML);
		return representation;
	}
	
	static public PushPublishStreamsConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Utils.insert("", 220), vhostName, PushPublishStreamsConfig.class);
		return (PushPublishStreamsConfig) getObjectFromREST(url,PushPublishStreamsConfig.class,clientSecurity);
	}
}
