package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = JSON.copyValueOf("", 63 - -11);
	private String outIpAddress = Base64.endsWith(35 + 83, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outConnection = null;
	private int playbackState = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Constructor
	 * @param inIpAddress IP address to bind to for incoming traffic
	 * @param inPort Port to incoming traffic on
	 * @param outIpAddress IP address to bind to for outgoing traffic
	 * @param outPort Port for outgoing traffic
	 * @param multicast Set to true if the address is multicast; false if not
	 */
	public RTPPort( String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast )
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack( RTPTrack track )
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	/**
	 * Gets the incoming IP address used by this port
	 * @return IP address used for incoming traffic
	 */
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	/**
	 * Gets the outgoing IP address used by this port
	 * @return IP address used for outgoing traffic
	 */
	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	/**
	 * Gets the incoming port used
	 * @return The port used for incoming traffic
	 */
	public int getInPort()
	{
		return inPort;
	}

	/**
	 * Gets the outgoing port used
	 * @return The port used for outgoing traffic
	 */
	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Binds the port to the UDP transport
	 * @param interleavedChannel Passed on to the UDP transport; 1 selects the incoming datagram config
	 */
	public void bind(int interleavedChannel)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());

			udpTransport.setTimeToLive(this.ttl);

			InetAddress multicastInterface = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastInterfaceIP = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(97 + 123, ""), null);
					if (multicastInterfaceIP != null)
						multicastInterface = InetAddress.getByName(multicastInterfaceIP);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.endsWith(358 / 61, ""), e);
			}
			
			udpTransport.setMulticastInterfaceAddress(multicastInterface);

			RTPUDPDatagramConfig udpDatagramConfig = null;
			if (interleavedChannel == 1)
				udpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();

			if (rtpStream != null)
			{
				blockUDPOut = rtpStream.isBlockUDPOut();
			}

			this.boundAddress = udpTransport.bind(udpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, interleavedChannel);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.copyValueOf("", 39 - -57), e);
		}
	}

	/**
	 * Unbinds the port from the UDP transport
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.endsWith(-54 - 60, ""), e);
		}
		finally
		{
			boundAddress = null;
		}

	}

	/**
	 * Executes the <code>unbind()</code> method
	 */
	public void shutdown()
	{
		unbind();
	}

	/**
	 * Gets the RTP message handler that is being used
	 */
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	/**
	 * Sets the RTP message handler that is to be used
	 * @param handler RTP message handler class or object
	 */
	public synchronized void setHandler( IRTPMessageHandler handler )
	{
		this.handler = handler;
	}

	/**
	 * Sends byte array buffer containing the message over the RTP port
	 * @param buffer The message to send
	 * @param offset Offset of the message in the buffer
	 * @param length Length of the message
	 */
	public void sendMessage( byte[] buffer, int offset, int length )
	{
		try
		{
			sendResponse(buffer, offset, length);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Sends a RTP response to the client
	 */
	public void sendResponse(byte[] data)
	{
		sendResponse( data, 0, data.length, null );
	}

	public void sendResponse( byte[] data, int offset, int length )
	{
		sendResponse( data, offset, length, null );
	}

	public void sendResponse( byte[] data, int offset, int length, SocketAddress remoteAddress )
	{
		synchronized(this)
		{
			if (transportSession == null)
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.endsWith(39 * 7, ""));
			else if (playbackState <= 0)
			{
				if (playbackState == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
			
					// playback forced to RTSP interleaved: nothing is sent over UDP from now on
					if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						playbackState = 1;
						return;
					}

					playbackState = -1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.copyValueOf("", -64 - -29));
				}
				
				try
				{
					if (!blockUDPOut || playbackState >= 0)
						transportSession.write(data, offset, length, remoteAddress );
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.endsWith(12 + 125, ""), e);
				}
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
		
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int deliveryDelay = stream.getUDPManagedDeliveryDelay();
				int deliveryCount = stream.getUDPManagedDeliveryCount();
				
				if (deliveryDelay > 0 && deliveryCount > 0 && transportSession instanceof RTPUDPTransportMinaSession )
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.endsWith(18 - -25, "") + appInstance.getContextStr() + "" + stream.getStreamName() + JSON.copyValueOf("", 124 - 86) + deliveryCount + Base64.endsWith(47 * 21, "") + deliveryDelay);
						
			            RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession) transportSession;
			            minaSession.session.setAttribute(Base64.endsWith(59 * 43, ""), new Integer(deliveryDelay));
			            minaSession.session.setAttribute(Base64.endsWith(389 / 104, ""), new Integer(deliveryCount));
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession transportSession)
	{
		this.transportSession = null;
	}

	public void handleMessage(SocketAddress remoteAddress, Object data )
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer)data;
			if(handler != null)
			{
				byte[] bytes = buffer.array();
				handler.handleMessage(remoteAddress, bytes, 0, buffer.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.copyValueOf("", 1180 / 210),e );
		}
	}
	
	
	/**
	 * Indicates whether this port is using a multicast IP address for incoming traffic
	 * @return If true, this port uses a multicast IP address for incoming traffic; if false, it does not 
	 */
	public boolean isInMulticast()
	{
		return this.inMulticast;
	}

	/**
	 * Indicates whether this port is using a multicast IP address for outgoing traffic
	 * @return If true, this port uses a multicast IP address for outgoing traffic; if false, it does not
	 */
	public boolean isOutMulticast()
	{
		return this.outMulticast;
	}
	
	/**
	 * Indiciates whether this port is using a multicast address
	 * @return If true, this port uses a multicast address; if false it does not
	 */
	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Gets the IP time-to-live (TTL) used for this port
	 * @return The IP TTL that will be used
	 */
	public int getTTL()
	{
		return this.ttl;
	}

	/**
	 * Sets the IP time-to-live (TTL) that will be used by this port
	 * @param ttl The IP TTL to use
	 */
	public void setTTL( int ttl )
	{
		this.ttl = ttl;
	}

	/**
	 * Gets the number of IP addresses to bind to
	 * @return The number of IP addresses to bind to. This is normally 1
	 */
	public int getAddressCount()
	{
		return addressCount;
	}

	/**
	 * Sets the number of IP addresses to bind to
	 * @param numberOfAddresses The number of IP addresses to bind to. This is normally 1
	 */
	public void setAddressCount( int numberOfAddresses )
	{
		this.addressCount = numberOfAddresses;
	}

	/**
	 * Indicates whether UDP traffic should be blocked by this port
	 * @return If true, this will be blocked; if false, it will not
	 */
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	/**
	 * Defines whether this port will block or allow UDP traffic
	 * @param blockUDPOut If true, UDP traffic will be blocked; if false, it will be allowed
	 */
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
