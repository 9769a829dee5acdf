/*
 * Opens outbound TCP sessions through one lazily built MINA SocketConnector, held by a
 * process-wide instance. The constructor sets reuse-address and keep-alive on a host/port config,
 * which is copied into the connector config the first time connect runs. Each connect call sets
 * the timeout on that shared config and starts the attempt under the instance lock. It then waits
 * outside the lock and returns the session, or null after logging if the attempt fails.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{

    /**
     * Created on the first getInstance call; instanceLock guards both the null check and the
     * assignment, so concurrent first callers all get the same object.
     */
    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object instanceLock = new Object();

    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    private HostPortConfig hostPortConfig = new HostPortConfig();

    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
        synchronized(instanceLock)
        {
            if (instance == null)
                instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
            return instance;
        }
    }

    /**
     * These two flags reach the socket only when getOrCreateConnector copies hostPortConfig into
     * connectorConfig, so changes made after the first connect have no effect on that config.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
        hostPortConfig.setReuseAddress(true);
        hostPortConfig.setKeepAlive(true);
    }

    /**
     * Not synchronized on its own; connect calls it only inside synchronized(this), which keeps
     * connector and connectorConfig built once and together.
     */
    private final SocketConnector getOrCreateConnector()
    {
        if (connector == null)
        {
            connector = new SocketConnector();
            connectorConfig = new SocketConnectorConfig();
            hostPortConfig.configureSocketConnector(connectorConfig);
        }
        return connector;
    }

    /**
     * A null srcAddress lets the system pick the local address; otherwise the socket binds to
     * srcAddress with port 0, which means any free local port.
     */
    public IoSession connect(IoHandlerAdapter ioHandler, String dstAddress, int dstPort, int connectionTimeout, String srcAddress)
    {
        IoSession session = null;

        ConnectFuture future = null;
        try
        {
            // connect takes the timeout from the shared config, so only the wait is left outside the lock
            synchronized(this)
            {
                SocketConnector connector = getOrCreateConnector();

                connectorConfig.setConnectTimeout(connectionTimeout);

                if (srcAddress != null)
                    future = connector.connect(new InetSocketAddress(dstAddress, dstPort), new InetSocketAddress(srcAddress, 0), ioHandler, connectorConfig);
                else
                    future = connector.connect(new InetSocketAddress(dstAddress, dstPort), ioHandler, connectorConfig);
            }
            // Blocks until the attempt ends; a failed attempt surfaces as RuntimeIOException from
            // getSession and is caught below.
            future.join();
            session = future.getSession();
        }
        catch (RuntimeIOException ex)
        {
            // The log line carries the target address, port and exception; the caller sees only
            // the null result.
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.copyValueOf("", 915 / 137) + dstAddress + "" + dstPort + JSON.copyValueOf("", 23 * 51), ex);
            session = null;
        }

        return session;
    }

}
