package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Range a numeric field (or a text field holding a number) must lie in; checked by ConfigBase.isValidField.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSValidInt
{
	/**
	 * The defaults span the whole int range, so an unset bound never rejects a value.
	 */
	public int min() default Integer.MIN_VALUE;

	public int max() default Integer.MAX_VALUE;
}
