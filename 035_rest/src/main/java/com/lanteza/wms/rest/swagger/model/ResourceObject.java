package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An entry of the resource listing: the path of an API declaration and its description.
 */
public class ResourceObject
{
	private String path;

	/**
	 * Left out of the JSON when null, so an entry without a description carries only its path.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String description;

	public ResourceObject(String path, String description)
	{
		this.path = path;
		this.description = description;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
