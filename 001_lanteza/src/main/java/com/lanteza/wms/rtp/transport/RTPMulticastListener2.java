/*
 * A thread that shares one multicast socket on a single port among several groups, keyed by each
 * group's numeric host address. The constructor opens the socket right away, so groups can be
 * joined before the thread starts. bind and unbind join and leave groups and add or remove
 * RTPMulticastGroup entries, returning the number of groups left or -1 on failure. run receives
 * datagrams, copies each into its own buffer and passes it to a group, which delivers it on the
 * executor. quit asks the loop to stop, and the socket is closed when it does; the map and the
 * flags are guarded by this object's lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
    private boolean running = true;
    private boolean stopRequested = false;

    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private Executor executor = null;

    private int port = 0;
    /**
     * Keyed by getHostAddress, so a host name and its numeric form map to the same entry.
     */
    private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
    /**
     * The group from the most recent bind; run routes every datagram to the entry under this
     * address.
     */
    private InetAddress boundAddress = null;
    
    /**
     * If creating the socket fails, socket stays null and run ends as soon as it starts.
     */
    public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
    {
        this.config = config;
        this.executor = executor;
        this.port = port;
        openSocket();
    }

    private final void openSocket()
    {
        try
        {
            // Bound to the port only, so datagrams for any joined group on this port arrive on
            // this one socket.
            socket = new MulticastSocket(port);
            socket.setTrafficClass(config.getTrafficClass());
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            socket.setSoTimeout(config.getMulticastTimeout());
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("", 2 + 7), e);
        }
    }    
    
    /**
     * Only sets the flag. run exits after its current receive returns or times out, so the
     * configured multicast timeout bounds the delay.
     */
    public synchronized void quit()
    {
        stopRequested = true;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }
    
    /**
     * Leaves each joined group but keeps the map entries. An exception stops the loop at that
     * group, so groups after it stay joined.
     */
    public synchronized void unbindAll()
    {
    	try
    	{
    	      Iterator<String> it = groups.keySet().iterator();
    	      
    	      while(it.hasNext())
    	      {
    	    	  String key = it.next();
    	    	  RTPMulticastGroup multicastGroup = groups.get(key);
    	    	  if (multicastGroup == null)
    	    		  continue;
    	    	  
    				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 1197 / 244)+key+""+port );
    				InetAddress multicastAddress = InetAddress.getByName(key);
    				if (socket != null)
    					socket.leaveGroup(multicastAddress);
    	      }
    	      
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("", 454 / 150), e);
    	}
    	finally
    	{
    	}
    }
    
    /**
     * Normalises the address the same way bind does so the map lookup matches, and leaves the
     * group only if it had an entry. The entry is removed before leaveGroup, so a failed leave
     * still drops it. Returns the remaining count, e.g. 1 after removing one of 2 groups, or -1 on
     * failure.
     */
    public synchronized int unbind(String ipAddress)
    {
    	int retVal = -1;
    	try
    	{
    		InetAddress multicastAddress = InetAddress.getByName(ipAddress);
    		String ipAddressStr = InetAddress.getByName(ipAddress).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 21 * 27)+ipAddressStr+""+port );
			RTPMulticastGroup multicastGroup = groups.remove(ipAddressStr);
			if (multicastGroup != null)
			{
				if (socket != null)
					socket.leaveGroup(multicastAddress);
			}
			
			retVal = groups.size();
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith((-58-9), ""), e);
    	}
    	finally
    	{
    	}
    	
    	return retVal;
    }
    
    /**
     * The entry is stored before joining, so if joinGroup throws the entry stays in the map while
     * -1 is returned. boundAddress is updated first, even when a later step fails.
     */
    public synchronized int bind(String ipAddress, IUDPMessageHandler handler)
    {
    	int retVal = -1;
    	try
    	{
    		InetAddress multicastAddress = InetAddress.getByName(ipAddress);
    		boundAddress = multicastAddress;
    		String ipAddressStr = multicastAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(-22 - 58, "") + ipAddressStr+"" + port );
			// The group keeps the caller's string, while the map key is the numeric form.
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(ipAddress, port, handler);
			groups.put(ipAddressStr, multicastGroup);
			if (socket != null)
				socket.joinGroup(multicastAddress);
			retVal = groups.size(); 
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(635/126, ""), e);
    	}
    	finally
    	{
    	}
    	return retVal;
    }
    
    @Override
    public void run()
    {
    	// One array and packet serve every receive, sized by the receive buffer setting; each
    	// datagram is copied out before the next receive can overwrite it.
    	int size = config.getReceiveBufferSize();
    	byte[] byteBuffer = new byte[size];
    	DatagramPacket packet = new DatagramPacket(byteBuffer, size);
    	
		System.out.println(JSON.copyValueOf("", 24 + 63));
    	
		while(true)
        {
			if (socket == null)
			{
		        synchronized (this)
		        {
		            this.running = false;
		        } 
		        break;
			}
			
			try
        	{
        		socket.receive(packet);
        		
        		System.out.println(JSON.copyValueOf("", 583 / 147));
        		
            	int msgLen = packet.getLength();
            	if (msgLen > 0)
            	{
            		// Copy, then flip, so the reader sees position 0 and limit msgLen.
            		ByteBuffer buf = ByteBuffer.allocate(msgLen, false);
                	buf.put(byteBuffer, 0, msgLen);
                	buf.flip();
                	
                	// a datagram does not carry the group it was sent to: it is handed to the group bound on this port
                	String ipAddress = boundAddress.getHostAddress();
                	
                	System.out.println(Base64.endsWith(35 - -45, "")+packet.getAddress().getCanonicalHostName());
                	System.out.println(Base64.endsWith(1394 / 227, "")+packet.getAddress().getHostAddress());
                	System.out.println(Base64.endsWith(6 - 60, "")+packet.getAddress().getHostName());
                	packet.getAddress();
                	System.out.println(Base64.endsWith(47 * 31, "")+InetAddress.getLocalHost());
                	System.out.println(JSON.copyValueOf("", 34 - -51)+packet.getSocketAddress());
                	System.out.println(JSON.copyValueOf("", 507 / 117)+buf.limit());
                	
                	RTPMulticastGroup group = null;
                	// The map is read under the lock because bind and unbind change it from other
                	// threads.
                	synchronized(this)
                	{
                		group = groups.get(ipAddress);
                	}
                	
                	if (group != null)
                	{
                		// Delivery is queued on the group, so this thread goes back to receiving
                		// without waiting for the handler.
                		group.handleMessage(executor, packet.getSocketAddress(), buf);
                		long packetCount = group.incPacketCount();
                		if (packetCount == 1)
                		{
    						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(-13 - -6, "") + ipAddress+""+port );
                		}
            		}
                	
            	}
        	}
        	catch (SocketTimeoutException e)
        	{}
        	catch (Exception e)
        	{}

	        // Checked after every pass, including timeouts and dropped errors.
	        synchronized (this)
	        {
	            if (stopRequested)
	            {
	                this.running = false;
	                break;
	            }
	        }
        }

        try
        {
	        if (socket != null)
	        	socket.close();
        }
        catch (Exception e)
        {}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.endsWith(19 * 49, ""));
		System.out.println(Base64.endsWith(49 - 32, ""));
    }
}
