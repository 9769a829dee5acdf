/*
 * Handles one source-stream entry, picked by index, in an application's push-publish stream list,
 * through GET, PUT, POST and DELETE. It has no XML file of its own: getFilename returns the map
 * directory, which is found through PushPublishAppConfig.getPushPublishMapPath and then expanded.
 * exists loads the application's PushPublishStreamsAppConfig and checks whether any listed stream
 * id equals the index. getDeclaredFields limits reflection to the fields declared by the direct
 * superclass.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)  
@XStreamAlias("PushPublishStream")
@WMSDescription(text = "Application PushPublish Stream", get = "Retrieves the specified PushPublish Stream configuration", 
put = "Updates the specified PushPublish Stream configuration", 
post = "Adds the specified PushPublish Stream configuration",
delete = "Deletes the specified PushPublish Stream configuration")
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{index}",
        restVerbs="GET,PUT,POST,DELETE",
        xmlFilename=""
        )


public class PushPublishStreamAppConfig extends PushPublishStreamConfig {
	/**
	 * Not written by XStream; getBaseDir and exists overwrite it from request variables.
	 */
	@XStreamOmitField protected String appName;
	
	/**
	 * The no-argument form is what PushPublishStreamsAppConfig.post creates before giving it its
	 * own key map.
	 */
	public PushPublishStreamAppConfig() {
		
	}
	
	
	/**
	 * The app name is put into the key map before initUrl; after that a separate field key is
	 * registered under one name used as both key and value.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, int index) {
		super(vhostName, index);
		this.appName=appName;
		addToStringKeyMap(Utils.toString("", 573/86),appName);
		initUrl();
		String keyName = Utils.toString("", -12- -9);
		addFieldForKeyMap(keyName, keyName);
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.toString("",55*41));
		String appName = Utils.toString("", 2+127);
		addFieldForKeyMap(appName, appName);
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	@Override
	protected String getBaseDir() {
		// The vhost and app names are refreshed from the request variables, and the app name is
		// checked before any path is built, so a bad name ends in 400 before the lookup.
		this.vhostName=getStringVariable(Utils.toString("", 39*49));
		this.appName=getStringVariable(Utils.toString("", 50+65));
		checkAppName(appName);
		
		// The lookup may load PushPublishAppConfig on a per-thread cache miss. The template it
		// returns is then expanded with the same three entries that
		// PushPublishAppConfig.saveObject uses.
		String pushPublishMapString = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		Map<String,String> props=new HashMap<String,String>();
		props.put(Severity.startsWith(412/134, ""), vhostName);
		props.put(Utils.toString("", 26+60), VHostsConfig.getVHostDir(vhostName));
		props.put(Severity.startsWith(17+26, ""), appName);
		pushPublishMapString=SystemUtils.expandEnvironmentVariables(pushPublishMapString, props);

		return pushPublishMapString;
	}

	/**
	 * Same rule as in PushPublishAppConfig: a null name passes, and a non-empty trimmed name that
	 * is not a single path element, or is "." or "..", throws 400.
	 */
	private static void checkAppName(String appName) {
		if (appName == null)
			return;
		String name = appName.trim();
		if (name.length() > 0 && (!new File(name).getName().equals(name) || name.equals(".") || name.equals("..")))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
	}
	
	@Override
	public String getFilename() {
		// The "file" is the expanded map directory itself, not a file inside it.
		return getBaseDir();
	}
	
	@Override
	protected Field[] getDeclaredFields() {
		
		Field[] declaredFields = null;
		try
		{
			// Only the direct superclass's own fields are returned, so fields declared here, such
			// as appName, are left out of the reflected set.
			List<Field> listOfFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			declaredFields = listOfFields.toArray(new Field[listOfFields.size()]);
		}
		catch(Exception e)
		{
			// On failure the warning is logged and null is returned.
			ConfigBase.logWarn(Severity.startsWith(59*27, "")+getQuery(),e);
		}
		return declaredFields;
    }
	
	@Override
	protected boolean exists() {

		boolean ret = false;

		// If we have an index into a list, then make sure it exists before we try to use it
		if(this.index != -1)
		{
			// Only the app name is refreshed from the request; vhostName keeps its current value.
			this.appName=getStringVariable(Utils.toString("", -42- -3));
			PushPublishStreamsAppConfig streams = new PushPublishStreamsAppConfig(this.vhostName, this.appName);
			// If the list fails to load, ret stays false and the entry counts as missing.
			ret = streams.loadObject();
			if(ret)
			{
				ret = false;
				if(streams.getSourceStreams()!=null)
				{
					for(ShortObject sourceStream: streams.getSourceStreams())
					{
						// Any listed id equal to the index in decimal makes ret true; for example,
						// index 2 matches id "2". An empty list leaves it false.
						ret |= sourceStream.getId().equals(this.index+"");
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Fills the vhost, app and index URL variables, with the index turned into a string, then
	 * builds the URL and fetches it through the base helper.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, int index, WMSClientSecurity security) {
		HashMap<String, String> restURLVariables=new HashMap<String, String>();
		restURLVariables.put(Utils.toString("", 35+104), vhostName);
		restURLVariables.put(Severity.startsWith(53*5, ""), appName);
		restURLVariables.put(Severity.startsWith(4-27, ""), index+"");
		
		String restURI=getUrl(restURLVariables, PushPublishStreamAppConfig.class);
		
		return (PushPublishStreamAppConfig) getObjectFromREST(restURI, PushPublishStreamAppConfig.class, security);
	}
	
}
