package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(restVerbs="GET,PUT", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr/adv", xmlFilename="Application.xml") 
public class DVRConfigAdv extends ApplicationConfigAdvBase
{	
public DVRConfigAdv()
{
	super();
}

public DVRConfigAdv(String vhost, String appName)
{
	super(vhost, appName);
}

protected @XStreamOmitField String name;

@Override
protected void subConstructor(boolean isDefault)
{
	super.subConstructor(isDefault);
	
	pathsForUndocumentedProperties = new ArrayList<String>();
        pathsForUndocumentedProperties.add(Severity.lastIndexOf(19 * 33, "|\u0006:9#w\u0018*+04=>thmm+APU"));    
}

@Override
public boolean hasWarnings()
{
	return super.hasWarnings();
}

@Override
public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
{
	return super.isValid(constraintValidatorContext);
}    

@Override
public boolean loadObject()
{
	boolean rval =  super.loadObject();
	if(rval)
	{
		removeAdvSetting(Utils.insert("@ST", 989 / 207), "dvrEncryptionSharedSecret");
		removeAdvSetting(Utils.insert("\u000b\u0006\u0003", 40 - 57), "startRecordingOnStartup");
		removeAdvSetting(Utils.insert("@ST", -3 - -39), "dvrMediaCacheEnabled");
	}
	return rval;
}

@WMSXMLAdvSetting(sectionName = "DVR", name = "streamTimeout", hasDefault=true, defaultInt = 300000)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "streamTimeout")
protected @XStreamOmitField int streamTimeout;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMinimumAvailableChunks", hasDefault=true, defaultInt = 3)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMinimumAvailableChunks")
protected @XStreamOmitField int dvrMinimumAvailableChunks;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkGroupingSeconds", hasDefault=true, defaultInt = 600)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkGroupingSeconds")
protected @XStreamOmitField int dvrChunkGroupingSeconds;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", hasDefault=true, defaultInt = 0)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAppendDiscontinuityDelta")
protected @XStreamOmitField int dvrAppendDiscontinuityDelta;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxChunkLogCount", hasDefault=true, defaultInt = 10)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxChunkLogCount")
protected @XStreamOmitField int dvrMaxChunkLogCount;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", hasDefault=true, defaultInt = 30)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxRecountDurationLogCount")
protected @XStreamOmitField int dvrMaxRecountDurationLogCount;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", hasDefault=true, defaultInt = 2000)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAudioOnlyChunkTargetDuration")
protected @XStreamOmitField int dvrAudioOnlyChunkTargetDuration;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkDurationMinimum", hasDefault=true, defaultInt = 1500)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkDurationMinimum")
protected @XStreamOmitField int dvrChunkDurationMinimum;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrWaitForCodecTime", hasDefault=true, defaultInt = 8000)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrWaitForCodecTime")
protected @XStreamOmitField int dvrWaitForCodecTime;

@WMSXMLAdvSetting(sectionName = "DVR", name = "recordVideo", hasDefault=true, defaultBoolean = true)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordVideo")
protected @XStreamOmitField boolean recordVideo;

@WMSXMLAdvSetting(sectionName = "DVR", name = "recordAudio", hasDefault=true, defaultBoolean = true)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordAudio")
protected @XStreamOmitField boolean recordAudio;

@WMSXMLAdvSetting(sectionName = "DVR", name = "recordData", hasDefault=true, defaultBoolean = true)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordData")
protected @XStreamOmitField boolean recordData;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAllowableAVPacketDelta", hasDefault=true, defaultInt = 2000)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAllowableAVPacketDelta")
protected @XStreamOmitField int dvrAllowableAVPacketDelta;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPacketSortTime", hasDefault=true, defaultInt = 0)
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPacketSortTime")
protected @XStreamOmitField int dvrPacketSortTime;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPlaylistRequestDelegate", hasDefault=true, defaultString = "")
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPlaylistRequestDelegate")
protected @XStreamOmitField String dvrPlaylistRequestDelegate;

@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrSanJosePlaylistVersion", hasDefault=true, defaultString = "2.0")
@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrSanJosePlaylistVersion")
protected @XStreamOmitField String dvrSanJosePlaylistVersion;



/**	
 *	getObjectFromREST 
 *  Single method to do conversions from REST call results to an object
 *  
 *	@param	String		full name of the virtual host
 *	@param	String		name of the application
 *	@param	WMSClientSecurity		client security object
 *	@return	the object populated with the REST call results
 */
public static DVRConfigAdv getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity)
{
	return getObjectFromREST(vhost, appName, "", clientSecurity);
}
 
public static DVRConfigAdv getObjectFromREST(String vhost, String appName, String queryString, WMSClientSecurity clientSecurity)
{
    HashMap<String, String> hashParams = new HashMap<String, String>();
    
	hashParams.put(Utils.insert("vimpp", -44 - 52), vhost);
	hashParams.put(Utils.insert("hz{Blcj", 55 * 63), appName);
	String baseUrl = getUrl(hashParams, DVRConfigAdv.class);
	
	if(queryString != null && !queryString.isEmpty())
		baseUrl = baseUrl + "?" + queryString;
	
	return (DVRConfigAdv) getObjectFromREST(baseUrl, DVRConfigAdv.class, clientSecurity);
}




}
