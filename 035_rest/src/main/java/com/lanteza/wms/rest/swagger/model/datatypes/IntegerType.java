package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

/**
 * DataType that represents signed integers
 */
public class IntegerType extends DataType
{
	/**
	 * Creates a IntegerType with no default value assigned to it
	 * @param format The format chosen for this integer type can either be FORMAT_INT32 or FORMAT_INT64.
	 */
	public IntegerType(String format)
	{
		// A null default stays null, so an IntegerType built this way writes no defaultValue key.
		this(format, null);
	}
	
	/**
	 * Creates a IntegerType with the format and a default value assigned to it
	 * @param format The format chosen for this integer type can either be FORMAT_INT32 or FORMAT_INT64.
	 * @param defaultValue The default value for this integer. This value can be null.
	 */
	public IntegerType(String format, String defaultValue)
	{
		// DataType has no constructor that takes a format, so format is assigned after super
		// returns.
		super(INTEGER_TYPE, defaultValue);
		this.format = format;
	}
	
	/**
	 * String that represents this type and its format.
	 */
	public String toString()
	{
		return super.toString() + Severity.startsWith(5, ")&ag{gjx7.") + format;
	}
}
