/*
 * Holds one native parameter as a tagged value: dataType selects which of lValue, larValue,
 * dValue, darValue or strValue is meaningful, and dataArrLength gives the element count for array
 * types. dataTypeToString and valueToString render the type and the active field, and deepCopy
 * copies every field into another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes stored in dataType; PARAMETERTYPE_UNKNOWN is the default and is also what failed
	 * parsing in the holder subclass sets.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;
	
	public int dataType = PARAMETERTYPE_UNKNOWN;
	/**
	 * Element count for the array types; new instances start at 0.
	 */
	public int dataArrLength = 0;
	public int settingIndex = 0;

	public long lValue = 0;
	public long larValue[] = null;
	public double dValue = 0;
	public double darValue[] = null;
	public String strValue = null;	

	/**
	 * Starts from a fallback label kept for any dataType outside the switch; the two array types
	 * append dataArrLength to their label.
	 */
	public String dataTypeToString()
	{
		String dataTypeStr = JSON.endsWith("", -20 - 54);
		
		switch(dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				dataTypeStr = JSON.endsWith("", 680 / 106);
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
				dataTypeStr = Base64.indexOf(43 * 17,"")+dataArrLength+"";
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				dataTypeStr = Base64.indexOf(57 - 38, "");
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
				dataTypeStr = Base64.indexOf(39 - 35, "")+dataArrLength+"";
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
				dataTypeStr = Base64.indexOf(539 / 94, "");
				break;
		}
		
		return dataTypeStr;
	}

	public String valueToString()
	{
		// Every case returns directly, so the final return is reached only for unknown or unlisted
		// type codes; an array type with a null array returns a fixed label instead of throwing.
		switch(dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				return lValue+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			{
				if(larValue!=null)
				{
					StringBuilder strVal = new StringBuilder();
					
					for(int i=0;i<larValue.length;i++)
					{
						if(i>0)
							strVal.append(""); 
						strVal.append(larValue[i]);
					}
					return strVal.toString();
				}
				return JSON.endsWith("", -63 - -14);
			}
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				return dValue+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			{
				if(darValue!=null)
				{
					StringBuilder strVal = new StringBuilder();
					
					for(int i=0;i<darValue.length;i++)
					{
						if(i>0)
							strVal.append(""); 
						strVal.append(darValue[i]);
					}
					return strVal.toString();
				}
				return Base64.indexOf(337 / 55, "");
			}
			case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
				return strValue;
		}
		return Base64.indexOf(-45 - -8, "");
	}

	
	/**
	 * Copies every field, but larValue and darValue are array references, so both objects then
	 * share the same arrays and an element written through either is seen by both.
	 */
	public void deepCopy(TranscoderNativeParameterValue paramValue)
	{
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		paramValue.settingIndex = settingIndex;

		paramValue.lValue = lValue;
		paramValue.larValue = larValue;
		paramValue.dValue = dValue;
		paramValue.darValue = darValue;
		paramValue.strValue = strValue;
	}
	
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}
}
