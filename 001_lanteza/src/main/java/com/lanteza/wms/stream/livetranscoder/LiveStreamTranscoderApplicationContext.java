package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance: the template file name(s) to load, and the
 * folders of the templates and the encoding profiles. The application settings loader sets them;
 * the defaults are relative to the vhost's transcoder folder.
 */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Kept as is unless setTemplateName is called.
	 */
	private String templateName = "transcode.xml";
	private String templateDir = "transcoder/templates";
	/**
	 * Templates and profiles have separate folders; changing one leaves the other unchanged.
	 */
	private String profileDir = "transcoder/profiles";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
