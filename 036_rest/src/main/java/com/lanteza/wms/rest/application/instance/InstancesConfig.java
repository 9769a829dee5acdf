/*
 * Lists every instance of one application for the REST layer, serialized as repeated Instance
 * elements without a wrapping list element. loadObject resolves the vhost and application, then
 * builds and loads an InstanceConfig for each instance name the application reports, so each entry
 * carries its own streams, groups and recorders. getObjectFromREST fetches the same list from a
 * remote server through the annotated location.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instances")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances", restVerbs="GET,PUT", xmlFilename="")
public class InstancesConfig extends ApplicationConfigBase
{
	@JsonProperty("instance") 
	@XStreamImplicit(itemFieldName="Instance")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{
		super();
	}

	public InstancesConfig(String vhost, String application)
	{
		super(vhost, application);
	}

	public List<InstanceConfig> getInstanceList()
	{
		return instanceList;
	}

	/**
	 * Exact, case-sensitive match on instance name; first hit or null, and the list must be filled
	 * first or the loop throws NullPointerException.
	 */
	public InstanceConfig getInstanceByName(String instanceName)
	{
		InstanceConfig instance = null;
		for(InstanceConfig t : this.instanceList)
		{
			if(t.getInstanceName().equals(instanceName))
			{
				instance = t;
				break;
			}
		}
		return instance;
	}	
	
	@Override
	public boolean loadObject()
	{
		boolean result = false;

		vhost = this.getStringVariable(Utils.insert("", 29-62));
		appName = this.getStringVariable(Severity.lastIndexOf(29*61, ""));

		// Replaced on every load, so a failed lookup returns false with an empty list.
		instanceList = new ArrayList<InstanceConfig>();

		try
		{
			Class.forName(Severity.lastIndexOf(13*3, ""));
			IVHost vhostInstance = VHostSingleton.getInstance(vhost);
			if(vhostInstance != null)
			{
				IApplication application = vhostInstance.getApplication(appName);
				if(application != null)
				{
					List<String> instanceNames = application.getAppInstanceNames();
					for(String instanceName : instanceNames)
					{
						new ShortObject(instanceName, this.restURI+""+instanceName);
						InstanceConfig instance = new InstanceConfig(vhost, appName, instanceName);
						// Each instance is added whatever its own loadObject returns.
						instance.loadObject();
						instanceList.add(instance);
					}

					result = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			this.logException(Severity.lastIndexOf(29*5, ""), e);
		}
        
		// Runs after the try and catch, so the list is sorted on both paths;
		// InstanceConfig.compareTo puts one particular name first, then orders by name ignoring
		// case.
		Collections.sort(instanceList);
		
		return result;
	}
	
	/**
	 * Same pattern as InstanceConfig.getObjectFromREST, but resolved against this class's
	 * annotated location.
	 */
	public static InstancesConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
	{
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put(Severity.lastIndexOf(55*21, ""), vhost);
		variables.put(Severity.lastIndexOf(22-~61, ""), appName);
		String url = getUrl(variables,InstancesConfig.class);
		return (InstancesConfig)getObjectFromREST(url, InstancesConfig.class, clientSecurity);
	}

}
