package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * The shared objects of an application instance. SharedObjects is the implementation.
 */
public interface ISharedObjects
{
	public ISharedObject get(String soName);

	public void put(String soName, ISharedObject so);

	public void removeClient(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);

	/**
	 * This is the directory that persistent shared objects are stored in.
	 */
	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void load();
}
