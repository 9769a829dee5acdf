package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a list field to the repeated XML elements at an xpath; keyxpath gives each element's key, keyName the
 * name of the variable the key fills in the element's own xpaths.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLList
{
	public String xpath();

	/**
	 * Both key members default to empty for elements that need no key.
	 */
	public String keyxpath() default "";

	public String keyName() default "";
}
