package com.lanteza.wms.webapp;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.WMSClientSecurity;

import org.springframework.ui.ModelMap;

/**
 * Base of the manager's Spring MVC controllers: the REST credentials of the pages and the common
 * error view.
 */
public abstract class ControllerBase
{
	/**
	 * The view every controller falls back to when a page cannot be built.
	 */
	public static final String ERROR_VIEW = "Error";

	/**
	 * Returns the client security the controllers pass on to their REST calls.
	 */
	public WMSClientSecurity getClientSecurity()
	{
		// All controllers share the single instance that AdminUIHelper creates.
		return AdminUIHelper.getClientSecurity();
	}

	/**
	 * Puts the exception's message and its type in the model for the error view and returns that
	 * view's name. A message-less exception shows its class name.
	 */
	public String GetErrorMsg(Exception ex, ModelMap model)
	{
		String msg = ex.getMessage();
		if (msg == null || msg.length() == 0)
			msg = ex.getClass().getName();

		// Only the message is logged, not the stack trace.
		WMSLogger.getLogger(getClass()).warn("GetErrorMsg: " + msg);

		// The error view is given these two keys, error and exceptionType.
		model.put("error", msg);
		model.put("exceptionType", ex.getClass().getSimpleName());
		return ERROR_VIEW;
	}
}
