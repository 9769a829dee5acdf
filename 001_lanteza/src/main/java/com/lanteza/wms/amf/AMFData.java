package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * Base of every AMF value (item, object, mixed array, array, byte array, list). type holds the
 * AMF0 marker of the value, or 32 and above for values only AMF3 can carry.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	protected int type = 6;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public void serialize(DataOutputStream out)
	{
		// Without an encoding the value is written in AMF0.
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize ctxt);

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
		// DataOutputStream does not buffer, so the bytes are all in baos without a flush.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, ctxt);
		return baos.toByteArray();
	}

	public void deserialize(ByteBuffer data)
	{
		// A fresh context per call, so references never point into another message.
		deserialize(data, AMFData.createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer data, AMFDataContextDeserialize ctxt);

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * The context starts in the given encoding (0 for AMF0, 3 for AMF3), which is also the
	 * target encoding lists switch to for values that need AMF3.
	 */
	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	/**
	 * True for the values that are sent in AMF3 when the target encoding allows it.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// null never triggers a switch.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXEDARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_AMF3_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				return true;
		}
		return false;
	}

	/**
	 * Reads the next value (marker and payload) in the context's current encoding. An AMF0
	 * marker 17 switches the context to AMF3 for the value that follows. Returns null for a
	 * marker it does not know.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		int pos = data.position();
		// Absolute get only peeks: AMFDataItem reads its own marker, while the container cases
		// consume it here. The byte is signed, so 0xFF shows up as -1.
		int marker = data.get(pos);
		if (ctxt.isAMF0())
		{
			switch (marker)
			{
				case 0:
				case 1:
				case 2:
				case 5:
				case 6:
				case 11:
				case 12:
				case 15:
				case -1:
					return new AMFDataItem(data, ctxt);
				case 3:
					data.get();
					return new AMFDataObj(data, ctxt);
				// A typed object: u16 length, the UTF-8 class name, then the object body as for
				// marker 3.
				case 16:
				{
					data.get();
					int len = data.getShort() & 0xFFFF;
					byte[] nameBytes = new byte[len];
					data.get(nameBytes);
					AMFDataObj obj = new AMFDataObj(data, ctxt);
					obj.setClassName(AMF3Utils.toUTF8String(nameBytes));
					return obj;
				}
				case 8:
					data.get();
					return new AMFDataMixedArray(data, ctxt);
				case 10:
					data.get();
					return new AMFDataArray(data, ctxt);
				case 7:
				{
					data.get();
					// u16 index into the context's object table; an index that holds no AMFData
					// gives null.
					int ref = data.getShort() & 0xFFFF;
					Object obj = ctxt.getObject(ref);
					return (obj instanceof AMFData) ? (AMFData)obj : null;
				}
				case 17:
					data.get();
					// The context stays in AMF3 after this, so every later value read with it is
					// read as AMF3.
					ctxt.setObjectEncoding(3);
					return deserializeInnerObject(data, ctxt);
				// Only the marker byte is consumed, so the read position always moves forward.
				default:
					data.get();
					return null;
			}
		}
		else
		{
			switch (marker)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 11:
					return new AMFDataItem(data, ctxt);
				case 9:
				case 10:
				case 12:
				{
					data.get();
					int ref = AMF3Utils.deserializeInt(data);
					// Low bit 0 means a reference to an object read earlier, at index ref >> 1.
					if ((ref & 1) == 0)
					{
						Object obj = ctxt.getObject(ref >> 1);
						return (obj instanceof AMFData) ? (AMFData)obj : null;
					}
					// The header is kept in the context so the constructor below does not read it
					// again.
					ctxt.setIntData(ref);
					if (marker == 10)
						return new AMFDataObj(data, ctxt);
					if (marker == 12)
						return new AMFDataByteArray(data, ctxt);
					// an empty name (the U29 string 0x01) first means no associative part
					if (data.get(data.position()) == 1)
						return new AMFDataArray(data, ctxt);
					return new AMFDataMixedArray(data, ctxt);
				}
				default:
					data.get();
					return null;
			}
		}
	}
}
