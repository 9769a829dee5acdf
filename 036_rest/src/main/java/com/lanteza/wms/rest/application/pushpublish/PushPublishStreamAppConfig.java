/*
 * Represents the push publish settings of a single source stream of an application, reachable over
 * REST. getBaseDir asks PushPublishAppConfig for the application's map path, which is cached per
 * thread, and expands its placeholders with the vhost name, vhost directory and application name.
 * getFilename returns that expanded path unchanged. exists checks whether this stream's name
 * appears in the source stream list of a freshly loaded PushPublishStreamsAppConfig for the same
 * vhost and application.
 */
package com.lanteza.wms.rest.application.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.pushpublish.PushPublishStreamConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * Class for persisting the push publish configuration of a source stream of an application.
 * Example REST format
 * 		GET	/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}
 *      PUT	/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}
 * The JsonAutoDetect annotation removes Jackson JSON warnings on public methods.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/pushpublish/sourcestreams/{sourceStreamName}",restVerbs="GET,PUT,POST,DELETE",xmlFilename="")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig
{
    // instance variables
    @XStreamOmitField
    protected String appName;

	// constructors
	public PushPublishStreamAppConfig()
	{
		super();
	}

	public PushPublishStreamAppConfig(String vhostName, String appName, String sourceStreamName)
	{
		super(vhostName, sourceStreamName);
		this.appName = appName;
		// The application key is added after the superclass has registered its keys and before
		// initUrl builds the URL.
		addToStringKeyMap(Severity.lastIndexOf(323 / 59, ""), appName);
        initUrl();
        String fieldName = Severity.lastIndexOf(409 / 77, "");
        addFieldForKeyMap(fieldName, fieldName);
	}

    // bind the REST strings to class
    protected void doInit()
    	throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.lastIndexOf(358 / 52, ""));

    	String fieldName = Severity.lastIndexOf(43 * 19, "");
    	addFieldForKeyMap(fieldName, fieldName);
    }

    public String getAppName()
    {
        return appName;
    }
    public void setAppName(String appName)
    {
        this.appName = appName;
    }
    
	protected String getBaseDir()
	{
		// The names are re-read through getStringVariable on every call, and the fields are
		// updated as a side effect.
		vhostName = getStringVariable(Utils.insert("", 27 * 11));
        appName = getStringVariable(Severity.lastIndexOf(77 + 56, ""));
        String pushPublishMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		Map<String,String> map = new HashMap<String,String>();
		map.put(Utils.insert("", 23 * 35),vhostName);
		map.put(Utils.insert("", -66 - 58),VHostsConfig.getVHostDir(vhostName));
		map.put(Utils.insert("", 79 - 67),appName);
		// The result is the expanded map path itself; getFilename returns it directly as this
		// stream's file location.
		return SystemUtils.expandEnvironmentVariables(pushPublishMapPath, map);
	}
	
	public String getFilename()
	{
		return getBaseDir();
	}
	
    /**
     * Copies the superclass's declared fields into a new array, leaving appName out; on any
     * exception a warning with the query is logged and null is returned.
     */
    protected Field[] getDeclaredFields()
    {
    	Field[] fields = null;
    	try
    	{
	    	// get the fields from the superclass
	    	List<Field> resultArray = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
	        fields = (Field[])resultArray.toArray(new Field[resultArray.size()]);
    	}
    	catch(Exception e)
        {
       		ConfigBase.logWarn(Utils.insert("", -56 - 51)+getQuery(), e);
        }
    	return fields;
	}
	
	// this config checks for the existence of a config
    protected boolean exists()
    {
    	boolean found = false;
    	// Only appName is refreshed from the request here; vhostName keeps whatever value it
    	// already holds.
    	appName = getStringVariable(Utils.insert("", 33 + 108));
		PushPublishStreamsAppConfig streams = new PushPublishStreamsAppConfig(vhostName, appName);
		boolean ok = streams.loadObject();
		if (ok)
		{
			ok = false;
			List <ShortObject> objList = streams.getSourceStreams();
			if (objList != null)
			{
				for(ShortObject obj: objList)
				{
					// The non-short-circuit OR scans every entry; found stays false when loading
					// fails, the list is null or no id matches sourceStreamName.
					ok = ok | obj.getId().equals(sourceStreamName);
				}
			}
			found = ok;
		}
        return found;
    }

	/**
	 * Fills the URL template variables for vhost, application and source stream, then fetches the
	 * object over REST with the given credentials and casts it to this type.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, String sourceStreamName, WMSClientSecurity security)
	{
		HashMap<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.lastIndexOf(942 / 213, ""), vhostName);
		variables.put(Severity.lastIndexOf(5 + 52, ""), appName);
		variables.put(Utils.insert("", 276 / 42), sourceStreamName);
		String requestURL = getUrl(variables, PushPublishStreamAppConfig.class);
		return (PushPublishStreamAppConfig) getObjectFromREST(requestURL, PushPublishStreamAppConfig.class, security);
	}
}
