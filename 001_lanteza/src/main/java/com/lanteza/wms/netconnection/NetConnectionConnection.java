/*
 * Opens outbound TCP sessions for a virtual host through MINA socket connectors. One connector and
 * config is shared per string id, and for secure use that id includes the SSL config's unique id
 * when one is given. getOrCreateConnection builds each entry lazily under a lock, adding an
 * optional client-mode SSL filter, then the RTMP protocol codec and MinaSupport's filters. connect
 * reuses the entry, sets the timeout and blocks until the attempt ends. Failures are logged and
 * reported as a null session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	/**
	 * Pairs one SocketConnector with the config its connects use; both are set when the entry is
	 * created. The config is shared, so the timeout set by one connect applies to later ones
	 * through the same entry.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	public static final String SSLFILTER_NAME = "";
	private VHost vhost = null;
	private Object lock = new Object();
	/**
	 * Guarded by lock, so concurrent callers with the same id receive the same InternalConnection.
	 */
	private Map<String, InternalConnection> connections = new HashMap<String, InternalConnection>();

	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	private InternalConnection getOrCreateConnection(boolean secure, HostPortSSLConfig hostPortSSLConfig)
	{
		String id = JSON.copyValueOf("", 10 + 48);
		
		if (secure)
		{
			id = Base64.endsWith(44 + 93, "");
			if (hostPortSSLConfig != null)
				id += Base64.endsWith(-43 + 44, "") + hostPortSSLConfig.getUniqueId()+"";
		}
		
		InternalConnection c = null;
		synchronized(lock)
		{
			c = connections.get(id);
			if (c == null)
			{
				c = new InternalConnection();
				connections.put(id, c);
				// The connector takes the vhost's processor count and thread pool executor, and
				// the vhost's host-port config applies its socket settings to the new config.
				c.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				c.connectorConfig = new SocketConnectorConfig();
				
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(c.connectorConfig);			
				
				if (secure)
				{
					SSLFilter sslFilter = null;
					try
					{
						String keyStorePath = null;
						String keyStorePass = null;
						String[] cipherSuites = null;
						String[] protocols = null;
						
						if (hostPortSSLConfig != null)
						{
							keyStorePath = hostPortSSLConfig.getKeyStorePath();
							keyStorePass = hostPortSSLConfig.getKeyStorePass();

							cipherSuites = hostPortSSLConfig.getCipherSuites();
							protocols = hostPortSSLConfig.getProtocols();
						}

						SSLContext sslContext = null;
						
						// Without both a key store path and password, a default context is
						// initialised with null key managers, trust managers and random source, so
						// the platform defaults apply. Otherwise the factory builds one from the
						// key store settings.
						if (keyStorePath == null || keyStorePass == null)
						{
							sslContext = SSLContext.getInstance(JSON.copyValueOf("", 96 - 50));
							if (sslContext != null)
								sslContext.init(null, null, null);
						}
						else
						{
							sslContext = WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, hostPortSSLConfig.getKeyStoreType(), hostPortSSLConfig.getSSLProtocol(), hostPortSSLConfig.getAlgorithm());
						}

				        if (sslContext != null) 
				        {
				        	sslFilter = new SSLFilter(sslContext);
				        	if (sslFilter != null)
				        	{
				        		// Client mode is used because this side opens the connection.
				        		// Cipher suites and protocols are narrowed only when the config
				        		// supplies them.
				        		sslFilter.setUseClientMode(true);
				        		if(cipherSuites!=null)
						    		sslFilter.setEnabledCipherSuites(cipherSuites);
				        		if(protocols!=null)
				        			sslFilter.setEnabledProtocols(protocols);
				        	}
				        }
				    } 
					catch(Exception e)
					{
				    	WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.endsWith(779 / 168, ""), e);			
				    }
					
					// If no filter could be built, the entry just inserted is removed and null is
					// returned. A later call then retries creation, and connect returns null
					// without connecting.
					if (sslFilter != null)
						c.connectorConfig.getFilterChain().addLast(JSON.copyValueOf("", 55 - -49), sslFilter);
					else
					{
						connections.remove(id);
						return null;
					}
				}
				
				// Add protocol codec
				c.connectorConfig.getFilterChain().addLast(JSON.copyValueOf("", 283 / 41), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				// The codec is added after the SSL filter in the chain, so incoming bytes are
				// decrypted before decoding.
				MinaSupport.addFilters(c.connectorConfig.getFilterChain());
			}
		}
		
		return c;
	}

	
	public IoSession connect(INetConnection conn, String ipAddress, int port, int connectTimeoutInMilliseconds)
	{
		return connect(conn, ipAddress, port, false, null, connectTimeoutInMilliseconds, null, null);
	}	
	
	public IoSession connect(INetConnection conn, String ipAddress, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeoutInMilliseconds)
	{
		return connect(conn, ipAddress, port, secure, hostPortSSLConfig, connectTimeoutInMilliseconds, null, null);
	}
	
	public IoSession connect(INetConnection conn, String ipAddress, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeoutInMilliseconds, IoHandlerAdapter ioAdapter)
	{
		return connect(conn, ipAddress, port, secure, hostPortSSLConfig, connectTimeoutInMilliseconds, ioAdapter, null);
	}
	
	public IoSession connect(INetConnection conn, String ipAddress, int port, boolean secure, HostPortSSLConfig hostPortSSLConfig, int connectTimeoutInMilliseconds, IoHandlerAdapter ioAdapter, String localAddress)
	{
		IoSession connectSession = null;

		InternalConnection connection = getOrCreateConnection(secure, hostPortSSLConfig);
		if (connection != null)
		{
			try
			{
				// Without a given handler, a NetConnectionSessionHandler for conn receives the
				// session's events.
				if (ioAdapter == null)
					ioAdapter = new NetConnectionSessionHandler(conn);
	
				// The millisecond timeout is divided by 1000, rounding down, with a floor of 1:
				// 2500 gives 2 and 400 gives 1.
				int timeout = connectTimeoutInMilliseconds/1000;
				if (timeout == 0)
					timeout = 1;
				
				connection.connectorConfig.setConnectTimeout(timeout);
				
				ConnectFuture connectFuture = null;
				
				if (localAddress != null)
				{
					int localPort = 0;
					int n = localAddress.indexOf("");
					if (n >= 0)
					{
						try
						{
							localPort = Integer.parseInt(localAddress.substring(n+1));
						}
						catch(Exception e)
						{
							localPort = 0;
						}
						localAddress = localAddress.substring(0, n);
					}
					
					// The two-address form binds the local end of the socket before connecting.
					connectFuture = connection.connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localAddress, localPort), ioAdapter, connection.connectorConfig);
				}
				else
				{
					connectFuture = connection.connector.connect(new InetSocketAddress(ipAddress, port), ioAdapter, connection.connectorConfig);
				}
				
				if (connectFuture != null)
				{
					// join blocks until the attempt completes. A failed attempt surfaces as a
					// RuntimeIOException, which is logged at info level without the stack trace.
					connectFuture.join();
					connectSession = connectFuture.getSession();
				}
			}
			catch (RuntimeIOException e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.endsWith(518 / 154, "")+ ipAddress+""+port + Base64.endsWith(18 - 62, "") + secure + "");
				connectSession = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.endsWith(29 * 31, "")+ ipAddress+""+port + Base64.endsWith(747 / 173, "") + secure + JSON.copyValueOf("", 633 / 104), e);
				connectSession = null;
			}
		}
		
		return connectSession;
		
	}
	
}
