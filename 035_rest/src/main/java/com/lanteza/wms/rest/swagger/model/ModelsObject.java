package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelsObject {
	String id 								= null;
	Map<String, IDataType> properties 		= new HashMap<String, IDataType>();
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description 						= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	List<String> required 					= new ArrayList<String>();
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	List<String> subTypes 					= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String discriminator = null;
	
	@JsonIgnore
	private String className 					= null;
	
	public ModelsObject(String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the properties
	 */
	public Map<String, IDataType> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Map<String, IDataType> properties) {
		this.properties = properties;
	}

	public void addProperty(String name, IDataType t) {
		this.properties.put(name, t);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the required
	 */
	public List<String> getRequired() {
		return required;
	}

	/**
	 * @param required the required to set
	 */
	public void setRequired(List<String> required) {
		this.required = required;
	}

	public void addRequired(String name) {
		this.required.add(name);
	}

	/**
	 * @return the subTypes
	 */
	public List<String> getSubTypes() {
		return subTypes;
	}

	/**
	 * @param subTypes the subTypes to set
	 */
	public void setSubTypes(List<String> subTypes) {
		this.subTypes = subTypes;
	}

	/**
	 * @return the discriminator
	 */
	public String getDiscriminator() {
		return discriminator;
	}

	/**
	 * @param discriminator the discriminator to set
	 */
	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

}
