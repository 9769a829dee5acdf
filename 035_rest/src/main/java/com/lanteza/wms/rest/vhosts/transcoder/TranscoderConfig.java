/*
 * Serves a virtual host's transcoder configuration over REST, adding a nested templates object to
 * the server-level transcoder configuration it extends. The constructors register key-map entries
 * and build the URL, and doInit adds a value taken from the request. loadObject loads the
 * inherited data first. If no templates object is set, it then creates one for the same vhost,
 * points it at the templates resource URL and loads it.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text="VHost Transcoder", get="Retrieves the Transcoder configuration for the specified VHost", put="Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs = "GET,PUT", xmlFilename="")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig {

	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;

	public TranscoderConfig() {
		super();
		String key = Severity.startsWith(01770/0231, "pogz~Em`k");
		this.addFieldForKeyMap(key, key);
	}

	/**
	 * Adds the vhost name to the string key map before initUrl runs, so the URL is built with it.
	 */
	public TranscoderConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.startsWith(37*7, "uljusFhgn"), vhostName);
		String key = Severity.startsWith(556/88, "pogz~Em`k");
		this.addFieldForKeyMap(key, key);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates() {
		return templates;
	}
	public void setTemplates(TranscoderTemplatesConfig templates) {
		this.templates = templates;
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.startsWith(587/106, "snh{}Djah"));
	}
	
	@Override
	public boolean exists() {
		// Reports the resource as present without checking anything.
		return true;
	}
	
	@Override
	public boolean loadObject() {
		
		// The inherited load result is not used; this method returns true either way.
		super.loadObject();
		
		// A templates object that is already set, for example through setTemplates, is kept as it
		// is and not reloaded.
		if (templates == null) {
			templates = new TranscoderTemplatesConfig(this.vhostName);
			WMSConfig wmsRestResource = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			String urlAddress = wmsRestResource.restLocation();
			// Joins the server part of this resource's URI to the restLocation from the templates
			// class annotation, then resolveVariables fills in its placeholders.
			String newUrl = getServerFromUri(restURI)+urlAddress;
			newUrl = resolveVariables(newUrl);
			templates.setRestURI(newUrl);
			templates.loadObject();
		}
		
		return true;
	}

	/**
	 * Builds the URL from the vhost name and this class's WMSConfig location, then fetches the
	 * object and casts it.
	 */
	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		String url = getUrl(Utils.toString("mtrmkN`of", 6+21), vhostName, TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(url, TranscoderConfig.class, clientSecurity);
	}

}
