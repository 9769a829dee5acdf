/*
 * A thread that owns one multicast socket for one group address and port, receiving datagrams in
 * any mode but 2 and sending queued data in mode 2. bind must be called before start: it only
 * stores config, handler and executor, and run opens and joins the socket, reports a session to
 * the handler, loops, and on exit reports the close and closes the socket. Other threads queue
 * outbound data with write, which the loop drains through flushSendQueue, and request shutdown
 * with unbind. unbind leaves the group and sets stopRequested, which the loop checks after each
 * wait, receive timeout or error. The packet counters are atomic so any thread can read them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null; 
	}
	
	/**
	 * Cleared by run when its loop ends or the socket never opened; read through the synchronized
	 * isRunning.
	 */
	private boolean running = true;
    /**
     * Set by unbind and read by run under this object's lock at the end of each loop pass.
     */
    private boolean stopRequested = false;

    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler handler = null;
    private String ipAddress = null;
    private int port = 0;
    private AtomicLong receivedPacketCount = new AtomicLong();
    private AtomicLong sentPacketCount = new AtomicLong();
    /**
     * Applied only in openSocket, so a change after the thread has opened its socket does not
     * reach that socket.
     */
    private int timeToLive = 63;
    /**
     * Filled by write and drained by flushSendQueue; the list is also the monitor that write
     * notifies to wake the sending loop.
     */
    private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
    /**
     * Gets the executor in bind and each received buffer in run, together with the handler.
     */
    private UDPRunner udpRunner = new UDPRunner();
	// 2 = outbound (send only), anything else = inbound
	private int mode = 1;
	private InetAddress multicastAddress = null;
	/**
	 * When set before the thread starts, openSocket makes it the socket's interface for outgoing
	 * multicast.
	 */
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
    
    public RTPMulticastListener()
    {
    }

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
    /**
     * The finally sets stopRequested even when leaving the group or logging fails, so the run loop
     * still ends. The socket is not closed here; run closes it after it sees the flag.
     */
    public synchronized void unbind()
    {
    	try
    	{
			if (socket != null)
			{
				InetAddress multicastGroup = InetAddress.getByName(ipAddress);
				socket.leaveGroup(multicastGroup);
			}

    		// Counts are read at unbind time, so packets handled before the loop notices the flag
    		// are not in the log line.
    		long receivedCount = receivedPacketCount.get();
    		long sentCount = sentPacketCount.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", -45-(-15))+loggingContextStr+JSON.copyValueOf("", -25-(-31))+ipAddress+""+port+JSON.copyValueOf("", -21-(-43))+sentCount+JSON.copyValueOf("", 42 + 68)+receivedCount);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.copyValueOf("", 21 * 9), e);
    	}
    	finally
    	{
	        stopRequested = true;
    	}
    }
    
    public int getTimeToLive()
    {
    	return timeToLive;
    }
    
    public void setTimeToLive(int timeToLive)
    {
    	this.timeToLive = timeToLive;
    }
    
    /**
     * Only stores settings; nothing is opened until run, so this must come before start.
     */
    synchronized public void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String ipAddress, int port, int mode)
    {
    	try
    	{
            this.config = config;
            this.handler = handler;
        	this.ipAddress = ipAddress;
        	this.port = port;
        	this.mode = mode;
            
            udpRunner.setExecutor(executor);
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(51*13, ""), e);
    	}
    }
    
    /**
     * Builds the socket for the mode. Mode 2 uses an unbound socket on an ephemeral port. Other
     * modes first try binding to the group address and port when config asks for it, then fall
     * back to binding the port alone. Constructor failures are swallowed. If every attempt fails,
     * socket stays null, the option calls below fail into the outer catch, and run then takes its
     * null-socket path.
     */
    private final void openSocket()
    {
        try
        {
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(55*17, "")+loggingContextStr+JSON.copyValueOf("", 1028/230)+ipAddress+""+port);
        	multicastAddress = InetAddress.getByName(ipAddress);
        	// Reset so that the null checks below decide which constructor is tried.
        	socket = null;
        	if (mode == 2)
        	{
        		if (socket == null)
        		{
        			try{ socket = new MulticastSocket(); }
        			catch (Exception e) {}
        		}
        	}
        	else
        	{
        		if (config.isMulticastBindToAddress() && socket == null)
        		{
        			try{ socket = new MulticastSocket(new InetSocketAddress(multicastAddress, port)); }
        			catch (Exception e) {}
        		}
        		
        		if (socket == null)
        		{
        			try{ socket = new MulticastSocket(port); }
        			catch (Exception e) {}        		
        		}
        	}
        	
            // Options come from config and apply to every mode, including the send-only socket.
            socket.setTrafficClass(config.getTrafficClass());
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            socket.setSoTimeout(config.getMulticastTimeout());
            socket.setTimeToLive(timeToLive);
            if (interfaceAddress != null)
            {
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 61 * 63)+interfaceAddress.toString());
        		socket.setInterface(interfaceAddress);
            }
            
    		// With a configured interface address, the group is joined on the network interface
    		// that owns that address; otherwise joinGroup uses the system default interface.
    		String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
    		if (multicastInterfaceAddress != null)
    		{
    			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
    			InetSocketAddress inetSocketAddress = new InetSocketAddress(multicastAddress, port);
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.endsWith(88+96, "")+inetSocketAddress.toString()+""+networkInterface.toString());
    			socket.joinGroup(inetSocketAddress, networkInterface);
    		}
    		else
    		{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.endsWith(47 + 87, "")+multicastAddress.toString());
    			socket.joinGroup(multicastAddress);
    		}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(-39 - 31, ""), e);
        }
    }
    
    /**
     * Stores the array reference, not a copy, so the caller must leave the bytes unchanged until
     * the send loop has sent them.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {
    	SendMessage msg = new SendMessage();
    	msg.buffer = buffer;
    	msg.offset = offset;
    	msg.len = len;
    	msg.destination = destination;
    	
    	synchronized(sendQueue)
    	{
	    	sendQueue.add(msg);
	    	// Wakes a sending loop waiting on the queue, so data goes out without waiting for the
	    	// one-second timeout.
	    	sendQueue.notify();
    	}
    }
    
    /**
     * Copies and clears the queue under its lock, then sends outside it, so writers are held up
     * only for the copy. Each message is counted before sending, so the sent count includes
     * packets whose send throws. A send error is dropped and the rest of the batch still goes out.
     */
    private final void flushSendQueue()
    {
    	List<SendMessage> flushList = null;
    	synchronized(sendQueue)
    	{
    		if (sendQueue.size() > 0)
    		{
    			flushList = new ArrayList<SendMessage>();
    			flushList.addAll(sendQueue);
    			sendQueue.clear();
    		}
    	}
    	
    	if (flushList == null)
    		return;
    	
    	for(SendMessage sendMessage : flushList)
    	{
	    	try
	    	{
        		sentPacketCount.incrementAndGet();
	    		// The target is the group address and port from bind, not SendMessage.destination.
	    		DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, multicastAddress, port);
	    		socket.send(packet);
	    	}
	    	catch (Exception e)
	    	{
	    	}    		
    	}
	}
    
    @Override
    public void run()
    {
    	// Opening happens on this thread. The handler gets sessionOpened even if opening failed,
    	// and sessionClosed at the end in either case.
    	openSocket();
        
        RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
        transportSession.init(this);
        handler.sessionOpened(transportSession);
        
        if (socket != null)
        {
        	// Sending loop: waits up to one second for queued data, flushes, then checks for a
        	// stop request, so unbind takes effect within about a second.
        	if (mode == 2)
        	{
		        while(true)
		        {
		        	try
		        	{
			        	synchronized(sendQueue) 
			        	{ 
			        		if (sendQueue.size() <= 0)
			        			sendQueue.wait(1000L);
			        	}
		        	}
		        	catch (Exception e)
		        	{
				        // wait throws here only when the thread is interrupted; a stop requested
				        // by then ends the loop without a final flush.
				        synchronized (this)
				        {
				            if (stopRequested)
				            {
				                this.running = false;
				                break;
				            }
				        }
		        	}
		        	
		        	flushSendQueue();
		        	
			        synchronized (this)
			        {
			            if (stopRequested)
			            {
			                this.running = false;
			                break;
			            }
			        }
		        }
        	}
        	else
        	{
                // Receiving loop: each datagram gets a fresh array of the configured maximum size,
                // because the wrapped buffer is handed on and must not be overwritten by the next
                // receive. A datagram longer than size is cut to size bytes. A timeout falls
                // through to the flush and the stop check, so the socket timeout limits how long a
                // stop request waits.
                int size = config.getDatagramMaximumPacketSize();
            	
		        while(true)
		        {
		        	try
		        	{
			        	byte[] byteBuffer = new byte[size];
		            	DatagramPacket packet = new DatagramPacket(byteBuffer, size);
		            	socket.receive(packet);
		            	int msgLen = packet.getLength();
		            	if (msgLen > 0)
		            	{
			                ByteBuffer buf = ByteBuffer.wrap(byteBuffer, 0, msgLen);
	                		udpRunner.handleMessage(packet.getSocketAddress(), handler, buf);
	                		// Counted after hand-off. Only the first packet is logged: a count of
	                		// 1 logs, and counts of 2 and up do not.
	                		long receivedCount = this.receivedPacketCount.incrementAndGet();
	                		if (receivedCount == 1)
	                		{
	    						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 29 * 57)+ipAddress+""+port);
	                		}
		            	}
		        	}
		        	catch (SocketTimeoutException e)
		        	{}
		        	catch (Exception e)
		        	{
				        // Other receive errors skip the flush. The loop ends here only if a stop
				        // was requested; otherwise it retries at once.
				        synchronized (this)
				        {
				            if (stopRequested)
				            {
				                this.running = false;
				                break;
				            }
				        }
				        continue;
		        	}
		        	
		        	flushSendQueue();
		        	
			        synchronized (this)
			        {
			            if (stopRequested)
			            {
			                this.running = false;
			                break;
			            }
			        }
		        }
        	}
        }
        else
        {
        	// No socket: mark the thread stopped at once and go straight to the close-down path.
        	synchronized (this)
	        {
	        	this.running = false;
	        }
        }

        try
        {
	        // sessionClosed pairs with the sessionOpened call made before the loop.
	        if (transportSession != null)
	        	handler.sessionClosed(transportSession);
	        transportSession = null;
	        
	        if (socket != null)
	        	socket.close();
        }
        catch (Exception e)
        {}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.copyValueOf("", 119 + 12));
    }

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
    
    
}
