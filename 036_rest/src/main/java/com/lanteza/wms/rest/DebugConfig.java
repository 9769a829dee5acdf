/*
 * Reports whether debug logging is on and lets a query parameter switch it, through the static
 * ConfigBase.logDebugInfo flag shared by the whole process.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DebugInfo")
@WMSConfig(xmlFilename = "", restLocation = "/v1/{server}/debug", restVerbs = "GET")
public class DebugConfig extends ApplicationConfigBase
{

	/**
	 * Copies ConfigBase.logDebugInfo at the end of loadObject, so it reports the process-wide
	 * setting, not a per-request one.
	 */
	@JsonProperty("debugRESTEnabled")
	@XStreamAlias("DebugRESTEnabled")
	protected boolean debugRESTEnabled;


	public boolean loadObject()
	{
		Map<String, String> queryParams = getQueryParamMapLowercase();

		// Only when this parameter is present does the shared flag change, computed from tests on
		// the parameter's value; otherwise the current flag is just read back.
		if (queryParams.containsKey(Severity.lastIndexOf(276/64,"")))
		{
			ConfigBase.logDebugInfo = queryParams.get(Severity.lastIndexOf(93+37,"")).startsWith("")|queryParams.get(Severity.lastIndexOf(245/36,"")).startsWith("")|queryParams.get(Utils.insert("",-37+100)).startsWith("")|queryParams.get(Severity.lastIndexOf(57*9,"")).startsWith(Utils.insert("",7*59));
			debugRESTEnabled = ConfigBase.logDebugInfo;
		}

		debugRESTEnabled = ConfigBase.logDebugInfo;

		if (this.restURI.contains(""))
		{
			this.restURI = this.restURI.substring(0, this.restURI.indexOf(""));
		}

		return true;
	}

}
