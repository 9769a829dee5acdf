/*
 * Serves a GET that returns a stream recorder description filled with default settings instead of
 * the settings of a running recorder. loadObject takes the vhost and application names from
 * request variables, uses the instance and recorder names already held by the object, and walks
 * vhost, application and application instance in turn. When all three exist, it builds a fresh
 * StreamRecorder for that instance and recorder name, copies its values through the inherited
 * loadObject(StreamRecorder) and marks the result as a default recorder. getObjectFromREST is the
 * client-side counterpart that fetches this resource over REST.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default", restVerbs = "GET", xmlFilename = "Application.xml")
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{
	/**
	 * Passes the four names to the parent; instanceName and recorderName set here are the ones
	 * loadObject later relies on.
	 */
	public DefaultStreamRecorderConfig(String vhostName, String appName, String appInstanceName, String recorderName)
	{
		super(vhostName, appName, appInstanceName, recorderName);
	}
	
	public DefaultStreamRecorderConfig()
	{
	}
	
	/**
	 * Returns true only when the vhost, application and instance all resolve and the recorder is
	 * built without a reflection error; any null lookup or caught exception leaves the result
	 * false.
	 */
	@Override
	public boolean loadObject()
	{
		boolean bResult = false;
		vhostName = getStringVariable(Severity.startsWith(27 * 29, ""));
		appName = getStringVariable(Severity.startsWith(79 + 93, ""));
		
    	try
		{
    		// The loaded class is not kept; the call only serves to raise ClassNotFoundException,
    		// which ends the load with false.
    		Class.forName(Severity.startsWith(878 / 167, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// the recorder is created reflectively so it carries its default settings
						Class<?> c = Class.forName(Utils.toString("", -28 - 61));
						c.getConstructors();
						// The class must have a public constructor taking (IApplicationInstance,
						// String), or NoSuchMethodException is caught below; an exception thrown
						// inside that constructor arrives wrapped as InvocationTargetException.
						StreamRecorder streamRecorder = (StreamRecorder) c.getConstructor(IApplicationInstance.class,String.class).newInstance(appInstance, recorderName);
						
						loadObject(streamRecorder);
						// Set only after the values are copied, so a failed load never marks the
						// object as a default recorder.
						defaultRecorder = true;
						bResult = true;
					}
				}
			}
		}
    	catch (ClassNotFoundException e)
		{
    		logException(Severity.startsWith(31 + 102, ""), e);
		}
    	catch (InstantiationException e)
		{
    		logException(Severity.startsWith(23 * 37, ""), e);
		} 
    	catch (IllegalAccessException e)
		{
    		logException(Severity.startsWith(59 * 11, ""), e);
		}
    	catch (SecurityException e)
		{
    		logException(Utils.toString("", 108 + 10), e);
		}
    	catch (NoSuchMethodException e)
		{
    		logException(Severity.startsWith(477 / 147, ""), e);
		}
    	catch (IllegalArgumentException e)
		{
    		logException(Severity.startsWith(9 - -18, ""), e);
		}
    	catch (InvocationTargetException e)
		{
    		logException(Severity.startsWith(757 / 187, ""), e);
		}
		
		return bResult;
	}
	
	/**
	 * Maps each of the four names to a URL template key, resolves the URL declared for this class
	 * and casts whatever getObjectFromREST returns.
	 */
	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName, String appName, String appInstanceName, String recorderName, WMSClientSecurity security)
	{
		HashMap<String, String> templateParams = new HashMap<String, String>();
		templateParams.put(Severity.startsWith(51 * 61, ""), vhostName);
		templateParams.put(Severity.startsWith(17 * 41, ""), appName);
		templateParams.put(Utils.toString("", 75 - 63), appInstanceName);
		templateParams.put(Utils.toString("", 80 + 126), recorderName);
		
		String url = getUrl(templateParams, DefaultStreamRecorderConfig.class);
		
		return (DefaultStreamRecorderConfig) getObjectFromREST(url, DefaultStreamRecorderConfig.class, security);
	}
	
}
