/*
 * Holds an AMF object as named members in insertion order and converts it to and from AMF0 and
 * AMF3 bytes. The members map holds the values, while the order list holds each key once, in the
 * order it was first put; put and remove keep the two in step, and serialize and toString walk
 * order. Both deserialize and serialize share a context with the rest of one message, registering
 * this object in its reference table before its members, so nested values get later indexes on
 * both sides. Read and write failures are logged, not thrown, leaving whatever was read or written
 * so far.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were added. AMF0 writes marker 3, the
 * members and the object end (0x00 0x00 0x09); AMF3 writes marker 10 with dynamic anonymous
 * traits, or a reference to the object when it was already written in this context.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map members = new HashMap();
	protected List order = new ArrayList();
	protected String className = null;

	public AMFDataObj()
	{
		type = 3;
	}

	public AMFDataObj(byte[] data)
	{
		type = 3;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte[] data, int offset, int length)
	{
		type = 3;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataObj(ByteBuffer data)
	{
		type = 3;
		deserialize(data);
	}

	public AMFDataObj(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		type = 3;
		deserialize(data, ctxt);
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public List getKeys()
	{
		return new ArrayList(order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return (String)order.get(index);
	}

	public AMFData get(String name)
	{
		return (AMFData)members.get(name);
	}

	/**
	 * The member at this position in key order, or null.
	 */
	public AMFData get(int index)
	{
		String name = getKey(index);
		return name == null ? null : get(name);
	}

	public AMFData remove(String name)
	{
		// Removes from both so order never names a member that is gone; a missing name changes
		// nothing.
		order.remove(name);
		return (AMFData)members.remove(name);
	}

	public void put(String name, AMFData data)
	{
		// Only a new name is appended to order, so a repeated put replaces the value in place: put
		// a, b, a leaves order [a, b].
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, int data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, long data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, double data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, boolean data)
	{
		put(name, new AMFDataItem(data));
	}

	public void put(String name, Date data)
	{
		put(name, new AMFDataItem(data));
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = get(name);
		return (data instanceof AMFDataItem) ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFData data = get(name);
		return data == null ? null : data.toString();
	}

	public int getInt(String name)
	{
		// The getters give 0 or false both for a missing name and for a member that is not an
		// AMFDataItem, so a zero result cannot tell these apart.
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = get(name);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public Object getValue()
	{
		// Hands out the members map itself, which has no order; key order lives only in order.
		return members;
	}

	/**
	 * Reads the object end (a zero length name was just read): true and consumed when the next
	 * byte is the AMF0 object end marker 9.
	 */
	protected boolean isObjEnd(ByteBuffer buff, AMFDataContextDeserialize ctxt)
	{
		// Peeks with an absolute get, so the position moves only when the end marker is there.
		if (buff.hasRemaining() && buff.get(buff.position()) == 9)
		{
			buff.get();
			return true;
		}
		return false;
	}

	/**
	 * Reads the members; the marker was already read by the caller. In AMF3 the U29 object
	 * header may have been read ahead into the context.
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctxt)
	{
		try
		{
			if (!ctxt.isAMF0())
			{
				// Header bits: bit 1 set means inline traits, bit 3 dynamic, and bits 4 and up the
				// sealed name count; with bit 1 clear, the header shifted right by two indexes an
				// earlier trait. For example 0x23 is inline, not dynamic, with 2 sealed names;
				// 0x05 refers to trait 1.
				int ref = ctxt.isIntData() ? ctxt.clearIntData() : AMF3Utils.deserializeInt(buff);
				// Registered before its members are read, in the same order serialize records
				// objects, so reference indexes agree.
				ctxt.addObject(this);
				AMF3Trait trait = null;
				if ((ref & 2) == 0)
				{
					trait = ctxt.getTrait(ref >> 2);
				}
				else
				{
					String name = AMF3Utils.deserializeString(buff, ctxt);
					trait = new AMF3Trait(name, (ref & 8) != 0);
					int sealedCount = ref >> 4;
					for (int i = 0; i < sealedCount; i++)
						trait.addSealedName(AMF3Utils.deserializeString(buff, ctxt));
					ctxt.addTrait(trait);
				}
				// An unknown trait index leaves the object empty, with the stream just past the
				// header.
				if (trait == null)
					return;
				// An empty trait name marks an anonymous object and leaves className as it was.
				if (trait.getClassName() != null && trait.getClassName().length() > 0)
					className = trait.getClassName();
				Iterator it = trait.getSealedNames().iterator();
				while (it.hasNext())
				{
					String name = (String)it.next();
					AMFData item = AMFData.deserializeInnerObject(buff, ctxt);
					// A null result is not stored, so that member is simply absent.
					if (item != null)
						put(name, item);
				}
				if (trait.isDynamic())
				{
					while (true)
					{
						String name = AMF3Utils.deserializeString(buff, ctxt);
						// The empty string closes the dynamic members, matching the one serialize
						// writes last.
						if (name.length() == 0)
							break;
						AMFData item = AMFData.deserializeInnerObject(buff, ctxt);
						if (item != null)
							put(name, item);
					}
				}
			}
			else
			{
				ctxt.addObject(this);
				while (true)
				{
					// Fewer than three bytes cannot hold a name length plus a marker or end byte,
					// so reading stops without an end marker.
					if (buff.remaining() < 3)
						return;
					int len = buff.getShort() & 0xFFFF;
					if (len == 0)
					{
						// A zero length not followed by 9 is kept as a member whose name is empty.
						if (isObjEnd(buff, ctxt))
							return;
					}
					String name = "";
					if (len > 0)
					{
						byte nameBytes[] = new byte[len];
						buff.get(nameBytes);
						name = AMF3Utils.toUTF8String(nameBytes);
					}
					AMFData member = AMFData.deserializeInnerObject(buff, ctxt);
					if (member != null)
						put(name, member);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctxt)
	{
		try
		{
			if (!ctxt.isAMF0())
			{
				out.write(10);
				// A repeat of the same instance (by identity) is written as marker 10 plus its
				// index shifted left with low bit 0; for example, the third object written becomes
				// 4.
				int objRef = ctxt.getObjectReference(this);
				if (objRef >= 0)
				{
					AMF3Utils.serializeInt(out, objRef << 1);
					return;
				}
				// inline object, inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				// A null className is written as the empty string, which the reader treats as
				// anonymous.
				ctxt.writeString(out, className == null ? "" : className);
				Iterator i = order.iterator();
				while (i.hasNext())
				{
					String key = (String)i.next();
					// Keys go through the context, so a name already written in this message
					// becomes a string reference.
					ctxt.writeString(out, key);
					((AMFData)members.get(key)).serialize(out, ctxt);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				// The AMF0 form records nothing in the reference table, so a shared instance is
				// written in full each time.
				out.write(3);
				Iterator i = order.iterator();
				while (i.hasNext())
				{
					String key = (String)i.next();
					// writeUTF gives a two byte length and modified UTF-8, the length prefix the
					// reader takes with getShort.
					out.writeUTF(key);
					((AMFData)members.get(key)).serialize(out, ctxt);
				}
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int i = 0;
		Iterator it = order.iterator();
		while (it.hasNext())
		{
			String name = (String)it.next();
			if (i > 0)
				sb.append(", ");
			sb.append(name + ": " + members.get(name));
			i++;
		}
		sb.append("}");
		return sb.toString();
	}
}
