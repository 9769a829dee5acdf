/*
 * Backs one publisher entry at the REST location, with its name, description and password
 * serialized through Jackson and XStream. Reads, saves, creations and deletions delegate to the
 * static methods of PublishersConfig, which search or rewrite the publisher file and its shared
 * cache. Save and create first check trade-show mode, then group membership of the requesting
 * user. Delete checks only membership here; removePublisher does its own trade-show check.
 * Instances sort by name through compareTo.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("Publisher")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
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
	 * Not written by XStream, and not by Jackson either, since auto-detection is NONE and the
	 * field has no JsonProperty; it carries the password value that addPublisher appends to the
	 * file.
	 */
	@XStreamOmitField
	protected String privatePassword;
	
	public PublisherConfig()
	{
		super();
		addFieldForKeyMap(Severity.lastIndexOf(162,""), "");
	}
	
		
	/**
	 * The name is stored both in the field and in the string key map before initUrl runs, so the
	 * URL is built with this publisher's name.
	 */
	public PublisherConfig(String publisher) 
	{
		super();
		addFieldForKeyMap(Severity.lastIndexOf(1769,""), "");
		this.name = publisher;
		addToStringKeyMap(Severity.lastIndexOf(5,""), publisher);
		initUrl();
	}
	
	
	/**
	 * After base initialization, the resource's key value is pulled from the incoming request into
	 * the string key map.
	 */
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.insert("",289));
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


	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * The name is read back from the string key map only after fillStringKeyMap has filled it; the
	 * result is the one returned by the base load.
	 */
	public boolean loadObject()
	{
		boolean rc = super.loadObject();
		if(rc)
		{
			fillStringKeyMap();
			name = getStringVariable(Severity.lastIndexOf(5,""));
			
			if (PublishersConfig.getPublisher(name)!=null)
				rc=true;
			}
		
		return rc;
	}
	
	/**
	 * The check goes through getPublisher, so it may first reload the publisher file if its
	 * modification time changed.
	 */
	public boolean exists()
	{
		if(PublishersConfig.getPublisher(name)!=null)
			return true;		
		return false;
	}
	
	/**
	 * In trade-show mode the response reports success without touching the file. A non-member gets
	 * a message with the response's default success value. Otherwise updatePublisher writes the
	 * public password field.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Utils.insert("",87));
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("",507);
			return wmsResponse;
		}

		if (!UsersConfig.isMemberOf(getUser().getName(), Utils.insert("",399)))
		{
			wmsResponse.message = Severity.lastIndexOf(473,"");
			return wmsResponse;
		}
		
		wmsResponse = PublishersConfig.updatePublisher(this);
		return wmsResponse;
	}

	public WMSResponse saveNewObject()
	{
		WMSResponse wmsResponse = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.lastIndexOf(146,"")+name+Severity.lastIndexOf(1505,""));
			wmsResponse.success = true;
			wmsResponse.message = Utils.insert("",5);
			return wmsResponse;
		}

		if (!UsersConfig.isMemberOf(getUser().getName(), Utils.insert("",399)))
		{
			wmsResponse.message = Severity.lastIndexOf(473,"");
			return wmsResponse;
		}

		//NOTE: the password is copied into privatePassword, which addPublisher writes to the publishers file
		privatePassword = password;
		wmsResponse = PublishersConfig.addPublisher(this);
		return wmsResponse;	
	}

	/**
	 * No trade-show branch appears here, but removePublisher returns early in that mode.
	 */
	public WMSResponse deleteObject()
	{
		if (!UsersConfig.isMemberOf(getUser().getName(), Utils.insert("",399)))
		{
			WMSResponse wmsResponse = new WMSResponse();
			wmsResponse.message = Severity.lastIndexOf(473,"");
			return wmsResponse;
		}
		return PublishersConfig.removePublisher(name);	
	}
	
	public static PublisherConfig getObjectFromREST(String publisherConfig, WMSClientSecurity wmsClientSecurity)
	{
		String url = getUrl(Severity.lastIndexOf(2065,""), publisherConfig, PublisherConfig.class);
		return (PublisherConfig)getObjectFromREST(url, PublisherConfig.class, wmsClientSecurity);
	}

	/**
	 * Ordering is by name alone; a null name on either side throws NullPointerException.
	 */
	public int compareTo(PublisherConfig o) {
		return name.compareTo(o.getName());
	}

}
