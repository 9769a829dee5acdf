package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * DataType that represents true/false values
 */
public class BooleanType extends DataType
{
	/**
	 * Creates a BooleanType with a default value (may be null)
	 * @param defaultValue The default value of this field.
	 */
	public BooleanType(String defaultValue)
	{
		// BOOLEAN_TYPE names the base type; the default is kept as text.
		super(BOOLEAN_TYPE, defaultValue);
	}
}
