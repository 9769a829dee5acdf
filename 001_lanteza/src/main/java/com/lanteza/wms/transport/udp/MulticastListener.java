/*
 * Receives datagrams from one multicast group on its own thread and passes each one to a message
 * handler. bind only stores the config, handler, address and port; the socket is opened inside
 * run, so bind must be called before start. unbind leaves the group and raises a stop flag. run
 * checks that flag after every receive, timeout or error, then closes the socket and clears
 * running. Both flags are read and written under the listener's own monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	
	private boolean running = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;

	private String address = null;
	private int port = 0;

	/**
	 * Counts received non-empty packets; used only to log the first one.
	 */
	private AtomicLong packetCount = new AtomicLong();
	
	public MulticastListener()
	{
		
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void unbind()
	{
		try
		{
			if (this.socket != null)
					this.socket.leaveGroup(InetAddress.getByName(address));
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.copyValueOf("", 5 + 108), e);
		}
		finally
		{
			// Set in finally so the thread still stops when leaving the group fails.
			stopRequested = true;	
		}
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{

			this.config = config;
			this.handler = handler;

			this.address = address;
			this.port = port;
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.copyValueOf("", 27 - -8), e);
		}
	}
	
	private final void openSocket()
	{
		
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(35 + 31, "") + address + "" + port);
			
			InetAddress ia = InetAddress.getByName(this.address);
			this.socket = null;
			// When the config asks for it, the socket is bound to the group address itself; if
			// that fails or is not asked for, it falls back to binding the port on all addresses.
			if (config.isMulticastBindToAddress() && this.socket == null)
			{
				try
				{
					this.socket = new MulticastSocket(new InetSocketAddress(ia, this.port));
				}
				catch(Exception be) {}
			}
			if (this.socket == null)
			{
				try
					{
					this.socket = new MulticastSocket(this.port);
				}
				catch(Exception be) {}
			}
			
			// If both attempts failed, socket is null here; the resulting exception goes to the
			// outer catch and leaves socket null, so run exits at once.
			this.socket.setTrafficClass(config.getTrafficClass());
			this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
			this.socket.setReuseAddress(config.isReuseAddress());
			
			// The timeout makes receive return periodically, so a stop request is noticed without
			// waiting for traffic; with 0, receive blocks until a packet arrives.
			this.socket.setSoTimeout(config.getMulticastTimeout());
			this.socket.joinGroup(ia);

		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.endsWith(25 * 27, ""), e);
		}
		
	}
	
    @Override
    public void run()
    {
    	
    	openSocket();
    	int maxPacketSize = config.getDatagramMaximumPacketSize();

		while (true)
		{
			
			// Ends the thread when the socket could not be opened; running turns false without any
			// packet being read.
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
		    		break;
				}
			}
			
			int packetLength = 0;
			try
			{
				// A fresh array for each receive, so the buffer handed to the handler never holds
				// a later packet's bytes.
				byte[] buf = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(buf, maxPacketSize);
				this.socket.receive(packet);
				packetLength = packet.getLength();
	            // Empty datagrams are not passed on.
	            if (packetLength > 0)
	            {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buf, 0, packetLength);

					handler.handleMessage(packet.getSocketAddress(), byteBuffer);
					
					if (packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith(1241 / 214, "") + address + "" + port);
	            }
				synchronized(this)
				{
					if (stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors are ignored, and the loop keeps receiving unless a stop was
				// requested.
				synchronized(this)
				{
					if (stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			
		}
		
		try
		{
			// Reached only after the loop has exited.
			if (this.socket != null)
				this.socket.close();
		}
		catch(Exception e) {}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.endsWith(1373 / 236, ""));
		
    }
    
	
}
