/*
 * Represents one publisher account of a virtual host, both as a REST resource and as an
 * XStream/Jackson object. It stores nothing itself. loadObject, exists, saveObject, saveNewObject
 * and deleteObject each get a freshly loaded PublishersVhostConfig through getPublishersConfig and
 * hand the lookup or file change to it. Constructors and doInit fill the key maps that ConfigBase
 * uses for URLs and request variables.
 */
package com.lanteza.wms.rest.vhost.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
@XStreamAlias("Publisher")
@JsonAutoDetect(JsonMethod.NONE)
public class PublisherVhostConfig extends ConfigBase
	implements Comparable<PublisherVhostConfig>
{
	/**
	 * Not written to XML. getPublishersConfig reads this field, so it has to be set before any
	 * load, exists, save or delete call.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;
	
	/**
	 * The password as held in the publisher file, which is never serialised. loadPublishPassword
	 * fills it from the file, and saveNewObject copies password into it before the append.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	public PublisherVhostConfig()
	{
		addFieldForKeyMap(Utils.insert("", 14), "".toLowerCase());
		addFieldForKeyMap(Severity.lastIndexOf(735, ""), "".toLowerCase());		
	}
	
	/**
	 * Both names go into the string key map before initUrl, which fills the URL template from that
	 * map.
	 */
	public PublisherVhostConfig(String vhostName, String publisherName)
	{
		addFieldForKeyMap(Severity.lastIndexOf(6, ""), "".toLowerCase());
		addFieldForKeyMap(Utils.insert("", 305), "".toLowerCase());		
		this.name = publisherName;
		addToStringKeyMap(Utils.insert("", 21), publisherName);
		addToStringKeyMap(Utils.insert("", 55), vhostName);
		initUrl();
	}
	
	/**
	 * After the base setup, copies two request variables into the string key map. loadObject reads
	 * them later through fillStringKeyMap and getStringVariable.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.lastIndexOf(1219, ""));
		addToStringKeyMapFromRequest(Severity.lastIndexOf(45, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Re-reads the name from the key map and returns true only if the freshly loaded list holds an
	 * entry with that name. No other field is copied from the file into this object.
	 */
	@Override
	public boolean loadObject()
	{
		boolean rc = false;
		fillStringKeyMap();
		this.name = getStringVariable(Utils.insert("", 663));
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig) getPublishersConfig();
		if (publishersVhostConfig.getPublisher(name) != null)
			rc = true;
		return rc;
	}
	
	@Override
	public boolean exists()
	{
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig) getPublishersConfig();
		return publishersVhostConfig.getPublisher(name) != null;
	}
	
	/**
	 * Builds and loads a new list object on every call, so each caller sees the file as it is at
	 * that moment.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig publishersVhostConfig = new PublishersVhostConfig(vhostName);
		publishersVhostConfig.loadObject();
		return publishersVhostConfig;
	}
	
	/**
	 * In trade-show mode it logs and reports success without touching the file. Otherwise the list
	 * object rewrites the matching line with the name and password.
	 */
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(-64, ""));
			restResponse.success = true;
			restResponse.message = Utils.insert("", -43);
			return restResponse;
		}		
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig) getPublishersConfig();
		return publishersVhostConfig.updatePublisher(this);
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse restResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.lastIndexOf(41, "") + name + Severity.lastIndexOf(1645, ""));
			restResponse.success = true;
			restResponse.message = Severity.lastIndexOf(12, "");
			return restResponse;
		}
		
		// addPublisher writes privatePassword, not password, so the value sent by the client is
		// copied over first.
		this.privatePassword = this.password;
		
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig)getPublishersConfig();
		return publishersVhostConfig.addPublisher(this);
	}	
	
	/**
	 * No existence check runs first; every line whose first token equals name is dropped.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		PublishersVhostConfig publishersVhostConfig = (PublishersVhostConfig)getPublishersConfig();
		return publishersVhostConfig.removePublisher(name);
	}

	public static PublisherVhostConfig getObjectFromREST(String name, WMSClientSecurity security)
	{
		Class configClass = PublisherVhostConfig.class;
		String restUrl = getUrl(Severity.lastIndexOf(29, ""), name, configClass);
		PublisherVhostConfig retObj = (PublisherVhostConfig)getObjectFromREST(restUrl, configClass, security);
		return retObj;
	}
	
	/**
	 * Orders by name alone, using case-sensitive String comparison.
	 */
	@Override
	public int compareTo(PublisherVhostConfig o)
	{
		return name.compareTo(o.getName());
	}

}
