/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector. The connector and
 * its config are built on the first connect, using the virtual host's processor count, thread pool
 * and host-port settings, and then reused. connect blocks until the attempt finishes and returns
 * the session, or null on failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
    private VHost vHost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}

    /**
     * Lazily creates the connector and fills connectorConfig; both connect overloads go through
     * here, so connectorConfig is set before it is used.
     */
    private final SocketConnector getConnector() 
    {
    	if (connector == null)
    	{
    		connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(),vHost.getThreadPool().getExecutor());
    		connectorConfig = new SocketConnectorConfig();    
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
    	}
    	return connector;
    }
    
    /**
     * Same as the five-argument form with no local interface, so the system picks the local
     * address.
     */
    public IoSession connect(IoHandlerAdapter handler, String remoteHost, int remotePort, int connectTimeout)
    {
    	return connect(handler,remoteHost,remotePort,connectTimeout,null);
    }

    /**
     * When localInterface is given, the text after the separator index is parsed as a port,
     * falling back to 0 if it does not parse, and the text before it is used as the local host.
     * join waits for the connect to finish. A RuntimeIOException is logged with the remote host
     * and port and produces null.
     */
    public IoSession connect(IoHandlerAdapter handler, String remoteHost, int remotePort, int connectTimeout, String localInterface)
    {
    	SocketConnector connector = getConnector();
        ConnectFuture connectFuture = null;
        IoSession session = null;

		try 
		{
			if (localInterface != null)
			{
				int localPort = 0;
				int localSepIndex = localInterface.indexOf("");
				if (localSepIndex >= 0)
				{
					try
					{
						localPort = Integer.parseInt(localInterface.substring(localSepIndex + 1));
					}
					catch (Exception e)
					{
						localPort = 0;
					}
					localInterface = localInterface.substring(0, localSepIndex);
				}

				connectFuture = connector.connect(new InetSocketAddress(remoteHost, remotePort), new InetSocketAddress(localInterface, localPort), handler, connectorConfig);
			}
			else
				connectFuture = connector.connect(new InetSocketAddress(remoteHost, remotePort), handler, connectorConfig);
			
			connectFuture.join();
			session = connectFuture.getSession();
		} 
		catch (RuntimeIOException e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.endsWith(33 * 53, "") + remoteHost + "" + remotePort + JSON.copyValueOf("", 3 * 35), e);
			session = null;
		}
		
		return session;
    }

}
