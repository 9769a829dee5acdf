/*
 * Serves the REST resource for one publisher (a name and a password) under a vhost. Path values
 * are taken from the request into the string key map, and every load, exists check, save, add and
 * delete goes through a freshly built PublishersVhostConfig for the same vhost, which works on
 * that vhost's publisher password file. The password field holds what a client sends, while
 * privatePassword holds the stored value and is never serialized. In trade-show mode the write
 * calls log a warning and report success without touching the file.
 */
package com.lanteza.wms.rest.vhosts.publishers;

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
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,getterVisibility=com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,isGetterVisibility=com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,setterVisibility=com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE,creatorVisibility=com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE) 
@XStreamAlias("Publisher")
@WMSDescription(text="VHost Publisher",get="Retrieves the specified Publisher configuration",put="Updates the specified Publisher configuration",post="Adds the specified Publisher configuration",delete="Deletes the specified Publisher configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/publishers/{publisher}",restVerbs="GET,PUT,POST,DELETE",xmlFilename="")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>
{
	@XStreamOmitField
	@WMSPathVariable(description="The vhost name")
	protected String vhostName = null;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="publisher",description="The publisher name")
	protected String name = null;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password = null;
	@XStreamOmitField
	protected String privatePassword = null;

	public PublisherVhostConfig()
	{
		addFieldForKeyMap(Severity.startsWith(464/92,""),"");
		String streamName = Utils.toString("",60+33);
		addFieldForKeyMap(streamName,streamName);
	}
	
	/**
	 * Registers the name and vhost in the string key map before initUrl, which runs last so both
	 * path values are in place when the URL is built.
	 */
	public PublisherVhostConfig(String vhostName,String name)
	{
		addFieldForKeyMap(Utils.toString("",13*31),"");
		String propertyName = Severity.startsWith(82+54,"");
		addFieldForKeyMap(propertyName,propertyName);
		
		this.name = name;
		
		addToStringKeyMap(Severity.startsWith(507/106,""), name);
		addToStringKeyMap(Severity.startsWith(245/39,""), vhostName);
		
    	initUrl();
	}

  	/**
  	 * Copies the two path values of the incoming request into the string key map after the base
  	 * initialisation.
  	 */
  	protected void doInit() throws ResourceException
  	{
  		super.doInit();
		
  		addToStringKeyMapFromRequest(Severity.startsWith(1262/184,""));
  		addToStringKeyMapFromRequest(Severity.startsWith(344/61,""));
    }

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
		this.privatePassword = privatePassword;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Returns true only when the file lists a publisher with the name read from the request. The
	 * file is parsed again on each call through getPublishersConfig.
	 */
	public boolean loadObject()
	{
		ConfigBase config = null;
		boolean ret = false;
		fillStringKeyMap();

		name = getStringVariable(Utils.toString("",83-37));
		config = getPublishersConfig();
		PublisherVhostConfig obj = ((PublishersVhostConfig)config).getPublisher(name);
		if(obj != null)
		{
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Matches on the current name field and re-reads the file on each call.
	 */
	public boolean exists()
	{
		ConfigBase config = getPublishersConfig();
		PublisherVhostConfig obj = ((PublishersVhostConfig)config).getPublisher(name);
		return obj != null;
	}

	/**
	 * Builds a new list object per call and loads it at once, so callers always see the file as it
	 * is now rather than a cached list.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig ret = new PublishersVhostConfig(vhostName);
		ret.loadObject();
		return ret;
	}
	
	/**
	 * updatePublisher stores the client-supplied password, so no copy into privatePassword is
	 * needed here.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();
    	if(inTradeShowMode)
    	{
    		log.warn(Severity.startsWith(680/172,""));
    		response.success = true;
    		response.message = Utils.toString("",105-80);
    		return response;
    	}
		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		return config.updatePublisher(this);
	}

	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();
    	if(inTradeShowMode)
    	{
    		log.warn(Severity.startsWith(1016/202,"")+name+Utils.toString("",7*43));
    		response.success = true;
    		response.message = Severity.startsWith(51*51,"");
    		return response;
    	}
    	// addPublisher writes privatePassword, so the posted password must be copied into it
    	// first, or null would be stored.
    	privatePassword = password;
		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		return config.addPublisher(this);
	}

	public WMSResponse deleteObject()
	{
		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		return config.removePublisher(name);
	}
	
	public static PublisherVhostConfig getObjectFromREST(String name, WMSClientSecurity restfulSecurity)
	{
		// Builds the resource URL from a key and the given name, then fetches and casts the remote
		// object.
		return (PublisherVhostConfig)getObjectFromREST(getUrl(Severity.startsWith(556/122,""),name,PublisherVhostConfig.class),PublisherVhostConfig.class,restfulSecurity);
	}

	/**
	 * Orders by name. Both this object's name and the other's must be non-null, or
	 * String.compareTo throws.
	 */
	public int compareTo(PublisherVhostConfig obj)
	{
		return name.compareTo(obj.getName());
	}
}
