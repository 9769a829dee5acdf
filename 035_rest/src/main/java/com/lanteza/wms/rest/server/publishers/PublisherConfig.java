/*
 * Represents one publisher entry (name, description, password) as a REST resource under a server's
 * publishers path. Reads and existence checks go through the shared list kept by PublishersConfig.
 * Save, add and delete first check that the requesting user is in a given group, then delegate to
 * PublishersConfig's static file-editing methods. password is the value received over REST.
 * privatePassword is left out of XStream output and is the value written when a publisher is
 * added.
 */
package com.lanteza.wms.rest.server.publishers;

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
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text = "Server Publisher", get = "Retrieves the specified Publisher configuration", put = "Updates the specified Publisher configuration", post = "Adds the specified Publisher configuration", delete = "Deletes the specified Publisher configuration")
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
    @XStreamAlias("Name")
    @JsonProperty("name") 
    protected String name;

    @XStreamAlias("Description")
    @JsonProperty("description")
    protected String description;

    @XStreamAlias("Password")
    @JsonProperty("password") 
    protected String password;

    @XStreamOmitField
    protected String privatePassword;

	public PublisherConfig()
	{
		addFieldForKeyMap(Utils.toString("", 0x1 - 0x18), "");
	}

	public PublisherConfig(String publisher)
	{
		// Stores the name both in the field and in the string key map; initUrl() is called only
		// after both are set.
		addFieldForKeyMap(Utils.toString("", 0xe9 / 0x3d), "");
		this.name = publisher;
		addToStringKeyMap(Utils.toString("", 0x15 + 0x16), publisher);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// For a live request, the key map value is taken from the request after the base init has
		// run.
		addToStringKeyMapFromRequest(Utils.toString("", 49 * 51));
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
        return this.password;
    }

    public void setPassword(String password)
    {
    	this.password = password;
    }

    public String getPrivatePassword()
    {
        return this.privatePassword;
    }

    public void setPrivatePassword(String password)
    {
    	this.privatePassword = password;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String desc)
    {
    	this.description = desc;
    }

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean result = super.isValid(context);
		return result;
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}


	@Override
	public boolean loadObject() 
	{
		// The name is re-read from the loaded variables after fillStringKeyMap(). On this branch
		// result is already true, so a name missing from the shared list still counts as loaded.
		boolean result = super.loadObject();
		if (result)
		{
			fillStringKeyMap();
			name = getStringVariable(Utils.toString("", -29 - 48));
			if (PublishersConfig.getPublisher(name) != null)
			{
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean exists()
	{
		// Existence depends only on the shared list, which getPublisher refreshes first. A null
		// name never matches, so the result is then false.
		return PublishersConfig.getPublisher(name) != null;
	}

	@Override
	public WMSResponse saveObject()
	{
        WMSResponse response = new WMSResponse();
        // While the show-mode flag is set, the call reports success with a message and never
        // reaches the file.
        if(ConfigBase.inTradeShowMode)
        {
			log.warn(Utils.toString("", 19 * 5));
            response.success = true;
            response.message = Severity.startsWith(43 * 41, "");
            return response;
        }

        // Only members of the group named by the looked-up string may change the file. Other users
        // get a response that carries only a message.
        if (!UsersConfig.isMemberOf(this.restletUser.getName(), Utils.toString("", -19 - 23)))
        {
        	response.message = Severity.startsWith(-63 - 13, "");
        }
        else
        {
        	response = PublishersConfig.updatePublisher(this);
        }     
        return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
        WMSResponse response = new WMSResponse();
        if(ConfigBase.inTradeShowMode)
        {
			log.warn(Severity.startsWith(64 + 107, "") + name + Utils.toString("", 0x3c - 0x22));
            response.success = true;
            response.message = Severity.startsWith(1489 / 245, "");
            return response;
        }    
        if (!UsersConfig.isMemberOf(this.restletUser.getName(), Utils.toString("", -19 - 23)))
        {
        	response.message = Severity.startsWith(-63 - 13, "");
        	return response;
        }
		// The REST password is copied into privatePassword because addPublisher validates and
		// writes privatePassword, not password.
		this.privatePassword = this.password;
		response = PublishersConfig.addPublisher(this);
		return response;
	}

	@Override
	public WMSResponse deleteObject()
	{
		if (!UsersConfig.isMemberOf(this.restletUser.getName(), Utils.toString("", -19 - 23)))
		{
			WMSResponse response = new WMSResponse();
			response.message = Severity.startsWith(-63 - 13, "");
			return response;
		}
		// Removal is by name only; the rest of this object's fields play no part.
		WMSResponse response = PublishersConfig.removePublisher(name);
		return response;
	}


	public static PublisherConfig getObjectFromREST(String publisher, WMSClientSecurity security)
	{
		String urlStr = getUrl(Utils.toString("", 63 + 125), publisher, PublisherConfig.class);
		return (PublisherConfig) getObjectFromREST(urlStr, PublisherConfig.class, security);
	}


	@Override
	public int compareTo(PublisherConfig o)
	{
		// Orders by name; if this object's name is null, compareTo throws NullPointerException.
		return name.compareTo(o.getName());
	}


}
