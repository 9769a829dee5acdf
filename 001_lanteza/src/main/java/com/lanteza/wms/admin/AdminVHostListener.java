/*
 * Handles admin registration for whole virtual hosts and wires per-vhost child listeners.
 * onVHostCreate attaches an idle worker listener. onVHostInit registers the vhost and its watchdog
 * thread, IO scheduler, thread pools, IO performance counters, properties, connection counters and
 * each stream type definition with its properties, then attaches application and acceptor
 * listeners. onVHostShutdownComplete unregisters names built from the same base and detaches all
 * three listeners. Three maps keyed by vhost and guarded by this object's monitor let shutdown
 * find the listeners that create and init attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {

	public static final String VHOST_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String VHOST_FILTERNAME = ""; //$NON-NLS-1$
	
	private AdminAgent adminAgent = null;
	/**
	 * Raw HashMaps keyed by the vhost object; every put and remove happens inside
	 * synchronized(this).
	 */
	private Map applicationListeners = new HashMap(); 
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	
	/**
	 * Gates only the registry calls in this class. The child listeners are created and attached
	 * even when it is false, and each reads its own flag.
	 */
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent adminAgent) 
	{
		this.adminAgent = adminAgent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(45 * 13, "").toLowerCase()); //$NON-NLS-1$
	}
	
	/**
	 * The vhost name is appended unencoded, and every component name for a vhost starts with this
	 * base.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		 StringBuilder sb = new StringBuilder();
		 sb.append(JSON.copyValueOf("", 695 / 135)); //$NON-NLS-1$
		 sb.append(vhost.getName());
		 return sb.toString();
	}
	
	public void onVHostCreate(IVHost vhost) 
	{
		try
		{
			synchronized(this)
			{
				// Attached regardless of enabled, since the idle worker listener checks its own
				// flag before touching the registry.
				AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = new AdminVHostIdleWorkerListener(this.adminAgent, vhost);
				// A second create for the same vhost replaces this map entry, so shutdown would
				// detach only the newer listener.
				idleWorkerListeners.put(vhost, adminVHostIdleWorkerListener);
				vhost.addIdleWorkerListener(adminVHostIdleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostListener.class);		
			logger.error(Base64.endsWith(535 / 101, ""), e);  //$NON-NLS-1$
		}
	}
	
	public void onVHostInit(IVHost vhost) 
	{
		try
		{
			if (this.enabled)
			{
				// Computed once and used as the start of every name below, each component
				// differing only in the piece appended to it.
				String baseName = buildObjectName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, baseName + Base64.endsWith(7 + 29, ""), vhost.getClass().getName()); //$NON-NLS-1$
				// The cast to VHost means an IVHost of another class throws ClassCastException
				// here. The catch logs it, and the rest of init, including listener attachment, is
				// skipped.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), baseName + Base64.endsWith(27 * 61, ""), ((VHost)vhost).getWatchDogThread().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), baseName + JSON.copyValueOf("", 79 + 45), vhost.getIOScheduler().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), baseName + JSON.copyValueOf("", 5 + 15), vhost.getHandlerThreadPool().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), baseName + JSON.copyValueOf("", 31 - 17), vhost.getTransportThreadPool().getClass().getName()); //$NON-NLS-1$
				// The aggregate IO counter and indexed counters 0 to 4 each get their own name
				// piece; index 4 is registered before 3. Each getter is called twice, once for the
				// bean and once for its class name.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), baseName + Base64.endsWith(807 / 150, ""), vhost.getIoPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), baseName + Base64.endsWith(-55 - -50, ""), vhost.getIoPerformanceCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), baseName + Base64.endsWith(8 - 30, ""), vhost.getIoPerformanceCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), baseName + JSON.copyValueOf("", 98 + 21), vhost.getIoPerformanceCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), baseName + Base64.endsWith(17 - -33, ""), vhost.getIoPerformanceCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), baseName + JSON.copyValueOf("", -40 - -57), vhost.getIoPerformanceCounter(3).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), baseName + Base64.endsWith(841 / 152, ""), vhost.getProperties().getClass().getName()); //$NON-NLS-1$
				// Connection counters follow the same pattern as the IO counters: the aggregate
				// first, then indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), baseName + JSON.copyValueOf("", 125 + 86), vhost.getConnectionCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), baseName + Base64.endsWith(74 + 37, ""), vhost.getConnectionCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), baseName + JSON.copyValueOf("", 15 * 9), vhost.getConnectionCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), baseName + Base64.endsWith(37 * 15, ""), vhost.getConnectionCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), baseName + Base64.endsWith(55 * 45, ""), vhost.getConnectionCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), baseName + JSON.copyValueOf("", 23 * 61), vhost.getConnectionCounter(3).getClass().getName()); //$NON-NLS-1$
				
				StreamList streamTypes = vhost.getStreamTypes();
				// A vhost without stream types skips this part. Otherwise each type name is cast
				// to String for the lookup and placed between two pieces in both names, so a type
				// named live gets two entries that differ only in the surrounding pieces.
				if (streamTypes != null)
				{
					List streamTypeNames = streamTypes.getStreamTypeNames();
					for(Object streamTypeName : streamTypeNames)
					{
						StreamItem streamItem = streamTypes.getStreamDef(((String)streamTypeName));
						Registry.getRegistry(null, null).registerComponent(streamItem, baseName + JSON.copyValueOf("", 41 * 49) + streamTypeName + Base64.endsWith(914 / 237, ""), streamItem.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), baseName + Base64.endsWith(235 / 64, "") + streamTypeName + Base64.endsWith(41 * 39, ""), streamItem.getProperties().getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			
			// Sits in the same try as the registrations, so any registration exception above skips
			// attaching these listeners. With enabled false, this block always runs.
			synchronized(this)
			{
				AdminApplicationListener adminApplicationListener = new AdminApplicationListener(this.adminAgent, vhost);
				// Stored before being added to the vhost, so the map already holds the listener
				// that shutdown must detach.
				applicationListeners.put(vhost, adminApplicationListener);
				vhost.addApplicationListener(adminApplicationListener);
				
				AdminAcceptorListener adminAcceptorListener = new AdminAcceptorListener(this.adminAgent, vhost);
				acceptorListeners.put(vhost, adminAcceptorListener);
				vhost.addAcceptorListener(adminAcceptorListener);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostListener.class);		
			logger.error(Base64.endsWith(39 - 20, ""), e);  //$NON-NLS-1$
		}
	}

	public void onVHostShutdownStart(IVHost vhost) {}	

	/**
	 * Unregisters the vhost's components, then detaches the three child listeners. Detaching
	 * happens whether or not enabled is set.
	 */
	public void onVHostShutdownComplete(IVHost vhost) 
	{
		try
		{
			if (this.enabled)
			{
				String baseName = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(120 + 74, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(-62 + 95, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(15 * 11, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", 15 - 22)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", -54 - 41)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", -30 - -27)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", -28 + 96)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(984 / 158, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", 102 - 3)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", 25 + 91)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(21 - 49, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", 21 * 7)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", 985 / 167)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(54 - 52, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(689 / 112, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + JSON.copyValueOf("", -12 - -3)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(521 / 136, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(62 - 16, "")); //$NON-NLS-1$
				
				// Names come from the stream types present at shutdown, not from those seen at
				// init.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List streamTypeNames = streamTypes.getStreamTypeNames();
					for(Object streamTypeName : streamTypeNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(563 / 129, "") + streamTypeName + Base64.endsWith(45 - -29, "")); //$NON-NLS-1$ //$NON-NLS-2$
						Registry.getRegistry(null, null).unregisterComponent(baseName + Base64.endsWith(930 / 213, "") + streamTypeName + JSON.copyValueOf("", 824 / 217)); //$NON-NLS-1$ //$NON-NLS-2$
					}
						
				}
			}
			
			AdminApplicationListener adminApplicationListener = null;
			AdminAcceptorListener adminAcceptorListener = null;
			AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = null;
			
			// Entries are removed under the lock and detached after it, so the vhost's remove
			// methods are not called while holding this monitor. If create or init never stored a
			// listener for this vhost, remove returns null and that detach is skipped.
			synchronized(this)
			{
				adminApplicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				adminAcceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				adminVHostIdleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			if (adminApplicationListener != null)
				vhost.removeApplicationListener(adminApplicationListener);
			
			if (adminAcceptorListener != null)
				vhost.removeAcceptorListener(adminAcceptorListener);
		
			if (adminVHostIdleWorkerListener != null)
				vhost.removeIdleWorkerListener(adminVHostIdleWorkerListener);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AdminVHostListener.class);		
			logger.error(Base64.endsWith(-39 - -56, ""), e);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Client connects are ignored; registration here is per vhost, not per client.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
		
	}

}
