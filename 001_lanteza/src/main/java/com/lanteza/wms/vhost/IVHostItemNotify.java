package com.lanteza.wms.vhost;

/**
 * Listener for changes of the virtual host list (VHosts.xml entries).
 */
public interface IVHostItemNotify
{
	/**
	 * Each callback gets the VHosts.xml entry that was added, changed or removed.
	 */
	public void onVHostItemCreate(VHostItem vhostItem);

	public void onVHostItemUpdate(VHostItem vhostItem);

	public void onVHostItemDestroy(VHostItem vhostItem);
}
