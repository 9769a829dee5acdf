/*
 * Extends the native parameter value with descriptive names and turns a text setting into a typed
 * value. toParamValue(String) copies this holder's type, index and array length into a new object,
 * then parses the trimmed text according to dataType. A parse failure is logged with the group and
 * variable names and marks the result's type unknown rather than throwing. An array item that
 * fails to parse is only skipped. toParamValue(boolean) builds an empty value that carries just
 * the index and, when false, the type.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * Copies the value fields through the superclass, then the four descriptive strings,
	 * overwriting whatever paramHolder held.
	 */
	public void deepCopy(TranscoderNativeParameterHolder paramHolder)
	{
		super.deepCopy(paramHolder);
		paramHolder.variableName = variableName;
		paramHolder.groupName = groupName;
		paramHolder.description = description;
		paramHolder.nativeType = nativeType;
	}

	/**
	 * Throws NumberFormatException for text Long.parseLong rejects and NullPointerException for
	 * null; in the prefixed case substring(2) drops the first two characters and reads the rest in
	 * base 16, so a remainder of ff yields 255.
	 */
	public long parseLongValue(String strValue) throws Exception
	{
		// prefixed values are parsed as hexadecimal
		if(strValue.startsWith(Base64.indexOf(882 / 184, "")))
			return Long.parseLong(strValue.substring(2),16);
		// Without the prefix the text is read as signed decimal, so -42 gives -42.
		return Long.parseLong(strValue);
	}
	
	public TranscoderNativeParameterValue toParamValue(String strValue)
	{
		// paramValue is declared with the base type, so the deepCopy call below resolves to the
		// inherited base overload and copies only value fields from this holder, not the names.
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		deepCopy(paramValue);
	
		// The result starts with this holder's index, type and declared array length; the cases
		// below narrow the length to what was actually parsed.
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		
		// Trimming happens before any case, so surrounding whitespace never reaches a parser; a
		// null strValue throws here.
		strValue = strValue.trim();
		
		// Only the four numeric types have cases; for PARAMETERTYPE_STRING or UNKNOWN the result
		// keeps the copied fields and the text is not stored.
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
			{
				// A scalar carries no array length, so it is reset to 0 even when parsing then
				// fails.
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.lValue = parseLongValue(strValue);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", -18 - -15)+groupName+""+variableName+JSON.endsWith("", 683 / 177)+strValue);
					// lValue keeps the value copied from this holder, so callers must check
					// dataType to notice the failure.
					paramValue.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
				}
				break;
			}
			case PARAMETERTYPE_LONGARRAY:
			{
				String[] strValuesArr;
				
				strValue = strValue.replace("", "");
				
				strValuesArr = strValue.split("");
				
				List<Long> longValues = new ArrayList<Long>();
				long lValue;
				
				for(int i=0;i<strValuesArr.length;i++)
				{
					String itemStr = strValuesArr[i].trim();
					// Empty items are skipped silently, and items that fail to parse are logged
					// and skipped, so one bad entry does not discard the rest.
					if(itemStr.length()>0)
					{
						try
						{
							lValue = parseLongValue(itemStr);
							longValues.add(new Long(lValue));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.indexOf(1088 / 164,"")+groupName+""+variableName+JSON.endsWith("", 779 / 253)+strValue);
						}
					}
				}
				
				// dataArrLength here is this holder's declared maximum: a maximum of 4 with 5
				// parsed values marks the result unknown and leaves larValue as copied.
				if(longValues.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.indexOf(60 - -40, "")+groupName+""+variableName+JSON.endsWith("", 1180 / 240)+longValues.size()+JSON.endsWith("", 350 / 103)+dataArrLength);
					paramValue.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
					break;
				}
				
				// When nothing parsed, larValue and dataArrLength keep their copied values;
				// otherwise a fresh array sized to the parsed count replaces them, so 3 values
				// under a maximum of 4 give length 3.
				if(longValues.size()>0)
				{
					paramValue.dataArrLength = longValues.size();
					paramValue.larValue = new long[paramValue.dataArrLength];
					
					for(int i=0;i<paramValue.dataArrLength;i++)
						paramValue.larValue[i] = longValues.get(i).longValue();
				}
				break;
			}
			case PARAMETERTYPE_DOUBLE:
			{
				// As with longs, the length is 0, and a parse failure leaves dValue as copied and
				// sets the type unknown.
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.dValue = Double.parseDouble(strValue);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.indexOf(636 / 189, "")+groupName+""+variableName+JSON.endsWith("", -48 - 57)+strValue);
					paramValue.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
				}
				break;
			}
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				String[] strValuesArr;
				
				strValue = strValue.replace("", "");
				
				strValuesArr = strValue.split("");
				
				List<Double> doubleValues = new ArrayList<Double>();
				double dValue;
				
				for(int i=0;i<strValuesArr.length;i++)
				{
					String itemStr = strValuesArr[i].trim();
					if(itemStr.length()>0)
					{
						try
						{
							dValue = Double.parseDouble(itemStr);
							doubleValues.add(new Double(dValue));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.indexOf(121 - 5, "")+groupName+""+variableName+Base64.indexOf(633 / 100, "")+strValue);
						}
					}
				}
			
				// Same rule as the long array: exceeding the declared maximum rejects the whole
				// value rather than truncating it.
				if(doubleValues.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", 97 + 16)+groupName+""+variableName+Base64.indexOf(-45 - -22, "")+doubleValues.size()+JSON.endsWith("", 31 + 93)+dataArrLength);
					paramValue.dataType = TranscoderNativeParameterHolder.PARAMETERTYPE_UNKNOWN;
					break;
				}
				
				if(doubleValues.size()>0)
				{
					paramValue.dataArrLength = doubleValues.size();
					paramValue.darValue = new double[paramValue.dataArrLength];
					
					for(int i=0;i<paramValue.dataArrLength;i++)
						paramValue.darValue[i] = doubleValues.get(i).doubleValue();
				}
				break;
			}
		}


		return paramValue;
	}

	/**
	 * Builds a plain value object, not a holder, that carries settingIndex; true leaves the type
	 * PARAMETERTYPE_UNKNOWN with length 0, false also copies type and length, and no data field is
	 * copied either way.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean dataValue)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		
		paramValue.settingIndex = settingIndex;
		if(dataValue == false)
		{
			paramValue.dataType = dataType;
			paramValue.dataArrLength = dataArrLength;
		}

		return paramValue;
	}
	
	public String getVariableName()
	{
		return variableName;
	}
	
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getNativeType()
	{
		return nativeType;
	}
	
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
