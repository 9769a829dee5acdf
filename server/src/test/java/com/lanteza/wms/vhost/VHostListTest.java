package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Rules of VHostList.reloadConfig, which Server.reloadVHostConfig runs: vhost items the settings no
 * longer list are dropped, and their listeners are told.
 */
public class VHostListTest
{
	@Test
	public void reloadDropsItemsTheSettingsNoLongerListAndTellsListeners()
	{
		// The config home is a JVM-wide property, so it is saved here and restored in finally for
		// the tests that follow.
		String oldHome = System.getProperty("com.lanteza.wms.ConfigHome");
		// a config home without conf/VHosts.xml: the reload lists no vhost
		System.setProperty("com.lanteza.wms.ConfigHome", System.getProperty("java.io.tmpdir") + "/no-such-wms-home");
		try
		{
			VHostList vhostList = new VHostList();
			final List<String> destroyed = new ArrayList<String>();
			vhostList.addVHostItemListener(new IVHostItemNotify()
			{
				public void onVHostItemCreate(VHostItem vhostItem)
				{
				}

				public void onVHostItemUpdate(VHostItem vhostItem)
				{
				}

				public void onVHostItemDestroy(VHostItem vhostItem)
				{
					destroyed.add(vhostItem.getName());
				}
			});
			VHostItem item = new VHostItem();
			item.setName("old");
			item.setVisited(true);
			vhostList.getVHostMap().put("old", item);

			// With no vhost listed, every item already in the map is one the settings no longer
			// list.
			vhostList.reloadConfig();

			assertNull(vhostList.getVHostMap().get("old"));
			// The listener must be told exactly once for each dropped item.
			assertEquals(1, destroyed.size());
			assertEquals("old", destroyed.get(0));
		}
		finally
		{
			if (oldHome == null)
				System.clearProperty("com.lanteza.wms.ConfigHome");
			else
				System.setProperty("com.lanteza.wms.ConfigHome", oldHome);
		}
	}
}
