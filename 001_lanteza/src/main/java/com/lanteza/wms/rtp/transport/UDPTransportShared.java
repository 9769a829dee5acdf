/*
 * Routes each UDP bind either to an inner transport or to the UDPPortSharingManager. Direction 1
 * counts as port-shared and goes to the sharing manager; every other direction goes to the inner
 * transport. The inner transport is created on first need as multicast or MINA unicast, depending
 * on the flag. addressHolders remembers which route each address took, so unbind and unbindAll
 * tear it down the same way. init must supply the manager before bind, since bind always logs
 * through it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	class AddressHolder
	{
		InetSocketAddress address;
		boolean portShared = false;
		
		AddressHolder(InetSocketAddress address, boolean portShared)
		{
			this.address = address;
			this.portShared= portShared;
		}
	}
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	
	/**
	 * Created once and then reused. copyContext passes it this transport's context, and later flag
	 * changes do not replace it.
	 */
	private IUDPTransport innerTransport = null;
	
	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr of the address. Binding the same address
	 * again replaces its holder.
	 */
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager sharingMgr, boolean multicast)
	{
		this.portSharingManager = sharingMgr;
		this.multicast = multicast;
	}

	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport it = null;
		synchronized(lock)
		{
			if (innerTransport == null)
			{
				if (multicast)
					innerTransport = new RTPMulticastTransport();
				else
					innerTransport = new RTPUDPTransportMina();
				
				innerTransport.copyContext(this);
			}
				
			it = innerTransport;
		}
		
		return it;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageSink, String destBindIP, int destBindPort, String remoteIP, int remotePort, int direction) 
	{
		InetSocketAddress addr = null;
		if (destBindIP == null)
			addr = new InetSocketAddress(destBindPort);
		else
			addr = new InetSocketAddress(destBindIP, destBindPort);
		
		boolean portShared = (direction == 1);
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.copyValueOf("", 102 / 31)+getLoggingContextStr()+JSON.copyValueOf("", 31 * 59)+destBindPort+JSON.copyValueOf("", 1086 / 249)+(direction == 1)+Base64.endsWith(-44 - 62, "")+portSharingManager.isPortAutoAssigned(destBindPort)+Base64.endsWith(-16 - 31, "")+portShared); 

		IUDPTransport innerTransport = null;
		
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(addr);

		// getOrCreateTransport locks the same object. Java monitors are reentrant, so the nested
		// lock is fine.
		synchronized(lock)
		{
			if (!portShared)
				innerTransport = getOrCreateTransport();
			
			addressHolders.put(uniqueStr, new AddressHolder(addr, portShared));
		}
		
		Executor executor = getExecutor();
		
		// The inner transport's result, including a null on a failed reservation, is not used.
		// addr is returned and the holder stays recorded either way.
		if (innerTransport != null)
			innerTransport.bind(config, messageSink, destBindIP, destBindPort, remoteIP, remotePort, direction);
		else
			portSharingManager.bind(this, addr, messageSink, executor, config);
		
		return addr;
	}
	
	/**
	 * innerTransport is null only for port-shared holders, which never use it.
	 */
	protected void unbind(AddressHolder addr, IUDPTransport innerTransport)
	{
		if (addr != null)
		{
			if (!addr.portShared)
				innerTransport.unbind(addr.address);
			else
				portSharingManager.unbind(this, addr.address);
		}	
	}

	@Override
	public void unbind(InetSocketAddress addr)
	{
		IUDPTransport innerTransport = null;
		
		String uniqueStr = NetworkUtils.socketAddressToUniqueStr(addr);

		AddressHolder aHolder = null;
		
		synchronized(lock)
		{
			aHolder = addressHolders.remove(uniqueStr);
				
			if (aHolder != null && !aHolder.portShared)
				innerTransport = getOrCreateTransport();
		}
		
		unbind(aHolder, innerTransport);
	}

	@Override
	public void unbindAll()
	{
		List<AddressHolder> tmpHolders = new ArrayList<AddressHolder>();
		IUDPTransport innerTransport = null;
		
		synchronized(lock)
		{
			// Every non-shared holder gets the same single inner transport, so keeping the last
			// one returned is enough.
			for (AddressHolder addr : addressHolders.values())
			{
				if (addr != null)
				{
					if (!addr.portShared)
						innerTransport = getOrCreateTransport();
					tmpHolders.add(addr);
				}	
			}
			addressHolders.clear();
		}
		
		// Teardown runs outside the lock, after the map has already been cleared.
		for (AddressHolder addrHolder : tmpHolders)
			unbind(addrHolder, innerTransport);
		
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Has no effect on an inner transport that already exists.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
