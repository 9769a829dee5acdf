package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State kept while reading one AMF message: the current encoding (0 AMF0, 3 AMF3), the object,
 * string and trait reference tables, and a U29 header already read for the value that follows.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * Each table is indexed in the order entries were added. Reference headers read later use
	 * these indexes.
	 */
	private List objects = new ArrayList();
	private List strings = new ArrayList();
	private List traits = new ArrayList();
	private boolean intDataSet = false;
	private int intData = 0;

	public AMFDataContextDeserialize()
	{
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void addObject(Object obj)
	{
		objects.add(obj);
	}

	public Object getObject(int index)
	{
		// An index out of range gives null instead of throwing. AMFDataObj stops reading an object
		// when its trait reference gives null.
		if (index < 0 || index >= objects.size())
			return null;
		return objects.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			return null;
		return (String)strings.get(index);
	}

	public void addTrait(AMF3Trait trait)
	{
		traits.add(trait);
	}

	public AMF3Trait getTrait(int index)
	{
		if (index < 0 || index >= traits.size())
			return null;
		return (AMF3Trait)traits.get(index);
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Set when a caller has already read the next value's U29 header. That value's deserialize
	 * then takes it from here instead of the buffer.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	/**
	 * Hands back the U29 header read ahead and forgets it.
	 */
	public int clearIntData()
	{
		// Cleared before returning, so the header is used by exactly one value.
		intDataSet = false;
		return intData;
	}
}
