package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST action class: its URI template (restLocation, attached to the router) and the HTTP verbs it answers.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WMSAction
{
	public String restLocation() default "";

	/**
	 * The verbs are given as one string rather than as an array.
	 */
	public String restVerbs() default "";
}
