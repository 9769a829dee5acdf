/*
 * Declares the operations on one shared object: client membership and per-client update delivery,
 * reading, setting and deleting slots, error replies to a client, persistence, flushing, locking,
 * and a link to its ISharedObjects container.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

/**
 * A shared object of an application instance. SharedObject is the implementation.
 */
public interface ISharedObject
{
	public List<SharedObjectClient> getClients();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public void acquire();

	public void release();

	public boolean isPersistent();

	public void deleteSlot(String slotName);

	public void deleteSlot(IClient client, String slotName);

	public AMFData getProperty(String key);

	/**
	 * The setProperty overloads differ only in value type; the AMFData one takes a value already
	 * in AMF form.
	 */
	public void setProperty(String key, boolean value);

	public void setProperty(String key, Date value);

	public void setProperty(String key, double value);

	public void setProperty(String key, long value);

	public void setProperty(String key, int value);

	public void setProperty(String key, String value);

	public void setProperty(String key, AMFData value);

	public void writeSetValueError(IClient client, String name, boolean rejected, String slotName, String description);

	public void writeDeleteError(IClient client, String name, boolean rejected, String slotName, String description);

	public void getClientUpdates(IClient client);

	public void disconnect(IClient client);

	public String getName();

	public void flush();

	/**
	 * lock and unlock are separate calls, so every lock needs a matching unlock, also on exception
	 * paths.
	 */
	public void lock();

	public void unlock();

	public void setParent(ISharedObjects parent);
}
