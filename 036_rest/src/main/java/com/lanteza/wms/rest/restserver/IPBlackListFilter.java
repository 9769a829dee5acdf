/*
 * Restlet filter that rejects a request when the client address matches an entry in its blocked
 * set. A rejected request gets 403 Forbidden, and its method, address and resource are logged.
 * Each entry is tried as an exact string match and then segment by segment. Callers fill the set
 * through getBlockedAddresses.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPBlackListFilter extends Filter
{

	/**
	 * CopyOnWriteArraySet lets callers add entries while request threads iterate a snapshot
	 * without locking.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();

	public IPBlackListFilter(Context context)
	{
		super(context);

	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		// rc starts as CONTINUE, and the first entry that sets STOP ends the loop.
		int rc = Filter.CONTINUE;

		String remoteIP = request.getClientInfo().getAddress();

		for (String ipAddr : getBlockedAddresses())
		{
			if (ipAddr.equals(""))
				rc = Filter.STOP;

			if (remoteIP.equals(ipAddr))
			{
				rc = Filter.STOP;
			} else if (ipAddr.contains(""))
			{
				String[] ipAddrSegs = ipAddr.split(Utils.insert("", 29 + 42));
				String[] remoteIPSegs = remoteIP.split(Utils.insert("", 63 * 35));
				// Segments are compared only when the entry and the address split into the same
				// number of segments.
				if (ipAddrSegs.length == remoteIPSegs.length)
				{
					// The flag starts true and is ANDed with each compared segment, so a single
					// mismatch clears it. Skipped entry segments accept any value at that
					// position.
					boolean whiteListed = true;
					for (int i = 0; i < ipAddrSegs.length; i++)
					{
						if (!ipAddrSegs[i].equals(""))
						{
							whiteListed &= ipAddrSegs[i].equals(remoteIPSegs[i]);
						}
					}
					if (whiteListed)
					{
						rc = Filter.STOP;
					}
				}
			}
			if (rc == Filter.STOP)
				break;
		}

		if (rc == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.lastIndexOf(19*23, "") + remoteIP + Severity.lastIndexOf(15*63, ""));
			ConfigBase.logError(Severity.lastIndexOf(-39 - -24, "") + request.getMethod().toString() + Severity.lastIndexOf(125-61, "") + remoteIP + Utils.insert("", 5*49) + request.getResourceRef().toString());
		}

		return rc;
	}

	public Set<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}

}
