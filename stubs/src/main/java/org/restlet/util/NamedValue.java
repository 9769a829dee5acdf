/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.util;

/**
 * A name with a value (parameters, headers).
 */
public interface NamedValue<V>
{
	String getName();

	V getValue();

	void setValue(V value);
}
