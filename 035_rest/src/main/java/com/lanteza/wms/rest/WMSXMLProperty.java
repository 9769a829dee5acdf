package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a named property (Property/Name, Property/Value) under the root xpath of the configuration file.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLProperty
{
	public String name();

	/**
	 * Required; name is matched against Property/Name under this root.
	 */
	public String root();

	/**
	 * Empty when not given.
	 */
	public String defaultValue() default "";
}
