/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

/**
 * What is known of the calling client: address, agent, accepted types and the authenticated user.
 */
public class ClientInfo
{
	private String address;
	private String agent;
	private User user;
	private boolean authenticated;
	/** accepted media types with their quality, in the client's order */
	private final List<MediaType> acceptedTypes = new ArrayList<MediaType>();
	private final List<Float> acceptedQualities = new ArrayList<Float>();

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getAgent()
	{
		return agent;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	/**
	 * The first product token of the User-Agent, e.g. "Mozilla" of "Mozilla/5.0 (...)".
	 */
	public String getAgentName()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int slash = first.indexOf('/');
		return slash >= 0 ? first.substring(0, slash) : first;
	}

	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int slash = first.indexOf('/');
		return slash >= 0 ? first.substring(slash + 1) : null;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	public void addAcceptedMediaType(MediaType type, float quality)
	{
		acceptedTypes.add(type);
		acceptedQualities.add(quality);
	}

	/**
	 * Reads an Accept header ("application/json;q=0.9, text/xml").
	 */
	public void setAcceptHeader(String accept)
	{
		acceptedTypes.clear();
		acceptedQualities.clear();
		if (accept == null)
			return;
		for (String part : accept.split(","))
		{
			String[] bits = part.split(";");
			MediaType type = MediaType.valueOf(bits[0]);
			if (type == null)
				continue;
			float q = 1.0f;
			for (int i = 1; i < bits.length; i++)
			{
				String p = bits[i].trim();
				if (p.startsWith("q="))
				{
					try
					{
						q = Float.parseFloat(p.substring(2));
					}
					catch (NumberFormatException e)
					{
						q = 0.0f;
					}
				}
			}
			addAcceptedMediaType(type, q);
		}
	}

	public List<MediaType> getAcceptedMediaTypes()
	{
		return acceptedTypes;
	}

	/**
	 * The supported type the client prefers most; with no Accept header the first supported type.
	 */
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (acceptedTypes.isEmpty())
			return supported.get(0);
		MediaType best = null;
		float bestQuality = 0.0f;
		int bestSpecific = -1;
		for (MediaType candidate : supported)
		{
			for (int i = 0; i < acceptedTypes.size(); i++)
			{
				MediaType accepted = acceptedTypes.get(i);
				float q = acceptedQualities.get(i);
				if (q <= 0.0f || !accepted.includes(candidate))
					continue;
				// an exact type counts before a wildcard one of the same quality
				int specific = accepted.equals(candidate) ? 2 : (accepted.getSubType().equals("*") && !accepted.getMainType().equals("*") ? 1 : 0);
				if (q > bestQuality || (q == bestQuality && specific > bestSpecific))
				{
					best = candidate;
					bestQuality = q;
					bestSpecific = specific;
				}
			}
		}
		return best;
	}
}
