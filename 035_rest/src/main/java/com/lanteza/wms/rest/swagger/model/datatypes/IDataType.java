package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.List;

/**
 * A Swagger data type: a base type or a reference to a model, with its format, default, enum values,
 * range and (for arrays) the type of its items.
 */
public interface IDataType
{
	public String getType();

	public void setType(String type);

	public String getRef();

	public void setRef(String ref);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	public String getFormat();

	public void setFormat(String format);

	public List<String> getEnumValues();

	public void setEnumValues(List<String> enumValues);

	/**
	 * Minimum and maximum are strings, like the default value, not numbers.
	 */
	public String getMinimum();

	public void setMinimum(String minimum);

	public String getMaximum();

	public void setMaximum(String maximum);

	public IDataType getItems();

	public void setItems(IDataType items);

	public boolean isUniqueItems();

	public void setUniqueItems(boolean uniqueItems);

	/**
	 * The class behind getRef; may be null when it could not be loaded.
	 */
	public Class<?> getRefClass();

	/**
	 * Sets the class the reference points to.
	 */
	public void getRefClass(Class<?> refClass);
}
