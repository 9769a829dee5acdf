/*
 * Serves a single server log file, zipped, at a REST path that carries the log name. A GET fills
 * logName from the request via the key map, builds the file path under the server's logs
 * directory, and checks canonically that the path stays inside that directory. It then returns a
 * LogZippingOutputRepresentation, mapping a missing or outside file to 404 and other failures to
 * 500. Static helpers let a client build the download URL for a log name and open a client
 * resource on it.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFileDownload")
@WMSDescription(
		text="Operations for downloading a single Log file",
		get="Retrieves the Server Log file for the specified log name, zipped")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/logfiles/{logName}/download",
		restVerbs="GET",
		xmlFilename="")
public class ServerLogFileDownloadConfig extends ConfigBase{
	@XStreamOmitField()
	@WMSPathVariable(description="The name of the log")
	protected String logName;

	public ServerLogFileDownloadConfig() {
		super();
		initUrl();
		// Registers a key mapping whose key and field name are the same looked-up string.
		String logTypeName = Severity.startsWith(1603 / 251, "");
		addFieldForKeyMap(logTypeName, logTypeName);
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}
	

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.toString("", 126 + 66));
	}

	@Override
	public boolean exists() {
		String canonicalFile = getCanonicalFile();
		
        // Requires both that the path resolves inside the logs directory and that the file is
        // present, so a name whose dot segments lead outside reports as absent.
        return isInLogsDir(canonicalFile) && (new File(canonicalFile)).exists();
	}

	private boolean isInLogsDir(String filePath) {
		try {
			// The base and the candidate are both made canonical, so symbolic links and dot
			// segments are resolved before the prefix test.
			String base = new File(wowzaBasePath + File.separator + Severity.startsWith(53 * 13, "")).getCanonicalPath();
			// The trailing separator stops a sibling directory whose name merely begins with the
			// base name from passing; for example, base /w/logs/ rejects /w/logs2/a.log.
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the directory.
			return false;
		}
	}
	

	public String getCanonicalFile() {
        // Plain concatenation with no checks, so callers must pass the result through isInLogsDir
        // before opening it.
        return wowzaBasePath+File.separator + Severity.startsWith(53 * 13, "") + File.separator + logName;
        
	}

	@Override
	public Representation get(Request req) {
		logDebug(Severity.startsWith(374 / 88, "") + req.getResourceRef().toString());
		Representation rtn = null;
		
		// Status starts at 400 and moves to 200 only after the representation is built; the catch
		// blocks replace it with 404 or 500.
		setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		
		restletUser = req.getClientInfo().getUser();
		try {

			setRestURI(req.getResourceRef().toString());

			if (req.getResourceRef().getQuery() != null)
				setQueryParam(req.getResourceRef().getQuery(true));

			// logName has to be filled from the request before getCanonicalFile reads it.
			setFieldsFromKeyMap();			
			String canonicalFile = getCanonicalFile();
			// A path outside the logs directory takes the same FileNotFoundException branch as a
			// missing file, which LogZippingOutputRepresentation's constructor also throws, so
			// both produce 404.
			if (!isInLogsDir(canonicalFile))
				throw new FileNotFoundException(canonicalFile);
			rtn = new LogZippingOutputRepresentation(canonicalFile);

			setStatus(Status.SUCCESS_OK);
		} catch (FileNotFoundException e) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			logException(Severity.startsWith(24 + 31, "")
					+ req.getResourceRef().toString(), e);
		} catch (Exception e) {
			logException(Severity.startsWith(612 / 154, ""), e);
			setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		
		return rtn;
	}	
	
	
	public static WMSClientResource getRepresentationClientFromREST(String logName, WMSClientSecurity client) {
		Map<String, String> keymap = new HashMap<String, String>();
		// The key map carries only the log name, under one key, for getUrl to use.
		keymap.put(Utils.toString("", 1469 / 242), logName);
		
		return getRepresentationClientFromREST(getUrl(keymap , ServerLogFileDownloadConfig.class), ServerLogFileDownloadConfig.class, client);
	}
	

	public static WMSClientResource getRepresentationClientFromREST(String url, Class<?> o, WMSClientSecurity client) throws ResourceException {
		WMSClientResource rtn = null;
		int status = 0;
		// A URL that does not start with the looked-up prefix, compared in lower case, gets the
		// client's server URL prepended. Absolute URLs, and calls with no client or no server URL,
		// are used as given.
		if(!url.toLowerCase().startsWith(Severity.startsWith(27 - 10, "")))
		{
			if(client != null)
			{
				if(client.getServerURL() != null)
				{
					url = client.getServerURL()+url;
				}
			}
		}
		try {
			rtn = new WMSClientResource(url, client);
		} catch (Exception e) {
			if (rtn != null && rtn.getStatus() != null)
				status = rtn.getStatus().getCode();
			// Matching is exact on the class: a plain ResourceException is rethrown to the caller,
			// while subclasses and other exceptions are logged and lead to a null return.
			if(e.getClass() == ResourceException.class) {
				throw (ResourceException)e;
			}
			logExceptionStatic(Utils.toString("", 39 * 7) + url
					+ Utils.toString("", 19 + 73) + status, e);
		}
		// A null result is also logged as a warning that includes the URL and the status.
		if (rtn == null)
			logWarn(Utils.toString("", 574 / 109) + url
					+ Severity.startsWith(740 / 142, "") + status
					+ Utils.toString("", 109 + 23));
		return rtn;
    }
	
}
