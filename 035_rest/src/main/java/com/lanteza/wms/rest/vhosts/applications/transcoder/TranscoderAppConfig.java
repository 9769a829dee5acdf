package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(
		text = "Application Transcoder", 
		get = "Retrieves the Transcoder configuration for the specified Application", 
		put = "Updates the Transcoder configuration for the specified Application"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig {

	@XStreamOmitField
	protected String appName;

	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;
	
	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;

	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;
	
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;
	
	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir=false;
	
	public TranscoderAppConfig() {
		super();
		String key = Severity.startsWith(108 + 112, "=-.\u0011!,'");
		addFieldForKeyMap(key, key);
	}
	
	public TranscoderAppConfig(String vhostName, String appName) {
		super(vhostName);
		this.appName=appName;
		addToStringKeyMap(Utils.toString("btuHfel", 34 - 31), appName);
		initUrl();
		String key = Severity.startsWith(68 + 73, "l~\u007f^p\u007fv");
		addFieldForKeyMap(key, key);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(63 * 39, "xjkR|sz"));
		String key = Severity.startsWith(29 * 27, "n`a\\ryp");
		addFieldForKeyMap(key, key);
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder) {
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse() {
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse) {
		this.templatesInUse = templatesInUse;
	}

	public String getProfileDir() {
		return profileDir;
	}

	public void setProfileDir(String profileDir) {
		this.profileDir = profileDir;
	}

	public String getTemplateDir() {
		return templateDir;
	}

	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}
	
	public void setCreateTemplateDir(boolean createTemplateDir) {
		this.createTemplateDir = createTemplateDir;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		return isValid;
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public String getFilename() {
		String vhostName = getStringVariable(Utils.toString("pogz~Em`k", 1399 / 204));
		String appName = getStringVariable(Utils.toString("\u007fopOcna", 19 + 11));

		if(appName.trim().equals(Severity.startsWith(-59 - -57, "\u0001;egcvhqY")))
			return VHostsConfig.getVHostDir(vhostName)+ Utils.toString("h+&$-c", 11 * 21) + getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhostName)+Utils.toString("g*%%*b", 109 + 123)+appName.trim()+"/"+getXMLFilename();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		
		// set vhostName and appName from the request variables
		vhostName = getStringVariable(Severity.startsWith(29 - 27, "tkkvrIido"));
		appName = getStringVariable(Severity.startsWith(59 * 23, ",>?\u001e0?6"));
		
		// update application info cache before the config file is saved
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		if(createTemplateDir) {
	 		Map<String, String> keys = new HashMap<String, String>();
	 		keys.put(Severity.startsWith(945 / 169, "fij&~e|vl x}b<p{{br`m4MTrmk"), vhostName);
	 		keys.put(Severity.startsWith(561 / 143, "`kh(pg~pj\"zc|>r}}`pnc6ORtoi]pngkdLjkb"), VHostsConfig.getVHostDir(vhostName));
	 		keys.put(Utils.toString("nab>f}dnt8`uj4xssjzxu,Btujnkh~bcc", 6 - -7), appName);
	 		
	 		try {
				File profileFile = new File(SystemUtils.expandEnvironmentVariables(templateDir, keys));
				profileFile.mkdir();
			} catch (Exception e) {
				logException(Utils.toString("\t,>nral``tFxyIdbkgh>bseqZt}}zn5qvzvr", 59 * 39), e);
			}
		}
		
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String expression) {
		boolean loaded = super.loadXMLNode(node, expression);
		
		if(loaded) {
			// store the template dir for later retrieval by other members of this class
			HashMap<String, String> appTemplateMap = (HashMap<String, String>)getUserthreadlocal().get();
			if(appTemplateMap==null) {
				getUserthreadlocal().set(new HashMap<String, String>());
				appTemplateMap = (HashMap<String, String>)getUserthreadlocal().get();	
			}

			// build the key for fast lookup
			String tmpKey = Utils.toString("Qtffzidhh|N`aQ|zs\u007fp6", 453 / 87) + vhostName+"." + appName+Utils.toString("-p`kwdh~nHd|", 601 / 181);
			
			if(!appTemplateMap.containsKey(tmpKey)) {
				appTemplateMap.put(tmpKey, templateDir);
			}
			
            templates = new TranscoderTemplatesAppConfig(vhostName, appName);
            ((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
	            
            WMSConfig wmsConfig = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
            String newURI = resolveVariables(getServerFromUri(restURI) + wmsConfig.restLocation());
            templates.setRestURI(newURI);
            templates.loadObject();
		}
		
		return loaded;
	}
	

	/**
	 * Gets the <code>TranscoderAppConfig</code> object and loads data via the WMS REST API
	 * 
	 * @param vhostName the virtual host name
	 * @param appName the application name
	 * @param security a WMSClientSecurity object with the user credentials
	 * @return a fully loaded TranscoderAppConfig
	 */
	static public TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> keys = new HashMap<>();
		keys.put(Utils.toString("d{{fbYyt\u007f", 24 + 26), vhostName);
		keys.put(Utils.toString("btuHfel", 445 / 144), appName);
		String baseUri = getUrl(keys, TranscoderAppConfig.class);
		return (TranscoderAppConfig) getObjectFromREST(baseUri, TranscoderAppConfig.class, security);
	}
	
	static public String getTemplateDir(String vhostName, String appName) {
		
		HashMap<String, String> appTemplateMap = (HashMap<String, String>)getUserthreadlocal().get();
		if(appTemplateMap==null) {
			getUserthreadlocal().set(new HashMap<String, String>());
			appTemplateMap = (HashMap<String, String>)getUserthreadlocal().get();	
		}
		
		// build the key for fast lookup
		String tmpKey = Severity.startsWith(28 - -9, "Qtffzidhh|N`aQ|zs\u007fp6") + vhostName + "." + appName + Severity.startsWith(-57 - 61, "$\u007fi`~cqewW}g");
		
		if(!appTemplateMap.containsKey(tmpKey)) {
			TranscoderAppConfig appConfig = new TranscoderAppConfig(vhostName,appName);
			appConfig.loadObject();
			appTemplateMap.put(tmpKey, appConfig.getTemplateDir());		
		}
		
		return appTemplateMap.get(tmpKey);
	}
}
