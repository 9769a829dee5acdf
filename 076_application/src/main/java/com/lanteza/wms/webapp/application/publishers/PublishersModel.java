/*
 * Backing model for an application's publishers page. It loads the vhost config and the publisher
 * list over REST, and turns publisher names into publish-user choices ending in an empty entry. It
 * fills defaults from the vhost test player address and port, the stream name "myStream" and the
 * first publish user. loadOptions rebuilds the localized encoder list and resets the chosen
 * encoder; validation, UI setup and commit each call it.
 */
package com.lanteza.wms.webapp.application.publishers;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;
import com.lanteza.wms.rest.vhosts.VHostConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

public class PublishersModel extends ApplicationModelBase
{

	private String hostServer;
	private String hostPort;
	
	
	/**
	 * Localized display names, rebuilt on each loadOptions call.
	 */
	private List<String> encodersOptions;
	private String encoders;
	
	private String streamName;
	private String publishUser;
	private List<String> publishUserOptions;
	private PublishersConfig publishers;
	@Valid
	protected VHostConfig vhostConfig = new VHostConfig();
	
	public PublishersModel()
	{
		
	}

	public PublishersModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public String getHostServer()
	{
		return hostServer;
	}

	public String getHostPort()
	{
		return hostPort;
	}

	public List<String> getEncodersOptions()
	{
		return encodersOptions;
	}

	public void setEncodersOptions(List<String> encodersList)
	{
		this.encodersOptions = encodersList;
	}

	public String getEncoders()
	{
		return encoders;
	}

	public void setEncoders(String encoders)
	{
		this.encoders = encoders;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getPublishUser()
	{
		return publishUser;
	}

	public void setPublishUser(String publishUser)
	{
		this.publishUser = publishUser;
	}

	public List<String> getPublishUserOptions()
	{
		return publishUserOptions;
	}

	public void setPublishUserOptions(List<String> publishUsers)
	{
		this.publishUserOptions = publishUsers;
	}

	@Override
	public boolean hasWarnings()
	{
		boolean retVal = false;
		// When ignoreWarnings is set, warnings from the base class are suppressed.
		if (ignoreWarnings)
			return false;
		retVal |= super.hasWarnings();
		return retVal;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context, boolean validState)
	{
		boolean retVal = validState;

		// The options are rebuilt before base validation, so the encoder list exists whatever the
		// outcome. This also resets the selected encoder.
		loadOptions();

		retVal &= super.isValid(context, retVal);
				
		return retVal;
	}

	@Override
	public void loadOptions()
	{
		// ResourceBundle throws MissingResourceException if any key below is absent for
		// currentLocale or its fallbacks.
		ResourceBundle messages = ResourceBundle.getBundle("messages",currentLocale);

		encodersOptions = new ArrayList<String>();
		String goCoder = messages.getString("appconfig.publishers.encoders.gocoder.name");
		// Every call overwrites the selected encoder with the GoCoder name, discarding any bound
		// value.
		setEncoders(goCoder);
		encodersOptions.add(goCoder);
		encodersOptions.add(messages.getString("appconfig.publishers.encoders.hauppauge.name"));
		encodersOptions.add(messages.getString("appconfig.publishers.encoders.matrox.name"));
		encodersOptions.add(messages.getString("appconfig.publishers.encoders.newtek.name"));
		encodersOptions.add(messages.getString("appconfig.publishers.encoders.teradek.name"));
		encodersOptions.add(messages.getString("appconfig.publishers.encoders.other.name"));
		
	
	}
	
	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		// The list returned by the superclass is extended in place.
		retVal.add(vhostConfig);
		return retVal;
	}
	
	@Override
	public boolean loadRESTObjects()
	{
		vhostConfig = VHostConfig.getObjectFromREST(vhost, getClientSecurity());
		
		publishers = PublishersConfig.getObjectFromREST(getClientSecurity());
		
		publishUserOptions = new ArrayList<String>();
		
		for(PublisherConfig user : publishers.getPublishers()){
			publishUserOptions.add(user.getName());
		}
		// The trailing empty entry is always added. Publishers A and B give [A, B, ""], and no
		// publishers give [""], so the default user becomes "".
		publishUserOptions.add("");
		
		return true;
	}
	
	@Override
	public boolean loadUIData()
	{
		boolean retVal = super.loadUIData();
		retVal &= setUIData();
		return retVal;
	}
	
	public boolean setUIData()
	{
		boolean retVal = false;
		
		loadOptions();
		
		// With no vhost config, no defaults are set and false is returned, which loadUIData ANDs
		// into its own result.
		if(vhostConfig!=null)
		{
			hostServer = vhostConfig.getTestPlayerIPAddress();
			hostPort = vhostConfig.getTestPlayerPort();
			streamName = "myStream";
			if(publishUserOptions!=null && publishUserOptions.size()>0)publishUser = publishUserOptions.get(0);
			retVal = true;
		}			
		return retVal;
	}
	
	@Override
	public boolean commitUIData()
	{
		if (!super.commitUIData())
			return false;

		loadOptions();
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// An empty list means none of this model's fields are saved.
		saveFieldList = new ArrayList<String>();
	}
}
