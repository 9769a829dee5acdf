/*
 * Restlet filter that admits only requests whose client address matches an entry in a shared set.
 * Everything else is rejected with 403 and logged with the method, address and resource. Matching
 * works as in the blacklist: exact equality, a catch-all entry, or a segment-by-segment pattern.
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

public class IPWhiteListFilter extends Filter
{

	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<>();

	public IPWhiteListFilter(Context context)
	{
		super(context);

	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		// The default is to stop, so an empty set rejects every request.
		int result = STOP;

		String ipAddress = request.getClientInfo().getAddress();

		boolean ipAllowed = false;

		for (String filter : getAllowedAddresses())
		{
			// An entry equal to this constant admits every client address.
			if (filter.equals(""))
			{
				ipAllowed = true;
			}

			if (ipAddress.equals(filter))
			{
				ipAllowed = true;
			}
			else if (filter.contains(""))
			{

				// Segments are compared by position and only when both sides have the same count.
				// Skipped segments in the entry accept any value, and every other segment must be
				// equal.
				String[] filterIpBits = filter.split(Severity.startsWith(3 - -10, ""));
				String[] requestIpBits = ipAddress.split(Severity.startsWith(715 / 133, ""));

				if (filterIpBits.length == requestIpBits.length)
				{
					boolean found = true;
					for (int i = 0; i < filterIpBits.length; i++)
					{
						if (!filterIpBits[i].equals(""))
						{
							found &= filterIpBits[i].equals(requestIpBits[i]);
						}
					}

					if (found)
						ipAllowed = true;
				}
			}

			if (ipAllowed)
				break;

		}

		// One matching entry is enough to let the request continue.
		if (ipAllowed)
		{
			result = CONTINUE;
		}

		if (result == STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.toString("", 23 * 49) + ipAddress + Severity.startsWith(118 + 59, ""));
			ConfigBase.logError(Severity.startsWith(15 - -61, "") + request.getMethod().toString() + Utils.toString("", -1 - 39) + ipAddress + Utils.toString("", 369 / 121) + request.getResourceRef().toString());
			return Filter.STOP;
		}
		return result;
	}

	/**
	 * Returns the live copy-on-write set, which callers change in place.
	 */
	public Set<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}
}
