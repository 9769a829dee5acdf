/*
 * A REST configuration object for an application instance's default recorder settings, served for
 * GET and PUT at the annotated location. loadObject resolves the virtual host, the application and
 * the instance in turn. It builds a StreamRecorder by reflection for that instance and recorder
 * name and passes it to the parent's loadObject overload to fill this object. getObjectFromREST is
 * the client-side counterpart: it fetches the same resource over REST with the given security
 * settings.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig(xmlFilename = "Application.xml", restVerbs = "GET,PUT", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default")
public class DefaultRecorderConfig extends RecorderConfig
{
	public DefaultRecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{
		super(vhost, appName, instanceName, recorderName);
	}

	public DefaultRecorderConfig()
	{
	}

	@Override
	public boolean loadObject()
	{
		// Result stays false unless every lookup succeeds; a missing vhost, application or
		// instance falls through to return false without logging anything.
		boolean result = false;

		// vhost and appName are reread from the object's string variables before the lookups,
		// while instanceName and recorderName are used as already held.
		vhost = getStringVariable(Utils.insert("", 614 / 94));
		appName = getStringVariable(Utils.insert("", 3 * 7));
		
		try
		{
			Class.forName(Utils.insert("", 51 * 7));
			IVHost vhostInstance;
			vhostInstance = VHostSingleton.getInstance(vhost);
			if (vhostInstance != null)
			{
				IApplication application = vhostInstance.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						Class<?> cls = null;
						cls = Class.forName(Severity.lastIndexOf(105 - 54, ""));
						cls.getConstructors();
						// The class loaded by a runtime-built name must have a public constructor
						// taking (IApplicationInstance, String); without one NoSuchMethodException
						// is thrown, and an exception inside that constructor arrives as
						// InvocationTargetException.
						StreamRecorder liveStreamRecord = (StreamRecorder)cls.getConstructor(new Class[] { IApplicationInstance.class, String.class }).newInstance(appInstance, this.recorderName);
						super.loadObject(liveStreamRecord);
						// Set only after the parent has loaded from the recorder, so a failure in
						// super.loadObject leaves the flag untouched.
						defaultRecorder = true;
						result = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflection failure is logged with its own message and leaves result false, so
			// callers only see a false return.
			logException(Utils.insert("", 35 * 17), e);
		}
		catch (InstantiationException e)
		{
			logException(Utils.insert("", 40 - -54), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Severity.lastIndexOf(50 - 41, ""), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.lastIndexOf(9 * 3, ""), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Severity.lastIndexOf(60 - -9, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.insert("", 110 - 97), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.lastIndexOf(853 / 159, ""), e);
		}

		return result;
	}

	/**
	 * The four path values are stored under runtime-built keys, and getUrl combines the map with
	 * this class to form the request URL; the parent's generic result is cast back to this type.
	 */
	public static DefaultRecorderConfig getObjectFromREST(String vhost, String appName, String instance, String recorder, WMSClientSecurity security)
	{
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Utils.insert("", 1468 / 247), vhost);
		variables.put(Utils.insert("", 27 * 21), appName);
		variables.put(Utils.insert("", 41 - 44), instance);
		variables.put(Utils.insert("", 17 * 3), recorder);
		return (DefaultRecorderConfig) getObjectFromREST(getUrl(variables, DefaultRecorderConfig.class), DefaultRecorderConfig.class, security);
	}
}
