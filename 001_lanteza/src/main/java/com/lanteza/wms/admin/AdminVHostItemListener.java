/*
 * Registers each virtual host item as a managed component in the Commons Modeler registry on
 * creation and unregisters it on destroy. Its name is a leading piece followed by the item's name.
 * Updates are ignored. No per-item state is kept, so each name is rebuilt from the item when
 * needed. Registry calls depend on the admin interface object list, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {

	public static final String VHOSTITEM_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String VHOSTITEM_FILTERNAME = ""; //$NON-NLS-1$
	
	private AdminAgent adminAgent = null;
	
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent adminAgent) 
	{
		this.adminAgent = adminAgent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.copyValueOf("", -22 - 49).toLowerCase()); //$NON-NLS-1$
	}
	
	/**
	 * The item name is appended without AdminUtils.encodeValue, unlike the names built in the
	 * shared object listener.
	 */
	private final String buildObjectName(VHostItem vhostItem)
	{
		 StringBuilder sb = new StringBuilder();
		 sb.append(Base64.endsWith(-31 - 26, "")); //$NON-NLS-1$
		 sb.append(vhostItem.getName());
		 return sb.toString();
	}

	public void onVHostItemCreate(VHostItem vhostItem) 
	{
		try
		{
			if (this.enabled)
			{
				// Registers the item itself with its runtime class name as the type, after
				// appending another piece to the base name.
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem) + JSON.copyValueOf("", 48 - 23), vhostItem.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);		
			logger.error(Base64.endsWith(-56 - 15, ""), e);  //$NON-NLS-1$
		}
	}

	/**
	 * Nothing is re-registered here, so destroy works only if the name getName returns still
	 * matches the one used at creation.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem) {

	}

	public void onVHostItemDestroy(VHostItem vhostItem) 
	{
		try
		{
			if (this.enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem) + Base64.endsWith(1164 / 197, "")); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostItemListener.class);		
			logger.error(JSON.copyValueOf("", -35 - -38), e);  //$NON-NLS-1$
		}
	}

}
