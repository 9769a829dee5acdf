/*
 * Returns a vhost's application list as a hand-built JSON string, with apps grouped into allApps,
 * liveApps, vodApps and unknownApps arrays. The list comes from ApplicationsConfig over REST.
 * getJSONString formats each app and maps its type onto the names held in validAppTypes.
 */
package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.application.AppShortObject;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.webapp.AdminUIHelper;
import com.lanteza.wms.webapp.ControllerBase;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ApplicationsController extends ControllerBase {
	
	/**
	 * Lower-case application types that getJSONString reports as they are; any other type is
	 * written as unknown.
	 */
	List<String> validAppTypes = new ArrayList<String>();
	
	public ApplicationsController()
	{
		validAppTypes.add("live");
		validAppTypes.add("vod");
		validAppTypes.add("liveedge");
		validAppTypes.add("vodedge");
		validAppTypes.add("livehttporigin");
		validAppTypes.add("vodhttporigin");
	}

	@RequestMapping(value = "/Applications.jsdata", method = RequestMethod.GET, params = { "vhost" })
	@ResponseBody
	public String getApplicationsJSON(@RequestParam String vhost) {
		String retVal = "";
		
		ApplicationsConfig appList = new ApplicationsConfig(vhost);
		
		appList = ApplicationsConfig.getObjectFromREST(vhost, AdminUIHelper.getClientSecurity());
		
		String jsonStr = "{";
		if (appList != null)
		{
			// idx counts the elements already written to the current array, so a comma goes before
			// every element except the first. It is reset before each array.
			int idx = 0;
			jsonStr +="\"allApps\":[";
			for (AppShortObject so : appList.getApplicationsList())
			{
				if (idx != 0)
					jsonStr += ",";
				jsonStr += getJSONString(so);
				idx++;
			}
			jsonStr +="]";
			
			idx=0;
			jsonStr +=", \"liveApps\":[";
			for (AppShortObject so : appList.getApplicationsList())
			{
				// Grouping matches substrings, so liveedge and livehttporigin land in liveApps,
				// and a type containing both words would appear in both arrays.
				if(so.getAppType()!=null && so.getAppType().toLowerCase().contains("live"))
				{
					if (idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}
			}
			jsonStr +="]";
			
			idx=0;
			jsonStr +=", \"vodApps\":[";
			for (AppShortObject so : appList.getApplicationsList())
			{
				if(so.getAppType()!=null && so.getAppType().toLowerCase().contains("vod"))
				{
					if (idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}
			}
			jsonStr +="]";
			
			idx=0;
			jsonStr +=", \"unknownApps\":[";
			for (AppShortObject so : appList.getApplicationsList())
			{
				// Only null types are listed here. A non-null type that matches neither live nor
				// vod appears only in allApps, even though getJSONString labels it unknown.
				if(so.getAppType()==null)
				{
					if (idx != 0)
						jsonStr += ",";
					jsonStr += getJSONString(so);
					idx++;
				}
			}
			jsonStr +="]";
		}
		else
		{
			retVal = "Error:Can't get application list";
		}
		// When the REST fetch returns null, the returned string is just {}.
		jsonStr +="}";
		retVal = jsonStr;
		return retVal;
	}
	
	private String getJSONString(AppShortObject so)
	{
		String jsonStr = "";
		
		// Appending "" turns a null type into the text null, which is not a valid type and so
		// becomes unknown. For example, "VOD" lower-cases to vod and is kept.
		String appType = so.getAppType() +"";
		appType = appType.toLowerCase();
		if(!validAppTypes.contains(appType))
			appType = "unknown";
		
		// The three enabled flags are written as quoted JSON strings, not as booleans.
		jsonStr += "{";
		jsonStr += "\"name\":\"" + so.getId() + "\",";
		jsonStr += "\"drmEnabled\":\"" + so.getDrmEnabled() + "\",";
		jsonStr += "\"dvrEnabled\":\"" + so.getDvrEnabled() + "\",";
		jsonStr += "\"transcoderEnabled\":\"" + so.getTranscoderEnabled() + "\",";
		jsonStr += "\"appType\":\"" + appType + "\"";
		jsonStr += "}";
		
		return jsonStr;
	}
}
