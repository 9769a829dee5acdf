package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field filled from a variable of the resource's URI template (name: the variable, if not the field name).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSPathVariable
{
	/**
	 * Empty means the field's own name is the template variable.
	 */
	public String name() default "";

	public String description() default "";

	/** the values the variable may take, if limited */
	public String values() default "";
}
