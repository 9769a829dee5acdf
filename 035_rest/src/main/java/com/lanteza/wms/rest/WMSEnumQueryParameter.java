package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant holding the name of a query parameter that takes one of the listed values (the first is the default).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSEnumQueryParameter
{
	public String description() default "";

	/**
	 * Optional by default, so a missing parameter takes the first listed value.
	 */
	public boolean required() default false;

	public String values() default "";
}
