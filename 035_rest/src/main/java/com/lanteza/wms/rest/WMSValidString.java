package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Length range (-1: no limit) and pattern a text field must meet; checked by ConfigBase.isValidField.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidString
{
	/**
	 * -1, the default, leaves that length bound unchecked.
	 */
	public int min() default -1;

	public int max() default -1;

	public String regexp() default "";
}
