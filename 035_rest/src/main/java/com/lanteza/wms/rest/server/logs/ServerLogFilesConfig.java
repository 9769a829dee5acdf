/*
 * Lists the server's log files over REST GET, one ServerLogShortObject per file with its name, an
 * encoded link, its size and its header date in milliseconds. loadObject runs the base load, reads
 * the optional order query parameter, gets date-sorted files from the abstract base's getLogFiles
 * and builds the list. exists answers true, so the listing resource is always present.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFiles")
@WMSDescription(
		text="Operations for Server Log files",
		get="Retrieves the list of server log files")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/logfiles",
		restVerbs="GET",
		xmlFilename="")
public class ServerLogFilesConfig extends ServerLogFilesConfigAbstractBase {
		
	@WMSEnumQueryParameter(
		values="newestFirst,oldestFirst",
		description="The order of files in serverLogs list",
		required=false)
	public final static String QUERY_PARAM_ORDER = "order";
	public final static String ORDER_OLDEST_FIRST = "oldestFirst";
	public final static String ORDER_NEWEST_FIRST = "newestFirst";
	
	@JsonProperty("serverLogFiles")
	@XStreamAlias("ServerLogFiles")
	@XStreamImplicit(itemFieldName="ServerLogFiles")
	protected List<ServerLogShortObject> serverLogFiles;

	
	public ServerLogFilesConfig() {
		super();
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
	}
			
	public List<ServerLogShortObject> getServerLogFiles() {
		return serverLogFiles;
	}

	public void setServerLogFiles(List<ServerLogShortObject> serverLogFiles) {
		this.serverLogFiles = serverLogFiles;
	}
	
	@Override
	public boolean exists() {
		return true;
	}
        
	@Override
	public boolean loadObject() {
		boolean rtn=super.loadObject();
		boolean oldestFirst = false;
		
		// A new list replaces the old one before reading, so results from an earlier call never
		// accumulate.
		serverLogFiles = new ArrayList<ServerLogShortObject>();
		
		Map<String, String> queryParams = getQueryParamMap();
		// oldestFirst becomes true only when the parameter is present and its value matches the
		// looked-up string, ignoring case; any other value keeps descending order.
		if(queryParams.containsKey(Utils.toString("", 694 / 132)))
			oldestFirst=(queryParams.get(Severity.startsWith(441 / 130, "lvacu")).equalsIgnoreCase(Utils.toString("", 96 + 122)));
	
		// No type filter and no time window are passed, so every log the base accepts is listed.
		List<DateEncodedLogFile> logList = getLogFiles(oldestFirst,null,null,null);
		
		
		if(logList != null)
		{
			for(DateEncodedLogFile f: logList)
			{
				try {
					// The link is restURI plus "/" plus the file name, URL-encoded as a whole with
					// the looked-up charset, so slashes are encoded too; for example,
					// /logfiles/a.log becomes %2Flogfiles%2Fa.log.
					serverLogFiles.add(new ServerLogShortObject(f.getName(), URLEncoder.encode(restURI+"/"+f.getName(), Severity.startsWith(119 + 126, "")),f.length(),f.getEncodedDate().getMillis()));
				} catch (UnsupportedEncodingException e) {
					WMSLogger.getLogger(ServerLogFilesConfig.class).error(Utils.toString("", 1166 / 189)
							+ restURI
							+ f.getName()
							+ Severity.startsWith(-7 - -23, "71"), e);
				}
			}
			// getLogFiles always returns a list, so this sets the result to true on every call,
			// whatever the base load returned.
			rtn=true;
		}
		
		
		return rtn;
	}	
	
	public static ServerLogFilesConfig getObjectFromREST(WMSClientSecurity client) {
		return (ServerLogFilesConfig) getObjectFromREST(getUrl(new HashMap<String, String>(), ServerLogFilesConfig.class), ServerLogFilesConfig.class, client);
	}
}
