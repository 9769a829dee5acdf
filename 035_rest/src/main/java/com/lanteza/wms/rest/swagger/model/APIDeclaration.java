/*
 * Holds the Swagger declaration of one resource, ready to be serialized by Jackson. The
 * constructor fixes basePath and description; the remaining fields are filled in through the
 * setters. Operations are appended in call order. Models are kept by id in a TreeMap, so they come
 * out sorted by id, and adding an id that already exists replaces the earlier model.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Swagger declaration of one resource: its paths with their operations and the models they use.
 */
public class APIDeclaration
{
	/**
	 * These three fields have no NON_NULL rule, so until they are set they are written out as
	 * null.
	 */
	private String apiVersion = null;
	private String basePath = null;
	private String resourcePath = null;

	/**
	 * NON_NULL leaves description, produces and consumes out of the output entirely while they are
	 * null.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String description = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] produces = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String[] consumes = null;

	/**
	 * getApis returns this same list, so changes made by a caller show up in the declaration.
	 */
	private List<APIObject> apis = new ArrayList<APIObject>();
	/**
	 * The TreeMap keeps ids in natural String order; for example, "B" is written before "a", since
	 * uppercase letters sort first.
	 */
	private Map<String, ModelsObject> models = new TreeMap<String, ModelsObject>();

	public APIDeclaration(String basePath, String description)
	{
		this.basePath = basePath;
		this.description = description;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getResourcePath()
	{
		return resourcePath;
	}

	public void setResourcePath(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String[] getProduces()
	{
		return produces;
	}

	public void setProduces(String[] produces)
	{
		this.produces = produces;
	}

	public String[] getConsumes()
	{
		return consumes;
	}

	public void setConsumes(String[] consumes)
	{
		this.consumes = consumes;
	}

	public List<APIObject> getApis()
	{
		return apis;
	}

	public void addApi(APIObject api)
	{
		this.apis.add(api);
	}

	public Map<String, ModelsObject> getModels()
	{
		return models;
	}

	public void addModel(String id, ModelsObject model)
	{
		// An existing id is overwritten without warning.
		this.models.put(id, model);
	}
}
