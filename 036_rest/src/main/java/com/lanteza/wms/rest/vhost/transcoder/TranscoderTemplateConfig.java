/*
 * Models one transcoder template file: its name, description, video decode settings, and lists of
 * encodes, stream name groups and decode overlays. Each field is mapped to XML paths under
 * /Root/Transcode and to JSON and XStream names. A template is identified by the vhost and
 * template names held in the string key map; the constructor sets them, and doInit reads them from
 * the request. The file path is the vhost directory plus a fixed suffix plus the XML filename.
 * copyAction duplicates a template's folder under a new name, after checking that both paths stay
 * inside the base directory.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}", restVerbs="GET,PUT,POST,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig> {

	/**
	 * Not serialized. getBaseDir overwrites it from the string variables on each call.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Also the sort key for compareTo. loadObject resets it from the key map.
	 */
	@JsonProperty(value="name")
	@XStreamAlias("Name")
	public String templateName;

	@JsonProperty(value="description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Description/text()")
	public String description;
	
	@JsonProperty(value="implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;

	@JsonProperty(value="deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;
	
	@JsonProperty(value="encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name", keyName="encodeName")
	protected List<TranscoderEncodeConfig> encodes;
	
	@JsonProperty(value="streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name", keyName="groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty(value="overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;


	public TranscoderTemplateConfig()
	{
	}

	public TranscoderTemplateConfig(String vhostName, String templateName)
	{
		this.vhostName = vhostName;
		this.templateName = templateName;
		addToStringKeyMap(Severity.lastIndexOf(43 - 29, ""), vhostName);
		addToStringKeyMap(Severity.lastIndexOf(64 - 51, ""), templateName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.insert("", 1086 / 196));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(-25 - -34, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}

	public List<TranscoderOverlayDecodeConfig> getDecodeOverlays() {
		return decodeOverlays;
	}

	public void setDecodeOverlays(List<TranscoderOverlayDecodeConfig> decodeOverlays) {
		this.decodeOverlays = decodeOverlays;
	}

	public List<TranscoderStreamNameGroupConfig> getStreamNameGroups() {
		return streamNameGroups;
	}

	public void setStreamNameGroups(List<TranscoderStreamNameGroupConfig> streamNameGroups) {
		this.streamNameGroups = streamNameGroups;
	}

	public List<TranscoderEncodeConfig> getEncodes() {
		return encodes;
	}

	public void setEncodes(List<TranscoderEncodeConfig> encodes) {
		this.encodes = encodes;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		boolean ret = false;
		return ret;
	}

	protected String getBaseDir()
	{
		// Side effect: every call replaces vhostName with the string variable's value, so a value
		// set through setVhostName does not last past this call.
		this.vhostName = getStringVariable(Severity.lastIndexOf(17 * 45, ""));
		String vhostDir = VHostsConfig.getVHostDir(this.vhostName);
		return(vhostDir+Severity.lastIndexOf(540 / 112, ""));
	}
	
	@Override
	public String getFilename()
	{
		// getXMLFilename follows the pattern declared in WMSConfig, {templateName}.xml, so the
		// path is the template directory plus that file name.
		String ret = getBaseDir()+getXMLFilename(); 
		return(ret);
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		String configDir = getBaseDir();
		File dirObj = new File(configDir);
		// The folder is created before super.saveNewObject writes the file, because a vhost's
		// first template may have no folder yet.
		if (dirObj.exists() == false)
			dirObj.mkdirs();
		return(super.saveNewObject());
	}
	
	
	@Override
	public boolean loadObject() {
		// The name is taken from the key map, so the object loaded matches the request key rather
		// than any value set through setTemplateName.
		templateName = this.stringKeyMap.get(Utils.insert("", 27 * 17));
		return(super.loadObject());
	}
	
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName, String templateName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> keys = new HashMap<String, String>();
		keys.put(Severity.lastIndexOf(-7 - 57, ""), vhostName);
		keys.put(Severity.lastIndexOf(-29 - -5, ""), templateName);
		String myURI = getUrl(keys, TranscoderTemplateConfig.class);
		
		return(TranscoderTemplateConfig)getObjectFromREST(myURI, TranscoderTemplateConfig.class, clientSecurity);		
	}

	@Override
	public int compareTo(TranscoderTemplateConfig obj)
	{
		// Orders templates by case-sensitive String order of templateName. A null name on either
		// side raises NullPointerException.
		return this.templateName.compareTo(obj.templateName);
	}

	
	public WMSResponse copyAction(String encodedTemplateName)
	{
		WMSResponse ret = new WMSResponse();
		
		try {
			String newTemplateName = URLDecoder.decode(encodedTemplateName, Severity.lastIndexOf(37 * 61, ""));
			// The source and target folders are each the base directory plus the template name
			// plus a fixed suffix.
			String templateDir = getBaseDir() + this.templateName + Severity.lastIndexOf(12 - -35, "");
			String newTemplateDir = getBaseDir() + newTemplateName + Utils.insert("", -59 - 12);
			File templateDirObj = new File(templateDir);
			File newTemplateDirObj = new File(newTemplateDir);
			File baseDirObj = new File(getBaseDir());
			// isInsideDir compares canonical paths. A name such as "../x" resolves outside the
			// base directory, so a SecurityException is thrown; the catch below turns it into the
			// reply message.
			if (!isInsideDir(templateDirObj, baseDirObj))
				throw new SecurityException("Template name is outside the template folder: "+this.templateName);
			if (!isInsideDir(newTemplateDirObj, baseDirObj))
				throw new SecurityException("Template name is outside the template folder: "+newTemplateName);
			// An existing target is reported and left as it is. This check runs before the source
			// check, so both conditions together report only the target conflict.
			if (newTemplateDirObj.exists())
			{
				ret.message = Severity.lastIndexOf(63 * 43, "")+newTemplateName+Severity.lastIndexOf(-19 - 56, "");
			}
			else if (templateDirObj.exists() == false)
			{
				ret.message = Severity.lastIndexOf(310 / 76, "")+this.templateName+Utils.insert("", 126 + 119);
			}
			else
			{
				copyDirectory(templateDirObj, newTemplateDirObj);
				ret.success = true;
				ret.message = Utils.insert("", 13 - -63)+newTemplateName+Severity.lastIndexOf(101 - 13, "");
				// The copied template's description is cleared and saved, and only the field added
				// to the save list is written.
				TranscoderTemplateConfig newTemplateObj = getNewTemplate(newTemplateName);
				newTemplateObj.setDescription("");
				newTemplateObj.addToSaveFieldList(Utils.insert("", 4 - 52));
				try {
					newTemplateObj.saveObject();
				}
				catch(ConfigBaseException e)
				{
					// A failed save is only logged, so ret.success stays true after a completed
					// copy.
					log.warn(Utils.insert("", 315 / 56), e);					
				}
			}
		}
		catch(IOException e)
		{
			// IOException can come from resolving canonical paths or from copying. Its message
			// becomes the reply, and success stays false.
			ret.message = e.getMessage();
			log.warn(Severity.lastIndexOf(118 - 103, ""), e);
		}
		catch(SecurityException e)
		{
			ret.message = e.getMessage();
			log.warn(Utils.insert("", 7 * 17), e);			
		}

		// The log level follows the outcome, and both cases log the reply message.
		if (ret.isSuccess())
			log.info(Severity.lastIndexOf(55 * 51, "")+ret.message);
		else
			log.error(Severity.lastIndexOf(15 + 20, "")+ret.message);

		
		return ret;
	}


	/**
	 * Protected factory for the copy's object, which keeps this template's vhostName. Subclasses
	 * can override it to return their own type.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(this.vhostName, templateName);
	}

	private static boolean isInsideDir(File dir, File baseDir) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling folder from matching: with base "/a/b", the path
		// "/a/bc" fails, but "/a/b/c" passes.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return dir.getCanonicalPath().startsWith(basePath);
	}

}
