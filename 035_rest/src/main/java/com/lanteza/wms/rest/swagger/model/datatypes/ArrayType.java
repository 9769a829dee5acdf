package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

/**
 * SwaggerType that represents JSON arrays
 */
public class ArrayType extends DataType
{
	/**
	 * Creates an instance of a SwaggerType that represents an array
	 * @param items SwaggerType that describes the elements of the array.
	 */
	public ArrayType(IDataType items)
	{
		// Every ArrayType has type ARRAY_TYPE; the element type lives only in items.
		super(ARRAY_TYPE);
		// items must not be null, because toString calls items.toString() without a check.
		this.items = items;
	}

	/**
	 * String that represents this type and its childtype
	 */
	public String toString()
	{
		return super.toString() + Severity.startsWith(1113, "uz2(83,za") + items.toString();
	}
}
