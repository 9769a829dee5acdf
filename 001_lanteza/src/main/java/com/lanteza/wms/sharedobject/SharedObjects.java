/*
 * Keeps a registry of shared objects keyed by name in a HashMap guarded by a reentrant read/write
 * lock, and a listener list guarded by its own monitor. Lookups take the read lock, while
 * getOrCreate, put and removeInternal take the write lock. Bulk operations copy the map's values
 * under the read lock and then call each object with no lock held. Listener notifications likewise
 * copy the list and call each listener outside the monitor. When persistent, load walks the
 * storage directory and registers a SharedObject for each matching file whose name is not yet
 * present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Turns file paths under the storage directory into shared object names and registers the ones
	 * not already known.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String path = "";
		/**
		 * Length of the storage directory path, used to strip that prefix plus one separator
		 * character from each file path.
		 */
		int pathLength = 0;
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			File dir = new File(this.owner.getStorageDir());
			path = dir.getPath();
			pathLength = path.length();
		}

		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(JSON.copyValueOf("", 27 * 63)))
				{
					try
					{
						// Strips the directory and separator, then the last four characters. With
						// storage dir "store" (length 5), "store/lobby.abc" becomes "lobby.abc"
						// and then "lobby"; deeper files keep their subpath, so "store/a/b.abc"
						// gives "a/b".
						String name = filePath.substring(pathLength+1).replace("", "");
						name = name.substring(0, name.length()-4);
						// Names already registered are skipped, so loading never replaces an
						// object already live in the map.
						if (!owner.exists(name))
						{
							try
							{
								SharedObject so = new SharedObject(name, owner.persistent, owner.getStorageDir());
								// put also sets the parent and fires the create notification to
								// listeners.
								owner.put(name, so);
								so.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(35 * 45, ""), e);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith(469 / 80, ""), e);
					}
				}
			}
		}		
	}
	
    //An unsynchronized HashMap instance - guarded by lock
    private Map objects = new HashMap();
    
	/**
	 * Passed to each SharedObject created here, so changing it later does not alter objects
	 * already in the map.
	 */
	private boolean persistent = false;

	private List listeners = new ArrayList();
	private String storageDir = null;
	
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public SharedObjects()
	{
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 18 - 4), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return size;
	}
	
	public ISharedObject get(String soName)
	{
		ISharedObject so = null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject)objects.get(soName);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", -61 - 38), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return so;
	}
    
    /**
     * The lookup and creation happen under one write lock, so two callers asking for the same new
     * name get the same object. Unlike put, no create notification is fired. If the SharedObject
     * constructor throws, the error is logged and null is returned.
     */
    public ISharedObject getOrCreate(String soName)
    {
    	ISharedObject so = null;
    	lock.writeLock().lock();
    	try
    	{
    		so = (ISharedObject)objects.get(soName);
    		if (so == null)
    		{
    			so = new SharedObject(soName, persistent, storageDir);
				objects.put(soName, so);
				((SharedObject)so).setParent(this);
    		}
    	}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 33 * 23), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
    	
    	return so;
    }

    public List<String> getObjectNames()
    {
    	List<String> rv = new ArrayList<String>();
    	
		lock.readLock().lock();
    	try
    	{
    		rv.addAll(objects.keySet());
    	}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(22 + 20, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return rv;
    }
    
    /**
     * Replaces any object already stored under the name. The cast below requires every object
     * passed here to be a SharedObject, and the create notification runs after the write lock is
     * released so listeners never run while holding it.
     */
    public void put(String soName, ISharedObject so)
    {
		lock.writeLock().lock();
    	try
    	{
    		objects.put(soName, so);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 22 + 73), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
    }
    
    public ISharedObject removeInternal(String soName)
    {
    	ISharedObject so = null;
		lock.writeLock().lock();
    	try
    	{
    		so = (ISharedObject)objects.get(soName);
    		objects.remove(soName);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(-5 - -6, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

    	return so;
    }
    
    /**
     * Listeners hear of a destroy only when the name was actually registered.
     */
    public void remove(String soName)
    {
    	ISharedObject so = removeInternal(soName);
    	
		if (so != null)
			notifySharedObjectDestroy(so);
    }

    public boolean exists(String soName)
    {
    	boolean containsKey = false;
		lock.readLock().lock();
		try
		{
			containsKey = objects.containsKey(soName);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", 492 / 75), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
        return containsKey;
    }
    
    /**
     * containsValue compares by equals across every stored value, so this check scans the whole
     * map.
     */
    public boolean exists(ISharedObject so)
    {
    	boolean containsValue = false;
		lock.readLock().lock();
		try
		{
			containsValue = objects.containsValue(so);
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.copyValueOf("", -44 - 58), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
        return containsValue;
    }

    public boolean isPersistent()
    {
    	return persistent;
    }
    
    public void setPersistent(boolean persistent)
    {
    	this.persistent = persistent;
    }

    
    /**
     * Copying under the read lock lets the per-object calls below run with no lock held, and
     * additions or removals made meanwhile do not disturb the loop.
     */
    private final List<ISharedObject> snapshotObjects()
    {
		List<ISharedObject> objectSnapshot = new ArrayList<ISharedObject>();
		
		lock.readLock().lock();
		try
		{
			objectSnapshot.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith(3 * 7, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return objectSnapshot;
    }
    
    public void removeClient(IClient client)
    {
		for(ISharedObject so : snapshotObjects())
			so.removeClient(client);
    }

    public void flush()
    {
		for(ISharedObject so : snapshotObjects())
			so.flush();
    }

    /**
     * The raw cast means each registered object must be a SharedObject, or the loop throws
     * ClassCastException.
     */
    public void getClientUpdates(IClient client)
    {
		for(SharedObject so : (List<SharedObject>)(List)snapshotObjects())
			so.getClientUpdates(client);
    }

    public void disconnect(IClient client)
    {
		for(ISharedObject so : snapshotObjects())
			so.disconnect(client);
    }
    
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Each notify method copies the listener list first, so a listener may add or remove listeners
	 * during its callback without a ConcurrentModificationException. An exception from any
	 * listener propagates and the remaining listeners are not called.
	 */
	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenerTemp = null;
		synchronized (listeners)
		{
			listenerTemp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerTemp)
		{
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> listenerTemp = null;
		synchronized (listeners)
		{
			listenerTemp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerTemp)
		{
			listener.onSharedObjectDestroy(so);
		}
	}
	
	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerTemp = null;
		synchronized (listeners)
		{
			listenerTemp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerTemp)
		{
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> listenerTemp = null;
		synchronized (listeners)
		{
			listenerTemp = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify listener : listenerTemp)
		{
			listener.onSharedObjectDisconnect(so, client);
		}
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	/**
	 * Does nothing unless persistent; otherwise storageDir must already be set, since both this
	 * method and the FileProcessor constructor build a File from it.
	 */
	public void load()
	{
		if (!persistent)
			return;
	    FileProcessor fp = new FileProcessor(this);
	    File startDir = new File(this.storageDir);
	    FileUtils.traverseDirectory(startDir, fp);
	}
}
