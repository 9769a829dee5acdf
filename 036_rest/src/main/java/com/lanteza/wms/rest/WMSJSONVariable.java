/*
 * Marks fields with a JSON variable name and optional boolean or int defaults, retained at runtime
 * so reflection can read them.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
public @interface WMSJSONVariable {
	/**
	 * Required, since no default is declared, so every use must supply it.
	 */
	String name();		

	boolean hasDefault() default false;

	boolean defaultBoolean() default false;

	int defaultInt() default 0;
}
