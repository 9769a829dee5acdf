/*
 * Runtime-retained annotation for fields and types that carries descriptive text: a general text
 * element, one element per HTTP method, and postModel, all defaulting to empty.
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
public @interface WMSDescription
{
	public String text() default "";

	public String get() default "";

	public String put() default "";

	public String post() default "";

	public String patch() default "";

	public String delete() default "";

	public String postModel() default "";
}
