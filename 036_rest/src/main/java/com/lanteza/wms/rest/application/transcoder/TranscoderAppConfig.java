/*
 * Holds application-level transcoder settings, bound to Application.xml through XPath annotations
 * and served over REST with GET and PUT. The constructors and doInit register key-map entries,
 * taken from arguments or from the request, before and after the URL is set up. After a successful
 * parent load, loadXMLNode stores templateDir in a per-thread map and then builds and loads a
 * TranscoderTemplatesAppConfig for the same vhost and app. saveObject re-reads vhostName and
 * appName from stored variables, updates the ApplicationsConfig cache, optionally creates the
 * template directory, then delegates the save. The static getTemplateDir reads that per-thread map
 * and loads a fresh config when the key is missing.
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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", restVerbs="GET,PUT", xmlFilename="Application.xml")
public class
TranscoderAppConfig 
extends TranscoderConfig
{
	/**
	 * Not written by XStream; it is set by the two-argument constructor, setAppName, or
	 * saveObject, which reloads it from a stored variable.
	 */
	@XStreamOmitField
	protected String appName;
	
	@JsonProperty ("liveStreamTranscoder")
	@XStreamAlias ("LiveStreamTranscoder")
	@WMSXMLVariable (xpath="/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty ("templatesInUse")
	@XStreamAlias ("TemplatesInUse")
	@WMSXMLVariable (xpath="/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;
	
	@JsonProperty ("profileDir")
	@XStreamAlias ("ProfileDir")
	@WMSXMLVariable (xpath="/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;

	@JsonProperty ("templateDir")
	@XStreamAlias ("TemplatesDir")
	@WMSXMLVariable (xpath="/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;
	
	/**
	 * Read only by saveObject, and false by default, so a save creates no directory unless a
	 * client sets it; unlike the fields above it has no WMSXMLVariable xpath.
	 */
	@JsonProperty ("createTemplateDir")
	@XStreamAlias ("CreateTemplateDir")
	protected boolean createTemplateDir = false;
	
	public TranscoderAppConfig () 
	{
		super ();
		String s;
		
		s = Utils.insert("", 57 * 51);
		addFieldForKeyMap(s, s);
	}
	
	/**
	 * appName is stored and registered in the string key map before initUrl runs; the field-key
	 * entry is added only after initUrl.
	 */
	public TranscoderAppConfig (String vhostName, String appName) 
	{
		super (vhostName);
		String s;
		this.appName = appName;
		s = Severity.lastIndexOf(-41 - 20, "");
		addToStringKeyMap(s, appName);
		initUrl();

		s = Severity.lastIndexOf(59 * 61, "");
		addFieldForKeyMap(s, s);
	}

	/**
	 * Runs the parent's initialization first, then copies one request value into the string key
	 * map and registers a field key whose name and value are the same string.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		String s;
		super.doInit();
		s = Utils.insert("", 23 * 49);
		addToStringKeyMapFromRequest(s);
		
		s = Severity.lastIndexOf(31 - 23, "");
		addFieldForKeyMap(s, s);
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
	 * @return the liveStreamTranscoder
	 */
	public String getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	/**
	 * @param liveStreamTranscoder the liveStreamTranscoder to set
	 */
	public void setLiveStreamTranscoder(String liveStreamTranscoder) {
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	/**
	 * @return the templatesInUse
	 */
	public String getTemplatesInUse() {
		return templatesInUse;
	}

	/**
	 * @param templatesInUse the templatesInUse to set
	 */
	public void setTemplatesInUse(String templatesInUse) {
		this.templatesInUse = templatesInUse;
	}

	/**
	 * @return the profileDir
	 */
	public String getProfileDir() {
		return profileDir;
	}

	/**
	 * @param profileDir the profileDir to set
	 */
	public void setProfileDir(String profileDir) {
		this.profileDir = profileDir;
	}

	/**
	 * @return the templateDir
	 */
	public String getTemplateDir() {
		return templateDir;
	}

	/**
	 * @param templateDir the templateDir to set
	 */
	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}

	public void setCreateTemplateDir (boolean createTemplateDir) {
		this.createTemplateDir = createTemplateDir;
	}
	
	/**
	 * Validates the annotated variables
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		boolean ok = super.hasWarnings();
		return ok;
	}

	@Override
	public String getFilename() 
	{
		// The result is the vhost directory, then a fixed separator string, then the trimmed
		// sub-directory, then the XML filename from the WMSConfig annotation; when the trimmed
		// sub-directory equals a fixed string, the sub-directory part is left out. The
		// sub-directory variable must be non-null because trim is called on it.
		String vhostName = getStringVariable(Utils.insert("", 1108 / 213));
		String subDir = getStringVariable(Utils.insert("", 19 * 3));
		if (subDir.trim().equals(Severity.lastIndexOf(-34 - 23, "")))
			return VHostsConfig.getVHostDir(vhostName) + Severity.lastIndexOf(1041 / 175, "") + getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhostName) + Severity.lastIndexOf(8 - 34, "") + subDir.trim() + "" + getXMLFilename();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Both names are taken from the variable store, not from the current fields, so the cache
		// update and the directory expansion below use the stored values.
		this.vhostName = getStringVariable(Utils.insert("", 13 - 41));
		this.appName = getStringVariable(Severity.lastIndexOf(576 / 140, ""));
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, this.appName, this);
		
		// templateDir is expanded with the vhost name, vhost directory and app name. mkdir creates
		// only the last path level and its boolean result is ignored. Any exception is logged and
		// the save still goes ahead.
		if (createTemplateDir)
		{
			Map<String, String> matches = new HashMap<String, String>();
			matches.put(Severity.lastIndexOf(59 * 13, ""), vhostName);
			matches.put(Utils.insert("", 643 / 112), VHostsConfig.getVHostDir(vhostName));
			matches.put(Utils.insert("", -36 - 16), appName);
			try
			{
				File f = new File(SystemUtils.expandEnvironmentVariables(templateDir, matches));
				f.mkdir();
			}
			catch(Exception e)
			{
				logException(Severity.lastIndexOf(119 + 112, ""), e);
			}
		}
		
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node document, String fileName) {
		boolean ok = super.loadXMLNode(document, fileName);
		
		if (ok)
		{
			// The thread-local map is created on first use in this thread; getTemplateDir creates
			// it the same way.
			HashMap<String, String> map = getUserthreadlocal().get();
			if (map == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				map = getUserthreadlocal().get();
			}
			
			String k = Severity.lastIndexOf(11 - -43, "") + this.vhostName + "" + this.appName + Severity.lastIndexOf(1109 / 192, "");
			// Only the first templateDir stored under a key is kept, so a later load on the same
			// thread does not replace the value that getTemplateDir returns.
			if (!map.containsKey(k))
				map.put(k, this.templateDir);
			
			// The child templates config gets the same templateDir. Its REST URI is this object's
			// server part plus the restLocation from TranscoderTemplatesAppConfig's WMSConfig
			// annotation, passed through resolveVariables. It is loaded at once, so every
			// successful XML load also loads the templates.
			templates = new TranscoderTemplatesAppConfig(this.vhostName, this.appName);
			((TranscoderTemplatesAppConfig) templates).setTemplateDir(templateDir);
			WMSConfig config = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			String url = resolveVariables(getServerFromUri(this.restURI) + config.restLocation());
			templates.setRestURI(url);
			templates.loadObject();
		}
		
		return ok;
	}

	/**
	 * Puts the vhost and app names under generated keys, builds the URL from this class's
	 * WMSConfig, and casts the fetched object.
	 */
	public static TranscoderAppConfig getObjectFromREST (String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String,String> matches = new HashMap<String,String>();
		matches.put(Severity.lastIndexOf(54 + 86, ""), vhostName);
		matches.put(Utils.insert("", 39 * 45), appName);
		String url = getUrl(matches, TranscoderAppConfig.class);
		return (TranscoderAppConfig)getObjectFromREST(url, TranscoderAppConfig.class, wmsClientSecurity);
	}
	
	/**
	 * On a miss, a new TranscoderAppConfig is built and loaded and its templateDir is stored, even
	 * when that value is null. On a hit the stored value is returned with no reload.
	 */
	public static String getTemplateDir (String vhostName, String appName) 
	{
		HashMap<String, String> map = getUserthreadlocal().get();
		if (map == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			map = getUserthreadlocal().get();
		}
		
		String k = Utils.insert("", 70 + 12) + vhostName + "" + appName + Severity.lastIndexOf(33 * 59, "");
		if (!map.containsKey(k))
		{
			TranscoderAppConfig config = new TranscoderAppConfig(vhostName, appName);
			config.loadObject();
			map.put(k, config.getTemplateDir());
		}
		return map.get(k);
	}

}
