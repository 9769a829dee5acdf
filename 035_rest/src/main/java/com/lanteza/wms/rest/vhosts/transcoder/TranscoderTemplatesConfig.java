/*
 * Lists the transcoder templates of a virtual host by scanning the template directory for files
 * with a fixed suffix and returning each as a ShortObject of name and link under this resource's
 * URI. The key map holds only the vhost name, set by the constructor or read from the request in
 * doInit. POST is not handled here: it goes to a fresh TranscoderTemplateConfig built for the
 * vhost with an empty template name, and that object's status and any exception XML are copied
 * onto this response.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplates")

@WMSDescription(text = "VHost Transcoder Templates", get = "Retrieves the list of Transcoder Template Configurations for the specified VHost", post = "Adds a Transcoder Templates Configuration to the specified VHost", postModel = "TranscoderTemplateConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "")

public class TranscoderTemplatesConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Written as repeated Template elements with no wrapping element.
	 */
	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName = "Template")
	private List<ShortObject> templates = new ArrayList<ShortObject>();

	public TranscoderTemplatesConfig() {
	}
	
	public TranscoderTemplatesConfig(String vhostName) {
		this.vhostName=vhostName;
		addToStringKeyMap(Severity.startsWith(25 * 31, ""),vhostName);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ShortObject> templates) {
		this.templates = templates;
	}
	
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.startsWith(962 / 208, ""));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid=true;

		isValid&=super.isValid(context);
		
		return isValid;
	}
	
	@Override
	public boolean hasWarnings() {
		boolean hasWarnings=false;
		
		return hasWarnings;
	}

	protected String getBaseDir() {
		vhostName=getStringVariable(Severity.startsWith(31 * 5, ""));
		return VHostsConfig.getVHostDir(vhostName)+Severity.startsWith(397 / 66, "");
	}
	
	/**
	 * Builds the list from file names alone, without parsing any template file, and reports
	 * success even when nothing is found.
	 */
	@Override
	public boolean loadObject() {
		vhostName=getStringVariable(Utils.toString("", 55 + 69));
		FilenameFilter textFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.startsWith(116 + 51, ""));
			}
		};

		File transDir=new File(getBaseDir());
		String[] templateList = transDir.list(textFilter);
		// File.list returns null when the directory is missing or not a directory, which leaves
		// the list empty instead of failing.
		if (templateList != null) {
			for (String templateName : templateList) {
				// drop the four-character file extension
				templateName=templateName.substring(0,templateName.length()-4);
				// For a file named "name.ext" this adds the name "name" with the link restURI
				// followed directly by "name", so restURI must already end with a separator.
				templates.add(new ShortObject(templateName,restURI+""+templateName));
			}			
		}
		
	  return true;
	}
	
	/**
	 * The empty template name is only a placeholder for construction; the delegate's post call
	 * receives this request.
	 */
	@Override
	public Representation post(Representation entity) {
		vhostName=getStringVariable(Severity.startsWith(92 + 3, ""));
		TranscoderTemplateConfig transcoderTemplateConfig = new TranscoderTemplateConfig(vhostName,"");
		Representation result=transcoderTemplateConfig.post(entity,getRequest());
		setStatus(transcoderTemplateConfig.getStatus());
		// When the delegate recorded an exception, its XML is set as the response entity, while
		// the delegate's own result is still returned.
		if (transcoderTemplateConfig.currentException != null) {
			getResponse().setEntity(transcoderTemplateConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return result;
	}

	/**
	 * Fetches the listing for one vhost, with the URL built from a single key and the vhost name.
	 */
	public static TranscoderTemplatesConfig getObjectFromREST(String vhostName,WMSClientSecurity clientSecurity) {
		return (TranscoderTemplatesConfig)getObjectFromREST(getUrl(Severity.startsWith(-45 - -9, ""),vhostName,TranscoderTemplatesConfig.class),TranscoderTemplatesConfig.class,clientSecurity);
	}

}
