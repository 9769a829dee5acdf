package com.lanteza.wms.webapp;

import com.lanteza.wms.webapp.application.ApplicationModelBase;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The validator behind {@link ModelBaseValid}: the model validates itself, starting from a valid
 * state. A missing model counts as valid, as bean validation expects.
 */
public class ModelBaseValidator implements ConstraintValidator<ModelBaseValid, ApplicationModelBase>
{
	/**
	 * The annotation has no settings to read.
	 */
	public void initialize(ModelBaseValid constraintAnnotation)
	{
	}

	public boolean isValid(ApplicationModelBase model, ConstraintValidatorContext context)
	{
		if (model == null)
			return true;
		// Because the model starts from a valid state, the result is false as soon as any config
		// of the model is invalid.
		return model.isValid(context, true);
	}
}
