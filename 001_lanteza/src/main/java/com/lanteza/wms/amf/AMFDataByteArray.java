package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * An AMF3 ByteArray (marker 12). AMF0 has no byte array, so in an AMF0 context it is written
 * behind the AMF3 switch marker 17.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] value = new byte[0];

	public AMFDataByteArray()
	{
		type = DATA_TYPE_AMF3_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] value)
	{
		type = DATA_TYPE_AMF3_BYTEARRAY;
		// A null array is stored as empty. toArray and getValue return this same array, not a
		// copy.
		this.value = value == null ? new byte[0] : value;
	}

	public AMFDataByteArray(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		type = DATA_TYPE_AMF3_BYTEARRAY;
		deserialize(data, ctxt);
	}

	public byte[] toArray()
	{
		return value;
	}

	public Object getValue()
	{
		return value;
	}

	public void deserialize(ByteBuffer data)
	{
		AMFDataContextDeserialize ctxt = AMFData.createContextDeserialize();
		ctxt.setObjectEncoding(3);
		deserialize(data, ctxt);
	}

	/**
	 * Reads the length header (which may have been read ahead into the context) and the bytes;
	 * the marker was already read by the caller.
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		try
		{
			// The length is the U29 header shifted right by one, so header 21 gives a 10-byte
			// array. The low bit is not looked at here.
			int ref = ctxt.isIntData() ? ctxt.clearIntData() : AMF3Utils.deserializeInt(data);
			// Checked before allocating, so a length larger than the bytes left throws (caught and
			// logged below) rather than allocating that much.
			if ((ref >> 1) > data.remaining())
				throw new BufferUnderflowException();
			value = new byte[ref >> 1];
			data.get(value);
			// Added after the bytes are read, so later object references can resolve to this array
			// by index.
			ctxt.addObject(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(3));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctxt)
	{
		try
		{
			// AMF0 has no byte array type, so the switch marker 17 comes first.
			if (ctxt.isAMF0())
				out.write(17);
			out.write(12);
			int objRef = ctxt.getObjectReference(this);
			if (objRef >= 0)
			{
				// A reference is written as the index shifted left with low bit 0, e.g. index 3 as
				// 6.
				AMF3Utils.serializeInt(out, objRef << 1);
				return;
			}
			// Inline data is written as the length shifted left with low bit 1, e.g. 10 bytes
			// gives header 21.
			AMF3Utils.serializeInt(out, (value.length << 1) | 1);
			out.write(value);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("serialize: " + e.toString());
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(3));
	}

	public String toString()
	{
		return "ByteArray[" + value.length + "]";
	}
}
