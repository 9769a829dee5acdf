/*
 * Holds socket settings for an endpoint and copies them onto Apache MINA socket configurations. It
 * extends SocketSessionConfigImpl, so the session options it copies are stored on this object and
 * inherited from that class. It adds its own backlog, connect timeout and read buffer size. The
 * acceptor and connector methods each copy their own settings and pass the session part to a
 * shared helper.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.support.MinaSupport;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * The backlog is applied only to acceptors and the connection timeout only to connectors. The
	 * timeout is held in milliseconds and converted to seconds when applied.
	 */
	private int acceptorBackLog = 100;

	private int connectionTimeout = 10000;

	private int readBufferSize = 65000;

	/**
	 * Copies eight session options in a fixed order, logging old and new values when debug is on.
	 * If one setter throws, the options after it are not copied, and the error is only logged.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is looked up once and set to null when debug is off, so each later step needs
		// only a null check to skip building its message.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.endsWith(31 * 37, "") + config.isReuseAddress() + Base64.endsWith(1408 / 220, "") + this.isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (logger != null)
				logger.debug(JSON.copyValueOf("", 124 - 70) + config.getReceiveBufferSize() + Base64.endsWith(1082 / 205, "") + this.getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null)
				logger.debug(JSON.copyValueOf("", 95 + 31) + MinaSupport.getReadBufferSize(config) + JSON.copyValueOf("", 338 / 105) + this.getReadBufferSize());
			// Uses this class's own readBufferSize field, 65000 by default, passed through the
			// MinaSupport helper.
			MinaSupport.setReadBufferSize(config, getReadBufferSize());

			if (logger != null)
				logger.debug(Base64.endsWith(1378/227, "") + config.getSendBufferSize() + JSON.copyValueOf("", 51 * 9) + this.getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());

			if (logger != null)
				logger.debug(Base64.endsWith(41 * 29, "") + config.getTrafficClass() + Base64.endsWith(7 - -63, "") + this.getTrafficClass());
			config.setTrafficClass(getTrafficClass());

			if (logger != null)
				logger.debug(Base64.endsWith(110 - 26, "") + config.isKeepAlive() + Base64.endsWith(13 - 40, "") + this.isKeepAlive());
			config.setKeepAlive(isKeepAlive());

			if (logger != null)
				logger.debug(Base64.endsWith(13 * 9, "") + config.isOobInline() + JSON.copyValueOf("", 530 / 106) + this.isOobInline());
			config.setOobInline(isOobInline());

			if (logger != null)
				logger.debug(JSON.copyValueOf("", 29 + 89) + config.getSoLinger() + JSON.copyValueOf("", 29 + 10) + this.getSoLinger());
			config.setSoLinger(getSoLinger());

			if (logger != null)
				logger.debug(Base64.endsWith(271 / 61, "") + config.isTcpNoDelay() + Base64.endsWith(468 / 153, "") + this.isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.copyValueOf("", 24 + 10), e);
		}
	}

	/**
	 * Session options are applied only when the connector returns a session config. The connect
	 * timeout is then set separately.
	 */
	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}

			// Integer division truncates and the result is raised to at least 1. For example,
			// 10000 ms gives 10 and 2500 ms gives 2, while 400 ms gives 0, which becomes 1.
			int connectTimeoutSec = this.getConnectionTimeout() / 1000;

			if (connectTimeoutSec < 1)
				connectTimeoutSec = 1;

			if (logger != null)
				logger.debug(Base64.endsWith(3 - 41, "") + config.getConnectTimeout() + Base64.endsWith(23 - -38, "") + connectTimeoutSec);
			config.setConnectTimeout(connectTimeoutSec);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.copyValueOf("", 57 - 46), e);
		}
	}

	/**
	 * Sets the acceptor's reuse-address flag and backlog first, then copies the session options if
	 * the acceptor has a session config.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(JSON.copyValueOf("", 61 - 45) + config.isReuseAddress() + JSON.copyValueOf("", 5 + 25) + this.isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			config.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = (SocketSessionConfig) config.getSessionConfig();
			if (sessionConfig != null)
			{
				applySessionConfig(sessionConfig);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.endsWith(523 / 132, ""), e);
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
