package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

/**
 * Builds the model property of a field from its data type.
 */
public class SwaggerPropertyGenerator
{
	/**
	 * @param field The field of the model class
	 * @param defaultValue Its default value, or null
	 * @return the property, or null when the field's type has no Swagger data type
	 */
	public static PropertyObject getProperty(Field field, String defaultValue)
	{
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, defaultValue);
		// A field without a Swagger data type gives null, which callers must check for.
		if (dataType == null)
			return null;
		return new PropertyObject(dataType);
	}
}
