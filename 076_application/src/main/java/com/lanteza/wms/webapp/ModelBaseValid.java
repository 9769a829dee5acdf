package com.lanteza.wms.webapp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint of the pages' form models: a validator hands the whole model to its own
 * isValid(context, validState), which checks the model and the REST configs it holds.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ModelBaseValidator.class)
@Documented
public @interface ModelBaseValid
{
	// The braces make bean validation look the message up by key in its message bundle.
	String message() default "{modelbase.invalid}";

	// Bean validation requires groups and payload on every constraint annotation.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
