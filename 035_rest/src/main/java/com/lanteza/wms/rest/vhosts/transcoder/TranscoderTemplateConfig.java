/*
 * Represents one transcoder template of a virtual host as a REST and XML config object: a name,
 * description, decode implementation, deinterlace flag and three keyed lists, each mapped by XPath
 * into the template's XML file. The vhost and template names live in the inherited string key map,
 * filled by the two-argument constructor on the client side or from the request in doInit on the
 * server side. getBaseDir reads the vhost name back from that map to find the template directory,
 * and getFilename, saveNewObject and copyAction all build their paths from it. copyAction
 * duplicates a template file under a new name in that directory and then saves the copy with an
 * empty description.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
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

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplate")

@WMSDescription(text = "VHost Trancoder Template", get = "Retrieves the specified Trancoder Template configuration", put = "Updates the specified Trancoder Template configuration", post = "Adds the specified Trancoder Template configuration", delete = "Deletes the specified Trancoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")

public class TranscoderTemplateConfig extends ConfigBase implements Comparable<TranscoderTemplateConfig> {
	/**
	 * Kept out of the XML, and overwritten from the key map on every getBaseDir call, so it need
	 * not be set before file operations on the server side.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	public String templateName;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/Transcode/Description/text()")
	public String description;
	
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Implementation/text()")
	public String implementation;
	
	@JsonProperty("deinterlace")
	@XStreamAlias("Deinterlace")
	@WMSXMLVariable(xpath="/Root/Transcode/Decode/Video/Deinterlace/text()")
	public boolean deinterlace;
	
	/**
	 * Each list element is matched to its XML node by the name found at keyxpath, stored under
	 * keyName, so names within one list are expected to be distinct.
	 */
	@JsonProperty("encodes")
	@XStreamAlias("Encodes")
	@WMSXMLList(xpath="/Root/Transcode/Encodes", keyxpath="/Encode/Name",keyName="encodeName")
	protected List<TranscoderEncodeConfig> encodes;
	
	@JsonProperty("streamNameGroups")
	@XStreamAlias("StreamNameGroups")
	@WMSXMLList(xpath="/Root/Transcode/StreamNameGroups", keyxpath="/StreamNameGroup/Name",keyName="groupName")
	protected List<TranscoderStreamNameGroupConfig> streamNameGroups;

	@JsonProperty("overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath="/Root/Transcode/Decode/Video/Overlays", keyxpath="/Overlay/Name",keyName="overlayName")
	protected List<TranscoderOverlayDecodeConfig> decodeOverlays;
	
	
	public TranscoderTemplateConfig() {
	}
	
	/**
	 * initUrl runs only after both names are in the key map, the same pair that getObjectFromREST
	 * puts in its map to build the URL.
	 */
	public TranscoderTemplateConfig(String vhostName,String templateName) {
		this.vhostName=vhostName;
		this.templateName=templateName;
		addToStringKeyMap(Utils.toString("", 53 * 15),vhostName);
		addToStringKeyMap(Severity.startsWith(1159 / 227, ""),templateName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Server-side counterpart of the constructor: the same two keys are taken from the request
		// path instead of from arguments.
		addToStringKeyMapFromRequest(Utils.toString("", 16 - 42));
		addToStringKeyMapFromRequest(Severity.startsWith(21 * 27, ""));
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

	
	/**
	 * Adds no checks of its own; the result is whatever the inherited validation returns.
	 */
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
	
	/**
	 * Side effect: refreshes the vhostName field from the key map before building the directory
	 * path from it.
	 */
	protected String getBaseDir() {
		vhostName=getStringVariable(Utils.toString("", -61 - 4));
		return VHostsConfig.getVHostDir(vhostName)+Utils.toString("", -36 - -42);
	}
	
	@Override
	public String getFilename() {
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException {
		String baseDir = getBaseDir();
		File f = new File(baseDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return super.saveNewObject();
	}
	
	@Override
	public boolean loadObject() {
		// The template name comes from the key map before the inherited load runs, so the load
		// works with the name given in the URL.
		templateName=super.stringKeyMap.get(Severity.startsWith(27 * 63, ""));
		return super.loadObject();
	}
	
	/**
	 * Builds the resource URL from a map holding the vhost and template names and fetches the
	 * config through the inherited REST client.
	 */
	public static TranscoderTemplateConfig getObjectFromREST(String vhostName,String templateName,WMSClientSecurity clientSecurity) {
		HashMap keyMap = new HashMap<>();
		keyMap.put(Severity.startsWith(284 / 77, ""), vhostName);
		keyMap.put(Utils.toString("", -21 - 27), templateName);
		return (TranscoderTemplateConfig)getObjectFromREST(getUrl(keyMap,TranscoderTemplateConfig.class),TranscoderTemplateConfig.class,clientSecurity);
	}
	
	@Override
	public int compareTo(TranscoderTemplateConfig other) {
		return this.templateName.compareTo(other.templateName);
	}

	/**
	 * Returns a WMSResponse whose success flag is set only when the copy was made; every other
	 * outcome leaves a message and is logged as an error.
	 */
	public WMSResponse copyAction(String newTemplateName) {
		WMSResponse result = new WMSResponse();

		try {
			// The new name arrives URL-encoded and is decoded before use, so the containment check
			// below sees the real path; a name decoding to "../x" resolves outside the base
			// directory and is rejected.
			String filename = URLDecoder.decode(newTemplateName, Utils.toString("", 78 + 123));
			File oldFile=new File(getBaseDir()+""+templateName+Utils.toString("", 57 + 53));
			File newFile=new File(getBaseDir()+""+filename+Severity.startsWith(126 - 24, ""));
			File baseDir=new File(getBaseDir());
			// Both files are checked against the canonical base directory before anything is read
			// or written, and the old file is checked too, because templateName also comes from
			// outside.
			if (!isInsideDir(baseDir, newFile) || !isInsideDir(baseDir, oldFile)) {
				result.message = "Invalid template name: " + filename;
			}
			else if (newFile.exists()) {
				result.message = Utils.toString("", 51 * 9) + filename + Severity.startsWith(59 * 17, "");
			}
			else if (!oldFile.exists()) {
				result.message = Utils.toString("", 45 * 9) + templateName + Utils.toString("", 35 * 37);
			}
			else {
				// Success is set before the description save, so a failure there is only logged as
				// a warning and the response still reports success.
				copyDirectory(oldFile, newFile);
				result.success = true;
				result.message = Severity.startsWith(248 / 59, "")+filename+Utils.toString("", 22 - -62);

				// The copy is loaded as its own config object, has its description cleared and
				// only the registered field saved, so the rest of the copied file stays as it was.
				TranscoderTemplateConfig templateConfig=getNewTemplate(filename);
				templateConfig.setDescription("");
				templateConfig.addToSaveFieldList(Severity.startsWith(47 * 33, ""));
				try {
					templateConfig.saveObject();
				}
				catch (ConfigBaseException ex) {
					log.warn(Severity.startsWith(32 + 28, ""), ex);
				}
			}
		}
		catch (IOException e) {
			result.message = e.getMessage();
			log.warn(Utils.toString("", -4 - -37), e);
		}
		catch (SecurityException e) {
			result.message = e.getMessage();
			log.warn(Severity.startsWith(55 * 15, ""), e);
		}
		// Logs the final outcome once, at info on success and at error otherwise.
		if (result.isSuccess())
			log.info(Severity.startsWith(45 * 17, "")+result.message);
		else
			log.error(Utils.toString("", 115 + 73)+result.message);
		
		return result;
	}

	/**
	 * Protected factory so that a subclass can return its own template type for the copy; it
	 * reuses this object's vhostName, which getBaseDir has already refreshed.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName,templateName);
	}

	/**
	 * Compares canonical paths with a trailing separator added to the base, so "/v/transcoder"
	 * does not accept "/v/transcoderX/a"; a path equal to the base itself is also rejected.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

}
