/*
 * Holds one scalar AMF value as a type code plus a boxed value, and converts it to and from the
 * AMF0 and AMF3 wire formats. A deserialize context decides which format is read and holds the
 * object table that AMF3 back-references index into. A serialize context decides the output format
 * and supplies references for values it already knows. The typed accessors coerce the stored
 * value, parsing strings where needed, and fall back to zero, false or null. Read and write
 * failures are logged rather than thrown.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AMFDataItem extends AMFData
{
	// type codes: 0 number, 1 boolean, 2 string, 5 null, 6 undefined, 11 date, 32 integer
	private Object value = null;
	
	/**
	 * Builds a null item, type 5.
	 */
	public AMFDataItem()
	{
		type = 5;
		value = null;
	}

	/**
	 * Reads one value from the whole array with a fresh default deserialize context; the
	 * byte-array, slice and buffer constructors all funnel into deserialize.
	 */
	public AMFDataItem(byte data[])
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataItem(byte data[], int datapos, int datasize)
	{
		deserialize(ByteBuffer.wrap(data, datapos, datasize));
	}

	public AMFDataItem(ByteBuffer data)
	{
		deserialize(data);
	}	
	
	/**
	 * Passing a shared context lets AMF3 back-references resolve against objects read earlier in
	 * the same stream.
	 */
	public AMFDataItem(ByteBuffer data, AMFDataContextDeserialize context)
	{
		deserialize(data, context);
	}
	
	public AMFDataItem(boolean v)
	{
		value = new Boolean(v);
		type = 1;
	}
		
	/**
	 * Integers are widened to double and stored as type 0, not 32, so they serialize as AMF
	 * numbers.
	 */
	public AMFDataItem(int i)
	{
		value = new Double(((double)i));
		type = 0;
	}

	/**
	 * A long above 2^53 in magnitude loses precision when stored as a double.
	 */
	public AMFDataItem(long l)
	{
		value = new Double(((double)l));
		type = 0;
	}

	public AMFDataItem(double d)
	{
		value = new Double(d);
		type = 0;
	}

	public AMFDataItem(String v)
	{
		value = v;
		type = 2;
	}
	
	public AMFDataItem(Date v)
	{
		value = v;
		type = 11;
	}
	
	/**
	 * A double is truncated toward zero (3.9 gives 3), type 32 widens, and a type 2 string is
	 * parsed, so a non-numeric string throws NumberFormatException. Other types give 0.
	 */
	public long longValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).longValue();
			else if (type == 32)
				return ((Integer) value).longValue();
			else if (type == 2)
				return Long.parseLong(((String) value));
		}
		
		return 0;
	}
	
	/**
	 * Same coercion as longValue; a double outside int range is clamped by the narrowing
	 * conversion, e.g. 1e10 gives Integer.MAX_VALUE.
	 */
	public int intValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).intValue();
			else if (type == 32)
				return ((Integer) value).intValue();
			else if (type == 2)
				return Integer.parseInt(((String) value));
		}
		
		return 0;
	}
	
	public double doubleValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).doubleValue();
			else if (type == 32)
				return ((Integer) value).doubleValue();
			else if (type == 2)
				return Double.parseDouble(((String) value));
		}

		return 0;
	}
	
	public float floatValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).floatValue();
			else if (type == 32)
				return ((Integer) value).floatValue();
			else if (type == 2)
				return Float.parseFloat(((String) value));
		}
		
		return 0;
	}

	/**
	 * A double converts through int and is then cut to 16 bits, e.g. 70000.0 becomes 4464.
	 */
	public short shortValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).shortValue();
			else if (type == 32)
				return ((Integer) value).shortValue();
			else if (type == 2)
				return Short.parseShort(((String) value));
		}
		
		return 0;
	}
	
	public byte byteValue()
	{
		if (this.value!=null)
		{
			if (type == 0)
				return ((Double) value).byteValue();
			else if (type == 32)
				return ((Integer) value).byteValue();
			else if (type == 2)
				return Byte.parseByte(((String) value));
		}
		
		return 0;
	}

	/**
	 * Only type 11 yields a date; numbers and strings are not converted.
	 */
	public Date dateValue()
	{
		if (this.value!=null && type == 11)
			return ((Date) value);
		
		return null;
	}

	/**
	 * A string is true only if it equals "true" ignoring case; numbers always give false.
	 */
	public boolean booleanValue()
	{
		if (this.value!=null)
		{
			if (type == 1)
				return ((Boolean) value).booleanValue();
			else if (type == 2)
				return Boolean.parseBoolean(((String) value));
		}
		return false;
	}

	public void deserialize(ByteBuffer datain)
	{
		deserialize(datain, AMFData.createContextDeserialize());
	}

	/**
	 * Reads the one-byte marker, then its payload from the buffer's current position, advancing
	 * it. For AMF3 the marker is rewritten to the internal type code.
	 */
	public void deserialize(ByteBuffer datain, AMFDataContextDeserialize context)
	{
		try
		{
			type = datain.get();
			
			if (!context.isAMF0())
			{
				// AMF3 markers differ from the internal codes, e.g. marker 4 becomes type 32 and
				// marker 7 becomes type 15.
				switch (type)
				{
					case 1:
						type = 5;
						value = null;
						break;
					case 2:
						type = 1;
						value = new Boolean(false);
						break;
					case 3:
						type = 1;
						value = new Boolean(true);
						break;
					case 4:
						type = 32;
						value = new Integer(AMF3Utils.deserializeInt(datain));
						break;						
					case 5:
						type = 0;
						value = new Double(datain.getDouble());
						break;
					case 6:
						type = 2;
						value = AMF3Utils.deserializeString(datain, context);
						break;
					case 7:
					{
						type = 15;

						// Low bit 0 means a back-reference: ref 6 fetches table entry 3. Low bit 1
						// means inline data of length ref>>1, e.g. 11 gives 5 bytes, and the read
						// string is appended to the table so later references can reach it.
						int ref = AMF3Utils.deserializeInt(datain);
						if ((ref & 1) == 0)
						{
							value = context.getObject(ref >> 1);
						}
						else
						{
							int len = ref >> 1;
							if (len > 0)
								value = AMF3Utils.deserializeString(datain, len);
							else
								value = "";
							context.addObject(value);
						}
					}
						break;
					case 8:
						type = 11;

						int sv = AMF3Utils.deserializeInt(datain);
						if ((sv & 1) == 0)
						{
							value = context.getObject(sv >> 1);
						}
						else
						{
							// Inline dates enter the same table as inline strings, so its indices
							// count both kinds.
							value = AMF3Utils.deserializeDate(datain);
							context.addObject(value);
						}
						break;
					case 11:
					{
						type = 34;

						int ref = AMF3Utils.deserializeInt(datain);
						if ((ref & 1) == 0)
						{
							value = context.getObject(ref >> 1);
						}
						else
						{
							int len = ref >> 1;
							if (len > 0)
								value = AMF3Utils.deserializeString(datain, len);
							else
								value = "";
							context.addObject(value);
						}
					}
						break;
					default:
						// we currently don't handle these types in AMF3
						type = 6;
						value = null;
						break;
				}
			}
			else
			{
				switch (type)
				{
					case 0:
						value = new Double(datain.getDouble());
						break;
					case 1:
						// Any nonzero byte reads as true.
						byte b = datain.get();
						value = new Boolean((b == 0x00) ? false : true);
						break;
					case 2:
						// AMF0 string length is an unsigned 16-bit value
						byte sVal1[] = new byte[datain.getShort() & 0xFFFF];
						datain.get(sVal1);
						value = new String(sVal1, "UTF-8");
						break;
					case -1:
					case 5:
						type = 5;
						value = null;
						break;
					case 11:
						
						
						Calendar calendar;
																		
						// The date payload is a double of milliseconds, then a signed 16-bit
						// offset in minutes. tzOffset negates it into milliseconds, so 60 gives
						// -3,600,000.
						long currTimestamp = (long) datain.getDouble();
						int localOffset = TimeZone.getDefault().getRawOffset();
						int tzOffset = (datain.getShort()*60*1000)*-1;
						calendar = new GregorianCalendar();
						
						// The local raw offset is subtracted and the wire offset applied. Then one
						// more hour is removed if the default time zone is in daylight time at
						// that instant. serialize writes the matching offset.
						Date tmpDate1 = new Date(currTimestamp-localOffset+tzOffset);
						calendar.setTime(tmpDate1);
						TimeZone pstTZ = calendar.getTimeZone();
						if (pstTZ.inDaylightTime(calendar.getTime()) == true)
						{
							Date tmpDate2 = new Date(calendar.getTime().getTime()-(3600*1000));			// remove extra hour for daylight savings
							calendar.setTime(tmpDate2);
						}
						
						value = calendar.getTime();
						
						// In AMF0 the item itself, not its Date value, is registered in the
						// context's object table; the same holds for type 15.
						context.addObject(this);
						break;
					case 12:
						type = 2;
						// Long strings (marker 12) carry a 32-bit length and are stored as type 2.
						byte sVal2[] = readBytes(datain, datain.getInt());
						value = new String(sVal2, "UTF-8");
						break;
					case 15:
						
						byte sVal3[] = readBytes(datain, datain.getInt());
						value = new String(sVal3, "UTF-8");
						context.addObject(this);
						break;
					default:
						// we currently don't handle these types in AMF0
						type = 6;
						value = null;
						break;
				}				
			}
				
		}
		catch (Exception ex)
		{
			// Errors, including underflow from a short buffer, are only logged. type and value
			// keep whatever was set before the failure.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("constructor AMFDataObj(ByteBuffer): " + ex.toString());
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("    position: " + datain.position());
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("    limit: " + datain.limit());
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("    data\n" + DebugUtils.formatBytes(datain.array())+"\n\n");
			
			ex.printStackTrace();
		}
	}

	private static byte[] readBytes(ByteBuffer datain, int len)
	{
		// A negative or too-large length throws before allocation, so a corrupt 32-bit length
		// cannot request a huge array.
		if (len < 0 || len > datain.remaining())
			throw new BufferUnderflowException();
		byte bytes[] = new byte[len];
		datain.get(bytes);
		return bytes;
	}

	public Object getValue()
	{
		return this.value;
	}

	public String toString()
	{
		String valueStr = null;
		
		// Types with no case, such as 6, print "undefined".
		switch(type)
		{
			case -1:
			case 5:
				valueStr = "null";
				break;
			case 0:
				valueStr = ((Double) value).toString();
				break;
			case 32:
				valueStr = ((Integer) value).toString();
				break;
			case 2:
				valueStr = ((String) value).toString();
				break;
			case 11:
				valueStr = ((Date) value).toString();
				break;
			case 1:
				valueStr = ((Boolean) value).toString();
				break;
			case 34:
				valueStr = ((String) value).toString();
				break;
			case 15:
				valueStr = ((String) value).toString();
				break;
			default:
				valueStr = "undefined";
				break;
		
		}
		
	    return valueStr;
	}
	
	public void serialize(DataOutputStream dataos)
	{
		// Writes with the context built for encoding code 0.
		serialize(dataos, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream dataos, int amfEncoding)
	{
		serialize(dataos, AMFData.createContextSerialize(amfEncoding));
	}

	public void serialize(DataOutputStream dataos, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				switch (type)
				{
					case 1:
						// AMF3 has separate false (2) and true (3) markers with no payload.
						dataos.writeByte(((Boolean) value).booleanValue() ? 3 : 2);
						break;
					case 11:
					{
						dataos.write(8);
						
						// A non-negative reference is written as ref<<1 so its low bit is 0, e.g.
						// entry 3 is sent as 6; otherwise the value goes inline.
						int ref = context.getObjectReference(value);
						if (ref >= 0)
							AMF3Utils.serializeInt(dataos, (ref<<1));
						else
							AMF3Utils.serializeDate(dataos, ((Date)value));
					}
						break;
					case 32:
					{
						int i = ((Integer) value).intValue();
						// 0xf0000000 and 0x0fffffff are -268435456 and 268435455 as ints, the
						// 29-bit range of the AMF3 integer marker. 300000000 falls outside and
						// goes out as marker 5 with a double.
						if (i < 0xf0000000 || i > 0x0fffffff)
						{
							dataos.writeByte(5);
							dataos.writeDouble(((Integer) value).doubleValue());
						}
						else
						{
							dataos.writeByte(4);
							AMF3Utils.serializeInt(dataos, i);
						}
					}
						break;
					case 5:
						dataos.writeByte(1);
						break;
					case 0:
						dataos.writeByte(5);
						dataos.writeDouble(((Double) value).doubleValue());
						break;
					case 2:
						dataos.write(6);
						context.writeString(dataos, (String) value);
						break;
					case 15:
					{
						dataos.write(7);
						
						int ref = context.getObjectReference(value);
						if (ref >= 0)
							AMF3Utils.serializeInt(dataos, (ref<<1));
						else
						{
							String str = (String) value;
							// Empty strings take a dedicated zero-length encoding.
							if (str.length() > 0)
								AMF3Utils.serializeString(dataos, str);
							else
								AMF3Utils.serializeZeroLengthString(dataos);
						}
					}
						break;
					case 34:
					{
						dataos.write(11);
						
						int ref = context.getObjectReference(value);
						if (ref >= 0)
							AMF3Utils.serializeInt(dataos, (ref<<1));
						else
						{
							String str = (String) value;
							if (str.length() > 0)
								AMF3Utils.serializeString(dataos, str);
							else
								AMF3Utils.serializeZeroLengthString(dataos);
						}
					}
						break;
					default:
						// Any other type, including 6, is written as marker 0 with no payload.
						dataos.writeByte(0);
						break;
				}
			}
			else
			{
				switch (type)
				{
					case 0:
						dataos.writeByte(0);
						dataos.writeDouble(((Double) value).doubleValue());
						break;
					case 1:
						dataos.writeByte(1);
						dataos.writeBoolean(((Boolean) value).booleanValue());
						break;
					case 2:

						// Strings over 32767 chars or 65535 UTF-8 bytes use long-string marker 12
						// with a 32-bit byte length instead of the 16-bit one.
						byte strBytes[] = ((String) value).getBytes("UTF-8");
						// A 40,000-character ASCII string exceeds 32767 chars and takes marker 12.
						// A shorter string whose UTF-8 form passes 65535 bytes does too.
						if (((String) value).length() > 32767 || strBytes.length > 0xFFFF)
						{
							dataos.writeByte(12);
							dataos.writeInt(strBytes.length);
							dataos.write(strBytes);
						}
						else
						{
							dataos.writeByte(2);
							dataos.writeShort(strBytes.length);
							dataos.write(strBytes);
						}
						
						break;
					case 11:
						dataos.writeByte(11);
						// Milliseconds since the epoch go as a double, followed by a 16-bit offset
						// in minutes.
						dataos.writeDouble(((Date) value).getTime());
						
						// In daylight saving time, subtract an hour from the time zone offset.
						TimeZone tz = TimeZone.getDefault();
						Calendar timecal = new GregorianCalendar();
						timecal.setTime(((Date) this.value));
						boolean dayLightSaving = tz.inDaylightTime(timecal.getTime());
						// The minutes are the negated raw offset, less an hour in daylight time.
						// For example, a raw offset of +1 hour outside daylight time writes -60.
						dataos.writeShort((-TimeZone.getDefault().getRawOffset()-(dayLightSaving?(60*60*1000):0))/(60*1000));
						break;
					case 15:
						dataos.writeByte(15);
						byte xmlBytes[] = ((String) value).getBytes("UTF-8");
						dataos.writeInt(xmlBytes.length);
						dataos.write(xmlBytes);
						break;
					case 32:
						// Integers have no AMF0 marker of their own, so they are written as number
						// marker 0 with a double.
						dataos.writeByte(0);
						dataos.writeDouble(((Integer) value).doubleValue());
						break;
					default:
						// Undefined, type 34 and any unknown type are written as the null marker
						// 5.
						dataos.writeByte(5);
						break;
				}
			}
		}
		catch (Exception e)
		{
		   WMSLoggerFactory.getLogger(AMFDataItem.class).error("serialize: " + e.toString());
		   e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int amfEncoding)
	{
		return serialize(AMFData.createContextSerialize(amfEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		// Buffers the output in memory. A failure inside serialize is only logged, so the returned
		// array holds whatever was written before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dataos = new DataOutputStream(baos);
		serialize(dataos, context);
	
		return (baos.toByteArray());
	}
}
