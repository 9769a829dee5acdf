/*
 * Small replacement for the Restlet framework (org.restlet), which no Maven registry serves.
 * Only the classes and members this program calls; HTTP is handed on to the JDK.
 */
package org.restlet.engine.converter;

/**
 * Base of the helpers that turn objects into bodies and back (registered with the Engine).
 */
public abstract class ConverterHelper
{
}
