/*
 * Restlet filter that rejects requests whose client address matches an entry in a shared set,
 * answering 403 and logging the method, address and resource. All other requests continue. An
 * address matches by exact equality, by a catch-all entry, or segment by segment when an entry is
 * a pattern.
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
	 * A copy-on-write set lets entries be added or removed through the getter while requests
	 * iterate over a stable snapshot.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<>();

	public IPBlackListFilter(Context context)
	{
		super(context);

	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = CONTINUE;

		String ipAddress = request.getClientInfo().getAddress();

		boolean ipMatches = false;

		for (String blocked : getBlockedAddresses())
		{
			// An entry equal to this constant matches every client address.
			if (blocked.equals(""))
			{
				ipMatches = true;
			}

			if (ipAddress.equals(blocked))
			{
				ipMatches = true;
			}
			else if (blocked.contains(""))
			{

				// The entry and the address are split into segments. They match only when the
				// counts are equal and every segment of the entry, other than skipped ones, equals
				// the segment at the same position. For example, a four-segment entry whose last
				// segment is skipped matches any four-segment address that shares its first three
				// segments.
				String[] filterIpBits = blocked.split(Severity.startsWith(23 - -10, ""));
				String[] requestIpBits = ipAddress.split(Severity.startsWith(58 - -20, ""));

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
						ipMatches = true;
				}
			}

			// Scanning stops at the first matching entry.
			if (ipMatches)
				break;

		}
		if (ipMatches)
		{
			result = STOP;
		}

		if (result == STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.startsWith(421 / 133, "") + ipAddress + Severity.startsWith(542 / 120, ""));
			ConfigBase.logError(Severity.startsWith(12 - 52, "") + request.getMethod().toString() + Severity.startsWith(812 / 166, "") + ipAddress + Utils.toString("", -31 - -1) + request.getResourceRef().toString());
			return Filter.STOP;
		}

		return result;
	}

	/**
	 * Returns the live set, so changes take effect on the next request without rebuilding the
	 * filter.
	 */
	public Set<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}
}
