package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * DataType that represents text
 */
public class StringType extends DataType
{
	/**
	 * Creates a StringType with a default value (may be null)
	 * @param defaultValue The default value of this field.
	 */
	public StringType(String defaultValue)
	{
		// STRING_TYPE names the base type; the default is passed as given.
		super(STRING_TYPE, defaultValue);
	}
}
