/*
 * Keeps its elements as a list of AMFData. The typed getters look an index up through get, which
 * returns null for an out-of-range index, and they fall back to 0, false or null when the slot is
 * missing or holds another kind. Deserialize registers the array in the context's object table
 * before reading its elements, so a later reference to it resolves to this instance. Unknown
 * markers become empty AMFDataItem slots, which keeps element positions in place.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF strict (dense) array. AMF0 writes marker 10, the count and the elements; AMF3 writes
 * marker 9, the dense count, an empty associative part and the elements.
 */
public class AMFDataArray extends AMFData
{
	private List items = new ArrayList();

	public AMFDataArray()
	{
		// Type 10 is the AMF0 strict array marker; AMF3 output writes 9 instead.
		type = 10;
	}

	public AMFDataArray(byte[] data)
	{
		type = 10;
		// A fresh context is used, so no references from an enclosing message resolve, and the
		// data must start after the marker.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer data)
	{
		type = 10;
		deserialize(data);
	}

	public AMFDataArray(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		type = 10;
		deserialize(data, ctxt);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public void add(String data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(int data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(long data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(double data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(Date data)
	{
		items.add(new AMFDataItem(data));
	}

	public void set(int index, AMFData data)
	{
		items.set(index, data);
	}

	public void set(int index, String data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index, int data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		// An out-of-range index gives null here, whereas set throws IndexOutOfBoundsException.
		return (AMFData)items.remove(index);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return (AMFData)items.get(index);
	}

	private AMFDataItem getItem(int index)
	{
		AMFData data = get(index);
		return (data instanceof AMFDataItem) ? (AMFDataItem)data : null;
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		// Uses the element's own toString, so an object or array element gives its printed form.
		return data == null ? null : data.toString();
	}

	public int getInt(int index)
	{
		AMFDataItem item = getItem(index);
		// A missing index and a non-item element such as an object both give 0.
		return item == null ? 0 : item.intValue();
	}

	public long getLong(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public Object getValue()
	{
		return items;
	}

	/**
	 * Reads the elements; the marker was already read by the caller. In AMF3 the U29 header may
	 * have been read ahead into the context, and named entries are skipped.
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctxt)
	{
		try
		{
			int count = 0;
			if (!ctxt.isAMF0())
			{
				// When deserializeInnerObject already read the header to tell array from mixed
				// array, it is taken from the context rather than read again. For example, header
				// 0x07 gives count 3.
				int ref = ctxt.isIntData() ? ctxt.clearIntData() : AMF3Utils.deserializeInt(buff);
				count = ref >> 1;
				// Registered before its elements so that a nested reference back to this array
				// resolves.
				ctxt.addObject(this);
				while (true)
				{
					// Named entries are read and discarded until the empty name ends the
					// associative part.
					String name = AMF3Utils.deserializeString(buff, ctxt);
					if (name.length() == 0)
						break;
					AMFData.deserializeInnerObject(buff, ctxt);
				}
			}
			else
			{
				ctxt.addObject(this);
				count = buff.getInt();
			}
			for (int i = 0; i < count; i++)
			{
				AMFData item = AMFData.deserializeInnerObject(buff, ctxt);
				// A null from an unknown marker becomes an empty item so later indices stay
				// aligned.
				items.add(item == null ? new AMFDataItem() : item);
			}
		}
		catch (Exception e)
		{
			// On a truncated buffer the elements read so far are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctxt)
	{
		try
		{
			if (!ctxt.isAMF0())
			{
				out.write(9);
				// When this array was already written in the same context, only a reference is
				// sent; index 2 becomes U29 4, with low bit 0.
				int objRef = ctxt.getObjectReference(this);
				if (objRef >= 0)
				{
					AMF3Utils.serializeInt(out, objRef << 1);
					return;
				}
				// The inline header for three items is (3<<1)|1 = 7, followed by the empty name
				// that closes the associative part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				out.write(10);
				out.writeInt(items.size());
			}
			Iterator i = items.iterator();
			while (i.hasNext())
			{
				AMFData item = (AMFData)i.next();
				// Elements share the context, so repeated nested objects can go out as references.
				item.serialize(out, ctxt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			// String.valueOf prints "null" for a null element added through add(AMFData).
			sb.append(String.valueOf(items.get(i)));
		}
		sb.append("]");
		return sb.toString();
	}
}
