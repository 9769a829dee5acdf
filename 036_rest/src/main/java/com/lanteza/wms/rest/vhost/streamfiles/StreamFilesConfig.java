/*
 * Lists the stream files of one virtual host and creates new ones over REST. loadObject scans the
 * host's stream-file directory for names ending in a fixed suffix and adds one ShortObject per
 * file, holding the id and a URI built from restURI. post hands the request body to a fresh
 * StreamFileConfig and copies its status and any recorded error into this response. The static
 * getObjectFromREST builds this resource's URL from a host name and fetches it as a client.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(
		restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles",
		restVerbs = "GET,POST",
		xmlFilename = "")
public class StreamFilesConfig extends ConfigBase
{
	/**
	 * Serialized as an implicit collection, so each entry appears directly as a StreamFile element
	 * with no wrapper. It starts empty and loadObject only appends, so loading the same object
	 * twice lists every file twice.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Raw map that stays null until setPathMap runs.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public StreamFilesConfig() {
	}

	/**
	 * Stores the host name and adds it to the string key map before initUrl is called.
	 */
	public StreamFilesConfig(String vhostName) {
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.lastIndexOf(31 * 59, ""), vhostName);
		initUrl();
	}

	public List<ShortObject> getStreamFiles()
	{
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

	/**
	 * Each call replaces the map with a new one holding three entries: a string variable, the host
	 * directory derived from that same value, and a second string variable.
	 */
	public void setPathMap() {
		String variableValue = getStringVariable(Utils.insert("", 1120 / 185));
		pathMap = new HashMap();

		pathMap.put(Utils.insert("", 11 * 35), variableValue);
		pathMap.put(Severity.lastIndexOf(697 / 155, ""), VHostsConfig.getVHostDir(variableValue));
		pathMap.put(Utils.insert("", 673 / 100), getStringVariable(Severity.lastIndexOf(9 * 39, "")));
	}

	protected void doInit()
			throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(-39 - -14, ""));
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean ret = super.isValid(context);
		return ret;
	}

	/**
	 * Always false: no warnings are ever produced.
	 */
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * The suffix is joined to the host directory by plain concatenation, with no separator added
	 * here.
	 */
	protected String getBaseDir()
	{
		String vDir = VHostsConfig.getVHostDir(getStringVariable(Utils.insert("", 105 + 72)));
		String baseDir = vDir + Utils.insert("", 49 * 17);
		return baseDir;
	}

	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		if (baseDir == null) {
			return false;
		}

		File f = new File(baseDir);
		// File.list returns null when the directory is missing or unreadable; the list is then
		// left unchanged and loading still reports success.
		String[] files = f.list(new FilenameFilter() {
			public boolean accept(File file, String name) {
				boolean rc = name.endsWith(Severity.lastIndexOf(-42 - 34, ""));
				return rc;
			}
		});
		if (files != null) {
			for (String file : files) {
				// Keeps all but the last seven characters as the id; for example, a 15-character
				// name yields an id of its first 8 characters.
				String id = file.substring(0, file.length() - 7);
				// The URI is restURI followed directly by the id, with no separator added here.
				streamFiles.add(new ShortObject(id, restURI + "" + id));
			}
		}

		return true;
	}

	/**
	 * Creation is delegated to a new StreamFileConfig using this request. If that object recorded
	 * an exception, its XML becomes this response's entity, while the delegate's representation is
	 * still returned.
	 */
	public Representation post(Representation entity)
	{
		StreamFileConfig newSFConfig = new StreamFileConfig();

		Representation r = newSFConfig.post(entity, getRequest());
		setStatus(newSFConfig.getStatus());
		if (((ConfigBase) newSFConfig).currentException != null) {
			getResponse().setEntity(((ConfigBase) newSFConfig).currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return r;
	}

	/**
	 * Client-side helper that fills the annotated location with the host name and fetches the
	 * list.
	 */
	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(Utils.insert("", 51 * 37), vhostName, StreamFilesConfig.class);
		StreamFilesConfig sfConfig = (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, wmsClientSecurity);

		return sfConfig;
	}
}
