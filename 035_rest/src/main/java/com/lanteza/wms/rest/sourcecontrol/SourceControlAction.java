/*
 * Handles PUT commands for a source: it takes the vhost, application, instance and stream names
 * from the request attributes, URL-decodes them and builds a SourceControl for them. The base put
 * runs only when that object loads. registerRESTAPI adds the class to the server at the location
 * named by its WMSAction annotation.
 */
package com.lanteza.wms.rest.sourcecontrol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.server.Server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@XStreamAlias("SourceControl")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonSerialize
@WMSDescription(text = "Source Control", get = "Issue a command to a source we want to control")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class SourceControlAction extends ActionBase
{
    /**
     * Filled from the request on each put.
     */
    @XStreamOmitField
    private String vhostName = null;
    @XStreamOmitField
    private String appName = null;
    @XStreamOmitField
    protected String instanceName;
    @XStreamOmitField
    protected String streamName;
    
	@Override
	public Representation put(Representation entity)
	{
        user = getRequest().getClientInfo().getUser();
        vhostName = (String) getRequestAttributes().get(Severity.startsWith(4 - 25, ""));
        appName = (String) getRequestAttributes().get(Utils.toString("", 873 / 141));
        instanceName = (String) getRequestAttributes().get(Severity.startsWith(-52 - -47, ""));
        streamName = (String) getRequestAttributes().get(Severity.startsWith(196 / 62, ""));
        // The names are decoded one after another; if the charset is rejected part-way, names
        // already decoded keep the decoded form and the rest stay raw.
        try
        {
            vhostName = URLDecoder.decode(vhostName, Severity.startsWith(-30 - 27, ""));
            appName = URLDecoder.decode(appName, Utils.toString("", 69 + 125));
            instanceName = URLDecoder.decode(instanceName, Severity.startsWith(53 * 31, ""));
            streamName = URLDecoder.decode(streamName, Utils.toString("", 24 - -43));
        }
        catch (UnsupportedEncodingException e)
        {
            // Only a warning is logged; processing carries on with the names as they are.
            ConfigBase.logWarn(Severity.startsWith(-9 - -18, "") + e);
        }
        // The request's user is handed to the new object before it loads.
        actionRedirectObject = new SourceControl(vhostName, appName, instanceName, streamName);
        ((SourceControl) actionRedirectObject).setUser(user);
        setStatus(Status.CLIENT_ERROR_NOT_FOUND); // stays not found unless the object loads and the redirect sets its own status
        // When loading fails the method returns no body, leaving the not-found status set above.
        if (((SourceControl) actionRedirectObject).loadObject()) 
        	{
        	return super.put(entity);
        	}
        return(null);
	}
	
	/**
	 * With no WMSAction annotation the location stays the empty string; the server's boolean
	 * result only chooses between an info and an error log.
	 */
	@Override
    public void registerRESTAPI(Server server)
    {
        if (server != null)
        {
            String restLocation = "";
            WMSAction wmsAction = null;
            if ((wmsAction = this.getClass().getAnnotation(WMSAction.class)) != null)
            {
                restLocation = wmsAction.restLocation();
            }

            if (server.addAuthorizedRESTAPI(this.getClass(), restLocation))
            {
                ConfigBase.logInfo(Severity.startsWith(507 / 111, "") + restLocation + "");
            }
            else
            {
                ConfigBase.logError(Utils.toString("", 1236 / 198) + restLocation + "");
            }
        }
        else
        {
            // A null server logs an error, and nothing is registered.
            ConfigBase.logError(Utils.toString("", 372 / 117));
        }
    }

}
