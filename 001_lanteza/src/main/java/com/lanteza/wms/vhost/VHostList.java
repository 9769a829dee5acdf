/*
 * Keeps vhost items by name, together with a list of listeners that are told when items are
 * created, updated or destroyed. reloadConfig clears the visited mark on every item, reloads the
 * configuration file, and then removes and announces every item still unmarked, so only items
 * marked during that load survive. Each collection is guarded by synchronizing on itself. The
 * notify methods copy the listener list under its lock and then run the callbacks without holding
 * it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String filePath = Bootstrap.getVHostsXMLURL();

		// When no path is configured, loading is skipped and a message goes to standard output
		// instead, which leaves the map unchanged.
		if (filePath != null)
			VHostListUtils.loadConfigFile(this, filePath);
		else
			System.out.println(Base64.endsWith(24 - -5, ""));
	}

	public void reloadConfig()
	{
		resetVisited();
		loadConfig();
		removeUnvisited();
	}

	private final void resetVisited()
	{
		synchronized (vhostMap)
		{
			for (VHostItem vhostItem : vhostMap.values())
			{
				vhostItem.setVisited(false);
			}
		}
	}

	private final void removeUnvisited()
	{
		synchronized (vhostMap)
		{
			// The keys are copied first so entries can be removed inside the loop without a
			// ConcurrentModificationException from the live key set.
			List<String> keys = new ArrayList<String>(vhostMap.keySet());

			for (String key : keys)
			{
				VHostItem vhostItem = vhostMap.get(key);
				if (!vhostItem.isVisited())
				{
					// Listeners are told about the destroy while the item is still in the map and
					// the map lock is held.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(key);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy. A caller that iterates it should synchronize on it the
		// same way this class does.
		return this.vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify itemListener)
	{
		synchronized (listeners)
		{
			listeners.add(itemListener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify itemListener)
	{
		synchronized (listeners)
		{
			listeners.remove(itemListener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> currentListeners = null;
		synchronized (listeners)
		{
			// Working from a snapshot lets a listener add or remove listeners during its callback
			// without disturbing this loop.
			currentListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify notify : currentListeners)
		{
			notify.onVHostItemCreate(vhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		List<IVHostItemNotify> currentListeners = null;
		synchronized (listeners)
		{
			currentListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify notify : currentListeners)
		{
			notify.onVHostItemUpdate(vhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		List<IVHostItemNotify> currentListeners = null;
		synchronized (listeners)
		{
			currentListeners = new ArrayList<IVHostItemNotify>(listeners);
		}
		for (IVHostItemNotify notify : currentListeners)
		{
			notify.onVHostItemDestroy(vhostItem);
		}
	}

	public List<String> getVHostNames()
	{
		synchronized (vhostMap)
		{
			// Returns a copy, so the caller can iterate it freely while the map changes.
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized (vhostMap)
		{
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}

}
