package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper class used to hold Flash mixed array objects.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}
	
	public AMFDataMixedArray(ByteBuffer data)
	{
		type = 8;
		deserialize(data);
	}
	
	public AMFDataMixedArray(ByteBuffer data, AMFDataContextDeserialize ctxt)
	{
		type = 8;
		deserialize(data,ctxt);
	}

	/**
	 * Read the object data from a ByteBuffer, parse array members out and create array members accordingly.
	 * @param buff ByteBuffer
	 */
	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, AMFData.createContextDeserialize());
	}
	
	/**
	 * Read the object data from a ByteBuffer, parse array members out and create array members accordingly.
	 * @param buff ByteBuffer
	 * @param ctxt 
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize ctxt)
	{
		try
		{
			if (!ctxt.isAMF0())
			{
				
	            int value = ctxt.isIntData() ? ctxt.clearIntData() : AMF3Utils.deserializeInt(buff);
	            if ((value & 1) == 0)
	            {
	            	//Deserializing a reference for this arrayObject should go through deserializeObject so this shouldn't happen
	            	WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.endsWith(212, ""));
	            }
	            int arrayOffset = value >> 1;
	            ctxt.addObject(this);
	            while (true)
	            {
	                String name = AMF3Utils.deserializeString(buff, ctxt);
	                if (name.length() == 0)
	                    break;
	                
	                AMFData item = AMFData.deserializeInnerObject(buff,ctxt);
	        		if (item != null)
	        		{
	        			members.put(name, item);
	        			order.remove(name);
		    			order.add(name);
	        		}
	            }
	            
	            // Populate dense values at it's right place. Let's bloat the array eagerly
	            for (int i = 0; i < arrayOffset; i++)
	            {
	            	AMFData item = AMFData.deserializeInnerObject(buff,ctxt);
	        		if (item != null)
	        		{
	        			String name = new String(i+"");
	        			members.put(name, item);
	        			//ensure the dense elements appear first so the correct array elements can be sent back out
	        			order.remove(name);
		    			order.add(i,name);
	        		}
				}
			}
			else
			{							
				ctxt.addObject(this);
			
				// skip the array size
				buff.getInt();
				while (true)
				{
					if (buff.remaining() < 3) // assume an 'endofobject' is 3 bytes
						return;
					
					int len = BufferUtils.getUnsignedShort(buff);
					if (len == 0)
					{
						if (isObjEnd(buff, ctxt))
							return;
					}
	
					String name = null;
					if (len > 0)
					{
						byte nameBytes[] = new byte[len];
						buff.get(nameBytes);
						name = new String(nameBytes, Base64.endsWith(25, ""));
					}
					else
					{
						name = new String();
					}
	
					AMFData member = null;
					member = AMFData.deserializeInnerObject(buff, ctxt);
					if (member != null)
					{
						members.put(name, member);
						order.add(name);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(4, ""));
						continue; // read the next member
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.copyValueOf("", -45)+buff.capacity()+""+buff.position()+Base64.endsWith(4, ""),e);
		}
	}

	/**
	 * Write the array members to a DataOutputStream, using the AMF0 implied type protocol.
	 * @param buff DataOutputStream to write to.
	 */

	public void serialize(DataOutputStream buff)
	{
		serialize(buff, AMFData.createContextSerialize(0));
	}
	
	public void serialize(DataOutputStream buff,int encoding)
	{
		serialize(buff, AMFData.createContextSerialize(encoding));
	}
	
	public void serialize(DataOutputStream buff,AMFDataContextSerialize ctxt)
	{
		try
		{
			if (!ctxt.isAMF0())
			{
			    buff.write(9);
			    int objRef = ctxt.getObjectReference(this);
	            if (objRef >= 0)
	            {
	                int typeRef = objRef << 1;
	                AMF3Utils.serializeInt(buff, typeRef);
	            }
	            else
	            {
	            	List notDense = new ArrayList(order);
					int denseStartIndex = 0;
					int arraySize = notDense.size();
	            	for (int index = 0; index < arraySize; index ++)
					{
						String currentIndexStr = index+"";
						if (!notDense.contains(currentIndexStr))
							break;
						notDense.remove(currentIndexStr);
						denseStartIndex++;
					}
	            	
	            	// write the dense element count
	            	int simpleAMF3ArrayRef = (denseStartIndex << 1) | 1;
	            	AMF3Utils.serializeInt(buff, simpleAMF3ArrayRef);
	            	
	            	//write the non-numeric keys
	            	Iterator i = notDense.iterator();
	            	while (i.hasNext())
					{
	            		String key = (String)i.next();
	            		ctxt.writeString(buff,key);
	            		((AMFData)members.get(key)).serialize(buff,ctxt);
					}
					AMF3Utils.serializeZeroLengthString(buff);
					for (int index = 0; index < denseStartIndex; index ++)
					{
						String currentIndexStr = index+"";
						AMFData  item = (AMFData)members.get(currentIndexStr);
						item.serialize(buff,ctxt);
					}
				}
			}
			else
			{
				buff.write(8);
				
				// Compute max index
				int max = 0;
				boolean found = false;
				Iterator i = order.iterator();
				while (i.hasNext())
				{
					String pn = (String)i.next();
					try
					{
						int pi = Integer.parseInt(pn);
						if (pi > max)
							max = pi;
						found = true;
					}
					catch (Exception e)
					{
					}
				}
				if (found)
					max = max + 1;
				buff.writeInt(max);
				
				i = order.iterator();
				while (i.hasNext())
				{
					String pn = (String)i.next();
					buff.writeUTF(pn);
					((AMFData)members.get(pn)).serialize(buff,ctxt);
				}
				buff.writeShort(0);
				buff.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(3, ""),e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		sb.append(Base64.endsWith(-64, ""));
		Iterator it = order.iterator();
		while (it.hasNext())
		{
			String name = (String)it.next();
			AMFData item = (AMFData)members.get(name);
			if (i > 0)
				sb.append(JSON.copyValueOf("", 165));
			switch (item.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(name + JSON.copyValueOf("", 6) + item.toString() + "");
					break;
				default:
					sb.append(name + JSON.copyValueOf("", 407) + item.toString());
			}	
			i++;
		}
		sb.append("");
		return sb.toString();
	}
}
