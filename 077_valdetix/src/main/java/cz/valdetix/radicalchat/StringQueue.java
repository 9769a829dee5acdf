/*
 * Keeps a fixed-size ring of strings in an AMF array: slot 0 holds the next write position and the
 * remaining slots hold the strings. create or assign must run before addString, and
 * getAMFDataArray writes the position back into slot 0 before handing out the array.
 */
package cz.valdetix.radicalchat;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;

public class StringQueue 
{
	private int index = 0;
	private int capacity = 0;
	private AMFDataArray arr;
	
	private static int HEADER_SIZE = 1; 
	
	public void create(int pCapacity)
	{
		index = 0;
		// At least one string slot is kept, so a capacity of 0 or less still yields a one-slot
		// ring.
		capacity = Math.max(pCapacity,1);
		arr  = new AMFDataArray();
		
		arr.add(index); 
		
		for (int i=0; i< capacity; i++)
		{
			arr.add(""); 
		}
	} 	
	
	public void assign(AMFData pData)
	{
		arr  = (AMFDataArray)pData;
		index = arr.getInt(0);
		// Capacity is recovered from the array length; for example, 11 elements give 10 string
		// slots.
		capacity = (arr.size()-HEADER_SIZE);
	} 	
	
	public void addString(String pValue)
	{
		// A string at or over the length limit is logged and dropped, so the ring and the position
		// stay unchanged.
		if (pValue.length()>=Const.SHAREDOBJECTSTRINGMAXLENGTH)
		{
			Logger.error("You are attempting to send too long string "+pValue);
			return;
		}
		
		// The slot is offset past the header, and once the position reaches capacity it wraps to 0
		// so the oldest string is overwritten next.
		arr.set(index+HEADER_SIZE, pValue);
		index++;
		
		if (index>=capacity)
		{
			index = 0;
		}
	}

	public void addStringArray(String[] pValue)
	{
		for (int i=0; i< pValue.length; i++)
		{
			addString(pValue[i]);
		}
	}	
	
	public AMFDataArray getAMFDataArray()
	{
		arr.set(0, index);
		
		return arr;
	}	
	
}
