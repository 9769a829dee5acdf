package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant holding the name of a query parameter of the resource (value: its default).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSQueryParameter
{
	public String description() default "";

	public boolean required() default false;

	/**
	 * The value used when the parameter is absent; empty when there is none.
	 */
	public String value() default "";
}
