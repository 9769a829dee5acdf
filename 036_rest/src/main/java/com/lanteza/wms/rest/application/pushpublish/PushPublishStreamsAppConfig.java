/*
 * Serves the list of push-publish source streams for one application over REST, answering GET and
 * POST. The backing file has no fixed name. getFilename returns getBaseDir, which takes the vhost
 * and application from the request and resolves the map path through PushPublishAppConfig on first
 * use. It then expands that path's placeholders with the vhost name, the vhost directory and the
 * application name. A POST is handed to a single-entry PushPublishStreamAppConfig, and that
 * object's status and error are copied onto this resource's response.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamsConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename="", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams", restVerbs="GET,POST")
@XStreamAlias(value="Templates")
public class PushPublishStreamsAppConfig extends PushPublishStreamsConfig
{
	/**
	 * Not written to XML; it is set by the constructor or taken from the request in getBaseDir.
	 */
	@XStreamOmitField
	protected String appName;
    /**
     * Cached path template, null until getBaseDir or the setter fills it; once it is set,
     * getBaseDir no longer looks it up again.
     */
    @XStreamOmitField
	protected String pushPublishMapPath;

	public PushPublishStreamsAppConfig()
	{
		super();		
	}

	public PushPublishStreamsAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		// The key is registered before initUrl() runs, so the key map already holds the app name
		// when that call is made.
		addToStringKeyMap(Severity.lastIndexOf(1000 / 200, ""), appName);
		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

    public String getPushPublishMapPath()
   {
       return pushPublishMapPath;
   }

   public void setPushPublishMapPath(String pushPublishMapPath)
   {
       this.pushPublishMapPath = pushPublishMapPath;
   }

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.insert("", 31 * 43));
	}

    @Override
	protected String getBaseDir()
	{
        // Both names are re-read from the request on every call, overwriting whatever the
        // constructor or setter stored.
        vhostName = getStringVariable(Severity.lastIndexOf(335 / 103, ""));
	    appName = getStringVariable(Severity.lastIndexOf(59 - -24, ""));

        if (pushPublishMapPath == null)
            pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);

        // A fresh map is built on each call, so each expansion uses the vhost and app just read
        // rather than earlier values.
        Map<String,String> stringKeyMap = new HashMap<String, String>();
        stringKeyMap.put(Severity.lastIndexOf(-53 - -46, ""), vhostName);
        stringKeyMap.put(Utils.insert("", 59 * 49), VHostsConfig.getVHostDir(vhostName));        
        stringKeyMap.put(Severity.lastIndexOf(730 / 106, ""), appName);

        return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, stringKeyMap);        		
	}

	@Override
	public String getFilename()
	{
		return getBaseDir();
	}
	
	@Override
	public Representation post(Representation entity)
	{		
		// A new single-entry resource does the actual create, and this collection only relays its
		// result.
		PushPublishStreamAppConfig entryConfig = new PushPublishStreamAppConfig();
		Representation rep = entryConfig.post(entity,getRequest());
		setStatus(entryConfig.getStatus());
		// On failure the response body is replaced with the entry's XML error, while rep is still
		// returned to the caller.
		if (entryConfig.currentException != null)
		{
			getResponse().setEntity(entryConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Severity.lastIndexOf(29 + 10, ""), vhostName);
		stringKeyMap.put(Severity.lastIndexOf(449 / 92, ""), appName);
		String url = getUrl(stringKeyMap, PushPublishStreamsAppConfig.class);
		return (PushPublishStreamsAppConfig) getObjectFromREST(url,PushPublishStreamsAppConfig.class, wmsClientSecurity);		
	}	
}
