package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;

public class ResourceListing {

	String swaggerVersion 				= Utils.toString("", 29 * 51); 
	List<ResourceObject> apis 			= new ArrayList<ResourceObject>();
	String apiVersion 					= Utils.toString("", 114 - 15); 
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	InfoObject info 					= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	AuthorizationObject authorizations 	= null;

	/**
	 * @return the swaggerVersion
	 */
	public String getSwaggerVersion() {
		return swaggerVersion;
	}

	/**
	 * @param swaggerVersion the swaggerVersion to set
	 */
	public void setSwaggerVersion(String swaggerVersion) {
		this.swaggerVersion = swaggerVersion;
	}

	/**
	 * @return the apiVersion
	 */
	public String getApiVersion() {
		return apiVersion;
	}

	/**
	 * @param apiVersion the apiVersion to set
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * @return the info
	 */
	public InfoObject getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(InfoObject info) {
		this.info = info;
	}

	public AuthorizationObject getAuthorizations() {
		return authorizations;
	}

	/**
	 * @param authorizations the authorizations to set
	 */
	public void setAuthorizations(AuthorizationObject authorizations) {
		this.authorizations = authorizations;
	}	

	/**
	 * @return the apis
	 */
	public List<ResourceObject> getApis() {
		return apis;
	}

	/**
	 * @param apis the apis to set
	 */
	public void setApis(List<ResourceObject> apis) {
		this.apis = apis;
	}

	public void addApi(ResourceObject api) {
		this.apis.add(api);
	}

}
