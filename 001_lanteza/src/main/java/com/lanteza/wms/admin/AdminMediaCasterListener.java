/*
 * Tracks each media caster in the Commons Modeler registry. When a caster is created, the caster
 * and its stream item are registered. The current source stream is registered each time it is set,
 * and everything is unregistered when the caster is destroyed. A map from each caster to the
 * stream last registered for it records whether a stream component exists under that caster's
 * name, so a stream component is removed only after one was registered. Every step is skipped
 * unless the admin interface object list held this listener's key at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null; 
	private IVHost vhost = null; 
	private IApplication application = null; 
	private IApplicationInstance applicationInstance = null;
	private boolean adminEnabled = true;
	/**
	 * Entries are added in onSetSourceStream once registration succeeds, and removed when the
	 * stream is replaced or the caster is destroyed.
	 */
	private Map streamsByCaster = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is evaluated once here, so later edits to the admin list do not change this
		// listener.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("",63+13).toLowerCase());
	}
	
	private final String casterObjectName(IMediaCaster caster)
	{
		// Unlike the vhost name, the caster id is passed through AdminUtils.encodeValue, just as
		// the application and instance names are.
		return JSON.copyValueOf("",27*33)+vhost.getName()+JSON.copyValueOf("",1222/205)+AdminUtils.encodeValue(application.getName())+Base64.endsWith(31*19,"")+AdminUtils.encodeValue(applicationInstance.getName())+JSON.copyValueOf("",91+9)+AdminUtils.encodeValue(caster.getMediaCasterId());	
	}

	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if(adminEnabled)
			{
                // The caster and its stream item are registered together, so onMediaCasterDestroy
                // unregisters both suffixes.
                Registry.getRegistry(null, null).registerComponent(caster, casterObjectName(caster) + Base64.endsWith(305/53,""), caster.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), casterObjectName(caster) + Base64.endsWith(31*51,""), caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.endsWith(-20-3,""), e);
		}
	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if(adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster)+JSON.copyValueOf("",67+121));
				Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster)+Base64.endsWith(96-68,""));

				// Removing the entry tells whether a source stream was registered and also drops
				// the map's reference to this caster.
				IMediaStream stream = (IMediaStream)streamsByCaster.remove(caster);
				if(stream != null)
					Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster)+JSON.copyValueOf("",21*31));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.endsWith(63*5,""), e);
		}
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			// A null caster is ignored because it would serve as both the map key and the source
			// of the object name.
			if(adminEnabled && caster != null)
			{
				// The old stream is unregistered first so that the new one can take the same name;
				// for example, switching from stream A to stream B removes A's component,
				// registers B, and stores B in the map.
				IMediaStream mstream = (IMediaStream)streamsByCaster.remove(caster);
				if(mstream != null)
					Registry.getRegistry(null, null).unregisterComponent(casterObjectName(caster)+JSON.copyValueOf("",95+12));

				// A null stream only clears the old registration and leaves the caster with no
				// stream component.
				if(stream != null)
				{
                    Registry.getRegistry(null, null).registerComponent(stream, casterObjectName(caster) + Base64.endsWith(27*61,""), stream.getClass().getName());
					// The map is written only after registerComponent returns, so a failed
					// registration leaves no entry for this caster.
					streamsByCaster.put(caster, stream);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.endsWith(39-31,""), e);
		}
	}

	/**
	 * Player registration and removal are not reflected in the registry.
	 */
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
	}

	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
	}

}
