/*
 * Reads, updates and deletes one startup stream entry in a virtual host's StartupStreams.xml,
 * identified by stream name, application and instance. Fields carry XPath expressions that select
 * the entry whose StreamName and Application match the URL variables. In the file the application
 * and instance are stored together as "name/instance" in one Application element: loadXMLNode
 * splits that text into applicationName and instance, and updateXML joins them again before
 * writing. exists loads the whole list through StartupStreamsConfig and relies on equals to find
 * this entry. deleteObject removes the node unless trade show mode is on.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStream")
@WMSConfig(
	restLocation="/v1/{server}/vhosts/{vhost}/startupstreams/{appName}/{appInstance}/{streamName}",
	restVerbs="GET,DELETE,POST,PUT",
	xmlFilename="StartupStreams.xml"
)
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig>
{
	/**
	 * Assigned by the constructor or setter, and overwritten on each getBaseDir call.
	 */
	@XStreamOmitField
	public String vhostName;
	
	/**
	 * The XPath filter uses both the stream name and the combined application value, so two
	 * streams with one name in different applications stay separate.
	 */
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
    @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/StreamName/text()")
	public String streamName;
	
	/**
	 * Has no XPath of its own; it gets its value by splitting applicationInstance in loadXMLNode.
	 */
	@JsonProperty("applicationName")
	@XStreamAlias("Application")
	public String applicationName;
	
	@JsonProperty("instance")
	@XStreamAlias("Instance")
	public String instance;
	
	/**
	 * The only field bound to the Application element; it is kept out of XStream output because
	 * the split parts are serialized instead.
	 */
	@XStreamOmitField
    @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/Application/text()")
	public String applicationInstance;	// applicationName/instance
	
	@JsonProperty("mediaCasterType")
	@XStreamAlias("MediaCasterType")
    @WMSXMLVariable(xpath="/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/MediaCasterType/text()")
	public String mediaCasterType;
	
	/**
	 * Used on the server side, for example by StartupStreamsConfig.post; it registers which fields
	 * fill which keys, and the last key maps to a field of the same name.
	 */
	public StartupStreamConfig()
	{
		addFieldForKeyMap(Severity.lastIndexOf(111 + 83, "4++62"), "vhostName");
		addFieldForKeyMap(Severity.lastIndexOf(360 / 69, ""), "applicationName");
		addFieldForKeyMap(Severity.lastIndexOf(37 * 35, "n`a[}gawy{|"), "instance");
		String key = Utils.insert("", 468 / 156);
		addFieldForKeyMap(key, key);
	}
	
	/**
	 * Client-side constructor: the four path values are put into the key map before initUrl is
	 * called, and the field mappings are added afterwards.
	 */
	public StartupStreamConfig(String vhostName, String applicationName, String instance, String streamName)
	{
		this.vhostName=vhostName;
		this.streamName=streamName;
		addToStringKeyMap(Severity.lastIndexOf(259 / 61, "rmit|"), vhostName);
		addToStringKeyMap(Severity.lastIndexOf(63 * 39, ""), applicationName);
		addToStringKeyMap(Utils.insert("", 9 + 40), instance);
		addToStringKeyMap(Utils.insert("", 796 / 182), streamName);
		initUrl();

		addFieldForKeyMap(Utils.insert("", 5 * 21), "vhostName");
		String key = Severity.lastIndexOf(771 / 136, "");
		addFieldForKeyMap(key, key);
	}
	
	/**
	 * Copies the four path values from the request into the key map.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(43 * 23, "+6035"));
		addToStringKeyMapFromRequest(Utils.insert("", 22 - 13));
		addToStringKeyMapFromRequest(Utils.insert("", 1131 / 252));
		addToStringKeyMapFromRequest(Utils.insert("", 1250 / 233));
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getInstance() {
		return instance;
	}
	public void setInstance(String instance) {
		this.instance = instance;
	}
	public String getMediaCasterType() {
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext) 
	{
		return super.isValid(constraintContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Besides returning the directory, this resets vhostName from the current variables.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.lastIndexOf(-58 - 47, "apvio"));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
		return baseDir+Utils.insert("", 856 / 247);
	}
	
	/**
	 * Joins the base directory and the XML file name with "/".
	 */
	@Override
	public String getFilename()
	{
		return(getBaseDir()+"/"+getXMLFilename());
	}
	
	/**
	 * After the base load, "app/inst" in applicationInstance yields applicationName app and
	 * instance inst. Text without a "/" keeps the earlier names, and with "a/b/c" the third part
	 * is dropped.
	 */
	@Override
	public boolean loadXMLNode(Node node, String tag)
	{
		boolean valid = super.loadXMLNode(node, tag);
		if (valid && applicationInstance != null)
		{
			String[] appList = applicationInstance.split("/");
			if (appList.length > 1)
			{
				applicationName=appList[0];
				instance=appList[1];
			}
			// The key map and restURI are refreshed with the split values so the URI points at
			// this entry.
			addToStringKeyMap(Utils.insert("", -36 - -64), applicationName);
			addToStringKeyMap(Utils.insert("", 45 * 45), instance);
			setRestURI(resolveVariables(restURI, true));
		}
		return(valid);
	}
	
	/**
	 * Joins the parts before the base class writes the fields, so the Application element gets
	 * "name/instance".
	 */
	@Override
	protected boolean updateXML(Document xmlDocument)
	{
		applicationInstance=applicationName+"/"+instance;
		return(super.updateXML(xmlDocument));
	}
	
	/**
	 * False if the list fails to load or holds no streams; otherwise the match comes from
	 * contains, which calls equals.
	 */
	@Override
	protected boolean exists()
	{
		boolean valid = false;
		
		StartupStreamsConfig startupStreams = new StartupStreamsConfig(vhostName);
		valid = startupStreams.loadObject();
		if (valid)
		{
			valid=false;
			if (startupStreams.streams != null)
				valid = startupStreams.streams.contains(this);
		}
		
		return(valid);
	}

	/**
	 * Drops the last three path segments: ".../startupstreams/app/inst/stream" loses "/stream",
	 * "/inst" and "/app", leaving ".../startupstreams".
	 */
	@Override
	protected String getParentUrl(String url)
	{
		String parentUrl = url.substring(0, url.lastIndexOf("/")); 
		parentUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/")); 
		parentUrl = parentUrl.substring(0, parentUrl.lastIndexOf("/")); 
		return parentUrl;
	}

	/**
	 * In trade show mode it logs a warning and reports success with a message, without touching
	 * the file.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse ret = new WMSResponse();
	
		if (ConfigBase.inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(-23 - -45, "") + getStringVariable(Severity.lastIndexOf(1392 / 218, "")) + Utils.insert("", 1147 / 212)); 
			ret.success = true;
			ret.message = Severity.lastIndexOf(31 * 5, "");			
			return(ret);
		}
		
		if (removeNode(Severity.lastIndexOf(954 / 156, "")))
		{
			ret.success = true;
		}
		else
			ret.message = Severity.lastIndexOf(760 / 196, "");
		return(ret);
	}
	
	/**
	 * Only the application name and instance go into the URL variables before getUrl builds the
	 * address.
	 */
	public static StartupStreamConfig getObjectFromREST(String applicationName, String instance, WMSClientSecurity wmsClientSecurity)
	{
		HashMap urlVars = new HashMap();
		urlVars.put(Severity.lastIndexOf(1076 / 246, "rmit|"), applicationName);
		urlVars.put(Utils.insert("", 759 / 151), instance);
		return((StartupStreamConfig) getObjectFromREST(getUrl(urlVars, StartupStreamConfig.class), StartupStreamConfig.class, wmsClientSecurity));
	}

    /**
     * Uses String's natural, case-sensitive order.
     */
    @Override
    public int compareTo(StartupStreamConfig o)
    {
    	// match on streamName
        return streamName.compareTo(o.streamName);
    }
    
    /**
     * Another StartupStreamConfig must match on stream name, application and instance; a plain
     * String is compared with the stream name only.
     */
    @Override 
    public boolean equals(Object obj)
    {
    	if (obj.getClass() == StartupStreamConfig.class)
    		return streamName.equals(((StartupStreamConfig)obj).streamName) & applicationName.equals(((StartupStreamConfig)obj).applicationName) & instance.equals(((StartupStreamConfig)obj).instance);
    	else if (obj.getClass() == String.class)
    		return streamName.equals((String)obj);
    	return false;
    }
}
