package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * DataType that refers to another Swagger model (by its simple class name).
 */
public class RefType extends DataType
{
	/**
	 * @param ref Name of the referenced model
	 * @param refClass Class of the referenced model (may be null when it could not be loaded)
	 */
	public RefType(String ref, Class<?> refClass)
	{
		// Built from the model name and its class, not from a default value.
		super(ref, refClass);
	}
}
