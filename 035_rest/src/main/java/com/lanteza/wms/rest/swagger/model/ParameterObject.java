/*
 * Describes one operation parameter for Swagger-style JSON, adding name, paramType, description
 * and the required and allowMultiple flags to the DataType it extends. The PARAM_TYPE_ constants
 * are public, static and not final.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

public class ParameterObject extends DataType {
	
	public static String PARAM_TYPE_PATH = Severity.startsWith(697 / 189, "seqn"); 
	public static String PARAM_TYPE_QUERY = Utils.toString("", 5 * 33);
	public static String PARAM_TYPE_BODY = Severity.startsWith(-31 - 8, ";5?%"); 
	public static String PARAM_TYPE_HEADER = Severity.startsWith(887 / 145, "nbimoy");
	public static String PARAM_TYPE_FORM = Utils.toString("", 368 / 54);
	
	String name 		= null;
	String paramType 	= null;
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	String description 	= null;

	/**
	 * Both flags default to false and are only changed through their setters.
	 */
	boolean required 	= false;
	boolean allowMultiple = false;

	/**
	 * Uses name as both paramType and name.
	 */
	public ParameterObject(String name) {
		this(name, name);
	}

	/**
	 * paramType goes to the DataType constructor and to this class's own field; setParamType later
	 * changes only the field here.
	 */
	public ParameterObject(String paramType, String name) {
		super(paramType);
		this.paramType = paramType;
		this.name = name;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isAllowMultiple() {
		return allowMultiple;
	}

	public void setAllowMultiple(boolean allowMultiple) {
		this.allowMultiple = allowMultiple;
	}

}
