/*
 * Keeps a named, versioned map of slots that hold AMF values, tracks the connected clients and a
 * reference count, and builds the binary update, error and handler-call messages that it queues on
 * clients' response lists. Each slot change bumps the object version and stamps the slot with it.
 * getClientUpdates compares those stamps with a client's last seen version, so it sends only what
 * changed. Slot data is guarded by this object's own read/write lock. The client map and reference
 * count are guarded by parentLock, which becomes the parent collection's lock once setParent is
 * given a parent. A persistent object is loaded in the constructor and written to disk when its
 * reference count falls to zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * These index into the two-element array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;
	
	/**
	 * Deleted slots stay here as entries whose last operation is 10, so they still carry a version
	 * for incremental updates; only purge removes them.
	 */
	private Map slots = new HashMap();	// slot name to slot object
	/**
	 * Raised by one on each set, on each delete of an existing slot, and in clear once per live
	 * slot plus once more; each changed slot stores the value current after its own change.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions at which clear ran, appended only by clear; getClientUpdates reads only the last
	 * entry to decide whether a client that is older than that clear gets an incremental update.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;
	
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	private ISharedObjects parent = null;

	/**
	 * Keyed by the Integer client id, so a second addClient with the same id is ignored. Guarded
	 * by parentLock, not by lock.
	 */
	private Map clients = new HashMap();	// client id to client object
	
	/**
	 * Counts both added clients and acquire calls; when removeClient or release brings it to zero,
	 * a persistent object is flushed and the object is dropped from its parent.
	 */
	private int refCount = 0;
	
	/**
	 * Guards clients and refCount. It equals lock until setParent supplies the parent collection's
	 * lock, after which client bookkeeping for all objects of one parent is serialized together.
	 */
	private WMSReadWriteLock parentLock = null;
	
	public SharedObject(String name)
	{
		// parentLock is set after init so that, with no parent, client bookkeeping shares the slot
		// lock.
		init(name,false,null);
		parentLock = lock;
	}
	
	public SharedObject(String name,boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		parentLock = lock;
	}

	
	/**
	 * Takes the write lock because load fills slots and calls setName and setVersion, which take
	 * the same lock again on this thread. A failure inside load is logged there and leaves the
	 * object with whatever load had read.
	 */
	final private void init(String name,boolean persistent, String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;

			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(59 * 7, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Counts only live slots, meaning those whose last operation is 3, the value setSlotValue
	 * writes; deleted slots carry 10 and are skipped. Example: three entries, one of them deleted,
	 * give 2.
	 */
	public int size()
	{
		int ret = 0;
		
		lock.readLock().lock();
		try
		{
			Iterator<String> it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String slotName = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				if (slot.getLastOperation() == 3)
					ret++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-41 - -42, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Removes deleted slots stamped before minversion; live slots are never removed. Names are
	 * gathered first and removed in a second pass, so the key iterator is not modified while it is
	 * in use. Example: minversion 7 drops a deleted slot at 5 and keeps a deleted slot at 9 and
	 * every live slot. Returns how many slots were removed.
	 */
	public int purge(int minversion)
	{
		int ret = 0;
		
		lock.writeLock().lock();
		try
		{
			List slotList = new ArrayList();
			
			Iterator<String> it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String slotName = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				if (slot.getSoVersion() < minversion && slot.getLastOperation() == 10)
					slotList.add(slotName);
			}
			
			if (slotList.size() > 0)
			{
				it = slotList.iterator();
				while(it.hasNext())
				{
					slots.remove(it.next());
					ret++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 57 - -6), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Marks each live slot deleted with client id 0, with one version bump per slot, and notifies
	 * listeners for each while the write lock is held; slots that are already deleted are
	 * untouched. The final extra bump is recorded in versionHistory. Example: at version 4 with
	 * two live slots, the slots get 5 and 6, the version ends at 7 and 7 is appended, so a client
	 * last at 4 later gets the incremental marker instead of two deletes.
	 */
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			Iterator<String> it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String slotName = it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				if (slot.getLastOperation() == 3)
				{
					version++;					
					
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					
					slot.setSoVersion(version);

					slot.setData((byte[])null);

					notifySlotDelete(slot);
				}
			}
			
			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(62 - -57, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a new list holding only live slots; the slot objects themselves are the stored
	 * instances.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List<ISharedObjectSlot> ret = new ArrayList<ISharedObjectSlot>();
		
		lock.readLock().lock();
		try
		{
			Iterator<String> it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String slotName = it.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				if (slot.getLastOperation() == 3)
					ret.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 87 + 7), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Uses the same live-slot filter as getSlots but returns the names.
	 */
	public List<String> getSlotNames()
	{
		List<String> ret = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			Iterator<String> it = slots.keySet().iterator();
			while(it.hasNext())
			{
				String slotName = it.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
				
				if (slot.getLastOperation() == 3)
					ret.add(slotName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(40 + 24, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Unlike getSlots, this also returns deleted slots, whose data is null. It returns null when
	 * the name was never stored or has been purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = (ISharedObjectSlot)slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 13 * 25), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Stores the slot as given and replaces any slot of the same name, without touching versions
	 * or notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(slotName,slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(13 - -59, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a snapshot, so callers may iterate after the lock is released. The lock field is
	 * copied into a local so that the same lock object is unlocked even if setParent swaps it in
	 * between.
	 */
	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> ret = new ArrayList<SharedObjectClient>();
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.readLock().lock();
		try
		{
			ret.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(489 / 160, ""), e);
		}
		finally
		{
			parentLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public boolean isClient(IClient client)
	{
		boolean ret = false;
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.readLock().lock();
		try
		{
			// Membership is keyed by id, so a different IClient instance with the same id counts
			// as a member.
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -50 - 47), e);
		}
		finally
		{
			parentLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * A duplicate id is ignored and changes neither refCount nor registrations. Registering with
	 * the client and notifying the parent happen after the lock is released, so those callbacks do
	 * not run under parentLock. The client must be a Client for the cast.
	 */
	public void addClient(IClient client)
	{
		boolean didAdd = false;
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.writeLock().lock();
		try
		{
			Integer ClientIdInteger = new Integer(client.getClientId());
			
			if (!clients.containsKey(ClientIdInteger))
			{
				clients.put(ClientIdInteger,new SharedObjectClient(client));
				refCount++;
				didAdd = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(57 * 13, ""), e);			
		}
		finally
		{
			parentLock.writeLock().unlock();
		}
		
		if (didAdd)
			((Client)client).registerSharedObject(this);
		
		if (didAdd && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this,client);
	}
	
	/**
	 * Mirrors addClient. When the last reference goes, a persistent object is flushed and removed
	 * from its parent while parentLock is held. flush then also takes this object's read lock, so
	 * the lock order is parentLock before lock. Unregistering and the disconnect and destroy
	 * notifications run after unlocking, in that order.
	 */
	public void removeClient(IClient client)
	{
		boolean didRemove = false;
		boolean didDestroy = false;
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.writeLock().lock();
		try
		{
			Integer ClientIdInteger = new Integer(client.getClientId());
			
			if (clients.containsKey(ClientIdInteger))
			{				
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				didRemove = true;
				
				if (refCount == 0 && persistent)
					flush();
				
				if (refCount == 0)
				{
					didDestroy = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 501 / 95), e);			
		}
		finally
		{
			parentLock.writeLock().unlock();
		}
		
		if (didRemove)
			((Client)client).unregisterSharedObject(this);

		if (didRemove && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this,client);

		if (didDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Adds a reference without a client, which keeps the object alive until a matching release.
	 */
	public void acquire()
	{
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(42 - -57, ""), e);			
		}
		finally
		{
			parentLock.writeLock().unlock();
		}
	}

	/**
	 * Handles zero the same way removeClient does. Each call must pair with an earlier acquire,
	 * because the count is decremented without checking it first.
	 */
	public void release()
	{
		boolean didDestroy = false;
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.writeLock().lock();
		try
		{
			refCount--;
			
			if (refCount == 0 && persistent)
				flush();
			
			if (refCount == 0)
			{
				didDestroy = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -55 - 12), e);			
		}
		finally
		{
			parentLock.writeLock().unlock();
		}
		
		if (didDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int ret = 0;

		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(872 / 223, ""), e);			
		}
		finally
		{
			parentLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public boolean isPersistent()
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ret = this.persistent ;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", -47 - 54), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Only changes the flag; nothing is written until the next flush.
	 */
	public void setPersistent(boolean persistent)
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(821 / 209, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public int getVersion()
	{
		int ret = 0;
		
		lock.readLock().lock();
		try
		{
			ret = this.version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(21 * 33, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Overwrites the counter without touching slot stamps; load uses it to restore the saved
	 * version.
	 */
	public void setVersion(int version)
	{
		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(15 * 61, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Deletes the slot and records client id 0 as the one that made the change.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null,slotName);
	}
	
	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}
	
	public boolean containsSlot(String slotName)
	{
		boolean ret = false;
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 16 - -58), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * A missing name is a no-op with no version bump, while a slot that is already deleted is
	 * stamped again. The slot stays in the map with null data, so clients behind this version
	 * learn of the delete. getSlot takes the read lock while this thread holds the write lock,
	 * which the reentrant lock allows. Listeners are called with the write lock held.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;					
				
				slot.setLastOperation(10);
				slot.setLastClientId(client == null?0:client.getClientId());
				slot.incSlotVersion();

				slot.setSoVersion(version);

				slot.setData((byte[])null);

				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 59 * 35), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns null for unknown names and for deleted slots, since deleting clears the data.
	 */
	public AMFData getProperty(String key)
	{
		AMFData ret = null;
		
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(key);
			if (slot != null)
			{
				ret = (AMFData)slot.getData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 1370 / 232), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	/**
	 * Each overload of this kind wraps the value in an AMFDataItem and records the change with no
	 * client, so the client id is 0.
	 */
	public void setProperty(String key, boolean value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, Date value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, double value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, long value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, int value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, String value)
	{
		setProperty(key, new AMFDataItem(value));
	}
	
	public void setProperty(String key, AMFData value)
	{
		setSlotValue(null, key, value);
	}

	public void setSlotValue(IClient client, String slotName, AMFData value)
	{
		setSlotValue(client, slotName, null, value, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize ctx)
	{
		setSlotValue(client, slotName, data, null, ctx);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value)
	{
		setSlotValue(client, slotName, data, value, null);
	}
	
	/**
	 * Creates the slot on first use, then bumps the version and stamps the slot. Raw bytes take
	 * precedence over value, and ctx is used only in that case. Example: at version 9, client 12
	 * sets a new slot, so the version becomes 10, the slot is stamped 10 and its last client is
	 * 12. getClientUpdates then sends client 12 the name-only form and sends others the full
	 * value. Listeners run under the write lock.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData value, AMFDataContextDeserialize ctx)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				version++;					
				
				slot.setLastOperation(3);
				slot.setLastClientId(client!=null?client.getClientId():0);
				slot.incSlotVersion();
				
				slot.setSoVersion(version);

				if (data != null)
					slot.setData(data, ctx);
				else
					slot.setData(value);
				
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 102 + 2), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds one error message for the named object and queues it on the client. The header
	 * carries version 0 and flags: isError adds 0x10+0x04 and rejected adds 0x02, so both set give
	 * 0x16 (22). The record length is each string's length plus its 2-byte writeUTF prefix, so a
	 * description "bad" and an extraText of length n give 5 + n + 2.
	 */
	public static void writeError(IClient client, String name, boolean rejected, String description, boolean isError)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String extraText = JSON.copyValueOf("", 17 * 23);
		final int objectEncoding = client.getObjectEncoding();
		try
		{
			// With a non-zero object encoding the message starts with one extra zero byte before
			// the name; each message builder here follows the same rule.
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(name);

			dos.writeInt(0);	// version

			int flags = 0;
			if (isError)
				flags += 0x10+0x04;
			if (rejected)
				flags += 0x02;
			dos.writeInt(flags);
			
			dos.writeInt(0);	// padding
			
			int charTotal = 0;
			charTotal += extraText.length()+ 2;
			charTotal += description.length()+ 2;
			
			dos.writeByte(7);
			dos.writeInt(charTotal);
			dos.writeUTF(description);
			dos.writeUTF(extraText);			
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", 124 - 15)+description);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(-23 - -62, ""), e);
		}
		
		// Runs after the try block, so a message is queued even when writing failed part way.
		byte[] wbuf = baos.toByteArray();
		// create the shared object response
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(wbuf, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}

	/**
	 * Works like writeError but carries the current version, a flag of 2 when persistent, and a
	 * record naming the slot, then the description record. It holds the read lock so that version
	 * and persistent are read together.
	 */
	public void writeSetValueError(IClient client, String name, boolean rejected, String slotName, String description)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String extraText = JSON.copyValueOf("", 125 + 110);
		final int objectEncoding = client.getObjectEncoding();
		lock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(name);

			dos.writeInt(version);

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);	// padding
			
			int charTotal = 0;
			charTotal += name.length()+ 2;
			
			dos.writeByte(9);
			dos.writeInt(charTotal);
			dos.writeUTF(slotName);		
			
			charTotal = 0;
			charTotal += extraText.length()+ 2;
			charTotal += description.length()+ 2;
			
			dos.writeByte(7);
			dos.writeInt(charTotal);
			dos.writeUTF(description);
			dos.writeUTF(extraText);			
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", 49 * 57)+description);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 19 * 31), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		byte[] wbuf = baos.toByteArray();
		// create the shared object response
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(wbuf, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	
	/**
	 * Works like writeSetValueError, but if the slot still exists its current value is sent first
	 * in a type 4 record with the serialized data, followed by the description record; for a
	 * missing slot only the description is sent.
	 */
	public void writeDeleteError(IClient client, String name, boolean rejected, String slotName, String description)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		String extraText = Base64.endsWith(40 - 44, "");
		final int objectEncoding = client.getObjectEncoding();
		lock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(name);

			dos.writeInt(version);

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			
			dos.writeInt(0);	// padding
			
			int charTotal = 0;
			
			// Reads straight from the map because the read lock is already held.
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				byte[] buf = null;
				AMFData data = slot.getData();
				if (data != null)
					buf = serializeData(data,objectEncoding);					

				charTotal += name.length()+ 2;
				charTotal += buf!=null?buf.length:0;
				
				dos.writeByte(4);
				dos.writeInt(charTotal);
				
				dos.writeUTF(slotName);
				
				if (buf != null)
					dos.write(buf);
			}
			
			charTotal = 0;
			charTotal += extraText.length()+ 2;
			charTotal += description.length()+ 2;
			
			dos.writeByte(7);
			dos.writeInt(charTotal);
			dos.writeUTF(description);
			dos.writeUTF(extraText);			
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(1118 / 177, "")+description);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(53 * 59, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		byte[] wbuf = baos.toByteArray();
		// create the shared object response
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(wbuf, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Sends one client the slot changes it has not seen. The client's last seen version is read
	 * under parentLock and the message is built under the read side of lock. The client's version
	 * is raised under the write side, taken only after the read lock is released. Nothing is
	 * queued when read access is denied or the client is already at the current version.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean responseSent = false;
        ByteArrayOutputStream baos = null;
        SharedObjectClient soc = null;

		int objectEncoding = client.getObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.readLock().lock();
		try
		{
			soc = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 106 - 98), e);
		}
		finally
		{
			parentLock.readLock().unlock();
		}
		
		lock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client,name);
			
			// access[0] is the READACCESS entry. The client must have been added first so that soc
			// is found.
			if (access[0] && version != soc.getVersion())
			{					
				int soVersion = soc.getVersion();						
				int clientId = client.getClientId();
				int mergedVersion = -1;		
				boolean incremental = false;
				int lastVersion = -1;
				int betweenVersions = 0;

				// Only the latest clear matters. If it is newer than what the client saw, the
				// changes before it are replaced by the incremental marker and only slots stamped
				// after it are sent. Example: a client at 4 with the last clear at 7 gets
				// soVersion 7 and incremental set.
				betweenVersions = versionHistory.size();
				if (betweenVersions > 0)
					lastVersion = ((Integer)versionHistory.get(betweenVersions-1)).intValue();

				// A client whose version is -1 gets a full update. Its header uses len 0x20 (32,
				// or 34 when persistent) followed by a type 11 record, plus a type 8 record when
				// the object is not persistent, and deleted slots are left out later.
				if (soVersion == -1)
				{
					mergedVersion = -2; // client has no version yet: send a full update
				}
				else if (lastVersion > soVersion)
				{
					soVersion = lastVersion;					
					incremental = true;
				}
								
				int len = 0;

				baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				if (!responseSent)
				{
					if (objectEncoding > 0)
						dos.write(0);

					dos.writeUTF(this.name);
					dos.writeInt(version);
		
					if (mergedVersion == -2)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.endsWith(59 * 31, ""));
						
						len = 0x20;
						if (persistent)
							len += 2;							
						
						dos.writeInt(len);					
						
						dos.writeInt(0);
						
						dos.writeByte(11);
						dos.writeInt(0);
						
						if (!persistent)
						{
							dos.writeByte(8);
							dos.writeInt(0);
						}													
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.copyValueOf("", 102 - 36));

						// This header is used for incremental and ordinary updates: a flag of 2
						// when persistent, then padding.
						if (persistent)
							dos.writeInt(2);
						else
							dos.writeInt(0);
						
						dos.writeInt(0);	// padding
					}
					
					responseSent = true;
				}
				
				if (incremental)
				{
					dos.writeByte(8);
					dos.writeInt(0);							
				}

				Iterator<String> it = slots.keySet().iterator();
				while(it.hasNext())
				{
					String slotName = it.next();
					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
					// Type 4 carries the value. Type 5, for a slot set last by this same client,
					// and type 9, for a deleted slot, carry only the name. Example: a slot set by
					// client 12 is sent as type 5 to client 12 and as type 4 to every other
					// client.
					if (slot.getSoVersion() > soVersion)
					{								
						int so_type = 4;

						switch (slot.getLastOperation())
						{
							case 3:
								if (slot.getLastClientId() == clientId)
									so_type = 5;
								break;
								
							case 10:
								so_type = 9;
								break;

							default:
								break;
						}

						// The length counts the name plus its 2-byte prefix, plus the serialized
						// data for type 4.
						len = slotName.length()+ 2;
						byte[] buf = null;
						
						if (so_type == 4)
						{
							AMFData data = slot.getData();
							if (data != null)
								buf = serializeData(data,objectEncoding,ctx);					

							len += buf!=null?buf.length:0;
						}											
						
						// In a full update deleted slots are skipped, after their length is
						// computed but before anything is written.
						if (mergedVersion == -2)
						{
							if (so_type == 9)
								continue;
						}
						
						dos.writeByte(so_type);
						dos.writeInt(len);
						
						dos.writeUTF(slotName);
						
						if (buf != null)
							dos.write(buf);
					}
				}						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(739 / 233, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

        // baos stays null when no update was built, so nothing is queued.
        if (baos != null && responseSent)
        {					        
        	if (soc != null)
        	{
        		lock.writeLock().lock();
        		try
        		{
        			// Records the client as up to date, so the next call sends only later changes.
        			soc.setVersion(version);	// the client has been updated to the servers version
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(18 - -53, ""), e);
        		}
        		finally
        		{
        			lock.writeLock().unlock();
        		}
        	}
        	
        	byte[] wbuf = baos.toByteArray();
        	// create the shared object response
        	ResponseFunction respFunc = new ResponseFunction(client);
        	respFunc.createSOMessage(wbuf, objectEncoding);
        	((Client)client).getRespFunctions().add(respFunc);
        }
	}
	
	/**
	 * Does the same as removeClient.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}
	
	public String getName()
	{
		String ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = this.name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(339 / 76, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	public void setName(String name)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 59 * 5), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Converts plain Java arguments to AMF and sends them to every current client as a handler
	 * call.
	 */
	public void send(String handlerName, final Object ... params)
	{
		AMFData[] amfparams = AMFUtils.convertParams(params);
		sendInternal(handlerName,amfparams);
	}
	
	/**
	 * Sends a handler call with no argument bytes, using object encoding 0.
	 */
	public void send(String handlerName)
	{
		sendUpdate(handlerName, null, 0);
	}
	
	final private void sendUpdate(String handlerName, byte[] buf, int objectEncoding)
	{
		sendUpdate(handlerName, buf, objectEncoding, null);
	}
	
	/**
	 * Builds one handler-call message and queues the same bytes for each client in the snapshot.
	 * The record length is 3 plus the handler name and argument bytes, where the 3 is one type
	 * byte and the 2-byte UTF prefix. Example: handler "ping" with 10 argument bytes gives
	 * 3+4+10=17. The header version is not bumped.
	 */
	final private void sendUpdate(String handlerName, byte[] buf, int objectEncoding, AMFDataContextDeserialize ctx)
	{
		// Sets only the initial buffer capacity; the stream grows past it when needed.
		int stringEstimate = 64; // estimate for string size
		stringEstimate += handlerName.length();
		int bufLen = (buf == null?0:buf.length);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(stringEstimate+bufLen);
		DataOutputStream dos = new DataOutputStream(baos);
		
		// The client list is copied under parentLock, and that lock is released before the message
		// is built and queued.
		List clientsL = new ArrayList();
		WMSReadWriteLock parentLock = this.parentLock;
		
		parentLock.readLock().lock();
		try
		{
			clientsL.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 45 * 5), e);			
		}
		finally
		{
			parentLock.readLock().unlock();
		}
		
		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(name);
			
			dos.writeInt(version);	// doesn't actually bump so version

			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);	// padding

			dos.writeByte(6);
			dos.writeInt(3+handlerName.length()+(buf==null?0:buf.length));

			dos.writeByte(2);
			dos.writeUTF(handlerName);
			
			if (buf != null)
				dos.write(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(528 / 152, ""), e);
		}
		
		byte[] wbuf;
		
		if (clientsL != null)
		{
			wbuf = baos.toByteArray();
	
			Iterator<SharedObjectClient> it = clientsL.iterator();
			while(it.hasNext())
			{
				SharedObjectClient client = it.next();
				ResponseFunction respFunc = new ResponseFunction(client.getClient());
				respFunc.createSOMessage(wbuf, objectEncoding);
				client.getClient().getRespFunctions().add(respFunc);			
			}
		}
	}
	
	/**
	 * Finds the lowest object encoding among current clients, so that one serialized argument
	 * buffer suits all of them; -1 means none seen yet. Example: clients at 3 and 0 give 0, and no
	 * clients give 0.
	 */
	final private int getMinObjectEncoding()
	{
		int ret = -1;

		List<SharedObjectClient> clients = getClients();

		Iterator<SharedObjectClient> it = clients.iterator();
		while(it.hasNext())
		{
			SharedObjectClient client = it.next();
			
			int objectEncoding = client.getClient().getObjectEncoding();
			if (ret == -1)
				ret = objectEncoding;
			else if (objectEncoding < ret)
				ret = objectEncoding;
		}
		
		if (ret == -1)
			ret = 0;
		
		return ret;
	}
	
	final private byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeData(data, objectEncoding, null);
	}
	
	/**
	 * If the target encoding is above 0 and the value triggers the switch, this writes a marker
	 * byte 17 and serializes in encoding 3. It then resets the context to 0, so the next value on
	 * a shared context starts over. Returns null on any failure, which callers treat as no data.
	 */
	final private byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize ctx)
	{
		byte[] ret = null;
		
		try
		{
			if (ctx == null)
			{
				ctx = AMFData.createContextSerialize(0);
				ctx.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			if (ctx.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				dos.write(17);
				ctx.setObjectEncoding(3);
			}
			data.serialize(dos,ctx);
			ctx.setObjectEncoding(0);
			ret = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(419 / 118, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * The arguments are wrapped in one AMFDataList, serialized once at the minimum client
	 * encoding, then broadcast.
	 */
	public void sendInternal(String handlerName, AMFData[] args)
    {
		AMFDataList argsL = new AMFDataList();
		if (args != null)
		{
			for(int i=0;i<args.length;i++)
				argsL.add(args[i]);			
		}
    	
    	final int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(objectEncoding);
		
    	byte[] sobuf = serializeData(argsL,objectEncoding,ctx);

    	sendUpdate(handlerName,sobuf,objectEncoding);
    }

	public void sendInternal(IClient client, String handlerName, byte[] sobuf)
	{
		sendInternal(client, handlerName, sobuf, null);
	}
	
	/**
	 * Passes the raw argument bytes through unchanged, labelled with this client's object
	 * encoding, to every current client.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] sobufb, AMFDataContextDeserialize ctx)
	{
    	sendUpdate(handlerName,sobufb,client.getObjectEncoding(), ctx);
	}
	
	/**
	 * Guarded by the list's own monitor rather than lock, so listeners can be changed while a slot
	 * change is in progress.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}
	
	/**
	 * Calls listeners on a copy taken under the monitor, so a listener may add or remove listeners
	 * without disturbing this loop. setSlotValue calls it with the write lock held, so listeners
	 * run under that lock.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> sl = null;
		
		synchronized (slotListeners)
		{
			sl = new ArrayList<ISharedObjectSlotNotify>(slotListeners);			
		}
		
		Iterator<ISharedObjectSlotNotify> it = sl.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = it.next();
			listener.onSlotSetValue(this, slot);
		}
	}

	/**
	 * Follows the same copying rule; deleteSlot and clear call it under the write lock.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList<ISharedObjectSlotNotify> sl = null;
		
		synchronized (slotListeners)
		{
			sl = new ArrayList<ISharedObjectSlotNotify>(slotListeners);			
		}
		
		Iterator<ISharedObjectSlotNotify> it = sl.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = it.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String ret = null;
		
		lock.readLock().lock();
		try
		{
			ret = this.storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(1033 / 190, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Takes effect on the next flush or load; an existing file is not moved.
	 */
	public void setStorageDir(String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 7 - -17), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds the file path from storageDir and the object name. If the name splits into more than
	 * one part, each leading part becomes a directory under storageDir, created when missing, and
	 * mkdir failures are ignored. Each step and the final path must resolve inside the base
	 * directory, or an IllegalArgumentException is thrown. With a null storageDir the base is the
	 * empty path, which resolves to the working directory.
	 */
	final private String getStoragePath()
	{
		
		String soName = getName().replace("", "");
		String[] parts = soName.split(JSON.copyValueOf("", -18 - 60));
		
		File baseDir = new File(storageDir == null?"":storageDir);
		
		if (parts.length > 1)
		{
			String path = storageDir == null?"":storageDir;
			
			for(int i=0;i<parts.length-1;i++)
			{
				path += File.separatorChar+parts[i];
				
				File path_f = new File(path);
				if (!isWithinDir(baseDir, path_f))
					throw new IllegalArgumentException("Invalid shared object name: "+getName());
				if (!path_f.exists())
				{
					try
					{
						path_f.mkdir();
					}
					catch(Exception e)
					{						
					}
				}
			}
		}

		// Without storageDir the path is relative; otherwise it is placed under storageDir. In
		// both cases a fixed suffix is appended to the name.
		String ret = storageDir == null?getName()+""+Base64.endsWith(2 + 64, ""):
			storageDir+File.separatorChar+getName()+""+JSON.copyValueOf("", 29 * 9);
		
		if (!isWithinDir(baseDir, new File(ret)))
			throw new IllegalArgumentException("Invalid shared object name: "+getName());
		
		return ret;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The base gets a
	 * trailing separator before the prefix test, so a base ending in "so" does not accept a
	 * sibling "sobad". An IOException counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File file)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes only when persistent, replacing the file's contents. It holds the read lock so that
	 * slots cannot change during the write. Each stored slot, deleted ones included, writes itself
	 * through SharedObjectSlot.flush, so each must be a SharedObjectSlot. Errors, including an
	 * invalid name rejected by getStoragePath, are logged.
	 */
	public void flush()
	{
		lock.readLock().lock();
		
		try
		{
			if (persistent)
			{
				PrintWriter storage = new PrintWriter(getStoragePath());
				storage.println(JSON.copyValueOf("", 66 + 8));
				storage.println(Base64.endsWith(39 + 34, ""));
				storage.println(Base64.endsWith(432 / 109, ""));
				storage.println(JSON.copyValueOf("", 121 + 103)+getName()+JSON.copyValueOf("", 446 / 64));
				storage.println(Base64.endsWith(19 * 23, "")+version+Base64.endsWith(28 + 57, ""));
				storage.println(Base64.endsWith(21 + 13, ""));
				
				Iterator<String> it = slots.keySet().iterator();
				while(it.hasNext())
				{
					storage.println(Base64.endsWith(39 * 39, ""));
					String name = it.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
					slot.flush(storage, JSON.copyValueOf("", 358 / 97));
					storage.println(Base64.endsWith(-41 - -40, ""));
				}
				
				storage.println(JSON.copyValueOf("", 585 / 117));
				storage.println(JSON.copyValueOf("", 60 + 35));
				storage.println(JSON.copyValueOf("", 59 * 59));
				
				storage.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 690 / 210), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Reads the stored file if it exists. All three header nodes must be present, or an error is
	 * logged and nothing is loaded. The name and version are restored, and each element matched by
	 * the compiled XPath becomes a slot through SharedObjectSlot.load, with null results skipped.
	 * Slots already held under other names stay. A non-numeric version stops the load after the
	 * name has been set.
	 */
	public void load()
	{
		lock.writeLock().lock();
		
		try
		{
			File serverFile = new File(getStoragePath());
			
			if (serverFile.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(serverFile);
				
				XPathFactory xPathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xPathFactory.newXPath();
				Element rootEl;
				
				if (doc != null)
				{					
					rootEl = doc.getDocumentElement();
					
					Node toplevelNode = XMLUtils.getNodeByTagName(rootEl, JSON.copyValueOf("", -47 - 25));
					Node soNode = XMLUtils.getNodeByTagName(rootEl, Base64.endsWith(19 - 47, ""));
					Node soVersionNode = XMLUtils.getNodeByTagName(rootEl, Base64.endsWith(45 * 59, ""));
					
					if (toplevelNode != null && soNode != null && soVersionNode != null)
					{
						String flashVersion = XMLUtils.getNodeValue(toplevelNode);
						String sharedObjectName = XMLUtils.getNodeValue(soNode);
						String sharedObjectVersionName = XMLUtils.getNodeValue(soVersionNode);
						
						setName(sharedObjectName);
						setVersion(Integer.parseInt(sharedObjectVersionName));
					
						XPathExpression propertyExpr = xPath.compile(Base64.endsWith(39 * 57, ""));
						
						NodeList propsList = (NodeList)propertyExpr.evaluate(rootEl, XPathConstants.NODESET);
						if (propsList != null)
						{
							for(int i = 0; i < propsList.getLength(); i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)propsList.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.copyValueOf("", -36 + 41)
								+serverFile+Base64.endsWith(17 * 51, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.copyValueOf("", 51 * 27), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Does nothing.
	 */
	public void close()
	{		
	}

	/**
	 * Exposes the slot write lock; each call must be paired with unlock on the same thread.
	 */
	public void lock()
	{
		lock.writeLock().lock();
	}

	public void unlock()
	{
		lock.writeLock().unlock();
	}

	/**
	 * Switches the lock that guards clients and refCount; passing null returns to the object's own
	 * lock. Methods copy parentLock into a local before locking, so each one unlocks the lock it
	 * took.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			parentLock = ((SharedObjects)parent).getLock();
		else
			parentLock = lock;
	}

	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns {read, write}. An empty access string allows everything. Otherwise the string is
	 * split into entries, blank entries are ignored, and access is granted when the name starts
	 * with any trimmed entry. Example: entries "chat/" and "live" allow "chat/room1" and "live"
	 * but not "news".
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] ret = new boolean[2];
		
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		
		if (readAccess.equals(""))
		{
			ret[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			ret[READACCESS] = false;
			String[] paramsA =  readAccess.split(Base64.endsWith(26 + 121, ""));
			for(int i=0;i<paramsA.length;i++)
			{
				String valueStr = paramsA[i].trim();
				if (valueStr.length() > 0)
				{
					if (name.startsWith(valueStr))
					{
						ret[READACCESS] = true;
						break;
					}
				}
			}				
		}
		else
			ret[READACCESS] = false;
		
		if (writeAccess.equals(""))
		{
			ret[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			ret[WRITEACCESS] = false;
			String[] paramsA =  writeAccess.split(Base64.endsWith(60 + 9, ""));
			for(int i=0;i<paramsA.length;i++)
			{
				String valueStr = paramsA[i].trim();
				if (valueStr.length() > 0)
				{
					if (name.startsWith(valueStr))
					{
						ret[WRITEACCESS] = true;
						break;
					}
				}
			}				
		}
		else
			ret[WRITEACCESS] = false;
		
		return ret;
	}
	
}
