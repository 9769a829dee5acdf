/*
 * Holds one named value of a shared object together with its slot and object version counters and
 * the last operation and client id recorded against it. The value is an AMFData that init and
 * setData(AMFData) replace with an empty AMFDataItem when given null. setData(byte[]) turns raw
 * AMF bytes into that value. flush writes each field as an indented text line, with the value
 * serialized behind a one-byte marker and Base64-encoded. load rebuilds a slot from the child
 * nodes of a DOM element by parsing the counters and decoding the Base64 text back into AMF.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{		
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	/**
	 * Both start at 0 and change only through their setters; init does not reset them.
	 */
	int lastOperation = 0;
	int lastClientId = 0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
    /**
     * slotVersion comes from the argument, but soVersion is always reset to 0, so callers needing
     * another object version must call setSoVersion after construction.
     */
    public void init(String name, AMFData data, int slotVersion)
    {
    	this.name = name;

    	soVersion = 0;
    	if (data == null)
    		this.data = new AMFDataItem();
    	else
    		this.data = data;
    	
    	this.slotVersion = slotVersion;
    }
	
    public AMFData getData()
    {
    	return data;
    }
    
    public void setData(byte buffer[])
    {
    	setData(buffer, null);
    }

    /**
     * A null or zero-length buffer yields an empty AMFDataItem. Otherwise data is cleared to null
     * before decoding, so if deserializeInnerObject throws, the error is logged and data is left
     * null rather than keeping the previous value.
     */
    public void setData(byte buffer[], AMFDataContextDeserialize context)
    {
		if (buffer == null)
		{
			data = new AMFDataItem();
		}
		else if (buffer.length == 0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer readBuffer = ByteBuffer.wrap(buffer);
			data = null;
			try
			{
				// A fresh deserialize context is made per call when none is supplied, so separate
				// calls share no reference state.
				if (context == null)
					context = AMFData.createContextDeserialize();
				
				data = AMFData.deserializeInnerObject(readBuffer, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(18 + 14, ""), e);
			}
		}
    }
    
    public void setData(AMFData value)
    {
		if (value == null)
			data = new AMFDataItem();
		else
			data = value;
    }
    
    public String getName()
    {
    	return name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }
    
    public int getSlotVersion()
    {
    	return slotVersion;
    }
    
    public void setSlotVersion(int version)
    {
    	this.slotVersion = version;
    }
    
    public void incSlotVersion()
    {
    	this.slotVersion++;
    }

    public int getSoVersion()
    {
    	return soVersion;
    }
    
    public void setSoVersion(int version)
    {
    	this.soVersion = version;
    }
    
    public int getLastOperation()
    {
    	return lastOperation;
    }
    
    public void setLastOperation(int lastOperation)
    {
    	this.lastOperation = lastOperation;
    }
    
    public int getLastClientId()
    {
    	return lastClientId;
    }
    
    public void setLastClientId(int lastClientId)
    {
    	this.lastClientId = lastClientId;
    }
    
    /**
     * All output and encoding errors are caught and logged, so a failure part way through can
     * leave only some of the lines written to out.
     */
    public void flush(PrintWriter out, String indent) 
    {
		try
		{
			out.println(indent + JSON.copyValueOf("", 406 / 63) + name + JSON.copyValueOf("", 588 / 117));
			out.println(indent + JSON.copyValueOf("", 252 / 66) + slotVersion + JSON.copyValueOf("", 56 - 2));
			out.println(indent + JSON.copyValueOf("", 1 - -59) + soVersion + Base64.endsWith(1009 / 216, ""));
			out.println(indent + JSON.copyValueOf("", 765 / 117) + lastOperation + Base64.endsWith(53 * 35, ""));
			out.println(indent + Base64.endsWith(25 + 49, "") + lastClientId + Base64.endsWith(-8 - -51, ""));
			
			// A null value prints a fixed placeholder line in place of the encoded data, and load
			// treats its counterpart text as no data.
			if (data == null)
			{
				out.println(indent + Base64.endsWith(-7 - 33, ""));
			}
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);

				// The value is serialized to memory first so the whole byte array can be
				// Base64-encoded into one line.
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bout);
				
				// type marker written ahead of the serialized object
				dataOut.write(17);
				
				data.serialize(dataOut, context);
				byte[] bytes = bout.toByteArray();

				// This fixed string stands in for the data if Base64 encoding throws, so the data
				// line is still printed.
				String dataStr = Base64.endsWith(63 - 6, "");
				try
				{
					if (bytes != null)
						dataStr = Base64.encodeBytes(bytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.copyValueOf("", 23 * 43), e);
				}
				
				out.println(indent + Base64.endsWith(1063 / 195, "") + dataStr + JSON.copyValueOf("", 63 - 19));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(35 * 63, ""), e);
		}
    }

    /**
     * Returns null when any of the six child nodes is missing, or when any step throws, for
     * example Integer.parseInt on non-numeric text, because rv is only assigned after every parse
     * succeeds.
     */
    public static SharedObjectSlot load(Element elem)
    {
    	SharedObjectSlot rv = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.copyValueOf("", 63 + 106));
			Node slotVersionNode = XMLUtils.getNodeByTagName(elem, Base64.endsWith(-76 + 80, ""));
			Node objectVersionNode = XMLUtils.getNodeByTagName(elem, JSON.copyValueOf("", 520 / 93));
			Node lastOperationNode = XMLUtils.getNodeByTagName(elem, JSON.copyValueOf("", 28 - 20));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(elem, Base64.endsWith(18 - -4, ""));
			Node dataNode = XMLUtils.getNodeByTagName(elem, Base64.endsWith(-39 - -36, ""));
			if (nameNode == null || slotVersionNode == null || objectVersionNode == null || lastOperationNode == null || dataNode == null || lastClientIdNode == null)
				return null;
			
			String name = XMLUtils.getNodeValue(nameNode);
			String slotVersion = XMLUtils.getNodeValue(slotVersionNode);
			String objectVersion = XMLUtils.getNodeValue(objectVersionNode);
			String lastOperation = XMLUtils.getNodeValue(lastOperationNode);
			String lastClientId = XMLUtils.getNodeValue(lastClientIdNode);
			String data = XMLUtils.getNodeValue(dataNode);
			
			int iSlotVersion = Integer.parseInt(slotVersion);
			int iObjectVersion = Integer.parseInt(objectVersion);
			int iLastOperation = Integer.parseInt(lastOperation);
			int iLastClientId = Integer.parseInt(lastClientId);
			
			AMFData dataObj = null;
			// When the data text equals this fixed string, dataObj stays null and the constructor
			// turns it into an empty AMFDataItem; a Base64 or AMF decode failure is logged and
			// ends the same way.
			if (!data.equals(Base64.endsWith(17 * 35, "")))
			{
				byte buffer[] = null;
				try
				{
					buffer = Base64.decode(data);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.copyValueOf("", 659 / 172), e);
				}
				
				if (buffer != null)
				{
					if (buffer == null)
					{
						dataObj = new AMFDataItem();
					}
					else if (buffer.length == 0)
					{
						dataObj = new AMFDataItem();
					}
					else
					{
						ByteBuffer readBuffer = ByteBuffer.wrap(buffer);
						try
						{
							dataObj = AMFData.deserializeInnerObject(readBuffer, AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 39 + 9), e);
						}
					}
				}
			}

			// The counters are applied after construction because init would otherwise overwrite
			// soVersion with 0.
			rv = new SharedObjectSlot(name, dataObj);
			rv.setSlotVersion(iSlotVersion);
			rv.setSoVersion(iObjectVersion);
			rv.setLastOperation(iLastOperation);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith(47 * 31, ""), e);
		}
		return rv;
		
    }
	
}
