package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds one session of a virtual host in the VHostSessionMap: the session, its virtual host,
 * the time it was added (-1 once the session is identified), and, once identified, its
 * protocol, client and the idle handler registered for it.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	/**
	 * The add time while unidentified, -1 once identified.
	 */
	public long startTime = -1;
	/**
	 * 0 until the session's protocol is known.
	 */
	public int protocol = 0;
	public Client client = null;
	public IIdleNotify idleNotify = null;
}
