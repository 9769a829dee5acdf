/*
 * Converts an array of arbitrary Java values into matching AMF values, one slot per input, for
 * passing as call parameters. Each element is matched against a fixed chain of type tests, and the
 * first test that matches chooses how it is wrapped; values that are already AMF data pass through
 * unchanged. A failure while converting one element is logged and a placeholder item fills that
 * slot, so the remaining elements are still converted.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Converts an array of objects (strings, numbers etc.) to AMF data objects.
	 *
	 * @param params the parameters
	 * @return an array of AMF data objects
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		// Stays null for a null or zero-length input, so callers get null rather than an empty
		// array in both cases.
		AMFData[] resps = null;

		if(params != null && params.length > 0)
		{
			resps = new AMFData[params.length];

			for(int i=0; i<params.length; i++)
			{
				Object obj = params[i];

				try
				{
					// A null element becomes an empty AMFDataItem, so the output keeps the same
					// length and positions as the input.
					if(obj == null)
						resps[i] = new AMFDataItem();
					else if(obj instanceof Double)
						resps[i] = new AMFDataItem(((Double)obj).doubleValue());
					else if(obj instanceof Float)
						resps[i] = new AMFDataItem(((Float)obj).doubleValue());
					else if(obj instanceof Long)
						resps[i] = new AMFDataItem(((Long)obj).longValue());
					else if(obj instanceof Integer)
						resps[i] = new AMFDataItem(((Integer)obj).intValue());
					else if(obj instanceof Short)
						resps[i] = new AMFDataItem(((Short)obj).intValue());
					else if(obj instanceof Byte)
						resps[i] = new AMFDataItem(((Byte)obj).intValue());
					else if(obj instanceof Number)
						resps[i] = new AMFDataItem(((Number)obj).doubleValue());
					else if(obj instanceof Date)
						resps[i] = new AMFDataItem((Date)obj);
					else if(obj instanceof Boolean)
						resps[i] = new AMFDataItem(((Boolean)obj).booleanValue());
					else if(obj instanceof String)
						resps[i] = new AMFDataItem((String)obj);
					else if(obj instanceof StringBuffer)
						resps[i] = new AMFDataItem(((StringBuffer)obj).toString());
					else if(obj instanceof byte[])
						resps[i] = new AMFDataItem((byte[])obj);
				    else if(obj instanceof ByteBuffer)
				        resps[i] = new AMFDataItem(((ByteBuffer)obj).duplicate());
					else if(obj instanceof AMFData)
						resps[i] = (AMFData)obj;
					else
					{
						if(obj instanceof AMFDataMixedArray || obj instanceof AMFDataArray || obj instanceof AMFDataItem || obj instanceof AMFDataList || obj instanceof AMFDataObj)
							resps[i] = (AMFData)obj;
						else
							resps[i] = new AMFDataItem(obj.toString());
					}
				}
				catch (Exception e)
				{
					// The placeholder keeps the slot filled so the returned array never has a gap
					// for an element that failed.
					resps[i] = new AMFDataItem(JSON.copyValueOf("", 26 - -32)); 
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.copyValueOf("", 102 - 5)+obj.getClass().getName()+JSON.copyValueOf("", 426 / 100),e);
				}
			}
		}

		return resps;
	}
}
