/*
 * Builds the short summary of one application shown in REST application lists. The constructor
 * copies the app type and derives three flags from the application's config: DRM from its module
 * list, transcoder from its live-stream transcoder setting and DVR from its live-stream packetizer
 * setting. Annotations name each field for JSON and XML output. The getters and setters expose the
 * flags as boxed Booleans, and equality adds an app-type match to the parent's check.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;

public class AppShortObject extends ShortObject
{
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType = null;
	
	@JsonProperty("dvrEnabled")
	@XStreamAlias("DVREnabled")
	protected boolean dvrEnabled;
	
	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected boolean drmEnabled;
	
	@JsonProperty("transcoderEnabled")
	@XStreamAlias("TranscoderEnabled")
	protected boolean transcoderEnabled;
	
	public AppShortObject()
	{
		super();
	}
	
	public AppShortObject(String appName, ApplicationConfig appConfig, String restURI)
	{
		super(appName, restURI);
		appType = appConfig.appType;
		
		// Each flag starts false and is ORed with every matching condition, so a single match is
		// enough; a null module list leaves DRM false.
		drmEnabled = false;
		if(appConfig.getModules()!=null)
		{
			drmEnabled |= appConfig.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |=  appConfig.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |=  appConfig.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		transcoderEnabled=false;
		if(appConfig.transcoderConfig!=null && appConfig.transcoderConfig.getLiveStreamTranscoder()!=null)
		{
			// The transcoder setting is lowercased before the comparison, so any letter case of
			// the setting matches, while the fixed value must itself be lowercase to ever match.
			transcoderEnabled |= appConfig.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Severity.startsWith(1+121,""));
		}
		
		dvrEnabled=false;
		if(appConfig.streamConfig !=null && appConfig.streamConfig.getLiveStreamPacketizer()!=null)
		{
			// These are substring checks, so the packetizer setting only has to contain one of the
			// three fixed values anywhere in it for DVR to be reported.
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Severity.startsWith(153,""));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Utils.toString("", 31*15));
			dvrEnabled |= appConfig.streamConfig.getLiveStreamPacketizer().contains(Utils.toString("", 32-13));
		}
		
	}
	
	public String getAppType()
	{
		return appType;
	}
	
	public void setAppType(String value)
	{
		appType = value;
	}
	
	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}
	
	/**
	 * The value is auto-unboxed into the primitive field, so passing null throws
	 * NullPointerException; the same holds for the other two Boolean setters.
	 */
	public void setDvrEnabled(Boolean value)
	{
		dvrEnabled = value; 
	}
	
	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}
	
	public void setDrmEnabled(Boolean value)
	{
		drmEnabled = value; 
	}

	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}
	
	public void setTranscoderEnabled(Boolean value)
	{
		transcoderEnabled = value; 
	}

	@Override
	public boolean equals(Object obj) 
	{
		// The &= does not short-circuit, so the cast and the appType comparison run even when the
		// parent check has already failed; obj must be an AppShortObject.
		boolean b =true;
		b &= super.equals(obj);
	    b &= appType.equals(((AppShortObject)obj).appType);
	    return b;
	}
}
