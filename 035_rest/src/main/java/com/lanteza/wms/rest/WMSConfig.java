package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource class: its URI template (restLocation, attached to the router), the HTTP verbs it
 * answers and the configuration file it reads and writes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSConfig
{
	public String restLocation() default "";

	public String restVerbs() default "";

	/**
	 * Names the configuration file the resource's xpaths refer to; empty when not given.
	 */
	public String xmlFilename() default "";
}
