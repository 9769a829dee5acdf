package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

/**
 * A property of a model: its data type and a description.
 */
public class PropertyObject extends DataType
{
	/**
	 * Left out of the JSON when no description is set.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	private String description = null;

	/**
	 * Creates a property of the given data type (its values are copied).
	 */
	public PropertyObject(IDataType dataType)
	{
		super();
		this.type = dataType.getType();
		this.ref = dataType.getRef();
		this.defaultValue = dataType.getDefaultValue();
		this.format = dataType.getFormat();
		this.enumValues = dataType.getEnumValues();
		this.minimum = dataType.getMinimum();
		this.maximum = dataType.getMaximum();
		this.items = dataType.getItems();
		this.uniqueItems = dataType.isUniqueItems();
		// getRefClass(Class) is the setter of the reference class, so this stores the class of the
		// given type.
		getRefClass(dataType.getRefClass());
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
