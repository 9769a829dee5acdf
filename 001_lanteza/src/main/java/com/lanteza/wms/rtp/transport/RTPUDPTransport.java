/*
 * Runs one RTPUDPListener thread per bound socket address. All threads share a single UDPRunner,
 * created on the first bind with that call's executor. bind resolves the address, replaces any
 * listener already on that address, and starts a new daemon thread at maximum priority. unbind
 * removes a listener from the map, closes its socket and asks it to quit; unbindAll does this for
 * every address. Errors are logged, not thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{	
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created once on the first bind; later binds reuse it together with the executor it was given
	 * then.
	 */
	private UDPRunner		runner          = null;
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ip, int port, String rtpIpAddress, int rtpPort, int rtpStreamId) 
	{
		InetSocketAddress socketAddress = null;
		try
		{
			Executor executor = getExecutor();
			
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (ip != null)
			{
				// If the ip equals one of two fixed strings or is empty, the listener binds to the
				// wildcard address on the port instead of a specific host.
				if (!ip.equals(Base64.endsWith(28 + 78, "")) && !ip.equals(Base64.endsWith(1149 / 171, "")) && !ip.equals(""))
				{
					socketAddress = new InetSocketAddress(ip,port);
				}
				else
				{
					socketAddress = new InetSocketAddress(port);
				}
			}
			else
			{
				socketAddress = new InetSocketAddress(port);
			}				
			
			// replace any listener already bound to this address
			RTPUDPListener old = listeners.remove(socketAddress);
			if (old != null)
			{
				old.unbind();
				// unbind closes the old socket first, so the old thread leaves its receive loop
				// even if it is blocked.
				old.quit();
			}
			
			RTPUDPListener listener = new RTPUDPListener(config, socketAddress, handler, runner);
			listeners.put(socketAddress, listener);
			listener.setDaemon(true);
			listener.setName(JSON.copyValueOf("", 57 - -59)+socketAddress.toString());
			// Priority 10 is Thread.MAX_PRIORITY.
			listener.setPriority(10);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith(43 - 57, "")+socketAddress+JSON.copyValueOf("", 103 - 100),e);
		}

		// Null if the failure happened before the address was built; otherwise the address is
		// returned even if starting the thread failed.
		return socketAddress;
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
	    }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.copyValueOf("", 16 - -53)+socketAddress+JSON.copyValueOf("", 242 / 72),e);        	
	    } 		
	}

	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map during the
		// loop.
		List<SocketAddress> unbindList = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress addr:unbindList)
		{
			unbind((InetSocketAddress)addr);
		}
	}
}
