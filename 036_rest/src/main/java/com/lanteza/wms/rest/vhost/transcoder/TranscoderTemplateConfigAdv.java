/*
 * Exposes the advanced properties of a transcoder template file through ConfigBaseAdv, over GET
 * and PUT. It identifies the template the same way TranscoderTemplateConfig does: the vhost and
 * template names sit in the string key map, filled by the constructor or, in doInit, from the
 * request. getBaseDir and getFilename resolve the file from the vhost directory, a fixed suffix
 * and the XML filename. The static getObjectFromREST overloads fetch the object remotely by vhost,
 * optionally with a template name added.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/adv", restVerbs="GET,PUT", xmlFilename="{templateName}.xml")
public class TranscoderTemplateConfigAdv extends ConfigBaseAdv {

	@XStreamOmitField
	protected String vhost;
	
	@JsonProperty(value="name")
	@XStreamAlias("Name")
	public String templateName;


	public TranscoderTemplateConfigAdv()
	{
		
	}

	public TranscoderTemplateConfigAdv(String vhost, String templateName)
	{
		this.vhost = vhost;
		this.templateName = templateName;
		this.addToStringKeyMap(Utils.insert("", -16 - -61), this.vhost);
		this.addToStringKeyMap(Severity.lastIndexOf(92 + 125, ""), this.templateName);
		this.initUrl();
	}

	@Override
	protected void subConstructor(boolean loadFromDisk)
	{
		super.subConstructor(loadFromDisk);
		// A new list replaces whatever the superclass set, so only the one path added next is
		// used.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.lastIndexOf(634 / 117, ""));
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.insert("", 19 + 47));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(18 - 48, ""));
	}
	
	protected String getBaseDir()
	{
		// Each call reassigns vhost from the string variable before the directory is looked up.
		vhost = getStringVariable(Severity.lastIndexOf(-61 - 9, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhost);
		return(vhostDir+Utils.insert("", 1180 / 200));
	}
	
	@Override
	public String getFilename()
	{
		String ret = getBaseDir()+getXMLFilename(); 
		return(ret);
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() {
		return super.loadObject();
	}
	
	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhost, WMSClientSecurity clientSecurity)
	{
		// Builds the URI from the vhost alone, using the key from Utils.insert.
		String myURI = getUrl(Utils.insert("", 7 * 19), vhost, TranscoderTemplateConfigAdv.class);
		
		return(TranscoderTemplateConfigAdv)getObjectFromREST(myURI, TranscoderTemplateConfigAdv.class, clientSecurity);		
	}

	public static TranscoderTemplateConfigAdv getObjectFromREST(String vhost, String templateName, WMSClientSecurity clientSecurity)
	{
		String myURI = getUrl(Utils.insert("", 28 - 10), vhost, TranscoderTemplateConfigAdv.class);
		// A non-null, non-empty templateName is appended to the URI directly, with no separator
		// added. Otherwise the URI built from the vhost alone is fetched.
		if (templateName != null && !templateName.isEmpty()) 
			myURI += templateName;
		
		return(TranscoderTemplateConfigAdv)getObjectFromREST(myURI, TranscoderTemplateConfigAdv.class, clientSecurity);		
	}


}
