/*
 * Holds an ordered sequence of AMF values that is read and written as a flat run of top-level
 * values, not as a keyed object. Each constructor tags the instance with type 10 and may parse a
 * buffer at once. deserialize appends every value it can read until the buffer is empty, and
 * serialize writes the values back in list order. Typed add and set overloads wrap primitives,
 * strings and dates in AMFDataItem, and the typed getters unwrap them, falling back to zero, false
 * or null. A shared context carries the object encoding from value to value and is reset to AMF0
 * after each one.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Elements are kept in wire order; getValue hands out this same list, so changes made through
	 * it show up here and in serialize.
	 */
	private List items = new ArrayList();
	
	public AMFDataList()
	{
		type = 10;
	}

	public AMFDataList(byte[] data)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		type = 10;
		// Parsing runs from the buffer's position to its limit, so only the bytes from offset to
		// offset+length are read.
		deserialize(ByteBuffer.wrap(data, offset, length));
	}
	
	public AMFDataList(ByteBuffer data)
	{
		type = 10;
		deserialize(data);
	}
	
	public AMFDataList(ByteBuffer data, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(data,context);
	}

	public AMFData remove(int index)
	{
		// An index at or past the end returns null instead of throwing; a negative index still
		// reaches ArrayList.remove and throws.
		if (index < items.size())
			return (AMFData) items.remove(index);
		
		return null;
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
	
	public void add(double data)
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
	
	public void add(Date data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));
	}
	
	public void add(int index, AMFData data)
	{
		items.add(index,data);
	}

	public void add(int index, String data)
	{
		items.add(index,new AMFDataItem(data));
	}
	
	public void add(int index, double data)
	{
		items.add(index,new AMFDataItem(data));
	}
		
	public void add(int index, int data)
	{
		items.add(index,new AMFDataItem(data));
	}
	
	public void add(int index, long data)
	{
		items.add(index,new AMFDataItem(data));
	}
	
	public void add(int index, Date data)
	{
		items.add(index,new AMFDataItem(data));
	}
	
	public void add(int index, boolean data)
	{
		items.add(index,new AMFDataItem(data));
	}
	
	public void set(int index, AMFData data)
	{
		items.set(index,data);
	}

	public void set(int index, String data)
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, double data)
	{
		items.set(index,new AMFDataItem(data));
	}
		
	public void set(int index, int data)
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, long data)
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, Date data)
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public void set(int index, boolean data)
	{
		items.set(index,new AMFDataItem(data));
	}
	
	public int getType(int index)
	{
		try
		{
			// An out-of-range index or a null element gives -1; a negative index makes items.get
			// throw, which is caught, logged and also gives -1.
			if (index >= items.size())
				return -1;
			AMFData item = (AMFData)items.get(index);
			return item==null?-1:item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(6, ""),e);
			return -1;
		}
	}
	
	public AMFData get(int index)
	{
		try
		{
			// Same bounds rule as getType, but it yields null, which the typed getters below turn
			// into 0, false or null.
			if (index >= items.size())
				return null;
			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(1131, ""),e);
			return null;
		}
	}
	
	public String getString(int index)
	{
		// The cast expects an AMFDataItem at this index; if an AMFDataObj or another list is
		// stored there, the cast throws ClassCastException rather than returning a default.
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.longValue() : 0;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.doubleValue() : 0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (item != null) ? item.booleanValue() : false;
	}
	
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null)
		{
			// Only items of type 11 hold a Date; any other item type returns null rather than
			// being converted.
			if (item.getType() == 11)
				return (Date)item.getValue();
		}
		return null;
	}
	
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}
	
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}
	
	/**
	 * Read the object data from a ByteBuffer, parse array childData objects out and create array members accordingly.
	 * @param data ByteBuffer containing array data.
	 * @param ctxt 
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		try
		{
			// Reads value after value up to the buffer's limit, so all remaining bytes are treated
			// as members of this list.
			while (data.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(data,ctxt);
				if (item != null)
				{
					items.add(item);
				}
				else
				{
					// A value that can't be read is logged and skipped, and the loop goes on with
					// the next bytes.
					WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.copyValueOf("", 1025));
				}
				// Resetting to encoding 0 makes each next value start as AMF0, so a switch to AMF3
				// read for one value does not carry over to the following ones.
				ctxt.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// An exception ends parsing early; values already added stay in the list.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.endsWith(5, "")+data.position()+""+data.limit()+Base64.endsWith(-19, ""),e);
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.copyValueOf("", 6)+DebugUtils.formatBytes(data.array())+JSON.copyValueOf("\f\r", 6));
		}
	}

	/**
	 * Write the array members to a DataOutputStream, using the AMF0 implied type protocol.
	 * @param out DataOutputStream to write to.
	 */
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding), null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctxt)
	{
		serialize(out, ctxt, null);
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctxt, byte rawData[])
	{
		try
		{
			// Optional raw bytes go out unchanged ahead of the first member.
			if (rawData != null)
				out.write(rawData);
			int targetEncoding = ctxt.getTargetEncoding();
			Iterator i = items.iterator();
			while (i.hasNext())
			{
				AMFData member = (AMFData)i.next();
				if (ctxt.getObjectEncoding() < targetEncoding)
				{
					if (triggerAMF3Switch(member))
					{
						out.write(17);
						ctxt.setObjectEncoding(targetEncoding);
					}
				}
				member.serialize(out,ctxt);
				ctxt.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Write errors are logged, not thrown, so the stream may end up holding only part of
			// the list.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(-6, ""),e);
		}
	}
	
	/**
	 * Write the array members to a new byte array and return it.
	 * @return Byte array containing array childData objects.
	 */
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}
	
	public byte[] serialize(int encoding)
	{
		return serialize(AMFData.createContextSerialize(encoding));
	}
	
	public byte[] serialize(AMFDataContextSerialize ctxt)
	{
		return serialize(ctxt,null);
	}
	
	public byte[] serialize(AMFDataContextSerialize ctxt, byte rawData[])
	{
		ByteArrayOutputStream 	baos = new ByteArrayOutputStream();
		DataOutputStream		out = new DataOutputStream(baos);
		serialize(out,ctxt,rawData);
			
		// DataOutputStream adds no buffering of its own, so every byte written is already in baos
		// when the array is copied out.
		return baos.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append(Base64.endsWith(5, ""));
		Iterator it = items.iterator();
		while (it.hasNext())
		{
			AMFData data = (AMFData)it.next();
			// Lines are numbered from 0 in list order, and members of type 3 get a different
			// separator after their index than all other members.
			if (data.getType() == 3)
				sb.append(""+i+Base64.endsWith(6, "")+data.toString()+"\n");
			else
				sb.append(""+i+Base64.endsWith(93, "")+data.toString()+"\n");
			i++;
		}
		return sb.toString();
	}
}
