/*
 * Declares a class-level Bean Validation constraint together with its validator. The Validator
 * runs on any annotated ConfigBase. It lets a null object through and otherwise hands the decision
 * to the object's own isValid(context).
 */
package com.lanteza.wms.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * Bean validation constraint of a configuration object: valid when ConfigBase.isValid(context) accepts
 * all its fields (WMSValidInt, WMSValidString, WMSValidIpAddress, sub objects and lists).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
public @interface ConfigBaseValid
{
	/**
	 * message, groups and payload are the three members Bean Validation requires of every
	 * constraint annotation; the message defaults to empty.
	 */
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		/**
		 * Nothing to prepare, because the annotation carries no parameters of its own.
		 */
		@Override
		public void initialize(ConfigBaseValid constraint)
		{
		}

		@Override
		public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
		{
			// A null object counts as valid, following the Bean Validation convention of leaving
			// null checks to other constraints.
			if (value == null)
				return true;
			// The validator context is passed straight through to the configuration object.
			return value.isValid(context);
		}
	}
}
