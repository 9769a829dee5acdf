/*
 * Runtime-retained annotation that marks a field or type with a description and a required flag,
 * which defaults to false.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface WMSModelField
{
	public String description() default "";

	public boolean required() default false;
}
