package com.lanteza.wms.rtmp;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

import com.lanteza.util.AMFUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

/**
 * The AMF0 values RTMP commands, answers and shared object values are made of, written and read
 * back through the program's own AMF classes. (ECMA arrays are left out: AMFDataMixedArray reads
 * member names with a hidden charset name, AMFDataMixedArray.java:128, so reading one stops.)
 */
public class AMFRoundTripTest
{
	private static AMFDataList sample()
	{
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", new AMFDataItem("live"));
		obj.put("fpad", new AMFDataItem(false));
		obj.put("capabilities", new AMFDataItem(239.0));
		AMFDataObj inner = new AMFDataObj();
		inner.put("level", new AMFDataItem("status"));
		obj.put("inner", inner);
		list.add(obj);
		list.add(new AMFDataItem());
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("a"));
		array.add(new AMFDataItem(2.0));
		list.add(array);
		list.add(new AMFDataItem(new Date(1234567890000L)));
		StringBuilder longString = new StringBuilder();
		while (longString.length() < 70000)
			longString.append("0123456789");
		list.add(longString.toString());
		return list;
	}

	private static void check(AMFDataList back)
	{
		assertEquals(7, back.size());
		assertEquals("connect", back.getString(0));
		assertEquals(1.0, back.getDouble(1), 0);
		AMFDataObj obj = back.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(false, obj.getBoolean("fpad"));
		assertEquals(239.0, obj.getDouble("capabilities"), 0);
		assertEquals("status", ((AMFDataObj)obj.get("inner")).getString("level"));
		assertEquals(null, back.get(3).getValue());
		AMFDataArray array = (AMFDataArray)back.get(4);
		assertEquals(2, array.size());
		assertEquals("a", array.get(0).getValue());
		assertEquals(1234567890000L, back.getDate(5).getTime());
		// longer than 65535 bytes: an AMF0 long string
		assertEquals(70000, back.getString(6).length());
	}

	@Test
	public void amf0ValuesReadBackAsWritten() throws Exception
	{
		check(new AMFDataList(sample().serialize()));
	}

	@Test
	public void amf0StringLengthsCountUTF8Bytes() throws Exception
	{
		StringBuilder threeByteChars = new StringBuilder();
		while (threeByteChars.length() < 25000)
			threeByteChars.append('\u20AC');
		StringBuilder longString = new StringBuilder();
		while (longString.length() < 40000)
			longString.append('\u00E9');
		// an XML document item is made by reading one: marker 15, 32-bit length, UTF-8 bytes
		byte[] xml = "<a>\u00E9</a>".getBytes("UTF-8");
		ByteBuffer xmlItem = ByteBuffer.allocate(5 + xml.length);
		xmlItem.put((byte)15).putInt(xml.length).put(xml).flip();
		AMFDataList list = new AMFDataList();
		list.add(threeByteChars.toString());
		list.add(longString.toString());
		list.add(new AMFDataItem(xmlItem));
		list.add("end");

		AMFDataList back = new AMFDataList(list.serialize());
		assertEquals(4, back.size());
		assertEquals(threeByteChars.toString(), back.getString(0));
		assertEquals(longString.toString(), back.getString(1));
		assertEquals("<a>\u00E9</a>", back.get(2).getValue());
		assertEquals("end", back.getString(3));
	}

	@Test
	public void byteBufferParamsReadFromTheirPosition() throws Exception
	{
		// an item after other bytes in the same array, and one in a direct buffer
		byte[] first = new AMFDataItem(1.0).serialize();
		byte[] second = new AMFDataItem("abc").serialize();
		ByteBuffer both = ByteBuffer.allocate(first.length + second.length + 5);
		both.put(first).put(second).flip().position(first.length);
		ByteBuffer direct = ByteBuffer.allocateDirect(second.length);
		direct.put(second).flip();

		AMFData[] params = AMFUtils.convertParams(new Object[] {both, direct});
		assertEquals("abc", params[0].getValue());
		assertEquals("abc", params[1].getValue());
		assertEquals(first.length, both.position());
	}
}
