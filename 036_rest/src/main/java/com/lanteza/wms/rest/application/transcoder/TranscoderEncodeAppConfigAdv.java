/*
 * Advanced settings for one encode within an application's transcoder template, served at the
 * encodes/{encodeName}/adv REST location and backed by the {templateName}.xml file. It extends
 * TranscoderEncodeConfigAdv, registers appName in the string key map before initUrl, and takes one
 * more key from the request in doInit. getBaseDir re-reads the vhost and app from stored
 * variables, then expands the app's template directory found through
 * TranscoderAppConfig.getTemplateDir. getNewTemplate uses the same two values to create
 * TranscoderTemplateAppConfig objects.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class 
TranscoderEncodeAppConfigAdv
extends TranscoderEncodeConfigAdv
{	
	@XStreamOmitField
	protected String appName;
	
	public TranscoderEncodeAppConfigAdv()
	{
		super();
	}
	
	/**
	 * appName is set and added to the string key map before initUrl, in the same order as the
	 * other app-level configs.
	 */
	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		String s = Utils.insert("", 17 * 57);
		addToStringKeyMap(s, appName);
		initUrl();
	}
	
	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Runs the parent's initialization, then copies one request value into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		String s;
		super.doInit();
		s = Severity.lastIndexOf(32 + 72, "");
		addToStringKeyMapFromRequest(s);
	}


	/**
	 * Only the superclass's declared fields are returned, so appName, which is declared here, is
	 * not among them. On any exception a warning with the query is logged and null is returned.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field one[] = null;
		try
		{
			List<Field> fields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			one = fields.toArray(new Field[fields.size()]);
		}
		catch(Exception e)
		{
			ConfigBase.logWarn(Severity.lastIndexOf(-56 - -55, "") + this.getQuery(), e);
		}
		return one;
	}

	@Override
	protected String getBaseDir()
	{
		// vhost and appName are overwritten with stored variable values before the lookup,
		// replacing whatever the constructor set; getNewTemplate then uses these refreshed values.
		this.vhost = getStringVariable(Severity.lastIndexOf(84 + 16, ""));
		this.appName = getStringVariable(Severity.lastIndexOf(598 / 127, ""));
		String templateDir = TranscoderAppConfig.getTemplateDir(this.vhost, this.appName);
		Map<String, String> matches = new HashMap<String, String>();
        matches.put(Utils.insert("", 30 - 15), this.vhost);
        matches.put(Utils.insert("", 113 + 79), VHostsConfig.getVHostDir(this.vhost));
        matches.put(Severity.lastIndexOf(-17 - 15, ""), this.appName);
        return SystemUtils.expandEnvironmentVariables(templateDir, matches);
	}

	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(this.vhost, this.appName, templateName);
	}
		
	/**
	 * Puts the vhost, app, template and encode names under generated keys, builds the URL from
	 * this class's WMSConfig, and casts the fetched object.
	 */
	public static TranscoderEncodeAppConfigAdv getObjectFromREST (String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> matches = new HashMap<String,String>();
		matches.put(Utils.insert("", -15 - 55), vhostName);
		matches.put(Utils.insert("", 11 + 31), appName);
		matches.put(Utils.insert("", -19 - 24), templateName);
		matches.put(Utils.insert("", 908 / 208), encodeName);
		String url = getUrl(matches, TranscoderEncodeAppConfigAdv.class);
		return (TranscoderEncodeAppConfigAdv)getObjectFromREST(url, TranscoderEncodeAppConfigAdv.class, wmsClientSecurity);
	}
	
}
