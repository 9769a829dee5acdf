/*
 * Holds the settings for a new project as plain read-write properties with no checks. These are
 * its name, whether to use the default location or projectLocationPath, its source and output
 * folder names, and one more location path.
 */
package com.lanteza.wms.eclipse.sdk;

public class WowzaProjectDescription
{
	private String projectName = "";
	
	/**
	 * Starts true while projectLocationPath starts empty, so a fresh description names no custom
	 * location.
	 */
	private boolean projectLocationUseDefault = true;
	private String projectLocationPath = "";
	/**
	 * The defaults src and bin are relative folder names. The setters accept any string, including
	 * null.
	 */
	private String projectSrcPath = "src";
	private String projectOutputPath = "bin";
	
	private String wowzaLocationPath = "";
	

	
	public String getProjectLocationPath()
	{
		return projectLocationPath;
	}
	
	public void setProjectLocationPath(String projectLocationPath)
	{
		this.projectLocationPath = projectLocationPath;
	}
	public boolean isProjectLocationUseDefault()
	{
		return projectLocationUseDefault;
	}
	public void setProjectLocationUseDefault(boolean projectLocationUseDefault)
	{
		this.projectLocationUseDefault = projectLocationUseDefault;
	}
	public String getProjectName()
	{
		return projectName;
	}
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}
	public String getProjectOutputPath()
	{
		return projectOutputPath;
	}
	public void setProjectOutputPath(String projectOutputPath)
	{
		this.projectOutputPath = projectOutputPath;
	}
	public String getProjectSrcPath()
	{
		return projectSrcPath;
	}
	public void setProjectSrcPath(String projectSrcPath)
	{
		this.projectSrcPath = projectSrcPath;
	}
	
	public String getWowzaLocationPath()
	{
		return wowzaLocationPath;
	}
	public void setWowzaLocationPath(String wowzaLocationPath)
	{
		this.wowzaLocationPath = wowzaLocationPath;
	}
	
}
