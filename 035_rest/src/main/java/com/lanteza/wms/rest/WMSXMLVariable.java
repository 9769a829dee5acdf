package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the XML value at an xpath of the resource's configuration file.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLVariable
{
	/**
	 * Required: every bound field names its xpath.
	 */
	public String xpath();

	/** whether the element may be removed from the file (used to build the UI) */
	public boolean canRemove() default true;
}
