package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State kept while writing one AMF message: the current encoding (0 AMF0, 3 AMF3), the encoding
 * to switch to for values that need AMF3, and the AMF3 object and string reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * An identity map, so only the same instance written again becomes a reference. An equal but
	 * distinct object is written inline.
	 */
	private Map objects = new IdentityHashMap();
	/**
	 * Strings are matched by value, so equal strings share one reference.
	 */
	private Map strings = new HashMap();

	public AMFDataContextSerialize(int encoding)
	{
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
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

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Returns the reference index of an object already written, or -1 after recording it as
	 * written now.
	 */
	public int getObjectReference(Object obj)
	{
		Integer ref = (Integer)objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The new index is the table size before insertion, so the first object gets 0. This
		// matches the order in which the reader fills its table.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string: the empty string inline, a string already written as a reference,
	 * any other inline and recorded.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// The empty string is never put in the table, and null is written as empty.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer ref = (Integer)strings.get(str);
		if (ref != null)
		{
			// A reference is the index shifted left with low bit 0, e.g. the third string (index
			// 2) is written as 4.
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		AMF3Utils.serializeString(out, str);
	}
}
