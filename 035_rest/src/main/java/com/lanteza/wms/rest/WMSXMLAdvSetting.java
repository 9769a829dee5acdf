package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as an advanced setting shown in a named section, with its default value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WMSXMLAdvSetting
{
	public String name();

	public String sectionName() default "";

	/**
	 * Tells whether one of the default values below applies; use the one matching the field's
	 * type.
	 */
	public boolean hasDefault() default false;

	public boolean defaultBoolean() default false;

	public int defaultInt() default 0;

	public long defaultLong() default 0L;

	public String defaultString() default "";

	public boolean documented() default true;

	public boolean hidden() default false;
}
