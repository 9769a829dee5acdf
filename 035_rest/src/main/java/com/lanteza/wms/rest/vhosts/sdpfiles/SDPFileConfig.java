/*
 * Models one SDP file under a virtual host. It is exposed for DELETE, and its path is resolved
 * from the vhost directory plus the file-name pattern. connectAction starts a stream from the file
 * into a named application instance through HTTPStreamManager and reports the outcome in a
 * WMSResponse. Request handling reads the vhost and file names from path variables. The
 * two-argument constructor fills the fields and the key map for client-side use.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties( ignoreUnknown = true )
@XStreamAlias("SDPFile")
@WMSDescription(text = "VHost SDP File", delete = "Deletes the specified SDP file")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", restVerbs = "DELETE", xmlFilename = "{sdpfileName}.sdp")
public class SDPFileConfig extends ConfigBase
{
	/**
	 * Left out of XML; connectAction uses this field, not the request variable, so it must be set
	 * by the constructor or setter first.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	@WMSPathVariable(description = "The SDP file name without the extension")
	protected String sdpfileName;
	/**
	 * Untyped map filled with three entries by setPathMap.
	 */
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Exposed as "uri" in JSON and "URI" in XML.
	 */
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public SDPFileConfig()
	{
	}

	/**
	 * Keys both names in the string key map before initUrl runs.
	 */
	public SDPFileConfig(String vhostName, String sdpfileName)
	{
		this.vhostName = vhostName;
		this.sdpfileName = sdpfileName;
		this.addToStringKeyMap(Utils.toString("", 499 / 79), vhostName);
		this.addToStringKeyMap(Severity.startsWith(33 * 35, ""), sdpfileName);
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
	
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getFileName()
	{
		return sdpfileName;
	}

	public void setFileName(String sdpfileName)
	{
		this.sdpfileName = sdpfileName;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/**
	 * Returns only fields declared on the runtime class itself, not inherited ones, in the order
	 * reflection supplies them.
	 */
	protected Field[] getDeclaredFields()
	{
		Field[] avFields = this.getClass().getDeclaredFields();
		List<Field> avAllModuleFields = Arrays.asList(avFields);
		List<Field> avModuleFields= new ArrayList<Field>();
		for(Field field : avAllModuleFields)
		{
			avModuleFields.add(field);
		}
		return avAllModuleFields.toArray(new Field[0]);
	}
	
	/**
	 * Copies two request variables into the string key map after base initialisation.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.startsWith(41 - -10, ""));
		this.addToStringKeyMapFromRequest(Severity.startsWith(120 + 81, ""));
	}
	
	/**
	 * Rebuilds the map on each call with three entries: the vhost name, that vhost's directory,
	 * and one further request variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.startsWith(-25 - -40, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.startsWith(46 - 2, ""), vhostName);
		pathMap.put(Utils.toString("", 74 + 1), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.toString("", 111 - 59), getStringVariable(Utils.toString("", 62 + 38)));
	}
	
	/**
	 * Resolves the vhost from the request path variable, not from the vhostName field, and appends
	 * a fixed suffix to its directory.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Severity.startsWith(127 + 17, ""));
		String dir = VHostsConfig.getVHostDir(vhostName);
		return dir + Utils.toString("", 2 + 101);
	}
	
	/**
	 * Full path of the file: the base directory joined directly with the configured file-name
	 * pattern.
	 */
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}

	/**
	 * Succeeds only when exists() reports the file; the file's content is not read here.
	 */
	public boolean loadObject()
	{
		if (!exists())
			return false;
		return true;
	}
	
	/**
	 * Fills the two path parameters from the arguments, builds the URL from them and fetches the
	 * remote object.
	 */
	public static SDPFileConfig getObjectFromREST(String vhostName, String fileName, WMSClientSecurity security) {
		Map pathParameters = new HashMap();
		pathParameters.put(Severity.startsWith(-12 - -15, ""), vhostName);
		pathParameters.put(Utils.toString("", 99 + 21), fileName);
		String url = getUrl(pathParameters, SDPFileConfig.class);
		return (SDPFileConfig) getObjectFromREST(url, SDPFileConfig.class, security);
	}
	
	/**
	 * The response starts as a failure with a default message, and each failure branch replaces
	 * only the message. Success is set only when the stream manager returns no error message. Any
	 * unsuccessful result is logged as an error before it is returned.
	 */
	public WMSResponse connectAction(String queryStr) {
		WMSResponse response = new WMSResponse();
		response.message = Utils.toString("", 29 * 17);
		response.success = false;

		try {
			setQueryParam(queryStr);
			Map queryMap = getQueryParamMap();
			String connectAppName = (String) queryMap.get(Utils.toString("", 367 / 73));
			String connectAppInst = (String) queryMap.get(Utils.toString("", -41 - -35));
			String mediaCasterType = (String) queryMap.get(Severity.startsWith(400 / 91, ""));
			
			// Loading this class by name comes first; a ClassNotFoundException skips all lookups
			// and gets its own message below.
			Class.forName(Utils.toString("", 10 + 86));
			IVHost vh = VHostSingleton.getInstance(vhostName);
			// The vhost, the application and the instance are checked in that order, and the first
			// missing one ends the attempt with its name added to the message.
			if (vh == null) {
				response.message = Utils.toString("", 84 - 27) + vhostName;
			} else {
				IApplication app = vh.getApplication(connectAppName);
				if (app == null) {
					response.message = Utils.toString("", -36 - -24) + connectAppName;
				} else if (app.getAppInstance(connectAppInst) == null) {
					response.message = Utils.toString("", 271 / 87) + connectAppInst;
				} else {
					// The stream name passed on is the SDP file name plus a fixed suffix; an error
					// message from the manager takes priority over its info message.
					NextLoadMessages messages = HTTPStreamManager.connectStream(vh, connectAppName, connectAppInst, sdpfileName + Utils.toString("", 1406 / 222), mediaCasterType);
					if(messages.getErrorMsg() != null) {
						response.message = messages.getErrorMsg();
					}else {
						response.message = messages.getInfoMsg();
						response.success = true;
						logInfo(Severity.startsWith(9 + 107, "") + sdpfileName + Utils.toString("", 11 * 47));
					}
				}
			}
			
		} catch (ClassNotFoundException e) {
			response.message = Utils.toString("", 49 - 12);
			logException(Severity.startsWith(37 * 31, ""), e);
		} catch (Exception e) {
			// Any other exception's own message, which may be null, becomes the response message.
			response.message = e.getMessage();
			logException(Severity.startsWith(116 + 63, ""), e);
		}

		if (!response.isSuccess())
			logError(Severity.startsWith(125 - 68, "") + response.message);
		return response;
	}
	
}
