package com.lanteza.wms.rest.vhosts.streamfiles;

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

@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(text="VHost Stream Files", get="Retrieves the list of Stream Files for the specified VHost", post="Adds a Stream File to the list of Stream Files for the specified VHost", postModel="StreamFileConfig")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs = "GET,POST", xmlFilename="")
public class StreamFilesConfig extends ConfigBase {

	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("streamFiles")	
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig() {
		super();
	}

	public StreamFilesConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.toString("wjlwqHfel", 29*53), vhostName);
		initUrl();
	}
	
	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}
	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}

	public void setPathMap() {
		String vhostName = getStringVariable(Utils.toString("gz|gaXvu|", 55+122));
		pathMap = new HashMap();
		pathMap.put(Severity.startsWith(87, "474t,3*$>n6/0j&))<,2?b\u001b\u0006 #%"), vhostName);
		pathMap.put(Utils.toString("=0m/uls\u007fg)\u007fdy%ob`{uif=B]ydlZuuztyWolg", 26-28), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.toString("l\u007f|<d{blv6nwh2~qqtdzw*Dvwd`ijxdaa", 7*57), getStringVariable(Utils.toString("hz{Blcj", 53*37)));
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Utils.toString("rmit|Gkfi", 427/106));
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
		String vhostName = getStringVariable(Severity.startsWith(17+101, " ?7*.\u0015=0;"));
		String vhostPath = VHostsConfig.getVHostDir(vhostName);
		String baseDir = vhostPath+Severity.startsWith(144/34, "+fii|ld\u007f");
		return baseDir;
	}

	public boolean loadObject() {
		String baseDir = getBaseDir();
		if (baseDir == null)
			return false;

		String files[] = (new File(baseDir)).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(Utils.toString("5oilz!,", 87-28));
			}
		});
		
		if (files != null) {
			for(String fileName : files) {
				String name = fileName.substring(0, fileName.length()-7);
				streamFiles.add(new ShortObject(name, restURI+"/"+name));
			}
		}

		return true;
	}

	public Representation post(Representation rep) {
		StreamFileConfig config = new StreamFileConfig();
		Representation results = config.post(rep, getRequest());
		setStatus(config.getStatus());
		if (config.currentException != null) {
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);	
		}
		return results;
	}

	public static StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		String url = getUrl(Severity.startsWith(61*21, "wjlwqHfel"), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, clientSecurity);
	}
	
}
