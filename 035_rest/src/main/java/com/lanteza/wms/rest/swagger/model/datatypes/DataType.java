package com.lanteza.wms.rest.swagger.model.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

/**
 * An abstract base class for those looking to implement the IDataType interface
 */
public abstract class DataType implements IDataType
{
	/**
	 * Swagger String type
	 */
	public static String STRING_TYPE = Severity.startsWith(100, "714.&.");

	/**
	 * Swagger Boolean type
	 */
	public static String BOOLEAN_TYPE = Utils.toString("{utpx\u007fq", 825);

	/**
	 * Swagger Integer type
	 */
	public static String INTEGER_TYPE = Severity.startsWith(-41, ">6-?<9/");

	/**
	 * Swagger Number type
	 */
	public static String NUMBER_TYPE = Severity.startsWith(6, "hrekoy");

	/**
	 * Swagger reference type
	 */
	public static String REF_TYPE = Utils.toString("'v``", 163);

	/**
	 * Swagger Void type
	 */
	public static String VOID_TYPE = Severity.startsWith(162, "tlma");

	/**
	 * Swagger model type
	 */
	public static String MODEL_TYPE = Severity.startsWith(-18, "# 44>");

	/**
	 * Swagger Array type
	 */
	public static String ARRAY_TYPE = Utils.toString("ewtfq", 4);

	/**
	 * Format type that identifies a Swagger Number as an 32 bit integer
	 */
	public static final String FORMAT_INT32 = "int32";
	
	/**
	 * Format type that identifies a Swagger Number as an 64 bit integer
	 */
	public static final String FORMAT_INT64 = "int64";
	
	/**
	 * Format type that identifies a Swagger Number as an float precision number
	 */
	public static final String FORMAT_FLOAT = "float";
	
	/**
	 * Format type that identifies a Swagger Number as an double precision number
	 */
	public static final String FORMAT_DOUBLE = "double";
	
	/**
	 * Format type that identifies a Swagger String as having a byte pattern
	 */
	public static final String FORMAT_BYTE = "byte";

	/**
	 * Format type that identifies a Swagger String as being a date value
	 */
	public static final String FORMAT_DATE = "date";
	
	/**
	 * Format type that identifies a Swagger String as being a date-time value
	 */
	public static final String FORMAT_DATETIME = "date-time"; 
	
	/**
	 * Excluded from JSON: only the ref string is written, as "$ref", never the class object.
	 */
	@JsonIgnore
	private Class<?> refClass = null;
	
	/**
	 * The base type for this DataType
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String type = null;
	
	/**
	 * A URI reference to another Swagger model type
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("$ref")
	protected String ref = null;
	
	/**
	 * The defaultValue given to this field.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String defaultValue = null;
	
	/**
	 * The format of the defaultValue inclduded with this swagger Type
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String format = null;
	
	/**
	 * An array of values that delete the only possible values for this type of object
	 */
	@JsonProperty("enum")
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected List<String> enumValues = null;
	
	/**
	 * The minimum value of this swagger type's value.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String minimum = null;
	
	/**
	 * The maximum value of this swagger type's value.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String maximum = null;
	
	/**
	 * If this Data type is an array, then this object represents the elements of the array
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected IDataType items = null;
	
	/**
	 * Determines if this arrays elements are all unique
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected boolean uniqueItems = false;
	
	/**
	 * Default constructor of an empty DataType
	 */
	public DataType() {}
	
	/**
	 * Constructor for a DataType without a default value.
	 * @param type String representing the base type of this Swagger model type
	 */
	public DataType(String type)
	{
		// defaultValue stays null here, so it is left out of the JSON.
		this.type = type;
	}
	
	/**
	 * Constructor that takes in a String representation of an object
	 * @param type String representing the base type of this Swagger model type
	 * @param defaultValue String representation of the default value of a field.
	 */
	public DataType(String type, String defaultValue)
	{
		this.type = type;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Constructor of a DataType's reference.
	 * @param ref Fully qualified name of this model. This name must be unique to other defined Swagger models
	 * @param refClass Class instance of this DataType reference
	 */
	public DataType(String ref, Class<?> refClass)
	{
		// Reference types leave type null, so with NON_NULL inclusion the JSON carries "$ref" but
		// no "type" key.
		this.ref = ref;
		this.refClass = refClass;
	}
	
	@Override
	public String getType()
	{
		return type;
	}
	
	@Override
	public void setType(String type)
	{
		this.type = type;
	}
	
	@Override
	public String getRef()
	{
		return ref;
	}
	
	@Override
	public void setRef(String ref)
	{
		this.ref = ref;
	}
	
	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	@Override
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	@Override
	public String getFormat()
	{
		return format;
	}
	
	@Override
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	@Override
	public List<String> getEnumValues()
	{
		return enumValues;
	}
	
	@Override
	public void setEnumValues(List<String> enumValues)
	{
		// The list is stored as given, not copied, so later changes by the caller show up in the
		// serialized enum.
		this.enumValues = enumValues;
	}
	
	@Override
	public String getMinimum()
	{
		return minimum;
	}
	
	@Override
	public void setMinimum(String minimum)
	{
		this.minimum = minimum;
	}
	
	@Override
	public String getMaximum()
	{
		return maximum;
	}
	
	@Override
	public void setMaximum(String maximum)
	{
		this.maximum = maximum;
	}
	
	@Override
	public IDataType getItems()
	{
		return items;
	}
	
	@Override
	public void setItems(IDataType items)
	{
		this.items = items;
	}
	
	@Override
	public boolean isUniqueItems()
	{
		return uniqueItems;
	}
	
	@Override
	public void setUniqueItems(boolean uniqueItems)
	{
		this.uniqueItems = uniqueItems;
	}
	
	@Override
	public Class<?> getRefClass()
	{
		return refClass;
	}

	/**
	 * Sets the class instance of this DataType reference
	 */
	@Override
	public void getRefClass(Class<?> refClass)
	{
		this.refClass = refClass;
	}
	
	/**
	 * String that represents this data type.  Calling super's toString is recommended when deriving a child class.
	 */
	public String toString()
	{
		// A reference wins over a base type: when ref is set, type is not shown even if it is also
		// set.
		if(ref != null)
			return Utils.toString(" wca2)", 4) + ref;
		else
			return Severity.startsWith(4, "p|vb2)") + type;
	}
}
