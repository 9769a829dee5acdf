/*
 * Holds an application's advanced DVR settings, each an int, boolean or string property under the
 * DVR element of Application.xml with a default taken from its WMSXMLAdvSetting annotation.
 * XStream output omits all of these fields. subConstructor registers a single path for
 * undocumented properties. loadObject runs the base load and, only when it succeeds, strips three
 * advanced settings that DVRConfig exposes as its own fields. The getObjectFromREST overloads
 * build the endpoint URI from the vhost and application names, optionally add a query string, and
 * fetch a remote copy.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DVRAdv")
@WMSDescription(text = "Application Advanced DVR", get = "Retrieves the advanced DVR configuration for the specified Application", put = "Updates the advanced DVR configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;
	
	/**
	 * Each setting field below pairs two annotations. WMSXMLAdvSetting gives the setting name in
	 * the DVR section and its default, with hasDefault true on every one. WMSXMLProperty places
	 * the value under /Root/Application/DVR.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="streamTimeout", hasDefault=true, defaultInt=300000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout")
	protected int streamTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMinimumAvailableChunks", hasDefault=true, defaultInt=3)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkGroupingSeconds", hasDefault=true, defaultInt=600)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds")
	protected int dvrChunkGroupingSeconds;

	/**
	 * Its default of 0 differs from most of the int settings here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAppendDiscontinuityDelta", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta")
	protected int dvrAppendDiscontinuityDelta;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxChunkLogCount", hasDefault=true, defaultInt=10)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxRecountDurationLogCount", hasDefault=true, defaultInt=30)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAudioOnlyChunkTargetDuration", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkDurationMinimum", hasDefault=true, defaultInt=1500)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrWaitForCodecTime", hasDefault=true, defaultInt=8000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;

	/**
	 * recordVideo, recordAudio and recordData all default to true.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordVideo", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo")
	protected boolean recordVideo;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordAudio", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio")
	protected boolean recordAudio;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordData", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordData")
	protected boolean recordData;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAllowableAVPacketDelta", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;

	/**
	 * Another int setting with a default of 0.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPacketSortTime", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime")
	protected int dvrPacketSortTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPlaylistRequestDelegate", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;

	/**
	 * The only string setting whose default is non-empty.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrSanJosePlaylistVersion", hasDefault=true, defaultString="2.0")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;

	public DVRConfigAdv()
	{
		super();
	}

	public DVRConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	protected void subConstructor(boolean localize)
	{
		// The base setup runs first. The list is then replaced by a new one, so anything the base
		// put in pathsForUndocumentedProperties is discarded.
		super.subConstructor(localize);
		
		((ConfigBaseAdv) this).pathsForUndocumentedProperties = new ArrayList<String>();

		((ConfigBaseAdv) this).pathsForUndocumentedProperties.add(Utils.toString("",327/56));
	}


	@Override
	public boolean hasWarnings()
	{
		// Adds no warnings beyond the base class.
		return(super.hasWarnings());
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Adds no checks of its own; validity is whatever the base class decides.
		boolean ret = super.isValid(context);
		
		return ret;
	}

	@Override
	public boolean loadObject()
	{
		boolean nodeLoaded = super.loadObject();

		// The removals run only after a successful base load, so a failed load leaves the settings
		// as they were.
		if (nodeLoaded)
		{
			// Each call's first argument comes from Severity.startsWith or Utils.toString, and its
			// second names a setting that DVRConfig maps as a property of its own.
			removeAdvSetting(Severity.startsWith(3*23,""),"dvrEncryptionSharedSecret");
			removeAdvSetting(Utils.toString("",58-31),"startRecordingOnStartup");
			removeAdvSetting(Utils.toString("",37+62),"dvrMediaCacheEnabled");
		}

		return nodeLoaded;
	}
	
	static public DVRConfigAdv getObjectFromREST(String vhostName,String appName, WMSClientSecurity security)
	{
		// Passes an empty sections string, which the other overload treats as "no query string".
		return getObjectFromREST(vhostName,appName,"",security);
	}
	
	static public DVRConfigAdv getObjectFromREST(String vhostName,String appName,String sections, WMSClientSecurity security)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.toString("",3*17), vhostName);
		params.put(Utils.toString("",1192/236), appName);
		String uri = getUrl(params, DVRConfigAdv.class);
		// The query string is appended raw after "?" and only when sections is non-null and
		// non-empty. For example, sections "a=b" produces uri + "?a=b"; nothing here encodes it.
		if (sections != null && !sections.isEmpty())
			uri+="?"+sections;
		// The fetched object is cast to DVRConfigAdv, since the generic fetch is asked for that
		// class.
		return (DVRConfigAdv)getObjectFromREST(uri, DVRConfigAdv.class, security);
	}

}
