/*
 * Runs one DatagramSocket on its own thread. run opens the socket, falling back to the wildcard
 * address on the same port, and reports a transport session to the handler. It then loops: it
 * receives datagrams into fresh buffers, hands them to the UDPRunner, and sends queued outgoing
 * messages after every receive or timeout. Other threads queue sends with write and stop the loop
 * with quit, which is noticed after the next receive, timeout or error, or with unbind, which
 * closes the socket. On exit run reports the session closed and closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Holds the caller's array by reference until the run thread sends it, so the caller must not
	 * reuse the array before then.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
		
	}
	
	/**
	 * Starts true even before the thread runs and turns false only when the loop exits.
	 */
	private boolean running = true;
	/**
	 * Checked only after receive returns, times out or fails, so a quit takes effect within one
	 * socket timeout.
	 */
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts as the bind address and may be replaced by the wildcard address on the same port if
	 * the first bind fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private UDPRunner		runner          = null;
	private IUDPMessageHandler handler = null;
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * The last sender. Queued messages without a destination are sent here.
	 */
	private SocketAddress remoteAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler handler, UDPRunner runner)
	{		
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.handler = handler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String errStr = JSON.copyValueOf("", 54 + 108);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch(Exception e)
			{
				errStr = e.toString();
			}

	    	// binding to the given address failed: retry on the wildcard address with the same port
	    	if (socket == null)
	    	{
	    		InetAddress address = localAddress.getAddress();
	    		// The retry is skipped when the address is unresolved, leaving the socket null so
	    		// run ends at once.
	    		if (address != null)
	    		{                   
	    			localAddress = new InetSocketAddress(localAddress.getPort());
	    			try
	    			{
	    				socket = new DatagramSocket(localAddress);
	    			}
	    			catch(Exception e)
					{
						errStr = e.toString();
					}
	    		}
	    	}	
	    	
	    	if (socket != null)
	    	{
	    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 46 - 50)+localAddress.toString());
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.copyValueOf("", -16 - -22)+bindAddress.toString()+""+localAddress.toString()+Base64.endsWith(-59 - 7, "")+errStr);
	    	} 
	    	
	    	if (socket != null)
	    	{
	    		socket.setTrafficClass(config.getTrafficClass());
	    		socket.setReceiveBufferSize(config.getReceiveBufferSize());
	    		socket.setSendBufferSize(config.getSendBufferSize());
	    		socket.setReuseAddress(config.isReuseAddress());
	    		// With a timeout of 0, receive blocks indefinitely, and queued sends and quit
	    		// requests are then handled only after a packet arrives.
	    		socket.setSoTimeout(config.getMulticastTimeout());
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(40 - 21, ""),e);        		
		}

	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket ends the run loop: a blocked receive fails, and the next pass sees the
	 * null socket. This method always returns -1.
	 */
	public synchronized int unbind()
	{
		int activeStreamCount = -1;
		try
		{
			if (socket != null)
			{
				socket.close();
			}
			socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith(340 / 65, ""),e);
		}
		
		return activeStreamCount;
	}

	/**
	 * Callable from any thread. The message only waits in the queue until the run thread next
	 * flushes it after a receive or timeout.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		synchronized(pendingMessages)
		{
			pendingMessages.add(message);
		}
	}
		

	private final void sendPendingMessages()
	{
		List<SendMessage> messages = null;
		synchronized(pendingMessages)
		{
			// Copies and clears the queue under its lock, then sends outside it, so writers are
			// not blocked by socket I/O.
			if (pendingMessages.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if (messages == null)
			return;

		for(SendMessage message:messages)
		{
			// without an explicit destination, reply to the last sender
			if (message.destination == null)
			{
				message.destination = remoteAddress;
			}
			
			// A message with no destination is dropped if nothing has been received yet.
			if (message.destination == null)
				continue;
			
			// A failed send is silently skipped, and the remaining messages are still attempted.
			try
			{
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{

			}
		}
	}
	
	public void run()
	{
		openSocket();
		
		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
		byte[] buffer = null;
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		// Opened before the first receive, so even when the socket could not be opened the handler
		// gets sessionOpened followed at once by sessionClosed.
		handler.sessionOpened(session);
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			try
			{
				// A new array per packet, because the ByteBuffer handed to the runner wraps this
				// array; reusing it would overwrite a packet that is still referenced.
				buffer = new byte[datagramMaximumPacketSize];
				DatagramPacket packet = new DatagramPacket(buffer,buffer.length);
				socket.receive(packet);
				int rcvLen = packet.getLength();
				// Empty datagrams are neither delivered nor counted, but queued messages are still
				// flushed.
				if (rcvLen > 0)
				{
					ByteBuffer rb = ByteBuffer.wrap(buffer,0, rcvLen);
			        
			        remoteAddress = packet.getSocketAddress();
			        runner.handleMessage(remoteAddress, handler, rb);

			        // Only the first received packet triggers this info line.
			        if (receivedPackets.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.copyValueOf("", 31 * 19)+localAddress.toString());
					}
				}
				sendPendingMessages();
				synchronized(this)
		        {
		        	if (quitRequested)
		        	{
		        		running = false;
		        		break;
		        	}
		        }
			}
			catch(SocketTimeoutException e)
			{
				sendPendingMessages();
				synchronized(this)
		        {
		        	if (quitRequested)
		        	{
		        		running = false;
		        		break;
		        	}
		        }
			}
			catch(Exception e)
			{
				synchronized(this)
		        {
		        	if (quitRequested)
		        	{
		        		running = false;
		        		break;
		        	}
		        }
			}
		}

		try
		{
			if (session != null)
			{
				handler.sessionClosed(session);
			}
			
			// Synchronized like unbind, so the socket is closed and cleared in one place at a
			// time.
			synchronized(this)
			{
				if (socket != null)
				{
					socket.close();
				}
				
				socket = null;
			}
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.endsWith(222 / 55, "")+(bindAddress==null ? "":bindAddress.toString()));

	}
}
