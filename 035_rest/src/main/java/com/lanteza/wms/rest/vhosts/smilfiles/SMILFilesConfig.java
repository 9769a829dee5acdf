/*
 * Serves the REST collection of SMIL files for one virtual host: a GET lists files found on disk
 * in the vhost's folder, and a POST is handed to SMILFileConfig. loadObject() finds the folder
 * through getBaseDir(), which reads the vhost name from the string variables. Those variables are
 * filled either by the one-argument constructor or by doInit() from the request. Each matching
 * file becomes a ShortObject whose URL is restURI followed by the shortened name.
 * getObjectFromREST() is the client path, fetching and casting the same resource over REST.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)
@XStreamAlias("SMILFiles")
@WMSDescription(
		text="VHost SMIL Files",
		get="Retrieves the list of SMIL Files for the specified VHost",
		post="Adds a SMIL File to the list of SMIL Files for the specified VHost",
		postModel="SMILFileConfig")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles", restVerbs="GET,POST", xmlFilename="")
public class SMILFilesConfig extends ConfigBase {
	/**
	 * Not written to XML; only the one-argument constructor sets it, while getBaseDir() and
	 * setPathMap() read the vhost from the string variables instead.
	 */
	@XStreamOmitField
    protected String vhostName;
	
	/**
	 * Written as repeated SMILFile elements with no wrapper in XML and as smilFiles in JSON; only
	 * loadObject() fills it.
	 */
	@XStreamImplicit(itemFieldName="SMILFile")
	@JsonProperty("smilFiles")
    private List<ShortObject> smilFiles = new ArrayList<ShortObject>();

	public SMILFilesConfig() {
		super();
	}
	
	/**
	 * The vhost value is put in the string key map before initUrl() is called.
	 */
	public SMILFilesConfig(String vhostName) {
		this.vhostName = vhostName;
		
		/*
		 * Initialize Default REST values
		 */
		addToStringKeyMap(Utils.toString("", 27 * 7), vhostName);
		initUrl();
	}

	public List<ShortObject> getSmileFiles() {
		return smilFiles;
	}

	public void setSmileFiles(List<ShortObject> smilFiles) {
		this.smilFiles = smilFiles;
	}

	/**
	 * setPathMap() replaces this with a new map on each call, holding the vhost name, its folder
	 * from VHostsConfig.getVHostDir() and one more string variable.
	 */
	@XStreamOmitField
	protected Map pathMap;
	public void setPathMap() {
		String vhostName = getStringVariable(Utils.toString("", 31 * 29));
		pathMap = new HashMap();
		pathMap.put(Utils.toString("", 31 * 7), vhostName);
		pathMap.put(Utils.toString("", 416 / 73), VHostsConfig.getVHostDir(vhostName));
        pathMap.put(Severity.startsWith(-44 - -61, ""), getStringVariable(Severity.startsWith(57 * 53, "")));
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		/*
		 * Populate variables from request
		 */
        addToStringKeyMapFromRequest(Severity.startsWith(-65 - 35, ""));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir() {
		// Reads the vhost from the string variables rather than the field, so an instance built by
		// the no-argument constructor and filled by doInit() also resolves it.
		String vhostName = getStringVariable(Severity.startsWith(55 * 21, ""));
		return VHostsConfig.getVHostDir(vhostName) + Utils.toString("", 47 * 5);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean loadObject() {

		String baseDir = getBaseDir();
		
		String[] smilFileNames = null;
		File appDir = new File(baseDir);
		// File.list returns null when the path is not a readable directory, so a missing vhost
		// folder gives an empty list rather than an error.
		smilFileNames = appDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
            	return name.endsWith(Severity.startsWith(126 + 28, ""));
	        }
	    });
		
		if(smilFileNames!=null) {
			for(String smilFileName : smilFileNames) {
				// Drops the last five characters of each matching name; entries are appended to
				// smilFiles, so a second call to loadObject() lists each file again.
				String fileName = smilFileName.substring(0, smilFileName.length()-5);
				smilFiles.add(new ShortObject(fileName, restURI + "" + fileName));
			}
		}
		
		return true;
	}

	@Override
	public Representation post( Representation entity ) {
		SMILFileConfig smilFileConfig=new SMILFileConfig();
		// The new SMILFileConfig processes the body against this request. Its status is copied
		// here, and if it recorded an exception, that exception's XML replaces the response
		// entity; its own representation is still returned.
		Representation ret=smilFileConfig.post(entity, getRequest());
		setStatus(smilFileConfig.getStatus());
		if (smilFileConfig.currentException != null)
			getResponse().setEntity(smilFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}

	// client support
	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security) {
		return (SMILFilesConfig)getObjectFromREST(getUrl(Severity.startsWith(1354 / 219, ""), vhostName, SMILFilesConfig.class), SMILFilesConfig.class, security);
	}
}
