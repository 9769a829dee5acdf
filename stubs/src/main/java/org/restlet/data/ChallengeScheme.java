/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.data;

/**
 * An HTTP authentication scheme.
 */
public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("HTTP_DIGEST", "Digest");

	private final String name;
	private final String technicalName;

	public ChallengeScheme(String name, String technicalName)
	{
		this.name = name;
		this.technicalName = technicalName;
	}

	public static ChallengeScheme valueOfTechnicalName(String technicalName)
	{
		if (HTTP_BASIC.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_BASIC;
		if (HTTP_DIGEST.technicalName.equalsIgnoreCase(technicalName))
			return HTTP_DIGEST;
		return new ChallengeScheme("HTTP_" + technicalName.toUpperCase(), technicalName);
	}

	public String getName()
	{
		return name;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof ChallengeScheme) && ((ChallengeScheme) o).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode()
	{
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
