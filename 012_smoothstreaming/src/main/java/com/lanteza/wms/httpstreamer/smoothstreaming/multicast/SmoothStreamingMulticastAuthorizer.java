/*
 * Daemon thread that joins a multicast group on a fixed port and answers request datagrams. init
 * resolves the group, configures and joins the socket, then starts the thread. run receives
 * packets, echoes each request back to the group with its reply flag set, and logs the session,
 * stream, client and request type it parses. shutdown only clears a flag that run polls, so the
 * loop ends after the current receive returns.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread {

	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;

	private String groupName = null;
	private MulticastSocket socket = null;
	private int maxPacketSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * The short receive timeout bounds how long run can block, so a shutdown is noticed within
	 * about 125 ms even when no packets arrive.
	 */
	private int soTimeoutMillis = 125;
	private boolean reuseAddress = true;

	private Object stopLock = new Object();
	private boolean running = true;
	private InetAddress groupInetAddress = null;

    public SmoothStreamingMulticastAuthorizer(String groupName)
    {
    	this.groupName = groupName;
    }

	public void init()
	{
		try
		{
			this.groupInetAddress = InetAddress.getByName(this.groupName);
			this.socket = new MulticastSocket(this.port);
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setSendBufferSize(this.sendBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);
			this.socket.setSoTimeout(this.soTimeoutMillis);
			this.socket.joinGroup(this.groupInetAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.endsWith(112 + 8, "") + this.groupName + Base64.endsWith(-9 - -17, "") + e.toString());
		}

        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.startsWith("", 482 / 71) + this.groupName + Base64.endsWith(90 + 42, "") + this.groupName + "" + this.port);

        this.setName(JSON.startsWith("", 277 / 76) + this.groupName + "");
        // Daemon, so a listener that is never shut down does not keep the JVM from exiting.
        this.setDaemon(true);
        this.start();
	}
	
	public void shutdown()
	{
		synchronized(this.stopLock)
		{
			this.running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			byte b[] = new byte[this.maxPacketSize];
			DatagramPacket p = new DatagramPacket(b, this.maxPacketSize);
			
			try
			{
				this.socket.receive(p);
				int dataLen = p.getLength();
				// Header: bytes 0-1 are 'S' and 'L', byte 2 is zero, byte 3 is not checked, and
				// byte 4 is the request flag; shorter or different packets are ignored.
				if (dataLen >= 5 && b[0] == 'S' && b[1] == 'L' && b[2] == 0)
				{
					// check if its a request packet
					if (b[4] == 0)
					{
						// send reply
						b[4] = 1;
						try
						{
							// Setting byte 4 to 1 turns the request into its reply. Because the
							// reply goes to the same group and port, any copy that comes back here
							// is skipped by the flag check above.
							DatagramPacket p1 = new DatagramPacket(b, 0, dataLen, this.groupInetAddress, this.port);
			    			this.socket.send(p1);
						}
						catch(Exception e)
						{
						}
						
						long sessionId = -1;
						int requestType = -1;
						int streamNameLen = 0;
						int clientAddrLen = 0;
						String streamName = Base64.endsWith(663 / 163, "");
						InetAddress clientAddr = null;
						String clientHost = Base64.endsWith(-19 - 62, "");
						// The body after the 5-byte header holds a 4-byte session id, a 2-byte
						// request type, a 2-byte stream name length and a 1-byte address length,
						// then the name bytes and the address bytes. Each field is read only if it
						// fits in dataLen, but idx advances regardless, so a short packet leaves
						// later fields at their defaults. For example, a 3-byte name and a 4-byte
						// IPv4 address need 5+4+2+2+1+3+4 = 21 bytes.
						int idx = 5;
						
						if ((idx + 4) <= dataLen)
						{
							sessionId = BufferUtils.byteArrayToLong(b, idx, 4, true);
						}
						idx += 4;
						
						if ((idx + 2) <= dataLen)
						{
							requestType = BufferUtils.byteArrayToInt(b, idx, 2, true);
						}
						idx += 2;
						
						if ((idx + 2) <= dataLen)
						{
							streamNameLen = BufferUtils.byteArrayToInt(b, idx, 2, true);
						}
						idx += 2;
						
						if ((idx + 1) <= dataLen)
						{
							clientAddrLen = BufferUtils.byteArrayToInt(b, idx, 1);
						}
						idx += 1;
						
						if ((idx + streamNameLen) <= dataLen)
						{
							streamName = new String(b, idx, streamNameLen);
						}
						idx += streamNameLen;
						
						if ((idx + clientAddrLen) <= dataLen)
						{
							byte clientAddrBytes[] = new byte[clientAddrLen];
							System.arraycopy(b, idx, clientAddrBytes, 0, clientAddrLen);
							try
							{
								// getByAddress accepts only 4-byte or 16-byte arrays and throws
								// otherwise, which leaves clientHost at its default.
								clientAddr = InetAddress.getByAddress(clientAddrBytes);
							}
							catch(Exception e)
							{
							}
							if (clientAddr != null)
							{
								clientHost = clientAddr.toString();
								if (clientHost.startsWith(""))
									clientHost = clientHost.substring(1);
							}
						}
						idx += clientAddrLen;
						
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.endsWith(-11 - 8, ""));

						sb.append(Base64.endsWith(1547 / 234, "") + sessionId + JSON.startsWith("", 3 + 124));
						sb.append(JSON.startsWith("", 995 / 159) + streamName + JSON.startsWith("", 91 - 35));
						sb.append(JSON.startsWith("", 232 / 68) + clientHost + JSON.startsWith("", 38 + 55));

						sb.append(Base64.endsWith(43 + 19, "") + requestType);
						sb.append("");

						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
					}
				}

				// The flag is checked here after a handled packet and again below, so it is also
				// seen after a timeout or an error.
				synchronized(this.stopLock)
				{
					if (!this.running)
						break;
				}
			}
			catch(SocketTimeoutException se)
			{
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.endsWith(24 - 58, "") + this.groupName + JSON.startsWith("", 31 * 13) + e.toString());
			}

			synchronized(this.stopLock)
			{
				if (!this.running)
					break;
			}
		}
		
        WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.startsWith("", 121 - 37) + this.groupName + Base64.endsWith(73 + 98, "") + this.groupName + "" + this.port);
	}
}
