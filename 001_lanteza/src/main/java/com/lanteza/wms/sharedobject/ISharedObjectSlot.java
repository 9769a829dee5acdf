/*
 * Declares one slot: its value, set from AMFData or from serialized bytes with or without a
 * deserialize context, plus version, last operation and last client bookkeeping, and output to a
 * PrintWriter.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;

/**
 * One named slot (property) of a shared object. SharedObjectSlot is the implementation.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();

	public void setData(byte buffer[]);

	public void setData(byte buffer[], AMFDataContextDeserialize context);

	public void setData(AMFData value);

	public String getName();

	public void incSlotVersion();

	public int getSoVersion();

	public void setSoVersion(int version);

	public int getLastOperation();

	public void setLastOperation(int lastOperation);

	public int getLastClientId();

	public void setLastClientId(int lastClientId);

	public void flush(PrintWriter out, String indent);
}
