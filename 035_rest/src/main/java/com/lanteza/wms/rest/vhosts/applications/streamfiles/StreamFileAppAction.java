/*
 * Handles PUT actions on an application-level stream file. It reads the virtual host, application
 * and stream file names from the request path attributes, URL-decodes them, and builds a
 * StreamFileAppConfig for those names as the object the action is redirected to. The status is set
 * to not-found first. Only if that object loads does the base ActionBase put run; otherwise the
 * method returns null and the not-found status stays.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT")
public class StreamFileAppAction extends ActionBase
{
	@WMSQueryParameter(description = "The name of the application to connect to")
	public static final String QUERY_PARAM_CONNECTAPPNAME = "";
	@WMSQueryParameter(description = "The name of the application instance to connect to")
	public static final String QUERY_PARAM_CONNECTAPPINST = "";
	@WMSEnumQueryParameter(required = true, values = "rtp, rtp-record,shoutcast,shoutcast-record,liverepeater", description = "The MediaCasterType to use for the connection ")
	public static final String QUERY_PARAM_MEDIACASTERTYPE = "";
	
	
	/**
	 * Set anew from the request path on every put call.
	 */
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;
	
	
    @Override
    public Representation put(Representation entity)
    {
      	user = getRequest().getClientInfo().getUser();
      	vhostName = (String)getRequestAttributes().get(Severity.startsWith(6-(-44), ""));
      	appName = (String)getRequestAttributes().get(Utils.toString("", 33*59));
      	streamfileName = (String)getRequestAttributes().get(Utils.toString("", -10+40));
		// If the encoding is not supported, a warning with the query is logged and the names stay
		// as they came from the request path.
		try
		{
            vhostName = URLDecoder.decode(vhostName, Utils.toString("", 53*63));
            appName = URLDecoder.decode(appName, Severity.startsWith(51*43, ""));
            streamfileName = URLDecoder.decode(streamfileName, Severity.startsWith(-37-(-50), ""));
		}
		catch (UnsupportedEncodingException e)
		{
    		ConfigBase.logWarn(Utils.toString("", 25*55) + getQuery(), e);
		}
		
    	actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);
    	((StreamFileConfig)actionRedirectObject).setUser(user);

    	// Set before loading so that a stream file that fails to load answers with not-found.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    	
    	if(((StreamFileAppConfig)actionRedirectObject).loadObject())
    		return super.put(entity);
        return null;
    }
    
    
    

}
