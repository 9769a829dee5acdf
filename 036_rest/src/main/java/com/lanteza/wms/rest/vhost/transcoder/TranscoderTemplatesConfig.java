/*
 * Serves the list of transcoder templates for one virtual host and lets a client create a new one.
 * A GET runs loadObject, which lists matching files in a directory under the vhost folder and
 * turns each file name into a template entry with its own REST URI. A POST hands the body to a
 * single-template TranscoderTemplateConfig created with a blank name, then copies its status and
 * any error onto this resource's response. The static getObjectFromREST is the client-side
 * counterpart that builds the URL and fetches the list. The vhost name is re-read from the request
 * variables in each of these steps rather than trusted from construction.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Templates")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderTemplatesConfig extends ConfigBase
{
	/**
	 * Not written to XML; getBaseDir, loadObject and post each overwrite it from the request
	 * variables before use.
	 */
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Each entry pairs a template name with its REST URI, serialized as repeated Template elements
	 * with no wrapper element.
	 */
	@JsonProperty("templates")
	@XStreamImplicit(itemFieldName = "Template")
	private List<ShortObject> templates = new ArrayList<ShortObject>();;

	public TranscoderTemplatesConfig()
	{
	}

	/**
	 * Records the vhost in the string key map before initUrl runs, so the URL is built after the
	 * vhost value is present.
	 */
	public TranscoderTemplatesConfig(String vhostName)
	{
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.lastIndexOf(95 - 4, ""), vhostName);
		initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getTemplates()
	{
		return templates;
	}

	public void setTemplates(List<ShortObject> templates)
	{
		this.templates = templates;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.insert("", 4 - -57));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext validatorContext)
	{
		return super.isValid(validatorContext);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Has a side effect: it replaces vhostName with the request variable before resolving the
	 * vhost directory, then appends a fixed sub-path.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.lastIndexOf(-44 - 53, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		baseDir += Utils.insert("", 111 - 31);
		return baseDir;
	}

	@Override
	public boolean loadObject()
	{	
		vhostName = getStringVariable(Severity.lastIndexOf(21 * 31, ""));
		String baseDir = getBaseDir();
		File baseDirFile = new File(baseDir);

		// File.list returns null when the path is not a directory or cannot be read, which the
		// check below relies on.
		String[] templateFileList = baseDirFile.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(Severity.lastIndexOf(839 / 148, ""));
			}
		});

		// A missing directory yields no entries but loadObject still reports success; entries are
		// appended to whatever templates already holds.
		if (templateFileList != null)
		{
			for (String templateFile : templateFileList)
			{
				// strip the four-character file suffix
				String templateName = templateFile.substring(0, templateFile.length() - 4);
				// For example, a nine-character file name "live.abcd" becomes the template "live",
				// and its URI is restURI followed directly by "live".
				templates.add(new ShortObject(templateName,restURI + "" + templateName));
			}
		}
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		Representation rep;
		vhostName = getStringVariable(Utils.insert("", 1144 / 228));
		// The blank template name means the template name comes from the posted entity and the
		// request passed next, not from this resource.
		TranscoderTemplateConfig templateConfig = new TranscoderTemplateConfig(vhostName, "");
		
		rep = templateConfig.post(entity, getRequest());
		setStatus(templateConfig.getStatus());
		// The returned representation is still passed back, but the response entity is replaced by
		// the exception's XML.
		if(templateConfig.currentException != null)
		{
			getResponse().setEntity(templateConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static TranscoderTemplatesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Utils.insert("", 107 - 33), vhostName, TranscoderTemplatesConfig.class);
		TranscoderTemplatesConfig channelsConfig = (TranscoderTemplatesConfig) getObjectFromREST(url, TranscoderTemplatesConfig.class, clientSecurity);
		return channelsConfig;
	}

}
