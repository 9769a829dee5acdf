package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

/**
 * DataType that represents signed decimal values
 */
public class NumberType extends DataType
{
	/**
	 * Creates a NumberType with no default value assigned to it
	 * @param format The format chosen for this integer type can either be FORMAT_FLOAT or FORMAT_DOUBLE.
	 */
	public NumberType(String format)
	{
		// The null passed here becomes the text "null" in the two-argument constructor, so every
		// NumberType writes a defaultValue.
		this(format, null);
	}
	
	/**
	 * Creates a NumberType with the format and a default value assigned to it
	 * @param format The format chosen for this integer type can either be FORMAT_FLOAT or FORMAT_DOUBLE.
	 * @param defaultValue The default value for this float. This value can be undefined.
	 */
	public NumberType(String format, String defaultValue)
	{
		super(NUMBER_TYPE, String.valueOf(defaultValue));	// we do this so that if defaultValue is null we'll get a string "null" instead of a valueless "defaultValue": propety line
		this.format = format;
	}
	
	/**
	 * String that represents this type and its format.
	 */
	public String toString()
	{
		return super.toString() + Utils.toString("`m( \"<3'nu", 204) + format;
	}
}
